package com.dalvavio.mobilecontrol.server.tools.login;

import java.io.Serializable;
import java.security.Principal;
import java.util.Date;

/**
 * The logged-in user: the login name the user is known by in the session, the user, customer and role ids, when the
 * login happened and whether the password must be changed.
 */
public class SMCPrincipal implements Principal, Serializable {

	private static final long serialVersionUID = 1L;

	private final Long userId;
	private final String name;
	private final Long customerId;
	private final Long roleId;
	private final Date loginDate;
	private final boolean passwordNeedsChange;
	private final String userName;
	private final String userInfo;

	public SMCPrincipal(Long userId, String name, Long customerId, Long roleId, Date loginDate,
			boolean passwordNeedsChange, String userName, String userInfo) {
		this.userId = userId;
		this.name = name;
		this.customerId = customerId;
		this.roleId = roleId;
		this.loginDate = loginDate;
		this.passwordNeedsChange = passwordNeedsChange;
		this.userName = userName;
		this.userInfo = userInfo;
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

	@Override
	public String toString() {
		return "SMCPrincipal [name=" + name + ", userId=" + userId + ", customerId=" + customerId + ", roleId=" + roleId
				+ ", passwordNeedsChange=" + passwordNeedsChange + ", userName=" + userName + ", userInfo=" + userInfo + "]";
	}
}
