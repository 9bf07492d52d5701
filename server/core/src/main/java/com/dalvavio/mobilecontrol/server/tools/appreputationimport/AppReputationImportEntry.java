/*
 * Tracks one import line: its fixed line number, the values read from that line, and an error
 * code. The error code starts as OK, and callers overwrite it through setErrorCode.
 */
package com.dalvavio.mobilecontrol.server.tools.appreputationimport;

import java.io.Serializable;

/**
 * One line of an app reputation import file: the app's values and the result of checking and importing it.
 */
public class AppReputationImportEntry implements Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * Final and set only by the constructor, so an entry always refers to the line it was created
     * for.
     */
    private final int lineNumber;
    /**
     * Every new entry starts in the OK state until setErrorCode changes it.
     */
    private int errorCode = AppReputationImportErrorCodes.OK;
    private String name;
    private String identifier;
    private String fileUrl;

    public AppReputationImportEntry(int lineNumber)
    {
        this.lineNumber = lineNumber;
    }

    public int getLineNumber()
    {
        return lineNumber;
    }

    public int getErrorCode()
    {
        return errorCode;
    }

    public void setErrorCode(int errorCode)
    {
        this.errorCode = errorCode;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getIdentifier()
    {
        return identifier;
    }

    public void setIdentifier(String identifier)
    {
        this.identifier = identifier;
    }

    public String getFileUrl()
    {
        return fileUrl;
    }

    public void setFileUrl(String fileUrl)
    {
        this.fileUrl = fileUrl;
    }

    @Override
    public String toString()
    {
        // Includes every field, so the line number and the error code appear together when an
        // entry is logged.
        return "AppReputationImportEntry [lineNumber=" + lineNumber + ", errorCode=" + errorCode + ", name=" + name + ", identifier=" + identifier + ", fileUrl=" + fileUrl + "]";
    }
}
