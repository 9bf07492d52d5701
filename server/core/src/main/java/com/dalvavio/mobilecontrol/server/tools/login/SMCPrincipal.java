package com.dalvavio.mobilecontrol.server.tools.login;

import java.io.Serializable;
import java.security.Principal;
import java.util.Date;

/**
 * The logged-in user: the login name the user is known by in the session, the user, customer and role ids, when the
 * login happened, whether the password must be changed, and for a directory user the short user name and the
 * distinguished name.
 */
public class SMCPrincipal implements Principal, Serializable {

	private static final long serialVersionUID = 1L;

	private final Long userId;
	private final String name;
	private final Long customerId;
	private final Long roleId;
	private final Date loginDate;
	private final boolean passwordNeedsChange;
	private final String shortenedUsername;
	private final String ldapDn;

	public SMCPrincipal(Long userId, String name, Long customerId, Long roleId, Date loginDate,
			boolean passwordNeedsChange, String shortenedUsername, String ldapDn) {
		this.userId = userId;
		this.name = name;
		this.customerId = customerId;
		this.roleId = roleId;
		this.loginDate = loginDate;
		this.passwordNeedsChange = passwordNeedsChange;
		this.shortenedUsername = shortenedUsername;
		this.ldapDn = ldapDn;
	}

	@Override
	public String getName() {
		return name;
	}

	public Long getUserId() {
		return userId;
	}

	public Long getCustomerId() {
		return customerId;
	}

	public Long getRoleId() {
		return roleId;
	}

	public Date getLoginDate() {
		return loginDate;
	}

	public String getShortenedUsername() {
		return shortenedUsername;
	}

	public String getLdapDn() {
		return ldapDn;
	}

	@Override
	public String toString() {
		return "SMCPrincipal [name=" + name + ", userId=" + userId + ", customerId=" + customerId + ", roleId=" + roleId
				+ ", passwordNeedsChange=" + passwordNeedsChange + ", shortenedUsername=" + shortenedUsername + ", ldapDn=" + ldapDn + "]";
	}
}
