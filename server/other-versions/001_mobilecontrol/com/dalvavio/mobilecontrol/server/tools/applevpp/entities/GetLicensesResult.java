/*
 * Pairs a list of licenses with a sinceModifiedToken string, set through the two-argument
 * constructor and read through getters; the no-argument constructor leaves both null.
 */
package com.dalvavio.mobilecontrol.server.tools.applevpp.entities;

import java.util.List;

public class GetLicensesResult {
  private List<VPPLicenseWithUser> licenses;
  private String sinceModifiedToken;

  public GetLicensesResult () {
  }

  public GetLicensesResult (List<VPPLicenseWithUser> licenses, String sinceModifiedToken) {
    this.licenses = licenses;
    this.sinceModifiedToken = sinceModifiedToken;
  }

  public List<VPPLicenseWithUser> getLicenses () {
    return licenses;
  }

  public String getSinceModifiedToken () {
    return sinceModifiedToken;
  }

}
