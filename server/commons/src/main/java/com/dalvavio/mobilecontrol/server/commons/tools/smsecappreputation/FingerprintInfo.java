package com.dalvavio.mobilecontrol.server.commons.tools.smsecappreputation;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.dalvavio.mobilecontrol.server.commons.tools.StringUtils;

/**
 * Data class for SMSEC App reputation data.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class FingerprintInfo {

    private String fileName;
    private String identifier;
    private String[] fingerPrints;
    private Boolean byAdmin;
    private String threatType;

    /**
     * Jackson needs a no-argument constructor to create instances while reading, and the class has
     * no implicit one because it declares another constructor.
     */
    public FingerprintInfo() {
        super();
    }

    public FingerprintInfo(String fileName, String identifier, String[] fingerPrints, Boolean byAdmin, String threatType) {
        super();
        this.fileName = fileName;
        this.identifier = identifier;
        this.fingerPrints = fingerPrints;
        this.byAdmin = byAdmin;
        this.threatType = threatType;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public String[] getFingerPrints() {
        return fingerPrints;
    }

    public void setFingerPrints(String[] fingerPrints) {
        this.fingerPrints = fingerPrints;
    }

    /**
     * The getter is an is-getter that returns the Boolean wrapper, and the annotation makes
     * Jackson bind it to the JSON property "byAdmin".
     */
    @JsonProperty("byAdmin")
    public Boolean isByAdmin() {
        return byAdmin;
    }

    public void setByAdmin(Boolean byAdmin) {
        this.byAdmin = byAdmin;
    }

    public String getThreatType() {
        return threatType;
    }

    public void setThreatType(String threatType) {
        this.threatType = threatType;
    }

    /**
     * Each present field is followed by ", " except threatType, so with identifier "x", byAdmin
     * true and everything else null the result is "FingerprintInfo [identifier=x, byAdmin=true,
     * ]".
     */
    @Override
    public String toString() {

        StringBuilder builder = new StringBuilder();
        builder.append("FingerprintInfo [");
        if (fileName != null) {
            builder.append("fileName=");
            builder.append(StringUtils.obfuscate(fileName));
            builder.append(", ");
        }
        if (identifier != null) {
            builder.append("identifier=");
            builder.append(identifier);
            builder.append(", ");
        }
        // Only the array length is printed, under the key "#fingerPrints".
        if (fingerPrints != null) {
            builder.append("#fingerPrints=");
            builder.append(fingerPrints.length);
            builder.append(", ");
        }
        if (byAdmin != null) {
            builder.append("byAdmin=");
            builder.append(byAdmin);
            builder.append(", ");
        }
        if (threatType != null) {
            builder.append("threatType=");
            builder.append(threatType);
        }
        builder.append("]");
        return builder.toString();
    }

}
