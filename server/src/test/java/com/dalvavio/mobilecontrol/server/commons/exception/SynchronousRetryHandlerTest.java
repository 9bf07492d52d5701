/*
 * Checks that SynchronousRetryHandler.processAndRetryInterfaceCall answers 500 when the call fails
 * with an exception other than an optimistic lock failure.
 */
package com.dalvavio.mobilecontrol.server.commons.exception;

import static org.junit.Assert.assertEquals;

import java.util.Optional;

import javax.ws.rs.core.Response;

import org.jboss.logging.Logger;
import org.junit.Test;

public class SynchronousRetryHandlerTest {

    @Test
    public void aFailureOtherThanAnOptimisticLockIsAServerError() {
        // The last optional argument holds a 200 response, yet the IllegalStateException thrown
        // here must still yield status 500.
        Response response = SynchronousRetryHandler.processAndRetryInterfaceCall(() -> {
            throw new IllegalStateException("app file missing");
        }, Logger.getLogger(SynchronousRetryHandlerTest.class), true, "could not download app", Optional.empty(),
                Optional.empty(), Optional.empty(), Optional.of(Response.ok("Installation has failed.").build()));

        assertEquals(500, response.getStatus());
    }
}
