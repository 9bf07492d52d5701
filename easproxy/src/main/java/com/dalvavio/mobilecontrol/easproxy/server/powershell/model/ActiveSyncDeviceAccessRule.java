/*
 * Jackson-bound record of one device access rule from PowerShell JSON output. The four capitalized
 * properties map onto these string fields, and any other property is ignored.
 */
package com.dalvavio.mobilecontrol.easproxy.server.powershell.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Getter;
import lombok.ToString;

@JsonIgnoreProperties(ignoreUnknown = true)
@Getter
@ToString
public class ActiveSyncDeviceAccessRule {

    @JsonProperty("Name")
    private String name;

    @JsonProperty("Characteristic")
    private String characteristic;

    @JsonProperty("AccessLevel")
    private String accessLevel;

    @JsonProperty("QueryString")
    private String queryString;

}
