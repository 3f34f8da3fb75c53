/*
 * Payload for the notification topic, carrying a verification code and where it is sent. It is
 * built from a Keycloak Event and serialized by Jackson through its getters. The type and target
 * are fixed strings, and the timestamp is local server time.
 */
package ru.ralvovia.infinitum.authentication.listener;

import java.time.Instant;
import java.time.ZoneId;
import java.util.Optional;

import org.keycloak.events.Event;

public class VerificationCodeEvent {
    private final String eventId;
    private final String clientId;
    private final String occurredOn;
    private final String code;
    private final String destination;
    private final String target;
    private final String eventType;

    public VerificationCodeEvent(Event event) {
        this.eventId = event.getId();
        // clientId holds the event's user id.
        this.clientId = event.getUserId();
        this.eventType = "ToNotify";
        // Code and destination fall back to "empty_value" when the details map is null or lacks
        // the key.
        this.code = Optional.ofNullable(event.getDetails())
                .map(it -> it.get("code"))
                .orElse("empty_value");
        this.destination = Optional.ofNullable(event.getDetails())
                .map(it -> it.get("destination"))
                .orElse("empty_value");
        this.target = "CONFIRMATION";

        // Converted in the server's default time zone and written without an offset; seconds that
        // are zero are left out.
        this.occurredOn = Instant.ofEpochMilli(event.getTime())
                .atZone(ZoneId.systemDefault())
                .toLocalDateTime()
                .toString();
    }

    public String getEventType() {
        return eventType;
    }

    public String getEventId() {
        return eventId;
    }

    public String getClientId() {
        return clientId;
    }

    public String getOccurredOn() {
        return occurredOn;
    }

    public String getCode() {
        return code;
    }

    public String getDestination() {
        return destination;
    }

    public String getTarget() {
        return target;
    }
}
