/*
 * Pairs an app identifier string with its MdmFile so that one value carries both. Both fields
 * start with what the constructor is given, and the setters can replace them later with no null
 * checks.
 */
package com.dalvavio.mobilecontrol.server.rs.app;

import com.dalvavio.mobilecontrol.server.mdmfile.MdmFile;

public class RSAppFileAndIdentifierContainer {

    private String appIdentifier = null;
    private MdmFile mdmFile = null;

    public RSAppFileAndIdentifierContainer(String appIdentifier, MdmFile mdmFile) {
        this.appIdentifier = appIdentifier;
        this.mdmFile = mdmFile;
    }

    public String getAppIdentifier() {
        return appIdentifier;
    }

    public void setAppIdentifier(String appIdentifier) {
        this.appIdentifier = appIdentifier;
    }

    public MdmFile getMdmFile() {
        return mdmFile;
    }

    public void setMdmFile(MdmFile mdmFile) {
        this.mdmFile = mdmFile;
    }
}
