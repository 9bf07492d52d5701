/*
 * Turns a compliance violation into a flat object for output holding its id, its type as a string,
 * free-text info and the date it was resolved.
 */
package com.dalvavio.mobilecontrol.server.rs.device.attributes;

import com.dalvavio.mobilecontrol.server.device.complianceviolation.ComplianceViolation;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Date;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A compliance violation of a device; the type is the name of the violated criterion.
 */
@XmlRootElement
@JsonIgnoreProperties(ignoreUnknown = true)
public class RSDeviceComplianceViolation {

    @XmlElement(required = false, nillable = true)
    protected Long complianceViolationId;

    @XmlElement(required = false, nillable = true)
    protected String type;

    @XmlElement(required = false, nillable = true)
    protected String info;

    /**
     * Copied as is from the violation; this class neither derives nor defaults it, so a null there
     * stays null in the output.
     */
    @XmlElement(required = false, nillable = true)
    protected Date resolvedDate;

    public RSDeviceComplianceViolation() {
    }

    public RSDeviceComplianceViolation(ComplianceViolation violation) {
        this.complianceViolationId = violation.getComplianceViolationId();
        // The type is null-guarded and rendered with name(), so a violation without a type yields
        // null rather than a NullPointerException.
        this.type = violation.getType() == null ? null : violation.getType().name();
        this.info = violation.getInfo();
        this.resolvedDate = violation.getResolvedDate();
    }

    public Long getComplianceViolationId() {
        return complianceViolationId;
    }

    public String getType() {
        return type;
    }

    public String getInfo() {
        return info;
    }

    public Date getResolvedDate() {
        return resolvedDate;
    }
}
