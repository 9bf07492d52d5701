package com.dalvavio.mobilecontrol.server.adminui.settings;

import com.dalvavio.mobilecontrol.server.adminui.facescontext.FacesContextService;
import com.dalvavio.mobilecontrol.server.adminui.template.SmtpSettingsBean;
import com.dalvavio.mobilecontrol.server.adminui.user.UserBean;
import com.dalvavio.mobilecontrol.server.adminui.util.SecurityUtilities;
import com.dalvavio.mobilecontrol.server.adminui.util.Utilities;
import com.dalvavio.mobilecontrol.server.appledep.AppleDepProfileService;
import com.dalvavio.mobilecontrol.server.appledep.AppleDepService;
import com.dalvavio.mobilecontrol.server.appledep.AppleDepWebserviceInterfaceWithSessionInformation;
import com.dalvavio.mobilecontrol.server.appledep.entity.AppleDepProfile;
import com.dalvavio.mobilecontrol.server.appledep.json.entity.AccountDetails;
import com.dalvavio.mobilecontrol.server.appledep.json.entity.DepProfile;
import com.dalvavio.mobilecontrol.server.appledep.json.entity.ServerToken;
import com.dalvavio.mobilecontrol.server.applevpp.AppleVppService;
import com.dalvavio.mobilecontrol.server.cdi.SessionInformation;
import com.dalvavio.mobilecontrol.server.cdi.SessionParams;
import com.dalvavio.mobilecontrol.server.cdi.producer.x509.CertImporter;
import com.dalvavio.mobilecontrol.server.cdi.producer.x509.CertInfo;
import com.dalvavio.mobilecontrol.server.configuration.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.configuration.MdmSystemConfigurationService;
import com.dalvavio.mobilecontrol.server.customer.Customer;
import com.dalvavio.mobilecontrol.server.customer.CustomerService;
import com.dalvavio.mobilecontrol.server.customer.CustomerUtils;
import com.dalvavio.mobilecontrol.server.device.DeviceService;
import com.dalvavio.mobilecontrol.server.devicegroup.DeviceGroup;
import com.dalvavio.mobilecontrol.server.devicegroup.DeviceGroupList;
import com.dalvavio.mobilecontrol.server.exception.ConcurrentModificationException;
import com.dalvavio.mobilecontrol.server.exception.NonUniqueException;
import com.dalvavio.mobilecontrol.server.exception.ObjectNotFoundException;
import com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException;
import com.dalvavio.mobilecontrol.server.http.HttpConnectionFactory;
import com.dalvavio.mobilecontrol.server.license.LicenseList;
import com.dalvavio.mobilecontrol.server.mdmuser.MdmUser;
import com.dalvavio.mobilecontrol.server.mdmuser.MdmUserService;
import com.dalvavio.mobilecontrol.server.systemmessage.SystemMessage;
import com.dalvavio.mobilecontrol.server.systemmessage.SystemMessageService;
import com.dalvavio.mobilecontrol.server.tools.BooleanParser;
import com.dalvavio.mobilecontrol.server.tools.MdmUtils;
import com.dalvavio.mobilecontrol.server.tools.TransitionStateTools;
import com.dalvavio.mobilecontrol.server.tools.airplay.IOSAirPlayDestination;
import com.dalvavio.mobilecontrol.server.tools.airplay.IOSAirPlayDestinationConfiguration;
import com.dalvavio.mobilecontrol.server.tools.communication.HttpLicenseActivator;
import java.io.Serializable;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.ejb.EJB;
import javax.faces.application.FacesMessage;
import javax.faces.context.FacesContext;
import javax.faces.model.SelectItem;
import javax.faces.view.ViewScoped;
import javax.inject.Inject;
import javax.inject.Named;
import org.jboss.logging.Logger;
import org.primefaces.model.UploadedFile;

/**
 * View-scoped backing bean for the system setup settings.
 */
@Named("systemSetupSettingsBean")
@ViewScoped
public class SystemSetupSettingsBean implements Serializable {
private static final long serialVersionUID = -49630374788146326L;

private static final String HTTP = "http://";

private static final String HTTPS = "https://";

private static final String APPLE_DEP_PORTAL_URL = "https://deploy.apple.com";

public static final int MAX_NUMBER_OF_SSL_CERTIFICATES = 4;

@Inject
private Logger logger;

@Inject
private SessionInformation sessionInformation;

@Inject
private MdmUserService mdmUserService;

@Inject
private CustomerService customerService;

@Inject
private DeviceService deviceService;

@Inject
private MdmSystemConfiguration mdmSystemConfiguration;

@Inject
private MdmSystemConfigurationService configService;

@Inject
private AppleVppService appleVppService;

@Inject
private SystemMessageService systemMessageService;

@Inject
private SessionParams params;

@Inject
private LicenseList licenseList;

@Inject
private CertImporter certImporter;

@EJB
private HttpLicenseActivator licenseActivator;

@Inject
private TransitionStateTools transitionStateTools;

@Inject
private UserBean userBean;

@Inject
private SmtpSettingsBean smtpSettingsBean;

@Inject
private AppleDepService appleDepService;

@Inject
private AppleDepWebserviceInterfaceWithSessionInformation appleDepWebserviceInterface;

@Inject
protected FacesContextService facesContextService;

@Inject
private AppleDepProfileService appleDepProfileService;

@Inject
private DeviceGroupList deviceGroupList;

@Inject
private HttpConnectionFactory httpConnectionFactory;

private static final String COM_APPLE_MGMT = "com.apple.mgmt.";

private static final String PREFIX_SMCNAC = "SMCNAC";

private static final String PREFIX_EASPX = "EASPX";

private boolean platformAndroid;

private boolean platformIos;

private boolean platformAndroidAvailable;

private boolean platformIosAvailable;

private String standardLicenseKey;

private Date standardLicenseValidUntil;

private String standardNumberOfLicenses;

private String standardActiveLicenseKey;

private boolean standardLicenseActive;

private String standardLicenseTrialEmail;

/**
 * Starts at 0 so a used-license count is shown even when refreshLicense finds no license
 * parameters.
 */
private Integer standardUsedLicenses = 0;

private String licensedUrl;

private String advancedLicenseKey;

private Date advancedLicenseValidUntil;

private String advancedNumberOfLicenses;

private String advancedActiveLicenseKey;

private boolean advancedLicenseActive;

private Long customerUsedLicenses;

private Long customerNumberOfLicenses;

// apns

private boolean apnsTopicAndKeystoreValid;

private UploadedFile uploadedAPNSKeystoreFile;

private String apnsKeystoreTopic;

private Boolean apnsKeystoreDevelopment;

private Date apnsKeystoreValidTo;

private String apnsAppleId;

private String apnsAppleIdUpload;

private boolean showAPNSConfirmationDialog;

private boolean showAPNSUpdateRelatedCustomersDialog;

private boolean apnsKeystoreValidToExpired;

private boolean showAPNSCertPasswordDialog;

private byte[] uploadedKeyStoreBytes;

private String uploadedKeyStorePassword;

private String keystorePassword;

// Airplay Destination

private String submittedAirPlayDeviceName;

private String savedAirPlayMac;

private IOSAirPlayDestinationConfiguration tmpAirPlayDestinationConfig;

private IOSAirPlayDestination tmpAirPlayDestination;

private boolean newAirPlayDestination;

private String tmpAirPlayDestinationDeviceName;

private String tmpAirPlayDestinationMacAddress;

private String tmpAirPlayDestinationPwd;

private boolean showAirplayDeleteConfirmationDialog;

private boolean showAirplayEditDialog;

// VPP

private String vppsToken;

private String vppsTokenAppleId;

private String vppsTokenCountry;

private String vppsTokenOrganization;

private Date vppsTokenUploadDate;

private Date vppsTokenExpiryDate;

private boolean showVPPConfirmationDialog;

// EAS

private String internalEasUrl;

private boolean internalEasSsl;

private boolean internalEasUrlValid;

// SSL certificates

private List<CertInfo> reapCertificates;

private Map<String, CertInfo> sslCertificates;

private List<CertInfo> nacCertificates;

// CISCO ISE

private String ciscoUsername;

private String ciscoPasswordNew;

private String ciscoPasswordConfirm;

private String ciscoRedirectUrl;

private boolean ciscoPasswordDontMatch;

private boolean ciscoPasswordEqualLoginName;

private boolean ciscoPasswordNotSet;

private boolean isCiscoPasswordPresent;

private boolean ciscoRedirectUrlNotSet;

/**
 * Starts valid. It is expected to become false only after a check sets one of the cisco error
 * flags.
 */
private boolean ciscoValid = true;

private String ciscoOldPwd;

// CHECKPOINT

private String checkpointUsername;

private String checkpointPasswordNew;

private String checkpointPasswordConfirm;

private boolean checkpointPasswordDontMatch;

private boolean checkpointPasswordEqualLoginName;

private boolean checkpointPasswordNotSet;

private boolean isCheckpointPasswordPresent;

/**
 * Starts valid, like ciscoValid, until a checkpoint check says otherwise.
 */
private boolean checkpointValid = true;

private String checkpointOldPwd;

// other NAC system

private List<SelectItem> selectableNacTypes;

private String selectedNacType;

// SCEP
private String scepServerUrl;

private String scepServerChallengeUrl;

private String scepChallengeUser;

private String scepChallengePwd;

private String scepChallengeLength;

private String scepChallengeCharacters;

private boolean scepUseProxy;

private boolean scepShowUseProxy;

private List<SelectItem> scepChallengeCharactersItems;

// Knox

private String knoxLicenseKey;

private String knoxNumberOfLicenses;

private Date knoxLicenseValidUntil;

private Number knoxUsedLicenses;

private String knoxLicenseError;

// Proxy
private String httpProxyHost;

private Integer httpProxyPort;

private boolean httpProxyActive;

private MdmUser user;

private Customer customer;

private boolean showCisco = false;

private boolean smcaas = false;

// ACCESS WHITELIST

private String accessWhiteListAdminIp;

private List<String> accessWhiteListAdminIps;

private String accessWhiteListSspIp;

private List<String> accessWhiteListSspIps;

private Long accessAdminUiSessionTimeout;

private Long accessSspSessionTimeout;

private List<SelectItem> accessSelectableSessionTimeouts;

// AUDIT LOG

private boolean auditLogActive;

// SGN

private UploadedFile uploadedSgnFile;

private String sgnServiceUlr;

// SYSTEM MESSAGES

public static final Integer MAX_MSG_TEXT_LENGTH = 500;

private List<SelectItem> systemMessageSeverities;

private SystemMessage systemMessageOriginal;

private SystemMessage systemMessage;

private List<SystemMessage> systemMessages;

private List<Long> systemMessagesToRemove;

private boolean newSystemMessage;

private boolean showSystemMessagesEditDialog;

private boolean showSystemMessagesDeleteDialog;

private Date minSelectionDate;

private List<Customer> customersWithSameAMPSCertificate;

private Map<Long, DeviceGroup> deviceGroupById;

// Apple Dep

private AccountDetails appleDepAccountDetails;

private Date appleDepServerExpiryDate;

private ServerToken appleDepServerToken;

private ServerToken tempAppleDepServerToken;

// file upload settings

private Long fileUploadMaxDocumentsSize;

private Long fileUploadMaxApkSize;

private Long fileUploadMaxIpaSize;

// Apple DEP Profiles

private List<AppleDepProfile> appleDepProfiles;

private DepProfile tmpDepProfileJson;

private AppleDepProfile tmpDepProfile;

private boolean showDepProfileDialog;

private List<SelectItem> selectableDeviceGroups;

private String selectedDefaultProfileId;

private Long selectedDeviceGroupId;

private List<SelectItem> selectableDepProfiles;

private int appleDepDialogTabviewIndex;

private List<AppleDepProfile> deletedDepProfiles;

private boolean showDepProfileDeleteDialog;

private List<X509Certificate> depSupervisingHostCertificates;

private boolean allowDepUserAuthentication;

private boolean setupItemAndroid;

private boolean setupItemAppleId;

private boolean setupItemBiometric;

private boolean setupItemDiagnostics;

private boolean setupItemLocation;

private boolean setupItemPasscode;

private boolean setupItemPayment;

private boolean setupItemRestore;

private boolean setupItemSiri;

private boolean setupItemTos;

private boolean setupItemZoom;

private boolean showDepProfileApnsHint;

// Vpp Assign

private List<SelectItem> selectableVppLicenseAssigments;

private String selectedVppLicenseAssigment;

@PostConstruct
public void init() {
	logger.debug("init()");

	try {
		customer = customerService.get(sessionInformation.getCustomerId());
		// Exposes the current customer id and edit mode "1" as request parameters through
		// SessionParams. These are set only when the customer lookup succeeded.
		params.addRequestParameter("smc_param_objectId", sessionInformation
				.getCustomerId().toString());
		params.addRequestParameter("smc_param_editMode", "1");

	} catch (final ObjectNotFoundException ex) {
		logger.error("could not find customer with id "
				+ sessionInformation.getCustomerId(), ex);
		Utilities.addGlobalMessageToContext("could_not_find",
				"could_not_find", FacesMessage.SEVERITY_ERROR);

		// For an MTA account, the session is kept and switched back to the MTA customer. Any other
		// account loses its session after being sent to the index page.
		if (sessionInformation.isMtaAccount()) {
			sessionInformation.setCustomerId(Customer.MTA_CUSTOMER_ID);
			Utilities.navigateToPage("/content/index.xhtml");
		} else {
			Utilities.navigateToPage("/content/index.xhtml");
			FacesContext.getCurrentInstance().getExternalContext()
					.invalidateSession();
		}

	} catch (final PersistenceOperationException ex2) {
		logger.error(
				"could not find customer with id "
						+ sessionInformation.getCustomerId()
						+ " -  database error",
				ex2);
		// This branch only queues an error message. The view is not left and init continues.
		Utilities.addGlobalMessageToContext("error_occurred",
				"error_occurred", FacesMessage.SEVERITY_ERROR);
	}

	// Runs whatever the outcome of the customer lookup above, so it receives the customer field as
	// it stands at this point.
	smtpSettingsBean.setCustomer(customer);

	try {
		// Load the regular user for non-MTA accounts and for MTA admins working inside the MTA
		// account. Otherwise the MTA user is loaded for the current user id. The expression
		// reduces to "not MTA, or MTA working in MTA account".
		if (!(sessionInformation.isMtaAccount()) || sessionInformation.isMtaAccount() && sessionInformation.isMtaWorkingInMtaAccount()) {
			user = mdmUserService.get(sessionInformation.getUserId());
		} else {
			user = mdmUserService.getMtaUser(sessionInformation.getUserId());
		}
		platformAndroid = BooleanParser.isValueTrue(user
				.getPropertyValue("gui_platform_enabled_android"));
		platformIos = BooleanParser.isValueTrue(user
				.getPropertyValue("gui_platform_enabled_ios"));

	} catch (final ObjectNotFoundException e) {
		logger.error(
				"could not find user with the id "
						+ sessionInformation.getUserId(), e);
		Utilities.addGlobalMessageToContext("could_not_find",
				"could_not_find", FacesMessage.SEVERITY_ERROR);
		Utilities.navigateToPage("/content/index.xhtml");
		FacesContext.getCurrentInstance().getExternalContext()
				.invalidateSession();
		// Returning here skips all refresh calls, so every settings field keeps its default value.
		return;

	} catch (final PersistenceOperationException | NonUniqueException e) {
		logger.error(
				"could not find user with the id "
						+ sessionInformation.getUserId() +
						" - database error", e);
		Utilities.addGlobalMessageToContext("error_occurred",
				"error_occurred", FacesMessage.SEVERITY_ERROR);
		return;
	}
	catch (ConcurrentModificationException e) {
		logger.error(
				"could not find user with the id "
						+ sessionInformation.getUserId() +
						" - concurrency issue", e);
		Utilities.addGlobalMessageToContext("error_occurred",
				"error_occurred", FacesMessage.SEVERITY_ERROR);
		return;
	}

	// Platform availability comes from customer properties. The enabled flags above come from the
	// user's GUI properties instead.
	this.platformAndroidAvailable = BooleanParser.isValueTrue(customer
			.getPropertyValue("PLATFORM_ANDROID_ENABLED"));
	this.platformIosAvailable = BooleanParser.isValueTrue(customer
			.getPropertyValue("PLATFORM_IOS_ENABLED"));

	this.smcaas = mdmSystemConfiguration.getCoreSMCaaS();

	// The internal EAS URL starts out marked valid until a check changes it.
	this.internalEasUrlValid = true;

	/*
	 * NAC
	 */
	this.selectableNacTypes = new ArrayList<>(5);
	// The first argument of each item is the stored NAC type key; the label is localized. The list
	// order is the order shown in the selection.
	this.selectableNacTypes.add(new SelectItem("none", Utilities.getLocalizedMessage("user_settings_nac_type_none")));
	this.selectableNacTypes.add(new SelectItem("dalvavio_utm", Utilities.getLocalizedMessage("user_settings_nac_type_sohpos_utm")));
	this.selectableNacTypes.add(new SelectItem("cisco_ise", Utilities.getLocalizedMessage("user_settings_nac_type_cisco_ise")));
	this.selectableNacTypes.add(new SelectItem("checkpoint", Utilities.getLocalizedMessage("user_settings_nac_type_checkpoint")));
	this.selectableNacTypes.add(new SelectItem("webservice", Utilities.getLocalizedMessage("user_settings_nac_type_werbservice")));
	this.selectableNacTypes.add(new SelectItem("custom", Utilities.getLocalizedMessage("user_settings_nac_type_custom")));

	/*
	 * SCEP
	 */
	scepChallengeCharactersItems = new ArrayList<>(4);
	// Each value is a regular-expression character class for the allowed challenge characters. For
	// example, "[0-9A-F]" permits only digits and upper-case hex letters.
	scepChallengeCharactersItems.add(new SelectItem("[0-9A-Z]", Utilities.getLocalizedMessage("user_settings_scep_challengeCharacters_all_upper_case")));
	scepChallengeCharactersItems.add(new SelectItem("[0-9A-Za-z]", Utilities.getLocalizedMessage("user_settings_scep_challengeCharacters_all")));
	scepChallengeCharactersItems.add(new SelectItem("[0-9A-F]", Utilities.getLocalizedMessage("user_settings_scep_challengeCharacters_hex_upper_case")));
	scepChallengeCharactersItems.add(new SelectItem("[0-9A-Fa-f]", Utilities.getLocalizedMessage("user_settings_scep_challengeCharacters_hex")));

	deviceGroupById = new HashMap<>();
	// The map is keyed by device group id. If the list contains the same id twice, the later group
	// replaces the earlier one.
	deviceGroupList.list(sessionInformation.getCustomerId()).forEach( deviceGroup -> {
		final DeviceGroup group = this.deviceGroupById.put(deviceGroup.getDeviceGroupId(), deviceGroup);
	});
	selectableDeviceGroups = new ArrayList<>();
	// Items follow HashMap iteration order, not the order returned by deviceGroupList.
	deviceGroupById.forEach((k,v) -> { selectableDeviceGroups.add(new SelectItem(k, v.getName())); });

	// Each refresh loads one settings category into this bean's fields. All of them run only after
	// customer and user have been loaded above.
	refreshAccessWhitelist();
	refreshApns();
	refreshAuditLog();
	refreshKnox();
	refreshLicense();
	refreshNac();
	refreshProxy();
	refreshReap();
	refreshScep();
	refreshSgn();
	refreshAppleDep();
	this.refreshAppleDepProfiles();
	// SMTP settings live in a separate bean. It received this customer before being refreshed
	// here.
	smtpSettingsBean.refreshSmtp();
	refreshSystemMessages();
	refreshVPP();
	refreshSSLCertificates();
	refreshFileUploadSizeLimit();
}

/**
 * Releases the injected services and the DEP web-service interface when the view scope ends.
 */
@PreDestroy
private void destroy() {
	mdmUserService.destroy();
	customerService.destroy();
	deviceService.destroy();
	appleVppService.destroy();
	systemMessageService.destroy();
	appleDepWebserviceInterface.preDestroy();
	licenseActivator.destroy();
}

/*
 * CATEGORIES | LICENSE
 */
public void refreshLicense() {
	logger.debug("refreshLicense()");

	// Both transition-state values must be present and non-empty. If either is missing,
	// standardNumberOfLicenses stays null and the fields set in this block keep their previous
	// values.
	String tmpParam2 = mdmSystemConfiguration.getTransitionState(new String(
			new byte[] { 108, 105, 99, 95, 50 }));
	String tmpParam4 = mdmSystemConfiguration.getTransitionState(new String(
			new byte[] { 108, 105, 99, 95, 52 }));

	if (tmpParam2 != null && tmpParam4 != null && !tmpParam2.isEmpty()
			&& !tmpParam4.isEmpty()) {
		standardNumberOfLicenses = MdmUtils.getAboutNumber(tmpParam2,
				tmpParam4);
		standardLicenseValidUntil = MdmUtils.getAboutValidDate(tmpParam2,
				tmpParam4);

		standardUsedLicenses = licenseList.countUsedLicenses();
		// The advanced license shows the same count and expiry as the standard one. Only its
		// active key and flag come from elsewhere.
		advancedNumberOfLicenses = standardNumberOfLicenses;
		advancedLicenseValidUntil = standardLicenseValidUntil;
		licensedUrl = mdmSystemConfiguration.getCoreServerFqdn();
	}

	// Outside the MTA's own account, the customer's limits override the system-wide values. A
	// non-null customer validUntil replaces the date derived above.
	if (!sessionInformation.isMtaWorkingInMtaAccount()) { // MTA
		if (customer.getSmcLicenses() != null) {
			customerNumberOfLicenses = customer.getSmcLicenses();
		} else {
			// Null means the customer has no SMC license count of its own.
			customerNumberOfLicenses = null;
		}
		if (customer.getValidUntil() != null) {
			standardLicenseValidUntil = customer.getValidUntil();
		}
		// The int count for this customer is widened to long to match the field type.
		customerUsedLicenses = (long) licenseList.countUsedLicenses(sessionInformation.getCustomerId());
	}

	standardActiveLicenseKey = mdmSystemConfiguration.getCoreLicenseToken();
	// An empty string is stored when the customer has no advanced active key property.
	advancedActiveLicenseKey = CustomerUtils.getPropertyValueOrDefault(
			customer, "serverLicense.advanced.licenseActiveKey", "");

	advancedLicenseActive = customer.getAdvancedLicense();
	// Integer.parseInt throws NumberFormatException if the derived count is not numeric. Example:
	// "0" gives false and "25" gives true. A missing count gives false without parsing.
	standardLicenseActive = standardNumberOfLicenses != null && Integer.parseInt(standardNumberOfLicenses) > 0;

}

/**
 * The audit-log flag is read from the system configuration, not from the customer.
 */
public void refreshAuditLog() {
	auditLogActive = mdmSystemConfiguration.isAuditLogEnabled();
}

/**
 * Returns whether the current user holds the UPDATE_LICENSE_SETTINGS right. methodCallByUi is
 * passed through unchanged to the rights check.
 */
public boolean checkUpdateLicenseTab(boolean methodCallByUi) {
	return SecurityUtilities.hasUserSufficientRights(
		       "UPDATE_LICENSE_SETTINGS", methodCallByUi);
}

}
