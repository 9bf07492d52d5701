package com.dalvavio.mobilecontrol.server.commons.device;

/**
 * Network access state of a device; admin decisions and compliance outcomes have separate constants.
 */
public enum NACState {
	ALLOWED_BY_ADMIN,
	DENIED_BY_ADMIN,
	ALLOWED_BY_COMPLIANCE,
	DENIED_BY_COMPLIANCE,
	DENIED_BY_USER,
	GREEN_BY_ADMIN,
	GREEN_BY_COMPLIANCE,
	YELLOW_BY_ADMIN,
	YELLOW_BY_COMPLIANCE,
	RED_BY_ADMIN,
	RED_BY_COMPLIANCE,
}
