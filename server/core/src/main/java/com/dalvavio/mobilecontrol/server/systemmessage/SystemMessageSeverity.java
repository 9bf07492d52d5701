package com.dalvavio.mobilecontrol.server.systemmessage;

/**
 * How a system message is shown. Stored by ordinal: new constants go at the end.
 */
public enum SystemMessageSeverity {
    note,
    warning,
    critical
}
