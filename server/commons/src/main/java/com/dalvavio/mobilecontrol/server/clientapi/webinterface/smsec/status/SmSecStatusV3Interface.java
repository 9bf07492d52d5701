/*
 * Handles POST status reports from the smsec client for one numeric device by reusing the
 * inherited StatusV3Interface flow. The endpoint only passes the path ID, the mdm-signature header
 * and the raw body to the base postStatus. The two overrides give the base class this class's
 * logger and the injected SmSecBean as its status backend.
 */
package com.dalvavio.mobilecontrol.server.clientapi.webinterface.smsec.status;

import com.dalvavio.mobilecontrol.server.clientapi.backend.app.v3.smsec.status.SmSecBean;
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

@RequestScoped
@Path("/")
@Named("WebInterfaceSMSecStatusV3Interface")
@Interceptors({
    // Interceptors run in the listed order, so the two debug interceptors wrap the performance
    // interceptor around each call.
    DebugMethodCallInterceptor.class,
    DebugRequestAndResponseInterceptor.class,
    HttpRequestKeyPerformanceInterceptor.class
})
public class SmSecStatusV3Interface extends StatusV3Interface{
    private static final Logger LOGGER = Logger.getLogger(SmSecStatusV3Interface.class);
    
    @Inject
    private SmSecBean smsecBean;
 
    // Only digit-only IDs match, so /42/smsec/status binds deviceId 42 while /abc/smsec/status is
    // not routed here; timings are tagged with the INTERCEPTX_CLIENT_API_V3 event type.
    @POST
    @Path("{deviceId: [0-9]*}/smsec/status")
    @Override
    @Produces("application/vnd.dalvavio-v3+json")
    @HttpRequestKeyPerformanceContributor(eventType=HttpRequestPerformanceEventType.INTERCEPTX_CLIENT_API_V3)
    public Response postStatus(@PathParam("deviceId") Long deviceId, @HeaderParam("mdm-signature") String signature, byte[] data) {
        return super.postStatus(deviceId, signature, data);
    }

    @Override
    protected Logger getLogger() {
        return LOGGER;
    }

    // The endpoint itself holds no logic, so changing this return value changes which backend
    // handles smsec status data.
    @Override
    protected StatusBean getStatusBean() {
        return smsecBean;
    }
}
