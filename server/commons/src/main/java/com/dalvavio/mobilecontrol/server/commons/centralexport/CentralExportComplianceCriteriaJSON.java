/*
 * Jackson bean for one exported compliance criteria, holding the actions to run when it is
 * violated.
 */
package com.dalvavio.mobilecontrol.server.commons.centralexport;

import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * An exported compliance criteria of a compliance policy.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CentralExportComplianceCriteriaJSON {

    /**
     * Starts as an empty list, so a criteria read from JSON without this property still returns a
     * list rather than null.
     */
    private List<CentralExportComplianceViolationActionJSON> complianceViolationActions = new ArrayList<>();

    public List<CentralExportComplianceViolationActionJSON> getComplianceViolationActions() {
        return complianceViolationActions;
    }

    public void setComplianceViolationActions(List<CentralExportComplianceViolationActionJSON> complianceViolationActions) {
        this.complianceViolationActions = complianceViolationActions;
    }
}
