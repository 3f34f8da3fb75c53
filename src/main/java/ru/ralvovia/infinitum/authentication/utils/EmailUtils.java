package ru.ralvovia.infinitum.authentication.utils;

import org.keycloak.services.validation.Validation;

public final class EmailUtils {

  /**
   * No instances: the class only holds static checks.
   */
  private EmailUtils() {
  }

  /**
   * The same address check Keycloak applies to its own forms.
   */
  public static boolean isEmailValid(String value) {
    return Validation.isEmailValid(value);
  }
}
