/*
 * Holds one available OS update as a plain bean for Jackson. The implicit no-argument constructor
 * and the getter/setter pairs let it be read from and written to JSON, and unknown properties in
 * the input are skipped instead of failing the read.
 */
package com.dalvavio.mobilecontrol.server.commons.device.availableosupdates;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * An OS update a device reported as available (answer to the AvailableOSUpdates command); the list is kept as JSON
 * in the device property "availableOsUpdateList".
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AvailableOSUpdate {

    private String productKey;

    private String humanReadableName;

    /**
     * Free-form text, which AvailableOSUpdateComparator parses as a Maven artifact version to
     * order updates.
     */
    private String version;

    private String build;

    /**
     * Primitive, so critical and restartRequired read as false when the JSON leaves them out,
     * while the String fields stay null.
     */
    private boolean critical;

    private boolean restartRequired;

    public String getProductKey() {
        return productKey;
    }

    public void setProductKey(String productKey) {
        this.productKey = productKey;
    }

    public String getHumanReadableName() {
        return humanReadableName;
    }

    public void setHumanReadableName(String humanReadableName) {
        this.humanReadableName = humanReadableName;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getBuild() {
        return build;
    }

    public void setBuild(String build) {
        this.build = build;
    }

    public boolean isCritical() {
        return critical;
    }

    public void setCritical(boolean critical) {
        this.critical = critical;
    }

    public boolean isRestartRequired() {
        return restartRequired;
    }

    public void setRestartRequired(boolean restartRequired) {
        this.restartRequired = restartRequired;
    }
}
