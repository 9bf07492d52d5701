package com.dalvavio.mobilecontrol.server.tools.applevpp.request;

/**
 * Request object for the getUsers request.
 *
 */
public class GetUsersRequest extends Request{
  
  /**
   * Held as a string flag. The admin constructor writes "1" or "0", while the default constructor
   * leaves it null.
   */
  private String includeRetired;
  private String batchToken;
  private String sinceModifiedToken;
  
  /**
   * Default constructor.
   */
  public GetUsersRequest(){
    //nop
  }
  
  /**
   * Admin constructor.
   * @param sToken authentication token.
   * @param includeRetired retired.
   * @param sinceModifiedToken time token.
   * @param batchToken batch token.
   */
  public GetUsersRequest(final String sToken, final boolean includeRetired, 
                         final String sinceModifiedToken, final String batchToken){
    this.sToken = sToken;
    this.sinceModifiedToken = sinceModifiedToken;
    this.batchToken = batchToken;
    // The boolean maps to "1" for true and "0" for false; this constructor produces no other
    // value.
    if (includeRetired){
      this.includeRetired = "1";
    } else {
      this.includeRetired = "0";
    }
    
  }

  /**
   * @param includeRetired the includeRetired.
   */
  public void setIncludeRetired(final String includeRetired) {
    // Takes any string as is, so values other than "1" and "0" can get in here.
    this.includeRetired = includeRetired;
  }
  
  /**
   * @param batchToken the batchToken to set.
   */
  public void setBatchToken(final String batchToken) {
    this.batchToken = batchToken;
  }
  
  /**
   * @param sinceModifiedToken the sinceModifiedToken to set.
   */
  public void setSinceModifiedToken(final String sinceModifiedToken) {
    this.sinceModifiedToken = sinceModifiedToken;
  }
  
  /**
   * @return the includeRetired.
   */
  public String getIncludeRetired() {
    return includeRetired;
  }
  
  /**
   * @return the batchToken.
   */
  public String getBatchToken() {
    return batchToken;
  }
  
  /**
   * @return the sinceModifiedToken.
   */
  public String getSinceModifiedToken() {
    return sinceModifiedToken;
  }
}
