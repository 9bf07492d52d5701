/*
 * Holds the shared prefix for profile identifiers; cannot be instantiated.
 */
package com.dalvavio.mobilecontrol.server.managedobject;

public class ManagedObjectConstants {

	public static final String PROFILE_IDENTIFIER_PREFIX = "com.dalvavio.mobilecontrol.";
	
	private ManagedObjectConstants() {
		
	}
}
