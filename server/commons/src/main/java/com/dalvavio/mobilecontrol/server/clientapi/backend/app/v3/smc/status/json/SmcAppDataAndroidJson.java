/*
 * Binds the shared SMC app-data JSON shape to Android push information, adds no fields of its own,
 * and ignores unknown JSON properties.
 */
package com.dalvavio.mobilecontrol.server.clientapi.backend.app.v3.smc.status.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.dalvavio.mobilecontrol.server.clientapi.app.v3.status.json.PushInformationAndroidJson;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SmcAppDataAndroidJson extends SmcAppDataJson<PushInformationAndroidJson> {

}
