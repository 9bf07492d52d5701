/*
 * Ranks a device's compliance: compliant, three violation severities, or unknown.
 */
package com.dalvavio.mobilecontrol.server.commons.device;

public enum ComplianceViolationSeverity {
    
    COMPLIANT,
    NOT_COMPLIANT_SEVERITY_HIGH,
    NOT_COMPLIANT_SEVERITY_MEDIUM,
    NOT_COMPLIANT_SEVERITY_LOW,
    UNKNOWN

}
