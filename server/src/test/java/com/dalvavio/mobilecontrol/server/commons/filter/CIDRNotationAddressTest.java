/*
 * Checks that CIDRNotationAddress parses an IPv4 range, matches addresses by their leading prefix
 * bits only, and rejects host names and prefixes longer than the address.
 */
package com.dalvavio.mobilecontrol.server.commons.filter;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;

import org.junit.Test;

public class CIDRNotationAddressTest {

    @Test
    public void matchesOnlyTheLeadingPrefixBits() throws Exception {
        CIDRNotationAddress range = new CIDRNotationAddress("10.1.0.0/20");

        assertTrue(range.isIpV4());
        assertTrue(range.isInRange(InetAddress.getByName("10.1.15.255")));
        assertFalse(range.isInRange(InetAddress.getByName("10.1.16.0")));
        // An IPv6 address must not match an IPv4 range.
        assertFalse(range.isInRange(InetAddress.getByName("fd00::1")));
    }

    @Test(expected = IllegalArgumentException.class)
    public void rejectsHostNames() {
        new CIDRNotationAddress("intranet.example/32");
    }

    @Test(expected = IllegalArgumentException.class)
    public void rejectsPrefixLongerThanTheAddress() {
        // An IPv4 address has 32 bits, so a prefix of 33 is rejected.
        new CIDRNotationAddress("10.0.0.1/33");
    }
}
