/*
 * Plugs InfinitumEventListener into Keycloak's event system under the id "infinitum". A realm
 * enables it by that id.
 */
package ru.ralvovia.infinitum.authentication.listener;

import org.keycloak.Config;
import org.keycloak.events.EventListenerProvider;
import org.keycloak.events.EventListenerProviderFactory;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.KeycloakSessionFactory;

public class InfinitumEventListenerFactory implements EventListenerProviderFactory {

    public static final String PROVIDER_ID = "infinitum";

    @Override
    public EventListenerProvider create(KeycloakSession session) {
        // A new listener is made for every KeycloakSession, so the factory keeps no state of its
        // own between sessions.
        return new InfinitumEventListener();
    }

    @Override
    public void init(Config.Scope scope) {

    }

    @Override
    public void postInit(KeycloakSessionFactory keycloakSessionFactory) {

    }

    @Override
    public String getId() {
        return PROVIDER_ID;
    }

    @Override
    public void close() {

    }
}
