/*
 * Base for the per-platform task bundle resources. Each subclass fixes a single OsPlatform through
 * the constructor, and both GET endpoints, which require TASKBUNDLE_BROWSE, pass that platform
 * with the session token to RSTaskBundleBean. One endpoint lists all bundles, and the other lists
 * those usable as compliance actions.
 */
package com.dalvavio.mobilecontrol.server.rs.taskbundle;

import com.qmino.miredot.annotations.MireDotIgnore;
import com.dalvavio.mobilecontrol.server.os.OsPlatform;

import java.util.List;

import javax.annotation.security.RolesAllowed;
import javax.inject.Inject;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@MireDotIgnore
public abstract class AbstractTaskBundle {

    /**
     * Private, so it runs only through this() below. Subclasses must therefore supply a platform.
     */
    private AbstractTaskBundle() {
    }

    public AbstractTaskBundle(OsPlatform platform) {
        this();
        this.platform = platform;
    }

    @Inject
    private RSTaskBundleBean taskBundleBean;

    protected OsPlatform platform;

    public OsPlatform getPlatform() {
        return platform;
    }

    @GET
    @Path("/")
    @RolesAllowed({"TASKBUNDLE_BROWSE"})
    @Produces(MediaType.APPLICATION_JSON)
    public List<RSTaskBundleResult> getList(
            @HeaderParam("X-SMCRS-Auth-Session") String authToken) {
        // The platform set by the subclass constructor decides which platform's bundles are
        // listed.
        return taskBundleBean.getList(authToken, platform);
    }

    @GET
    @Path("/usableascomplianceaction")
    @RolesAllowed({"TASKBUNDLE_BROWSE"})
    @Produces(MediaType.APPLICATION_JSON)
    public List<RSTaskBundleResult> getListOfUseableAsComplianceAction(
            @HeaderParam("X-SMCRS-Auth-Session") String authToken) {
        return taskBundleBean.getListOfUseableAsComplianceAction(authToken, platform);
    }

}
