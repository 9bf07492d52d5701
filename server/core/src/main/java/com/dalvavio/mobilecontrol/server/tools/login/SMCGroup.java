package com.dalvavio.mobilecontrol.server.tools.login;

import java.io.Serializable;
import java.security.Principal;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A named group of principals that a login module puts into the subject: "CallerPrincipal" holds the principal of
 * the logged-in user, "Roles" the rights granted.
 */
public abstract class SMCGroup implements Principal, Serializable {

	private static final long serialVersionUID = 1L;

	private final String name;
	private final Set<Principal> members = new LinkedHashSet<>();

	protected SMCGroup(String name) {
		this.name = name;
	}

	@Override
	public String getName() {
		return name;
	}

	public boolean addMember(Principal member) {
		return members.add(member);
	}

	public Enumeration<? extends Principal> members() {
		return Collections.enumeration(members);
	}

	@Override
	public String toString() {
		return name + members;
	}
}
