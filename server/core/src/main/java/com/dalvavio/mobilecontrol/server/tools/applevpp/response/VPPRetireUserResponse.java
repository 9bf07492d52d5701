/*
 * Holds the parsed reply to a retire-user call, which carries only a status code and an error
 * message and number. Jackson fills it from JSON and ignores any other keys.
 */
package com.dalvavio.mobilecontrol.server.tools.applevpp.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Response object of a retire user request.
 *
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class VPPRetireUserResponse {
  
  /**
   * Both int fields default to 0 when their keys are absent, while the message stays null.
   */
  private int status;
  private String errorMessage;
  private int errorNumber;
  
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
    return new StringBuilder("VPPRetireUserResponse [status=").append(status)
            .append(", errorMessage=").append(errorMessage).append(", errorNumber=")
            .append(errorNumber).append("]").toString();
  }
}
