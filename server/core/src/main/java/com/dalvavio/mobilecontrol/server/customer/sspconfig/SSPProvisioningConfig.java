package com.dalvavio.mobilecontrol.server.customer.sspconfig;

/**
 * Holds the configuration data for one SspProvisioningConfig
 */
public class SSPProvisioningConfig implements Comparable<SSPProvisioningConfig> {

    /**
     * The group name and the display name are stored independently; neither one is derived from
     * the other.
     */
    private String groupName;

    private String displayName;

    /**
     * Boxed, so it is null until setPriority is called. Both equals and compareTo depend on it, so
     * set it before storing the object in a sorted or hashed collection.
     */
    private Integer priority;

    /**
     * Each platform has an enabled flag, a device group ID and a device group name. Android and
     * iOS add a task bundle ID, while winPhone uses a profile ID instead. The setters do not tie
     * these fields together, so a platform can be disabled and still carry IDs, and a group name
     * is never derived from its ID.
     */
    private boolean androidEnabled;

    private Long androidDeviceGroupId;

    private String androidDeviceGroupName;

    private Long androidTaskBundleId;

    private boolean iosEnabled;

    private Long iosDeviceGroupId;

    private String iosDeviceGroupName;

    private Long iosTaskBundleId;

    private boolean winPhoneEnabled;

    private Long winPhoneDeviceGroupId;

    private String winPhoneDeviceGroupName;

    private Long winPhoneProfileId;

    private boolean enableAgreement;

    private boolean enablePostInstallText;

    /**
     * Creates a new SSPProvisioningConfig
     */
    public SSPProvisioningConfig() {
    }

    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        return priority == null ? 0 : priority.hashCode();
    }

    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object o) {
        // Identity equality is used for null or for an object of another class. Two configurations
        // of this class are equal whenever their priorities are equal, even if their groups
        // differ. The priority of this object must therefore be non-null.
        if (o == null || !getClass().equals(o.getClass()))
            return super.equals(o);
        return getPriority().equals(((SSPProvisioningConfig) o).getPriority());
    }

    /**
     * Compares this configuration with the specified one by priority
     *
     * @param o The configuration to be compared.
     * @return The result of comparing this configuration's priority with the other one's.
     * @throws NullPointerException if the argument is null.
     * @see java.lang.Comparable#compareTo(Object)
     */
    @Override
    public int compareTo(SSPProvisioningConfig o) {
        // Sorts in ascending priority, so priority 1 comes before priority 3. Both priorities must
        // be non-null, because Integer.compareTo unboxes its argument. A result of 0 matches the
        // case where equals returns true.
        return this.getPriority().compareTo(o.getPriority());
    }

    /**
     * Gets the group name
     *
     * @return The group name
     */
    public String getGroupName() {
        return groupName;
    }

    /**
     * Sets the group name
     *
     * @param groupName The group name
     */
    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    /**
     * Gets the group's display name
     *
     * @return The display group name
     */
    public String getDisplayName() {
        return displayName;
    }

    /**
     * Sets the group's display name
     *
     * @param displayName The display group name
     */
    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    /**
     * Gets the group's priority
     *
     * @return The group's priority
     */
    public Integer getPriority() {
        return priority;
    }

    /**
     * Sets the group's priority
     *
     * @param priority The group's priority
     */
    public void setPriority(Integer priority) {
        this.priority = priority;
    }

    /**
     * Gets the Android device group's ID
     *
     * @return The Android device group's ID
     */
    public Long getAndroidDeviceGroupId() {
        return androidDeviceGroupId;
    }

    /**
     * Sets the Android device group's ID
     *
     * @param androidDeviceGroupId The Android device group's ID
     */
    public void setAndroidDeviceGroupId(Long androidDeviceGroupId) {
        this.androidDeviceGroupId = androidDeviceGroupId;
    }

    /**
     * Gets the Android task bundle's ID
     *
     * @return The Android task bundle's ID
     */
    public Long getAndroidTaskBundleId() {
        return androidTaskBundleId;
    }

    /**
     * Sets the Android task bundle's ID
     *
     * @param androidTaskBundleId The Android task bundle's ID
     */
    public void setAndroidTaskBundleId(Long androidTaskBundleId) {
        this.androidTaskBundleId = androidTaskBundleId;
    }

    /**
     * Returns true if Android provisioning is enabled for this group
     *
     * @return true if Android provisioning is enabled for this group
     */
    public boolean isAndroidEnabled() {
        return androidEnabled;
    }

    /**
     * Enables / disables Android provisioning for this group
     *
     * @param androidEnabled True = enabled
     */
    public void setAndroidEnabled(boolean androidEnabled) {
        this.androidEnabled = androidEnabled;
    }

    /**
     * Gets the iOS device group's ID
     *
     * @return The iOS device group's ID
     */
    public Long getIosDeviceGroupId() {
        return iosDeviceGroupId;
    }

    /**
     * Sets the iOS device group's ID
     *
     * @param iosDeviceGroupId The iOS device group's ID
     */
    public void setIosDeviceGroupId(Long iosDeviceGroupId) {
        this.iosDeviceGroupId = iosDeviceGroupId;
    }

    /**
     * Gets the iOS task bundle's ID
     *
     * @return The iOS task bundle's ID
     */
    public Long getIosTaskBundleId() {
        return iosTaskBundleId;
    }

    /**
     * Sets the iOS task bundle's ID
     *
     * @param iosTaskBundleId The iOS task bundle's ID
     */
    public void setIosTaskBundleId(Long iosTaskBundleId) {
        this.iosTaskBundleId = iosTaskBundleId;
    }

    /**
     * Returns true if iOS provisioning is enabled for this group
     *
     * @return true if iOS provisioning is enabled for this group
     */
    public boolean isIosEnabled() {
        return iosEnabled;
    }

    /**
     * Enables / disables iOS provisioning for this group
     *
     * @param iosEnabled True = enabled
     */
    public void setIosEnabled(boolean iosEnabled) {
        this.iosEnabled = iosEnabled;
    }

    /**
     * Gets the winPhone device group's ID
     *
     * @return The winPhone device group's ID
     */
    public Long getWinPhoneDeviceGroupId() {
        return winPhoneDeviceGroupId;
    }

    /**
     * Sets the winPhone device group's ID
     *
     * @param winPhoneDeviceGroupId The winPhone device group's ID
     */
    public void setWinPhoneDeviceGroupId(Long winPhoneDeviceGroupId) {
        this.winPhoneDeviceGroupId = winPhoneDeviceGroupId;
    }

    /**
     * Gets the winPhone profile's ID
     *
     * @return The winPhone profile's ID
     */
    public Long getWinPhoneProfileId() {
        return winPhoneProfileId;
    }

    /**
     * Sets the winPhone profile's ID
     *
     * @param winPhoneProfileId The winPhone profile's ID
     */
    public void setWinPhoneProfileId(Long winPhoneProfileId) {
        this.winPhoneProfileId = winPhoneProfileId;
    }

    /**
     * Returns true if winPhone provisioning is enabled for this group
     *
     * @return true if winPhone provisioning is enabled for this group
     */
    public boolean isWinPhoneEnabled() {
        return winPhoneEnabled;
    }

    /**
     * Enables / disables winPhone provisioning for this group
     *
     * @param winPhoneEnabled True = enabled
     */
    public void setWinPhoneEnabled(boolean winPhoneEnabled) {
        this.winPhoneEnabled = winPhoneEnabled;
    }

    /**
     * Gets the Android device group's name
     *
     * @return The Android device group's name
     */
    public String getAndroidDeviceGroupName() {
        return androidDeviceGroupName;
    }

    /**
     * Sets the Android device group's name
     *
     * @param androidDeviceGroupName The Android device group's name
     */
    public void setAndroidDeviceGroupName(String androidDeviceGroupName) {
        this.androidDeviceGroupName = androidDeviceGroupName;
    }

    /**
     * Gets the iOS device group's name
     *
     * @return The iOS device group's name
     */
    public String getIosDeviceGroupName() {
        return iosDeviceGroupName;
    }

    /**
     * Sets the iOS device group's name
     *
     * @param iosDeviceGroupName The iOS device group's name
     */
    public void setIosDeviceGroupName(String iosDeviceGroupName) {
        this.iosDeviceGroupName = iosDeviceGroupName;
    }

    /**
     * Gets the winPhone device group's name
     *
     * @return The winPhone device group's name
     */
    public String getWinPhoneDeviceGroupName() {
        return winPhoneDeviceGroupName;
    }

    /**
     * Sets the winPhone device group's name
     *
     * @param winPhoneDeviceGroupName The winPhone device group's name
     */
    public void setWinPhoneDeviceGroupName(String winPhoneDeviceGroupName) {
        this.winPhoneDeviceGroupName = winPhoneDeviceGroupName;
    }

    /**
     * Gets the user agreement enabled property
     *
     * @return User agreement enabled
     */
    public boolean isEnableAgreement() {
        return enableAgreement;
    }

    /**
     * Enables / disables the end user agreement
     *
     * @param showAgreement if true users will have to agree to the agreement
     *                      withing the privacy text
     */
    public void setEnableAgreement(boolean showAgreement) {
        // The parameter name differs from the field, but the value is stored unchanged.
        this.enableAgreement = showAgreement;
    }

    /**
     * Gets the post install text enabled property
     *
     * @return post install text enabled
     */
    public boolean isEnablePostInstallText() {
        return enablePostInstallText;
    }

    /**
     * Enables / disables the post install text
     *
     * @param showPostInstallText If true users will get the text
     *                            after finishing the installation
     */
    public void setEnablePostInstallText(boolean showPostInstallText) {
        this.enablePostInstallText = showPostInstallText;
    }

    // Corporate and personal task bundle / profile ids per platform, and the Windows desktop
    // platform: -1 marks an id that is not set.
    private Long androidTaskBundleIdCorporate;
    private Long androidTaskBundleIdPersonal;
    private Long iosTaskBundleIdCorporate;
    private Long iosTaskBundleIdPersonal;
    private Long winPhoneProfileIdCorporate;
    private Long winPhoneProfileIdPersonal;
    private boolean winDesktopEnabled;
    private Long winDesktopDeviceGroupId;
    private String winDesktopDeviceGroupName;
    private Long winDesktopProfileIdCorporate;
    private Long winDesktopProfileIdPersonal;

    public Long getAndroidTaskBundleIdCorporate() {
        return androidTaskBundleIdCorporate;
    }

    public void setAndroidTaskBundleIdCorporate(Long androidTaskBundleIdCorporate) {
        this.androidTaskBundleIdCorporate = androidTaskBundleIdCorporate;
    }

    public Long getAndroidTaskBundleIdPersonal() {
        return androidTaskBundleIdPersonal;
    }

    public void setAndroidTaskBundleIdPersonal(Long androidTaskBundleIdPersonal) {
        this.androidTaskBundleIdPersonal = androidTaskBundleIdPersonal;
    }

    public Long getIosTaskBundleIdCorporate() {
        return iosTaskBundleIdCorporate;
    }

    public void setIosTaskBundleIdCorporate(Long iosTaskBundleIdCorporate) {
        this.iosTaskBundleIdCorporate = iosTaskBundleIdCorporate;
    }

    public Long getIosTaskBundleIdPersonal() {
        return iosTaskBundleIdPersonal;
    }

    public void setIosTaskBundleIdPersonal(Long iosTaskBundleIdPersonal) {
        this.iosTaskBundleIdPersonal = iosTaskBundleIdPersonal;
    }

    public Long getWinPhoneProfileIdCorporate() {
        return winPhoneProfileIdCorporate;
    }

    public void setWinPhoneProfileIdCorporate(Long winPhoneProfileIdCorporate) {
        this.winPhoneProfileIdCorporate = winPhoneProfileIdCorporate;
    }

    public Long getWinPhoneProfileIdPersonal() {
        return winPhoneProfileIdPersonal;
    }

    public void setWinPhoneProfileIdPersonal(Long winPhoneProfileIdPersonal) {
        this.winPhoneProfileIdPersonal = winPhoneProfileIdPersonal;
    }

    public boolean isWinDesktopEnabled() {
        return winDesktopEnabled;
    }

    public void setWinDesktopEnabled(boolean winDesktopEnabled) {
        this.winDesktopEnabled = winDesktopEnabled;
    }

    public Long getWinDesktopDeviceGroupId() {
        return winDesktopDeviceGroupId;
    }

    public void setWinDesktopDeviceGroupId(Long winDesktopDeviceGroupId) {
        this.winDesktopDeviceGroupId = winDesktopDeviceGroupId;
    }

    public String getWinDesktopDeviceGroupName() {
        return winDesktopDeviceGroupName;
    }

    public void setWinDesktopDeviceGroupName(String winDesktopDeviceGroupName) {
        this.winDesktopDeviceGroupName = winDesktopDeviceGroupName;
    }

    public Long getWinDesktopProfileIdCorporate() {
        return winDesktopProfileIdCorporate;
    }

    public void setWinDesktopProfileIdCorporate(Long winDesktopProfileIdCorporate) {
        this.winDesktopProfileIdCorporate = winDesktopProfileIdCorporate;
    }

    public Long getWinDesktopProfileIdPersonal() {
        return winDesktopProfileIdPersonal;
    }

    public void setWinDesktopProfileIdPersonal(Long winDesktopProfileIdPersonal) {
        this.winDesktopProfileIdPersonal = winDesktopProfileIdPersonal;
    }
}
