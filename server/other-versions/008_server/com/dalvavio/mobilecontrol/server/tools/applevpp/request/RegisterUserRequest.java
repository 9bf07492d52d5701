/*
 * Carries the inherited sToken, the client user id and the email for registering one user; every
 * field is set in the constructor and can be replaced through setters.
 */
package com.dalvavio.mobilecontrol.server.tools.applevpp.request;

public class RegisterUserRequest extends Request {

  private String clientUserIdStr;
  private String email;

  public RegisterUserRequest(String sToken, String clientUserIdStr, String email) {
    this.sToken = sToken;
    this.clientUserIdStr = clientUserIdStr;
    this.email = email;
  }

  public void setClientUserIdStr(String clientUserIdStr) {
    this.clientUserIdStr = clientUserIdStr;
  }

  public void setEmail(String email) {
    this.email = email;
  }

  public String getClientUserIdStr() {
    return this.clientUserIdStr;
  }

  public String getEmail() {
    return this.email;
  }
}
