/*
 * Read-only Jackson binding of one asset entry from the VPP service. Jackson fills the annotated
 * fields directly because there are no setters, and it ignores unknown JSON properties. When a
 * count or flag is missing from the JSON it stays 0 or false, so an absent count cannot be told
 * apart from a real zero.
 */
package com.dalvavio.mobilecontrol.server.applevpp.json.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * An app or book of the VPP account with its license counts.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AssetJson {

    @JsonProperty("adamIdStr")
    private String adamIdStr;

    @JsonProperty("pricingParam")
    private String pricingParam;

    @JsonProperty("deviceAssignable")
    private boolean deviceAssignable;

    /**
     * The JSON key keeps the "is" prefix, while the field drops it.
     */
    @JsonProperty("isIrrevocable")
    private boolean irrevocable;

    @JsonProperty("totalCount")
    private int totalCount;

    @JsonProperty("assignedCount")
    private int assignedCount;

    /**
     * Taken as sent, not computed: nothing checks that, for example, total 10 and assigned 4 give
     * available 6.
     */
    @JsonProperty("availableCount")
    private int availableCount;

    public String getAdamIdStr() {
        return adamIdStr;
    }

    public String getPricingParam() {
        return pricingParam;
    }

    public boolean isDeviceAssignable() {
        return deviceAssignable;
    }

    public boolean isIrrevocable() {
        return irrevocable;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public int getAssignedCount() {
        return assignedCount;
    }

    public int getAvailableCount() {
        return availableCount;
    }

    @Override
    public String toString() {
        return "AssetJson [adamIdStr=" + adamIdStr + ", pricingParam=" + pricingParam + ", deviceAssignable=" + deviceAssignable + ", irrevocable=" + irrevocable + ", totalCount=" + totalCount + ", assignedCount=" + assignedCount + ", availableCount=" + availableCount + "]";
    }
}
