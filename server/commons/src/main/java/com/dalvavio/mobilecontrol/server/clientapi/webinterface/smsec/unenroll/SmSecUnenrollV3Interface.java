/*
 * Handles POST unenroll requests from the smsec client by delegating to the generic
 * UnenrollV3Interface logic. The route adds the smsec/unenroll suffix to a numeric device ID. The
 * overrides supply this class's logger and the injected SmSecUnenrollBean, so the shared base code
 * works with smsec-specific collaborators. A fresh instance serves each HTTP request.
 */
package com.dalvavio.mobilecontrol.server.clientapi.webinterface.smsec.unenroll;

import com.dalvavio.mobilecontrol.server.clientapi.backend.app.v3.smsec.unenroll.SmSecUnenrollBean;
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
 * Sm Sec application unenroll web interface. 
 */
@RequestScoped
@Path("/")
@Named("WebInterfaceSMSecUnenrollV3Interface")
@Interceptors({
    // Listed interceptors run in order around each call, which leaves the performance interceptor
    // innermost.
    DebugMethodCallInterceptor.class,
    DebugRequestAndResponseInterceptor.class,
    HttpRequestKeyPerformanceInterceptor.class 
})
public class SmSecUnenrollV3Interface extends UnenrollV3Interface {
    private static final Logger LOGGER = Logger.getLogger(SmSecUnenrollV3Interface.class);
    
    // Injected by CDI and exposed only through getUnenrollBean below.
    @Inject
    private SmSecUnenrollBean smSecUnenrollBean;
    
    /**
     * Process request from Dalvavio Mobile Security app to unenroll.
     */
    @POST
    @Path("{deviceId: [0-9]*}/smsec/unenroll")
    @Override
    @Produces("application/vnd.dalvavio-v3+json")
    @HttpRequestKeyPerformanceContributor(eventType=HttpRequestPerformanceEventType.INTERCEPTX_CLIENT_API_V3)
    public Response postUnenroll(@PathParam("deviceId") Long deviceId, @HeaderParam("mdm-signature") String signature, byte[] data) {
        // Passes deviceId, the mdm-signature header value and the request body unchanged to the
        // inherited handler; the path pattern admits only digits, so /7/smsec/unenroll arrives
        // here with deviceId 7.
        return super.postUnenroll(deviceId, signature, data);
    }

    @Override
    protected Logger getLogger() {
        return LOGGER;
    }

    // This override is the point that ties the shared unenroll flow to SmSecUnenrollBean.
    @Override
    protected UnenrollBean getUnenrollBean() {
        return smSecUnenrollBean;
    }
}
