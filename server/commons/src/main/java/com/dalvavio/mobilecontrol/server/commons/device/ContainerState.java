/*
 * States of a device's container access, set by the admin or by compliance.
 */
package com.dalvavio.mobilecontrol.server.commons.device;

public enum ContainerState {
    
    ALLOWED_BY_ADMIN,
    DENIED_BY_ADMIN,
    ALLOWED_BY_COMPLIANCE,
    DENIED_BY_COMPLIANCE,
    NOT_SUPPORTED,
    UNKNOWN;

}
