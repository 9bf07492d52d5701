package com.dalvavio.mobilecontrol.server.adminui.appmanagement;

import com.dalvavio.mobilecontrol.server.adminui.applevpp.SelectableVppDeviceForApp;
import com.dalvavio.mobilecontrol.server.adminui.applevpp.SelectableVppUserForApp;
import com.dalvavio.mobilecontrol.server.adminui.converters.DeviceModelNameShortener;
import com.dalvavio.mobilecontrol.server.adminui.converters.TimestampToStringConverter;
import com.dalvavio.mobilecontrol.server.adminui.template.CustomerAssignmentInterface;
import com.dalvavio.mobilecontrol.server.adminui.template.OsChooserInterface;
import com.dalvavio.mobilecontrol.server.adminui.util.SecurityUtilities;
import com.dalvavio.mobilecontrol.server.adminui.util.Utilities;
import com.dalvavio.mobilecontrol.server.applevpp.AppleVppService;
import com.dalvavio.mobilecontrol.server.core.applevpp.AppleVppUser;
import com.dalvavio.mobilecontrol.server.applevpp.dbcache.vpplicense.VppLicense;
import com.dalvavio.mobilecontrol.server.applevpp.exception.AppleVPPException;
import com.dalvavio.mobilecontrol.server.applevpp.exception.AppleVPPWebserviceInterfaceException;
import com.dalvavio.mobilecontrol.server.applevpp.json.AssociationType;
import com.dalvavio.mobilecontrol.server.applevpp.json.DisassociationType;
import com.dalvavio.mobilecontrol.server.applevpp.json.entities.AssetJson;
import com.dalvavio.mobilecontrol.server.applevpp.json.entities.ManageLicenseResult;
import com.dalvavio.mobilecontrol.server.appsearch.AppSearchException;
import com.dalvavio.mobilecontrol.server.appsearch.AppSearchResult;
import com.dalvavio.mobilecontrol.server.appsearch.IosAppSearch;
import com.dalvavio.mobilecontrol.server.appsearch.IosResult;
import com.dalvavio.mobilecontrol.server.cdi.SessionInformation;
import com.dalvavio.mobilecontrol.server.session.SessionParams;
import com.dalvavio.mobilecontrol.server.configuration.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.customer.Customer;
import com.dalvavio.mobilecontrol.server.customer.CustomerService;
import com.dalvavio.mobilecontrol.server.device.Device;
import com.dalvavio.mobilecontrol.server.device.DeviceList;
import com.dalvavio.mobilecontrol.server.device.DeviceOwner;
import com.dalvavio.mobilecontrol.server.device.DeviceService;
import com.dalvavio.mobilecontrol.server.devicegroup.DeviceGroup;
import com.dalvavio.mobilecontrol.server.devicegroup.DeviceGroupService;
import com.dalvavio.mobilecontrol.server.exception.APKParseException;
import com.dalvavio.mobilecontrol.server.exception.ConcurrentModificationException;
import com.dalvavio.mobilecontrol.server.exception.IPAParseException;
import com.dalvavio.mobilecontrol.server.exception.NonUniqueException;
import com.dalvavio.mobilecontrol.server.exception.ObjectNotFoundException;
import com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException;
import com.dalvavio.mobilecontrol.server.exception.UnknownException;
import com.dalvavio.mobilecontrol.server.managedobject.ManagedObjectUtils;
import com.dalvavio.mobilecontrol.server.managedobject.app.App;
import com.dalvavio.mobilecontrol.server.managedobject.app.AppService;
import com.dalvavio.mobilecontrol.server.managedobject.app.AppType;
import com.dalvavio.mobilecontrol.server.managedobject.iosprofile.IosProfile;
import com.dalvavio.mobilecontrol.server.managedobject.iosprofile.IosProfileService;
import com.dalvavio.mobilecontrol.server.managedobject.iosprofile.IosProfileType;
import com.dalvavio.mobilecontrol.server.managedobject.taskbundle.TaskBundle;
import com.dalvavio.mobilecontrol.server.mdmfile.MdmFile;
import com.dalvavio.mobilecontrol.server.mdmfile.MdmFileInputStream;
import com.dalvavio.mobilecontrol.server.mdmfile.MdmFileUtilities;
import com.dalvavio.mobilecontrol.server.os.Os;
import com.dalvavio.mobilecontrol.server.os.OsPlatform;
import com.dalvavio.mobilecontrol.server.os.OsService;
import com.dalvavio.mobilecontrol.server.tools.AndroidAPKTools;
import com.dalvavio.mobilecontrol.server.tools.BooleanParser;
import com.dalvavio.mobilecontrol.server.tools.IOSIPATools;
import com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig.MobileConfig;
import com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig.PerAppVpn;
import com.dalvavio.mobilecontrol.server.tools.iosmanagedconfig.IOSManagedAppConfiguration;
import com.dalvavio.mobilecontrol.server.tools.iosmanagedconfig.IOSManagedAppConfigurationParam;
import com.dalvavio.mobilecontrol.server.tools.iosmanagedconfig.IOSManagedAppConfigurationParam.ParamType;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.faces.application.FacesMessage;
import javax.faces.context.FacesContext;
import javax.faces.event.AjaxBehaviorEvent;
import javax.faces.model.SelectItem;
import javax.faces.view.ViewScoped;
import javax.inject.Inject;
import javax.inject.Named;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.maven.artifact.versioning.DefaultArtifactVersion;
import org.apache.poi.util.IOUtils;
import org.jboss.logging.Logger;
import org.primefaces.event.FileUploadEvent;
import org.primefaces.model.UploadedFile;

/**
 * Backing bean that serves the application edit and packages pages.
 */
@Named("appModelManager")
@ViewScoped
public class AppModelManager implements OsChooserInterface,
		CustomerAssignmentInterface, Serializable {

	private static final long serialVersionUID = 1049954039427291818L;

	private static final String ERROR_OCCURRED = "error_occurred";

	@Inject
	private Logger logger;

	@Inject
	private SessionParams params;

	@Inject
	private SessionInformation sessionInformation;

	@Inject
	private AppService applicationService;

	@Inject
	private IosProfileService iosProfileService;

	@Inject
	private AppleVppService appleVppService;

	@Inject
	private MdmSystemConfiguration mdmSystemConfiguration;

	@Inject
	private DeviceGroupService deviceGroupService;
	/**
	 * Loaded once in init, and also used by onSave to map selected ids back to groups.
	 */
	private List<DeviceGroup> deviceGroups;
	private List<String> selectedDeviceGroupIds;
	private List<SelectItem> selectableDeviceGroups;

	@Inject
	private OsService osService;
	private List<Os> oss;
	private List<String> selectedOsIds;
	private List<SelectItem> selectableOss;

	@Inject
	private CustomerService customerService;
	private List<Customer> customers;
	private List<String> selectedCustomerIds;
	private List<SelectItem> selectableCustomers;

	@Inject
	private IosAppSearch iosAppSearch;

	@Inject
	private DeviceList deviceList;

	@Inject
	private DeviceService deviceService;

	private App app;

	/**
	 * Taken from the request parameter in init and fixed for the life of the view.
	 */
	private AppType appType;

	private UploadedFile uploadedFile;

	private String appSearchName;
	private String appSearchCountry;
	private List<AppSearchResult> searchResults = new ArrayList<AppSearchResult>();
	private AppSearchResult selectedSearchResult;
	private AppSearchResultModel searchResultModel;

	private boolean editMode;
	private String currentPage;

	private boolean showConfirmDialog = false;

	private boolean managedSettingsAvailable;

	/**
	 * After initializing this is always the requested state, not the saved
	 * state.
	 */
	private IOSManagedAppConfiguration tmpManagedAppConfig;

	/**
	 * depending on set properties this is a newly added parameter or the
	 * already existing parameter being edited.
	 */
	private IOSManagedAppConfigurationParam tmpManagedAppConfigParam;

	private boolean showManagedAppConfigDialog;
	private List<SelectItem> managedAppVpns;
	private String tmpVpnUUID;
	private List<SelectItem> managedAppConfigTypes;

	/**
	 * If not null this contains the param key as it is known in the client
	 */
	private String submittedParamKey;
	private boolean newManagedAppConfigParam;

	/** Used to save type of selectedManagedAppConfigParameter */
	private String tmpManagedType;

	/** Use to keep track if value is required. */
	private boolean managedValueRequired;

	private boolean showManagedParamDeleteDialog;

	/**
	 * Contains the information if knox is available for the current customer
	 * (a knox license key is configured) or the MTA works in its own account.
	 */
	private boolean knoxAvailable = false;

	/**
	 * The flag for installing the android apk only in knox container.
	 */
	private boolean containerOnlyInstall;

	/**
	 * Determines if managed installation options should be available.
	 */
	private boolean managedInstallationAvailable;

	/**
	 * Both license counts are copied from the asset when the VPP data is loaded, and are not
	 * recomputed after saving.
	 */
	private int availableVppLicenses;
	private int usedVppLicenses;
	private List<SelectableVppUserForApp> selectableVppUsers;
	private List<SelectableVppUserForApp> filteredSelectableVppUsers;

	/** This field is needed for comparison on save, when vpp changes. */
	private List<SelectableVppUserForApp> selectableVppUsersOriginal;
	private List<SelectableVppDeviceForApp> selectableVppDevices;
	private List<SelectableVppDeviceForApp> filteredSelectableVppDevices;
	private List<SelectableVppDeviceForApp> selectableVppDevicesOriginal;
	private boolean vppAvailable = false;
	private boolean showIosVppDialog = false;

	/**
	 * True while the deferred loading of the vpp settings is pending.
	 */
	private boolean showVppLoadingSpinner;

	private boolean vppDisabledBecauseOfError;
	private boolean hasStoken;

	/**
	 * Lock to use with synchronized statement for vpp data
	 */
	private Object vppLock;
	/**
	 * Set only by initVppSettings. saveVppChanges reads it only when vppAvailable is true.
	 */
	private AssetJson vppAsset;

	/**
	 * Here are stored the UserIds and the Username to show.
	 */
	private Map<String, String> userNameOfClientUserIdStr;

	private String iosVppAssignType;
	private List<SelectItem> selectableIosVppAssignTypes;
	private boolean vppDeviceAssignable;
	/**
	 * True only after a successful deferred VPP load.
	 */
	private boolean vppInitialized = false;

	/** True if it is a new object */
	private boolean newApp;

	/**
	 * Target customers of every task bundle where this app is already
	 * included. These customers stay assigned when the customer selection is
	 * saved.
	 */
	private List<Long> automaticallyAssignedCustomerIds;

	private Long maxFileUploadApkSize;

	private Long maxFileUploadIpaSize;

	/**
	 * Init method called after construction
	 */
	@PostConstruct
	public void init() {
		logger.debug("init()");

		maxFileUploadApkSize = mdmSystemConfiguration.getCoreMaxFilesizeApk();
		maxFileUploadIpaSize = mdmSystemConfiguration.getCoreMaxFilesizeIpa();

		automaticallyAssignedCustomerIds = new ArrayList<Long>();

		vppLock = new Object[0];

		// get the appId and appType from session
		Long appId = sessionInformation.getApplicationId();
		// Without an app type, neither create nor restore mode can be chosen, so access is refused
		// before anything is loaded.
		String appTypeParam = params.getAsStringParam("smc_param_appType");
		if (appTypeParam == null) {
			// neither restore nor create mode requested? this should not be.
			logger.error("could not determine which mode is requested, rejecting access.");
			Utilities.addGlobalMessageToContext(ERROR_OCCURRED, ERROR_OCCURRED, FacesMessage.SEVERITY_ERROR);
			Utilities.navigateToPage("/content/appmanagement/listApplications.xhtml");
			return;
		}
		// valueOf throws IllegalArgumentException for a name that is not an AppType constant.
		appType = AppType.valueOf(appTypeParam);

		// set the current page and the fitting os platform, required for filter
		OsPlatform platform = null;

		// The knox license key comes from the session customer, not from the app's customer.
		Customer tmpCustomer = this.customerService.get(sessionInformation.getCustomerId());
		String tmpKey = tmpCustomer.getPropertyValue("samsung.knox.licenseKey");

		switch (appType) {
		case androidFile:
			currentPage = "/content/appmanagement/android/showAndroidAppFile.xhtml";
			platform = OsPlatform.android;
			// if there is no knox license key the knox options will not be
			// displayed to the user.
			// Always available when the MTA works in its own account.
			if (sessionInformation.isMtaWorkingInMtaAccount() || tmpKey != null && !tmpKey.isEmpty()) {
				// Knox options are offered only for android types, when the key is non-empty or
				// the MTA works in its own account.
				knoxAvailable = true;
			}

			break;
		case androidLink:
			currentPage = "/content/appmanagement/android/showAndroidAppLink.xhtml";
			platform = OsPlatform.android;
			if (sessionInformation.isMtaWorkingInMtaAccount() || tmpKey != null && !tmpKey.isEmpty()) {
				knoxAvailable = true;
			}
			break;

		case iosFile:
			currentPage = "/content/appmanagement/ios/showIosAppFile.xhtml";
			platform = OsPlatform.ios;
			break;
		case iosLink:
			currentPage = "/content/appmanagement/ios/showIosAppLink.xhtml";
			platform = OsPlatform.ios;
			break;
		case winphoneFile:
			currentPage = "/content/appmanagement/winphone/showWinPhoneAppFile.xhtml";
			platform = OsPlatform.windowsphone;
			break;
		case winphoneLink:
			currentPage = "/content/appmanagement/winphone/showWinPhoneAppLink.xhtml";
			platform = OsPlatform.windowsphone;
			break;

		default:
			logger.error("found unrecognized app type \"" + appType + "\"");
			break;
		}

		// All apps are currently installed by a managed installation except winphone and android apps .
		if (AppType.winphoneFile != appType && AppType.winphoneLink != appType && AppType.androidFile != appType
				&& AppType.androidLink != appType) {
			// Managed installation is offered only for iOS types. The four android and winphone
			// types are excluded.
			managedInstallationAvailable = true;
		}

		// load list of operating systems
		try {
			// A failed OS load leaves an empty list and the page still opens. A failed device
			// group load below instead sends the user back to the list.
			oss = osService.list(platform);
		} catch (PersistenceOperationException e) {
			logger.error("could not load os list for " + sessionInformation.getUserName() + " - database error");
			Utilities.addGlobalMessageToContext(ERROR_OCCURRED, ERROR_OCCURRED, FacesMessage.SEVERITY_ERROR);
			oss = new ArrayList<Os>();
		} catch (ConcurrentModificationException e) {
			logger.error("could not load os list for " + sessionInformation.getUserName() + " - concurrency issue");
			Utilities.addGlobalMessageToContext(ERROR_OCCURRED, ERROR_OCCURRED, FacesMessage.SEVERITY_ERROR);
			oss = new ArrayList<Os>();
		}
		selectableOss = Utilities.generateOsSelectItems(oss);

		// load list of device groups
		try {
			deviceGroups = deviceGroupService.listDeviceGroups();
		} catch (PersistenceOperationException e) {
			logger.error("could not load device groups - the database access failed", e);
			Utilities.addGlobalMessageToContext(ERROR_OCCURRED, ERROR_OCCURRED, FacesMessage.SEVERITY_ERROR);
			Utilities.navigateToPage("/content/appmanagement/listApplications.xhtml");
			return;
		} catch (ConcurrentModificationException e) {
			logger.error("could not load device groups - the database access failed because of concurrency", e);
			Utilities.addGlobalMessageToContext(ERROR_OCCURRED, ERROR_OCCURRED, FacesMessage.SEVERITY_ERROR);
			Utilities.navigateToPage("/content/appmanagement/listApplications.xhtml");
			return;
		}
		// Select item values are the raw group ids, and the selected ids are later compared as
		// strings.
		selectableDeviceGroups = new ArrayList<SelectItem>(deviceGroups.size());
		for (DeviceGroup deviceGroup : deviceGroups) {
			selectableDeviceGroups.add(new SelectItem(deviceGroup
					.getDeviceGroupId(), deviceGroup.getName()));
		}

		// check create mode
		if (params.getParamAsBoolean("smc_param_createNew")) {
			// security check - is user allowed to create new apps?
			if (!SecurityUtilities.hasUserSufficientRights("SOFTWARE_CREATE", true)) {
				logger.error("user has insufficient rights. could not start app creation mode.");
				Utilities.addGlobalMessageToContext(ERROR_OCCURRED, ERROR_OCCURRED, FacesMessage.SEVERITY_ERROR);
				Utilities.navigateToPage("/content/appmanagement/listApplications.xhtml");
				return;
			}

			// initialize create mode
			newApp = true;
			editMode = true;
			// A new app is managed by default, except on windowsphone. It starts with every OS of
			// its platform and no recommended groups.
			app = this.applicationService.create(appType);
			// Default managed app is true, except for platform windowsphone.
			if (!(AppType.winphoneFile.equals(appType) || AppType.winphoneLink.equals(appType))) {
				app.setManaged(true);
			}
			// default app = os of platform
			app.setOss(new ArrayList<Os>(oss));
			app.setAssignedRecommendedDeviceGroups(new ArrayList<DeviceGroup>());
			containerOnlyInstall = false;
		} else {
			// check restore mode
			if (appId == null) {
				// neither restore nor create mode requested? this should not
				// be.
				logger.error("could not determine which mode is requested, rejecting access.");
				Utilities.addGlobalMessageToContext(ERROR_OCCURRED, ERROR_OCCURRED, FacesMessage.SEVERITY_ERROR);
				Utilities.navigateToPage("/content/appmanagement/listApplications.xhtml");
				return;
			}

			// initialize restore mode

			// check if view should start in edit mode
			editMode = params.getParamAsBoolean("smc_param_editMode");
			// is not a new app anymore
			newApp = false;

			// security check - is user allowed to modify apps?
			if (editMode && !SecurityUtilities.hasUserSufficientRights("SOFTWARE_UPDATE", true)) {
				logger.error("user has insufficient rights. could not start app edit mode.");
				Utilities.addGlobalMessageToContext(ERROR_OCCURRED, ERROR_OCCURRED, FacesMessage.SEVERITY_ERROR);
				Utilities.navigateToPage("/content/appmanagement/listApplications.xhtml");
				return;
			}

			// security check - is user allowed to read apps?
			if (!editMode && !SecurityUtilities.hasUserSufficientRights("SOFTWARE_SHOW", true)) {
				logger.error("user has insufficient rights. could not start app show mode.");
				Utilities.addGlobalMessageToContext(ERROR_OCCURRED, ERROR_OCCURRED, FacesMessage.SEVERITY_ERROR);
				Utilities.navigateToPage("/content/appmanagement/listApplications.xhtml");
				return;
			}

			// load the object
			try {
				app = this.applicationService.get(appId);

				// restore the container-only install flag
				containerOnlyInstall = BooleanParser.isValueTrue(app
						.getPropertyValue("AndroidAppContainerOnlyInstall"));

				// get list with assigned customers of taskbundles
				List<TaskBundle> taskBundles = app.getTaskBundles();
				// Customers assigned through task bundles are collected first, because the
				// customer select items built below are disabled for these ids.
				for (TaskBundle tb : taskBundles) {
					for (Customer cus : tb.getAssignedCustomers()) {
						automaticallyAssignedCustomerIds.add(cus.getCustomerId());
					}
				}

			} catch (ObjectNotFoundException e) {
				logger.error("could not find app with id " + appId);
				Utilities.addGlobalMessageToContext("could_not_find", "could_not_find",
						FacesMessage.SEVERITY_ERROR);
				Utilities.navigateToPage("/content/appmanagement/listApplications.xhtml");
				return;
			} catch (PersistenceOperationException | NonUniqueException e) {
				logger.error("could not find app with id " + appId + " - database error");
				Utilities.addGlobalMessageToContext(ERROR_OCCURRED, ERROR_OCCURRED, FacesMessage.SEVERITY_ERROR);
				Utilities.navigateToPage("/content/appmanagement/listApplications.xhtml");
				return;
			} catch (ConcurrentModificationException e) {
				logger.error("could not find app with id " + appId + " - concurrency issue");
				Utilities.addGlobalMessageToContext(ERROR_OCCURRED, ERROR_OCCURRED, FacesMessage.SEVERITY_ERROR);
				Utilities.navigateToPage("/content/appmanagement/listApplications.xhtml");
				return;
			}
		}

		// set assigned os ids
		selectedOsIds = new ArrayList<String>();
		for (Os os : app.getOss()) {
			selectedOsIds.add(String.valueOf(os.getOsId()));
		}

		// set assigned device groups
		selectedDeviceGroupIds = new ArrayList<String>();
		for (DeviceGroup deviceGroup : app.getAssignedRecommendedDeviceGroups()) {
			selectedDeviceGroupIds.add(String.valueOf(deviceGroup.getDeviceGroupId()));
		}

		if (sessionInformation.isMtaWorkingInMtaAccount()) {
			// load list of possible customers only for MTA accounts

			try {
				customers = customerService.listAllNonMta();
			} catch (PersistenceOperationException e) {
				logger.error("could not load customer list for " + sessionInformation.getUserName()
						+ " - database error");
				Utilities.addGlobalMessageToContext(ERROR_OCCURRED, ERROR_OCCURRED, FacesMessage.SEVERITY_ERROR);
				customers = new ArrayList<Customer>();
			} catch (ConcurrentModificationException e) {
				logger.error("could not load customer list for " + sessionInformation.getUserName()
						+ " - concurrency issue");
				Utilities.addGlobalMessageToContext(ERROR_OCCURRED, ERROR_OCCURRED, FacesMessage.SEVERITY_ERROR);
				customers = new ArrayList<Customer>();
			}

			selectableCustomers = new ArrayList<SelectItem>(customers.size());
			SelectItem selectItem;
			for (Customer cust : customers) {
				// create select items and mark disabled items for
				// automatically assigned customers
				selectItem = new SelectItem(cust.getCustomerId(), cust.getName());
				// Disabled items cannot be unchecked in the view, and onSave re-adds these
				// customers anyway.
				selectItem.setDisabled(automaticallyAssignedCustomerIds.contains(cust.getCustomerId()));
				selectableCustomers.add(selectItem);
			}

			// set the old customer assignments
			selectedCustomerIds = new ArrayList<String>();
			for (Customer cust : app.getAssignedCustomers()) {
				selectedCustomerIds.add(String.valueOf(cust.getCustomerId()));
			}
		}

		// init managed app config
		byte[] decryptionKey = null;
		try {
			// The key is derived from the app's customer, and the finally block overwrites it with
			// zeros whether or not decryption worked.
			decryptionKey = mdmSystemConfiguration.generateCustomerSpecificKey(app.getCustomer().getCustomerId());

			tmpManagedAppConfig = ManagedObjectUtils.createManagedAppConfigFromProperties(
					app.getPropertyValue("iOSManagedAppConfiguration"),
					app.getPropertyValue("iOSManagedAppVpnUUID"), decryptionKey,
					mdmSystemConfiguration.getAesInitVector());
			// A missing stored config gives an empty one, so later code can read
			// tmpManagedAppConfig without null checks.
			if (tmpManagedAppConfig == null) {
				tmpManagedAppConfig = new IOSManagedAppConfiguration();
			}
		} catch (UnknownException e) {
			tmpManagedAppConfig = new IOSManagedAppConfiguration();
			logger.error("could not load IOSManagedAppConfiguration from software package: " + app.getName(), e);

			Utilities.navigateToPage("/content/appmanagement/listApplications.xhtml");
			Utilities.addGlobalMessageToContext(ERROR_OCCURRED, ERROR_OCCURRED, FacesMessage.SEVERITY_ERROR);
		} finally {
			// erase sensible data: the key itself
			if (decryptionKey != null) {
				Arrays.fill(decryptionKey, (byte) 0);
				decryptionKey = null;
			}
		}

		// "---" marks "no VPN" for the view and for the save check in onSave.
		tmpVpnUUID = tmpManagedAppConfig.getVpnUUID();
		if (tmpVpnUUID == null || tmpVpnUUID.isEmpty()) {
			tmpVpnUUID = "---";
		}

		managedAppConfigTypes = new ArrayList<SelectItem>();
		managedAppConfigTypes.add(new SelectItem(ParamType.string
				.toString(), "String"));
		managedAppConfigTypes.add(new SelectItem(ParamType.bool
				.toString(), "Bool"));
		managedAppConfigTypes.add(new SelectItem(ParamType.integer
				.toString(), "Integer"));
		managedAppConfigTypes.add(new SelectItem(ParamType.real
				.toString(), "Real"));

		initManagedAppVpn();

		// identifierChanged is called only after app, appType and the session customer are all
		// set, since its check reads each of them.
		identifierChanged();

		// deferred vpp-loading only needed for iOS store links
		if (app.getAppType().equals(AppType.iosLink)) {
			// The deferred VPP load is prepared only for iOS store links outside MTA accounts. For
			// every other case the spinner is never shown.
			if (!sessionInformation.isMtaWorkingInMtaAccount()) {
				showVppLoadingSpinner = true;
				vppDisabledBecauseOfError = false;
				hasStoken = appleVppService.hasStoken();
			}
		}
	}

	/**
	 * Initialize VPP Settings - deferred load of the vpp data of the app.
	 */
	public void initVppSettings() {
		// Holds vppLock while it fills the VPP fields, because saveVppChanges reads these same
		// lists and the asset under the same lock.
		synchronized(vppLock) {
			logger.debug("initVppSettings()");
	
			String adamId = Utilities.extractAppStoreIdFromLink(app.getFileUrl());
	
			// Any one of these missing skips the whole block: an App Store id in the link, a
			// stoken, or an available service. In that case vppAvailable and vppInitialized stay
			// unchanged.
			vppDisabledBecauseOfError = !appleVppService.isVppAvailable();
	
			if ((adamId != null) && (hasStoken) && !vppDisabledBecauseOfError) {
				try {
					// Assets are refreshed before the lookup by adam id, and licenses and users
					// are refreshed before they are read below. This order keeps the lookups on
					// current cache data.
					appleVppService.refreshAssets();
					vppAsset = appleVppService.getAssetByAdamId(adamId);
					// An asset with no total count is treated the same as a missing asset, and the
					// VPP section stays unavailable.
					if ((vppAsset != null) && (vppAsset.getTotalCount() > 0)) {
						appleVppService.refreshLicenses();
						appleVppService.refreshUsers();
						availableVppLicenses = vppAsset.getAvailableCount();
						usedVppLicenses = vppAsset.getAssignedCount();
	
						// Each working list gets a twin "Original" list built from separate
						// instances, so later toggles in the view never touch the snapshot that
						// saveVppChanges compares against.
						selectableVppUsers = new ArrayList<SelectableVppUserForApp>();
						selectableVppUsersOriginal = new ArrayList<SelectableVppUserForApp>();
						selectableVppDevices = new ArrayList<SelectableVppDeviceForApp>();
						selectableVppDevicesOriginal = new ArrayList<SelectableVppDeviceForApp>();
	
						// Here are the Licenses with a device serial number
						List<VppLicense> licensesWithDeviceSerialNumber = appleVppService
								.getLicensesOfAppWithDeviceSerialNumberNotEmpty(adamId);
	
						// "0" is the user assignment type and "1" the device type, which matches
						// the two select items added next.
						iosVppAssignType = "0";
						selectableIosVppAssignTypes = new ArrayList<SelectItem>();
						selectableIosVppAssignTypes.add(new SelectItem("0", Utilities
								.getLocalizedMessage("appl_software_showPackages_vpp_typeUser")));
						selectableIosVppAssignTypes.add(new SelectItem("1", Utilities
								.getLocalizedMessage("appl_software_showPackages_vpp_typeDevice")));
	
						vppDeviceAssignable = vppAsset.isDeviceAssignable();
	
						// Prefetch for userNames (ClientUserIdStr)
						List<AppleVppUser> vppUsers = this.appleVppService
								.synchronizedList();
						userNameOfClientUserIdStr = new HashMap<String, String>();
						// Only users with an assigned VPP user are given a display name. Of those,
						// only users that are registered or associated can be picked.
						for (AppleVppUser appleVppUser : vppUsers) {
							// show only users with an assigned vppuser
							if (appleVppUser.getVppUser() != null) {
								userNameOfClientUserIdStr.put(appleVppUser
										.getClientUserIdStr(), appleVppUser.getUser()
										.getDisplayName());
	
								// display only users, which could be assigned to an app object
								if (appleVppUser.isRegistered() || appleVppUser.isAssociated()) {
									selectableVppUsers.add(new SelectableVppUserForApp(
											adamId, appleVppUser));
									selectableVppUsersOriginal.add(new SelectableVppUserForApp(
											adamId, appleVppUser));
								}
							}
						}
	
						if (vppDeviceAssignable) {
							// keep only os versions 9 and higher
							List<Os> osList = new ArrayList<Os>(oss.size());
							for (Os os : oss) {
								// Spaces are removed before the Maven version compare, so "9 .3"
								// becomes "9.3". With the minimum of "9", a version of "9.3.1" is
								// kept and "8.4" is dropped.
								DefaultArtifactVersion actualVersion = new DefaultArtifactVersion(
										os.getVersion().replaceAll(" ", ""));
								DefaultArtifactVersion minVersion = new DefaultArtifactVersion(
										"9");
								if (actualVersion.compareTo(minVersion) >= 0) {
									osList.add(os);
								}
							}
	
							List<Device> tmpDevices = new ArrayList<Device>();
	
							// Without any OS of version 9 or higher, devices are not queried and
							// the device list stays empty.
							if (!osList.isEmpty()) {
								tmpDevices = deviceList.listDevicesForVppDeviceAssignment(
										sessionInformation.getCurrentCustomer().getCustomerId(),
										osList);
							}
	
							// a device is preselected if it already holds a license
							// of this app
							boolean selectable = !vppAsset.isIrrevocable();
							for (Device device : tmpDevices) {
								boolean selected = false;
								// A device is preselected when any license of this app carries its
								// serial number.
								String serial = deviceService.getPropertyValueOfDevice(
										device, "SerialNumber");
								for (VppLicense vppLic : licensesWithDeviceSerialNumber) {
									if (serial.equals(vppLic.getSerialNumber())) {
										selected = true;
									}
								}
								selectableVppDevices
										.add(new SelectableVppDeviceForApp(selected,
												selectable, device, serial));
								selectableVppDevicesOriginal
										.add(new SelectableVppDeviceForApp(selected,
												selectable, device, serial));
							}
						}
						vppAvailable = true;
					} else {
						vppAvailable = false;
					}
	
					// Reached only on the success path. All three catches below leave
					// vppInitialized false.
					vppInitialized = true;
				} catch (AppleVPPException e) {
					if (e.getErrorCode().getErrorNumber() == 9601) {
						vppAvailable = false;
						logger.error("The Apple VPP service requires a valid s-token", e);
						Utilities
								.addGlobalMessageToContext("apple_vpp_error_login_required",
										"apple_vpp_error_login_required",
										FacesMessage.SEVERITY_ERROR);
						showVppLoadingSpinner = false;
						return;
					} else if (e.getErrorCode().getErrorNumber() == 9622) {
						vppAvailable = false;
						logger.error("The Apple VPP service requires a valid s-token", e);
						Utilities.addGlobalMessageToContext(
								"apple_vpp_error_token_invalid",
								"apple_vpp_error_token_invalid",
								FacesMessage.SEVERITY_ERROR);
						showVppLoadingSpinner = false;
						return;
					}
				} catch (AppleVPPWebserviceInterfaceException e) {
					vppAvailable = false;
					logger.error("There is an error accessing the apple vpp web service",
							e);
					showVppLoadingSpinner = false;
					return;
				}
			}
			showVppLoadingSpinner = false;
		}
	}

	/**
	 * Helper method to init avaiable ios profiles.
	 */
	private void initManagedAppVpn() {
		logger.debug("initManagedAppVpn()");

		managedAppVpns = new ArrayList<SelectItem>();
		// The "" entry is the "no VPN" choice and is always the first option.
		managedAppVpns.add(new SelectItem("", "---"));

		List<IosProfile> profiles;
		try {
			profiles = iosProfileService.list();
		} catch (PersistenceOperationException e1) {
			logger.error("could not load profile list for " + sessionInformation.getUserName() + " - database error");
			Utilities.addGlobalMessageToContext(ERROR_OCCURRED, ERROR_OCCURRED, FacesMessage.SEVERITY_ERROR);
			profiles = new ArrayList<IosProfile>();
		} catch (ConcurrentModificationException e1) {
			logger.error("could not load profile list for " + sessionInformation.getUserName() + " - concurrency issue");
			Utilities.addGlobalMessageToContext(ERROR_OCCURRED, ERROR_OCCURRED, FacesMessage.SEVERITY_ERROR);
			profiles = new ArrayList<IosProfile>();
		}

		MdmFileInputStream in = null;
		MobileConfig tmpMobileConfig = null;
		MdmFile tmpMdmFile = null;
		byte[] decryptionKey = new byte[0];
		// Only configuration and imported configuration profiles can hold per-app VPNs. All other
		// profile types are skipped.
		for (IosProfile profile : profiles) {
			if (!(IosProfileType.configuration.equals(profile.getIosProfileType()) 
					|| IosProfileType.importedConfiguration.equals(profile.getIosProfileType()))) {
				continue;
			}
			// do not reuse the config of a previous profile
			tmpMobileConfig = null;
			try {
				// The profile is loaded again to get its file, and each profile is decrypted with
				// the key of its own customer.
				tmpMdmFile = iosProfileService.get(profile.getManagedObjectId()).getMdmFile();
				decryptionKey = mdmSystemConfiguration
						.generateCustomerSpecificKey(profile.getCustomer().getCustomerId());
				in = new MdmFileInputStream(tmpMdmFile, decryptionKey, mdmSystemConfiguration.getAesInitVector());
				byte[] data = IOUtils.toByteArray(in);
				tmpMobileConfig = MobileConfig.fromPlist(data);
			} catch (Exception e) {
				logger.error("could not load profile from file \"" + profile.getMdmFile().getFileName() + "\"", e);
			} finally{
				// erase sensible data: the key itself
				Arrays.fill(decryptionKey, (byte) 0);
				// The key is zeroed and the stream is closed for every profile, including one that
				// failed to load.
				if (in != null) {
					try {
						in.close();
					} catch (Exception e) {
						logger.warn("could not close input stream ", e);
					}
				}
			}

			// A profile that could not be read adds no entries. The loop goes on with the next
			// profile.
			if (tmpMobileConfig == null) {
				logger.error("coult not load MobileConifg - unknown key");
				continue;
			}
			List<PerAppVpn> tmpVpns = tmpMobileConfig.getPerAppVpns();
			if (!tmpVpns.isEmpty()) {
				for (PerAppVpn vpn : tmpVpns) {
					managedAppVpns.add(new SelectItem(vpn.getVpnUUID(), vpn.getUserDefinedName()));
				}
			}
		}
	}

	/**
	 * If data seems valid this adds the new config item and closes the dialog.
	 */
	public void onApplyManagedAppConfigurationParam() {
		logger.debug("onApplyManagedAppConfigurationParam()");

		// New params are appended. Existing ones are looked up by submittedParamKey, the key they
		// had when the dialog opened, so the key itself can be renamed.
		if (newManagedAppConfigParam) {
			// add new element
			if (!validateManagedAppConfigurationParam(true)) {
				return;
			}
			tmpManagedAppConfigParam.setType(ParamType
					.valueOf(tmpManagedType.toString()));
			tmpManagedAppConfig.getParams().add(tmpManagedAppConfigParam);
		} else {
			// change existing
			if (!validateManagedAppConfigurationParam(false)) {
				return;
			}
			// find existing element and update
			for (IOSManagedAppConfigurationParam param : tmpManagedAppConfig
					.getParams()) {
				if (param.getParamKey().equals(submittedParamKey)) {
					param.setParamKey(tmpManagedAppConfigParam.getParamKey());
					param.setParamValue(tmpManagedAppConfigParam.getParamValue());
					param.setType(ParamType
							.valueOf(tmpManagedType.toString()));
				}
			}
		}

		// all ok close
		submittedParamKey = null;
		// The dialog stays open whenever validation fails, because the early returns above skip
		// this line.
		showManagedAppConfigDialog = false;
	}

	/**
	 * Returns the model name of the given device.
	 * 
	 * @param device
	 * @return
	 */
	public String getDeviceModelName(Device device) {
		return Utilities.getDeviceModelName(device);
	}

	/**
	 * Filter implementation for owner mapping.
	 * 
	 * @param owner
	 * @return localized emloyee or corporate string
	 */
	public String ownerFilter(DeviceOwner owner) {
		// Both null and employee owners map to the employee label.
		if (DeviceOwner.corporate.equals(owner)) {
			return Utilities.getLocalizedMessage("inv_devices_deviceOwner_corporate");
		} else {
			// employee and null are mapped to employee
			return Utilities.getLocalizedMessage("inv_devices_deviceOwner_employee");
		}
	}

	/**
	 * Filter implementation for date columns in primefaces datatables.
	 * 
	 * @param lastSeenDate
	 * @return String represention of the date
	 */
	public String lastSeenStateFilter(Date lastSeenDate) {
		TimestampToStringConverter converter = new TimestampToStringConverter();
		return converter.getAsString(null, null, lastSeenDate);
	}

	/**
	 * filter implementation for shortened model names
	 * 
	 * @param device
	 * @return
	 */
	public String modelFilter(Device device) {
		DeviceModelNameShortener converter = new DeviceModelNameShortener();
		return converter.getAsString(null, null, this.getDeviceModelName(device));
	}

	/**
	 * Returns the display name of the device user or "---" if there is none.
	 * 
	 * @param device
	 * @return
	 */
	public String getUserDisplayName(Device device) {
		// "---" is shown when the device, its user or the display name is null.
		return device != null && device.getUser() != null && device.getUser().getDisplayName() != null ? device
				.getUser().getDisplayName() : "---";
	}

	/**
	 * Performs little validation of the data and state of this object.
	 * 
	 * @return true if ok, messages added to context if needed and false
	 *         otherwise
	 */
	private boolean validateManagedAppConfigurationParam(boolean duplicateCheck) {
		logger.debug("validateManagedAppConfigParam()");

		// The type comes from the dialog field, not from the param, since the user may have just
		// changed it.
		ParamType valType = ParamType.valueOf(this.tmpManagedType);
		// check for duplicate
		if (duplicateCheck) {
			for (IOSManagedAppConfigurationParam param : tmpManagedAppConfig.getParams()) {
				if (param.getParamKey().equals(tmpManagedAppConfigParam.getParamKey())) {
					Utilities.addErrorToComponent("appContainerForm:iosManagedSettings:managedSettingsParameter",
							"appl_software_managedAppConfig_paramKeyAlreadyExists",
							"appl_software_managedAppConfig_paramKeyAlreadyExists", null,
							FacesMessage.SEVERITY_ERROR);
					return false;
				}
			}
		}

		// check subtypes
		if (valType == ParamType.string) {
			// nothing to do
			return true;
		} else if (valType == ParamType.bool) {
			// Case is ignored on input and the value is then stored lowercased. For example,
			// "TRUE" is saved as "true", and "yes" is rejected.
			if ("true".equalsIgnoreCase(tmpManagedAppConfigParam.getParamValue())
					|| "false".equalsIgnoreCase(tmpManagedAppConfigParam.getParamValue())) {
				tmpManagedAppConfigParam.setParamValue(tmpManagedAppConfigParam.getParamValue().toLowerCase());
				return true;
			} else {
				Utilities.addErrorToComponent("appContainerForm:iosManagedSettings:managedSettingsValue",
						"appl_software_managedAppConfig_boolean", "appl_software_managedAppConfig_boolean", null,
						FacesMessage.SEVERITY_ERROR);
				return false;
			}
		} else if (valType == ParamType.integer) {
			try {
				// Values must fit a 32-bit int. "42" passes, while "3000000000" and "4.0" are
				// rejected.
				Integer.parseInt(tmpManagedAppConfigParam.getParamValue());
			} catch (NumberFormatException e) {
				Utilities.addErrorToComponent("appContainerForm:iosManagedSettings:managedSettingsValue",
						"appl_software_managedAppConfig_integer", "appl_software_managedAppConfig_integer", null,
						FacesMessage.SEVERITY_ERROR);
				return false;
			}
			return true;
		} else if (valType == ParamType.real) {
			try {
				// Any text Double.parseDouble accepts passes, including "1e3" and "NaN".
				Double.parseDouble(tmpManagedAppConfigParam.getParamValue());
			} catch (NumberFormatException e) {
				Utilities.addErrorToComponent("appContainerForm:iosManagedSettings:managedSettingsValue",
						"appl_software_managedAppConfig_real", "appl_software_managedAppConfig_real", null,
						FacesMessage.SEVERITY_ERROR);
				return false;
			}
			return true;
		}
		// default ok
		return true;
	}

	/**
	 * Users changes are discarded and the dialog is closed.
	 */
	public void onCancelManagedAppConfigurationParam() {
		logger.debug("onCancelManagedAppConfigurationParam()");

		showManagedAppConfigDialog = false;
		tmpManagedAppConfigParam = null;
		tmpManagedType = null;
	}

	/**
	 * Destroy method needed to release resources required by all session
	 * scoped, injected beans.
	 */
	@PreDestroy
	public void destroy() {
		logger.debug("destroy()");

		// Releases the session scoped services this bean used. onSave, onSaveAssignedApp and the
		// VPP methods need app, so none of them can run after this.
		app = null;
		applicationService.destroy();
		iosProfileService.destroy();
		appleVppService.destroy();
		deviceGroupService.destroy();
		customerService.destroy();
		deviceService.destroy();
	}

	/**
	 * Create a new instance and activate the dialog.
	 */
	public void onNewManagedAppConfigurationParam() {
		logger.debug("onNewManagedAppConfigurationParam()");

		newManagedAppConfigParam = true;
		tmpManagedAppConfigParam = new IOSManagedAppConfigurationParam();
		showManagedAppConfigDialog = true;
		// The type is cleared so the dialog opens with no type preselected.
		tmpManagedType = null;
		managedValueRequired = false;
	}

	/**
	 * Initializes data for editing and shows the dialog.
	 * 
	 * @param paramKey
	 */
	public void onShowManagedAppConfigurationParam(String paramKey) {
		logger.debug("onShowManagedAppConfigurationParam()");

		newManagedAppConfigParam = false;
		managedValueRequired = false;
		// Every param whose key equals paramKey is loaded in turn, so the last match wins. If
		// nothing matches, the previous param stays in the dialog.
		submittedParamKey = paramKey;
		for (IOSManagedAppConfigurationParam param : tmpManagedAppConfig
				.getParams()) {
			if (param.getParamKey().equals(paramKey)) {
				tmpManagedAppConfigParam = new IOSManagedAppConfigurationParam();
				tmpManagedAppConfigParam.setParamKey(param.getParamKey());
				tmpManagedAppConfigParam.setParamValue(param.getParamValue());
				tmpManagedAppConfigParam.setType(param.getType());
				tmpManagedType = tmpManagedAppConfigParam.getType()
						.toString();
				// Every type except string needs a value, which matches onChangeManagedType.
				if (!tmpManagedType.equals("string")) {
					managedValueRequired = true;
				}
			}
		}
		showManagedAppConfigDialog = true;
	}

	/**
	 * Starts managed server configuration
	 */
	public void onShowManagedSettings() {
		logger.debug("onShowManagedSettings()");

		currentPage = "/content/appmanagement/ios/showIosManagedSettings.xhtml";
	}

	/**
	 * shows delete dialog
	 * 
	 * @param paramKey
	 */
	public void onDeleteManagedParam(String paramKey) {
		logger.debug("onDeleteManagedParam()");

		for (IOSManagedAppConfigurationParam param : tmpManagedAppConfig
				.getParams()) {
			// The matched instance itself is kept so that onConfirmDeleteManagedParam can remove
			// it from the list.
			if (param.getParamKey().equals(paramKey)) {
				tmpManagedAppConfigParam = param;
				break;
			}
		}
		// show dialog
		showManagedParamDeleteDialog = true;
	}

	/**
	 * User accepted delete action: close dialog, remove param (still needs to
	 * be saved).
	 */
	public void onConfirmDeleteManagedParam() {
		logger.debug("onConfirmDeleteManagedParam()");

		showManagedParamDeleteDialog = false;
		// This only changes the edited config. The param is gone for good only after the managed
		// settings are applied and the app is saved.
		tmpManagedAppConfig.getParams()
				.remove(tmpManagedAppConfigParam);
		tmpManagedAppConfigParam = null;
	}

	/**
	 * Closes dialog without changing anything.
	 */
	public void onCancelDeleteManagedParamDialog() {
		logger.debug("onCancelDeleteManagedParamDialog()");

		showManagedParamDeleteDialog = false;
	}

	/**
	 * Back to file page - changes are discarded
	 */
	public void onCancelManagedSettings() {
		logger.debug("onCancelManagedSettings()");

		// init managed app config
		byte[] decryptionKey = null;
		try {
			// The stored properties are loaded again, which drops the unsaved edits. If decryption
			// fails, the edited config is kept as it is.
			decryptionKey = mdmSystemConfiguration
					.generateCustomerSpecificKey(app.getCustomer().getCustomerId());
			tmpManagedAppConfig = ManagedObjectUtils.createManagedAppConfigFromProperties(
					app.getPropertyValue("iOSManagedAppConfiguration"),
					app.getPropertyValue("iOSManagedAppVpnUUID"), decryptionKey,
					mdmSystemConfiguration.getAesInitVector());
			if (tmpManagedAppConfig == null) {
				tmpManagedAppConfig = new IOSManagedAppConfiguration();
			}
		} catch (UnknownException e) {
			// tmpManagedAppConfig remains unchanged
			logger.error("could not load IOSManagedAppConfiguration from software package: " + app.getName(), e);
		} finally {
			// erase sensible data: the key itself
			if (decryptionKey != null) {
				Arrays.fill(decryptionKey, (byte) 0);
				decryptionKey = null;
			}
		}
		// onApplyManagedSettings writes the reloaded config back into the app properties and
		// switches back to the app page.
		tmpVpnUUID = tmpManagedAppConfig.getVpnUUID();
		if (tmpVpnUUID == null || tmpVpnUUID.isEmpty()) {
			tmpVpnUUID = "---";
		}
		// refresh on page
		onApplyManagedSettings();
	}

	/**
	 * Determines whether managed settings are available for the current
	 * identifier.
	 */
	public void identifierChanged() {
		// Managed settings need all of these: an iOS type, a non-empty identifier, an identifier
		// that is not an SMC one, and an app owned by the session customer.
		if (!(appType == AppType.iosFile || appType == AppType.iosLink) || app.getIdentifier() == null
				|| app.getIdentifier().isEmpty() || this.isIosSmcApp()
				|| !app.getCustomer().getCustomerId().equals(sessionInformation.getCustomerId())) {
			managedSettingsAvailable = false;
		} else {
			managedSettingsAvailable = true;
		}
	}

	/**
	 * Checks if switching to edit mode is allowed.
	 * 
	 * @return true if the user may switch and the view is not in edit mode yet
	 */
	public boolean checkSwitchToEditMode(boolean methodCallByUi) {

		// does the user have sufficient rights to achieve this action and would
		// this action change anything if performed.
		return SecurityUtilities.hasUserSufficientRights("SOFTWARE_UPDATE",
				methodCallByUi)
				&& !editMode;
	}

	/**
	 * Switch to edit mode. Is allowed if user has sufficient rights.
	 * 
	 * @return always "" to stay on this page
	 */
	public String onSwitchToEditMode() {
		logger.debug("switchToEditMode()");

		// does the user have sufficient rights to edit this object
		if (!this.checkSwitchToEditMode(false)) {
			return ""; // required to stay on this page and to not reload
 										// the page
		}
		editMode = true;

		return ""; // required to stay on this page and to not reload the
 									// page
	}

	/**
	 * Cancel editing software
	 * 
	 * @return manage application page
	 */
	public String onCancel() {
		logger.debug("onCancel()");

		return "/content/appmanagement/listApplications.xhtml?faces-redirect=true";
	}

	/**
	 * Checks if the user may save this app.
	 * 
	 * @return true if saving is allowed and false otherwise
	 */
	public boolean checkSave(boolean methodCallByUi) {

		// Edit mode is required in both cases. A new app needs SOFTWARE_CREATE and an existing one
		// needs SOFTWARE_UPDATE.
		boolean status = false;

		// does the user have sufficient rights to achieve this?
		if (editMode && !newApp && SecurityUtilities.hasUserSufficientRights("SOFTWARE_UPDATE")) {
			status = true;
		} else if (editMode && newApp && SecurityUtilities.hasUserSufficientRights("SOFTWARE_CREATE")) {
			status = true;
		}

		// Only a check outside the UI ends in rejectRequest. UI calls just get false so they can
		// hide controls.
		if (!status && !methodCallByUi) {
			// only if no ajax call is happening and user does not have
			// sufficient
			// rights this method leads to a security alert.
			SecurityUtilities.rejectRequest();
		}

		return status;
	}

	/**
	 * Saves this application. Is allowed if user has sufficient rights.
	 * 
	 * @return "" if saving is not allowed or an error occurred and the
	 *         application list page if saving was allowed and successful
	 */
	public String onSave() {
		logger.debug("onSave()");

		// does the user have sufficient rights to save this object
		if (!this.checkSave(false)) {
			return ""; // required to stay on this page and to not reload
 										// the page
		}

		// save user chosen os mapping
		if (app == null) {
			logger.error("app to be saved is null");
			Utilities.addGlobalMessageToContext(ERROR_OCCURRED, ERROR_OCCURRED, FacesMessage.SEVERITY_ERROR);
			return ""; // required to stay on this page and to not reload
 										// the page
		}

		// check if app file is uploaded
		boolean mdmFilesNotEmpty = app.getMdmFiles() != null && 
				!app.getMdmFiles().isEmpty() && 
				app.getMdmFiles().get(0).getSize() > 0;
		// Link types need no uploaded file. File types need a first file of size above zero.
		if (!(mdmFilesNotEmpty || 
				AppType.androidLink.equals(app.getAppType()) || 
				AppType.iosLink.equals(app.getAppType()) || 
				AppType.winphoneLink.equals(app.getAppType()))) {
			Utilities.addGlobalMessageToContext("file_not_given", "file_not_given", FacesMessage.SEVERITY_ERROR);
			return ""; // required to stay on this page and to not reload
 										// the page
		}
		
		// check url validty
		if (AppType.androidLink.equals(app.getAppType()) || AppType.iosLink.equals(app.getAppType())
				|| AppType.winphoneLink.equals(app.getAppType())) {
			try {
				// The URL is built only to check its syntax. A MalformedURLException keeps the
				// user on the page.
				new URL(app.getFileUrl());
			} catch (MalformedURLException mURLE) {
				logger.error("app URL not valid");
				Utilities.addGlobalMessageToContext("url_not_invalid", "url_not_invalid", FacesMessage.SEVERITY_ERROR);
				return ""; // required to stay on this page and to not
 											// reload the page
			}
		}

		// set assigned os -> set is filled later on
		app.getOss().clear();
		// Only ids that match an entry in the loaded OS list are added. Unknown ids are dropped
		// without a message.
		for (String osID : selectedOsIds) {
			for (Os os : oss) {
				if (Long.valueOf(osID).equals(os.getOsId())) {
					app.addOs(os);
					break;
				}
			}
		}

		// MTA only: set assigned customers -> set is emptied and filled again
		if (sessionInformation.isMtaWorkingInMtaAccount()) {
			logger.debug("adding assigned customers to object");

			// For MTA accounts the set is rebuilt from scratch. The current customer always comes
			// first. Customers taken from task bundles are kept even if they are not checked,
			// which matches their disabled select items.
			app.getAssignedCustomers().clear();
			app.getAssignedCustomers().add(sessionInformation.getCurrentCustomer());
			// set is emptied and filled again
			for (Customer cust : customers) {
				if (automaticallyAssignedCustomerIds.contains(cust.getCustomerId())) { // added
																			// from
																			// Task
																			// bundle
					app.getAssignedCustomers().add(cust);
				} else if (selectedCustomerIds.contains(String.valueOf(cust
						.getCustomerId()))) {
					// add checked customers
					app.getAssignedCustomers().add(cust);
				}
			}
		}

		// set assigned device groups
		if (sessionInformation.isMtaWorkingInMtaAccount()) {
			// MTA does not perform assignment
			if (app.getAssignedRecommendedDeviceGroups() == null) {
				// This is not possible as the init method sets this - this is
				// only here for safety reasons.
				app.setAssignedRecommendedDeviceGroups(new ArrayList<DeviceGroup>());
			}
		} else {
			// Non-MTA accounts rebuild the recommended groups from the selected ids. Ids not found
			// in the loaded groups are ignored.
			if (app.getAssignedRecommendedDeviceGroups() == null || app.getAssignedRecommendedDeviceGroups().isEmpty()) {
				app.setAssignedRecommendedDeviceGroups(new ArrayList<DeviceGroup>());
			} else {
				// remove all elements as they will get renewed a few lines down
				app.getAssignedRecommendedDeviceGroups().clear();
			}
			for (String deviceGroupID : this.selectedDeviceGroupIds) {
				for (DeviceGroup deviceGroup : deviceGroups) {
					if (Long.valueOf(deviceGroupID).equals(deviceGroup.getDeviceGroupId())) {
						app.getAssignedRecommendedDeviceGroups().add(deviceGroup);
						break;
					}
				}
			}
		}

		// provide identifier if not set yet
		if (app.getIdentifier() == null || app.getIdentifier().isEmpty()) {
			// load url from link to detect identifier
			String tmpIdentifier = null;
			// Only android and iOS links derive a missing identifier. If the lookup fails, the
			// identifier is set to null (iOS) or to "" (android).
			if (AppType.androidLink.equals(appType)) {
				String url = app.getFileUrl();

				tmpIdentifier = getIdentifierFromUrl(url);
			} else if (AppType.iosLink.equals(appType) && (app.getIdentifier() == null || app.getIdentifier().isEmpty())) {
				IosResult result = null;
				try {
					result = iosAppSearch.getIosResult(app.getFileUrl());
					tmpIdentifier = result.getBundleId();
				} catch (AppSearchException e) {
					logger.error("could not find app identifier from link \"" + app.getFileUrl() + "\"", e);
				}
			}
			app.setIdentifier(tmpIdentifier);
		}

		if (app.getAppType().equals(AppType.iosLink) || app.getAppType().equals(AppType.iosFile)) {

			// handle managed app config
			boolean saveManagedAppConfig = true;
			// Saving is skipped when the VPN choice is the "---" placeholder or empty and no
			// params exist. Because && binds tighter than ||, a null UUID alone also skips it.
			if (this.tmpVpnUUID == null
					|| ("---".equals(this.tmpVpnUUID) || this.tmpVpnUUID.isEmpty())
					&& (tmpManagedAppConfig.getParams().isEmpty())) {
				// completely empty
				saveManagedAppConfig = false;
			}
			// Encapsulated apps keep their VPN but always lose their params. SMC apps never store
			// a config, so they fall into the branch that removes both properties.
			tmpManagedAppConfig.setVpnUUID(this.tmpVpnUUID);

			// different logic for encapsulated apps
			if (isSmcEncApp()) {
				// ensure encapsulated apps have no parameters
				tmpManagedAppConfig.setParams(new ArrayList<IOSManagedAppConfigurationParam>());
			} else if (isIosSmcApp()) {
				// do not save config for smc apps
				saveManagedAppConfig = false;
			}

			// save the config
			if (saveManagedAppConfig) {

				// init managed app config
				byte[] decryptionKey = mdmSystemConfiguration.generateCustomerSpecificKey(app.getCustomer()
						.getCustomerId());
				try {
					ManagedObjectUtils.setIosManagedAppConfiguration(app, tmpManagedAppConfig, decryptionKey,
							mdmSystemConfiguration.getAesInitVector());
				} catch (UnknownException e) {
					logger.error("could not load decrypt key for app: " + app.getName(), e);
				} finally {
					// erase sensible data: the key itself
					if (decryptionKey != null) {
						Arrays.fill(decryptionKey, (byte) 0);
						decryptionKey = null;
					}
				}
			} else {
				// remove old properties as the current config contains neither
				// vpn config nor config params.
				app.removeProperty("iOSManagedAppConfiguration");
				app.removeProperty("iOSManagedAppVpnUUID");
			}
		}

		if (app.getAppType().equals(AppType.androidFile) || app.getAppType().equals(AppType.androidLink)) {
			app.setProperty("AndroidAppContainerOnlyInstall", BooleanParser.parseStringNumber(containerOnlyInstall));
		}

		// This property is always dropped on save, whether or not it was set.
		app.removeProperty("AppRecommendedStatus");

		// save new object
		try {
			this.applicationService.save(app, sessionInformation.getUserName());

			// The VPP changes are sent only after the app itself has been persisted. A VPP failure
			// keeps the user on the page with the error message, but the app save is already done.
			if (!saveVppChanges()) {
				// required to stay on this page and to not reload the page
				return ""; 
			}
			
		} catch (ConcurrentModificationException e) {
			logger.error("could not save app with id " + app.getIdentifier() + " - Concurrency issue", e);
			Utilities.addGlobalMessageToContext(ERROR_OCCURRED, ERROR_OCCURRED, FacesMessage.SEVERITY_ERROR);
			return ""; // required to stay on this page and to not reload
 										// the page
		} catch (PersistenceOperationException e) {
			logger.error("could not save app with id " + app.getIdentifier() + " - database error", e);
			Utilities.addGlobalMessageToContext(ERROR_OCCURRED, ERROR_OCCURRED, FacesMessage.SEVERITY_ERROR);
			return ""; // required to stay on this page and to not reload
 										// the page
		} catch (NoSuchAlgorithmException e) {
			logger.error("could not save app with id " + app.getIdentifier()
					+ " - required checksum algorithm does not exist", e);
			Utilities.addGlobalMessageToContext(ERROR_OCCURRED, ERROR_OCCURRED, FacesMessage.SEVERITY_ERROR);
			return ""; // required to stay on this page and to not reload
 										// the page
		} catch (NonUniqueException e) {
			logger.error("could not save app with id " + app.getIdentifier() + " - entity already exists", e);
			Utilities.addGlobalMessageToContext("app_already_exists_name_version_platform",
					"app_already_exists_name_version_platform", FacesMessage.SEVERITY_ERROR);
			return ""; // required to stay on this page and to not reload
 										// the page
		}

		Utilities.addGlobalMessageToContext("general_modifications_saved", "general_modifications_saved",
				FacesMessage.SEVERITY_INFO);
		return "/content/appmanagement/listApplications.xhtml?faces-redirect=true";
	}

	/**
	 * Saves the device group assignment and the vpp changes of this app.
	 * 
	 * @return "" if saving is not allowed or an error occurred and the
	 *         application list page otherwise
	 */
	public String onSaveAssignedApp() {
		logger.debug("onSaveAssignedApp()");

		// does the user have sufficient rights to save this object
		if (!this.checkSave(false)) {
			return ""; // required to stay on this page and to not reload
 										// the page
		}

		// save user chosen os mapping
		if (app == null) {
			logger.error("app to be saved is null");
			Utilities.addGlobalMessageToContext(ERROR_OCCURRED, ERROR_OCCURRED, FacesMessage.SEVERITY_ERROR);
			return ""; // required to stay on this page and to not reload
 										// the page
		}

		// create device group id list
		List<Long> groupIds = new ArrayList<Long>(selectedDeviceGroupIds.size());
		// fill required objects
		for (String groupId : selectedDeviceGroupIds) {
			// Ids come from select item values, which are numeric group ids.
			groupIds.add(Long.valueOf(groupId));
		}

		// save new object
		try {
			// Only the group assignment is saved here, and the VPP changes follow. Other field
			// edits are not stored by this method.
			this.applicationService.saveGroupAssigment(app, groupIds);

			if (!saveVppChanges()) {
				// required to stay on this page and to not reload the page
				return ""; 
			}
			
		} catch (ConcurrentModificationException e) {
			logger.error("could not save app with id " + app.getIdentifier() + " - Concurrency issue", e);
			Utilities.addGlobalMessageToContext(ERROR_OCCURRED, ERROR_OCCURRED, FacesMessage.SEVERITY_ERROR);
			return ""; // required to stay on this page and to not reload
 										// the page
		} catch (PersistenceOperationException e) {
			logger.error("could not save app with id " + app.getIdentifier() + " - database error", e);
			Utilities.addGlobalMessageToContext(ERROR_OCCURRED, ERROR_OCCURRED, FacesMessage.SEVERITY_ERROR);
			return ""; // required to stay on this page and to not reload
 										// the page
		} catch (NonUniqueException e) {
			logger.error("could not save app with id " + app.getIdentifier() + " - entity already exists", e);
			Utilities.addGlobalMessageToContext("app_already_exists_name_version_platform",
					"app_already_exists_name_version_platform", FacesMessage.SEVERITY_ERROR);
			return ""; // required to stay on this page and to not reload
 										// the page
		}

		Utilities.addGlobalMessageToContext("general_modifications_saved", "general_modifications_saved",
				FacesMessage.SEVERITY_INFO);
		return "/content/appmanagement/listApplications.xhtml?faces-redirect=true";
	}

	/**
	 * Saves the changes for apple vpp to the apple server. Called from onSave
	 * and from onSaveAssignedApp.
	 * 
	 * @return false if a vpp error prevented saving, true otherwise
	 */
	protected boolean saveVppChanges() {
		// Sync with initVppSettings because of changes, which depends on
		// license listing from method initVppSettings();
		synchronized (vppLock) {
			// store the user-clientUserIdStr, which has changed
			// there is for every update an single entry in the list
			List<String> associateUserList = new ArrayList<String>();
			List<String> disassociateUserList = new ArrayList<String>();
			List<String> associateDeviceList = new ArrayList<String>();
			List<String> disassociateDeviceList = new ArrayList<String>();
			// The user's edits are found by comparing each entry in the snapshot list, taken when
			// the VPP data was loaded, with its counterpart in the list bound to the view. Both
			// lists are built in the same loop and in the same order, so the position of an entry
			// in the original list also locates it in the edited list. Only entries whose
			// selection flipped reach the VPP service.
			if (vppAvailable) {
				for (SelectableVppUserForApp userForApp : selectableVppUsersOriginal) {
					// Unselected before and selected now means the license is associated, but only
					// while the asset still reports a total count above zero. A flip the other way
					// is always sent as a disassociation, whatever the count.
					if (!userForApp.isSelected()
							&& vppAsset.getTotalCount() > 0
							&& selectableVppUsers.get(
									selectableVppUsersOriginal
											.indexOf(userForApp)).isSelected()) {
						associateUserList.add(userForApp.getAppleVppUser()
								.getClientUserIdStr());
					} else if (userForApp.isSelected()
							&& !selectableVppUsers.get(
									selectableVppUsersOriginal
											.indexOf(userForApp)).isSelected()) {
						disassociateUserList.add(userForApp.getAppleVppUser()
								.getClientUserIdStr());
					}
				}
				for (SelectableVppDeviceForApp deviceForApp : selectableVppDevicesOriginal) {
					if (!deviceForApp.isSelected()
							&& vppAsset.getTotalCount() > 0
							&& selectableVppDevices.get(
									selectableVppDevicesOriginal
											.indexOf(deviceForApp)).isSelected()) {
						associateDeviceList.add(deviceForApp.getSerialNumber());
					} else if (deviceForApp.isSelected()
							&& !selectableVppDevices.get(
									selectableVppDevicesOriginal
											.indexOf(deviceForApp)).isSelected()) {
						disassociateDeviceList.add(deviceForApp
								.getSerialNumber());
					}
				}

				AssociationType atu;
				if (associateUserList.isEmpty()) {
					atu = AssociationType.NONE;
				} else {
					atu = AssociationType.CLIENT_USER_ID_STR;
				}
				AssociationType atd;
				if (associateDeviceList.isEmpty()) {
					atd = AssociationType.NONE;
				} else {
					atd = AssociationType.SERIAL_NUMBER;
				}
				DisassociationType dtu;
				if (disassociateUserList.isEmpty()) {
					dtu = DisassociationType.NONE;
				} else {
					dtu = DisassociationType.CLIENT_USER_ID_STR;
				}
				DisassociationType dtd;
				if (disassociateDeviceList.isEmpty()) {
					dtd = DisassociationType.NONE;
				} else {
					dtd = DisassociationType.SERIAL_NUMBER;
				}

				// call vpp web service separately for users and devices
				try {
					List<ManageLicenseResult> resultListUser = new ArrayList<ManageLicenseResult>();
					List<ManageLicenseResult> resultListDevice = new ArrayList<ManageLicenseResult>();
					// Users and devices are sent in separate calls because each call carries one
					// association type and one disassociation type. Without changes on a side its
					// call is skipped and its result list stays empty, so the loops below do
					// nothing for it.
					if (!associateUserList.isEmpty()
							|| !disassociateUserList.isEmpty()) {
						resultListUser = appleVppService.managedLicenses(
								vppAsset.getAdamIdStr(),
								vppAsset.getPricingParam(), atu, dtu,
								associateUserList, disassociateUserList);
					}
					if (!associateDeviceList.isEmpty()
							|| !disassociateDeviceList.isEmpty()) {
						resultListDevice = appleVppService.managedLicenses(
								vppAsset.getAdamIdStr(),
								vppAsset.getPricingParam(), atd, dtd,
								associateDeviceList, disassociateDeviceList);
					}

					for (ManageLicenseResult mlr : resultListUser) {
						// Each result is handled by its error number, following the messages this
						// code attaches to them. For a disassociation that reports one of the two
						// codes handled here, the stale cache entry is deleted. The user loop
						// deletes by client user id; the device loop deletes by serial number.
						// Codes not listed are ignored.
						if (mlr.getErrorCode() != 0) {
							// "associate mode and the error is 'no more
							// licenses',
							// the number of allowed licenses is too high"
							if (mlr.isAssociate()
									&& mlr.getErrorCode() == 9602) {
								logger.error("There is no free license");
								Utilities
										.addGlobalMessageToContext(
												"apple_vpp_error_license_none_free_for_app",
												"apple_vpp_error_license_none_free_for_app",
												new String[] { app.getName() },
												FacesMessage.SEVERITY_ERROR);

							} else if (mlr.getErrorCode() == 9616) {
								logger.info("license already assigned");
							} else if (mlr.getErrorCode() == 9607) {
								logger.error("License irrevocable");
								Utilities
										.addGlobalMessageToContext(
												"apple_vpp_error_license_not_unassignable",
												"apple_vpp_error_license_not_unassignable",
												FacesMessage.SEVERITY_ERROR);
							} else if ((mlr.getErrorCode() == 9619 || mlr
									.getErrorCode() == 9602)
									&& !mlr.isAssociate()) {
								logger.info("license already disassociated");
								appleVppService
										.deleteLicenseFromCacheByClientUserIdStr(
												mlr.getClientUserIdStr(),
												vppAsset.getAdamIdStr());
							}
						} else if (mlr.getErrorCode() == 0 && !mlr.isAssociate()) {
							// A successful disassociation also drops the license from the cache,
							// by license id. That keeps the cache matching the server until
							// refreshLicenses runs below.
							appleVppService.deleteLicenseFromCacheByLicenseId(mlr
									.getLicenseIdStr());
						}
					}

					for (ManageLicenseResult mlr : resultListDevice) {
						if (mlr.getErrorCode() != 0) {
							if (mlr.isAssociate()
									&& mlr.getErrorCode() == 9602) {
								logger.error("There is no free license");
								Utilities
										.addGlobalMessageToContext(
												"apple_vpp_error_license_none_free_for_app",
												"apple_vpp_error_license_none_free_for_app",
												new String[] { app.getName() },
												FacesMessage.SEVERITY_ERROR);

							} else if (mlr.getErrorCode() == 9616) {
								logger.info("license already assigned");
							} else if (mlr.getErrorCode() == 9607) {
								logger.error("License irrevocable");
								Utilities
										.addGlobalMessageToContext(
												"apple_vpp_error_license_not_unassignable",
												"apple_vpp_error_license_not_unassignable",
												FacesMessage.SEVERITY_ERROR);
							} else if ((mlr.getErrorCode() == 9619 || mlr
									.getErrorCode() == 9602)
									&& !mlr.isAssociate()) {
								logger.info("license already disassociated");
								appleVppService
										.deleteLicenseFromCacheBySerialNumberAndAdamId(
												mlr.getSerialNumber(),
												vppAsset.getAdamIdStr());
							}
						} else if (mlr.getErrorCode() == 0 && !mlr.isAssociate()) {
							appleVppService.deleteLicenseFromCacheByLicenseId(mlr
									.getLicenseIdStr());
						}
					}
					// Licenses are refreshed only after both result loops, so the cache deletions
					// above are done first.
					appleVppService.refreshLicenses();
				} catch (AppleVPPWebserviceInterfaceException e) {
					logger.error(e);
					Utilities.addGlobalMessageToContext(
							"apple_vpp_error_client_error",
							"apple_vpp_error_client_error",
							FacesMessage.SEVERITY_ERROR);
					return false;
				} catch (AppleVPPException e) {
					// Every AppleVPPException fails the save. The two error numbers handled
					// here get their own messages.
					if (e.getErrorCode().getErrorNumber() == 9601) {
						logger.error("The Apple VPP service requires a valid s-token",
								e);
						Utilities.addGlobalMessageToContext(
								"apple_vpp_error_login_required",
								"apple_vpp_error_login_required",
								FacesMessage.SEVERITY_ERROR);
						return false;
					} else if (e.getErrorCode().getErrorNumber() == 9622) {
						logger.error("The Apple VPP service requires a valid s-token",
								e);
						Utilities.addGlobalMessageToContext(
								"apple_vpp_error_token_invalid",
								"apple_vpp_error_token_invalid",
								FacesMessage.SEVERITY_ERROR);
						return false;
					} else {
						logger.error("There is an error accessing the apple vpp web service",
								e);
						Utilities.addGlobalMessageToContext(
								"apple_vpp_error_client_error",
								"apple_vpp_error_client_error",
								FacesMessage.SEVERITY_ERROR);
						return false;
					}
				}
			}
			return true;
		}
	}

	/**
	 * If type is selected string then the value of param is not required. So
	 * there must be set positive validation for value.
	 * 
	 * @param e
	 */
	public void onChangeManagedType(AjaxBehaviorEvent e) {
		logger.debug("onChangeLocalStorageEnable(");

		// Only "string" may have an empty value. Every other type sets the required flag.
		managedValueRequired = false;
		if (!this.tmpManagedType.equals("string")) {
			this.managedValueRequired = true;
		}

	}

	/**
	 * "Apply" method that stores changes in properties field and returns to
	 * the app page.
	 */
	public void onApplyManagedSettings() {
		logger.debug("onApplyManagedSettings()");

		// Writes only into the app properties in memory. Nothing is persisted until onSave.
		tmpManagedAppConfig.setVpnUUID(tmpVpnUUID);
		// save to properties
		byte[] decryptionKey = mdmSystemConfiguration.generateCustomerSpecificKey(app.getCustomer().getCustomerId());
		try {
			ManagedObjectUtils.setIosManagedAppConfiguration(app, tmpManagedAppConfig, decryptionKey,
					mdmSystemConfiguration.getAesInitVector());
		} catch (UnknownException e) {
			logger.error("could not load decrypt key for app: " + app.getName(), e);
		} finally {
			// erase sensible data: the key itself
			if (decryptionKey != null) {
				Arrays.fill(decryptionKey, (byte) 0);
				decryptionKey = null;
			}
		}

		// Only iOS types have a page to return to. Any other type keeps the current page.
		if (appType.equals(AppType.iosFile)) {
			currentPage = "/content/appmanagement/ios/showIosAppFile.xhtml";
		} else if (appType.equals(AppType.iosLink)) {
			currentPage = "/content/appmanagement/ios/showIosAppLink.xhtml";
		}
	}

	/**
	 * Method is called when a search result is selected. Updates currently
	 * edited object with data from searchresult
	 * 
	 * @param result
	 */
	public void onAppStoreResultSelected(AppSearchResult result) {
		logger.debug("onAppStoreResultSelected()");

		app.setName(result.getName());
		app.setFileUrl(result.getStoreLink());
	}

	/**
	 * This method is called from view to add an upload file to the list of
	 * files of the edited application object. As only one file can be uploaded
	 * at a time the first listentry is updated.
	 * 
	 * @param event
	 */
	public void onUploadFile(FileUploadEvent event) {
		logger.debug("onUploadFile()");

		uploadedFile = event.getFile();

		// Empty or missing uploads are ignored, and the current file stays attached.
		if (uploadedFile == null || uploadedFile.getSize() <= 0) {
			// do not create empty object from this file and silently ignore, it
			// will be fully replaced by the second file
		} else {
			MdmFile mdmFile;

			InputStream in = null;
			byte[] encryptionKey = null;

			try {
				in = uploadedFile.getInputstream();
				logger.debug("upload file " + uploadedFile.getFileName());

				// The whole upload is read into memory so it can be parsed for the identifier and
				// then read again for encryption.
				ByteArrayInputStream bais = new ByteArrayInputStream(org.apache.commons.io.IOUtils.toByteArray(in));

				// provide identifier if not set yet
				String tmpIdentifier = null;
				if (this.appType == AppType.androidFile) {
					try {
						AndroidAPKTools androidAPKTools = new AndroidAPKTools();
						tmpIdentifier = androidAPKTools.getAppIdentifier(bais);
					} catch (APKParseException e) {
						logger.error("could not parse APK file", e);
					}
				} else if (this.appType == AppType.iosFile) {
					try {
						IOSIPATools ipaTools = new IOSIPATools();
						tmpIdentifier = ipaTools.getBundleIdentifierFromIPA(bais);
					} catch (IPAParseException e) {
						logger.error("could not parse IPA file", e);
					}
				}
				// set values
				if (tmpIdentifier != null && !tmpIdentifier.isEmpty()) {
					// A parse failure only skips the identifier. The file is still encrypted and
					// attached.
					app.setIdentifier(tmpIdentifier);
				}
				// set name if not set at this point
				if (app.getName() == null || app.getName().isEmpty()) {
					// The file name is used only when no name has been set yet.
					app.setName(uploadedFile.getFileName());
				}

				logger.debug("app identifier detected: " + app.getIdentifier());

				// reset stream for later reuse
				bais.reset();

				// encrypt and persist upload file
				encryptionKey = mdmSystemConfiguration.generateCustomerSpecificKey(sessionInformation.getCustomerId());
				// The upload is encrypted with the session customer's key, not with the app
				// customer's key.
				mdmFile = MdmFileUtilities.getMdmFileFromInputStream(bais, uploadedFile.getFileName(),
						uploadedFile.getContentType(), encryptionKey, mdmSystemConfiguration.getAesInitVector());

				// an app has either one file or no file at all, so list has
				// always maximum one element
				if (app.getMdmFiles() == null) {
					// The list is cleared before adding, so an app holds at most one file.
					app.setMdmFiles(new ArrayList<MdmFile>());
				} else {
					app.getMdmFiles().clear();
				}
				app.getMdmFiles().add(mdmFile);
			} catch (Exception e) {
				// Any failure here leaves the file list as it was, but an identifier or name set
				// above stays.
				logger.error("could not read uploaded file", e);
				Utilities.addGlobalMessageToContext(ERROR_OCCURRED, ERROR_OCCURRED, FacesMessage.SEVERITY_ERROR);
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
						logger.error("could not close inputstream", e);
					}
				}
				// erase sensible data: the key itself
				if (encryptionKey != null) {
					Arrays.fill(encryptionKey, (byte) 0);
					encryptionKey = null;
				}
			}
		}
	}

	/**
	 * Removes previously uploaded app file
	 */
	public void onDeleteFile() {
		logger.debug("onDeleteFile()");

		// Removing the file empties the list. onSave then rejects file types until a new upload
		// arrives.
		if (app.getMdmFiles() != null) {
			app.getMdmFiles().clear();
		}
	}

	/**
	 * Lists all country codes starting with the given query, ignoring case.
	 * 
	 * @param query
	 * @return
	 */
	public List<String> onCompleteCountryCode(String query) {
		logger.debug("onCompleteCountryCode");

		List<String> results = new ArrayList<String>();
		String[] countries = Locale.getISOCountries();
		for (String country : countries) {
			// Matching is by prefix and ignores case. For example, "de" matches "DE".
			if (country.toLowerCase().startsWith(query.toLowerCase())) {
				results.add(country);
			}
		}
		return results;
	}
	


	/**
	 * Searches the app store for iOS apps matching the search name and
	 * country.
	 * 
	 * @return
	 */
	public String onSearch() {
		logger.debug("onSearch()");

		try {
			// A failed search keeps the previous results and model.
			searchResults = iosAppSearch.search(appSearchName, appSearchCountry);
			searchResultModel = new AppSearchResultModel(searchResults);
		} catch (AppSearchException e) {
			logger.error("app search failed", e);
			Utilities.addGlobalMessageToContext(ERROR_OCCURRED, ERROR_OCCURRED, FacesMessage.SEVERITY_ERROR);
		}
		return null; // do not change to next page
	}

	/**
	 * Method to handle selecting an element from the datatable.
	 * 
	 * @return navigation string
	 */
	public String onSearchResultRowSelect() {
		logger.debug("onSearchResultRowSelect()");

		// No selection at this point is treated as a forged request and answered with a 404.
		if (selectedSearchResult == null) {
			// security problem: something is serverly wrong, trigger http 404
			HttpServletResponse response = (HttpServletResponse) FacesContext.getCurrentInstance().getExternalContext()
					.getResponse();

			response.setStatus(HttpServletResponse.SC_NOT_FOUND);
			return null;
		}

		logger.debug("selected result is " + selectedSearchResult);
		// update model accordingly
		this.app.setName(selectedSearchResult.getName());
		// Store apps get the fixed version "AppStore".
		this.app.setVersion("AppStore");
		this.app.setCategory(selectedSearchResult.getGenre());
		
		
		try {
			// load url from link to detect identifier
			String tmpIdentifier = "";
			IosResult result = null;
			// If the lookup fails, the previous identifier is kept. Name, category and link are
			// still taken from the result.
			result = iosAppSearch.getIosResult(selectedSearchResult.getStoreLink());
			tmpIdentifier = result.getBundleId();
			this.app.setIdentifier(tmpIdentifier);
		} catch (AppSearchException e) {
			logger.error("could not find app identifier from link");
		}
		// identifierChanged runs after both the identifier and the link are set.
		this.app.setFileUrl(selectedSearchResult.getStoreLink());

		// prepare model for next search
		selectedSearchResult = null;

		// should managed settings be available?
		identifierChanged();

		return null; // do not change to next page
	}
	
	

	/**
	 * Show iOS VPP dialog
	 */
	public void onShowVppSettings() {
		logger.debug("onShowVppSettings()");

		showIosVppDialog = true;
	}

	/**
	 * Don't store changes in form in this bean
	 */
	public void onCancelVppSettings() {
		logger.debug("onCancelVppSettings()");

		showIosVppDialog = false;
	}

	/**
	 * Show info about new value at bottom of the page.
	 */
	public void onApplyVppSettings() {
		logger.debug("onApplyVppSettings()");

		showIosVppDialog = false;
		// nothing is saved here, the changes are saved with the app
		Utilities.addGlobalMessageToContext("new_value_set_please_save", "new_value_set_please_save",
				FacesMessage.SEVERITY_INFO);
	}

	/**
	 * Any failure to read the android identifier from the URL gives "" instead of an exception.
	 */
	private static String getIdentifierFromUrl(String stringUrl) {
		String identifier = "";
		try {
			identifier = ManagedObjectUtils.getAndroidAppIdentifierFromUrl(stringUrl);
		} catch (Exception e) {
			// the identifier stays empty
		}
		return identifier;
	}
	
	/**
	 * Returns true if the given identifier is a SMC-own identifier, otherwise
	 * false
	 * 
	 * @return
	 */
	public boolean isIosSmcApp() {
		// A null identifier is passed through to Utilities as it is.
		return Utilities.isIosSmcApp(app.getIdentifier());
	}

	/**
	 * Returns true if the given identifier is a ES identifier, otherwise false
	 * 
	 * @return
	 */
	public boolean isSmcEncApp() {
		return Utilities.isSmcEncApp(app.getIdentifier());
	}

	public App getApp() {
		return app;
	}

	public void setApp(App app) {
		this.app = app;
	}

	public UploadedFile getUploadedFile() {
		return uploadedFile;
	}

	public void setUploadedFile(UploadedFile uploadedFile) {
		this.uploadedFile = uploadedFile;
	}

	public boolean isEditMode() {
		return editMode;
	}

	public void setEditMode(boolean editMode) {
		this.editMode = editMode;
	}

	public String getAppSearchName() {
		return appSearchName;
	}

	public void setAppSearchName(String appSearchName) {
		this.appSearchName = appSearchName;
	}

	public AppSearchResult getSelectedSearchResult() {
		return selectedSearchResult;
	}

	public void setSelectedSearchResult(AppSearchResult selectedSearchResult) {
		this.selectedSearchResult = selectedSearchResult;
	}

	public AppSearchResultModel getSearchResultModel() {
		return searchResultModel;
	}

	public void setSearchResultModel(AppSearchResultModel searchResultModel) {
		this.searchResultModel = searchResultModel;
	}

	public String getAppSearchCountry() {
		return appSearchCountry;
	}

	public void setAppSearchCountry(String appSearchCountry) {
		this.appSearchCountry = appSearchCountry;
	}

	public boolean isShowConfirmDialog() {
		return showConfirmDialog;
	}

	public void setShowConfirmDialog(boolean showConfirmDialog) {
		this.showConfirmDialog = showConfirmDialog;
	}

	/**
	 * Returns true if the app is a Windows Phone app.
	 * 
	 * @return boolean
	 */
	public boolean isAppTypeWinPhone() {
		return (AppType.winphoneFile.equals(app.getAppType()) || 
				AppType.winphoneLink.equals(app.getAppType()));
	}

	@Override
	public List<String> getSelectedOsIds() {
		return selectedOsIds;
	}

	@Override
	public void setSelectedOsIds(List<String> selectedOsIds) {
		this.selectedOsIds = selectedOsIds;
	}

	@Override
	public List<SelectItem> getSelectableOss() {
		return selectableOss;
	}

	@Override
	public void setSelectableOss(List<SelectItem> selectableOss) {
		this.selectableOss = selectableOss;
	}

	@Override
	public List<String> getSelectedCustomerIds() {
		return selectedCustomerIds;
	}

	@Override
	public void setSelectedCustomerIds(List<String> selectedCustomerIds) {
		this.selectedCustomerIds = selectedCustomerIds;
	}

	@Override
	public List<SelectItem> getSelectableCustomers() {
		return selectableCustomers;
	}

	@Override
	public void setSelectableCustomers(List<SelectItem> selectableCustomers) {
		this.selectableCustomers = selectableCustomers;
	}

	public boolean isManagedSettingsAvailable() {
		return managedSettingsAvailable;
	}

	public void setManagedSettingsAvailable(boolean managedSettingsAvailable) {
		this.managedSettingsAvailable = managedSettingsAvailable;
	}

	public List<SelectItem> getManagedAppVpns() {
		return managedAppVpns;
	}

	public void setManagedAppVpns(List<SelectItem> managedAppVpns) {
		this.managedAppVpns = managedAppVpns;
	}

	public IOSManagedAppConfiguration getTmpManagedAppConfig() {
		return tmpManagedAppConfig;
	}

	public void setTmpManagedAppConfig(IOSManagedAppConfiguration tmpManagedAppConfig) {
		this.tmpManagedAppConfig = tmpManagedAppConfig;
	}

	public String getTmpVpnUUID() {
		return tmpVpnUUID;
	}

	public void setTmpVpnUUID(String tmpVpnUUID) {
		this.tmpVpnUUID = tmpVpnUUID;
	}

	public IOSManagedAppConfigurationParam getTmpManagedAppConfigParam() {
		return tmpManagedAppConfigParam;
	}

	public void setTmpManagedAppConfigParam(IOSManagedAppConfigurationParam tmpManagedAppConfigParam) {
		this.tmpManagedAppConfigParam = tmpManagedAppConfigParam;
	}

	public boolean isShowManagedAppConfigDialog() {
		return showManagedAppConfigDialog;
	}

	public void setShowManagedAppConfigDialog(boolean showManagedAppConfigDialog) {
		this.showManagedAppConfigDialog = showManagedAppConfigDialog;
	}

	public List<SelectItem> getManagedAppConfigTypes() {
		return managedAppConfigTypes;
	}

	public void setManagedAppConfigTypes(List<SelectItem> managedAppConfigTypes) {
		this.managedAppConfigTypes = managedAppConfigTypes;
	}

	public String getTmpManagedType() {
		return tmpManagedType;
	}

	public void setTmpManagedType(String tmpManagedType) {
		this.tmpManagedType = tmpManagedType;
	}

	public boolean isShowManagedParamDeleteDialog() {
		return showManagedParamDeleteDialog;
	}

	public void setShowManagedParamDeleteDialog(boolean showManagedParamDeleteDialog) {
		this.showManagedParamDeleteDialog = showManagedParamDeleteDialog;
	}

	public String getCurrentPage() {
		return currentPage;
	}

	public void setCurrentPage(String currentPage) {
		this.currentPage = currentPage;
	}

	public AppType getAppType() {
		return appType;
	}

	public void setAppType(AppType appType) {
		this.appType = appType;
	}

	public boolean isNewManagedAppConfigParam() {
		return newManagedAppConfigParam;
	}

	public boolean isVppAvailable() {
		return vppAvailable;
	}

	public void setVppAvailable(boolean vppAvailable) {
		this.vppAvailable = vppAvailable;
	}

	public boolean isShowIosVppDialog() {
		return showIosVppDialog;
	}

	public void setShowIosVppDialog(boolean showIosVppDialog) {
		this.showIosVppDialog = showIosVppDialog;
	}

	public int getAvailableVppLicenses() {
		return availableVppLicenses;
	}

	public void setAvailableVppLicenses(int availableVppLicenses) {
		this.availableVppLicenses = availableVppLicenses;
	}

	public int getUsedVppLicenses() {
		return usedVppLicenses;
	}

	public void setUsedVppLicenses(int usedVppLicenses) {
		this.usedVppLicenses = usedVppLicenses;
	}

	public List<SelectableVppUserForApp> getSelectableVppUsers() {
		return selectableVppUsers;
	}

	public void setSelectableVppUsers(List<SelectableVppUserForApp> selectableVppUsers) {
		this.selectableVppUsers = selectableVppUsers;
	}

	public List<String> getSelectedDeviceGroupIds() {
		return selectedDeviceGroupIds;
	}

	public void setSelectedDeviceGroupIds(List<String> selectedDeviceGroupIds) {
		this.selectedDeviceGroupIds = selectedDeviceGroupIds;
	}

	public List<SelectItem> getSelectableDeviceGroups() {
		return selectableDeviceGroups;
	}

	public void setSelectableDeviceGroups(List<SelectItem> selectableDeviceGroups) {
		this.selectableDeviceGroups = selectableDeviceGroups;
	}

	public boolean isKnoxAvailable() {
		return knoxAvailable;
	}

	public void setKnoxAvailable(boolean knoxAvailable) {
		this.knoxAvailable = knoxAvailable;
	}

	public boolean isContainerOnlyInstall() {
		return containerOnlyInstall;
	}

	public void setContainerOnlyInstall(boolean containerOnlyInstall) {
		this.containerOnlyInstall = containerOnlyInstall;
	}

	public boolean isShowVppLoadingSpinner() {
		return showVppLoadingSpinner;
	}

	public void setShowVppLoadingSpinner(boolean showVppLoadingSpinner) {
		this.showVppLoadingSpinner = showVppLoadingSpinner;
	}

	public boolean isVppDisabledBecauseOfError() {
		return vppDisabledBecauseOfError;
	}

	public void setVppDisabledBecauseOfError(boolean vppDisabledBecauseOfError) {
		this.vppDisabledBecauseOfError = vppDisabledBecauseOfError;
	}

	public boolean isHasStoken() {
		return hasStoken;
	}

	public void setHasStoken(boolean hasStoken) {
		this.hasStoken = hasStoken;
	}

	public boolean isNewApp() {
		return newApp;
	}

	public boolean isManagedValueRequired() {
		return managedValueRequired;
	}

	public void setManagedValueRequired(boolean managedValueRequired) {
		this.managedValueRequired = managedValueRequired;
	}

	public List<SelectableVppUserForApp> getFilteredSelectableVppUsers() {
		return filteredSelectableVppUsers;
	}

	public void setFilteredSelectableVppUsers(List<SelectableVppUserForApp> filteredSelectableVppUsers) {
		this.filteredSelectableVppUsers = filteredSelectableVppUsers;
	}

	public String getIosVppAssignType() {
		return iosVppAssignType;
	}

	public void setIosVppAssignType(String iosVppAssignType) {
		this.iosVppAssignType = iosVppAssignType;
	}

	public List<SelectableVppDeviceForApp> getSelectableVppDevices() {
		return selectableVppDevices;
	}

	public void setSelectableVppDevices(List<SelectableVppDeviceForApp> selectableVppDevices) {
		this.selectableVppDevices = selectableVppDevices;
	}

	public List<SelectableVppDeviceForApp> getFilteredSelectableVppDevices() {
		return filteredSelectableVppDevices;
	}

	public void setFilteredSelectableVppDevices(List<SelectableVppDeviceForApp> filteredSelectableVppDevices) {
		this.filteredSelectableVppDevices = filteredSelectableVppDevices;
	}

	public List<SelectableVppDeviceForApp> getSelectableVppDevicesOriginal() {
		return selectableVppDevicesOriginal;
	}

	public void setSelectableVppDevicesOriginal(List<SelectableVppDeviceForApp> selectableVppDevicesOriginal) {
		this.selectableVppDevicesOriginal = selectableVppDevicesOriginal;
	}

	public List<SelectItem> getSelectableIosVppAssignTypes() {
		return selectableIosVppAssignTypes;
	}

	public void setSelectableIosVppAssignTypes(List<SelectItem> selectableIosVppAssignTypes) {
		this.selectableIosVppAssignTypes = selectableIosVppAssignTypes;
	}

	public boolean isVppDeviceAssignable() {
		return vppDeviceAssignable;
	}

	public void setVppDeviceAssignable(boolean vppDeviceAssignable) {
		this.vppDeviceAssignable = vppDeviceAssignable;
	}

	public boolean isVppInitialized() {
		return vppInitialized;
	}

	public void setVppInitialized(boolean vppInitialized) {
		this.vppInitialized = vppInitialized;
	}
	
	/**
	 * Auto-Complete method to support auto-completion while searching.
	 * 
	 * @param query The string, which the user has entered to search.
	 * @return The proposal list of existing categories for an app.
	 */
	public List<String> getCategorySuggestions(String query) {
		List<String> sugesstions = null;

		try {
			sugesstions = applicationService.listSuggestionAppCategories(query,
					sessionInformation.getCustomerId());
		} catch (Exception e) {
			// Any service failure gives an empty list, so the typed query can still be offered.
			sugesstions = new ArrayList<String>();
		}

		// The typed text is offered first when it is not blank and not already a suggestion. For
		// example, "Tools" is placed at index 0.
		if (StringUtils.isNotBlank(query) && !sugesstions.contains(query)) {
			sugesstions.add(0, query);
		}

		return sugesstions;
	}

	public boolean isManagedInstallationAvailable() {
		return managedInstallationAvailable;
	}

	public Long getMaxFileUploadApkSize() {
		return maxFileUploadApkSize;
	}

	public Long getMaxFileUploadIpaSize() {
		return maxFileUploadIpaSize;
	}

}
