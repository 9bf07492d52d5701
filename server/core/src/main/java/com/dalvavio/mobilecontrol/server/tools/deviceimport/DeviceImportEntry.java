/*
 * Holds one parsed line of a device import: the source line number, the device's text values, and
 * an error code. The error code starts at DeviceImportErrorCodes.OK and is changed with
 * setErrorCode. The line number is final and set only in the constructor, so an entry always
 * points back to its line. Every other field is mutable and is not validated here.
 */
package com.dalvavio.mobilecontrol.server.tools.deviceimport;

import java.io.Serializable;

/**
 * One line of a device import file: the device's values and the result of checking and importing it.
 */
public class DeviceImportEntry implements Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * Final: an entry can never be moved to another line after it is created.
     */
    private final int lineNumber;
    /**
     * Starts as OK, so an entry that nothing has marked counts as passing. Only setErrorCode
     * changes it, and a later call overwrites an earlier code.
     */
    private int errorCode = DeviceImportErrorCodes.OK;
    private String name;
    private String description;
    private String platform;
    private String group;
    private String phonenumber;
    private String email;
    private String deviceowner;
    private String user;

    public DeviceImportEntry(int lineNumber)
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

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public String getPlatform()
    {
        return platform;
    }

    public void setPlatform(String platform)
    {
        this.platform = platform;
    }

    public String getGroup()
    {
        return group;
    }

    public void setGroup(String group)
    {
        this.group = group;
    }

    public String getPhonenumber()
    {
        return phonenumber;
    }

    public void setPhonenumber(String phonenumber)
    {
        this.phonenumber = phonenumber;
    }

    public String getEmail()
    {
        return email;
    }

    public void setEmail(String email)
    {
        this.email = email;
    }

    public String getDeviceowner()
    {
        return deviceowner;
    }

    public void setDeviceowner(String deviceowner)
    {
        this.deviceowner = deviceowner;
    }

    public String getUser()
    {
        return user;
    }

    public void setUser(String user)
    {
        this.user = user;
    }

    @Override
    public String toString()
    {
        // Lists every field, including phone number and email, so logging an entry writes out
        // those values.
        return "DeviceImportEntry [lineNumber=" + lineNumber + ", errorCode=" + errorCode + ", name=" + name + ", description=" + description + ", platform=" + platform + ", group=" + group + ", phonenumber=" + phonenumber + ", email=" + email + ", deviceowner=" + deviceowner + ", user=" + user + "]";
    }
}
