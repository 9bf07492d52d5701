package com.dalvavio.mobilecontrol.server.clientapi.webinterface.ssw.results;

import com.dalvavio.mobilecontrol.server.clientapi.backend.app.v3.results.ResultsBean;
import com.dalvavio.mobilecontrol.server.clientapi.backend.app.v3.ssw.results.SswResultsBean;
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

/**
 * Dalvavio secure workspace rest client api endpoint for handling all the
 * results stuff.
 */
@RequestScoped
@Path("/")
@Named("WebInterfaceSswResultsV3Interface")
@Interceptors({DebugMethodCallInterceptor.class, DebugRequestAndResponseInterceptor.class,
               HttpRequestKeyPerformanceInterceptor.class})
public class SswResultsV3Interface extends ResultsV3Interface {

    private static final Logger LOGGER = Logger.getLogger(SswResultsV3Interface.class);

    @Inject
    private SswResultsBean sswResultsBean;

    /**
     * Handles all rest post requests with a trailing /ssw/results which means
     * this call actually comes from an ssw client and not an smc client.
     *
     * @param deviceId  the device id
     * @param signature the signature header
     * @param data      the signed json document
     * @return a response
     */
    @Override
    @POST
    @Path("{deviceId: [0-9]*}/ssw/results")
    @Produces("application/vnd.dalvavio-v3+json")
    @HttpRequestKeyPerformanceContributor(eventType = HttpRequestPerformanceEventType.SSW_CLIENT_API_V3)
    public Response postResult(@PathParam("deviceId") Long deviceId,
                               @HeaderParam("mdm-signature") String signature,
                               byte[] data) {
        return super.postResult(deviceId, signature, data);
    }

    @Override
    protected Logger getLogger() {
        return LOGGER;
    }

    @Override
    protected ResultsBean getResultsBean() {
        return sswResultsBean;
    }
}
