/*
 * Adds a license list to VPPUser; the annotation makes Jackson skip unknown JSON properties when
 * reading it.
 */
package com.dalvavio.mobilecontrol.server.tools.applevpp.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown=true)
public class VPPUserWithLicenses extends VPPUser {
  private List<VPPLicense> licenses;

  public List<VPPLicense> getLicenses() {
    // The list is created lazily, so getLicenses never returns null, and later calls return the
    // same list object.
    if (this.licenses == null) {
      this.licenses = new ArrayList<VPPLicense>();
    }
    return this.licenses;
  }

  @Override
  public String toString() {
    return "VPPUserWithLicenses [licenses=" + licenses + ", userId=" + userId + ", clientUserIdStr=" + clientUserIdStr + ", itsIdHash="
        + itsIdHash + ", email=" + email + ", status=" + status + ", inviteUrl=" + inviteUrl + "]";
  }

}
