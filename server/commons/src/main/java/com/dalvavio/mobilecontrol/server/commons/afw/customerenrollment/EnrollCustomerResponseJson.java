/*
 * Jackson-mapped answer to the enroll request, read with unknown properties ignored. The class
 * stores the status but does not interpret it.
 */
package com.dalvavio.mobilecontrol.server.commons.afw.customerenrollment;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Answer to the enrollment: status 0 is okay, -3 domain already enrolled, -4 data incorrect.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class EnrollCustomerResponseJson {

    /**
     * A primitive int, so a response without a status reads as 0, the okay value.
     */
    private int status;

    private String errorMessage;

    /**
     * Null when the JSON carries no enterprise id.
     */
    private String enterpriseId;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getEnterpriseId() {
        return enterpriseId;
    }

    public void setEnterpriseId(String enterpriseId) {
        this.enterpriseId = enterpriseId;
    }
}
