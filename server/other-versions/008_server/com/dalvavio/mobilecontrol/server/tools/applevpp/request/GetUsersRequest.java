/*
 * Carries the parameters of one user listing: the inherited sToken, a since-modified token, a
 * batch token and the retired flag, which is stored as a string.
 */
package com.dalvavio.mobilecontrol.server.tools.applevpp.request;

public class GetUsersRequest extends Request {

  private String includeRetired;
  private String batchToken;
  private String sinceModifiedToken;

  public GetUsersRequest(final String sToken, final boolean includeRetired, final String sinceModifiedToken, final String batchToken) {
    this.sToken = sToken;

    this.sinceModifiedToken = sinceModifiedToken;
    this.batchToken = batchToken;

    // The boolean becomes the string "1" or "0"; for example, true gives "1".
    if (includeRetired) {
      this.includeRetired = "1";
    } else {
      this.includeRetired = "0";
    }
  }

  /**
   * Stores any string as given, without the "1"/"0" conversion the constructor applies.
   */
  public void setIncludeRetired(final String includeRetired) {
    this.includeRetired = includeRetired;
  }

  public void setBatchToken(final String batchToken) {
    this.batchToken = batchToken;
  }

  public void setSinceModifiedToken(final String sinceModifiedToken) {
    this.sinceModifiedToken = sinceModifiedToken;
  }

  public String getIncludeRetired() {
    return this.includeRetired;
  }

  public String getBatchToken() {
    return this.batchToken;
  }

  public String getSinceModifiedToken() {
    return this.sinceModifiedToken;
  }
}
