/*
 * Checks that isValidGuid accepts only the hyphenated 8-4-4-4-12 hex form and rejects null, and
 * that the clear methods overwrite arrays with zeros in place.
 */
package com.dalvavio.mobilecontrol.server.commons.tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CommonUtilitiesTest {

    @Test
    public void onlyCanonicalGuidsAreValid() {
        assertTrue(CommonUtilities.isValidGuid("3f2504e0-4f89-11d3-9a0c-0305e82c3301"));
        // The same hex digits without hyphens are refused.
        assertFalse(CommonUtilities.isValidGuid("3f2504e04f8911d39a0c0305e82c3301"));
        // A valid GUID followed by extra text is refused, so the whole string must match, not just
        // a prefix.
        assertFalse(CommonUtilities.isValidGuid("3f2504e0-4f89-11d3-9a0c-0305e82c3301' or '1'='1"));
        assertFalse(CommonUtilities.isValidGuid(null));
    }

    @Test
    public void keyMaterialIsWiped() {
        byte[] key = { 1, 2, 3 };
        char[] password = { 'p', 'w' };
        // A null entry among the arrays is passed over without an exception.
        CommonUtilities.clearByteArrays(key, null);
        CommonUtilities.clearCharArrays(new char[][] { password });
        assertArrayEquals(new byte[3], key);
        assertArrayEquals(new char[2], password);
    }
}
