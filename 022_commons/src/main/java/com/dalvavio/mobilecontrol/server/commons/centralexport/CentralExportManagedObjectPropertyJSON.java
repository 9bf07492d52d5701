package com.dalvavio.mobilecontrol.server.commons.centralexport;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * One property (key and raw value) of an exported managed object.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CentralExportManagedObjectPropertyJSON {

    private String key;

    private String value;

    public CentralExportManagedObjectPropertyJSON() {
        // JSON
    }

    public CentralExportManagedObjectPropertyJSON(String key, String value) {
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
