/*
 * Abstract base holding the fields its subclasses share. Jackson includes these inherited getters
 * when it writes a subclass, and ignores unknown properties when it reads one.
 */
package com.dalvavio.mobilecontrol.server.commons.afw.managedgoogleplayaccount;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Common part of the signed requests sent to the managed Google Play enrollment service.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public abstract class JsonRequest {

    /**
     * A primitive, so it is 0 until set. Its JSON property is timeStamp, unlike the timestamp of
     * the customerenrollment requests.
     */
    private long timeStamp;

    /**
     * Boxed, so it is null until set.
     */
    private Long customerId;

    private String serverFqdn;

    public long getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }

    public Long getCustomerId() {
        return customerId;
    }

    public void setCustomerId(Long customerId) {
        this.customerId = customerId;
    }

    public String getServerFqdn() {
        return serverFqdn;
    }

    public void setServerFqdn(String serverFqdn) {
        this.serverFqdn = serverFqdn;
    }
}
