/*
 * Template for v3 results endpoints. postResult runs handleResults on the bean supplied by
 * getResultsBean through SynchronousRetryHandler with the subclass's logger. As a result,
 * subclasses such as SmcResultsV3Interface and SmSecResultsV3Interface differ only in their bean,
 * logger and JAX-RS annotations.
 */
package com.dalvavio.mobilecontrol.server.clientapi.webinterface.results;

import com.dalvavio.mobilecontrol.server.clientapi.backend.app.v3.results.ResultsBean;
import com.dalvavio.mobilecontrol.server.commons.exception.SynchronousRetryHandler;

import javax.ws.rs.core.Response;

import org.jboss.logging.Logger;

public abstract class ResultsV3Interface {

    public Response postResult(Long deviceId, String signature, byte[] data) {
        // getResultsBean is called inside the lambda, so each invocation by the retry handler asks
        // the subclass for the bean again.
        return SynchronousRetryHandler.processAndRetryInterfaceCall( () ->
                        getResultsBean().handleResults(deviceId, signature, data),
                getLogger(),
                true,
                "could not handle post results for device with id " + deviceId);
    }

    protected abstract ResultsBean getResultsBean();

    protected abstract Logger getLogger();
}
