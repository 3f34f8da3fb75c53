/*
 * Emits audit events for registration, activation, login, password reset and verification-code
 * messages. Every method builds a clone of the context's EventBuilder, sets the event type, user
 * and string details such as type, area_code and event_code, and calls success. Overloads for
 * AuthenticationFlowContext and RequiredActionContext only pull the builder out of the context and
 * pass it to the EventBuilder-based methods. The email and phone methods each record two events.
 */
package ru.ralvovia.infinitum.authentication.utils;

import org.keycloak.authentication.AuthenticationFlowContext;
import org.keycloak.authentication.RequiredActionContext;
import org.keycloak.events.EventBuilder;
import org.keycloak.events.EventType;

public final class EventUtils {

  public static void registration(AuthenticationFlowContext context, String user) {
    // Built on a clone, so the type and details set here are not written into the flow's own
    // builder.
    context.getEvent().clone()
        .event(EventType.REGISTER)
        .user(user)
        .detail("type", "ManagementEvent")
        .detail("area_code", "AUTH")
        .detail("event_code", "REGISTRATION")
        .success();
  }

  public static void activation(RequiredActionContext context, String user) {
    context.getEvent()
        .clone()
        .event(EventType.REGISTER)
        .user(user)
        .detail("type", "ManagementEvent")
        .detail("area_code", "AUTH")
        .detail("event_code", "REGACTIVATION")
        .success();
  }

  public static void login(AuthenticationFlowContext context, String user) {
    context.getEvent()
        .clone()
        .event(EventType.LOGIN)
        .user(user)
        .detail("type", "ManagementEvent")
        .detail("area_code", "AUTH")
        .detail("event_code", "LOGGEDIN")
        .success();
  }

  public static void messages(AuthenticationFlowContext context, String user) {
    messages(context.getEvent(), user);
  }

  public static void messages(RequiredActionContext context, String user) {
    messages(context.getEvent(), user);
  }

  /**
   * Recorded under SEND_VERIFY_EMAIL, with PASSWORD_RESET in event_code telling it apart from the
   * other message events.
   */
  public static void reset(AuthenticationFlowContext context, String user) {
    context.getEvent()
        .clone()
        .event(EventType.SEND_VERIFY_EMAIL)
        .user(user)
        .detail("type", "ManagementEvent")
        .detail("area_code", "AUTH")
        .detail("event_code", "PASSWORD_RESET")
        .success();
  }

  public static void phone(AuthenticationFlowContext context, String user, String code) {
    phone(context.getEvent(), user, code);
  }

  public static void phone(RequiredActionContext context, String user, String code) {
    phone(context.getEvent(), user, code);
  }

  public static void email(AuthenticationFlowContext context, String user, String code) {
    email(context.getEvent(), user, code);
  }

  public static void email(RequiredActionContext context, String user, String code) {
    email(context.getEvent(), user, code);
  }

  /**
   * Two events result: a VerificationCodeEvent that carries the code and the EMAIL destination,
   * then a ManagementEvent that carries the code under area_code EMAIL_VERIFIED.
   */
  private static void email(EventBuilder event, String user, String code) {
    event.clone()
        .event(EventType.SEND_VERIFY_EMAIL)
        .user(user)
        .detail("type", "VerificationCodeEvent")
        .detail("code", code)
        .detail("destination", "EMAIL")
        .detail("event_code", "MESSAGES")
        .success();

    event.clone()
        .event(EventType.SEND_VERIFY_EMAIL)
        .user(user)
        .detail("type", "ManagementEvent")
        .detail("code", code)
        .detail("area_code", "EMAIL_VERIFIED")
        .detail("event_code", "MESSAGES")
        .success();
  }

  /**
   * Same pair as the email variant, but with destination PHONE and area_code PHONE_VERIFIED, still
   * under the SEND_VERIFY_EMAIL type.
   */
  private static void phone(EventBuilder event, String user, String code) {
    event.clone()
        .event(EventType.SEND_VERIFY_EMAIL)
        .user(user)
        .detail("type", "VerificationCodeEvent")
        .detail("code", code)
        .detail("destination", "PHONE")
        .detail("event_code", "MESSAGES")
        .success();

    event.clone()
        .event(EventType.SEND_VERIFY_EMAIL)
        .user(user)
        .detail("type", "ManagementEvent")
        .detail("code", code)
        .detail("area_code", "PHONE_VERIFIED")
        .detail("event_code", "MESSAGES")
        .success();
  }

  /**
   * Public, so callers that already hold an EventBuilder can record the plain AUTH message event
   * directly.
   */
  public static void messages(EventBuilder event, String user) {
    event.clone()
        .event(EventType.SEND_VERIFY_EMAIL)
        .user(user)
        .detail("type", "ManagementEvent")
        .detail("area_code", "AUTH")
        .detail("event_code", "MESSAGES")
        .success();
  }
}
