/*
 * Holds the users from one user query and the since-modified token, which AppleVPPClient.getUsers
 * stores for its next call of the same kind.
 */
package com.dalvavio.mobilecontrol.server.tools.applevpp.entities;

import java.util.List;

public class GetUsersResult {
  private List<VPPUser> users = null;
  private String sinceModifiedToken;

  public GetUsersResult(List<VPPUser> users, String sinceModifiedToken) {
    super();
    this.users = users;
    this.sinceModifiedToken = sinceModifiedToken;
  }

  public List<VPPUser> getUsers() {
    return this.users;
  }

  public String getSinceModifiedToken() {
    return this.sinceModifiedToken;
  }
}
