/*
 * Checks that UserActivityVerificationResponse.extractOptionMap keeps every option key, mapping it
 * to its translation or to null when none exists.
 */
package com.dalvavio.mobilecontrol.server.clientapi.webinterface.useractivityverification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;

public class UserActivityVerificationResponseTest {

    @Test
    public void optionWithoutTranslationStaysEmpty() {
        // Two options with one translation: yes maps to Yes, while no stays as a key with a null
        // value, giving size 2.
        Map<String, String> options = UserActivityVerificationResponse.extractOptionMap(Arrays.asList("yes", "no"),
                Collections.singletonMap("yes", "Yes"));

        assertEquals("Yes", options.get("yes"));
        assertNull(options.get("no"));
        assertEquals(2, options.size());
    }
}
