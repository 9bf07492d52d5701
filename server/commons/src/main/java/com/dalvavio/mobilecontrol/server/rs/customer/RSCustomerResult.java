/*
 * Carries the basic fields of a customer to REST clients and is the base of
 * RSCustomerDetailedResult. It serializes as an XML root element, and Jackson ignores unknown JSON
 * properties when reading, so extra input fields do not fail binding. Instances come either from a
 * Customer, copying every field, or from the no-arg constructor.
 */
package com.dalvavio.mobilecontrol.server.rs.customer;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonInclude.Include;
import com.dalvavio.mobilecontrol.server.commons.customer.Customer;

import java.util.Date;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@JsonIgnoreProperties(ignoreUnknown = true)
public class RSCustomerResult {

  @XmlElement(required = true, nillable = false)
  protected Long customerId;
  @XmlElement(required = true, nillable = false)
  protected Boolean disabled;
  @XmlElement(required = true, nillable = false)
  protected String name;
  /**
   * Left out of JSON output when null. Both constructors start it at the empty string, so it is
   * null only when the Customer or a setter gave null. The XML default is also the empty string.
   */
  @XmlElement(required = false, nillable = false, defaultValue = "")
  @JsonInclude(Include.NON_NULL)
  protected String description;
  @XmlElement(required = false, nillable = false)
  protected Date validUntil;
  @XmlElement(required = false, nillable = false)
  protected Long smcLicenses;
  /**
   * The false default holds only for the no-arg constructor. The Customer constructor replaces it
   * with getAdvancedLicense (false when unset).
   */
  @XmlElement(required = false, nillable = false)
  protected Boolean advancedLicense = false;

  /**
   * Chains to the no-arg constructor, then overwrites all seven fields, so every field ends up as
   * Customer returns it and neither default from the no-arg path remains.
   */
  public RSCustomerResult(Customer customer) {
    this();

    this.customerId = customer.getCustomerId();
    this.disabled = customer.getDisabled();
    this.name = customer.getName();
    this.description = customer.getDescription();
    this.validUntil = customer.getValidUntil();
    this.smcLicenses = customer.getSmcLicenses();
    this.advancedLicense = customer.getAdvancedLicense();
  }

  /**
   * JAXB and Jackson binding need this constructor. It starts description at the empty string, so
   * a bound object without a description serializes it as empty instead of omitting it.
   */
  public RSCustomerResult() {
    description = "";
  }

  public Long getCustomerId() {
    return customerId;
  }

  public void setCustomerId(Long customerId) {
    this.customerId = customerId;
  }

  public Boolean getDisabled() {
    return disabled;
  }

  public void setDisabled(Boolean disabled) {
    this.disabled = disabled;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public Date getValidUntil() {
    return validUntil;
  }

  public void setValidUntil(Date validUntil) {
    this.validUntil = validUntil;
  }

  public Long getSmcLicenses() {
    return smcLicenses;
  }

  public void setSmcLicenses(Long smcLicenses) {
    this.smcLicenses = smcLicenses;
  }

  public Boolean getAdvancedLicense() {
    return advancedLicense;
  }

  public void setAdvancedLicense(Boolean advancedLicense) {
    this.advancedLicense = advancedLicense;
  }

}
