/*
 * Holds one license's fields as protected values that only have getters, with no setters. Unknown
 * JSON properties are ignored when an instance is read.
 */
package com.dalvavio.mobilecontrol.server.tools.applevpp.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A license of the VPP account as the VPP service lists it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class VPPLicense {
  protected String licenseId;
  protected String status;
  protected String adamId;
  protected String productTypeId;
  protected String pricingParam;
  protected String productTypeName;
  protected boolean isIrrevocable;

  /**
   * The explicit no-argument constructor allows an instance to be created by reflection before any
   * field is filled.
   */
  public VPPLicense () {
  }

  public String getLicenseId () {
    return licenseId;
  }

  public String getStatus () {
    return status;
  }

  public String getAdamId () {
    return adamId;
  }

  public String getProductTypeId () {
    return productTypeId;
  }

  public String getPricingParam () {
    return pricingParam;
  }

  public String getProductTypeName () {
    return productTypeName;
  }

  /**
   * Jackson strips the leading "is" from this boolean getter, so the property name becomes
   * isIrrevocable, which matches the field name.
   */
  public boolean isIsIrrevocable () {
    return isIrrevocable;
  }

  @Override
  public String toString () {
    return "VPPLicense [licenseId=" + licenseId + ", status=" + status + ", adamId=" + adamId + ", productTypeId="
        + productTypeId + ", pricingParam=" + pricingParam + ", productTypeName=" + productTypeName
        + ", isIrrevocable=" + isIrrevocable + "]";
  }
}
