/*
 * Checks DalvavioMessageList.removeUnusedVersions, which removes from the given list, in place,
 * each message whose version range excludes the given server version. A null or empty bound leaves
 * that side of the range open. Equal versions count as inside the range.
 */
package com.dalvavio.mobilecontrol.server.sophosmessage;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class DalvavioMessageListTest {

    /**
     * Builds a message with a header, used to identify it in assertions, and its minimum and
     * maximum version bounds.
     */
    private static DalvavioMessage message(String header, String minVersion, String maxVersion) {
        DalvavioMessage message = new DalvavioMessage();
        message.setHeader(header);
        message.setMinVersion(minVersion);
        message.setMaxVersion(maxVersion);
        return message;
    }

    @Test
    public void onlyMessagesWhoseVersionRangeHoldsTheServerVersionStay() {
        // Traced for server 9.1.0: "all" has no bounds and stays. "from 9.1" stays because 9.1.0
        // is not below 9.1, and "up to 9.0.9" goes because 9.1.0 is above it. "from 9.2" goes, and
        // "exactly 9.1.0" stays, so spaces in the bound "9. 1. 0" must not break the comparison.
        // The ArrayList copy is needed because removal happens in place.
        List<DalvavioMessage> messages = new ArrayList<>(Arrays.asList(
            message("all", null, ""),
            message("from 9.1", "9.1", null),
            message("up to 9.0.9", null, "9.0.9"),
            message("from 9.2", "9.2", null),
            message("exactly 9.1.0", "9.1.0", "9. 1. 0")));

        DalvavioMessageList.removeUnusedVersions(messages, "9.1.0");

        List<String> headers = new ArrayList<>();
        for (DalvavioMessage message : messages) {
            headers.add(message.getHeader());
        }
        assertEquals(Arrays.asList("all", "from 9.1", "exactly 9.1.0"), headers);
    }

    @Test
    public void theServersPatchLevelTakesPartInTheComparison() {
        // The minimum bound 9.1.3 equals the server version, with the third component included, so
        // the message must stay.
        List<DalvavioMessage> messages = new ArrayList<>(Arrays.asList(message("from 9.1.3", "9.1.3", null)));

        DalvavioMessageList.removeUnusedVersions(messages, "9.1.3");

        assertEquals(1, messages.size());
    }
}
