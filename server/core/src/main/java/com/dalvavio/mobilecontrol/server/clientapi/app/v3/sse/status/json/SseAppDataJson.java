/*
 * Generic JSON app-data type whose push-information parameter is bounded to PushInformationJson
 * subtypes; Jackson skips unknown JSON properties instead of failing deserialization.
 */
package com.dalvavio.mobilecontrol.server.clientapi.app.v3.sse.status.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.dalvavio.mobilecontrol.server.clientapi.app.v3.status.json.AppDataJson;
import com.dalvavio.mobilecontrol.server.clientapi.app.v3.status.json.PushInformationJson;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SseAppDataJson<PUSHINFORMATIONTYPE extends PushInformationJson> extends AppDataJson<PUSHINFORMATIONTYPE> {
}
