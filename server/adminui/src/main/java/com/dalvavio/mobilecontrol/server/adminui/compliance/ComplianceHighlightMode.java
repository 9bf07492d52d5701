/*
 * Defines four fixed constants, one of which selects the compliance highlight mode.
 */
package com.dalvavio.mobilecontrol.server.adminui.compliance;

public enum ComplianceHighlightMode {
    /* Show no highlight */
    NONE,

    SMC_FULL_MANAGEMENT,

    SMSEC_ONLY_MANAGEMENT,

    DALVAVIO_CONTAINER_ONLY_MANAGEMENT
}
