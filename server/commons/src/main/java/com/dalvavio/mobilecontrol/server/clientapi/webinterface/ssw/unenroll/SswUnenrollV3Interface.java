package com.dalvavio.mobilecontrol.server.clientapi.webinterface.ssw.unenroll;

import com.dalvavio.mobilecontrol.server.clientapi.backend.app.v3.ssw.unenroll.SswUnenrollBean;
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
 * Rest interface for ssw unenroll operations.
 */
@RequestScoped
@Path("/")
@Named("WebInterfaceSswUnenrollV3Interface")
@Interceptors({DebugMethodCallInterceptor.class, DebugRequestAndResponseInterceptor.class,
               HttpRequestKeyPerformanceInterceptor.class})
public class SswUnenrollV3Interface extends UnenrollV3Interface {

    private static final Logger LOGGER = Logger.getLogger(SswUnenrollV3Interface.class);

    @Inject
    private SswUnenrollBean sswUnenrollBean;

    /**
     * Post an unenroll request from an ssw client.
     * User initiated unenrolling is not supported, so this is always forbidden.
     * @param deviceId deviceId of a device
     * @param signature signature to verify if requester of this webservice is really this deviceId
     * @param data the data to validate with signature
     * @return FORBIDDEN
     */
    @Override
    @POST
    @Path("{deviceId: [0-9]*}/ssw/unenroll")
    @Produces("application/vnd.dalvavio-v3+json")
    @HttpRequestKeyPerformanceContributor(eventType = HttpRequestPerformanceEventType.SSW_CLIENT_API_V3)
    public Response postUnenroll(@PathParam("deviceId") Long deviceId,
                                 @HeaderParam("mdm-signature") String signature,
                                 byte[] data) {
        String message = "currently we do not support user initiated unenrolling dalvavio apps";
        LOGGER.warn(message);
        return Response.status(Response.Status.FORBIDDEN).build();
    }

    @Override
    protected Logger getLogger() {
        return LOGGER;
    }

    @Override
    protected UnenrollBean getUnenrollBean() {
        return sswUnenrollBean;
    }
}
