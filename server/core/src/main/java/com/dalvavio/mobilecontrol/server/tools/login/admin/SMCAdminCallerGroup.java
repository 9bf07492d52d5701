package com.dalvavio.mobilecontrol.server.tools.login.admin;

import com.dalvavio.mobilecontrol.server.tools.login.SMCGroup;

/**
 * The group holding the principal of the logged-in administrator.
 */
public class SMCAdminCallerGroup extends SMCGroup {

	private static final long serialVersionUID = 1L;

	public SMCAdminCallerGroup() {
		super("CallerPrincipal");
	}
}
