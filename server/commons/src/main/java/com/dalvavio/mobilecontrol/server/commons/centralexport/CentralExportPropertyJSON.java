/*
 * Jackson bean for one key and raw value of an exported object;
 * CentralExportManagedObjectPropertyJSON extends it.
 */
package com.dalvavio.mobilecontrol.server.commons.centralexport;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A property (key and raw value) of an exported object.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CentralExportPropertyJSON {

    private String key;

    private String value;

    public CentralExportPropertyJSON() {
        // JSON
    }

    /**
     * Called by the CentralExportManagedObjectPropertyJSON constructor. Jackson instead uses the
     * no-argument constructor and the setters.
     */
    public CentralExportPropertyJSON(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
