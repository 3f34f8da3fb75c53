/*
 * Keycloak password-form step that skips the password prompt when a boolean user attribute is set,
 * and records a login event after each accepted password.
 */
package ru.ralvovia.infinitum.authentication.browser;

import javax.ws.rs.core.MultivaluedMap;

import org.keycloak.authentication.AuthenticationFlowContext;
import org.keycloak.authentication.authenticators.browser.PasswordForm;
import org.keycloak.models.UserModel;

import ru.ralvovia.infinitum.authentication.task.ClearUserTask;
import ru.ralvovia.infinitum.authentication.utils.EventUtils;
import ru.ralvovia.infinitum.authentication.utils.UserModelUtils;

public class InfinitumPasswordForm extends PasswordForm {
    @Override
    public void authenticate(AuthenticationFlowContext context) {
        // Registered before the branch, so it applies whether the step succeeds at once or shows
        // the form.
        ClearUserTask.setClearUserTask(context);
        if (UserModelUtils.getBoolean(context.getUser(), UserModelUtils.USER_IS_CREATE_PROPERTY)) {
            context.success();
        } else {
            context.challenge(context.form().createLoginPassword());
        }
    }

    @Override
    public boolean validatePassword(AuthenticationFlowContext context, UserModel user, MultivaluedMap<String, String> inputData, boolean clearUser) {
        // The login event is recorded only when the inherited check accepts the password; a
        // rejected password returns false with no event.
        boolean isValid = super.validatePassword(context, user, inputData, clearUser);
        if (isValid) {
            EventUtils.login(context, user.getId());
        }
        return isValid;
    }

    /**
     * Returning false lets Keycloak run this step before any user is identified in the flow.
     */
    @Override
    public boolean requiresUser() {
        return false;
    }
}
