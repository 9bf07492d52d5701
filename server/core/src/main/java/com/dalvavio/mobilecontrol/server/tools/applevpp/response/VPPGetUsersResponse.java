/*
 * Holds the parsed reply to a user listing call: one page of users, a total count, status and
 * error fields, and the batch and since-modified tokens. Jackson fills it from JSON and drops
 * unknown keys. The tokens share their names with fields of GetUsersRequest, whose constructor
 * accepts them for the next call.
 */
package com.dalvavio.mobilecontrol.server.tools.applevpp.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.dalvavio.mobilecontrol.server.tools.applevpp.entities.VPPUser;

import java.util.List;

/**
 * Response object for the getUsers request.
 *
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class VPPGetUsersResponse {
  
  private List<VPPUser> users;
  private int status;
  /**
   * Read from the reply rather than taken from the list, so it can differ from the number of users
   * held here.
   */
  private int totalCount;
  private String errorMessage;
  private int errorNumber;
  private String batchToken;
  private String sinceModifiedToken;
  
  /**
   * @return list of users.
   */
  public List<VPPUser> getUsers() {
    return users;
  }

  /**
   * @return status code.
   */
  public int getStatus() {
    return status;
  }

  /**
   * @return total count.
   */
  public int getTotalCount() {
    return totalCount;
  }

  /**
   * @return error message.
   */
  public String getErrorMessage() {
    return errorMessage;
  }

  /**
   * @return error number.
   */
  public int getErrorNumber() {
    return errorNumber;
  }

  /**
   * @return batch token.
   */
  public String getBatchToken() {
    return batchToken;
  }

  /**
   * @return time token.
   */
  public String getSinceModifiedToken() {
    return sinceModifiedToken;
  }

  @Override
  public String toString() {
    // Prints only the list size, so null and empty lists both print 0.
    return new StringBuilder("VPPGetUsersResponse [users size=")
            .append(users != null ? users.size() : 0).append(", status=").append(status)
            .append(", totalCount=").append(totalCount).append(", errorMessage=").append(errorMessage)
            .append(", errorNumber=").append(errorNumber).append(", batchToken=").append(batchToken)
            .append(", sinceModifiedToken=").append(sinceModifiedToken).append("]").toString();
  }
}
