/*
 * Tests the required action that confirms a signed-in user's phone or email, driving it through a
 * mocked Keycloak context. Each test wires a user with signedIn, calls requiredActionChallenge to
 * issue a code and render the form, then replays form submissions through post and processAction.
 * Email users receive codes through the mocked EmailTemplateProvider, and phone users through an
 * SmsGateway that is started once for the class and closed after all tests. The issued code is
 * read back from the user's registration_code attribute, so each check compares what was sent with
 * what was stored.
 */
package ru.ralvovia.infinitum.authentication.requiredactions;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.anyMap;
import static org.mockito.ArgumentMatchers.argThat;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.RETURNS_SELF;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;

import org.jboss.resteasy.spi.HttpRequest;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.keycloak.authentication.RequiredActionContext;
import org.keycloak.authentication.RequiredActionProvider;
import org.keycloak.email.EmailTemplateProvider;
import org.keycloak.events.EventBuilder;
import org.keycloak.forms.login.LoginFormsProvider;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.RealmModel;
import org.keycloak.models.UserModel;
import org.keycloak.models.UserProvider;
import org.keycloak.sessions.AuthenticationSessionModel;

import ru.ralvovia.infinitum.authentication.KeycloakMocks;
import ru.ralvovia.infinitum.authentication.SmsGateway;

class VerifyPhoneOrEmailRequiredActionTest {

    /**
     * Static because it is started in the BeforeAll method and shared by every test; it has to be
     * running before the phone test triggers an SMS.
     */
    private static SmsGateway gateway;

    private final KeycloakSession session = mock(KeycloakSession.class);
    private final RealmModel realm = mock(RealmModel.class);
    private final RequiredActionContext context = mock(RequiredActionContext.class);
    private final LoginFormsProvider form = KeycloakMocks.form();
    /**
     * RETURNS_SELF makes chained calls on the provider return the same mock instead of null, so
     * send is reached on the mock that the verifications inspect.
     */
    private final EmailTemplateProvider email = mock(EmailTemplateProvider.class, RETURNS_SELF);
    /**
     * The mocked request returns this same map from setUp onward, so post can change it between
     * calls and each processAction sees the latest submission without new stubbing.
     */
    private final MultivaluedMap<String, String> parameters = new MultivaluedHashMap<>();
    /**
     * Field initializers run before setUp, so the action is created while none of the session
     * stubs are in place yet.
     */
    private final RequiredActionProvider action = new VerifyPhoneOrEmailRequiredActionFactory().create(session);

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
        when(context.form()).thenReturn(form);
        // The event builder also answers chained calls with itself, so the action can chain event
        // calls without a NullPointerException.
        when(context.getEvent()).thenReturn(mock(EventBuilder.class, RETURNS_SELF));
        HttpRequest request = mock(HttpRequest.class);
        when(request.getDecodedFormParameters()).thenReturn(parameters);
        when(context.getHttpRequest()).thenReturn(request);
        when(session.getProvider(EmailTemplateProvider.class)).thenReturn(email);
        KeycloakMocks.theme(session);
    }

    /**
     * Returns one user mock wherever the action may look for it: the authentication session, the
     * context and a username lookup in the realm. A null address, as in the phone test, leaves the
     * user with a username only.
     */
    private UserModel signedIn(String username, String address) {
        UserModel user = KeycloakMocks.user("u1", username, address);
        AuthenticationSessionModel authSession = mock(AuthenticationSessionModel.class);
        when(authSession.getAuthenticatedUser()).thenReturn(user);
        when(context.getAuthenticationSession()).thenReturn(authSession);
        when(context.getUser()).thenReturn(user);
        UserProvider users = mock(UserProvider.class);
        when(users.getUserByUsername(realm, username)).thenReturn(user);
        when(session.users()).thenReturn(users);
        return user;
    }

    /**
     * Replaces any previous submission. The button is sent as a key with an empty value, and a
     * null code is stored as is, which is how the resend request is modelled.
     */
    private void post(String button, String code) {
        parameters.clear();
        parameters.putSingle(button, "");
        parameters.putSingle("verification_code", code);
        parameters.putSingle("timer", "60");
    }

    @Test
    void emailUserConfirmsWithTheLatestCodeFromEmail() throws Exception {
        UserModel user = signedIn("petr", "petr@example.com");

        action.requiredActionChallenge(context);
        String first = user.getFirstAttribute("registration_code");
        // Matches only if the code placed in the email attributes equals the one stored on the
        // user.
        verify(email).send(eq("emailVerificationSubject"), eq("email-verification-with-code.ftl"), argThat(attributes -> first.equals(attributes.get("code"))));
        verify(form).createForm("verify-phone-or-email.ftl");

        // Appending a digit yields a code that cannot equal the first, so the wrong-code error
        // must be added to the form.
        post("doSubmit", first + "0");
        action.processAction(context);
        verify(form).addError(argThat(message -> "verificationCodeIsWrongMessage".equals(message.getMessage())));

        post("doGetNewVerificationCode", null);
        action.processAction(context);
        String second = user.getFirstAttribute("registration_code");
        // times(2) counts the first email and the resend; the next check requires that one of them
        // carried the newly stored code.
        verify(email, times(2)).send(eq("emailVerificationSubject"), eq("email-verification-with-code.ftl"), anyMap());
        verify(email).send(eq("emailVerificationSubject"), eq("email-verification-with-code.ftl"), argThat(attributes -> second.equals(attributes.get("code"))));
        // Neither the wrong code nor the resend request may complete the action.
        verify(context, never()).success();

        // Submitting the latest code, not the first one, is what lets the action succeed.
        post("doSubmit", second);
        action.processAction(context);
        verify(context).success();
    }

    @Test
    void phoneUserGetsCodeBySms() {
        // An eleven-digit username with no email address should send the code over the SMS path
        // instead.
        UserModel user = signedIn("79005556677", null);

        action.requiredActionChallenge(context);

        // The SMS text is passed as the failure message, so a mismatch shows what was actually
        // sent.
        assertTrue(gateway.lastText().contains(user.getFirstAttribute("registration_code")), gateway.lastText());
        verify(form).createForm("verify-phone-or-email.ftl");
        verify(context, never()).failure();
    }
}
