package com.dalvavio.mobilecontrol.easproxy.server.model;

/**
 * States of the traffic permission.
 */
public enum TrafficPermission
{
	/**
	 * Traffic from this db-id should be forwarded.
	 */
	TRAFFIC_ALLOWED,

	/**
	 * This db-id is unknown on the right EXCHANGE. This is possibly a
	 * configuration error. This traffic should be denied.
	 */
	UNKNOWN_ACTIVE_SYNC_ID,

	/**
	 * This device has no permission to sync. This traffic should be denied.
	 */
	TRAFFIC_DENIED,

	/**
	 * An internal exception occurred which does not permit to decide on the
	 * traffic. This is usually a temporary error. This traffic should be
	 * denied.
	 */
	INTERNAL_ERROR,

	/**
	 * On EXCHANGE user is not allowed to connect.
	 */
	USER_AGENT_NOT_ALLOWED,

	/**
	 * The traffic permission is only pending and a decision in whether to allow
	 * the traffic or not has not been made yet.
	 */
	PENDING;
}
