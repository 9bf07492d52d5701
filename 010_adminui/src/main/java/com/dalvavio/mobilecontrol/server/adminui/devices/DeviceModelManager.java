package com.dalvavio.mobilecontrol.server.adminui.devices;
import com.dalvavio.mobilecontrol.android.profile.SMCProfile;
import com.dalvavio.mobilecontrol.server.adminui.profiles.android.AndroidProfileSectionWithState;
import com.dalvavio.mobilecontrol.server.adminui.profiles.winphone.WindowsPhoneConfigWithState;
import com.dalvavio.mobilecontrol.server.adminui.taskview.TaskviewBean;
import com.dalvavio.mobilecontrol.server.adminui.user.UserBean;
import com.dalvavio.mobilecontrol.server.adminui.util.RequestParameter;
import com.dalvavio.mobilecontrol.server.adminui.util.Utilities;
import com.dalvavio.mobilecontrol.server.cdi.SessionInformation;
import com.dalvavio.mobilecontrol.server.configuration.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.core.user.internal.InternalUser;
import com.dalvavio.mobilecontrol.server.core.user.internal.InternalUserService;
import com.dalvavio.mobilecontrol.server.core.user.internal.InternalUserServiceQualifier;
import com.dalvavio.mobilecontrol.server.customer.Customer;
import com.dalvavio.mobilecontrol.server.customer.CustomerService;
import com.dalvavio.mobilecontrol.server.customer.CustomerServiceQualifier;
import com.dalvavio.mobilecontrol.server.device.Device;
import com.dalvavio.mobilecontrol.server.device.DeviceProperty;
import com.dalvavio.mobilecontrol.server.device.DeviceService;
import com.dalvavio.mobilecontrol.server.device.DeviceServiceQualifier;
import com.dalvavio.mobilecontrol.server.device.EASState;
import com.dalvavio.mobilecontrol.server.device.NACState;
import com.dalvavio.mobilecontrol.server.device.SMEState;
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
import com.dalvavio.mobilecontrol.server.managedobject.androidprofile.AndroidProfileServiceQualifier;
import com.dalvavio.mobilecontrol.server.managedobject.app.AppQualifier;
import com.dalvavio.mobilecontrol.server.managedobject.app.AppService;
import com.dalvavio.mobilecontrol.server.managedobject.iosprofile.IosProfileService;
import com.dalvavio.mobilecontrol.server.managedobject.iosprofile.IosProfileServiceQualifier;
import com.dalvavio.mobilecontrol.server.managedobject.taskbundle.TaskBundleService;
import com.dalvavio.mobilecontrol.server.managedobject.taskbundle.TaskBundleServiceQualifier;
import com.dalvavio.mobilecontrol.server.managedobject.winphoneprofile.WinPhoneProfileService;
import com.dalvavio.mobilecontrol.server.managedobject.winphoneprofile.WinPhoneProfileServiceQualifier;
import com.dalvavio.mobilecontrol.server.tools.airplay.IOSAirPlayDestinationConfiguration;
import com.dalvavio.mobilecontrol.server.transition.TransitionList;
import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.enterprise.event.Event;
import javax.faces.bean.ManagedBean;
import javax.faces.bean.ManagedProperty;
import javax.faces.bean.ViewScoped;
import javax.faces.context.FacesContext;
import javax.faces.model.SelectItem;
import javax.inject.Inject;
import org.jboss.logging.Logger;

/**
 * View-scoped JSF bean. Its state lives as long as the user stays on the same view. It must stay
 * Serializable because JSF may serialize view-scoped beans with the view state, so any field added
 * here has to be serializable or transient.
 */
@ManagedBean(name = "deviceModelManager")
@ViewScoped
public class DeviceModelManager implements Serializable {
    /**
     * Fixed stream version for serialized instances. Changing it makes instances serialized under
     * the old value fail to deserialize, for example view state saved before a redeploy.
     */
    private static final long serialVersionUID = -9168755884314590364L;
    private static final String COLON_WHITESPACE = ": ";
    private static final String DEVICE_PROPERTY_STATUS_ONLY_MSG_KEY = "inv_devices_deviceProperty_showStatusOnly";
    private static final String COULD_NOT_FIND = "could_not_find";
    private static final String ERROR_OCCURRED = "error_occurred";
    private static final String IOS_INSTALLED_APP_STATUS_MANAGED = "Managed";
    private static final String LDAP_WIZARD_TAB_FIRST = "enterUserSeachParameter";
    private static final String LDAP_WIZARD_TAB_SECOND = "selectDataSet";
    private static final String LDAPWILDCARD = "*";
    private static final int MANAGEMENT_FLAG_REMOVE_WITH_MDMPROFILE = 1;
    private static final int MANAGEMENT_FLAG_PREVENT_APPDATA_BACKUP = 4;

    /**
     * These field initializers run once, when the bean is constructed. Each label keeps the text
     * looked up at that moment for the whole life of the view, and is not refreshed per request.
     */
    private String profileStateAppNotManaged = Utilities.getLocalizedMessage("config_profile_state_appNotManaged");
    private String androidProfileStateApplied = Utilities.getLocalizedMessage("config_android_profile_state_applied");
    private String androidProfileStateApplying = Utilities.getLocalizedMessage("config_android_profile_state_applying");
    private String androidProfileStateUpdate = Utilities.getLocalizedMessage("config_android_profile_state_update");
    private String androidProfileStateRemove = Utilities.getLocalizedMessage("config_android_profile_state_remove");
    private String iosProfileStateApplied = Utilities.getLocalizedMessage("config_appleiphone_profile_state_applied");
    private String iosProfileStateApplying = Utilities.getLocalizedMessage("config_appleiphone_profile_state_applying");
    private String iosProfileStateUpdate = Utilities.getLocalizedMessage("config_appleiphone_profile_state_update");
    private String iosProfileStateRemove = Utilities.getLocalizedMessage("config_appleiphone_profile_state_remove");
    private String winphoneProfileStateApplied = Utilities.getLocalizedMessage("winPhone_profile_state_applied");
    private String winphoneProfileStateApplying = Utilities.getLocalizedMessage("winPhone_profile_state_applying");
    private String winphoneProfileStateUpdate = Utilities.getLocalizedMessage("winPhone_profile_state_update");
    private String winphoneProfileStateRemove = Utilities.getLocalizedMessage("winPhone_profile_state_remove");
    private String deviceModelName;
    @Inject
    private Logger logger;
    /**
     * JSF fills this through a setter for the property, so that setter has to exist. The
     * referenced bean's scope must not be shorter than this bean's view scope, or JSF rejects the
     * injection.
     */
    @ManagedProperty("#{taskview}")
    private TaskviewBean taskviewBean;
    @Inject
    private Event<ErrorEvent> errorEvents;
    @Inject
    @DeviceServiceQualifier
    private DeviceService deviceService;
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
    @InternalUserServiceQualifier
    private InternalUserService internalUserService;
    @Inject
    @IosProfileServiceQualifier
    private IosProfileService iosProfileService;
    @Inject
    @AndroidProfileServiceQualifier
    private AndroidProfileService androidProfileService;
    @Inject
    @WinPhoneProfileServiceQualifier
    private WinPhoneProfileService winPhoneProfileService;
    @Inject
    @TaskBundleServiceQualifier
    private TaskBundleService taskBundleService;
    @Inject
    @AppQualifier
    private AppService applicationService;
    /**
     * Same rule as taskviewBean: it is filled through a setter, and the referenced bean must live
     * at least as long as this view-scoped bean.
     */
    @ManagedProperty("#{userBean}")
    private UserBean userBean;
    @Inject
    private TransitionList transitionList;
    private Device device;
    private Device deviceOriginal;
    private boolean editMode;
    private boolean newDevice;
    private Long tmpDeviceGroupId;
    private List<SelectItem> deviceOwnerItems;
    private List<SelectItem> deviceGroupItems;
    private List<SelectItem> selectableNetworkAccessControlModes;
    private List<SelectItem> selectableEasModes;
    private List<SelectItem> selectableSmeModes;
    private NACState selectedNetworkAccessControlMode;
    private EASState selectedEasMode;
    private SMEState selectedSmeMode;
    private Long selectedProfileToInstall;
    private Long selectedPolicyToApply;
    private List<SelectItem> selectableProfilesToInstall;
    private Long selectedAppToInstall;
    private List<SelectItem> selectableAppsToInstall;
    private List<WindowsPhoneConfigWithState> tmpWinPhoneConfigSectionsWithState;
    private List<SelectItem> selectableAirplayDestination;
    private String selectedAirplayDestination;
    private List<SelectItem> selectableTaskBundles;
    private Long selectedTaskBundle;
    private boolean sendMessageAvailable;
    private boolean addLdapLinkAvailable;
    private boolean removeLdapLinkAvailable;
    private boolean sspToFinishedAvailable;
    private boolean syncAvailable;
    private boolean wipeAvailable;
    private boolean smsecAvailable;
    private boolean lockDeviceWithCurrentCodeAvailable;
    private boolean resetCurrentLockCodeAvailable;
    private boolean removeLockCodeAvailable;
    private boolean deviceLocationAvailable;
    private boolean requestDeviceLocationAvailable;
    private boolean requestAirPlayMirroringAvailable;
    private boolean easAvailable;
    private boolean advancedLicenseAvailable;
    private boolean nacAvailable;
    private boolean ios7Device;
    private boolean locateForAdminAllowed;
    private boolean knoxAvailable;
    private boolean knoxContainerAvailable;
    private boolean safeAvailable;
    private boolean activeSyncIdAvailable;
    private String smeProfileName;
    private boolean activationLockBypassCodeAvailable;
    private boolean productNameAvailable;
    private boolean supervised;
    private boolean activationLockBypassActivatedForCustomer;
    private String[] smeProfiles;
    private DeviceProperty tmpCustomProp;
    private List<DeviceProperty> customDeviceProperties;
    private List<DeviceProperty> clientDeviceProperties;
    private List<DeviceProperty> serverDeviceProperties;
    private Map<String, String> customDevicePropertyCache;
    /**
     * Every dialog starts hidden when the view is created. Each flag is independent, so showing
     * one dialog does not hide another.
     */
    private boolean showCustomPropertyDialog = false;
    private boolean showCustomPropertyDeleteDialog = false;
    private boolean newProperty = false;
    private boolean showEnrollDialog = false;
    private boolean showDeleteDialog = false;
    private boolean showDecommissionDialog = false;
    private boolean showWipeDeviceDialog = false;
    private boolean showNetworkAccessControlDialog = false;
    private boolean showEasStateDialog = false;
    private boolean showSmeStateDialog = false;
    private boolean showSearchLdapUser = false;
    private boolean showRemoveLdapLink = false;
    private boolean showTextMessageDialog = false;
    private boolean showLockDeviceDialog = false;
    private boolean showRemoveLockCodeDialog = false;
    private boolean showUninstalledAppDialog = false;
    private boolean showInstalledIosProfile = false;
    private boolean showInstalledAndroidProfile = false;
    private boolean showInstalledWinPhoneProfile = false;
    private boolean showInstallProfileDialog = false;
    private boolean showInstallAppDialog = false;
    private boolean showDeleteInstalledProfile = false;
    private boolean showLocateDeviceDialog = false;
    private boolean showRemoveLockCodeForAndroidDialog = false;
    private boolean showAndroidInstalledProfile = false;
    private boolean showAndroidInstalledProfileSectionDialog = false;
    private boolean showRequestAirplayMirroring = false;
    private boolean showResetAppProtectionPassword = false;
    private boolean showTransferTaskBundle = false;
    private boolean showResetSMEPassword = false;
    private boolean showContainerLock = false;
    private boolean showContainerUnlock = false;
    private boolean showContainerRemoveAllSettings = false;
    private boolean showContainerResetPassword = false;
    private boolean showResetActiveSyncId = false;
    private boolean showWizardBack = false;
    private boolean showWizardNext = false;
    private boolean showWizardApply = false;
    private boolean showSspStateDialog = false;
    private boolean showSetDeviceToUnmanagedDialog = false;
    private boolean showReconfigureSmcAppDialog = false;
    private boolean showActivationLockBypassDialog = false;
    private boolean showDecommissionSmSecDialog = false;
    private boolean showTriggerSMSecScanNowDialog = false;
    private boolean showDecommissionDalvavioContainerDialog = false;
    private boolean showDalvavioContainerLockDialog = false;
    private boolean showDalvavioContainerUnlockDialog = false;
    private boolean showDalvavioContainerResetPasswordDialog = false;
    private boolean showAssignPolicyDialog = false;
    private String ldapSearchParamUserName;
    private String ldapSearchParamLastName;
    private String ldapSearchParamFirstName;
    private String ldapSearchParamEmailAddress;
    /**
     * Starts on the internal directory until something switches it, so a fresh view treats lookups
     * as internal.
     */
    private boolean isInternalLdap = true;
    private List<InternalUser> selectableInternalLdapUsers;
    private List<LdapLookupResult> selectableExternalLdapUsers;
    private List<SelectItem> selectableLdapEmails;
    private List<SelectItem> selectableLdapUsers;
    private String selectedLdapEmail;
    private String selectedLdapUser;
    private InternalUser selectedInternalLdapUser;
    private LdapLookupResult selectedExternalLdapUser;
    private InternalUser tmpInternalSspUser;
    private List<InstalledProfile> mdmProfiles;
    private List<InstalledProfile> provisioningProfiles;
    private LdapServerConfig ldapServerConfig;
    private Customer customer;
    private String iosMDMBaseProfileIdentifier;
    private boolean ios7AndSupervised;
    private InstalledProfile tmpInstalledProfile;
    private List<ManagedObject> profilesToInstall;
    private List<ManagedObject> appsToInstall;
    private InstalledApp tmpInstalledAppToDelete;
    private InstalledProfile tmpInstalledProfileToDelete;
    private String textMessage;
    private String serialNumber;
    private String lockScreenPhonenumber;
    private String lockScreenMessage;
    private String removeLockCodeForAndroid;
    private String safeVersion;
    private String knoxVersion;
    private String knoxContainerState;
    private String knoxLicenseState;
    private String phoneNumberToShow;
    /**
     * Starts at zero rather than null, so the count is always a number even before any tasks are
     * loaded.
     */
    private Integer countOfOpenTasks = 0;
    private Date locationDate;
    private String locationLocationAccuracy;
    private String locationUrlToGMaps;
    private SMCProfile tmpAndroidProfile;
    private List<AndroidProfileSectionWithState> androidProfileSections;
    private AndroidProfileSectionWithState androidProfileSection;
    private List<InstalledApp> installedAppsByUser;
    private List<InstalledApp> installedContainerApps;
    private List<InstalledApp> installedSystemApps;
    private List<InstalledApp> installedContainerSystemApps;
    private IOSAirPlayDestinationConfiguration airPlayDestinationConfig;
    private List<AssignedProfileContainer> assignedWinPhoneProfiles;
    private List<AssignedProfileContainer> assignedAndroidSmSecProfiles;
    private List<AssignedProfileContainer> assignedAndroidDalvavioContainerProfiles;
    private List<AssignedProfileContainer> assignedIosDalvavioContainerProfiles;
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
    private List<DeviceProperty> filteredClientDeviceProperties;
    private List<DeviceProperty> filteredServerDeviceProperties;
    private List<DeviceProperty> filteredCustomDeviceProperties;
    private Set<String> devicePropertiesShowStatusOnly;
    private Integer deviceTabsActiveIndex;

    /**
     * Hook that runs before the view renders. It sends requests that name no device and do not ask
     * for a new one back to the device list. If either is present it leaves the view to render.
     */
    public void preRenderView() {
        // Only the first GET request for the view is checked. Postbacks from the page's own
        // actions skip this, so they never redirect because the query parameters are missing.
        if (!FacesContext.getCurrentInstance().isPostback()) {
            // A missing "id" parameter yields null here, and that null feeds the check below.
            Long requestedDeviceId = RequestParameter.getRequestParameterAsLong("id");
            // This is true only when the id lookup gives null and "new" is not true. A request
            // with an id passes whatever "new" says, and "new=true" without an id also passes.
            boolean noDeviceRequested = requestedDeviceId == null && !RequestParameter.getRequestParameterAsBoolean("new");

            // Without a device id or a request for a new device there is nothing to show
            if (noDeviceRequested) {
                // The list page is the fallback target. The return ends the method, so nothing
                // after the redirect runs for this request.
                Utilities.navigateToPage("/content/devices/listDevices.xhtml");
                return;
            }
        }
    }
}
