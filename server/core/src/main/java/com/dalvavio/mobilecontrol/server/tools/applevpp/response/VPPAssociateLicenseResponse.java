/*
 * Holds the parsed reply to a license association call: status, error message and number, plus the
 * license and user it returns. Jackson fills it from JSON and skips keys with no matching
 * property, and callers only read it through getters.
 */
package com.dalvavio.mobilecontrol.server.tools.applevpp.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.dalvavio.mobilecontrol.server.tools.applevpp.entities.VPPLicenseWithUser;
import com.dalvavio.mobilecontrol.server.tools.applevpp.entities.VPPUser;

/**
 * Response object for a VPP associate license request.
 *
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class VPPAssociateLicenseResponse {
  
  /**
   * A primitive int, so a reply with no status key leaves it at 0.
   */
  private int status;
  private String errorMessage;
  private int errorNumber;
  private VPPLicenseWithUser license;
  private VPPUser user;
  
  /**
   * @return status code.
   */
  public int getStatus() {
    return status;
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
   * @return license object.
   */
  public VPPLicenseWithUser getLicense() {
    return license;
  }

  /**
   * @return VPP user.
   */
  public VPPUser getUser() {
    return user;
  }

  @Override
  public String toString() {
    // The nested license and user print through their own toString, and a missing one prints as
    // null.
    return new StringBuilder("VPPAssociateLicenseResponse [status=").append(status)
            .append(", errorMessage=").append(errorMessage).append(", errorNumber=").append(errorNumber)
            .append(", license=").append(license).append(", user=").append(user).append("]").toString();
  }
}
