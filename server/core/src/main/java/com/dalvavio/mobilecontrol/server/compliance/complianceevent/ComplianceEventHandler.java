package com.dalvavio.mobilecontrol.server.compliance.complianceevent;

import javax.enterprise.event.Observes;

/**
 * Reacts to the result of a compliance check.
 */
public interface ComplianceEventHandler {

    void handleComplianceChangeEvent(@Observes ComplianceEvent event);
}
