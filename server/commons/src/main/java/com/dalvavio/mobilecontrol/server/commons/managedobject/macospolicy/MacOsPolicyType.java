package com.dalvavio.mobilecontrol.server.commons.managedobject.macospolicy;

/**
 * Scope of a macOS policy: installed for the device or for a user of the device (stored by name).
 */
public enum MacOsPolicyType {
    device,
    user
}
