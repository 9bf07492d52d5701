/*
 * Exposes admin user management over REST under /adminuser: listing, detail, creation, update,
 * deletion, and reading or setting per-user properties. Each method is a thin pass-through that
 * hands the session token from the X-SMCRS-Auth-Session header, plus the path or body data, to
 * RSAdminUserBean, whose result objects are serialized as JSON. The RolesAllowed value on each
 * method is not checked here; AuthorizationFilter reads it and authorizes the token before the
 * method runs.
 */
package com.dalvavio.mobilecontrol.server.rs.adminuser;

import com.qmino.miredot.annotations.BodyType;

import java.util.List;

import javax.annotation.security.RolesAllowed;
import javax.faces.bean.RequestScoped;
import javax.inject.Inject;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;

import org.jboss.resteasy.plugins.providers.multipart.MultipartFormDataInput;

@Path("/adminuser")
@RequestScoped
public class AdminUser {

    @Inject
    private RSAdminUserBean adminUserBean;

    @GET
    @Path("/")
    @RolesAllowed("USER_BROWSE")
    @Produces({"application/json"})
    public List<RSAdminUserResult> getList(@HeaderParam("X-SMCRS-Auth-Session") String authToken) {
        return adminUserBean.getList(authToken);
    }

    @GET
    @Path("/{id: [0-9]*}")
    @RolesAllowed("USER_SHOW")
    @Produces({"application/json"})
    public RSAdminUserResultDetail getDetailed(@PathParam("id") Long id, @HeaderParam("X-SMCRS-Auth-Session") String authToken) {
        return adminUserBean.getDetailed(authToken, id);
    }

    /**
     * Multipart variant of createAdminUser: the bean first converts the form into an RSAdminUser,
     * then the same creation call as the JSON endpoint runs. RESTEasy chooses between the two POST
     * / methods by the request's Content-Type. BodyType names the body type for documentation,
     * since the parameter itself is raw multipart input.
     */
    @Deprecated
    @POST
    @Path("/")
    @RolesAllowed("USER_CREATE")
    @Consumes({"multipart/form-data"})
    @Produces({"application/json"})
    @BodyType("com.dalvavio.mobilecontrol.server.rs.adminuser.RSAdminUser")
    public RSAdminUserResultDetail createAdminUserFormBased(MultipartFormDataInput input, @HeaderParam("X-SMCRS-Auth-Session") String authToken) {
        return adminUserBean.createAdminUser(authToken, adminUserBean.getAdminUserFromMultipartForm(input));
    }

    @Deprecated
    @POST
    @Path("/{customerid: [0-9]*}")
    @RolesAllowed("USER_CREATE")
    @Consumes({"multipart/form-data"})
    @Produces({"application/json"})
    @BodyType("com.dalvavio.mobilecontrol.server.rs.adminuser.RSAdminUser")
    public RSAdminUserResultDetail createAdminUserFormBased(MultipartFormDataInput input, @HeaderParam("X-SMCRS-Auth-Session") String authToken, @PathParam("customerid") Long id) {
        return adminUserBean.createAdminUserWithCustomer(authToken, adminUserBean.getAdminUserFromMultipartForm(input), id);
    }

    /**
     * The JSON body is bound to the RSAdminUser parameter; this is the non-deprecated counterpart
     * of the multipart endpoint above.
     */
    @POST
    @Path("/")
    @RolesAllowed("USER_CREATE")
    @Consumes({"application/json"})
    @Produces({"application/json"})
    @BodyType("com.dalvavio.mobilecontrol.server.rs.adminuser.RSAdminUser")
    public RSAdminUserResultDetail createAdminUser(RSAdminUser adminUser, @HeaderParam("X-SMCRS-Auth-Session") String authToken) {
        return adminUserBean.createAdminUser(authToken, adminUser);
    }

    @POST
    @Path("/{customerid: [0-9]*}")
    @RolesAllowed("USER_CREATE")
    @Consumes({"application/json"})
    @Produces({"application/json"})
    @BodyType("com.dalvavio.mobilecontrol.server.rs.adminuser.RSAdminUser")
    public RSAdminUserResultDetail createAdminUser(RSAdminUser adminUser, @HeaderParam("X-SMCRS-Auth-Session") String authToken, @PathParam("customerid") Long id) {
        return adminUserBean.createAdminUserWithCustomer(authToken, adminUser, id);
    }

    /**
     * Both key and value come from path segments, so a value containing a slash cannot be set
     * through this endpoint.
     */
    @PUT
    @Path("/{id: [0-9]*}/prop/{propKey}/{propValue}")
    @RolesAllowed("USER_UPDATE")
    @Produces({"application/json"})
    public void setAdminUserProperty(@HeaderParam("X-SMCRS-Auth-Session") String authToken, @PathParam("id") Long id, @PathParam("propKey") String propKey, @PathParam("propValue") String propValue) {
        adminUserBean.setAdminUserProperty(authToken, id, propKey, propValue);
    }

    /**
     * Path without a value segment, which stores the empty string as the value; for example, PUT
     * /adminuser/7/prop/foo sets foo to "" for user 7.
     */
    @PUT
    @Path("/{id: [0-9]*}/prop/{propKey}")
    @RolesAllowed("USER_UPDATE")
    @Produces({"application/json"})
    public void setAdminUserPropertyToEmptyString(@HeaderParam("X-SMCRS-Auth-Session") String authToken, @PathParam("id") Long id, @PathParam("propKey") String propKey) {
        adminUserBean.setAdminUserProperty(authToken, id, propKey, "");
    }

    @GET
    @Path("/{id: [0-9]*}/prop")
    @RolesAllowed("USER_SHOW")
    @Produces({"application/json"})
    public List<RSAdminUserProperty> getAdminUserPropertyList(@HeaderParam("X-SMCRS-Auth-Session") String authToken, @PathParam("id") Long id) {
        return adminUserBean.getAdminUserPropertiesList(authToken, id);
    }

    /**
     * Returns no body; for a void method JAX-RS answers 204 No Content on success.
     */
    @DELETE
    @Path("/{id: [0-9]*}")
    @RolesAllowed("USER_DELETE")
    public void deleteAdminUser(@PathParam("id") Long id, @HeaderParam("X-SMCRS-Auth-Session") String authToken) {
        adminUserBean.deleteAdminUser(authToken, id);
    }

    /**
     * Form-encoded variant of the JSON update below: the RSAdminUser comes from the single
     * adminuser form field, and both methods make the same updateAdminUser call.
     */
    @Deprecated
    @PUT
    @Path("/{id: [0-9]*}")
    @RolesAllowed("USER_UPDATE")
    @Consumes({"application/x-www-form-urlencoded"})
    @BodyType("com.dalvavio.mobilecontrol.server.rs.adminuser.RSAdminUser")
    public void updateAdminUserFormBased(@PathParam("id") Long id, @FormParam("adminuser") RSAdminUser adminuser, @HeaderParam("X-SMCRS-Auth-Session") String authToken) {
        adminUserBean.updateAdminUser(authToken, id, adminuser);
    }

    @PUT
    @Path("/{id: [0-9]*}")
    @RolesAllowed("USER_UPDATE")
    @Consumes({"application/json"})
    @BodyType("com.dalvavio.mobilecontrol.server.rs.adminuser.RSAdminUser")
    public void updateAdminUser(@PathParam("id") Long id, RSAdminUser adminuser, @HeaderParam("X-SMCRS-Auth-Session") String authToken) {
        adminUserBean.updateAdminUser(authToken, id, adminuser);
    }
}
