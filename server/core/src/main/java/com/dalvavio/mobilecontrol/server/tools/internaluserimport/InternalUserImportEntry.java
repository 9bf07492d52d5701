/*
 * Plain mutable holder for one parsed import line. The constructor fixes the line number. The user
 * values and the error code are set afterwards through setters with no checks, so any of them may
 * be null. toString lists every field.
 */
package com.dalvavio.mobilecontrol.server.tools.internaluserimport;

import java.io.Serializable;

/**
 * One line of an internal user import file: the user's values and the result of checking and importing it.
 */
public class InternalUserImportEntry implements Serializable
{
    /**
     * Part of the serialized form: changing it makes entries serialized earlier fail to
     * deserialize.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Set only by the constructor, and any int is accepted, including zero or negative values.
     */
    private final int lineNumber;
    /**
     * Starts as InternalUserImportErrorCodes.OK, so an entry no check has touched reads as
     * successful. setErrorCode replaces the code without checking its value.
     */
    private int errorCode = InternalUserImportErrorCodes.OK;
    private String loginName;
    private String lastName;
    private String firstName;
    private String emailAddress;
    private String group1;
    private String group2;
    private String group3;

    public InternalUserImportEntry(int lineNumber)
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

    public String getLoginName()
    {
        return loginName;
    }

    public void setLoginName(String loginName)
    {
        this.loginName = loginName;
    }

    public String getLastName()
    {
        return lastName;
    }

    public void setLastName(String lastName)
    {
        this.lastName = lastName;
    }

    public String getFirstName()
    {
        return firstName;
    }

    public void setFirstName(String firstName)
    {
        this.firstName = firstName;
    }

    public String getEmailAddress()
    {
        return emailAddress;
    }

    public void setEmailAddress(String emailAddress)
    {
        this.emailAddress = emailAddress;
    }

    public String getGroup1()
    {
        return group1;
    }

    public void setGroup1(String group1)
    {
        this.group1 = group1;
    }

    public String getGroup2()
    {
        return group2;
    }

    public void setGroup2(String group2)
    {
        this.group2 = group2;
    }

    public String getGroup3()
    {
        return group3;
    }

    public void setGroup3(String group3)
    {
        this.group3 = group3;
    }

    @Override
    public String toString()
    {
        // Null fields appear as the text null, for example loginName=null.
        return "InternalUserImportEntry [lineNumber=" + lineNumber + ", errorCode=" + errorCode + ", loginName=" + loginName + ", lastName=" + lastName + ", firstName=" + firstName + ", emailAddress=" + emailAddress + ", group1=" + group1 + ", group2=" + group2 + ", group3=" + group3 + "]";
    }
}
