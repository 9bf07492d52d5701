/*
 * Android status request body: StatusRequestJson bound to SseAppDataJson with
 * PushInformationAndroidJson, so Jackson reads push details in the Android shape and skips unknown
 * fields.
 */
package com.dalvavio.mobilecontrol.server.clientapi.app.v3.sse.status.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.dalvavio.mobilecontrol.server.clientapi.app.v3.status.json.PushInformationAndroidJson;
import com.dalvavio.mobilecontrol.server.clientapi.app.v3.status.json.StatusRequestJson;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SseStatusRequestAndroidJson extends StatusRequestJson<SseAppDataJson<PushInformationAndroidJson>> {
}
