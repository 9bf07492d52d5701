/*
 * Exposes three POST endpoints under a numeric device id segment: one authenticates a user, one
 * returns user information and one returns an auth user secret for the device. Each endpoint
 * passes the device id, the mdm-signature header and the raw body unchanged to the matching
 * UserBean method, so no request logic lives here. Every call goes through
 * SynchronousRetryHandler.processAndRetryInterfaceCall with the shared logger, the flag true and
 * an error message naming the operation and device id. The class-level interceptors wrap all three
 * methods.
 */
package com.dalvavio.mobilecontrol.server.clientapi.webinterface.user;

import com.dalvavio.mobilecontrol.server.clientapi.app.v3.user.UserBean;
import com.dalvavio.mobilecontrol.server.commons.exception.SynchronousRetryHandler;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugRequestAndResponseInterceptor;
import com.dalvavio.mobilecontrol.server.commons.interceptors.ObscureToLog;
import com.dalvavio.mobilecontrol.server.commons.servicestatus.httprequests.HttpRequestKeyPerformanceContributor;
import com.dalvavio.mobilecontrol.server.commons.servicestatus.httprequests.HttpRequestKeyPerformanceInterceptor;
import com.dalvavio.mobilecontrol.server.commons.servicestatus.httprequests.HttpRequestPerformanceEventType;

import java.io.Serializable;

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
 * Rest interface to retrieve user info information
 */
@RequestScoped
@Path("/")
@Named("WebInterfaceUserV3Interface")
@Interceptors({DebugMethodCallInterceptor.class,
        DebugRequestAndResponseInterceptor.class,
        HttpRequestKeyPerformanceInterceptor.class})
public class UserV3Interface implements Serializable {

    private static final Logger LOGGER = Logger.getLogger(UserV3Interface.class);
    private static final long serialVersionUID = -6374524784866470336L;

    // Receives all three endpoint calls, with the signature and body exactly as they arrived.
    @Inject
    private UserBean userBean;

    // The path regex only lets digits through as deviceId. Only this method's body carries
    // @ObscureToLog; the other two endpoints pass their bodies without that marker.
    @POST
    @Path("{deviceId: [0-9]*}/authUser")
    @Produces("application/vnd.dalvavio-v3+json")
    @HttpRequestKeyPerformanceContributor(eventType = HttpRequestPerformanceEventType.USER_CLIENT_API_V3)
    public Response authenticateUser(@PathParam("deviceId") final Long deviceId,
                                      @HeaderParam("mdm-signature") final String signature,
                                      @ObscureToLog final byte[] data) {
        // The bean call is deferred in a lambda so the handler runs it itself. The device id in
        // the message ties a failure to its device.
        return SynchronousRetryHandler.processAndRetryInterfaceCall(
                () -> userBean.authenticateUser(deviceId, signature, data),
                LOGGER, true,
                "could not handle authenticateUser request for device with id " + deviceId);
    }

    @POST
    @Path("{deviceId: [0-9]*}/userInformation")
    @Produces("application/vnd.dalvavio-v3+json")
    @HttpRequestKeyPerformanceContributor(eventType = HttpRequestPerformanceEventType.USER_CLIENT_API_V3)
    public Response getUserInformation(@PathParam("deviceId") final Long deviceId,
                                          @HeaderParam("mdm-signature") final String signature,
                                          final byte[] data) {
        // Same wrapping as authenticateUser, but it delegates to getUserInformation and uses that
        // operation's name in the failure message.
        return SynchronousRetryHandler.processAndRetryInterfaceCall(
                () ->  userBean.getUserInformation(deviceId, signature, data),
                LOGGER, true,
                "could not handle getUserInformation request for device with id " + deviceId);
    }

    @POST
    @Path("{deviceId: [0-9]*}/authUserSecret")
    @Produces("application/vnd.dalvavio-v3+json")
    @HttpRequestKeyPerformanceContributor(eventType = HttpRequestPerformanceEventType.USER_CLIENT_API_V3)
    public Response getAuthUserSecret(@PathParam("deviceId") final Long deviceId,
                                         @HeaderParam("mdm-signature") final String signature,
                                         final byte[] data) {
        // Same wrapping again, delegating to getAuthUserSecret.
        return SynchronousRetryHandler.processAndRetryInterfaceCall(
                () ->  userBean.getAuthUserSecret(deviceId, signature, data),
                LOGGER, true,
                "could not handle getAuthUserSecret request for device with id " + deviceId);
    }
}
