/*
 * Jackson-bound request body: cmd names one of the three commands given by the constants, and the
 * other fields carry the caller, id and device details.
 */
package com.dalvavio.mobilecontrol.easproxy.server.adapter.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
public class ReapRequestJson {

    public static final String CMD_LIST = "list";
    public static final String CMD_RESOLVE = "resolve";
    public static final String CMD_CONFIG = "config";

    private String cmd;
    private String timestamp;

    private String username;
    private String activeSyncId;

    private boolean supportTraveler;

    private String deviceType;
    private String deviceOs;
    /**
     * A boxed Boolean, so it can be left null when absent, unlike supportTraveler, which defaults
     * to false.
     */
    private Boolean powershell;

    private String version;

}
