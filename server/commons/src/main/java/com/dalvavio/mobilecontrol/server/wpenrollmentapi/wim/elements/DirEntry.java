package com.dalvavio.mobilecontrol.server.wpenrollmentapi.wim.elements;

import com.dalvavio.mobilecontrol.server.wpenrollmentapi.wim.tools.WindowsFileTime;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

/**
 * Directory entry of the metadata resource of a WIM image: 102 bytes of fixed fields followed by
 * the UTF-16LE file name. It is written at its offset in the metadata resource.
 */
public class DirEntry {

    /** no security descriptor */
    private static final int NO_SECURITY_ID = -1;

    private final boolean directory;

    private final ByteBuffer fileData;

    private int offset;

    private long length;

    private int attribute;

    private int securityId;

    private long childrenOffset;

    private long creationTime;

    private long lastAccessTime;

    private long lastWriteTime;

    private byte[] hash = new byte[20];

    private byte[] fileName = new byte[0];

    /**
     * fileData is null for a directory.
     */
    public DirEntry(boolean directory, byte[] fileData) {
        this.directory = directory;
        this.fileData = fileData == null ? null : ByteBuffer.wrap(fileData);
    }

    /**
     * No security descriptor; created, accessed and written now.
     */
    public void init() {
        securityId = NO_SECURITY_ID;
        long now = WindowsFileTime.fromJavaTime(System.currentTimeMillis());
        creationTime = now;
        lastAccessTime = now;
        lastWriteTime = now;
    }

    public void write(ByteBuffer buffer) {
        buffer.position(offset);
        buffer.putLong(length);
        buffer.putInt(attribute);
        buffer.putInt(securityId);
        buffer.putLong(childrenOffset);
        // two unused 8-byte fields
        buffer.putLong(0L);
        buffer.putLong(0L);
        buffer.putLong(creationTime);
        buffer.putLong(lastAccessTime);
        buffer.putLong(lastWriteTime);
        buffer.put(hash, 0, 20);
        // unknown field, reparse tag / hard link group
        buffer.putInt(0);
        buffer.putLong(0L);
        // no alternate streams, no short name
        buffer.putShort((short) 0);
        buffer.putShort((short) 0);
        buffer.putShort((short) fileName.length);
        buffer.put(fileName);
    }

    public boolean isDirectory() {
        return directory;
    }

    public ByteBuffer getFileData() {
        return fileData;
    }

    public long getFileLength() {
        return fileData == null ? 0 : fileData.capacity();
    }

    public int getOffset() {
        return offset;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public int getLength() {
        return (int) length;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public void setAttribute(int attribute) {
        this.attribute = attribute;
    }

    public void setChildrenOffset(long childrenOffset) {
        this.childrenOffset = childrenOffset;
    }

    public byte[] getHash() {
        return hash;
    }

    public void setHash(byte[] hash) {
        this.hash = hash;
    }

    public void setFileName(String name) throws UnsupportedEncodingException {
        this.fileName = name.getBytes("UTF-16LE");
    }

    /**
     * Length of the file name in bytes.
     */
    public int getFileNameLength() {
        return fileName.length;
    }
}
