/*
 * Application-scoped CDI bean that loads server settings from smc.properties in the JBoss
 * configuration directory. It fills every key that is absent or empty with the default from its
 * SystemPropertyParam annotation, then derives role flags, a preflight origin pattern and two
 * console URLs from the merged set. The annotated constants are themselves the property keys and
 * are found by reflection. init must run before any getter; derived values are computed once and
 * not refreshed. A missing file is only logged, so the bean then runs on defaults.
 */
package com.dalvavio.mobilecontrol.server.commons.properties;

import com.dalvavio.mobilecontrol.server.commons.exception.InitializationFailedException;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Pattern;

import javax.annotation.PostConstruct;
import javax.enterprise.context.ApplicationScoped;

import org.apache.commons.lang3.StringUtils;
import org.jboss.logging.Logger;

@ApplicationScoped
public class SystemProperties implements Serializable {

    private static final long serialVersionUID = -1105428624733824162L;

    private static final Logger LOGGER = Logger.getLogger(SystemProperties.class);

    // Common settings
    @SystemPropertyParam(defaultValue = "localhost")
    public static final String REDIS_URI_KEY = "smc.cloud.redis.uri";

    @SystemPropertyParam(defaultValue = "TLSv1,TLSv1.1,TLSv1.2")
    public static final String LDAP_TLS_VERSION_KEY = "smc.ldap.tls.protocols";

    @SystemPropertyParam(defaultValue = "TLSv1,TLSv1.1,TLSv1.2")
    public static final String EASPROXY_TLS_VERSION_KEY = "smc.easproxy.tls.protocols";

    // Cloud mode settings
    @SystemPropertyParam(defaultValue = "eu-west-1")
    public static final String SMC_AWS_REGION = "smc.aws.region";

    /**
     * An empty default means getProperty returns an empty string, not null, when the file leaves
     * this key unset.
     */
    @SystemPropertyParam(defaultValue = "")
    public static final String SMC_AWS_KEYID = "smc.aws.keyid";

    @SystemPropertyParam(defaultValue = "")
    public static final String SMC_AWS_SECRETACCESSKEY = "smc.aws.secretaccesskey";

    @SystemPropertyParam(defaultValue = "")
    public static final String SMC_AWS_S3_BUCKETNAME = "smc.aws.s3.bucketname";

    @SystemPropertyParam(defaultValue = "")
    public static final String SMC_AWS_S3_ENDPOINT = "smc.aws.s3.endpoint";

    @SystemPropertyParam(defaultValue = "false")
    public static final String SMC_AWS_IAM_AUTHENTICATION = "smc.aws.iam.authentication";

    @SystemPropertyParam(defaultValue = "")
    public static final String SMC_AWS_SQS_ENDPOINT = "smc.aws.sqs.endpoint";

    @SystemPropertyParam(defaultValue = "transitionQueue")
    public static final String SMC_AWS_SQS_QUEUE_TRANSITION = "smc.aws.sqs.queue.transition";

    @SystemPropertyParam(defaultValue = "triggerQueue")
    public static final String SMC_AWS_SQS_QUEUE_TRIGGER = "smc.aws.sqs.queue.trigger";

    @SystemPropertyParam(defaultValue = "complianceQueue")
    public static final String SMC_AWS_SQS_QUEUE_COMPLIANCE = "smc.aws.sqs.queue.compliance";

    @SystemPropertyParam(defaultValue = "updateEndpointQueue")
    public static final String SMC_AWS_SQS_QUEUE_UPDATE_ENDPOINT = "smc.aws.sqs.queue.updateendpoint";

    @SystemPropertyParam(defaultValue = "")
    public static final String CENTRAL_SHARED_PW = "central.shared.pw";

    // Preflight allow access, by default only relate to Central
    @SystemPropertyParam(defaultValue = "true")
    public static final String CENTRAL_PREFLIGHT_ACCESS_CONTROL_ALLOW_CREDENTIALS = "central.preflight.credentials";

    /**
     * Compiled case-insensitively in init; the default .* matches any origin text.
     */
    @SystemPropertyParam(defaultValue = ".*")
    public static final String CENTRAL_PREFLIGHT_ACCESS_CONTROL_ALLOW_ORIGIN_PATTERN = "central.preflight.originpattern";

    @SystemPropertyParam(defaultValue = "content-type,access-control-request-headers,x-csrf-token,access-control-request-method,accept,origin,x-requested-with,x-locale,x-hammer-token")
    public static final String CENTRAL_PREFLIGHT_ACCESS_CONTROL_ALLOW_HEADERS = "central.preflight.headers";

    @SystemPropertyParam(defaultValue = "OPTIONS,GET,POST")
    public static final String CENTRAL_PREFLIGHT_ACCESS_CONTROL_ALLOW_METHODS = "central.preflight.methods";

    /**
     * Read as seconds, the unit of the CORS max-age header, 43200 is 12 hours.
     */
    @SystemPropertyParam(defaultValue = "43200")
    public static final String CENTRAL_PREFLIGHT_ACCESS_CONTROL_MAXAGE = "central.preflight.maxage";

    /**
     * Must parse as a java.net.URL in init, or bean creation fails with
     * InitializationFailedException.
     */
    @SystemPropertyParam(defaultValue = "https://console.example")
    public static final String CENTRAL_LOGINERROR_URI = "central.loginerror.uri";

    @SystemPropertyParam(defaultValue = "https://console.example/manage")
    public static final String CENTRAL_LOGOUT_URI = "central.logout.uri";

    // Determines if DalvavioMobileControl is running inside our Pulsar environment.
    // In Pulsar all parts of SMC are running.
    @SystemPropertyParam(defaultValue = "false")
    static final String SMC_IN_PULSAR = "smc.pulsar";

    // Determines if DalvavioMobileControl is running inside our Central environment
    // and also set to true if running inside Pulsar
    @SystemPropertyParam(defaultValue = "false")
    static final String SMC_IN_CENTRAL = "smc.central";

    // Determines if the container is configured for the admin UI
    @SystemPropertyParam(defaultValue = "false")
    static final String SMC_IN_CENTRAL_UI = "smc.central.ui";

    // Determines if the container is configured to be the central task runner
    @SystemPropertyParam(defaultValue = "false")
    static final String SMC_ISWORKER = "smc.isworker";

    /**
     * Values of these keys are shown as *** when loaded from the file, and their defaults are
     * never logged; add any new secret key here.
     */
    private static final Set<String> LOGGING_BLACKLIST = new HashSet<>(Arrays.asList(
        SMC_AWS_KEYID,
        SMC_AWS_SECRETACCESSKEY,
        CENTRAL_SHARED_PW
    ));

    // Platform and language system properties.
    public static final String JAVA_HOME = System.getProperty("java.home");
    public static final String JAVA_VERSION = System.getProperty("java.version");
    public static final String JAVA_VENDOR = System.getProperty("java.vendor");
    public static final String JBOSS_HOME_DIR = System.getProperty("jboss.home.dir");
    /**
     * If jboss.home.dir is unset, string concatenation yields the literal text
     * null/standalone/configuration, and loading the file then ends in a logged IOException.
     */
    public static final String JBOSS_CONFIGURATION_DIR = JBOSS_HOME_DIR + File.separator + "standalone" + File.separator + "configuration";
    public static final String JBOSS_LOG_DIR = System.getProperty("jboss.server.log.dir");
    public static final String JBOSS_TEMP_DIR = System.getProperty("jboss.server.temp.dir");
    public static final String JBOSS_NODE_NAME = System.getProperty("jboss.node.name");
    /**
     * Both data directories sit under the server temp dir, e.g. a temp dir of /tmp gives
     * /tmp/smcfiledata on a Unix host.
     */
    public static final String SMC_FILEDATA_DIR = JBOSS_TEMP_DIR + File.separator + "smcfiledata";
    public static final String SMC_TMPDATA_DIR = JBOSS_TEMP_DIR + File.separator + "smctmpdata";
    public static final String OS_ARCH = System.getProperty("os.arch");
    public static final String OS_NAME = System.getProperty("os.name");
    public static final String OS_VERSION = System.getProperty("os.version");

    private static final String CONFIGURATION_FILEPATH = JBOSS_CONFIGURATION_DIR + File.separator + "smc.properties";

    /**
     * Holds the file entries plus filled-in defaults after init; every getter reads from it.
     */
    private Properties properties;
    /**
     * The four role flags are fixed once in init from the merged properties.
     */
    private boolean workerFlag;
    private boolean centralUiFlag;
    private boolean centralFlag;
    private boolean pulsarFlag;
    private Pattern centralPreflightAccessControlAllowOriginPattern;

    private URL centralLogoutURL;
    private URL centralLoginErrorURL;

    /**
     * Defaults must be filled before the flags, pattern and URLs are derived, since all of them
     * read the merged properties.
     */
    @PostConstruct
    void init() {
        properties = new Properties();
        try (BufferedInputStream stream = new BufferedInputStream(new FileInputStream(CONFIGURATION_FILEPATH))) {
            LOGGER.info("Loading SMC Properties from file");
            properties.load(stream);
            // Logs each entry read from the file; the keys Properties.load stores are Strings, so
            // the blacklist lookup matches them.
            properties.forEach((k, v) -> {
                if (LOGGING_BLACKLIST.contains(k)) {
                    LOGGER.info("Set " + k + " to ***");
                } else {
                    LOGGER.info("Set " + k + " to " + v);
                }
            });
        } catch (IOException e) {
            // Startup continues with whatever load had read, if anything, and defaults cover the
            // rest.
            LOGGER.error(e);
        }

        createDefaultProperties();

        workerFlag = estimateWorkerFlag();
        centralUiFlag = estimateCentralUiFlag();
        centralFlag = estimateCentralBackendFlag();
        pulsarFlag = getPropertyAsBoolean(SMC_IN_PULSAR);
        // An invalid regex in the file makes compile throw PatternSyntaxException here, which is
        // not caught.
        centralPreflightAccessControlAllowOriginPattern = Pattern.compile(getProperty(CENTRAL_PREFLIGHT_ACCESS_CONTROL_ALLOW_ORIGIN_PATTERN),
            Pattern.CASE_INSENSITIVE);

        try {
            centralLogoutURL = new URL(getProperty(CENTRAL_LOGOUT_URI));
            centralLoginErrorURL = new URL(getProperty(CENTRAL_LOGINERROR_URI));
        } catch (MalformedURLException e) {
            throw new InitializationFailedException(e);
        }
    }

    /**
     * && binds tighter than ||, so Pulsar alone suffices, otherwise both worker and central are
     * needed; e.g. isworker=true, central=false, pulsar=false yields false.
     */
    boolean estimateWorkerFlag() {
        boolean isWorker = getPropertyAsBoolean(SMC_ISWORKER);
        boolean isPulsar = getPropertyAsBoolean(SMC_IN_PULSAR);
        boolean isCentral = getPropertyAsBoolean(SMC_IN_CENTRAL);

        return isWorker && isCentral || isPulsar;
    }

    /**
     * Pulsar implies the admin UI role even when smc.central.ui is false.
     */
    boolean estimateCentralUiFlag() {
        boolean isPulsar = getPropertyAsBoolean(SMC_IN_PULSAR);
        boolean isCentralUi = getPropertyAsBoolean(SMC_IN_CENTRAL_UI);

        return isCentralUi || isPulsar;
    }

    /**
     * Pulsar implies the central backend role, as the comment on SMC_IN_CENTRAL states.
     */
    boolean estimateCentralBackendFlag() {
        boolean isPulsar = getPropertyAsBoolean(SMC_IN_PULSAR);
        boolean isCentral = getPropertyAsBoolean(SMC_IN_CENTRAL);

        return isCentral || isPulsar;
    }

    /**
     * Returns null only for keys outside the annotated set that the file does not define;
     * annotated keys hold at least their default, possibly empty.
     */
    public String getProperty(String key) {
        return properties.getProperty(key);
    }

    /**
     * parseBoolean ignores case and yields false for null or any other text, so yes or 1 read as
     * false.
     */
    public boolean getPropertyAsBoolean(String key) {
        return Boolean.parseBoolean(properties.getProperty(key));
    }

    /**
     * getDeclaredFields includes private and package-private fields; an entry that is present but
     * empty is replaced too, since isEmpty covers null and empty.
     */
    void createDefaultProperties() {
        for (Field f : SystemProperties.class.getDeclaredFields()) {
            SystemPropertyParam paramAnnotation = f.getAnnotation(SystemPropertyParam.class);
            if (paramAnnotation != null) {
                try {
                    // The field is static, so get ignores its argument; toString of the constant
                    // is the key itself, e.g. smc.aws.region.
                    String paramKey = f.get(SystemProperties.class).toString();
                    String paramValue = properties.getProperty(paramKey);
                    if (StringUtils.isEmpty(paramValue)) {
                        if (!LOGGING_BLACKLIST.contains(paramKey)) {
                            // Blacklisted keys get no log line here, unlike in init, where they
                            // appear masked.
                            LOGGER.info("Set " + paramKey + " to default value " + paramAnnotation.defaultValue());
                        }
                        properties.setProperty(paramKey, paramAnnotation.defaultValue());
                    }
                } catch (IllegalAccessException e) {
                    // That field is skipped and the loop goes on, so its key keeps no default.
                    LOGGER.error(e);
                }
            }
        }
    }

    /**
     * Returns the flag fixed in init; see estimateWorkerFlag for how the keys combine.
     */
    public boolean isWorker() {
        return workerFlag;
    }

    public boolean isCentralUI() {
        return centralUiFlag;
    }

    public boolean isCentralBackend() {
        return centralFlag;
    }

    public boolean isPulsar() {
        return pulsarFlag;
    }

    /**
     * Returns the same compiled instance on every call; Pattern is immutable and may be shared
     * across threads.
     */
    public Pattern getCentralPreflightAccessControlAllowOriginPattern() {
        return centralPreflightAccessControlAllowOriginPattern;
    }

    public URL getCentralLogoutURL() {
        return centralLogoutURL;
    }

    public URL getCentralLoginErrorURL() {
        return centralLoginErrorURL;
    }
}
