/*
 * Holds a set of device criteria as plain mutable fields with getters and setters, and does no
 * checking or logic of its own. A new instance starts with every state, string and enum field
 * null, every Long list empty, and the three installed/present flags true. The six platform
 * availability flags are set once by the constructor and have no setters, so they stay fixed for
 * the object's life while every other field can be changed freely.
 */
package com.dalvavio.mobilecontrol.server.commons.tools.filter;

import com.dalvavio.mobilecontrol.server.commons.device.ComplianceViolationSeverity;
import com.dalvavio.mobilecontrol.server.commons.device.ContainerState;
import com.dalvavio.mobilecontrol.server.commons.device.DeviceOwner;
import com.dalvavio.mobilecontrol.server.commons.device.EASState;
import com.dalvavio.mobilecontrol.server.commons.device.ManagedState;
import com.dalvavio.mobilecontrol.server.commons.device.NACState;
import com.dalvavio.mobilecontrol.server.device.SSPState;
import com.dalvavio.mobilecontrol.server.commons.os.OsPlatform;

import java.util.ArrayList;
import java.util.List;

/**
 * No setter validates its argument, so any of them may store null, including the list setters,
 * which then replace the empty list the constructor made.
 */
public class DeviceFilterSettings {
    private ManagedState managedState;
    /**
     * Kept as a Boolean wrapper rather than a primitive, so it can hold a third state, null,
     * besides true and false; the constructor leaves it null.
     */
    private Boolean compliant;    
    private DeviceOwner deviceOwner;
    private EASState easState;
    private NACState nacState;
    private ContainerState containerState;
    private SSPState sspState;
    private ComplianceViolationSeverity complianceViolationSeverity;
    /**
     * The constructor gives each of these Long lists its own new empty ArrayList, so a fresh
     * object never returns null from their getters until a setter stores null.
     */
    private List<Long> ossAndroid;
    private List<Long> ossAndroidIot;
    private List<Long> ossWp8;
    private List<Long> ossWinDesk;
    private List<Long> ossWindowsIot;
    private List<Long> ossIos;
    private List<Long> deviceGroups;

    private String installedAppName;
    private String installedAppIdentifier;
    private String installedAppVersion;
    /**
     * Being a primitive, this flag has no unset state and starts true, while the app name,
     * identifier and version beside it start null; the same pattern holds for profileInstalled and
     * devicePropertyPresent.
     */
    private boolean appInstalled;

    private String installedProfileName;
    private String installedProfileVersion;
    private boolean profileInstalled;

    private String devicePropertyKey;
    private String devicePropertyValue;
    private boolean devicePropertyPresent;

    /**
     * Stored as a raw String; nothing here parses or checks its format.
     */
    private String lastSeen;

    private OsPlatform osPlatform;

    /**
     * These six flags are written only by the constructor, so they cannot be changed after
     * construction.
     */
    private boolean androidAvailable;
    private boolean iosAvailable;
    private boolean wpAvailable;
    private boolean wdAvailable;
    private boolean androidIotAvailable;
    private boolean windowsIotAvailable;

    /**
     * Delegates with six true values, so a settings object built this way reports every platform
     * as available.
     */
    public DeviceFilterSettings() {
        this(true, true, true, true, true, true);
    }

    /**
     * The six booleans are taken in the order android, iOS, wp, wd, Android IoT, Windows IoT and
     * copied to the fields of the same names; since all share one type, swapping two arguments
     * compiles and silently swaps those platforms' availability. The explicit null assignments
     * below match Java's defaults for these reference fields.
     */
    public DeviceFilterSettings(boolean androidAvailable, boolean iosAvailable, boolean wpAvailable, boolean wdAvailable, boolean androidIotAvailable, boolean windowsIotAvailable) {
        this.managedState = null;
        this.compliant = null;        
        this.deviceOwner = null;
        this.easState = null;
        this.nacState = null;
        this.containerState = null;
        this.sspState = null;
        this.complianceViolationSeverity = null;
        this.ossAndroid = new ArrayList<Long>();
        this.ossAndroidIot = new ArrayList<Long>();
        this.ossWp8 = new ArrayList<Long>();
        this.ossWinDesk = new ArrayList<Long>();
        this.ossWindowsIot = new ArrayList<Long>();
        this.ossIos = new ArrayList<Long>();
        this.deviceGroups = new ArrayList<Long>();
        this.installedAppName = null;
        this.installedAppIdentifier = null;
        this.installedAppVersion = null;
        // All three presence flags start true, unlike their null companion fields.
        this.appInstalled = true;
        this.installedProfileName = null;
        this.installedProfileVersion = null;
        this.profileInstalled = true;
        this.devicePropertyKey = null;
        this.devicePropertyValue = null;
        this.devicePropertyPresent = true;
        this.lastSeen = null;
        this.osPlatform = null;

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

    public Boolean getCompliant() {
        return compliant;
    }

    public void setCompliant(Boolean compliant) {
        this.compliant = compliant;
    }

    /**
     * Returns the stored list itself, not a copy, so a caller that adds or removes ids changes
     * this object's state directly.
     */
    public List<Long> getOssAndroid() {
        return ossAndroid;
    }

    /**
     * Stores the given reference as is; later changes to the caller's list show through this
     * object, and null is accepted.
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

    public ContainerState getContainerState() {
        return containerState;
    }

    public void setContainerState(ContainerState containerState) {
        this.containerState = containerState;
    }

    /**
     * Like the OS version lists, the group list is returned by reference, so edits to the returned
     * list act on this object.
     */
    public List<Long> getDeviceGroups() {
        return deviceGroups;
    }

    /**
     * Replaces the whole group list with the caller's reference, without copying; passing null
     * makes the getter return null afterwards.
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
     * This and the other five availability getters only read the value fixed at construction.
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

    /**
     * Same live-reference behaviour as the other OS version lists; the constructor starts it
     * empty.
     */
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

    /**
     * Reads the Android IoT flag, which is the fifth constructor argument.
     */
    public boolean isAndroidIotAvailable() {
        return androidIotAvailable;
    }

    /**
     * Reads the Windows IoT flag, which is the sixth and last constructor argument.
     */
    public boolean isWindowsIotAvailable() {
        return windowsIotAvailable;
    }
}
