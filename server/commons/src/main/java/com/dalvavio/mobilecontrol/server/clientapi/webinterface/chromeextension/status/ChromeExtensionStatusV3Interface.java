/*
 * Exposes the status-report endpoint for the Chrome extension under a v3 media type, built on the
 * handling inherited from StatusV3Interface. The postStatus override declares the route and the
 * performance event type, then delegates to the superclass. getLogger and getStatusBean supply
 * this class's logger and the Chrome-extension status bean in place of the base class's.
 */
package com.dalvavio.mobilecontrol.server.clientapi.webinterface.chromeextension.status;

import com.dalvavio.mobilecontrol.server.clientapi.backend.app.v3.chromeextension.status.ChromeExtensionBean;
import com.dalvavio.mobilecontrol.server.clientapi.backend.app.v3.status.StatusBean;
import com.dalvavio.mobilecontrol.server.clientapi.webinterface.status.StatusV3Interface;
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
 * A new instance is created for each request. The three interceptors run in the listed order
 * around each business method, so the performance interceptor is the innermost wrapper around
 * postStatus.
 */
@RequestScoped
@Path("/")
@Named("ChromeExtensionStatusV3Interface")
@Interceptors({ DebugMethodCallInterceptor.class,
                DebugRequestAndResponseInterceptor.class,
                HttpRequestKeyPerformanceInterceptor.class
})
public class ChromeExtensionStatusV3Interface extends StatusV3Interface {

    private static final Logger LOGGER = Logger.getLogger(ChromeExtensionStatusV3Interface.class);

    // getStatusBean returns this bean, so status reports from the extension are handled by the
    // Chrome-extension backend rather than a generic one.
    @Inject
    private ChromeExtensionBean chromeExtensionBean;

    /**
     * Handles the statusreport POSTed by the chrome extension.
     *
     * @response.representation.200.doc Response was sent successfully
     * @response.representation.200.mediaType application/vnd.dalvavio-v3+json
     */
    @POST
    @Path("{deviceId: [0-9]*}/chromeextension/status")
    @Produces({"application/vnd.dalvavio-v3+json"})
    @HttpRequestKeyPerformanceContributor(eventType = HttpRequestPerformanceEventType.CHROME_EXTENSION_CLIENT_API_V3)
    @Override
    public Response postStatus(@PathParam( "deviceId" ) Long deviceId,
                               @HeaderParam("mdm-signature") String signatureHeader,
                               byte[] requestBody) {
        // Only the annotations differ from the inherited method. The path regex accepts digits
        // only, so a non-numeric device segment does not match this route. The call itself is
        // forwarded with the same device id, signature header and raw body.
        return super.postStatus(deviceId, signatureHeader, requestBody);
    }

    @Override
    protected Logger getLogger() {
        return LOGGER;
    }

    @Override
    protected StatusBean getStatusBean() {
        return chromeExtensionBean;
    }
}
