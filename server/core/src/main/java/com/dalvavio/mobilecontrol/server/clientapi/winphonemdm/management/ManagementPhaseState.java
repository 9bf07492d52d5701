/*
 * Lists the phases of a device management session, declared from start to finished.
 */
package com.dalvavio.mobilecontrol.server.clientapi.winphonemdm.management;

public enum ManagementPhaseState {
	STATE_START,
	STATE_GET_INFORMATION,
	STATE_DELETE_OLD_PROFILE,
	STATE_APPLY_CURRENT_PROFILE,
	STATE_DEVICE_WIPE_OR_UNENROLL,
	STATE_DEVICE_ACTION,
	STATE_FINALIZE,
	STATE_FINISHED
}
