/*
 * Adds no fields or behavior to the shared app response type.
 */
package com.dalvavio.mobilecontrol.server.clientapi.app.v3.smsec.status.json;

import com.dalvavio.mobilecontrol.server.clientapi.app.v3.status.json.AppResponseJson;

public class SmSecAppResponseJson extends AppResponseJson {

}
