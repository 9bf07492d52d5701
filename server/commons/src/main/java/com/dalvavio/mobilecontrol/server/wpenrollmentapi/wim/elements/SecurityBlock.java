package com.dalvavio.mobilecontrol.server.wpenrollmentapi.wim.elements;

import java.nio.ByteBuffer;

/**
 * Security data at the start of the metadata resource of a WIM image: its total length and the
 * number of security descriptors (none: an empty block of 8 bytes).
 */
public class SecurityBlock {

    private int totalLength;

    private int numEntries;

    public void init() {
        totalLength = 8;
        numEntries = 0;
    }

    public void write(ByteBuffer buffer) {
        buffer.putInt(totalLength);
        buffer.putInt(numEntries);
    }
}
