/*
 * Exposes the results endpoint that the Chrome extension posts to, under a v3 media type, and
 * reuses the result handling inherited from ResultsV3Interface. The postResult override supplies
 * the route, media type and performance event type, then passes the call to the superclass.
 * getLogger and getResultsBean give the superclass this class's logger and the Chrome-extension
 * results bean.
 */
package com.dalvavio.mobilecontrol.server.clientapi.webinterface.chromeextension.results;

import com.dalvavio.mobilecontrol.server.clientapi.backend.app.v3.chromeextension.results.ChromeExtensionResultBean;
import com.dalvavio.mobilecontrol.server.clientapi.backend.app.v3.results.ResultsBean;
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
 * Request scoped, so the container makes a new instance for each HTTP request. The listed
 * interceptors wrap its business methods in the order given: debug method logging first and the
 * performance interceptor last.
 */
@RequestScoped
@Path("/")
@Named("ChromeExtensionResultsV3Interface")
@Interceptors({ DebugMethodCallInterceptor.class,
                DebugRequestAndResponseInterceptor.class,
                HttpRequestKeyPerformanceInterceptor.class
})
public class ChromeExtensionResultsV3Interface extends ResultsV3Interface {

    private static final Logger LOGGER = Logger.getLogger(ChromeExtensionResultsV3Interface.class);

    // getResultsBean returns this bean as the ResultsBean, which makes it the backend for results
    // posted to this route.
    @Inject
    private ChromeExtensionResultBean chromeExtensionResultBean;

    /**
     * Handles the result POSTed by the device.
     *
     * @response.representation.200.doc Response was sent successfully
     * @response.representation.200.mediaType application/vnd.dalvavio-v3+json
     */
    @POST
    @Path("{deviceId: [0-9]*}/chromeextension/results")
    @Produces({"application/vnd.dalvavio-v3+json"})
    @HttpRequestKeyPerformanceContributor(eventType = HttpRequestPerformanceEventType.CHROME_EXTENSION_CLIENT_API_V3)
    @Override
    public Response postResult(@PathParam( "deviceId" ) Long deviceId,
                               @HeaderParam("mdm-signature") String signatureHeader,
                               byte[] requestBody) {
        // The override exists for its annotations. It binds the digits-only deviceId path under
        // chromeextension/results and tags the call with the Chrome extension performance event.
        // The arguments go to the superclass unchanged.
        return super.postResult(deviceId, signatureHeader, requestBody);
    }

    @Override
    protected Logger getLogger() {
        return LOGGER;
    }

    @Override
    protected ResultsBean getResultsBean() {
        return chromeExtensionResultBean;
    }
}
