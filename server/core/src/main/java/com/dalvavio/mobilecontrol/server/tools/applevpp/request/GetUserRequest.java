package com.dalvavio.mobilecontrol.server.tools.applevpp.request;

/**
 * Request object for the getUser request.
 */
public class GetUserRequest extends Request{
  
  
  
  /**
   * The admin constructor sets only sToken and clientUserIdStr. userId and itsIdHash stay null
   * unless set.
   */
  private String userId;
  private String clientUserIdStr;
  private String itsIdHash;
  
  /**
   * Default constructor.
   */
  public GetUserRequest(){
  }
  
  /**
   * Admin constructor.
   * @param sToken to authenticate user.
   * @param clientUserIdStr token for user.
   */
  public GetUserRequest(final String sToken, final String clientUserIdStr){
    // The default constructor leaves sToken null, and Request has no setter for it, so only this
    // constructor gives the request a token.
    this.sToken = sToken;
    this.clientUserIdStr = clientUserIdStr;
  }

  /**
   * @param userId the userId.
   */
  public void setUserId(final String userId) {
    this.userId = userId;
  }
  
  /**
   * @param clientUserIdStr
   *         the clientUserIdStr to set.
   */
  public void setClientUserIdStr(final String clientUserIdStr) {
    this.clientUserIdStr = clientUserIdStr;
  }
  
  /**
   * @param itsIdHash the itsIdHash
   */
  public void setItsIdHash(final String itsIdHash) {
    this.itsIdHash = itsIdHash;
  }
  
  /**
   * @return the userId.
   */
  public String getUserId() {
    return userId;
  }
  
  /**
   * @return the clientUserIdStr.
   */
  public String getClientUserIdStr() {
    return clientUserIdStr;
  }
  
  /**
   * @return the itsIdHash.
   */
  public String getItsIdHash() {
    return itsIdHash;
  }
}
