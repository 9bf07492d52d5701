/*
 * Answers every version 3 unenroll request at {deviceId}/ssw/unenroll with HTTP 403 and a warning
 * log, without reading the signature or body.
 */
package com.dalvavio.mobilecontrol.server.clientapi.ssw.unenroll;

import com.dalvavio.mobilecontrol.server.clientapi.app.v3.ssw.unenroll.SswUnenrollBean;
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

@Named(value = "SswUnenrollV3Interface")
@RequestScoped
@Path("/")
@Interceptors({DebugMethodCallInterceptor.class, DebugRequestAndResponseInterceptor.class})
public class SswUnenrollV3Interface extends UnenrollV3Interface {

    @Inject
    private Logger loggerSub;

    @Inject
    private SswUnenrollBean sswUnenrollBean;

    // Wires the injected logger and SswUnenrollBean into the UnenrollV3Interface fields as the
    // other endpoints do; postUnenroll below uses neither.
    @PostConstruct
    public void init() {
        logger = loggerSub;
        unenrollBean = sswUnenrollBean;
    }

    /**
     * user initiated unenrolling is currently rejected.
     */
    @POST
    @Path("{deviceId: [0-9]*}/ssw/unenroll")
    @Override
    @Produces("application/vnd.dalvavio-v3+json")
    public Response postUnenroll(@PathParam("deviceId") Long deviceId, @HeaderParam("mdm-signature") String signature, byte[] data) {
        // The message goes only to the server log. The 403 response has no body, so the client
        // learns only the status.
        String errorMessage = "currently we do not support user initiated unenrolling dalvavio apps";
        loggerSub.warn(errorMessage);
        return Response.status(Response.Status.FORBIDDEN).build();
    }
}
