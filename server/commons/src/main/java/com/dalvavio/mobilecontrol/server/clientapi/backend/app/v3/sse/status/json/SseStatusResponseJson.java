/*
 * Binds this app's status response to the base AppResponseJson payload type, ignoring unknown
 * fields during parsing.
 */
package com.dalvavio.mobilecontrol.server.clientapi.backend.app.v3.sse.status.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.dalvavio.mobilecontrol.server.clientapi.app.v3.status.json.AppResponseJson;
import com.dalvavio.mobilecontrol.server.clientapi.app.v3.status.json.StatusResponseJson;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SseStatusResponseJson extends StatusResponseJson<AppResponseJson> {
}
