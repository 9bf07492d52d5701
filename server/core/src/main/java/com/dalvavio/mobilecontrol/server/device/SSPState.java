package com.dalvavio.mobilecontrol.server.device;

/**
 * Four self-provisioning outcomes, each carrying the SELFPROVISIONING_ prefix.
 */
public enum SSPState {

	SELFPROVISIONING_INPROGRESS,
	SELFPROVISIONING_FINISHED,
	SELFPROVISIONING_FAILED,
	SELFPROVISIONING_DECOMMISSIONED,
}
