package com.dalvavio.mobilecontrol.server.transition;

/**
 * Enumeration to store information who created a given transition.
 */
public enum TransitionCreator {
    /**
     * Stored by name, so renaming a constant breaks existing rows.
     */
    admin, //admin interface created transition
    system, //server side processing created transition
    client, //client on device created transition
    ssp     //ssp interface created transition
}
