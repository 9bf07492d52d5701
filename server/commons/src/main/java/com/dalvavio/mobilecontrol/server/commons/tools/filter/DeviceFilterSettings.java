/*
 * Holds the criteria of a device filter as a serializable bean that Jackson reads from and writes
 * to JSON, one JSON property per field, with unknown properties ignored. Single-choice criteria
 * are enum or string fields that start as null, multi-choice criteria are lists that start empty,
 * and the app, profile and device-property flags start as true. The per-platform availability
 * flags are set by the constructors and have getters only, so after construction only Jackson's
 * direct field binding changes them. Getters hand out the live lists, and list setters keep the
 * list they are given.
 */
package com.dalvavio.mobilecontrol.server.commons.tools.filter;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.dalvavio.mobilecontrol.server.commons.device.ComplianceViolationSeverity;
import com.dalvavio.mobilecontrol.server.commons.device.ContainerStateFilter;
import com.dalvavio.mobilecontrol.server.commons.device.DeviceOwner;
import com.dalvavio.mobilecontrol.server.commons.device.EASState;
import com.dalvavio.mobilecontrol.server.commons.device.ManagedState;
import com.dalvavio.mobilecontrol.server.commons.device.ManagementType;
import com.dalvavio.mobilecontrol.server.commons.device.NACState;
import com.dalvavio.mobilecontrol.server.device.SSPState;
import com.dalvavio.mobilecontrol.server.commons.os.OsPlatform;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class DeviceFilterSettings implements Serializable {

    /**
     * Kept fixed so that instances written with Java serialization stay readable after compatible
     * changes to the class; changing it makes earlier serialized forms fail with
     * InvalidClassException.
     */
    private static final long serialVersionUID = 9058635953530550138L;
    /**
     * Single managed-state criterion; stays null until a setter or the JSON supplies a value.
     */
    @JsonProperty("managedState")
    private ManagedState managedState = null;
    /**
     * Several management types can be chosen at once; the list starts empty, and becomes null only
     * if a setter or the JSON passes null.
     */
    @JsonProperty("managementTypes")
    private List<ManagementType> managementTypes = new ArrayList<>();
    /**
     * Boxed Boolean so the criterion has three states (null, true or false), unlike the primitive
     * flags below, which can only be true or false.
     */
    @JsonProperty("compliant")
    private Boolean compliant = null;
    @JsonProperty("deviceOwner")
    private DeviceOwner deviceOwner = null;
    @JsonProperty("easState")
    private EASState easState = null;
    @JsonProperty("nacState")
    private NACState nacState = null;
    @JsonProperty("containerState")
    private ContainerStateFilter containerState = null;
    @JsonProperty("sspState")
    private SSPState sspState = null;
    /**
     * One severity value, not a list; null until set.
     */
    @JsonProperty("complianceViolationSeverity")
    private ComplianceViolationSeverity complianceViolationSeverity = null;
    /**
     * Each oss* list holds Long values for one platform family and starts empty. There is one list
     * for each of Android, Android IoT, WP8, Windows desktop, Windows IoT, iOS and macOS.
     */
    @JsonProperty("ossAndroid")
    private List<Long> ossAndroid = new ArrayList<>();
    @JsonProperty("ossAndroidIot")
    private List<Long> ossAndroidIot = new ArrayList<>();
    @JsonProperty("ossWp8")
    private List<Long> ossWp8 = new ArrayList<>();
    @JsonProperty("ossWinDesk")
    private List<Long> ossWinDesk = new ArrayList<>();
    @JsonProperty("ossWindowsIot")
    private List<Long> ossWindowsIot = new ArrayList<>();
    @JsonProperty("ossIos")
    private List<Long> ossIos = new ArrayList<>();
    @JsonProperty("ossMacOs")
    private List<Long> ossMacOs = new ArrayList<>();
    /**
     * Device groups are held as Long values in a list that starts empty.
     */
    @JsonProperty("deviceGroups")
    private List<Long> deviceGroups = new ArrayList<>();
    /**
     * The installedApp* strings together with appInstalled form one criterion. Name, identifier
     * and version start as null.
     */
    @JsonProperty("installedAppName")
    private String installedAppName = null;
    @JsonProperty("installedAppIdentifier")
    private String installedAppIdentifier = null;
    @JsonProperty("installedAppVersion")
    private String installedAppVersion = null;
    /**
     * Defaults to true rather than Java's false, so a filter whose JSON omits this key has the
     * flag set.
     */
    @JsonProperty("appInstalled")
    private boolean appInstalled = true;
    /**
     * The profile criterion mirrors the app criterion: name and version start as null and
     * profileInstalled starts as true.
     */
    @JsonProperty("installedProfileName")
    private String installedProfileName = null;
    @JsonProperty("installedProfileVersion")
    private String installedProfileVersion = null;
    @JsonProperty("profileInstalled")
    private boolean profileInstalled = true;
    /**
     * Key and value of a single device property to match; both start as null.
     */
    @JsonProperty("devicePropertyKey")
    private String devicePropertyKey = null;
    @JsonProperty("devicePropertyValue")
    private String devicePropertyValue = null;
    /**
     * Like appInstalled and profileInstalled, this defaults to true when the JSON leaves it out.
     */
    @JsonProperty("devicePropertyPresent")
    private boolean devicePropertyPresent = true;
    /**
     * A property whose key contains devicePropertyMultiKey and whose value is one of
     * devicePropertyMultiValue.
     */
    @JsonProperty("devicePropertyMultiKey")
    private String devicePropertyMultiKey = null;
    /**
     * Accepted values for the property named by devicePropertyMultiKey; starts as an empty list,
     * and no setter exists, so it is filled by JSON binding or through the list returned by the
     * getter.
     */
    @JsonProperty("devicePropertyMultiValue")
    private List<String> devicePropertyMultiValue = new ArrayList<>();
    /**
     * The three certificate criteria start as empty strings, unlike the other string criteria in
     * this class, which start as null.
     */
    @JsonProperty("deviceCertificateExpiry")
    private String deviceCertificateExpiry = "";
    @JsonProperty("deviceCertificateIssuer")
    private String deviceCertificateIssuer = "";
    @JsonProperty("deviceCertificateSubject")
    private String deviceCertificateSubject = "";
    /**
     * lastSeen and createdAt are held as plain strings; this class does no date parsing on them.
     */
    @JsonProperty("lastSeen")
    private String lastSeen = null;
    @JsonProperty("createdAt")
    private String createdAt = null;
    /**
     * Has a getter but no setter, so only JSON binding sets it; it is null otherwise.
     */
    @JsonProperty("userAssignment")
    private String userAssignment = null;
    @JsonProperty("osPlatform")
    private OsPlatform osPlatform = null;
    /**
     * The availability flags for these six platforms have no field initializer; the constructor
     * that runs sets them, and JSON binding overwrites a flag when its key is present.
     */
    @JsonProperty("androidAvailable")
    private boolean androidAvailable;
    @JsonProperty("iosAvailable")
    private boolean iosAvailable;
    @JsonProperty("wpAvailable")
    private boolean wpAvailable;
    @JsonProperty("wdAvailable")
    private boolean wdAvailable;
    @JsonProperty("androidIotAvailable")
    private boolean androidIotAvailable;
    @JsonProperty("windowsIotAvailable")
    private boolean windowsIotAvailable;
    /**
     * Not a constructor argument: macOS counts as available unless the JSON sets the flag to false.
     */
    @JsonProperty("macosAvailable")
    private boolean macosAvailable = true;

    /**
     * Jackson uses this no-argument constructor: every platform starts as available, and any
     * availability key in the JSON then overwrites its field after construction.
     */
    public DeviceFilterSettings() {
        this(true, true, true, true, true, true);
    }

    /**
     * Assigns the six flags in parameter order (Android, iOS, WP, Windows desktop, Android IoT,
     * Windows IoT); all other fields keep their declared defaults.
     */
    public DeviceFilterSettings(boolean androidAvailable, boolean iosAvailable, boolean wpAvailable,
            boolean wdAvailable,
            boolean androidIotAvailable, boolean windowsIotAvailable) {
        this.androidAvailable = androidAvailable;
        this.iosAvailable = iosAvailable;
        this.wpAvailable = wpAvailable;
        this.wdAvailable = wdAvailable;
        this.androidIotAvailable = androidIotAvailable;
        this.windowsIotAvailable = windowsIotAvailable;
    }

    public ManagedState getManagedState() {
        return managedState;
    }

    public void setManagedState(ManagedState managedState) {
        this.managedState = managedState;
    }

    public DeviceOwner getDeviceOwner() {
        return deviceOwner;
    }

    public void setDeviceOwner(DeviceOwner deviceOwner) {
        this.deviceOwner = deviceOwner;
    }

    public String getInstalledAppName() {
        return installedAppName;
    }

    public void setInstalledAppName(String installedAppName) {
        this.installedAppName = installedAppName;
    }

    public String getInstalledAppIdentifier() {
        return installedAppIdentifier;
    }

    public void setInstalledAppIdentifier(String installedAppIdentifier) {
        this.installedAppIdentifier = installedAppIdentifier;
    }

    public String getInstalledAppVersion() {
        return installedAppVersion;
    }

    public void setInstalledAppVersion(String installedAppVersion) {
        this.installedAppVersion = installedAppVersion;
    }

    public boolean isAppInstalled() {
        return appInstalled;
    }

    public void setAppInstalled(boolean appInstalled) {
        this.appInstalled = appInstalled;
    }

    public String getInstalledProfileName() {
        return installedProfileName;
    }

    public void setInstalledProfileName(String installedProfileName) {
        this.installedProfileName = installedProfileName;
    }

    public String getInstalledProfileVersion() {
        return installedProfileVersion;
    }

    public void setInstalledProfileVersion(String installedProfileVersion) {
        this.installedProfileVersion = installedProfileVersion;
    }

    public boolean isProfileInstalled() {
        return profileInstalled;
    }

    public void setProfileInstalled(boolean profileInstalled) {
        this.profileInstalled = profileInstalled;
    }

    public String getDevicePropertyKey() {
        return devicePropertyKey;
    }

    public void setDevicePropertyKey(String devicePropertyKey) {
        this.devicePropertyKey = devicePropertyKey;
    }

    public String getDevicePropertyValue() {
        return devicePropertyValue;
    }

    public void setDevicePropertyValue(String devicePropertyValue) {
        this.devicePropertyValue = devicePropertyValue;
    }

    /**
     * Returns null when no compliance criterion is set, so a caller that unboxes the result to
     * boolean must check for null first or get a NullPointerException.
     */
    public Boolean getCompliant() {
        return compliant;
    }

    public void setCompliant(Boolean compliant) {
        this.compliant = compliant;
    }

    /**
     * Returns the live list, not a copy, so adding to or clearing the result changes this filter
     * directly.
     */
    public List<Long> getOssAndroid() {
        return ossAndroid;
    }

    /**
     * Stores the given list itself, so later changes the caller makes to it show up in this
     * filter; passing null replaces the empty default with null.
     */
    public void setOssAndroid(List<Long> ossAndroid) {
        this.ossAndroid = ossAndroid;
    }

    public List<Long> getOssWp8() {
        return ossWp8;
    }

    public void setOssWp8(List<Long> ossWp8) {
        this.ossWp8 = ossWp8;
    }

    public List<Long> getOssIos() {
        return ossIos;
    }

    public void setOssIos(List<Long> ossIos) {
        this.ossIos = ossIos;
    }

    public EASState getEasState() {
        return easState;
    }

    public void setEasState(EASState easState) {
        this.easState = easState;
    }

    public NACState getNacState() {
        return nacState;
    }

    public void setNacState(NACState nacState) {
        this.nacState = nacState;
    }

    public ContainerStateFilter getContainerState() {
        return containerState;
    }

    public void setContainerState(ContainerStateFilter containerState) {
        this.containerState = containerState;
    }

    public List<Long> getDeviceGroups() {
        return deviceGroups;
    }

    public void setDeviceGroups(List<Long> deviceGroups) {
        this.deviceGroups = deviceGroups;
    }

    public SSPState getSspState() {
        return sspState;
    }

    public void setSspState(SSPState sspState) {
        this.sspState = sspState;
    }

    public String getLastSeen() {
        return lastSeen;
    }

    public void setLastSeen(String lastSeen) {
        this.lastSeen = lastSeen;
    }

    public ComplianceViolationSeverity getComplianceViolationSeverity() {
        return complianceViolationSeverity;
    }

    public void setComplianceViolationSeverity(ComplianceViolationSeverity complianceViolationSeverity) {
        this.complianceViolationSeverity = complianceViolationSeverity;
    }

    public List<Long> getOssWinDesk() {
        return ossWinDesk;
    }

    public void setOssWinDesk(List<Long> ossWinDesk) {
        this.ossWinDesk = ossWinDesk;
    }

    public boolean isDevicePropertyPresent() {
        return devicePropertyPresent;
    }

    public void setDevicePropertyPresent(boolean devicePropertyPresent) {
        this.devicePropertyPresent = devicePropertyPresent;
    }

    public OsPlatform getOsPlatform() {
        return osPlatform;
    }

    public void setOsPlatform(OsPlatform osPlatform) {
        this.osPlatform = osPlatform;
    }

    /**
     * Read-only: with no setter, this flag keeps its constructor value unless JSON deserialization
     * writes the field.
     */
    public boolean isAndroidAvailable() {
        return androidAvailable;
    }

    public boolean isIosAvailable() {
        return iosAvailable;
    }

    public boolean isWdAvailable() {
        return wdAvailable;
    }

    public boolean isWpAvailable() {
        return wpAvailable;
    }

    public List<Long> getOssAndroidIot() {
        return ossAndroidIot;
    }

    public void setOssAndroidIot(List<Long> ossAndroidIot) {
        this.ossAndroidIot = ossAndroidIot;
    }

    public List<Long> getOssWindowsIot() {
        return ossWindowsIot;
    }

    public void setOssWindowsIot(List<Long> ossWindowsIot) {
        this.ossWindowsIot = ossWindowsIot;
    }

    public boolean isAndroidIotAvailable() {
        return androidIotAvailable;
    }

    public boolean isWindowsIotAvailable() {
        return windowsIotAvailable;
    }

    public String getDeviceCertificateExpiry() {
        return deviceCertificateExpiry;
    }

    public void setDeviceCertificateExpiry(String deviceCertificateExpiry) {
        this.deviceCertificateExpiry = deviceCertificateExpiry;
    }

    public String getDeviceCertificateIssuer() {
        return deviceCertificateIssuer;
    }

    public void setDeviceCertificateIssuer(String deviceCertificateIssuer) {
        this.deviceCertificateIssuer = deviceCertificateIssuer;
    }

    public String getDeviceCertificateSubject() {
        return deviceCertificateSubject;
    }

    public void setDeviceCertificateSubject(String deviceCertificateSubject) {
        this.deviceCertificateSubject = deviceCertificateSubject;
    }

    /**
     * Returns the live list of selected management types; an empty list is the default.
     */
    public List<ManagementType> getManagementTypes() {
        return managementTypes;
    }

    public void setManagementTypes(List<ManagementType> managementTypes) {
        this.managementTypes = managementTypes;
    }

    /**
     * There is no setter; the list is filled by JSON binding or by changing the returned list in
     * place.
     */
    public List<Long> getOssMacOs() {
        return ossMacOs;
    }

    public boolean isMacosAvailable() {
        return macosAvailable;
    }

    /**
     * Getter only; the key and its value list come from JSON binding.
     */
    public String getDevicePropertyMultiKey() {
        return devicePropertyMultiKey;
    }

    public List<String> getDevicePropertyMultiValue() {
        return devicePropertyMultiValue;
    }

    /**
     * createdAt and userAssignment have getters only and stay null unless the JSON sets them.
     */
    public String getCreatedAt() {
        return createdAt;
    }

    public String getUserAssignment() {
        return userAssignment;
    }
}
