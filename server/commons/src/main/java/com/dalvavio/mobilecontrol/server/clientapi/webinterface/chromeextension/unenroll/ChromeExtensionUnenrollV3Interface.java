/*
 * Exposes the endpoint through which the Chrome extension unenrolls its own device, under a v3
 * media type. The actual handling is inherited from UnenrollV3Interface. The postUnenroll override
 * adds the Chrome-extension route and performance event, then calls the superclass. getLogger and
 * getUnenrollBean give the superclass this class's logger and the Chrome-extension unenroll bean.
 */
package com.dalvavio.mobilecontrol.server.clientapi.webinterface.chromeextension.unenroll;

import com.dalvavio.mobilecontrol.server.clientapi.backend.app.v3.chromeextension.unenroll.ChromeExtensionUnenrollBean;
import com.dalvavio.mobilecontrol.server.clientapi.backend.app.v3.unenroll.UnenrollBean;
import com.dalvavio.mobilecontrol.server.clientapi.webinterface.unenroll.UnenrollV3Interface;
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
 * Request scoped, with one instance per HTTP request. The debug-call, debug request/response and
 * performance interceptors wrap its methods in that order.
 */
@RequestScoped
@Path("/")
@Named("ChromeExtensionUnenrollV3Interface")
@Interceptors({ DebugMethodCallInterceptor.class,
                DebugRequestAndResponseInterceptor.class,
                HttpRequestKeyPerformanceInterceptor.class })
public class ChromeExtensionUnenrollV3Interface extends UnenrollV3Interface {

    private static final Logger LOGGER = Logger.getLogger(ChromeExtensionUnenrollV3Interface.class);

    // getUnenrollBean returns this field, so unenroll requests on this route go to the
    // Chrome-extension unenroll backend.
    @Inject
    private ChromeExtensionUnenrollBean service;

    /**
     * Handles POSTed unenroll events
     * to allow client initiated unenroll
     *
     * @response.representation.200.doc Response was sent successfully
     * @response.representation.200.mediaType application/vnd.dalvavio-v3+json
     */

    @POST
    @Path("{deviceId: [0-9]*}/chromeextension/unenroll")
    @Produces({"application/vnd.dalvavio-v3+json"})
    @HttpRequestKeyPerformanceContributor(eventType = HttpRequestPerformanceEventType.CHROME_EXTENSION_CLIENT_API_V3)
    @Override
    public Response postUnenroll(@PathParam( "deviceId") Long deviceId,
                                 @HeaderParam("mdm-signature") String signatureHeader,
                                 byte[] requestBody) {
        // The body only delegates. The annotations are the reason for the override: they map the
        // digits-only deviceId under chromeextension/unenroll and mark the request with the Chrome
        // extension performance event type.
        return super.postUnenroll(deviceId, signatureHeader, requestBody);
    }

    @Override
    protected Logger getLogger() {
        return LOGGER;
    }

    @Override
    protected UnenrollBean getUnenrollBean() {
        return service;
    }
}
