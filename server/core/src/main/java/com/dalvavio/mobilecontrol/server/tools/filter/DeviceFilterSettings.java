/*
 * Holds one set of device filter criteria as mutable properties with plain getters and setters and
 * no logic of its own. The enum-typed states, the Boolean compliance flag and the text criteria
 * start null. The four per-platform ID lists and the group ID list start empty, and the two
 * installed flags start true. No getter or setter copies, so a list handed in or out stays shared
 * with this object.
 */
package com.dalvavio.mobilecontrol.server.tools.filter;

import com.dalvavio.mobilecontrol.server.device.ComplianceViolationSeverity;
import com.dalvavio.mobilecontrol.server.device.DeviceOwner;
import com.dalvavio.mobilecontrol.server.device.EASState;
import com.dalvavio.mobilecontrol.server.device.ManagedState;
import com.dalvavio.mobilecontrol.server.device.NACState;
import com.dalvavio.mobilecontrol.server.device.SMEState;
import com.dalvavio.mobilecontrol.server.device.SSPState;
import com.dalvavio.mobilecontrol.server.os.OsPlatform;

import java.util.ArrayList;
import java.util.List;

public class DeviceFilterSettings {
    /**
     * Each single-value criterion stays null until set, and none of the setters reject null.
     */
    private ManagedState managedState = null;
    /**
     * A Boolean wrapper rather than boolean, so it has three states: true, false, or null when
     * unset.
     */
    private Boolean compliant = null;
    private DeviceOwner deviceOwner = null;
    private EASState easState = null;
    private NACState nacState = null;
    private SMEState smeState = null;
    private SSPState sspState = null;
    private ComplianceViolationSeverity complianceViolationSeverity = null;

    /**
     * Each per-platform list starts as its own empty ArrayList, so its getter returns an empty
     * list rather than null until a setter replaces it.
     */
    private List<Long> ossAndroid = new ArrayList<Long>();
    private List<Long> ossWp8 = new ArrayList<Long>();
    private List<Long> ossIos = new ArrayList<Long>();
    private List<Long> ossWinDesk = new ArrayList<Long>();
    /**
     * Holds one platform next to the four per-platform lists; nothing in this class ties the two
     * together or checks that they agree.
     */
    private OsPlatform osPlatform = null;
	/**
	 * Device group IDs, empty by default like the platform lists.
	 */
	private List<Long> deviceGroups = new ArrayList<Long>();

	/**
	 * Name, identifier and version of an installed app are three independent strings, each null
	 * until set.
	 */
	private String installedAppName = null;
    private String installedAppIdentifier = null;
    private String installedAppVersion = null;
    /**
     * Defaults to true, unlike the null object fields, so a new instance always carries a definite
     * value for this flag.
     */
    private boolean appInstalled = true;
    private String installedProfileName = null;
    private String installedProfileVersion = null;
    /**
     * Same default of true as appInstalled, paired with the profile name and version.
     */
    private boolean profileInstalled = true;
    /**
     * Key and value are separate fields, and the class does not require both to be set together.
     */
    private String devicePropertyKey = null;
    private String devicePropertyValue = null;
    
    /**
     * Kept as a plain String; this class does no parsing or format check on it.
     */
    private String lastSeen = null;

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
     * May return null, meaning neither true nor false has been set.
     */
    public Boolean getCompliant() {
        return compliant;
    }

    public void setCompliant(Boolean compliant) {
        this.compliant = compliant;
    }

    /**
     * Returns the stored list itself, so adding to it changes this object's state directly.
     */
    public List<Long> getOssAndroid() {
        return ossAndroid;
    }

    /**
     * Stores the caller's reference without copying; passing null makes the getter return null
     * afterwards.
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

    public List<Long> getOssWinDesk() {
        return ossWinDesk;
    }

    public void setOssWinDesk(List<Long> ossWinDesk) {
        this.ossWinDesk = ossWinDesk;
    }

    public OsPlatform getOsPlatform() {
        return osPlatform;
    }

    public void setOsPlatform(OsPlatform osPlatform) {
        this.osPlatform = osPlatform;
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

    public SMEState getSmeState() {
        return smeState;
    }

    public void setSmeState(SMEState smeState) {
        this.smeState = smeState;
    }

    /**
     * Returns the live group list, as the platform list getters do.
     */
    public List<Long> getDeviceGroups() {
		return deviceGroups;
	}

	/**
	 * Keeps the given reference, so later changes the caller makes to that list show through here.
	 */
	public void setDeviceGroups(List<Long> deviceGroups) {
		this.deviceGroups = deviceGroups;
	}

	public SSPState getSspState() {
        return sspState;
    }

    public void setSspState(SSPState sspState) {
        this.sspState = sspState;
    }

    /**
     * Returns the string as stored, null by default.
     */
    public String getLastSeen() {
        return lastSeen;
    }

    public void setLastSeen(String lastSeen) {
        this.lastSeen = lastSeen;
    }

    /**
     * Null until set, like the other enum-valued criteria.
     */
    public ComplianceViolationSeverity getComplianceViolationSeverity() {
        return complianceViolationSeverity;
    }

    public void setComplianceViolationSeverity(ComplianceViolationSeverity complianceViolationSeverity) {
        this.complianceViolationSeverity = complianceViolationSeverity;
    }
}
