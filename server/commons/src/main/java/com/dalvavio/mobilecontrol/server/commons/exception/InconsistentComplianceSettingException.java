package com.dalvavio.mobilecontrol.server.commons.exception;

import com.dalvavio.mobilecontrol.server.commons.os.OsPlatform;

/**
 * Base of the exceptions for compliance settings that contradict each other on a platform.
 */
public abstract class InconsistentComplianceSettingException extends Exception {

    private static final long serialVersionUID = 1L;

    private final OsPlatform platform;

    public InconsistentComplianceSettingException(final String msg, final OsPlatform platform) {
        super(msg);
        this.platform = platform;
    }

    public OsPlatform getPlatform() {
        return platform;
    }
}
