/*
 * Jackson bean carrying only the name of an exported device group. It implements HasName, and
 * unknown properties are ignored when the JSON is read.
 */
package com.dalvavio.mobilecontrol.server.commons.centralexport;

import com.dalvavio.mobilecontrol.server.commons.jpa.HasName;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * An exported device group.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CentralExportDeviceGroupJSON implements HasName {

    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
