/*
 * Exposes a version 3 status POST endpoint at {deviceId}/smsec/status by extending
 * StatusV3Interface. A post-construct step copies the injected logger and SmSecBean into the
 * inherited logger and statusBean fields, and each request is then delegated unchanged to the
 * superclass.
 */
package com.dalvavio.mobilecontrol.server.clientapi.smsec.status;

import com.dalvavio.mobilecontrol.server.clientapi.app.v3.smsec.status.SmSecBean;
import com.dalvavio.mobilecontrol.server.clientapi.status.StatusV3Interface;
import com.dalvavio.mobilecontrol.server.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.interceptors.DebugRequestAndResponseInterceptor;

import javax.annotation.PostConstruct;
import javax.enterprise.context.RequestScoped;
import javax.inject.Inject;
import javax.inject.Named;
import javax.interceptor.Interceptors;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

import org.jboss.logging.Logger;

@RequestScoped
@Path("/")
@Named("SMSecStatusV3Interface")
@Interceptors({ DebugMethodCallInterceptor.class, DebugRequestAndResponseInterceptor.class })
public class SmSecStatusV3Interface extends StatusV3Interface {

    @Inject
    private Logger loggerSub;
    
    @Inject
    private SmSecBean smsecBean;
    
    // Runs once injection is done and before postStatus is called, so the inherited fields hold
    // this class's beans whenever the superclass handles a request.
    @PostConstruct
    @SuppressWarnings("synthetic-access")
    public void init() {
        this.logger = this.loggerSub;
        this.statusBean = this.smsecBean;
    }
    
    // Only binds the route and the produced media type; the request handling itself is inherited.
    @POST
    @Path("{deviceId: [0-9]*}/smsec/status")
    @Produces("application/vnd.dalvavio-v3+json")
    @Override
    public Response postStatus(@PathParam(value = "deviceId") Long deviceId, @HeaderParam("mdm-signature") String signature, byte[] data) {
        return super.postStatus(deviceId, signature, data);
    }
}
