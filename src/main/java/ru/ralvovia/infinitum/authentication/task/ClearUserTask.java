/*
 * Runs as a scheduled job that clears out users still flagged "is_create" = "true" once they are
 * older than the configured lifetime. setClearUserTask registers a single instance per JVM,
 * guarded by a static flag, and the task works only on the realm of the flow that first registered
 * it. Each run first collects user ids from the attribute search and only then removes or edits
 * those users. Flagged users that have federated identities are kept and marked "false" instead.
 * Flagged users with no creation timestamp are stamped with the current time, so a later run can
 * age them.
 */
package ru.ralvovia.infinitum.authentication.task;

import static ru.ralvovia.infinitum.authentication.utils.UserModelUtils.CREATION_DATETIME_PROPERTY;
import static ru.ralvovia.infinitum.authentication.utils.UserModelUtils.USER_IS_CREATE_PROPERTY;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.jboss.logging.Logger;
import org.keycloak.authentication.AuthenticationFlowContext;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.RealmModel;
import org.keycloak.models.UserModel;
import org.keycloak.models.UserProvider;
import org.keycloak.timer.ScheduledTask;
import org.keycloak.timer.TimerProvider;

import ru.ralvovia.infinitum.authentication.Configuration;
import ru.ralvovia.infinitum.authentication.utils.UserModelUtils;
import ru.ralvovia.infinitum.authentication.utils.Utils;

public class ClearUserTask implements ScheduledTask {

  private static final Logger LOGGER = Logger.getLogger(ClearUserTask.class);
  /**
   * Static and shared by every flow; it is read and set only inside the synchronized
   * setClearUserTask, so a second call finds it true and does nothing.
   */
  private static volatile boolean isInit = false;

  /**
   * Fixed at construction, so each run cleans only this realm, whatever flow triggers later calls.
   */
  private final String realmId;

  public ClearUserTask(AuthenticationFlowContext afc) {
    this.realmId = afc.getRealm().getId();
  }

  public static synchronized void setClearUserTask(AuthenticationFlowContext afc) {
    if (!isInit) {
      LOGGER.info("ClearUserTask is started");
      TimerProvider timer = afc.getSession().getProvider(TimerProvider.class);
      // The configured clean duration is passed in milliseconds as the interval between runs.
      timer.scheduleTask(
          new ClearUserTask(afc),
          Configuration.getInstance().getCleanTaskDuration().toMillis(),
          "ClearUserTask"
      );
      isInit = true;
    }
  }

  @Override
  public void run(KeycloakSession session) {
    // A user created before the cutoff has outlived the lifetime, e.g. lifetime 24h at 12:00 gives
    // a cutoff of 12:00 the day before.
    Instant cutoff = Instant.now().minus(Configuration.getInstance().getCleanTaskUserLifetime());

    RealmModel realm = session.realms().getRealm(realmId);
    UserProvider users = session.users();
    // The count runs its own search, so it can differ from what the loop below sees if users
    // change in between.
    LOGGER.infof(
        "Execute clear user task. User only create is %s",
        users.searchForUserByUserAttributeStream(realm, USER_IS_CREATE_PROPERTY, "true").count()
    );

    // Ids are collected first and the users are changed afterwards, so no user is removed or
    // edited while the search stream that found it is still being read.
    List<String> forRemove = new ArrayList<>();
    List<String> forUpdate = new ArrayList<>();

    users.searchForUserByUserAttributeStream(realm, USER_IS_CREATE_PROPERTY, "true").forEach(
        um -> {
          Instant creationDateTime = UserModelUtils.getInstant(um, CREATION_DATETIME_PROPERTY);
          Instant creationDate = UserModelUtils.getInstant(um, "creation_date");
          LOGGER.infof(
              "User %s (%s) is is DateTime %s or is Date %s",
              um.getId(), um.getUsername(), creationDateTime, creationDate
          );
          // With neither timestamp there is nothing to compare against the cutoff, so the user is
          // queued for stamping instead of removal.
          if (creationDate == null && creationDateTime == null) {
            forUpdate.add(um.getId());
          } else if (Objects.nonNull(creationDateTime) && creationDateTime.isBefore(cutoff)) {
            forRemove.add(um.getId());
          } else if (Objects.nonNull(creationDate) && creationDate.isBefore(cutoff)) {
            forRemove.add(um.getId());
          }
        }
    );

    forRemove.forEach(id -> {
      try {
        UserModel um = users.getUserById(realm, id);
        // Counts the user's federated identity links; zero means the account exists only locally.
        long providers = users.getFederatedIdentitiesStream(realm, um).count();
        if (providers == 0L) {
          LOGGER.infof("Clear only create user. %s (%s)", um.getId(), um.getUsername());
          users.removeUser(realm, um);
        } else {
          LOGGER.infof("Not clear user (User from ESIA). %s (%s)", um.getId(), um.getUsername());
          // The flag stays present but becomes "false", so the "true" search no longer returns
          // this user on later runs.
          um.removeAttribute(USER_IS_CREATE_PROPERTY);
          um.setSingleAttribute(USER_IS_CREATE_PROPERTY, "false");
        }
      } catch (Exception exception) {
        LOGGER.errorf("Remove user (%s) is failed with message %s", id, exception.getMessage());
      }
    });

    forUpdate.forEach(id -> {
      try {
        UserModel um = users.getUserById(realm, id);
        LOGGER.infof(
            "Update only create user without creation datetime. %s (%s)",
            um.getId(),
            um.getUsername()
        );
        // Utils.now gives epoch milliseconds as a string, the format UserModelUtils.getInstant
        // parses on the next run.
        um.setSingleAttribute(CREATION_DATETIME_PROPERTY, Utils.now());
      } catch (Exception exception) {
        LOGGER.errorf("Update user (%s) is failed with message %s", id, exception.getMessage());
      }
    });
  }
}
