/*
 * Holds one user's fields as protected values that only have getters. Unknown JSON properties are
 * ignored, and the implicit no-argument constructor is the only constructor.
 */
package com.dalvavio.mobilecontrol.server.tools.applevpp.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A user registered with the VPP account as the VPP service lists it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class VPPUser {
  protected String userId;
  protected String clientUserIdStr;
  protected String itsIdHash;
  protected String email;
  protected String status;
  protected String inviteUrl;

  public String getUserId () {
    return userId;
  }

  public String getClientUserIdStr () {
    return clientUserIdStr;
  }

  public String getItsIdHash () {
    return itsIdHash;
  }

  public String getEmail () {
    return email;
  }

  public String getStatus () {
    return status;
  }

  public String getInviteUrl () {
    return inviteUrl;
  }

  @Override
  public String toString () {
    // The string includes the email address and the invite URL, so logging an instance records
    // those values.
    return "VPPUser [userId=" + userId + ", clientUserIdStr=" + clientUserIdStr + ", itsIdHash=" + itsIdHash
        + ", email=" + email + ", status=" + status + ", inviteUrl=" + inviteUrl + "]";
  }
}
