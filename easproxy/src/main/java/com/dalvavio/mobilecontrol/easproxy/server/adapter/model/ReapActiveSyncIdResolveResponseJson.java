/*
 * Jackson-bound reply to a single id lookup. The cache compares result with the three constants
 * using equals, so any other value, or null, matches none of them; errorMessage is logged when
 * result is error.
 */
package com.dalvavio.mobilecontrol.easproxy.server.adapter.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
public class ReapActiveSyncIdResolveResponseJson {

    public static final String RESULT_ALLOWED = "allowed";
    public static final String RESULT_DENIED = "denied";
    public static final String RESULT_ERROR = "error";

    private String result;
    private String errorMessage;

}
