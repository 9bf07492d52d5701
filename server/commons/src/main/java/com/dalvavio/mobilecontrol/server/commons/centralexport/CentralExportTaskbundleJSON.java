/*
 * Jackson bean for an exported task bundle with its name and its OS platform. It implements
 * HasNameAndOs, and properties it does not know are ignored when the export JSON is read back.
 */
package com.dalvavio.mobilecontrol.server.commons.centralexport;

import com.dalvavio.mobilecontrol.server.commons.managedobject.HasNameAndOs;
import com.dalvavio.mobilecontrol.server.commons.os.OsPlatform;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * An exported task bundle.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CentralExportTaskbundleJSON implements HasNameAndOs {

    private String name;

    private OsPlatform osPlatform;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public OsPlatform getOsPlatform() {
        return osPlatform;
    }

    public void setOsPlatform(OsPlatform osPlatform) {
        this.osPlatform = osPlatform;
    }
}
