/*
 * Version 3 status resource for paths with no product segment, {deviceId}/status and
 * {deviceId}/serverinformation. Both are routed through the StatusV3Interface retry logic with an
 * SmcBean as the status bean. Unlike the sse and ssw subclasses, it exposes both inherited
 * methods.
 */
package com.dalvavio.mobilecontrol.server.clientapi.status;

import com.dalvavio.mobilecontrol.server.clientapi.app.v3.smc.status.SmcBean;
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

/**
 * Registered under the CDI name StatusV3Interface, which is the base class's simple name, not this
 * class's.
 */
@Named(value = "StatusV3Interface")
@RequestScoped
@Path("/")
@Interceptors({DebugMethodCallInterceptor.class, DebugRequestAndResponseInterceptor.class})
public class SmcStatusV3Interface extends StatusV3Interface {

    @Inject
    private Logger loggerSub;

    @Inject
    private SmcBean smcBean;

    // Copies the injected instances into the base-class fields after injection and before any
    // request method runs. The assignment requires SmcBean to be a v3 StatusBean.
    @PostConstruct
    public void init() {
        logger = loggerSub;
        statusBean = smcBean;
    }

    @POST
    @Path("{deviceId: [0-9]*}/status")
    @Produces("application/vnd.dalvavio-v3+json")
    @Override
    public Response postStatus(@PathParam("deviceId") Long deviceId, @HeaderParam("mdm-signature") String signature, byte[] data) {
        return super.postStatus(deviceId, signature, data);
    }

    // Same path pattern as the v2 StatusInterface. The vnd.dalvavio-v3+json media type is what
    // separates the two resources when JAX-RS matches a request.
    @POST
    @Path("{deviceId: [0-9]*}/serverinformation")
    @Produces("application/vnd.dalvavio-v3+json")
    @Override
    public Response getServerInformation(@PathParam("deviceId") Long deviceId, @HeaderParam("mdm-signature") String signature, byte[] data) {
        return super.getServerInformation(deviceId, signature, data);
    }
}
