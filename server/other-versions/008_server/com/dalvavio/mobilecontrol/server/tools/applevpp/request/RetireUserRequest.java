/*
 * Carries the inherited sToken and the client user id that name the user to retire; both are set
 * in the constructor.
 */
package com.dalvavio.mobilecontrol.server.tools.applevpp.request;

public class RetireUserRequest extends Request {

  private String clientUserIdStr;

  public RetireUserRequest(String sToken, String clientUserIdStr) {
    super();
    this.sToken = sToken;
    this.clientUserIdStr = clientUserIdStr;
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

}
