package com.dalvavio.mobilecontrol.server.commons.centralexport;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * One property (key and raw value) of an exported managed object.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CentralExportManagedObjectPropertyJSON extends CentralExportPropertyJSON {

    public CentralExportManagedObjectPropertyJSON() {
        // JSON
    }

    public CentralExportManagedObjectPropertyJSON(String key, String value) {
        super(key, value);
    }
}
