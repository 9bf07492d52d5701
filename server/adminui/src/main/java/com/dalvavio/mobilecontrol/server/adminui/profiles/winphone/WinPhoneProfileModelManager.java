/*
 * Backs the Windows Phone profile editor pages as a view-scoped JSF bean. init either creates a
 * new WindowsPhoneProfile or loads an existing one, decrypting its stored XML into winPhoneConfig;
 * later actions edit that config in memory. onSave turns the config back into XML, encrypts it
 * into a new MdmFile and persists the profile. Within the view, currentPage selects the page to
 * show. Password policy, restrictions and app restrictions are edited directly on winPhoneConfig,
 * while EAS, certificate, Wi-Fi and SCEP payloads are edited in a tmp* field that the matching
 * onSave* method merges into the config lists by payload UUID.
 */
package com.dalvavio.mobilecontrol.server.adminui.profiles.winphone;

import com.dalvavio.mobilecontrol.server.adminui.template.CustomerAssignmentInterface;
import com.dalvavio.mobilecontrol.server.adminui.template.OsChooserInterface;
import com.dalvavio.mobilecontrol.server.adminui.util.SecurityUtilities;
import com.dalvavio.mobilecontrol.server.adminui.util.Utilities;
import com.dalvavio.mobilecontrol.server.appreputation.AppReputation;
import com.dalvavio.mobilecontrol.server.appreputation.AppReputationListJson;
import com.dalvavio.mobilecontrol.server.appreputation.AppReputationService;
import com.dalvavio.mobilecontrol.server.appreputation.AppReputationUtils;
import com.dalvavio.mobilecontrol.server.cdi.SessionInformation;
import com.dalvavio.mobilecontrol.server.session.SessionParams;
import com.dalvavio.mobilecontrol.server.configuration.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.customer.Customer;
import com.dalvavio.mobilecontrol.server.customer.CustomerService;
import com.dalvavio.mobilecontrol.server.errorhandling.ErrorEvent;
import com.dalvavio.mobilecontrol.server.exception.ConcurrentModificationException;
import com.dalvavio.mobilecontrol.server.exception.NonUniqueException;
import com.dalvavio.mobilecontrol.server.exception.ObjectNotFoundException;
import com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException;
import com.dalvavio.mobilecontrol.server.managedobject.winphoneprofile.WinPhoneProfileService;
import com.dalvavio.mobilecontrol.server.managedobject.winphoneprofile.WindowsPhoneProfile;
import com.dalvavio.mobilecontrol.server.mdmfile.MdmFile;
import com.dalvavio.mobilecontrol.server.mdmfile.MdmFileInputStream;
import com.dalvavio.mobilecontrol.server.mdmfile.MdmFileUtilities;
import com.dalvavio.mobilecontrol.server.os.Os;
import com.dalvavio.mobilecontrol.server.os.OsPlatform;
import com.dalvavio.mobilecontrol.server.os.OsService;
import com.dalvavio.mobilecontrol.server.tools.configuration.windowsconfig.AppRestrictions;
import com.dalvavio.mobilecontrol.server.tools.configuration.windowsconfig.EasAccount;
import com.dalvavio.mobilecontrol.server.tools.configuration.windowsconfig.PasswordPolicy;
import com.dalvavio.mobilecontrol.server.tools.configuration.windowsconfig.Restrictions;
import com.dalvavio.mobilecontrol.server.tools.configuration.windowsconfig.RootCertificate;
import com.dalvavio.mobilecontrol.server.tools.configuration.windowsconfig.Scep;
import com.dalvavio.mobilecontrol.server.tools.configuration.windowsconfig.Wifi;
import com.dalvavio.mobilecontrol.server.tools.configuration.windowsconfig.WindowsConfigType;
import com.dalvavio.mobilecontrol.server.tools.configuration.windowsconfig.wlanprofile.WLANProfileHelper;
import com.dalvavio.mobilecontrol.server.tools.configuration.winphoneconfig.WindowsPhoneConfig;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.regex.Pattern;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.enterprise.event.Event;
import javax.faces.application.FacesMessage;
import javax.faces.context.FacesContext;
import javax.faces.event.ValueChangeEvent;
import javax.faces.model.SelectItem;
import javax.faces.view.ViewScoped;
import javax.inject.Inject;
import javax.inject.Named;

import org.apache.commons.codec.binary.Base64;
import org.apache.poi.util.IOUtils;
import org.jboss.logging.Logger;
import org.primefaces.event.FileUploadEvent;
import org.primefaces.model.UploadedFile;

@Named("winPhoneProfileModelManager")
@ViewScoped
public class WinPhoneProfileModelManager implements OsChooserInterface, CustomerAssignmentInterface, Serializable {
	private static final long	serialVersionUID				= -8974782232230183314L;
	/**
	 * MIME type given to the MdmFile that onSave builds from the serialized XML.
	 */
	private static final String	MIMETYPE_WINPHONEPROFILE		= "application/xml";
	/**
	 * Content type used for an uploaded certificate whose reported content type is null or empty.
	 */
	private static final String	MIMETYPE_FALLBACK				= "application/octet-stream";
	/**
	 * Select values for the Wi-Fi proxy choice; onSaveWifi writes a proxy host and port only for
	 * PROXY_TYPE_MANUAL, and initWifiSettings picks it whenever a stored Wi-Fi has a non-empty
	 * proxy host.
	 */
	public static final String	PROXY_TYPE_NONE					= "None";
	public static final String	PROXY_TYPE_MANUAL				= "Manual";
	/**
	 * App restriction modes chosen on the page; onSaveAppRestrictions maps ALLOWED to allowList
	 * true and every other value to false, and initAppRestrictions maps the flag back.
	 */
	static final String			APP_RESTRICTIONS_ALLOWED		= "ALLOWED";
	static final String			APP_RESTRICTIONS_DENIED			= "DENIED";

	@Inject
	private Logger								logger;
	@Inject
	private SessionParams						params;
	@Inject
	private SessionInformation					sessionInformation;
	@Inject
	private Event<ErrorEvent>					errorEvents;
	@Inject
	private CustomerService						customerService;
	/**
	 * Customers offered for assignment; filled only when sessionInformation reports an MTA working
	 * in its MTA account, and searched by onSave to turn selectedCustomerIds back into Customer
	 * objects.
	 */
	private List<Customer>						customers;
	private List<String>						selectedCustomerIds;
	private List<SelectItem>					selectableCustomers;
	@Inject
	private OsService							osService;
	/**
	 * OS versions of the windowsphone platform; onSave looks up each selected id in this list, so
	 * an id missing from it is dropped silently.
	 */
	private List<Os>							oss;
	private List<String>						selectedOsIds;
	private List<SelectItem>					selectableOss;
	@Inject
	private MdmSystemConfiguration				mdmSystemConfiguration;
	@Inject
	private WinPhoneProfileService				winPhoneProfileService;
	@Inject
	private AppReputationService				appReputationService;
	private WindowsPhoneProfile					profile;
	/**
	 * Governs whether the pages accept changes; checkSave refuses to save unless it is true, and
	 * checkSwitchToEditMode only allows the switch while it is false.
	 */
	private boolean								editMode;
	/**
	 * View path of the sub-page currently shown inside the profile editor; each on* action sets it
	 * to move between the overview, the config chooser and the payload forms.
	 */
	private String								currentPage;
	/**
	 * Enum constant name picked in the config chooser; onSelectConfig converts it with
	 * WindowsConfigType.valueOf.
	 */
	private String								configOption;
	/**
	 * Type of the payload being added, remembered by onSelectConfig so onCancelConfig knows which
	 * half-built payload to discard.
	 */
	private WindowsConfigType					configType;
	/**
	 * True after onShowConfig opened an existing payload, false after onSelectConfig started a new
	 * one; onSave* methods replace the entry with the same payload UUID only when it is true, and
	 * onCancelConfig uses it to choose the page to return to.
	 */
	boolean										modifyPayload;
	private WindowsPhoneConfig					winPhoneConfig;
	/**
	 * Select values stored in Restrictions.forbidSystemTelemetry; countRestrictions counts "0" and
	 * "1" as active restrictions and writes the default "2" when the value is null.
	 */
	private static final String					forbidSystemTelemetryAllowed									= "2";
	private static final String					forbidSystemTelemetryAllowedExceptForSecondaryDataRequests		= "1";
	private static final String					forbidSystemTelemetryNotAllowed									= "0";
	private static final String					forbidSystemTelemetryDefault									= forbidSystemTelemetryAllowed;
	/**
	 * Select values for safe search; only strict ("0") counts as a restriction, and a null value
	 * is replaced by the moderate default.
	 */
	static final String							safeSearchPermissionModerate									= "1";
	static final String							safeSearchPermissionStrict										= "0";
	static final String							safeSearchPermissionDefault										= safeSearchPermissionModerate;
	private List<SelectItem>					selectableForbidSystemTelemetryValues;
	private List<SelectItem>					selectableSafeSearchPermissionValues;
	private List<SelectItem>					selectablePasswordType;
	private List<SelectItem>					selectablePasswordPolicyMinDevicePasswordComplexCharacters;
	private List<SelectItem>					selectablePasswordPolicyMinDevicePasswordLength;
	/**
	 * EAS account being edited; for an existing account it is the same object that sits in
	 * winPhoneConfig's list.
	 */
	private EasAccount							tmpEasAccount;
	private List<SelectItem>					selectableEasMailAgeFilter;
	private List<SelectItem>					selectableEasSchedule;
	/**
	 * Wi-Fi payload being edited; its WLAN profile is rebuilt from the wifi* form fields below on
	 * every save rather than edited in place.
	 */
	private Wifi								tmpWifi;
	private List<SelectItem>					selectableWifiType;
	private String								selectedWifiType;
	private List<SelectItem>					selectableProxyType;
	private String								selectedProxyType;
	private String								wifiSsid;
	private boolean								wifiAutoConnect;
	private boolean								wifiHiddenNetwork;
	private String								wifiPassword;
	private String								wifiProxyServer;
	private String								wifiProxyPort;
	/**
	 * Controls visibility of the passcode field; set by onChangeWifiType and by initWifiSettings
	 * when the stored profile has a shared key.
	 */
	private boolean								showWifiPasscode;
	private boolean								showProxyManually;
	/**
	 * SCEP payload being edited; the flag fields after it hold its key usage and hash algorithm
	 * choices as booleans until onSaveScep packs them into the payload.
	 */
	private Scep								tmpScep;
	private boolean								scepUseDigitalSignature;
	private boolean								scepUseForKeyEncryption;
	private boolean								scepHashAlgorithmSha1;
	private boolean								scepHashAlgorithmSha2;
	private boolean								scepHashAlgorithmSha3;
	private List<SelectItem>					scepAlternativeSubjectTypeSelectables;
	/**
	 * Entry shown in the subject alternative name dialog; when editing, it is the very instance
	 * held in scepSubjectAlternativeNames, so changes land in the list without a re-add.
	 */
	private SubjectAlternativeName				scepSubjectAlternativeName;
	private List<SubjectAlternativeName>		scepSubjectAlternativeNames;
	private boolean								scepAlternativeNameDialog;
	/**
	 * True when the dialog adds a new alternative name, false when it edits one from the list;
	 * onApplySubjectAlternativeName appends only in the first case.
	 */
	boolean										newScepSubjectAlternativeName;
	/**
	 * Root certificate being added or edited; onUploadRootCertificate fills its hash, name and
	 * encoded form.
	 */
	RootCertificate								tmpRootCert;
	UploadedFile								uploadedFile;

	/**
	 * Id of the app reputation list chosen on the app restrictions page; onSaveAppRestrictions
	 * loads the list by this id and records it as the profile property
	 * "AppReputationIdForAppRestrictions".
	 */
	private Long								appRestrictionsAppReputationSelected;
	private AppReputation						appRestrictionsAppReputation;
	private String								selectedAppRestrictionsMode;

	/**
	 * Select items of the windowsphone app reputation lists, built once by initAppReputation.
	 */
	protected List<SelectItem>					appReputationsWinPhone;

	/**
	 * Runs once per view. The smc_param_createNew parameter selects between starting a new profile
	 * and opening the profile whose id the session holds; in either branch a rights failure or
	 * load failure adds an error message, navigates to the profile list and returns early with
	 * profile left unset. On success it fills the OS and customer selections and the app
	 * reputation list and shows the overview page.
	 */
	@PostConstruct
	public void init() {
		logger.debug("init()");
		// Read before the branch; it is only required for the open-existing path, where null means
		// no mode can be determined.
		Long profileId = sessionInformation.getWinPhoneProfileId();
		try {
			// A failed OS lookup leaves an empty list instead of null so the select items and the
			// later loops still run.
			oss = osService.list(OsPlatform.windowsphone);
		} catch (PersistenceOperationException e) {
			logger.error("could not load osList for " + sessionInformation.getUserName() + " - database error");
			Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
			oss = new ArrayList<>();
		} catch (ConcurrentModificationException e) {
			logger.error("could not load osList for " + sessionInformation.getUserName() + " - concurrency issue");
			Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
			oss = new ArrayList<>();
		}
		selectableOss = Utilities.generateOsSelectItems(oss);
		// Creating needs WINDOWS_PHONE_PROFILE_CREATE; the new profile starts with every listed OS
		// selected, version "1" and an empty config.
		if (params.getParamAsBoolean("smc_param_createNew")) {
			if (!SecurityUtilities.hasUserSufficientRights("WINDOWS_PHONE_PROFILE_CREATE", true)) {
				logger.error("user has insufficient rights. could not start profile creation mode.");
				Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
				Utilities.navigateToPage("/content/profiles/winphone/listProfiles.xhtml");
				return;
			}
			editMode = true;
			profile = winPhoneProfileService.create();
			// Passes a copy of oss, so the profile's OS list and the lookup list that onSave
			// searches are not started as one object; onSave clears the profile's list before
			// refilling it from oss.
			profile.setOss(new ArrayList<>(oss));
			profile.setVersion("1");
			profile.setDescription("Dalvavio Mobile Control");
			winPhoneConfig = new WindowsPhoneConfig();
			selectedOsIds = new ArrayList<>();
			for (Os os : profile.getOss()) {
				selectedOsIds.add(String.valueOf(os.getOsId()));
			}
			if (sessionInformation.isMtaWorkingInMtaAccount()) {
				try {
					customers = customerService.listAllNonMta();
				} catch (PersistenceOperationException e) {
					logger.error("could not load customerList for " + sessionInformation.getUserName() + " - database error");
					Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
					customers = new ArrayList<>();
				} catch (ConcurrentModificationException e) {
					logger.error("could not load customerList for " + sessionInformation.getUserName() + " - concurrency issue");
					Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
					customers = new ArrayList<>();
				}
				selectableCustomers = new ArrayList<>(customers.size());
				for (Customer cust : customers) {
					selectableCustomers.add(new SelectItem(cust.getCustomerId(), cust.getName()));
				}
				selectedCustomerIds = new ArrayList<>();
				for (Customer cust : profile.getAssignedCustomers()) {
					selectedCustomerIds.add(String.valueOf(cust.getCustomerId()));
				}
			}
		} else {
			if (profileId == null) {
				logger.error("could not determine which mode is requested, rejecting access.");
				Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
				Utilities.navigateToPage("/content/profiles/winphone/listProfiles.xhtml");
				return;
			}
			// An existing profile opens read-only unless smc_param_editMode is set; edit needs the
			// UPDATE right and read-only needs the SHOW right.
			editMode = params.getParamAsBoolean("smc_param_editMode");
			if (editMode && !SecurityUtilities.hasUserSufficientRights("WINDOWS_PHONE_PROFILE_UPDATE", true)) {
				logger.error("user has insufficient rights. could not start profile edit mode.");
				Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
				Utilities.navigateToPage("/content/profiles/winphone/listProfiles.xhtml");
				return;
			} else if (!editMode && !SecurityUtilities.hasUserSufficientRights("WINDOWS_PHONE_PROFILE_SHOW", true)) {
				logger.error("user has insufficient rights. could not start profile show mode.");
				Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
				Utilities.navigateToPage("/content/profiles/winphone/listProfiles.xhtml");
				return;
			}
			try {
				profile = winPhoneProfileService.get(profileId);
			} catch (ObjectNotFoundException e) {
				logger.error("could not find profile with id " + profileId);
				Utilities.addGlobalMessageToContext("could_not_find", "could_not_find", FacesMessage.SEVERITY_ERROR);
				Utilities.navigateToPage("/content/profiles/winphone/listProfiles.xhtml");
				return;
			} catch (PersistenceOperationException | NonUniqueException e) {
				logger.error("could not load profile with id " + profileId + " - database error");
				Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
				Utilities.navigateToPage("/content/profiles/winphone/listProfiles.xhtml");
				return;
			} catch (ConcurrentModificationException e) {
				logger.error("could not load profile with id " + profileId + " - concurrency issue");
				Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
				Utilities.navigateToPage("/content/profiles/winphone/listProfiles.xhtml");
				return;
			}
			MdmFileInputStream in = null;
			// Starts as an empty array so the finally block can always wipe it, even when key
			// generation throws before assignment.
			byte[] decryptionKey = new byte[0];
			try {
				// Files are encrypted with a key derived from the owning customer's id, here as
				// in onSave.
				decryptionKey = mdmSystemConfiguration.generateCustomerSpecificKey(profile.getCustomer().getCustomerId());
				in = new MdmFileInputStream(profile.getMdmFile(), decryptionKey, mdmSystemConfiguration.getAesInitVector());
				// The whole decrypted file is read into memory and parsed as UTF-8 XML;
				// setPayloadDetails then rebuilds the display name, description and details of
				// every payload, since those texts are localized here rather than taken from the
				// file.
				byte[] data = IOUtils.toByteArray(in);
				winPhoneConfig = WindowsPhoneConfig.fromXml(new String(data, "utf-8"));
				setPayloadDetails();
			} catch (Exception e) {
				logger.error("could not load profile from file \"" + profile.getMdmFile().getFileName() + "\"", e);
				Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
				Utilities.navigateToPage("/content/profiles/winphone/listProfiles.xhtml");
				return;
			} finally {
				// The derived key is overwritten with zeros once the file is read or has failed to
				// read.
				Arrays.fill(decryptionKey, (byte)0);
				if (in != null) {
					try {
						in.close();
					} catch (Exception e) {
						logger.warn("could not close input stream ", e);
					}
				}
			}
		}
		// Runs for both branches, so in create mode the OS and customer selections built above are
		// rebuilt from the same profile values.
		selectedOsIds = new ArrayList<>();
		for (Os os : profile.getOss()) {
			selectedOsIds.add(String.valueOf(os.getOsId()));
		}
		if (sessionInformation.isMtaWorkingInMtaAccount()) {
			try {
				customers = customerService.listAllNonMta();
			} catch (PersistenceOperationException e) {
				logger.error("could not load customerList for " + sessionInformation.getUserName() + " - database error");
				Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
				customers = new ArrayList<>();
			} catch (ConcurrentModificationException e) {
				logger.error("could not load customerList for " + sessionInformation.getUserName() + " - concurrency issue");
				Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
				customers = new ArrayList<>();
			}
			selectableCustomers = new ArrayList<>(customers.size());
			for (Customer cust : customers) {
				selectableCustomers.add(new SelectItem(cust.getCustomerId(), cust.getName()));
			}
			selectedCustomerIds = new ArrayList<>();
			for (Customer cust : profile.getAssignedCustomers()) {
				selectedCustomerIds.add(String.valueOf(cust.getCustomerId()));
			}
		}
		// Needed by the app restrictions page whether the profile is new or existing.
		initAppReputation();
		currentPage = "/content/profiles/winphone/showProfile.xhtml";
	}

	/**
	 * Loads the app reputation lists of the windowsphone platform into appReputationsWinPhone; a
	 * database or concurrency failure shows an error and leaves an empty selection.
	 */
	void initAppReputation() {
		List<AppReputation> appReps = null;
		try {
			appReps = appReputationService.listByPlatform(OsPlatform.windowsphone);
		} catch (PersistenceOperationException e) {
			logger.error("could not load android app reputation list for " + sessionInformation.getUserName() + " - database error");
			Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
			appReps = new ArrayList<>();
		} catch (ConcurrentModificationException e) {
			logger.error("could not load android app reputation list for " + sessionInformation.getUserName() + " - concurrency issue");
			Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
			appReps = new ArrayList<>();
		}
		appReputationsWinPhone = Utilities.generateAppReputationSelectItems(appReps);
	}

	/**
	 * Drops the profile and config references and calls destroy on each of the three injected
	 * services when the view ends.
	 */
	@PreDestroy
	public void destroy() {
		logger.debug("destroy()");
		profile = null;
		winPhoneConfig = null;
		customerService.destroy();
		winPhoneProfileService.destroy();
		appReputationService.destroy();
	}

	/**
	 * Decides whether the current user may save. With methodCallByUi true it only answers, for
	 * rendering the save control; with false, as when onSave calls it, a refusal also calls
	 * SecurityUtilities.rejectRequest.
	 */
	public boolean checkSave(boolean methodCallByUi) {
		boolean status = false;
		// Editing an existing profile requires the UPDATE right and creating one the CREATE right,
		// chosen by smc_param_createNew; both require editMode.
		if (editMode && !params.getParamAsBoolean("smc_param_createNew") && SecurityUtilities.hasUserSufficientRights("WINDOWS_PHONE_PROFILE_UPDATE")) {
			status = true;
		} else if (editMode && params.getParamAsBoolean("smc_param_createNew") && SecurityUtilities.hasUserSufficientRights("WINDOWS_PHONE_PROFILE_CREATE")) {
			status = true;
		}
		if (status) {
			// An MTA working in its MTA account may save any profile; anyone else only a profile
			// whose owning customer id equals the session customer id.
			status = sessionInformation.isMtaWorkingInMtaAccount() || profile != null && profile.getCustomer().getCustomerId().equals(sessionInformation.getCustomerId());
		}
		if (!status && !methodCallByUi) {
			SecurityUtilities.rejectRequest();
		}
		return status;
	}

	/**
	 * New app restrictions default to allow-list mode.
	 */
	private void initAppRestrictionsDefault() {
		logger.debug("initAppRestrictionsDefault()");
		selectedAppRestrictionsMode = APP_RESTRICTIONS_ALLOWED;
	}

	/**
	 * Prepares the app restrictions page for an existing payload. The stored app reputation id is
	 * read from the profile property only when the payload has at least one GUID, so an empty
	 * payload leaves the previous selection in place.
	 */
	public void initAppRestrictions() {
		String appReputationManagedObjectPropertyKey = "AppReputationIdForAppRestrictions";
		if (winPhoneConfig.getAppRestrictions().getGuids() != null && !winPhoneConfig.getAppRestrictions().getGuids().isEmpty()) {
			appRestrictionsAppReputation = loadAppReputation(appReputationManagedObjectPropertyKey);
			if (appRestrictionsAppReputation != null) {
				appRestrictionsAppReputationSelected = appRestrictionsAppReputation.getAppReputationId();
			}
		}
		// Mode defaults to DENIED and becomes ALLOWED only when the payload is an allow list.
		selectedAppRestrictionsMode = APP_RESTRICTIONS_DENIED;
		if (winPhoneConfig.getAppRestrictions().isAllowList()) {
			selectedAppRestrictionsMode = APP_RESTRICTIONS_ALLOWED;
		}
	}

	/**
	 * Applies the chosen app reputation list. A missing list or one with no apps shows
	 * general_app_group_required and keeps the user on the page without touching the config.
	 */
	public void onSaveAppRestrictions() {
		logger.debug("onSaveAppRestrictions()");
		appRestrictionsAppReputation = loadAppReputation(appRestrictionsAppReputationSelected);
		AppReputationListJson appRepListJson = loadAppReputationListJson(appRestrictionsAppReputation);
		if (appRepListJson == null || appRepListJson.getApps().isEmpty()) {
			Utilities.addGlobalMessageToContext("general_app_group_required", "general_app_group_required", FacesMessage.SEVERITY_ERROR);
			return;
		}
		// Reset to false first, so any mode other than ALLOWED produces a deny list.
		winPhoneConfig.getAppRestrictions().setAllowList(false);
		if (APP_RESTRICTIONS_ALLOWED.equals(selectedAppRestrictionsMode)) {
			winPhoneConfig.getAppRestrictions().setAllowList(true);
		}
		// Remembers the list id on the profile so initAppRestrictions can preselect it when the
		// payload is reopened.
		profile.setProperty("AppReputationIdForAppRestrictions", appRestrictionsAppReputation.getAppReputationId().toString());
		AppReputationUtils.addAppReputationListAsAppRestrictions(appRepListJson, winPhoneConfig.getAppRestrictions());
		setDetailsForAppRestrictions();
		currentPage = "/content/profiles/winphone/showProfile.xhtml";
	}

	/**
	 * Builds the overview texts; the details read "<count of GUIDs> <localized label>", e.g. three
	 * GUIDs give "3 " followed by the label.
	 */
	void setDetailsForAppRestrictions() {
		winPhoneConfig.getAppRestrictions().setConfigName(Utilities.getLocalizedMessage("config_windowsphone_configurationGeneral_appRestrictions"));
		if (winPhoneConfig.getAppRestrictions().isAllowList()) {
			winPhoneConfig.getAppRestrictions().setDescription(Utilities.getLocalizedMessage("config_windowsphone_editConfiguration_appRestrictions_whitelist"));
		} else {
			winPhoneConfig.getAppRestrictions().setDescription(Utilities.getLocalizedMessage("config_windowsphone_editConfiguration_appRestrictions_blacklist"));
		}
		winPhoneConfig.getAppRestrictions().setDetails(
				String.valueOf(winPhoneConfig.getAppRestrictions().getGuids().size() + " "
						+ Utilities.getLocalizedMessage("config_windowsphone_configurationGeneral_appRestrictions")));
		winPhoneConfig.getAppRestrictions().setType(WindowsConfigType.appRestrictions);
	}

	/**
	 * Looks up an app reputation by id; a null id or an unknown one yields null, the latter only
	 * logged.
	 */
	AppReputation loadAppReputation(Long appReputationId) {
		AppReputation appRep = null;
		if (appReputationId != null) {
			try {
				appRep = appReputationService.get(appReputationId);
			} catch (ObjectNotFoundException e) {
				logger.error("could not load app reputation for id " + appReputationId, e);
			}
		}
		return appRep;
	}

	/**
	 * Looks up the app reputation whose id is stored under the given profile property. A missing
	 * or non-numeric property value makes Long.parseLong throw NumberFormatException, which, like
	 * an unknown id, adds an error message and returns null.
	 */
	protected AppReputation loadAppReputation(String appReputationManagedObjectPropertyKey) {
		AppReputation returner = null;
		Long appReputationId = null;
		try {
			appReputationId = Long.parseLong(profile.getPropertyValue(appReputationManagedObjectPropertyKey));
			returner = appReputationService.get(appReputationId);
		} catch (NumberFormatException | ObjectNotFoundException e) {
			logger.error("could read app reputation for " + appReputationManagedObjectPropertyKey, e);
			Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
		}
		return returner;
	}

	/**
	 * Delegates to AppReputationUtils; kept as a separate instance method so it can be replaced in
	 * subclasses or tests.
	 */
	AppReputationListJson loadAppReputationListJson(AppReputation appRep) {
		return AppReputationUtils.loadAppReputationListJson(appRep);
	}

	/**
	 * Persists the profile. Returns "" to stay on the page whenever saving is refused or fails,
	 * and a redirect to the profile list after success.
	 */
	public String onSave() {
		logger.debug("onSave()");
		if (!checkSave(false)) {
			return "";
		}
		// Rebuilds the OS assignment from the selected id strings; each id is matched against oss
		// by numeric value, and the first match wins.
		profile.getOss().clear();
		for (String osID : selectedOsIds) {
			for (Os os : oss) {
				if (Long.valueOf(osID).equals(os.getOsId())) {
					profile.addOs(os);
					break;
				}
			}
		}
		if (sessionInformation.isMtaWorkingInMtaAccount()) {
			logger.debug("adding assigned customers to object");
			// The session's current customer is always put first, followed by each selected
			// customer found in customers; ids without a matching customer are skipped.
			profile.getAssignedCustomers().clear();
			profile.getAssignedCustomers().add(sessionInformation.getCurrentCustomer());
			for (String s : selectedCustomerIds) {
				for (Customer cust : customers) {
					if (String.valueOf(cust.getCustomerId()).equals(s)) {
						profile.getAssignedCustomers().add(cust);
						break;
					}
				}
			}
		}
		// The key is derived from the owning customer's id, or the session customer's for a profile
		// without an owner yet. The file can be read back only with the same derivation, as init does.
		byte[] encryptionKey = mdmSystemConfiguration.generateCustomerSpecificKey(profile.getCustomer() != null
				? profile.getCustomer().getCustomerId() : sessionInformation.getCustomerId());
		try {
			// Writes the in-memory config as UTF-8 XML and wraps it, encrypted with the derived
			// key and the system IV, in a new MdmFile named "<profile name>.windowsphoneconfig",
			// which replaces the profile's previous file.
			byte[] profileData = WindowsPhoneConfig.toXml(winPhoneConfig).getBytes("UTF-8");
			ByteArrayInputStream bis = new ByteArrayInputStream(profileData);
			MdmFile mdmFile = MdmFileUtilities.getMdmFileFromInputStream(bis, profile.getName() + ".windowsphoneconfig", MIMETYPE_WINPHONEPROFILE, encryptionKey, mdmSystemConfiguration.getAesInitVector());
			profile.setMdmFile(mdmFile);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
			return "";
		} finally {
			// The key is wiped on both the success and failure paths before the database save
			// begins.
			Arrays.fill(encryptionKey, (byte)0);
		}
		try {
			winPhoneProfileService.save(profile, sessionInformation.getUserName());
		} catch (ConcurrentModificationException e) {
			logger.error("could not save profile with name " + profile.getName() + " - concurrency issue");
			Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
			return "";
		} catch (PersistenceOperationException e) {
			logger.error("could not save profile with name " + profile.getName() + " - database error");
			Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
			return "";
		} catch (NonUniqueException e) {
			Utilities.addGlobalMessageToContext("config_windowsphone_profile_name_version_alreadyExists", "config_windowsphone_profile_name_version_alreadyExists",
					FacesMessage.SEVERITY_ERROR);
			return "";
		} catch (NoSuchAlgorithmException e) {
			String errid = UUID.randomUUID().toString();
			logger.error("[id=" + errid + "] could not save profile with name " + profile.getName() + " - The required checksum algorithm does not exist");
			errorEvents.fire(new ErrorEvent(e, new Date(), sessionInformation.getCustomerName(), sessionInformation.getUserName(), null, ErrorEvent.Severity.HIGH, "could not save profile with name " + profile.getName()
					+ " - The required checksum algorithm does not exist", ErrorEvent.ErrorCategory.OTHER, errid));
			Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
			return "";
		}
		Utilities.addGlobalMessageToContext("general_modifications_saved", "general_modifications_saved", FacesMessage.SEVERITY_INFO);
		return "/content/profiles/winphone/listProfiles.xhtml?faces-redirect=true";
	}

	/**
	 * Duplicating only needs the CREATE right; methodCallByUi has the same meaning as in
	 * checkSave.
	 */
	public boolean checkDuplicateProfile(boolean methodCallByUi) {
		boolean status = SecurityUtilities.hasUserSufficientRights("WINDOWS_PHONE_PROFILE_CREATE");
		if (!status && !methodCallByUi) {
			SecurityUtilities.rejectRequest();
		}
		return status;
	}

	/**
	 * Copies the current profile through the service and reports the copy's name. Any outcome,
	 * success or failure, returns the list page without a redirect.
	 */
	public String onDuplicateProfile() {
		logger.debug("onDuplicateProfile()");
		if (!checkDuplicateProfile(false)) {
			return "";
		}
		try {
			WindowsPhoneProfile copied = winPhoneProfileService.duplicate(profile);
			Utilities.addGlobalMessageToContext("profile_duplicated", "profile_duplicated", new String[] { copied.getName() }, FacesMessage.SEVERITY_INFO);
		} catch (NonUniqueException e) {
			logger.error("could not duplicate " + profile + ": " + e.getMessage());
			Utilities.addGlobalMessageToContext("config_windowsphone_profile_name_version_alreadyExists", "config_windowsphone_profile_name_version_alreadyExists",
					FacesMessage.SEVERITY_ERROR);
		} catch (Exception e) {
			Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
			logger.error("could not duplicate " + profile + ": " + e.getMessage());
		}
		return "/content/profiles/winphone/listProfiles.xhtml";
	}

	/**
	 * Switching to edit mode needs the UPDATE right, the view still being read-only and the same
	 * ownership rule as checkSave.
	 */
	public boolean checkSwitchToEditMode(boolean methodCallByUi) {
		boolean status = SecurityUtilities.hasUserSufficientRights("WINDOWS_PHONE_PROFILE_UPDATE") && !editMode
				&& (sessionInformation.isMtaWorkingInMtaAccount() || profile != null && profile.getCustomer().getCustomerId().equals(sessionInformation.getCustomerId()));
		if (!status && !methodCallByUi) {
			SecurityUtilities.rejectRequest();
		}
		return status;
	}

	/**
	 * Returns "" so the same view, and with it this view-scoped state, stays in place with
	 * editMode now true.
	 */
	public String onSwitchToEditMode() {
		logger.debug("switchToEditMode()");
		if (!checkSwitchToEditMode(false)) {
			return "";
		}
		editMode = true;
		return "";
	}

	public String onCancel() {
		logger.debug("onCancel()");
		return "/content/profiles/winphone/listProfiles.xhtml?faces-redirect=true";
	}

	/**
	 * Opens the config type chooser with no type preselected, so onSelectConfig warns unless the
	 * user picks one.
	 */
	public void onAddNewConfig() {
		logger.debug("onAddNewConfig()");
		configOption = null;
		editMode = true;
		currentPage = "/content/profiles/winphone/configs/generalConfig.xhtml";
	}

	/**
	 * Starts a new payload of the chosen type with modifyPayload false. Single-instance payloads
	 * are created directly on winPhoneConfig, replacing any existing one, while list payloads are
	 * built in a tmp field and only added on save. A name that is not a WindowsConfigType constant
	 * makes valueOf throw IllegalArgumentException.
	 */
	public void onSelectConfig() {
		logger.debug("onSelectConfig()");
		if (configOption == null || configOption.isEmpty()) {
			Utilities.addGlobalMessageToContext("general_no_configuration_selected", "general_no_configuration_selected", FacesMessage.SEVERITY_WARN);
			return;
		}
		configType = WindowsConfigType.valueOf(configOption);
		modifyPayload = false;
		switch (configType) {
			case easAccount:
				tmpEasAccount = new EasAccount();
				initEasSelectables();
				initEasDefault();
				// A new EAS account starts with these literal tokens as address and user name,
				// stored unchanged in the config.
				tmpEasAccount.setEmailAddress("%_EMAILADDRESS_%");
				tmpEasAccount.setUserName("%_USERNAME_%");
				currentPage = "/content/profiles/winphone/configs/eas.xhtml";
				break;
			case passwordPolicy:
				winPhoneConfig.setPasswordPolicy(new PasswordPolicy());
				initPasswordPolicySelectables();
				initPasswordPolicyDefault();
				currentPage = "/content/profiles/winphone/configs/code.xhtml";
				break;
			case restrictions:
				winPhoneConfig.setRestrictions(new Restrictions());
				initRestrictionsSelectables();
				initRestrictionsDefault();
				currentPage = "/content/profiles/winphone/configs/restrictions.xhtml";
				break;
			// Clears the upload so the certificate page starts without a file from an earlier
			// attempt.
			case certificate:
				tmpRootCert = new RootCertificate();
				uploadedFile = null;
				currentPage = "/content/profiles/winphone/configs/rootCert.xhtml";
				break;
			case wifi:
				tmpWifi = new Wifi();
				initWifiDefault();
				initWifiSelectables();
				currentPage = "/content/profiles/winphone/configs/wifi.xhtml";
				break;
			case scep:
				tmpScep = new Scep();
				initScepDefault();
				initScepSelectables();
				currentPage = "/content/profiles/winphone/configs/scep.xhtml";
				break;
			case appRestrictions:
				winPhoneConfig.setAppRestrictions(new AppRestrictions());
				initAppRestrictionsDefault();
				currentPage = "/content/profiles/winphone/configs/appRestrictions.xhtml";
				break;
			default:
				break;
		}
	}

	/**
	 * Leaves the chooser without creating anything.
	 */
	public void onCancelSelectConfig() {
		logger.debug("onCancelSelectConfig(");
		currentPage = "/content/profiles/winphone/showProfile.xhtml";
	}

	/**
	 * Opens an existing payload for viewing or editing. Type, payload UUID and edit flag come from
	 * request parameters copied into params, and for list payloads the entry with the matching
	 * UUID becomes the tmp object, so edits act on the stored instance.
	 */
	public void onShowConfig() {
		logger.debug("onShowConfig()");
		params.copyRequestParameters(FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap());
		modifyPayload = true;
		String uuid = params.getAsStringParam("smc_param_objectId");
		editMode = params.getParamAsBoolean("smc_param_editMode");
		WindowsConfigType wpct = WindowsConfigType.valueOf(params.getAsStringParam("smc_param_profileConfigType"));
		switch (wpct) {
			case easAccount:
				initEasSelectables();
				for (EasAccount eas : winPhoneConfig.getEasAccounts()) {
					if (eas.getPayloadUUID().equals(uuid)) {
						tmpEasAccount = eas;
						break;
					}
				}
				currentPage = "/content/profiles/winphone/configs/eas.xhtml";
				break;
			case passwordPolicy:
				initPasswordPolicySelectables();
				currentPage = "/content/profiles/winphone/configs/code.xhtml";
				break;
			case restrictions:
				initRestrictionsSelectables();
				// Defaults are applied here too, so a loaded Restrictions with null flags renders
				// and unboxes without null values.
				initRestrictionsDefault();
				currentPage = "/content/profiles/winphone/configs/restrictions.xhtml";
				break;
			case certificate:
				for (RootCertificate crt : winPhoneConfig.getRootCertificates()) {
					if (crt.getPayloadUUID().equals(uuid)) {
						tmpRootCert = crt;
						break;
					}
				}
				currentPage = "/content/profiles/winphone/configs/rootCert.xhtml";
				break;
			case wifi:
				initWifiSelectables();
				// Form fields are reset before initWifiSettings, because it sets the proxy fields
				// only when the stored Wi-Fi has a proxy host; without the reset values from a
				// previously opened Wi-Fi would remain.
				initWifiDefault();
				for (Wifi wifi : winPhoneConfig.getWifis()) {
					if (wifi.getPayloadUUID().equals(uuid)) {
						tmpWifi = wifi;
						break;
					}
				}
				initWifiSettings();
				currentPage = "/content/profiles/winphone/configs/wifi.xhtml";
				break;
			case scep:
				initScepSelectables();
				for (Scep scep : winPhoneConfig.getSceps()) {
					if (scep.getPayloadUUID().equals(uuid)) {
						tmpScep = scep;
						break;
					}
				}
				// Unpacks the stored key usage, hash algorithms and alternative names of the found
				// SCEP into the form flags.
				initScepSettings();
				currentPage = "/content/profiles/winphone/configs/scep.xhtml";
				break;
			case appRestrictions:
				currentPage = "/content/profiles/winphone/configs/appRestrictions.xhtml";
				// The page path is set before initAppRestrictions, which may add an error message
				// if the stored reputation id cannot be read.
				initAppRestrictions();
				break;
			default:
				break;
		}
	}

	/**
	 * Removes a payload named by the request's type and UUID parameters. In the list cases each
	 * loop breaks right after remove, so the for-each iterator is never advanced over the changed
	 * list.
	 */
	public void onDeleteConfig() {
		logger.debug("onDeleteConfig()");
		params.copyRequestParameters(FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap());
		WindowsConfigType wpct = WindowsConfigType.valueOf(params.getAsStringParam("smc_param_profileConfigType"));
		String uuid = params.getAsStringParam("smc_param_objectId");
		switch (wpct) {
			case easAccount:
				for (EasAccount eas : winPhoneConfig.getEasAccounts()) {
					if (eas.getPayloadUUID().equals(uuid)) {
						winPhoneConfig.getEasAccounts().remove(eas);
						break;
					}
				}
				break;
			case passwordPolicy:
				winPhoneConfig.setPasswordPolicy(null);
				break;
			case restrictions:
				winPhoneConfig.setRestrictions(null);
				break;
			case certificate:
				// A root certificate stays in the config while any SCEP payload's CA thumbprint
				// equals its certificate hash; the user gets an error message instead.
				for (RootCertificate crt : winPhoneConfig.getRootCertificates()) {
					if (crt.getPayloadUUID().equals(uuid)) {
						// a root certificate referenced by a SCEP config must not be removed
						boolean inScep = false;
						if (winPhoneConfig.getSceps() != null) {
							for (Scep scep : winPhoneConfig.getSceps()) {
								if (scep.getCaThumbprint().equals(crt.getCertificateHash())) {
									inScep = true;
									break;
								}
							}
						}
						if (!inScep) {
							winPhoneConfig.getRootCertificates().remove(crt);
						} else {
							Utilities.addGlobalMessageToContext("config_windowsphone_editConfiguration_certificateInScep", "config_windowsphone_editConfiguration_certificateInScep",
									FacesMessage.SEVERITY_ERROR);
						}
						break;
					}
				}
				break;
			case wifi:
				for (Wifi wifi : winPhoneConfig.getWifis()) {
					if (wifi.getPayloadUUID().equals(uuid)) {
						winPhoneConfig.getWifis().remove(wifi);
						break;
					}
				}
				break;
			case scep:
				for (Scep scep : winPhoneConfig.getSceps()) {
					if (scep.getPayloadUUID().equals(uuid)) {
						winPhoneConfig.getSceps().remove(scep);
						break;
					}
				}
				break;
			case appRestrictions:
				winPhoneConfig.setAppRestrictions(null);
				// The stored reputation id is removed together with the payload so a later app
				// restrictions payload starts without it.
				profile.removeProperty("AppReputationIdForAppRestrictions");
				break;
			default:
				break;
		}
	}

	/**
	 * Aborts the payload form. When editing an existing payload the tmp object is the stored
	 * instance, so nothing is discarded and the overview is shown again.
	 */
	public void onCancelConfig() {
		logger.debug("onCancelConfig()");
		if (modifyPayload) {
			currentPage = "/content/profiles/winphone/showProfile.xhtml";
		} else {
			currentPage = "/content/profiles/winphone/configs/generalConfig.xhtml";
			// For a new payload the half-built object is dropped: single-instance payloads are
			// cleared on winPhoneConfig, list payloads just lose their tmp reference because they
			// were never added.
			switch (configType) {
				case easAccount:
					tmpEasAccount = null;
					break;
				case passwordPolicy:
					winPhoneConfig.setPasswordPolicy(null);
					break;
				case restrictions:
					winPhoneConfig.setRestrictions(null);
					break;
				case certificate:
					tmpRootCert = null;
					break;
				case wifi:
					tmpWifi = null;
					break;
				case scep:
					tmpScep = null;
					break;
				case appRestrictions:
					winPhoneConfig.setAppRestrictions(null);
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Builds the choices for the telemetry and safe search selects from the constants above, in
	 * the order allowed, allowed except secondary data requests, not allowed.
	 */
	void initRestrictionsSelectables() {
		logger.debug("initRestrictionsSelectables()");
		selectableForbidSystemTelemetryValues = new ArrayList<>();
		selectableForbidSystemTelemetryValues.add(new SelectItem(forbidSystemTelemetryAllowed, Utilities.getLocalizedMessage(
				"config_windowsphone_editConfiguration_restrictions_forbidSystemTelemetry_allowed")));
		selectableForbidSystemTelemetryValues.add(new SelectItem(forbidSystemTelemetryAllowedExceptForSecondaryDataRequests, Utilities.getLocalizedMessage(
				"config_windowsphone_editConfiguration_restrictions_forbidSystemTelemetry_allowedExceptForSecondaryDataRequests")));
		selectableForbidSystemTelemetryValues.add(new SelectItem(forbidSystemTelemetryNotAllowed, Utilities.getLocalizedMessage(
				"config_windowsphone_editConfiguration_restrictions_forbidSystemTelemetry_notAllowed")));
		selectableSafeSearchPermissionValues = new ArrayList<>();
		selectableSafeSearchPermissionValues.add(new SelectItem(safeSearchPermissionModerate,
				Utilities.getLocalizedMessage("config_windowsphone_editConfiguration_restrictions_safeSearchPermission_moderate")));
		selectableSafeSearchPermissionValues.add(new SelectItem(safeSearchPermissionStrict,
				Utilities.getLocalizedMessage("config_windowsphone_editConfiguration_restrictions_safeSearchPermission_strict")));
	}

	/**
	 * Password type offers "0" and "1"; minimum length runs 4 to 16, giving 13 entries, and
	 * minimum complex characters 1 to 4.
	 */
	void initPasswordPolicySelectables() {
		logger.debug("initPasswordPolicySelectables()");
		selectablePasswordType = new ArrayList<>();
		selectablePasswordType.add(new SelectItem("0", Utilities.getLocalizedMessage("config_windowsphone_editConfiguration_code_complexity_alphanumeric")));
		selectablePasswordType
				.add(new SelectItem("1", Utilities.getLocalizedMessage("config_windowsphone_editConfiguration_code_complexity_numericOrAlphabetic")));
		selectablePasswordPolicyMinDevicePasswordLength = new ArrayList<>();
		for (int i = 4; i <= 16; i++) {
			selectablePasswordPolicyMinDevicePasswordLength.add(new SelectItem(String.valueOf(i), String.valueOf(i)));
		}
		selectablePasswordPolicyMinDevicePasswordComplexCharacters = new ArrayList<>();
		for (int i = 1; i <= 4; i++) {
			selectablePasswordPolicyMinDevicePasswordComplexCharacters.add(new SelectItem(String.valueOf(i), String.valueOf(i)));
		}
	}

	/**
	 * Defaults for a new password policy; minimum length 4 and one complex character match the
	 * first entries of the selects built above.
	 */
	void initPasswordPolicyDefault() {
		logger.debug("initPasswordPolicyDefault()");
		winPhoneConfig.getPasswordPolicy().setAlphanumericDevicePasswordRequired(0);
		winPhoneConfig.getPasswordPolicy().setAllowSimpleDevicePassword(false);
		winPhoneConfig.getPasswordPolicy().setAllowIdleReturnWithoutPassword(false);
		winPhoneConfig.getPasswordPolicy().setMinDevicePasswordLength(4);
		winPhoneConfig.getPasswordPolicy().setMaxDevicePasswordFailedAttempts(0);
		winPhoneConfig.getPasswordPolicy().setMaxInactivityTimeDeviceLock(0);
		winPhoneConfig.getPasswordPolicy().setDevicePasswordHistory(0);
		winPhoneConfig.getPasswordPolicy().setDevicePasswordExpiration(0);
		winPhoneConfig.getPasswordPolicy().setMinDevicePasswordComplexCharacters(1);
	}

	/**
	 * The policy was edited in place on winPhoneConfig, so saving only refreshes its overview
	 * texts.
	 */
	public void onSavePasswordPolicy() {
		logger.debug("onSavePasswordPolicy()");
		setDetailsForPasswordPolicy();
		currentPage = "/content/profiles/winphone/showProfile.xhtml";
	}

	/**
	 * Joins the simple-password flag, minimum length and failed-attempt limit into the details
	 * text. Example: simple password not allowed, minimum length 4 and 0 failed attempts give
	 * "<min length label> 4, <failed attempts label> 0".
	 */
	void setDetailsForPasswordPolicy() {
		PasswordPolicy tmpPasswordPolicy = winPhoneConfig.getPasswordPolicy();
		tmpPasswordPolicy.setConfigName(Utilities.getLocalizedMessage("config_windowsphone_configurationGeneral_code"));
		String details = "";
		details = winPhoneConfig.getPasswordPolicy().isAllowSimpleDevicePassword()
				? Utilities.getLocalizedMessage("config_windowsphone_editConfiguration_code_allowSimpleDevicePassword")
				: "";
		details += winPhoneConfig.getPasswordPolicy().isAllowSimpleDevicePassword()
				&& winPhoneConfig.getPasswordPolicy().getMinDevicePasswordLength() >= 0 ? ", " : "";
		details += winPhoneConfig.getPasswordPolicy().getMinDevicePasswordLength() >= 0
				? Utilities.getLocalizedMessage("config_windowsphone_editConfiguration_code_minDevicePasswordLength") + " "
						+ winPhoneConfig.getPasswordPolicy().getMinDevicePasswordLength()
				: "";
		details += !winPhoneConfig.getPasswordPolicy().isAllowSimpleDevicePassword() && winPhoneConfig.getPasswordPolicy().getMinDevicePasswordLength() < 0
				|| winPhoneConfig.getPasswordPolicy().getMaxDevicePasswordFailedAttempts() < 0 ? "" : ", ";
		details += winPhoneConfig.getPasswordPolicy().getMaxDevicePasswordFailedAttempts() >= 0
				? Utilities.getLocalizedMessage("config_windowsphone_editConfiguration_code_maxDevicePasswordFailedAttemptsDetails") + " "
						+ winPhoneConfig.getPasswordPolicy().getMaxDevicePasswordFailedAttempts()
				: "";
		tmpPasswordPolicy.setDetails(details);
		tmpPasswordPolicy.setType(WindowsConfigType.passwordPolicy);
	}

	/**
	 * Fills every null restriction flag with its default: storage card allowed, the telemetry and
	 * safe search defaults from the constants, and false for every other flag. Existing values are
	 * left untouched.
	 */
	void initRestrictionsDefault() {
		logger.debug("initRestrictionsDefault()");
		Restrictions tmpRest = winPhoneConfig.getRestrictions();
		if (tmpRest.getAllowStorageCard() == null) {
			tmpRest.setAllowStorageCard(true);
		}
		if (tmpRest.getDeviceEncryption() == null) {
			tmpRest.setDeviceEncryption(false);
		}
		if (tmpRest.getForbidAboveLockActionCenterNotifications() == null) {
			tmpRest.setForbidAboveLockActionCenterNotifications(false);
		}
		if (tmpRest.getForbidAccountsAddingNonMicrosoftAccountsManually() == null) {
			tmpRest.setForbidAccountsAddingNonMicrosoftAccountsManually(false);
		}
		if (tmpRest.getForbidAccountsMicrosoftAccountConnection() == null) {
			tmpRest.setForbidAccountsMicrosoftAccountConnection(false);
		}
		if (tmpRest.getForbidAppMgmtDeveloperUnlock() == null) {
			tmpRest.setForbidAppMgmtDeveloperUnlock(false);
		}
		if (tmpRest.getForbidAppMgmtStore() == null) {
			tmpRest.setForbidAppMgmtStore(false);
		}
		if (tmpRest.getForbidBrowser() == null) {
			tmpRest.setForbidBrowser(false);
		}
		if (tmpRest.getForbidCamera() == null) {
			tmpRest.setForbidCamera(false);
		}
		if (tmpRest.getForbidConnectivityNfc() == null) {
			tmpRest.setForbidConnectivityNfc(false);
		}
		if (tmpRest.getForbidConnectivityBluetooth() == null) {
			tmpRest.setForbidConnectivityBluetooth(false);
		}
		if (tmpRest.getForbidConnectivityVpnRoamingOverCellular() == null) {
			tmpRest.setForbidConnectivityVpnRoamingOverCellular(false);
		}
		if (tmpRest.getForbidConnectivityVpnOverCellular() == null) {
			tmpRest.setForbidConnectivityVpnOverCellular(false);
		}
		if (tmpRest.getForbidConnectivityUsbConnection() == null) {
			tmpRest.setForbidConnectivityUsbConnection(false);
		}
		if (tmpRest.getForbidConnectivityCellularDataRoaming() == null) {
			tmpRest.setForbidConnectivityCellularDataRoaming(false);
		}
		if (tmpRest.getForbidExperienceCopyPaste() == null) {
			tmpRest.setForbidExperienceCopyPaste(false);
		}
		if (tmpRest.getForbidExperienceCortana() == null) {
			tmpRest.setForbidExperienceCortana(false);
		}
		if (tmpRest.getForbidExperienceManualMdmUnenrollment() == null) {
			tmpRest.setForbidExperienceManualMdmUnenrollment(false);
		}
		if (tmpRest.getForbidExperienceSaveAsOfOfficeFiles() == null) {
			tmpRest.setForbidExperienceSaveAsOfOfficeFiles(false);
		}
		if (tmpRest.getForbidExperienceScreenCapture() == null) {
			tmpRest.setForbidExperienceScreenCapture(false);
		}
		if (tmpRest.getForbidExperienceSharingOfOfficeFiles() == null) {
			tmpRest.setForbidExperienceSharingOfOfficeFiles(false);
		}
		if (tmpRest.getForbidExperienceSyncMySettings() == null) {
			tmpRest.setForbidExperienceSyncMySettings(false);
		}
		if (tmpRest.getForbidExperienceVoiceRecording() == null) {
			tmpRest.setForbidExperienceVoiceRecording(false);
		}
		if (tmpRest.getForbidSearchUseLocation() == null) {
			tmpRest.setForbidSearchUseLocation(false);
		}
		if (tmpRest.getForbidSearchStoringImagesFromVisionSearch() == null) {
			tmpRest.setForbidSearchStoringImagesFromVisionSearch(false);
		}
		if (tmpRest.getForbidSearchUseLocation() == null) {
			tmpRest.setForbidSearchUseLocation(false);
		}
		if (tmpRest.getForbidSecurityManualRootCertificateInstallation() == null) {
			tmpRest.setForbidSecurityManualRootCertificateInstallation(false);
		}
		if (tmpRest.getForbidSystemLocation() == null) {
			tmpRest.setForbidSystemLocation(false);
		}
		if (tmpRest.getForbidSystemTelemetry() == null) {
			tmpRest.setForbidSystemTelemetry(forbidSystemTelemetryDefault);
		}
		if (tmpRest.getForbidSystemUserToResetPhone() == null) {
			tmpRest.setForbidSystemUserToResetPhone(false);
		}
		if (tmpRest.getForbidWifi() == null) {
			tmpRest.setForbidWifi(false);
		}
		if (tmpRest.getForbidWifiInternetSharing() == null) {
			tmpRest.setForbidWifiInternetSharing(false);
		}
		if (tmpRest.getForbidWifiAutoConnectToWiFiSenseHotSpots() == null) {
			tmpRest.setForbidWifiAutoConnectToWiFiSenseHotSpots(false);
		}
		if (tmpRest.getForbidWifiHotSpotReporting() == null) {
			tmpRest.setForbidWifiHotSpotReporting(false);
		}
		if (tmpRest.getForbidWifiManualConfiguration() == null) {
			tmpRest.setForbidWifiManualConfiguration(false);
		}
		if (tmpRest.getSafeSearchPermission() == null) {
			tmpRest.setSafeSearchPermission(safeSearchPermissionDefault);
		}
	}

	/**
	 * Forbidding Wi-Fi also forces the four Wi-Fi sub-restrictions on. getForbidWifi is unboxed
	 * here, which relies on initRestrictionsDefault having filled it.
	 */
	public void onSaveRestrictions() {
		logger.debug("onSaveRestrictions()");
		if (winPhoneConfig.getRestrictions().getForbidWifi()) {
			winPhoneConfig.getRestrictions().setForbidWifiAutoConnectToWiFiSenseHotSpots(true);
			winPhoneConfig.getRestrictions().setForbidWifiHotSpotReporting(true);
			winPhoneConfig.getRestrictions().setForbidWifiInternetSharing(true);
			winPhoneConfig.getRestrictions().setForbidWifiManualConfiguration(true);
		}
		setDetailsForRestrictions();
		currentPage = "/content/profiles/winphone/showProfile.xhtml";
	}

	/**
	 * The details text is the number of active restrictions from countRestrictions followed by the
	 * localized label.
	 */
	void setDetailsForRestrictions() {
		Restrictions tmpRestrictions = winPhoneConfig.getRestrictions();
		tmpRestrictions.setConfigName(Utilities.getLocalizedMessage("config_windowsphone_configurationGeneral_restrictions"));
		tmpRestrictions.setDescription("");
		tmpRestrictions.setDetails(countRestrictions() + " " + Utilities.getLocalizedMessage("config_windowsphone_configurationGeneral_restrictions"));
		tmpRestrictions.setType(WindowsConfigType.restrictions);
	}

	// counts the active restrictions by reflecting over the getters of Restrictions
	int countRestrictions() {
		int count = 0;
		// getDeclaredMethods returns methods in no fixed order, which does not matter for a count.
		Method[] methods = Restrictions.class.getDeclaredMethods();
		for (Method method : methods) {
			try {
				// Boolean getForbid getters count when true. A getForbid getter typed String fails
				// the return-type test here and falls through to the String branches below.
				if (method.getName().startsWith("getForbid") && method.getReturnType().equals(Boolean.class)) {
					if ((Boolean)method.invoke(winPhoneConfig.getRestrictions()) != null && (Boolean)method.invoke(winPhoneConfig.getRestrictions())) {
						count++;
					}
				} else if (method.getName().equals("getAllowStorageCard") && method.getReturnType().equals(Boolean.class)) {
					if ((Boolean)method.invoke(winPhoneConfig.getRestrictions()) != null && !(Boolean)method.invoke(winPhoneConfig.getRestrictions())) {
						count++;
					}
				} else if (method.getName().equals("getDeviceEncryption") && method.getReturnType().equals(Boolean.class)) {
					if ((Boolean)method.invoke(winPhoneConfig.getRestrictions()) != null && (Boolean)method.invoke(winPhoneConfig.getRestrictions())) {
						count++;
					}
				} else if (method.getName().equals("getForbidSystemTelemetry") && method.getReturnType().equals(String.class)) {
					Object returner = method.invoke(winPhoneConfig.getRestrictions());
					if (returner == null) {
						winPhoneConfig.getRestrictions().setForbidSystemTelemetry(forbidSystemTelemetryDefault);
					} else if (((String)returner).equals(forbidSystemTelemetryNotAllowed) || ((String)returner).equals(forbidSystemTelemetryAllowedExceptForSecondaryDataRequests)) {
						count++;
					}
				} else if (method.getName().equals("getSafeSearchPermission") && method.getReturnType().equals(String.class)) {
					Object returner = method.invoke(winPhoneConfig.getRestrictions());
					if (returner == null) {
						winPhoneConfig.getRestrictions().setSafeSearchPermission(safeSearchPermissionDefault);
					} else if (((String)method.invoke(winPhoneConfig.getRestrictions())).equals(safeSearchPermissionStrict)) {
						count++;
					}
				}
			} catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
				logger.error("could not count restrictions", e);
				Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
			}
		}
		return count;
	}

	/**
	 * New EAS accounts start with SSL switched on.
	 */
	private void initEasDefault() {
		tmpEasAccount.setUseSSL(true);
	}

	/**
	 * Sync schedule values are -1, 0, 15, 30 and 60, labelled by their message keys as sync on
	 * receipt, manual and the three minute intervals; mail age filter values 0, 2, 3, 4 and 5 are
	 * labelled none, three days, one week, two weeks and one month.
	 */
	void initEasSelectables() {
		logger.debug("initEasSelectbales()");
		selectableEasSchedule = new ArrayList<>();
		selectableEasSchedule.add(new SelectItem("-1", Utilities.getLocalizedMessage("config_windowsphone_editConfiguration_eas_syncInterval_settings_syncOnReceipt")));
		selectableEasSchedule.add(new SelectItem("0", Utilities.getLocalizedMessage("config_windowsphone_editConfiguration_eas_syncInterval_settings_manually")));
		selectableEasSchedule.add(new SelectItem("15", Utilities.getLocalizedMessage("config_windowsphone_editConfiguration_eas_syncInterval_settings_fifteenMinutes")));
		selectableEasSchedule.add(new SelectItem("30", Utilities.getLocalizedMessage("config_windowsphone_editConfiguration_eas_syncInterval_settings_thirtyMinute")));
		selectableEasSchedule.add(new SelectItem("60", Utilities.getLocalizedMessage("config_windowsphone_editConfiguration_eas_syncInterval_settings_sixtyMinutes")));
		selectableEasMailAgeFilter = new ArrayList<>();
		selectableEasMailAgeFilter.add(new SelectItem("0", Utilities.getLocalizedMessage("config_windowsphone_editConfiguration_eas_mailAgeFilter_settings_none")));
		selectableEasMailAgeFilter
				.add(new SelectItem("2", Utilities.getLocalizedMessage("config_windowsphone_editConfiguration_eas_mailAgeFilter_settings_threeDays")));
		selectableEasMailAgeFilter
				.add(new SelectItem("3", Utilities.getLocalizedMessage("config_windowsphone_editConfiguration_eas_mailAgeFilter_settings_oneWeek")));
		selectableEasMailAgeFilter
				.add(new SelectItem("4", Utilities.getLocalizedMessage("config_windowsphone_editConfiguration_eas_mailAgeFilter_settings_twoWeeks")));
		selectableEasMailAgeFilter
				.add(new SelectItem("5", Utilities.getLocalizedMessage("config_windowsphone_editConfiguration_eas_mailAgeFilter_settings_oneMonth")));
	}

	/**
	 * Adds or replaces the account in winPhoneConfig. When editing, the entry with the same
	 * payload UUID is removed before adding, which leaves one entry for that UUID; the tmp
	 * reference is then cleared.
	 */
	public void onSaveEas() {
		logger.debug("onSaveEas()");
		if (modifyPayload) {
			EasAccount tmpEas = null;
			for (EasAccount eas : winPhoneConfig.getEasAccounts()) {
				if (eas.getPayloadUUID().equals(tmpEasAccount.getPayloadUUID())) {
					tmpEas = eas;
					break;
				}
			}
			if (tmpEas != null) {
				winPhoneConfig.getEasAccounts().remove(tmpEas);
			}
		}
		setDetailsForEas(tmpEasAccount);
		winPhoneConfig.addEasAccount(tmpEasAccount);
		tmpEasAccount = null;
		currentPage = "/content/profiles/winphone/showProfile.xhtml";
	}

	/**
	 * Description is the account name; details are "<server>, <email>" with the localized SSL
	 * label appended when SSL is on.
	 */
	void setDetailsForEas(EasAccount tmpEas) {
		tmpEas.setConfigName(Utilities.getLocalizedMessage("config_windowsphone_configurationGeneral_eas"));
		tmpEas.setDescription(tmpEas.getAccountName());
		tmpEas.setDetails(tmpEas.getServerName() + ", " + tmpEas.getEmailAddress()
				+ (tmpEas.isUseSSL() ? ", " + Utilities.getLocalizedMessage("config_windowsphone_editConfiguration_eas_useSSL") : ""));
		tmpEas.setType(WindowsConfigType.easAccount);
	}

	/**
	 * Security type values "open", "WPAPSK" and "WPA2PSK" are the strings onSaveWifi switches on
	 * and initWifiSettings reads back from the stored authentication.
	 */
	void initWifiSelectables() {
		logger.debug("initWifiSelectables()");
		selectableWifiType = new ArrayList<>();
		selectableWifiType.add(new SelectItem("open", Utilities.getLocalizedMessage("general_none")));
		selectableWifiType.add(new SelectItem("WPAPSK", Utilities.getLocalizedMessage("config_windowsphone_editConfiguration_wifi_wpapsk")));
		selectableWifiType.add(new SelectItem("WPA2PSK", Utilities.getLocalizedMessage("config_windowsphone_editConfiguration_wifi_wpa2psk")));
		selectableProxyType = new ArrayList<>();
		selectableProxyType.add(new SelectItem(PROXY_TYPE_NONE, Utilities.getLocalizedMessage("general_none")));
		selectableProxyType.add(new SelectItem(PROXY_TYPE_MANUAL, Utilities.getLocalizedMessage("config_appleiphone_editConfiguration_wifi_manually")));
	}

	/**
	 * Resets every Wi-Fi form field to an open network without proxy, hidden passcode and hidden
	 * proxy fields.
	 */
	void initWifiDefault() {
		selectedWifiType = "open";
		selectedProxyType = PROXY_TYPE_NONE;
		wifiSsid = null;
		wifiAutoConnect = false;
		wifiHiddenNetwork = false;
		wifiPassword = null;
		wifiProxyServer = null;
		wifiProxyPort = null;
		showWifiPasscode = false;
		showProxyManually = false;
	}

	/**
	 * Shows the passcode field only for the two PSK types; any other value hides it.
	 */
	public void onChangeWifiType(ValueChangeEvent event) {
		logger.debug("onChangeWifiType()");
		String newValue = (String)event.getNewValue();
		showWifiPasscode = false;
		if (newValue.equals("WPAPSK") || newValue.equals("WPA2PSK")) {
			showWifiPasscode = true;
		}
	}

	/**
	 * Shows the manual proxy fields only when PROXY_TYPE_MANUAL is chosen.
	 */
	public void onSelectProxyTyp(ValueChangeEvent event) {
		logger.info("onSelectProxyTyp");
		String newValue = (String)event.getNewValue();
		showProxyManually = false;
		if (PROXY_TYPE_MANUAL.equals(newValue)) {
			showProxyManually = true;
		}
	}

	/**
	 * Copies a stored Wi-Fi into the form fields. Auto-connect is on only when the connection mode
	 * is exactly "auto", and the passcode is shown and prefilled whenever a shared key exists.
	 */
	void initWifiSettings() {
		if (tmpWifi != null) {
			if (tmpWifi.getProxyHost() != null && !tmpWifi.getProxyHost().isEmpty()) {
				selectedProxyType = PROXY_TYPE_MANUAL;
				showProxyManually = true;
				wifiProxyServer = tmpWifi.getProxyHost();
				wifiProxyPort = String.valueOf(tmpWifi.getProxyPort());
			}
			selectedWifiType = tmpWifi.getWlanProfile().getMsm().getSecurity().getAuthEncryption().getAuthentication();
			wifiSsid = tmpWifi.getWlanProfile().getName();
			wifiAutoConnect = false;
			if ("auto".equals(tmpWifi.getWlanProfile().getConnectionMode())) {
				wifiAutoConnect = true;
			}
			wifiHiddenNetwork = tmpWifi.getWlanProfile().getSsidConfig().isNonBroadcast();
			wifiPassword = null;
			if (tmpWifi.getWlanProfile().getMsm().getSecurity().getSharedKey() != null) {
				showWifiPasscode = true;
				wifiPassword = tmpWifi.getWlanProfile().getMsm().getSecurity().getSharedKey().getKeyMaterial();
			}
		}
	}

	/**
	 * Builds the WLAN profile from the form fields with the helper matching selectedWifiType; any
	 * other type value leaves the previous profile on tmpWifi. When editing, the entry with the
	 * same payload UUID is removed before the Wi-Fi is added again.
	 */
	public void onSaveWifi() {
		logger.debug("onSaveWifi()");
		if (modifyPayload) {
			Wifi wifiToRemove = null;
			for (Wifi wifi : winPhoneConfig.getWifis()) {
				if (wifi.getPayloadUUID().equals(tmpWifi.getPayloadUUID())) {
					wifiToRemove = wifi;
					break;
				}
			}
			if (wifiToRemove != null) {
				winPhoneConfig.getWifis().remove(wifiToRemove);
			}
		}
		if ("open".equals(selectedWifiType)) {
			tmpWifi.setWlanProfile(WLANProfileHelper.createOpenWifi(wifiSsid, wifiAutoConnect, wifiHiddenNetwork));
		} else if ("WPAPSK".equals(selectedWifiType)) {
			tmpWifi.setWlanProfile(WLANProfileHelper.createWpaPskWifi(wifiSsid, wifiPassword, wifiAutoConnect, wifiHiddenNetwork));
		} else if ("WPA2PSK".equals(selectedWifiType)) {
			tmpWifi.setWlanProfile(WLANProfileHelper.createWpa2PskWifi(wifiSsid, wifiPassword, wifiAutoConnect, wifiHiddenNetwork));
		}
		// With a manual proxy, wifiProxyPort must hold a decimal integer, since Integer.parseInt
		// throws NumberFormatException otherwise; without a proxy host is null and port 0.
		if (PROXY_TYPE_MANUAL.equals(selectedProxyType)) {
			tmpWifi.setProxyHost(wifiProxyServer);
			tmpWifi.setProxyPort(Integer.parseInt(wifiProxyPort));
		} else {
			tmpWifi.setProxyHost(null);
			tmpWifi.setProxyPort(0);
		}
		setDetailsForWifi(tmpWifi);
		winPhoneConfig.addWifi(tmpWifi);
		tmpWifi = null;
		currentPage = "/content/profiles/winphone/showProfile.xhtml";
	}

	/**
	 * Details read "<security type label> <label of the matching security select item>". The
	 * selects are rebuilt first because this also runs from setPayloadDetails during init, before
	 * any Wi-Fi page set them; an unmatched authentication gives an empty label.
	 */
	void setDetailsForWifi(Wifi tmpWifi) {
		tmpWifi.setConfigName(Utilities.getLocalizedMessage("config_appleiphone_configurationGeneral_wifi"));
		tmpWifi.setDescription(tmpWifi.getWlanProfile().getName());
		String securityType = "";
		String authentication = tmpWifi.getWlanProfile().getMsm().getSecurity().getAuthEncryption().getAuthentication();
		initWifiSelectables();
		for (SelectItem item : selectableWifiType) {
			if (item.getValue().equals(authentication)) {
				securityType = item.getLabel();
				break;
			}
		}
		tmpWifi.setDetails(Utilities.getLocalizedMessage("config_appleiphone_editConfiguration_wifi_securityType") + " " + securityType);
		tmpWifi.setType(WindowsConfigType.wifi);
	}

	/**
	 * Adds or replaces the uploaded root certificate. A null certificate name means no readable
	 * upload, and a name already used by a different payload UUID is rejected; both reset the form
	 * to an empty certificate.
	 */
	public void onSaveRootCertificate() {
		logger.debug("onSaveRootCertificate()");
		if (tmpRootCert.getCertificateName() == null) {
			logger.info("certificate could not be/was not uploaded");
			Utilities.addGlobalMessageToContext("config_android_profile_certificate_upload_error", "config_android_profile_certificate_upload_error", FacesMessage.SEVERITY_ERROR);
			tmpRootCert = new RootCertificate();
			uploadedFile = null;
			return;
		}
		if (winPhoneConfig.getRootCertificates() != null) {
			for (RootCertificate cert : winPhoneConfig.getRootCertificates()) {
				// Only another payload counts as a duplicate, so re-saving an edited certificate
				// under its own UUID passes.
				if (cert.getCertificateName().equals(tmpRootCert.getCertificateName()) && !cert.getPayloadUUID().equals(tmpRootCert.getPayloadUUID())) {
					logger.info("certificate already exists in profile");
					Utilities.addGlobalMessageToContext("general_certificate_already_exists_in_profile", "general_certificate_already_exists_in_profile", FacesMessage.SEVERITY_ERROR);
					tmpRootCert = new RootCertificate();
					uploadedFile = null;
					return;
				}
			}
		}
		if (modifyPayload) {
			RootCertificate tmpCrt = null;
			for (RootCertificate crt : winPhoneConfig.getRootCertificates()) {
				if (crt.getPayloadUUID().equals(tmpRootCert.getPayloadUUID())) {
					tmpCrt = crt;
					break;
				}
			}
			if (tmpCrt != null) {
				winPhoneConfig.getRootCertificates().remove(tmpCrt);
			}
		}
		setDetailsForRootCert(tmpRootCert);
		winPhoneConfig.addRootCertificate(tmpRootCert);
		tmpRootCert = null;
		currentPage = "/content/profiles/winphone/showProfile.xhtml";
	}

	/**
	 * Parses the upload as an X.509 certificate and stores its SHA-1 hash, display name and Base64
	 * DER encoding on tmpRootCert. An empty file or one that cannot be parsed shows an error, and
	 * a parse failure also clears the name so onSaveRootCertificate rejects it.
	 */
	public void onUploadRootCertificate(FileUploadEvent event) {
		logger.debug("onUploadRootCertificate()");
		try {
			uploadedFile = event.getFile();
			if (uploadedFile == null) {
				return;
			}
			if (uploadedFile.getSize() == 0) {
				Utilities.addGlobalMessageToContext("file_size_0", "file_size_0", FacesMessage.SEVERITY_ERROR);
				return;
			}
			String filename = uploadedFile.getFileName();
			filename = filename.replaceAll("[^a-zA-Z0-9.]", "_");
			String contentType = uploadedFile.getContentType();
			if (contentType == null || contentType.isEmpty()) {
				contentType = MIMETYPE_FALLBACK;
			}
			InputStream in = null;
			try {
				in = new BufferedInputStream(uploadedFile.getInputstream());
				try {
					CertificateFactory cf = CertificateFactory.getInstance("X.509");
					X509Certificate cert = (X509Certificate)cf.generateCertificate(in);
					MessageDigest mDigest = MessageDigest.getInstance("SHA1");
					// The SHA-1 digest of the DER encoding becomes a lowercase hex string with two
					// digits per byte: adding 0x100 forces three hex digits and substring(1) drops
					// the first, e.g. byte 0x0a gives 266, "10a", then "0a". SCEP payloads refer
					// to this value as their CA thumbprint.
					byte[] result = mDigest.digest(cert.getEncoded());
					StringBuilder sb = new StringBuilder();
					for (int i = 0; i < result.length; i++) {
						sb.append(Integer.toString((result[i] & 0xff) + 0x100, 16).substring(1));
					}
					tmpRootCert.setCertificateHash(sb.toString());
					// Subject names of 60 or more characters are cut to the first 60 and get "..."
					// appended, so exactly 60 characters also gain the suffix.
					if (cert.getSubjectDN().toString().length() >= 60) {
						tmpRootCert.setCertificateName(cert.getSubjectDN().toString().substring(0, 60) + "...");
					} else {
						tmpRootCert.setCertificateName(cert.getSubjectDN().toString());
					}
					tmpRootCert.setEncodedCertificate(Base64.encodeBase64String(cert.getEncoded()));
				} catch (Exception e) {
					logger.warn("could not read x.509 certificate", e);
					Utilities.addGlobalMessageToContext("x509_cert_not_readable", "x509_cert_not_readable", FacesMessage.SEVERITY_ERROR);
					tmpRootCert.setCertificateName(null);
					tmpRootCert.setEncodedCertificate(null);
				}
			} finally {
				// Cleared whatever the outcome, so the next upload starts without this file.
				uploadedFile = null;
				if (in != null) {
					try {
						in.close();
					} catch (Exception e) {
						logger.warn("could not close input stream ", e);
					}
				}
			}
		} catch (Exception e) {
			logger.error("could not upload certificate", e);
			Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
		}
	}

	/**
	 * Certificate payloads show the certificate name as their details.
	 */
	void setDetailsForRootCert(RootCertificate tmpCert) {
		tmpCert.setConfigName(Utilities.getLocalizedMessage("general_rootCertificate"));
		tmpCert.setDetails(tmpCert.getCertificateName());
		tmpCert.setType(WindowsConfigType.certificate);
	}

	/**
	 * Alternative name types are select values "2", "3", "7", "9" and "11", labelled by their keys
	 * as RFC 822 name, DNS name, URL, registered id and user principal name;
	 * verifySubjectAlternativeName validates by the same strings.
	 */
	void initScepSelectables() {
		scepAlternativeSubjectTypeSelectables = new ArrayList<>();
		scepAlternativeSubjectTypeSelectables
				.add(new SelectItem("2", Utilities.getLocalizedMessage("config_appleiphone_editConfiguration_scep_alternativeSubjectName_settings_rfc822Name")));
		scepAlternativeSubjectTypeSelectables.add(new SelectItem("3", Utilities.getLocalizedMessage("config_appleiphone_editConfiguration_scep_alternativeSubjectName_settings_dnsName")));
		scepAlternativeSubjectTypeSelectables.add(new SelectItem("7", Utilities.getLocalizedMessage("config_windowsphone_editConfiguration_scep_alternativeSubjectName_settings_url")));
		scepAlternativeSubjectTypeSelectables.add(new SelectItem("9", Utilities.getLocalizedMessage("config_windowsphone_editConfiguration_scep_alternativeSubjectName_settings_registeredId")));
		scepAlternativeSubjectTypeSelectables.add(new SelectItem("11", Utilities.getLocalizedMessage("config_windowsphone_editConfiguration_scep_alternativeSubjectName_settings_userPrincipalName")));
	}

	/**
	 * Defaults for a new SCEP payload: literal tokens for server URL, challenge and subject, key
	 * protection 2, the fixed EKU string, SHA-1 as the only hash and neither key usage chosen.
	 */
	void initScepDefault() {
		tmpScep.setServerURL("%_SCEPPROXYURL_%");
		tmpScep.setChallenge("%_CACHALLENGE_%");
		tmpScep.setKeyProtection(2);
		tmpScep.setSubjectName("CN=%_DEVPROP(UDID)_%");
		tmpScep.setEkuMapping("1.3.6.1.4.1.311.10.12.1");
		scepUseForKeyEncryption = false;
		scepUseDigitalSignature = false;
		scepHashAlgorithmSha1 = true;
		scepHashAlgorithmSha2 = false;
		scepHashAlgorithmSha3 = false;
		scepAlternativeNameDialog = false;
		scepSubjectAlternativeNames = null;
		scepSubjectAlternativeName = new SubjectAlternativeName();
	}

	/**
	 * Unpacks a stored SCEP into the form state. Alternative names are stored as "type+value"
	 * pairs joined by ";", the inverse of onSaveScep; a pair without "+" would make tmp[1] throw
	 * ArrayIndexOutOfBoundsException.
	 */
	void initScepSettings() {
		logger.debug("initScepSettings()");
		scepUseForKeyEncryption = false;
		scepUseDigitalSignature = false;
		scepSubjectAlternativeName = new SubjectAlternativeName();
		scepSubjectAlternativeNames = null;
		if (tmpScep != null) {
			if (tmpScep.getSubjectAlternativeNames() != null && !tmpScep.getSubjectAlternativeNames().isEmpty()) {
				String[] altNames = tmpScep.getSubjectAlternativeNames().split(";");
				scepSubjectAlternativeNames = new ArrayList<>();
				for (String altName : altNames) {
					String[] tmp = altName.split("\\+");
					scepSubjectAlternativeNames.add(new SubjectAlternativeName(tmp[0], tmp[1]));
				}
			}
			// Key usage 32 means digital signature only, 128 key encryption only and 160, their
			// sum, both; any other positive value leaves both flags false.
			if (tmpScep.getKeyUsage() > 0) {
				if (tmpScep.getKeyUsage() == 32) {
					scepUseForKeyEncryption = false;
					scepUseDigitalSignature = true;
				} else if (tmpScep.getKeyUsage() == 128) {
					scepUseForKeyEncryption = true;
					scepUseDigitalSignature = false;
				} else if (tmpScep.getKeyUsage() == 160) {
					scepUseForKeyEncryption = true;
					scepUseDigitalSignature = true;
				}
			}
			scepHashAlgorithmSha1 = false;
			scepHashAlgorithmSha2 = false;
			scepHashAlgorithmSha3 = false;
			if (tmpScep.getHashAlgorithm() != null) {
				// Hash algorithms are stored joined by "+", e.g. "SHA-1+SHA-3" sets the first and
				// third flag; unknown names are ignored.
				String[] hashAlgorithms = tmpScep.getHashAlgorithm().split("\\+");
				for (String algo : hashAlgorithms) {
					if ("SHA-1".equals(algo)) {
						scepHashAlgorithmSha1 = true;
					} else if ("SHA-2".equals(algo)) {
						scepHashAlgorithmSha2 = true;
					} else if ("SHA-3".equals(algo)) {
						scepHashAlgorithmSha3 = true;
					}
				}
			}
		}
	}

	/**
	 * Opens the dialog for a new entry; scepSubjectAlternativeName already holds a fresh object
	 * from the last reset.
	 */
	public void onAddScepAlternativeSubjectName() {
		logger.debug("onAddScepAlternativeSubjectName");
		newScepSubjectAlternativeName = true;
		scepAlternativeNameDialog = true;
	}

	public void onCancelSubjectAlternativeName() {
		logger.debug("onCancelSubjectAlternativeName()");
		scepAlternativeNameDialog = false;
		scepSubjectAlternativeName = new SubjectAlternativeName();
	}

	/**
	 * Keeps the dialog open when validation fails. Only a new entry is appended, because an edited
	 * entry is already the list's own instance; afterwards the dialog gets a fresh object.
	 */
	public void onApplySubjectAlternativeName() {
		logger.debug("onApplySubjectAlternativeName()");
		if (!verifySubjectAlternativeName()) {
			return;
		}
		scepAlternativeNameDialog = false;
		if (scepSubjectAlternativeNames == null) {
			scepSubjectAlternativeNames = new ArrayList<>();
		}
		if (newScepSubjectAlternativeName) {
			scepSubjectAlternativeNames.add(scepSubjectAlternativeName);
		}
		scepSubjectAlternativeName = new SubjectAlternativeName();
	}

	/**
	 * Finds the list entry with equal type and value and makes it the dialog object, so the dialog
	 * edits the listed instance directly.
	 */
	public void onEditScepAlternativeName(SubjectAlternativeName san) {
		logger.debug("onEditScepAlternativeName()");
		newScepSubjectAlternativeName = false;
		for (SubjectAlternativeName altName : scepSubjectAlternativeNames) {
			if (altName.getType().equals(san.getType()) && altName.getValue().equals(san.getValue())) {
				scepSubjectAlternativeName = altName;
				break;
			}
		}
		scepAlternativeNameDialog = true;
	}

	/**
	 * The list entry matching by type and value is looked up first because List.remove compares
	 * with Object.equals, which SubjectAlternativeName does not override; the passed-in object may
	 * not be the listed instance.
	 */
	public void onDeleteScepAlternativeName(SubjectAlternativeName san) {
		logger.debug("onDeleteScepAlternativeName()");
		for (SubjectAlternativeName altName : scepSubjectAlternativeNames) {
			if (altName.getType().equals(san.getType()) && altName.getValue().equals(san.getValue())) {
				scepSubjectAlternativeName = altName;
				break;
			}
		}
		scepSubjectAlternativeNames.remove(scepSubjectAlternativeName);
		scepSubjectAlternativeName = new SubjectAlternativeName();
	}

	/**
	 * Validates scepSubjectAlternativeName by its type and attaches an error to the
	 * winPhoneProfileForm:scepAltName component on failure; an unknown type returns false without
	 * a message.
	 */
	boolean verifySubjectAlternativeName() {
		// RFC 822 names fail only when they contain neither "@" nor "." and are not the literal
		// email token, so "user" fails while "user@host" or "a.b" pass.
		if ("2".equals(scepSubjectAlternativeName.getType())) {
			if (!scepSubjectAlternativeName.getValue().contains("@") && !scepSubjectAlternativeName.getValue().contains(".")
					&& !"%_EMAILADDRESS_%".equals(scepSubjectAlternativeName.getValue())) {
				Utilities.addErrorToComponent("winPhoneProfileForm:scepAltName", "user_mgnt_import_invalidEntry_email", "user_mgnt_import_invalidEntry_email", FacesMessage.SEVERITY_ERROR);
				return false;
			}
			return true;
		}
		if ("3".equals(scepSubjectAlternativeName.getType())) {
			// Each label is 1 to 63 letters, digits or hyphens, not starting or ending with a
			// hyphen and followed by a dot, then a final label of 2 to 6 letters: "a.bc" matches,
			// "-a.bc" and "localhost" do not.
			Pattern domain = Pattern.compile("^((?!-)[A-Za-z0-9-]{1,63}(?<!-)\\.)+[A-Za-z]{2,6}$");
			if (!domain.matcher(scepSubjectAlternativeName.getValue()).find()) {
				Utilities.addErrorToComponent("winPhoneProfileForm:scepAltName", "config_windowsphone_editConfiguration_scep_alternativeSubjectName_error_dnsName",
						"config_windowsphone_editConfiguration_scep_alternativeSubjectName_error_dnsName", FacesMessage.SEVERITY_ERROR);
				return false;
			}
			return true;
		}
		if ("7".equals(scepSubjectAlternativeName.getType())) {
			try {
				// The java.net.URL constructor decides: a value with a protocol it knows passes,
				// while one without a protocol such as "host/path" throws MalformedURLException.
				new URL(scepSubjectAlternativeName.getValue());
				return true;
			} catch (MalformedURLException mURLE) {
				Utilities.addErrorToComponent("winPhoneProfileForm:scepAltName", "url_not_invalid", "url_not_invalid", FacesMessage.SEVERITY_ERROR);
				return false;
			}
		}
		if ("9".equals(scepSubjectAlternativeName.getType())) {
			// find() searches anywhere in the value for digits separated by dots, so "1.2" and
			// "1.2.3" pass while "12" fails.
			Pattern oid = Pattern.compile("\\d+(?:\\.\\d+)+");
			if (!oid.matcher(scepSubjectAlternativeName.getValue()).find()) {
				Utilities.addErrorToComponent("winPhoneProfileForm:scepAltName", "config_windowsphone_editConfiguration_scep_alternativeSubjectName_error_registeredId",
						"config_windowsphone_editConfiguration_scep_alternativeSubjectName_error_registeredId", FacesMessage.SEVERITY_ERROR);
				return false;
			}
			return true;
		}
		// User principal names use the same "@" or "." test as RFC 822 names but without the token
		// exception.
		if ("11".equals(scepSubjectAlternativeName.getType())) {
			if (!scepSubjectAlternativeName.getValue().contains("@") && !scepSubjectAlternativeName.getValue().contains(".")) {
				Utilities.addErrorToComponent("winPhoneProfileForm:scepAltName", "config_windowsphone_editConfiguration_scep_alternativeSubjectName_error_userPrincipalName",
						"config_windowsphone_editConfiguration_scep_alternativeSubjectName_error_userPrincipalName", FacesMessage.SEVERITY_ERROR);
				return false;
			}
			return true;
		}
		return false;
	}

	/**
	 * Runs every check before returning so all failing fields get their messages at once: the
	 * subject must contain "CN=" when set, a root certificate and CA thumbprint must exist, and at
	 * least one key usage and one hash algorithm must be chosen.
	 */
	boolean validateScepPayload() {
		boolean valid = true;
		if (tmpScep.getSubjectName() != null && !tmpScep.getSubjectName().contains("CN=")) {
			Utilities.addErrorToComponent("winPhoneProfileForm:winPhoneProfileScepSubject", "config_windowsphone_editConfiguration_scep_scepSubjectMustContainCN",
					"config_windowsphone_editConfiguration_scep_scepSubjectMustContainCN", FacesMessage.SEVERITY_ERROR);
			valid = false;
		}
		if (winPhoneConfig.getRootCertificates() == null || winPhoneConfig.getRootCertificates().isEmpty() || tmpScep.getCaThumbprint() == null || tmpScep.getCaThumbprint().isEmpty()) {
			Utilities.addErrorToComponent("winPhoneProfileForm:winPhoneProfileScepCaCert", "javax.faces.component.UIInput.REQUIRED", "javax.faces.component.UIInput.REQUIRED",
					FacesMessage.SEVERITY_ERROR);
			valid = false;
		}
		if (!scepUseDigitalSignature && !scepUseForKeyEncryption) {
			Utilities.addErrorToComponent("winPhoneProfileForm:winPhoneProfileScepUseDigitalSigantureChkBox", "config_windowsphone_editConfiguration_scep_selectAtLeastOneOption",
					"config_windowsphone_editConfiguration_scep_selectAtLeastOneOption", FacesMessage.SEVERITY_ERROR);
			Utilities.addErrorToComponent("winPhoneProfileForm:winPhoneProfileScepUseForKeyEncryptionChkBox", "config_windowsphone_editConfiguration_scep_selectAtLeastOneOption",
					"config_windowsphone_editConfiguration_scep_selectAtLeastOneOption", FacesMessage.SEVERITY_ERROR);
			valid = false;
		}
		if (!scepHashAlgorithmSha1 && !scepHashAlgorithmSha2 && !scepHashAlgorithmSha3) {
			Utilities.addErrorToComponent("winPhoneProfileForm:winPhoneProfileScepHashAlgorithmSha1", "config_windowsphone_editConfiguration_scep_selectAtLeastOneOption",
					"config_windowsphone_editConfiguration_scep_selectAtLeastOneOption", FacesMessage.SEVERITY_ERROR);
			Utilities.addErrorToComponent("winPhoneProfileForm:winPhoneProfileScepHashAlgorithmSha2", "config_windowsphone_editConfiguration_scep_selectAtLeastOneOption",
					"config_windowsphone_editConfiguration_scep_selectAtLeastOneOption", FacesMessage.SEVERITY_ERROR);
			Utilities.addErrorToComponent("winPhoneProfileForm:winPhoneProfileScepHashAlgorithmSha3", "config_windowsphone_editConfiguration_scep_selectAtLeastOneOption",
					"config_windowsphone_editConfiguration_scep_selectAtLeastOneOption", FacesMessage.SEVERITY_ERROR);
			valid = false;
		}
		return valid;
	}

	/**
	 * Validates, then packs the form state into tmpScep and adds it. When editing, the entry with
	 * the same payload UUID is removed first; the tmp fields are cleared afterwards.
	 */
	public void onSaveScep() {
		logger.debug("onSaveScep()");
		if (!validateScepPayload()) {
			return;
		}
		if (modifyPayload) {
			Scep scepToRemove = null;
			for (Scep scep : winPhoneConfig.getSceps()) {
				if (scep.getPayloadUUID().equals(tmpScep.getPayloadUUID())) {
					scepToRemove = scep;
					break;
				}
			}
			if (scepToRemove != null) {
				winPhoneConfig.getSceps().remove(scepToRemove);
			}
		}
		// Each entry is written as "type+value;" and the trailing ";" is cut, e.g. entries (2,
		// %_EMAILADDRESS_%) and (9, 1.2.3) give "2+%_EMAILADDRESS_%;9+1.2.3"; an empty list stores
		// null.
		if (scepSubjectAlternativeNames != null && !scepSubjectAlternativeNames.isEmpty()) {
			StringBuilder sb_alt = new StringBuilder();
			for (SubjectAlternativeName altName : scepSubjectAlternativeNames) {
				sb_alt.append(altName.getType());
				sb_alt.append("+");
				sb_alt.append(altName.getValue());
				sb_alt.append(";");
			}
			tmpScep.setSubjectAlternativeNames(sb_alt.substring(0, sb_alt.length() - 1));
		} else {
			tmpScep.setSubjectAlternativeNames(null);
		}
		// Mirrors initScepSettings: both flags give 160, key encryption alone 128, digital
		// signature alone 32, neither 0.
		if (scepUseForKeyEncryption && scepUseDigitalSignature) {
			tmpScep.setKeyUsage(160);
		} else if (scepUseForKeyEncryption) {
			tmpScep.setKeyUsage(128);
		} else if (scepUseDigitalSignature) {
			tmpScep.setKeyUsage(32);
		} else {
			tmpScep.setKeyUsage(0);
		}
		// Capacity 17 is the length of the longest result, "SHA-1+SHA-2+SHA-3"; the "+" goes only
		// between chosen names.
		StringBuilder sb = new StringBuilder(17);
		if (scepHashAlgorithmSha1) {
			sb.append("SHA-1");
		}
		if (scepHashAlgorithmSha2) {
			if (scepHashAlgorithmSha1) {
				sb.append("+");
			}
			sb.append("SHA-2");
		}
		if (scepHashAlgorithmSha3) {
			if (scepHashAlgorithmSha1 || scepHashAlgorithmSha2) {
				sb.append("+");
			}
			sb.append("SHA-3");
		}
		tmpScep.setHashAlgorithm(sb.toString());
		setDetailsForScep(tmpScep);
		winPhoneConfig.addScep(tmpScep);
		tmpScep = null;
		scepSubjectAlternativeNames = null;
		currentPage = "/content/profiles/winphone/showProfile.xhtml";
	}

	/**
	 * SCEP payloads show the server URL as details and the display name as description.
	 */
	void setDetailsForScep(Scep scep) {
		scep.setConfigName(Utilities.getLocalizedMessage("config_appleiphone_configurationGeneral_scep"));
		scep.setDetails(scep.getServerURL());
		scep.setDescription(scep.getDisplayName());
		scep.setType(WindowsConfigType.scep);
	}

	/**
	 * Refreshes the overview texts of every payload present after the config was read from XML; a
	 * null single payload or list is skipped.
	 */
	void setPayloadDetails() {
		if (winPhoneConfig.getPasswordPolicy() != null) {
			setDetailsForPasswordPolicy();
		}
		if (winPhoneConfig.getRestrictions() != null) {
			setDetailsForRestrictions();
		}
		if (winPhoneConfig.getAppRestrictions() != null) {
			setDetailsForAppRestrictions();
		}
		if (winPhoneConfig.getEasAccounts() != null) {
			for (EasAccount eas : winPhoneConfig.getEasAccounts()) {
				setDetailsForEas(eas);
			}
		}
		if (winPhoneConfig.getRootCertificates() != null) {
			for (RootCertificate crt : winPhoneConfig.getRootCertificates()) {
				setDetailsForRootCert(crt);
			}
		}
		if (winPhoneConfig.getWifis() != null) {
			for (Wifi wifi : winPhoneConfig.getWifis()) {
				setDetailsForWifi(wifi);
			}
		}
		if (winPhoneConfig.getSceps() != null) {
			for (Scep scep : winPhoneConfig.getSceps()) {
				setDetailsForScep(scep);
			}
		}
	}

	/**
	 * Transferring a profile needs the TRANSFER right and is not offered to an MTA working in its
	 * MTA account.
	 */
	public boolean checkAssignProfile(boolean methodCallByUi) {
		boolean status = SecurityUtilities.hasUserSufficientRights("WINDOWS_PHONE_PROFILE_TRANSFER") && !sessionInformation.isMtaWorkingInMtaAccount();
		if (!status && !methodCallByUi) {
			SecurityUtilities.rejectRequest();
		}
		return status;
	}

	/**
	 * Records the platform in the session so the transfer page knows which profile type it
	 * handles, then redirects there.
	 */
	public String onAssignProfile() {
		logger.debug("onAssignProfile()");
		sessionInformation.setProfileType(OsPlatform.windowsphone);
		return "/content/profiles/winphone/transferProfile.xhtml?faces-redirect=true";
	}

	/**
	 * Form model for one SCEP subject alternative name: type holds a select value such as "2" and
	 * value the entered text. It has no equals or hashCode, so list lookups compare by identity.
	 */
	public static class SubjectAlternativeName {
		private String	type;
		private String	value;

		public SubjectAlternativeName(String type, String value) {
			this.type = type;
			this.value = value;
		}

		public SubjectAlternativeName() {
		}

		public String getType() {
			return type;
		}

		public void setType(String type) {
			this.type = type;
		}

		public String getValue() {
			return value;
		}

		public void setValue(String value) {
			this.value = value;
		}
	}

	public WindowsPhoneProfile getProfile() {
		return profile;
	}

	public void setProfile(WindowsPhoneProfile profile) {
		this.profile = profile;
	}

	public boolean isEditMode() {
		return editMode;
	}

	public void setEditMode(boolean editMode) {
		this.editMode = editMode;
	}

	public String getCurrentPage() {
		return currentPage;
	}

	public void setCurrentPage(String currentPage) {
		this.currentPage = currentPage;
	}

	public String getConfigOption() {
		return configOption;
	}

	public void setConfigOption(String configOption) {
		this.configOption = configOption;
	}

	public WindowsPhoneConfig getWinPhoneConfig() {
		return winPhoneConfig;
	}

	public void setWinPhoneConfig(WindowsPhoneConfig winPhoneConfig) {
		this.winPhoneConfig = winPhoneConfig;
	}

	public UploadedFile getUploadedFile() {
		return uploadedFile;
	}

	public void setUploadedFile(UploadedFile uploadedFile) {
		this.uploadedFile = uploadedFile;
	}

	public RootCertificate getTmpRootCert() {
		return tmpRootCert;
	}

	public void setTmpRootCert(RootCertificate tmpRootCert) {
		this.tmpRootCert = tmpRootCert;
	}

	public EasAccount getTmpEasAccount() {
		return tmpEasAccount;
	}

	public void setTmpEasAccount(EasAccount tmpEasAccount) {
		this.tmpEasAccount = tmpEasAccount;
	}

	public List<SelectItem> getSelectablePasswordType() {
		return selectablePasswordType;
	}

	public void setSelectablePasswordType(List<SelectItem> selectablePasswordType) {
		this.selectablePasswordType = selectablePasswordType;
	}

	public List<SelectItem> getSelectablePasswordPolicyMinDevicePasswordComplexCharacters() {
		return selectablePasswordPolicyMinDevicePasswordComplexCharacters;
	}

	public void setSelectablePasswordPolicyMinDevicePasswordComplexCharacters(List<SelectItem> selectablePasswordPolicyMinDevicePasswordComplexCharacters) {
		this.selectablePasswordPolicyMinDevicePasswordComplexCharacters = selectablePasswordPolicyMinDevicePasswordComplexCharacters;
	}

	public List<SelectItem> getSelectablePasswordPolicyMinDevicePasswordLength() {
		return selectablePasswordPolicyMinDevicePasswordLength;
	}

	public void setSelectablePasswordPolicyMinDevicePasswordLength(List<SelectItem> selectablePasswordPolicyMinDevicePasswordLength) {
		this.selectablePasswordPolicyMinDevicePasswordLength = selectablePasswordPolicyMinDevicePasswordLength;
	}

	public List<SelectItem> getSelectableEasMailAgeFilter() {
		return selectableEasMailAgeFilter;
	}

	public void setSelectableEasMailAgeFilter(List<SelectItem> selectableEasMailAgeFilter) {
		this.selectableEasMailAgeFilter = selectableEasMailAgeFilter;
	}

	public List<SelectItem> getSelectableEasSchedule() {
		return selectableEasSchedule;
	}

	public void setSelectableEasSchedule(List<SelectItem> selectableEasSchedule) {
		this.selectableEasSchedule = selectableEasSchedule;
	}

	/**
	 * Part of OsChooserInterface; the ids are strings of Os ids, parsed back to Long in onSave.
	 */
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

	public List<SelectItem> getSelectableForbidSystemTelemetryValues() {
		return selectableForbidSystemTelemetryValues;
	}

	public void setSelectableForbidSystemTelemetryValues(List<SelectItem> selectableForbidSystemTelemetryValues) {
		this.selectableForbidSystemTelemetryValues = selectableForbidSystemTelemetryValues;
	}

	public List<SelectItem> getSelectableSafeSearchPermissionValues() {
		return selectableSafeSearchPermissionValues;
	}

	public void setSelectableSafeSearchPermissionValues(List<SelectItem> selectableSafeSearchPermissionValues) {
		this.selectableSafeSearchPermissionValues = selectableSafeSearchPermissionValues;
	}

	/**
	 * Exposes deviceEncryption under a forbid-style name for the restrictions page; reading
	 * unboxes the Boolean, so initRestrictionsDefault must have filled it.
	 */
	public void setForbidUnencryptedDevice(boolean status) {
		winPhoneConfig.getRestrictions().setDeviceEncryption(status);
	}

	public boolean isForbidUnencryptedDevice() {
		return winPhoneConfig.getRestrictions().getDeviceEncryption();
	}

	/**
	 * Inverts allowStorageCard so the page can show it as a forbid checkbox like the other
	 * restrictions.
	 */
	public void setForbidStorageCard(boolean status) {
		winPhoneConfig.getRestrictions().setAllowStorageCard(!status);
	}

	public boolean isForbidStorageCard() {
		return !winPhoneConfig.getRestrictions().getAllowStorageCard();
	}

	public List<SelectItem> getSelectableWifiType() {
		return selectableWifiType;
	}

	public void setSelectableWifiType(List<SelectItem> selectableWifiType) {
		this.selectableWifiType = selectableWifiType;
	}

	public String getSelectedWifiType() {
		return selectedWifiType;
	}

	public void setSelectedWifiType(String selectedWifiType) {
		this.selectedWifiType = selectedWifiType;
	}

	public List<SelectItem> getSelectableProxyType() {
		return selectableProxyType;
	}

	public void setSelectableProxyType(List<SelectItem> selectableProxyType) {
		this.selectableProxyType = selectableProxyType;
	}

	public String getSelectedProxyType() {
		return selectedProxyType;
	}

	public void setSelectedProxyType(String selectedProxyType) {
		this.selectedProxyType = selectedProxyType;
	}

	public String getWifiSsid() {
		return wifiSsid;
	}

	public void setWifiSsid(String wifiSsid) {
		this.wifiSsid = wifiSsid;
	}

	public boolean isWifiAutoConnect() {
		return wifiAutoConnect;
	}

	public void setWifiAutoConnect(boolean wifiAutoConnect) {
		this.wifiAutoConnect = wifiAutoConnect;
	}

	public boolean isWifiHiddenNetwork() {
		return wifiHiddenNetwork;
	}

	public void setWifiHiddenNetwork(boolean wifiHiddenNetwork) {
		this.wifiHiddenNetwork = wifiHiddenNetwork;
	}

	public String getWifiPassword() {
		return wifiPassword;
	}

	public void setWifiPassword(String wifiPassword) {
		this.wifiPassword = wifiPassword;
	}

	public String getWifiProxyServer() {
		return wifiProxyServer;
	}

	public void setWifiProxyServer(String wifiProxyServer) {
		this.wifiProxyServer = wifiProxyServer;
	}

	public String getWifiProxyPort() {
		return wifiProxyPort;
	}

	public void setWifiProxyPort(String wifiProxyPort) {
		this.wifiProxyPort = wifiProxyPort;
	}

	public boolean isShowWifiPasscode() {
		return showWifiPasscode;
	}

	public void setShowWifiPasscode(boolean showWifiPasscode) {
		this.showWifiPasscode = showWifiPasscode;
	}

	public boolean isShowProxyManually() {
		return showProxyManually;
	}

	public void setShowProxyManually(boolean showProxyManually) {
		this.showProxyManually = showProxyManually;
	}

	public Scep getTmpScep() {
		return tmpScep;
	}

	public void setTmpScep(Scep tmpScep) {
		this.tmpScep = tmpScep;
	}

	public boolean isScepUseDigitalSignature() {
		return scepUseDigitalSignature;
	}

	public void setScepUseDigitalSignature(boolean scepUseDigitalSignature) {
		this.scepUseDigitalSignature = scepUseDigitalSignature;
	}

	public boolean isScepUseForKeyEncryption() {
		return scepUseForKeyEncryption;
	}

	public void setScepUseForKeyEncryption(boolean scepUseForKeyEncryption) {
		this.scepUseForKeyEncryption = scepUseForKeyEncryption;
	}

	public boolean isScepHashAlgorithmSha1() {
		return scepHashAlgorithmSha1;
	}

	public void setScepHashAlgorithmSha1(boolean scepHashAlgorithmSha1) {
		this.scepHashAlgorithmSha1 = scepHashAlgorithmSha1;
	}

	public boolean isScepHashAlgorithmSha2() {
		return scepHashAlgorithmSha2;
	}

	public void setScepHashAlgorithmSha2(boolean scepHashAlgorithmSha2) {
		this.scepHashAlgorithmSha2 = scepHashAlgorithmSha2;
	}

	public boolean isScepHashAlgorithmSha3() {
		return scepHashAlgorithmSha3;
	}

	public void setScepHashAlgorithmSha3(boolean scepHashAlgorithmSha3) {
		this.scepHashAlgorithmSha3 = scepHashAlgorithmSha3;
	}

	public List<SelectItem> getScepAlternativeSubjectTypeSelectables() {
		return scepAlternativeSubjectTypeSelectables;
	}

	public void setScepAlternativeSubjectTypeSelectables(List<SelectItem> scepAlternativeSubjectTypeSelectables) {
		this.scepAlternativeSubjectTypeSelectables = scepAlternativeSubjectTypeSelectables;
	}

	public SubjectAlternativeName getScepSubjectAlternativeName() {
		return scepSubjectAlternativeName;
	}

	public void setScepSubjectAlternativeName(SubjectAlternativeName scepSubjectAlternativeName) {
		this.scepSubjectAlternativeName = scepSubjectAlternativeName;
	}

	public List<SubjectAlternativeName> getScepSubjectAlternativeNames() {
		return scepSubjectAlternativeNames;
	}

	public void setScepSubjectAlternativeNames(List<SubjectAlternativeName> scepSubjectAlternativeNames) {
		this.scepSubjectAlternativeNames = scepSubjectAlternativeNames;
	}

	public boolean isScepAlternativeNameDialog() {
		return scepAlternativeNameDialog;
	}

	public void setScepAlternativeNameDialog(boolean scepAlternativeNameDialog) {
		this.scepAlternativeNameDialog = scepAlternativeNameDialog;
	}

	public Long getAppRestrictionsAppReputationSelected() {
		return appRestrictionsAppReputationSelected;
	}

	public void setAppRestrictionsAppReputationSelected(Long appRestrictionsAppReputationSelected) {
		this.appRestrictionsAppReputationSelected = appRestrictionsAppReputationSelected;
	}

	public AppReputation getAppRestrictionsAppReputation() {
		return appRestrictionsAppReputation;
	}

	public void setAppRestrictionsAppReputation(AppReputation appRestrictionsAppReputation) {
		this.appRestrictionsAppReputation = appRestrictionsAppReputation;
	}

	public List<SelectItem> getAppReputationsWinPhone() {
		return appReputationsWinPhone;
	}

	public String getSelectedAppRestrictionsMode() {
		return selectedAppRestrictionsMode;
	}

	public void setSelectedAppRestrictionsMode(String selectedAppRestrictionsMode) {
		this.selectedAppRestrictionsMode = selectedAppRestrictionsMode;
	}

	public List<Os> getOss() {
		return oss;
	}

	public void setOss(List<Os> oss) {
		this.oss = oss;
	}

	public List<Customer> getCustomers() {
		return customers;
	}

	public void setCustomers(List<Customer> customers) {
		this.customers = customers;
	}

	/**
	 * Holds the type of the payload added last through onSelectConfig; opening an existing payload
	 * does not change it.
	 */
	public WindowsConfigType getConfigType() {
		return configType;
	}

	public Wifi getTmpWifi() {
		return tmpWifi;
	}

	public void setConfigType(WindowsConfigType configType) {
		this.configType = configType;
	}

	public void setTmpWifi(Wifi tmpWifi) {
		this.tmpWifi = tmpWifi;
	}

}
