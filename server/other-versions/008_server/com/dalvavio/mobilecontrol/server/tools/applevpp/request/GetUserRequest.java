/*
 * Carries the keys for looking up one user; the constructor sets the inherited sToken and
 * clientUserIdStr, while userId and itsIdHash stay null until their setters are called.
 */
package com.dalvavio.mobilecontrol.server.tools.applevpp.request;

public class GetUserRequest  extends Request {

  private String userId;
  private String clientUserIdStr;
  private String itsIdHash;

  /**
   * No explicit super(), but Java inserts the same implicit call.
   */
  public GetUserRequest(String sToken, String clientUserIdStr) {
    this.sToken = sToken;
    this.clientUserIdStr = clientUserIdStr;
  }

  public void setUserId(String userId) {
    this.userId = userId;
  }

  public void setClientUserIdStr(String clientUserIdStr) {
    this.clientUserIdStr = clientUserIdStr;
  }

  public void setItsIdHash(String itsIdHash) {
    this.itsIdHash = itsIdHash;
  }

  public String getUserId() {
    return this.userId;
  }

  public String getClientUserIdStr() {
    return this.clientUserIdStr;
  }

  public String getItsIdHash() {
    return this.itsIdHash;
  }
}
