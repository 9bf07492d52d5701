package com.dalvavio.mobilecontrol.server.tools.applevpp.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.dalvavio.mobilecontrol.server.tools.applevpp.entities.VPPLicense;

/**
 * Response object for a VPP dissociate license request.
 *
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class VPPDisassociateLicenseResponse {
  
  /**
   * The class annotation skips unknown JSON properties. Missing ints read as 0 and a missing
   * license as null.
   */
  private int status;
  private String errorMessage;
  private int errorNumber;
  private VPPLicense license;
  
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
   * @return VPP license object.
   */
  public VPPLicense getLicense() {
    return license;
  }

  @Override
  public String toString() {
    // String concatenation prints null fields as the text null.
    return "VPPDisassociateLicenseResponse [status=" + status + ", errorMessage=" + errorMessage + ", errorNumber="
           + errorNumber + ", license=" + license + "]";
  }
}
