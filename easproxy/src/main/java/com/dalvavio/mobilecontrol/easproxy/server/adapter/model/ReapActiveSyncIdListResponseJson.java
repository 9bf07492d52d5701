/*
 * Jackson-bound reply listing allowed ids and denied ids as two string collections; JSON
 * properties not declared here are skipped.
 */
package com.dalvavio.mobilecontrol.easproxy.server.adapter.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Collection;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
public class ReapActiveSyncIdListResponseJson {

    private Collection<String> allowed;
    private Collection<String> denied;

}
