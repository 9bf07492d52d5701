package com.dalvavio.mobilecontrol.server.commons.platformconfig.macosmobileconfig;

/**
 * The payload kinds a macOS policy can hold, each with its payload type. Some apply to the whole Mac only and are
 * offered for device policies alone.
 */
public enum MacOsPolicyConfigType {

    calDAV(MacOsCalDAV.PAYLOAD_TYPE, false),
    cardDAV(MacOsCardDAV.PAYLOAD_TYPE, false),
    easAccount(MacOsEasAccount.PAYLOAD_TYPE, false),
    imap(MacOsIMAP.PAYLOAD_TYPE, false),
    managedDomains("com.apple.domains", false),
    globalProxy("com.apple.proxy.http.global", true),
    passwordPolicy("com.apple.mobiledevice.passwordpolicy", false),
    perAppVpn(MacOsPerAppVpn.PAYLOAD_TYPE, false),
    pkcs12Certificate(MacOsPkcs12Certificate.PAYLOAD_TYPE, false),
    restrictions(MacOsRestrictions.PAYLOAD_TYPE, false),
    directoryService(MacOsDirectoryService.PAYLOAD_TYPE, true),
    systemPolicyControl(MacOsSystemPolicyControl.PAYLOAD_TYPE, true),
    rootCertificate(MacOsRootCertificate.PAYLOAD_TYPE, false),
    scep(MacOsScep.PAYLOAD_TYPE, false),
    singleSignOn(MacOsSingleSignOn.PAYLOAD_TYPE, false),
    vpn(MacOsVpn.PAYLOAD_TYPE, false),
    webClip(MacOsWebclip.PAYLOAD_TYPE, false),
    webContentFilter(MacOsWebContentFilter.PAYLOAD_TYPE, false),
    wifi(MacOsWifi.PAYLOAD_TYPE, false),
    googleAccount(MacOsGoogleAccount.PAYLOAD_TYPE, false),
    ldap(MacOsLdap.PAYLOAD_TYPE, false);

    private final String payloadType;
    private final boolean deviceOnly;

    MacOsPolicyConfigType(String payloadType, boolean deviceOnly) {
        this.payloadType = payloadType;
        this.deviceOnly = deviceOnly;
    }

    public String getPayloadType() {
        return payloadType;
    }

    public boolean isDeviceOnly() {
        return deviceOnly;
    }

    /** @return the kind of the payload type, or null if a macOS policy holds no such payload */
    public static MacOsPolicyConfigType byPayloadType(String payloadType) {
        for (MacOsPolicyConfigType type : values()) {
            if (type.payloadType.equals(payloadType)) {
                return type;
            }
        }
        return null;
    }
}
