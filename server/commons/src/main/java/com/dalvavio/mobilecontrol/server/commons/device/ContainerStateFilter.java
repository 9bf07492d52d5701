package com.dalvavio.mobilecontrol.server.commons.device;

/**
 * Values of the container state filter of the device list: allowed or denied with or without an active container,
 * or not supported.
 */
public enum ContainerStateFilter {
    ALLOWED,
    DENIED,
    ALLOWED_NO_CONTAINER,
    DENIED_NO_CONTAINER,
    NOT_SUPPORTED
}
