/*
 * Exposes the v3 results endpoint for SmSec clients at {deviceId}/smsec/results. It passes
 * requests to the shared ResultsV3Interface.postResult, which uses the injected SmSecResultsBean
 * and this class's logger. It mirrors SmcResultsV3Interface except for the path, bean, logger, CDI
 * name and performance event type. That event type is INTERCEPTX_CLIENT_API_V3, so the
 * key-performance interceptor receives a different tag here than for SMC traffic.
 */
package com.dalvavio.mobilecontrol.server.clientapi.webinterface.smsec.results;

import com.dalvavio.mobilecontrol.server.clientapi.backend.app.v3.results.ResultsBean;
import com.dalvavio.mobilecontrol.server.clientapi.backend.app.v3.smsec.results.SmSecResultsBean;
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
@Named("WebInterfaceSMSecResultsV3Interface")
@Interceptors({DebugMethodCallInterceptor.class, DebugRequestAndResponseInterceptor.class, HttpRequestKeyPerformanceInterceptor.class})
public class SmSecResultsV3Interface extends ResultsV3Interface {

    private static final Logger LOGGER = Logger.getLogger(SmSecResultsV3Interface.class);

    @Inject
    private SmSecResultsBean smSecResultsBean;

    @Override
    @POST
    @Path("{deviceId: [0-9]*}/smsec/results")
    @Produces("application/vnd.dalvavio-v3+json")
    @HttpRequestKeyPerformanceContributor(eventType = HttpRequestPerformanceEventType.INTERCEPTX_CLIENT_API_V3)
    public Response postResult(@PathParam("deviceId") Long deviceId,
                               @HeaderParam("mdm-signature") String signature,
                               byte[] data) {
        // The device id, signature header and body pass unchanged to the base, which calls
        // handleResults on getResultsBean().
        return super.postResult(deviceId, signature, data);
    }

    @Override
    protected Logger getLogger() {
        return LOGGER;
    }

    @Override
    protected ResultsBean getResultsBean() {
        // Handed to the base through getResultsBean, so the shared retry logic calls the SmSec
        // implementation.
        return smSecResultsBean;
    }
}
