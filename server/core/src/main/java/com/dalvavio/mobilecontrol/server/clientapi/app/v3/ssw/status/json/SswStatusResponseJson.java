package com.dalvavio.mobilecontrol.server.clientapi.app.v3.ssw.status.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.dalvavio.mobilecontrol.server.clientapi.app.v3.status.json.AppResponseJson;
import com.dalvavio.mobilecontrol.server.clientapi.app.v3.status.json.StatusResponseJson;

/**
 * JSON wrapper class used in back and forth transmission of status info.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SswStatusResponseJson extends StatusResponseJson<AppResponseJson> {
}
