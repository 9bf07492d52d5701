package com.dalvavio.mobilecontrol.server.applevpp.json;

/**
 * What licenses are taken from in a manage licenses request: users (by client user id), devices (by serial number),
 * the licenses themselves (by license id) or nothing.
 */
public enum DisassociationType {
    NONE, CLIENT_USER_ID_STR, SERIAL_NUMBER, LICENSE_ID
}
