/*
 * Checks that ThreatType.fromString finds a constant by its transfer name, both through lowrep's
 * own getTransferName and through the literal threat.
 */
package com.dalvavio.mobilecontrol.server.commons.device.scanresult;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ThreatTypeTest {

    @Test
    public void theTransferNameSentInSmSecEventsIsFound() {
        assertEquals(ThreatType.lowrep, ThreatType.fromString(ThreatType.lowrep.getTransferName()));
        assertEquals(ThreatType.threat, ThreatType.fromString("threat"));
    }
}
