/*
 * Holds the parsed reply to a single-user lookup: the user with its licenses plus status and error
 * fields. Jackson fills it from JSON and ignores unknown keys.
 */
package com.dalvavio.mobilecontrol.server.tools.applevpp.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.dalvavio.mobilecontrol.server.tools.applevpp.entities.VPPUserWithLicenses;

/**
 * Response object of the getUser request.
 *
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class VPPGetUserResponse {
  
  /**
   * Null when the reply has no user key.
   */
  private VPPUserWithLicenses user;
  private int status;
  private String errorMessage;
  private int errorNumber;
  
  /**
   * @return user with licenses.
   */
  public VPPUserWithLicenses getUser() {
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
   * @return error number.
   */
  public int getErrorNumber() {
    return errorNumber;
  }
  
  @Override
  public String toString() {
    // Prints the whole nested user through its own toString, unlike the list responses, which
    // print only a size.
    return new StringBuilder("VPPGetUserResponse [user=").append(user).append(", status=")
            .append(status).append(", errorMessage=").append(errorMessage).append(", errorNumber=")
            .append(errorNumber).append("]").toString();
  }
}
