/*
 * Accepts POST result uploads from the sse client for a numeric device and runs them through the
 * shared ResultsV3Interface logic. postResult forwards its arguments untouched to the base
 * implementation. The overrides plug in this class's logger and the injected SseResultsBean as the
 * results backend. A fresh instance handles each HTTP request.
 */
package com.dalvavio.mobilecontrol.server.clientapi.webinterface.sse.results;

import com.dalvavio.mobilecontrol.server.clientapi.backend.app.v3.results.ResultsBean;
import com.dalvavio.mobilecontrol.server.clientapi.backend.app.v3.sse.results.SseResultsBean;
import com.dalvavio.mobilecontrol.server.clientapi.webinterface.results.ResultsV3Interface;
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

@RequestScoped
@Path("/")
@Named("WebInterfaceSseResultsV3Interface")
@Interceptors({
    // Interceptors are applied in the listed order, so debug method and request/response logging
    // wrap the performance measurement.
    DebugMethodCallInterceptor.class,
    DebugRequestAndResponseInterceptor.class,
    HttpRequestKeyPerformanceInterceptor.class
})
public class SseResultsV3Interface extends ResultsV3Interface {
    private static final Logger LOGGER = Logger.getLogger(SseResultsV3Interface.class);
    
    @Inject
    private SseResultsBean sseResultsBean;
    
    @POST
    @Path("{deviceId: [0-9]*}/sse/results")
    @Override
    @Produces("application/vnd.dalvavio-v3+json")
    @HttpRequestKeyPerformanceContributor(eventType=HttpRequestPerformanceEventType.SSE_CLIENT_API_V3)
    public Response postResult(@PathParam("deviceId") Long deviceId, @HeaderParam("mdm-signature") String signature, byte[] data) {
        // Delegates directly, so a POST to /15/sse/results arrives with deviceId 15, and its
        // timing is recorded under SSE_CLIENT_API_V3 rather than the smsec event type.
        return super.postResult(deviceId, signature, data);
    }

    @Override
    protected Logger getLogger() {
        return LOGGER;
    }

    // The bean chosen here is what makes this subclass differ from the base results interface.
    @Override
    protected ResultsBean getResultsBean() {
        return sseResultsBean;
    }
}
