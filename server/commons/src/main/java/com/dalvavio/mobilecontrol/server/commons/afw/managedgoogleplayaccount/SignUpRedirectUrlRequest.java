/*
 * Jackson-mapped request that adds the public key, customer name and callback address to the
 * fields inherited from JsonRequest.
 */
package com.dalvavio.mobilecontrol.server.commons.afw.managedgoogleplayaccount;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Asks for the address at which the customer signs up for managed Google Play.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SignUpRedirectUrlRequest extends JsonRequest {

    private byte[] publicKey;

    private String customerName;

    private String callbackUrl;

    /**
     * Jackson needs this no-argument constructor to read the class from JSON. It leaves every
     * field unset.
     */
    public SignUpRedirectUrlRequest() {
        // JSON
    }

    /**
     * Keeps the given array itself, not a copy. The customer name and callback address stay null
     * until their setters run.
     */
    public SignUpRedirectUrlRequest(byte[] publicKey) {
        this.publicKey = publicKey;
    }

    public byte[] getPublicKey() {
        return publicKey;
    }

    public void setPublicKey(byte[] publicKey) {
        this.publicKey = publicKey;
    }

    public String getCustomerName() {
        return customerName;
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    public String getCallbackUrl() {
        return callbackUrl;
    }

    public void setCallbackUrl(String callbackUrl) {
        this.callbackUrl = callbackUrl;
    }
}
