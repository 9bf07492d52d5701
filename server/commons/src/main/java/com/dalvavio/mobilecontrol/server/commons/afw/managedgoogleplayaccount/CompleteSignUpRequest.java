/*
 * Jackson-mapped request that adds the public key, enterprise token, customer name and completion
 * token to the timestamp, customer id and server name it inherits from JsonRequest. Every field is
 * a plain property with no checks.
 */
package com.dalvavio.mobilecontrol.server.commons.afw.managedgoogleplayaccount;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Completes a sign up with the enterprise token Google returned.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CompleteSignUpRequest extends JsonRequest {

    /**
     * Serialized by Jackson as a Base64 string. The getter hands out the stored array, not a copy.
     */
    private byte[] publicKey;

    private String enterpriseToken;

    private String customerName;

    private String completionToken;

    public byte[] getPublicKey() {
        return publicKey;
    }

    public void setPublicKey(byte[] publicKey) {
        this.publicKey = publicKey;
    }

    public String getEnterpriseToken() {
        return enterpriseToken;
    }

    public void setEnterpriseToken(String enterpriseToken) {
        this.enterpriseToken = enterpriseToken;
    }

    public String getCustomerName() {
        return customerName;
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    public String getCompletionToken() {
        return completionToken;
    }

    public void setCompletionToken(String completionToken) {
        this.completionToken = completionToken;
    }
}
