package com.dalvavio.mobilecontrol.server.clientapi.app.v3.ssw.status.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.dalvavio.mobilecontrol.server.clientapi.app.v3.status.json.AppDataJson;
import com.dalvavio.mobilecontrol.server.clientapi.app.v3.status.json.PushInformationJson;

/**
 * SSW specific app data JSON class.
 * 
 * @param <PUSHINFORMATIONTYPE>
 *            Platform specific push information.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SswAppDataJson<PUSHINFORMATIONTYPE extends PushInformationJson> extends AppDataJson<PUSHINFORMATIONTYPE> {
}
