/*
 * JSON message that carries a customer id and a uuid for each message. Unknown fields are ignored
 * when it is read.
 */
package com.dalvavio.mobilecontrol.server.commons.messaging;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.UUID;

/**
 * Asks for a compliance check of the devices of a customer.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ComplianceCheckMessage {

    /**
     * Each new instance gets a fresh random uuid. The annotation puts it into the JSON even
     * without a getter, and toString prints it so log lines for messages of the same customer can
     * be told apart.
     */
    @JsonProperty(required = true)
    private String uuid = UUID.randomUUID().toString();

    @JsonProperty(required = true)
    private Long customerId;

    public static ComplianceCheckMessage buildForCustomer(Long customerId) {
        ComplianceCheckMessage message = new ComplianceCheckMessage();
        message.setCustomerId(customerId);
        return message;
    }

    @Override
    public String toString() {
        return "ComplianceCheckMessage " + uuid + " [customerId=" + customerId + "]";
    }

    public Long getCustomerId() {
        return customerId;
    }

    public void setCustomerId(Long customerId) {
        this.customerId = customerId;
    }
}
