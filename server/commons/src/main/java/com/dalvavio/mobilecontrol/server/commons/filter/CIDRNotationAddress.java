package com.dalvavio.mobilecontrol.server.commons.filter;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * An address range in CIDR notation, e.g. "192.168.0.0/16" or "fd00::/8". Only address literals
 * are accepted, so no name is ever looked up.
 */
public class CIDRNotationAddress {

    private final byte[] network;

    private final int prefixLength;

    /**
     * @throws IllegalArgumentException if the text is not an address literal followed by "/" and a
     *             prefix length that fits the address
     */
    public CIDRNotationAddress(final String cidr) {
        final int slash = cidr.indexOf('/');
        if (slash < 0) {
            throw new IllegalArgumentException("missing prefix length in \"" + cidr + "\"");
        }
        final String address = cidr.substring(0, slash);
        if (!address.matches("[0-9.]+") && !(address.contains(":") && address.matches("[0-9a-fA-F:.]+"))) {
            throw new IllegalArgumentException("not an address literal: \"" + address + "\"");
        }
        try {
            this.network = InetAddress.getByName(address).getAddress();
            this.prefixLength = Integer.parseInt(cidr.substring(slash + 1));
        } catch (UnknownHostException | NumberFormatException e) {
            throw new IllegalArgumentException("invalid address range \"" + cidr + "\"", e);
        }
        if (prefixLength < 0 || prefixLength > network.length * 8) {
            throw new IllegalArgumentException("invalid prefix length in \"" + cidr + "\"");
        }
    }

    public boolean isIpV4() {
        return network.length == 4;
    }

    /**
     * Whether the first prefix-length bits of the address equal those of this range.
     */
    public boolean isInRange(final InetAddress inetAddress) {
        final byte[] address = inetAddress.getAddress();
        if (address.length != network.length) {
            return false;
        }
        for (int bit = 0; bit < prefixLength; bit++) {
            final int mask = 0x80 >> (bit % 8);
            if ((address[bit / 8] & mask) != (network[bit / 8] & mask)) {
                return false;
            }
        }
        return true;
    }
}
