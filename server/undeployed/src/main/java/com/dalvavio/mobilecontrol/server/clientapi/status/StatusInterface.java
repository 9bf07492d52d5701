/*
 * Version 2 status resource that sends status updates and server information requests for a device
 * to the v2 StatusBean. It writes out inline the retry loop the v3 classes share through
 * StatusV3Interface. Each method loops until the bean answers, a ClientApiOperationException
 * supplies its own response, or a failure that cannot be retried yields HTTP 500. Its paths match
 * SmcStatusV3Interface, and it is told apart only by producing vnd.dalvavio-v2+json.
 */
package com.dalvavio.mobilecontrol.server.clientapi.status;

import com.dalvavio.mobilecontrol.server.clientapi.ClientApiOperationException;
import com.dalvavio.mobilecontrol.server.clientapi.OptimisticLockExceptionUtilties;
import com.dalvavio.mobilecontrol.server.clientapi.app.v2.status.StatusBean;
import com.dalvavio.mobilecontrol.server.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.interceptors.DebugRequestAndResponseInterceptor;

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

@Named(value = "StatusInterface")
@RequestScoped
@Path("/")
@Interceptors({DebugMethodCallInterceptor.class, DebugRequestAndResponseInterceptor.class})
public class StatusInterface {

    // Injected directly here, so no @PostConstruct wiring is needed, unlike the v3 subclasses.
    @Inject
    private Logger logger;

    @Inject
    private StatusBean statusBean;

    /**
     * posts status update.
     */
    @POST
    @Path("{deviceId: [0-9]*}/status")
    @Produces("application/vnd.dalvavio-v2+json")
    public Response postStatus(@PathParam("deviceId") Long deviceId, @HeaderParam("mdm-signature") String signature, byte[] data) {
        // Stays null only until the loop ends; every path that ends the loop assigns it.
        Response response = null;

        int tryCount = 0;
        boolean tryFinal = false;
        // tryCount counts the first attempt. With MAX_OPTIMISTIC_LOCK_RETRIES at 2, lock conflicts
        // on attempts 1 and 2 retry at once, and a conflict on attempt 3 ends with 500.
        while (!tryFinal) {

            tryCount++;

            try {
                response = statusBean.handlePostStatusRequest(deviceId, signature, data);
                tryFinal = true;
            } catch (ClientApiOperationException ex) {
                // Caught before the generic handler, so the bean's own error response goes back
                // unchanged with no retry or error log.
                logger.debug("received client api operation exception from status bean", ex);
                response = ex.getResponse();
                tryFinal = true;
            } catch (Exception ex) {
                // A lock conflict inside the limit falls through with tryFinal still false, so the
                // loop calls the bean again.
                if (OptimisticLockExceptionUtilties.isOptimisticLockException(ex) && (tryCount <= OptimisticLockExceptionUtilties.MAX_OPTIMISTIC_LOCK_RETRIES)) {
                    // retry the request
                } else {
                    // Other failures, or conflicts past the limit, are logged with the device id;
                    // the client gets a bare 500 and the cause stays server-side.
                    logger.error("could not handle post status for device with id " + deviceId, ex);
                    response = Response.serverError().build();
                    tryFinal = true;
                }
            }
        }

        return response;
    }

    // Handled over POST with the signed raw body, like postStatus. Only the bean method called and
    // the log text differ.
    @POST
    @Path("{deviceId: [0-9]*}/serverinformation")
    @Produces("application/vnd.dalvavio-v2+json")
    public Response getServerInformation(@PathParam("deviceId") Long deviceId, @HeaderParam("mdm-signature") String signature, byte[] data) {
        Response response = null;

        int tryCount = 0;
        boolean tryFinal = false;
        while (!tryFinal) {

            tryCount++;

            try {
                response = statusBean.handlePostServerInformationRequest(deviceId, signature, data);
                tryFinal = true;
            } catch (ClientApiOperationException ex) {
                logger.debug("received client api operation exeption from status bean", ex);
                response = ex.getResponse();
                tryFinal = true;
            } catch (Exception ex) {
                // Same retry rule as postStatus: a lock conflict loops again while tryCount is at
                // most MAX_OPTIMISTIC_LOCK_RETRIES, and anything else ends with 500.
                if (OptimisticLockExceptionUtilties.isOptimisticLockException(ex) && (tryCount <= OptimisticLockExceptionUtilties.MAX_OPTIMISTIC_LOCK_RETRIES)) {
                    // retry the request
                } else {
                    logger.error("could not handle post request on serverinformation resource for device with id " + deviceId, ex);
                    response = Response.serverError().build();
                    tryFinal = true;
                }
            }
        }

        return response;
    }

}
