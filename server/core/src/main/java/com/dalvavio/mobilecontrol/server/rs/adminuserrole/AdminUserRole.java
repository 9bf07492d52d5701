package com.dalvavio.mobilecontrol.server.rs.adminuserrole;

import java.util.List;

import javax.annotation.security.RolesAllowed;
import javax.faces.bean.RequestScoped;
import javax.inject.Inject;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

/**
 * REST entry point for admin user roles. Callers need the USER_BROWSE role.
 */
@Path("/adminuserrole")
@RequestScoped
public class AdminUserRole {

	@Inject
	private RSAdminUserRoleBean adminUserRoleBean;
	
	/**
	 * Return a list of all adminuser roles
	 * 
	 * @param authToken
	 *            The current session token
	 * @return The list
	 */
	@GET
	@Path("/")
	@RolesAllowed({ "USER_BROWSE" })
	@Produces(MediaType.APPLICATION_JSON)
	public List<RSAdminUserRoleResult> getList(@HeaderParam("X-SMCRS-Auth-Session") String authToken) {
		// The session token is passed through unchanged; the bean uses it to find the customer
		// whose roles are listed.
		return adminUserRoleBean.getList(authToken);
	}
	
}
