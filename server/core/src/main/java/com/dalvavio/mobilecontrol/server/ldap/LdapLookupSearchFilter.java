/*
 * Holds user search criteria for LdapLookupService.getList, which turns each non-empty value into
 * an escaped equality clause ANDed with a person object-class test; a '*' in a value stays a
 * wildcard.
 */
package com.dalvavio.mobilecontrol.server.ldap;

/**
 * The values a user lookup in the directory filters by; empty values are left out of the search.
 */
public class LdapLookupSearchFilter
{
  /**
   * Compared with the CN attribute itself rather than a configured field.
   */
  private String commonName;
  private String sAMAccountName;
  /**
   * Compared with the attribute the server config names as the email field, as are first name,
   * last name and username with their own fields.
   */
  private String emailAddress;
  private String firstName;
  private String lastName;
  private String username;

  public String getCommonName()
  {
    return commonName;
  }

  public String getSAMAccountName()
  {
    return sAMAccountName;
  }

  public String getEmailAddress()
  {
    return emailAddress;
  }

  public void setEmailAddress( String emailAddress )
  {
    this.emailAddress = emailAddress;
  }

  public String getFirstName()
  {
    return firstName;
  }

  public void setFirstName( String firstName )
  {
    this.firstName = firstName;
  }

  public String getLastName()
  {
    return lastName;
  }

  public void setLastName( String lastName )
  {
    this.lastName = lastName;
  }

  public String getUsername()
  {
    return username;
  }

  public void setUsername( String username )
  {
    this.username = username;
  }

  @Override
  public String toString()
  {
    // getList puts this text into its log and exception messages.
    return "LdapLookupSearchFilter [commonName=" + commonName + ", sAMAccountName=" + sAMAccountName + ", emailAddress="
        + emailAddress + ", firstName=" + firstName + ", lastName=" + lastName + ", username=" + username + "]";
  }
}
