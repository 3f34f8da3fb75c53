/*
 * Registers the reset-credential step that sends a code by SMS or a reset link by email. Keycloak
 * calls create for each session, and it gets back the one shared SINGLETON, so the authenticator
 * instance is reused across all requests. The step offers no settings and can only be placed as
 * REQUIRED in a flow.
 */
package ru.ralvovia.infinitum.authentication.authenticators.resetcred;

import java.util.Collections;
import java.util.List;

import org.keycloak.Config;
import org.keycloak.authentication.Authenticator;
import org.keycloak.authentication.AuthenticatorFactory;
import org.keycloak.models.AuthenticationExecutionModel;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.KeycloakSessionFactory;
import org.keycloak.provider.ProviderConfigProperty;

public class ResetCredentialPhoneOrEmailVerificationFactory implements AuthenticatorFactory {

    public static final String PROVIDER_ID = "reset-credential-phone-or-email";

    /**
     * Built once when the class loads. Because every session gets this same object, per-login
     * state has to live in the flow context or the user, not in fields.
     */
    public static final ResetCredentialPhoneOrEmailVerification SINGLETON = new ResetCredentialPhoneOrEmailVerification();

    @Override
    public Authenticator create(KeycloakSession session) {
        return SINGLETON;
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
    public String getDisplayType() {
        return "Send Reset Code By Phone Or Email";
    }

    @Override
    public String getHelpText() {
        return "Sends a code by SMS to a phone number, or a reset link to an email address.";
    }

    @Override
    public String getReferenceCategory() {
        return null;
    }

    @Override
    public boolean isConfigurable() {
        return false;
    }

    @Override
    public AuthenticationExecutionModel.Requirement[] getRequirementChoices() {
        // REQUIRED is the only choice shown in the admin console, so the step cannot be made
        // optional or alternative.
        return new AuthenticationExecutionModel.Requirement[]{AuthenticationExecutionModel.Requirement.REQUIRED};
    }

    @Override
    public boolean isUserSetupAllowed() {
        // False means Keycloak does not offer this step to users who have not yet set it up.
        return false;
    }

    @Override
    public List<ProviderConfigProperty> getConfigProperties() {
        // Empty, which matches isConfigurable returning false. No config dialog is offered for
        // this step.
        return Collections.emptyList();
    }

    @Override
    public void close() {

    }
}
