/*
 * Keycloak event listener that forwards selected user events to RabbitMQ as JSON. onEvent reads
 * the "type" detail and builds a ManagementEvent or a VerificationCodeEvent. toJson serializes
 * that object with Jackson. publish then sends it using settings from the shared
 * RabbitMQConfiguration instance. Admin events are only logged.
 */
package ru.ralvovia.infinitum.authentication.listener;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.ConnectionFactoryConfigurator;

import java.io.IOException;
import java.util.concurrent.TimeoutException;

import org.jboss.logging.Logger;
import org.keycloak.events.Event;
import org.keycloak.events.EventListenerProvider;
import org.keycloak.events.admin.AdminEvent;

public class InfinitumEventListener implements EventListenerProvider {
    private static final Logger LOGGER = Logger.getLogger(InfinitumEventListener.class);

    private final RabbitMQConfiguration configuration;

    public InfinitumEventListener() {
        this.configuration = RabbitMQConfiguration.getInstance();
    }

    @Override
    public void onEvent(Event event) {
        LOGGER.debugf("Send event %s", event.toString());

        // Events with no details map or no "type" detail are dropped without publishing.
        if (event.getDetails() == null) {
            return;
        }

        String type = event.getDetails().get("type");

        if (type == null) {
            return;
        }
        // The match ignores case, and one string cannot equal both names, so each event is
        // published at most once; any other type is ignored.
        if (type.equalsIgnoreCase("ManagementEvent")) {
            publish(configuration.getManagementEventTopic(), toJson(new ManagementEvent(event)));
        }
        if (type.equalsIgnoreCase("VerificationCodeEvent")) {
            publish(configuration.getVerificationCodeEventTopic(), toJson(new VerificationCodeEvent(event)));
        }
    }

    @Override
    public void onEvent(AdminEvent adminEvent, boolean includeRepresentation) {
        LOGGER.debugf("Send event %s", adminEvent.toString());
    }

    @Override
    public void close() {

    }

    /**
     * Jackson builds the JSON from the payload's getters. A serialization error is rethrown
     * unchecked, so it leaves onEvent, unlike broker errors, which are only logged.
     */
    private <T> String toJson(T object) {
        try {
            return new ObjectMapper().writeValueAsString(object);
        } catch (JsonProcessingException e) {
            throw new RuntimeException(e.getOriginalMessage(), e);
        }
    }

    private void publish(String topic, String message) {
        LOGGER.infof("Send to topic %s. Message %s", topic, message);

        // Each call builds a new factory and connection from the configured properties;
        // try-with-resources closes the channel and connection after the single publish.
        ConnectionFactory factory = new ConnectionFactory();

        ConnectionFactoryConfigurator.load(factory, configuration.getProperties());

        try (Connection connection = factory.newConnection();
             Channel channel = connection.createChannel()) {

            // The exchange and queue are declared on every publish. Repeating a declare with the
            // same settings has no effect, but RabbitMQ rejects a declare whose settings differ
            // from an existing one.
            channel.exchangeDeclare(configuration.getExchangeName(), configuration.getExchangeType(), configuration.isDurable());

            // The queue is named after the topic and is neither exclusive nor auto-deleted; its
            // durability follows the configuration.
            channel.queueDeclare(topic, configuration.isDurable(), false, false, null);
            // The topic is the routing key, and getBytes() encodes the JSON with the platform
            // default charset.
            channel.basicPublish(configuration.getExchangeName(), topic, null, message.getBytes());
        } catch (IOException | TimeoutException exception) {
            LOGGER.error(exception.getMessage(), exception);
        }
    }
}
