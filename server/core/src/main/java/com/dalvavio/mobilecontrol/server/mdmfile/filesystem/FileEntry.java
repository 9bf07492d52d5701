/*
 * Mutable holder that ties a file path to its decryption key and an mdm file id, plus an
 * open-stream count and a last-access time that callers keep up to date through the setters.
 */
package com.dalvavio.mobilecontrol.server.mdmfile.filesystem;

import java.util.Date;

public class FileEntry {

    private String filePath;

    private byte[] decryptionKey;

    /**
     * Starts at 0 from the constructor; only the setter changes it, so callers must raise and
     * lower it themselves.
     */
    private int numberOfOpenStreams;

    /**
     * Stays null until setLastAccess is called.
     */
    private Date lastAccess;

    private Long mdmFileId;

    public FileEntry(String filePath, byte[] decryptionKey, Long mdmFileId) {
        this.filePath = filePath;
        this.decryptionKey = decryptionKey;
        this.mdmFileId = mdmFileId;
        this.numberOfOpenStreams = 0;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public byte[] getDecryptionKey() {
        return decryptionKey;
    }

    public void setDecryptionKey(byte[] decryptionKey) {
        this.decryptionKey = decryptionKey;
    }

    public int getNumberOfOpenStreams() {
        return numberOfOpenStreams;
    }

    public void setNumberOfOpenStreams(int numberOfOpenStreams) {
        this.numberOfOpenStreams = numberOfOpenStreams;
    }

    public Date getLastAccess() {
        return lastAccess;
    }

    public void setLastAccess(Date lastAccess) {
        this.lastAccess = lastAccess;
    }

    public Long getMdmFileId() {
        return mdmFileId;
    }

    public void setMdmFileId(Long mdmFileId) {
        this.mdmFileId = mdmFileId;
    }
}
