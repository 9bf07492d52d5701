/*
 * Exposes a version 3 results POST endpoint at {deviceId}/smsec/results by extending
 * ResultsV3Interface. After injection it fills the inherited logger and resultsBean fields with
 * the SmSec-specific logger and SmSecResultsBean, then hands each request to the superclass
 * unchanged.
 */
package com.dalvavio.mobilecontrol.server.clientapi.smsec.results;

import com.dalvavio.mobilecontrol.server.clientapi.app.v3.smsec.results.SmSecResultsBean;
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
@Named("SMSecResultsV3Interface")
@Interceptors({ DebugMethodCallInterceptor.class, DebugRequestAndResponseInterceptor.class })
public class SmSecResultsV3Interface extends ResultsV3Interface {

    @Inject
    private Logger loggerSub;
    
    @Inject
    private SmSecResultsBean smSecResultsBean;
    
    // The container calls this after injection and before any request method, so the inherited
    // fields are set before super.postResult runs.
    @PostConstruct
    public void init() {
        logger = loggerSub;
        resultsBean = smSecResultsBean;
    }
    
    // The override adds only the path, the produced media type and the parameter bindings; the
    // device id, signature header and body go to the superclass as received.
    @POST
    @Path("{deviceId: [0-9]*}/smsec/results")
    @Produces("application/vnd.dalvavio-v3+json")
    @Override
    public Response postResult(@PathParam(value = "deviceId") Long deviceId, @HeaderParam("mdm-signature") String signature, byte[] data) {
        return super.postResult(deviceId, signature, data);
    }
}
