/*
 * Jackson-bound holder for the organization's DefaultAccessLevel property, read as a plain string;
 * every other JSON property is ignored.
 */
package com.dalvavio.mobilecontrol.easproxy.server.powershell.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Getter;
import lombok.ToString;

@JsonIgnoreProperties(ignoreUnknown = true)
@Getter
@ToString
public class ActiveSyncOrganizationSettings {

    @JsonProperty("DefaultAccessLevel")
    private String defaultAccessLevel;

}
