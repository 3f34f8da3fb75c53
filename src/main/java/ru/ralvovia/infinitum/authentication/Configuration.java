/*
 * Loads the provider's settings once per JVM from a properties file and hands them out through a
 * lazily built, synchronized singleton. The constructor picks the file name, reads it through
 * Utils.load, and parses each setting, falling back to a built-in default when a key is absent.
 * Every value is final, so a change to the file takes effect only after a restart. A malformed
 * number or duration throws out of the constructor, which leaves instance null, so the next
 * getInstance call tries the load again.
 */
package ru.ralvovia.infinitum.authentication;

import java.time.Duration;
import java.util.Properties;

import org.jboss.logging.Logger;

import ru.ralvovia.infinitum.authentication.utils.Utils;

/**
 * Settings of the SMS gateway, the verification codes and the clear user task. Durations are
 * ISO-8601, e.g. PT5M or P1D.
 */
public final class Configuration {
    private static final Logger LOGGER = Logger.getLogger(Configuration.class);

    private static final String PROVIDER_CONFIG_NAME = "INFINITUM_PROVIDER_CONFIG";
    private static final String PROVIDER_CONFIG_FILE = "/infinitum-provider.properties";
    private static final String JBOSS_CONFIG_DIR = "jboss.server.config.dir";

    private static volatile Configuration instance;

    /**
     * The whole method is synchronized, so two threads racing on the first call cannot build two
     * instances. Every later call also takes the lock.
     */
    public static synchronized Configuration getInstance() {
        if (instance == null) {
            instance = new Configuration();
        }

        return instance;
    }

    private final String url;
    private final String token;
    private final int verificationCodeLength;
    private final Duration verificationCodeLifetime;
    private final Duration verificationCodeResend;
    private final Duration cleanTaskDuration;
    private final Duration cleanTaskUserLifetime;

    private Configuration() {
        // INFINITUM_PROVIDER_CONFIG wins when it is set. Otherwise the name is the config
        // directory plus "/infinitum-provider.properties". For example, a directory of "/opt/conf"
        // gives "/opt/conf/infinitum-provider.properties", and an empty fallback gives
        // "/infinitum-provider.properties".
        String filename = Utils.getenv(PROVIDER_CONFIG_NAME, Utils.getenv(JBOSS_CONFIG_DIR, "") + PROVIDER_CONFIG_FILE);

        Properties properties = Utils.load(filename);

        this.url = properties.getProperty("sms.url", "http://localhost:8090/sms");
        this.token = properties.getProperty("sms.token", "");
        // A non-numeric value throws NumberFormatException here, and a text such as "5m" makes
        // Duration.parse below throw DateTimeParseException.
        this.verificationCodeLength = Integer.parseInt(properties.getProperty("verification.code.length", "6"));
        this.verificationCodeLifetime = Duration.parse(properties.getProperty("verification.code.lifetime", "PT5M"));
        this.verificationCodeResend = Duration.parse(properties.getProperty("verification.code.resend", "PT1M"));
        this.cleanTaskDuration = Duration.parse(properties.getProperty("clean.task.duration", "PT1H"));
        this.cleanTaskUserLifetime = Duration.parse(properties.getProperty("clean.task.user.lifetime", "P1D"));

        // Only the key names are logged, not their values, so the token's text does not reach the
        // log.
        LOGGER.infof("Final configuration: %s", properties.stringPropertyNames());
    }

    public String getURL() {
        return url;
    }

    public String getToken() {
        return token;
    }

    public int getVerificationCodeLength() {
        return verificationCodeLength;
    }

    public Duration getVerificationCodeLifetime() {
        return verificationCodeLifetime;
    }

    public Duration getVerificationCodeResend() {
        return verificationCodeResend;
    }

    public Duration getCleanTaskDuration() {
        return cleanTaskDuration;
    }

    public Duration getCleanTaskUserLifetime() {
        return cleanTaskUserLifetime;
    }
}
