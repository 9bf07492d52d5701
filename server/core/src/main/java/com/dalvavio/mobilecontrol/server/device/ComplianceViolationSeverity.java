package com.dalvavio.mobilecontrol.server.device;

/**
 * Severity of compliance violations.
 */
public enum ComplianceViolationSeverity {
    /** Device is compliant */
    COMPLIANT,

    /** Device is not compliant (severity level high) */
    NOT_COMPLIANT_SEVERITY_HIGH,

    /** Device is not compliant (severity level medium) */
    NOT_COMPLIANT_SEVERITY_MEDIUM,

    /** Device is not compliant (severity level low) */
    NOT_COMPLIANT_SEVERITY_LOW
}
