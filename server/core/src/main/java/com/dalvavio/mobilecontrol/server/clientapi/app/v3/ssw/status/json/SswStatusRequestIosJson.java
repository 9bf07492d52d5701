package com.dalvavio.mobilecontrol.server.clientapi.app.v3.ssw.status.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.dalvavio.mobilecontrol.server.clientapi.app.v3.status.json.PushInformationIosJson;
import com.dalvavio.mobilecontrol.server.clientapi.app.v3.status.json.StatusRequestJson;

/**
 * iOS specific JSON wrapper class used in back and forth
 * transmission of status requests.
 * 
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SswStatusRequestIosJson extends StatusRequestJson<SswAppDataJson<PushInformationIosJson>> {
}
