package com.dalvavio.mobilecontrol.server.clientapi.backend.app.v3.smc.status.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.dalvavio.mobilecontrol.server.clientapi.app.v3.status.json.PushInformationIosJson;

/**
 * iOS-specific container for appDataJson
 *
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SmcAppDataIosJson extends SmcAppDataJson<PushInformationIosJson> {
}
