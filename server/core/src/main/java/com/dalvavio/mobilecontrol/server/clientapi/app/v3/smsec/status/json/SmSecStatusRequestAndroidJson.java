/*
 * Binds the generic status request to app data with the quarantine and lastVdlUpdate fields and
 * Android push information, ignoring unknown JSON properties.
 */
package com.dalvavio.mobilecontrol.server.clientapi.app.v3.smsec.status.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.dalvavio.mobilecontrol.server.clientapi.app.v3.status.json.PushInformationAndroidJson;
import com.dalvavio.mobilecontrol.server.clientapi.app.v3.status.json.StatusRequestJson;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SmSecStatusRequestAndroidJson extends StatusRequestJson<SmSecAppDataJson<PushInformationAndroidJson>> {

}
