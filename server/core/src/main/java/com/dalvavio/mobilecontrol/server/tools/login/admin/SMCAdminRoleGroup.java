package com.dalvavio.mobilecontrol.server.tools.login.admin;

import com.dalvavio.mobilecontrol.server.tools.login.SMCGroup;

/**
 * The group holding the rights of the logged-in administrator.
 */
public class SMCAdminRoleGroup extends SMCGroup {

	private static final long serialVersionUID = 1L;

	public SMCAdminRoleGroup() {
		super("Roles");
	}
}
