/*
 * Drives the reset-credential authenticator through its phone and email branches using Mockito
 * context mocks and a real local SMS gateway. The phone cases check the SMS that was sent, wrong
 * and right code entry, and the error page when the gateway fails. The email case checks the reset
 * link and the return through the action token. The gateway is static and shared by all tests, so
 * assertions read the last recorded message rather than a fixed index.
 */
package ru.ralvovia.infinitum.authentication.authenticators.resetcred;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.argThat;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.RETURNS_SELF;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.net.URI;

import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.UriInfo;

import org.jboss.resteasy.spi.HttpRequest;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.keycloak.authentication.AuthenticationFlowContext;
import org.keycloak.authentication.AuthenticationFlowError;
import org.keycloak.authentication.Authenticator;
import org.keycloak.authentication.actiontoken.resetcred.ResetCredentialsActionToken;
import org.keycloak.email.EmailTemplateProvider;
import org.keycloak.events.EventBuilder;
import org.keycloak.forms.login.LoginFormsProvider;
import org.keycloak.models.ClientModel;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.RealmModel;
import org.keycloak.models.TokenManager;
import org.keycloak.models.UserModel;
import org.keycloak.models.UserProvider;
import org.keycloak.sessions.AuthenticationSessionModel;
import org.keycloak.sessions.RootAuthenticationSessionModel;

import ru.ralvovia.infinitum.authentication.KeycloakMocks;
import ru.ralvovia.infinitum.authentication.SmsGateway;

class ResetCredentialPhoneOrEmailVerificationTest {

    /**
     * Started once for the class, because it binds a fixed port that a second instance could not
     * take.
     */
    private static SmsGateway gateway;

    private final KeycloakSession session = mock(KeycloakSession.class);
    private final RealmModel realm = mock(RealmModel.class);
    private final AuthenticationSessionModel authSession = mock(AuthenticationSessionModel.class);
    private final AuthenticationFlowContext context = mock(AuthenticationFlowContext.class);
    private final LoginFormsProvider form = KeycloakMocks.form();
    private final MultivaluedMap<String, String> parameters = new MultivaluedHashMap<>();
    /**
     * The factory returns its shared SINGLETON, so every test drives the same authenticator object
     * with fresh mocks.
     */
    private final Authenticator authenticator = new ResetCredentialPhoneOrEmailVerificationFactory().create(session);

    @BeforeAll
    static void startGateway() throws Exception {
        gateway = new SmsGateway();
    }

    @AfterAll
    static void stopGateway() {
        gateway.close();
    }

    @BeforeEach
    void setUp() throws Exception {
        when(context.getSession()).thenReturn(session);
        when(context.getRealm()).thenReturn(realm);
        when(context.getAuthenticationSession()).thenReturn(authSession);
        when(context.form()).thenReturn(form);
        when(context.getEvent()).thenReturn(mock(EventBuilder.class, RETURNS_SELF));
        HttpRequest request = mock(HttpRequest.class);
        when(request.getDecodedFormParameters()).thenReturn(parameters);
        when(context.getHttpRequest()).thenReturn(request);
        // Gives message lookups the English theme texts, which the SMS text is presumably built
        // from.
        KeycloakMocks.theme(session);
    }

    /** The user that Keycloak's choose-user step found for what was typed. */
    private UserModel chosen(String id, String username, String email, String typed) {
        UserModel user = KeycloakMocks.user(id, username, email);
        UserProvider users = mock(UserProvider.class);
        when(users.getUserByUsername(realm, username)).thenReturn(user);
        when(session.users()).thenReturn(users);
        when(context.getUser()).thenReturn(user);
        // ATTEMPTED_USERNAME is the text the user typed. For a phone user it equals the username,
        // and for an email user it is the email address.
        when(authSession.getAuthNote("ATTEMPTED_USERNAME")).thenReturn(typed);
        return user;
    }

    @Test
    void phoneUserGetsCodeBySmsAndPassesOnlyWithIt() {
        UserModel user = chosen("u1", "79001234567", null, "79001234567");

        authenticator.authenticate(context);

        // The generated code is read back from the user's attribute map, because the mock user
        // stores attributes for real.
        String code = user.getFirstAttribute("reset_password_code");
        assertEquals("79001234567", gateway.messages.get(gateway.messages.size() - 1).get("phone").asText());
        // "test-token" has to be the sms.token that the test settings file gives Configuration.
        assertEquals("test-token", gateway.messages.get(gateway.messages.size() - 1).get("authorization").asText());
        assertTrue(gateway.lastText().contains(code), gateway.lastText());
        verify(form).createForm("reset-credential-phone-or-email-verification.ftl");

        parameters.putSingle("doSubmit", "");
        // Appending "0" yields a code that is certain to differ, for example "123456" becomes
        // "1234560".
        parameters.putSingle("verification_code", code + "0");
        authenticator.action(context);
        verify(form).addError(argThat(message -> "verificationCodeIsWrongMessage".equals(message.getMessage())));
        // Two challenges: the first form from authenticate and the error form re-shown after the
        // wrong code.
        verify(context, times(2)).challenge(any());
        verify(context, never()).success();

        parameters.putSingle("verification_code", code);
        authenticator.action(context);
        // Success happens only after the correct code. The earlier never() check proves the wrong
        // code did not pass.
        verify(context).success();
    }

    @Test
    void phoneUserSeesErrorPageWhenSmsCannotBeSent() {
        chosen("u1", "79001234567", null, "79001234567");
        // Both the first send and the resend request hit the 503, so each should end in its own
        // failure.
        gateway.status = 503;
        gateway.answer = "{\"message\":\"gateway down\"}";
        try {
            authenticator.authenticate(context);
            parameters.putSingle("doGetNewVerificationCode", "");
            authenticator.action(context);
        } finally {
            // Restored in finally, so the shared gateway answers 200 again for later tests even if
            // a call throws.
            gateway.status = 200;
        }

        // Two failures, one for the initial send and one for doGetNewVerificationCode. Neither
        // renders the code form or issues a challenge.
        verify(form, times(2)).setError("smsSendErrorMessage");
        verify(context, times(2)).failure(eq(AuthenticationFlowError.INTERNAL_ERROR), any());
        verify(form, never()).createForm(anyString());
        verify(context, never()).challenge(any());
    }

    @Test
    void emailUserGetsResetLinkAndReturnsWithIt() throws Exception {
        UserModel user = chosen("u2", "ivan", "ivan@example.com", "ivan@example.com");
        RootAuthenticationSessionModel root = mock(RootAuthenticationSessionModel.class);
        when(root.getId()).thenReturn("root");
        when(authSession.getParentSession()).thenReturn(root);
        ClientModel client = mock(ClientModel.class);
        when(client.getClientId()).thenReturn("account-console");
        when(authSession.getClient()).thenReturn(client);
        when(realm.getName()).thenReturn("infinitum");
        // The lifespan is in seconds, so 900 seconds reaches sendPasswordReset below as 15
        // minutes.
        when(realm.getActionTokenGeneratedByUserLifespan("reset-credentials")).thenReturn(900);
        UriInfo uriInfo = mock(UriInfo.class);
        when(uriInfo.getBaseUri()).thenReturn(URI.create("http://localhost:8080/"));
        when(context.getUriInfo()).thenReturn(uriInfo);
        TokenManager tokens = mock(TokenManager.class);
        when(tokens.encode(any())).thenAnswer(i -> "token-of-" + i.<ResetCredentialsActionToken>getArgument(0).getUserId());
        when(session.tokens()).thenReturn(tokens);
        when(context.getActionTokenUrl(anyString())).thenAnswer(i -> URI.create("http://localhost:8080/action-token?key=" + i.getArgument(0)));
        EmailTemplateProvider email = mock(EmailTemplateProvider.class, RETURNS_SELF);
        when(session.getProvider(EmailTemplateProvider.class)).thenReturn(email);

        authenticator.authenticate(context);

        verify(email).sendPasswordReset("http://localhost:8080/action-token?key=token-of-u2", 15L);
        verify(context).forkWithSuccessMessage(argThat(message -> "emailSentMessage".equals(message.getMessage())));
        verify(form, never()).createForm(anyString());

        // The action-token note names the same user, u2, which is how the returning link is tied
        // back to this login.
        when(authSession.getAuthNote("ACTION_TOKEN_USER")).thenReturn("u2");
        authenticator.action(context);
        verify(user).setEmailVerified(true);
        verify(context).success();
    }
}
