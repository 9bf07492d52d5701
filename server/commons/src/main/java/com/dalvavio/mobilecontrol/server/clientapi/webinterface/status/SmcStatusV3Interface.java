/*
 * Serves the SMC client's v3 status and server-information POSTs by passing them to the shared
 * StatusV3Interface logic. Each route takes the device id from the path, the mdm-signature header
 * and the raw body, and forwards all three unchanged. The base class gets its backend and logger
 * through the two overridden hooks, so it works with SmcBean and logs under this class. The ssw
 * and sse status interfaces reuse the same base with their own routes, event types and beans.
 */
package com.dalvavio.mobilecontrol.server.clientapi.webinterface.status;

import com.dalvavio.mobilecontrol.server.clientapi.backend.app.v3.smc.status.SmcBean;
import com.dalvavio.mobilecontrol.server.clientapi.backend.app.v3.status.StatusBean;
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
@Named("WebInterfaceStatusV3Interface")
@Interceptors({DebugMethodCallInterceptor.class, DebugRequestAndResponseInterceptor.class,
               HttpRequestKeyPerformanceInterceptor.class})
public class SmcStatusV3Interface extends StatusV3Interface {

    private static final Logger LOGGER = Logger.getLogger(SmcStatusV3Interface.class);

    @Inject
    private SmcBean smcBean;

    // Unlike the ssw and sse variants, this route has no client segment before /status. It is
    // tagged with the SMC_CLIENT_API_V3 event type.
    @Override
    @POST
    @Path("{deviceId: [0-9]*}/status")
    @Produces("application/vnd.dalvavio-v3+json")
    @HttpRequestKeyPerformanceContributor(eventType = HttpRequestPerformanceEventType.SMC_CLIENT_API_V3)
    public Response postStatus(@PathParam("deviceId") Long deviceId,
                               @HeaderParam("mdm-signature") String signature,
                               byte[] data) {
        return super.postStatus(deviceId, signature, data);
    }

    // Despite the get prefix, this handler is a POST and takes the same signature header and body
    // as the status route.
    @Override
    @POST
    @Path("{deviceId: [0-9]*}/serverinformation")
    @Produces("application/vnd.dalvavio-v3+json")
    @HttpRequestKeyPerformanceContributor(eventType = HttpRequestPerformanceEventType.SMC_CLIENT_API_V3)
    public Response getServerInformation(@PathParam("deviceId") Long deviceId,
                                         @HeaderParam("mdm-signature") String signature,
                                         byte[] data) {
        return super.getServerInformation(deviceId, signature, data);
    }

    @Override
    protected Logger getLogger() {
        return LOGGER;
    }

    @Override
    protected StatusBean getStatusBean() {
        // Returning SmcBean here means the inherited handlers work with SmcBean as their backend.
        return smcBean;
    }
}
