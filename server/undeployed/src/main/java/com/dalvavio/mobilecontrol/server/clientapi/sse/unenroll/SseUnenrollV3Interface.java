/*
 * Answers every version 3 unenroll request at {deviceId}/sse/unenroll with HTTP 403 and a warning
 * log, without reading the signature or body.
 */
package com.dalvavio.mobilecontrol.server.clientapi.sse.unenroll;

import com.dalvavio.mobilecontrol.server.clientapi.app.v3.sse.unenroll.SseUnenrollBean;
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

@Named(value = "SseUnenrollV3Interface")
@RequestScoped
@Path("/")
@Interceptors({DebugMethodCallInterceptor.class, DebugRequestAndResponseInterceptor.class})
public class SseUnenrollV3Interface extends UnenrollV3Interface {

    @Inject
    private Logger loggerSub;

    @Inject
    private SseUnenrollBean sseUnenrollBean;

    // Wires the injected logger and SseUnenrollBean into the UnenrollV3Interface fields as the
    // other endpoints do; the override below uses neither the bean nor any base logic.
    @PostConstruct
    public void init() {
        logger = loggerSub;
        unenrollBean = sseUnenrollBean;
    }

    /**
     * user initiated unenrolling is currently rejected.
     */
    @POST
    @Path("{deviceId: [0-9]*}/sse/unenroll")
    @Override
    @Produces("application/vnd.dalvavio-v3+json")
    public Response postUnenroll(@PathParam("deviceId") Long deviceId, @HeaderParam("mdm-signature") String signature, byte[] data) {
        // sse does currently not support user unenroll

        String errorMessage = "currently we do not support user initiated unenrolling dalvavio apps";
        // Logged through loggerSub directly. The response has no body, so the message stays in the
        // server log and the client sees only the status.
        loggerSub.warn(errorMessage);
        return Response.status(Response.Status.FORBIDDEN).build();
    }
}
