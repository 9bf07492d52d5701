package com.dalvavio.mobilecontrol.easproxy.easproxyservlet.permissioncache;

/**
 * States of the traffic permission of an active sync id.
 */
public enum TrafficPermission {

	/**
	 * The device may sync; its traffic is forwarded.
	 */
	TRAFFIC_ALLOWED,

	/**
	 * No device has this active sync id. The traffic is denied.
	 */
	UNKNOWN_ACTIVE_SYNC_ID,

	/**
	 * The device has no permission to sync. The traffic is denied.
	 */
	TRAFFIC_DENIED,

	/**
	 * The permission could not be looked up. The traffic is denied.
	 */
	INTERNAL_ERROR;
}
