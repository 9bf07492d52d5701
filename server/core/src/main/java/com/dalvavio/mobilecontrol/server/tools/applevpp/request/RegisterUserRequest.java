package com.dalvavio.mobilecontrol.server.tools.applevpp.request;

/**
 * Request object for the registerUser request.
 *
 */
public class RegisterUserRequest extends Request{
  
  /**
   * Both fields are null after the default constructor. The admin constructor sets both along with
   * sToken.
   */
  private String clientUserIdStr;
  private String email;
  
  /**
   * Default constructor.
   */
  public RegisterUserRequest(){
    
  }
  
  /**
   * Admin constructor.
   * @param sToken to authenticate user.
   * @param clientUserIdStr assign token.
   * @param email assign email address.
   */
  public RegisterUserRequest(final String sToken, final String clientUserIdStr, final String email){
    this.sToken = sToken;
    this.clientUserIdStr = clientUserIdStr;
    this.email = email;
  }
  
  /**
   * @param clientUserIdStr the clientUserIdStr to set.
   */
  public void setClientUserIdStr(final String clientUserIdStr) {
    this.clientUserIdStr = clientUserIdStr;
  }
  
  
  /**
   * @param email
   *         the email to set.
   */
  public void setEmail(final String email) {
    // The address is stored without any format check; null and empty strings are kept.
    this.email = email;
  }

  
  /**
   * @return the clientUserIdStr.
   */
  public String getClientUserIdStr() {
    return clientUserIdStr;
  }
  

  /**
   * @return the email.
   */
  public String getEmail() {
    return email;
  }
}
