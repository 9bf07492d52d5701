/*
 * Exposes a version 3 results POST endpoint at {deviceId}/sse/results by extending
 * ResultsV3Interface. After injection it puts its own logger and SseResultsBean into the inherited
 * logger and resultsBean fields, and postResult then forwards each request to the superclass
 * unchanged.
 */
package com.dalvavio.mobilecontrol.server.clientapi.sse.results;

import com.dalvavio.mobilecontrol.server.clientapi.app.v3.sse.results.SseResultsBean;
import com.dalvavio.mobilecontrol.server.clientapi.results.ResultsV3Interface;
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
@Named("SseResultsV3Interface")
@Interceptors({ DebugMethodCallInterceptor.class, DebugRequestAndResponseInterceptor.class })
public class SseResultsV3Interface extends ResultsV3Interface {

    @Inject
    private Logger loggerSub;

    @Inject
    private SseResultsBean sseResultsBean;

    // Called by the container after injection and before any request method, so the inherited
    // fields are filled before super.postResult can run.
    @PostConstruct
    public void init() {
        this.logger = this.loggerSub;
        this.resultsBean = this.sseResultsBean;
    }

    // The override contributes only the route, the media type and the parameter bindings; all
    // processing stays in the superclass.
    @POST
    @Path("{deviceId: [0-9]*}/sse/results")
    @Produces("application/vnd.dalvavio-v3+json")
    @Override
    public Response postResult(@PathParam(value = "deviceId") Long deviceId, @HeaderParam("mdm-signature") String signature, byte[] data) {
        return super.postResult(deviceId, signature, data);
    }
}
