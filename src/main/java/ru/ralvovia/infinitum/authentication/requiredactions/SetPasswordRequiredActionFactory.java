/*
 * Registers a required action under the id "set_password". It hands out one shared
 * SetPasswordRequiredAction for every session and for the default browser display, and its
 * lifecycle hooks do nothing.
 */
package ru.ralvovia.infinitum.authentication.requiredactions;

import org.keycloak.Config;
import org.keycloak.authentication.DisplayTypeRequiredActionFactory;
import org.keycloak.authentication.RequiredActionFactory;
import org.keycloak.authentication.RequiredActionProvider;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.KeycloakSessionFactory;

public class SetPasswordRequiredActionFactory implements RequiredActionFactory, DisplayTypeRequiredActionFactory {

    public static final String PROVIDER_ID = "set_password";

    /**
     * One instance serves every session and thread, so any state it holds is shared by all
     * requests.
     */
    public static final SetPasswordRequiredAction SINGLETON = new SetPasswordRequiredAction();

    @Override
    public RequiredActionProvider create(KeycloakSession session) {
        return SINGLETON;
    }

    @Override
    public RequiredActionProvider createDisplay(KeycloakSession session, String displayType) {
        // A null display type is the standard browser display.
        if (displayType == null) {
            return SINGLETON;
        }

        // No console or other display form: a null answer lets Keycloak ask the user to go on in a
        // browser.
        return null;
    }

    @Override
    public void postInit(KeycloakSessionFactory keycloakSessionFactory) {

    }

    @Override
    public void init(Config.Scope scope) {

    }

    @Override
    public String getId() {
        // Realm settings and users' pending actions refer to the action by this id.
        return PROVIDER_ID;
    }

    @Override
    public String getDisplayText() {
        return "Set Password";
    }

    @Override
    public void close() {

    }
}
