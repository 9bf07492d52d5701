/*
 * Checks that Simple XML parsing of a Sequence keeps its mixed child commands in document order,
 * including the nested order inside an Atomic.
 */
package com.dalvavio.mobilecontrol.server.clientapi.winphonemdm.protocol.elements;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.simpleframework.xml.core.Persister;

public class SequenceTest {

    /**
     * Collects the CmdID of each command in list order, for comparison with an expected list.
     */
    private static List<Long> cmdIDs(List<AbstractCommand> commands) {
        List<Long> ids = new ArrayList<>();
        for (AbstractCommand command : commands) {
            ids.add(command.getCmdID());
        }
        return ids;
    }

    @Test
    public void parsedChildrenKeepTheirDocumentOrder() throws Exception {
        // Children interleave Replace, Add, Atomic and Exec with ids 2 to 9. The Sequence's own
        // CmdID 1 is not among its commands, and 5 to 7 sit inside the Atomic.
        String xml = "<Sequence><CmdID>1</CmdID>"
                + "<Replace><CmdID>2</CmdID></Replace>"
                + "<Add><CmdID>3</CmdID></Add>"
                + "<Atomic><CmdID>4</CmdID><Exec><CmdID>5</CmdID></Exec><Add><CmdID>6</CmdID></Add><Exec><CmdID>7</CmdID></Exec></Atomic>"
                + "<Exec><CmdID>8</CmdID></Exec>"
                + "<Replace><CmdID>9</CmdID></Replace>"
                + "</Sequence>";

        Sequence sequence = new Persister().read(Sequence.class, xml);

        assertEquals(Arrays.asList(2L, 3L, 4L, 8L, 9L), cmdIDs(sequence.getCommandList()));
        // The Atomic is the third top-level command, with id 4. Its children 5, 6, 7 must follow
        // their document order.
        Atomic atomic = (Atomic) sequence.getCommandList().get(2);
        assertEquals(Arrays.asList(5L, 6L, 7L), cmdIDs(atomic.getCommandList()));
    }
}
