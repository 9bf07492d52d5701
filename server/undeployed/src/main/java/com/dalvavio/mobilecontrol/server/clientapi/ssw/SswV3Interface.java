/*
 * Standalone resource, not built on StatusV3Interface, that serves {deviceId}/ssw/sgnKeyring. It
 * passes the device id, signature header and raw body to SswBean inside the same optimistic-lock
 * retry loop the status endpoints use. Unlike its neighbours it declares no debug interceptors, so
 * only this debug line records the call.
 */
package com.dalvavio.mobilecontrol.server.clientapi.ssw;

import com.dalvavio.mobilecontrol.server.clientapi.ClientApiOperationException;
import com.dalvavio.mobilecontrol.server.clientapi.OptimisticLockExceptionUtilties;
import com.dalvavio.mobilecontrol.server.clientapi.app.v3.ssw.status.SswBean;

import javax.enterprise.context.RequestScoped;
import javax.inject.Inject;
import javax.inject.Named;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

import org.jboss.logging.Logger;

@Named(value = "SGNV3Interface")
@RequestScoped
@Path("/")
public class SswV3Interface {

    @Inject
    private Logger logger;

    @Inject
    private SswBean sswBean;

    @POST
    @Path("{deviceId: [0-9]*}/ssw/sgnKeyring")
    @Produces("application/vnd.dalvavio-v3+json")
    public Response handleGetSGNKeyringRequest(@PathParam("deviceId") Long deviceId, @HeaderParam("mdm-signature") String signature, byte[] data) {

        logger.debug("handleGetSGNKeyringRequest()");

        Response response = null;

        int tryCount = 0;
        boolean tryFinal = false;
        // tryCount includes the first attempt, so a lock conflict retries while tryCount is at
        // most MAX_OPTIMISTIC_LOCK_RETRIES. A conflict on the attempt after that yields 500.
        while (!tryFinal) {

            tryCount++;

            try {
                response = sswBean.handleGetSGNKeyringRequest(deviceId, signature, data);
                tryFinal = true;
            } catch (ClientApiOperationException ex) {
                // The exception already holds the response to send, so the loop ends at once and
                // the event is logged only at debug level.
                logger.debug("received client api operation exception from ssw bean", ex);
                response = ex.getResponse();
                tryFinal = true;
            } catch (Exception ex) {
                if (OptimisticLockExceptionUtilties.isOptimisticLockException(ex) && (tryCount <= OptimisticLockExceptionUtilties.MAX_OPTIMISTIC_LOCK_RETRIES)) {
                    // retry the request
                } else {
                    // Reached for a non-lock failure or a lock conflict past the limit; the client
                    // gets a bare 500 and the cause stays in the log.
                    logger.error("could not handle get sgn keyring request for device with id " + deviceId, ex);
                    response = Response.serverError().build();
                    tryFinal = true;
                }
            }
        }

        return response;
    }

}
