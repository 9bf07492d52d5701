package com.dalvavio.mobilecontrol.server.exception;

import com.dalvavio.mobilecontrol.server.os.OsPlatform;

/**
 * Indicates that an app is mandatory to install, but at the same time a blacklisted app.
 */
public class MandatoryBlacklistAppInconsistentException extends InconsistentComplianceSettingException {

    private static final long serialVersionUID = 4103712815887286415L;
    private final String appName;
    private final String appIdentifier;

    /**
     * The platform goes to the superclass. appName and appIdentifier are stored unchecked and may
     * be null, and the message is not built from them.
     */
    public MandatoryBlacklistAppInconsistentException(final String msg, final OsPlatform platform, final String appName,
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
