/*
 * Fixes the generic status response to the shared app response type; it declares nothing of its
 * own and ignores unknown JSON properties.
 */
package com.dalvavio.mobilecontrol.server.clientapi.app.v3.smsec.status.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.dalvavio.mobilecontrol.server.clientapi.app.v3.status.json.AppResponseJson;
import com.dalvavio.mobilecontrol.server.clientapi.app.v3.status.json.StatusResponseJson;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SmSecStatusResponseJson extends StatusResponseJson<AppResponseJson> {

}
