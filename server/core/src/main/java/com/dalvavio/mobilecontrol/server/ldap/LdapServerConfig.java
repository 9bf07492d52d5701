package com.dalvavio.mobilecontrol.server.ldap;

/**
 * A mutable holder for one LDAP source. Every field starts as null except type, which starts as
 * Unknown.
 */
public class LdapServerConfig{

    /** have a constant for parameter replacement at configuring an LDAP profile */
    public static final String SSP_LOGIN_USER_NAME_REPLACEMENT = "%_USER_%";
    
    /** the name of a LDAP config source. */
    private String displayName;

    /** the primary url of a LDAP server to connect to. */
    private String primaryUrl;
    
    /** the url of a backup server */
    private String backupUrl;
    
    /** A base container of an LDAP tree into which lookup should take place. Lookups are only permitted to take place in subcontainers of this base container. */
    private String lookupSearchBase;
    
    /** the username of account used for looking up attributes in LDAP */
    private String lookupUser;
    
    /** the password of account used for looking up attributes in LDAP */
    private String lookupPassword;

    /** the allowed group in a ldap connection */
    private String sspLoginGroup;
    
    /** the alternative GUID field of the users to use in the SSP */
    private String alternativeGUID;

    /** the alternative login field of the users to use in the SSP */
    private String alternativeLoginField;
    
    /** the field on the LDAP for the optional col {@code username} in the Tablet or the Phone options for the self service portal. */
    private String fieldUsername;

    /** the field on the LDAP for the optional col {@code email_address} in the Tablet or the Phone options for the self service portal. */
    private String fieldEmailAddress;

    /** the field on the LDAP for the optional first name of the user. */
    private String fieldFirstName;

    /** the field on the LDAP for the optional last name of the user. */
    private String fieldLastName;
    
    /** the LDAP configuration type of the server */
    private LdapServerType type = LdapServerType.Unknown;

    /**
     * Creates a new {@link LdapServerConfig} object.
     */
    public LdapServerConfig()
    {
    }
    
    /**
     * Creates a new {@link LdapServerConfig} object with the values given in the constructor initialised.
     * The server and customer ids are not stored.
     */
    LdapServerConfig(Integer serverId, Integer customerId, String displayName, String searchBase, String primaryUrl, String backupUrl, String lookupUser, String lookupPassword, LdapServerType type)
    {
        // this() adds nothing beyond the field initialisers. The type default is then overwritten
        // by the argument, which may be null.
        this();
        // In the signature, displayName comes before searchBase, and the URLs come before the
        // lookup credentials. Callers must keep that order.
        this.lookupSearchBase = searchBase;
        this.displayName = displayName;
        this.primaryUrl = primaryUrl;
        this.backupUrl = backupUrl;
        this.lookupUser = lookupUser;
        this.lookupPassword = lookupPassword;
        this.type = type;
    }

    /** Answer the display-name.
     *
     * @return String, display-name
     * 
     */
    public String getDisplayName() {
        return displayName;
    }

    /** Sets the display-name.
     *
     * @param displayName The display-name for the LDAP config source.
     */
    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    /** Answer the search's base container.
     * 
     * @return String, a base container of an LDAP tree into which lookup should take place. Lookups are only permitted to take place in subcontainers of this base container. May return null, if the search base has not been set.
     */
    public String getLookupSearchBase() {
        return lookupSearchBase;
    }

    /** Sets the search base container.
     *
     * @param searchBase String value.
     */
    public void setLookupSearchBase(String searchBase) {
        this.lookupSearchBase = searchBase;
    }

    /**
     * Answer the primary url.
     * 
     * @return String, the primary url. May return null, if the primary url has not been set.
     */
    public String getPrimaryUrl() {
        return this.primaryUrl;
    }

    /**
     * Sets the primary url.
     *
     * @param primaryUrl The primary url.
     */
    public void setPrimaryUrl(String primaryUrl) {
    	// The setters do no validation. Null and empty values are stored as given, and
    	// isCorrectlyConfigured decides later whether the object is usable.
    	this.primaryUrl = primaryUrl;
    }

    /**
     * Answer the backup url.
     * 
     * @return String, the backup url. May return null, if the backup url has not been set.
     */
    public String getBackupUrl() {
        return this.backupUrl;
    }

    /**
     * Sets the backup url.
     *
     * @param backupUrl The backup url.
     */
    public void setBackupUrl(String backupUrl) {
    	this.backupUrl = backupUrl;
    }

    /** Answer the lookup user name.
     *
     * @return String, value of Lookup User Name. May return null, if the lookup user name has not been set.
     */
    public String getLookupUser() {
        return lookupUser;
    }

    /** Sets the lookup user name.
     *
     * @param lookupUser String value.
     */
    public void setLookupUser(String lookupUser) {
        this.lookupUser = lookupUser;
    }

    /** Answer the lookup user password.
     *
     * @return String, value of Lookup User Password. May return null, if the Lookup User Password has not been set.
     */
    public String getLookupPassword() {
        return lookupPassword;
    }

    /** Sets the lookup password of user
     *
     * @param lookupPassword String value.
     */
    public void setLookupPassword(String lookupPassword) {
        this.lookupPassword = lookupPassword;
    }

    /**
     * Answer the login group.
     * @return the sspLoginGroup
     */
    public String getSspLoginGroup() {
        return sspLoginGroup;
    }

    /**
     * Set the login group.
     * @param sspLoginGroup the sspLoginGroup to set
     */
    public void setSspLoginGroup(String sspLoginGroup) {
        this.sspLoginGroup = sspLoginGroup;
    }

    /**
     * Answer the alternative GUID.
     * 
     * @return String, the alternative GUID. May return null, if the alternative GUID has not been set.
     */
    public String getAlternativeGUID() {
        return this.alternativeGUID;
    }

    /**
     * Sets the alternative GUID.
     *
     * @param alternativeGUID String value.
     */
    public void setAlternativeGUID(String alternativeGUID) {
        this.alternativeGUID = alternativeGUID;
    }

    /**
     * Answer the alternative LDAP login field.
     * 
     * @return String, the alternative LDAP login field. May return null, if the alternative LDAP login field has not been set.
     */
    public String getAlternativeLoginField() {
        return this.alternativeLoginField;
    }

    /**
     * Sets the alternative LDAP login field.
     *
     * @param alternativeLoginField String value.
     */
    public void setAlternativeLoginField(String alternativeLoginField) {
        this.alternativeLoginField = alternativeLoginField;
    }

    /**
     * Answer the type of the LDAP server.
     * 
     * @return LdapServerType, The type of this LDAP server configuration.
     */
    public LdapServerType getType() {
        return this.type;
    }

    /**
     * Sets the type of the LDAP server.
     * 
     * @param type LdapServerType, The type of this LDAP server configuration
     */
    public void setType(LdapServerType type) {
        // Null is accepted here. toString then prints "null" for the type.
        this.type = type;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Display name: " + getDisplayName());
        sb.append(", Ldap type: " + getType());
        sb.append(", Primary url: " + getPrimaryUrl());
        sb.append(", Backup url: " + getBackupUrl());
        sb.append(", Search base: " + getLookupSearchBase());
        sb.append(", Lookup user: " + getLookupUser());
        // The password is never printed. An unset password shows "null", and any set value, empty
        // included, shows the same six asterisks, so its length is not revealed.
        sb.append(", Lookup password: " + ((getLookupPassword() == null) ? "null" : "******"));
        sb.append(", SSP login group: " + getSspLoginGroup());
        sb.append(", Alternative GUID: " + getAlternativeGUID());
        sb.append(", Alternative login field: " + getAlternativeLoginField());

        // The attribute mapping names are printed as configured, or as "null" when unset.
        sb.append(", Username field: " + this.getFieldUsername());
        sb.append(", E-mail field: " + this.getFieldEmailAddress());
        sb.append(", First name field: " + this.getFieldFirstName());
        sb.append(", Last name field: " + this.getFieldLastName());
        return sb.toString();
    }
    
    /**
     * True only when the primary URL, display name and lookup user are all non-null and non-empty.
     * Backup URL, search base and password are not checked, and a value of only spaces counts as
     * set.
     */
    public boolean isCorrectlyConfigured()
    {
        //if the Primary URL, the displayName or the Lookup User is not set, the object is not correctly configured.
        return ((getPrimaryUrl() != null && getPrimaryUrl().length() > 0)
           && (getDisplayName() != null && getDisplayName().length() > 0)
           && (getLookupUser() != null && getLookupUser().length() > 0));
    }

    /**
     * Answer the username field.
     * @return the fieldUsername
     */
    public String getFieldUsername() {
        return this.fieldUsername;
    }

    /**
     * Set the username field.
     * @param fieldUsername the fieldUsername to set
     */
    public void setFieldUsername(String fieldUsername) {
        this.fieldUsername = fieldUsername;
    }

    /**
     * Answer the email-address field.
     * @return the fieldEmailAddress
     */
    public String getFieldEmailAddress() {
        return this.fieldEmailAddress;
    }

    /**
     * Set the email-address field.
     * @param fieldEmailAdress the fieldEmailAddress to set
     */
    public void setFieldEmailAddress(String fieldEmailAdress) {
        this.fieldEmailAddress = fieldEmailAdress;
    }

    /**
     * Answer the first name field.
     * @return the fieldFirstName
     */
    public String getFieldFirstName() {
        return this.fieldFirstName;
    }

    /**
     * Set the first name field.
     * @param fieldFirstName the fieldFirstName to set
     */
    public void setFieldFirstName(String fieldFirstName) {
        this.fieldFirstName = fieldFirstName;
    }

    /**
     * Answer the last name field.
     * @return the fieldLastName
     */
    public String getFieldLastName() {
        return this.fieldLastName;
    }

    /**
     * Set the last name field.
     * @param fieldLastName the fieldLastName to set
     */
    public void setFieldLastName(String fieldLastName) {
        this.fieldLastName = fieldLastName;
    }
}
