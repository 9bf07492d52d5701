/*
 * Checks that a 16-byte directory GUID becomes braced text and converts back to the same bytes.
 */
package com.dalvavio.mobilecontrol.server.commons.ldap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LdapLookupServiceTest {

    // Directory GUIDs store the first three groups little-endian and the rest in byte order.
    private static final byte[] GUID = {0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x09, 0x0a, 0x0b, 0x0c,
            0x0d, 0x0e, 0x0f, 0x10};

    @Test
    public void guidTextSwapsTheLittleEndianGroupsAndConvertsBack() throws Exception {
        String text = LdapLookupService.convertGuidToString(GUID);

        // Bytes 01 02 03 04 read backwards give the group 04030201, 05 06 gives 0605 and 07 08
        // gives 0807; bytes 09 to 10 keep their order.
        assertEquals("{04030201-0605-0807-090a-0b0c0d0e0f10}", text);
        assertArrayEquals(GUID, LdapLookupService.convertStringToGuid(text));
    }
}
