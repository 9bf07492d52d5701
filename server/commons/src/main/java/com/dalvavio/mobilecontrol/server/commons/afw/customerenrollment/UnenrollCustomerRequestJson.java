/*
 * Jackson-mapped unenroll message. It has the domain, timestamp, customer and server fields of the
 * enroll request, but not its token, key or service account. It adds the enterprise id to remove.
 */
package com.dalvavio.mobilecontrol.server.commons.afw.customerenrollment;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Signed request that unenrolls the enterprise of a customer.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class UnenrollCustomerRequestJson {

    private String enterpriseId;

    private String domain;

    /**
     * A primitive, so it is 0 when it is not set or is absent from the JSON.
     */
    private long timestamp;

    /**
     * Boxed, so it can stay null, which the primitive timestamp cannot.
     */
    private Long customerId;

    private String customerName;

    private String serverFqdn;

    public String getEnterpriseId() {
        return enterpriseId;
    }

    public void setEnterpriseId(String enterpriseId) {
        this.enterpriseId = enterpriseId;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public Long getCustomerId() {
        return customerId;
    }

    public void setCustomerId(Long customerId) {
        this.customerId = customerId;
    }

    public String getCustomerName() {
        return customerName;
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    public String getServerFqdn() {
        return serverFqdn;
    }

    public void setServerFqdn(String serverFqdn) {
        this.serverFqdn = serverFqdn;
    }
}
