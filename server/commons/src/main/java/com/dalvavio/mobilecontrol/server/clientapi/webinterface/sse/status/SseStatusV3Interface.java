/*
 * Receives POST status reports from the sse client for a numeric device and hands them to the
 * inherited StatusV3Interface processing. Apart from the route, media type and performance event
 * type, the class only supplies its own logger and the injected SseBean through the two overrides.
 * All processing beyond routing therefore lies in the base class and the bean it is given.
 */
package com.dalvavio.mobilecontrol.server.clientapi.webinterface.sse.status;

import com.dalvavio.mobilecontrol.server.clientapi.backend.app.v3.sse.status.SseBean;
import com.dalvavio.mobilecontrol.server.clientapi.backend.app.v3.status.StatusBean;
import com.dalvavio.mobilecontrol.server.clientapi.webinterface.status.StatusV3Interface;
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
 * Status interface for SMSE device records.
 */
@RequestScoped
@Path("/")
@Named("WebInterfaceSseStatusV3Interface")
@Interceptors({
    // Applied in the listed order around each method call, which leaves the performance
    // interceptor innermost.
    DebugMethodCallInterceptor.class,
    DebugRequestAndResponseInterceptor.class,
    HttpRequestKeyPerformanceInterceptor.class})
public class SseStatusV3Interface extends StatusV3Interface {
    private static final Logger LOGGER = Logger.getLogger(SseStatusV3Interface.class);
    
    @Inject
    private SseBean sseBean;
    
    @POST
    @Path("{deviceId: [0-9]*}/sse/status")
    @Override
    @Produces("application/vnd.dalvavio-v3+json")
    @HttpRequestKeyPerformanceContributor(eventType=HttpRequestPerformanceEventType.SSE_CLIENT_API_V3)
    public Response postStatus(@PathParam("deviceId") Long deviceId, @HeaderParam("mdm-signature") String signature, byte[] data) {
        // Forwards the arguments unchanged; with the digit-only pattern, /9/sse/status yields
        // deviceId 9, while a non-numeric segment never reaches this method.
        return super.postStatus(deviceId, signature, data);
    }
    
    @Override
    protected Logger getLogger() {
        return LOGGER;
    }

    // Returns SseBean rather than SmSecBean, which is what separates this endpoint's backend from
    // the smsec status endpoint.
    @Override
    protected StatusBean getStatusBean() {
        return sseBean;
    }
}
