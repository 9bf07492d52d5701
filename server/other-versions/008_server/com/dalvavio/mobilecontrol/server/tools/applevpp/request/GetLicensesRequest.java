/*
 * Carries the parameters of one license listing: the inherited sToken, adamId, since-modified
 * token, batch token and an optional pricing parameter. The constructor sets all of them except
 * pricingParam, which stays null until setPricingParam is called.
 */
package com.dalvavio.mobilecontrol.server.tools.applevpp.request;

public class GetLicensesRequest extends Request {

  private String batchToken;
  private String sinceModifiedToken;
  private String adamId;
  private String pricingParam;

  /**
   * The parameter order is adamId, then sinceModifiedToken, which differs from the order in
   * AppleVPPClient's vpp.getLicenses call.
   */
  public GetLicensesRequest(String sToken, String adamId, String sinceModifiedToken, String batchToken) {
    super();
    this.sToken = sToken;
    this.adamId = adamId;

    this.batchToken = batchToken;
    this.sinceModifiedToken = sinceModifiedToken;
  }

  public void setBatchToken(String batchToken) {
    this.batchToken = batchToken;
  }

  public void setSinceModifiedToken(String sinceModifiedToken) {
    this.sinceModifiedToken = sinceModifiedToken;
  }

  public void setAdamId(String adamId) {
    this.adamId = adamId;
  }

  public void setPricingParam(String pricingParam) {
    this.pricingParam = pricingParam;
  }

  public String getBatchToken() {
    return this.batchToken;
  }

  public String getSinceModifiedToken() {
    return this.sinceModifiedToken;
  }

  public String getAdamId() {
    return this.adamId;
  }

  public String getPricingParam() {
    return this.pricingParam;
  }
}
