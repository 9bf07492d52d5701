package com.dalvavio.mobilecontrol.server.tools.login.ssp;

import com.dalvavio.mobilecontrol.server.tools.login.SMCGroup;

/**
 * The group holding the principal of the logged-in self service portal user.
 */
public class SMCSspCallerGroup extends SMCGroup {

	private static final long serialVersionUID = 1L;

	public SMCSspCallerGroup() {
		super("CallerPrincipal");
	}
}
