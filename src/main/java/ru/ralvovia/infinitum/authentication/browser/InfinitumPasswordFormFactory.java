package ru.ralvovia.infinitum.authentication.browser;

import org.keycloak.authentication.Authenticator;
import org.keycloak.authentication.authenticators.browser.PasswordFormFactory;
import org.keycloak.models.KeycloakSession;

/**
 * Registers beside Keycloak's own password form rather than replacing it, because its id differs.
 */
public class InfinitumPasswordFormFactory extends PasswordFormFactory {

    public static final String PROVIDER_ID = "infinitum-password-form";

    /**
     * One shared instance serves all sessions, so it must keep no per-login state in fields.
     */
    public static final InfinitumPasswordForm SINGLETON = new InfinitumPasswordForm();

    @Override
    public Authenticator create(KeycloakSession session) {
        return SINGLETON;
    }

    @Override
    public String getId() {
        return PROVIDER_ID;
    }

    @Override
    public String getDisplayType() {
        return "Infinitum Password Form";
    }

    @Override
    public String getHelpText() {
        return "Validates the password; users flagged is_create pass without one.";
    }

    /**
     * Keycloak stops a user without a password before a password form runs unless user setup is
     * allowed; is_create users have none, and the form itself lets them through.
     */
    @Override
    public boolean isUserSetupAllowed() {
        return true;
    }
}
