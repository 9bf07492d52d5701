/*
 * Exposes an sse unenroll route for a numeric device but refuses requests instead of using the
 * inherited UnenrollV3Interface flow. postUnenroll logs a warning and answers 403 without calling
 * the base handler. The class still supplies its logger and the injected SseUnenrollBean through
 * the usual overrides.
 */
package com.dalvavio.mobilecontrol.server.clientapi.webinterface.sse.unenroll;

import com.dalvavio.mobilecontrol.server.clientapi.backend.app.v3.sse.unenroll.SseUnenrollBean;
import com.dalvavio.mobilecontrol.server.clientapi.backend.app.v3.unenroll.UnenrollBean;
import com.dalvavio.mobilecontrol.server.clientapi.webinterface.unenroll.UnenrollV3Interface;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugRequestAndResponseInterceptor;
import com.dalvavio.mobilecontrol.server.commons.servicestatus.httprequests.HttpRequestKeyPerformanceContributor;
import com.dalvavio.mobilecontrol.server.commons.servicestatus.httprequests.HttpRequestKeyPerformanceInterceptor;
import com.dalvavio.mobilecontrol.server.commons.servicestatus.httprequests.HttpRequestPerformanceEventType;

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
 * SMSE application unenroll web interface. 
 * 
 * Disabled at the moment: requests are always answered with 403 Forbidden.
 */
@RequestScoped
@Path("/")
@Named("WebInterfaceSseUnenrollV3Interface")
@Interceptors({
    // Interceptors still run in the listed order, so even refused requests pass through all three
    // before the 403 is returned.
    DebugMethodCallInterceptor.class,
    DebugRequestAndResponseInterceptor.class,
    HttpRequestKeyPerformanceInterceptor.class
})
public class SseUnenrollV3Interface extends UnenrollV3Interface{
    private static final Logger LOGGER = Logger.getLogger(SseUnenrollV3Interface.class);
    
    @Inject
    private SseUnenrollBean sseUnenrollBean;
    
    @POST
    @Path("{deviceId: [0-9]*}/sse/unenroll")
    @Override
    @Produces("application/vnd.dalvavio-v3+json")
    @HttpRequestKeyPerformanceContributor(eventType=HttpRequestPerformanceEventType.SSE_CLIENT_API_V3)
    public Response postUnenroll(@PathParam("deviceId") Long deviceId, @HeaderParam("mdm-signature") String signature, byte[] data) {
        // Each refusal writes one WARN line with this fixed text through the class logger.
        String message = "currently we do not support user initiated unenrolling dalvavio apps";
        LOGGER.warn(message);
        // Returning here skips super.postUnenroll, so SseUnenrollBean is never reached through
        // this endpoint, and the 403 response carries no entity.
        return Response.status(Response.Status.FORBIDDEN).build();
    }
    
    @Override
    protected Logger getLogger() {
        return LOGGER;
    }

    // Still returns the sse bean, which matters only to inherited code that asks for it, since the
    // endpoint above does not delegate.
    @Override
    protected UnenrollBean getUnenrollBean() {
        return sseUnenrollBean;
    }
}
