/*
 * Tests the scheduled cleanup of users still flagged as newly created. It first runs the password
 * form authenticator twice and captures the task it registers with the TimerProvider, checking
 * that it is registered only once. It then runs the captured task in a separate mocked session
 * that resolves the realm again by the request realm's id, over four flagged users. Only the old
 * user without a federated identity may be removed; the federated one loses its flag, the one
 * without a creation time is stamped and kept, and the recent one is left alone.
 */
package ru.ralvovia.infinitum.authentication.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.keycloak.authentication.AuthenticationFlowContext;
import org.keycloak.authentication.Authenticator;
import org.keycloak.models.FederatedIdentityModel;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.RealmModel;
import org.keycloak.models.RealmProvider;
import org.keycloak.models.UserModel;
import org.keycloak.models.UserProvider;
import org.keycloak.timer.ScheduledTask;
import org.keycloak.timer.TimerProvider;
import org.mockito.ArgumentCaptor;

import ru.ralvovia.infinitum.authentication.KeycloakMocks;
import ru.ralvovia.infinitum.authentication.browser.InfinitumPasswordFormFactory;
import ru.ralvovia.infinitum.authentication.utils.Utils;

class ClearUserTaskTest {

    /**
     * Every user built here is flagged is_create=true; creation_datetime is set only when given,
     * so null models a user with no recorded creation time.
     */
    private static UserModel newUser(String id, String created) {
        UserModel user = KeycloakMocks.user(id, id, null);
        user.setSingleAttribute("is_create", "true");
        if (created != null) {
            user.setSingleAttribute("creation_datetime", created);
        }
        return user;
    }

    @Test
    void removesOnlyNewUsersPastTheirLifetime() {
        KeycloakSession session = mock(KeycloakSession.class);
        RealmModel realm = mock(RealmModel.class);
        TimerProvider timer = mock(TimerProvider.class);
        when(session.getProvider(TimerProvider.class)).thenReturn(timer);
        AuthenticationFlowContext context = mock(AuthenticationFlowContext.class);
        when(context.getSession()).thenReturn(session);
        RealmModel requestRealm = mock(RealmModel.class);
        when(requestRealm.getId()).thenReturn("infinitum");
        when(context.getRealm()).thenReturn(requestRealm);
        UserModel signingIn = newUser("signing-in", null);
        when(context.getUser()).thenReturn(signingIn);

        Authenticator form = new InfinitumPasswordFormFactory().create(session);
        // Authenticating twice shows that repeated logins do not schedule the cleanup more than
        // once.
        form.authenticate(context);
        form.authenticate(context);
        ArgumentCaptor<ScheduledTask> task = ArgumentCaptor.forClass(ScheduledTask.class);
        // 3_600_000 ms is a one-hour interval, and the task name must be ClearUserTask.
        verify(timer, times(1)).scheduleTask(task.capture(), eq(3_600_000L), eq("ClearUserTask"));

        UserModel expired = newUser("expired", "1000");
        UserModel federated = newUser("federated", "1000");
        UserModel unstamped = newUser("unstamped", null);
        UserModel recent = newUser("recent", Utils.now());
        List<UserModel> all = List.of(expired, federated, unstamped, recent);
        UserProvider users = mock(UserProvider.class);
        // thenAnswer rereads each user's is_create flag on every call, so a flag changed by the
        // task affects later searches.
        when(users.searchForUserByUserAttributeStream(realm, "is_create", "true"))
                .thenAnswer(i -> all.stream().filter(u -> "true".equals(u.getFirstAttribute("is_create"))));
        // Ids not found in the list resolve to null.
        when(users.getUserById(eq(realm), any())).thenAnswer(i -> all.stream().filter(u -> u.getId().equals(i.getArgument(1))).findFirst().orElse(null));
        // Only the federated user has an identity; for the others the mock's default Stream answer
        // is empty.
        when(users.getFederatedIdentitiesStream(realm, federated)).thenAnswer(i -> Stream.of(mock(FederatedIdentityModel.class)));
        // The timer runs the task later in a session of its own, where the realm is looked up again.
        KeycloakSession timerSession = mock(KeycloakSession.class);
        when(timerSession.users()).thenReturn(users);
        RealmProvider realms = mock(RealmProvider.class);
        // The realm mock that the user stubs expect differs from the request realm, so these stubs
        // match only if the task looks the realm up by id through its own session.
        when(realms.getRealm("infinitum")).thenReturn(realm);
        when(timerSession.realms()).thenReturn(realms);

        task.getValue().run(timerSession);

        verify(users).removeUser(realm, expired);
        // Combined with the line above, the expired user is the only one removed.
        verify(users, times(1)).removeUser(any(), any());
        assertEquals("false", federated.getFirstAttribute("is_create"));
        // The user without a timestamp receives one and keeps its flag instead of being removed.
        assertNotNull(unstamped.getFirstAttribute("creation_datetime"));
        assertEquals("true", unstamped.getFirstAttribute("is_create"));
        assertEquals("true", recent.getFirstAttribute("is_create"));
    }
}
