/*
 * Request-scoped JAX-RS endpoints let a device post its status or ask for server information under
 * a numeric device id, each passing the id, the "mdm-signature" header and the raw request body to
 * StatusBean. The class-level interceptors add debug logging of calls, requests and responses,
 * plus performance tracking, to both methods. Each method also tags its request as
 * SMC_CLIENT_API_V2 for that tracking. Neither method reads the body or checks the signature
 * itself; that work is left to the bean.
 */
package com.dalvavio.mobilecontrol.server.clientapi.webinterface.status;

import com.dalvavio.mobilecontrol.server.clientapi.backend.app.v2.status.StatusBean;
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

/**
 * Rest interface for devices to use when they want to communicate their
 * status to the management center.
 */
@RequestScoped
@Path("/")
@Named("WebInterfaceStatusInterface")
@Interceptors({DebugMethodCallInterceptor.class, DebugRequestAndResponseInterceptor.class,
               HttpRequestKeyPerformanceInterceptor.class})
public class StatusInterface {

    // Shared by both endpoints and handed to SynchronousRetryHandler, so failures it reports
    // appear under this class.
    private static final Logger LOGGER = Logger.getLogger(StatusInterface.class);

    @Inject
    private StatusBean statusBean;

    // The body is taken as raw bytes rather than parsed, so the signed document reaches the bean
    // exactly as sent.
    @POST
    @Path("{deviceId: [0-9]*}/status")
    @Produces("application/vnd.dalvavio-v2+json")
    @HttpRequestKeyPerformanceContributor(eventType = HttpRequestPerformanceEventType.SMC_CLIENT_API_V2)
    public Response postStatus(@PathParam("deviceId") Long deviceId,
                               @HeaderParam("mdm-signature") String signature,
                               byte[] data) {

        // The bean call is wrapped in a lambda so the retry handler, not this method, decides when
        // it runs and whether it runs again; the message carries the device id so a failure can be
        // traced to it.
        return SynchronousRetryHandler.processAndRetryInterfaceCall(
                        () -> statusBean.handlePostStatusRequest(deviceId, signature, data),
                        LOGGER,
                        true,
                        "could not handle post status for device with id " + deviceId);
    }

    // Although named like a getter, this is mapped to POST and takes the same signed inputs as
    // postStatus, since the device must still prove its identity.
    @POST
    @Path("{deviceId: [0-9]*}/serverinformation")
    @Produces("application/vnd.dalvavio-v2+json")
    @HttpRequestKeyPerformanceContributor(eventType = HttpRequestPerformanceEventType.SMC_CLIENT_API_V2)
    public Response getServerInformation(@PathParam("deviceId") Long deviceId,
                                         @HeaderParam("mdm-signature") String signature,
                                         byte[] data) {

        // Uses the same retry handling as postStatus, differing only in the bean method and the
        // failure message.
        return SynchronousRetryHandler.processAndRetryInterfaceCall(
                        () -> statusBean.handlePostServerInformationRequest(deviceId, signature, data),
                        LOGGER,
                        true,
                        "could not handle post request on serverinformation resource for device with id " + deviceId);
    }
}
