package com.dalvavio.mobilecontrol.server.clientapi.app.v3.smsec.status.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * Unknown JSON fields are ignored rather than failing the parse, so clients may send fields this
 * class does not declare.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class QuarantineJson {

    @JsonProperty(value = "lastScanDate", required = true)
    private Long lastScanDate;

    /**
     * The counts are boxed, so a count the client leaves out stays null and can be told apart from
     * zero.
     */
    @JsonProperty("suspiciousCount")
    private Integer suspiciousCount;

    @JsonProperty("maliciousCount")
    private Integer maliciousCount;

    @JsonProperty("puaCount")
    private Integer puaCount;

    @JsonProperty("lowReputationCount")
    private Integer lowReputationCount;

    /** The app's scan settings; an app that does not send them scans for both. */
    @JsonProperty("lowRepAppDetectionEnabled")
    private boolean lowRepAppDetectionEnabled = true;

    @JsonProperty("puaDetectionEnabled")
    private boolean puaDetectionEnabled = true;

    /**
     * Starts as an empty list, so a body without "items" leaves an empty list. An explicit JSON
     * null, or setItems(null), still leaves null.
     */
    @JsonProperty(value = "items", required = true)
    private List<QuarantineItemJson> items = new ArrayList<>();

    @Override
    public String toString() {
        // Null fields print as "null". Items are printed with the list's own toString.
        return "QuarantineJson ["
            + "lastScanDate=" + lastScanDate
            + ", suspiciousCount=" + suspiciousCount
            + ", maliciousCount=" + maliciousCount
            + ", puaCount=" + puaCount
            + ", lowReputationCount=" + lowReputationCount
            + ", items=" + items
            + "]";
    }

    /**
     * @return the lastScanDate
     */
    public Long getLastScanDate() {
        return lastScanDate;
    }

    /**
     * @param lastScanDate the lastScanDate to set
     */
    public void setLastScanDate(Long lastScanDate) {
        this.lastScanDate = lastScanDate;
    }

    /**
     * @return the suspiciousCount
     */
    public Integer getSuspiciousCount() {
        return suspiciousCount;
    }

    /**
     * @param suspiciousCount the suspiciousCount to set
     */
    public void setSuspiciousCount(Integer suspiciousCount) {
        this.suspiciousCount = suspiciousCount;
    }

    /**
     * @return the maliciousCount
     */
    public Integer getMaliciousCount() {
        return maliciousCount;
    }

    /**
     * @param maliciousCount the maliciousCount to set
     */
    public void setMaliciousCount(Integer maliciousCount) {
        this.maliciousCount = maliciousCount;
    }

    /**
     * @return the puaCount
     */
    public Integer getPuaCount() {
        return puaCount;
    }

    /**
     * @param puaCount the puaCount to set
     */
    public void setPuaCount(Integer puaCount) {
        this.puaCount = puaCount;
    }

    /**
     * @return the lowReputationCount
     */
    public Integer getLowReputationCount() {
        return lowReputationCount;
    }

    /**
     * @param lowReputationCount the lowReputationCount to set
     */
    public void setLowReputationCount(Integer lowReputationCount) {
        this.lowReputationCount = lowReputationCount;
    }

    /**
     * @return the items
     */
    public List<QuarantineItemJson> getItems() {
        return items;
    }

    /**
     * @param items the items to set
     */
    public void setItems(List<QuarantineItemJson> items) {
        this.items = items;
    }

    public boolean getLowRepAppDetectionEnabled() {
        return lowRepAppDetectionEnabled;
    }

    public boolean getPuaDetectionEnabled() {
        return puaDetectionEnabled;
    }

}
