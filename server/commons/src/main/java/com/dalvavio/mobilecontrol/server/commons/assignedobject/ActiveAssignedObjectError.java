package com.dalvavio.mobilecontrol.server.commons.assignedobject;

/**
 * Outcome of applying an assigned object's revision on a device (stored by name).
 */
public enum ActiveAssignedObjectError {
    NO_ERROR,
    CLIENT_COULD_NOT_APPLY,
    FILL_PLACEHOLDERS,
    MISSING_PLACEHOLDER,
    LDAP_LOOKUP,
    UNKNOWN
}
