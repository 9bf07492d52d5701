/*
 * Deprecated base for the per-platform app reputation REST resources. Each subclass fixes an
 * OsPlatform and a path. Every endpoint here forwards the auth session header, any id or body, and
 * that platform to the injected RSAppReputationBean. The list, show, create, update and delete
 * endpoints each require their own APP_GROUPS role.
 */
package com.dalvavio.mobilecontrol.server.rs.appreputation;

import com.qmino.miredot.annotations.BodyType;
import com.qmino.miredot.annotations.MireDotIgnore;
import com.dalvavio.mobilecontrol.server.os.OsPlatform;

import java.util.List;

import javax.annotation.security.RolesAllowed;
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
import javax.ws.rs.core.MediaType;

import org.jboss.resteasy.plugins.providers.multipart.MultipartFormDataInput;

@Deprecated
@MireDotIgnore
public abstract class AbstractAppReputation
{
    /**
     * The subclass constructor sets this once, and every bean call receives it, so a single bean
     * serves all platforms.
     */
    protected OsPlatform platform;

    @Inject
    protected RSAppReputationBean rsAppRepBean;

    /**
     * Because this constructor is private, subclasses cannot use it and must pass a platform
     * through the public constructor.
     */
    private AbstractAppReputation()
    {
    }

    public AbstractAppReputation(OsPlatform platform)
    {
        this();
        this.platform = platform;
    }

    public OsPlatform getPlatform()
    {
        return this.platform;
    }

    @Deprecated
    @GET
    @Path("/")
    @RolesAllowed("APP_GROUPS_BROWSE")
    @Produces(MediaType.APPLICATION_JSON)
    public List<RSAppReputationResult> getList(@HeaderParam("X-SMCRS-Auth-Session") String authToken)
    {
        return this.rsAppRepBean.getList(authToken, this.platform);
    }

    /**
     * The id template accepts digits only, so a request with a non-numeric id does not match this
     * method.
     */
    @Deprecated
    @GET
    @Path("/{id: [0-9]*}")
    @RolesAllowed("APP_GROUPS_SHOW")
    @Produces(MediaType.APPLICATION_JSON)
    public RSAppReputationDetailedResult getDetailed(@PathParam("id") Long id, @HeaderParam("X-SMCRS-Auth-Session") String authToken)
    {
        return this.rsAppRepBean.getDetailed(authToken, id, this.platform);
    }

    /**
     * The multipart input goes to the bean unread. The BodyType annotation only documents the
     * expected content as RSAppReputation.
     */
    @Deprecated
    @POST
    @Path("/")
    @RolesAllowed("APP_GROUPS_CREATE")
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    @Produces(MediaType.APPLICATION_JSON)
    @BodyType("com.dalvavio.mobilecontrol.server.rs.appreputation.RSAppReputation")
    public RSAppReputationDetailedResult createAppReputation(MultipartFormDataInput input, @HeaderParam("X-SMCRS-Auth-Session") String authToken)
    {
        return this.rsAppRepBean.createAppReputation(authToken, input, this.platform);
    }

    /**
     * JAX-RS converts the appreputation form field through RSAppReputation.valueOf, so that field
     * must hold JSON, and bad JSON yields HTTP 400 before the bean is called.
     */
    @Deprecated
    @PUT
    @Path("/{id}")
    @RolesAllowed("APP_GROUPS_UPDATE")
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    public void updateAppReputation(@PathParam("id") Long id, @FormParam("appreputation") RSAppReputation appRep, @HeaderParam("X-SMCRS-Auth-Session") String authToken)
    {
        this.rsAppRepBean.updateAppReputation(authToken, id, appRep, this.platform);
    }

    @Deprecated
    @DELETE
    @Path("/{id}")
    @RolesAllowed("APP_GROUPS_DELETE")
    public void deleteAppReputation(@PathParam("id") Long id, @HeaderParam("X-SMCRS-Auth-Session") String authToken)
    {
        this.rsAppRepBean.deleteAppReputation(authToken, id, this.platform);
    }
}
