package com.dalvavio.mobilecontrol.server.tools.applevpp.request;

/**
 * Request object for the getLicenses request.
 *
 */

public class GetLicensesRequest extends Request{
  
  /**
   * All fields are null after the default constructor. The admin constructor never sets
   * pricingParam.
   */
  private String batchToken;
  private String sinceModifiedToken;
  private String adamId;
  /**
   * Kept as given; nothing here limits it to the pricing constants of AssociateLicenseRequest.
   */
  private String pricingParam;
  
  /**
   * Default constructor.
   */
  public GetLicensesRequest(){
    
  }
  
  /**
   * Admin constructor.
   * @param sToken authentication token.
   * @param adamId application identifier.
   * @param sinceModifiedToken time token.
   * @param batchToken batch token.
   */
  public GetLicensesRequest(final String sToken, final String adamId, 
                            final String sinceModifiedToken, final String batchToken) {
    // The parameters come in the order sToken, adamId, sinceModifiedToken, batchToken. Both tokens
    // are Strings, so swapping them at a call site still compiles.
    this.sToken = sToken;
    this.adamId = adamId;
    this.batchToken = batchToken;
    this.sinceModifiedToken = sinceModifiedToken;
  }
  
  /**
   * @param batchToken to set.
   */
  public void setBatchToken(final String batchToken) {
    this.batchToken = batchToken;
  }
  
  /**
   * @param sinceModifiedToken to set.
   */
  public void setSinceModifiedToken(final String sinceModifiedToken) {
    this.sinceModifiedToken = sinceModifiedToken;
  }
  
  /**
   * @param adamId to set.
   */
  public void setAdamId(final String adamId) {
    this.adamId = adamId;
  }
  
  /**
   * @param pricingParam to set.
   */
  public void setPricingParam(final String pricingParam) {
    this.pricingParam = pricingParam;
  }
  
  /**
   * @return the batchToken.
   */
  public String getBatchToken() {
    return batchToken;
  }
  
  /**
   * @return the sinceModifiedToken
   */
  public String getSinceModifiedToken() {
    return sinceModifiedToken;
  }
  
  /**
   * @return the adamId.
   */
  public String getAdamId() {
    return adamId;
  }
  
  /**
   * @return the pricingParam.
   */
  public String getPricingParam() {
      return pricingParam;
  }
}
