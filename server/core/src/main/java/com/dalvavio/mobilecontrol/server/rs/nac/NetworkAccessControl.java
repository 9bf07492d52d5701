/*
 * Exposes two read-only network access control endpoints under /nac, each requiring the
 * DEVICE_BROWSE role. One lists device MAC addresses split into allowed and denied groups, and the
 * other lists users with denied devices. Both pass the session token from the X-SMCRS-Auth-Session
 * header straight to the injected RSNetworkAccessControlBean.
 */
package com.dalvavio.mobilecontrol.server.rs.nac;

import java.util.List;

import javax.annotation.security.RolesAllowed;
import javax.ejb.EJB;
import javax.faces.bean.RequestScoped;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@Path("/nac")
@RequestScoped
public class NetworkAccessControl {

    @EJB
    private RSNetworkAccessControlBean nacBean;

    @GET
    @Path("/mac")
    @RolesAllowed({"DEVICE_BROWSE"})
    @Produces({MediaType.APPLICATION_JSON})
    public RSMacResponse getMacList(@HeaderParam("X-SMCRS-Auth-Session")
                                        String authToken) {
        return nacBean.getMacList(authToken);
    }

    @GET
    @Path("/denieduser")
    @RolesAllowed({"DEVICE_BROWSE"})
    @Produces({MediaType.APPLICATION_JSON})
    public List<RSDeniedNacUserResponse> getUserList(
            @HeaderParam("X-SMCRS-Auth-Session") String authToken) {
        return nacBean.getUserList(authToken);

    }
}
