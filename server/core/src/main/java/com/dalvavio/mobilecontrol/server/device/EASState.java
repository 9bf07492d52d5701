/*
 * Allow or deny outcomes, each marked as set by an admin or by compliance.
 */
package com.dalvavio.mobilecontrol.server.device;

public enum EASState {

	ALLOWED_BY_ADMIN,
	DENIED_BY_ADMIN,
	ALLOWED_BY_COMPLIANCE,
	DENIED_BY_COMPLIANCE,
}
