package com.dalvavio.mobilecontrol.server.clientapi.backend.app.v2.enrollment.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * v2 check-in request sent with PUT: the same fields as the POST's, the enrollment token coming from the path.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CheckinPutRequestJson extends CheckinRequestJson {
}
