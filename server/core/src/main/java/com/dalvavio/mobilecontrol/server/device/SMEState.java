/*
 * Same four constants as NACState, still a distinct enum type.
 */
package com.dalvavio.mobilecontrol.server.device;

public enum SMEState {

	ALLOWED_BY_ADMIN,
	DENIED_BY_ADMIN,
	ALLOWED_BY_COMPLIANCE,
	DENIED_BY_COMPLIANCE,
}
