/*
 * Builds Keycloak objects for unit tests. A user's attributes live in a real map. Events go
 * through Keycloak's real EventBuilder to a single listener. A login form mock renders to a plain
 * Response, and the email theme serves the provider's English messages. The tests wire these into
 * their session and context mocks before calling the code under test.
 */
package ru.ralvovia.infinitum.authentication;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.RETURNS_SELF;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.stream.Stream;

import javax.ws.rs.core.Response;

import org.keycloak.common.ClientConnection;
import org.keycloak.events.EventBuilder;
import org.keycloak.events.EventListenerProvider;
import org.keycloak.forms.login.LoginFormsProvider;
import org.keycloak.models.KeycloakContext;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.RealmModel;
import org.keycloak.models.ThemeManager;
import org.keycloak.models.UserModel;
import org.keycloak.theme.Theme;

/**
 * Keycloak's models as Mockito mocks, for the tests.
 */
public final class KeycloakMocks {

    /**
     * Only static helpers, so the class is never instantiated.
     */
    private KeycloakMocks() {
    }

    /**
     * A user whose attributes are kept in a map, as Keycloak keeps them.
     */
    public static UserModel user(String id, String username, String email) {
        // The stubs below all close over this one map. A setSingleAttribute or removeAttribute
        // call is therefore seen by later getFirstAttribute and getAttributes calls on the same
        // user.
        Map<String, List<String>> attributes = new HashMap<>();
        UserModel user = mock(UserModel.class);
        when(user.getId()).thenReturn(id);
        when(user.getUsername()).thenReturn(username);
        when(user.getEmail()).thenReturn(email);
        when(user.getAttributes()).thenReturn(attributes);
        // Returns the first value of the attribute, or null when the attribute was never set or
        // has been removed. This matches how the tests read "is_create" and "reset_password_code".
        when(user.getFirstAttribute(anyString())).thenAnswer(i -> Optional.ofNullable(attributes.get(i.<String>getArgument(0))).map(v -> v.get(0)).orElse(null));
        // Replaces any earlier values with a one-element list, so a second set for the same name
        // overwrites the first.
        doAnswer(i -> attributes.put(i.getArgument(0), List.of(i.<String>getArgument(1)))).when(user).setSingleAttribute(anyString(), anyString());
        doAnswer(i -> attributes.remove(i.<String>getArgument(0))).when(user).removeAttribute(anyString());
        return user;
    }

    /**
     * Keycloak's own EventBuilder, handing every event to the given listener as the realm's only one.
     */
    public static EventBuilder events(KeycloakSession session, RealmModel realm, EventListenerProvider listener) {
        // thenAnswer builds a fresh Stream on each call, because a Stream can be consumed only
        // once and the realm may be asked for its listeners more than once.
        when(realm.getEventsListenersStream()).thenAnswer(i -> Stream.of("test"));
        when(session.getProvider(EventListenerProvider.class, "test")).thenReturn(listener);
        // A real EventBuilder, so the events that the tests check are the ones Keycloak would
        // build and deliver to the listener.
        return new EventBuilder(realm, session, mock(ClientConnection.class));
    }

    public static LoginFormsProvider form() {
        // RETURNS_SELF makes chained setters such as setError or setAttribute return the same
        // mock, so fluent chains keep working.
        LoginFormsProvider form = mock(LoginFormsProvider.class, RETURNS_SELF);
        // The response body is the template name. Tests can then check which page was rendered by
        // verifying createForm with that name.
        when(form.createForm(anyString())).thenAnswer(i -> Response.ok(i.getArgument(0)).build());
        return form;
    }

    /**
     * The email theme answers with the messages that the provider ships for Keycloak's themes.
     */
    public static void theme(KeycloakSession session) throws IOException {
        Properties messages = new Properties();
        // The messages file has to be on the test classpath. If it is missing, getResourceAsStream
        // returns null and building the reader fails.
        try (InputStream in = KeycloakMocks.class.getResourceAsStream("/theme-resources/messages/messages_en.properties")) {
            messages.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        }
        KeycloakContext context = mock(KeycloakContext.class);
        // Every locale lookup resolves to English, so message texts come from messages_en only.
        when(context.resolveLocale(any())).thenReturn(Locale.ENGLISH);
        when(session.getContext()).thenReturn(context);
        Theme theme = mock(Theme.class);
        when(theme.getMessages(any(Locale.class))).thenReturn(messages);
        ThemeManager themes = mock(ThemeManager.class);
        when(themes.getTheme(Theme.Type.EMAIL)).thenReturn(theme);
        when(session.theme()).thenReturn(themes);
    }
}
