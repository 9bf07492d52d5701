package com.dalvavio.mobilecontrol.server.adminui.devices;

import com.dalvavio.mobilecontrol.android.profile.SMCProfile;
import com.dalvavio.mobilecontrol.server.adminui.profiles.android.AndroidProfileSectionWithState;
import com.dalvavio.mobilecontrol.server.adminui.profiles.winphone.WindowsPhoneConfigWithState;
import com.dalvavio.mobilecontrol.server.adminui.user.UserBean;
import com.dalvavio.mobilecontrol.server.adminui.util.SecurityUtilities;
import com.dalvavio.mobilecontrol.server.cdi.SessionInformation;
import com.dalvavio.mobilecontrol.server.configuration.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.core.user.internal.InternalUser;
import com.dalvavio.mobilecontrol.server.core.user.internal.InternalUserService;
import com.dalvavio.mobilecontrol.server.customer.Customer;
import com.dalvavio.mobilecontrol.server.customer.CustomerService;
import com.dalvavio.mobilecontrol.server.customer.CustomerServiceQualifier;
import com.dalvavio.mobilecontrol.server.device.Device;
import com.dalvavio.mobilecontrol.server.device.DeviceService;
import com.dalvavio.mobilecontrol.server.device.complianceviolation.ComplianceViolation;
import com.dalvavio.mobilecontrol.server.device.installedapp.InstalledApp;
import com.dalvavio.mobilecontrol.server.device.installedcertificate.InstalledCertificate;
import com.dalvavio.mobilecontrol.server.device.installedprofile.InstalledProfile;
import com.dalvavio.mobilecontrol.server.device.scanresult.ScanDetail;
import com.dalvavio.mobilecontrol.server.devicegroup.DeviceGroupService;
import com.dalvavio.mobilecontrol.server.devicegroup.DeviceGroupServiceQualifier;
import com.dalvavio.mobilecontrol.server.errorhandling.ErrorEvent;
import com.dalvavio.mobilecontrol.server.ldap.LdapLookupResult;
import com.dalvavio.mobilecontrol.server.ldap.LdapServerConfig;
import com.dalvavio.mobilecontrol.server.managedobject.ManagedObject;
import com.dalvavio.mobilecontrol.server.managedobject.androidprofile.AndroidProfileService;
import com.dalvavio.mobilecontrol.server.managedobject.app.AppQualifier;
import com.dalvavio.mobilecontrol.server.managedobject.app.AppService;
import com.dalvavio.mobilecontrol.server.managedobject.iosprofile.IosProfileService;
import com.dalvavio.mobilecontrol.server.managedobject.taskbundle.TaskBundleService;
import com.dalvavio.mobilecontrol.server.managedobject.winphoneprofile.WinPhoneProfileService;
import com.dalvavio.mobilecontrol.server.tools.airplay.IOSAirPlayDestinationConfiguration;
import java.io.Serializable;
import java.util.Date;
import java.util.List;
import javax.enterprise.event.Event;
import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;
import javax.faces.model.SelectItem;
import javax.inject.Inject;
import org.jboss.logging.Logger;

/**
 * View-scoped JSF bean for the device pages. It holds the dialog flags, select-list choices,
 * filtered table lists and temporary objects for the device set through setDevice, and lives as
 * long as the view. It implements Serializable because JSF may serialize view-scoped beans with
 * the view or session state, so fields added here should stay serializable.
 */
@ManagedBean(name = "deviceModelManager")
@ViewScoped
public class DeviceModelManager implements Serializable {

    /**
     * Collaborators are injected by CDI when the bean is created. The public setters further down
     * overwrite whatever was injected.
     */
    @Inject
    private Logger logger;
    @Inject
    private SessionInformation sessionInfo;
    @Inject
    @DeviceGroupServiceQualifier
    private DeviceGroupService deviceGroupService;
    @Inject
    @CustomerServiceQualifier
    private CustomerService customerService;
    @Inject
    @MdmSystemConfiguration.MDMConfig
    private MdmSystemConfiguration mdmSystemConfig;

    @Inject
    @AppQualifier
    private AppService applicationService;

    /**
     * While true, checkShowTasks returns false whatever rights the user holds, so task actions
     * stay hidden during editing.
     */
    private boolean editMode;

    // App- and profile-selection in Select-Lists
    private Long selectedProfileToInstall;
    /**
     * Items for the install-profile select list. selectedProfileToInstall receives the value of
     * the item the user picks, so it only means something relative to this list.
     */
    private java.util.List<SelectItem> selectableProfilesToInstall;
    private Long selectedAppToInstall;
    /**
     * Items for the install-app select list. selectedAppToInstall receives the value of the picked
     * item.
     */
    private java.util.List<SelectItem> selectableAppsToInstall;

    private List<WindowsPhoneConfigWithState> tmpWinPhoneConfigSectionsWithState;

    /**
     * Items for the AirPlay destination select list. selectedAirplayDestination receives the
     * picked item's value as a String, not a Long like the other selections.
     */
    private List<SelectItem> selectableAirplayDestination;
    private String selectedAirplayDestination;

    /**
     * Items for the transfer-task-bundle select list. selectedTaskBundle receives the picked
     * item's value.
     */
    private java.util.List<SelectItem> selectableTaskBundles;
    private Long selectedTaskBundle;

    private boolean locateForAdminAllowed;

    private boolean knoxAvailable;
    private boolean knoxContainerAvailable;
    private boolean safeAvailable;

    private boolean activeSyncIdAvailable;

    private String[] smeProfiles;

    // Dialog-Flags
    /**
     * Controls the display of decommission dialog
     */
    private boolean showDecommissionDialog = false;
    /**
     * Controls the display of wipe device dialog
     */
    private boolean showWipeDeviceDialog = false;
    /**
     * Controls the display of searchLdapDialog
     */
    private boolean showSearchLdapUser = false;

    /**
     * Controls the display of the LDAP-Remove-Link-button
     */
    private boolean showRemoveLdapLink = false;

    /**
     * Controls the display of text message dialog
     */
    private boolean showTextMessageDialog = false;
    /**
     * Controls the display of lock device dialog
     */
    private boolean showLockDeviceDialog = false;
    /**
     * Controls the display of reomve lock code dialog
     */
    private boolean showRemoveLockCodeDialog = false;
    /**
     * Controls the display of removeUninstalledAppDialog
     */
    private boolean showUninstalledAppDialog = false;
    /**
     * Controls the display of show installed profile (iOS)
     */
    private boolean showInstalledIosProfile = false;
    /**
     * Controls the display of show installed profile (Android)
     */
    private boolean showInstalledAndroidProfile = false;
    /**
     * Controls the display of show installed profile (winphone)
     */
    private boolean showInstalledWinPhoneProfile = false;
    /**
     * Controls the display of install profile dialog
     */
    private boolean showInstallProfileDialog = false;
    /**
     * Controls the display of install app dialog
     */
    private boolean showInstallAppDialog = false;

    /**
     * Controls the display of delete installed iOS profile dialog
     */
    private boolean showDeleteInstalledProfile = false;
    /**
     * Controls the display of locate device dialog
     */
    private boolean showLocateDeviceDialog = false;

    /**
     * Controls the display of removeLockCodeForAndroid dialog
     */
    private boolean showRemoveLockCodeForAndroidDialog = false;
    /**
     * Controls the display of android installed profile dialog
     */
    private boolean showAndroidInstalledProfile = false;
    /**
     * Controls the display of android installed profile section dialog
     */
    private boolean showAndroidInstalledProfileSectionDialog = false;
    /**
     * Controls the display of request airplay mirroring dialog
     */
    private boolean showRequestAirplayMirroring = false;

    /**
     * Controls the display of reset app protection password dialog
     */
    private boolean showResetAppProtectionPassword = false;

    /**
     * Controls the display of transfer task bundle dialog
     */
    private boolean showTransferTaskBundle = false;

    /**
     * Controls the display of reset SME password dialog
     */
    private boolean showResetSMEPassword = false;

    /**
     * Control the display of the container dialogs
     */
    private boolean showContainerLock = false;
    /**
     * Like showContainerLock, each flag opens one container dialog. They start false, so no
     * container dialog is open when the view is first rendered.
     */
    private boolean showContainerUnlock = false;
    private boolean showContainerRemoveAllSettings = false;
    private boolean showContainerResetPassword = false;

    /**
     * Controls the display of reset activeSync's DeviceID dialog
     */
    private boolean showResetActiveSyncId = false;
    /**
     * Controls the display of the wizard back button
     */
    private boolean showWizardBack = false;
    /**
     * Controls the display of the wizard next button
     */
    private boolean showWizardNext = false;
    /**
     * Controls the display of the wizard apply button
     */
    private boolean showWizardApply = false;

    /**
     * Controls the display of the view SSP status dialog
     */
    private boolean showSspStateDialog = false;

    /**
     * Controls the display of the dialog for setting a device to unmanaged
     */
    private boolean showSetDeviceToUnmanagedDialog = false;

    /**
     * Fields for the LDAP/Active Directory search
     */
    private String ldapSearchParamUserName;
    /**
     * Indicates if LDAP or Internal OM Search is performed
     */
    private boolean isInternalLdap = true;
    /**
     * SSP User from internal OM
     */
    private InternalUser selectedInternalLdapUser;
    /**
     * SSP User from LDAP / Active Directory
     */
    private LdapLookupResult selectedExternalLdapUser;


    /**
     * Internal SSP user for editing the internal user
     */
    private InternalUser tmpInternalSspUser;

    /**
     * Installed MDM Profiles on iOS device
     */
    private List<InstalledProfile> mdmProfiles;

    /**
     * Installed Provisioning Profiles on iOS device
     */
    private List<InstalledProfile> provisioningProfiles;


    /**
     * LDAP Config from the client
     */
    private LdapServerConfig ldapServerConfig;

    /**
     * iOS property values
     */
    private String iosMDMBaseProfileIdentifier;
    private boolean ios7AndSupervised;

    /**
     * Temporary variables
     */
    private InstalledProfile tmpInstalledProfile;
    private InstalledApp tmpInstalledAppToDelete;
    private InstalledProfile tmpInstalledProfileToDelete;
    private String textMessage;
    private String lockScreenPhonenumber;
    private String lockScreenMessage;
    private String removeLockCodeForAndroid;
    private String safeVersion;
    private String knoxVersion;
    private String knoxContainerState;
    private String knoxLicenseState;
    /**
     * This Date is mutable, so it is handed out only as a copy by getLocationDate.
     */
    private Date locationDate;
    private String locationLocationAccuracy;
    private String locationUrlToGMaps;
    private SMCProfile tmpAndroidProfile;
    private List<AndroidProfileSectionWithState> androidProfileSections;
    private AndroidProfileSectionWithState androidProfileSection;


    /**
     * Installed Apps by user
     */
    private java.util.List<InstalledApp> installedAppsByUser;
    /**
     * Installed Apps of the container by user
     */
    private java.util.List<InstalledApp> installedContainerApps;
    /**
     * Installed System Apps by user
     */
    private java.util.List<InstalledApp> installedSystemApps;
    /**
     * Installed System Apps of the container by user
     */
    private java.util.List<InstalledApp> installedContainerSystemApps;
    /**
     * List of assigned winPhone-profiles
     */
    private List<AssignedProfileContainer> assignedWinPhoneProfiles;


    /**
     * The following Lists are used by the dataTables to manipulate the filtered
     * lists if a filter is applied
     */
    private List<ComplianceViolation> filteredComplianceViolations;
    private List<InstalledApp> filteredInstalledAppsByUser;
    private List<InstalledApp> filteredInstalledSystemApps;
    private List<InstalledApp> filteredInstalledContainerApps;
    private List<InstalledApp> filteredInstalledContainerSystemApps;
    private List<InstalledApp> filteredInstalledIosApps;
    private List<ScanDetail> filteredScanResult;
    private List<InstalledCertificate> filteredInstalledCertificates;
    private List<InstalledProfile> filteredInstalledAndroidProfiles;
    private List<InstalledProfile> filteredInstalledIosMdmProfiles;
    private List<InstalledProfile> filteredInstalledIosProvisioningProfiles;


    public InternalUser getSelectedInternalLdapUser() {
        return selectedInternalLdapUser;
    }

    public LdapLookupResult getSelectedExternalLdapUser() {
        return selectedExternalLdapUser;
    }

    public boolean isShowSearchLdapUser() {
        return showSearchLdapUser;
    }

    public boolean isShowRemoveLdapLink() {
        return showRemoveLdapLink;
    }

    public boolean isShowWizardBack() {
        return showWizardBack;
    }

    public boolean isShowWizardNext() {
        return showWizardNext;
    }

    public boolean isShowWizardApply() {
        return showWizardApply;
    }

    public boolean isInternalLdap() {
        return isInternalLdap;
    }

    public InternalUser getTmpInternalSspUser() {
        return tmpInternalSspUser;
    }

    public boolean isShowTextMessageDialog() {
        return showTextMessageDialog;
    }

    public boolean isShowLockDeviceDialog() {
        return showLockDeviceDialog;
    }

    public boolean isShowRemoveLockCodeDialog() {
        return showRemoveLockCodeDialog;
    }

    public String getTextMessage() {
        return textMessage;
    }

    public List<InstalledProfile> getMdmProfiles() {
        return mdmProfiles;
    }

    public List<InstalledProfile> getProvisioningProfiles() {
        return provisioningProfiles;
    }

    public String getIosMDMBaseProfileIdentifier() {
        return iosMDMBaseProfileIdentifier;
    }

    public boolean isIos7AndSupervised() {
        return ios7AndSupervised;
    }

    public InstalledProfile getTmpInstalledProfile() {
        return tmpInstalledProfile;
    }

    public String getLockScreenPhonenumber() {
        return lockScreenPhonenumber;
    }

    public String getLockScreenMessage() {
        return lockScreenMessage;
    }

    public boolean isShowInstallProfileDialog() {
        return showInstallProfileDialog;
    }

    public java.util.List<SelectItem> getSelectableProfilesToInstall() {
        return selectableProfilesToInstall;
    }

    public Long getSelectedProfileToInstall() {
        return selectedProfileToInstall;
    }

    public Long getSelectedAppToInstall() {
        return selectedAppToInstall;
    }

    public java.util.List<SelectItem> getSelectableAppsToInstall() {
        return selectableAppsToInstall;
    }

    public boolean isShowInstallAppDialog() {
        return showInstallAppDialog;
    }

    public LdapServerConfig getLdapServerConfig() {
        return ldapServerConfig;
    }

    public boolean isShowDecommissionDialog() {
        return showDecommissionDialog;
    }

    public boolean isShowWipeDeviceDialog() {
        return showWipeDeviceDialog;
    }

    public boolean isShowLocateDeviceDialog() {
        return showLocateDeviceDialog;
    }

    public Date getLocationDate() {
        // Returns a copy so a caller cannot change the stored location time through the returned
        // Date. Null is passed through and means no location time is held.
        if (locationDate != null) {
            return (Date) locationDate.clone();
        } else {
            return null;
        }
    }

    public String getLocationLocationAccuracy() {
        return locationLocationAccuracy;
    }

    public boolean isLocateForAdminAllowed() {
        return locateForAdminAllowed;
    }

    public String getLocationUrlToGMaps() {
        return locationUrlToGMaps;
    }

    public InstalledApp getTmpInstalledAppToDelete() {
        return tmpInstalledAppToDelete;
    }

    public boolean isShowUninstalledAppDialog() {
        return showUninstalledAppDialog;
    }

    public boolean isShowDeleteInstalledProfile() {
        return showDeleteInstalledProfile;
    }

    public InstalledProfile getTmpInstalledProfileToDelete() {
        return tmpInstalledProfileToDelete;
    }

    public boolean isShowRemoveLockCodeForAndroidDialog() {
        return showRemoveLockCodeForAndroidDialog;
    }

    public String getRemoveLockCodeForAndroid() {
        return removeLockCodeForAndroid;
    }

    public String getLdapSearchParamUserName() {
        return ldapSearchParamUserName;
    }

    public boolean isShowInstalledIosProfile() {
        return showInstalledIosProfile;
    }

    public boolean isShowInstalledAndroidProfile() {
        return showInstalledAndroidProfile;
    }

    public boolean isShowInstalledWinPhoneProfile() {
        return showInstalledWinPhoneProfile;
    }

    public List<WindowsPhoneConfigWithState> getTmpWinPhoneConfigSectionsWithState() {
        return tmpWinPhoneConfigSectionsWithState;
    }

    public List<AndroidProfileSectionWithState> getAndroidProfileSections() {
        return androidProfileSections;
    }

    public SMCProfile getTmpAndroidProfile() {
        return tmpAndroidProfile;
    }

    public boolean isShowAndroidInstalledProfile() {
        return showAndroidInstalledProfile;
    }

    public AndroidProfileSectionWithState getAndroidProfileSection() {
        return androidProfileSection;
    }

    public boolean isShowAndroidInstalledProfileSectionDialog() {
        return showAndroidInstalledProfileSectionDialog;
    }

    public java.util.List<InstalledApp> getInstalledAppsByUser() {
        return installedAppsByUser;
    }

    public java.util.List<InstalledApp> getInstalledContainerApps() {
        return installedContainerApps;
    }

    public java.util.List<InstalledApp> getInstalledSystemApps() {
        return installedSystemApps;
    }

    public java.util.List<InstalledApp> getInstalledContainerSystemApps() {
        return installedContainerSystemApps;
    }

    public boolean isShowRequestAirplayMirroring() {
        return showRequestAirplayMirroring;
    }

    public List<SelectItem> getSelectableAirplayDestination() {
        return selectableAirplayDestination;
    }

    public String getSelectedAirplayDestination() {
        return selectedAirplayDestination;
    }

    public boolean isShowResetAppProtectionPassword() {
        return showResetAppProtectionPassword;
    }

    /**
     * JSF resolves bean properties by getter name, so pages see this list as
     * installedWinPhoneProfilles even though it is backed by assignedWinPhoneProfiles. Renaming
     * the method changes the property name used in page expressions.
     */
    public List<AssignedProfileContainer> getInstalledWinPhoneProfilles() {
        return assignedWinPhoneProfiles;
    }

    public boolean isShowTransferTaskBundle() {
        return showTransferTaskBundle;
    }

    public List<SelectItem> getSelectableTaskBundles() {
        return selectableTaskBundles;
    }

    public Long getSelectedTaskBundle() {
        return selectedTaskBundle;
    }

    public boolean isShowResetSMEPassword() {
        return showResetSMEPassword;
    }

    public String[] getSmeProfiles() {
        return smeProfiles;
    }

    public boolean isShowContainerLock() {
        return showContainerLock;
    }

    public boolean isShowContainerUnlock() {
        return showContainerUnlock;
    }

    public boolean isKnoxAvailable() {
        return knoxAvailable;
    }

    public String getSafeVersion() {
        return safeVersion;
    }

    public String getKnoxVersion() {
        return knoxVersion;
    }

    public String getKnoxContainerState() {
        return knoxContainerState;
    }

    public boolean isSafeAvailable() {
        return safeAvailable;
    }

    public String getKnoxLicenseState() {
        return knoxLicenseState;
    }

    public boolean isKnoxContainerAvailable() {
        return knoxContainerAvailable;
    }

    public boolean isShowContainerRemoveAllSettings() {
        return showContainerRemoveAllSettings;
    }

    public boolean isShowContainerResetPassword() {
        return showContainerResetPassword;
    }

    public boolean isShowResetActiveSyncId() {
        return showResetActiveSyncId;
    }

    public boolean isActiveSyncIdAvailable() {
        return activeSyncIdAvailable;
    }

    public boolean isShowSspStateDialog() {
        return showSspStateDialog;
    }

    public List<ComplianceViolation> getFilteredComplianceViolations() {
        return filteredComplianceViolations;
    }

    public List<InstalledApp> getFilteredInstalledSystemApps() {
        return filteredInstalledSystemApps;
    }

    public List<InstalledApp> getFilteredInstalledAppsByUser() {
        return filteredInstalledAppsByUser;
    }

    public List<InstalledApp> getFilteredInstalledContainerApps() {
        return filteredInstalledContainerApps;
    }

    public List<InstalledApp> getFilteredInstalledContainerSystemApps() {
        return filteredInstalledContainerSystemApps;
    }

    public List<InstalledApp> getFilteredInstalledIosApps() {
        return filteredInstalledIosApps;
    }

    public List<ScanDetail> getFilteredScanResult() {
        return filteredScanResult;
    }

    public List<InstalledCertificate> getFilteredInstalledCertificates() {
        return filteredInstalledCertificates;
    }

    public List<InstalledProfile> getFilteredInstalledAndroidProfiles() {
        return filteredInstalledAndroidProfiles;
    }

    public List<InstalledProfile> getFilteredInstalledIosMdmProfiles() {
        return filteredInstalledIosMdmProfiles;
    }

    public List<InstalledProfile> getFilteredInstalledIosProvisioningProfiles() {
        return filteredInstalledIosProvisioningProfiles;
    }

    public boolean isShowSetDeviceToUnmanagedDialog() {
        return showSetDeviceToUnmanagedDialog;
    }

    /**
     * Decides whether device task actions are available. The user needs the TRANSITION_BROWSE
     * right, and the bean must not be in edit mode. Pass true when the page only asks whether to
     * render the tasks, so a refusal just yields false. Pass false from an action, so a refusal
     * also goes through SecurityUtilities.rejectRequest.
     */
    public boolean checkShowTasks(final boolean methodCallByUi) {
        final boolean status = SecurityUtilities.hasUserSufficientRights("TRANSITION_BROWSE") && !editMode;

        // A UI check only hides the tasks. A non-UI call that lacks the right, or comes during
        // edit mode, is also handed to rejectRequest.
        if (!status && !methodCallByUi) {
            SecurityUtilities.rejectRequest();
        }

        return status;
    }


    /**
     * These setters overwrite the injected collaborators. They only take effect when called
     * explicitly.
     */
    public void setLogger(Logger logger) {
        this.logger = logger;
    }

    public void setSessionInfo(SessionInformation sessionInfo) {
        this.sessionInfo = sessionInfo;
    }

    public void setDeviceGroupService(DeviceGroupService deviceGroupService) {
        this.deviceGroupService = deviceGroupService;
    }

    public void setCustomerService(CustomerService customerService) {
        this.customerService = customerService;
    }

    public void setMdmSystemConfig(MdmSystemConfiguration mdmSystemConfig) {
        this.mdmSystemConfig = mdmSystemConfig;
    }

    public void setInternalUserService(
        InternalUserService internalUserService) {
        this.internalUserService = internalUserService;
    }

    public void setIosProfileService(IosProfileService iosProfileService) {
        this.iosProfileService = iosProfileService;
    }

    public void setAndroidProfileService(
        AndroidProfileService androidProfileService) {
        this.androidProfileService = androidProfileService;
    }

    public void setWinPhoneProfileService(
        WinPhoneProfileService winPhoneProfileService) {
        this.winPhoneProfileService = winPhoneProfileService;
    }

    public void setApplicationService(AppService applicationService) {
        this.applicationService = applicationService;
    }

    public void setUserBean(UserBean userBean) {
        this.userBean = userBean;
    }

    public void setDeviceService(DeviceService deviceService) {
        this.deviceService = deviceService;
    }

    /**
     * CDI event source. Firing an ErrorEvent on it notifies every observer of ErrorEvent.
     */
    public Event<ErrorEvent> getErrorEvents() {
        return errorEvents;
    }

    public void setErrorEvents(Event<ErrorEvent> errorEvents) {
        this.errorEvents = errorEvents;
    }

    public TaskBundleService getTaskBundleService() {
        return taskBundleService;
    }

    public void setTaskBundleService(TaskBundleService taskBundleService) {
        this.taskBundleService = taskBundleService;
    }

    public Customer getCustomer() {
        return customer;
    }

    public void setCustomer(Customer customer) {
        this.customer = customer;
    }

    public List<ManagedObject> getProfilesToInstall() {
        return profilesToInstall;
    }

    public void setProfilesToInstall(List<ManagedObject> profilesToInstall) {
        this.profilesToInstall = profilesToInstall;
    }

    public List<ManagedObject> getAppsToInstall() {
        return appsToInstall;
    }

    public void setAppsToInstall(List<ManagedObject> appsToInstall) {
        this.appsToInstall = appsToInstall;
    }

    public IOSAirPlayDestinationConfiguration getAirPlayDestinationConfig() {
        return airPlayDestinationConfig;
    }

    public void setAirPlayDestinationConfig(
        IOSAirPlayDestinationConfiguration airPlayDestinationConfig) {
        this.airPlayDestinationConfig = airPlayDestinationConfig;
    }

    public Logger getLogger() {
        return logger;
    }

    public DeviceService getDeviceService() {
        return deviceService;
    }

    public SessionInformation getSessionInfo() {
        return sessionInfo;
    }

    public DeviceGroupService getDeviceGroupService() {
        return deviceGroupService;
    }

    public CustomerService getCustomerService() {
        return customerService;
    }

    public MdmSystemConfiguration getMdmSystemConfig() {
        return mdmSystemConfig;
    }

    public InternalUserService getInternalUserService() {
        return internalUserService;
    }

    public IosProfileService getIosProfileService() {
        return iosProfileService;
    }

    public AndroidProfileService getAndroidProfileService() {
        return androidProfileService;
    }

    public WinPhoneProfileService getWinPhoneProfileService() {
        return winPhoneProfileService;
    }

    public AppService getApplicationService() {
        return applicationService;
    }

    public UserBean getUserBean() {
        return userBean;
    }

    /**
     * Only assigns the field. Lists, flags and temporary objects built for an earlier device are
     * left as they are.
     */
    public void setDevice(Device device) {
        this.device = device;
    }

    /**
     * Takes effect on the next checkShowTasks call: true hides the task actions.
     */
    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
    }

    public void setNewDevice(boolean newDevice) {
        this.newDevice = newDevice;
    }

    public void setTmpDeviceGroupId(Long tmpDeviceGroupId) {
        this.tmpDeviceGroupId = tmpDeviceGroupId;
    }

    public void setDeviceOwnerItems(List<SelectItem> deviceOwnerItems) {
        this.deviceOwnerItems = deviceOwnerItems;
    }

    public void setDeviceGroupItems(List<SelectItem> deviceGroupItems) {
        this.deviceGroupItems = deviceGroupItems;
    }

}
