package com.dalvavio.mobilecontrol.server.tools.applevpp.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.dalvavio.mobilecontrol.server.tools.applevpp.entities.VPPUser;

/**
 * Response object of the registerUser request.
 * This includes an error code.
 *
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class VPPRegisterUserResponse {
  
  /**
   * user is null when the JSON lacks it. status and errorNumber read as 0 when absent.
   */
  private VPPUser user;
  private int status;
  private String errorMessage;
  private int errorNumber;
  
  /**
   * @return user.
   */
  public VPPUser getUser() {
    return user;
  }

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
  
  @Override
  public String toString() {
    // StringBuilder prints null fields as the text null, so a missing user shows as user=null.
    return new StringBuilder("VPPRegisterUserResponse [user=").append(user).append(", status=")
            .append(status).append(", errorMessage=").append(errorMessage).append(", errorNumber=")
            .append(errorNumber).append("]").toString();
  }
}
