/*
 * Checks the password form that InfinitumPasswordFormFactory supplies. A user flagged is_create is
 * let through without a password. A valid password ends in success and a LOGIN event whose details
 * carry type ManagementEvent and event_code LOGGEDIN. Events go through a real EventBuilder to a
 * mock listener, so the event's content is asserted as delivered.
 */
package ru.ralvovia.infinitum.authentication.browser;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.argThat;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;

import org.jboss.resteasy.spi.HttpRequest;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.keycloak.authentication.AuthenticationFlowContext;
import org.keycloak.authentication.Authenticator;
import org.keycloak.credential.CredentialInput;
import org.keycloak.events.Event;
import org.keycloak.events.EventBuilder;
import org.keycloak.events.EventListenerProvider;
import org.keycloak.events.EventType;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.RealmModel;
import org.keycloak.models.UserCredentialManager;
import org.keycloak.models.UserModel;
import org.keycloak.timer.TimerProvider;

import ru.ralvovia.infinitum.authentication.KeycloakMocks;

class InfinitumPasswordFormTest {

    private final KeycloakSession session = mock(KeycloakSession.class);
    private final RealmModel realm = mock(RealmModel.class);
    private final AuthenticationFlowContext context = mock(AuthenticationFlowContext.class);
    /**
     * The factory hands back its shared SINGLETON form, and each test wires fresh mocks into the
     * context.
     */
    private final Authenticator form = new InfinitumPasswordFormFactory().create(session);

    @BeforeEach
    void setUp() {
        when(context.getSession()).thenReturn(session);
        when(context.getRealm()).thenReturn(realm);
        // Code that asks the session for a TimerProvider gets a mock instead of null.
        when(session.getProvider(TimerProvider.class)).thenReturn(mock(TimerProvider.class));
    }

    @Test
    void newUserPassesWithoutPassword() {
        UserModel user = KeycloakMocks.user("u1", "79001112233", null);
        // With "is_create" set, the form should not need a request at all, and none is stubbed.
        user.setSingleAttribute("is_create", "true");
        when(context.getUser()).thenReturn(user);

        form.authenticate(context);

        verify(context).success();
        // No challenge means the login page was never shown to the new user.
        verify(context, never()).challenge(any());
    }

    @Test
    void validPasswordIsReportedAsLogin() {
        UserModel user = KeycloakMocks.user("u2", "ivan", "ivan@example.com");
        when(context.getUser()).thenReturn(user);
        EventListenerProvider listener = mock(EventListenerProvider.class);
        EventBuilder events = KeycloakMocks.events(session, realm, listener);
        when(context.getEvent()).thenReturn(events);
        MultivaluedMap<String, String> parameters = new MultivaluedHashMap<>();
        parameters.putSingle("password", "secret");
        HttpRequest request = mock(HttpRequest.class);
        when(request.getDecodedFormParameters()).thenReturn(parameters);
        when(context.getHttpRequest()).thenReturn(request);
        UserCredentialManager credentials = mock(UserCredentialManager.class);
        // Only the input whose challenge response is "secret" counts as valid. Any other password
        // returns the mock's default, false.
        when(credentials.isValid(eq(realm), eq(user), argThat((CredentialInput input) -> "secret".equals(input.getChallengeResponse())))).thenReturn(true);
        when(session.userCredentialManager()).thenReturn(credentials);

        form.action(context);

        verify(context).success();
        // The event has to reach the listener with the user id and both detail fields, not just be
        // built.
        verify(listener).onEvent(argThat((Event event) -> event.getType() == EventType.LOGIN
                && "u2".equals(event.getUserId())
                && "ManagementEvent".equals(event.getDetails().get("type"))
                && "LOGGEDIN".equals(event.getDetails().get("event_code"))));
    }
}
