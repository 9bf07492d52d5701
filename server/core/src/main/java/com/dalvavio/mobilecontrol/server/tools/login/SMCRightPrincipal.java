/*
 * Immutable principal holding only a right name, which subclasses pass in. Equality, hashing and
 * toString all rest on that name.
 */
package com.dalvavio.mobilecontrol.server.tools.login;

import java.io.Serializable;
import java.security.Principal;
import java.util.Objects;

/**
 * A right granted to the logged-in user, by name.
 */
public abstract class SMCRightPrincipal implements Principal, Serializable {

	private static final long serialVersionUID = 1L;

	private final String name;

	protected SMCRightPrincipal(String name) {
		this.name = name;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public boolean equals(Object obj) {
		// Requires the exact same runtime class, so two different subclasses with the same name
		// are unequal. Two null names count as equal.
		return obj != null && obj.getClass() == getClass() && Objects.equals(name, ((SMCRightPrincipal) obj).name);
	}

	@Override
	public int hashCode() {
		// A null name hashes to 0, which keeps hashCode consistent with equals.
		return Objects.hashCode(name);
	}

	@Override
	public String toString() {
		return name;
	}
}
