package com.dalvavio.mobilecontrol.server.tools.login.ssp;

import com.dalvavio.mobilecontrol.server.tools.login.SMCGroup;

/**
 * The group holding the rights of the logged-in self service portal user.
 */
public class SMCSspRoleGroup extends SMCGroup {

	private static final long serialVersionUID = 1L;

	public SMCSspRoleGroup() {
		super("Roles");
	}
}
