/*
 * Exposes one GET endpoint that returns the caller's compliance criteria sets as JSON. It requires
 * the COMPLIANCECRITERIASET_BROWSE role and hands the X-SMCRS-Auth-Session header token to
 * RSComplianceCriteriaSetBean, which does the lookup and conversion.
 */
package com.dalvavio.mobilecontrol.server.rs.compliance;

import java.util.List;

import javax.annotation.security.RolesAllowed;
import javax.faces.bean.RequestScoped;
import javax.inject.Inject;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;

@Path("/compliancecriteriaset")
@RequestScoped
public class ComplianceCriteriaSet {
	@Inject
	private RSComplianceCriteriaSetBean complianceBean;

	@GET
	@Path("/")
	@RolesAllowed("COMPLIANCECRITERIASET_BROWSE")
	@Produces({"application/json"})
	public List<RSComplianceCriteriaSetResult> getList(
			@HeaderParam("X-SMCRS-Auth-Session") String authToken) {
		return this.complianceBean.getList(authToken);
	}
}
