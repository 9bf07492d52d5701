/*
 * Fixes the status request's app data to the Android type so Jackson can bind concrete classes,
 * ignoring unknown fields.
 */
package com.dalvavio.mobilecontrol.server.clientapi.backend.app.v3.smc.status.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.dalvavio.mobilecontrol.server.clientapi.app.v3.status.json.StatusRequestJson;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SmcStatusRequestAndroidJson extends StatusRequestJson<SmcAppDataAndroidJson> {
}
