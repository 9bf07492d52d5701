/*
 * Serializable summary of a customer for list responses, copying id, disabled flag, name,
 * description, expiry date, SMC license count and advanced-license flag from a Customer. The
 * copying constructor calls the no-arg one first and then overwrites every field. A null
 * description from the Customer therefore stays null, and Jackson leaves it out of the JSON.
 * Unknown JSON properties are ignored when reading.
 */
package com.dalvavio.mobilecontrol.server.rs.customer;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.dalvavio.mobilecontrol.server.customer.Customer;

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
     * Set to "" by the no-arg constructor; written to JSON only when not null.
     */
    @XmlElement(required = false, nillable = false, defaultValue = "")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    protected String description;
    @XmlElement(required = false, nillable = false)
    protected Date validUntil;
    @XmlElement(required = false, nillable = false)
    protected Long smcLicenses;
    /**
     * The false default holds only for objects built without a Customer, because the copying
     * constructor overwrites it with whatever the Customer returns, null included.
     */
    @XmlElement(required = false, nillable = false)
    protected Boolean advancedLicense = false;

    public RSCustomerResult(final Customer customer) {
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
     * Used by JAXB and Jackson when deserializing; the empty description matches the XmlElement
     * default.
     */
    public RSCustomerResult() {
    	this.description = "";
	}

	public Long getCustomerId() {
        return customerId;
    }

    public void setCustomerId(final Long customerId) {
        this.customerId = customerId;
    }

    public Boolean getDisabled() {
        return disabled;
    }

    public void setDisabled(final Boolean disabled) {
        this.disabled = disabled;
    }

    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(final String description) {
        this.description = description;
    }

    public Date getValidUntil() {
        return validUntil;
    }

    public void setValidUntil(final Date validUntil) {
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
