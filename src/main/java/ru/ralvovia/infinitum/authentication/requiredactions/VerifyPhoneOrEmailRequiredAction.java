/*
 * Required action that sends a one-time code by email or SMS, shows verify-phone-or-email.ftl, and
 * checks the code the user enters. requiredActionChallenge sends a code and shows the form.
 * processAction checks a submitted code or sends a new one. sendLetter stores each code and its
 * issue time as user attributes before sending, and the check later receives that same user. If
 * sending fails, the flow fails instead of showing a form.
 */
package ru.ralvovia.infinitum.authentication.requiredactions;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;

import org.jboss.logging.Logger;
import org.keycloak.authentication.RequiredActionContext;
import org.keycloak.authentication.RequiredActionProvider;
import org.keycloak.email.EmailException;
import org.keycloak.email.EmailTemplateProvider;
import org.keycloak.email.freemarker.beans.ProfileBean;
import org.keycloak.models.UserModel;
import org.keycloak.models.utils.FormMessage;
import org.keycloak.models.utils.KeycloakModelUtils;
import org.keycloak.services.ServicesLogger;

import ru.ralvovia.infinitum.authentication.Configuration;
import ru.ralvovia.infinitum.authentication.utils.EventUtils;
import ru.ralvovia.infinitum.authentication.utils.SMSException;
import ru.ralvovia.infinitum.authentication.utils.SMSUtils;
import ru.ralvovia.infinitum.authentication.utils.UserModelUtils;
import ru.ralvovia.infinitum.authentication.utils.Utils;
import ru.ralvovia.infinitum.authentication.utils.VerificationUtils;

public class VerifyPhoneOrEmailRequiredAction implements RequiredActionProvider {

	private static final Logger LOGGER = Logger.getLogger(VerifyPhoneOrEmailRequiredAction.class);

	@Override
	public void evaluateTriggers(RequiredActionContext requiredActionContext) {

	}

	@Override
	public void requiredActionChallenge(RequiredActionContext context) {
		String username = context.getAuthenticationSession().getAuthenticatedUser().getUsername();
		// True when the "rid" attribute is missing or empty: no rid gives true, rid "" gives true,
		// and rid "x" gives false.
		boolean isRegister = Optional.ofNullable(context.getAuthenticationSession().getAuthenticatedUser().getFirstAttribute("rid")).map(String::isEmpty).orElse(true);
		LOGGER.infof("Required action \"verify-phone-or-email\", username %s is phone %s. isRegister %s", username, Utils.isPhone(username), isRegister);
		// Each display of the challenge sends a new code and overwrites the stored one. After a
		// failed send, failure is already recorded, so no form is shown.
		if (!sendLetterWithoutException(context, username)) {
			return;
		}
		// The countdown starts at the full resend interval in seconds.
		Response challenge = context.form()
				.setAttribute("timer", Configuration.getInstance().getVerificationCodeResend().getSeconds())
				.setAttribute("username", username)
				.setAttribute("usernameIsPhone", Utils.isPhone(username))
				.setAttribute("register", isRegister)
				.createForm("verify-phone-or-email.ftl");
		context.challenge(challenge);
	}

	@Override
	public void processAction(RequiredActionContext context) {
		UserModel user = context.getUser();

		String username = context.getAuthenticationSession().getAuthenticatedUser().getUsername();
		MultivaluedMap<String, String> parameters = context.getHttpRequest().getDecodedFormParameters();
		// Uses the posted "timer" when it is present, so the countdown survives a wrong code; "45"
		// gives 45. A non-numeric value makes parseLong throw NumberFormatException.
		long timer = Utils.isNullOrEmpty(parameters.getFirst("timer")) ? Configuration.getInstance().getVerificationCodeResend().getSeconds() : Long.parseLong(parameters.getFirst("timer"));
		boolean isRegister = Optional.ofNullable(context.getAuthenticationSession().getAuthenticatedUser().getFirstAttribute("rid")).map(String::isEmpty).orElse(true);

		LOGGER.infof("Process Action. Parameters %s", parameters);

		// doSubmit is checked first, so a post with both keys counts as a submit. A post with
		// neither key returns without calling success, challenge or failure.
		if (parameters.containsKey("doSubmit")) {

			LOGGER.infof("Process Action Do Submit. User %s", user.getId());

			// A null result means the code was accepted; otherwise the string becomes the error
			// shown on the form.
			String errors = VerificationUtils.getRegistrationErrorMessage(VerificationUtils.getVerificationCode(parameters), user);

			if (errors == null) {
				LOGGER.info("Process Action Do Submit. Is Success");
				context.success();
			} else {
				LOGGER.infof("Required action \"verify-phone-or-email\", username %s is phone %s", username, Utils.isPhone(username));

				// Shows the form again with the posted timer, not the full interval, and attaches
				// the error to the "code-exception" field.
				Response challenge = context.form()
						.setAttribute("timer", timer)
						.setAttribute("username", username)
						.setAttribute("usernameIsPhone", Utils.isPhone(username))
						.setAttribute("register", isRegister)
						.addError(new FormMessage("code-exception", errors))
						.createForm("verify-phone-or-email.ftl");
				context.challenge(challenge);
			}
		} else if (parameters.containsKey(Utils.VERIFICATION_CODE_GET_NEW_BUTTON)) {
			LOGGER.info("Process Action Do Get New Verification Code.");
			// A new code replaces the stored one, and the countdown restarts at the full interval.
			if (!sendLetterWithoutException(context, username)) {
				return;
			}
			Response challenge = context.form()
					.setAttribute("timer", Configuration.getInstance().getVerificationCodeResend().getSeconds())
					.setAttribute("username", username)
					.setAttribute("usernameIsPhone", Utils.isPhone(username))
					.setAttribute("register", isRegister)
					.createForm("verify-phone-or-email.ftl");
			context.challenge(challenge);
		}
	}

	@Override
	public void close() {

	}

	/**
	 * Turns email or SMS errors into a flow failure and returns false so the caller skips its
	 * form. The RuntimeException from sendLetter is not caught here and passes on.
	 */
	private boolean sendLetterWithoutException(RequiredActionContext context, String username) {
		try {
			sendLetter(context, username);
			return true;
		} catch (EmailException | SMSException e) {
			if (e instanceof EmailException) {
				ServicesLogger.LOGGER.failedToSendPwdResetEmail((EmailException) e);
			} else {
				ServicesLogger.LOGGER.error("Failed to send password reset sms", e);
			}
			context.failure();
			return false;
		}
	}

	private void sendLetter(RequiredActionContext context, String username) throws EmailException, SMSException {
		LOGGER.infof("Username is \"%s\". IsEmail: %s. IsPhone: %s", username, Utils.isEmail(username), Utils.isPhone(username));

		// The user is looked up again by the authenticated username before the code is stored on
		// them.
		UserModel user = KeycloakModelUtils.findUserByNameOrEmail(context.getSession(), context.getRealm(), username);
		String code = VerificationUtils.getVerificationCode();

		// The code and its time are saved before sending, so the stored code is the newest one
		// even when delivery then fails.
		user.setSingleAttribute(UserModelUtils.REGISTRATION_CODE_PROPERTY, code);
		user.setSingleAttribute(UserModelUtils.REGISTRATION_CODE_DATE_PROPERTY, Utils.now());

		// Email is used only when the email is valid and the username is not a phone number. A
		// phone username always gets an SMS, and a user matching neither case gets a
		// RuntimeException.
		if (Utils.isEmail(user.getEmail()) && !Utils.isPhone(user.getUsername())) {
			Map<String, Object> attributes = new HashMap<>();
			attributes.put("user", new ProfileBean(user));
			attributes.put("realmName", context.getRealm().getDisplayName());
			attributes.put("code", code);

			EmailTemplateProvider provider = context.getSession().getProvider(EmailTemplateProvider.class);

			LOGGER.infof("Email provider is %s", provider);

			provider.setAuthenticationSession(context.getAuthenticationSession()).setRealm(context.getRealm()).setUser(user).send("emailVerificationSubject", "email-verification-with-code.ftl", attributes);

			// The events are recorded only after the send returned without an exception.
			EventUtils.messages(context, user.getId());
			EventUtils.email(context, user.getId(), code);
		} else if (Utils.isPhone(user.getUsername())) {
			LOGGER.infof("Send verification code to phone. Context %s. User %s.", context, user);
			// The SMS text comes from the Utils.SMS_CREDENTIAL_MESSAGE template with the code
			// filled in, and it is sent to the username as the number.
			String text = SMSUtils.message(context.getSession(), user, Utils.SMS_CREDENTIAL_MESSAGE, code);
			SMSUtils.sms(user.getUsername(), text);

			EventUtils.messages(context, user.getId());
			EventUtils.phone(context, user.getId(), code);
		} else {
			throw new RuntimeException();
		}
	}
}
