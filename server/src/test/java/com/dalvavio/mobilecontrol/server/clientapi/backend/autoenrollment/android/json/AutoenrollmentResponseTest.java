/*
 * Checks the JSON of AutoenrollmentResponse by exact string, so key order, quoting and the absence
 * of whitespace all matter.
 */
package com.dalvavio.mobilecontrol.server.clientapi.backend.autoenrollment.android.json;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class AutoenrollmentResponseTest {

    @Test
    public void jsonStringHoldsTheUrl() {
        assertEquals("{\"url\":\"https://host/enroll\"}", new AutoenrollmentResponse("https://host/enroll").getJsonString());
    }
}
