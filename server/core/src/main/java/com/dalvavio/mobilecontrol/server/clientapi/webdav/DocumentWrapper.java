/*
 * Bundles a document's name, category, size, last-modified date and an already open content stream
 * so they travel as one value. Only lastModified can change after construction.
 */
package com.dalvavio.mobilecontrol.server.clientapi.webdav;

import java.io.InputStream;
import java.util.Date;

public class DocumentWrapper
{
	private String name;

	private String category;

	private Long size;

	private Date lastModified;

	/**
	 * Stored exactly as given, and this class never reads, closes or rewinds it, so whoever
	 * consumes the wrapper has to close it.
	 */
	private InputStream inputStream;

	public DocumentWrapper(String name, String category, Long size, Date lastModified, InputStream inputStream)
	{
		this.name = name;
		this.category = category;
		this.size = size;
		this.lastModified = lastModified;
		this.inputStream = inputStream;
	}

	public Date getLastModified()
	{
		return this.lastModified;
	}

	public void setLastModified(Date lastModified)
	{
		this.lastModified = lastModified;
	}

	public InputStream getInputStream()
	{
		return this.inputStream;
	}

	public String getName()
	{
		return this.name;
	}

	public String getCategory()
	{
		return this.category;
	}

	public Long getSize()
	{
		return this.size;
	}

	@Override
	public String toString()
	{
		// The stream is left out so that printing a wrapper never touches its content.
		return "DocumentWrapper [name=" + this.name + ", category=" + this.category + ", size=" + this.size + ", lastModified=" + this.lastModified + "]";
	}

}
