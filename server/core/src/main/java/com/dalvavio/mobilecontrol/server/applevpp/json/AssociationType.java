package com.dalvavio.mobilecontrol.server.applevpp.json;

/**
 * What licenses are associated with in a manage licenses request: users (by client user id), devices (by serial
 * number) or nothing.
 */
public enum AssociationType {
    NONE, CLIENT_USER_ID_STR, SERIAL_NUMBER
}
