/*
 * Jackson bean for an exported SSP group configuration: its name, for the HasName interface it
 * implements, and its user groups listed by name. Unknown properties are skipped when the JSON is
 * read.
 */
package com.dalvavio.mobilecontrol.server.commons.centralexport;

import com.dalvavio.mobilecontrol.server.commons.jpa.HasName;
import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * An exported SSP group configuration with the names of its user groups.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CentralExportSspGroupConfigurationJSON implements HasName {

    private String name;

    /**
     * Empty by default, so a configuration read without group names yields an empty list.
     */
    private List<String> sspGroups = new ArrayList<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<String> getSspGroups() {
        return sspGroups;
    }

    public void setSspGroups(List<String> sspGroups) {
        this.sspGroups = sspGroups;
    }
}
