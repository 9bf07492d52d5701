/*
 * Jackson bean for an exported compliance policy: its name, for the HasName interface it
 * implements, and its criteria in order. Unknown properties are skipped when the JSON is read.
 */
package com.dalvavio.mobilecontrol.server.commons.centralexport;

import com.dalvavio.mobilecontrol.server.commons.jpa.HasName;
import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * An exported compliance policy (criteria set).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CentralExportComplianceCriteriaSetJSON implements HasName {

    private String name;

    /**
     * Empty by default, so a policy read without criteria yields an empty list, not null.
     */
    private List<CentralExportComplianceCriteriaJSON> complianceCriterias = new ArrayList<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<CentralExportComplianceCriteriaJSON> getComplianceCriterias() {
        return complianceCriterias;
    }

    public void setComplianceCriterias(List<CentralExportComplianceCriteriaJSON> complianceCriterias) {
        this.complianceCriterias = complianceCriterias;
    }
}
