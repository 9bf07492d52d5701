/*
 * Accepts POSTed device result payloads for the v2 client API and hands them to the v2
 * ResultsBean, together with the path's device id and the mdm-signature header. The call runs
 * inside SynchronousRetryHandler, which builds the Response. The debug interceptors and the
 * key-performance interceptor wrap the method, and the latter is tagged with the SMC client API v3
 * event type even though the media type here is v2.
 */
package com.dalvavio.mobilecontrol.server.clientapi.webinterface.results;

import com.dalvavio.mobilecontrol.server.clientapi.backend.app.v2.results.ResultsBean;
import com.dalvavio.mobilecontrol.server.commons.exception.SynchronousRetryHandler;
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
@Named("WebInterfaceResultsInterface")
@Interceptors({DebugMethodCallInterceptor.class,DebugRequestAndResponseInterceptor.class, HttpRequestKeyPerformanceInterceptor.class})
public class ResultsInterface {

    private static final Logger LOGGER = Logger.getLogger(ResultsInterface.class);

    @Inject
    private ResultsBean resultsBean;

    @POST
    @Path("{deviceId: [0-9]*}/results")
    @Produces("application/vnd.dalvavio-v2+json")
    @HttpRequestKeyPerformanceContributor(eventType = HttpRequestPerformanceEventType.SMC_CLIENT_API_V3)
    public Response postResult(@PathParam("deviceId") Long deviceId,
                               @HeaderParam("mdm-signature") String signature,
                               byte[] data) {

        // The lambda defers handleResults, so the retry handler decides when and how often to
        // invoke it. The third argument is true here and on the v3 results path, while every SCEP
        // call passes false. The message text carries the device id for the handler's use.
        return SynchronousRetryHandler.processAndRetryInterfaceCall( () ->
                resultsBean.handleResults(deviceId, signature, data),
                LOGGER,
                true,
                "could not handle post results for device with id " + deviceId);
    }
}
