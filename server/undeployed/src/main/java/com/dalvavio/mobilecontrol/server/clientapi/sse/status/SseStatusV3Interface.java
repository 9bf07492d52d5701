/*
 * Exposes the version 3 status upload at {deviceId}/sse/status by plugging an SseBean into the
 * shared StatusV3Interface retry logic.
 */
package com.dalvavio.mobilecontrol.server.clientapi.sse.status;

import com.dalvavio.mobilecontrol.server.clientapi.app.v3.sse.status.SseBean;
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

@Named(value = "SseStatusV3Interface")
@RequestScoped
@Path("/")
@Interceptors({DebugMethodCallInterceptor.class, DebugRequestAndResponseInterceptor.class})
public class SseStatusV3Interface extends StatusV3Interface {

    @Inject
    private Logger loggerSub;

    @Inject
    private SseBean sseBean;

    // The container calls this after injection and before any request method, so copying here
    // fills the base-class fields that postStatus reads. The assignment requires SseBean to be a
    // v3 StatusBean.
    @PostConstruct
    public void init() {
        logger = loggerSub;
        statusBean = sseBean;
    }

    // Only postStatus gets a path here. getServerInformation is inherited without JAX-RS
    // annotations, so this resource offers no server information endpoint.
    @POST
    @Path("{deviceId: [0-9]*}/sse/status")
    @Override
    @Produces("application/vnd.dalvavio-v3+json")
    public Response postStatus(@PathParam("deviceId") Long deviceId, @HeaderParam("mdm-signature") String signature, byte[] data) {
        return super.postStatus(deviceId, signature, data);
    }

}
