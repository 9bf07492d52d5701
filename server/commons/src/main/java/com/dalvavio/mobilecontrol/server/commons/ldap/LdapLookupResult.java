package com.dalvavio.mobilecontrol.server.commons.ldap;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class LdapLookupResult implements Comparable<LdapLookupResult>
{
    private String guid;
    private String commonName;
    private String distinguishedName;
    private String email;
    private String fieldGuid;
    private String phonenumber;
    private String username;
    private String firstname;
    private String lastName;
    /**
     * A HashSet drops repeated group names but keeps no order, so the list from getMemberOfGroups
     * may come back in any order.
     */
    private Set<String> memberOfGroups = new HashSet<>();

    public String getGuid()
    {
        return guid;
    }

    void setGuid(final String guid)
    {
        this.guid = StringUtils.trimToEmpty(guid);
    }

    public String getCommonName()
    {
        return commonName;
    }

    void setCommonName(final String commonName)
    {
        this.commonName = StringUtils.trimToEmpty(commonName);
    }

    public String getDistinguishedName()
    {
        return distinguishedName;
    }

    /**
     * Returns the distinguished name with a blank inserted after every 38 characters.
     * 
     * @return chunked distinguished name or null
     */
    public String getChunkedDistinguishedName()
    {
        // Each run of 38 characters that does not end the string gets a blank after it. An
        // 80-character value gets blanks after characters 38 and 76, while a value of exactly 38
        // characters gets none because the (?!$) lookahead fails at the end.
        return distinguishedName == null ? null : distinguishedName.replaceAll("(.{38})(?!$)", "$1 ");
    }

    void setDistinguishedName(final String distinguishedName)
    {
        this.distinguishedName = StringUtils.trimToEmpty(distinguishedName);
    }

    public List<String> getMemberOfGroups()
    {
        // Returns a copy, so callers cannot add or remove groups through the returned list.
        return new ArrayList<>(memberOfGroups);
    }

    void addMemberOfGroups(final String group)
    {
        String val = StringUtils.trimToEmpty(group);
        // A null or whitespace-only group is trimmed to empty and skipped.
        if (StringUtils.isNotEmpty(val))
        {
            memberOfGroups.add(val);
        }
    }

    public String getEmail()
    {
        return email;
    }
    
    
    /**
     * Returns the e-mail address with a blank inserted after every 38 characters.
     * 
     * @return chunked e-mail address or null
     */
    public String getChunkedEmail()
    {
        return email == null ? null : email.replaceAll("(.{38})(?!$)", "$1 ");
    }

    public String getFieldGuid()
    {
        return fieldGuid;
    }

    void setFieldGuid(final String fieldGuid)
    {
        this.fieldGuid = StringUtils.trimToEmpty(fieldGuid);
    }

    public void setEmail(final String email)
    {
        this.email = StringUtils.trimToEmpty(email);
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("GUID: " + getGuid());
        // A null value here means setFieldGuid was never called, because the setter turns null
        // into an empty string.
        sb.append(", GUID field: " + (getFieldGuid() != null ? getFieldGuid() : "default"));
        sb.append(", Common name: "
                + com.dalvavio.mobilecontrol.server.commons.tools.StringUtils.obfuscate(getCommonName()));
        sb.append(", Distinguished name: "
                + com.dalvavio.mobilecontrol.server.commons.tools.StringUtils.obfuscate(getDistinguishedName()));
        sb.append(", memberOf groups: [");
        // Always true, since getMemberOfGroups builds a new list on each call.
        if (getMemberOfGroups() != null)
        {
            for (Iterator<String> iter = getMemberOfGroups().iterator(); iter.hasNext();)
            {
                String field = iter.next();
                sb.append(com.dalvavio.mobilecontrol.server.commons.tools.StringUtils.obfuscate(field));
                if (iter.hasNext())
                    sb.append(", ");
            }
        }
        sb.append("]");
        sb.append(", Username:");
        sb.append(com.dalvavio.mobilecontrol.server.commons.tools.StringUtils.obfuscate(getUsername()));
        sb.append(", E-mail address: ");
        sb.append(com.dalvavio.mobilecontrol.server.commons.tools.StringUtils.obfuscate(getEmail()));

        return sb.toString();
    }

    public String getPhonenumber()
    {
        return phonenumber;
    }

    public void setPhonenumber(final String phonenumber)
    {
        this.phonenumber = StringUtils.trimToEmpty(phonenumber);
    }

    public String getUsername()
    {
        return username;
    }

    public void setUsername(final String username)
    {
        this.username = StringUtils.trimToEmpty(username);
    }

    public String getFirstname()
    {
        return firstname;
    }

    public void setFirstname(final String firstname)
    {
        this.firstname = StringUtils.trimToEmpty(firstname);
    }

    public String getLastName()
    {
        return lastName;
    }

    public void setLastName(final String lastName)
    {
        this.lastName = StringUtils.trimToEmpty(lastName);
    }

    @Override
    public int hashCode()
    {
        // The hash follows every field that toString prints, so changing one of those fields while
        // the object sits in a hash-based collection makes it unreachable there.
        return toString().hashCode();
    }

    @Override
    public boolean equals(final Object obj)
    {
        // Two results are equal only when they are the same instance, whatever their contents.
        return (this == obj);
    }

    @Override
    public int compareTo(LdapLookupResult llr)
    {
        String compare = username;
        if (compare == null)
        {
            compare = "";
        }

        String compareTo = llr.getUsername();
        if (compareTo == null)
        {
            compareTo = "";
        }

        // A null username on either side counts as empty, so such entries sort first. For example,
        // "Bob" against "alice" compares "bob" with "alice" and gives a positive value.
        return compare.toLowerCase().compareTo(compareTo.toLowerCase());
    }

}
