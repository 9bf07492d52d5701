/*
 * iOS counterpart of the Android request, with the same generic chain but push details bound to
 * PushInformationIosJson, and unknown JSON properties ignored.
 */
package com.dalvavio.mobilecontrol.server.clientapi.app.v3.sse.status.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.dalvavio.mobilecontrol.server.clientapi.app.v3.status.json.PushInformationIosJson;
import com.dalvavio.mobilecontrol.server.clientapi.app.v3.status.json.StatusRequestJson;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SseStatusRequestIosJson extends StatusRequestJson<SseAppDataJson<PushInformationIosJson>> {
}
