/*
 * Builds localized message texts and sends SMS through an HTTP endpoint. message looks up a key in
 * the email theme's messages for the user's locale and fills in any arguments. sms posts the phone
 * number and text as JSON to the configured URL and turns non-2xx replies and I/O failures into
 * SMSException.
 */
package ru.ralvovia.infinitum.authentication.utils;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.Optional;
import java.util.Properties;
import java.util.stream.IntStream;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.UserModel;
import org.keycloak.theme.Theme;

import ru.ralvovia.infinitum.authentication.Configuration;

public final class SMSUtils {

  private SMSUtils() {
  }

  public static String message(
      KeycloakSession session,
      UserModel user,
      String property,
      String... args
  ) {
    try {
      // The locale is resolved for this user, so the text follows the user's language rather than
      // a fixed one.
      Locale locale = session.getContext().resolveLocale(user);
      Properties properties = session.theme().getTheme(Theme.Type.EMAIL).getMessages(locale);
      // A key missing from the theme gives an empty string instead of null, so the formatting
      // below never sees null.
      String message = Optional.ofNullable(properties.getProperty(property)).orElse("");
      if (args == null || args.length == 0) {
        return message;
      } else {
        // MessageFormat fills numbered placeholders, e.g. the pattern "Code {0}" with args "4821"
        // yields "Code 4821".
        return new MessageFormat(message).format(args);
      }
    } catch (IOException e) {
      // The theme lookup's checked IOException is rethrown unchecked, so callers do not declare
      // it.
      throw new RuntimeException(e.getMessage(), e);
    }
  }

  public static void sms(String username, String text) throws SMSException {
    // Closing the client shuts its connection manager, and with it the response's connection.
    try (CloseableHttpClient client = HttpClients.createDefault()) {
      // Built through Jackson so that quotes and control characters are escaped
      String json = new ObjectMapper().createObjectNode()
          .put("phone", username)
          .put("text", text)
          .toString();
      HttpPost httpPost = new HttpPost(Configuration.getInstance().getURL());
      httpPost.setHeader("Content-Type", "application/json");
      // The configured token is sent as the whole Authorization header value, with no scheme added
      // here.
      httpPost.setHeader("Authorization", Configuration.getInstance().getToken());
      httpPost.setEntity(new StringEntity(json, ContentType.APPLICATION_JSON));
      CloseableHttpResponse response = client.execute(httpPost);
      int status = response.getStatusLine().getStatusCode();
      // IntStream.range excludes its upper bound, so 200 through 299 count as success.
      if (IntStream.range(200, 300).noneMatch(e -> e == status)) {
        // The error body is parsed as JSON; if it is not JSON, the parse IOException is caught
        // below and becomes the SMSException instead.
        JsonNode content = new ObjectMapper().readTree(response.getEntity().getContent());
        // When the body has no "message" field the literal text "null" goes into the exception
        // message.
        String message = Optional.ofNullable(content.get("message"))
            .map(JsonNode::asText)
            .orElse("null");
        throw new SMSException("Response code is " + status + ". Message " + message);
      }
    } catch (IOException exception) {
      throw new SMSException(exception.getMessage(), exception);
    }
  }
}
