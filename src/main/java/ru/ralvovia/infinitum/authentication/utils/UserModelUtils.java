/*
 * Holds the user attribute names used across authentication and reads typed values from them. Each
 * getter takes the first value of an attribute. Timestamps are read as epoch milliseconds through
 * Utils.toInstant.
 */
package ru.ralvovia.infinitum.authentication.utils;

import java.time.Instant;
import java.util.Optional;

import org.keycloak.models.UserModel;

public final class UserModelUtils {

  public static final String PHONE_PROPERTY = "phone";
  public static final String CREATION_DATETIME_PROPERTY = "creation_datetime";
  public static final String USER_IS_CREATE_PROPERTY = "is_create";
  public static final String RESET_PASSWORD_CODE_PROPERTY = "reset_password_code";
  public static final String RESET_PASSWORD_CODE_DATE_PROPERTY = "reset_password_code_datetime";
  public static final String REGISTRATION_CODE_PROPERTY = "registration_code";
  public static final String REGISTRATION_CODE_DATE_PROPERTY = "registration_code_datetime";

  private UserModelUtils() {
  }

  public static String getString(
      UserModel user,
      String property
  ) {
    return user.getFirstAttribute(property);
  }

  public static boolean getBoolean(
      UserModel user,
      String property
  ) {
    // Only a value equal to "true" in any letter case gives true; a missing attribute or any other
    // text gives false.
    return Optional.ofNullable(user.getFirstAttribute(property))
        .map(value -> value.equalsIgnoreCase("true"))
        .orElse(false);
  }

  public static Instant getInstant(
      UserModel user,
      String property
  ) {
    // Both a missing attribute and a blank one give null, since toInstant returns null for blank
    // text and the Optional then empties; a non-numeric value throws NumberFormatException from
    // Long.parseLong.
    return Optional.ofNullable(user.getFirstAttribute(property))
        .map(Utils::toInstant)
        .orElse(null);
  }
}
