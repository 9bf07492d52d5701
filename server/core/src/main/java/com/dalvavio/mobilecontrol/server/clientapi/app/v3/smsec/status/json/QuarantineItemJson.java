/*
 * Read-only JSON model of one quarantine entry. Jackson fills the private fields by their
 * snake_case keys, and SmSecBean copies each value into a ScanDetail.
 */
package com.dalvavio.mobilecontrol.server.clientapi.app.v3.smsec.status.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * An app the security app has put in quarantine, with the threat found.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class QuarantineItemJson {

    @JsonProperty(value = "name", required = false)
    private String name;

    @JsonProperty(value = "identifier", required = false)
    private String identifier;

    @JsonProperty(value = "version", required = false)
    private String version;

    @JsonProperty(value = "threat_id", required = false)
    private String threatId;

    @JsonProperty(value = "threat_name", required = false)
    private String threatName;

    @JsonProperty(value = "threat_link", required = false)
    private String threatLink;

    /**
     * SmSecBean compares this text with threat, suspicious, pua and low_rep. Any other value, null
     * included, is stored as unknown and logged as an error.
     */
    @JsonProperty(value = "threat_type", required = false)
    private String threatType;

    /**
     * Epoch milliseconds. SmSecBean turns the value into a Date and leaves the quarantine date
     * null when the key is absent.
     */
    @JsonProperty(value = "added_to_quarantine_date", required = false)
    private Long addedToQuarantineDate;

    public String getName() {
        return name;
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getVersion() {
        return version;
    }

    public String getThreatId() {
        return threatId;
    }

    public String getThreatName() {
        return threatName;
    }

    public String getThreatLink() {
        return threatLink;
    }

    public String getThreatType() {
        return threatType;
    }

    public Long getAddedToQuarantineDate() {
        return addedToQuarantineDate;
    }

    @Override
    public String toString() {
        // Leaves out threatLink. SmSecBean logs this text at debug level for each item it adds.
        return "QuarantineItemJson [name=" + name + ", identifier=" + identifier + ", version=" + version + ", threatId=" + threatId + ", threatName=" + threatName + ", threatType=" + threatType + ", addedToQuarantineDate=" + addedToQuarantineDate + "]";
    }
}
