/*
 * Runs a real HTTP server on the host, port and path of the configured SMS URL. The provider's
 * outgoing SMS calls therefore land in this process. Each request body is parsed as a JSON object,
 * tagged with its Authorization header and stored in messages. Tests can change status and answer
 * to simulate gateway failures, and one instance may be shared across tests.
 */
package ru.ralvovia.infinitum.authentication;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * An SMS gateway for the tests, on the address the provider's settings name: it records each
 * message with its Authorization header and answers with the status and body it is given.
 */
public final class SmsGateway implements AutoCloseable {

    /**
     * The handler runs on the server's thread while tests read the list, hence a concurrent list.
     */
    public final List<ObjectNode> messages = new CopyOnWriteArrayList<>();
    /**
     * Written by the test thread and read by the handler, so volatile makes a change visible to
     * the next request.
     */
    public volatile int status = 200;
    public volatile String answer = "{}";
    private final HttpServer server;

    public SmsGateway() throws IOException {
        URI uri = URI.create(Configuration.getInstance().getURL());
        server = HttpServer.create(new InetSocketAddress(uri.getHost(), uri.getPort()), 0);
        server.createContext(uri.getPath(), exchange -> {
            // The cast fails if the body is not a JSON object, and that request is then not
            // recorded.
            ObjectNode message = (ObjectNode) new ObjectMapper().readTree(exchange.getRequestBody());
            message.put("authorization", exchange.getRequestHeaders().getFirst("Authorization"));
            messages.add(message);
            byte[] body = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    public String lastText() {
        // Reads the "text" field of the most recent message. It throws when no message has arrived
        // yet.
        return messages.get(messages.size() - 1).get("text").asText();
    }

    @Override
    public void close() {
        // A delay of 0 stops the server at once, without waiting for exchanges in progress.
        server.stop(0);
    }
}
