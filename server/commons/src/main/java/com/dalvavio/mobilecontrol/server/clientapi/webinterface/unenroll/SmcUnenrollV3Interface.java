package com.dalvavio.mobilecontrol.server.clientapi.webinterface.unenroll;

import com.dalvavio.mobilecontrol.server.clientapi.backend.app.v3.smc.unenroll.SmcUnenrollBean;
import com.dalvavio.mobilecontrol.server.clientapi.backend.app.v3.unenroll.UnenrollBean;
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
 * Interface for unenrolling devices from
 * Dalvavio Mobile Control
 * <p>
 * This class uses the EJB UnenrollBean to
 * unenroll a device. The information was sent in a POST request to "/{deviceId}/unenroll".
 * The generated response will be converted to JSON automatically.
 */
@RequestScoped
@Path("/")
@Named("WebInterfaceUnenrollV3Interface")
@Interceptors({ DebugMethodCallInterceptor.class, DebugRequestAndResponseInterceptor.class, HttpRequestKeyPerformanceInterceptor.class })
public class SmcUnenrollV3Interface extends UnenrollV3Interface {
    // Handed to the retry call of the base class through getLogger, so failures of this endpoint
    // are logged under this class rather than the base.
    private static final Logger LOGGER = Logger.getLogger(SmcUnenrollV3Interface.class);

    // Returned from getUnenrollBean as the v3 UnenrollBean, so it has to be a subtype of it, and
    // every unenroll posted here runs this bean's logic.
    @Inject
    private SmcUnenrollBean smcUnenrollBean;

    /**
     * This method will be called when an unenroll request was posted to "POST {deviceId}/unenroll".
     * <p>
     * It entirely delegates to postUnenroll in UnenrollV3Interface and handles the result with
     * our Synchronous Retry Handler.
     *
     * @param deviceId  The id of the device that should be unenrolled.
     * @param signature The request signature to verify the POST data with.
     * @param data      The serialized data of the POST request.
     * @return Response The response of the handled request.
     */
    @Override
    @POST
    @Path("{deviceId: [0-9]*}/unenroll")
    @Produces("application/vnd.dalvavio-v3+json")
    @HttpRequestKeyPerformanceContributor(eventType = HttpRequestPerformanceEventType.SMC_CLIENT_API_V3)
    public Response postUnenroll(@PathParam("deviceId") Long deviceId, @HeaderParam("mdm-signature") String signature, byte data[]) {
        // Overridden only to attach the route, the v3 media type and the performance event. The
        // base method carries no JAX-RS annotations, so without this override no endpoint is
        // bound. The path pattern admits digits only, so non-numeric ids never reach this method.
        return super.postUnenroll(deviceId, signature, data);
    }


    /**
     * Returns the unenroll logger
     *
     * @return Logger The unenroll logger
     */
    @Override
    protected Logger getLogger() {
        return LOGGER;
    }


    /**
     * Provides the Unenroll part of the webinterface with the correct unenroll logic.
     *
     * @return UnenrollBean The unenroll logic of this part of the webinterface
     */
    @Override
    protected UnenrollBean getUnenrollBean() {
        // Called by the base class on every attempt, so the injected bean is what each retry uses.
        return smcUnenrollBean;
    }
}
