/*
 * Holds the connection and lookup settings for one directory server: the primary and backup URLs,
 * the bind user and password, the search base, the login group and the configured field names.
 * Setters store values exactly as given, with no trimming or null handling. isCorrectlyConfigured
 * performs the only validation, and toString prints only the masked display name and the server
 * type.
 */
package com.dalvavio.mobilecontrol.server.commons.ldap;

import com.dalvavio.mobilecontrol.server.commons.tools.StringUtils;
import com.dalvavio.mobilecontrol.server.ldap.LdapServerType;

public class LdapServerConfig
{
    public static final String SSP_LOGIN_USER_NAME_REPLACEMENT = "%_USER_%";
    private String displayName;
    private String primaryUrl;
    private String backupUrl;
    private String lookupSearchBase;
    private String lookupUser;
    private String lookupPassword;
    private String sspLoginGroup;
    private String alternativeGUID;
    private String alternativeLoginField;

    private String fieldUsername;
    private String fieldEmailAddress;
    private String fieldFirstName;
    private String fieldLastName;

    /**
     * Starts as Unknown, so getType is not null on an object built with the no-arg constructor,
     * though setType or the full constructor can still set null.
     */
    private LdapServerType type = LdapServerType.Unknown;

    public LdapServerConfig()
    {

    }

    /**
     * Sets only the connection fields and the type. The login group, the alternative fields and
     * the field-name mappings stay null until their setters are called.
     */
    LdapServerConfig(Integer serverId, Integer customerId, String displayName, String searchBase, String primaryUrl,
                     String backupUrl, String lookupUser, String lookupPassword, LdapServerType type)
    {
        // The no-arg constructor does nothing, and the default type it leaves is then overwritten
        // by the type parameter.
        this();
        this.lookupSearchBase = searchBase;
        this.displayName = displayName;
        this.primaryUrl = primaryUrl;
        this.backupUrl = backupUrl;
        this.lookupUser = lookupUser;
        this.lookupPassword = lookupPassword;
        this.type = type;
    }

    public String getDisplayName()
    {
        return displayName;
    }

    public void setDisplayName(final String displayName)
    {
        this.displayName = displayName;
    }

    public String getLookupSearchBase()
    {
        return lookupSearchBase;
    }

    public void setLookupSearchBase(final String searchBase)
    {
        this.lookupSearchBase = searchBase;
    }

    public String getPrimaryUrl()
    {
        return primaryUrl;
    }

    public void setPrimaryUrl(final String primaryUrl)
    {
        this.primaryUrl = primaryUrl;
    }

    public String getBackupUrl()
    {
        return backupUrl;
    }

    public void setBackupUrl(final String backupUrl)
    {
        this.backupUrl = backupUrl;
    }

    public String getLookupUser()
    {
        return lookupUser;
    }

    public void setLookupUser(final String lookupUser)
    {
        this.lookupUser = lookupUser;
    }

    public String getLookupPassword()
    {
        return lookupPassword;
    }

    public void setLookupPassword(final String lookupPassword)
    {
        this.lookupPassword = lookupPassword;
    }

    public String getSspLoginGroup()
    {
        return sspLoginGroup;
    }

    public void setSspLoginGroup(String sspLoginGroup)
    {
        this.sspLoginGroup = sspLoginGroup;
    }

    public String getAlternativeGUID()
    {
        return alternativeGUID;
    }

    public void setAlternativeGUID(final String alternativeGUID)
    {
        this.alternativeGUID = alternativeGUID;
    }

    public String getAlternativeLoginField()
    {
        return this.alternativeLoginField;
    }

    public void setAlternativeLoginField(final String alternativeLoginField)
    {
        this.alternativeLoginField = alternativeLoginField;
    }

    public LdapServerType getType()
    {
        return type;
    }

    public void setType(final LdapServerType type)
    {
        this.type = type;
    }
    
    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("Display name: " + StringUtils.obfuscate(getDisplayName()));
        sb.append(", Ldap type: " + getType());
        return sb.toString();
    }

    public boolean isCorrectlyConfigured()
    {
        // Requires the primary URL, display name and lookup user to be non-null and non-empty. A
        // value of a single blank still passes, and the backup URL, password and search base are
        // not checked. For example, a config with a URL and display name but a null lookup user
        // returns false.
        return getPrimaryUrl() != null && getPrimaryUrl().length() > 0 && getDisplayName() != null
                        && getDisplayName().length() > 0 && getLookupUser() != null && getLookupUser().length() > 0;
    }

    public String getFieldUsername()
    {
        return fieldUsername;
    }

    public void setFieldUsername(String fieldUsername)
    {
        this.fieldUsername = fieldUsername;
    }
    
    public String getFieldEmailAddress()
    {
        return fieldEmailAddress;
    }

    public void setFieldEmailAddress(String fieldEmailAdress)
    {
        this.fieldEmailAddress = fieldEmailAdress;
    }

    public String getFieldFirstName()
    {
        return fieldFirstName;
    }

    public void setFieldFirstName(String fieldFirstName)
    {
        this.fieldFirstName = fieldFirstName;
    }

    public String getFieldLastName()
    {
        return fieldLastName;
    }

    public void setFieldLastName(String fieldLastName)
    {
        this.fieldLastName = fieldLastName;
    }

}
