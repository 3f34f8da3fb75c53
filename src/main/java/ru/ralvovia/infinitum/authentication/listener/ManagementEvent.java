/*
 * Payload for the management topic, built from a Keycloak Event and serialized by Jackson through
 * its getters. It copies the event id, IP address and user id, reads the area and event codes from
 * the details, and adds fixed source and type values and a local timestamp.
 */
package ru.ralvovia.infinitum.authentication.listener;

import java.time.Instant;
import java.time.ZoneId;
import java.util.Optional;

import org.keycloak.events.Event;

public class ManagementEvent {
    private final String eventId;
    private final String clientId;
    private final String ip;
    private final String areaCode;
    private final String event;
    private final String eventType;
    private final String source;
    private final String occurredOn;

    public ManagementEvent(Event aEvent) {
        this.eventId = aEvent.getId();
        this.ip = aEvent.getIpAddress();
        this.source = "KK";
        // clientId holds the event's user id.
        this.clientId = aEvent.getUserId();
        this.eventType = "ToProcessLog";

        // Yields "empty_value" when the details map is null or has no key; the event code below
        // follows the same rule.
        this.areaCode = Optional.ofNullable(aEvent.getDetails())
                .map(it -> it.get("area_code"))
                .orElse("empty_value");

        this.event = Optional.ofNullable(aEvent.getDetails())
                .map(it -> it.get("event_code"))
                .orElse("empty_value");

        // Epoch milliseconds are converted in the server's default time zone and written without
        // an offset. LocalDateTime.toString leaves out seconds and fractions that are zero.
        this.occurredOn = Instant.ofEpochMilli(aEvent.getTime())
                .atZone(ZoneId.systemDefault())
                .toLocalDateTime()
                .toString();
    }

    public String getEventId() {
        return eventId;
    }

    public String getClientId() {
        return clientId;
    }

    public String getIp() {
        return ip;
    }

    public String getAreaCode() {
        return areaCode;
    }

    public String getEvent() {
        return event;
    }

    public String getEventType() {
        return eventType;
    }

    public String getSource() {
        return source;
    }

    public String getOccurredOn() {
        return occurredOn;
    }
}
