/*
 * Exposes the version 3 status upload at {deviceId}/ssw/status by plugging an SswBean into the
 * shared StatusV3Interface retry logic.
 */
package com.dalvavio.mobilecontrol.server.clientapi.ssw.status;

import com.dalvavio.mobilecontrol.server.clientapi.app.v3.ssw.status.SswBean;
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

@Named(value = "SswStatusV3Interface")
@RequestScoped
@Path("/")
@Interceptors({DebugMethodCallInterceptor.class, DebugRequestAndResponseInterceptor.class})
public class SswStatusV3Interface extends StatusV3Interface {

    @Inject
    private Logger loggerSub;

    @Inject
    private SswBean sswBean;

    // Runs after injection and before any request method, so the base-class fields that postStatus
    // reads are set in time. The assignment requires SswBean to be a v3 StatusBean.
    @PostConstruct
    public void init() {
        logger = loggerSub;
        statusBean = sswBean;
    }

    // Only postStatus gets a path. The inherited getServerInformation carries no JAX-RS
    // annotations and is not exposed by this resource.
    @POST
    @Path("{deviceId: [0-9]*}/ssw/status")
    @Produces("application/vnd.dalvavio-v3+json")
    @Override
    public Response postStatus(@PathParam("deviceId") Long deviceId, @HeaderParam("mdm-signature") String signature, byte[] data) {
        return super.postStatus(deviceId, signature, data);
    }

}
