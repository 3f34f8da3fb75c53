/*
 * Verifies a password-reset request in a Keycloak authentication flow, picking the channel from
 * the form of the attempted username. For a username that Utils.isPhone accepts, a generated code
 * is stored on the user with its send time and sent by SMS, and action then checks the code typed
 * back. For an email username, a reset-credentials action-token link is mailed and the flow forks.
 * The auth notes ATTEMPTED_USERNAME and ACTION_TOKEN_USER are only read here; when the flow user
 * matches the action-token user, both entry points pass without a code.
 */
package ru.ralvovia.infinitum.authentication.authenticators.resetcred;

import java.util.Objects;
import java.util.concurrent.TimeUnit;

import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;

import org.jboss.logging.Logger;
import org.keycloak.authentication.AuthenticationFlowContext;
import org.keycloak.authentication.AuthenticationFlowError;
import org.keycloak.authentication.Authenticator;
import org.keycloak.authentication.actiontoken.resetcred.ResetCredentialsActionToken;
import org.keycloak.common.util.Time;
import org.keycloak.email.EmailException;
import org.keycloak.email.EmailTemplateProvider;
import org.keycloak.events.EventBuilder;
import org.keycloak.events.EventType;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.RealmModel;
import org.keycloak.models.UserModel;
import org.keycloak.models.utils.FormMessage;
import org.keycloak.models.utils.KeycloakModelUtils;
import org.keycloak.sessions.AuthenticationSessionCompoundId;
import org.keycloak.sessions.AuthenticationSessionModel;

import ru.ralvovia.infinitum.authentication.utils.Utils;
import ru.ralvovia.infinitum.authentication.utils.SMSException;
import ru.ralvovia.infinitum.authentication.utils.SMSUtils;
import ru.ralvovia.infinitum.authentication.utils.UserModelUtils;
import ru.ralvovia.infinitum.authentication.utils.VerificationUtils;

public class ResetCredentialPhoneOrEmailVerification implements Authenticator {

    private static final Logger LOG = Logger.getLogger(ResetCredentialPhoneOrEmailVerification.class);

    /**
     * Entry point of the step: it lets the token user through, sends a code or link, or leaves the
     * outcome the send helper already set.
     */
    @Override
    public void authenticate(AuthenticationFlowContext context) {
        UserModel user = context.getUser();
        // Если пользователь совпадает с пользователем из action token, проверка кода не нужна.
        String actionTokenUserId = context.getAuthenticationSession().getAuthNote("ACTION_TOKEN_USER");
        String username = context.getAuthenticationSession().getAuthNote("ATTEMPTED_USERNAME");
        // An absent user still gets the "email sent" fork, so the response looks the same whether
        // or not the username exists.
        if (user == null) {
            context.forkWithSuccessMessage(new FormMessage("emailSentMessage"));
            return;
        } else {
            if (Objects.equals(user.getId(), actionTokenUserId)) {
                context.success();
                return;
            }
        }

        // The code form follows only a code sent by SMS; otherwise the outcome the helper set stands.
        if (sendLetterWithoutException(username, context) && Utils.isPhone(username)) {
            Response challenge = context.form()
                    .setAttribute("username", username)
                    .createForm("reset-credential-phone-or-email-verification.ftl");
            context.challenge(challenge);
        }
    }

    /**
     * Handles posts from the code form. A submit checks the code, the resend button sends a fresh
     * one, and anything else falls through to the action-token check or redisplays the form.
     */
    @Override
    public void action(AuthenticationFlowContext context) {
        MultivaluedMap<String, String> parameters = context.getHttpRequest().getDecodedFormParameters();
        UserModel user = context.getUser();
        String username = context.getAuthenticationSession().getAuthNote("ATTEMPTED_USERNAME");
        if (parameters.containsKey("doSubmit")) {
            // A null result means the code was accepted for this user. Any non-null string fails,
            // but the form shows the fixed wrong-code message rather than the returned text.
            String errors = VerificationUtils.getResetPasswordErrorMessage(VerificationUtils.getVerificationCode(parameters), user);
            if (errors == null) {
                context.success();
            } else {
                Response challenge = context.form()
                    .setAttribute("username", username)
                    .addError(new FormMessage("code-exception", Utils.VERIFICATION_CODE_IS_WRONG_MESSAGE))
                    .createForm("reset-credential-phone-or-email-verification.ftl");
                context.challenge(challenge);
            }
            // Returning here keeps a failed submit from reaching the action-token branch below.
            return;
        }
        // Resending goes through the same helper, so a new code and timestamp replace the stored
        // ones before the SMS is sent.
        if (parameters.containsKey(Utils.VERIFICATION_CODE_GET_NEW_BUTTON)) {
            if (sendLetterWithoutException(username, context) && Utils.isPhone(username)) {
                Response challenge = context.form()
                        .setAttribute("username", username)
                        .addSuccess(new FormMessage("code-exception", Utils.VERIFICATION_CODE_IS_RESENDING_MESSAGE))
                        .createForm("reset-credential-phone-or-email-verification.ftl");
                context.challenge(challenge);
            }
            return;
        }

        String actionTokenUserId = context.getAuthenticationSession().getAuthNote("ACTION_TOKEN_USER");
        // The null check is needed here because, unlike authenticate, this method has not handled
        // a missing user earlier.
        if (user != null && Objects.equals(user.getId(), actionTokenUserId)) {
            context.getUser().setEmailVerified(true); // IMPORTANT: Force email validation.
            context.success();
            return;
        }

        // Any other post, such as a plain reload, redisplays the code form without a message.
        Response challenge = context.form()
                .setAttribute("username", username)
                .createForm("reset-credential-phone-or-email-verification.ftl");
        context.challenge(challenge);
    }

    @Override
    public boolean requiresUser() {
        // Returning false lets authenticate run with no user and reach its branch that forks with
        // the generic message.
        return false;
    }

    @Override
    public boolean configuredFor(KeycloakSession session, RealmModel realm, UserModel user) {
        // The step counts as configured for every user, so it is never skipped for that reason.
        return true;
    }

    @Override
    public void setRequiredActions(KeycloakSession session, RealmModel realm, UserModel user) {
    }

    @Override
    public void close() {
    }

    /**
     * Send errors are logged, recorded as a SEND_RESET_PASSWORD error event and turned into a 500
     * error page, so callers never see the exception; false tells them that sending failed.
     */
    private boolean sendLetterWithoutException(String username, AuthenticationFlowContext context) {
        try {
            sendLetter(username, context);
            return true;
        } catch (EmailException | SMSException e) {
            if (e instanceof EmailException)
                LOG.error("Failed to send password reset email", e);
            else
                LOG.error("Failed to send password reset sms", e);

            // Only EmailException and SMSException are caught, so anything that is not an
            // EmailException gets the SMS event type and message.
            String type = e instanceof EmailException ? "email_send_failed" : Utils.SMS_SEND_FAILED_EVENT;
            String message = e instanceof EmailException ? "emailSendErrorMessage" : Utils.SMS_SEND_FAILED_MESSAGE;
            context.getEvent().clone().event(EventType.SEND_RESET_PASSWORD)
                    .detail("username", username)
                    .user(context.getUser())
                    .error(type);
            Response challenge = context.form()
                    .setError(message)
                    .createErrorPage(Response.Status.INTERNAL_SERVER_ERROR);
            // The error page becomes the response through failure, which is why callers add no
            // challenge of their own after a false return.
            context.failure(AuthenticationFlowError.INTERNAL_ERROR, challenge);
            return false;
        }
    }

    /**
     * Tries phone first, then email, and any other username ends in a fork. The email and fallback
     * branches set the flow outcome themselves, while the phone branch leaves it to the caller.
     */
    private void sendLetter(String username, AuthenticationFlowContext context) throws EmailException, SMSException {
        RealmModel realm = context.getRealm();
        if (Utils.isPhone(username)) {
            LOG.infof("Send verification code by phone %s", username);
            String code = VerificationUtils.getVerificationCode();
            // The phone branch looks the user up by the typed username instead of using the flow
            // user.
            UserModel user = KeycloakModelUtils.findUserByNameOrEmail(context.getSession(), realm, username);
            String text = SMSUtils.message(context.getSession(), user, Utils.SMS_CREDENTIAL_MESSAGE, code);
            // Code and timestamp are written before the SMS is sent, so they are already on the
            // user if sending throws.
            user.setSingleAttribute(UserModelUtils.RESET_PASSWORD_CODE_PROPERTY, code);
            user.setSingleAttribute(UserModelUtils.RESET_PASSWORD_CODE_DATE_PROPERTY, Utils.now());
            SMSUtils.sms(username, text);
            return;
        }
        if (Utils.isEmail(username)) {
            LOG.infof("Send verification code by email %s", username);
            UserModel user = context.getUser();
            EventBuilder event = context.getEvent();
            AuthenticationSessionModel session = context.getAuthenticationSession();
            int validityInSecs = context.getRealm().getActionTokenGeneratedByUserLifespan("reset-credentials");
            // Expiry is absolute. With the current time at 1000 seconds and a lifespan of 300, the
            // token expires at 1300.
            int absoluteExpirationInSecs = Time.currentTime() + validityInSecs;
            // Minutes are truncated: 300 seconds gives 5 and 90 seconds gives 1.
            long expirationInMinutes = TimeUnit.SECONDS.toMinutes(validityInSecs);

            // The encoded id of this authentication session is put into the token, binding the
            // link to it.
            String authSessionEncodedId = AuthenticationSessionCompoundId.fromAuthSession(session).getEncodedId();

            // The token carries the flow user's id and email, the absolute expiry, the session id
            // and the client id.
            ResetCredentialsActionToken rcaToken = new ResetCredentialsActionToken(user.getId(), user.getEmail(), absoluteExpirationInSecs, authSessionEncodedId, session.getClient().getClientId());
            String token = rcaToken.serialize(context.getSession(), context.getRealm(), context.getUriInfo());
            String link = UriBuilder
                    .fromUri(context.getActionTokenUrl(token))
                    .build()
                    .toString();

            context.getSession().getProvider(EmailTemplateProvider.class)
                    .setRealm(context.getRealm())
                    .setUser(user)
                    .setAuthenticationSession(session)
                    .sendPasswordReset(link, expirationInMinutes);

            // The success event is recorded only after the mail is sent, since a thrown
            // EmailException skips it; code_id holds the parent session id.
            event.clone().event(EventType.SEND_RESET_PASSWORD)
                    .user(user)
                    .detail("username", username)
                    .detail("email", user.getEmail())
                    .detail("code_id", session.getParentSession().getId()).success();
            // Forking ends this step with the "email sent" message, and the user goes on by
            // opening the mailed link.
            context.forkWithSuccessMessage(new FormMessage("emailSentMessage"));
            return;
        }
        LOG.infof("NOT Send verification code by username %s", username);
        // Usernames that are neither phone nor email get the same message key, but through an
        // error fork.
        context.forkWithErrorMessage(new FormMessage("emailSentMessage"));
    }
}
