package com.dalvavio.mobilecontrol.server.clientapi.app.v3.ssw.status.json;

import com.dalvavio.mobilecontrol.server.clientapi.app.v3.status.json.AppResponseJson;

/**
 * Ssw specific app response json class.
 */
public class SswAppResponseJson extends AppResponseJson {
}
