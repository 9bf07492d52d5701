package com.dalvavio.mobilecontrol.server.clientapi.backend.app.v2.enrollment;

/**
 * Where the server answering a check-in runs: in the cloud (central) or on premises.
 */
public enum ServerType {
    CLOUD,
    ONPREM
}
