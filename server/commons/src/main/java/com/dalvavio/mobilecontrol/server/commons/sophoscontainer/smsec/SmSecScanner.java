/*
 * Models the scanner section of the SmSec configuration as a tree of Jackson beans: a scan mode
 * string, four Boolean switches, three nested sections for scheduled scans, PUA detection and LRA
 * detection, and a list of allowed apps. Reading builds each level through its no-argument
 * constructor. Writing emits only non-null values at every level, since each nested type carries
 * the same NON_NULL and ignoreUnknown settings. The all-argument constructors build a complete
 * section in one call; the object stays mutable and shares the list it is given.
 */
package com.dalvavio.mobilecontrol.server.commons.sophoscontainer.smsec;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonRootName;
import com.dalvavio.mobilecontrol.server.commons.sophoscontainer.ConfigurationAction;

import java.util.List;

/**
 * Every property is marked required, but Jackson enforces required only for creator parameters.
 * This class is built through the no-argument constructor, so a missing key just leaves the field
 * null, and NON_NULL then drops it on output.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonRootName("scanner")
public class SmSecScanner {
    /**
     * Kept as a free string rather than an enum, so any mode value is accepted and written back
     * unchanged; unlike the action field, no set of values is enforced.
     */
    @JsonProperty(value = "onlineScanMode", required = true)
    protected String onlineScanMode;

    /**
     * The switches use Boolean rather than boolean so an absent key stays distinct from false and
     * can be left out of the output; with boolean the key would always be written, as false when
     * unset.
     */
    @JsonProperty(value = "scanSystemApps", required = true)
    protected Boolean scanSystemApps;

    @JsonProperty(value = "scanSdcard", required = true)
    protected Boolean scanSdcard;

    @JsonProperty(value = "monitorSdcard", required = true)
    protected Boolean monitorSdcard;

    @JsonProperty(value = "scanNotification", required = true)
    protected Boolean scanNotification;

    /**
     * When a nested section is null its key is omitted entirely; when present, its own null fields
     * are omitted in turn.
     */
    @JsonProperty(value = "scheduledScan", required = true)
    protected ScheduledScan scheduledScan;

    @JsonProperty(value = "puaDetection", required = true)
    protected PuaDetection puaDetection;

    @JsonProperty(value = "lraDetection", required = true)
    protected LraDetection lraDetection;

    /**
     * Entries are read in JSON array order and written in list order; an empty list is still
     * written as an empty array, because NON_NULL omits only null.
     */
    @JsonProperty(value = "allowList", required = true)
    protected List<SmSecAllowListEntry> allowList;

    /**
     * Jackson uses this to create the object before filling the fields; keep it when adding other
     * constructors.
     */
    public SmSecScanner() {
    }

    /**
     * Assigns each argument as given, so a null passed here gives the same omitted key as an
     * absent JSON key, and the list is stored by reference.
     */
    public SmSecScanner(String onlineScanMode,
                        Boolean scanSystemApps,
                        Boolean scanSdcard,
                        Boolean monitorSdcard,
                        Boolean scanNotification,
                        ScheduledScan scheduledScan,
                        PuaDetection puaDetection,
                        LraDetection lraDetection,
                        List<SmSecAllowListEntry> allowList) {
        this.onlineScanMode = onlineScanMode;
        this.scanSystemApps = scanSystemApps;
        this.scanSdcard = scanSdcard;
        this.monitorSdcard = monitorSdcard;
        this.scanNotification = scanNotification;
        this.scheduledScan = scheduledScan;
        this.puaDetection = puaDetection;
        this.lraDetection = lraDetection;
        this.allowList = allowList;
    }

    /**
     * The Boolean getters return null when the key was absent, so callers must check before
     * unboxing.
     */
    public Boolean getScanSystemApps() {
        return scanSystemApps;
    }

    public void setScanSystemApps(Boolean scanSystemApps) {
        this.scanSystemApps = scanSystemApps;
    }

    public Boolean getScanSdcard() {
        return scanSdcard;
    }

    public void setScanSdcard(Boolean scanSdcard) {
        this.scanSdcard = scanSdcard;
    }

    public Boolean getMonitorSdcard() {
        return monitorSdcard;
    }

    public void setMonitorSdcard(Boolean monitorSdcard) {
        this.monitorSdcard = monitorSdcard;
    }

    public Boolean getScanNotification() {
        return scanNotification;
    }

    public void setScanNotification(Boolean scanNotification) {
        this.scanNotification = scanNotification;
    }

    public ScheduledScan getScheduledScan() {
        return scheduledScan;
    }

    public void setScheduledScan(ScheduledScan scheduledScan) {
        this.scheduledScan = scheduledScan;
    }

    public PuaDetection getPuaDetection() {
        return puaDetection;
    }

    public void setPuaDetection(PuaDetection puaDetection) {
        this.puaDetection = puaDetection;
    }

    public LraDetection getLraDetection() {
        return lraDetection;
    }

    public void setLraDetection(LraDetection lraDetection) {
        this.lraDetection = lraDetection;
    }

    /**
     * Returns the stored list itself, not a copy, so changes through it alter this configuration.
     */
    public List<SmSecAllowListEntry> getAllowList() {
        return allowList;
    }

    /**
     * Stores the given reference; a null list is omitted when writing.
     */
    public void setAllowList(List<SmSecAllowListEntry> allowList) {
        this.allowList = allowList;
    }

    /**
     * The nested types are static so Jackson can instantiate them without an enclosing
     * SmSecScanner. The interval is passed through as given, with no range check here.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class ScheduledScan {
        @JsonProperty(value = "enabled", required = true)
        private Boolean enabled;

        /**
         * Integer, so a JSON number outside int range fails when read, and a missing interval
         * stays null rather than 0.
         */
        @JsonProperty(value = "interval", required = true)
        private Integer interval;

        public ScheduledScan() {
        }

        /**
         * Sets both fields independently; enabled true with a null interval yields JSON holding
         * only the enabled key.
         */
        public ScheduledScan(Boolean enabled,
                             Integer interval) {
            this.enabled = enabled;
            this.interval = interval;
        }

        public Boolean getEnabled() {
            return enabled;
        }

        public void setEnabled(Boolean enabled) {
            this.enabled = enabled;
        }

        public Integer getInterval() {
            return interval;
        }

        public void setInterval(Integer interval) {
            this.interval = interval;
        }
    }

    /**
     * Two independent switches; the class does not tie allowable to enabled, so allowable may be
     * set while detection is off.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class PuaDetection {

        @JsonProperty(value = "enabled", required = true)
        private Boolean enabled;

        @JsonProperty(value = "allowable", required = true)
        private Boolean allowable;

        public PuaDetection() {
        }

        public PuaDetection(Boolean enabled, Boolean allowable) {
            this.enabled = enabled;
            this.allowable = allowable;
        }

        public Boolean getEnabled() {
            return enabled;
        }

        public void setEnabled(Boolean enabled) {
            this.enabled = enabled;
        }

        public Boolean getAllowable() {
            return allowable;
        }

        public void setAllowable(Boolean allowable) {
            this.allowable = allowable;
        }
    }

    /**
     * Reading maps the action string to a constant by its exact name, so an unknown or differently
     * cased name fails deserialization instead of becoming null.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class LraDetection {

        @JsonProperty(value = "enabled", required = true)
        private Boolean enabled;

        /**
         * Uses the same action type as the web filtering items.
         */
        @JsonProperty(value = "action", required = true)
        private ConfigurationAction action;

        public LraDetection() {
        }

        public LraDetection(Boolean enabled,
                            ConfigurationAction action) {
            this.enabled = enabled;
            this.action = action;
        }

        public Boolean getEnabled() {
            return enabled;
        }

        public void setEnabled(Boolean enabled) {
            this.enabled = enabled;
        }

        public ConfigurationAction getAction() {
            return action;
        }

        public void setAction(ConfigurationAction action) {
            this.action = action;
        }
    }

    /**
     * One allow-list entry. Name and ID are kept as given, and the list does not filter out
     * duplicate entries.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class SmSecAllowListEntry {

        /**
         * An entry with either key missing keeps null for it and is written with the other key
         * alone.
         */
        @JsonProperty(value = "appName", required = true)
        private String appName;

        @JsonProperty(value = "appId", required = true)
        private String appId;

        /**
         * Used when reading each array element; without it Jackson could not build entries, since
         * the two-argument constructor is not marked as a creator.
         */
        public SmSecAllowListEntry() {
        }

        public SmSecAllowListEntry(String appName,
                                   String appId) {
            this.appName = appName;
            this.appId = appId;
        }

        public String getAppName() {
            return appName;
        }

        public void setAppName(String appName) {
            this.appName = appName;
        }

        public String getAppId() {
            return appId;
        }

        public void setAppId(String appId) {
            this.appId = appId;
        }
    }

    /**
     * Declared after the nested classes, it is still the accessor of onlineScanMode, and Jackson
     * pairs it with the field by the derived name onlineScanMode.
     */
    public String getOnlineScanMode() {
        return onlineScanMode;
    }

    public void setOnlineScanMode(String onlineScanMode) {
        this.onlineScanMode = onlineScanMode;
    }
}
