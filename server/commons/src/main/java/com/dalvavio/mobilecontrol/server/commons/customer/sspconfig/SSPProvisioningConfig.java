/*
 * Holds one provisioning setup: a group name, a display name and a priority. For each of Android,
 * iOS, Windows Phone, Windows desktop and macOS it holds an enabled flag, a device group id and
 * name, and corporate and personal task bundle or profile ids. Two more flags cover the agreement
 * and the post-install text. Identity and ordering rest on priority alone: equals and hashCode
 * look only at priority, and compareTo sorts higher priorities first. Two configs with the same
 * priority are therefore equal, so a HashSet or TreeSet keeps just one of them.
 */
package com.dalvavio.mobilecontrol.server.commons.customer.sspconfig;

public class SSPProvisioningConfig implements Comparable<SSPProvisioningConfig> {

	private String groupName;
	private String displayName;
	/**
	 * The only field that equals, hashCode and compareTo read; it may be null for equals and
	 * hashCode but not for compareTo.
	 */
	private Integer priority;

	/**
	 * Each platform block starts with its own enabled flag; the ids and names next to it are
	 * stored independently of that flag, since no setter here checks or clears them.
	 */
	private boolean androidEnabled;
	private Long androidDeviceGroupId;
	private String androidDeviceGroupName;
	private Long androidTaskBundleIdCorporate;
	private Long androidTaskBundleIdPersonal;
	/**
	 * Two enforcement values held as free strings, one for the corporate case and one for the
	 * personal case; this class does not validate them.
	 */
	private String afwEnforcementCorporate;
	private String afwEnforcementPersonal;

	private boolean iosEnabled;
	private Long iosDeviceGroupId;
	private String iosDeviceGroupName;
	private Long iosTaskBundleIdCorporate;
	private Long iosTaskBundleIdPersonal;

	/**
	 * The Windows Phone block carries profile ids instead of task bundle ids.
	 */
	private boolean winPhoneEnabled;
	private Long winPhoneDeviceGroupId;
	private String winPhoneDeviceGroupName;
	private Long winPhoneProfileIdCorporate;
	private Long winPhoneProfileIdPersonal;

	/**
	 * Windows desktop is the only block with both profile ids and task bundle ids, each split into
	 * corporate and personal.
	 */
	private boolean winDesktopEnabled;
	private Long winDesktopDeviceGroupId;
	private String winDesktopDeviceGroupName;
	private Long winDesktopProfileIdCorporate;
	private Long winDesktopProfileIdPersonal;
	private Long winDesktopTaskBundleIdCorporate;
	private Long winDesktopTaskBundleIdPersonal;

	private boolean macOsEnabled;
	private Long macOsDeviceGroupId;
	private String macOsDeviceGroupName;
	private Long macOsTaskBundleIdCorporate;
	private Long macOsTaskBundleIdPersonal;

	/**
	 * Platform-independent flags; as primitive booleans they default to false rather than null.
	 */
	private boolean enableAgreement;
	private boolean enablePostInstallText;

	/**
	 * Uses 0 for a null priority, which stays consistent with equals because equal configs either
	 * share the same priority or both have none.
	 */
	public int hashCode() {
		return priority == null ? 0 : priority.hashCode();
	}

	public boolean equals(Object o) {
		if ((o == null) || (!getClass().equals(o.getClass()))) {
			// For null or another class, Object.equals decides, which compares identity and so
			// yields false here.
			return super.equals(o);
		} else {
			// Null handling: null against non-null is false and null against null is true; when
			// this priority is set, Integer.equals below returns false for a null other. Example:
			// priorities 3 and 3 are equal, 3 and null are not.
			if ((this.getPriority() == null) && (((SSPProvisioningConfig) o).getPriority() != null)) {
				return false;
			} else if ((this.getPriority() == null) && (((SSPProvisioningConfig) o).getPriority() == null)) {
				return true;
			} else {
				return this.getPriority().equals(((SSPProvisioningConfig) o).getPriority());
			}
		}
	}

	public int compareTo(SSPProvisioningConfig o) {
		// Descending order: with this at 5 and o at 3 it returns 3.compareTo(5), a negative value,
		// so this sorts first. Both priorities must be non-null, otherwise a NullPointerException
		// is thrown.
		return o.getPriority().compareTo(this.getPriority());
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public Integer getPriority() {
		return priority;
	}

	public void setPriority(Integer priority) {
		// Changing the priority changes equals and hashCode, so a config should not be altered
		// while it sits in a hash-based or tree-based collection.
		this.priority = priority;
	}

	public Long getAndroidDeviceGroupId() {
		return androidDeviceGroupId;
	}

	public void setAndroidDeviceGroupId(Long androidDeviceGroupId) {
		this.androidDeviceGroupId = androidDeviceGroupId;
	}

	public boolean isAndroidEnabled() {
		return androidEnabled;
	}

	public void setAndroidEnabled(boolean androidEnabled) {
		this.androidEnabled = androidEnabled;
	}

	public Long getIosDeviceGroupId() {
		return iosDeviceGroupId;
	}

	public void setIosDeviceGroupId(Long iosDeviceGroupId) {
		this.iosDeviceGroupId = iosDeviceGroupId;
	}

	public boolean isIosEnabled() {
		return iosEnabled;
	}

	public void setIosEnabled(boolean iosEnabled) {
		this.iosEnabled = iosEnabled;
	}

	public Long getWinPhoneDeviceGroupId() {
		return winPhoneDeviceGroupId;
	}

	public void setWinPhoneDeviceGroupId(Long winPhoneDeviceGroupId) {
		this.winPhoneDeviceGroupId = winPhoneDeviceGroupId;
	}

	public boolean isWinPhoneEnabled() {
		return winPhoneEnabled;
	}

	public void setWinPhoneEnabled(boolean winPhoneEnabled) {
		this.winPhoneEnabled = winPhoneEnabled;
	}

	public String getAndroidDeviceGroupName() {
		return androidDeviceGroupName;
	}

	public void setAndroidDeviceGroupName(String androidDeviceGroupName) {
		this.androidDeviceGroupName = androidDeviceGroupName;
	}

	public String getIosDeviceGroupName() {
		return iosDeviceGroupName;
	}

	public void setIosDeviceGroupName(String iosDeviceGroupName) {
		this.iosDeviceGroupName = iosDeviceGroupName;
	}

	public String getWinPhoneDeviceGroupName() {
		return winPhoneDeviceGroupName;
	}

	public void setWinPhoneDeviceGroupName(String winPhoneDeviceGroupName) {
		this.winPhoneDeviceGroupName = winPhoneDeviceGroupName;
	}

	public boolean isEnableAgreement() {
		return enableAgreement;
	}

	public void setEnableAgreement(boolean showAgreement) {
		// The parameter is named showAgreement but is stored in enableAgreement; the post-install
		// text setter below follows the same pattern.
		this.enableAgreement = showAgreement;
	}

	public boolean isEnablePostInstallText() {
		return enablePostInstallText;
	}

	public void setEnablePostInstallText(boolean showPostInstallText) {
		this.enablePostInstallText = showPostInstallText;
	}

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

	public String getAfwEnforcementCorporate() {
		return afwEnforcementCorporate;
	}

	public void setAfwEnforcementCorporate(String afwEnforcementCorporate) {
		this.afwEnforcementCorporate = afwEnforcementCorporate;
	}

	public String getAfwEnforcementPersonal() {
		return afwEnforcementPersonal;
	}

	public void setAfwEnforcementPersonal(String afwEnforcementPersonal) {
		this.afwEnforcementPersonal = afwEnforcementPersonal;
	}

	public Long getWinDesktopTaskBundleIdCorporate() {
		return winDesktopTaskBundleIdCorporate;
	}

	public void setWinDesktopTaskBundleIdCorporate(Long winDesktopTaskBundleIdCorporate) {
		this.winDesktopTaskBundleIdCorporate = winDesktopTaskBundleIdCorporate;
	}

	public Long getWinDesktopTaskBundleIdPersonal() {
		return winDesktopTaskBundleIdPersonal;
	}

	public void setWinDesktopTaskBundleIdPersonal(Long winDesktopTaskBundleIdPersonal) {
		this.winDesktopTaskBundleIdPersonal = winDesktopTaskBundleIdPersonal;
	}

	/**
	 * The macOS block mirrors the iOS one: a flag, a device group id and name, and corporate and
	 * personal task bundle ids.
	 */
	public boolean isMacOsEnabled() {
		return macOsEnabled;
	}

	public void setMacOsEnabled(boolean macOsEnabled) {
		this.macOsEnabled = macOsEnabled;
	}

	public Long getMacOsDeviceGroupId() {
		return macOsDeviceGroupId;
	}

	public void setMacOsDeviceGroupId(Long macOsDeviceGroupId) {
		this.macOsDeviceGroupId = macOsDeviceGroupId;
	}

	public String getMacOsDeviceGroupName() {
		return macOsDeviceGroupName;
	}

	public void setMacOsDeviceGroupName(String macOsDeviceGroupName) {
		this.macOsDeviceGroupName = macOsDeviceGroupName;
	}

	public Long getMacOsTaskBundleIdCorporate() {
		return macOsTaskBundleIdCorporate;
	}

	public void setMacOsTaskBundleIdCorporate(Long macOsTaskBundleIdCorporate) {
		this.macOsTaskBundleIdCorporate = macOsTaskBundleIdCorporate;
	}

	public Long getMacOsTaskBundleIdPersonal() {
		return macOsTaskBundleIdPersonal;
	}

	public void setMacOsTaskBundleIdPersonal(Long macOsTaskBundleIdPersonal) {
		this.macOsTaskBundleIdPersonal = macOsTaskBundleIdPersonal;
	}
}
