package com.dalvavio.mobilecontrol.server.tools.applevpp.request;

/**
 * Request object for the associate license request.
 */
public class AssociateLicenseRequest extends Request{
  
  /**
   * Pricing param value STDQ.
   */
  public static final String PRICING_PARAM_STDQ = "STDQ";
  
  /**
   * Pricing param value PLUS.
   */
  public static final String PRICING_PARAM_PLUS = "PLUS";
  
  /**
   * Every field starts as null. The admin constructor fills only clientUserIdStr and adamId, so
   * userId, licenseId and pricingParam stay null until their setters run.
   */
  private String userId;
  private String clientUserIdStr;
  private String licenseId;
  private String adamId;
  /**
   * Held as a free string. setPricingParam does not check it against PRICING_PARAM_STDQ or
   * PRICING_PARAM_PLUS, so any value, including null, is kept.
   */
  private String pricingParam;
  
  /**
   * Default constructor.
   */
  public AssociateLicenseRequest(){
  }
  
  /**
   * Admin constructor.
   * @param sToken authentication token.
   * @param clientUserIdStr VPP client user Id.
   * @param adamId application identifier.
   */
  public AssociateLicenseRequest(final String sToken, final String clientUserIdStr, final String adamId){
    // sToken is the protected field of Request. Within this class, only this constructor sets it.
    this.sToken = sToken;
    this.clientUserIdStr = clientUserIdStr;
    this.adamId = adamId;
  }

  /**
   * @return user Id.
   */
  public String getUserId() {
    return userId;
  }

  /**
   * @param userId VPP cloud user id.
   */
  public void setUserId(final String userId) {
    this.userId = userId;
  }

  /**
   * @return VPP client user id.
   */
  public String getClientUserIdStr() {
    return clientUserIdStr;
  }

  /**
   * @param clientUserIdStr client user id.
   */
  public void setClientUserIdStr(final String clientUserIdStr) {
    this.clientUserIdStr = clientUserIdStr;
  }

  /**
   * @return license identifier.
   */
  public String getLicenseId() {
    return licenseId;
  }

  /**
   * @param licenseId license identfier.
   */
  public void setLicenseId(final String licenseId) {
    this.licenseId = licenseId;
  }

  /**
   * @return application identifier.
   */
  public String getAdamId() {
    return adamId;
  }

  /**
   * @param adamId application identifier.
   */
  public void setAdamId(final String adamId) {
    this.adamId = adamId;
  }

  /**
   * @return pricing parameter.
   */
  public String getPricingParam() {
    return pricingParam;
  }

  /**
   * @param pricingParam pricing parameter.
   */
  public void setPricingParam(final String pricingParam) {
    this.pricingParam = pricingParam;
  }
}
