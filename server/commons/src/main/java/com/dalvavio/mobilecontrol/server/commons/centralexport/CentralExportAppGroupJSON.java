/*
 * Snapshot of an AppReputation app group for central export. It copies name, app list, platform,
 * size and app list checksum into plain fields that serialize to JSON.
 */
package com.dalvavio.mobilecontrol.server.commons.centralexport;

import com.dalvavio.mobilecontrol.server.commons.appreputation.AppReputation;
import com.dalvavio.mobilecontrol.server.commons.managedobject.HasNameAndOs;
import com.dalvavio.mobilecontrol.server.commons.os.OsPlatform;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * Object for marshalling app groups for central export
 */
public class CentralExportAppGroupJSON implements HasNameAndOs {
    /** Name */
    private String name;

    /** List of apps */
    private String appList;

    /** OS platform */
    private OsPlatform platform;

    /** Group size */
    private Long size;

    /** Checksum of the applist */
    private String applistChecksum;
    
    /**
     * Copies the five fields one to one with no conversion; a null appReputation throws
     * NullPointerException on the first getter call.
     */
    public static CentralExportAppGroupJSON fromEntity(AppReputation appReputation) {
        CentralExportAppGroupJSON json = new CentralExportAppGroupJSON();
        
        json.setAppList(appReputation.getAppList());
        json.setApplistChecksum(appReputation.getApplistChecksum());
        json.setPlatform(appReputation.getPlatform());
        json.setSize(appReputation.getSize());
        json.setName(appReputation.getName());
        return json;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    public String getAppList() {
        return appList;
    }

    public void setAppList(String appList) {
        this.appList = appList;
    }

    public OsPlatform getPlatform() {
        return platform;
    }

    public void setPlatform(OsPlatform platform) {
        this.platform = platform;
    }

    @Override
    @JsonIgnore
    public OsPlatform getOsPlatform() {
        return platform;
    }

    public Long getSize() {
        return size;
    }

    public void setSize(Long size) {
        this.size = size;
    }

    public String getApplistChecksum() {
        return applistChecksum;
    }

    public void setApplistChecksum(String applistChecksum) {
        this.applistChecksum = applistChecksum;
    }
}
