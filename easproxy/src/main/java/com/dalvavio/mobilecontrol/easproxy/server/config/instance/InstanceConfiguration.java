/*
 * Turns one instance's raw definition plus the shared service configuration into the settings that
 * instance runs with. The constructor copies each value once and maps string flags to booleans
 * through parseStringToBoolean. A few settings come from the service level so they match across
 * instances: bindSSLEnabled, inboundAuthAvailable, psReadTrials, SSL protocols and cipher suites.
 * The constructor then fills defaults where numbers are zero and calls validate last, so any
 * object that gets built has passed its checks. Lombok generates getters only, and nothing shown
 * reassigns a field after construction.
 */
package com.dalvavio.mobilecontrol.easproxy.server.config.instance;

import com.dalvavio.mobilecontrol.easproxy.server.config.MisconfigurationException;
import com.dalvavio.mobilecontrol.easproxy.server.config.service.InstanceDefinition;
import com.dalvavio.mobilecontrol.easproxy.server.config.service.ServiceConfiguration;
import com.dalvavio.mobilecontrol.easproxy.server.util.StringUtils;

import java.net.URI;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

import javax.net.ssl.SSLContext;

import lombok.Getter;

/**
 * This class holds all configuration settings for a managed instance. Except settings that need to be set on service
 * level.
 * <p>
 * Some attributes must be set on a service level and are then the same for all instances. (like bindSSLEnabled)
 *
 */
@Getter
public class InstanceConfiguration {

    /**
     * The string value that represents true as integer value
     */
    public static final String VALUE_ENABLED = "1";

    /**
     * The string value that represents true
     */
    public static final String VALUE_TRUE = "true";

    /**
     * The string value that represents true
     */
    public static final String VALUE_YES = "yes";

    private String bindHost;

    private int bindPort;

    private boolean bindSSLEnabled;

    private String destinationHost;

    private int destinationPort;

    private boolean destinationSSLEnabled;

    private boolean verificationEnabled;

    private String accessLogFile;

    private int responseCodeInternalError;

    private int responseCodeAccessDenied;

    private boolean inboundAuthAvailable;

    private boolean inboundAuthRequired;

    private int accessLogCommitInterval;

    private boolean travelerSupportEnabled;

    private String remoteEasServletUrl;

    private String remoteEasServletCertPath;

    private long initialKeystorePwdSeed;

    private String[] enabledSSLProtocols;

    private String[] enabledCipherSuites;

    private List<String> whitelistedUserAgents;

    private boolean ewsEnabled;

    private final InstanceDefinition instanceDefinition;

    private boolean office365;

    private String psHost;

    private String psEncUser;

    private String psEncPw;

    private long psExecutionInterval;

    private boolean psSkipCertCheck;

    private int psReadTrials;

    private boolean psEXOSyntax;

    private boolean legacyDeviceQuery;

    private int allIdleTimeout;

    private boolean activeSyncIdValidatePassThroughEnabled;

    /**
     * Used when the service level gives no protocol list; newer protocol first.
     */
    private static final String[] DEFAULT_ENABLED_SSL_PROTOCOLS = {"TLSv1.3", "TLSv1.2"};


    public InstanceConfiguration(final InstanceDefinition instanceDefinition_,
                                 final ServiceConfiguration serviceConfiguration_) throws MisconfigurationException {

        instanceDefinition = instanceDefinition_;

        accessLogFile = instanceDefinition_.getAccessLogFile();
        bindHost = instanceDefinition_.getBindHost();
        bindPort = instanceDefinition_.getBindPort();
        // Read from the service configuration, not the instance, so every instance built from the
        // same service configuration gets the same value.
        bindSSLEnabled = parseStringToBoolean(serviceConfiguration_.getBindSSLEnabled());
        destinationHost = instanceDefinition_.getDestinationHost();
        destinationPort = instanceDefinition_.getDestinationPort();
        destinationSSLEnabled = parseStringToBoolean(instanceDefinition_.getDestinationSSLEnabled());
        responseCodeAccessDenied = instanceDefinition_.getResponseCodeAccessDenied();
        responseCodeInternalError = instanceDefinition_.getResponseCodeInternalError();
        verificationEnabled = parseStringToBoolean(instanceDefinition_.getVerificationEnabled());
        accessLogCommitInterval = instanceDefinition_.getAccessLogCommitInterval();
        travelerSupportEnabled = parseStringToBoolean(instanceDefinition_.getTravelerSupportEnabled());
        // Service-level like bindSSLEnabled, while inboundAuthRequired on the next line is set per
        // instance.
        inboundAuthAvailable = parseStringToBoolean(serviceConfiguration_.getInboundAuthAvailable());
        inboundAuthRequired = parseStringToBoolean(instanceDefinition_.getInboundAuthRequired());
        remoteEasServletCertPath = instanceDefinition_.getRemoteEasServletCertPath();
        remoteEasServletUrl = instanceDefinition_.getRemoteEasServletUrl();
        // The keystore password seed is the instance's creation timestamp, so it stays the same
        // for an instance as long as that timestamp is unchanged.
        initialKeystorePwdSeed = instanceDefinition_.getCreationTimestamp();
        whitelistedUserAgents = instanceDefinition_.getWhitelistedUserAgents();
        office365 = instanceDefinition_.isOffice365();
        psHost = instanceDefinition_.getPsHost();

        psEncPw = instanceDefinition_.getPsEncPw();
        psEncUser = instanceDefinition_.getPsEncUser();
        psExecutionInterval = instanceDefinition_.getPsExecutionInterval();
        psSkipCertCheck = instanceDefinition_.isPsSkipCertCheck();
        psEXOSyntax = instanceDefinition_.isPsEXOSyntax();
        ewsEnabled = instanceDefinition_.isEwsEnabled();
        // Service-level value; zero is replaced by a default further down.
        psReadTrials = serviceConfiguration_.getPsReadTrials();
        allIdleTimeout = instanceDefinition_.getAllIdleTimeout();
        legacyDeviceQuery = instanceDefinition_.isLegacyDeviceQuery();
        activeSyncIdValidatePassThroughEnabled = parseStringToBoolean(instanceDefinition_.getActiveSyncIdValidatePassThroughEnabled());

        // if no interval is specified set default of ten minutes
        if (psExecutionInterval == 0) {
            // 10 * 60 * 1000 = 600000, which is ten minutes in milliseconds. Only zero triggers
            // the default, so a negative value is kept as configured.
            psExecutionInterval = 10 * 60 * 1000;
        }

        // if no readTrials are specified set default of 60
        if (psReadTrials == 0) {
            // Only an exact zero is replaced; negative values pass through unchanged.
            psReadTrials = 60;
        }

        // if no all-idle-timeout specified use default of 2400
        if (allIdleTimeout == 0) {
            // As with the other defaults, only zero counts as unset, so 2400 replaces 0 but -1
            // stays.
            allIdleTimeout = 2400;
        }

        // split configured protocols and if no one is configured here use default protocols
        if (StringUtils.isNotBlank(serviceConfiguration_.getEnabledSSLProtocols())) {
            // Entries are split on ';' and not trimmed. "TLSv1.3;TLSv1.2" gives {"TLSv1.3",
            // "TLSv1.2"}, but "TLSv1.3; TLSv1.2" keeps the leading space in the second entry, and
            // a trailing ';' adds no empty entry.
            enabledSSLProtocols = serviceConfiguration_.getEnabledSSLProtocols().split(";");
        }
        else {
            enabledSSLProtocols = DEFAULT_ENABLED_SSL_PROTOCOLS;
        }

        try {
            // NoSuchAlgorithmException comes from SSLContext.getDefault() and is rethrown as a
            // MisconfigurationException, so construction fails the same way as for any other bad
            // setting.
            enabledCipherSuites = createSupportedCipherSuites(serviceConfiguration_.getEnabledCipherSuites());
        }
        catch (NoSuchAlgorithmException e) {
            throw new MisconfigurationException(e);
        }

        // Runs after the defaults above so that their values, not the raw zeros, are checked.
        validate();
    }

    /**
     * Builds the cipher suite list from a comma-separated string. Names are trimmed and kept in a
     * set, so duplicates collapse. Only names the default SSL engine supports are kept, in the
     * engine's order rather than the configured order. For " A , B,X" with X unsupported, the
     * result is [A, B] in engine order. If no configured name is supported, the result is an empty
     * array and no error is raised.
     */
    private String[] createSupportedCipherSuites(String cipherSuites_) throws NoSuchAlgorithmException {

        List<String> usableCipherSuites = new ArrayList<>();
        Set<String> configuredCipherSuites = new HashSet<>();

        // if no cipher suite specified use defaults
        if (StringUtils.isBlank(cipherSuites_)) {

            // A blank setting yields every suite the engine supports, not a filtered subset.
            return SSLContext.getDefault().createSSLEngine().getSupportedCipherSuites();
        }

        // collect cipher suites from configuration
        final StringTokenizer st = new StringTokenizer(cipherSuites_, ",");
        while (st.hasMoreTokens()) {
            configuredCipherSuites.add(st.nextToken().trim());
        }

        // get all default supported cipher suites
        final String[] supportedCipherSuites = SSLContext.getDefault().createSSLEngine().getSupportedCipherSuites();

        // keep only the supported ones that are configured
        for (String s : supportedCipherSuites) {
            if (configuredCipherSuites.contains(s)) {
                usableCipherSuites.add(s);
            }
        }

        // return all supported cipher suites
        return usableCipherSuites.toArray(new String[usableCipherSuites.size()]);
    }

    /**
     * Checks depend on the mode. In the non-Office 365 mode, bind and destination host, port,
     * access log file and SSL protocols are required. In Office 365 mode, only the PowerShell host
     * and credentials are checked. Both modes require the remote EAS servlet URL and certificate
     * path. The first failing check throws, so later problems are not reported.
     */
    public void validate() throws MisconfigurationException {

        if (!office365) {
            if (StringUtils.isBlank(bindHost)) {
                throw new MisconfigurationException("required configuration 'bindHost' is missing");
            }
            // Accepts 1 to 65535; 0, the int default when a port was never set, fails here.
            if (bindPort <= 0 || bindPort > 65535) {
                throw new MisconfigurationException(
                        "required configuration 'bindPort' is out of range, allowed range is [0..65535] but value is "
                                + bindPort);
            }

            if (StringUtils.isBlank(destinationHost)) {
                throw new MisconfigurationException("required configuration 'destinationHost' is missing");
            }
            if (destinationPort <= 0 || destinationPort > 65535) {
                throw new MisconfigurationException(
                        "required configuration 'destinationPort' is out of range, allowed range is [0..65535] but value is "
                                + destinationPort);
            }

            // A null value or one made only of whitespace is rejected.
            if (accessLogFile == null || accessLogFile.trim().length() < 1) {
                throw new MisconfigurationException("required configuration 'accessLogFile' is missing");
            }

            if (enabledSSLProtocols == null || enabledSSLProtocols.length == 0) {
                throw new MisconfigurationException("required configuration 'enabledSSLProtocols' is missing");
            }
        }
        else {

            // In Office 365 mode, bind and destination settings are not checked at all; only the
            // PowerShell host, user and password must be present.
            if (StringUtils.isEmpty(psHost) || StringUtils.isEmpty(psEncUser) || StringUtils.isEmpty(psEncPw)) {
                throw new MisconfigurationException("powershell configuration for office 365 incomplete");
            }

            try {
                // URI.create throws IllegalArgumentException on bad syntax. A bare host name such
                // as "host" still parses as a relative URI and passes.
                URI.create(psHost);
            }
            catch (Exception e) {
                throw new MisconfigurationException("invalid powershell host name", e);
            }
        }

        // Applies in both modes, after the mode-specific checks.
        if (StringUtils.isEmpty(remoteEasServletCertPath)) {
            throw new MisconfigurationException("required configuration 'remoteEasServletCertPath' is missing");
        }

        if (StringUtils.isEmpty(remoteEasServletUrl)) {
            throw new MisconfigurationException("required configuration 'remoteEasServletUrl' is missing");
        }

    }

    /**
     * Utility to transform boolean values that come from
     * the EAS Proxy configuration values to real boolean
     * values.
     *
     * @param value_ The string to be parsed to boolean
     * @return true - if the string is {@link #VALUE_YES},
     *         {@link #VALUE_ENABLED} or {@link #VALUE_TRUE},
     *         false else
     */
    public static boolean parseStringToBoolean(final String value_) {
        // "1" must match exactly, while "true" and "yes" match ignoring case. null gives false
        // because equals and equalsIgnoreCase return false for null. For example "YES" is true,
        // but "on" and " true" (leading space) are false.
        boolean returnValue = false;
        returnValue |= VALUE_ENABLED.equals(value_);
        returnValue |= VALUE_TRUE.equalsIgnoreCase(value_);
        returnValue |= VALUE_YES.equalsIgnoreCase(value_);
        return returnValue;
    }

    /**
     * Request dumping is always disabled.
     */
    public boolean isRequestDumpEnabled() {
        return false;
    }

}
