/*
 * Runs SetPasswordRequiredAction against mocked Keycloak objects and a real EventBuilder. Each
 * test starts from a user flagged is_create. A confirmed password should be stored, should clear
 * the flag and should emit a REGACTIVATION event. A mismatched confirmation should change nothing.
 * The context's status follows its success() call, because the action reads getStatus after
 * Keycloak's UpdatePassword has processed the form.
 */
package ru.ralvovia.infinitum.authentication.requiredactions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.argThat;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.util.concurrent.atomic.AtomicReference;

import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;

import org.jboss.resteasy.spi.HttpRequest;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.keycloak.authentication.RequiredActionContext;
import org.keycloak.credential.CredentialInput;
import org.keycloak.events.Event;
import org.keycloak.events.EventBuilder;
import org.keycloak.events.EventListenerProvider;
import org.keycloak.forms.login.LoginFormsProvider;
import org.keycloak.models.ClientModel;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.RealmModel;
import org.keycloak.models.UserCredentialManager;
import org.keycloak.models.UserModel;
import org.keycloak.sessions.AuthenticationSessionModel;

import ru.ralvovia.infinitum.authentication.KeycloakMocks;

class SetPasswordRequiredActionTest {

    private final KeycloakSession session = mock(KeycloakSession.class);
    private final RealmModel realm = mock(RealmModel.class);
    private final RequiredActionContext context = mock(RequiredActionContext.class);
    private final UserCredentialManager credentials = mock(UserCredentialManager.class);
    private final EventListenerProvider listener = mock(EventListenerProvider.class);
    private final MultivaluedMap<String, String> parameters = new MultivaluedHashMap<>();
    /**
     * JUnit builds a new test instance per test, so each test gets a fresh user and attribute map.
     */
    private final UserModel user = KeycloakMocks.user("u3", "79001112233", null);

    @BeforeEach
    void setUp() {
        // Every test starts with the user still new.
        user.setSingleAttribute("is_create", "true");
        AuthenticationSessionModel authSession = mock(AuthenticationSessionModel.class);
        when(authSession.getAuthenticatedUser()).thenReturn(user);
        when(authSession.getClient()).thenReturn(mock(ClientModel.class));
        when(context.getAuthenticationSession()).thenReturn(authSession);
        when(context.getUser()).thenReturn(user);
        when(context.getRealm()).thenReturn(realm);
        when(context.getSession()).thenReturn(session);
        EventBuilder events = KeycloakMocks.events(session, realm, listener);
        when(context.getEvent()).thenReturn(events);
        LoginFormsProvider form = KeycloakMocks.form();
        when(context.form()).thenReturn(form);
        HttpRequest request = mock(HttpRequest.class);
        when(request.getDecodedFormParameters()).thenReturn(parameters);
        when(context.getHttpRequest()).thenReturn(request);
        when(session.userCredentialManager()).thenReturn(credentials);
        // The status starts as null and becomes SUCCESS only when success() is called, standing in
        // for how the real context tracks its outcome.
        AtomicReference<RequiredActionContext.Status> status = new AtomicReference<>();
        doAnswer(i -> {
            status.set(RequiredActionContext.Status.SUCCESS);
            return null;
        }).when(context).success();
        // The action checks this after the parent runs. A plain mock would always return null and
        // never trigger the activation step.
        when(context.getStatus()).thenAnswer(i -> status.get());
    }

    @Test
    void storesPasswordAndActivatesNewUser() {
        parameters.putSingle("password-new", "first-pass");
        parameters.putSingle("password-confirm", "first-pass");

        new SetPasswordRequiredActionFactory().create(session).processAction(context);

        // The stored credential has to carry exactly the new password from the form.
        verify(credentials).updateCredential(eq(realm), eq(user), argThat((CredentialInput input) -> "first-pass".equals(input.getChallengeResponse())));
        // The attribute is gone, so getFirstAttribute on the map-backed user returns null.
        assertNull(user.getFirstAttribute("is_create"));
        // Activation is recorded as an event whose details hold event_code REGACTIVATION.
        verify(listener).onEvent(argThat((Event event) -> "REGACTIVATION".equals(event.getDetails().get("event_code"))));
    }

    @Test
    void unconfirmedPasswordLeavesUserNew() {
        parameters.putSingle("password-new", "first-pass");
        // The confirmation differs, so the update should be refused before any credential is
        // written.
        parameters.putSingle("password-confirm", "other-pass");

        new SetPasswordRequiredActionFactory().create(session).processAction(context);

        verify(credentials, never()).updateCredential(any(), any(), any(CredentialInput.class));
        assertEquals("true", user.getFirstAttribute("is_create"));
        // Other events may still fire, for example for the failed update, and some may have no
        // details. The null check keeps the matcher from failing on those while still ruling out
        // REGACTIVATION.
        verify(listener, never()).onEvent(argThat((Event event) -> event.getDetails() != null && "REGACTIVATION".equals(event.getDetails().get("event_code"))));
    }
}
