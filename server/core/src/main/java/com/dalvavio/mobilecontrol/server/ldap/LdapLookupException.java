/*
 * Checked failure raised by LdapLookupService when connecting, searching, resolving a DN or
 * closing fails.
 */
package com.dalvavio.mobilecontrol.server.ldap;

public class LdapLookupException extends Exception {

	private static final long serialVersionUID = 1L;

	public LdapLookupException(String message) {
		super(message);
	}

	public LdapLookupException(String message, Throwable cause) {
		super(message, cause);
	}
}
