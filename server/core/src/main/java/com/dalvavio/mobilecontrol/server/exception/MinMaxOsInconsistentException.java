package com.dalvavio.mobilecontrol.server.exception;

import com.dalvavio.mobilecontrol.server.os.OsPlatform;

/**
 * Indicates that the compliance setting of the minimum and maximum OS version is inconsistent.
 */
public class MinMaxOsInconsistentException extends InconsistentComplianceSettingException {
    private static final long serialVersionUID = 6486282244147878032L;

    /**
     * This subclass adds no fields; only the message and the platform describe the conflict.
     */
    public MinMaxOsInconsistentException(String msg, OsPlatform platform) {
        super(msg, platform);
    }

}
