/*
 * Response for a single customer: all fields of RSCustomerResult plus audit data, namely who
 * inserted and last updated the customer and when. Values are copied once from a Customer in the
 * constructor and afterwards change only through the setters.
 */
package com.dalvavio.mobilecontrol.server.rs.customer;

import com.dalvavio.mobilecontrol.server.commons.customer.Customer;
import com.dalvavio.mobilecontrol.server.commons.tools.StringUtils;

import java.util.Date;

import javax.xml.bind.annotation.XmlElement;

public class RSCustomerDetailedResult extends RSCustomerResult {

  /**
   * Audit fields: insertDate is marked required and non-nillable for XML, while the update date
   * and both user names may be nil.
   */
  @XmlElement(required = false, nillable = true)
  protected Date updateDate;
  @XmlElement(required = true, nillable = false)
  protected Date insertDate;
  @XmlElement(required = false, nillable = true)
  protected String updatedBy;
  @XmlElement(required = false, nillable = true)
  protected String insertedBy;

  /**
   * Lets the base constructor copy the shared fields first, then copies the four audit values
   * exactly as Customer returns them.
   */
  public RSCustomerDetailedResult(Customer customer) {
    super(customer);
    this.updateDate = customer.getUpdateDate();
    this.insertDate = customer.getInsertDate();
    this.updatedBy = customer.getUpdatedBy();
    this.insertedBy = customer.getInsertedBy();
  }

  public Date getUpdateDate() {
    return updateDate;
  }

  public void setUpdateDate(Date updateDate) {
    this.updateDate = updateDate;
  }

  public Date getInsertDate() {
    return insertDate;
  }

  public void setInsertDate(Date insertDate) {
    this.insertDate = insertDate;
  }

  public String getUpdatedBy() {
    return updatedBy;
  }

  public void setUpdatedBy(String updatedBy) {
    this.updatedBy = updatedBy;
  }

  public String getInsertedBy() {
    return insertedBy;
  }

  public void setInsertedBy(String insertedBy) {
    this.insertedBy = insertedBy;
  }

  @Override
  public String toString() {
    // User names and the customer name pass through StringUtils before printing.
    // Description is left out, and ids, dates and license fields print as they are.
    return "RSCustomerDetailedResult [updateDate=" + updateDate + ", insertDate=" + insertDate +
        ", updatedBy=" + StringUtils.obfuscate(updatedBy) + ", insertedBy=" +
        StringUtils.obfuscate(insertedBy) +
        ", customerId=" + customerId +
        ", disabled=" + disabled + ", name=" + StringUtils.obfuscate(name) +
        ", validUntil=" + validUntil + ", smcLicenses=" + smcLicenses + ", advancedLicense=" +
        advancedLicense + "]";
  }

}
