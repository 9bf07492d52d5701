/*
 * Exposes list, show, create, update and delete of app groups as JSON endpoints. Each endpoint
 * passes the session token from the X-SMCRS-Auth-Session header and the fixed platform of the
 * concrete resource to the injected RSAppGroupBean, which does all lookup, validation and
 * persistence. Subclasses only choose the platform through the public constructor and declare the
 * resource path, so one set of endpoints serves each platform. Each operation requires its own
 * role, from APP_GROUPS_BROWSE through APP_GROUPS_DELETE.
 */
package com.dalvavio.mobilecontrol.server.rs.appgroup;

import com.qmino.miredot.annotations.BodyType;
import com.qmino.miredot.annotations.MireDotIgnore;
import com.dalvavio.mobilecontrol.server.os.OsPlatform;

import java.util.List;

import javax.annotation.security.RolesAllowed;
import javax.inject.Inject;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@MireDotIgnore
public abstract class AbstractAppGroup {

    /**
     * Set once by the subclass constructor and passed on every bean call, so all five operations
     * of one resource are scoped to a single platform.
     */
    protected OsPlatform platform;

    @Inject
    protected RSAppGroupBean rsAppGroupBean;

    @SuppressWarnings("unused")
    private AbstractAppGroup() {
    }

    /**
     * Chains to the private no-argument constructor and then records the platform; subclasses call
     * this with a constant.
     */
    public AbstractAppGroup(OsPlatform platform) {
        this();
        this.platform = platform;
    }

    public OsPlatform getPlatform() {
        return platform;
    }

    @GET
    @Path("/")
    @RolesAllowed("APP_GROUPS_BROWSE")
    @Produces(MediaType.APPLICATION_JSON)
    public List<RSAppGroupResult> getList(@HeaderParam("X-SMCRS-Auth-Session") String authToken) {
        return rsAppGroupBean.getList(authToken, platform);
    }

    @GET
    @Path("/{id: [0-9]*}")
    @RolesAllowed("APP_GROUPS_SHOW")
    @Produces(MediaType.APPLICATION_JSON)
    public RSAppGroupDetailedResult getDetailed(@PathParam("id") Long id, @HeaderParam("X-SMCRS-Auth-Session") String authToken) {
        return rsAppGroupBean.getDetailed(authToken, id, platform);
    }

    @POST
    @Path("/")
    @RolesAllowed("APP_GROUPS_CREATE")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @BodyType("com.dalvavio.mobilecontrol.server.rs.appgroup.RSAppGroup")
    public RSAppGroupDetailedResult createAppGroup(RSAppGroup appGroup, @HeaderParam("X-SMCRS-Auth-Session") String authToken) {
        return rsAppGroupBean.createAppGroup(authToken, appGroup, platform);
    }

    @PUT
    @Path("/{id}")
    @RolesAllowed("APP_GROUPS_UPDATE")
    @Consumes(MediaType.APPLICATION_JSON)
    public void updateAppGroup(@PathParam("id") Long id, RSAppGroup appGroup, @HeaderParam("X-SMCRS-Auth-Session") String authToken) {
        rsAppGroupBean.updateAppGroup(authToken, id, appGroup, platform);
    }

    @DELETE
    @Path("/{id}")
    @RolesAllowed("APP_GROUPS_DELETE")
    public void deleteAppGroup(@PathParam("id") Long id, @HeaderParam("X-SMCRS-Auth-Session") String authToken) {
        rsAppGroupBean.deleteAppGroup(authToken, id, platform);
    }

}
