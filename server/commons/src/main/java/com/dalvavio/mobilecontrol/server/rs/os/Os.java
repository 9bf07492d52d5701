/*
 * Exposes a GET endpoint at /os that, for callers with the OS_BROWSE role, passes the
 * X-SMCRS-Auth-Session header token to RSOsBean and returns its list as JSON.
 */
package com.dalvavio.mobilecontrol.server.rs.os;

import java.util.List;

import javax.annotation.security.RolesAllowed;
import javax.faces.bean.RequestScoped;
import javax.inject.Inject;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@Path("/os")
@RequestScoped
public class Os {

    @Inject
    private RSOsBean osBean;

    @GET
    @Path("/")
    @RolesAllowed({ "OS_BROWSE" })
    @Produces(MediaType.APPLICATION_JSON)
    public List<RSOsResult> getList(@HeaderParam("X-SMCRS-Auth-Session") String authToken) {
        return osBean.getList(authToken);
    }

}
