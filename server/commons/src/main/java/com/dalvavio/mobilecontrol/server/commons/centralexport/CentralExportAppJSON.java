/*
 * Adds the app type to the fields of an exported managed object. Properties this class does not
 * know are ignored when the JSON is read.
 */
package com.dalvavio.mobilecontrol.server.commons.centralexport;

import com.dalvavio.mobilecontrol.server.commons.managedobject.app.AppType;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * An exported app.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CentralExportAppJSON extends CentralExportManagedObjectJSON {

    private AppType appType;

    public AppType getAppType() {
        return appType;
    }

    public void setAppType(AppType appType) {
        this.appType = appType;
    }
}
