package com.dalvavio.mobilecontrol.server.clientapi.app.v3.smc.status.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.dalvavio.mobilecontrol.server.clientapi.app.v3.status.json.PushInformationWindowsPhoneJson;

/**
 * Windows phone-specific container for appDataJson
 *
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SmcAppDataWindowsPhoneJson extends SmcAppDataJson<PushInformationWindowsPhoneJson> {
}
