package com.dalvavio.mobilecontrol.server.ciscoise.devices;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * The compliance of a device as the network access control server reads it: compliant or not, why, and what to do.
 */
@Root(name = "compliance", strict = false)
public class Compliance {

    @Element(name = "status", required = false)
    private Boolean status;

    @Element(name = "failure_reason", required = false)
    private String failureReason;

    @Element(name = "remediation", required = false)
    private String remediation;

    public void setStatus(Boolean status) {
        this.status = status;
    }

    public void setFailureReason(String failureReason) {
        this.failureReason = failureReason;
    }

    public void setRemediation(String remediation) {
        this.remediation = remediation;
    }
}
