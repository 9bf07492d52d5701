package com.dalvavio.mobilecontrol.server.rs.usercertificate;

import java.util.List;

import javax.ejb.EJB;
import javax.faces.bean.RequestScoped;
import javax.ws.rs.DELETE;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

/**
 * User certificate REST interface.
 *
 */
@Path("/usercertificate")
@RequestScoped
public class UserCertificateRestInterface {

    /**
     * Each endpoint only forwards to this bean, always passing the auth token as the first
     * argument.
     */
    @EJB
    private RSUserCertificateBean userCertificateBean;

    /**
     * List all user certificates of a customer
     *
     * @param authToken authentication token
     * @return Json representation of a user certificate list
     */
    @GET
    @Path("/")
    @Produces({MediaType.APPLICATION_JSON})
    public List<RSUserCertificateResult> getList(@HeaderParam(value = "X-SMCRS-Auth-Session") String authToken) {
        return this.userCertificateBean.getList(authToken);
    }

    /**
     * List user certificates for a user
     *
     * @param systemId  systemId of the user
     * @param authToken authentication token
     * @return Json representation of a user certificate list
     */
    @GET
    @Path("/{systemid}")
    @Produces({MediaType.APPLICATION_JSON})
    public List<RSUserCertificateResult> getList(
            @PathParam("systemid") String systemId,
            @HeaderParam(value = "X-SMCRS-Auth-Session") String authToken) {
        // This overload is reached through "/{systemid}", while the other getList is reached
        // through "/".
        return this.userCertificateBean.getList(authToken, systemId);
    }

    /**
     * Returns the detailed certificate for one user, addressed by system id and user name.
     */
    @GET
    @Path("/{systemid}/{username}")
    @Produces({MediaType.APPLICATION_JSON})
    public RSUserCertificateDetailedResult getDetailed(
            @PathParam("systemid") String systemId,
            @PathParam("username") String userName,
            @HeaderParam(value = "X-SMCRS-Auth-Session") String authToken) {
        return this.userCertificateBean.getDetailed(authToken, systemId, userName);
    }

    /**
     * Shares its path with getDetailed and updateUserCertificate, and the HTTP method selects the
     * action. No response body is produced.
     */
    @DELETE
    @Path("/{systemid}/{username}")
    public void deleteUserCertificate(
            @PathParam("systemid") String systemId,
            @PathParam("username") String username,
            @HeaderParam(value = "X-SMCRS-Auth-Session") String authToken) {
        this.userCertificateBean.deleteUserCertificate(authToken, systemId, username);
    }

    /**
     * Add or update a user certificate
     *
     * @param systemId    systemId of the user
     * @param authToken   auth token
     * @param certificate RSUserCertificate json data
     * @return {@link RSUserCertificateDetailedResult}
     */
    @PUT
    @Path("/{systemid}/{username}")
    @Produces({MediaType.APPLICATION_JSON})
    public RSUserCertificateDetailedResult updateUserCertificate(
            @PathParam(value = "systemid") String systemId,
            @PathParam(value = "username") String userName,
            @FormParam(value = "certificate") RSUserCertificate certificate,
            @HeaderParam(value = "X-SMCRS-Auth-Session") String authToken) {
        // The certificate comes from the form field "certificate", while system id and user name
        // come from the path.
        return this.userCertificateBean.updateUserCertificate(authToken, systemId, userName, certificate);
    }
}
