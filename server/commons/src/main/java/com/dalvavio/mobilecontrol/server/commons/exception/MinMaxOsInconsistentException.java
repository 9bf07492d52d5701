package com.dalvavio.mobilecontrol.server.commons.exception;

import com.dalvavio.mobilecontrol.server.commons.os.OsPlatform;

/**
 * Thrown if the minimum OS version of a compliance set is higher than its maximum OS version.
 */
public class MinMaxOsInconsistentException extends InconsistentComplianceSettingException {

    private static final long serialVersionUID = 1L;

    public MinMaxOsInconsistentException(String msg, OsPlatform platform) {
        super(msg, platform);
    }
}
