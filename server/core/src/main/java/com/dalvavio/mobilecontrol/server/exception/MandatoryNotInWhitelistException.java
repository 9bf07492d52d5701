/*
 * Checked compliance-setting exception that names the one app which is marked mandatory but is not
 * allowed by the whitelist. It inherits the platform field from
 * InconsistentComplianceSettingException and adds the app details to it.
 */
package com.dalvavio.mobilecontrol.server.exception;

import com.dalvavio.mobilecontrol.server.os.OsPlatform;

/**
 * Indicates that an app is mandatory, but not allowed to be installed.
 */
public class MandatoryNotInWhitelistException extends InconsistentComplianceSettingException {

    private static final long serialVersionUID = 4185990354908813588L;
    /**
     * The name and identifier are stored as given and never change, so a handler can report
     * exactly which app caused the conflict.
     */
    private final String appName;
    private final String appIdentifier;

    public MandatoryNotInWhitelistException(final String msg, final OsPlatform platform, final String appName,
            final String appIdentifier) {
        super(msg, platform);
        this.appName = appName;
        this.appIdentifier = appIdentifier;
    }

    public String getAppName() {
        return appName;
    }

    public String getAppIdentifier() {
        return appIdentifier;
    }

}
