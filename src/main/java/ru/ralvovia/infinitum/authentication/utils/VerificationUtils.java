/*
 * Generates numeric verification codes, reads the submitted code from a form, and checks it
 * against the code and timestamp stored on the user. The registration and password-reset checks
 * differ only in which pair of attributes they read. Both go through getErrorMessage, which
 * returns a message key on failure and null on success.
 */
package ru.ralvovia.infinitum.authentication.utils;

import static ru.ralvovia.infinitum.authentication.utils.UserModelUtils.REGISTRATION_CODE_DATE_PROPERTY;
import static ru.ralvovia.infinitum.authentication.utils.UserModelUtils.REGISTRATION_CODE_PROPERTY;
import static ru.ralvovia.infinitum.authentication.utils.UserModelUtils.RESET_PASSWORD_CODE_DATE_PROPERTY;
import static ru.ralvovia.infinitum.authentication.utils.UserModelUtils.RESET_PASSWORD_CODE_PROPERTY;
import static ru.ralvovia.infinitum.authentication.utils.Utils.VERIFICATION_CODE_CREATION_DATE_EXPIRED_MESSAGE;
import static ru.ralvovia.infinitum.authentication.utils.Utils.VERIFICATION_CODE_CREATION_DATE_NOT_FOUND_MESSAGE;
import static ru.ralvovia.infinitum.authentication.utils.Utils.VERIFICATION_CODE_IS_WRONG_MESSAGE;

import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.util.Optional;
import java.util.Random;
import java.util.stream.Collectors;
import java.util.stream.LongStream;

import javax.ws.rs.core.MultivaluedMap;

import org.keycloak.models.UserModel;

import ru.ralvovia.infinitum.authentication.Configuration;

public final class VerificationUtils {

  private VerificationUtils() {
  }

  public static String getVerificationCode() {
    final char[] chars = "0987654321".toCharArray();
    final Random random = new SecureRandom();
    // One random digit per position, so a configured length of 6 yields a six-character string of
    // digits; leading zeros are kept because the result is text.
    return LongStream.range(0L, Configuration.getInstance().getVerificationCodeLength())
        .mapToObj(ignore -> chars[random.ints(0, 10).findFirst().orElse(0)])
        .map(String::valueOf)
        .collect(Collectors.joining(""));
  }

  public static String getVerificationCode(MultivaluedMap<String, String> parameters) {
    // The value is trimmed so that surrounding spaces typed into the form do not cause a mismatch;
    // a missing field gives null.
    return Optional.ofNullable(parameters.getFirst(Utils.VERIFICATION_CODE_FIELD)).map(String::trim)
        .orElse(null);
  }

  public static String getRegistrationErrorMessage(String code, UserModel user) {
    return getErrorMessage(
        code,
        UserModelUtils.getString(user, REGISTRATION_CODE_PROPERTY),
        UserModelUtils.getInstant(user, REGISTRATION_CODE_DATE_PROPERTY),
        Configuration.getInstance().getVerificationCodeLifetime()
    );
  }

  public static String getResetPasswordErrorMessage(String code, UserModel user) {
    return getErrorMessage(
        code,
        UserModelUtils.getString(user, RESET_PASSWORD_CODE_PROPERTY),
        UserModelUtils.getInstant(user, RESET_PASSWORD_CODE_DATE_PROPERTY),
        Configuration.getInstance().getVerificationCodeLifetime()
    );
  }

  /**
   * Checks run in order: missing timestamp, expiry, then code comparison. An expired code is
   * reported as expired even when it matches.
   */
  public static String getErrorMessage(
      String formCode,
      String userCode,
      Instant creationDate,
      Duration duration
  ) {
    if (creationDate == null) {
      return VERIFICATION_CODE_CREATION_DATE_NOT_FOUND_MESSAGE;
    } else if (creationDate.plus(duration).isBefore(Instant.now())) {
      return VERIFICATION_CODE_CREATION_DATE_EXPIRED_MESSAGE;
    } else if (formCode == null || userCode == null || !formCode.equals(userCode)) {
      return VERIFICATION_CODE_IS_WRONG_MESSAGE;
    }
    // Null signals success; callers treat any non-null value as a message key to show.
    return null;
  }
}
