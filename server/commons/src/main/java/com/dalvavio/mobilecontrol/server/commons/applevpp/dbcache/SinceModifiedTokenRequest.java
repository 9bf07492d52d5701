package com.dalvavio.mobilecontrol.server.commons.applevpp.dbcache;

/**
 * The listings of the VPP service whose sinceModifiedToken is kept, so that the next listing only returns changes.
 */
public enum SinceModifiedTokenRequest {
    LICENSES, USERS
}
