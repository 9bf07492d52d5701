/*
 * Writes one info log line per access decision, naming the user, ActiveSync id and permission; it
 * has only static members and cannot be instantiated.
 */
package com.dalvavio.mobilecontrol.easproxy.easproxyservlet.accesslog;

import com.dalvavio.mobilecontrol.easproxy.easproxyservlet.permissioncache.TrafficPermission;

import org.jboss.logging.Logger;

public final class AccessLogger {

	private static Logger logger = Logger.getLogger(AccessLogger.class);
	
	private AccessLogger() {
		// prevent instance creation
	}
	
	public static void logAccess(String activeSyncId, String username, TrafficPermission permission) {
		logger.info("user \"" + username +"\" with active sync id \"" + activeSyncId + "\" has permission \"" + permission +"\"");
	}
	
}
