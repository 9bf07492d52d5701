/*
 * Holds the enroll-customer message for Jackson. Each field has a plain getter and setter, and no
 * field is checked. Because unknown JSON properties are skipped on reading, extra fields sent by
 * the other side do not make mapping fail.
 */
package com.dalvavio.mobilecontrol.server.commons.afw.customerenrollment;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Signed request that enrolls the customer domain with its service account for Android for Work.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class EnrollCustomerRequestJson {

    private String enrollmentToken;

    /**
     * Jackson writes a byte array as a Base64 string and reads it back from one. The getter
     * returns the stored array itself, not a copy, so changing it changes this request.
     */
    private byte[] publicKey;

    private String serviceAccount;

    private String domain;

    /**
     * A primitive, so it reads as 0 when the JSON has no timestamp.
     */
    private long timestamp;

    /**
     * Boxed, unlike timestamp, so an absent id stays null rather than becoming 0.
     */
    private Long customerId;

    private String customerName;

    private String serverFqdn;

    public String getEnrollmentToken() {
        return enrollmentToken;
    }

    public void setEnrollmentToken(String enrollmentToken) {
        this.enrollmentToken = enrollmentToken;
    }

    public byte[] getPublicKey() {
        return publicKey;
    }

    public void setPublicKey(byte[] publicKey) {
        this.publicKey = publicKey;
    }

    public String getServiceAccount() {
        return serviceAccount;
    }

    public void setServiceAccount(String serviceAccount) {
        this.serviceAccount = serviceAccount;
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
