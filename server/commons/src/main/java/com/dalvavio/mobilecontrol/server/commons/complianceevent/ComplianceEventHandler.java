/*
 * Defines the observer contract for compliance changes.
 */
package com.dalvavio.mobilecontrol.server.commons.complianceevent;

import com.dalvavio.mobilecontrol.server.commons.compliance.ComplianceEvent;

import javax.enterprise.event.Observes;

/**
 * Observes the compliance changes of devices.
 */
public interface ComplianceEventHandler {

    /**
     * The CDI container calls this on each implementing bean for every fired ComplianceEvent.
     */
    void handleComplianceChangeEvent(@Observes ComplianceEvent event);
}
