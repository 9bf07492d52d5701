package com.dalvavio.mobilecontrol.server.tools.applevpp.request;

/**
 * Request object for the retireUser request.
 *
 */
public class RetireUserRequest extends Request{
  
  /**
   * The only field besides sToken. It is null after the default constructor until
   * setClientUserIdStr runs.
   */
  private String clientUserIdStr;

  /**
   * Default constructor.
   */
  public RetireUserRequest(){
    
  }
  
  /**
   * Admin constructor.
   * @param sToken token for user.
   * @param clientUserIdStr assign user token.
   */
  public RetireUserRequest(final String sToken, final String clientUserIdStr){
    // Both values are stored as given, with no null check.
    this.sToken = sToken;
    this.clientUserIdStr = clientUserIdStr;
  }
  
  /**
   * @return the clientUserIdStr.
   */
  public String getClientUserIdStr() {
    return clientUserIdStr;
  }
  
  /**
   * @param clientUserIdStr
   *         the clientUserIdStr to set.
   */
  public void setClientUserIdStr(final String clientUserIdStr) {
    this.clientUserIdStr = clientUserIdStr;
  }
}
