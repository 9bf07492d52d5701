package com.dalvavio.mobilecontrol.server.clientapi.backend.app.v3.smsec.status.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.dalvavio.mobilecontrol.server.clientapi.app.v3.smsec.status.json.SmSecAppDataJson;
import com.dalvavio.mobilecontrol.server.clientapi.app.v3.status.json.PushInformationIosJson;
import com.dalvavio.mobilecontrol.server.clientapi.app.v3.status.json.StatusRequestJson;

/**
 * Fixes the generic parameters to iOS push information, so Jackson can bind the request to
 * concrete classes.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SmSecStatusRequestIosJson extends StatusRequestJson<SmSecAppDataJson<PushInformationIosJson>> {

}
