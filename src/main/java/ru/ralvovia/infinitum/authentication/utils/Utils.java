/*
 * Provides shared constants for form fields, events and message keys, along with format checks,
 * epoch-millisecond time conversion, a setting lookup from the environment or system properties,
 * and properties-file loading. Timestamps are kept as strings of epoch milliseconds: now writes
 * them and toInstant reads them back.
 */
package ru.ralvovia.infinitum.authentication.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.Properties;
import java.util.regex.Pattern;

import org.jboss.logging.Logger;

/**
 * Common utility. Included methods of checking format. Read properties files.
 */
public final class Utils {

  private static final Logger LOGGER = Logger.getLogger(Utils.class);

  public static final String SMS_SEND_FAILED_EVENT = "sms_send_failed";
  public static final String VERIFICATION_CODE_FIELD = "verification_code";
  public static final String VERIFICATION_CODE_GET_NEW_BUTTON = "doGetNewVerificationCode";
  public static final String SMS_SEND_FAILED_MESSAGE = "smsSendErrorMessage";
  public static final String SMS_CREDENTIAL_MESSAGE = "smsCredentialBody";
  public static final String VERIFICATION_CODE_CREATION_DATE_NOT_FOUND_MESSAGE = "verificationCodeCreationDateNotFoundMessage";
  public static final String VERIFICATION_CODE_CREATION_DATE_EXPIRED_MESSAGE = "verificationCodeCreationDateExpiredMessage";
  public static final String VERIFICATION_CODE_IS_WRONG_MESSAGE = "verificationCodeIsWrongMessage";
  public static final String USERNAME_UNKNOWN_FORMAT = "usernameUnknownFormat";
  public static final String VERIFICATION_CODE_IS_RESENDING_MESSAGE = "verificationCodeIsResendingMessage";
  public static final String SEND_INSTRUCTIONS_TITLE_MESSAGE = "resetCredentialSendInstructionsTitle";
  /**
   * Matches the whole value only, so exactly eleven digits and nothing else, e.g. "79001234567"
   * passes and "+79001234567" fails.
   */
  private static final Pattern IS_PHONE = Pattern.compile("\\d{11}");

  public static boolean isPhone(String value) {
    // The empty check comes first so that null never reaches the matcher.
    return !isNullOrEmpty(value) && IS_PHONE.matcher(value).matches();
  }

  public static boolean isEmail(String value) {
    return !isNullOrEmpty(value) && EmailUtils.isEmailValid(value);
  }

  public static String now() {
    return String.valueOf(Instant.now().toEpochMilli());
  }

  public static Instant toInstant(String value) {
    if (Utils.isNullOrEmpty(value)) {
      return null;
    }
    // Throws NumberFormatException for text that is not a whole number.
    return Instant.ofEpochMilli(Long.parseLong(value));
  }

  public static boolean isNullOrEmpty(String value) {
    // Whitespace-only text counts as empty, so "   " is treated like null.
    return value == null || value.trim().isEmpty();
  }

  public static String getenv(String key, String defaultValue) {
    String env = System.getenv(key);
    String property = System.getProperty(key);
    if (env == null && property == null) {
      return defaultValue;
    }
    // The environment variable takes precedence over the system property when both are set.
    return env == null ? property : env;
  }

  /**
   * A file present on disk at the given path is used; otherwise a classpath resource with the same
   * file name at the root is read. Load failures are logged, not thrown, so the caller may get an
   * empty Properties.
   */
  public static Properties load(String filename) {
    Properties properties = new Properties();
    File file = Paths.get(filename).toFile();
    if (file.exists()) {
      LOGGER.infof("Get from file. File %s, Path %s", file.getName(), file.getAbsolutePath());
      try (FileInputStream inStream = new FileInputStream(file)) {
        properties.load(inStream);
      } catch (Exception e) {
        LOGGER.error(e.getMessage(), e);
      }
    } else {
      LOGGER.infof("Get in resource. File %s, Path %s", file.getName(), file.getAbsolutePath());
      // Only the file name is kept, so a path such as "conf/app.properties" falls back to the
      // resource "/app.properties". If that resource is absent, the load fails, the failure is
      // logged, and the result stays empty.
      try (InputStream inStream = Utils.class.getResourceAsStream("/" + file.getName())) {
        properties.load(inStream);
      } catch (Exception e) {
        LOGGER.error(e.getMessage(), e);
      }
    }
    return properties;
  }
}
