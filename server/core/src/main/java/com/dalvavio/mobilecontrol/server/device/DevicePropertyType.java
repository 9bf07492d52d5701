/*
 * Four property categories; name() returns the lower-case constant text, e.g. "clientfeature".
 */
package com.dalvavio.mobilecontrol.server.device;

public enum DevicePropertyType {
    device,
    server,
    custom,
    clientfeature
}
