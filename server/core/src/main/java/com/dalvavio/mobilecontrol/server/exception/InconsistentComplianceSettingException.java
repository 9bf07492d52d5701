/*
 * Abstract base for checked exceptions about contradictory compliance settings. Each instance
 * records the OS platform of the setting, which subclasses pass up through the constructor.
 */
package com.dalvavio.mobilecontrol.server.exception;

import com.dalvavio.mobilecontrol.server.os.OsPlatform;

/**
 * Superclass for exceptions concerning improper compliance settings.
 */
public abstract class InconsistentComplianceSettingException extends Exception {

    private static final long serialVersionUID = -9128623848318127934L;
    /**
     * Set once in the constructor and never changed; it is null if the caller passes null.
     */
    private final OsPlatform platform;

    public InconsistentComplianceSettingException(final String msg, final OsPlatform platform) {
        super(msg);
        this.platform = platform;
    }

    public OsPlatform getPlatform() {
        return platform;
    }

}
