package com.dalvavio.mobilecontrol.server.tools.applevpp.request;

/**
 * The constructor sets the token, clientUserIdStr and adamId only. userId, licenseId and
 * pricingParam stay null until their setters are called.
 */
public class AssociateLicenseRequest extends Request {

  // request parameter values for Apple prices
  public static final String PRICING_PARAM_STDQ = "STDQ";
  public static final String PRICING_PARAM_PLUS = "PLUS";

  private String userId;
  private String clientUserIdStr;
  private String licenseId;
  private String adamId;

  // optional parameter
  private String pricingParam;

  /**
   * sToken is the field inherited from Request.
   */
  public AssociateLicenseRequest(String sToken, String clientUserIdStr, String adamId) {
    super();
    this.sToken = sToken;
    this.clientUserIdStr = clientUserIdStr;
    this.adamId = adamId;
  }

  /**
   * @return the userId
   */
  public String getUserId() {
    return userId;
  }

  /**
   * @param userId
   *          the userId to set
   */
  public void setUserId(String userId) {
    this.userId = userId;
  }

  /**
   * @return the clientUserIdStr
   */
  public String getClientUserIdStr() {
    return clientUserIdStr;
  }

  /**
   * @param clientUserIdStr
   *          the clientUserIdStr to set
   */
  public void setClientUserIdStr(String clientUserIdStr) {
    this.clientUserIdStr = clientUserIdStr;
  }

  /**
   * @return the licenseId
   */
  public String getLicenseId() {
    return licenseId;
  }

  /**
   * @param licenseId
   *          the licenseId to set
   */
  public void setLicenseId(String licenseId) {
    this.licenseId = licenseId;
  }

  /**
   * @return the adamId
   */
  public String getAdamId() {
    return adamId;
  }

  /**
   * @param adamId
   *          the adamId to set
   */
  public void setAdamId(String adamId) {
    this.adamId = adamId;
  }

  /**
   * @return the pricingParam
   */
  public String getPricingParam() {
    return pricingParam;
  }

  /**
   * @param pricingParam
   *          the pricingParam to set
   */
  public void setPricingParam(String pricingParam) {
    this.pricingParam = pricingParam;
  }

}
