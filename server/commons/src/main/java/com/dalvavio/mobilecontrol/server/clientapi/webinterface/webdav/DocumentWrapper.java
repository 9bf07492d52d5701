/*
 * Holds one document's name, category, byte size and last-modified date together with an open
 * stream over its content. WebDAVBean fills it after the file has been opened, and callers read
 * the metadata and the stream from it.
 */
package com.dalvavio.mobilecontrol.server.clientapi.webinterface.webdav;

import com.dalvavio.mobilecontrol.server.commons.tools.StringUtils;

import java.io.InputStream;
import java.util.Date;

public class DocumentWrapper {

    private String name;
    private String category;
    /**
     * Boxed value copied from the stored file's size, so it may be null if the source gives none.
     */
    private Long size;
    /**
     * When filled by WebDAVBean this holds the file's update date, or its insert date when no
     * update date exists.
     */
    private Date lastModified;
    /**
     * The wrapper only passes this already-opened stream along and never closes it, so whoever
     * reads it must close it.
     */
    private InputStream inputStream;

    public DocumentWrapper(String name, String category, Long size, Date lastModified, InputStream inputStream) {
        this.name = name;
        this.category = category;
        this.size = size;
        this.lastModified = lastModified;
        this.inputStream = inputStream;
    }

    /**
     * @return the lastModified
     */
    public Date getLastModified() {
        return lastModified;
    }

    /**
     * @param lastModified the lastModified to set
     */
    public void setLastModified(Date lastModified) {
        // Only this field has a setter, so every other field keeps the value given to the
        // constructor.
        this.lastModified = lastModified;
    }

    /**
     * @return the inputStream
     */
    public InputStream getInputStream() {
        return inputStream;
    }

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * @return the category
     */
    public String getCategory() {
        return category;
    }

    /**
     * @return the size
     */
    public Long getSize() {
        return size;
    }

    /**
     * {@inheritDoc}
     * @see Object#toString()
     */
    @Override
    public String toString() {
        // The name goes through StringUtils before printing and the stream is left out, so logging
        // a wrapper never touches the payload.
        return "DocumentWrapper [name=" + StringUtils.obfuscate(name) + ", category=" + category + ", size=" + size + ", lastModified=" + lastModified + "]";
    }
}
