/*
 * Exposes the version 3 results upload at {deviceId}/ssw/results by supplying SswResultsBean and a
 * logger to ResultsV3Interface and delegating to its postResult.
 */
package com.dalvavio.mobilecontrol.server.clientapi.ssw.results;

import com.dalvavio.mobilecontrol.server.clientapi.app.v3.ssw.results.SswResultsBean;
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

@Named(value = "SswResultsV3Interface")
@RequestScoped
@Path("/")
@Interceptors({DebugMethodCallInterceptor.class, DebugRequestAndResponseInterceptor.class})
public class SswResultsV3Interface extends ResultsV3Interface {

    @Inject
    private Logger loggerSub;

    @Inject
    private SswResultsBean sswResultsBean;

    // Fills the base fields logger and resultsBean from the privately injected instances; the
    // container runs this after injection and before any request method.
    @PostConstruct
    public void init() {
        logger = loggerSub;
        resultsBean = sswResultsBean;
    }

    // The path and media type are declared on this override; its body only forwards the three
    // arguments unchanged.
    @POST
    @Path("{deviceId: [0-9]*}/ssw/results")
    @Produces("application/vnd.dalvavio-v3+json")
    @Override
    public Response postResult(@PathParam("deviceId") Long deviceId, @HeaderParam("mdm-signature") String signature, byte[] data) {
        return super.postResult(deviceId, signature, data);
    }

}
