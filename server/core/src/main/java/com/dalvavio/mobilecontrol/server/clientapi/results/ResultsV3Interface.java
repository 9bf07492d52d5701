/*
 * Runs the results bean for a device's posted data and turns the outcome into an HTTP response,
 * calling it again when it fails with an optimistic lock exception.
 */
package com.dalvavio.mobilecontrol.server.clientapi.results;

import com.dalvavio.mobilecontrol.server.clientapi.ClientApiOperationException;
import com.dalvavio.mobilecontrol.server.clientapi.OptimisticLockExceptionUtilties;
import com.dalvavio.mobilecontrol.server.clientapi.app.v3.results.ResultsBean;

import javax.ws.rs.core.Response;

import org.jboss.logging.Logger;

/**
 * Shared v3 results handling without JAX-RS annotations. Subclasses supply the annotations and set
 * logger and resultsBean in a PostConstruct method.
 */
public abstract class ResultsV3Interface {

    protected Logger logger;

    protected ResultsBean resultsBean;

    /**
     * posts command results, retrying on optimistic lock failures.
     */
    public Response postResult(Long deviceId, String signature, byte[] data) {
        Response response = null;
        int tryCount = 0;
        boolean tryFinal = false;
        while (!tryFinal) {
            // Counted before each call: with a limit of 3, lock failures on calls 1 to 3 retry and
            // one on call 4 ends the loop.
            tryCount++;
            try {
                response = resultsBean.handleResults(deviceId, signature, data);
                tryFinal = true;
            } catch (ClientApiOperationException ex) {
                logger.debug("received client api operation exception from results bean", ex);
                // This exception ends the loop at once, and its response goes back unchanged, even
                // on a first try.
                response = ex.getResponse();
                tryFinal = true;
            } catch (Exception ex) {
                if (OptimisticLockExceptionUtilties.isOptimisticLockException(ex) && (tryCount <= OptimisticLockExceptionUtilties.MAX_OPTIMISTIC_LOCK_RETRIES)) {
                    // retry the request
                } else {
                    logger.error("could not handle post results for device with id " + deviceId, ex);
                    // Other failures, or a lock failure past the limit, become a 500 without a
                    // body.
                    response = Response.serverError().build();
                    tryFinal = true;
                }
            }
        }
        return response;
    }
}
