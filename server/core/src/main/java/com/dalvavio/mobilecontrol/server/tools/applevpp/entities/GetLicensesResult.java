/*
 * Holds the licenses from one license query and the since-modified token, which
 * AppleVPPClient.getLicenses stores for its next call with the same adamId; the list is kept as
 * passed in.
 */
package com.dalvavio.mobilecontrol.server.tools.applevpp.entities;

import java.util.List;

public class GetLicensesResult {
  private List<VPPLicenseWithUser> licenses = null;
  private String sinceModifiedToken;

  public GetLicensesResult(List<VPPLicenseWithUser> licenses, String sinceModifiedToken) {
    super();
    this.licenses = licenses;
    this.sinceModifiedToken = sinceModifiedToken;
  }

  public List<VPPLicenseWithUser> getLicenses() {
    return this.licenses;
  }

  public String getSinceModifiedToken() {
    return this.sinceModifiedToken;
  }
}
