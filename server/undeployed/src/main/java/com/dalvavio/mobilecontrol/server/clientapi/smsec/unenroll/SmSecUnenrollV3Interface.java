/*
 * Maps a version 3 unenroll POST at {deviceId}/smsec/unenroll that always refuses the request. It
 * still wires the inherited logger and unenrollBean fields at construction, but postUnenroll
 * neither calls the superclass nor uses that bean.
 */
package com.dalvavio.mobilecontrol.server.clientapi.smsec.unenroll;

import com.dalvavio.mobilecontrol.server.clientapi.app.v3.smsec.unenroll.SmSecUnenrollBean;
import com.dalvavio.mobilecontrol.server.clientapi.unenroll.UnenrollV3Interface;
import com.dalvavio.mobilecontrol.server.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.interceptors.DebugRequestAndResponseInterceptor;

import javax.annotation.PostConstruct;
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
@Named("SMSecUnenrollV3Interface")
@Interceptors({ DebugMethodCallInterceptor.class, DebugRequestAndResponseInterceptor.class })
public class SmSecUnenrollV3Interface extends UnenrollV3Interface {

    @Inject
    private Logger loggerSub;
    
    @Inject
    private SmSecUnenrollBean smSecUnenrollBean;
    
    // Copies the injected logger and SmSecUnenrollBean into the inherited fields, as the sibling
    // results and status endpoints do.
    @PostConstruct
    public void init() {
        logger = loggerSub;
        unenrollBean = smSecUnenrollBean;
    }
    
    // The device id, signature and body are ignored, and every call gets 403 Forbidden.
    @POST
    @Path("{deviceId: [0-9]*}/smsec/unenroll")
    @Produces("application/vnd.dalvavio-v3+json")
    @Override
    public Response postUnenroll(@PathParam(value = "deviceId") Long deviceId, @HeaderParam("mdm-signature") String signature, byte[] data) {
        // The message only goes to the warning log; the 403 response is built without a body.
        String message = "currently we do not support user initiated unenrolling dalvavio apps";
        loggerSub.warn(message);
        return Response.status(Response.Status.FORBIDDEN).build();
    }
}
