package com.dalvavio.mobilecontrol.server.commons.centralexport;

import com.dalvavio.mobilecontrol.server.compliance.ComplianceCriteriaAction;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * An action taken on a compliance violation, with its value (for a task bundle transfer the task bundle).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CentralExportComplianceViolationActionJSON {

    private ComplianceCriteriaAction actionKey;

    private String value;

    public ComplianceCriteriaAction getActionKey() {
        return actionKey;
    }

    public void setActionKey(ComplianceCriteriaAction actionKey) {
        this.actionKey = actionKey;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
