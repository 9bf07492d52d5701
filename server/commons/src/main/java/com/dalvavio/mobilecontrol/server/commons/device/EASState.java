package com.dalvavio.mobilecontrol.server.commons.device;

/**
 * Exchange ActiveSync access state of a device: the decision and where it came from (admin or compliance).
 */
public enum EASState {
	ALLOWED_BY_ADMIN,
	DENIED_BY_ADMIN,
	ALLOWED_BY_COMPLIANCE,
	DENIED_BY_COMPLIANCE,
	NOT_SUPPORTED,
}
