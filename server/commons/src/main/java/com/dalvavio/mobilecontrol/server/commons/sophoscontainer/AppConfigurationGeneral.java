/*
 * Models the general section of an app configuration as a Jackson bean: password rules, offline
 * access limits, lists of geo and time fences, a Wi-Fi fence with its allowed networks, and a
 * jailbreak-or-root setting. Each part is a static nested class with a no-argument constructor for
 * reading, an all-field constructor for building, and plain getters and setters over boxed fields.
 * As in the outer class, unknown keys are skipped on read and null fields are omitted on write, so
 * an unset value and an absent key look the same in the output.
 */
package com.dalvavio.mobilecontrol.server.commons.sophoscontainer;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonRootName;

import java.util.List;

/**
 * The root name general only takes effect when the mapper wraps or unwraps root values; inside the
 * outer configuration object the key comes from that object's own property.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonRootName(value = "general")
public class AppConfigurationGeneral {

    /**
     * required = true marks the key as expected, but with NON_NULL a field left null is still
     * dropped when written, so the output can lack a required key.
     */
    @JsonProperty(value = "passwordRules", required = true)
    private PasswordRules passwordRules;

    @JsonProperty(value = "offlineAccessRules", required = true)
    private OfflineAccessRules offlineAccessRules;

    /**
     * Both fences are lists, so several fences of each kind can be given; an empty list is written
     * as an empty array, a null one not at all.
     */
    @JsonProperty(value = "geoFencing", required = true)
    private List<GeoFencingData> geoFencing;

    @JsonProperty(value = "timeFencing", required = true)
    private List<TimeFencingData> timeFencing;

    @JsonProperty(value = "wifiFencing", required = true)
    private WifiFencingData wifiFencing;

    @JsonProperty(value = "jailbreakOrRoot", required = true)
    private JailbreakOrRoot jailbreakOrRoot;

    /**
     * Jackson builds the object through this constructor and then fills the fields, so it must
     * stay even though it sets nothing.
     */
    public AppConfigurationGeneral() {

    }

    /**
     * Stores each argument as given, including null values and the list references themselves.
     */
    public AppConfigurationGeneral(PasswordRules passwordRules, OfflineAccessRules offlineAccessRules, List<GeoFencingData> geoFencing, List<TimeFencingData> timeFencing, WifiFencingData wifiFencing, JailbreakOrRoot jailbreakOrRoot) {
        this.passwordRules = passwordRules;
        this.offlineAccessRules = offlineAccessRules;
        this.geoFencing = geoFencing;
        this.timeFencing = timeFencing;
        this.wifiFencing = wifiFencing;
        this.jailbreakOrRoot = jailbreakOrRoot;
    }

    public PasswordRules getPasswordRules() {
        return passwordRules;
    }

    public void setPasswordRules(PasswordRules passwordRules) {
        this.passwordRules = passwordRules;
    }

    public OfflineAccessRules getOfflineAccessRules() {
        return offlineAccessRules;
    }

    public void setOfflineAccessRules(OfflineAccessRules offlineAccessRules) {
        this.offlineAccessRules = offlineAccessRules;
    }

    public List<GeoFencingData> getGeoFencing() {
        return geoFencing;
    }

    public void setGeoFencing(List<GeoFencingData> geoFencing) {
        this.geoFencing = geoFencing;
    }

    public List<TimeFencingData> getTimeFencing() {
        return timeFencing;
    }

    public void setTimeFencing(List<TimeFencingData> timeFencing) {
        this.timeFencing = timeFencing;
    }

    public WifiFencingData getWifiFencing() {
        return wifiFencing;
    }

    public void setWifiFencing(WifiFencingData wifiFencing) {
        this.wifiFencing = wifiFencing;
    }

    public JailbreakOrRoot getJailbreakOrRoot() {
        return jailbreakOrRoot;
    }

    public void setJailbreakOrRoot(JailbreakOrRoot jailbreakOrRoot) {
        this.jailbreakOrRoot = jailbreakOrRoot;
    }

    /**
     * Every rule is optional and boxed, so null means not set, which differs from false or zero;
     * with NON_NULL an unset rule is not written at all.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class PasswordRules {

        @JsonProperty(value = "pin", required = false)
        private Boolean pin;

        @JsonProperty(value = "minimumLength", required = false)
        private Integer minimumLength;

        @JsonProperty(value = "gracePeriod", required = false)
        private Integer gracePeriod;

        @JsonProperty(value = "failedLoginsUntilLock", required = false)
        private Integer failedLoginsUntilLock;

        @JsonProperty(value = "age", required = false)
        private Integer age;

        @JsonProperty(value = "allowFingerprint", required = false)
        private Boolean allowFingerprint;

        public PasswordRules() {

        }

        /**
         * Arguments follow the field order with pin first and allowFingerprint last; the four in
         * between are all Integers, so swapping two of them compiles without error.
         */
        public PasswordRules(Boolean pin, Integer minimumLength, Integer gracePeriod, Integer failedLoginsUntilLock, Integer age, Boolean allowFingerprint) {
            this.pin = pin;
            this.minimumLength = minimumLength;
            this.gracePeriod = gracePeriod;
            this.failedLoginsUntilLock = failedLoginsUntilLock;
            this.age = age;
            this.allowFingerprint = allowFingerprint;
        }

        public Boolean getPin() {
            return pin;
        }

        public void setPin(Boolean pin) {
            this.pin = pin;
        }

        public Integer getMinimumLength() {
            return minimumLength;
        }

        public void setMinimumLength(Integer minimumLength) {
            this.minimumLength = minimumLength;
        }

        public Integer getGracePeriod() {
            return gracePeriod;
        }

        public void setGracePeriod(Integer gracePeriod) {
            this.gracePeriod = gracePeriod;
        }

        public Integer getFailedLoginsUntilLock() {
            return failedLoginsUntilLock;
        }

        public void setFailedLoginsUntilLock(Integer failedLoginsUntilLock) {
            this.failedLoginsUntilLock = failedLoginsUntilLock;
        }

        public Integer getAge() {
            return age;
        }

        public void setAge(Integer age) {
            this.age = age;
        }

        public Boolean getAllowFingerprint() {
            return allowFingerprint;
        }

        public void setAllowFingerprint(Boolean allowFingerprint) {
            this.allowFingerprint = allowFingerprint;
        }
    }

    /**
     * Both limits are boxed Integers and nothing here rejects null, so unboxing an unset limit
     * into an int throws NullPointerException.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class OfflineAccessRules {

        @JsonProperty(value = "maxNoSyncMinutes", required = true)
        private Integer maxNoSyncMinutes;

        @JsonProperty(value = "maxNoSyncNumber", required = true)
        private Integer maxNoSyncNumber;

        public OfflineAccessRules() {

        }

        /**
         * The first argument is the minute limit and the second the count limit; both are
         * Integers, so the compiler does not catch them swapped.
         */
        public OfflineAccessRules(Integer maxNoSyncMinutes, Integer maxNoSyncNumber) {
            this.maxNoSyncMinutes = maxNoSyncMinutes;
            this.maxNoSyncNumber = maxNoSyncNumber;
        }

        public Integer getMaxNoSyncMinutes() {
            return maxNoSyncMinutes;
        }

        public void setMaxNoSyncMinutes(Integer maxNoSyncMinutes) {
            this.maxNoSyncMinutes = maxNoSyncMinutes;
        }

        public Integer getMaxNoSyncNumber() {
            return maxNoSyncNumber;
        }

        public void setMaxNoSyncNumber(Integer maxNoSyncNumber) {
            this.maxNoSyncNumber = maxNoSyncNumber;
        }
    }

    /**
     * One fence: a point given by latitude and longitude, a radius around it, and a description;
     * the numbers are Doubles kept as given, with no range checked here.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class GeoFencingData {

        @JsonProperty(value = "description", required = true)
        private String description;

        @JsonProperty(value = "latitude", required = true)
        private Double latitude;

        @JsonProperty(value = "longitude", required = true)
        private Double longitude;

        @JsonProperty(value = "radius", required = true)
        private Double radius;

        public GeoFencingData() {

        }

        /**
         * Arguments follow the field order, latitude before longitude; all three numbers are
         * Doubles, so a swap compiles unnoticed.
         */
        public GeoFencingData(String description, Double latitude, Double longitude, Double radius) {
            this.description = description;
            this.latitude = latitude;
            this.longitude = longitude;
            this.radius = radius;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public Double getLatitude() {
            return latitude;
        }

        public void setLatitude(Double latitude) {
            this.latitude = latitude;
        }

        public Double getLongitude() {
            return longitude;
        }

        public void setLongitude(Double longitude) {
            this.longitude = longitude;
        }

        public Double getRadius() {
            return radius;
        }

        public void setRadius(Double radius) {
            this.radius = radius;
        }
    }

    /**
     * One time window: its begin time, its end time and the week days it applies to are kept as
     * plain strings, so their format is whatever the JSON carries and nothing here parses or
     * checks it.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class TimeFencingData {

        @JsonProperty(value = "beginTime", required = true)
        private String beginTime;

        @JsonProperty(value = "endTime", required = true)
        private String endTime;

        /**
         * dayOfWeek is a JSON array of strings; the getter returns the stored list itself, so
         * changes made through it affect this object.
         */
        @JsonProperty(value = "dayOfWeek", required = true)
        private List<String> dayOfWeek;

        public TimeFencingData() {

        }

        public TimeFencingData(String beginTime, String endTime, List<String> dayOfWeek) {
            this.beginTime = beginTime;
            this.endTime = endTime;
            this.dayOfWeek = dayOfWeek;
        }

        public String getBeginTime() {
            return beginTime;
        }

        public void setBeginTime(String beginTime) {
            this.beginTime = beginTime;
        }

        public String getEndTime() {
            return endTime;
        }

        public void setEndTime(String endTime) {
            this.endTime = endTime;
        }

        public List<String> getDayOfWeek() {
            return dayOfWeek;
        }

        public void setDayOfWeek(List<String> dayOfWeek) {
            this.dayOfWeek = dayOfWeek;
        }

    }

    /**
     * required is a boxed Boolean, so it has three states: true, false and absent (null);
     * companyNetworks lists the allowed networks as objects rather than bare strings.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class WifiFencingData {

        @JsonProperty(value = "required", required = true)
        private Boolean required;

        @JsonProperty(value = "companyNetworks", required = true)
        private List<WifiFencingNetwork> companyNetworks;

        public WifiFencingData() {

        }

        public WifiFencingData(Boolean required, List<WifiFencingNetwork> companyNetworks) {
            this.required = required;
            this.companyNetworks = companyNetworks;
        }

        public Boolean getRequired() {
            return required;
        }

        public void setRequired(Boolean required) {
            this.required = required;
        }

        public List<WifiFencingNetwork> getCompanyNetworks() {
            return companyNetworks;
        }

        public void setCompanyNetworks(List<WifiFencingNetwork> companyNetworks) {
            this.companyNetworks = companyNetworks;
        }
    }

    /**
     * Wraps one SSID so each entry in companyNetworks is written as an object with a single ssid
     * key.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class WifiFencingNetwork {

        @JsonProperty(value = "ssid", required = true)
        private String ssid;

        public WifiFencingNetwork() {

        }

        public WifiFencingNetwork(String ssid) {
            this.ssid = ssid;
        }

        public String getSsid() {
            return ssid;
        }

        public void setSsid(String ssid) {
            this.ssid = ssid;
        }
    }

    /**
     * Holds one boxed flag written under the key allowed; null leaves the key out on write, which
     * differs from false.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class JailbreakOrRoot {

        @JsonProperty(value = "allowed", required = true)
        private Boolean allowed;

        public JailbreakOrRoot() {

        }

        public JailbreakOrRoot(Boolean allowed) {
            this.allowed = allowed;
        }

        public Boolean getAllowed() {
            return allowed;
        }

        public void setAllowed(Boolean allowed) {
            this.allowed = allowed;
        }
    }
}
