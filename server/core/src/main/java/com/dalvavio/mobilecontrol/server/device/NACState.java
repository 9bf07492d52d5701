/*
 * Same four constants as EASState, but a separate type, not interchangeable.
 */
package com.dalvavio.mobilecontrol.server.device;

public enum NACState {

	ALLOWED_BY_ADMIN,
	DENIED_BY_ADMIN,
	ALLOWED_BY_COMPLIANCE,
	DENIED_BY_COMPLIANCE,
}
