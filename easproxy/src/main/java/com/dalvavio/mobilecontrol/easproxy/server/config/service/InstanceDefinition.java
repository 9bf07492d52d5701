/*
 * Mutable bean holding one instance's settings as read, with Lombok getters and setters. Several
 * flags stay strings and only become booleans through InstanceConfiguration.parseStringToBoolean,
 * where zero numbers also mean "use the default". toString gives a one-line diagnostic view whose
 * shape depends on which fields are null and on office365.
 */
package com.dalvavio.mobilecontrol.easproxy.server.config.service;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class InstanceDefinition {

    private int instanceId;

    private String instanceName;

    private String accessLogFile;

    private String bindHost;

    private int bindPort;

    private String destinationHost;

    private int destinationPort;

    /**
     * Kept as text; "1", "true" or "yes" (the last two in any case) enable it, and anything else,
     * including null, disables it.
     */
    private String destinationSSLEnabled;

    private int responseCodeAccessDenied;

    private int responseCodeInternalError;

    private String verificationEnabled;

    private String requestDumpEnabled;

    private String travelerSupportEnabled;

    private String inboundAuthRequired;

    private String remoteEasServletUrl;

    private String remoteEasServletCertPath;

    /**
     * Copied into InstanceConfiguration with no default or range check.
     */
    private int accessLogCommitInterval;

    /**
     * Becomes initialKeystorePwdSeed in InstanceConfiguration.
     */
    private long creationTimestamp;

    private List<String> whitelistedUserAgents;

    private boolean office365;

    private boolean psSkipCertCheck;

    private String psHost;

    private String psEncUser;

    private String psEncPw;

    /**
     * Zero here becomes 600000 milliseconds in InstanceConfiguration.
     */
    private long psExecutionInterval;

    private boolean psEXOSyntax;

    private boolean ewsEnabled;

    /**
     * Zero here becomes 2400 in InstanceConfiguration.
     */
    private int allIdleTimeout;

    private boolean legacyDeviceQuery;

    /**
     * A string flag parsed the same way as destinationSSLEnabled.
     */
    private String activeSyncIdValidatePassThroughEnabled;

    // credentials (psEncUser, psEncPw) are left out on purpose
    @Override
    public String toString() {
        // Nullable string fields are skipped with their label when null. Ints, booleans and the
        // string flags are always printed, so an unset flag shows as "null".
        final StringBuilder sb = new StringBuilder();
        sb.append("InstanceDefinition [instanceId=");
        sb.append(instanceId);
        sb.append(", ");
        if (instanceName != null) {
            sb.append("instanceName=");
            sb.append(instanceName);
            sb.append(", ");
        }
        if (accessLogFile != null) {
            sb.append("accessLogFile=");
            sb.append(accessLogFile);
            sb.append(", ");
        }
        if (bindHost != null) {
            sb.append("bindHost=");
            sb.append(bindHost);
            sb.append(", ");
        }
        sb.append("bindPort=");
        sb.append(bindPort);
        sb.append(", ");
        sb.append("inboundAuthRequired=");
        sb.append(inboundAuthRequired);
        sb.append(", ");
        if (destinationHost != null) {
            sb.append("destinationHost=");
            sb.append(destinationHost);
            sb.append(", ");
        }
        sb.append("destinationPort=");
        sb.append(destinationPort);
        sb.append(", destinationSSLEnabled=");
        sb.append(destinationSSLEnabled);
        sb.append(", ");
        sb.append("responseCodeAccessDenied=");
        sb.append(responseCodeAccessDenied);
        sb.append(", creationTimestamp=");
        sb.append(creationTimestamp);
        sb.append(", responseCodeInternalError=");
        sb.append(responseCodeInternalError);
        sb.append(", verificationEnabled=");
        sb.append(verificationEnabled);
        sb.append(", travelerSupportEnabled=");
        sb.append(travelerSupportEnabled);
        sb.append(", ewsEnabled=");
        sb.append(ewsEnabled);
        if (remoteEasServletUrl != null) {
            sb.append(", remoteEasServletUrl=");
            sb.append(remoteEasServletUrl);
        }
        if (remoteEasServletCertPath != null) {
            sb.append(", remoteEasServletCertPath=");
            sb.append(remoteEasServletCertPath);
        }
        if (whitelistedUserAgents != null) {
            sb.append(", whitelistedUserAgents=[");
            // Every agent is followed by a comma, so the list ends with one, e.g. [a,b,].
            for (String userAgent : whitelistedUserAgents) {
                sb.append(userAgent);
                sb.append(",");
            }
            sb.append("]");
        }
        sb.append(", office365=");
        sb.append(office365);
        // PowerShell settings appear only in Office 365 mode.
        if (office365) {
            sb.append(", psHost=");
            sb.append(psHost);
            sb.append(", psExecutionInterval=");
            sb.append(psExecutionInterval);
            sb.append(", psSkipCertCheck=");
            sb.append(psSkipCertCheck);
            sb.append(", psEXOSyntax=");
            sb.append(psEXOSyntax);
        }
        sb.append(", all-idle-timeout=");
        sb.append(allIdleTimeout);
        sb.append(", legacy-device-query=");
        sb.append(legacyDeviceQuery);
        sb.append(", activeSyncIdValidatePassThroughEnabled=");
        sb.append(activeSyncIdValidatePassThroughEnabled);
        sb.append("]");
        return sb.toString();
    }

}
