package com.dalvavio.mobilecontrol.server.wpenrollmentapi.wim.elements;

import java.nio.ByteBuffer;

/**
 * Entry of the lookup table of a WIM image (50 bytes): the short resource header, the part
 * number, the reference count and the SHA-1 hash of the resource.
 */
public class ResourceHeader {

    private ResourceHeaderShort headerShort = new ResourceHeaderShort();

    private short partNumber = 1;

    private int refCount = 1;

    private byte[] hash = new byte[20];

    /**
     * Part one of one image, referenced once.
     */
    public void init() {
        partNumber = 1;
        refCount = 1;
    }

    public void incrRefCount() {
        refCount++;
    }

    public void write(ByteBuffer buffer) {
        headerShort.write(buffer);
        buffer.putShort(partNumber);
        buffer.putInt(refCount);
        buffer.put(hash, 0, 20);
    }

    public ResourceHeaderShort getHeaderShort() {
        return headerShort;
    }

    public void setHeaderShort(ResourceHeaderShort headerShort) {
        this.headerShort = headerShort;
    }

    public byte[] getHash() {
        return hash;
    }

    public void setHash(byte[] hash) {
        this.hash = hash;
    }

    public int getRefCount() {
        return refCount;
    }
}
