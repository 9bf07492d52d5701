package com.dalvavio.mobilecontrol.server.tools.applevpp.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

/**
 * VPPUser together with its licenses.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class VPPUserWithLicenses extends VPPUser {

  /**
   * Returns the value of the <code>licenses</code> property, creating an
   * empty list if it is not set.
   */
  public List<VPPLicense> getLicenses () {
    // Created on first read, so this never returns null; the live list is returned, so adding to
    // it changes this user.
    if (licenses == null) {
      licenses = new ArrayList<>();
    }
    return licenses;
  }

  private List<VPPLicense> licenses;

  @Override
  public String toString () {
    final StringBuilder sb =
        new StringBuilder("VPPUserWithLicenses [");
    // Reads the field directly, so a list never fetched prints as null instead of being created.
    sb.append("licenses=")
        .append(this.licenses).append(", userId=").append(this.userId)
        .append(", clientUserIdStr=").append(this.clientUserIdStr)
        .append(", itsIdHash=").append(this.itsIdHash).append(", email=")
        .append(this.email).append(", status=").append(this.status)
        .append(", inviteUrl=").append(this.inviteUrl).append("]");
    return sb.toString();
  }

}
