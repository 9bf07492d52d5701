/*
 * Shared handling for version 3 status requests: a subclass supplies the logger and StatusBean,
 * and each method passes the device id, signature header value and raw body to that bean. Both
 * methods run the same loop. A bean result is returned as is. A ClientApiOperationException
 * returns the response it carries. Any other exception becomes HTTP 500 unless it is an
 * optimistic-lock conflict still within the retry limit. Nothing here assigns the two fields, so a
 * subclass must set both before either method runs.
 */
package com.dalvavio.mobilecontrol.server.clientapi.status;

import com.dalvavio.mobilecontrol.server.clientapi.ClientApiOperationException;
import com.dalvavio.mobilecontrol.server.clientapi.OptimisticLockExceptionUtilties;
import com.dalvavio.mobilecontrol.server.clientapi.app.v3.status.StatusBean;

import javax.ws.rs.core.Response;

import org.jboss.logging.Logger;

public abstract class StatusV3Interface {

    /**
     * Assigned by subclasses; this class declares no injection point for it or for statusBean.
     */
    protected Logger logger;

    protected StatusBean statusBean;

    /**
     * posts status update.
     */
    public Response postStatus(Long deviceId, String signature, byte[] data) {
        Response response = null;

        int tryCount = 0;
        boolean tryFinal = false;
        // Each pass is one attempt, and retries follow at once with no pause. tryCount counts the
        // first attempt too. With MAX_OPTIMISTIC_LOCK_RETRIES at 3, a conflict on attempts 1 to 3
        // retries, and a conflict on attempt 4 gives 500, so there is at most one attempt more
        // than the constant.
        while (!tryFinal) {

            tryCount++;

            try {

                response = statusBean.handlePostStatusRequest(deviceId, signature, data);
                tryFinal = true;
            } catch (ClientApiOperationException ex) {
                // This catch precedes the generic one, so the bean's deliberate failure responses
                // end the loop without a retry check or error log.
                logger.debug("received client api operation exception from status bean", ex);
                response = ex.getResponse();
                tryFinal = true;
            } catch (Exception ex) {
                if (OptimisticLockExceptionUtilties.isOptimisticLockException(ex) && (tryCount <= OptimisticLockExceptionUtilties.MAX_OPTIMISTIC_LOCK_RETRIES)) {
                    // retry the request
                } else {
                    logger.error("could not handle post status for device with id " + deviceId, ex);
                    response = Response.serverError().build();
                    tryFinal = true;
                }
            }
        }

        return response;
    }

    /**
     * handles a server information request.
     */
    public Response getServerInformation(Long deviceId, String signature, byte[] data) {
        Response response = null;

        int tryCount = 0;
        boolean tryFinal = false;
        // Same loop as postStatus; only the bean method and the log text differ.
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
