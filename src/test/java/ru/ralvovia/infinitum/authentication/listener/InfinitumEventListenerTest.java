/*
 * Publishes an email-code event through Keycloak's EventBuilder and the real listener, then reads
 * the resulting JSON messages back from RabbitMQ. This needs a broker reachable with the RabbitMQ
 * client's default connection settings. The queue is bound before the event is raised, so both
 * messages are captured: first the ToNotify message with the code, then the ToProcessLog message.
 */
package ru.ralvovia.infinitum.authentication.listener;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.GetResponse;

import org.junit.jupiter.api.Test;
import org.keycloak.authentication.RequiredActionContext;
import org.keycloak.events.EventBuilder;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.RealmModel;

import ru.ralvovia.infinitum.authentication.KeycloakMocks;
import ru.ralvovia.infinitum.authentication.utils.EventUtils;

class InfinitumEventListenerTest {

    @Test
    void codeEventsArriveAsJsonOnRabbitMq() throws Exception {
        RabbitMQConfiguration configuration = RabbitMQConfiguration.getInstance();
        // ConnectionFactory without settings connects to the client's defaults, localhost on the
        // standard port as guest.
        try (Connection connection = new ConnectionFactory().newConnection(); Channel channel = connection.createChannel()) {
            // The exchange is declared with the same name, type and durability as
            // RabbitMQConfiguration. A mismatch with an existing exchange makes the broker refuse
            // the declaration.
            channel.exchangeDeclare(configuration.getExchangeName(), configuration.getExchangeType(), configuration.isDurable());
            // The broker names the queue, and it is exclusive and auto-deleted, so each run gets
            // its own queue that disappears when the connection closes.
            String queue = channel.queueDeclare().getQueue();
            channel.queueBind(queue, configuration.getExchangeName(), "");

            KeycloakSession session = mock(KeycloakSession.class);
            RealmModel realm = mock(RealmModel.class);
            EventBuilder events = KeycloakMocks.events(session, realm, new InfinitumEventListenerFactory().create(session));
            RequiredActionContext context = mock(RequiredActionContext.class);
            when(context.getEvent()).thenReturn(events);

            // One call should produce two messages, read below in publish order.
            EventUtils.email(context, "u1", "123456");

            JsonNode verification = next(channel, queue);
            assertEquals("ToNotify", verification.get("eventType").asText());
            assertEquals("u1", verification.get("clientId").asText());
            assertEquals("123456", verification.get("code").asText());
            assertEquals("EMAIL", verification.get("destination").asText());
            JsonNode management = next(channel, queue);
            assertEquals("ToProcessLog", management.get("eventType").asText());
            assertEquals("EMAIL_VERIFIED", management.get("areaCode").asText());
            assertEquals("MESSAGES", management.get("event").asText());
        }
    }

    /**
     * Polls up to 50 times with 100 ms pauses, about five seconds, and acknowledges each message
     * on receipt.
     */
    private static JsonNode next(Channel channel, String queue) throws Exception {
        for (int i = 0; i < 50; i++) {
            GetResponse response = channel.basicGet(queue, true);
            if (response != null) {
                return new ObjectMapper().readTree(response.getBody());
            }
            Thread.sleep(100);
        }
        // Passing null always fails, so a queue that stays empty ends the test with this message.
        // The return after it is never reached.
        assertNotNull(null, "no message on " + queue);
        return null;
    }
}
