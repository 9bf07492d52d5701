/*
 * Checks that AvailableOSUpdateComparator puts the highest version first, comparing versions part
 * by part as numbers, and puts an update without a version last.
 */
package com.dalvavio.mobilecontrol.server.commons.device.availableosupdates;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class AvailableOSUpdateComparatorTest {

    private static AvailableOSUpdate update(String version) {
        AvailableOSUpdate update = new AvailableOSUpdate();
        update.setVersion(version);
        return update;
    }

    @Test
    public void theHighestVersionComesFirstAndUpdatesWithoutVersionLast() {
        AvailableOSUpdate v12 = update("12.4.1");
        AvailableOSUpdate v9 = update("9.3");
        AvailableOSUpdate v13 = update("13.1");
        AvailableOSUpdate none = update(null);
        // As plain strings, "9.3" would sort above "13.1" and "12.4.1"; the expected order 13.1,
        // 12.4.1, 9.3 shows that each dotted part is compared as a number.
        List<AvailableOSUpdate> updates = Arrays.asList(v9, none, v12, v13);

        updates.sort(new AvailableOSUpdateComparator());

        assertEquals(Arrays.asList(v13, v12, v9, none), updates);
    }
}
