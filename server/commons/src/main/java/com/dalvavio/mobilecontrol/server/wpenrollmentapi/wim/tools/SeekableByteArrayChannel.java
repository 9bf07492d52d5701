package com.dalvavio.mobilecontrol.server.wpenrollmentapi.wim.tools;

import java.nio.ByteBuffer;
import java.nio.channels.SeekableByteChannel;
import java.util.Arrays;

/**
 * A growing in-memory channel. Writes go to the current position; map gives a buffer over a part
 * of the content whose positions are absolute offsets into the content.
 */
public class SeekableByteArrayChannel implements SeekableByteChannel {

    private byte[] data = new byte[4096];

    /** bytes in use (the highest offset written or mapped) */
    private int size;

    private int position;

    private boolean open = true;

    @Override
    public int read(ByteBuffer dst) {
        int count = Math.min(dst.remaining(), size - position);
        if (count <= 0) {
            return -1;
        }
        dst.put(data, position, count);
        position += count;
        return count;
    }

    @Override
    public int write(ByteBuffer src) {
        int count = src.remaining();
        ensureSize(position + count);
        src.get(data, position, count);
        position += count;
        return count;
    }

    @Override
    public long position() {
        return position;
    }

    @Override
    public SeekableByteArrayChannel position(long newPosition) {
        position = (int) newPosition;
        return this;
    }

    @Override
    public long size() {
        return size;
    }

    @Override
    public SeekableByteArrayChannel truncate(long newSize) {
        if (newSize < size) {
            size = (int) newSize;
        }
        position = Math.min(position, size);
        return this;
    }

    /**
     * A buffer over length bytes from offset, backed by the content: its position starts at
     * offset and its limit is offset + length. A later write that grows the content may move it to
     * a new array, so the buffer is to be filled before further writes or maps.
     */
    public ByteBuffer map(int offset, int length) {
        ensureSize(offset + length);
        ByteBuffer buffer = ByteBuffer.wrap(data);
        buffer.limit(offset + length);
        buffer.position(offset);
        return buffer;
    }

    /**
     * A copy of the content.
     */
    public byte[] getUnderlyingBytes() {
        return Arrays.copyOf(data, size);
    }

    @Override
    public boolean isOpen() {
        return open;
    }

    @Override
    public void close() {
        open = false;
    }

    private void ensureSize(int newSize) {
        if (newSize > data.length) {
            data = Arrays.copyOf(data, Math.max(newSize, data.length * 2));
        }
        size = Math.max(size, newSize);
    }
}
