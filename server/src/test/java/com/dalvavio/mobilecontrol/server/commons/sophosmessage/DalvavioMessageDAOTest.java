/*
 * Checks that removeUnusedVersions keeps a message whose minimum version equals the server
 * version, 9.1.3 against 9.1.3, and that it works in place on the mutable list it is given.
 */
package com.dalvavio.mobilecontrol.server.commons.sophosmessage;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class DalvavioMessageDAOTest {

    @Test
    public void aMessageFromThePatchLevelOfTheServerStays() {
        DalvavioMessage message = new DalvavioMessage();
        message.setMinVersion("9.1.3");
        List<DalvavioMessage> messages = new ArrayList<>();
        messages.add(message);

        new DalvavioMessageDAO().removeUnusedVersions(messages, "9.1.3");

        assertEquals(1, messages.size());
    }
}
