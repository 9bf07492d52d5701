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
import com.dalvavio.mobilecontrol.server.adminui.util.SecurityUtilities;
import com.dalvavio.mobilecontrol.server.device.DeviceOwner;
import com.dalvavio.mobilecontrol.server.device.DevicePropertyType;
import com.dalvavio.mobilecontrol.server.device.DeviceUtils;
import com.dalvavio.mobilecontrol.server.devicegroup.DeviceGroup;
import com.dalvavio.mobilecontrol.server.exception.ConcurrentModificationException;
import com.dalvavio.mobilecontrol.server.exception.NonUniqueException;
import com.dalvavio.mobilecontrol.server.exception.ObjectNotFoundException;
import com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException;
import com.dalvavio.mobilecontrol.server.os.OsPlatform;
import com.dalvavio.mobilecontrol.server.transition.TransitionUtils;
import java.util.HashSet;
import java.util.StringTokenizer;
import javax.annotation.PostConstruct;
import javax.faces.application.FacesMessage;
import javax.faces.context.ExternalContext;
import com.dalvavio.mobilecontrol.server.assignedobject.AssignedObject;
import com.dalvavio.mobilecontrol.server.customer.CustomerUtils;
import com.dalvavio.mobilecontrol.server.device.ManagedState;
import com.dalvavio.mobilecontrol.server.device.SSPState;
import com.dalvavio.mobilecontrol.server.exception.ParseException;
import com.dalvavio.mobilecontrol.server.managedobject.ManagedObjectType;
import com.dalvavio.mobilecontrol.server.managedobject.revision.ManagedObjectRevision;
import com.dalvavio.mobilecontrol.server.tools.BooleanParser;
import com.dalvavio.mobilecontrol.server.tools.DeviceLocationTools;
import com.dalvavio.mobilecontrol.server.tools.StringUtils;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import org.apache.maven.artifact.versioning.DefaultArtifactVersion;
import com.dalvavio.mobilecontrol.server.adminui.converters.ActiveAssignedComponentTypeToString;
import com.dalvavio.mobilecontrol.server.adminui.converters.ActiveAssignedObjectErrorToString;
import com.dalvavio.mobilecontrol.server.assignedobject.ActiveAssignedObject;
import com.dalvavio.mobilecontrol.server.assignedobject.ActiveAssignedObjectError;
import com.dalvavio.mobilecontrol.server.managedobject.ManagedObjectUtils;
import com.dalvavio.mobilecontrol.server.managedobject.androidprofile.AndroidProfile;
import com.dalvavio.mobilecontrol.server.managedobject.iosprofile.IosProfile;
import com.dalvavio.mobilecontrol.server.adminui.util.RequestUrlBuilder;
import com.dalvavio.mobilecontrol.server.exception.NoMoreDevicesAllowedException;
import com.dalvavio.mobilecontrol.server.exception.OperationFailedException;
import com.dalvavio.mobilecontrol.server.adminui.comparators.SelectItemComparator;
import com.dalvavio.mobilecontrol.server.exception.UnknownException;
import com.dalvavio.mobilecontrol.server.managedobject.androidprofile.AndroidProfileType;
import com.dalvavio.mobilecontrol.server.managedobject.iosprofile.IosProfileType;
import com.dalvavio.mobilecontrol.server.tools.airplay.IOSAirPlayDestination;
import java.io.IOException;
import java.util.Arrays;
import com.dalvavio.mobilecontrol.server.core.user.external.ExternalUser;
import com.dalvavio.mobilecontrol.server.ldap.LdapLookupSearchFilter;
import com.dalvavio.mobilecontrol.server.ldap.LdapLookupService;
import java.security.KeyStore;
import java.util.UUID;
import org.primefaces.event.FlowEvent;
import com.dalvavio.mobilecontrol.android.profile.ProfileSection;
import com.dalvavio.mobilecontrol.server.tools.aes.AES;
import com.dalvavio.mobilecontrol.server.tools.configuration.androidsmcconfig.AndroidProfileUtils;
import java.io.ByteArrayInputStream;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;
import com.dalvavio.mobilecontrol.server.tools.configuration.windowsconfig.AppRestrictions;
import com.dalvavio.mobilecontrol.server.tools.configuration.windowsconfig.EasAccount;
import com.dalvavio.mobilecontrol.server.tools.configuration.windowsconfig.PasswordPolicy;
import com.dalvavio.mobilecontrol.server.tools.configuration.windowsconfig.Pkcs12Certificate;
import com.dalvavio.mobilecontrol.server.tools.configuration.windowsconfig.Restrictions;
import com.dalvavio.mobilecontrol.server.tools.configuration.windowsconfig.RootCertificate;
import com.dalvavio.mobilecontrol.server.tools.configuration.windowsconfig.Scep;
import com.dalvavio.mobilecontrol.server.tools.configuration.windowsconfig.Wifi;
import com.dalvavio.mobilecontrol.server.tools.configuration.winphoneconfig.WindowsPhoneConfig;
import com.dalvavio.mobilecontrol.server.managedobject.taskbundle.TaskBundle;
import com.dalvavio.mobilecontrol.server.compliance.ComplianceCriteriaSet;
import com.dalvavio.mobilecontrol.server.device.ComplianceViolationSeverity;
import com.dalvavio.mobilecontrol.server.tools.configuration.androidsmcconfig.AndroidProfileConfigType;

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
    /**
     * Every state text is looked up once, when the bean is created. A locale change during the
     * same view does not update them. The refresh methods append these texts after a "label: "
     * prefix.
     */
    private String androidProfileStateApplied = Utilities.getLocalizedMessage("config_android_profile_state_applied");
    private String androidProfileStateApplying = Utilities.getLocalizedMessage("config_android_profile_state_applying");
    private String androidProfileStateUpdate = Utilities.getLocalizedMessage("config_android_profile_state_update");
    private String androidProfileStateRemove = Utilities.getLocalizedMessage("config_android_profile_state_remove");
    private String iosProfileStateApplied = Utilities.getLocalizedMessage("config_appleiphone_profile_state_applied");
    private String iosProfileStateApplying = Utilities.getLocalizedMessage("config_appleiphone_profile_state_applying");
    private String iosProfileStateUpdate = Utilities.getLocalizedMessage("config_appleiphone_profile_state_update");
    private String iosProfileStateRemove = Utilities.getLocalizedMessage("config_appleiphone_profile_state_remove");
    /**
     * These labels are resolved once, when the bean is created.
     */
    private String winphoneProfileStateApplied = Utilities.getLocalizedMessage("winPhone_profile_state_applied");
    private String winphoneProfileStateApplying = Utilities.getLocalizedMessage("winPhone_profile_state_applying");
    private String winphoneProfileStateUpdate = Utilities.getLocalizedMessage("winPhone_profile_state_update");
    private String winphoneProfileStateRemove = Utilities.getLocalizedMessage("winPhone_profile_state_remove");

    /** Name of the model to be displayed */
    private String deviceModelName;

	/*
	 * logging
	 */
    // controller objects
    @Inject
    private Logger logger;
    /**
     * JSF fills this through a setter for the property, so that setter has to exist. The
     * referenced bean's scope must not be shorter than this bean's view scope, or JSF rejects the
     * injection.
     */
    @ManagedProperty("#{taskview}")
    private TaskviewBean taskviewBean;

    /**
     * Fired when the external LDAP search fails, with the same id as the log entry.
     */
    @Inject
    private Event<ErrorEvent> errorEvents;

	/*
	 * secure service access
	 */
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

    // service connectors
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

    /** Device model */
    // current device (which is displayed on the webpage)
    /**
     * The device the actions apply to. Every check and action reads it without a null test, so it
     * must be set before any of them runs.
     */
    /**
     * The device being edited. All LDAP and container actions read from or change this object.
     */
    private Device device;
    private Device deviceOriginal;

    /**
     * Read by checkShowActions: true while the device edit page is active. Together with whether
     * the device has an ID, it decides which rule grants the action menu.
     */
    /**
     * While true, checkShowTasks returns false whatever rights the user holds, so task actions
     * stay hidden during editing.
     */
    // edit mode for changing device properties
    private boolean editMode;
    private boolean newDevice;
    private Long tmpDeviceGroupId;
    private List<SelectItem> deviceOwnerItems;
    private List<SelectItem> deviceGroupItems;

    // list of currently selectable ways to modify the network access control mode (nac)
    private List<SelectItem> selectableNetworkAccessControlModes;

    // list of currently selectable ways to modify the easState
    private List<SelectItem> selectableEasModes;

    // list of currently selectable ways to modify the smeState
    private List<SelectItem> selectableSmeModes;
    
    /** Selected Network Access Control mode */
    // the currently selected network access mode
    private NACState selectedNetworkAccessControlMode;

    /** Selected Exchange Active Sync mode */
    // the currently selected easState mode
    private EASState selectedEasMode;

    /** Selected SME mode - Container Mode */
    // the currently selected smeState mode
    private SMEState selectedSmeMode;

    /** Profile ID of the profile to be installed */
    // App- and profile-selection in Select-Lists
    private Long selectedProfileToInstall;

    /** Policy ID of the policy to be applied */
    private Long selectedPolicyToApply;
    /**
     * Items for the install-profile select list. selectedProfileToInstall receives the value of
     * the item the user picks, so it only means something relative to this list.
     */
    private List<SelectItem> selectableProfilesToInstall;
    
    /** App ID of the application to be installed */
    private Long selectedAppToInstall;
    /**
     * Items for the install-app select list. selectedAppToInstall receives the value of the picked
     * item.
     */
    private List<SelectItem> selectableAppsToInstall;

    /** Temporary Windows Phone configuration sections with their state */
    /**
     * Contains all passed windows phone sections that can be shown with their
     * settings.
     */
    private List<WindowsPhoneConfigWithState> tmpWinPhoneConfigSectionsWithState;

  /**
   * list with all selectable airplay destination
   */
    private List<SelectItem> selectableAirplayDestination;

  /**
   * selected airplay destination
   */
    private String selectedAirplayDestination;

    /** Stores the selectable task bundles on the fly. */
    /**
     * Items for the transfer-task-bundle select list. selectedTaskBundle receives the picked
     * item's value.
     */
    private List<SelectItem> selectableTaskBundles;

    /**
     * Stores the ID of the task bundle to be executed.
     */
    private Long selectedTaskBundle;
    private boolean sendMessageAvailable;

  /**
   * wenn true, darf ein LDAP Benutzer hinzugefuegt werden
   */
    private boolean addLdapLinkAvailable;

  /**
   * wenn true, darf der LDAP Benutzer entfernt werden
   */
    private boolean removeLdapLinkAvailable;
    private boolean sspToFinishedAvailable;
    private boolean syncAvailable;

    /**
     * Availability flags are cached results. The matching check method recomputes them from the
     * current device on every call, except nacAvailable, which the shown code never assigns and so
     * stays false by default.
     */
    private boolean wipeAvailable;
    private boolean smsecAvailable;
    private boolean lockDeviceWithCurrentCodeAvailable;
    private boolean resetCurrentLockCodeAvailable;
    private boolean removeLockCodeAvailable;

  /**
   * wenn true, ist ein Standort des Devices vorhanden
   */
    private boolean deviceLocationAvailable;

  /**
   * wenn true, darf der Standort vom Device angefordert werden
   */
    private boolean requestDeviceLocationAvailable;

  /**
   * wenn true, darf AirPlay Mirroring vom Device angefordert werden
   */
    private boolean requestAirPlayMirroringAvailable;

    // indicates if a easState is assigned to the device (object)
    private boolean easAvailable;
    private boolean advancedLicenseAvailable;
    private boolean nacAvailable;
    private boolean ios7Device;

  /**
   * Zeigt auf, ob das Ermitteln des Devicestandortes durch einen Administrator fuer den Kunden erlaubt ist.
   */
    private boolean locateForAdminAllowed;
    private boolean knoxAvailable;
    private boolean knoxContainerAvailable;
    private boolean safeAvailable;
    private boolean activeSyncIdAvailable;
    
    /** Name of the SME profile */
    private String smeProfileName;
    private boolean activationLockBypassCodeAvailable;
    private boolean productNameAvailable;
    private boolean supervised;
    private boolean activationLockBypassActivatedForCustomer;
    
    /** Array to hold the set of assigned SME profiles */
    private String[] smeProfiles;

    // customProperties dialog
    private DeviceProperty tmpCustomProp;
    private List<DeviceProperty> customDeviceProperties;

    /** Property list of the client device */
    private List<DeviceProperty> clientDeviceProperties;

    /** Property list of the server device */
    private List<DeviceProperty> serverDeviceProperties;
    private Map<String, String> customDevicePropertyCache;
    /**
     * Every dialog starts hidden when the view is created. Each flag is independent, so showing
     * one dialog does not hide another.
     */
    private boolean showCustomPropertyDialog = false;
    private boolean showCustomPropertyDeleteDialog = false;

    /** Flag to add a new device property or not */
    private boolean newProperty = false;

    // the display state of the enroll dialog
    private boolean showEnrollDialog = false;
    private boolean showDeleteDialog = false;

    // Dialog-Flags
    /**
     * Controls the display of decommission dialog
     */
    private boolean showDecommissionDialog = false;
    /**
     * Controls the display of wipe device dialog
     */
    // the display state of the wipe device dialog
    /**
     * The show* flags drive dialog visibility. They are set to true only after the matching check
     * passes.
     */
    private boolean showWipeDeviceDialog = false;

    // the display state of the network access control dialog
    private boolean showNetworkAccessControlDialog = false;

    // the display state of the activesync (device) dialog
    private boolean showEasStateDialog = false;

    // the display state of the sme dialog
    private boolean showSmeStateDialog = false;
    /**
     * Controls the display of searchLdapDialog
     */
    // dialog flags
    private boolean showSearchLdapUser = false;

    /**
     * Controls the display of the LDAP-Remove-Link-button
     */
    private boolean showRemoveLdapLink = false;

    /**
     * Controls the display of text message dialog
     */
    // text message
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
    /**
     * Is TRUE if the uninstall app dialog should opened.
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
    /**
     * Indicates if the install profile dialog panel should be rendered.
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

    /** True: The back button will be shown - False: the back button will be hidden */
    /**
     * Controls the display of the wizard back button
     */
    // wizard related
    private boolean showWizardBack = false;

    /** True: The next button will be shown - False: the next button will be hidden */
    /**
     * Controls the display of the wizard next button
     */
    private boolean showWizardNext = false;

    /** True: The apply button will be shown - False: the apply button will be hidden */
    /**
     * Controls the display of the wizard apply button
     */
    private boolean showWizardApply = false;

	/*
	 * showXXX
	 * fields are used to display dialogs.
	 */
    private boolean showSspStateDialog = false;

    /**
     * Controls the display of the dialog for setting a device to unmanaged
     */
    // the display state of the 'set device to unmanaged' dialog
    private boolean showSetDeviceToUnmanagedDialog = false;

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
    /**
     * Indicate if the available confgurations should be rendered.
     */
    private boolean showAssignPolicyDialog = false;
	
    /** Search parameter to search for uid in LDAP */
    /**
     * Fields for the LDAP/Active Directory search
     */
    // user search related
    private String ldapSearchParamUserName;

    /** Search parameter to search for family name in LDAP */
    private String ldapSearchParamLastName;

    /** Search parameter to search for given name in LDAP */
    private String ldapSearchParamFirstName;

    /** Search parameter to search for e-mail address in LDAP */
    private String ldapSearchParamEmailAddress;
    /**
     * Starts on the internal directory until something switches it, so a fresh view treats lookups
     * as internal.
     */
    private boolean isInternalLdap = true;

    // holds search results from internal ldap service
    private List<InternalUser> selectableInternalLdapUsers;

    // holds search results from external ldap service
    private List<LdapLookupResult> selectableExternalLdapUsers;
    private List<SelectItem> selectableLdapEmails;
    private List<SelectItem> selectableLdapUsers;
    
    /** E-mail address of the selected LDAP user */
    private String selectedLdapEmail;

    /** The username to be applied by the search result */
    private String selectedLdapUser;

  /**
   * selected internal user from dataTable
   */
    private InternalUser selectedInternalLdapUser;

  /**
   * selected external ldap user from dataTable
   */
    private LdapLookupResult selectedExternalLdapUser;

    /** Storage for the unsaved LDAP user from internal SSP database. */
    /**
     * Internal SSP user for editing the internal user
     */
    private InternalUser tmpInternalSspUser;
 //default
    private List<InstalledProfile> mdmProfiles;

    /** List of fetched Provisioning profiles */
    /**
     * Installed Provisioning Profiles on iOS device
     */
    private List<InstalledProfile> provisioningProfiles;

    /** The LDAP server configuration currently used for LDAP lookups */
    /**
     * LDAP Config from the client
     */
    private LdapServerConfig ldapServerConfig;

  /**
   * Aktuelle Kundendaten
   */
    private Customer customer;

    /** The identifier for the iOS MDM baseline profile */
    /**
     * iOS property values
     */
    /**
     * <p>
     * Holds the IOS MDM base profile identifier so that it can be hidden to
     * avoid the deinstallaton of our MDM profile when IOS device is rendered.
     */
    private String iosMDMBaseProfileIdentifier;

    /**
     * <p>
     * Indicates if the underlying IOS device is supervised on iOS 7, which
     * allows removing profiles that are not managed.
     */
    private boolean ios7AndSupervised;

    /**
     * Temporary object that stores the installed profile gotten from the iOS info report.
     */
    /**
     * Temporary variables
     */
    private InstalledProfile tmpInstalledProfile;
    private List<ManagedObject> profilesToInstall;
    private List<ManagedObject> appsToInstall;

    /** Stores the app to be deleted for a short time. */
    private InstalledApp tmpInstalledAppToDelete;

    /** Stores the profile to be deleted for a short time. */
    private InstalledProfile tmpInstalledProfileToDelete;

    /** Text to be displayed on the device screen */
    private String textMessage;
    
    /**
     * Serial number of the device.
     */
    // serial number for activation lock bypass
    private String serialNumber;

	/**
	 * The text and phone number entered in the lock dialog. Both are reset to empty strings when
	 * that dialog is cancelled.
	 */
    private String lockScreenPhonenumber;

    /**
     * Message to be shown on the lock screen.
     */
    private String lockScreenMessage;

    /**
     * Holds the password generated in onRemoveLockCodeForAndroid until
     * onConfirmRemoveLockCodeForAndroid sends it. It stays null until a dialog has been prepared.
     */
    private String removeLockCodeForAndroid;
    private String safeVersion;
    private String knoxVersion;
    private String knoxContainerState;
    private String knoxLicenseState;

    /** Phone number to be shown */
    private String phoneNumberToShow;
    /**
     * Starts at zero rather than null, so the count is always a number even before any tasks are
     * loaded.
     */
    private Integer countOfOpenTasks = 0;

  /**
   * Datum des aktuellen Standorts des Geraets
   */
    private Date locationDate;

  /**
   * Aktuelle Genauigkeit des Standorts
   */
    private String locationLocationAccuracy;

  /**
   * Aktuelle URL des Standorts
   */
    private String locationUrlToGMaps;

    /**
     * Stores the Android profile temporarily.
     */
    /**
     * Holds only the last profile parsed in onRemoveLockCodeForAndroid, not all of them.
     */
    private SMCProfile tmpAndroidProfile;

    /** Stores the current Android profile sections with their state */
    /**
     * Indexed by onShowAndroidProfileSection, so positions must match what the page shows.
     */
    private List<AndroidProfileSectionWithState> androidProfileSections;

    /** A single section used for viewing and manipulating the sections values */
    private AndroidProfileSectionWithState androidProfileSection;

    /** Stores the current list of installed IOS/Android apps */
    /**
     * Installed Apps by user
     */
    private List<InstalledApp> installedAppsByUser;

    /** Stores the current list of installed Dalvavio Container apps */
    /**
     * Installed Apps of the container by user
     */
    private List<InstalledApp> installedContainerApps;

    /** Stores the current list of installed IOS/Android system apps */
    /**
     * Installed System Apps by user
     */
    private List<InstalledApp> installedSystemApps;

    /** Stores the current list of installed Container system apps */
    /**
     * Installed System Apps of the container by user
     */
    private List<InstalledApp> installedContainerSystemApps;

  /**
   * Konfiguration von den erlaubten AirPlay-destinationen
   */
    private IOSAirPlayDestinationConfiguration airPlayDestinationConfig;

    /** Installed Windows Phone configuration profiles */
    /**
     * List of assigned winPhone-profiles
     */
    private List<AssignedProfileContainer> assignedWinPhoneProfiles;

    /** Installed Android SMSEC configuration profiles */
    private List<AssignedProfileContainer> assignedAndroidSmSecProfiles;

    /** Installed Android Dalvavio Container configuration profiles */
    private List<AssignedProfileContainer> assignedAndroidDalvavioContainerProfiles;

    /** Installed iOS Dalvavio Container configuration profiles */
    private List<AssignedProfileContainer> assignedIosDalvavioContainerProfiles;
    
    /** The filtered compliance violations for primefaces datetable  */
    /**
     * The following Lists are used by the dataTables to manipulate the filtered
     * lists if a filter is applied
     */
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
     * List of names of device properties rendered as status only
     */
    private Set<String> devicePropertiesShowStatusOnly;
    
    /**
     * Active index of the device tabs.
     */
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


    @PostConstruct
    public void init() {

        logger.debug("init()");

        // Accounts working inside an MTA account are sent back to the index page before any
        // request parameter is read, so no device is loaded for them.
        if (sessionInfo.isMtaWorkingInMtaAccount()) {
            logger.error("user has insufficient rights. rejecting access.");
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred",
                FacesMessage.SEVERITY_ERROR);
            Utilities.navigateToPage("/content/index.xhtml");
            return;
        }

        Long requestDeviceId = null;      // GET parameter for device id
        Boolean requestEdit = null;       // GET parameter if we are an edit mode
        Boolean requestNewDevice = null;  // GET parameter if we need to create a new device
        OsPlatform requestPlatform = null;// GET parameter for the device platform
        String requestTab = null;         // GET parameter for initial tab

        requestDeviceId = RequestParameter.getRequestParameterAsLong("id");
        requestEdit = RequestParameter.getRequestParameterAsBoolean("edit");
        requestNewDevice = RequestParameter.getRequestParameterAsBoolean("new");
        // the built RequestParameter parses the newer platform; this bean works on the older one
        try {
            requestPlatform = OsPlatform.valueOf(RequestParameter.getRequestParameter("os"));
        } catch (Exception e) {
            requestPlatform = null;
        }
        requestTab = RequestParameter.getRequestParameter("tab");

        // Without an id and without new=true the bean stays empty: device, deviceOriginal,
        // serialNumber and the status-only key set all remain null.
        if (requestDeviceId == null && (requestNewDevice == null || !requestNewDevice)) {
            return;
        }

        // Created before branching so the snapshot of editable fields at the end of init has a
        // target in both the create and the load path.
        deviceOriginal = new Device();

        // Creation mode needs both new=true and an os parameter. If the os is missing but an id is
        // given, the request falls through to the load branch below.
        if ((requestNewDevice != null) && requestNewDevice && (requestPlatform != null)) {

            // The DEVICE_CREATE check runs before deviceService.create, so a user without the
            // right never causes a device to be created.
            if (!SecurityUtilities.hasUserSufficientRights("DEVICE_CREATE", true)) {
                logger.error("user has insufficient rights. could not start device creation mode.");
                Utilities.addGlobalMessageToContext("error_occurred", "error_occurred",
                    FacesMessage.SEVERITY_ERROR);
                Utilities.navigateToPage("/content/devices/listDevices.xhtml");
                return;
            }

            // A new device always opens on the first tab. The tab parameter below can still
            // override this.
            deviceTabsActiveIndex = 0;
            try {
                device = deviceService.create(requestPlatform);
            } catch (ObjectNotFoundException e2) {
                logger.error("could not create device - default os platform could not be found", e2);
                Utilities.addGlobalMessageToContext("error_occurred", "error_occurred",
                    FacesMessage.SEVERITY_ERROR);
                Utilities.navigateToPage("/content/devices/listDevices.xhtml");
                return;
            } catch (PersistenceOperationException | NonUniqueException e2) {
                logger.error("could not create device - database error", e2);
                Utilities.addGlobalMessageToContext("error_occurred", "error_occurred",
                    FacesMessage.SEVERITY_ERROR);
                Utilities.navigateToPage("/content/devices/listDevices.xhtml");
                return;
            } catch (ConcurrentModificationException e2) {
                logger.error("could not create device - concurrency issue", e2);
                Utilities.addGlobalMessageToContext("error_occurred", "error_occurred",
                    FacesMessage.SEVERITY_ERROR);
                Utilities.navigateToPage("/content/devices/listDevices.xhtml");
                return;
            }
            editMode = true;
            newDevice = true;

            // New corporate device
            device.setDeviceOwner(DeviceOwner.corporate);

            // Add to the first device group
            try {
                // The new device joins whichever group listDeviceGroups returns first. An empty
                // list makes get(0) throw IndexOutOfBoundsException, which neither catch clause
                // handles.
                device.setDeviceGroup(deviceGroupService.listDeviceGroups().get(0));
            } catch (PersistenceOperationException e) {
                Utilities
                    .addGlobalMessageToContext("devicegroup_could_not_load_list",
                        "devicegroup_could_not_load_list", FacesMessage.SEVERITY_ERROR);
                logger.error("database error", e);
                Utilities.navigateToPage("/content/devices/listDevices.xhtml");
            } catch (ConcurrentModificationException e) {
                Utilities
                    .addGlobalMessageToContext("devicegroup_could_not_load_list",
                        "devicegroup_could_not_load_list", FacesMessage.SEVERITY_ERROR);
                logger.error("concurrency error", e);
                Utilities.navigateToPage("/content/devices/listDevices.xhtml");
            }

            // Defaults for a new device, stored as strings. ActiveSync traffic starts allowed
            // ("1") without auto permission ("0"). The ActiveSync ID is a custom property, while
            // the others are server properties.
            device.setProperty("ActiveSync ID", "", DevicePropertyType.custom);
            device.setProperty("ActiveSync traffic allowed", "1", DevicePropertyType.server);
            device.setProperty("ActiveSync traffic auto permission", "0", DevicePropertyType.server);
            device.setProperty("serial number", "", DevicePropertyType.server);
            device.setProperty("OmaDmBootstrapped", "0", DevicePropertyType.server);

            // Only Android devices get an extra default property. Every other platform keeps just
            // the five set above.
            switch (requestPlatform) {
                case android:
                    device.setProperty("SupportsEncryptedCommandSms", "1",
                        DevicePropertyType.server);
                    break;
                default:
                    break;
            }
        } else if (requestDeviceId != null) {

            // An id request needs the edit parameter too. A missing value is null here, and
            // unboxing it throws NullPointerException.
            editMode = requestEdit;

            // Rights are checked before the device is fetched. Edit mode needs DEVICE_UPDATE and
            // show mode needs DEVICE_SHOW, and a denied user never reaches the database lookup.
            if (editMode && !SecurityUtilities.hasUserSufficientRights("DEVICE_UPDATE", true)) {
                logger.error("user has insufficient rights. could not start device edit mode.");
                Utilities.addGlobalMessageToContext("error_occurred", "error_occurred",
                    FacesMessage.SEVERITY_ERROR);
                Utilities.navigateToPage("/content/devices/listDevices.xhtml");
                return;
            } else if (!editMode && !SecurityUtilities.hasUserSufficientRights("DEVICE_SHOW", true)) {
                logger.error("user has insufficient rights. could not start device show mode.");
                Utilities.addGlobalMessageToContext("error_occurred", "error_occurred",
                    FacesMessage.SEVERITY_ERROR);
                Utilities.navigateToPage("/content/devices/listDevices.xhtml");
                return;
            } else {
                try {
                    device = deviceService.get(requestDeviceId);
                    // The open-task count depends on device, so it can only be refreshed after the
                    // lookup succeeds.
                    refreshDeviceInformation();
                } catch (ObjectNotFoundException e) {
                    logger.error("could not find device with id " + requestDeviceId, e);
                    Utilities.addGlobalMessageToContext("could_not_find", "could_not_find",
                        FacesMessage.SEVERITY_ERROR);
                    Utilities.navigateToPage("/content/devices/listDevices.xhtml");
                    return;
                } catch (PersistenceOperationException | NonUniqueException e) {
                    logger.error("could not find device with id " + requestDeviceId + " - database error", e);
                    Utilities.addGlobalMessageToContext("error_occurred", "error_occurred",
                        FacesMessage.SEVERITY_ERROR);
                    Utilities.navigateToPage("/content/devices/listDevices.xhtml");
                    return;
                } catch (ConcurrentModificationException e) {
                    logger.error("could not find device with id " + requestDeviceId
                        + " - concurrency issue", e);
                    Utilities.addGlobalMessageToContext("error_occurred", "error_occurred",
                        FacesMessage.SEVERITY_ERROR);
                    Utilities.navigateToPage("/content/devices/listDevices.xhtml");
                    return;
                }
            }
            // Installed profiles are initialised only for devices that already exist, never in
            // creation mode.
            initInstalledProfiles();
            newDevice = false;
        }

        initializeDeviceProperties();

        // set activeIndex of tabView
        if ((requestTab != null) && requestTab.equals("compliance")) {
            // Tab indexes are computed after the device is loaded because each calculation depends
            // on the platform, the managed state and the device's collections. Unknown tab values
            // leave the index unchanged.
            deviceTabsActiveIndex = calculateTheTabindexOfComplianceTab();
        } else if ((requestTab != null) && requestTab.equals("task")) {
            deviceTabsActiveIndex = calculateTheTabindexOfTaskTab();
        } else if ((requestTab != null) && requestTab.equals("androidPolicies")) {
            deviceTabsActiveIndex = calculateTheTabindexOfAndroidPoliciesTab();
        } else if ((requestTab != null) && requestTab.equals("iosPolicies")) {
            deviceTabsActiveIndex = calculateTheTabindexOfIosPoliciesTab();
        }

        // keep a copy of the editable fields to check if something is changed by the admin
        deviceOriginal.setName(device.getName());
        deviceOriginal.setDescription(device.getDescription());
        deviceOriginal.setPhonenumber(device.getPhonenumber());
        deviceOriginal.setEmail(device.getEmail());
        deviceOriginal.setDeviceGroup(device.getDeviceGroup());
        deviceOriginal.setDeviceOwner(device.getDeviceOwner());

        // Read once per view. Later property edits do not update this field.
        serialNumber = DeviceUtils.getSerialNumber(device);

        // list of k/v which will be shown status only
        initDevicePropertiesShowStatusOnly();
    }


    public void refreshDeviceInformation() {
        // Counts only open tasks that are outside a task bundle. The value replaces the previous
        // count rather than adding to it.
        countOfOpenTasks = transitionList
            .countTransitionsByDeviceAndStatusWhichAreNotPartOfATaskbundle(device,
                TransitionUtils.OPEN_TRANSITION_STATES);
    }


    /**
     * Inits the list of all device property keys which will be shown as status only
     */
    public void initDevicePropertiesShowStatusOnly() {

        // A fresh set on each call, so keys removed from the configuration do not linger.
        devicePropertiesShowStatusOnly = new HashSet<>();

        // StringTokenizer skips empty tokens, so "a;;b;" yields only "a" and "b". It does not
        // trim, so "a; b" yields " b", which will not match the key "b". A null configuration
        // value makes the constructor throw NullPointerException.
        StringTokenizer stringTokenizer =
            new StringTokenizer(mdmSystemConfig.getGuiDevicePropertyKeysShowStatusOnly(),
                ";");

        while (stringTokenizer.hasMoreTokens()) {
            devicePropertiesShowStatusOnly.add(stringTokenizer.nextToken());
        }
    }


    /**
     * Returns the property value if the property key is not contained in the list.
     * Else returns the localized status only text
     *
     * @param propertyKey
     * @param propertyValue
     * @return
     */
    public String getDevicePropertyValueToShow(String propertyKey, String propertyValue) {
        // Keys are matched exactly and case-sensitively. A listed key always shows the localized
        // status text, whatever its value, including null. This requires
        // initDevicePropertiesShowStatusOnly to have run.
        return devicePropertiesShowStatusOnly.contains(propertyKey) ?
            Utilities.getLocalizedMessage("inv_devices_deviceProperty_showStatusOnly") :
            propertyValue;
    }


    /**
     * Checks the required rights to access the android profiles tab
     *
     * @param methodCallByUi true if the method was called by the GUI
     * @return true if access is allowed, false otherwise
     */
    public boolean checkTabAndroidProfiles(boolean methodCallByUi) {
        // Every check follows the same rule. A UI call (true) only hides the tab, while a direct
        // call (false) that fails also rejects the whole request. The right is checked first, and
        // the && chain stops before the device tests.
        boolean status =
            SecurityUtilities.hasUserSufficientRights("DEVICE_SHOW_ANDROIDPROFILES") && isAndroidDevice() &&
                isDeviceManaged();
        if (!status) {
            // if no access is allowed, we stop user request
            if (!methodCallByUi) {
                SecurityUtilities.rejectRequest();
            }
        }
        return status;
    }


    /**
     * Checks the required rights to access the android policies tab
     *
     * @param methodCallByUi true if the method was called by the GUI
     * @return true if access is allowed, false otherwise
     */
    public boolean checkTabAndroidPolicies(boolean methodCallByUi) {
        boolean status =
            SecurityUtilities.hasUserSufficientRights("DEVICE_SHOW_ANDROIDPOLICIES") && isAndroidDevice() &&
                isDeviceManaged() && isAdvancedLicenseAvailable();
        if (!status) {
            // if no access is allowed, we stop user request
            if (!methodCallByUi) {
                SecurityUtilities.rejectRequest();
            }
        }
        return status;
    }


    /**
     * Checks the required rights to access the ios profiles tab
     *
     * @param methodCallByUi true if the method was called by the GUI
     * @return true if access is allowed, false otherwise
     */
    public boolean checkTabIosProfiles(boolean methodCallByUi) {
        // check user rights and device
        boolean status =
            SecurityUtilities.hasUserSufficientRights("DEVICE_SHOW_IOSPROFILES") && isIosDevice() &&
                isDeviceManaged();
        if (!status) {
            // if no access is allowed, we stop user request
            if (!methodCallByUi) {
                SecurityUtilities.rejectRequest();
            }
        }
        return status;
    }


    /**
     * Checks the required rights to access the ios policies tab
     *
     * @param methodCallByUi true if the method was called by the GUI
     * @return true if access is allowed, false otherwise
     */
    public boolean checkTabIosPolicies(boolean methodCallByUi) {
        // check user rights and device
        boolean status =
            SecurityUtilities.hasUserSufficientRights("DEVICE_SHOW_IOSPOLICIES") && isIosDevice() &&
                isDeviceManaged() && isAdvancedLicenseAvailable();
        if (!status) {
            // if no access is allowed, we stop user request
            if (!methodCallByUi) {
                SecurityUtilities.rejectRequest();
            }
        }
        return status;
    }


    /**
     * Checks the required rights to access the winphone profiles tab
     *
     * @param methodCallByUi true if the method was called by the GUI
     * @return true if access is allowed, false otherwise
     */
    public boolean checkTabWinphoneProfiles(boolean methodCallByUi) {
        // check user rights and device
        boolean status =
            SecurityUtilities.hasUserSufficientRights("DEVICE_SHOW_WINPHONEPROFILES") && isWinPhoneDevice() &&
                device != null && device.getDeviceId() != null;
        if (!status) {
            // if no access is allowed, we stop user request
            if (!methodCallByUi) {
                SecurityUtilities.rejectRequest();
            }
        }
        return status;
    }


    /**
     * Always allows to access the device properties tab
     *
     * @param methodCallByUi true if the method was called by the GUI
     * @return always true
     */
    public boolean checkTabDeviceProperties(boolean methodCallByUi) {
        // Never rejects, whatever methodCallByUi is.
        return true;
    }


    /**
     * Checks if the custom properties tab may be accessed
     *
     * @param methodCallByUi true if the method was called by the GUI
     * @return true if access is allowed, false otherwise
     */
    public boolean checkTabCustomProperties(boolean methodCallByUi) {
        // Depends only on the user's extended-details setting. No right is checked.
        boolean status = userBean.isExtendedDeviceDetailsActive();
        if (!status) {
            // if no access is allowed, we stop user request
            if (!methodCallByUi) {
                SecurityUtilities.rejectRequest();
            }
        }
        return status;
    }


    /**
     * Checks the required rights to access the internal properties tab
     *
     * @param methodCallByUi true if the method was called by the GUI
     * @return true if access is allowed, false otherwise
     */
    public boolean checkTabInternalProperties(boolean methodCallByUi) {
        // check user rights
        boolean status =
            SecurityUtilities.hasUserSufficientRights("DEVICE_SHOW_INTERNAL_PROPERTIES") &&
                userBean.isExtendedDeviceDetailsActive();
        if (!status) {
            // if no access is allowed, we stop user request
            if (!methodCallByUi) {
                SecurityUtilities.rejectRequest();
            }
        }
        return status;
    }


    /**
     * Checks the required rights to access the android apps tab
     *
     * @param methodCallByUi true if the method was called by the GUI
     * @return true if access is allowed, false otherwise
     */
    public boolean checkTabAndroidApps(boolean methodCallByUi) {
        // check user rights and device
        boolean status =
            SecurityUtilities.hasUserSufficientRights("DEVICE_SHOW_SOFTWARE") && isAndroidDevice() &&
                isDeviceManaged();
        if (!status) {
            // if no access is allowed, we stop user request
            if (!methodCallByUi) {
                SecurityUtilities.rejectRequest();
            }
        }
        return status;
    }


    /**
     * Checks the required rights to access the android system apps tab.
     * Uses the same checks as the android apps tab.
     *
     * @param methodCallByUi true if the method was called by the GUI
     * @return true if access is allowed, false otherwise
     */
    public boolean checkTabAndroidSystemApps(boolean methodCallByUi) {
        // Delegating keeps both app tabs under identical rules. The task-tab index counts this
        // pair twice because both are visible together.
        return checkTabAndroidApps(methodCallByUi);
    }


    /**
     * Checks the required rights to access the android container apps tab
     *
     * @param methodCallByUi true if the method was called by the GUI
     * @return true if access is allowed, false otherwise
     */
    public boolean checkTabAndroidContainerApps(boolean methodCallByUi) {
        // check user rights and device
        boolean status =
            SecurityUtilities.hasUserSufficientRights("DEVICE_SHOW_SOFTWARE") && isAndroidDevice()
                && isDeviceManaged() && isKnoxAvailable() && isKnoxContainerAvailable();
        if (!status) {
            // if no access is allowed, we stop user request
            if (!methodCallByUi) {
                SecurityUtilities.rejectRequest();
            }
        }
        return status;
    }


    /**
     * Checks the required rights to access the android container system apps tab.
     * Uses the same checks as the android container apps tab.
     *
     * @param methodCallByUi true if the method was called by the GUI
     * @return true if access is allowed, false otherwise
     */
    public boolean checkTabAndroidContainerSystemApps(boolean methodCallByUi) {
        // Same delegation as the system apps tab. The task-tab index counts the container pair
        // twice for the same reason.
        return checkTabAndroidContainerApps(methodCallByUi);
    }


    /**
     * Checks the required rights to access the ios apps tab
     *
     * @param methodCallByUi true if the method was called by the GUI
     * @return true if access is allowed, false otherwise
     */
    public boolean checkTabIosApps(boolean methodCallByUi) {
        // check user rights and device
        boolean status =
            SecurityUtilities.hasUserSufficientRights("DEVICE_SHOW_SOFTWARE") && isIosDevice() &&
                isDeviceManaged();
        if (!status) {
            // if no access is allowed, we stop user request
            if (!methodCallByUi) {
                SecurityUtilities.rejectRequest();
            }
        }
        return status;
    }


    /**
     * Checks if the tab "Scan Results" should be visible or not. This is the case when
     *
     * - there is device
     * - the device has a scan result
     * - the current customer has an advanced license
     *
     * @param methodCallByUi true if the method was called by the GUI
     * @return true if access is allowed, false otherwise
     */
    public boolean checkTabScanResults(boolean methodCallByUi) {
        // All three conditions are needed. A scan result without an advanced license keeps the tab
        // hidden.
        boolean status = device != null && device.getScanResult() != null &&
            sessionInfo.getCurrentCustomer().getAdvancedLicense();

        if (!status) {
            // if no access is allowed, we stop user request
            if (!methodCallByUi) {
                SecurityUtilities.rejectRequest();
            }
        }
        return status;
    }


    /**
     * Checks if the tab "Compliance Violations" should be visible or not. This is the case when
     *
     * - there is device
     * - the device has compliance violations
     *
     * @param methodCallByUi true if the method was called by the GUI
     * @return true if access is allowed, false otherwise
     */
    public boolean checkTabComplianceViolations(boolean methodCallByUi) {
        // A null list and an empty list both hide the tab.
        boolean status = device != null && device.getComplianceViolations() != null &&
            device.getComplianceViolations().size() > 0;
        if (!status) {
            // if no access is allowed, we stop user request
            if (!methodCallByUi) {
                SecurityUtilities.rejectRequest();
            }
        }
        return status;
    }


    /**
     * Checks if the tab "Info about certificates" should be visible or not. This is the case when
     *
     * - there is device
     * - the device has installed certificates
     *
     * @param methodCallByUi true if the method was called by the GUI
     * @return true if access is allowed, false otherwise
     */
    public boolean checkTabInstalledCertificates(boolean methodCallByUi) {
        boolean status = device != null && device.getInstalledCertificates() != null &&
            device.getInstalledCertificates().size() > 0;
        if (!status) {
            // if no access is allowed, we stop user request
            if (!methodCallByUi) {
                SecurityUtilities.rejectRequest();
            }
        }
        return status;
    }


    /**
     * Gives the tab-view position of the compliance tab. Counting starts at 1, and each optional
     * tab shown before it adds one. The conditions use container roles through isUserInRole, not
     * SecurityUtilities.
     */
    private Integer calculateTheTabindexOfComplianceTab() {
        ExternalContext context = FacesContext.getCurrentInstance().getExternalContext();
        int indexForCompliance = 1;

        if (context.isUserInRole("DEVICE_SHOW_ANDROIDPROFILES") && isAndroidDevice() &&
            isDeviceManaged()) {
            indexForCompliance++;
        }

        if (context.isUserInRole("DEVICE_SHOW_IOSPROFILES") && isIosDevice() && isDeviceManaged()) {
            indexForCompliance++;
        }

        if (context.isUserInRole("DEVICE_SHOW_WINPHONEPROFILES") && isWinPhoneDevice()) {
            indexForCompliance++;
        }

        if (context.isUserInRole("ANDROID_POLICY_ASSIGNMENT") && isAndroidDevice() &&
            isDeviceManaged() && isAdvancedLicenseAvailable()) {
            indexForCompliance++;
        }
        if (context.isUserInRole("IPHONE_POLICY_ASSIGNMENT") && isIosDevice() && isDeviceManaged() &&
            isAdvancedLicenseAvailable()) {
            indexForCompliance++;
        }
        // Extended device details add one position, and a second one only with
        // DEVICE_SHOW_INTERNAL_PROPERTIES, as in the task-tab calculation.
        if (userBean.isExtendedDeviceDetailsActive()) {
            indexForCompliance++;
        }
        if (context.isUserInRole("DEVICE_SHOW_INTERNAL_PROPERTIES") &&
            userBean.isExtendedDeviceDetailsActive()) {
            indexForCompliance++;
        }
        return indexForCompliance;
    }



    /**
     * Same principle as the compliance index, but over every optional tab before the task tab, in
     * tab order. Example: a managed iOS device with DEVICE_SHOW_IOSPROFILES and
     * DEVICE_SHOW_SOFTWARE, extended details off, no violations, scan result or certificates gives
     * 1 + 1 (iOS profiles) + 1 (iOS apps) = 3. Adding or reordering a tab in the view means
     * changing this count to match.
     */
    private Integer calculateTheTabindexOfTaskTab() {
        ExternalContext context = FacesContext.getCurrentInstance().getExternalContext();
        Integer rtn = 1;

        if (context.isUserInRole("DEVICE_SHOW_ANDROIDPROFILES") && isAndroidDevice() &&
            isDeviceManaged()) {
            rtn++;
        }

        if (context.isUserInRole("DEVICE_SHOW_IOSPROFILES") && isIosDevice() && isDeviceManaged()) {
            rtn++;
        }

        if (context.isUserInRole("DEVICE_SHOW_WINPHONEPROFILES") && isWinPhoneDevice()) {
            rtn++;
        }

        if (context.isUserInRole("ANDROID_POLICY_ASSIGNMENT") && isAndroidDevice() &&
            isDeviceManaged() && isAdvancedLicenseAvailable()) {
            rtn++;
        }

        if (context.isUserInRole("IPHONE_POLICY_ASSIGNMENT") && isIosDevice() && isDeviceManaged() &&
            isAdvancedLicenseAvailable()) {
            rtn++;
        }

        if (userBean.isExtendedDeviceDetailsActive()) {
            rtn++;
        }

        // Mirrors checkTabInternalProperties, which needs both the role and extended details.
        if (context.isUserInRole("DEVICE_SHOW_INTERNAL_PROPERTIES") &&
            userBean.isExtendedDeviceDetailsActive()) {
            rtn++;
        }

        if (device != null && device.getComplianceViolations() != null &&
            device.getComplianceViolations().size() > 0) {
            rtn++;
        }

        if (context.isUserInRole("DEVICE_SHOW_SOFTWARE") && isAndroidDevice() &&
            isDeviceManaged()) {
            rtn++;
        }

        // Second identical block on purpose: it counts the Android system apps tab, which shares
        // the Android apps rules.
        if (context.isUserInRole("DEVICE_SHOW_SOFTWARE") && isAndroidDevice() &&
            isDeviceManaged()) {
            rtn++;
        }

        if (context.isUserInRole("DEVICE_SHOW_SOFTWARE") && isAndroidDevice()
            && isDeviceManaged() && isKnoxAvailable() && isKnoxContainerAvailable()) {
            rtn++;
        }

        // Counts the container system apps tab, which shares the container apps rules.
        if (context.isUserInRole("DEVICE_SHOW_SOFTWARE") && isAndroidDevice()
            && isDeviceManaged() && isKnoxAvailable() && isKnoxContainerAvailable()) {
            rtn++;
        }

        if (context.isUserInRole("DEVICE_SHOW_SOFTWARE") && isIosDevice() && isDeviceManaged()) {
            rtn++;
        }

        // Mirrors checkTabScanResults. A device without a scan result, or a customer without an
        // advanced license, adds nothing.
        if (device != null && device.getScanResult() != null &&
            sessionInfo.getCurrentCustomer().getAdvancedLicense()) {
            rtn++;
        }

        if (device != null && device.getInstalledCertificates() != null &&
            device.getInstalledCertificates().size() > 0) {
            rtn++;
        }

        return rtn;
    }


    /*
     * counts the profile tabs shown before the Android policies tab
     */
    private Integer calculateTheTabindexOfAndroidPoliciesTab() {
        // Each condition must match the visibility of one tab placed before the Android policies
        // tab. For example, a managed Android device viewed with only DEVICE_SHOW_ANDROIDPROFILES
        // gives index 1.
        ExternalContext context = FacesContext.getCurrentInstance().getExternalContext();
        Integer rtn = 0;
        if (context.isUserInRole("DEVICE_SHOW_ANDROIDPROFILES") && isAndroidDevice() && isDeviceManaged()) {
            rtn++;
        }
        if (context.isUserInRole("DEVICE_SHOW_IOSPROFILES") && isIosDevice() && isDeviceManaged()) {
            rtn++;
        }
        if (context.isUserInRole("DEVICE_SHOW_WINPHONEPROFILES") && isWinPhoneDevice()) {
            rtn++;
        }
        return rtn;
    }


    /*
     * counts the tabs shown before the iOS policies tab
     */
    private Integer calculateTheTabindexOfIosPoliciesTab() {
        ExternalContext context = FacesContext.getCurrentInstance().getExternalContext();
        Integer rtn = 0;
        if (context.isUserInRole("DEVICE_SHOW_ANDROIDPROFILES") && isAndroidDevice() && isDeviceManaged()) {
            rtn++;
        }
        if (context.isUserInRole("DEVICE_SHOW_IOSPROFILES") && isIosDevice() && isDeviceManaged()) {
            rtn++;
        }
        if (context.isUserInRole("DEVICE_SHOW_WINPHONEPROFILES") && isWinPhoneDevice()) {
            rtn++;
        }
        // The iOS policies tab also follows the Android policies tab, which is shown only for
        // managed Android devices with an advanced license.
        if (context.isUserInRole("ANDROID_POLICY_ASSIGNMENT") && isAndroidDevice() && isDeviceManaged()
                && isAdvancedLicenseAvailable()) {
            rtn++;
        }
        return rtn;
    }


    /*
     * splits the installed profiles of iOS devices into MDM and provisioning profiles;
     * Windows Phone devices only have MDM profiles
     */
    private void initInstalledProfiles() {
        // Devices on other platforms leave both lists untouched, and Windows Phone devices leave
        // provisioningProfiles untouched.
        if (isIosDevice()) {
            mdmProfiles = new ArrayList<>();
            provisioningProfiles = new ArrayList<>();
            for (InstalledProfile installedProfile : device.getInstalledProfiles()) {
                if (installedProfile.getProvisioningProfile()) {
                    provisioningProfiles.add(installedProfile);
                } else {
                    mdmProfiles.add(installedProfile);
                }
            }
        } else if (isWinPhoneDevice()) {
            mdmProfiles = new ArrayList<>();
            for (InstalledProfile installedProfile : device.getInstalledProfiles()) {
                mdmProfiles.add(installedProfile);
            }
        }
    }


    /*
     * loads the customer and works out which device data and actions are available
     */
    private void initializeDeviceProperties() {
        logger.debug("initializeDeviceProperties()");
        // A missing customer shows an error, navigates back to the device list and skips
        // everything below, so all availability flags keep their defaults.
        try {
            customer = customerService.get(sessionInfo.getCustomerId());
        } catch (ObjectNotFoundException e) {
            logger.error("could not find customer with id " + sessionInfo.getCustomerId(), e);
            Utilities.addGlobalMessageToContext("could_not_find", "could_not_find", FacesMessage.SEVERITY_ERROR);

            Utilities.navigateToPage("/content/devices/listDevices.xhtml");

            return;
        } catch(PersistenceOperationException e) {
            logger.error("could not load customer with id " + sessionInfo.getCustomerId() + " - database error", e);
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);

            Utilities.navigateToPage("/content/devices/listDevices.xhtml");

            return;
        }

        locationDate = DeviceLocationTools.getLocationDate(device);
        locationLocationAccuracy = DeviceLocationTools.getLocationAccuracy(device);
        locationUrlToGMaps = DeviceLocationTools.getUrlForLocation(device);
        sendMessageAvailable = DeviceUtils.isSendMessageAvailable(device);
        syncAvailable = DeviceUtils.isSyncAvailable(device);
        // Wipe is offered only for devices in the managed state.
        wipeAvailable = device.getManagedState().equals(ManagedState.managed);
        // SMSec also needs the customer's advanced license.
        smsecAvailable = DeviceUtils.isSmsecManaged(device) && customer.getAdvancedLicense();
        knoxAvailable = DeviceUtils.isKnoxAvailable(device);
        knoxContainerAvailable = DeviceUtils.isKnoxContainerAvailable(device);
        safeAvailable = DeviceUtils.isSafeAvailable(device);

        if (isAndroidDevice()) {
            safeVersion = DeviceUtils.parseSafeVersion(device.getPropertyValue("safe_version"));
            knoxVersion = DeviceUtils.parseKnoxVersion(device.getPropertyValue("knox_version"));
            knoxContainerState = getKnoxContainerState(device.getPropertyValue("knox_container_state"));
            knoxLicenseState = getKnoxLicenseState(device.getPropertyValue("knox_license_state"));
        }
        refreshPhoneNumberToShow();

        this.locateForAdminAllowed = BooleanParser.isValueTrue(customer.getPropertyValue("general.allowAdminLocate"));
        // A location is offered only when both the position and its date are known.
        this.deviceLocationAvailable = DeviceLocationTools.getLocation(device) != null && DeviceLocationTools.getLocationDate(device) != null;
        this.requestDeviceLocationAvailable = BooleanParser.isValueTrue(device.getPropertyValue("locateAllowed"));

        String activeSyncId = device.getPropertyValue("ActiveSync ID");
        // An empty ActiveSync ID counts as absent.
        this.activeSyncIdAvailable = activeSyncId != null && !activeSyncId.isEmpty();
        // The EAS proxy check reads the certificate fingerprint from the MTA customer, not from
        // the customer of the session.
        this.easAvailable = CustomerUtils.isEasProxy(customer,
                customerService.getCustomerPropertyValue(Customer.MTA_CUSTOMER_ID, "reap.cert.fingerprint.0"),
                mdmSystemConfig);
        this.advancedLicenseAvailable = customer.getAdvancedLicense();
        this.nacAvailable = CustomerUtils.isNac(customer, mdmSystemConfig);

        this.smeProfileName = device.getPropertyValue("SME profileName");
        // An empty or missing SME profile name leaves smeProfiles unchanged.
        if (this.smeProfileName != null && !this.smeProfileName.isEmpty()) {
            smeProfiles = new String[]{this.smeProfileName};
        }

        // SSP finish is only available for devices with a device ID whose self provisioning is not finished
        sspToFinishedAvailable = false;

        // A null SSP state or a missing device ID keeps SSP finish unavailable.
        if (device.getSspState() != null
                && !SSPState.SELFPROVISIONING_FINISHED.equals(device.getSspState())
                && device.getDeviceId() != null) {
            sspToFinishedAvailable = true;
        }

        // The OS version is compared as a Maven artifact version after removing spaces, so "7.1.2"
        // or "7 .1" rank at or above "7" and "6.1.6" below it. This flag is set for every
        // platform, so an Android "8.0" also counts; only ios7AndSupervised and the AirPlay check
        // below add the iOS condition.
        DefaultArtifactVersion actualVersion = new DefaultArtifactVersion(device.getOs().getVersion().replaceAll(" ", ""));
        DefaultArtifactVersion minVersion = new DefaultArtifactVersion("7");

        int result = actualVersion.compareTo(minVersion);
        this.ios7Device = result >= 0;

        this.ios7AndSupervised = false;
        // Supervision is checked only for iOS devices at version 7 or later, so an older or
        // non-iOS supervised device leaves this false.
        if (device.getOs().getPlatform().equals(OsPlatform.ios)) {
            if (result >= 0) {
                this.ios7AndSupervised = DeviceUtils.isIosDeviceSupervised(device);
            }
        }

        // AirPlay mirroring needs iOS 7 or later and at least one configured destination.
        requestAirPlayMirroringAvailable = isIosDevice() && ios7Device && airPlayDestinationsAvailable();

        // iOS command availability
        resetCurrentLockCodeAvailable = DeviceUtils.isResetCurrentLockCodeAvailable(device);
        lockDeviceWithCurrentCodeAvailable = DeviceUtils.isLockDeviceWithCurrentCodeAvailable(device);
        removeLockCodeAvailable = DeviceUtils.isRemoveLockCodeAvailabale(device);
        activationLockBypassCodeAvailable = DeviceUtils.isActivationLockBypassCodeAvailabale(device);
        productNameAvailable = DeviceUtils.isProductNameAvailabale(device);
        supervised = DeviceUtils.isIosDeviceSupervised(device);
        activationLockBypassActivatedForCustomer = CustomerUtils.isActivationLockBypassActivated(customer);

        String userManagementMode = customer.getPropertyValue("general.usermanagement.mode");

        // Both flags are only ever set to true here; any other mode, including a missing one,
        // leaves them as they were.
        if("external".equals(userManagementMode) || "internal".equals(userManagementMode))  {
            removeLdapLinkAvailable = true;
            addLdapLinkAvailable = true;
        }

        // Defaults to true until this point; any mode other than "internal", including null, turns
        // it off.
        isInternalLdap = "internal".equals(userManagementMode);

        // load the internal SSP user linked to the device
        if (isInternalLdap && device.getUser() != null) {
            String internalSSPUser = device.getPropertyValue("sspUserID");

            if (internalSSPUser != null && !internalSSPUser.isEmpty()) {
                try {
                    // The stored user ID must parse as a long. Any failure is only logged, and
                    // tmpInternalSspUser keeps its earlier value.
                    tmpInternalSspUser = internalUserService.get(Long.parseLong(internalSSPUser));
                } catch (NumberFormatException e) {
                    logger.error("could not parse ssp user id from device properties");
                } catch (ObjectNotFoundException e) {
                    logger.error("could not find ssp user", e);
                } catch (PersistenceOperationException | NonUniqueException e) {
                    logger.error("database error", e);
                } catch (ConcurrentModificationException e) {
                    logger.error("concurrency issue", e);
                }
            }
        }

        // The "new" request parameter tells the edit mode whether a new device is being created.
        if(editMode) {
            initEditMode(RequestParameter.getRequestParameterAsBoolean("new"));
        }

        // read iOS-MDM-profile-Identifier from device properties
        this.iosMDMBaseProfileIdentifier = device.getPropertyValue("iOS MDM profile identifier");
        // used for display the device-modelname
        this.deviceModelName = Utilities.getDeviceModelNameWithUnresolvedModel(device);

        // refresh the tabs depending on the rights
        refreshTabsDependingOnRights();
    }


    /*
     * uses the reported phone number property when the device has no phone number set
     */
    private void refreshPhoneNumberToShow() {
        // Without a device, phoneNumberToShow keeps its previous value.
        if(this.device != null) {
            phoneNumberToShow = this.device.getPhonenumber();
            String phoneNumberPropValue = null;

            // Only Android and iOS have a reported phone number property.
            if(this.device.getOs().isAndroidPlatform()) {
                phoneNumberPropValue = this.device.getPropertyValue("phone_number");
            } else if(this.device.getOs().isIosPlatform()) {
                phoneNumberPropValue = this.device.getPropertyValue("Reported phonenumber");
            }

            // The device's own phone number wins; the reported property is used only when that
            // number is null or empty.
            if ((phoneNumberToShow == null || phoneNumberToShow.isEmpty()) && phoneNumberPropValue != null && !phoneNumberPropValue.isEmpty()) {
                phoneNumberToShow = phoneNumberPropValue;
            }
        }
    }


    /**
     * Each list is loaded only when the check for its tab passes, so hidden tabs cost no loading.
     */
    private void refreshTabsDependingOnRights() {
        // refresh assigned winphone profiles
        if (checkTabWinphoneProfiles(true)) {
            refreshAssignedWinPhoneProfiles();
        }

        // refresh installed windows phone and android applications
        if (checkTabAndroidApps(true)) {
            refreshInstalledWinPhoneAndAndroidApps();
        }

        // refresh installed android container applications
        if (checkTabAndroidContainerApps(true)) {
            refreshInstalledContainerAndroidApps();
        }

        // refresh installed android system container applications
        if (checkTabAndroidContainerSystemApps(true)) {
            refreshInstalledContainerSystemAndroidApps();
        }

        // refresh assigned Android profiles
        if (checkTabAndroidProfiles(true)) {
            refreshAssignedAndroidProfiles();
        }

        // refresh assigned iOS profiles
        if (checkTabIosProfiles(true)) {
            refreshAssignedIosProfiles();
        }

        // refresh system application list
        if(checkTabAndroidSystemApps(true)) {
            refreshInstalledSystemApps();
        }

        // refresh device properties
        if(checkTabCustomProperties(true) || checkTabInternalProperties(true) || checkTabDeviceProperties(true)) {
            refreshDeviceProperties();
        }
    }


    private boolean airPlayDestinationsAvailable() {
        try {
            // A missing configuration, a configuration without parameters and an unparsable one
            // all count as no AirPlay destinations; a parse error also adds a global error
            // message.
            String tmpConfigString = customer.getPropertyValue("apple.airplay.destinations");

            IOSAirPlayDestinationConfiguration tmpAirPlayDestinationConfig = null;

            if (tmpConfigString != null) {
                // The configuration is stored as a string and parsed from its UTF-8 bytes.
                tmpAirPlayDestinationConfig = IOSAirPlayDestinationConfiguration.readFromBytes(StringUtils.getBytesUtf8(tmpConfigString));
            }

            // if a configuration exists return TRUE if the configuration has AirPlay parameters available
            if (tmpAirPlayDestinationConfig != null && !tmpAirPlayDestinationConfig.getParams().isEmpty()) {
                return true;
            } else {
                // if the config does not exist or if there aren't any AirPlay parameters available return false
                return false;
            }
        } catch (ParseException e) {
            logger.error("could not parse AirPlay destination json for customer with id=" + customer.getCustomerId() + ", reason: " + e.getMessage());
            // if a parse exception occurs add a message to the message context and return false
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);

            return false;
        }
    }


    /**
     * Splits the properties of the device into server, client and custom device properties
     * and sorts each list.
     */
    public void refreshDeviceProperties() {
        Map<String, DeviceProperty> devprops = this.device.getDeviceProperties();
        customDevicePropertyCache = new HashMap<>();

        // Initialize list
        customDeviceProperties = new ArrayList<>();
        clientDeviceProperties = new ArrayList<>();
        serverDeviceProperties = new ArrayList<>();

        Collection<DeviceProperty> devProps = devprops.values();
        for (DeviceProperty devProp : devProps) {
            // A property without a type is listed with the server properties.
            if (DevicePropertyType.server.equals(devProp.getType()) || devProp.getType() == null) {
                // Add to server list
                serverDeviceProperties.add(devProp);
            } else if (DevicePropertyType.device.equals(devProp.getType())) {
                // Add to device list
                clientDeviceProperties.add(devProp);
            } else if(DevicePropertyType.clientfeature.equals(devProp.getType())) {
                // Client feature properties share the list with device properties.
                clientDeviceProperties.add(devProp);
            } else if (DevicePropertyType.custom.equals(devProp.getType())) {
                // Add to custom list
                customDeviceProperties.add(devProp);
                // Only custom properties go into the cache, keyed by property key; properties of
                // any other type are not listed at all.
                customDevicePropertyCache.put(devProp.getPropertyKey(), devProp.getValue());
            }
        }

        DevicePropertyComparator comparator = new DevicePropertyComparator();

        Collections.sort(customDeviceProperties, comparator);
        Collections.sort(serverDeviceProperties, comparator);
        Collections.sort(clientDeviceProperties, comparator);

        // The filtered lists are the same sorted instances, so each refresh drops any earlier
        // filtering.
        filteredCustomDeviceProperties = customDeviceProperties;
        filteredServerDeviceProperties = serverDeviceProperties;
        filteredClientDeviceProperties = clientDeviceProperties;
    }


    protected void refreshAssignedWinPhoneProfiles() {
        // The list is replaced before the null check, so a device without assigned objects shows
        // an empty list, not the previous one.
        this.assignedWinPhoneProfiles = new ArrayList<>();

        if(device.getAssignedObjects() == null) {
            return;
        }

        for (AssignedObject assignedObject : device.getAssignedObjects()) {
            if (!ManagedObjectType.winphoneProfile.equals(assignedObject.getManagedObjectType())) {
                continue;
            }

            // Create container to transfer the informations from the AssignedObject to the facelet
            AssignedProfileContainer container = new AssignedProfileContainer();

            ManagedObjectRevision active = null;
            // Check if the "active" revision for winphone is set
            if (assignedObject.getActiveAssignedObjects().containsKey("native windows phone client")) {
                active = assignedObject.getActiveAssignedObjects().get("native windows phone client").getActive();
            }
            // Only "assigned" revision is set -> profile not already applied
            if (assignedObject.getAssigned() != null && active == null) {
                container.setName(assignedObject.getAssigned().getName());
                container.setDescription(assignedObject.getAssigned().getDescription());
                container.setVersion(assignedObject.getAssigned().getVersion());

                container.setState(winphoneProfileStateApplying);

                // "active" revision set -> will be removed on the device
            } else if (assignedObject.getAssigned() == null && active != null) {
                container.setName(active.getName());
                container.setDescription(active.getDescription());
                container.setVersion(active.getVersion());

                container.setState(winphoneProfileStateRemove);

                // check if "active" (and) "assigned" revision is set
            } else if (active != null) {
                container.setName(assignedObject.getAssigned().getName());
                container.setDescription(assignedObject.getAssigned().getDescription());
                container.setVersion(assignedObject.getAssigned().getVersion());

                // Same checksum of active and assigned revision -> profile installed
                if (active.getChecksum().equals(assignedObject.getAssigned().getChecksum())) {
                    container.setInstalled(true);
                    container.setState(winphoneProfileStateApplied);
                } else {
                    // Checksums differ -> setting state "UPDATE"
                    container.setState(winphoneProfileStateUpdate);
                }
            } else {
                logger.warn("found a broken assigned object entry for " + device + " with " + assignedObject);
                continue;
            }
            assignedWinPhoneProfiles.add(container);
        }
    }


    /**
     * Rebuilds the SmSec list and the container list for Android profiles. If the device has no
     * assigned objects, it returns before the lists are replaced, so they keep their previous
     * contents, or stay null if never built. Otherwise both lists are recreated on each call, so
     * repeated calls never duplicate rows.
     */
    protected void refreshAssignedAndroidProfiles ()
    {
        if (device.getAssignedObjects() == null)
        {
            return;
        }

        assignedAndroidSmSecProfiles = new ArrayList<AssignedProfileContainer>();
        assignedAndroidDalvavioContainerProfiles = new ArrayList<AssignedProfileContainer>();

        for (AssignedObject assignedObject : device.getAssignedObjects()) {
            // Only androidProfile entries are handled here; iOS entries are handled by
            // refreshAssignedIosProfiles.
            if (!ManagedObjectType.androidProfile.equals(assignedObject.getManagedObjectType()))
            {
                continue;
            }

            // Profil ist nicht mehr zugeordnet
            if (assignedObject.getAssigned() == null)
            {
                // With nothing assigned, each entry the device still reports becomes a row in the
                // "remove" state. Entries with a null value or a null active object are skipped.
                // The active map is dereferenced without a null check, so it must be non-null.
                for (Map.Entry<String, ActiveAssignedObject> entry : assignedObject.getActiveAssignedObjects().entrySet())
                {
                    if (entry.getValue() != null && entry.getValue().getActive() != null)
                    {
                        AssignedProfileContainer c = new AssignedProfileContainer();
                        ActiveAssignedComponentTypeToString tmp = new ActiveAssignedComponentTypeToString();
                        // In this branch the prefix comes from converting the map key, not from a
                        // general_* message. For example, key "smsec config profile" gives
                        // "<converted label>: " followed by the remove text.
                        String tmpState = tmp.getAsString(null, null, entry.getKey()) + ": ";

                        c.setName(entry.getValue().getActive().getName());
                        c.setDescription(entry.getValue().getActive().getDescription());
                        c.setVersion(entry.getValue().getActive().getVersion());
                        c.setState(tmpState + androidProfileStateRemove);

                        // enum ActiveAssignedObjectError ---> String konversieren
                        ActiveAssignedObjectErrorToString converter = new ActiveAssignedObjectErrorToString();

                        // Anything other than NO_ERROR, including a null error, is passed through
                        // the converter. Only NO_ERROR clears the error column.
                        if (!ActiveAssignedObjectError.NO_ERROR.equals(entry.getValue().getError()))
                        {
                            c.setError(converter.getAsString(null, null, entry.getValue().getError()));
                        }
                        else
                        {
                            c.setError(null);
                        }

                        // The key must match the literal used in the assigned branch exactly. Only
                        // "smsec config profile" goes to the SmSec list; every other key, sse, ssw
                        // or anything else, lands in the container list.
                        if ("smsec config profile".equals(entry.getKey())) {
                            assignedAndroidSmSecProfiles.add(c);
                        }
                        else
                        {
                            assignedAndroidDalvavioContainerProfiles.add(c);
                        }
                    }
                }
            }
            else
            {
                // The cast assumes every androidProfile entry holds an AndroidProfile. Any other
                // type throws ClassCastException.
                AndroidProfile androidProfile = (AndroidProfile) assignedObject.getAssigned();

                // The three checks are independent, so one assigned profile can produce up to
                // three rows: SmSec, SSE and SSW. Each row is computed the same way, and only the
                // map key, label and target list differ.
                if (ManagedObjectUtils.containsSmsecConfiguration(androidProfile))
                {
                    // This can be null when the device has not reported this component yet. The
                    // state logic below treats that as "applying".
                    ActiveAssignedObject activeAssignedObject = assignedObject.getActiveAssignedObjects().get("smsec config profile");
                    AssignedProfileContainer c = new AssignedProfileContainer();
                    String tmpState = Utilities.getLocalizedMessage("general_smsec") + ": ";

                    c.setName(assignedObject.getAssigned().getName());
                    c.setDescription(assignedObject.getAssigned().getDescription());
                    c.setVersion(assignedObject.getAssigned().getVersion());

                    // SM Sec ist noch nicht gemanaged
                    if (!DeviceUtils.isSmsecAppEnrolled(device))
                    {
                        c.setState(tmpState + profileStateAppNotManaged);
                    }
                    // SM Sec ist gemanaged
                    else
                    {
                        // Profil wird noch aufs Geraet angewendet - wir ermitteln aber auch bereits HIER die Checksumme,
                        // um auf eine Inkonsistenz zwischen Geraete und Server-Daten zu pruefen (das Geraet belegt z.B.
                        // das aktuelle Dalvavio-Profil nicht)
                        if (activeAssignedObject == null || activeAssignedObject.getActive() == null)
                        {
                            c.setState(tmpState + androidProfileStateApplying);
                        }
                        else
                        {
                            // The server checksum is dereferenced, so an assigned profile must
                            // carry a non-null checksum. A null or different device checksum shows
                            // "update", and only an exact match shows "applied".
                            if (!androidProfile.getChecksum().equals(
                                    (activeAssignedObject.getActive().getChecksum())))
                            {
                                c.setState(tmpState + androidProfileStateUpdate);
                            }
                            else
                            {
                                c.setState(tmpState + androidProfileStateApplied);
                            }
                        }
                    }

                    // enum ActiveAssignedObjectError ---> String konversieren
                    ActiveAssignedObjectErrorToString converter = new ActiveAssignedObjectErrorToString();

                    // An error is shown only when the device reported this component and its error
                    // is not NO_ERROR. A reported null error still goes through the converter.
                    if (activeAssignedObject != null && !ActiveAssignedObjectError.NO_ERROR.equals(activeAssignedObject.getError()))
                    {
                        c.setError(converter.getAsString(null, null, activeAssignedObject.getError()));
                    }
                    else
                    {
                        c.setError(null);
                    }

                    this.assignedAndroidSmSecProfiles.add(c);
                }

                // SSE and SSW rows share the container list, so that table can mix both components
                // and removal rows.
                if (ManagedObjectUtils.containsDalvavioContainerSseConfig(androidProfile))
                {
                    ActiveAssignedObject activeAssignedObject = assignedObject.getActiveAssignedObjects().get("sse config profile");
                    AssignedProfileContainer c = new AssignedProfileContainer();
                    String tmpState = Utilities.getLocalizedMessage("general_sse") + ": ";

                    c.setName(assignedObject.getAssigned().getName());
                    c.setDescription(assignedObject.getAssigned().getDescription());
                    c.setVersion(assignedObject.getAssigned().getVersion());

                    // SSE ist noch nicht gemanaged
                    if (!DeviceUtils.isSseAppEnrolled(device))
                    {
                        c.setState(tmpState + profileStateAppNotManaged);
                    }
                    // SSE ist gemanaged
                    else
                    {
                        // Profil wird noch aufs Geraet angewendet - wir ermitteln aber auch bereits HIER die Checksumme,
                        // um auf eine Inkonsistenz zwischen Geraete und Server-Daten zu pruefen (das Geraet belegt z.B.
                        // das aktuelle Dalvavio-Profil nicht)
                        if (activeAssignedObject == null || activeAssignedObject.getActive() == null)
                        {
                            c.setState(tmpState + androidProfileStateApplying);
                        }
                        else
                        {
                            if (!androidProfile.getChecksum().equals(
                                    (activeAssignedObject.getActive().getChecksum())))
                            {
                                c.setState(tmpState + androidProfileStateUpdate);
                            }
                            else
                            {
                                c.setState(tmpState + androidProfileStateApplied);
                            }
                        }
                    }

                    // enum ActiveAssignedObjectError ---> String konversieren
                    ActiveAssignedObjectErrorToString converter = new ActiveAssignedObjectErrorToString();

                    if (activeAssignedObject != null && !ActiveAssignedObjectError.NO_ERROR.equals(activeAssignedObject.getError()))
                    {
                        c.setError(converter.getAsString(null, null, activeAssignedObject.getError()));
                    }
                    else
                    {
                        c.setError(null);
                    }

                    this.assignedAndroidDalvavioContainerProfiles.add(c);
                }

                if (ManagedObjectUtils.containsDalvavioContainerSswConfig(androidProfile))
                {
                    ActiveAssignedObject activeAssignedObject = assignedObject.getActiveAssignedObjects().get("ssw config profile");
                    AssignedProfileContainer c = new AssignedProfileContainer();
                    String tmpState = Utilities.getLocalizedMessage("general_sme") + ": ";

                    c.setName(assignedObject.getAssigned().getName());
                    c.setDescription(assignedObject.getAssigned().getDescription());
                    c.setVersion(assignedObject.getAssigned().getVersion());

                    // SSW ist noch nicht gemanaged
                    if (!DeviceUtils.isSswAppEnrolled(device))
                    {
                        c.setState(tmpState + profileStateAppNotManaged);
                    }
                    // SSW ist gemanaged
                    else
                    {
                        // Profil wird noch aufs Geraet angewendet - wir ermitteln aber auch bereits HIER die Checksumme,
                        // um auf eine Inkonsistenz zwischen Geraete und Server-Daten zu pruefen (das Geraet belegt z.B.
                        // das aktuelle Dalvavio-Profil nicht)
                        if (activeAssignedObject == null || activeAssignedObject.getActive() == null)
                        {
                            c.setState(tmpState + androidProfileStateApplying);
                        }
                        else
                        {
                            if (!androidProfile.getChecksum().equals(
                                    (activeAssignedObject.getActive().getChecksum())))
                            {
                                c.setState(tmpState + androidProfileStateUpdate);
                            }
                            else
                            {
                                c.setState(tmpState + androidProfileStateApplied);
                            }
                        }
                    }

                    // enum ActiveAssignedObjectError ---> String konversieren
                    ActiveAssignedObjectErrorToString converter = new ActiveAssignedObjectErrorToString();

                    if (activeAssignedObject != null && !ActiveAssignedObjectError.NO_ERROR.equals(activeAssignedObject.getError()))
                    {
                        c.setError(converter.getAsString(null, null, activeAssignedObject.getError()));
                    }
                    else
                    {
                        c.setError(null);
                    }

                    this.assignedAndroidDalvavioContainerProfiles.add(c);
                }
            }
        }
    }


    /**
     * iOS counterpart of refreshAssignedAndroidProfiles with the same null handling, but it has no
     * SmSec case. Every row, including removal rows for any key, goes into the single iOS
     * container list.
     */
    protected void refreshAssignedIosProfiles ()
    {
        if (device.getAssignedObjects() == null)
        {
            return;
        }

        assignedIosDalvavioContainerProfiles = new ArrayList<AssignedProfileContainer>();

        for (AssignedObject assignedObject : device.getAssignedObjects()) {

            if (!ManagedObjectType.iosProfile.equals(assignedObject.getManagedObjectType()))
            {
                continue;
            }

            // Profil ist nicht mehr zugeordnet
            if (assignedObject.getAssigned() == null)
            {
                // The active map must be non-null here as well. Entries without an active object
                // are skipped.
                for (Map.Entry<String, ActiveAssignedObject> entry : assignedObject.getActiveAssignedObjects().entrySet())
                {
                    if (entry.getValue() != null && entry.getValue().getActive() != null)
                    {
                        AssignedProfileContainer c = new AssignedProfileContainer();
                        ActiveAssignedComponentTypeToString tmp = new ActiveAssignedComponentTypeToString();
                        String tmpState = tmp.getAsString(null, null, entry.getKey()) + ": ";

                        c.setName(entry.getValue().getActive().getName());
                        c.setDescription(entry.getValue().getActive().getDescription());
                        c.setVersion(entry.getValue().getActive().getVersion());
                        c.setState(tmpState + iosProfileStateRemove);

                        // enum ActiveAssignedObjectError ---> String konversieren
                        ActiveAssignedObjectErrorToString converter = new ActiveAssignedObjectErrorToString();

                        if (!ActiveAssignedObjectError.NO_ERROR.equals(entry.getValue().getError()))
                        {
                            c.setError(converter.getAsString(null, null, entry.getValue().getError()));
                        }
                        else
                        {
                            c.setError(null);
                        }

                        this.assignedIosDalvavioContainerProfiles.add(c);
                    }
                }
            }
            else
            {
                // Assumes every iosProfile entry holds an IosProfile, otherwise
                // ClassCastException.
                IosProfile iosProfile = (IosProfile) assignedObject.getAssigned();

                if (ManagedObjectUtils.containsDalvavioContainerSseConfig(iosProfile))
                {
                    ActiveAssignedObject activeAssignedObject = assignedObject.getActiveAssignedObjects().get("sse config profile");
                    AssignedProfileContainer c = new AssignedProfileContainer();
                    String tmpState = Utilities.getLocalizedMessage("general_sse") + ": ";

                    c.setName(assignedObject.getAssigned().getName());
                    c.setDescription(assignedObject.getAssigned().getDescription());
                    c.setVersion(assignedObject.getAssigned().getVersion());

                    // SSE ist noch nicht gemanaged
                    if (!DeviceUtils.isSseAppEnrolled(device))
                    {
                        c.setState(tmpState + profileStateAppNotManaged);
                    }
                    // SSE ist gemanaged
                    else
                    {
                        // Profil wird noch aufs Geraet angewendet - wir ermitteln aber auch bereits HIER die Checksumme,
                        // um auf eine Inkonsistenz zwischen Geraete und Server-Daten zu pruefen (das Geraet belegt z.B.
                        // das aktuelle Dalvavio-Profil nicht)
                        if (activeAssignedObject == null || activeAssignedObject.getActive() == null)
                        {
                            c.setState(tmpState + iosProfileStateApplying);
                        }
                        else
                        {
                            // The iOS checksum must be non-null. A mismatch shows "update", a
                            // match shows "applied".
                            if (!iosProfile.getChecksum().equals(
                                    (activeAssignedObject.getActive().getChecksum())))
                            {
                                c.setState(tmpState + iosProfileStateUpdate);
                            }
                            else
                            {
                                c.setState(tmpState + iosProfileStateApplied);
                            }
                        }
                    }

                    // enum ActiveAssignedObjectError ---> String konversieren
                    ActiveAssignedObjectErrorToString converter = new ActiveAssignedObjectErrorToString();

                    if (activeAssignedObject != null && !ActiveAssignedObjectError.NO_ERROR.equals(activeAssignedObject.getError()))
                    {
                        c.setError(converter.getAsString(null, null, activeAssignedObject.getError()));
                    }
                    else
                    {
                        c.setError(null);
                    }

                    this.assignedIosDalvavioContainerProfiles.add(c);
                }

                if (ManagedObjectUtils.containsDalvavioContainerSswConfig(iosProfile))
                {
                    ActiveAssignedObject activeAssignedObject = assignedObject.getActiveAssignedObjects().get("ssw config profile");
                    AssignedProfileContainer c = new AssignedProfileContainer();
                    String tmpState = Utilities.getLocalizedMessage("general_sme") + ": ";

                    c.setName(assignedObject.getAssigned().getName());
                    c.setDescription(assignedObject.getAssigned().getDescription());
                    c.setVersion(assignedObject.getAssigned().getVersion());

                    // SSW ist noch nicht gemanaged
                    if (!DeviceUtils.isSswAppEnrolled(device))
                    {
                        c.setState(tmpState + profileStateAppNotManaged);
                    }
                    // SSW ist gemanaged
                    else
                    {
                        // Profil wird noch aufs Geraet angewendet - wir ermitteln aber auch bereits HIER die Checksumme,
                        // um auf eine Inkonsistenz zwischen Geraete und Server-Daten zu pruefen (das Geraet belegt z.B.
                        // das aktuelle Dalvavio-Profil nicht)
                        if (activeAssignedObject == null || activeAssignedObject.getActive() == null)
                        {
                            c.setState(tmpState + iosProfileStateApplying);
                        }
                        else
                        {
                            if (!iosProfile.getChecksum().equals(
                                    (activeAssignedObject.getActive().getChecksum())))
                            {
                                c.setState(tmpState + iosProfileStateUpdate);
                            }
                            else
                            {
                                c.setState(tmpState + iosProfileStateApplied);
                            }
                        }
                    }

                    // enum ActiveAssignedObjectError ---> String konversieren
                    ActiveAssignedObjectErrorToString converter = new ActiveAssignedObjectErrorToString();

                    if (activeAssignedObject != null && !ActiveAssignedObjectError.NO_ERROR.equals(activeAssignedObject.getError()))
                    {
                        c.setError(converter.getAsString(null, null, activeAssignedObject.getError()));
                    }
                    else
                    {
                        c.setError(null);
                    }

                    this.assignedIosDalvavioContainerProfiles.add(c);
                }
            }
        }
    }


    /**
     * Prepares edit state. For an existing device, the device field must already hold an object
     * with its id set, because the full device is reloaded by that id. Any load failure shows a
     * message, navigates back to the device list and returns, leaving the owner and group select
     * items unset.
     */
    private void initEditMode(boolean newDevice) {

        logger.debug("initEditMode()");

        if (!newDevice)
        {
            try {
                // Replaces the field with a fresh copy from the service, so later steps see
                // persisted data. The catch blocks read the id from the old object, which is still
                // in place when get throws.
                device = deviceService.get(device.getDeviceId());
            } catch (ObjectNotFoundException e) {
                logger.error("could not find device with id " + device.getDeviceId(), e);
                Utilities.addGlobalMessageToContext("could_not_find",
                        "could_not_find", FacesMessage.SEVERITY_ERROR);
                Utilities.navigateToPage("/content/devices/listDevices.xhtml");
                return;
            } catch (PersistenceOperationException | NonUniqueException e2) {
                logger.error("could not find device with id " + device.getDeviceId() + " - database error", e2);
                Utilities.addGlobalMessageToContext("error_occurred",
                        "error_occurred", FacesMessage.SEVERITY_ERROR);
                Utilities.navigateToPage("/content/devices/listDevices.xhtml");
                return;
            } catch (ConcurrentModificationException e2) {
                logger.error("could not find device with id " + device.getDeviceId() + " - concurrency issue", e2);
                Utilities.addGlobalMessageToContext("error_occurred",
                        "error_occurred", FacesMessage.SEVERITY_ERROR);
                Utilities.navigateToPage("/content/devices/listDevices.xhtml");
                return;
            }
        }

        // A device without a group leaves tmpDeviceGroupId at its previous value; it is not
        // cleared.
        if (device.getDeviceGroup() != null) {
            tmpDeviceGroupId = device.getDeviceGroup().getDeviceGroupId();
        }

        // The capacity of 2 matches the two fixed owner choices added below.
        this.deviceOwnerItems = new ArrayList<SelectItem>(2);

        this.deviceOwnerItems.add(new SelectItem(DeviceOwner.corporate, Utilities.getLocalizedMessage("inv_devices_deviceOwner_corporate")));
        this.deviceOwnerItems.add(new SelectItem(DeviceOwner.employee, Utilities.getLocalizedMessage("inv_devices_deviceOwner_employee")));

        final List<DeviceGroup> deviceGroups;

        try {

            // If loading fails, deviceGroupItems keeps its previous value and the method ends
            // after the owner items are already built.
            deviceGroups = deviceGroupService.listDeviceGroups();
        } catch (PersistenceOperationException e) {

            Utilities.addGlobalMessageToContext("devicegroup_could_not_load_list", "devicegroup_could_not_load_list",
                    FacesMessage.SEVERITY_ERROR);

            logger.error("database error", e);
            return;
        } catch (ConcurrentModificationException e1) {

            Utilities.addGlobalMessageToContext("devicegroup_could_not_load_list", "devicegroup_could_not_load_list",
                    FacesMessage.SEVERITY_ERROR);

            logger.error("concurrency error", e1);
            return;
        }

        // A null list also leaves deviceGroupItems unchanged. An empty list gives an empty
        // selection.
        if (deviceGroups != null) {

            this.deviceGroupItems = new ArrayList<SelectItem>(deviceGroups.size());

            for (DeviceGroup dg : deviceGroups) {
                // The item value is the group id (Long), matching tmpDeviceGroupId, and the label
                // is the group name.
                deviceGroupItems.add(new SelectItem(dg.getDeviceGroupId(), dg.getName()));
            }
        }


    }


    /**
     * Maps a Knox container state to a localized text. Null or empty input gives "". Otherwise the
     * key is built from the lowercased state, e.g. "ACTIVE" becomes
     * "inv_devices_knox_container_state_active". toLowerCase() uses the JVM default locale.
     */
    private String getKnoxContainerState(String knoxState) {
        String parsedKnoxContainerState = "";

        if (null != knoxState && !knoxState.isEmpty()) {

            String msgKey = "inv_devices_knox_container_state_" + knoxState.toLowerCase();
            parsedKnoxContainerState = Utilities.getLocalizedMessage(msgKey);
        }

        return parsedKnoxContainerState;
    }


    /**
     * Same scheme for the license state, e.g. "ACTIVE" becomes
     * "inv_devices_knox_license_state_active". Null or empty input gives "".
     */
    private String getKnoxLicenseState(String knoxState) {
        String parsedKnoxLicenseState = "";

        if (null != knoxState && !knoxState.isEmpty()) {

            String msgKey = "inv_devices_knox_license_state_" + knoxState.toLowerCase();
            parsedKnoxLicenseState = Utilities.getLocalizedMessage(msgKey);
        }

        return parsedKnoxLicenseState;
    }


    /**
     * The four refresh methods differ only in the status string passed to the service:
     * "installed", "container", "containerNonRemovable" and "system". Any exception is caught,
     * reported and logged, and the target list keeps its previous value.
     */
    public void refreshInstalledWinPhoneAndAndroidApps() {

        logger.debug("refreshInstalledWinPhoneAndAndroidApps()");

        try {
            this.installedAppsByUser = deviceService.listInstalledAppsByDeviceAndStatus(device.getDeviceId(),
                    "installed");
        } catch (Exception ofe) {
            Utilities.addGlobalMessageToContext("error_occurred",
                    "error_occurred", FacesMessage.SEVERITY_ERROR);

            // The device is concatenated into the log message, so its toString() output is what
            // appears in the log.
            logger.error("could not get list of installed apps for device " + device, ofe);
        }
    }


    public void refreshInstalledContainerAndroidApps() {

        logger.debug("refreshInstalledContainerAndroidApps()");

        try {
            this.installedContainerApps = deviceService.listInstalledAppsByDeviceAndStatus(device.getDeviceId(),
                    "container");
        } catch (Exception ofe) {
            Utilities.addGlobalMessageToContext("error_occurred",
                    "error_occurred", FacesMessage.SEVERITY_ERROR);

            logger.error("could not get list of container apps for device " + device, ofe);
        }
    }


    public void refreshInstalledContainerSystemAndroidApps() {

        logger.debug("refreshInstalledContainerSystemAndroidApps()");

        try {
            this.installedContainerSystemApps = deviceService.listInstalledAppsByDeviceAndStatus(device.getDeviceId(),
                    "containerNonRemovable");
        } catch (Exception ofe) {
            Utilities.addGlobalMessageToContext("error_occurred",
                    "error_occurred", FacesMessage.SEVERITY_ERROR);

            logger.error("could not get list of container system apps for device " + device, ofe);
        }
    }


    public void refreshInstalledSystemApps() {

        logger.debug("refreshInstalledSystemApps()");

        try {
            this.installedSystemApps = deviceService.listInstalledAppsByDeviceAndStatus(device.getDeviceId(),
                    "system");
        } catch (Exception ofe) {
            Utilities.addGlobalMessageToContext("error_occurred",
                    "error_occurred", FacesMessage.SEVERITY_ERROR);

            logger.error("could not get list of system apps for device " + device, ofe);
        }
    }

   
   
   /**
    * Check if it is allowed to switch to edit mode 
    * @return
    */
   public boolean checkSwitchToEditMode(boolean methodCallByUi) {
      // Check permissions. The user then has to have the power to change the device data
      boolean status = !editMode && SecurityUtilities.hasUserSufficientRights("DEVICE_UPDATE");
      // Every check method follows the same pattern. Called from a page with methodCallByUi true,
      // it only reports whether a control may be shown. Called from an action with false, a failed
      // check also rejects the request.
      if (!status && !methodCallByUi) {
         //  The permissions are insufficient to switch to edit mode. The only way this
         // method has been called here is by spoofing. So this call gets rejected
         SecurityUtilities.rejectRequest();
      }
      return status;
   }

   

   /**
    * Switches the view to edit mode
    * 
    * @return
    */
   public String onSwitchToEditMode(){
      // This method does not set editMode itself. It redirects to the show page with edit=true,
      // and faces-redirect=true makes JSF send a client redirect instead of a forward.
      logger.debug("onSwitchToEditMode()");
       
      // Do all the permission checks
      if (!checkSwitchToEditMode(false)){
         return "";
      }
      
      RequestUrlBuilder rub = new RequestUrlBuilder("/content/devices/showDevice.xhtml");
      rub.addParameter("id", String.valueOf(device.getDeviceId()));
      rub.addParameter("edit", "true");
      rub.addParameter("faces-redirect", "true");
      return rub.buildUrl();
      
   }

   
   /**
    * Cancels editing a device and leaves the edit page
    * 
    * @return
    */
   public String onCancel(){
      logger.debug("onCancel()");
      
      // The device is cleared before leaving, so nothing from the aborted edit stays on this bean.
      device = null;
      return "/content/devices/listDevices.xhtml?faces-redirect=true";
   }

   
   
   /**
    * Checks whether an attribute may be set or not. The permission depends on the fact
    * if a new device is created or an existing one should be updated. The permission name
    * that has to be given to the user must also be given.
    * 
    * @param methodCallByUi
    * @param right
    * @return
    */
   public boolean checkAttributeSetting(boolean methodCallByUi, String right) {
      boolean status = false;
      // For a new device in edit mode, every attribute may be set without the attribute's own
      // right. For an existing device, the named right is required. Outside edit mode, nothing may
      // be set.
      if (editMode && newDevice) {
         status = true;
      } else if (editMode && !newDevice) {
         if (SecurityUtilities.hasUserSufficientRights(right)) {
            status = true;
         }
      }
      if (!status && !methodCallByUi) {
         // The permissions are insufficient, the only way this method has been called 
         // is by spoofing. So this call gets rejected
         SecurityUtilities.rejectRequest();
      }
      return status;
   }

   
   
   /**
    * Checks whether the name of the device may be set or not
    * 
    * @param methodCallByUi
    * @return
    */
   public boolean checkSetName(boolean methodCallByUi) {
      return checkAttributeSetting(methodCallByUi, "DEVICE_UPDATE_NAME");
   }

   
   /**
    * Checks whether the description of the device may be set or not
    * 
    * @param methodCallByUi
    * @return
    */
   public boolean checkSetDescription(boolean methodCallByUi) {
      return checkAttributeSetting(methodCallByUi, "DEVICE_UPDATE_DESCRIPTION");
   }

   
   /**
    * Checks whether the phone number of the device may be set or not
    * 
    * @param methodCallByUi
    * @return
    */
   public boolean checkSetPhonebumber(boolean methodCallByUi) {
      return checkAttributeSetting(methodCallByUi, "DEVICE_UPDATE_PHONE_NUMBER");
   }

   
   /**
    * Checks whether the email address of the device may be set or not
    * 
    * @param methodCallByUi
    * @return
    */
   public boolean checkSetEmail(boolean methodCallByUi) {
      return checkAttributeSetting(methodCallByUi, "DEVICE_UPDATE_EMAIL_ADDRESS");
   }

   
   /**
    * Checks whether the device group of the device may be set or not
    * 
    * @param methodCallByUi
    * @return
    */
   public boolean checkSetDeviceGroup(boolean methodCallByUi) {
      return checkAttributeSetting(methodCallByUi, "DEVICE_UPDATE_DEVICEGROUP");
   }

   
   /**
    * Checks whether the owner of the device may be set or not
    * 
    * @param methodCallByUi
    * @return
    */
   public boolean checkSetOwner(boolean methodCallByUi) {
      return checkAttributeSetting(methodCallByUi, "DEVICE_UPDATE_OWNER");
   }

   

   /**
    * Check if we are allowed to save the old or the new device.
    * 
    * @param methodCallByUi
    * @return
    */
   public boolean checkSave(boolean methodCallByUi) {
      boolean status = false;
      // Outside edit mode this stays false, so saving is only possible from the edit view.
      if (editMode && !newDevice) {
         if (!SecurityUtilities.hasUserSufficientRights("DEVICE_UPDATE")) {
            status = false;
         } else {
            status = true;
         }
      } else if (editMode && newDevice) {
         if (!SecurityUtilities.hasUserSufficientRights("DEVICE_CREATE")) {
            status = false;
         } else {
            status = true;
         }
      }
      if (!status && !methodCallByUi) {
         // The permissions are insufficient, the only way this method has been called 
         // is by spoofing. So this call gets rejected
         SecurityUtilities.rejectRequest();
      }
      return status;
   }

   
   /**
    * Saves the edited device
    * 
    * @return
    */
   public String onSave(){
      logger.debug("onSave()");

      // Do all the permission checks, although it should not be possible to hit this
      // method when not allowed. If it is, it is only by a sophisticated attack or
      // if the implementation is incorrect
      if (!checkSave(false)) {
         return "";
      }

      // Reset the fields where we are not allowed to access to, this is only
      // possible by spoofing
      if (!checkSetName(true)) {
         // Each field the user may not change is copied back from deviceOriginal. This must happen
         // before deviceService.save; otherwise posted values for those fields would be persisted.
         device.setName(deviceOriginal.getName());
      }
      if (!checkSetDescription(true)) {
         device.setDescription(deviceOriginal.getDescription());
      }
      if (!checkSetPhonebumber(true)) {
         device.setPhonenumber(deviceOriginal.getPhonenumber());
      }
      if (!checkSetEmail(true)) {
         device.setEmail(deviceOriginal.getEmail());
      }
      if (!checkSetDeviceGroup(true)) {
         device.setDeviceGroup(deviceOriginal.getDeviceGroup());
      }
      if (!checkSetOwner(true)) {
         device.setDeviceOwner(deviceOriginal.getDeviceOwner());
      }
      
      RequestUrlBuilder rub = new RequestUrlBuilder("/content/devices/showDevice.xhtml"); 
   
      try {
         if (checkSetDeviceGroup(true)) {
            device.setDeviceGroup(deviceGroupService.get(tmpDeviceGroupId));
         }
         
         List<String> entriesToRemove = new ArrayList<String>();
         // find all custom properties which have been removed by the user
         for( Map.Entry<String, DeviceProperty> propertyEntry : device.getDeviceProperties().entrySet() ) {
            // Only properties of type custom are deletion candidates; other property types are
            // kept even if they are absent from the cache. An empty cache removes every custom
            // property of the device. The cache must not be null.
            if( DevicePropertyType.custom.equals( propertyEntry.getValue().getType() ) ) {
               if( !customDevicePropertyCache.containsKey( propertyEntry.getKey() ) ) {
                  // mark property for deletion
                  // we must not delete the property directly because otherwise we get
                  // concurrent modification exceptions
                  entriesToRemove.add( propertyEntry.getKey() );
               }
            }
         }
         
         // create or update all custom properties
         for( Map.Entry<String, String> propertyEntry : customDevicePropertyCache.entrySet() ) {
            // The keys in entriesToRemove are never keys of the cache, so this loop cannot
            // recreate a property that the delayed delete then removes. The order of the two loops
            // therefore does not matter.
            device.setProperty(propertyEntry.getKey(), propertyEntry.getValue(), DevicePropertyType.custom);
         }
         
         // do the delayed delete of properties
         for( String keyToRemove : entriesToRemove ) {
            device.removeProperty(keyToRemove);
         }
         
         deviceService.save(device);
         
         Utilities.addGlobalMessageToContext("general_modifications_saved",
                  "general_modifications_saved", FacesMessage.SEVERITY_INFO);
                  
      } catch (ConcurrentModificationException cme) {
         
         // This is the service's ConcurrentModificationException, not the java.util one. Unlike
         // the other failures, it does not return. It falls through to the redirect below with
         // edit=true, so the page reloads in edit mode.
         logger.warn("could not save device \"" + device + "\"", cme);
         
         Utilities.addGlobalMessageToContext("could_not_save",
                  "could_not_save", FacesMessage.SEVERITY_ERROR);
                  
         rub.addParameter("edit", "true");
         
      }
      catch ( NonUniqueException nue) {
         
         // The error message takes the device's "serial number" property value as its single
         // argument.
         String[] tmp = { device.getPropertyValue( "serial number" ) };
         
         Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", tmp,
                  FacesMessage.SEVERITY_ERROR);
                  
         logger.info("could not save device", nue);
         
         // Returning "" gives no redirect, so the current view and the user's unsaved input are
         // kept.
         return "";
      } catch ( PersistenceOperationException poe ) {
         Utilities.addGlobalMessageToContext("error_occurred", "error_occurred",
                  FacesMessage.SEVERITY_ERROR);
                  
         logger.error("could not save " + device, poe);
         
         return "";
      } catch ( ObjectNotFoundException onfe ) {
         Utilities.addGlobalMessageToContext("error_occurred", "error_occurred",
                  FacesMessage.SEVERITY_ERROR);
                  
         logger.error("could not save " + device, onfe);
         
         return "";
      } catch ( OperationFailedException ofe) {
         Utilities.addGlobalMessageToContext("error_occurred", "error_occurred",
                  FacesMessage.SEVERITY_ERROR);
                  
         logger.error("could not save " + device, ofe);
         
         return "";
      } catch( NoMoreDevicesAllowedException e) {
         Utilities.addGlobalMessageToContext("errordescr_server_license_maximum_reached",
                  "errordescr_server_license_maximum_reached", FacesMessage.SEVERITY_ERROR);
         
         logger.error("could not save " + device, e);

         return "";
      }
      
      // This point is reached both on success and after a concurrent modification.
      rub.addParameter("id", String.valueOf(device.getDeviceId()));
      rub.addParameter("faces-redirect", "true");
      return rub.buildUrl();
   }

   
   /**
    * Checks if the user has the permission to duplicate a device
    * 
    * @param methodCallByUi
    * @return
    */
   public boolean checkDuplicateDevice(boolean methodCallByUi) {
      // Duplicating is refused while editing, so a device with unsaved changes is never copied.
      boolean status = SecurityUtilities.hasUserSufficientRights("DEVICE_DUPLICATE")
      && !editMode;
      if (!status && !methodCallByUi) {
         // The user has not the permission to duplicate the device. 
         // So reject the request
         SecurityUtilities.rejectRequest();
      }
      return status;
   }

   
   /**
    * Duplicates the editing device and returns to the device list.
    * 
    * @return
    */
   public String onDuplicateDevice()
   {
      logger.debug("onDuplicateDevice()");
      
      // Do all the permission checks. Do they even show the button, this method
      // should only be called if the permissions are sufficient. 
      if (!checkDuplicateDevice(false)) {
         return "";
      }
      
      try
      {
         Device copied = deviceService.duplicate(device);
         // The success message names the copy, not the source device.
         Utilities.addGlobalMessageToContext("device_duplicated", "device_duplicated", new String[] { copied.getName() },
                  FacesMessage.SEVERITY_INFO);
                  
         return "/content/devices/listDevices.xhtml?faces-redirect=true";
      }
      catch (NonUniqueException nue)
      {
         String[] tmp = { device.getPropertyValue( "serial number" ) };
         
         Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", tmp,
                  FacesMessage.SEVERITY_ERROR);
                  
         logger.info("could not save device", nue);
         
         // Every failure returns to the show page of the source device, while success goes to the
         // device list.
         RequestUrlBuilder rub = new RequestUrlBuilder("/content/devices/showDevice.xhtml");
         rub.addParameter("id", String.valueOf(device.getDeviceId()));
         rub.addParameter("faces-redirect", "true");
         
         return rub.buildUrl();
      } catch (NoMoreDevicesAllowedException e) {
         Utilities.addGlobalMessageToContext("errordescr_server_license_maximum_reached",
                  "errordescr_server_license_maximum_reached", FacesMessage.SEVERITY_ERROR);

         logger.error("could not save " + device, e);

         RequestUrlBuilder rub = new RequestUrlBuilder("/content/devices/showDevice.xhtml");
         rub.addParameter("id", String.valueOf(device.getDeviceId()));
         rub.addParameter("faces-redirect", "true");

         return rub.buildUrl();

      } catch (Exception e)
      {
         Utilities.addGlobalMessageToContext("error_occurred", "error_occurred",
                  FacesMessage.SEVERITY_ERROR);
         logger.error("could not save device", e);
         
         RequestUrlBuilder rub = new RequestUrlBuilder("/content/devices/showDevice.xhtml");
         rub.addParameter("id", String.valueOf(device.getDeviceId()));
         rub.addParameter("faces-redirect", "true");
         
         return rub.buildUrl();
      }
   }

   
   /**
    * Checks if the user has the permission to delete the device
    * 
    * @param methodCallByUi
    * @return
    */
   public boolean checkDeleteDevice(boolean methodCallByUi) {
      boolean status = SecurityUtilities.hasUserSufficientRights("DEVICE_DELETE")
      && device.getDeviceId() != null;
      if (!status && !methodCallByUi) {
         // The user has not the permission to delete the device. 
         // So reject the request
         SecurityUtilities.rejectRequest();
      }
      return status;
   }

   
   /**
    * Confirms deleting the device
    * 
    * @return
    */
   public String onConfirmDeleteDevice(){
      logger.debug("onConfirmDeleteDevice()");
      
      // The dialog flag is cleared before the permission check, so the dialog closes even when the
      // request is rejected.
      showDeleteDialog = false;
      
      // Do all the permission checks
      if (!checkDeleteDevice(false)) {
         return "";
      }
      
      try {
         deviceService.delete(device);
      }
      catch (ConcurrentModificationException cme) {
         Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
         logger.error("the device is already deleted by another transaction", cme);
      }
      catch (PersistenceOperationException poe) {
         Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
         logger.error("database error", poe);
      } catch (OperationFailedException e) {
         Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
         logger.error(e);
      } catch (ObjectNotFoundException e) {
         Utilities.addGlobalMessageToContext("could_not_delete", "could_not_delete", FacesMessage.SEVERITY_ERROR);
         logger.error("Object could not be deleted. Most likely it has been modified or deleted in the meantime.", e);
      }
      
      // The user is sent to the device list whether or not the deletion succeeded. Any error is
      // reported only through the message added above.
      return "/content/devices/listDevices.xhtml?faces-redirect=true";
   }

   
   /**
    * Shows the delete dialog
    * 
    * @return
    */
   public String onDeleteDevice()
   {
      logger.debug("onDeleteDevice()");
      
      // Do all the permission checks. Do they even show the button, this method
      // should only be called if the permissions are sufficient. 
      if (!checkDeleteDevice(false)) {
         return "";
      }
      
      // This only opens the dialog. The deletion happens in onConfirmDeleteDevice, which checks
      // the permission again.
      showDeleteDialog = true;
      return "";
   }


   /**
    * Checks if the user has the permission to decommission the device
    * 
    * @param methodCallByUi
    * @return
    */
   public boolean checkDecommissionDevice(boolean methodCallByUi) {
      boolean status = SecurityUtilities.hasUserSufficientRights("DEVICE_DECOMMISSION")
      && isDeviceManaged();
      if (!status && !methodCallByUi) {
         // The user has not the permission to decommission the device. 
         // So reject the request
         SecurityUtilities.rejectRequest();
      }
      return status;
   }


   
   /**
    * Shows the decommission dialog
    */
   public String onDecommissionDevice(){
      logger.debug("onDecommissionDevice()");
      
      // Do all the permission checks. Do they even show the button, this method
      // should only be called if the permissions are sufficient. 
      if (!checkDecommissionDevice(false)) {
         return "";
      } 
      
      showDecommissionDialog = true;
      
      return "";
   }

   
   /**
    * Confirms decommissioning the device and creates the decommission task
    * 
    * @return
    */
   public String onConfirmDecommissionDevice(){
      logger.debug("onConfirmDecommissionDevice()");
      
      // Do all the permission checks
      if (!checkDecommissionDevice(false)) {
         return "";
      }
      
      // Unlike onConfirmDeleteDevice, the dialog flag is cleared only after the check passes.
      showDecommissionDialog = false;
      
      try {
         // This creates a decommission task instead of decommissioning directly, so the redirect
         // below opens the task tab.
         deviceService.decommissionDeviceNow(device.getDeviceId());
         Utilities.addGlobalMessageToContext("general_task_created", "general_task_created",
                  FacesMessage.SEVERITY_INFO);
      } catch (PersistenceOperationException e) {
         Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
         logger.error("could not create decomission transisition for " + device, e);
         return "";
      }
      
      RequestUrlBuilder rub = new RequestUrlBuilder("/content/devices/showDevice.xhtml");
      rub.addParameter("id", String.valueOf(device.getDeviceId()));
      rub.addParameter("faces-redirect", "true");
      rub.addParameter("tab", "task");
      return rub.buildUrl();
   }

   
   /**
    * Checks if the user has the permission to decommission SMSec on the device
    * 
    * @param methodCallByUi
    * @return
    */
   public boolean checkDecommissionSMSec(boolean methodCallByUi) {
      
      // If we either have a config profile for SMSec or the app is enrolled, 
      // we allow to decommission it
      boolean enrolledOrPolicyAssigned = false;
      // An enrolled SMSec app is enough; the assigned objects are scanned only when no app is
      // enrolled.
      if (DeviceUtils.isSmsecAppEnrolled(device)) {
         enrolledOrPolicyAssigned = true;
      } else {
         for (AssignedObject ao : device.getAssignedObjects() ) {
            // An entry without an assigned object is matched by the "smsec config profile" key in
            // its active objects. An entry with an assigned object is matched by inspecting that
            // object. The first match ends the scan.
            if (ao.getAssigned() == null 
                     && ao.getActiveAssignedObjects() != null 
                     && ao.getActiveAssignedObjects().get("smsec config profile") != null) {
               enrolledOrPolicyAssigned = true;
               break;
            } else if (ao.getAssigned() != null 
                     && ManagedObjectUtils.containsSmsecConfiguration(ao.getAssigned())) {
               enrolledOrPolicyAssigned = true;
               break;
            }
         }
      }
      
      boolean status = SecurityUtilities.hasUserSufficientRights("DEVICE_DECOMMISSION_SMSEC")
      && enrolledOrPolicyAssigned;
      
      if (!status && !methodCallByUi) {
         // The user has not the permission to decommission SMSec. 
         // So reject the request
         SecurityUtilities.rejectRequest();
      }
      return status;
   }

   
   /**
    * Shows the SMSec decommission dialog
    */
   public String onDecommissionSMSec(){
      logger.debug("onDecommissionSMSec()");
      
      // Do all the permission checks. Do they even show the button, this method
      // should only be called if the permissions are sufficient. 
      if (!checkDecommissionSMSec(false)) {
         return "";
      } 
      
      showDecommissionSmSecDialog = true;
      
      return "";
   }

   
   /**
    * Confirms decommissioning SMSec. Without an enrolled app the SMSec data is reset
    * immediately, otherwise a decommission task is created.
    * 
    * @return
    */
   public String onConfirmDecommissionSMSec(){
      logger.debug("onConfirmDecommissionSMSec()");
      
      // Do all the permission checks
      if (!checkDecommissionSMSec(false)) {
         return "";
      }
      
      showDecommissionSmSecDialog = false;
      
      RequestUrlBuilder rub = new RequestUrlBuilder("/content/devices/showDevice.xhtml");
      
      // Without an enrolled app there is nothing to send a task to, so the SMSec data is reset
      // locally and saved at once. With an enrolled app, a decommission task is created instead.
      if (!DeviceUtils.isSmsecAppEnrolled(device)) {
         try {
            DeviceUtils.resetSMSecDeviceData(device, null);
            deviceService.save(device);
            Utilities.addGlobalMessageToContext("inv_devices_smsec_decommissionedImmediately",
                     "inv_devices_smsec_decommissionedImmediately", FacesMessage.SEVERITY_INFO);
         } catch (ConcurrentModificationException cme) {
            logger.warn("could not save device \"" + device + "\"", cme);
            Utilities.addGlobalMessageToContext("could_not_save",
                     "could_not_save", FacesMessage.SEVERITY_ERROR);
         } catch ( NonUniqueException nue) {
            String[] tmp = { device.getPropertyValue( "serial number" ) };
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", tmp,
                     FacesMessage.SEVERITY_ERROR);
            logger.info("could not save device", nue);
            return "";
         } catch ( PersistenceOperationException poe ) {
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred",
                     FacesMessage.SEVERITY_ERROR);
            logger.error("could not save " + device, poe);
            return "";
         } catch ( ObjectNotFoundException onfe ) {
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred",
                     FacesMessage.SEVERITY_ERROR);
            logger.error("could not save " + device, onfe);
            return "";
         } catch ( OperationFailedException ofe) {
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred",
                     FacesMessage.SEVERITY_ERROR);
            logger.error("could not save " + device, ofe);
            return "";
         } catch( NoMoreDevicesAllowedException e) {
            Utilities.addGlobalMessageToContext("errordescr_server_license_maximum_reached",
                     "errordescr_server_license_maximum_reached", FacesMessage.SEVERITY_ERROR);
            logger.error("could not save " + device, e);
            return "";
         }
      } else {
         try {
            deviceService.decommissionSMSecNow(device.getDeviceId());
            Utilities.addGlobalMessageToContext("general_task_created", "general_task_created",
                     FacesMessage.SEVERITY_INFO);
         } catch (PersistenceOperationException e) {
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            logger.error("could not create decomission SMSec transisition for " + device, e);
            return "";
         }
      }
      
      // Both branches end on the task tab of the same device, even when the reset was applied
      // immediately.
      rub.addParameter("id", String.valueOf(device.getDeviceId()));
      rub.addParameter("faces-redirect", "true");
      rub.addParameter("tab", "task");
      return rub.buildUrl();
   }

   
   /**
    * Checks if the user has the permission to decommission the Dalvavio container
    * 
    * @param methodCallByUi
    * @return
    */
   public boolean checkDecommissionDalvavioContainer(boolean methodCallByUi) {
      
      // If we either have a config profile for sse or ssw or the app is enrolled, 
      // we allow to decommission it
      boolean enrolledOrPolicyAssigned = false;
      // Either an enrolled SSE app or an enrolled SSW app is enough; the assigned objects are
      // scanned only when neither is enrolled.
      if (DeviceUtils.isSseAppEnrolled(device)) {
         enrolledOrPolicyAssigned = true;
      } else if (DeviceUtils.isSswAppEnrolled(device)) {
         enrolledOrPolicyAssigned = true;
      } else {
         for (AssignedObject ao : device.getAssignedObjects() ) {
            // Each assigned object is tested for an SSE profile first and then for an SSW one,
            // using the same null and non-null split as in checkDecommissionSMSec. Any single
            // match allows the decommission.
            if (ao.getAssigned() == null 
                     && ao.getActiveAssignedObjects() != null 
                     && ao.getActiveAssignedObjects().get("sse config profile") != null) {
               enrolledOrPolicyAssigned = true;
               break;
            } else if (ao.getAssigned() != null 
                     && ManagedObjectUtils.containsDalvavioContainerSseConfig(ao.getAssigned())) {
               enrolledOrPolicyAssigned = true;
               break;
            } else if (ao.getAssigned() == null 
                     && ao.getActiveAssignedObjects() != null 
                     && ao.getActiveAssignedObjects().get("ssw config profile") != null) {
               enrolledOrPolicyAssigned = true;
               break;
            } else if (ao.getAssigned() != null 
                     && ManagedObjectUtils.containsDalvavioContainerSswConfig(ao.getAssigned())) {
               enrolledOrPolicyAssigned = true;
               break;
            }
         }
      }
      
      boolean status = SecurityUtilities.hasUserSufficientRights("DEVICE_DECOMMISSION_DALVAVIO_CONTAINER")
      && enrolledOrPolicyAssigned;
      
      if (!status && !methodCallByUi) {
         // The user has not the permission to decommission the device. 
         // So reject the request
         SecurityUtilities.rejectRequest();
      }
      return status;
   }

   
   /**
    * Shows the Dalvavio container decommission dialog
    */
   public String onDecommissionDalvavioContainer(){
      logger.debug("onDecommissionDalvavioContainer()");
      
      // Do all the permission checks. Do they even show the button, this method
      // should only be called if the permissions are sufficient. 
      if (!checkDecommissionDalvavioContainer(false)) {
         return "";
      } 
      
      // This only opens the dialog; no decommission action for the container follows in this bean.
      showDecommissionDalvavioContainerDialog = true;
      
      return "";
   }


  public String onConfirmDecommissionDalvavioContainer()
  {
    logger.debug("onConfirmDecommissionDalvavioContainer()");

    // Returns before touching the device when the decommission check fails, so nothing is cleared
    // or saved.
    if (!checkDecommissionDalvavioContainer(false))
    {
      return "";
    }

    // hide dialog
    showDecommissionDalvavioContainerDialog = false;

    // Selects which success message is shown after a successful save.
    boolean immediatelyDecommissioned = false;

    // remove the Dalvavio container configuration profiles from the device
    for (AssignedObject assignedObject : device.getAssignedObjects())
    {
      // Only assignments whose object is an AndroidProfile or IosProfile of the Dalvavio container
      // configuration type are cleared. Other assignments stay as they are.
      if (ManagedObjectType.androidProfile.equals(assignedObject.getManagedObjectType())
          && assignedObject.getAssigned() != null && assignedObject.getAssigned() instanceof AndroidProfile)
      {
        AndroidProfile profile = (AndroidProfile) assignedObject.getAssigned();
        if (AndroidProfileType.DALVAVIO_CONTAINER_CONFIGURATION.equals(profile.getAndroidProfileType()))
        {
          assignedObject.setAssigned(null);
        }
        // An Android entry never needs the iOS check below, so the loop moves straight on to the
        // next assignment.
        continue;
      }

      if (ManagedObjectType.iosProfile.equals(assignedObject.getManagedObjectType())
          && assignedObject.getAssigned() != null && assignedObject.getAssigned() instanceof IosProfile)
      {
        IosProfile profile = (IosProfile) assignedObject.getAssigned();
        if (IosProfileType.dalvavioContainerConfiguration.equals(profile.getIosProfileType()))
        {
          assignedObject.setAssigned(null);
        }
      }
    }

    // no container app enrolled: reset immediately, otherwise trigger decommission on the apps
    if (!DeviceUtils.isSseAppEnrolled(device) && !DeviceUtils.isSswAppEnrolled(device))
    {
      // With neither container app enrolled, no app is left to process a decommission. Both the
      // ssw and sse device data are therefore reset at once.
      DeviceUtils.resetDalvavioContainerDeviceData(device, null, "ssw_app.", "ssw", "ssw config profile");
      DeviceUtils.resetDalvavioContainerDeviceData(device, null, "sse_app.", "sse", "sse config profile");
      immediatelyDecommissioned = true;
    }
    else
    {
      // Each enrolled app gets its own trigger flag, so a device with both apps has both flags set
      // to "1".
      if (DeviceUtils.isSseAppEnrolled(device))
      {
        device.setProperty("sse_app.dalvavioContainer_decommissionTriggered", "1", DevicePropertyType.server);
      }

      if (DeviceUtils.isSswAppEnrolled(device))
      {
        device.setProperty("ssw_app.dalvavioContainer_decommissionTriggered", "1", DevicePropertyType.server);
      }

      // Both activation-attempt properties are removed whichever app is enrolled.
      device.removeProperty("sse_app.lastActivationAttempt");
      device.removeProperty("ssw_app.lastActivationAttempt");
    }

    try
    {
      // Nothing above is persisted until this save. Every failure path below leaves the stored
      // device as it was.
      deviceService.save(device);

      if (immediatelyDecommissioned)
      {
        Utilities.addGlobalMessageToContext("inv_devices_dalvavioContainer_decommissionedImmediately",
            "inv_devices_dalvavioContainer_decommissionedImmediately", FacesMessage.SEVERITY_INFO);
      }
      else
      {
        Utilities.addGlobalMessageToContext("general_modifications_saved", "general_modifications_saved",
            FacesMessage.SEVERITY_INFO);
      }
    }
    catch (ConcurrentModificationException cme)
    {
      // Unlike the other failures, this one does not return, so the method still goes on to the
      // redirect below.
      logger.warn("could not save device \"" + device + "\"", cme);
      Utilities.addGlobalMessageToContext("could_not_save", "could_not_save", FacesMessage.SEVERITY_ERROR);
    }
    catch (NoMoreDevicesAllowedException e)
    {
      Utilities.addGlobalMessageToContext("errordescr_server_license_maximum_reached",
          "errordescr_server_license_maximum_reached", FacesMessage.SEVERITY_ERROR);
      logger.error("could not save " + device, e);

      return "";
    }
    catch (NonUniqueException nue)
    {
      // The device's serial number is passed as the message parameter, so the error can name the
      // conflicting value.
      String[] tmp = { device.getPropertyValue("serial number") };
      Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", tmp, FacesMessage.SEVERITY_ERROR);
      logger.info("could not save device", nue);

      return "";
    }
    catch (PersistenceOperationException poe)
    {
      Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
      logger.error("could not save " + device, poe);

      return "";
    }
    catch (OperationFailedException ofe)
    {
      Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
      logger.error("could not save " + device, ofe);

      return "";
    }
    catch (ObjectNotFoundException onfe)
    {
      Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
      logger.error("could not save " + device, onfe);

      return "";
    }

    // build url to redirect
    RequestUrlBuilder rub = new RequestUrlBuilder("/content/devices/showDevice.xhtml");
    rub.addParameter("id", String.valueOf(device.getDeviceId()));
    // faces-redirect=true makes JSF answer with a redirect, so the page is reloaded with the saved
    // device state.
    rub.addParameter("faces-redirect", "true");

    return rub.buildUrl();
  }


  /**
   * Requires an existing stored location, not just permission to request one. It reads flags last
   * refreshed by checkLocateDevice and does not recompute them.
   */
  public boolean checkConfirmLocateDevice(boolean methodCallByUi)
  {
    boolean status = SecurityUtilities.hasUserSufficientRights("DEVICE_LOCATE") && isLocateForAdminAllowed() && isDeviceLocationAvailable();

    // Action handlers pass false, so an action fired without permission is rejected. UI rendering
    // passes true to get only the boolean.
    if (!status && !methodCallByUi)
    {
      SecurityUtilities.rejectRequest();
    }

    return status;
  }


  public void onConfirmLocateDevice()
  {
    logger.debug("onConfirmLocateDevice()");

    // Passing true means a failure only produces an error message here, never a rejected request.
    if (!checkLocateDevice(true))
    {
      Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
      logger.error("user has insufficient rights, action not allowed.");

      return;
    }

    // hide dialog
    showLocateDeviceDialog = false;

    // wenn URL gesetzt
    if (locationUrlToGMaps != null)
    {
      // redirect to google-maps
      try
      {
        FacesContext.getCurrentInstance()
            .getExternalContext()
            .redirect(locationUrlToGMaps);
      }
      catch (IOException e)
      {
        Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
        logger.error("redirect to google-maps failed for " + device + " with URL " + locationUrlToGMaps, e);
      }
    }
    else
    {
      Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
      logger.error("redirect to google-maps failed for " + device + ", because URL could not be generated");
    }
  }


  /**
   * Refreshes the three availability flags that the other locate checks also read. It must run
   * before them in the same view for their values to be current.
   */
  public boolean checkLocateDevice(boolean methodCallByUi)
  {
    this.locateForAdminAllowed = BooleanParser.isValueTrue(this.customer.getPropertyValue("general.allowAdminLocate"));
    this.deviceLocationAvailable = DeviceLocationTools.getLocation(this.device) != null && DeviceLocationTools.getLocationDate(this.device) != null;
    this.requestDeviceLocationAvailable = BooleanParser.isValueTrue(this.device.getPropertyValue("locateAllowed"));

    // Permitted when either a stored location exists or a new one may be requested from the
    // device.
    boolean status = SecurityUtilities.hasUserSufficientRights("DEVICE_LOCATE") && isLocateForAdminAllowed() && (isDeviceLocationAvailable() || isRequestDeviceLocationAvailable());

    if (!status && !methodCallByUi)
    {
      SecurityUtilities.rejectRequest();
    }

    return status;
  }


  public String onLocateDevice()
  {
    logger.debug("onLocateDevice()");

    if (!checkLocateDevice(false))
    {
      return "";
    }

    // show dialog
    showLocateDeviceDialog = true;

    // standort einlesen
    this.locationDate = DeviceLocationTools.getLocationDate(this.device);
    this.locationLocationAccuracy = DeviceLocationTools.getLocationAccuracy(this.device);
    this.locationUrlToGMaps = DeviceLocationTools.getUrlForLocation(this.device);

    // gelesene Standortdaten pruefen
    if (this.deviceLocationAvailable)
    {
      // Each missing value hides the dialog and adds its own message. If both are missing, two
      // error messages are shown.
      if (this.locationDate == null)
      {
        showLocateDeviceDialog = false;

        Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
        logger.error("onLocateDevice() failed for " + this.device + ", because locationDate could not be read");
      }

      if (this.locationLocationAccuracy == null)
      {
        showLocateDeviceDialog = false;

        Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
        logger.error("onLocateDevice() failed for " + this.device + ", because locationLocationAccuracy could not be read");
      }
    }

    return "";
  }


  public boolean checkRequestLocationDevice(boolean methodCallByUi)
  {
    // Relies on locateForAdminAllowed and requestDeviceLocationAvailable as last set by
    // checkLocateDevice.
    boolean status = SecurityUtilities.hasUserSufficientRights("DEVICE_LOCATE") && isLocateForAdminAllowed() && isRequestDeviceLocationAvailable();

    if (!status && !methodCallByUi)
    {
      SecurityUtilities.rejectRequest();
    }

    return status;
  }


  public String onConfirmRequestLocationDevice()
  {
    logger.debug("onConfirmRequestLocationDevice()");

    if (!checkRequestLocationDevice(false))
    {
      return "";
    }

    // hide dialog
    this.showLocateDeviceDialog = false;

    // create transition to load the geo location
    try
    {
      // Only creates a task for the device. The new location is not available until the device
      // reports back, so the redirect below opens the task tab.
      this.deviceService.locateDeviceNow(this.device.getDeviceId());

      Utilities.addGlobalMessageToContext("general_task_created", "general_task_created", FacesMessage.SEVERITY_INFO);
    }
    catch (PersistenceOperationException e)
    {
      Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
      logger.error("could not create locate transisition for " + this.device, e);

      return "";
    }

    // build url to redirect
    RequestUrlBuilder rub = new RequestUrlBuilder("/content/devices/showDevice.xhtml");
    rub.addParameter("id", String.valueOf(this.device.getDeviceId()));
    rub.addParameter("tab", "task");
    rub.addParameter("faces-redirect", "true");

    return rub.buildUrl();
  }


  public boolean checkRequestAirplayMirroring(boolean methodCallByUi)
  {
    // requestAirPlayMirroringAvailable is read as stored and is not recomputed here.
    boolean status = SecurityUtilities.hasUserSufficientRights("DEVICE_REQUESTMIRRORING") && requestAirPlayMirroringAvailable && isDeviceManaged();

    if (!status && !methodCallByUi)
    {
      SecurityUtilities.rejectRequest();
    }

    return status;
  }


  public String onRequestAirplayMirroring()
  {
    logger.debug("onRequestAirplayMirroring()");

    if (!checkRequestAirplayMirroring(false))
    {
      return "";
    }

    // show dialog
    this.showRequestAirplayMirroring = true;

    // init variables
    this.selectableAirplayDestination = new ArrayList<>();

    try
    {
      // get and build destinations
      String tmpConfigString = this.customer.getPropertyValue("apple.airplay.destinations");

      this.airPlayDestinationConfig = null;
      // A missing customer property leaves the configuration null and the list empty. A parse
      // failure does the same after logging.
      if (tmpConfigString != null)
      {
        this.airPlayDestinationConfig = IOSAirPlayDestinationConfiguration.readFromBytes(StringUtils.getBytesUtf8(tmpConfigString));
      }

      // build select items
      if (this.airPlayDestinationConfig != null && !this.airPlayDestinationConfig.getParams()
          .isEmpty())
      {
        for (IOSAirPlayDestination destination : this.airPlayDestinationConfig.getParams())
        {
          this.selectableAirplayDestination.add(new SelectItem(destination.getDeviceName(), destination.getDeviceName()));
        }

        // apply first as default
        this.selectedAirplayDestination = this.selectableAirplayDestination.get(0)
            .getValue()
            .toString();
        // selectedAirplayDestination is only set inside this branch. With no destinations it keeps
        // any earlier value.
        Collections.sort(this.selectableAirplayDestination, new SelectItemComparator());
      }
    }
    catch (ParseException e)
    {
      logger.error("could not parse AirPlay destination json for customer with id=" + this.customer.getCustomerId() + ", reason: " + e.getMessage());
      Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
    }

    return "";
  }


  public String onConfirmRequestAirplayMirroring()
  {
    logger.debug("onConfirmRequestAirplayMirroring()");

    if (!checkRequestAirplayMirroring(false))
    {
      return "";
    }

    // hide dialog
    this.showRequestAirplayMirroring = false;

    // get selected destination
    IOSAirPlayDestination airPlayDestination = null;

    // Uses the configuration loaded by onRequestAirplayMirroring in this view. Matching is by
    // device name, and if several destinations share a name the last one wins.
    for (IOSAirPlayDestination destination : this.airPlayDestinationConfig.getParams())
    {
      if (this.selectedAirplayDestination.equals(destination.getDeviceName()))
      {
        airPlayDestination = destination;
      }
    }

    // sanity check
    if (airPlayDestination == null)
    {
      Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
      logger.info("could not request AirPlay mirroring for " + this.device + ", because airPlayDestination could not be found");
      return "";
    }

    // create request AirPlay Transitions
    try
    {
      // The chosen destination is sent to the task as its JSON form. UnknownException comes from
      // that conversion.
      this.deviceService.requestAirPlayMirroringNow(this.device.getDeviceId(), airPlayDestination.toJsonString());

      Utilities.addGlobalMessageToContext("general_task_created", "general_task_created", FacesMessage.SEVERITY_INFO);
    }
    catch (PersistenceOperationException e)
    {
      Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
      logger.error("could not request AirPlay mirroring for " + this.device, e);

      return "";
    }
    catch (UnknownException e)
    {
      Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
      logger.error("could not read destination json string", e);

      return "";
    }

    // build url to redirect
    RequestUrlBuilder rub = new RequestUrlBuilder("/content/devices/showDevice.xhtml");
    rub.addParameter("tab", "task");
    rub.addParameter("id", String.valueOf(this.device.getDeviceId()));
    rub.addParameter("faces-redirect", "true");

    return rub.buildUrl();
  }


  public boolean checkResetAppProtectionPassword(boolean methodCallByUi)
  {
    // Available only on managed Android devices.
    boolean status = SecurityUtilities.hasUserSufficientRights("DEVICE_RESETAPPPROTECTIONPASSWORD") && isAndroidDevice() && isDeviceManaged();

    if (!status && !methodCallByUi)
    {
      SecurityUtilities.rejectRequest();
    }

    return status;
  }


  public String onResetAppProtectionPassword()
  {
    logger.debug("onResetAppProtectionPassword()");

    if (!checkResetAppProtectionPassword(false))
    {
      return "";
    }

    // show dialog
    this.showResetAppProtectionPassword = true;

    return "";
  }


  public String onConfirmResetAppProtectionPassword()
  {
    logger.debug("onConfirmResetAppProtectionPassword()");

    if (!checkResetAppProtectionPassword(false))
    {
      return "";
    }

    // hide dialog
    this.showResetAppProtectionPassword = false;

    // create transition to reset the app protection password
    try
    {
      // Creates a task for the device rather than resetting the password directly.
      this.deviceService.resetAppProtectionPasswordNow(this.device.getDeviceId());

      Utilities.addGlobalMessageToContext("general_task_created", "general_task_created", FacesMessage.SEVERITY_INFO);
    }
    catch (PersistenceOperationException e)
    {
      Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
      logger.error("could not request AirPlay mirroring for " + this.device, e);

      return "";
    }

    // build url to redirect
    RequestUrlBuilder rub = new RequestUrlBuilder("/content/devices/showDevice.xhtml");
    rub.addParameter("tab", "task");
    rub.addParameter("id", String.valueOf(this.device.getDeviceId()));
    rub.addParameter("faces-redirect", "true");

    return rub.buildUrl();
  }


  /**
   * ermittelt ob aktueller Benutzer die noetigen Rechte hat um LDAP Benutzer zuzuweisen
   *
   * @param methodCallByUi wenn false, wird die Anfrage bei fehlenden Rechten abgewiesen
   * @return true, wenn die Aktion erlaubt ist
   */
  public boolean checkSearchLdapUser(boolean methodCallByUi)
  {
    // Linking is only offered while no user is linked, which makes it mutually exclusive with
    // checkRemoveLdapLink.
    boolean status = SecurityUtilities.hasUserSufficientRights("DEVICE_UPDATE_LDAP") && this.addLdapLinkAvailable && this.editMode && device.getUser() == null;

    if (!status && !methodCallByUi)
    {
      SecurityUtilities.rejectRequest();
    }

    return status;
  }


  public void onSearchLdapUser()
  {
    logger.debug("onSearchLdapUser()");

    if (!checkSearchLdapUser(true))
    {
      Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
      logger.error("user has insufficient rights, action not allowed.");

      return;
    }

    // The wizard opens on its first step, so only Next is shown.
    showSearchLdapUser = true;
    showWizardApply = false;
    showWizardBack = false;
    showWizardNext = true;

    // clear search params
    ldapSearchParamEmailAddress = null;
    ldapSearchParamFirstName = null;
    ldapSearchParamLastName = null;
    ldapSearchParamUserName = null;
    selectedInternalLdapUser = null;
    selectedExternalLdapUser = null;

    // lade ldapServerConfig des Kunden

    byte[] aesKey = mdmSystemConfig.generateCustomerSpecificKey(customer.getCustomerId());

    try
    {
      ldapServerConfig = CustomerUtils.getLdapServerConfig(customer, aesKey, mdmSystemConfig.getAesInitVector());
    }
    finally
    {
      // Zeroing in finally wipes the key bytes even when reading the configuration throws.
      Arrays.fill(aesKey, (byte) 0);
      aesKey = null;
    }
  }


  /**
   * ermittelt ob aktueller Benutzer die noetigen Rechte hat um LDAP Benutzer zu entfernen
   *
   * @param methodCallByUi wenn false, wird die Anfrage bei fehlenden Rechten abgewiesen
   * @return true, wenn die Aktion erlaubt ist
   */
  public boolean checkRemoveLdapLink(boolean methodCallByUi)
  {
    // Removal is only offered while a user is linked, the opposite condition of
    // checkSearchLdapUser.
    boolean status = SecurityUtilities.hasUserSufficientRights("DEVICE_UPDATE_LDAP") && this.removeLdapLinkAvailable && this.editMode && device.getUser() != null;

    if (!status && !methodCallByUi)
    {
      SecurityUtilities.rejectRequest();
    }

    return status;
  }


  public void onConfirmRemoveLdapLink()
  {
    logger.debug("onConfirmRemoveLdapLink()");

    // Passing true means missing rights only produce an error message here, not a rejected
    // request.
    if (!checkRemoveLdapLink(true))
    {
      Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
      logger.error("user has insufficient rights, action not allowed.");

      return;
    }

    showRemoveLdapLink = true;
  }


    /**
     * cancel LDAP removal.
     */
    public void onCancelRemoveLdapLinkDialog() {
        logger.debug("onCancelRemoveLdapLinkDialog");
        showRemoveLdapLink = false;
    }


    /**
     * remove LDAP link (user assignment) from device.
     */
    public void onRemoveLdapLink() {
        logger.debug("onRemoveLdapLink()");

        // check rights
        if (!checkRemoveLdapLink(true)) {
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            logger.error("user has insufficient rights, action not allowed.");
            return;
        }

        // remove ldap field guid only for external ldap provisioning
        if (!isInternalLdap) {
            // Only the external flow writes this property (see onApplyLdapUser), so only it is
            // cleared here. The property is set to "" rather than removed. The internal link is
            // dropped by setUser(null) alone.
            device.setProperty("LDAP Field GUID", "", DevicePropertyType.server);
            refreshDeviceProperties();
        }
        // The change is made on the in-memory device only. Nothing is persisted here, which is why
        // the message asks the user to save.
        device.setUser(null);
        showRemoveLdapLink = false;
        Utilities.addGlobalMessageToContext("new_value_set_please_save", "new_value_set_please_save",
                FacesMessage.SEVERITY_INFO);
    }


    /**
     * close LDAP search parameter dialog.
     */
    public void onCloseSearchLdapUser() {
        logger.debug("onCloseSearchLdapUser()");
        showSearchLdapUser = false;
        selectedInternalLdapUser = null;
        // remove all stored ldap search parameter values
        ldapSearchParamEmailAddress = null;
        ldapSearchParamFirstName = null;
        ldapSearchParamLastName = null;
        ldapSearchParamUserName = null;
        selectedInternalLdapUser = null;
        selectedExternalLdapUser = null;
    }


    /**
     * helper function to check user rights for the searchLdapUser action.
     * 
     * @param methodCallByUi
     *            true, if the method is directly called from the user interface
     * @return if the user is allowed to perform the operation
     */
    public boolean checkHandleSearchLdapUserFlow(boolean methodCallByUi) {

        // Both the right and isAddLdapLinkAvailable must hold. checkApplyLdapUser uses the same
        // pair, so the wizard and its final apply agree.
        boolean status = SecurityUtilities.hasUserSufficientRights("DEVICE_UPDATE_LDAP")
                && isAddLdapLinkAvailable();

        // if not allowed reject request if action is started from UI action
        if (!status && !methodCallByUi) {
            // With methodCallByUi false, a failed check also rejects the request. With true it
            // only reports the result, for use in the view.
            SecurityUtilities.rejectRequest();
        }

        return status;
    }


    /**
     * search LDAP user wizard handling.
     * 
     * @param event
     *            wizard navigation event
     * @return old step if verification fails, new step otherwise
     */
    public String handleSearchLdapUserFlow(FlowEvent event) {

        if (!checkHandleSearchLdapUserFlow(false)) {
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            logger.error("user has insufficient rights, action not allowed.");
        }

        String oldStep = event.getOldStep();
        String newStep = event.getNewStep();

        // The step ids must match the wizard tab ids in the view exactly, including the spelling
        // of "enterUserSeachParameter". Only these two transitions are handled; any other pair
        // falls through to the final return unchanged.
        if (oldStep.equals("enterUserSeachParameter") && newStep.equals("selectDataSet")) {

            logger.debug("handleSearchLdapUserFlow() - step 1 -> step 2");
            // no search string set but button 'next' is pressed
            if (isInternalLdap) {
                // As in the external branch below, null and "" count the same. The wizard stays
                // on step 1 only when every field is empty.
                if ((ldapSearchParamUserName == null || ldapSearchParamUserName.isEmpty())
                        && (ldapSearchParamLastName == null || ldapSearchParamLastName.isEmpty())
                        && (ldapSearchParamFirstName == null || ldapSearchParamFirstName.isEmpty())
                        && (ldapSearchParamEmailAddress == null || ldapSearchParamEmailAddress.isEmpty())) {
                    logger.error("search parameters are not set");
                    Utilities.addGlobalMessageToContext("search_params_not_given", "search_params_not_given",
                            FacesMessage.SEVERITY_ERROR);
                    return oldStep;
                }
                try {
                    // If either exception is thrown, it is reported and the wizard stays on
                    // step 1. A null list is handled by the "no results" check below.
                    selectableInternalLdapUsers = internalUserService.list(ldapSearchParamUserName,
                            ldapSearchParamFirstName, ldapSearchParamLastName, ldapSearchParamEmailAddress);

                } catch (PersistenceOperationException e) {
                    logger.error("database error", e);
                    Utilities.addGlobalMessageToContext("error_occurred", "error_occurred",
                            FacesMessage.SEVERITY_ERROR);
                    return oldStep;
                } catch (ConcurrentModificationException e) {
                    logger.error("concurrency issue", e);
                    Utilities.addGlobalMessageToContext("error_occurred", "error_occurred",
                            FacesMessage.SEVERITY_ERROR);
                    return oldStep;
                }

                if (selectableInternalLdapUsers == null || selectableInternalLdapUsers.isEmpty()) {
                    logger.debug("no results found ");
                    Utilities.addGlobalMessageToContext("ldap_results_not_found", "ldap_results_not_found",
                            FacesMessage.SEVERITY_ERROR);
                    return oldStep;
                }
            } else {
                // Any one non-null, non-empty field is enough to run the external search. Null and
                // "" count the same.
                boolean valueSelected = false;

                if (ldapSearchParamUserName != null && !ldapSearchParamUserName.isEmpty()) {
                    valueSelected = true;
                }

                if (ldapSearchParamEmailAddress != null && !ldapSearchParamEmailAddress.isEmpty()) {
                    valueSelected = true;
                }

                if (ldapSearchParamFirstName != null && !ldapSearchParamFirstName.isEmpty()) {
                    valueSelected = true;
                }

                if (ldapSearchParamLastName != null && !ldapSearchParamLastName.isEmpty()) {
                    valueSelected = true;
                }

                if (valueSelected == false) {
                    logger.error("search parameters are not set");
                    Utilities.addGlobalMessageToContext("search_params_not_given", "search_params_not_given",
                            FacesMessage.SEVERITY_ERROR);
                    return oldStep;
                }

                // A new lookup is created for each search. The finally block closes it on every
                // exit, including the early returns inside the try.
                LdapLookupService lookup = new LdapLookupService();

                try {

                    // Reading the key stores happens inside the try, so a failure here is reported
                    // like a failed connection.
                    KeyStore sslTrustStore = mdmSystemConfig.getCoreSSLTrustStoreKeyStore();
                    KeyStore sslKeyStore = mdmSystemConfig.getCoreSSLKeyStoreKeyStore();
                    String sslKeyStorePwd = mdmSystemConfig.getCoreSSLKeyStorePassword();

                    LdapLookupSearchFilter filter = new LdapLookupSearchFilter();

                    if (ldapSearchParamUserName != null && !ldapSearchParamUserName.isEmpty()) {
                        // Each value is wrapped in wildcards for a substring match, so "smi"
                        // becomes "*smi*". Fields left empty are not set on the filter at all, so
                        // they do not narrow the search.
                        filter.setUsername("*" + ldapSearchParamUserName + "*");
                    }

                    if (ldapSearchParamEmailAddress != null && !ldapSearchParamEmailAddress.isEmpty()) {
                        filter.setEmailAddress("*" + ldapSearchParamEmailAddress + "*");
                    }

                    if (ldapSearchParamFirstName != null && !ldapSearchParamFirstName.isEmpty()) {
                        filter.setFirstName("*" + ldapSearchParamFirstName + "*");
                    }

                    if (ldapSearchParamLastName != null && !ldapSearchParamLastName.isEmpty()) {
                        filter.setLastName("*" + ldapSearchParamLastName + "*");
                    }

                    // Connects with the core SSL key store, its password and trust store from the
                    // system configuration, and with ldapServerConfig as currently set on this
                    // bean.
                    lookup.connect(ldapServerConfig, sslKeyStore, sslKeyStorePwd, sslTrustStore);
                    LdapLookupResult[] results = lookup.getList(filter);

                    if (results == null || results.length == 0) {
                        logger.debug("no results found ");
                        Utilities.addGlobalMessageToContext("ldap_results_not_found", "ldap_results_not_found",
                                FacesMessage.SEVERITY_ERROR);
                        return oldStep;
                    }

                    // The external result list is replaced on every successful search. Results
                    // without a GUID are dropped, because onApplyLdapUser copies the GUID into the
                    // linked ExternalUser.
                    selectableExternalLdapUsers = new ArrayList<>();
                    for (LdapLookupResult result : results) {
                        // do not add user without GUID
                        if (result.getGuid() != null && result.getGuid().length() != 0) {
                            logger.debug("found result: " + result);
                            selectableExternalLdapUsers.add(result);
                        } else {
                            logger.debug("ignore result without GUID: " + result);
                        }
                    }

                    if (selectableExternalLdapUsers.isEmpty()) {
                        logger.debug("no results found ");
                        Utilities.addGlobalMessageToContext("ldap_results_not_found", "ldap_results_not_found",
                                FacesMessage.SEVERITY_ERROR);
                        return oldStep;
                    }
                } catch (Exception e) {
                    // The same random id goes into the log entry and the ErrorEvent, so the report
                    // can be matched to the stack trace. Every exception in the try block ends up
                    // here under the "could not connect" message.
                    String errid = UUID.randomUUID().toString();
                    String msg = "could not connect to ldap server";
                    logger.error("[id=" + errid + "] " + msg, e);
                    errorEvents.
                            fire(new ErrorEvent(
                                    e,
                                    new Date(),
                                    sessionInfo.getCustomerName(),
                                    sessionInfo.getUserName(),
                                    device,
                                    ErrorEvent.Severity.HIGH,
                                    msg,
                                    ErrorEvent.ErrorCategory.LDAP,
                                    errid));

                    Utilities.addGlobalMessageToContext(
                            "errordescr_server_ldap_unavailable",
                            "errordescr_server_ldap_unavailable",
                            FacesMessage.SEVERITY_ERROR);
                    return oldStep;

                } finally {
                    try {
                        // Close failures are only logged. An exception thrown from finally would
                        // replace the step already chosen by the try or catch block.
                        lookup.close();
                    } catch (Exception e) {
                        logger.warn("could not close ldap server connection", e);
                    }
                }
            }

            // only show "Apply" button and add "Back" button
            showWizardApply = true;
            showWizardBack = true;
            showWizardNext = false;
            return newStep;

        } else if (oldStep.equals("selectDataSet") && newStep.equals("enterUserSeachParameter")) {
            logger.debug("handleSearchLdapUserFlow() - step 2 -> step 1");
            // hide 'apply' and 'back' button (if going back to step1, we deselect all selected results)

            showWizardApply = false;
            showWizardBack = false;
            showWizardNext = true;
            // Going back clears both selections, so a row chosen from an earlier result list
            // cannot be applied after a new search.
            selectedInternalLdapUser = null;
            selectedExternalLdapUser = null;
            return newStep;
        }

        // do nothing, by default
        return newStep;
    }


    /**
     * helper function to check user rights for the applyLdapUser action.
     * 
     * @param methodCallByUi
     *            true, if the method is directly called from the user interface
     * @return if the user is allowed to perform the operation
     */
    public boolean checkApplyLdapUser(boolean methodCallByUi) {

        boolean status = SecurityUtilities.hasUserSufficientRights("DEVICE_UPDATE_LDAP")
                && isAddLdapLinkAvailable();

        // if not allowed reject request if action is started from UI action
        if (!status && !methodCallByUi) {
            SecurityUtilities.rejectRequest();
        }

        return status;
    }


    /**
     * apply user result from LDAP search result.
     */
    public void onApplyLdapUser() {
        // check rights
        if (!checkApplyLdapUser(true)) {
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            logger.error("user has insufficient rights, action not allowed.");
            return;
        }

        if (isInternalLdap) {
            if (selectedInternalLdapUser == null) {
                Utilities.addGlobalMessageToContext("ldap_result_not_selected", "ldap_result_not_selected",
                        FacesMessage.SEVERITY_ERROR);
                return;
            }
            // set user with displayname
            selectedInternalLdapUser.setDisplayName(selectedInternalLdapUser.getLoginName());
            // set user to device
            device.setEmail(selectedInternalLdapUser.getEmail());
            device.setUser(selectedInternalLdapUser);
        } else {

            if (selectedExternalLdapUser == null) {
                Utilities.addGlobalMessageToContext("ldap_result_not_selected", "ldap_result_not_selected",
                        FacesMessage.SEVERITY_ERROR);
                return;
            }

            // The device property takes getFieldGuid, while the ExternalUser below takes getGuid.
            device.setProperty("LDAP Field GUID",
                    selectedExternalLdapUser.getFieldGuid(), DevicePropertyType.server);

            ExternalUser externalUser = new ExternalUser();
            externalUser.setDistinguishedName(selectedExternalLdapUser.getDistinguishedName());
            externalUser.setDisplayName(selectedExternalLdapUser.getUsername());
            externalUser.setUserName(selectedExternalLdapUser.getUsername());
            externalUser.setGuid(selectedExternalLdapUser.getGuid());
            externalUser.setEmail(selectedExternalLdapUser.getEmail());

            // A null first or last name is stored as "". A null email, copied above, is replaced
            // by "" the same way.
            if (selectedExternalLdapUser.getFirstname() == null) {
                externalUser.setFirstName("");
            } else {
                externalUser.setFirstName(selectedExternalLdapUser.getFirstname());
            }

            if (selectedExternalLdapUser.getLastName() == null) {
                externalUser.setLastName("");
            } else {
                externalUser.setLastName(selectedExternalLdapUser.getLastName());
            }

            if (selectedExternalLdapUser.getEmail() == null) {
                externalUser.setEmail("");
            }

            if (selectedExternalLdapUser.getEmail() != null
                    && !selectedExternalLdapUser.getEmail().isEmpty()) {
                device.setEmail(selectedExternalLdapUser.getEmail());
            }

            device.setUser(externalUser);
            // Refreshed after both the GUID property and the user have changed.
            refreshDeviceProperties();
        }

        // This closes the dialog but keeps the search fields and selections. Only
        // onCloseSearchLdapUser clears them.
        showSearchLdapUser = false;
        Utilities.addGlobalMessageToContext("new_value_set_please_save", "new_value_set_please_save",
                FacesMessage.SEVERITY_INFO);
    }


    /**
     * helper function to check user rights for the containerLock action.
     * 
     * @param methodCallByUi
     *            true, if the method is directly called from the user interface
     * @return if the user is allowed to perform the operation
     */
    public boolean checkContainerLock(boolean methodCallByUi) {

        // Lock, unlock and reset password need both isKnoxAvailable and isKnoxContainerAvailable.
        // Remove all settings needs only isKnoxAvailable.
        boolean status = SecurityUtilities.hasUserSufficientRights("DEVICE_CONTAINER_ACTIONS")
                && isKnoxAvailable() && isKnoxContainerAvailable();

        // if not allowed reject request if action is started from UI action
        if (!status && !methodCallByUi) {
            SecurityUtilities.rejectRequest();
        }

        return status;
    }


    /**
     * open container lock dialog.
     * 
     * @return "" (no navigation)
     */
    public String onContainerLock() {
        logger.debug("onContainerLock()");

        // Opening a dialog passes false, so missing rights lead to rejectRequest. "" keeps the
        // current view.
        if (!checkContainerLock(false)) {
            return "";
        }
        // open lock container dialog
        showContainerLock = true;
        return "";
    }


    /**
     * helper function to check user rights for the containerUnlock action.
     * 
     * @param methodCallByUi
     *            true, if the method is directly called from the user interface
     * @return if the user is allowed to perform the operation
     */
    public boolean checkContainerUnlock(boolean methodCallByUi) {

        boolean status = SecurityUtilities.hasUserSufficientRights("DEVICE_CONTAINER_ACTIONS")
                && isKnoxAvailable() && isKnoxContainerAvailable();

        // if not allowed reject request if action is started from UI action
        if (!status && !methodCallByUi) {
            SecurityUtilities.rejectRequest();
        }

        return status;
    }


    /**
     * open container unlock dialog.
     * 
     * @return "" (no navigation)
     */
    public String onContainerUnlock() {
        logger.debug("onContainerUnlock()");

        if (!checkContainerUnlock(false)) {
            return "";
        }

        // open unlock dialog
        showContainerUnlock = true;
        return "";
    }


    /**
     * helper function to check user rights for the containerRemoveAllSettings action.
     * 
     * @param methodCallByUi
     *            true, if the method is directly called from the user interface
     * @return if the user is allowed to perform the operation
     */
    public boolean checkContainerRemoveAllSettings(boolean methodCallByUi) {

        // Unlike the other container actions, isKnoxContainerAvailable is not required here.
        boolean status = SecurityUtilities.hasUserSufficientRights("DEVICE_CONTAINER_ACTIONS")
                && isKnoxAvailable();

        // if not allowed reject request if action is started from UI action
        if (!status && !methodCallByUi) {
            SecurityUtilities.rejectRequest();
        }

        return status;
    }


    /**
     * open container "RemoveAllSettings" dialog.
     * 
     * @return "" (no navigation)
     */
    public String onContainerRemoveAllSettings() {
        logger.debug("onContainerRemoveAllSettings()");

        if (!checkContainerRemoveAllSettings(false)) {
            return "";
        }

        showContainerRemoveAllSettings = true;
        return "";
    }


    /**
     * helper function to check user rights for the containerResetPassword action.
     * 
     * @param methodCallByUi
     *            true, if the method is directly called from the user interface
     * @return if the user is allowed to perform the operation
     */
    public boolean checkContainerResetPassword(boolean methodCallByUi) {
        boolean status = SecurityUtilities.hasUserSufficientRights("DEVICE_CONTAINER_ACTIONS")
                && isKnoxAvailable() && isKnoxContainerAvailable();

        // if not allowed reject request if action is started from UI action
        if (!status && !methodCallByUi) {
            SecurityUtilities.rejectRequest();
        }

        return status;
    }


    /**
     * open container reset password dialog.
     * 
     * @return "" (no navigation)
     */
    public String onContainerResetPassword() {
        logger.debug("onContainerResetPassword()");

        if (!checkContainerResetPassword(false)) {
            return "";
        }

        // open container reset password dialog
        showContainerResetPassword = true;
        return "";
    }


    /**
     * confirm container lock action.
     * 
     * @return navigation to show device overview (show device dialog)
     */
    public String onConfirmContainerLock() {
        logger.debug("onConfirmContainerLock()");

        if (!checkContainerLock(false)) {
            return "";
        }

        // The flag is cleared before the service call, so the dialog stays closed even when the
        // call fails.
        showContainerLock = false;
        try {
            // The service call only creates a task; the success message says so. On
            // PersistenceOperationException the user stays on the current view.
            deviceService.containerLockNowForDevice(device.getDeviceId());
            Utilities.addGlobalMessageToContext("general_task_created", "general_task_created",
                    FacesMessage.SEVERITY_INFO);
        } catch (PersistenceOperationException e) {
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            logger.error("could not lock container for device with id: " + device.getDeviceId(), e);
            return "";
        }

        // On success the user is redirected to the device's task tab, for example tab=task and
        // id=42 for device 42. faces-redirect=true makes JSF send a redirect instead of a forward,
        // so the new task list is loaded in a fresh request.
        RequestUrlBuilder rub = new RequestUrlBuilder("/content/devices/showDevice.xhtml");
        rub.addParameter("tab", "task");
        rub.addParameter("id", String.valueOf(device.getDeviceId()));
        rub.addParameter("faces-redirect", "true");

        return rub.buildUrl();
    }


    /**
     * confirm container unlock action.
     * 
     * @return navigation to show device overview (show device dialog)
     */
    public String onConfirmContainerUnlock() {
        logger.debug("onConfirmContainerUnlock()");

        if (!checkContainerUnlock(false)) {
            return "";
        }

        showContainerUnlock = false;
        try {
            deviceService.containerUnlockNowForDevice(device.getDeviceId());
            Utilities.addGlobalMessageToContext("general_task_created", "general_task_created",
                    FacesMessage.SEVERITY_INFO);
        } catch (PersistenceOperationException e) {
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            logger.error("could not unlock container for device with id: " + device.getDeviceId(), e);
            return "";
        }

        RequestUrlBuilder rub = new RequestUrlBuilder("/content/devices/showDevice.xhtml");
        rub.addParameter("tab", "task");
        rub.addParameter("id", String.valueOf(device.getDeviceId()));
        rub.addParameter("faces-redirect", "true");

        return rub.buildUrl();
    }


    /**
     * confirm container remove all settings action.
     * 
     * @return navigation to show device overview (show device dialog)
     */
    public String onConfirmContainerRemoveAllSettings() {
        logger.debug("onConfirmContainerRemoveAllSettings()");

        if (!checkContainerRemoveAllSettings(false)) {
            return "";
        }

        showContainerRemoveAllSettings = false;
        try {
            deviceService.containerRemoveAllSettingsNowForDevice(device.getDeviceId());
            Utilities.addGlobalMessageToContext("general_task_created", "general_task_created",
                    FacesMessage.SEVERITY_INFO);
        } catch (PersistenceOperationException e) {
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            logger.error(
                    "could not remove all settings from container for device with id: " + device.getDeviceId(), e);
            return "";
        }

        RequestUrlBuilder rub = new RequestUrlBuilder("/content/devices/showDevice.xhtml");
        rub.addParameter("tab", "task");
        rub.addParameter("id", String.valueOf(device.getDeviceId()));
        rub.addParameter("faces-redirect", "true");

        return rub.buildUrl();
    }


    /**
     * confirm container reset password action.
     * 
     * @return navigation to show device overview (show device dialog)
     */
    public String onConfirmContainerResetPassword() {
        logger.debug("onConfirmContainerResetPassword()");

        if (!checkContainerResetPassword(false)) {
            return "";
        }

        showContainerResetPassword = false;
        try {
            deviceService.containerResetPasswordNowForDevice(device.getDeviceId());
            Utilities.addGlobalMessageToContext("general_task_created", "general_task_created",
                    FacesMessage.SEVERITY_INFO);
        } catch (PersistenceOperationException e) {
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            logger.error("could not reset container password for device with id: "
                    + device.getDeviceId(), e);
            return "";
        }

        RequestUrlBuilder rub = new RequestUrlBuilder("/content/devices/showDevice.xhtml");
        rub.addParameter("tab", "task");
        rub.addParameter("id", String.valueOf(device.getDeviceId()));
        rub.addParameter("faces-redirect", "true");

        return rub.buildUrl();
    }


    /**
     * cancel ContainerLock.
     * 
     * @return "" (no navigation)
     */
    public String onCancelContainerLock() {
        logger.debug("onCancelContainerLock()");
        showContainerLock = false;
        return "";
    }


    /**
     * cancel ContainerUnlock.
     * 
     * @return "" (no navigation)
     */
    public String onCancelContainerUnlock() {
        logger.debug("onCancelContainerUnlock()");
        showContainerUnlock = false;
        return "";
    }


    /**
     * cancel ContainerRemoveAllSettings.
     * 
     * @return "" (no navigation)
     */
    public String onCancelContainerRemoveAllSettings() {
        logger.debug("onCancelContainerRemoveAllSettings()");
        showContainerRemoveAllSettings = false;
        return "";
    }


    public String onCancelContainerResetPassword() {
        logger.debug("onCancelContainerResetPassword()");
        showContainerResetPassword = false;
        return "";
    }


    public String onCancelTriggerSmsec() {
        logger.debug("onCancelTriggerSmsec()");
        showTriggerSMSecScanNowDialog = false;
        return "";
    }


    /**
     * Check methods have two callers. The view passes true, so it can enable or hide a control
     * without side effects. Action handlers pass false, so a request that fails the check is
     * rejected. Both rights and device state must hold.
     */
    public boolean checkTriggerSmsec(boolean methodCallByUi) {

        boolean status = SecurityUtilities.hasUserSufficientRights("DEVICE_SMSEC_SCAN_NOW") && BooleanParser.isValueTrue(device.getPropertyValue("smsec_app.enrolled"));

        // only direct (non-UI) calls are rejected
        if (!status && !methodCallByUi) {
            SecurityUtilities.rejectRequest();
        }

        return status;
    }


    public String onConfirmTriggerSmsec() {
        logger.debug("onConfirmTriggerSmsec()");

        // The check runs again on confirm because the rights or the device state can change after
        // the dialog was opened. A confirm request can also arrive without the dialog ever being
        // shown.
        if (!checkTriggerSmsec(false)) {
            return "";
        }

        showTriggerSMSecScanNowDialog = false;

        try {
            deviceService.triggerSMSecScanNow(device.getDeviceId());
            Utilities.addGlobalMessageToContext("general_task_created", "general_task_created", FacesMessage.SEVERITY_INFO);
        } catch (PersistenceOperationException e) {
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            logger.error("could not create trigger SMSec scan now transition for " + device, e);
            return "";
        }

        // After the task is created, the redirect goes to the device page with the task tab
        // selected. A faces-redirect makes the browser issue a fresh GET, so reloading the page
        // does not post the action again.
        RequestUrlBuilder rub = new RequestUrlBuilder("/content/devices/showDevice.xhtml");
        rub.addParameter("tab", "task");
        rub.addParameter("id", String.valueOf(device.getDeviceId()));
        rub.addParameter("faces-redirect", "true");
        return rub.buildUrl();
    }


    public String onTriggerSmsec() {
        logger.debug("onTriggerSmsec()");
        if (!checkTriggerSmsec(false)) {
            return "";
        }

        showTriggerSMSecScanNowDialog = true;

        return "";
    }


    public boolean checkLockDevice(boolean methodCallByUi) {

        // Recompute the flag from the device first, so the status below reflects the device as it
        // is now.
        lockDeviceWithCurrentCodeAvailable = DeviceUtils.isLockDeviceWithCurrentCodeAvailable(device);
        boolean status = SecurityUtilities.hasUserSufficientRights("DEVICE_LOCK") && isLockDeviceWithCurrentCodeAvailable();

        if (!status && !methodCallByUi) {
            SecurityUtilities.rejectRequest();
        }

        return status;
    }


    public String onConfirmLockDevice() {
        logger.debug("onConfirmLockDevice()");

        if (!checkLockDevice(false)) {
            return "";
        }

        showLockDeviceDialog = false;

        try {
            deviceService.lockDeviceNow(device.getDeviceId(), lockScreenMessage, lockScreenPhonenumber);
            Utilities.addGlobalMessageToContext("general_task_created", "general_task_created", FacesMessage.SEVERITY_INFO);
        } catch (PersistenceOperationException e) {
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            logger.error("could not create lock transition for " + device, e);
            return "";
        }

        RequestUrlBuilder rub = new RequestUrlBuilder("/content/devices/showDevice.xhtml");
        rub.addParameter("tab", "task");
        rub.addParameter("id", String.valueOf(device.getDeviceId()));
        rub.addParameter("faces-redirect", "true");
        return rub.buildUrl();
    }


    public String onLockDevice() {
        logger.debug("onLockDevice()");
        if (!checkLockDevice(false)) {
            return "";
        }

        showLockDeviceDialog = true;

        // Clear the previous input, so each lock dialog starts empty.
        lockScreenMessage = "";
        lockScreenPhonenumber = "";

        return "";
    }


    public boolean checkRemoveLockCode(boolean methodCallByUi) {

        removeLockCodeAvailable = DeviceUtils.isRemoveLockCodeAvailabale(device);
        boolean status = SecurityUtilities.hasUserSufficientRights("DEVICE_LOCK") && isRemoveLockCodeAvailable();

        if (!status && !methodCallByUi) {
            SecurityUtilities.rejectRequest();
        }

        return status;
    }


    public String onConfirmRemoveLockCode() {
        logger.debug("onConfirmRemoveLockCode()");

        if (!checkRemoveLockCode(false)) {
            return "";
        }

        showRemoveLockCodeDialog = false;

        try {
            // Null means no replacement code is sent. The Android variant sends the generated
            // password instead.
            deviceService.removeLockCodeNow(device.getDeviceId(), null);
            Utilities.addGlobalMessageToContext("general_task_created", "general_task_created", FacesMessage.SEVERITY_INFO);
        } catch (PersistenceOperationException e) {
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            logger.error("could not create remove lock code transition for " + device, e);
            return "";
        }

        RequestUrlBuilder rub = new RequestUrlBuilder("/content/devices/showDevice.xhtml");
        rub.addParameter("tab", "task");
        rub.addParameter("id", String.valueOf(device.getDeviceId()));
        rub.addParameter("faces-redirect", "true");
        return rub.buildUrl();
    }


    public String onRemoveLockCode() {
        logger.debug("onRemoveLockCode()");
        if (!checkRemoveLockCode(false)) {
            return "";
        }

        showRemoveLockCodeDialog = true;
        return "";
    }


    public boolean checkRemoveLockCodeForAndroid(boolean methodCallByUi) {

        resetCurrentLockCodeAvailable = DeviceUtils.isResetCurrentLockCodeAvailable(device);
        boolean status = SecurityUtilities.hasUserSufficientRights("DEVICE_LOCK") && isResetCurrentLockCodeAvailable();

        if (!status && !methodCallByUi) {
            SecurityUtilities.rejectRequest();
        }

        return status;
    }


    public String onConfirmRemoveLockCodeForAndroid() {
        logger.debug("onConfirmRemoveLockCodeForAndroid()");

        if (!checkRemoveLockCodeForAndroid(false)) {
            return "";
        }

        showRemoveLockCodeForAndroidDialog = false;

        try {
            deviceService.removeLockCodeNow(device.getDeviceId(), removeLockCodeForAndroid);
            Utilities.addGlobalMessageToContext("general_task_created", "general_task_created", FacesMessage.SEVERITY_INFO);
        } catch (PersistenceOperationException e) {
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            logger.error("could not create remove lock code transisition for " + device, e);
            return "";
        }

        RequestUrlBuilder rub = new RequestUrlBuilder("/content/devices/showDevice.xhtml");
        rub.addParameter("tab", "task");
        rub.addParameter("id", String.valueOf(device.getDeviceId()));
        rub.addParameter("faces-redirect", "true");
        return rub.buildUrl();
    }


    public boolean checkResetSMEPassword(boolean methodCallByUi) {

        // The user needs the right, an enrolled ssw or sse app, and the page must not be in edit
        // mode.
        boolean status = SecurityUtilities.hasUserSufficientRights("DEVICE_RESETSMEPASSWORD") && ((BooleanParser.isValueTrue(device.getPropertyValue("ssw_app.enrolled"))) || (BooleanParser.isValueTrue(device.getPropertyValue("sse_app.enrolled")))) && !editMode;

        if (!status && !methodCallByUi) {
            SecurityUtilities.rejectRequest();
        }

        return status;
    }


    public String onResetSMEPassword() {
        logger.debug("onResetSMEPassword()");

        if (!checkResetSMEPassword(false)) {
            return "";
        }

        showResetSMEPassword = true;
        return "";
    }


    public String onConfirmResetSMEPassword() {
        logger.debug("onConfirmResetSMEPassword()");

        if (!checkResetSMEPassword(false)) {
            return "";
        }

        showResetSMEPassword = false;

        try {
            // Reload the device before changing it, so the property is set on the latest stored
            // copy rather than the copy held since the view was built. If the reload fails, the
            // user is sent back to the device list.
            device = deviceService.get(device.getDeviceId());

            refreshDeviceInformation();
        } catch (ObjectNotFoundException e) {
            logger.error("could not find device with id " + device.getDeviceId(), e);
            Utilities.addGlobalMessageToContext("could_not_find", "could_not_find", FacesMessage.SEVERITY_ERROR);
            Utilities.navigateToPage("/content/devices/listDevices.xhtml");
            return "";
        } catch (PersistenceOperationException | NonUniqueException e) {
            logger.error("could not find device with id " + device.getDeviceId() + " - database error", e);
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            Utilities.navigateToPage("/content/devices/listDevices.xhtml");
            return "";
        } catch (ConcurrentModificationException e) {
            logger.error("could not find device with id " + device.getDeviceId() + " - concurrency issue", e);
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            Utilities.navigateToPage("/content/devices/listDevices.xhtml");
            return "";
        }

        // This is a server-type property. The value "1" is written on every confirm.
        device.setProperty("SME reset", "1", DevicePropertyType.server);

        try {
            deviceService.save(device);
            Utilities.addGlobalMessageToContext("general_modifications_saved", "general_modifications_saved", FacesMessage.SEVERITY_INFO);
        } catch (ConcurrentModificationException cme) {
            logger.warn("could not save device \"" + device + "\"", cme);
            Utilities.addGlobalMessageToContext("could_not_save", "could_not_save", FacesMessage.SEVERITY_ERROR);
        } catch (NoMoreDevicesAllowedException e) {
            Utilities.addGlobalMessageToContext("errordescr_server_license_maximum_reached", "errordescr_server_license_maximum_reached", FacesMessage.SEVERITY_ERROR);
            logger.error("could not save " + device, e);
            return "";
        } catch (NonUniqueException nue) {
            // The serial number is passed as the message parameter for the uniqueness failure.
            String tmp[] = { device.getPropertyValue("serial number") };
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", tmp, FacesMessage.SEVERITY_ERROR);
            logger.info("could not save device", nue);
            return "";
        } catch (PersistenceOperationException poe) {
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            logger.error("could not save " + device, poe);
            return "";
        } catch (OperationFailedException ofe) {
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            logger.error("could not save " + device, ofe);
            return "";
        } catch (ObjectNotFoundException onfe) {
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            logger.error("could not save " + device, onfe);
            return "";
        }
        RequestUrlBuilder rub = new RequestUrlBuilder("/content/devices/showDevice.xhtml");
        rub.addParameter("id", String.valueOf(device.getDeviceId()));
        rub.addParameter("faces-redirect", "true");
        return rub.buildUrl();
    }


    public boolean checkResetActiveSyncId(boolean methodCallByUi) {

        // Only managed Android devices that have an ActiveSync id can be reset, and not while in
        // edit mode.
        boolean status = SecurityUtilities.hasUserSufficientRights("DEVICE_RESET_ACTIVE_SYNC_ID") && isDeviceManaged() && isAndroidDevice() && isActiveSyncIdAvailable() && !editMode;

        if (!status && !methodCallByUi) {
            SecurityUtilities.rejectRequest();
        }

        return status;
    }


    public String onResetActiveSyncId() {
        logger.debug("onResetActiveSyncId()");

        if (!checkResetActiveSyncId(false)) {
            return "";
        }

        showResetActiveSyncId = true;
        return "";
    }


    public String onConfirmResetActiveSyncId() {
        logger.debug("onConfirmResetActiveSyncId()");

        if (!checkResetActiveSyncId(false)) {
            return "";
        }

        showResetActiveSyncId = false;

        // Setting the custom property to an empty string clears it. Unlike the SME reset, the
        // view's copy is saved without reloading it first.
        device.setProperty("ActiveSync ID", "", DevicePropertyType.custom);
        try {
            deviceService.save(device);
            Utilities.addGlobalMessageToContext("general_modifications_saved", "general_modifications_saved", FacesMessage.SEVERITY_INFO);
        } catch (ConcurrentModificationException cme) {
            logger.warn("could not save device \"" + device + "\"", cme);
            Utilities.addGlobalMessageToContext("could_not_save", "could_not_save", FacesMessage.SEVERITY_ERROR);
        } catch (NoMoreDevicesAllowedException e) {
            Utilities.addGlobalMessageToContext("errordescr_server_license_maximum_reached", "errordescr_server_license_maximum_reached", FacesMessage.SEVERITY_ERROR);
            logger.error("could not save " + device, e);
            return "";
        } catch (NonUniqueException nue) {
            String tmp[] = { device.getPropertyValue("serial number") };
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", tmp, FacesMessage.SEVERITY_ERROR);
            logger.info("could not save device", nue);
            return "";
        } catch (PersistenceOperationException poe) {
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            logger.error("could not save " + device, poe);
            return "";
        } catch (OperationFailedException ofe) {
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            logger.error("could not save " + device, ofe);
            return "";
        } catch (ObjectNotFoundException onfe) {
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            logger.error("could not save " + device, onfe);
            return "";
        }
        RequestUrlBuilder rub = new RequestUrlBuilder("/content/devices/showDevice.xhtml");
        rub.addParameter("id", String.valueOf(device.getDeviceId()));
        rub.addParameter("faces-redirect", "true");
        return rub.buildUrl();
    }


    public boolean checkDeleteSmeProfile(boolean methodCallByUi) {
        // Rejection is not decided here. The flag is passed on to the rights check.
        return SecurityUtilities.hasUserSufficientRights("IPHONE_PROFILE_UNINSTALL", methodCallByUi);
    }


    public String onRemoveLockCodeForAndroid() {
        logger.debug("onRemoveLockCodeForAndroid()");
        if (!checkRemoveLockCodeForAndroid(false)) {
            return "";
        }

        // The dialog is opened before the profiles are read, and the catch below closes it again
        // if any step fails.
        showRemoveLockCodeForAndroidDialog = true;

        List<ProfileSection> passwordPolicySections = new ArrayList<>();

        byte[] aesKey = null;
        try {
            // The key is derived per customer, so it only decrypts profiles stored for this
            // customer.
            aesKey = mdmSystemConfig.generateCustomerSpecificKey(customer.getCustomerId());

            // decrypt every installed profile and collect its password policy sections
            for (InstalledProfile profile : device.getInstalledProfiles()) {
                // Each payload is decrypted with the customer key and the system init vector, then
                // read as SMCProfile XML. A failure in any one profile aborts the whole action, so
                // no password is built from a partial set of policies.
                Serializer serializer = new Persister();
                tmpAndroidProfile = serializer.read(SMCProfile.class, new ByteArrayInputStream(AES.decodeAndDecrypt(profile.getPayload(), aesKey, mdmSystemConfig.getAesInitVector())));
                for (ProfileSection section : tmpAndroidProfile.getProfileSections()) {
                    // Only sections of type "passwordPolicy" are kept. Sections are gathered
                    // across all installed profiles, so with no profiles the list passed on is
                    // empty.
                    if ("passwordPolicy".equals(section.getType())) {
                        passwordPolicySections.add(section);
                    }
                }
            }
        } catch (Exception e) {
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            logger.error("could not parse android smc profil for " + device, e);
            showRemoveLockCodeForAndroidDialog = false;
            return "";
        } finally {
            // The key bytes are zeroed on both success and failure, so the derived key does not
            // stay in this array after the method returns.
            if (aesKey != null) Arrays.fill( aesKey, (byte) 0 );
        }

        // The generated password must satisfy all the collected policies at once. It is stored for
        // the confirm step and is not sent here.
        removeLockCodeForAndroid = AndroidProfileUtils.generatePasswordFromPasswordPolicies(passwordPolicySections);

        return "";
    }


    public boolean checkWipeDevice(boolean methodCallByUi) {

        // Wipe is offered only for devices in the managed state.
        wipeAvailable = device.getManagedState().equals(ManagedState.managed);
        boolean status = SecurityUtilities.hasUserSufficientRights("DEVICE_WIPE") && wipeAvailable;

        if (!status && !methodCallByUi) {
            SecurityUtilities.rejectRequest();
        }

        return status;
    }


    public String onConfirmWipeDevice() {
        logger.debug("onConfirmWipeDevice()");

        if (!checkWipeDevice(false)) {
            return "";
        }

        showWipeDeviceDialog = false;

        try {
            deviceService.wipeDeviceNow(device.getDeviceId());
            Utilities.addGlobalMessageToContext("general_task_created", "general_task_created", FacesMessage.SEVERITY_INFO);
        } catch (PersistenceOperationException e) {
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            logger.error("could not create wipe transisition for " + device, e);
            return "";
        }

        RequestUrlBuilder rub = new RequestUrlBuilder("/content/devices/showDevice.xhtml");
        rub.addParameter("tab", "task");
        rub.addParameter("id", String.valueOf(device.getDeviceId()));
        rub.addParameter("faces-redirect", "true");
        return rub.buildUrl();
    }


    public boolean checkModifyNacState(boolean methodCallByUi) {

        // nacAvailable is read as last set rather than recomputed here. Edit mode blocks this
        // change as well.
        boolean status = SecurityUtilities.hasUserSufficientRights("DEVICE_UPDATE_NAC_STATE") && nacAvailable && !editMode;

        if (!status && !methodCallByUi) {
            SecurityUtilities.rejectRequest();
        }

        return status;
    }


    /**
     * Handler for dropdown menu network access control.
     *
     * @return
     */
    public String onModifyNacState()
    {
        logger.debug("onModifyNacState()");
        // With false, a failed check also calls SecurityUtilities.rejectRequest(). The action can
        // be posted even when the UI hides its control, so each handler repeats the check instead
        // of trusting the rendered page.
        if (!checkModifyNacState(false)) return "";

        // The list always offers exactly three choices: auto, allowed and denied.
        // DENIED_BY_COMPLIANCE is never selectable.
        selectableNetworkAccessControlModes = new ArrayList<SelectItem>(3);
        selectableNetworkAccessControlModes.add(new SelectItem(NACState.ALLOWED_BY_COMPLIANCE,
                                                               Utilities.getLocalizedMessage("inv_devices_nacModeAuto")));
        selectableNetworkAccessControlModes.add(new SelectItem(NACState.ALLOWED_BY_ADMIN,
                                                               Utilities.getLocalizedMessage("inv_devices_nacModeAllowed")));
        selectableNetworkAccessControlModes.add(new SelectItem(NACState.DENIED_BY_ADMIN,
                                                               Utilities.getLocalizedMessage("inv_devices_nacModeDenied")));

        // If the device has no NAC state, the preselection is left as it was, which may be the
        // value from an earlier dialog in this view.
        if (device.getNacState() != null)
        {
            // Both compliance states show as "auto", because the dropdown has one entry for
            // compliance-driven mode.
            if (device.getNacState().equals(NACState.ALLOWED_BY_COMPLIANCE) ||
                device.getNacState().equals(NACState.DENIED_BY_COMPLIANCE))
            {
                selectedNetworkAccessControlMode = NACState.ALLOWED_BY_COMPLIANCE;
            }
            else
            {
                // Any other non-null state falls through to DENIED_BY_ADMIN.
                if (device.getNacState().equals(NACState.ALLOWED_BY_ADMIN))
                {
                    selectedNetworkAccessControlMode = NACState.ALLOWED_BY_ADMIN;
                }
                else
                {
                    selectedNetworkAccessControlMode = NACState.DENIED_BY_ADMIN;
                }
            }

        }

        // The dialog opens only after the list and preselection are built, so it never renders
        // stale choices.
        showNetworkAccessControlDialog = true;

        return "";

    }


    /**
     * Handler for network access control (nac) ok button.
     *
     * @return
     */
    public String onConfirmModifyNacState()
    {
        logger.debug("onConfirmModifyNacState()");

        // Checked again on confirm, because rights, edit mode or availability may have changed
        // since the dialog opened.
        if (!checkModifyNacState(false)) return "";

        showNetworkAccessControlDialog = false;

        // The comparison is against the stored state, not the preselection. A device in
        // DENIED_BY_COMPLIANCE with "auto" left selected still differs, so it is stored as
        // ALLOWED_BY_COMPLIANCE and saved.
        if (!device.getNacState().equals(selectedNetworkAccessControlMode))
        {
            if (NACState.ALLOWED_BY_ADMIN.equals(selectedNetworkAccessControlMode))
            {
                logger.info("changing network access control mode for device \"" + device + "\" to allowed");
            }
            else if (NACState.DENIED_BY_ADMIN.equals(selectedNetworkAccessControlMode))
            {
                logger.info("changing network access control mode for device \"" + device + "\" to denied");
            }
            else if (NACState.ALLOWED_BY_COMPLIANCE.equals(selectedNetworkAccessControlMode))
            {
                logger.info("changing network access control mode for device \"" + device + "\" to auto mode");
            }

            // The in-memory device is changed before saving. On the failures that return "", the
            // page stays on this view holding the unsaved value.
            device.setNacState(selectedNetworkAccessControlMode);

            try
            {
                deviceService.save(device);
                Utilities.addGlobalMessageToContext("general_modifications_saved",
                                                    "general_modifications_saved",
                                                    FacesMessage.SEVERITY_INFO);
            }
            catch (NoMoreDevicesAllowedException nmdae)
            {
                Utilities.addGlobalMessageToContext("errordescr_server_license_maximum_reached",
                                                    "errordescr_server_license_maximum_reached",
                                                    FacesMessage.SEVERITY_ERROR);
                logger.error("could not save " + device, nmdae);
                return "";
            }
            catch (ConcurrentModificationException cme)
            {
                logger.warn("could not save device \"" + device + "\"", cme);
                Utilities.addGlobalMessageToContext("could_not_save", "could_not_save", FacesMessage.SEVERITY_ERROR);
            }
            catch (NonUniqueException nue)
            {
                // The serial number fills a parameter of the error message.
                final String[] tmp = {device.getPropertyValue("serial number")};
                Utilities.addGlobalMessageToContext("error_occurred",
                                                    "error_occurred",
                                                    tmp,
                                                    FacesMessage.SEVERITY_ERROR);
                logger.info("could not save device", nue);
                return "";
            }
            catch (PersistenceOperationException poe)
            {
                Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
                logger.error("could not save " + device, poe);
                return "";
            }
            catch (OperationFailedException ofe)
            {
                Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
                logger.error("could not save " + device, ofe);
                return "";
            }
            catch (ObjectNotFoundException onfe)
            {
                Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
                logger.error("could not save " + device, onfe);
                return "";
            }
        }

        // Also reached when nothing changed. faces-redirect=true makes JSF send a redirect, so the
        // device page is loaded fresh instead of re-rendering this view.
        RequestUrlBuilder rub = new RequestUrlBuilder("/content/devices/showDevice.xhtml");
        rub.addParameter("id", String.valueOf(device.getDeviceId()));
        rub.addParameter("faces-redirect", "true");

        return rub.buildUrl();

    }


    /**
     * Check the access rights for modifying the easState of the device.
     *
     * @param methodCallByUi
     * @return
     */
    public boolean checkModifyEasState(boolean methodCallByUi)
    {
        boolean status = SecurityUtilities.hasUserSufficientRights("MODIFY_EAS_PERMISSION")
                         && easAvailable
                         && !editMode;
        if (!status && !methodCallByUi)
        {
            SecurityUtilities.rejectRequest();
        }

        return status;
    }


    /**
     * Handler for dropdown menu easState.
     *
     * @return
     */
    public String onModifyEasState()
    {
        logger.debug("onModifyEasState()");
        // Same pattern as the NAC handlers, applied to the ActiveSync state.
        if (!checkModifyEasState(false)) return "";

        selectableEasModes = new ArrayList<SelectItem>(3);
        // The labels reuse the NAC message keys, so EAS and NAC dropdowns show the same texts.
        selectableEasModes.add(new SelectItem(EASState.ALLOWED_BY_COMPLIANCE,
                                              Utilities.getLocalizedMessage("inv_devices_nacModeAuto")));
        selectableEasModes.add(new SelectItem(EASState.ALLOWED_BY_ADMIN,
                                              Utilities.getLocalizedMessage("inv_devices_nacModeAllowed")));
        selectableEasModes.add(new SelectItem(EASState.DENIED_BY_ADMIN,
                                              Utilities.getLocalizedMessage("inv_devices_nacModeDenied")));

        // A null EAS state leaves the earlier preselection untouched.
        if (device.getEasState() != null)
        {
            // Both compliance states map to the single "auto" entry; any other non-null state maps
            // to DENIED_BY_ADMIN.
            if (device.getEasState().equals(EASState.ALLOWED_BY_COMPLIANCE) ||
                device.getEasState().equals(EASState.DENIED_BY_COMPLIANCE))
            {
                selectedEasMode = EASState.ALLOWED_BY_COMPLIANCE;
            }
            else
            {
                if (device.getEasState().equals(EASState.ALLOWED_BY_ADMIN))
                {
                    selectedEasMode = EASState.ALLOWED_BY_ADMIN;
                }
                else
                {
                    selectedEasMode = EASState.DENIED_BY_ADMIN;
                }
            }

        }

        showEasStateDialog = true;

        return "";

    }


    /**
     * Handler for easState ok button.
     *
     * @return
     */
    public String onConfirmModifyEasState()
    {
        logger.debug("onConfirmModifyEasState()");

        if (!checkModifyEasState(false)) return "";

        showEasStateDialog = false;

        // A DENIED_BY_COMPLIANCE device with "auto" kept selected still differs and is saved as
        // ALLOWED_BY_COMPLIANCE.
        if (!device.getEasState().equals(selectedEasMode))
        {
            if (EASState.ALLOWED_BY_ADMIN.equals(selectedEasMode))
            {
                logger.info("changing active sync mode for device \"" + device + "\" to allowed");
            }
            else if (EASState.DENIED_BY_ADMIN.equals(selectedEasMode))
            {
                logger.info("changing active sync control mode for device \"" + device + "\" to denied");
            }
            else if (EASState.ALLOWED_BY_COMPLIANCE.equals(selectedEasMode))
            {
                logger.info("changing active sync mode for device \"" + device + "\" to auto mode");
            }

            device.setEasState(selectedEasMode);

            try
            {
                deviceService.save(device);
                Utilities.addGlobalMessageToContext("general_modifications_saved",
                                                    "general_modifications_saved",
                                                    FacesMessage.SEVERITY_INFO);
            }
            catch (NoMoreDevicesAllowedException nmdae)
            {
                Utilities.addGlobalMessageToContext("errordescr_server_license_maximum_reached",
                                                    "errordescr_server_license_maximum_reached",
                                                    FacesMessage.SEVERITY_ERROR);
                logger.error("could not save " + device, nmdae);
                return "";
            }
            catch (ConcurrentModificationException cme)
            {
                logger.warn("could not save device \"" + device + "\"", cme);
                Utilities.addGlobalMessageToContext("could_not_save", "could_not_save", FacesMessage.SEVERITY_ERROR);
            }
            catch (NonUniqueException nue)
            {
                final String[] tmp = {device.getPropertyValue("serial number")};
                Utilities.addGlobalMessageToContext("error_occurred",
                                                    "error_occurred",
                                                    tmp,
                                                    FacesMessage.SEVERITY_ERROR);
                logger.info("could not save device", nue);
                return "";
            }
            catch (PersistenceOperationException poe)
            {
                Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
                logger.error("could not save " + device, poe);
                return "";
            }
            catch (OperationFailedException ofe)
            {
                Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
                logger.error("could not save " + device, ofe);
                return "";
            }
            catch (ObjectNotFoundException onfe)
            {
                Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
                logger.error("could not save " + device, onfe);
                return "";
            }
        }

        RequestUrlBuilder rub = new RequestUrlBuilder("/content/devices/showDevice.xhtml");
        rub.addParameter("id", String.valueOf(device.getDeviceId()));
        rub.addParameter("faces-redirect", "true");

        return rub.buildUrl();

    }


    /**
     * Check the access rights for the button to enable automatic screen lock for SSW
     *
     * @param methodCallByUi
     * @return
     */
    public boolean checkModifySmeState(boolean methodCallByUi)
    {
        boolean status = SecurityUtilities.hasUserSufficientRights("DEVICE_MODIFY_SME_AUTO_LOCK")
                         && (BooleanParser.isValueTrue(device.getPropertyValue("ssw_app.enrolled"))
                             || BooleanParser.isValueTrue(device.getPropertyValue("sse_app.enrolled")))
                         && !editMode;
        if (!status && !methodCallByUi)
        {
            SecurityUtilities.rejectRequest();
        }

        return status;
    }


    /**
     * Handler for dropdown menu smeState.
     *
     * @return
     */
    public String onModifySmeState()
    {
        logger.debug("onModifySmeState()");
        // Same pattern as the NAC handlers, applied to the SME state, with the NAC label keys
        // reused.
        if (!checkModifySmeState(false)) return "";

        selectableSmeModes = new ArrayList<SelectItem>(3);
        selectableSmeModes.add(new SelectItem(SMEState.ALLOWED_BY_COMPLIANCE,
                                              Utilities.getLocalizedMessage("inv_devices_nacModeAuto")));
        selectableSmeModes.add(new SelectItem(SMEState.ALLOWED_BY_ADMIN,
                                              Utilities.getLocalizedMessage("inv_devices_nacModeAllowed")));
        selectableSmeModes.add(new SelectItem(SMEState.DENIED_BY_ADMIN,
                                              Utilities.getLocalizedMessage("inv_devices_nacModeDenied")));

        // A null SME state leaves the earlier preselection untouched; the compliance states map to
        // "auto" and anything else to DENIED_BY_ADMIN.
        if (device.getSmeState() != null)
        {
            if (device.getSmeState().equals(SMEState.ALLOWED_BY_COMPLIANCE) ||
                device.getSmeState().equals(SMEState.DENIED_BY_COMPLIANCE))
            {
                selectedSmeMode = SMEState.ALLOWED_BY_COMPLIANCE;
            }
            else
            {
                if (device.getSmeState().equals(SMEState.ALLOWED_BY_ADMIN))
                {
                    selectedSmeMode = SMEState.ALLOWED_BY_ADMIN;
                }
                else
                {
                    selectedSmeMode = SMEState.DENIED_BY_ADMIN;
                }
            }

        }

        showSmeStateDialog = true;

        return "";

    }


    /**
     * Handler for smeState ok button.
     *
     * @return
     */
    public String onConfirmModifySmeState()
    {
        logger.debug("onConfirmModifySmeState()");

        if (!checkModifySmeState(false)) return "";

        showSmeStateDialog = false;

        // A DENIED_BY_COMPLIANCE device with "auto" kept selected is saved as
        // ALLOWED_BY_COMPLIANCE.
        if (!device.getSmeState().equals(selectedSmeMode))
        {
            if (SMEState.ALLOWED_BY_ADMIN.equals(selectedSmeMode))
            {
                logger.info("changing sme mode for device \"" + device + "\" to allowed");
            }
            else if (SMEState.DENIED_BY_ADMIN.equals(selectedSmeMode))
            {
                logger.info("changing sme mode for device \"" + device + "\" to denied");
            }
            else if (SMEState.ALLOWED_BY_COMPLIANCE.equals(selectedSmeMode))
            {
                logger.info("changing sme mode for device \"" + device + "\" to auto mode");
            }

            device.setSmeState(selectedSmeMode);

            try
            {
                deviceService.save(device);
                Utilities.addGlobalMessageToContext("general_modifications_saved",
                                                    "general_modifications_saved",
                                                    FacesMessage.SEVERITY_INFO);
            }
            catch (NoMoreDevicesAllowedException nmdae)
            {
                Utilities.addGlobalMessageToContext("errordescr_server_license_maximum_reached",
                                                    "errordescr_server_license_maximum_reached",
                                                    FacesMessage.SEVERITY_ERROR);
                logger.error("could not save " + device, nmdae);
                return "";
            }
            catch (ConcurrentModificationException cme)
            {
                logger.warn("could not save device \"" + device + "\"", cme);
                Utilities.addGlobalMessageToContext("could_not_save", "could_not_save", FacesMessage.SEVERITY_ERROR);
            }
            catch (NonUniqueException nue)
            {
                final String[] tmp = {device.getPropertyValue("serial number")};
                Utilities.addGlobalMessageToContext("error_occurred",
                                                    "error_occurred",
                                                    tmp,
                                                    FacesMessage.SEVERITY_ERROR);
                logger.info("could not save device", nue);
                return "";
            }
            catch (PersistenceOperationException poe)
            {
                Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
                logger.error("could not save " + device, poe);
                return "";
            }
            catch (OperationFailedException ofe)
            {
                Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
                logger.error("could not save " + device, ofe);
                return "";
            }
            catch (ObjectNotFoundException onfe)
            {
                Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
                logger.error("could not save " + device, onfe);
                return "";
            }
        }

        RequestUrlBuilder rub = new RequestUrlBuilder("/content/devices/showDevice.xhtml");
        rub.addParameter("id", String.valueOf(device.getDeviceId()));
        rub.addParameter("faces-redirect", "true");

        return rub.buildUrl();

    }


    /*
     * Start: Wipe device handling
     */

    /**
     * Shows the wipe device dialog.
     *
     * @return
     */
    public String onWipeDevice()
    {
        logger.debug("onWipeDevice()");
        // The dialog opens only if the check passes; otherwise the request has already been
        // rejected.
        if (!checkWipeDevice(false)) return "";

        showWipeDeviceDialog = true;

        return "";
    }


    /**
     * Checks if the deviceData can be reset:
     * <ul>
     *     <li>User allowed to manage devices</li>
     *     <li>Device id is not null</li>
     *     <li>Device is managed</li>
     *     <li>Not in edit mode</li>
     * </ul>
     *
     * @return
     */
    public boolean checkSetDeviceToUnmanaged(boolean methodCallByUi)
    {
        boolean status = SecurityUtilities.hasUserSufficientRights("DEVICE_RESETLOGINDATA") &&
                         device.getDeviceId() != null &&
                         device.getManagedState() != ManagedState.notManaged &&
                         !editMode;

        if (!status && !methodCallByUi)
        {
            SecurityUtilities.rejectRequest();
        }

        return status;

    }


    /**
     * Resets all data of the device and tries to save the device.
     *
     * @return
     */
    public String onConfirmSetDeviceToUnmanaged()
    {
        logger.debug("onConfirmSetDeviceToUnmanaged()");

        // Re-checked on confirm so a posted request cannot bypass the rights or state rules.
        if (!checkSetDeviceToUnmanaged(false)) return "";

        showSetDeviceToUnmanagedDialog = false;

        // All device data is reset in memory before the save, with notManaged as the new state. If
        // the save fails, the redirect below still discards this in-memory reset.
        DeviceUtils.resetAllDeviceData(device, ManagedState.notManaged);
        try
        {
            deviceService.save(device);
            Utilities.addGlobalMessageToContext("general_modifications_saved",
                                                "general_modifications_saved",
                                                FacesMessage.SEVERITY_INFO);
        }
        catch (NoMoreDevicesAllowedException nmdae)
        {
            Utilities.addGlobalMessageToContext("errordescr_server_license_maximum_reached",
                                                "errordescr_server_license_maximum_reached",
                                                FacesMessage.SEVERITY_ERROR);
            logger.error("could not save " + device, nmdae);
        }
        catch (ConcurrentModificationException cme)
        {
            logger.warn("could not save device \"" + device + "\"", cme);
            Utilities.addGlobalMessageToContext("could_not_save", "could_not_save", FacesMessage.SEVERITY_ERROR);
        }
        catch (NonUniqueException nue)
        {
            final String[] tmp = {device.getPropertyValue("serial number")};
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", tmp, FacesMessage.SEVERITY_ERROR);
            logger.info("could not save device", nue);
        }
        catch (PersistenceOperationException poe)
        {
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            logger.error("could not save " + device, poe);
        }
        catch (OperationFailedException ofe)
        {
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            logger.error("could not save " + device, ofe);
        }
        catch (ObjectNotFoundException onfe)
        {
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            logger.error("could not save " + device, onfe);
        }

        RequestUrlBuilder rub = new RequestUrlBuilder("/content/devices/showDevice.xhtml");
        rub.addParameter("id", String.valueOf(device.getDeviceId()));
        rub.addParameter("faces-redirect", "true");

        return rub.buildUrl();

    }


    /**
     * Displays the dialog prompting for resetting all the device data.
     *
     * @return
     */
    public String onSetDeviceToUnmanaged()
    {
        logger.debug("onSetDeviceToUnmanaged()");
        if (!checkSetDeviceToUnmanaged(false)) return "";
        showSetDeviceToUnmanagedDialog = true;
        return "";
    }


    /**
     * Only hides the dialog; no device data is touched.
     */
    public void onCancelSetDeviceToUnmanaged()
    {
        showSetDeviceToUnmanagedDialog = false;
    }


    /**
     * @param methodCallByUi
     *
     * @return true if the current user is authorized to enroll the current device, false otherwise
     */
    public boolean checkEnrollDeviceNow(boolean methodCallByUi)
    {
        final boolean status = SecurityUtilities.hasUserSufficientRights("DEVICE_ENROLL") && !isDeviceManaged() && !editMode;
        if (!status && !methodCallByUi)
        {
            SecurityUtilities.rejectRequest();
        }

        return status;
    }


    /**
     * Invoked when the enroll device dialog is opened.
     *
     * @return
     */
    public String onEnrollDeviceNow()
    {
        logger.debug("onEnrollDevicesNow()");
        // The flag takes the check result, so a rejected request leaves the dialog closed.
        showEnrollDialog = checkEnrollDeviceNow(false);
        return "";
    }


    /**
     * Invoked when the confirm enroll dialog is confirmed. The Device will be enrolled.
     *
     * @return
     */
    public String onConfirmEnrollDeviceNow()
    {
        logger.info("onConfirmEnrollDevicesNow()");

        // Re-checked on confirm because the device may have become managed or the rights may have
        // changed.
        if (!checkEnrollDeviceNow(false)) return "";

        showEnrollDialog = false;
        // The builder is created before the try so the "tab" parameter can be added on success
        // only.
        RequestUrlBuilder rub = new RequestUrlBuilder("/content/devices/showDevice.xhtml");

        try
        {
            // The property is saved before enrollDeviceNow is called with just the id, so the
            // enrollment works on the stored device with this property set.
            device.setProperty("RCS_MCC", "EMAIL_HREF", DevicePropertyType.server);
            deviceService.save(device);
            deviceService.enrollDeviceNow(device.getDeviceId());
            Utilities.addGlobalMessageToContext("general_task_created",
                                                "general_task_created",
                                                FacesMessage.SEVERITY_INFO);
            // Only on success does the redirect open the task tab; after a failure the device page
            // opens on its default tab.
            rub.addParameter("tab", "task");
        }
        catch (PersistenceOperationException | OperationFailedException | NoMoreDevicesAllowedException e)
        {
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            logger.error("could not enroll device with id: " + device.getDeviceId(), e);
        }
        // The id and redirect parameters are added in every case, so the user always returns to
        // the device page.
        rub.addParameter("id", String.valueOf(device.getDeviceId()));
        rub.addParameter("faces-redirect", "true");

        return rub.buildUrl();
    }


    /**
     * When methodCallByUi is false, a failed check also calls rejectRequest. Action handlers pass
     * false, so rights and state are checked again on submit, not only when the page is rendered.
     * Handlers that return void pass true and show an error message instead.
     */
    public boolean checkReconfigureSmcApp(boolean methodCallByUi) {
        boolean status = SecurityUtilities.hasUserSufficientRights("DEVICE_RECONFIGURE_SMC_APP") && isDeviceManaged() && !editMode &&
                (isWinPhoneDevice() || isIosDevice());
        if (!status && !methodCallByUi) {
            SecurityUtilities.rejectRequest();
        }

        return status;
    }


    public String onReconfigureSmcApp() {
        logger.debug("onReconfigureSmcApp()");

        if (!checkReconfigureSmcApp(false)) {
            return "";
        }

        showReconfigureSmcAppDialog = true;
        return "";
    }


    public String onConfirmReconfigureSmcApp() {
        logger.info("onConfirmReconfigureSmcApp()");

        if (!checkReconfigureSmcApp(false)) {
            return "";
        }

        showReconfigureSmcAppDialog = false;

        try {
            deviceService.reconfigureSmcAppForDeviceNow(device.getDeviceId());

            Utilities.addGlobalMessageToContext("general_task_created", "general_task_created", FacesMessage.SEVERITY_INFO);
        } catch (PersistenceOperationException e) {
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            logger.error("could not reconfigure smc app for device with id: " + device.getDeviceId(), e);
            return "";
        }

        // Redirects to the task tab of the same device, where the created task is listed.
        // faces-redirect makes JSF send a redirect rather than a forward.
        RequestUrlBuilder rub = new RequestUrlBuilder("/content/devices/showDevice.xhtml");
        rub.addParameter("tab", "task");
        rub.addParameter("id", String.valueOf(device.getDeviceId()));
        rub.addParameter("faces-redirect", "true");
        return rub.buildUrl();
    }


    public boolean checkActivationLockBypass(boolean methodCallByUi) {
        // All flags and serialNumber must have been filled in beforehand. A null serial number
        // alone blocks the bypass.
        boolean status = SecurityUtilities.hasUserSufficientRights("DEVICE_PERFORM_ACTIVATION_LOCK_BYPASS", methodCallByUi) &&
                productNameAvailable && (serialNumber != null) && activationLockBypassCodeAvailable && supervised &&
                activationLockBypassActivatedForCustomer && !editMode;

        if (!status && !methodCallByUi) {
            SecurityUtilities.rejectRequest();
        }

        return status;
    }


    public String onActivationLockBypass() {
        logger.debug("onActivationLockBypass()");

        if (!checkActivationLockBypass(false)) {
            return "";
        }

        showActivationLockBypassDialog = true;
        return "";
    }


    public String onConfirmActivationLockBypass() {
        logger.info("onConfirmActivationLockBypass()");

        if (!checkActivationLockBypass(false)) {
            return "";
        }

        showActivationLockBypassDialog = false;

        try {
            deviceService.activationLockBypassForDeviceNow(device.getDeviceId());
            Utilities.addGlobalMessageToContext("general_task_created", "general_task_created", FacesMessage.SEVERITY_INFO);
        } catch (PersistenceOperationException e) {
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            logger.error("could not perform activation lock bypass for device with id: " + device.getDeviceId(),
                    e
            );
            return "";
        }

        RequestUrlBuilder rub = new RequestUrlBuilder("/content/devices/showDevice.xhtml");
        rub.addParameter("tab", "task");
        rub.addParameter("id", String.valueOf(device.getDeviceId()));
        rub.addParameter("faces-redirect", "true");
        return rub.buildUrl();
    }



    public boolean checkSyncDeviceNow(boolean methodCallByUi) {
        // Refreshed from the device on every call, so isSyncAvailable reflects the current device.
        syncAvailable = DeviceUtils.isSyncAvailable(device);
        boolean status = SecurityUtilities.hasUserSufficientRights("DEVICE_SYNC") && isSyncAvailable();

        if (!status && !methodCallByUi) {
            SecurityUtilities.rejectRequest();
        }

        return status;
    }


    public String onSyncDeviceNow() {
        logger.info("onSyncDeviceNow()");

        if (!checkSyncDeviceNow(false)) {
            return "";
        }

        try {
            deviceService.syncDeviceNow(device.getDeviceId());
            Utilities.addGlobalMessageToContext("general_task_created", "general_task_created", FacesMessage.SEVERITY_INFO);
        } catch (PersistenceOperationException e) {
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            logger.error("could not sync device with id: " + device.getDeviceId(), e);
            return "";
        }
        RequestUrlBuilder rub = new RequestUrlBuilder("/content/devices/showDevice.xhtml");
        rub.addParameter("tab", "task");
        rub.addParameter("id", String.valueOf(device.getDeviceId()));
        rub.addParameter("faces-redirect", "true");
        return rub.buildUrl();
    }



    public boolean checkSendTextMessageToDevice(boolean methodCallByUi) {
        // Refreshed from the device on every call, so isSendMessageAvailable reflects the current
        // device.
        sendMessageAvailable = DeviceUtils.isSendMessageAvailable(device);
        boolean status = SecurityUtilities.hasUserSufficientRights("TEXTSMS_CREATE") && isSendMessageAvailable();

        if (!status && !methodCallByUi) {
            SecurityUtilities.rejectRequest();
        }

        return status;
    }



    public String onSendTextMessageToDevice() {
        logger.debug("onSendTextMessageToDevice()");

        if (!checkSendTextMessageToDevice(false)) {
            return "";
        }
        // Cleared each time so the dialog never shows an earlier message.
        textMessage = "";
        showTextMessageDialog = true;
        return "";
    }


    public String onConfirmSendTextMessageToDevice() {
        logger.debug("onConfirmSendTextMessageToDevices()");

        if (!checkSendTextMessageToDevice(false)) {
            return "";
        }

        // Null or empty text is refused with the standard minimum-length message (minimum 1) on
        // the textarea, and the dialog stays open.
        if (textMessage == null || textMessage.isEmpty()) {
            Utilities.addErrorToComponent("showDeviceForm:textMessageTextarea", "javax.faces.validator.LengthValidator.MINIMUM", "javax.faces.validator.LengthValidator.MINIMUM", new String[]{"1"}, FacesMessage.SEVERITY_ERROR);
            return "";
        }

        showTextMessageDialog = false;

        try {
            deviceService.sendTextMessageToDevice(device.getDeviceId(), textMessage);
            Utilities.addGlobalMessageToContext("general_task_created", "general_task_created", FacesMessage.SEVERITY_INFO);
        } catch (Exception e) {
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            logger.error("could not sync device with id: " + device.getDeviceId(), e);
            return "";
        }

        RequestUrlBuilder rub = new RequestUrlBuilder("/content/devices/showDevice.xhtml");
        rub.addParameter("tab", "task");
        rub.addParameter("id", String.valueOf(device.getDeviceId()));
        rub.addParameter("faces-redirect", "true");
        return rub.buildUrl();
    }


    public boolean checkNewCustomProperty(boolean methodCallByUi) {
        boolean status = SecurityUtilities.hasUserSufficientRights("DEVICE_UPDATE") &&
                SecurityUtilities.hasUserSufficientRights("DEVICE_UPDATE_CUSTOM_PROPERTIES") && editMode;

        if (!status && !methodCallByUi) {
            SecurityUtilities.rejectRequest();
        }

        return status;
    }


    public void onNewCustomProperty() {
        logger.debug("onNewCustomProperty()");

        if (!checkNewCustomProperty(true)) {
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            logger.error("user has insufficient rights, action not allowed.");
            return;
        }

        showCustomPropertyDialog = true;
        newProperty = true;
        // Typed as custom so the duplicate check can tell it apart from device-reported
        // properties.
        tmpCustomProp = new DeviceProperty();
        tmpCustomProp.setType(DevicePropertyType.custom);
    }


    public boolean checkEditCustomProperty(boolean methodCallByUi) {
        boolean status = SecurityUtilities.hasUserSufficientRights("DEVICE_UPDATE_CUSTOM_PROPERTIES") && editMode;

        if (!status && !methodCallByUi) {
            SecurityUtilities.rejectRequest();
        }

        return status;
    }


    public void onEditCustomProperty(String key) {
        logger.debug("onEditCustomProperty()");

        if (!checkEditCustomProperty(true)) {
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            logger.error("user has insufficient rights, action not allowed.");

            return;
        }

        showCustomPropertyDialog = true;
        newProperty = false;

        // A null key, or a key not found below, opens the dialog with whatever tmpCustomProp
        // already holds.
        if (key == null) {
            return;
        }

        for (DeviceProperty prop : customDeviceProperties) {
            if (prop.getPropertyKey().equals(key)) {
                tmpCustomProp = prop;
                break;
            }
        }

    }


    public void onCancelCustomProperty() {
        logger.debug("onCancelCustomProperty()");
        showCustomPropertyDialog = false;
        newProperty = false;
        // A fresh object, so the next dialog does not show the cancelled input. Its type is not
        // set here.
        tmpCustomProp = new DeviceProperty();
    }


    public void onCancelDeleteCustomPropertyDialog() {
        logger.debug("cancelDeleteCustomPropertyDialog()");
        showCustomPropertyDeleteDialog = false;
    }


    public boolean checkApplyCustomProperty(boolean methodCalledByUi) {
        // && binds tighter than ||: a new property needs the create rights, and an existing one
        // needs the edit rights.
        if (newProperty && !checkNewCustomProperty(methodCalledByUi) || !newProperty && !checkEditCustomProperty(methodCalledByUi)) {
            return false;
        }
        return true;
    }


    public void onApplyCustomProperty() {
        logger.debug("onApplyCustomProperty()");

        if (!checkApplyCustomProperty(true)) {
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            logger.error("user has insufficient rights, action not allowed.");
            return;
        }

        boolean duplicate = false;
        // A new key is a duplicate if the device already has a non-custom property with that key,
        // or a custom one still in the cache. It is also a duplicate if the key is only in the
        // cache, because it was added earlier in this session. A stored custom key deleted in this
        // session is no longer cached, so it may be added again. Edits skip this check.
        if (newProperty && device.getDeviceProperties().containsKey(tmpCustomProp.getPropertyKey())) {
            if (DevicePropertyType.custom.equals(device.getDeviceProperties().get(tmpCustomProp.getPropertyKey()).getType())
                    && customDevicePropertyCache.containsKey(tmpCustomProp.getPropertyKey())) {
                duplicate = true;
            } else if (!DevicePropertyType.custom.equals(device.getDeviceProperties().get(tmpCustomProp.getPropertyKey()).getType())) {
                duplicate = true;
            }
        } else if (newProperty && customDevicePropertyCache.containsKey(tmpCustomProp.getPropertyKey())) {
            duplicate = true;
        }

        if (duplicate) {
            Utilities.addErrorToComponent("showDeviceForm:customPropertyName", "propertykey_duplicate", "propertykey_duplicate", null,  FacesMessage.SEVERITY_ERROR);
            return;
        }

        if (newProperty) {
            // An edited property is the same object that is already in the list, so only new ones
            // are added.
            customDeviceProperties.add(tmpCustomProp);
        }

        // The cache maps key to value for the custom properties pending on this page. The
        // duplicate check and delete rely on it matching the list.
        customDevicePropertyCache.put(tmpCustomProp.getPropertyKey(), tmpCustomProp.getValue());

        // Re-sorted after both add and edit, since an edit may change the key.
        Collections.sort(customDeviceProperties, new DevicePropertyComparator());
        showCustomPropertyDialog = false;
        // Changes stay in memory until the device is saved.
        Utilities.addGlobalMessageToContext("new_value_set_please_save", "new_value_set_please_save", FacesMessage.SEVERITY_INFO);
    }


    public boolean checkDeleteCustomProperty(boolean methodCallByUi) {
        boolean status = SecurityUtilities.hasUserSufficientRights("DEVICE_UPDATE_CUSTOM_PROPERTIES") && editMode;

        if (!status && !methodCallByUi) {
            SecurityUtilities.rejectRequest();
        }

        return status;
    }


    public void onDeleteCustomProperty(String propertyKey) {
        logger.debug("onConfirmDeleteCustomProperty()");

        if (!checkDeleteCustomProperty(true)) {
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            logger.error("user has insufficient rights, action not allowed.");
            return;
        }

        for (DeviceProperty prop : customDeviceProperties) {
            if (prop.getPropertyKey().equals(propertyKey)) {
                tmpCustomProp = prop;
                break;
            }
        }

        showCustomPropertyDeleteDialog = true;
    }


    public void onConfirmDeleteCustomProperty() {
        logger.debug("onDeleteCustomProperty()");

        if (!checkDeleteCustomProperty(true)) {
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            logger.error("user has insufficient rights, action not allowed.");
            return;
        }

        showCustomPropertyDeleteDialog = false;
        // tmpCustomProp was chosen by onDeleteCustomProperty. Removing it from both cache and list
        // lets the same key be added again as new.
        customDevicePropertyCache.remove(tmpCustomProp.getPropertyKey());
        customDeviceProperties.remove(tmpCustomProp);
        Utilities.addGlobalMessageToContext("new_value_set_please_save", "new_value_set_please_save", FacesMessage.SEVERITY_INFO);
    }



    public boolean checkShowComplianceCriteriaSet(boolean methodCallByUi) {
        boolean status = SecurityUtilities.hasUserSufficientRights("COMPLIANCECRITERIASET_SHOW") && !editMode;

        if (!status && !methodCallByUi) {
            SecurityUtilities.rejectRequest();
        }

        return status;
    }


    public String onShowComplianceCriteriaSet() {
        logger.debug("onShowComplianceCriteriaSet()");

        if (!checkShowComplianceCriteriaSet(false)) {
            return "";
        }

        return "/content/compliance/showComplianceCriteriaSetContainer.xhtml?faces-redirect=true";
    }


    public boolean checkShowDeviceGroup(boolean methodCallByUi) {
        // The group link is offered only when checkSetDeviceGroup(true) is false, so show and set
        // never apply together.
        boolean status =
                SecurityUtilities.hasUserSufficientRights("DEVICEGROUP_SHOW") && !checkSetDeviceGroup(true);

        if (!status && !methodCallByUi) {
            SecurityUtilities.rejectRequest();
        }

        return status;
    }


    public String onShowDeviceGroup() {
        logger.debug("onShowDeviceGroup()");

        if (!checkShowDeviceGroup(false)) {
            return "";
        }
        return "/content/devicegroups/showDeviceGroup.xhtml?faces-redirect=true";
    }


    public boolean checkShowInternalSspUSer(boolean methodCallByUi) {
        boolean status = false;

        // The right checked here matches the page onShowInternalSspUSer navigates to.
        if (isInternalLdap) {
            status = SecurityUtilities.hasUserSufficientRights("INTERNAL_USER_SHOW") && !editMode;
        } else {
            status = SecurityUtilities.hasUserSufficientRights("EXTERNAL_USER_SHOW") && !editMode;
        }

        if (!status && !methodCallByUi) {
            SecurityUtilities.rejectRequest();
        }

        return status;
    }


    public String onShowInternalSspUSer() {
        logger.debug("onShowInternalSspUSer()");

        if (!checkShowInternalSspUSer(false)) {
            return "";
        }

        if (isInternalLdap) {
            return "/content/internalusers/showInternalUser.xhtml?faces-redirect=true";
        }
        return "/content/externalusers/showExternalUser.xhtml?faces-redirect=true";
    }


    public boolean checkShowInstalledIosMdmProfileDetails(boolean methodCallByUi) {
        return SecurityUtilities.hasUserSufficientRights("DEVICE_SHOW_IOSPROFILES", methodCallByUi);
    }


    public void onShowInstalledIosMdmProfileDetails(String uuid) {
        logger.debug("onShowInstalledIosMdmProfileDetails()");

        if (!checkShowInstalledIosMdmProfileDetails(true)) {
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            logger.error("user has insufficient rights, action not allowed.");

            return;
        }

        showInstalledIosProfile = true;

        // There is no break, so if several profiles share the uuid, the last one wins. If none
        // match, the previous tmpInstalledProfile is shown.
        for (InstalledProfile profile : mdmProfiles) {
            if (uuid.equals(profile.getUuid())) {
                tmpInstalledProfile = profile;
            }
        }
    }


    public boolean checkShowInstalledAndroidProfileDetails(boolean methodCallByUi) {
        return SecurityUtilities.hasUserSufficientRights("DEVICE_SHOW_ANDROIDPROFILES", methodCallByUi);
    }


    public void onShowInstalledAndroidProfileDetails(String uuid) {
        logger.debug("onShowInstalledAndroidProfileDetails()");

        if (!checkShowInstalledAndroidProfileDetails(true)) {
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            logger.error("user has insufficient rights, action not allowed.");

            return;
        }

        // Only the first profile with a matching uuid is decrypted. The loop breaks after it even
        // if parsing fails. If no profile matches, nothing changes and no dialog opens.
        for (InstalledProfile profile : device.getInstalledProfiles()) {
            if (uuid.equals(profile.getUuid())) {
                byte[] aesKey = null;

                try {
                    // The payload is decrypted with a key derived from the customer id, so
                    // customer must be set first. A null customer throws inside the try and ends
                    // in the general error message.
                    aesKey = mdmSystemConfig.generateCustomerSpecificKey(this.customer.getCustomerId());

                    final Serializer serializer = new Persister();
                    // The decrypted bytes are XML, which Simple XML reads into an SMCProfile.
                    tmpAndroidProfile = serializer.read(SMCProfile.class,
                            new ByteArrayInputStream(AES.decodeAndDecrypt(profile.getPayload(), aesKey, mdmSystemConfig.getAesInitVector())));

                    // create list of sections including state
                    androidProfileSections = new ArrayList<>();
                    for (ProfileSection section : tmpAndroidProfile.getProfileSections()) {
                        androidProfileSections.add(new AndroidProfileSectionWithState(section));
                    }

                    // These flags are set only after the whole profile and its sections are built.
                    // A failing profile leaves the previous view state as it was.
                    showAndroidInstalledProfile = true;
                    showAndroidInstalledProfileSectionDialog = false;
                } catch (Exception e) {
                    logger.error("could not parse android smc profile", e);
                    Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
                } finally {
                    // The key is zeroed in finally so it does not stay in memory after either
                    // success or failure. It is still null if generating the key threw.
                    if (aesKey != null) {
                        // reset aesKey
                        Arrays.fill(aesKey, (byte) 0);
                    }
                }
                break;
            }
        }
    }


    public boolean checkShowInstalledWinPhoneProfileDetails(boolean methodCallByUi) {
        return SecurityUtilities.hasUserSufficientRights("DEVICE_SHOW_WINPHONEPROFILES", methodCallByUi);
    }


    /**
     * Opens one section's detail dialog and hides the profile dialog;
     * onBackAndroidInstalledProfileSection reverses both flags.
     */
    public String onShowAndroidProfileSection(Integer index) {
        logger.debug("onShowAndroidProfileSection()");

        if (!checkShowInstalledAndroidProfileDetails(false)) {
            return "";
        }

        // Unboxing throws NullPointerException for a null index; the index must lie within
        // androidProfileSections.
        int temp = index;
        androidProfileSection = androidProfileSections.get(temp);
        showAndroidInstalledProfile = false;
        showAndroidInstalledProfileSectionDialog = true;
        return "";
    }


    public String onBackAndroidInstalledProfileSection() {
        logger.debug("onBackAndroidInstalledProfileSection()");
        showAndroidInstalledProfile = true;
        showAndroidInstalledProfileSectionDialog = false;
        return "";
    }


    public String onCancelAndroidInstalledProfileDialog() {
        logger.debug("onCancelAndroidInstalledProfileDialog()");
        showAndroidInstalledProfile = false;
        return "";
    }


    public String onCancelInstalledProfile() {
        logger.debug("onCancelInstalledProfile()");
        showDeleteInstalledProfile = false;
        return "";
    }


    public String onCancelAssignPolicy() {
        logger.debug("onCancelAssignPolicy()");
        showAssignPolicyDialog = false;
        return "";
    }


    /**
     * Decides whether the given profile may be removed. UI callers pass true to get only the
     * boolean; action handlers pass false so a denial also calls rejectRequest. Devices that are
     * neither Android nor iOS are always denied, and installedProfile must be non-null for iOS.
     */
    public boolean checkDeleteInstalledProfile(boolean methodCallByUi,
            InstalledProfile installedProfile) {
        boolean status = false;


        if (isAndroidDevice()) {
            status = SecurityUtilities.hasUserSufficientRights(
                    "ANDROID_PROFILE_UNINSTALL");
        } else if (isIosDevice()) {
            if (installedProfile.getProvisioningProfile()) {
                status = SecurityUtilities.hasUserSufficientRights(
                        "IPHONE_PROFILE_UNINSTALL");
            } else {
                // For a non-provisioning iOS profile the right alone is not enough. The MDM base
                // profile can never be removed, and unmanaged profiles only on supervised iOS 7
                // devices.
                status = SecurityUtilities.hasUserSufficientRights(
                        "IPHONE_PROFILE_UNINSTALL")
                        && ((iosMDMBaseProfileIdentifier == null) || !iosMDMBaseProfileIdentifier
                        .equals(installedProfile.getIdentifier()))
                        && ((installedProfile.getIsManaged()) || ios7AndSupervised);
            }

        }
        if (!status && !methodCallByUi) {
            SecurityUtilities.rejectRequest();
        }
        return status;
    }


    public void onDeleteInstalledProfile(InstalledProfile installedProfile) {
        logger.debug("onDeleteIosInstalledMdmProfile()");

        // Passes true so a denial only shows an error message here instead of rejecting the
        // request.
        if (!checkDeleteInstalledProfile(true, installedProfile)) {
            // add global error message because any concrete component could be
            // identified any more
            Utilities.addGlobalMessageToContext(
                    "error_occurred",
                    "error_occurred",
                    FacesMessage.SEVERITY_ERROR);
            logger.error("user has insufficient rights, action not allowed.");
            return;
        }

        showDeleteInstalledProfile = true;
        // Kept in the view-scoped bean between opening the dialog and onConfirmDeinstallProfile;
        // cancelling does not clear it.
        tmpInstalledProfileToDelete = installedProfile;
    }


    public String onConfirmDeinstallProfile() {
        logger.debug("onConfirmDeinstallProfile()");

        // Checked again at confirmation with false, since the dialog was opened in an earlier
        // request; a denial here also calls rejectRequest.
        if (!checkDeleteInstalledProfile(false, tmpInstalledProfileToDelete)) {
            return "";
        }

        showDeleteInstalledProfile = false;

        try {
            deviceService.uninstallProfileForSingleDevice(device.getDeviceId(),
                    tmpInstalledProfileToDelete);
            Utilities.addGlobalMessageToContext(
                    "general_task_created",
                    "general_task_created",
                    FacesMessage.SEVERITY_INFO);
        } catch (PersistenceOperationException e) {
            logger.error("could not start uninstall profile with id "
                    + tmpInstalledProfileToDelete.getInstalledProfileId()
                    + " for " + device, e);
            Utilities.addGlobalMessageToContext(
                    "error_occurred",
                    "error_occurred",
                    FacesMessage.SEVERITY_ERROR);
        }

        // The redirect is built whether or not the task was created, so both outcomes lead to the
        // device's task tab.
        RequestUrlBuilder rub = new RequestUrlBuilder(
                "/content/devices/showDevice.xhtml");
        rub.addParameter("tab", "task");
        rub.addParameter("id", String.valueOf(device.getDeviceId()));
        // faces-redirect is for redirection to another page and rendering it in
        // this very place
        rub.addParameter("faces-redirect", "true");

        return rub.buildUrl();
    }


    public String onCancelDeinstallApp() {
        logger.debug("onCancelDeinstallApp()");
        showUninstalledAppDialog = false;
        return "";
    }


    public void onShowInstalledWinPhoneProfileDetails() {
        logger.debug("onShowInstalledWinPhoneProfileDetails()");

        if (!checkShowInstalledWinPhoneProfileDetails(true)) {
            // add global error message because any concrete component could be
            // identified any more
            Utilities.addGlobalMessageToContext(
                    "error_occurred",
                    "error_occurred",
                    FacesMessage.SEVERITY_ERROR);
            logger.error("user has insufficient rights, action not allowed.");
            return;
        }

        // The flag is set before loading, so it remains true on every early return and on the
        // exception path below.
        showInstalledWinPhoneProfile = true;
        byte[] aesKey = null;
        try {
            List<InstalledProfile> installedProfiles = device
                    .getInstalledProfiles();
            // Exactly one installed profile is expected for a Windows Phone device; a null list,
            // zero or several profiles only log and return, leaving the previous section list
            // untouched.
            if (installedProfiles == null || installedProfiles.size() != 1) {
                logger.error("no installed profiles for device:"
                        + device.getDeviceId());
                return;
            }

            tmpInstalledProfile = installedProfiles.get(0);

            // The key is derived from the customer ID, so customer must be set before this runs;
            // the IV comes from the system configuration rather than the customer.
            aesKey = mdmSystemConfig.generateCustomerSpecificKey(customer
                    .getCustomerId());
            byte[] decryptedPayload = AES.decodeAndDecrypt(
                    tmpInstalledProfile.getPayload(),
                    aesKey,
                    mdmSystemConfig.getAesInitVector());
            WindowsPhoneConfig tmpWinPhoneConfig = WindowsPhoneConfig
                    .fromXml(new String(decryptedPayload, "UTF-8"));

            PasswordPolicy tmpPwdPolicy = null;
            Restrictions tmpRestrictions = null;
            List<EasAccount> tmpEasAccs = null;
            List<RootCertificate> tmpCaCerts = null;
            List<Pkcs12Certificate> tmpPkcs12Certs = null;
            List<Wifi> tmpWifiPolicy = null;
            List<Scep> tmpSceps = null;
            AppRestrictions tmpAppRestrictions = null;

            // The list is replaced only after the payload has decrypted and parsed; a later
            // exception leaves it partly filled.
            tmpWinPhoneConfigSectionsWithState = new ArrayList<WindowsPhoneConfigWithState>();

            // WLAN
            if (tmpWinPhoneConfig.getWifis() != null) {
                tmpWifiPolicy = tmpWinPhoneConfig.getWifis();
                for (Wifi wifi : tmpWifiPolicy) {
                    tmpWinPhoneConfigSectionsWithState
                            .add(new WindowsPhoneConfigWithState(wifi));
                }
            }
            // PASSWORT
            if (tmpWinPhoneConfig.getPasswordPolicy() != null) {
                tmpPwdPolicy = tmpWinPhoneConfig.getPasswordPolicy();
                tmpWinPhoneConfigSectionsWithState
                        .add(new WindowsPhoneConfigWithState(tmpPwdPolicy));
            }

            // RESTRICTIONS
            if (tmpWinPhoneConfig.getRestrictions() != null) {
                tmpRestrictions = tmpWinPhoneConfig.getRestrictions();
                tmpWinPhoneConfigSectionsWithState
                        .add(new WindowsPhoneConfigWithState(tmpRestrictions));
            }

            // EAS
            if (tmpWinPhoneConfig.getEasAccounts() != null) {
                tmpEasAccs = tmpWinPhoneConfig.getEasAccounts();
                for (EasAccount eas : tmpEasAccs) {
                    tmpWinPhoneConfigSectionsWithState
                            .add(new WindowsPhoneConfigWithState(eas));
                }
            }

            // ROOT CERTS (ON TAB CERTS)
            if (tmpWinPhoneConfig.getRootCertificates() != null) {
                tmpCaCerts = tmpWinPhoneConfig.getRootCertificates();
                for (RootCertificate caCert : tmpCaCerts) {
                    tmpWinPhoneConfigSectionsWithState
                            .add(new WindowsPhoneConfigWithState(caCert));
                }
            }

            // CLIENT CERTS (ON TAB CERTS)
            if (tmpWinPhoneConfig.getPkcs12Certificates() != null) {
                tmpPkcs12Certs = tmpWinPhoneConfig.getPkcs12Certificates();
                for (Pkcs12Certificate clientCert : tmpPkcs12Certs) {
                    tmpWinPhoneConfigSectionsWithState
                            .add(new WindowsPhoneConfigWithState(clientCert));
                }
            }

            // SCEP CERTS (ON TAB CERTS)
            if (tmpWinPhoneConfig.getSceps() != null) {
                tmpSceps = tmpWinPhoneConfig.getSceps();
                for (Scep scep : tmpSceps) {
                    tmpWinPhoneConfigSectionsWithState
                            .add(new WindowsPhoneConfigWithState(scep));
                }
            }
            // APP RESTRICTIONS
            if (tmpWinPhoneConfig.getAppRestrictions() != null) {
                tmpAppRestrictions = tmpWinPhoneConfig.getAppRestrictions();
                tmpWinPhoneConfigSectionsWithState
                        .add(new WindowsPhoneConfigWithState(tmpAppRestrictions));
            }

        } catch (Exception e) {
            Utilities.addGlobalMessageToContext(
                    "error_occurred",
                    "error_occurred",
                    FacesMessage.SEVERITY_ERROR);
            logger.error("could not parse WindowsPhoneConfig from installed profile \""
                    + tmpInstalledProfile
                    + "\" for device \""
                    + device
                    + "\".", e);
            return;
        } finally {
            if (aesKey != null) {
                // The per-customer key is zeroed in finally so its bytes do not stay in memory
                // after success, an early return or a failure; aesKey stays null if the failure
                // happens before the key is generated.
                Arrays.fill(aesKey, (byte) 0);
            }
        }
    }


    /**
     * Uninstalling apps needs the right and edit mode; on iOS the app status must also equal
     * "Managed" exactly, and a null status fails. Other platforms are always denied.
     */
    public boolean checkUninstallApp(boolean methodCallByUi,
            InstalledApp installedApp) {
        boolean status = false;

        if (isAndroidDevice()) {
            status = SecurityUtilities
                    .hasUserSufficientRights("SOFTWARE_UNINSTALL")
                    && editMode;
        } else if (isIosDevice()) {
            status = SecurityUtilities
                    .hasUserSufficientRights("SOFTWARE_UNINSTALL")
                    && editMode
                    && "Managed".equals(installedApp.getStatus());
        }
        if (!status && !methodCallByUi) {
            SecurityUtilities.rejectRequest();
        }
        return status;
    }


    public void onUninstallApp(InstalledApp app) {
        logger.debug("onUninstallApp()");

        if (!checkUninstallApp(true, app)) {
            // add global error message because any concrete component could be
            // identified any more
            Utilities.addGlobalMessageToContext(
                    "error_occurred",
                    "error_occurred",
                    FacesMessage.SEVERITY_ERROR);
            logger.error("user has insufficient rights, action not allowed.");
            return;
        }

        showUninstalledAppDialog = true;
        tmpInstalledAppToDelete = app;
    }


    public String onConfirmUninstallApp() {
        logger.debug("onConfirmUninstallApp()");

        // Re-checked on confirm with false so a denial rejects the request instead of showing a
        // message.
        if (!checkUninstallApp(false, tmpInstalledAppToDelete)) {
            return "";
        }

        showUninstalledAppDialog = false;

        try {
            deviceService.uninstallAppForSingleDevice(device.getDeviceId(),
                    tmpInstalledAppToDelete);
            Utilities.addGlobalMessageToContext(
                    "general_task_created",
                    "general_task_created",
                    FacesMessage.SEVERITY_INFO);
        } catch (PersistenceOperationException e) {
            logger.error("could not start uninstall app with id "
                    + tmpInstalledAppToDelete.getInstalledAppId() + " for "
                    + device, e);
            Utilities.addGlobalMessageToContext(
                    "error_occurred",
                    "error_occurred",
                    FacesMessage.SEVERITY_ERROR);
        }

        RequestUrlBuilder rub = new RequestUrlBuilder(
                "/content/devices/showDevice.xhtml");
        rub.addParameter("tab", "task");
        rub.addParameter("id", String.valueOf(device.getDeviceId()));
        // faces-redirect is for redirection to another page and rendering it in
        // this very place
        rub.addParameter("faces-redirect", "true");

        return rub.buildUrl();
    }


    public String onCancelInstallProfile() {
        logger.debug("onCancelInstallProfile()");

        showInstallProfileDialog = false;
        return "";
    }


    /**
     * Starts from allowed and only withdraws permission. Android and iOS need a managed device
     * plus the transfer right, Windows Phone needs the right and a non-null device ID, and any
     * other platform is allowed.
     */
    public boolean checkInstallProfile(boolean methodCallByUi) {
        boolean status = true;
        if (isAndroidDevice()
                && isDeviceManaged()
                && !SecurityUtilities
                .hasUserSufficientRights("ANDROID_PROFILE_TRANSFER")) {
            status = false;
        } else if (isIosDevice()
                && isDeviceManaged()
                && !SecurityUtilities
                .hasUserSufficientRights("IPHONE_PROFILE_TRANSFER")) {
            status = false;
        } else if (isWinPhoneDevice()
                && !SecurityUtilities
                .hasUserSufficientRights("WINDOWS_PHONE_PROFILE_TRANSFER")) {
            status = false;
        }

        // Applied after the rights checks so an unmanaged Android or iOS device is refused even
        // when the user holds the right.
        if (((isAndroidDevice() || isIosDevice()) && !isDeviceManaged())) {
            status = false;
        }

        if (isWinPhoneDevice() && device.getDeviceId() == null) {
            status = false;
        }

        if (!status && !methodCallByUi) {
            SecurityUtilities.rejectRequest();
        }
        return status;
    }


    public String onInstallProfile() {
        // Delegates with a null argument, unlike the assign handlers, which pass a specific
        // profile type.
        return onInstallProfile(null);
    }


    /**
     * The else-if order matters: an unmanaged Android device fails first, then a missing license,
     * then iOS is refused outright; devices that are neither Android nor iOS pass once the license
     * is available.
     */
    public boolean checkAssignSmSecProfile(boolean methodCallByUi) {
        boolean status = true;
        // condition 1: android_device && device managed
        if (isAndroidDevice() && !isDeviceManaged()) {
            status = false;
            // condition 2: is smsec license available
        } else if (!isAdvancedLicenseAvailable()) {
            status = false;
            // condition 3: device == ios
        } else if (isIosDevice()) {
            status = false;
            // condition 4: android && right ANDROID_POLICY_ASSIGNMENT
        } else if (isAndroidDevice()
                && !SecurityUtilities
                .hasUserSufficientRights("ANDROID_POLICY_ASSIGNMENT")) {
            status = false;
        }

        if (!status && !methodCallByUi) {
            SecurityUtilities.rejectRequest();
        }

        return status;

    }


    public String onAssignSmSecProfile() {
        logger.debug("onAssignSmSecProfile()");

        // Passing false makes a denied direct request call rejectRequest rather than return
        // quietly.
        if (!checkAssignSmSecProfile(false)) {
            return "";
        }

        return onInstallProfile(AndroidProfileType.SMSEC_CONFIGURATION);
    }


    /**
     * Unmanaged Android or iOS devices fail before the license check, and each of those platforms
     * then needs its own policy-assignment right.
     */
    public boolean checkAssignDalvavioContainerProfile(boolean methodCallByUi) {
        boolean status = true;
        // condition 1: (android || ios) && device not managed
        if ((isAndroidDevice() || isIosDevice()) && !isDeviceManaged()) {
            status = false;
            // condition 2: is SC license available
        } else if (!isAdvancedLicenseAvailable()) {
            status = false;
            // condition 3: ios && right IPHONE_POLICY_ASSIGNMENT
        } else if (isIosDevice()
                && !SecurityUtilities
                .hasUserSufficientRights("IPHONE_POLICY_ASSIGNMENT")) {
            status = false;
            // condition 4: android && right ANDROID_POLICY_ASSIGNMENT
        } else if (isAndroidDevice()
                && !SecurityUtilities
                .hasUserSufficientRights("ANDROID_POLICY_ASSIGNMENT")) {
            status = false;
        }

        if (!status && !methodCallByUi) {
            SecurityUtilities.rejectRequest();
        }

        return status;
    }


    public String onAssignDalvavioContainerProfile() {
        logger.debug("onAssignDalvavioContainerProfile()");

        if (!checkAssignDalvavioContainerProfile(false)) {
            return "";
        }

        // Any device that is not iOS gets the Android container profile type.
        if (isIosDevice()) {
            return onInstallProfile(IosProfileType.dalvavioContainerConfiguration);
        } else {
            return onInstallProfile(AndroidProfileType.DALVAVIO_CONTAINER_CONFIGURATION);
        }
    }


    private String onInstallProfile(Object type)
	{
		logger.debug("onInstallProfile()");

		// type is null when installing a profile; otherwise a policy type is assigned
		if (type == null && !checkInstallProfile(false))
		{
			return "";
		}		
		
		selectableProfilesToInstall = new ArrayList<>();
		profilesToInstall = null;

		if (isIosDevice())
        {
            IosProfile tmpProfile;
            try
            {
                List<ManagedObject> tmpProfiles = iosProfileService.listByOsId(device.getOs().getOsId());
                if (type != null && type instanceof IosProfileType)
                {
                    showAssignPolicyDialog = true;
                    profilesToInstall = new ArrayList<>();
                    for (ManagedObject managedObject : tmpProfiles)
                    {
                        tmpProfile = (IosProfile) managedObject;
                        if (type.equals(tmpProfile.getIosProfileType()))
                        {
                            profilesToInstall.add(managedObject);
                        }
                    }
                }
                else
                {
                    showInstallProfileDialog = true;
                    profilesToInstall = new ArrayList<>();
                    for (ManagedObject managedObject : tmpProfiles)
                    {
                        tmpProfile = (IosProfile) managedObject;
                        if (!IosProfileType.configuration.equals(tmpProfile.getIosProfileType())
                                && !IosProfileType.importedConfiguration.equals(tmpProfile.getIosProfileType())
                                && !IosProfileType.provisioning.equals(tmpProfile.getIosProfileType()))
                        {
                            continue;
                        }
                        profilesToInstall.add(managedObject);
                    }
                }
                tmpProfiles = null;
            }
            catch (PersistenceOperationException e)
            {
                logger.error("could not load ios profile list - database error");
                Utilities.addGlobalMessageToContext("error_occurred", "error_occurred",
                        FacesMessage.SEVERITY_ERROR);
                profilesToInstall = new ArrayList<>();
            }
            catch (ConcurrentModificationException e)
            {
                logger.error("could not load ios profile list - concurrency issue");
                Utilities.addGlobalMessageToContext("error_occurred", "error_occurred",
                        FacesMessage.SEVERITY_ERROR);
                profilesToInstall = new ArrayList<>();
            }
        }
        else if (isAndroidDevice())
        {
            AndroidProfile tmpProfile;
            try
            {
                List<ManagedObject> tmpProfiles = androidProfileService.listByOsId(device.getOs().getOsId());
                if (type != null && type instanceof AndroidProfileType)
                {
                    showAssignPolicyDialog = true;
                    profilesToInstall = new ArrayList<>();
                    for (ManagedObject managedObject : tmpProfiles)
                    {
                        tmpProfile = (AndroidProfile) managedObject;
                        if (type.equals(tmpProfile.getAndroidProfileType()))
                        {
                            profilesToInstall.add(managedObject);
                        }
                    }
                }
                else
                {
                    showInstallProfileDialog = true;
                    profilesToInstall = new ArrayList<>();
                    for (ManagedObject managedObject : tmpProfiles)
                    {
                        tmpProfile = (AndroidProfile) managedObject;
                        if (!AndroidProfileType.DEVICE_CONFIGURATION.equals(tmpProfile.getAndroidProfileType())
                                && !AndroidProfileType.CONTAINER_CONFIGURATION.equals(tmpProfile.getAndroidProfileType()))
                        {
                            continue;
                        }
                        profilesToInstall.add(managedObject);
                    }
                }
                tmpProfiles = null;
            }
            catch (PersistenceOperationException e)
            {
                logger.error("could not load android profile list - database error");
                Utilities.addGlobalMessageToContext("error_occurred", "error_occurred",
                        FacesMessage.SEVERITY_ERROR);
                profilesToInstall = new ArrayList<>();
            }
            catch (ConcurrentModificationException e)
            {
                logger.error("could not load android profile list - concurrency issue");
                Utilities.addGlobalMessageToContext("error_occurred", "error_occurred",
                        FacesMessage.SEVERITY_ERROR);
                profilesToInstall = new ArrayList<>();
            }
        }
        else if (isWinPhoneDevice())
        {
            try
            {
                showInstallProfileDialog = true;
                profilesToInstall = winPhoneProfileService.listByOsId(device.getOs().getOsId());
            }
            catch (PersistenceOperationException e)
            {
                logger.error("could not load winphone profile list - database error");
                Utilities.addGlobalMessageToContext("error_occurred", "error_occurred",
                        FacesMessage.SEVERITY_ERROR);
                profilesToInstall = new ArrayList<>();
            }
            catch (ConcurrentModificationException e)
            {
                logger.error("could not load winphone profile list - concurrency issue");
                Utilities.addGlobalMessageToContext("error_occurred", "error_occurred",
                        FacesMessage.SEVERITY_ERROR);
                profilesToInstall = new ArrayList<>();
            }
        }

		if (profilesToInstall != null && !profilesToInstall.isEmpty())
		{
			for (ManagedObject managedObject : profilesToInstall)
			{
				StringBuilder sb = new StringBuilder();

				sb.append(managedObject.getName());
				if (managedObject.getVersion() != null
						&& !managedObject.getVersion().isEmpty())
				{
					sb.append(" (" + managedObject.getVersion() + ")");
				}
				selectableProfilesToInstall.add(new SelectItem(managedObject
						.getManagedObjectId(), sb.toString()));
			}
			Collections.sort(selectableProfilesToInstall,
					new SelectItemComparator());
			if (type == null)
			{
				selectedProfileToInstall = Long
						.valueOf(selectableProfilesToInstall.get(0).getValue()
								.toString());
			}
			else
			{
				selectedPolicyToApply = Long.valueOf(selectableProfilesToInstall.get(0).getValue()
						.toString());

			}
		}
		else
		{
			showInstallProfileDialog = false;
			showAssignPolicyDialog = false;
			Utilities.addGlobalMessageToContext(
					"general_no_profile_to_install",
					"general_no_profile_to_install",
					FacesMessage.SEVERITY_WARN);
		}

		return "";
	}


	public String onConfirmInstallProfile()
	{
		logger.debug("onConfirmInstallProfile()");
		boolean tabChangeToTasks = true;
		boolean tabChangeToPolicies = false;

		/** hide dialog first */
		showInstallProfileDialog = false;
		List<Long> ids = new ArrayList<>();
		ids.add(device.getDeviceId());

		ManagedObject selectedManagedObject = null;
		for (ManagedObject managedObject : profilesToInstall)
		{
			if ((selectedProfileToInstall != null && selectedProfileToInstall.equals(managedObject
					.getManagedObjectId())))
			{
				selectedManagedObject = managedObject;
				break;
			}
			else if ((selectedPolicyToApply != null && selectedPolicyToApply.equals(managedObject
					.getManagedObjectId())))
			{
				selectedManagedObject = managedObject;
				break;
			}
		}

		if (selectedManagedObject == null)
		{
			logger.error("could not found selected managed object with id "
					+ selectedProfileToInstall);
			Utilities.addGlobalMessageToContext("error_occurred",
					"error_occurred", FacesMessage.SEVERITY_ERROR);
			return "";
		}

		if (isWinPhoneDevice())
		{
			if (!checkInstallProfile(false))
			{
				return "";
			}

            deviceService.assignWinPhoneProfileForDevices(ids, selectedManagedObject.getManagedObjectId(),
							ManagedState.managed.equals(device.getManagedState()));
			tabChangeToTasks = false;
		}
		else if (isAndroidDevice())
		{
			AndroidProfile profile = (AndroidProfile) selectedManagedObject;
			if (AndroidProfileType.DEVICE_CONFIGURATION.equals(profile.getAndroidProfileType())
					|| AndroidProfileType.CONTAINER_CONFIGURATION.equals(profile.getAndroidProfileType()))
			{
				if (!checkInstallProfile(false))
				{
					return "";
				}

				try
				{
					deviceService.installProfileForSingleDevice(device.getDeviceId(),
							selectedManagedObject.getManagedObjectId());
					Utilities.addGlobalMessageToContext("general_task_created",
							"general_task_created", FacesMessage.SEVERITY_INFO);
				}
				catch (PersistenceOperationException e)
				{
					logger.error("could not start install profile with id "
							+ selectedProfileToInstall + " for " + device, e);
					Utilities.addGlobalMessageToContext("error_occurred",
							"error_occurred", FacesMessage.SEVERITY_ERROR);
					return "";
				}
			}
			else if (AndroidProfileType.SMSEC_CONFIGURATION.equals(profile.getAndroidProfileType()))
			{
				if (!checkAssignSmSecProfile(false))
				{
					return "";
				}

                deviceService.assignAndroidProfileForDevices(ids, selectedManagedObject.getManagedObjectId(),
                        profile.getAndroidProfileType(), ManagedState.managed.equals(device.getManagedState()));

				tabChangeToTasks = false;
				tabChangeToPolicies = true;
			}
			else if (AndroidProfileType.DALVAVIO_CONTAINER_CONFIGURATION.equals((profile
					.getAndroidProfileType())))
			{
				if (!checkAssignDalvavioContainerProfile(false))
				{
					return "";
				}

                deviceService.assignAndroidProfileForDevices(ids, selectedManagedObject.getManagedObjectId(),
                        profile.getAndroidProfileType(), ManagedState.managed.equals(device.getManagedState()));

				tabChangeToTasks = false;
				tabChangeToPolicies = true;
			}
			else 
			{
				deviceService.assignAndroidProfileForDevices(ids, selectedManagedObject.getManagedObjectId(),
                        profile.getAndroidProfileType(), ManagedState.managed.equals(device.getManagedState()));

				tabChangeToTasks = false;
				tabChangeToPolicies = true;
			}
		}
		else
		{
			IosProfile profile = (IosProfile) selectedManagedObject;
            if (IosProfileType.configuration.equals(profile.getIosProfileType())
                    || IosProfileType.importedConfiguration.equals(profile.getIosProfileType())
                    || IosProfileType.provisioning.equals(profile.getIosProfileType()))
            {
                if (!checkInstallProfile(false))
                {
                    return "";
                }

                try
                {
                    deviceService.installProfileForSingleDevice(device.getDeviceId(),
                            selectedManagedObject.getManagedObjectId());
                    Utilities.addGlobalMessageToContext("general_task_created",
                            "general_task_created", FacesMessage.SEVERITY_INFO);
                }
                catch (PersistenceOperationException e)
                {
                    logger.error("could not start install profile with id "
                            + selectedProfileToInstall + " for " + device, e);
                    Utilities.addGlobalMessageToContext("error_occurred",
                            "error_occurred", FacesMessage.SEVERITY_ERROR);
                    return "";
                }
            }
            else if (IosProfileType.dalvavioContainerConfiguration.equals(profile.getIosProfileType()))
            {
                if (!checkAssignDalvavioContainerProfile(false))
                {
                    return "";
                }

                deviceService.assignIosProfileForDevices(ids, selectedManagedObject.getManagedObjectId(),
                        profile.getIosProfileType(), ManagedState.managed.equals(device.getManagedState()));

                tabChangeToTasks = false;
                tabChangeToPolicies = true;
            }
            else
            {
                deviceService.assignIosProfileForDevices(ids, selectedManagedObject.getManagedObjectId(),
                        profile.getIosProfileType(), ManagedState.managed.equals(device.getManagedState()));

                tabChangeToTasks = false;
                tabChangeToPolicies = true;
            }
		}
		

		RequestUrlBuilder rub = new RequestUrlBuilder(
				"/content/devices/showDevice.xhtml");
		if (tabChangeToTasks)
		{
			rub.addParameter("tab", "task");
		}
		if (tabChangeToPolicies && isAndroidDevice())
		{
			rub.addParameter("tab", "androidPolicies");
		}
		if (tabChangeToPolicies && isIosDevice())
		{
			rub.addParameter("tab", "iosPolicies");
		}
		rub.addParameter("id", String.valueOf(device.getDeviceId()));
		rub.addParameter("faces-redirect", "true");

		return rub.buildUrl();
	}


	public String onCancelInstallApp()
	{
		logger.debug("onCancelInstallApp()");
		showInstallAppDialog = false;

		return "";
	}


    private static boolean isContainerOnlyApp(ManagedObject mo)
    {
        return BooleanParser.isValueTrue(mo.getPropertyValue("AndroidAppContainerOnlyInstall"));
    }


	public boolean checkInstallApp(boolean methodCallByUi)
	{
		boolean status = SecurityUtilities.hasUserSufficientRights("SOFTWARE_INSTALL");

		if (!status && !methodCallByUi)
		{
			SecurityUtilities.rejectRequest();
		}

		return status;
	}


    public String onInstallApp(boolean containerApp)
	{
		logger.debug("onInstallApp(" + containerApp + ")");

		if (!checkInstallApp(false))
		{
			return "";
		}

		selectableAppsToInstall = new ArrayList<>();
		appsToInstall = null;

		try
		{
			List<ManagedObject> appsToInstallTmp = applicationService.listByOsId(device
					.getOs().getOsId());

			appsToInstall = new ArrayList<>();

			// filter apps, depending on container
			for (ManagedObject mo : appsToInstallTmp)
			{
				if (containerApp && isContainerOnlyApp(mo))
				{
					appsToInstall.add(mo);
				}
				else if (!containerApp && !isContainerOnlyApp(mo))
				{
					appsToInstall.add(mo);
				}
			}
		}
		catch (PersistenceOperationException e)
		{
			logger.error("could not load apps to install list - database error");
			Utilities.addGlobalMessageToContext("error_occurred",
					"error_occurred", FacesMessage.SEVERITY_ERROR);
			appsToInstall = new ArrayList<>();
		}
		catch (ConcurrentModificationException e)
		{
			logger.error("could not load apps to install list  - concurrency issue");
			Utilities.addGlobalMessageToContext("error_occurred",
					"error_occurred", FacesMessage.SEVERITY_ERROR);
			appsToInstall = new ArrayList<>();
		}


		if (appsToInstall != null && !appsToInstall.isEmpty())
		{
			for (ManagedObject managedObject : appsToInstall)
			{
				StringBuilder sb = new StringBuilder();

				sb.append(managedObject.getName());
				if (managedObject.getVersion() != null
						&& !managedObject.getVersion().isEmpty())
				{
					sb.append(" (" + managedObject.getVersion() + ")");
				}
				selectableAppsToInstall.add(new SelectItem(managedObject
						.getManagedObjectId(), sb.toString()));
			}
			Collections.sort(selectableAppsToInstall,
					new SelectItemComparator());
			selectedAppToInstall = Long
					.valueOf(selectableAppsToInstall.get(0).getValue()
							.toString());
			showInstallAppDialog = true;
		}
		else
		{
			showInstallAppDialog = false;
			Utilities.addGlobalMessageToContext("general_no_apps_found",
					"general_no_apps_found", FacesMessage.SEVERITY_WARN);
		}

		return "";
	}


	public String onConfirmInstallApp()
	{
		logger.debug("onConfirmInstallApp()");

		if (!checkInstallApp(false))
		{
			return "";
		}

		/** hide dialog first */
		showInstallAppDialog = false;

		ManagedObject selectedManagedObject = null;
		for (ManagedObject managedObject : appsToInstall)
		{
			if (selectedAppToInstall.equals(managedObject.getManagedObjectId()))
			{
				selectedManagedObject = managedObject;
			}
		}

		if (selectedManagedObject == null)
		{
			logger.error("could not found selected managed object with id "
					+ appsToInstall);
			Utilities.addGlobalMessageToContext("error_occurred",
					"error_occurred", FacesMessage.SEVERITY_ERROR);
			return "";
		}

		try
		{
			deviceService.installAppForSingleDevice(device.getDeviceId(),
					selectedManagedObject.getManagedObjectId());
			Utilities.addGlobalMessageToContext("general_task_created",
					"general_task_created", FacesMessage.SEVERITY_INFO);
		}
		catch (PersistenceOperationException e)
		{
			logger.error("could not start install app with id "
					+ appsToInstall + " for " + device, e);
			Utilities.addGlobalMessageToContext("error_occurred",
					"error_occurred", FacesMessage.SEVERITY_ERROR);
		}

		RequestUrlBuilder rub = new RequestUrlBuilder(
				"/content/devices/showDevice.xhtml");
		rub.addParameter("tab", "task");
		rub.addParameter("id", String.valueOf(device.getDeviceId()));
		rub.addParameter("faces-redirect", "true");

		return rub.buildUrl();
	}


	public boolean checkTransferTaskBundle(boolean methodCallByUi)
	{
		boolean status = SecurityUtilities.hasUserSufficientRights("TASKBUNDLE_TRANSFER")
		     && device.getDeviceId() != null
		     && !isWinPhoneDevice()
		     && !editMode;

		if (!status && !methodCallByUi)
		{
			SecurityUtilities.rejectRequest();
		}

		return status;
	}


	public void onTransferTaskBundle()
	{
		logger.debug("onTransferTaskBundle()");

		if (!checkTransferTaskBundle(true))
		{
			Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
			logger.error("user has insufficient rights, action not allowed.");
			return;
		}

        this.selectableTaskBundles = new ArrayList<>();

        for (TaskBundle bundle : taskBundleService.list(device.getOs().getPlatform()))
        {
            if (this.selectedTaskBundle == null)
            {
                this.selectedTaskBundle = bundle.getManagedObjectId();
            }
            this.selectableTaskBundles.add(new SelectItem(bundle.getManagedObjectId(),
                    bundle.getName() + " (" + bundle.getVersion() + ")"));
        }

        if (this.selectableTaskBundles.isEmpty())
        {
            this.showTransferTaskBundle = false;
            Utilities.addGlobalMessageToContext("general_no_taskbundle_found", "general_no_taskbundle_found", FacesMessage.SEVERITY_WARN);
			return;
        }

        this.showTransferTaskBundle = true;
	}


	public String onConfirmTransferTaskBundle()
	{
		logger.debug("onConfirmTransferTaskBundle()");

		if (!checkTransferTaskBundle(false))
		{
			return "";
		}

		/** hide dialog first */
		showTransferTaskBundle = false;

		try
		{
			deviceService.transferTaskBundleForSingleDevice(device.getDeviceId(), selectedTaskBundle);
			Utilities.addGlobalMessageToContext("general_task_created", "general_task_created", FacesMessage.SEVERITY_INFO);
		}
		catch (UnknownException e)
		{
			logger.error("could not start transfer task bundle with id " + selectedTaskBundle + " for " + device, e);
			Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
		}

		RequestUrlBuilder rub = new RequestUrlBuilder("/content/devices/showDevice.xhtml");
		rub.addParameter("tab", "task");
		rub.addParameter("id", String.valueOf(device.getDeviceId()));
		rub.addParameter("faces-redirect", "true");

		return rub.buildUrl();
	}


	public void onCancelSspStateDialog( ) {
		showSspStateDialog = false;
	}


	public void onCancelTransferTaskBundle( ) {
		logger.debug( "onCancelTransferTaskBundle()" );
		showTransferTaskBundle = false;
	}


	public void onCancelEnrollDialog( ) {
		showEnrollDialog = false;
	}


	public void onCancelActivationLockBypassDialog( ) {
		showActivationLockBypassDialog = false;
	}


	public void onCancelReconfigureSmcAppDialog( ) {
		showReconfigureSmcAppDialog = false;
	}


	public void onCancelDeviceDeleteDialog( ) {
		showDeleteDialog = false;
	}


	public void onCancelDeviceDecommissionDialog( ) {
		showDecommissionDialog = false;
	}


	public void onCancelSMSecDecommissionDialog( ) {
		showDecommissionSmSecDialog = false;
	}


	public void onCancelDalvavioContainerDecommissionDialog( ) {
		showDecommissionDalvavioContainerDialog = false;
	}


	public void onCancelDalvavioContainerLockDialog( ) {
		showDalvavioContainerLockDialog = false;
	}


	public void onCancelDalvavioContainerUnlockDialog( ) {
		showDalvavioContainerUnlockDialog = false;
	}

	
	
	public void onCancelDalvavioContainerResetPasswordDialog( ) {
		showDalvavioContainerResetPasswordDialog = false;
	}

	
	
	public void onCancelNacDialog( ) {
		showNetworkAccessControlDialog = false;
	}


	public void onCancelEasStateDialog( ) {
		showEasStateDialog = false;
	}


	public void onCancelRemoveLockCode( ) {
		showRemoveLockCodeDialog = false;
	}


	public void onCancelSmeStateDialog( ) {
		showSmeStateDialog = false;
	}


	public void onCancelTextMessageDialog( ) {
		showTextMessageDialog = false;
	}


	public void onCancelShowWinPhoneInstalledProfileDialog( ) {
		showInstalledWinPhoneProfile = false;
	}


	public void onCancelRemoveLockCodeForAndroidDialog( ) {
		showRemoveLockCodeForAndroidDialog = false;
	}


	public void onCancelResetSMEPasswordDialog() {
		showResetSMEPassword = false;
	}

	
	public void onCancelResetActiveSyncIdDialog() {
		showResetActiveSyncId = false;
	}

	
	
	public void onCancelLockDevice( ) {
		// Clearing the message and phone number means the next lock dialog opens empty rather than
		// with the cancelled input.
		lockScreenMessage = "";
		lockScreenPhonenumber = "";
		showLockDeviceDialog = false;
	}


	public void onCancelLocateDevice( ) {
		showLocateDeviceDialog = false;
	}


	public void onCancelRequestAirplayMirroring( ) {
		showRequestAirplayMirroring = false;
	}


	public void onCancelResetAppProtectionPassword( ) {
		showResetAppProtectionPassword = false;
	}


	public void onCancelShowIosMdmInstalledProfileDialog( ) {
		showInstalledIosProfile = false;
	}


	public void onCancelWipeDeviceDialog( ) {
		showWipeDeviceDialog = false;
	}


	/**
	 * Checks whether given user has permission to finish self provisioning.
	 * 
	 * @param methodCallByUi
	 *            <code>true</code> if method called by ui, otherwise
	 *            <code>false</code>.
	 * 
	 * @return <code>true</code> if user has sufficient rights and
	 *         {@link #sspToFinishedAvailable} is set to <code>true</code>,
	 *         otherwise <code>false</code>.
	 */
	public boolean checkSspStateToFinish( boolean methodCallByUi ) {
		// Permission alone is not enough. The action also needs sspToFinishedAvailable, and it is
		// refused while the device is in edit mode.
		boolean status = SecurityUtilities.hasUserSufficientRights( "DEVICE_UPDATE" )
				&& sspToFinishedAvailable && !editMode;
		// With methodCallByUi false, a denial is passed to SecurityUtilities.rejectRequest. With
		// true, the caller gets false and must report the denial itself, as
		// onConfirmSspStateToFinish does.
		if ( !status && !methodCallByUi ) {
			SecurityUtilities.rejectRequest( );
		}
		return status;
	}


	/**
	 * Triggered by UI whenever user wants to set sspState back to
	 * SELFPROVISIONING_FINISHED manually.
	 * 
	 * @return Empty String, since this action is used in an ajax request.
	 */
	public String onSspStateToFinish( ) {
		logger.debug( "onSspStateToFinish()" );
		// Passing false means a refused request goes through rejectRequest instead of opening the
		// dialog. The return value is "" on both paths, so the ajax call never navigates.
		if ( !checkSspStateToFinish( false ) ) {
			return "";
		}
		showSspStateDialog = true;
		return "";
	}


	/**
	 * Triggered by UI whenever user confirms, that s/he wants to reset sspState
	 * back to SELFPROVISIONING_FINISHED manually.
	 * 
	 * @return Empty String if the user lacks the rights, otherwise the
	 *         redirect URL of the device page.
	 */
	public String onConfirmSspStateToFinish( ) {
		logger.debug( "onConfirmSspStateToFinish()" );
		// Passing true suppresses rejectRequest, so this method shows its own error message and
		// returns "" to stay on the page.
		if ( !checkSspStateToFinish( true ) ) {
			Utilities.addGlobalMessageToContext( "error_occurred", "error_occurred",
					FacesMessage.SEVERITY_ERROR );
			logger.error( "user has insufficient rights, action not allowed." );
			return "";
		}

		// The in-memory device is changed before the save and is not reverted if the save throws.
		device.setSspState( SSPState.SELFPROVISIONING_FINISHED );
		try {
			deviceService.save( device );
			// Cleared only after a successful save, so the action stays offered if saving fails.
			sspToFinishedAvailable = false;
			Utilities.addGlobalMessageToContext( "general_modifications_saved",
					"general_modifications_saved", FacesMessage.SEVERITY_INFO );
		} catch ( NoMoreDevicesAllowedException e ) {
			// The save can be refused by the license device limit. This is reported with its own
			// message, unlike the generic failure below.
			Utilities.addGlobalMessageToContext( "errordescr_server_license_maximum_reached",
					"errordescr_server_license_maximum_reached", FacesMessage.SEVERITY_ERROR );
			logger.error( "could not save " + device, e );
		} catch ( OperationFailedException e ) {
			logger.error( e );
			Utilities.addGlobalMessageToContext( "error_occurred", "error_occurred",
					FacesMessage.SEVERITY_ERROR );
		} finally {
			// The dialog closes whether the save succeeded or failed.
			showSspStateDialog = false;
		}

		// Reload the device page
		RequestUrlBuilder rub
				= new RequestUrlBuilder( "/content/devices/showDevice.xhtml" );
		// The page reloads by redirect on success and on handled failure alike. Only the rights
		// check above returns "" without reloading.
		rub.addParameter( "id", String.valueOf( device.getDeviceId( ) ) );
		rub.addParameter( "faces-redirect", "true" );
		return rub.buildUrl( );
	}


	/**
	 * Details are shown for all sections except the SMENCPOLICY and scanner
	 * policy sections.
	 */
	public boolean showSectionDetails( AndroidProfileSectionWithState section ) {
		// getType() is compared against localized type names, so a section's type holds the
		// localized string, not the raw key. A section matching either name reports false.
		if ( !section.getLocalizedType( "SMENCPOLICY" ).equals( section.getType( ) )
				&& !section
						.getLocalizedType( AndroidProfileConfigType.scannerPolicy.toString( ) )
						.equals( section.getType( ) ) ) {
			return true;
		}
		return false;
	}


	/**
	 * These platform and state predicates dereference device with no null check, so they need a
	 * loaded device.
	 */
	public boolean isAndroidDevice( ) {
		return device.getOs( ).getPlatform( ) == OsPlatform.android;
	}


	public boolean isIosDevice( ) {
		return device.getOs( ).getPlatform( ) == OsPlatform.ios;
	}


	public boolean isWinPhoneDevice( ) {
		return device.getOs( ).getPlatform( ) == OsPlatform.windowsphone;
	}


	public boolean isDeviceManaged( ) {
		return device.getManagedState( ) == ManagedState.managed;
	}


	public boolean isDeviceNotManaged( ) {
		return device.getManagedState( ) == ManagedState.notManaged;
	}


	public boolean isDeviceDecommissioned( ) {
		return device.getManagedState( ) == ManagedState.decommissioned;
	}


	public boolean isDeviceCheckedOut( ) {
		return device.getManagedState( ) == ManagedState.checkedOut;
	}


	public boolean isDeviceEnrolling( ) {
		return device.getManagedState( ) == ManagedState.enrolling;
	}


	public boolean isDeviceWiped( ) {
		return device.getManagedState( ) == ManagedState.wiped;
	}


	public boolean isDeviceCompliant( ) {
		return device.getCompliant( );
	}


	public boolean isDeviceNotCompliantLow( ) {
		// The constant is the receiver of equals, so a null severity gives false and does not
		// throw.
		return ComplianceViolationSeverity.NOT_COMPLIANT_SEVERITY_LOW.equals( device
				.getComplianceViolationSeverity( ) );
	}


	public boolean isDeviceNotCompliantMedium( ) {
		return ComplianceViolationSeverity.NOT_COMPLIANT_SEVERITY_MEDIUM.equals( device
				.getComplianceViolationSeverity( ) );
	}


	public boolean isDeviceNotCompliantHigh( ) {
		return ComplianceViolationSeverity.NOT_COMPLIANT_SEVERITY_HIGH.equals( device
				.getComplianceViolationSeverity( ) );
	}


	public boolean isDeviceEasAllowed( ) {
		// Allowed either by the admin or by compliance. Every other EAS state, including null,
		// counts as not allowed. The NAC and SME checks below follow the same rule.
		return device.getEasState( ) == EASState.ALLOWED_BY_ADMIN
				|| device.getEasState( ) == EASState.ALLOWED_BY_COMPLIANCE;
	}


	public boolean isDeviceNacAllowed( ) {
		return device.getNacState( ) == NACState.ALLOWED_BY_ADMIN
				|| device.getNacState( ) == NACState.ALLOWED_BY_COMPLIANCE;
	}


	public boolean isDeviceSmeAllowed( ) {
		return device.getSmeState( ) == SMEState.ALLOWED_BY_ADMIN
				|| device.getSmeState( ) == SMEState.ALLOWED_BY_COMPLIANCE;
	}


	public String getSeverityMessage( ComplianceViolation complianceViolation ) {
		// Low is the default, used for any violation type found in neither severity set.
		String returner
				= Utilities.getLocalizedMessage( "inv_devices_complianceViolationSeverityLow" );
		// High is checked first, so a type listed in both sets is reported as high.
		if ( DeviceUtils.HIGH_SEVERITY_COMPLIANCE_VIOLATIONS.contains( complianceViolation
				.getType( ) ) ) {
			returner
					= Utilities.getLocalizedMessage( "inv_devices_complianceViolationSeverityHigh" );
		} else if ( DeviceUtils.MEDIUM_SEVERITY_COMPLIANCE_VIOLATIONS
				.contains( complianceViolation.getType( ) ) ) {
			returner
					= Utilities.getLocalizedMessage( "inv_devices_complianceViolationSeverityMedium" );
		}

		return returner;
	}


	public Device getDevice( ) {
		return device;
	}


	public boolean isEditMode( ) {
		return editMode;
	}


	public boolean isNewDevice( ) {
		return newDevice;
	}


	public boolean isSendMessageAvailable( ) {
		return sendMessageAvailable;
	}


	public List<SelectItem> getDeviceOwnerItems( ) {
		return deviceOwnerItems;
	}


	public List<SelectItem> getDeviceGroupItems( ) {
		return deviceGroupItems;
	}


	/**
	 * A group picked in the form but not yet saved. When non-null it overrides the device's stored
	 * group in getActiveComplianceSet.
	 */
	public Long getTmpDeviceGroupId( ) {
		return tmpDeviceGroupId;
	}


	public boolean isAddLdapLinkAvailable( ) {
		return addLdapLinkAvailable;
	}


	public boolean isRemoveLdapLinkAvailable( ) {
		return removeLdapLinkAvailable;
	}


	public boolean isSspToFinishedAvailable( ) {
		return sspToFinishedAvailable;
	}


	public boolean isSyncAvailable( ) {
		return syncAvailable;
	}


	public boolean isSmsecAvailable( ) {
		return smsecAvailable;
	}


	public boolean isLockDeviceWithCurrentCodeAvailable( ) {
		return lockDeviceWithCurrentCodeAvailable;
	}


	public boolean isResetCurrentLockCodeAvailable( ) {
		return resetCurrentLockCodeAvailable;
	}


	public boolean isRemoveLockCodeAvailable( ) {
		return removeLockCodeAvailable;
	}


	public boolean isDeviceLocationAvailable( ) {
		return deviceLocationAvailable;
	}


	public boolean isRequestDeviceLocationAvailable( ) {
		return requestDeviceLocationAvailable;
	}


	public boolean isWipeAvailable( ) {
		return wipeAvailable;
	}


	public List<DeviceProperty> getCustomDeviceProperties( ) {
		return customDeviceProperties;
	}


	public List<DeviceProperty> getClientDeviceProperties( ) {
		return clientDeviceProperties;
	}


	public List<DeviceProperty> getServerDeviceProperties( ) {
		return serverDeviceProperties;
	}


	public boolean isNewProperty( ) {
		return newProperty;
	}


	public ComplianceCriteriaSet getActiveComplianceSet( ) {
		// Starts from the device's persisted group and is replaced only if an unsaved group id was
		// chosen. The compliance set shown then matches the current form selection.
		DeviceGroup tmpDevGrp = device.getDeviceGroup( );
		if ( tmpDeviceGroupId != null ) {
			try {
				tmpDevGrp = deviceGroupService.get( tmpDeviceGroupId );
			} catch ( ObjectNotFoundException e ) {
				// Every lookup failure has the same outcome: a generic error message, a log entry
				// and a null result. Callers must cope with null.
				Utilities.addGlobalMessageToContext( "error_occurred", "error_occurred",
						FacesMessage.SEVERITY_ERROR );
				logger.error( "could not get device group", e );
				return null;
			} catch ( PersistenceOperationException e ) {
				Utilities.addGlobalMessageToContext( "error_occurred", "error_occurred",
						FacesMessage.SEVERITY_ERROR );
				logger.error( "database error", e );
				return null;
			} catch ( ConcurrentModificationException e ) {
				Utilities.addGlobalMessageToContext( "error_occurred", "error_occurred",
						FacesMessage.SEVERITY_ERROR );
				logger.error( "concurrency issue", e );
				return null;
			} catch ( NonUniqueException e ) {
				Utilities.addGlobalMessageToContext( "error_occurred", "error_occurred",
						FacesMessage.SEVERITY_ERROR );
				logger.error( "non unique result", e );
				return null;
			}
		}
		// equals is called on the constants, so a null owner falls through to the final null
		// instead of throwing. Corporate and employee devices use different criteria sets from the
		// same group.
		if ( DeviceOwner.corporate.equals( device.getDeviceOwner( ) ) ) {
			return tmpDevGrp.getCorporateComplianceCriteriaSet( );
		} else if ( DeviceOwner.employee.equals( device.getDeviceOwner( ) ) ) {
			return tmpDevGrp.getEmployeeComplianceCriteriaSet( );
		} else {
			return null;
		}
	}


	/**
	 * Checks bit 1 of the app management flag (remove app with MDM profile).
	 */
	public boolean isRemoveAppWithMDMProfile( Integer managementFlag ) {
		// A missing flag counts as "not set" for this check.
		if ( managementFlag == null ) {
			return false;
		}
		// Tests the lowest bit (value 1). Example: flag 5 (binary 101) gives true, flag 4 (binary
		// 100) gives false.
		return MANAGEMENT_FLAG_REMOVE_WITH_MDMPROFILE == ( managementFlag.intValue( ) & MANAGEMENT_FLAG_REMOVE_WITH_MDMPROFILE );
	}


	/**
	 * Checks bit 4 of the app management flag (prevent app data backup).
	 */
	public boolean isAppDataPreventFromBackup( Integer managementFlag ) {
		// A missing flag counts as "not set" for this check.
		if ( managementFlag == null ) {
			return false;
		}
		// Tests the bit with value 4. Example: flag 5 (binary 101) and flag 4 give true, flag 3
		// (binary 011) gives false.
		return MANAGEMENT_FLAG_PREVENT_APPDATA_BACKUP == ( managementFlag.intValue( ) & MANAGEMENT_FLAG_PREVENT_APPDATA_BACKUP );
	}


	public boolean isShowDeleteDialog( ) {
		return showDeleteDialog;
	}


	public boolean isShowEnrollDialog( ) {
		return showEnrollDialog;
	}


	public boolean isShowNetworkAccessControlDialog( ) {
		return showNetworkAccessControlDialog;
	}


	public DeviceProperty getTmpCustomProp( ) {
		return tmpCustomProp;
	}


	public boolean isShowCustomPropertyDialog( ) {
		return showCustomPropertyDialog;
	}


	public boolean isShowCustomPropertyDeleteDialog( ) {
		return showCustomPropertyDeleteDialog;
	}


	public List<SelectItem> getSelectableNetworkAccessControlModes( ) {
		return selectableNetworkAccessControlModes;
	}


	public NACState getSelectedNetworkAccessControlMode( ) {
		return selectedNetworkAccessControlMode;
	}


	public boolean isShowEasStateDialog( ) {
		return showEasStateDialog;
	}


	public boolean isShowSmeStateDialog( ) {
		return showSmeStateDialog;
	}


	public List<SelectItem> getSelectableEasModes( ) {
		return selectableEasModes;
	}


	public List<SelectItem> getSelectableSmeModes( ) {
		return selectableSmeModes;
	}


	public EASState getSelectedEasMode( ) {
		return selectedEasMode;
	}


	public SMEState getSelectedSmeMode( ) {
		return selectedSmeMode;
	}


	public boolean isRequestAirPlayMirroringAvailable( ) {
		return requestAirPlayMirroringAvailable;
	}


	public boolean isEasAvailable( ) {
		return easAvailable;
	}


	public boolean isAdvancedLicenseAvailable( ) {
		return advancedLicenseAvailable;
	}


	public boolean isNacAvailable( ) {
		return nacAvailable;
	}


	public boolean isIos7Device( ) {
		return ios7Device;
	}


	public String getSmeProfileName( ) {
		return smeProfileName;
	}


	public String getLdapSearchParamLastName( ) {
		return ldapSearchParamLastName;
	}


	public String getLdapSearchParamFirstName( ) {
		return ldapSearchParamFirstName;
	}


	public String getLdapSearchParamEmailAddress( ) {
		return ldapSearchParamEmailAddress;
	}


	public List<InternalUser> getSelectableInternalLdapUsers( ) {
		return selectableInternalLdapUsers;
	}


	public List<LdapLookupResult> getSelectableExternalLdapUsers( ) {
		return selectableExternalLdapUsers;
	}


	public List<SelectItem> getSelectableLdapEmails( ) {
		return selectableLdapEmails;
	}


	public List<SelectItem> getSelectableLdapUsers( ) {
		return selectableLdapUsers;
	}


	public String getSelectedLdapEmail( ) {
		return selectedLdapEmail;
	}


	public String getSelectedLdapUser( ) {
		return selectedLdapUser;
	}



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
