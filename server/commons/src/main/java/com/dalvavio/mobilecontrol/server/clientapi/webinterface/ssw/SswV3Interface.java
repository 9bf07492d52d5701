package com.dalvavio.mobilecontrol.server.clientapi.webinterface.ssw;

import com.dalvavio.mobilecontrol.server.clientapi.backend.app.v3.ssw.status.SswBean;
import com.dalvavio.mobilecontrol.server.commons.exception.SynchronousRetryHandler;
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
 * Dalvavio secure workspace rest client api endpoint.
 * Client calls with a trailing /ssw/sgnKeyring request the sgn keyring
 * of the device.
 */
@RequestScoped
@Path("/")
@Named("WebInterfaceSGNV3Interface")
@Interceptors(HttpRequestKeyPerformanceInterceptor.class)
public class SswV3Interface {

    private static final Logger LOGGER = Logger.getLogger(SswV3Interface.class);

    @Inject
    private SswBean sswBean;

    /**
     * Handles a request for the sgn keyring of a device.
     *
     * @param deviceId  the devices id
     * @param signature the signature header
     * @param data      the signed json document
     * @return the sgn keyring
     */
    @POST
    @Path("{deviceId: [0-9]*}/ssw/sgnKeyring")
    @Produces("application/vnd.dalvavio-v3+json")
    @HttpRequestKeyPerformanceContributor(eventType = HttpRequestPerformanceEventType.SSW_CLIENT_API_V3)
    public Response handleGetSGNKeyringRequest(@PathParam("deviceId") Long deviceId,
                                               @HeaderParam("mdm-signature") String signature,
                                               byte[] data) {
        LOGGER.debug("handleGetSGNKeyringRequest()");

        return SynchronousRetryHandler.processAndRetryInterfaceCall(
                () -> sswBean.handleGetSGNKeyringRequest(deviceId, signature, data),
                LOGGER,
                true,
                "could not handle get sgn keyring request for device with id " + deviceId);
    }
}
