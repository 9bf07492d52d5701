package com.dalvavio.mobilecontrol.server.ldap;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * This is an LDAP query result. It contains the result of one LDAP query: GUID, common name,
 * distinguished name, the groups from the MemberOf attributes and optional user fields like
 * username, email address, phone number, first name and last name.
 *
 */
public class LdapLookupResult {

    /**
     * Mandatory result field of the LDAP query. The GUID of the user.
     */
    private String guid;

    /**
     * Mandatory result field of the LDAP query. The common name of the user.
     */
    private String commonName;

    /**
     * Mandatory result field of the LDAP query. The distinguished name of the user.
     */
    private String distinguishedName;

    /**
     * Optional result field of the LDAP query. This result field contains a list of directory groups an user is
     * member of {@code "MemberOf"}.
     */
    private Set<String> memberOfGroups;
    
	/** The user name. */
	private String username;

	/** The  email address. */
	private String email;

	/** The  phone number. */
	private String phonenumber;

	/** The  firstname. */
	private String firstname;

	/** The  lastname. */
	private String lastName;

    /** An optional external guid field for an LDAP user, if it is accessable in the search path. */
    private String fieldGuid;
    
    /**
     * Constructor initiated set the {@code memberOfGroups} to a plain {@link HashSet}.
     * 
     */
    public LdapLookupResult() {
        // The set is created up front so addMemberOfGroups never meets null. Being a set, it
        // stores each group name once.
        memberOfGroups = new HashSet<String>();
    }

    // Getters
    /**
     * This is the {@code GUID} of the user.
     * 
     * @return GUID of the user as {@code String} value.
     */
    public String getGuid() {
        return guid;
    }

    /**
     * Sets the GUID string.
     * 
     * @param guid GUID of the LDAP user.
     */
    void setGuid(String guid) {
        // The GUID, common name, distinguished name, groups and GUID field have package-private
        // setters, so only classes in this package fill them. Email, username, phone number and
        // names are public.
        this.guid = guid;
    }

    /**
     * This is the common name of the LDAP user.
     * 
     * @return Common name of the LDAP user.
     */
    public String getCommonName() {
        return commonName;
    }

    /**
     * This is the common name of the LDAP user.
     * 
     * @param commonName Common name of the LDAP user.
     */
    void setCommonName(String commonName) {
        this.commonName = commonName;
    }

    /**
     * The distinguished name of the user. for example: CN=Hallo,OU=Welt,DC=At,DC=Com<br>
     * 
     * @return Distinguished name of the user. For example {@code CN=Hallo,OU=Welt,DC=At,DC=Com} .
     */
    public String getDistinguishedName() {
        return this.distinguishedName;
    }

    /**
     * LDAP query result for distinguished name.
     * 
     * @param distinguishedName This is the distinguished name of the user, for example: CN=Hallo,OU=Welt,DC=At,DC=Com.
     */
    void setDistinguishedName(String distinguishedName) {
        this.distinguishedName = distinguishedName;
    }

    /**
     * This is the list of LDAP groups for which the user has direct membership. The user can possibly be a member of
     * additional groups as well.
     * This method returns a copy of the internal list of member-of-groups.
     *
     * @return A {@link java.util.List} of users groups.
     */
    public List<String> getMemberOfGroups() {
        // Each call returns a fresh copy, so changing the list leaves this record untouched. The
        // order follows the HashSet, not the order of insertion.
        return new ArrayList<String>(memberOfGroups);
    }

    /**
     * Add a member of group to this user record.
     * 
     * @param group Group to add.
     */
    void addMemberOfGroups(String group) {
        // Duplicates are dropped by exact String equality, so "Admins" and "admins" are both kept.
        this.memberOfGroups.add(group);
    }

    /** Answer the email address.
     *
     * @return String, the email address. May return null, if the email address has not been set.
     */
    public String getEmail() {
        return email;
    }

    /**
     * Answer the GuidField.
     * @return the fieldGuid
     */
    public String getFieldGuid() {
        return fieldGuid;
    }

    /**
     * Set the GuidField.
     * @param fieldGuid the fieldGuid to set
     */
    void setFieldGuid(String fieldGuid) {
        this.fieldGuid = fieldGuid;
    }

    /** Set the email address.
     *
     * @param email String value.
     */
    public void setEmail(String email) {
        this.email = email;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("GUID: " + getGuid());
        // A null GUID field is shown as "default".
        sb.append(", GUID field: " + ((this.getFieldGuid() != null) ? this.getFieldGuid() : "default"));
        sb.append(", Common name: " + getCommonName());
        sb.append(", Distinguished name: " + getDistinguishedName());
        sb.append(", memberOf groups: [");
        // getMemberOfGroups never returns null, and each call here builds a separate copy of the
        // set.
        if (getMemberOfGroups() != null) {
            for (Iterator<String> iter = getMemberOfGroups().iterator(); iter.hasNext();) {
                String field = iter.next();
                sb.append(field);
                if (iter.hasNext()) {
                    sb.append(", ");
                }
            }
        }
        sb.append("]");
        sb.append(", Username:");
        sb.append(getUsername());
        sb.append(", Phonenumber:");
        sb.append(getPhonenumber());
        sb.append(", E-mail address: ");
        sb.append(getEmail());
        return sb.toString();
    }

    public String getPhonenumber() {
        return this.phonenumber;
    }
    
    public void setPhonenumber(String phonenumber) {
        this.phonenumber = phonenumber;
    }
    
    public String getUsername() {
        return this.username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getFirstname() {
        return this.firstname;
    }

    public void setFirstname(String firstname) {
        this.firstname = firstname;
    }

    public String getLastName() {
        return this.lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }
}
