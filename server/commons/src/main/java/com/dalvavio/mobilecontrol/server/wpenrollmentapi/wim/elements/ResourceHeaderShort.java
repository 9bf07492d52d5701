package com.dalvavio.mobilecontrol.server.wpenrollmentapi.wim.elements;

import java.nio.ByteBuffer;

/**
 * Short resource header of a WIM image (24 bytes): a 7-byte stored size with a flags byte, the
 * offset in the image and the original (uncompressed) size.
 */
public class ResourceHeaderShort {

    /** flag of compressed resources */
    private static final byte FLAG_COMPRESSED = 0x04;

    private long size;

    private byte flag;

    private long offset;

    private long origSize;

    public void write(ByteBuffer buffer) {
        buffer.putLong((size & 0x00FFFFFFFFFFFFFFL) | ((flag & 0xFFL) << 56));
        buffer.putLong(offset);
        buffer.putLong(origSize);
    }

    public void setCompressed(boolean compressed) {
        flag = (byte) (compressed ? flag | FLAG_COMPRESSED : flag & ~FLAG_COMPRESSED);
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public byte getFlag() {
        return flag;
    }

    public void setFlag(byte flag) {
        this.flag = flag;
    }

    public long getOffset() {
        return offset;
    }

    public void setOffset(long offset) {
        this.offset = offset;
    }

    public long getOrigSize() {
        return origSize;
    }

    public void setOrigSize(long origSize) {
        this.origSize = origSize;
    }
}
