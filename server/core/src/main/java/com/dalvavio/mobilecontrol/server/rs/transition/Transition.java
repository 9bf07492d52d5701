package com.dalvavio.mobilecontrol.server.rs.transition;

import java.util.List;

import javax.annotation.security.RolesAllowed;
import javax.faces.bean.RequestScoped;
import javax.inject.Inject;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;

/***
 * webservice (rs) representation of transitions
 * 
 */
@Path("/transition")
@RequestScoped
public class Transition {
	@Inject
	private             RSTransitionBean  transitionBean;

	// TODO: provide filter parameter
	/***
	 * lists all transition data 
	 *
	 * @return
	 *      expected http status codes:
	 *        200 (with result)
	 *        404 (request via MTA customer)
	 */
	@GET
	@Path("/")
	@RolesAllowed( { "TRANSITION_BROWSE" } )
	@Produces({"application/json"})
	public List<RSTransitionResult> getList(@HeaderParam("X-SMCRS-Auth-Session") String authToken) {
		return transitionBean.getList(authToken);
	}
}
