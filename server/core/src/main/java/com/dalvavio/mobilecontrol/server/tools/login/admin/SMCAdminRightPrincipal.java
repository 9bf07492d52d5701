/*
 * Marks one administrator right by name. All behaviour comes from SMCRightPrincipal, which
 * receives the name unchanged.
 */
package com.dalvavio.mobilecontrol.server.tools.login.admin;

import com.dalvavio.mobilecontrol.server.tools.login.SMCRightPrincipal;

/**
 * A right of the logged-in administrator.
 */
public class SMCAdminRightPrincipal extends SMCRightPrincipal {

	private static final long serialVersionUID = 1L;

	public SMCAdminRightPrincipal(String name) {
		super(name);
	}
}
