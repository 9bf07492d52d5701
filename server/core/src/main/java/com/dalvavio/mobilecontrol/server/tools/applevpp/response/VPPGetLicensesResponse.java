/*
 * Holds the parsed reply to a license listing call: one page of licenses with user data, a total
 * count, status and error fields, and the batch and since-modified tokens. Jackson fills it from
 * JSON and ignores unknown keys, and callers read it only through getters. The two tokens share
 * their names with fields of GetLicensesRequest, whose constructor accepts them for a follow-up
 * call.
 */
package com.dalvavio.mobilecontrol.server.tools.applevpp.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.dalvavio.mobilecontrol.server.tools.applevpp.entities.VPPLicenseWithUser;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class VPPGetLicensesResponse {
  
  /**
   * Stays null when the reply has no licenses key.
   */
  private List<VPPLicenseWithUser> licenses;
  private int status;
  private int totalCount;
  private String errorMessage;
  private int errorNumber;
  private String batchToken;
  private String sinceModifiedToken;
  
  /**
   * @return license list.
   */
  public List<VPPLicenseWithUser> getLicenses() {
    return licenses;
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
   * @return error code.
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
    // Logs only the list size, not each license, so a null list and an empty one both print 0.
    return new StringBuilder("VPPGetLicensesResponse [#licenses=").append(licenses != null ? licenses.size() : 0)
            .append(", status=").append(status).append(", totalCount=").append(totalCount)
            .append(", errorMessage=").append(errorMessage).append(", errorNumber=")
            .append(errorNumber).append(", batchToken=").append(batchToken)
            .append(", sinceModifiedToken=").append(sinceModifiedToken).append("]").toString();
  }
}
