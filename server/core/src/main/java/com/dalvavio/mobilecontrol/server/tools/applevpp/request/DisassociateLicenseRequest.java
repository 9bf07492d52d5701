/*
 * Request that pairs a token inherited from its parent with one license ID, and sets both in the
 * constructor.
 */
package com.dalvavio.mobilecontrol.server.tools.applevpp.request;

public class DisassociateLicenseRequest extends Request {

  private String licenseId;

  public DisassociateLicenseRequest(String sToken, String licenseId) {
    super();
    // sToken is declared in Request and is assigned here, after super() has run.
    this.sToken = sToken;
    this.licenseId = licenseId;
  }

  public String getLicenseId() {
    return licenseId;
  }

  public void setLicenseId(String licenseId) {
    this.licenseId = licenseId;
  }

}
