/*
 * Checks that a command built with one key/value parameter gets a UUID built from its reference
 * and its command constant, keeps the reference as a string, and serializes with Jackson to the
 * client API's snake_case field names.
 */
package com.dalvavio.mobilecontrol.server.clientapi.app.v3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dalvavio.mobilecontrol.server.clientapi.app.v3.status.json.CommandJson;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.jboss.logging.Logger;
import org.junit.Test;

public class CommandPreProcessorTest {

    /**
     * An anonymous subclass supplies getLogger, so the preprocessor logs under this test class.
     */
    private final CommandPreProcessor preProcessor = new CommandPreProcessor() {
        @Override
        public Logger getLogger() {
            return Logger.getLogger(CommandPreProcessorTest.class);
        }
    };

    @Test
    public void commandIsIdentifiedByReferenceAndCommandConstantAndSentWithItsParameter() throws Exception {
        CommandJson command = preProcessor.createCommandWithSingleCommandParameter(2000L, 1021L, "scan", "type", "full");

        // The UUID carries both numbers in hex: 2000 is 0x7d0 in the third group, and 1021 is
        // 0x3fd in the last.
        assertEquals("00000000-0000-07d0-0000-0000000003fd", command.getCommandUuid());
        assertEquals("2000", command.getReferenceId());
        String json = new ObjectMapper().writeValueAsString(command);
        assertTrue(json, json.contains("\"command\":\"scan\""));
        // The single parameter goes out as a one-element array of param_key/param_value objects.
        assertTrue(json, json.contains("\"command_parameters\":[{\"param_key\":\"type\",\"param_value\":\"full\"}]"));
    }
}
