/*
 * Checks the retry of ResultsV3Interface.postResult around ResultsBean.handleResults, and the JSON
 * mapping of both CommandResultJson classes. setUp builds a fresh anonymous subclass of the
 * interface class for each test and assigns its logger and a mocked ResultsBean directly.
 */
package com.dalvavio.mobilecontrol.server.clientapi.results;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.dalvavio.mobilecontrol.server.clientapi.app.v3.results.ResultsBean;
import com.dalvavio.mobilecontrol.server.clientapi.app.v3.results.json.CommandResultJson;
import com.fasterxml.jackson.databind.ObjectMapper;

import javax.persistence.OptimisticLockException;
import javax.ws.rs.core.Response;

import org.jboss.logging.Logger;
import org.junit.Before;
import org.junit.Test;

public class ResultsV3InterfaceTest {

    /**
     * The same array instance is used for stubbing, calling and verifying.
     */
    private final byte[] data = new byte[] { 1 };

    private ResultsV3Interface resultsInterface;

    private ResultsBean resultsBean;

    @Before
    public void setUp() {
        resultsBean = mock(ResultsBean.class);
        resultsInterface = new ResultsV3Interface() {
        };
        resultsInterface.logger = Logger.getLogger(ResultsV3InterfaceTest.class);
        resultsInterface.resultsBean = resultsBean;
    }

    @Test
    public void optimisticLockFailureIsRetriedUntilTheBeanAnswers() throws Exception {
        Response ok = Response.ok().build();
        // The first failure is an OptimisticLockException wrapped as a cause, so the retry has to
        // look past the outer RuntimeException; the second call succeeds.
        when(resultsBean.handleResults(7L, "sig", data))
                .thenThrow(new RuntimeException(new OptimisticLockException()))
                .thenReturn(ok);

        assertSame(ok, resultsInterface.postResult(7L, "sig", data));
        // Exactly two calls: one failure, one success, no extra attempt.
        verify(resultsBean, times(2)).handleResults(7L, "sig", data);
    }

    @Test
    public void persistentLockFailureEndsWithServerErrorAfterTheRetries() throws Exception {
        when(resultsBean.handleResults(7L, "sig", data)).thenThrow(new OptimisticLockException());

        assertEquals(500, resultsInterface.postResult(7L, "sig", data).getStatus());
        // Three attempts in all, then 500 instead of the exception.
        verify(resultsBean, times(3)).handleResults(7L, "sig", data);
    }

    @Test
    public void commandResultWithParametersIsRead() throws Exception {
        // The text uses snake_case keys and a one-element command_parameters array.
        String json = "{\"command\":\"scan\",\"command_uuid\":\"u\",\"reference_id\":\"1\",\"result\":\"ok\",\"status\":\"done\","
                + "\"command_parameters\":[{\"param_key\":\"type\",\"param_value\":\"full\"}]}";

        CommandResultJson result = new ObjectMapper().readValue(json, CommandResultJson.class);
        assertEquals("full", result.getCommandParameters().get(0).getParamValue());
        // The backend package has its own CommandResultJson, and it must map the same text.
        com.dalvavio.mobilecontrol.server.clientapi.backend.app.v3.results.json.CommandResultJson backendResult =
                new ObjectMapper().readValue(json, com.dalvavio.mobilecontrol.server.clientapi.backend.app.v3.results.json.CommandResultJson.class);
        assertEquals("type", backendResult.getCommandParameters().get(0).getParamKey());
    }
}
