/*
 * Holds the service configuration reply: nine URL strings, made up of one invitation email link
 * and eight service endpoints for registering, editing, fetching, retiring and listing users and
 * for listing, associating and disassociating licenses. Jackson fills it from JSON and skips
 * unknown keys, and callers only read it.
 */
package com.dalvavio.mobilecontrol.server.tools.applevpp.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Response object for the service config request.
 *
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class VPPServiceConfig {

  /**
   * Any URL missing from the reply is left null, and its getter then returns null.
   */
  private String invitationEmailUrl;
  private String registerUserSrvUrl;
  private String editUserSrvUrl;
  /**
   * Jackson takes a property name from a getter by dropping "get" and lowering the next letter, so
   * getGetUserSrvUrl maps to the key getUserSrvUrl, which matches this field. The doubled prefix
   * in the getter names follows from the field names.
   */
  private String getUserSrvUrl;
  private String retireUserSrvUrl;
  private String getUsersSrvUrl;
  private String getLicensesSrvUrl;
  private String associateLicenseSrvUrl;
  private String disassociateLicenseSrvUrl;
  
  /**
   * @return the invitationEmailUrl.
   */
  public String getInvitationEmailUrl() {
    return invitationEmailUrl;
  }
  
  /**
   * @return the registerUserSrvUrl.
   */
  public String getRegisterUserSrvUrl() {
    return registerUserSrvUrl;
  }
  
  /**
   * @return the editUserSrvUrl.
   */
  public String getEditUserSrvUrl() {
    return editUserSrvUrl;
  }
  
  /**
   * @return the getUserSrvUrl.
   */
  public String getGetUserSrvUrl() {
    return getUserSrvUrl;
  }
  
  /**
   * @return the retireUserSrvUrl.
   */
  public String getRetireUserSrvUrl() {
    return retireUserSrvUrl;
  }
  
  /**
   * @return the getUsersSrvUrl.
   */
  public String getGetUsersSrvUrl() {
    return getUsersSrvUrl;
  }
  
  /**
   * @return the getLicensesSrvUrl.
   */
  public String getGetLicensesSrvUrl() {
    return getLicensesSrvUrl;
  }
  
  /**
   * @return the associateLicenseSrvUrl.
   */
  public String getAssociateLicenseSrvUrl() {
    return associateLicenseSrvUrl;
  }
  
  /**
   * @return the disassociateLicenseSrvUrl.
   */
  public String getDisassociateLicenseSrvUrl() {
    return disassociateLicenseSrvUrl;
  }
  
  @Override
  public String toString() {
    // Lists all nine URLs in field order, so a missing one shows as null.
    return new StringBuilder("VPPServiceConfig [invitationEmailUrl=").append(invitationEmailUrl)
            .append(", registerUserSrvUrl=").append(registerUserSrvUrl)
            .append(", editUserSrvUrl=").append(editUserSrvUrl)
            .append(", getUserSrvUrl=").append(getUserSrvUrl)
            .append(", retireUserSrvUrl=").append(retireUserSrvUrl)
            .append(", getUsersSrvUrl=").append(getUsersSrvUrl)
            .append(", getLicensesSrvUrl=").append(getLicensesSrvUrl)
            .append(", associateLicenseSrvUrl=").append(associateLicenseSrvUrl)
            .append(", disassociateLicenseSrvUrl=").append(disassociateLicenseSrvUrl)
            .append("]").toString();
  }
}
