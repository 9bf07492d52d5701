/*
 * Pairs a list of VPP users with a sinceModifiedToken, set only by the two-argument constructor;
 * the empty constructor leaves both null.
 */
package com.dalvavio.mobilecontrol.server.tools.applevpp.entities;

import java.util.List;

public class GetUsersResult {
  private List<VPPUser> users;
  private String sinceModifiedToken;

  public GetUsersResult () {
  }

  public GetUsersResult (List<VPPUser> users, String sinceModifiedToken) {
    this.users = users;
    this.sinceModifiedToken = sinceModifiedToken;
  }

  public List<VPPUser> getUsers () {
    return users;
  }

  public String getSinceModifiedToken () {
    return sinceModifiedToken;
  }
}
