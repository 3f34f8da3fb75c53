/*
 * Process-wide RabbitMQ settings, read once from a properties file when getInstance is first
 * called. The file path comes from a config lookup, with a fixed file name as fallback. Topic,
 * exchange and durability values are read with defaults. The full Properties object is also handed
 * to the listener for connection setup.
 */
package ru.ralvovia.infinitum.authentication.listener;

import java.util.Properties;

import org.jboss.logging.Logger;

import ru.ralvovia.infinitum.authentication.utils.Utils;

public final class RabbitMQConfiguration {
    private static final Logger LOGGER = Logger.getLogger(RabbitMQConfiguration.class);

    private static final String RABBITMQ_PROVIDER_CONFIG_NAME = "INFINITUM_RABBITMQ_PROVIDER_CONFIG";
    private static final String RABBITMQ_PROVIDER_CONFIG_FILE = "/infinitum-rabbitmq-provider.properties";
    private static final String JBOSS_CONFIG_DIR = "jboss.server.config.dir";

    private static volatile RabbitMQConfiguration instance;

    /**
     * synchronized ensures only one instance is ever built, even when several threads ask first at
     * the same time.
     */
    public static synchronized RabbitMQConfiguration getInstance() {
        if (instance == null) {
            instance = new RabbitMQConfiguration();
        }

        return instance;
    }

    private final Properties properties;
    private final String managementEventTopic;
    private final String verificationCodeEventTopic;
    private final String exchangeName;
    private final String exchangeType;
    private final boolean durable;

    private RabbitMQConfiguration() {
        // When INFINITUM_RABBITMQ_PROVIDER_CONFIG gives no value, the path is the
        // jboss.server.config.dir value plus "/infinitum-rabbitmq-provider.properties". If that
        // lookup gives "", the path is "/infinitum-rabbitmq-provider.properties". The fallback is
        // computed even when it is not used.
        String filename = Utils.getenv(RABBITMQ_PROVIDER_CONFIG_NAME, Utils.getenv(JBOSS_CONFIG_DIR, "") + RABBITMQ_PROVIDER_CONFIG_FILE);

        this.properties = Utils.load(filename);

        // Each key has its own default when it is absent, for example "topic.area" gives
        // "area_logs".
        this.verificationCodeEventTopic = properties.getProperty("topic.notification", "notification_manager");
        this.managementEventTopic = properties.getProperty("topic.area", "area_logs");
        this.exchangeName = this.properties.getProperty("exchange", "keycloak.output");
        this.exchangeType = this.properties.getProperty("type", "fanout");
        // Durable only when the value equals "true" ignoring case; "TRUE" gives true, while "yes"
        // or a missing key gives false.
        this.durable = this.properties.getProperty("durability", "false").equalsIgnoreCase("true");

        LOGGER.infof("Final configuration: %s", this.properties);
    }

    /**
     * Returns the held Properties object itself; ConnectionFactoryConfigurator reads connection
     * settings from it on every publish.
     */
    public Properties getProperties() {
        return properties;
    }

    public String getManagementEventTopic() {
        return managementEventTopic;
    }

    public String getVerificationCodeEventTopic() {
        return verificationCodeEventTopic;
    }

    public String getExchangeName() {
        return exchangeName;
    }

    public String getExchangeType() {
        return exchangeType;
    }

    public boolean isDurable() {
        return durable;
    }
}
