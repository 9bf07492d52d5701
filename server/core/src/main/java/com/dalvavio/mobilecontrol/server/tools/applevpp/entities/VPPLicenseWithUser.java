/*
 * Extends a VPP license with three user-related strings, clientUserIdStr, userId and itsIdHash,
 * read from JSON by Jackson with unknown keys ignored. The copy constructor takes the license
 * fields from an existing VPPLicense and leaves the user fields null. equals and hashCode build on
 * the superclass result and add licenseId.
 */
package com.dalvavio.mobilecontrol.server.tools.applevpp.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class VPPLicenseWithUser extends VPPLicense {
  private String clientUserIdStr;
  private String userId;
  private String itsIdHash;

  public VPPLicenseWithUser () {
    super();
  }

  /**
   * Constructor to Copy instance.
   */
  public VPPLicenseWithUser (VPPLicense license) {
    // Copies seven license fields one by one; the three user fields stay null after this
    // constructor.
    this.licenseId = license.getLicenseId();
    this.status = license.getStatus();

    this.adamId = license.getAdamId();
    this.productTypeId = license.getProductTypeId();
    this.pricingParam = license.getPricingParam();
    this.productTypeName = license.getProductTypeName();
    this.isIrrevocable = license.isIsIrrevocable();
  }

  public String getClientUserIdStr () {
    return clientUserIdStr;
  }

  public String getUserId () {
    return userId;
  }

  public String getItsIdHash () {
    return itsIdHash;
  }

  @Override
  public String toString () {
    final StringBuilder sb =
        new StringBuilder("VPPLicenseWithUser [");
    sb.append("clientUserIdStr=")
        .append(this.clientUserIdStr).append(", userId=")
        .append(this.userId).append(", itsIdHash=")
        .append(this.itsIdHash).append(", licenseId=")
        .append(this.licenseId).append(", status=")
        .append(this.status).append(", adamId=")
        .append(this.adamId).append(", productTypeId=")
        .append(this.productTypeId).append(", pricingParam=")
        .append(this.pricingParam).append(", productTypeName=")
        .append(this.productTypeName).append(", isIrrevocable=")
        .append(this.isIrrevocable).append("]");
    return sb.toString();
  }

  @Override
  public int hashCode () {
    final int prime = 31;
    // Starts from the superclass hash, so a null licenseId with super hash h gives 31*h.
    int result = super.hashCode();
    result = prime * result + ((licenseId == null) ? 0 : licenseId.hashCode());
    return result;
  }

  @Override
  public boolean equals (Object obj) {
    if (this == obj) {
      return true;
    }
    // super.equals must hold first, and the class check then rejects a plain VPPLicense before the
    // cast.
    if (!super.equals(obj)) {
      return false;
    }
    if (getClass() != obj.getClass()) {
      return false;
    }
    VPPLicenseWithUser other = (VPPLicenseWithUser) obj;
    // Two null licenseIds count as equal.
    if (licenseId == null) {
      if (other.licenseId != null) {
        return false;
      }
    } else if (!licenseId.equals(other.licenseId)) {
      return false;
    }
    return true;
  }

}
