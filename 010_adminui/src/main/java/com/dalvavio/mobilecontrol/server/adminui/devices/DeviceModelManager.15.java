package com.dalvavio.mobilecontrol.server.adminui.devices;
import com.dalvavio.mobilecontrol.android.profile.SMCProfile;
import com.dalvavio.mobilecontrol.server.adminui.profiles.android.AndroidProfileSectionWithState;
import com.dalvavio.mobilecontrol.server.adminui.profiles.winphone.WindowsPhoneConfigWithState;
import com.dalvavio.mobilecontrol.server.adminui.taskview.TaskviewBean;
import com.dalvavio.mobilecontrol.server.adminui.util.SecurityUtilities;
import com.dalvavio.mobilecontrol.server.core.user.internal.InternalUser;
import com.dalvavio.mobilecontrol.server.device.Device;
import com.dalvavio.mobilecontrol.server.device.DeviceProperty;
import com.dalvavio.mobilecontrol.server.device.EASState;
import com.dalvavio.mobilecontrol.server.device.NACState;
import com.dalvavio.mobilecontrol.server.device.SMEState;
import com.dalvavio.mobilecontrol.server.device.complianceviolation.ComplianceViolation;
import com.dalvavio.mobilecontrol.server.device.installedapp.InstalledApp;
import com.dalvavio.mobilecontrol.server.device.installedcertificate.InstalledCertificate;
import com.dalvavio.mobilecontrol.server.device.installedprofile.InstalledProfile;
import com.dalvavio.mobilecontrol.server.device.scanresult.ScanDetail;
import com.dalvavio.mobilecontrol.server.ldap.LdapLookupResult;
import com.dalvavio.mobilecontrol.server.ldap.LdapServerConfig;
import com.dalvavio.mobilecontrol.server.tools.BooleanParser;
import java.io.Serializable;
import java.util.Date;
import java.util.List;
import javax.faces.bean.ManagedBean;
import javax.faces.bean.ManagedProperty;
import javax.faces.bean.ViewScoped;
import javax.faces.model.SelectItem;

/**
 * View-scoped JSF bean, referenced from pages as "deviceModelManager". One instance lives while
 * the user stays on the same view and is dropped on navigation, so every field below is per-view
 * state. It must stay Serializable because view-scoped beans can be serialized with the view or
 * session; every non-transient field is written along with it.
 */
@ManagedBean(name = "deviceModelManager")
@ViewScoped
public class DeviceModelManager implements Serializable {

    /** Name of the model to be displayed */
    private String deviceModelName;

    /** Reference to the taskview bean */
    @ManagedProperty("#{taskview}")
    private TaskviewBean taskviewBean;

    /** Device model */
    private Device device;

    /**
     * Read by checkShowActions: true while the device edit page is active. Together with whether
     * the device has an ID, it decides which rule grants the action menu.
     */
    private boolean editMode;
    
    /** Selected Network Access Control mode */
    private NACState selectedNetworkAccessControlMode;

    /** Selected Exchange Active Sync mode */
    private EASState selectedEasMode;

    /** Selected SME mode - Container Mode */
    private SMEState selectedSmeMode;

    /** Profile ID of the profile to be installed */
    private Long selectedProfileToInstall;

    /** Policy ID of the policy to be applied */
    private Long selectedPolicyToApply;
    
    /** App ID of the application to be installed */
    private Long selectedAppToInstall;

    /** Temporary Windows Phone configuration sections with their state */
    private List<WindowsPhoneConfigWithState> tmpWinPhoneConfigSectionsWithState;

    /** Device on which the AirPlay file should be played */
    private String selectedAirplayDestination;

    /** Stores the selectable task bundles on the fly. */
    private List<SelectItem> selectableTaskBundles;

    /**
     * Stores the ID of the task bundle to be executed.
     */
    private Long selectedTaskBundle;
    
    private boolean lockDeviceWithCurrentCodeAvailable;
    
    private boolean ios7Device;
    
    /** Name of the SME profile */
    private String smeProfileName;
    
    /** Array to hold the set of assigned SME profiles */
    private String[] smeProfiles;

    /** Property list of the client device */
    private List<DeviceProperty> clientDeviceProperties;

    /** Property list of the server device */
    private List<DeviceProperty> serverDeviceProperties;

    /** Flag to add a new device property or not */
    private boolean newProperty = false;

    /** True: The back button will be shown - False: the back button will be hidden */
    private boolean showWizardBack = false;

    /** True: The apply button will be shown - False: the apply button will be hidden */
    private boolean showWizardApply = false;

    /** True: The next button will be shown - False: the next button will be hidden */
    private boolean showWizardNext = false;

    /** If this value is set to true, the dialog to reconfigure the SMC app will be shown */
    private boolean showReconfigureSmcAppDialog = false;

    /** If this is set to true, the activation lock bypass dialog is visible */
    private boolean showActivationLockBypassDialog = false;

    /** If this is set to true, the decommission SM Sec dialog is visible */
    private boolean showDecommissionSmSecDialog = false;

    /**
     * If this is set to true, the trigger a SM Sec scan immediately dialog is visible
     */
    private boolean showTriggerSMSecScanNowDialog = false;

    /** If this is set to true, the decommission Dalvavio Container dialog is visible */
    private boolean showDecommissionDalvavioContainerDialog = false;

    /** If this is set to true, the Dalvavio Container lock dialog is visible */
    private boolean showDalvavioContainerLockDialog = false;

    /** If this is set to true, the Dalvavio Container unlock dialog is visible. */
    private boolean showDalvavioContainerUnlockDialog = false;

    /** If this is set to true, the Dalvavio Container reset password dialog is visible. */
    private boolean showDalvavioContainerResetPasswordDialog = false;

    /**
	 * Dialog to assign a policy is currently visible
	 */
    private boolean showAssignPolicyDialog = false;
	
    /** Search parameter to search for uid in LDAP */
    private String ldapSearchParamUserName;

    /** Search parameter to search for family name in LDAP */
    private String ldapSearchParamLastName;

    /** Search parameter to search for given name in LDAP */
    private String ldapSearchParamFirstName;

    /** Search parameter to search for e-mail address in LDAP */
    private String ldapSearchParamEmailAddress;

    /**
     * Set to true (default), if the SSP offers the internal LDAP
     */
    private boolean isInternalLdap = true;

    /** The username to be applied by the search result */
    private String selectedLdapUser;
    
    /** E-mail address of the selected LDAP user */
    private String selectedLdapEmail;

    /** Selected internal LDAP user, stored as temporary and not in device object */
    private InternalUser selectedInternalLdapUser;

    /** Selected external LDAP user, stored as temporary and not in device object */
    private LdapLookupResult selectedExternalLdapUser;

    /** Storage for the unsaved LDAP user from internal SSP database. */
    private InternalUser tmpInternalSspUser;

    /** List of fetched MDM profiles */
    private List<InstalledProfile> mdmProfiles;

    /** List of fetched Provisioning profiles */
    private List<InstalledProfile> provisioningProfiles;

    /** The LDAP server configuration currently used for LDAP lookups */
    private LdapServerConfig ldapServerConfig;

    /** The identifier for the iOS MDM baseline profile */
    private String iosMDMBaseProfileIdentifier;

    /**
     * Temporary object that stores the installed profile gotten from the iOS info report.
     */
    private InstalledProfile tmpInstalledProfile;

    /** Stores the app to be deleted for a short time. */
    private InstalledApp tmpInstalledAppToDelete;

    /** Stores the profile to be deleted for a short time. */
    private InstalledProfile tmpInstalledProfileToDelete;

    /** Text to be displayed on the device screen */
    private String textMessage;
    
    /**
     * Serial number of the device.
     */
    private String serialNumber;

    /**
     * Phone number to be shown on the lock screen.
     */
    private String lockScreenPhonenumber;

    /**
     * Message to be shown on the lock screen.
     */
    private String lockScreenMessage;

    /** Phone number to be shown */
    private String phoneNumberToShow;
    
    /**
     * Counter for open tasks.
     */
    private Integer countOfOpenTasks = 0;

    /**
     * Stores the Android profile temporarily.
     */
    private SMCProfile tmpAndroidProfile;

    /** Stores the current Android profile sections with their state */
    private List<AndroidProfileSectionWithState> androidProfileSections;

    /** A single section used for viewing and manipulating the sections values */
    private AndroidProfileSectionWithState androidProfileSection;

    /** Stores the current list of installed IOS/Android apps */
    private List<InstalledApp> installedAppsByUser;

    /** Stores the current list of installed Dalvavio Container apps */
    private List<InstalledApp> installedContainerApps;

    /** Stores the current list of installed IOS/Android system apps */
    private List<InstalledApp> installedSystemApps;

    /** Stores the current list of installed Container system apps */
    private List<InstalledApp> installedContainerSystemApps;

    /** Installed Windows Phone configuration profiles */
    private List<AssignedProfileContainer> assignedWinPhoneProfiles;

    /** Installed Android SMSEC configuration profiles */
    private List<AssignedProfileContainer> assignedAndroidSmSecProfiles;

    /** Installed Android Dalvavio Container configuration profiles */
    private List<AssignedProfileContainer> assignedAndroidDalvavioContainerProfiles;

    /** Installed iOS Dalvavio Container configuration profiles */
    private List<AssignedProfileContainer> assignedIosDalvavioContainerProfiles;
    
    /** The filtered compliance violations for primefaces datetable  */
    private List<ComplianceViolation> filteredComplianceViolations;

    /** The filtered apps for primefaces datatable */
    private List<InstalledApp> filteredInstalledAppsByUser;
    
    /**
     * Rows PrimeFaces keeps after filtering the system apps table. Null until the table calls the
     * setter.
     */
    private List<InstalledApp> filteredInstalledSystemApps;
    
    /**
     * Rows PrimeFaces keeps after filtering the container apps table. Null until the table calls
     * the setter.
     */
    private List<InstalledApp> filteredInstalledContainerApps;
    
    /**
     * Rows PrimeFaces keeps after filtering the container system apps table. Null until the table
     * calls the setter.
     */
    private List<InstalledApp> filteredInstalledContainerSystemApps;
    
    /** The filtered iOS apps for primefaces datatable */
    private List<InstalledApp> filteredInstalledIosApps;
    
    /** The filtered scan result apps for primefaces datatable */
    private List<ScanDetail> filteredScanResult;
    
    /** The filtered certificates for primefaces datetable  */
    private List<InstalledCertificate> filteredInstalledCertificates;

    /** The filtered profiles for primefaces datatable */
    private List<InstalledProfile> filteredInstalledAndroidProfiles;

    /**
     * The filtered iOS MDM profiles for primefaces datatable
     */
    private List<InstalledProfile> filteredInstalledIosMdmProfiles;

    /**
     * The filtered iOS provisioning profiles for primefaces datatable
     */
    private List<InstalledProfile> filteredInstalledIosProvisioningProfiles;

    /**
     * The filtered clientDeviceProperties for primefaces datatable
     */
    private List<DeviceProperty> filteredClientDeviceProperties;

    /**
     * The filtered serverDeviceProperties for primefaces datatable
     */
    private List<DeviceProperty> filteredServerDeviceProperties;

    /** The filtered custom properties */
    private List<DeviceProperty> filteredCustomDeviceProperties;
    
    /**
     * Active index of the device tabs.
     */
    private Integer deviceTabsActiveIndex;

    public void setSelectedNetworkAccessControlMode(NACState selectedNetworkAccessControlMode) {
        this.selectedNetworkAccessControlMode = selectedNetworkAccessControlMode;
    }

    public void setSelectedEasMode(EASState selectedEasMode) {
        this.selectedEasMode = selectedEasMode;
    }

    public void setSelectedSmeMode(SMEState selectedSmeMode) {
        this.selectedSmeMode = selectedSmeMode;
    }

    public void setSelectedProfileToInstall(Long selectedProfileToInstall) {
        this.selectedProfileToInstall = selectedProfileToInstall;
    }

    public void setSelectedAppToInstall(Long selectedAppToInstall) {
        this.selectedAppToInstall = selectedAppToInstall;
    }

    public void setTmpWinPhoneConfigSectionsWithState(List<WindowsPhoneConfigWithState> tmpWinPhoneConfigSectionsWithState) {
        this.tmpWinPhoneConfigSectionsWithState = tmpWinPhoneConfigSectionsWithState;
    }

    public void setSelectedAirplayDestination(String selectedAirplayDestination) {
        this.selectedAirplayDestination = selectedAirplayDestination;
    }

    public void setSelectedTaskBundle(Long selectedTaskBundle) {
        this.selectedTaskBundle = selectedTaskBundle;
    }

    public void setLockDeviceWithCurrentCodeAvailable(boolean lockDeviceWithCurrentCodeAvailable) {
        this.lockDeviceWithCurrentCodeAvailable = lockDeviceWithCurrentCodeAvailable;
    }

    public void setIos7Device(boolean ios7Device) {
        this.ios7Device = ios7Device;
    }

    public void setSmeProfileName(String smeProfileName) {
        this.smeProfileName = smeProfileName;
    }

    public void setSmeProfiles(String[] smeProfiles) {
        this.smeProfiles = smeProfiles;
    }

    public void setClientDeviceProperties(List<DeviceProperty> clientDeviceProperties) {
        this.clientDeviceProperties = clientDeviceProperties;
    }

    public void setServerDeviceProperties(List<DeviceProperty> serverDeviceProperties) {
        this.serverDeviceProperties = serverDeviceProperties;
    }

    public void setNewProperty(boolean newProperty) {
        this.newProperty = newProperty;
    }

    public void setShowWizardBack(boolean showWizardBack) {
        this.showWizardBack = showWizardBack;
    }

    public void setShowWizardNext(boolean showWizardNext) {
        this.showWizardNext = showWizardNext;
    }

    public void setShowWizardApply(boolean showWizardApply) {
        this.showWizardApply = showWizardApply;
    }

    public void setLdapSearchParamUserName(String ldapSearchParamUserName) {
        this.ldapSearchParamUserName = ldapSearchParamUserName;
    }

    public void setLdapSearchParamLastName(String ldapSearchParamLastName) {
        this.ldapSearchParamLastName = ldapSearchParamLastName;
    }

    public void setLdapSearchParamFirstName(String ldapSearchParamFirstName) {
        this.ldapSearchParamFirstName = ldapSearchParamFirstName;
    }

    public void setLdapSearchParamEmailAddress(String ldapSearchParamEmailAddress) {
        this.ldapSearchParamEmailAddress = ldapSearchParamEmailAddress;
    }

    /**
     * The JavaBeans property name comes from this setter, so views bind it as "internalLdap", not
     * "isInternalLdap". Renaming the setter changes the name the pages must use.
     */
    public void setInternalLdap(boolean isInternalLdap) {
        this.isInternalLdap = isInternalLdap;
    }

    public void setSelectedLdapEmail(String selectedLdapEmail) {
        this.selectedLdapEmail = selectedLdapEmail;
    }

    public void setSelectedLdapUser(String selectedLdapUser) {
        this.selectedLdapUser = selectedLdapUser;
    }

    public void setSelectedInternalLdapUser(InternalUser selectedInternalLdapUser) {
        this.selectedInternalLdapUser = selectedInternalLdapUser;
    }

    public void setSelectedExternalLdapUser(LdapLookupResult selectedExternalLdapUser) {
        this.selectedExternalLdapUser = selectedExternalLdapUser;
    }

    public void setTmpInternalSspUser(InternalUser tmpInternalSspUser) {
        this.tmpInternalSspUser = tmpInternalSspUser;
    }

    public void setMdmProfiles(List<InstalledProfile> mdmProfiles) {
        this.mdmProfiles = mdmProfiles;
    }

    public void setProvisioningProfiles(List<InstalledProfile> provisioningProfiles) {
        this.provisioningProfiles = provisioningProfiles;
    }

    public void setLdapServerConfig(LdapServerConfig ldapServerConfig) {
        this.ldapServerConfig = ldapServerConfig;
    }

    public void setIosMDMBaseProfileIdentifier(String iosMDMBaseProfileIdentifier) {
        this.iosMDMBaseProfileIdentifier = iosMDMBaseProfileIdentifier;
    }

    public void setTmpInstalledProfile(InstalledProfile tmpInstalledProfile) {
        this.tmpInstalledProfile = tmpInstalledProfile;
    }

    public void setTmpInstalledAppToDelete(InstalledApp tmpInstalledAppToDelete) {
        this.tmpInstalledAppToDelete = tmpInstalledAppToDelete;
    }

    public void setTmpInstalledProfileToDelete(InstalledProfile tmpInstalledProfileToDelete) {
        this.tmpInstalledProfileToDelete = tmpInstalledProfileToDelete;
    }

    public void setTextMessage(String textMessage) {
        this.textMessage = textMessage;
    }

    public void setLockScreenPhonenumber(String lockScreenPhonenumber) {
        this.lockScreenPhonenumber = lockScreenPhonenumber;
    }

    public void setLockScreenMessage(String lockScreenMessage) {
        this.lockScreenMessage = lockScreenMessage;
    }

    public void setTmpAndroidProfile(SMCProfile tmpAndroidProfile) {
        this.tmpAndroidProfile = tmpAndroidProfile;
    }

    public void setAndroidProfileSections(List<AndroidProfileSectionWithState> androidProfileSections) {
        this.androidProfileSections = androidProfileSections;
    }

    public void setAndroidProfileSection(AndroidProfileSectionWithState androidProfileSection) {
        this.androidProfileSection = androidProfileSection;
    }

    public void setInstalledAppsByUser(List<InstalledApp> installedAppsByUser) {
        this.installedAppsByUser = installedAppsByUser;
    }

    public void setInstalledContainerApps(List<InstalledApp> installedContainerApps) {
        this.installedContainerApps = installedContainerApps;
    }

    public void setInstalledSystemApps(List<InstalledApp> installedSystemApps) {
        this.installedSystemApps = installedSystemApps;
    }

    public void setInstalledContainerSystemApps(List<InstalledApp> installedContainerSystemApps) {
        this.installedContainerSystemApps = installedContainerSystemApps;
    }
    public void setFilteredComplianceViolations(List<ComplianceViolation> filteredComplianceViolations) {
        this.filteredComplianceViolations = filteredComplianceViolations;
    }
    public void setFilteredInstalledAppsByUser(List<InstalledApp> filteredInstalledAppsByUser) {
        this.filteredInstalledAppsByUser = filteredInstalledAppsByUser;
    }

    public void setFilteredInstalledSystemApps(List<InstalledApp> filteredInstalledSystemApps) {
        this.filteredInstalledSystemApps = filteredInstalledSystemApps;
    }

    public void setFilteredInstalledContainerApps(List<InstalledApp> filteredInstalledContainerApps) {
        this.filteredInstalledContainerApps = filteredInstalledContainerApps;
    }

    public void setFilteredInstalledContainerSystemApps(List<InstalledApp> filteredInstalledContainerSystemApps) {
        this.filteredInstalledContainerSystemApps = filteredInstalledContainerSystemApps;
    }

    public void setFilteredInstalledIosApps(List<InstalledApp> filteredInstalledIosApps) {
        this.filteredInstalledIosApps = filteredInstalledIosApps;
    }
    public void setFilteredScanResult(List<ScanDetail> filteredScanResult) {
        this.filteredScanResult = filteredScanResult;
    }

    public void setFilteredInstalledCertificates(List<InstalledCertificate> filteredInstalledCertificates) {
        this.filteredInstalledCertificates = filteredInstalledCertificates;
    }

    public void setFilteredInstalledAndroidProfiles(List<InstalledProfile> filteredInstalledAndroidProfiles) {
        this.filteredInstalledAndroidProfiles = filteredInstalledAndroidProfiles;
    }

    public void setFilteredInstalledIosMdmProfiles(List<InstalledProfile> filteredInstalledIosMdmProfiles) {
        this.filteredInstalledIosMdmProfiles = filteredInstalledIosMdmProfiles;
    }

    public void setFilteredInstalledIosProvisioningProfiles(List<InstalledProfile> filteredInstalledIosProvisioningProfiles) {
        this.filteredInstalledIosProvisioningProfiles = filteredInstalledIosProvisioningProfiles;
    }

    /**
     * Client properties left after PrimeFaces filtering. Null until the table calls the setter.
     */
    public List<DeviceProperty> getFilteredClientDeviceProperties() {
        return filteredClientDeviceProperties;
    }

    public void setFilteredClientDeviceProperties(List<DeviceProperty> filteredClientDeviceProperties) {
        this.filteredClientDeviceProperties = filteredClientDeviceProperties;
    }

    /**
     * Server properties left after PrimeFaces filtering. Null until the table calls the setter.
     */
    public List<DeviceProperty> getFilteredServerDeviceProperties() {
        return filteredServerDeviceProperties;
    }

    public void setFilteredServerDeviceProperties(List<DeviceProperty> filteredServerDeviceProperties) {
        this.filteredServerDeviceProperties = filteredServerDeviceProperties;
    }

    /**
     * Custom properties left after PrimeFaces filtering. Null until the table calls the setter.
     */
    public List<DeviceProperty> getFilteredCustomDeviceProperties() {
        return filteredCustomDeviceProperties;
    }

    public void setFilteredCustomDeviceProperties(List<DeviceProperty> filteredCustomDeviceProperties) {
        this.filteredCustomDeviceProperties = filteredCustomDeviceProperties;
    }

    public void setSelectableTaskBundles(List<SelectItem> selectableTaskBundles) {
        this.selectableTaskBundles = selectableTaskBundles;
    }

    /**
     * Checks if the user has the rights to perform a device action.
     *
     * @param methodCallByUi - true, if this method is called by the view, 
     *                         false, if called internal.
     * @return - true if the user has the rights for device actions, false otherwise.
     */
    public boolean checkShowActions(boolean methodCallByUi) {
        // Device must be non-null here, since getDeviceId() is called unguarded. Because of &&,
        // none of the other checks run unless the user has DEVICE_ACTION_USAGE. Three cases grant
        // actions. A saved device outside edit mode needs nothing more. A saved device in edit
        // mode also needs the delete, LDAP search or LDAP unlink right. An unsaved device (null
        // ID) needs the LDAP search or unlink right, whatever editMode is; the delete right is
        // never consulted for it. Each || chain stops at the first true, so later check methods
        // may not be called at all.
        boolean status = SecurityUtilities.hasUserSufficientRights("DEVICE_ACTION_USAGE") &&
                (   // the device is saved and not in edit mode or
                    (   device.getDeviceId() != null &&
                        !editMode
                    ) ||
                    (   // the user is on the device edit page and
                        device.getDeviceId() != null &&
                        editMode &&
                        (   // he has the right to delete this device or
                            checkDeleteDevice(true) ||
                            // he has the right to search for a user or
                            checkSearchLdapUser(true) ||
                            // he has the right to remove the LDAP link
                            checkRemoveLdapLink(true)
                        )
                    ) ||
                    // or the new device entry is not saved to the server and
                    (   device.getDeviceId() == null &&
                        (   // the user has the right to search for user or
                            checkSearchLdapUser(true) ||
                            // the user has the right to remove the LDAP link
                            checkRemoveLdapLink(true)
                        )
                    )
                );

        // A false result only leads to rejection for internal calls. Calls from the view just get
        // false back, so the page can hide the actions instead of failing the request.
        if (    !status &&
                !methodCallByUi) {
            // If rejectRequest returns normally, the method still goes on to return false.
            SecurityUtilities.rejectRequest();
        }

        return status;
    }

    public boolean isShowReconfigureSmcAppDialog() {
        return showReconfigureSmcAppDialog;
    }

    public String getPhoneNumberToShow() {
        return phoneNumberToShow;
    }

    public void setPhoneNumberToShow(String phoneNumberToShow) {
        this.phoneNumberToShow = phoneNumberToShow;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    /**
     * Starts at 0, not null, so views can show it before anything updates it.
     */
    public Integer getCountOfOpenTasks() {
        return countOfOpenTasks;
    }

    public String getDeviceModelName() {
        return deviceModelName;
    }

    public void setTaskviewBean(TaskviewBean taskviewBean) {
        this.taskviewBean = taskviewBean;
    }

    public boolean isShowActivationLockBypassDialog() {
        return showActivationLockBypassDialog;
    }

    public boolean isShowDecommissionSmSecDialog() {
        return showDecommissionSmSecDialog;
    }

    public boolean isShowTriggerSMSecScanNowDialog() {
        return showTriggerSMSecScanNowDialog;
    }

    /**
     * The view-facing property is "installedAndroidSmSecProfiles" although it reads the field
     * assignedAndroidSmSecProfiles. Renaming the accessor breaks page bindings; renaming the field
     * does not.
     */
    public List<AssignedProfileContainer> getInstalledAndroidSmSecProfiles() {
        return assignedAndroidSmSecProfiles;
    }

    public void setInstalledAndroidSmSecProfiles(List<AssignedProfileContainer> installedAndroidSmSecProfiles) {
        this.assignedAndroidSmSecProfiles = installedAndroidSmSecProfiles;
    }

    /**
     * Exposed to views as "installedWinPhoneProfiles", backed by assignedWinPhoneProfiles. The
     * accessor name, not the field name, is what pages bind to.
     */
    public List<AssignedProfileContainer> getInstalledWinPhoneProfiles() {
        return assignedWinPhoneProfiles;
    }

    public void setInstalledWinPhoneProfiles(List<AssignedProfileContainer> installedWinPhoneProfiles) {
        this.assignedWinPhoneProfiles = installedWinPhoneProfiles;
    }
    
    /**
     * Device must be non-null. Reads a device property and turns it into a Date, or null when the
     * property is missing or not a plain digit string.
     */
    public Date parseDateOutOfPropertyValue(String propertyKey){
        String propVal = device.getPropertyValue(propertyKey);

        // Only unsigned decimal digits are accepted. The value is taken as milliseconds since the
        // Unix epoch, as java.util.Date(long) expects. Example: "1000" gives one second after the
        // epoch, while "-1000", "1.5e3", " 1000" and "" all give null. A digit string above
        // Long.MAX_VALUE (9223372036854775807) passes the regex, but Long.parseLong then throws
        // NumberFormatException instead of returning null.
        return (propVal != null && propVal.matches("\\d+")) ? new Date(Long.parseLong(propVal)) : null;
    }
    
    public Date getLastSmSecSyncDate() {
        // Null when "smsec_app.last_sync" is absent or not a digit string; see
        // parseDateOutOfPropertyValue.
        return parseDateOutOfPropertyValue("smsec_app.last_sync");
    }
    
    
    /**
     * Null when "sse_app.last_sync" is absent or not a digit string; see
     * parseDateOutOfPropertyValue.
     */
    public Date getLastSseSyncDate() {
        return parseDateOutOfPropertyValue("sse_app.last_sync");
    }
    
    /**
     * Null when "ssw_app.last_sync" is absent or not a digit string; see
     * parseDateOutOfPropertyValue.
     */
    public Date getLastSswSyncDate() {
        return parseDateOutOfPropertyValue("ssw_app.last_sync");
    }
    
    /**
     * The raw property value, possibly null when unset, goes straight to BooleanParser, which
     * alone decides what counts as enrolled. Device must be non-null.
     */
    public boolean isSmSecEnrolled(){
        return BooleanParser.isValueTrue(device.getPropertyValue("smsec_app.enrolled"));
    }
    
    /**
     * Same rule as isSmSecEnrolled, for the "sse_app.enrolled" property.
     */
    public boolean isSseEnrolled(){
        return BooleanParser.isValueTrue(device.getPropertyValue("sse_app.enrolled"));
    }
    
    /**
     * Same rule as isSmSecEnrolled, for the "ssw_app.enrolled" property.
     */
    public boolean isSswEnrolled(){
        return BooleanParser.isValueTrue(device.getPropertyValue("ssw_app.enrolled"));
    }


    public boolean isShowDalvavioContainerLockDialog() {
        return showDalvavioContainerLockDialog;
    }

    public boolean isShowDalvavioContainerUnlockDialog() {
        return showDalvavioContainerUnlockDialog;
    }

    public boolean isShowDalvavioContainerResetPasswordDialog() {
        return showDalvavioContainerResetPasswordDialog;
    }

    /**
     * Exposed as "installedAndroidDalvavioContainerProfiles" but backed by
     * assignedAndroidDalvavioContainerProfiles. Pages bind to the accessor name.
     */
    public List<AssignedProfileContainer> getInstalledAndroidDalvavioContainerProfiles() {
        return assignedAndroidDalvavioContainerProfiles;
    }

    public void setInstalledAndroidDalvavioContainerProfiles(List<AssignedProfileContainer> installedAndroidDalvavioContainerProfiles) {
        this.assignedAndroidDalvavioContainerProfiles = installedAndroidDalvavioContainerProfiles;
    }

    /**
     * Exposed as "installedIosDalvavioContainerProfiles" but backed by
     * assignedIosDalvavioContainerProfiles. Pages bind to the accessor name.
     */
    public List<AssignedProfileContainer> getInstalledIosDalvavioContainerProfiles() {
        return assignedIosDalvavioContainerProfiles;
    }

    public void setInstalledIosDalvavioContainerProfiles(List<AssignedProfileContainer> installedIosDalvavioContainerProfiles) {
        this.assignedIosDalvavioContainerProfiles = installedIosDalvavioContainerProfiles;
    }

    public boolean isShowDecommissionDalvavioContainerDialog() {
        return showDecommissionDalvavioContainerDialog;
    }

    /**
     * Null until the view sets it, so the tab component falls back to its own default tab.
     */
    public Integer getDeviceTabsActiveIndex() {
        return deviceTabsActiveIndex;
    }

    public void setDeviceTabsActiveIndex(Integer deviceTabsActiveIndex) {
        this.deviceTabsActiveIndex = deviceTabsActiveIndex;
    }

    public boolean isShowAssignPolicyDialog() {
        return showAssignPolicyDialog;
    }

    /**
     * @return the {@link #selectedPolicyToApply}
     */
    public Long getSelectedPolicyToApply() {
        return selectedPolicyToApply;
    }

    /**
     * @param selectedPolicyToApply
     *            the policy to be selected in the UI
     */
    public void setSelectedPolicyToApply(Long selectedPolicyToApply) {
        this.selectedPolicyToApply = selectedPolicyToApply;
    }
   
    
}
