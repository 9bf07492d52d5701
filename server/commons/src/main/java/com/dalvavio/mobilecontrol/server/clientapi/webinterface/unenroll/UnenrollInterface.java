package com.dalvavio.mobilecontrol.server.clientapi.webinterface.unenroll;

import com.dalvavio.mobilecontrol.server.clientapi.backend.app.v2.unenroll.UnenrollBean;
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
 * Interface class to build the RESTful webinterface for unenrolling devices from
 * Dalvavio Mobile Control
 * <p>
 * This class uses the EJB UnenrollBean and provides the device id, signature
 * and request data to that bean class. The information was
 * sent in a POST request to "/{deviceId}/unenroll". The return value of
 * UnenrollBean will then generate a new response that will be converted
 * to JSON automatically.
 */
@RequestScoped
@Path("/")
@Named("WebInterfaceUnenrollInterface")
@Interceptors({ DebugMethodCallInterceptor.class, DebugRequestAndResponseInterceptor.class, HttpRequestKeyPerformanceInterceptor.class })
public class UnenrollInterface {
    // Passed to the retry handler, so its log lines and the failure message are attributed to this
    // endpoint.
    private static final Logger LOGGER = Logger.getLogger(UnenrollInterface.class);

    // This is the v2 UnenrollBean, not the v3 bean that UnenrollV3Interface subclasses supply.
    @Inject
    private UnenrollBean unenrollBean;

    /**
     * This method will be called when an unenroll request was posted to "POST {deviceId}/unenroll".
     *
     * @param deviceId  The id of the device that should be unenrolled.
     * @param signature The request signature to verify the POST data with.
     * @param data      The serialized data of the POST request.
     * @return Response The response of the handled request.
     */
    @POST
    @Path("{deviceId: [0-9]*}/unenroll")
    @Produces("application/vnd.dalvavio-v2+json")
    @HttpRequestKeyPerformanceContributor(eventType = HttpRequestPerformanceEventType.SMC_CLIENT_API_V2)
    public Response postUnenroll(@PathParam("deviceId") Long deviceId, @HeaderParam("mdm-signature") String signature, byte data[]) {
        // The bean call is wrapped in a supplier so the retry handler can run it more than once.
        // The device id is appended to the failure text, e.g. "could not handle unenroll for
        // device with id 42". Same path template as the v3 variant, but it produces the v2 media
        // type and reports the v2 performance event.
        return SynchronousRetryHandler.processAndRetryInterfaceCall(
                () -> unenrollBean.handleUnenroll(deviceId, signature, data),
                LOGGER,
                true,
                "could not handle unenroll for device with id " + deviceId
        );
    }
}
