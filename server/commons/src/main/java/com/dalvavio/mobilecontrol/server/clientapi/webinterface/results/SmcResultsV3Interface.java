/*
 * Exposes the v3 SMC results endpoint as a POST to {deviceId}/results that produces the v3 vendor
 * JSON type. The request goes to the shared ResultsV3Interface.postResult, which calls back
 * getResultsBean for the injected SmcResultsBean and getLogger for this class's logger. It uses
 * the same path template and performance event type as the v2 ResultsInterface but declares the v3
 * media type and a different CDI name.
 */
package com.dalvavio.mobilecontrol.server.clientapi.webinterface.results;

import com.dalvavio.mobilecontrol.server.clientapi.backend.app.v3.results.ResultsBean;
import com.dalvavio.mobilecontrol.server.clientapi.backend.app.v3.smc.results.SmcResultsBean;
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
@Named("WebInterfaceResultsV3Interface")
@Interceptors({DebugMethodCallInterceptor.class, DebugRequestAndResponseInterceptor.class, HttpRequestKeyPerformanceInterceptor.class})
public class SmcResultsV3Interface extends ResultsV3Interface {

    private static final Logger LOGGER = Logger.getLogger(SmcResultsV3Interface.class);

    @Inject
    private SmcResultsBean smcResultsBean;

    // The JAX-RS annotations must sit on this override, because the base method declares none that
    // could be inherited.
    @Override
    @POST
    @Path("{deviceId: [0-9]*}/results")
    @Produces("application/vnd.dalvavio-v3+json")
    @HttpRequestKeyPerformanceContributor(eventType = HttpRequestPerformanceEventType.SMC_CLIENT_API_V3)
    public Response postResult(@PathParam("deviceId") Long deviceId,
                               @HeaderParam("mdm-signature") String signature,
                               byte[] data) {
        // The base method supplies the retry handling and reaches the SMC bean only through
        // getResultsBean below.
        return super.postResult(deviceId, signature, data);
    }

    @Override
    protected Logger getLogger() {
        return LOGGER;
    }

    @Override
    protected ResultsBean getResultsBean() {
        // Returned as the base type ResultsBean, so the shared postResult calls handleResults on
        // the SMC implementation without knowing it.
        return smcResultsBean;
    }
}
