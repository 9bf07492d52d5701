package com.dalvavio.mobilecontrol.server.tools.login.ssp;

import com.dalvavio.mobilecontrol.server.tools.login.SMCRightPrincipal;

/**
 * A right of the logged-in self service portal user.
 */
public class SMCSspRightPrincipal extends SMCRightPrincipal {

	private static final long serialVersionUID = 1L;

	public SMCSspRightPrincipal(String name) {
		super(name);
	}
}
