package ru.ralvovia.infinitum.authentication.requiredactions;

import org.keycloak.authentication.RequiredActionContext;
import org.keycloak.authentication.requiredactions.UpdatePassword;
import org.keycloak.models.UserModel;

import ru.ralvovia.infinitum.authentication.utils.EventUtils;
import ru.ralvovia.infinitum.authentication.utils.UserModelUtils;

/**
 * Keycloak's update-password page for a user created without a password: once the password is
 * stored, the user is no longer "is_create" and the activation is recorded.
 */
public class SetPasswordRequiredAction extends UpdatePassword {

    @Override
    public void processAction(RequiredActionContext context) {
        super.processAction(context);
        // A password that is not confirmed leaves the status non-success, so the user keeps
        // is_create and no activation event is sent.
        if (context.getStatus() == RequiredActionContext.Status.SUCCESS) {
            UserModel user = context.getUser();
            user.removeAttribute(UserModelUtils.USER_IS_CREATE_PROPERTY);
            EventUtils.activation(context, user.getId());
        }
    }
}
