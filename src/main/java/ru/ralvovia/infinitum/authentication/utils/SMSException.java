package ru.ralvovia.infinitum.authentication.utils;

/**
 * Sending an SMS through the gateway failed: an error status or a network error.
 */
public class SMSException extends Exception {

  public SMSException(String message) {
    super(message);
  }

  /**
   * Keeps the lower-level failure as the cause for the log.
   */
  public SMSException(String message, Throwable cause) {
    super(message, cause);
  }
}
