package com.dalvavio.mobilecontrol.server.checkpointapi.device;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The compliance of a device for the gateway: compliant or not, whether it may access the network, why not and what to do.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Compliance {

    @JsonProperty("compliant")
    private Boolean compliant;

    @JsonProperty("network_access_allowed")
    private Boolean networkAccessAllowed;

    @JsonProperty("failure_reason")
    private String failureReason;

    @JsonProperty("remediation")
    private String remediation;

    public Boolean getCompliant() {
        return compliant;
    }

    public void setCompliant(Boolean compliant) {
        this.compliant = compliant;
    }

    public void setNetworkAccessAllowed(Boolean networkAccessAllowed) {
        this.networkAccessAllowed = networkAccessAllowed;
    }

    public void setFailureReason(String failureReason) {
        this.failureReason = failureReason;
    }

    public void setRemediation(String remediation) {
        this.remediation = remediation;
    }
}
