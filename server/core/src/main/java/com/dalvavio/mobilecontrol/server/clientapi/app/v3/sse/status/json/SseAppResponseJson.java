/*
 * Jackson-bound response type that reuses AppResponseJson unchanged but tolerates unknown
 * properties when read.
 */
package com.dalvavio.mobilecontrol.server.clientapi.app.v3.sse.status.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.dalvavio.mobilecontrol.server.clientapi.app.v3.status.json.AppResponseJson;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SseAppResponseJson extends AppResponseJson {
}
