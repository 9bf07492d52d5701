package com.dalvavio.mobilecontrol.server.adminui.profiles.android.afwdo;
import com.dalvavio.mobilecontrol.android.profile.AppRuntimePermissions;
import com.dalvavio.mobilecontrol.server.adminui.profiles.android.AndroidProfileBaseBean;
import com.dalvavio.mobilecontrol.server.commons.appreputation.AppReputation;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import javax.faces.model.SelectItem;
import javax.faces.view.ViewScoped;
import javax.inject.Named;

@SuppressWarnings("serial")
@ViewScoped
@Named("androidForWorkDeviceOwnerModelManager")
public class AndroidForWorkDeviceOwnerModelManager extends AndroidProfileBaseBean implements Serializable {

  /**
   * All restriction flags are primitives, so a new bean starts with every one of them false.
   * Nothing here can tell "never set" apart from "explicitly off".
   */
  protected boolean restrictionsDisallowAppsControl;
  protected boolean restrictionsDisallowConfigBluetooth;
  protected boolean restrictionsDisallowConfigCellBroadcasts;
  protected boolean restrictionsDisallowConfigCredentials;
  protected boolean restrictionsDisallowConfigMobileNetworks;
  protected boolean restrictionsDisallowConfigTethering;
  protected boolean restrictionsDisallowConfigVpn;
  protected boolean restrictionsDisallowConfigWifi;
  protected boolean restrictionsDisallowDataRoaming;
  protected boolean restrictionsDisallowDebugging;
  protected boolean restrictionsDisallowFactoryReset;
  protected boolean restrictionsDisallowInstallUnknownSources;
  protected boolean restrictionsDisallowModifyAccounts;
  protected boolean restrictionsDisallowPhysicalMedia;
  protected boolean restrictionsDisallowNetworkReset;
  protected boolean restrictionsDisallowOutgoingBeam;
  protected boolean restrictionsDisallowOutgoingCalls;
  protected boolean restrictionsDisallowSafeBoot;
  protected boolean restrictionsDisallowSetUserIcon;
  protected boolean restrictionsDisallowSetWallpaper;
  protected boolean restrictionsDisallowShareLocation;
  protected boolean restrictionsDisallowSms;
  protected boolean restrictionsDisallowUninstallApps;
  protected boolean restrictionsDisallowUnmuteMicrophone;
  protected boolean restrictionsEnsureVerifyApps;
  protected boolean restrictionsSetAutoTimeRequired;
  protected boolean restrictionsDisallowCamera;
  protected boolean restrictionsDisallowFingerprintLockscreen;
  protected boolean restrictionsDisallowTrustAgentsLockscreen;
  protected boolean restrictionsDisallowUnredactedNotifications;
  protected boolean restrictionsDisallowScreenCapture;
  protected boolean restrictionsSetStorageEncryption;
  /**
   * A plain String that is null until a policy is chosen or assigned in code. Nothing here checks
   * it against the selectable list.
   */
  protected String restrictionsSystemUpdatePolicySelected;
  // Contains selectable String values for all available system update policies
  protected List<SelectItem> selectableSystemUpdatePolicies;
  // Contains selectable String values for start and end times
  protected List<SelectItem> selectableSystemUpdatePoliciesStartAndEnd;
  /**
   * Start and end are independent Strings. Nothing in this class checks that either one is set or
   * how the two relate to each other.
   */
  protected String restrictionsSystemUpdatePolicyStart;
  protected String restrictionsSystemUpdatePolicyEnd;
  protected String restrictionsSupportMessageShort;
  protected String restrictionsSupportMessageLong;
  /**
   * Boxed Long so that null can stand for "nothing selected", which a primitive long could not
   * express. Code reading this value must handle null before unboxing it.
   */
  protected Long restrictionsPermittedAccessibilityServicesSelected;
  /**
   * Holds an AppReputation object alongside the Long selection above. Nothing in this class keeps
   * the two consistent with each other.
   */
  protected AppReputation restrictionsPermittedAccessibilityServicesListAppReputation;
  protected List<SelectItem> appReputationsAndroidForPermittedServices;
  protected boolean appProtectionAllowFingerprint;
  protected boolean appControlConfigured;
  protected boolean easConfigured;
  /**
   * The explicit false matches Java's default for a boolean field, so removing the initializer
   * changes nothing.
   */
  protected boolean showClientCertPasswordDialog = false;
  protected List<SelectItem> selectableScepAlternativeSubjectType;
  protected boolean kioskAllowVolumeChange = false;
  protected boolean kioskDisableKeyguard = false;
  protected boolean kioskStayOnWhilePluggedIn = false;
  protected boolean versionEditable;
  protected boolean createNewParam = false;
  /**
   * Boxed for the same reason as the accessibility-service selection. Null means no app group is
   * selected, and unboxing it without a check throws.
   */
  protected Long kioskModeSelectedAppGroup;
  /**
   * Kept separately from the selected app group id. Setting one of them here never updates the
   * other.
   */
  protected AppReputation kioskModeAppReputation;
  protected String permissionsDefaultPermissionPolicy;
  protected List<SelectItem> selectableDefaultPermissionPolicy;
  protected List<SelectItem> selectableDefaultAppPermissionState;
  /**
   * Package-private, unlike its protected neighbours, so a subclass in another package can reach
   * it only through the accessors.
   */
  boolean appRuntimepermissionsConfigured;
  protected ArrayList<AppRuntimePermissions> appRuntimePermissions;
  protected boolean showPermissionDialog;
  /**
   * Private, so even subclasses must read and write this flag through its accessors.
   */
  private boolean addNewAppRuntimePermission;
  protected AppRuntimePermissions tmpAppRuntimePermissions;

  /**
   * No setter exists, so EL can read this flag but never write it. Only code in this class
   * hierarchy can change it.
   */
  public boolean isAppControlConfigured() {
    return appControlConfigured;
  }
  /**
   * This list has no setter, so EL can only read it. It stays null until code in this class
   * hierarchy assigns it.
   */
  public List<SelectItem> getSelectableScepAlternativeSubjectType() {
    return selectableScepAlternativeSubjectType;
  }
  /**
   * No setter exists, so a page cannot open or close this dialog by binding a value to it. It
   * stays false until code in this class hierarchy sets it.
   */
  public boolean isShowClientCertPasswordDialog() {
    return showClientCertPasswordDialog;
  }
  public boolean isAppRuntimepermissionsConfigured() {
    return appRuntimepermissionsConfigured;
  }
  public void setAppRuntimepermissionsConfigured(boolean appRuntimepermissionsConfigured) {
    this.appRuntimepermissionsConfigured = appRuntimepermissionsConfigured;
  }
  public boolean isShowPermissionDialog() {
    return showPermissionDialog;
  }
  public void setShowPermissionDialog(boolean showPermissionDialog) {
    this.showPermissionDialog = showPermissionDialog;
  }
  /**
   * Returns the held object itself, so edits made through it change the same instance the bean
   * keeps.
   */
  public AppRuntimePermissions getTmpAppRuntimePermissions() {
    return tmpAppRuntimePermissions;
  }
  public void setTmpAppRuntimePermissions(AppRuntimePermissions tmpAppRuntimePermissions) {
    this.tmpAppRuntimePermissions = tmpAppRuntimePermissions;
  }
  public String getPermissionsDefaultPermissionPolicy() {
    return permissionsDefaultPermissionPolicy;
  }
  public void setPermissionsDefaultPermissionPolicy(String permissionsDefaultPermissionPolicy) {
    this.permissionsDefaultPermissionPolicy = permissionsDefaultPermissionPolicy;
  }
  /**
   * Returns the stored list itself rather than a copy, so changes made through the returned
   * reference change the bean's state directly. The declared return type is List, while the setter
   * accepts only ArrayList.
   */
  public List<AppRuntimePermissions> getAppRuntimePermissions() {
    return appRuntimePermissions;
  }
  /**
   * Accepts only ArrayList, so a caller holding another List implementation must copy it into an
   * ArrayList before passing it in. Passing null leaves the getter returning null.
   */
  public void setAppRuntimePermissions(ArrayList<AppRuntimePermissions> appRuntimePermissions) {
    this.appRuntimePermissions = appRuntimePermissions;
  }

  public boolean isAddNewAppRuntimePermission() {
    return addNewAppRuntimePermission;
  }

  public void setAddNewAppRuntimePermission(boolean addNewAppRuntimePermission) {
    this.addNewAppRuntimePermission = addNewAppRuntimePermission;
  }
  public List<SelectItem> getSelectableDefaultAppPermissionState() {
    return selectableDefaultAppPermissionState;
  }
  public void setSelectableDefaultAppPermissionState(List<SelectItem> selectableDefaultAppPermissionState) {
    this.selectableDefaultAppPermissionState = selectableDefaultAppPermissionState;
  }

  /**
   * No setter exists, so the flag is false on a new bean and changes only when code in this class
   * hierarchy sets it.
   */
  public boolean isVersionEditable() {
    return versionEditable;
  }
  public boolean isCreateNewParam() {
    return createNewParam;
  }

  public void setCreateNewParam(boolean createNewParam) {
    this.createNewParam = createNewParam;
  }

  public boolean isAppProtectionAllowFingerprint() {
    return appProtectionAllowFingerprint;
  }
  public void setAppProtectionAllowFingerprint(boolean appProtectionAllowFingerprint) {
    this.appProtectionAllowFingerprint = appProtectionAllowFingerprint;
  }
  public List<SelectItem> getSelectableDefaultPermissionPolicy() {
    return selectableDefaultPermissionPolicy;
  }
  public void setSelectableDefaultPermissionPolicy(List<SelectItem> selectableDefaultPermissionPolicy) {
    this.selectableDefaultPermissionPolicy = selectableDefaultPermissionPolicy;
  }
  public boolean isEasConfigured() {
    return easConfigured;
  }
  public void setEasConfigured(boolean easConfigured) {
    this.easConfigured = easConfigured;
  }
  public boolean isRestrictionsDisallowAppsControl() {
    return restrictionsDisallowAppsControl;
  }
  public void setRestrictionsDisallowAppsControl(boolean restrictionsDisallowAppsControl) {
    this.restrictionsDisallowAppsControl = restrictionsDisallowAppsControl;
  }
  public boolean isRestrictionsDisallowConfigBluetooth() {
    return restrictionsDisallowConfigBluetooth;
  }
  public void setRestrictionsDisallowConfigBluetooth(boolean restrictionsDisallowConfigBluetooth) {
    this.restrictionsDisallowConfigBluetooth = restrictionsDisallowConfigBluetooth;
  }
  public boolean isRestrictionsDisallowConfigCellBroadcasts() {
    return restrictionsDisallowConfigCellBroadcasts;
  }
  public void setRestrictionsDisallowConfigCellBroadcasts(boolean restrictionsDisallowConfigCellBroadcasts) {
    this.restrictionsDisallowConfigCellBroadcasts = restrictionsDisallowConfigCellBroadcasts;
  }
  public boolean isRestrictionsDisallowConfigCredentials() {
    return restrictionsDisallowConfigCredentials;
  }
  public void setRestrictionsDisallowConfigCredentials(boolean restrictionsDisallowConfigCredentials) {
    this.restrictionsDisallowConfigCredentials = restrictionsDisallowConfigCredentials;
  }
  public boolean isRestrictionsDisallowConfigMobileNetworks() {
    return restrictionsDisallowConfigMobileNetworks;
  }
  public void setRestrictionsDisallowConfigMobileNetworks(boolean restrictionsDisallowConfigMobileNetworks) {
    this.restrictionsDisallowConfigMobileNetworks = restrictionsDisallowConfigMobileNetworks;
  }
  public boolean isRestrictionsDisallowConfigTethering() {
    return restrictionsDisallowConfigTethering;
  }
  public void setRestrictionsDisallowConfigTethering(boolean restrictionsDisallowConfigTethering) {
    this.restrictionsDisallowConfigTethering = restrictionsDisallowConfigTethering;
  }
  public boolean isRestrictionsDisallowConfigVpn() {
    return restrictionsDisallowConfigVpn;
  }
  public void setRestrictionsDisallowConfigVpn(boolean restrictionsDisallowConfigVpn) {
    this.restrictionsDisallowConfigVpn = restrictionsDisallowConfigVpn;
  }
  public boolean isRestrictionsDisallowConfigWifi() {
    return restrictionsDisallowConfigWifi;
  }
  public void setRestrictionsDisallowConfigWifi(boolean restrictionsDisallowConfigWifi) {
    this.restrictionsDisallowConfigWifi = restrictionsDisallowConfigWifi;
  }
  public boolean isRestrictionsDisallowDataRoaming() {
    return restrictionsDisallowDataRoaming;
  }
  public void setRestrictionsDisallowDataRoaming(boolean restrictionsDisallowDataRoaming) {
    this.restrictionsDisallowDataRoaming = restrictionsDisallowDataRoaming;
  }
  public boolean isRestrictionsDisallowDebugging() {
    return restrictionsDisallowDebugging;
  }
  public void setRestrictionsDisallowDebugging(boolean restrictionsDisallowDebugging) {
    this.restrictionsDisallowDebugging = restrictionsDisallowDebugging;
  }
  public boolean isRestrictionsDisallowFactoryReset() {
    return restrictionsDisallowFactoryReset;
  }
  public void setRestrictionsDisallowFactoryReset(boolean restrictionsDisallowFactoryReset) {
    this.restrictionsDisallowFactoryReset = restrictionsDisallowFactoryReset;
  }
  public boolean isRestrictionsDisallowInstallUnknownSources() {
    return restrictionsDisallowInstallUnknownSources;
  }
  public void setRestrictionsDisallowInstallUnknownSources(boolean restrictionsDisallowInstallUnknownSources) {
    this.restrictionsDisallowInstallUnknownSources = restrictionsDisallowInstallUnknownSources;
  }
  public boolean isRestrictionsDisallowModifyAccounts() {
    return restrictionsDisallowModifyAccounts;
  }
  public void setRestrictionsDisallowModifyAccounts(boolean restrictionsDisallowModifyAccounts) {
    this.restrictionsDisallowModifyAccounts = restrictionsDisallowModifyAccounts;
  }
  public boolean isRestrictionsDisallowPhysicalMedia() {
    return restrictionsDisallowPhysicalMedia;
  }
  public void setRestrictionsDisallowPhysicalMedia(boolean restrictionsDisallowPhysicalMedia) {
    this.restrictionsDisallowPhysicalMedia = restrictionsDisallowPhysicalMedia;
  }
  public boolean isRestrictionsDisallowNetworkReset() {
    return restrictionsDisallowNetworkReset;
  }
  public void setRestrictionsDisallowNetworkReset(boolean restrictionsDisallowNetworkReset) {
    this.restrictionsDisallowNetworkReset = restrictionsDisallowNetworkReset;
  }
  public boolean isRestrictionsDisallowOutgoingBeam() {
    return restrictionsDisallowOutgoingBeam;
  }
  public void setRestrictionsDisallowOutgoingBeam(boolean restrictionsDisallowOutgoingBeam) {
    this.restrictionsDisallowOutgoingBeam = restrictionsDisallowOutgoingBeam;
  }
  public boolean isRestrictionsDisallowOutgoingCalls() {
    return restrictionsDisallowOutgoingCalls;
  }
  public void setRestrictionsDisallowOutgoingCalls(boolean restrictionsDisallowOutgoingCalls) {
    this.restrictionsDisallowOutgoingCalls = restrictionsDisallowOutgoingCalls;
  }
  public boolean isRestrictionsDisallowSafeBoot() {
    return restrictionsDisallowSafeBoot;
  }
  public void setRestrictionsDisallowSafeBoot(boolean restrictionsDisallowSafeBoot) {
    this.restrictionsDisallowSafeBoot = restrictionsDisallowSafeBoot;
  }
  public boolean isRestrictionsDisallowSetUserIcon() {
    return restrictionsDisallowSetUserIcon;
  }
  public void setRestrictionsDisallowSetUserIcon(boolean restrictionsDisallowSetUserIcon) {
    this.restrictionsDisallowSetUserIcon = restrictionsDisallowSetUserIcon;
  }
  public boolean isRestrictionsDisallowSetWallpaper() {
    return restrictionsDisallowSetWallpaper;
  }
  public void setRestrictionsDisallowSetWallpaper(boolean restrictionsDisallowSetWallpaper) {
    this.restrictionsDisallowSetWallpaper = restrictionsDisallowSetWallpaper;
  }
  public boolean isRestrictionsDisallowShareLocation() {
    return restrictionsDisallowShareLocation;
  }
  public void setRestrictionsDisallowShareLocation(boolean restrictionsDisallowShareLocation) {
    this.restrictionsDisallowShareLocation = restrictionsDisallowShareLocation;
  }
  public boolean isRestrictionsDisallowSms() {
    return restrictionsDisallowSms;
  }
  public void setRestrictionsDisallowSms(boolean restrictionsDisallowSms) {
    this.restrictionsDisallowSms = restrictionsDisallowSms;
  }
  public boolean isRestrictionsDisallowUninstallApps() {
    return restrictionsDisallowUninstallApps;
  }
  public void setRestrictionsDisallowUninstallApps(boolean restrictionsDisallowUninstallApps) {
    this.restrictionsDisallowUninstallApps = restrictionsDisallowUninstallApps;
  }
  public boolean isRestrictionsDisallowUnmuteMicrophone() {
    return restrictionsDisallowUnmuteMicrophone;
  }
  public void setRestrictionsDisallowUnmuteMicrophone(boolean restrictionsDisallowUnmuteMicrophone) {
    this.restrictionsDisallowUnmuteMicrophone = restrictionsDisallowUnmuteMicrophone;
  }
  public boolean isRestrictionsEnsureVerifyApps() {
    return restrictionsEnsureVerifyApps;
  }
  public void setRestrictionsEnsureVerifyApps(boolean restrictionsEnsureVerifyApps) {
    this.restrictionsEnsureVerifyApps = restrictionsEnsureVerifyApps;
  }
  public boolean isRestrictionsSetAutoTimeRequired() {
    return restrictionsSetAutoTimeRequired;
  }
  public void setRestrictionsSetAutoTimeRequired(boolean restrictionsSetAutoTimeRequired) {
    this.restrictionsSetAutoTimeRequired = restrictionsSetAutoTimeRequired;
  }
  public boolean isRestrictionsDisallowCamera() {
    return restrictionsDisallowCamera;
  }
  public void setRestrictionsDisallowCamera(boolean restrictionsDisallowCamera) {
    this.restrictionsDisallowCamera = restrictionsDisallowCamera;
  }
  public boolean isRestrictionsDisallowFingerprintLockscreen() {
    return restrictionsDisallowFingerprintLockscreen;
  }
  public void setRestrictionsDisallowFingerprintLockscreen(boolean restrictionsDisallowFingerprintLockscreen) {
    this.restrictionsDisallowFingerprintLockscreen = restrictionsDisallowFingerprintLockscreen;
  }
  public boolean isRestrictionsDisallowTrustAgentsLockscreen() {
    return restrictionsDisallowTrustAgentsLockscreen;
  }
  public void setRestrictionsDisallowTrustAgentsLockscreen(boolean restrictionsDisallowTrustAgentsLockscreen) {
    this.restrictionsDisallowTrustAgentsLockscreen = restrictionsDisallowTrustAgentsLockscreen;
  }
  public boolean isRestrictionsDisallowUnredactedNotifications() {
    return restrictionsDisallowUnredactedNotifications;
  }

  public void setRestrictionsDisallowUnredactedNotifications(boolean restrictionsDisallowUnredactedNotifications) {
    this.restrictionsDisallowUnredactedNotifications = restrictionsDisallowUnredactedNotifications;
  }
  public boolean isRestrictionsDisallowScreenCapture() {
    return restrictionsDisallowScreenCapture;
  }
  public void setRestrictionsDisallowScreenCapture(boolean restrictionsDisallowScreenCapture) {
    this.restrictionsDisallowScreenCapture = restrictionsDisallowScreenCapture;
  }
  public boolean isRestrictionsSetStorageEncryption() {
    return restrictionsSetStorageEncryption;
  }
  public void setRestrictionsSetStorageEncryption(boolean restrictionsSetStorageEncryption) {
    this.restrictionsSetStorageEncryption = restrictionsSetStorageEncryption;
  }
  public String getRestrictionsSystemUpdatePolicyStart() {
    return restrictionsSystemUpdatePolicyStart;
  }

  public void setRestrictionsSystemUpdatePolicyStart(String restrictionsSystemUpdatePolicyStart) {
    this.restrictionsSystemUpdatePolicyStart = restrictionsSystemUpdatePolicyStart;
  }

  public String getRestrictionsSystemUpdatePolicyEnd() {
    return restrictionsSystemUpdatePolicyEnd;
  }

  public void setRestrictionsSystemUpdatePolicyEnd(String restrictionsSystemUpdatePolicyEnd) {
    this.restrictionsSystemUpdatePolicyEnd = restrictionsSystemUpdatePolicyEnd;
  }

  public String getRestrictionsSupportMessageShort() {
    return restrictionsSupportMessageShort;
  }

  public void setRestrictionsSupportMessageShort(String restrictionsSupportMessageShort) {
    this.restrictionsSupportMessageShort = restrictionsSupportMessageShort;
  }

  /**
   * This pair and getRestrictionsSupportMessageLong/setRestrictionsSupportMessageLong all read and
   * write the same field. A value written under either EL property name is therefore seen under
   * the other, and the last write wins.
   */
  public String getRestrictionSupportMessageLong() {
    return restrictionsSupportMessageLong;
  }

  public void setRestrictionSupportMessageLong(String restrictionSupportMessageLong) {
    this.restrictionsSupportMessageLong = restrictionSupportMessageLong;
  }

  public List<SelectItem> getAppReputationsAndroidForPermittedServices() {
    return appReputationsAndroidForPermittedServices;
  }

  public void setAppReputationsAndroidForPermittedServices(
      List<SelectItem> appReputationsAndroidForPermittedServices) {
    this.appReputationsAndroidForPermittedServices = appReputationsAndroidForPermittedServices;
  }

  public String getRestrictionsSupportMessageLong() {
    return restrictionsSupportMessageLong;
  }

  public void setRestrictionsSupportMessageLong(String restrictionsSupportMessageLong) {
    this.restrictionsSupportMessageLong = restrictionsSupportMessageLong;
  }

  public Long getRestrictionsPermittedAccessibilityServicesSelected() {
    return restrictionsPermittedAccessibilityServicesSelected;
  }

  public void setRestrictionsPermittedAccessibilityServicesSelected(Long restrictionsPermittedAccessibilityServicesSelected) {
    this.restrictionsPermittedAccessibilityServicesSelected = restrictionsPermittedAccessibilityServicesSelected;
  }

  public AppReputation getRestrictionsPermittedAccessibilityServicesListAppReputation() {
    return restrictionsPermittedAccessibilityServicesListAppReputation;
  }

  public void setRestrictionsPermittedAccessibilityServicesListAppReputation(AppReputation restrictionsPermittedAccessibilityServicesListAppReputation) {
    this.restrictionsPermittedAccessibilityServicesListAppReputation = restrictionsPermittedAccessibilityServicesListAppReputation;
  }

  public String getRestrictionsSystemUpdatePolicySelected() {
    return restrictionsSystemUpdatePolicySelected;
  }

  public void setRestrictionsSystemUpdatePolicySelected(String restrictionsSystemUpdatePolicySelected) {
    this.restrictionsSystemUpdatePolicySelected = restrictionsSystemUpdatePolicySelected;
  }

  /**
   * Read-only from EL. The list stays null until it is assigned in code, and its entries are what
   * the policy selection is expected to be chosen from.
   */
  public List<SelectItem> getSelectableSystemUpdatePolicies() {
    return selectableSystemUpdatePolicies;
  }

  /**
   * Read-only from EL. The start and end strings share this single list of choices, so a change to
   * it affects both selections.
   */
  public List<SelectItem> getSelectableSystemUpdatePoliciesStartAndEnd() {
    return selectableSystemUpdatePoliciesStartAndEnd;
  }

  public Long getKioskModeSelectedAppGroup() {
    return kioskModeSelectedAppGroup;
  }

  public void setKioskModeSelectedAppGroup(Long kioskModeSelectedAppGroup) {
    this.kioskModeSelectedAppGroup = kioskModeSelectedAppGroup;
  }

  public AppReputation getKioskModeAppReputation() {
    return kioskModeAppReputation;
  }

  public void setKioskModeAppReputation(AppReputation kioskModeAppReputation) {
    this.kioskModeAppReputation = kioskModeAppReputation;
  }

  public boolean isKioskAllowVolumeChange() {
    return kioskAllowVolumeChange;
  }

  public void setKioskAllowVolumeChange(boolean kioskAllowVolumeChange) {
    this.kioskAllowVolumeChange = kioskAllowVolumeChange;
  }

  public boolean isKioskDisableKeyguard() {
    return kioskDisableKeyguard;
  }

  public void setKioskDisableKeyguard(boolean kioskDisableKeyguard) {
    this.kioskDisableKeyguard = kioskDisableKeyguard;
  }

  public boolean isKioskStayOnWhilePluggedIn() {
    return kioskStayOnWhilePluggedIn;
  }

  public void setKioskStayOnWhilePluggedIn(boolean kioskStayOnWhilePluggedIn) {
    this.kioskStayOnWhilePluggedIn = kioskStayOnWhilePluggedIn;
  }

}
