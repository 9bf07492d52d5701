package com.dalvavio.mobilecontrol.server.clientapi.backend.app.v3.sse.status.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.dalvavio.mobilecontrol.server.clientapi.app.v3.status.json.PushInformationAndroidJson;
import com.dalvavio.mobilecontrol.server.clientapi.app.v3.status.json.StatusRequestJson;

/**
 * JSON representation of the SSE status request sent by Android clients.
 *
 * @see StatusRequestJson
 *
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SseStatusRequestAndroidJson extends StatusRequestJson<SseAppDataJson<PushInformationAndroidJson>> {
}
