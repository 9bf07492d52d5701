/*
 * Backs the admin UI's system setup page, whose tabs cover licenses, APNS and AirPlay, VPP, SCEP,
 * EAS, NAC, SSL certificates, Knox, proxy, access whitelist, audit log, SGN, DEP and system
 * messages. init loads the session's customer and user, then runs one refresh method per tab to
 * copy stored values into the fields the page binds to. Upload and dialog handlers change only
 * those fields or the in-memory customer, then ask the user to save. Each save handler first
 * passes its checkXxxTab rights test, then writes customer properties through saveCustomer or
 * writes system configuration directly. Customer secrets are AES-encrypted with a per-customer key
 * that is generated where needed and cleared with Arrays.fill in finally blocks.
 */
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
import com.dalvavio.mobilecontrol.server.session.SessionParams;
import com.dalvavio.mobilecontrol.server.session.service.x509.CertImporter;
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
import com.dalvavio.mobilecontrol.server.exception.HttpLicenseActivatorException;
import com.dalvavio.mobilecontrol.server.tools.StringUtils;
import com.dalvavio.mobilecontrol.server.tools.aes.AES;
import com.dalvavio.mobilecontrol.server.tools.communication.InfoResponse;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.util.Arrays;
import org.apache.commons.codec.binary.Base64;
import static javax.faces.application.FacesMessage.SEVERITY_ERROR;
import static javax.faces.application.FacesMessage.SEVERITY_INFO;
import com.dalvavio.mobilecontrol.server.applevpp.json.entities.VppSToken;
import com.dalvavio.mobilecontrol.server.exception.ParseException;
import com.dalvavio.mobilecontrol.server.tools.aes.DecryptionException;
import com.dalvavio.mobilecontrol.server.tools.aes.EncryptionException;
import com.dalvavio.mobilecontrol.server.tools.x509.APNSKeystoreTools;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.util.Calendar;
import org.apache.poi.util.IOUtils;
import org.primefaces.event.FileUploadEvent;
import java.net.URL;
import java.security.SecureRandom;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManagerFactory;
import com.dalvavio.mobilecontrol.server.tools.UserPasswordUtils;
import com.dalvavio.mobilecontrol.server.tools.x509.CertTools;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;
import java.util.Collections;
import java.util.Locale;
import com.dalvavio.mobilecontrol.server.appledep.exception.AppleDepInvalidServerTokenException;
import com.dalvavio.mobilecontrol.server.appledep.exception.AppleDepPublicKeyCreationException;
import com.dalvavio.mobilecontrol.server.appledep.exception.AppleDepPublicKeyReadoutException;
import com.dalvavio.mobilecontrol.server.appledep.exception.AppleDepServerTokenDecryptionException;
import com.dalvavio.mobilecontrol.server.appledep.exception.AppleDepWebserviceException;
import com.dalvavio.mobilecontrol.server.sgnintegration.ConfigPackageTools;
import com.dalvavio.mobilecontrol.server.commons.tools.JSONTools;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.time.ZonedDateTime;
import javax.servlet.http.HttpServletResponse;
import com.dalvavio.mobilecontrol.server.appledep.json.response.DefineAndAssignProfileResponse;
import java.io.BufferedInputStream;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import com.dalvavio.mobilecontrol.server.adminui.comparators.SystemMessageComparator;
import com.dalvavio.mobilecontrol.server.exception.OperationFailedException;
import com.dalvavio.mobilecontrol.server.systemmessage.SystemMessageSeverity;
import java.util.Collection;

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

/**
 * Upper limit for sslCertificates, checked only inside onSaveSSLCertificateSettings. Uploads and
 * discovery can push the in-memory map above it, but a save with five or more entries is then
 * refused, and this number is placed in the error message.
 */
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

/**
 * Used for writes that have dedicated setters: proxy, EAS URL, IP whitelists, session timeouts,
 * server SSL certificates and the NAC flag. mdmSystemConfiguration serves the reads, the generic
 * setConfiguration calls and all AES key generation.
 */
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

/**
 * Stateful activator that is configured through setters before every sendLicense call. Both
 * license methods set all seven values (customer id, name, server URL, module, key, used count,
 * advanced flag), so nothing from one activation leaks into the next. It is released in destroy.
 */
@EJB
private HttpLicenseActivator licenseActivator;

@Inject
private TransitionStateTools transitionStateTools;

/**
 * Refreshed after a VPP save so the user list reflects the new token, and asked for the customer
 * FQDN when a DEP profile URL is built.
 */
@Inject
private UserBean userBean;

/**
 * Receives this bean's customer in init, and its refreshSmtp runs together with the other tab
 * refreshes.
 */
@Inject
private SmtpSettingsBean smtpSettingsBean;

@Inject
private AppleDepService appleDepService;

/**
 * DEP web service client. onUploadAppleDepServerToken calls authenticate with the new token before
 * getAccountDetails; defineProfile and removeProfile are called when profiles are saved. Its
 * preDestroy runs in destroy.
 */
@Inject
private AppleDepWebserviceInterfaceWithSessionInformation appleDepWebserviceInterface;

@Inject
protected FacesContextService facesContextService;

/**
 * Lists, counts, saves and deletes the stored DEP profiles, and rewrites the anchor certificates
 * of all server profiles after the SSL certificates change.
 */
@Inject
private AppleDepProfileService appleDepProfileService;

/**
 * Source of the customer's device groups, which init loads once into deviceGroupById and
 * selectableDeviceGroups.
 */
@Inject
private DeviceGroupList deviceGroupList;

/**
 * Opens the outgoing connections for the trial license request and the SCEP reachability test.
 */
@Inject
private HttpConnectionFactory httpConnectionFactory;

private static final String COM_APPLE_MGMT = "com.apple.mgmt.";

private static final String PREFIX_SMCNAC = "SMCNAC";

private static final String PREFIX_EASPX = "EASPX";

/**
 * User-level platform switch, read in init from the logged-in user's gui_platform_enabled_android
 * property. The tab checks combine it with the customer-level flag below.
 */
private boolean platformAndroid;

private boolean platformIos;

/**
 * Customer-level platform switches from PLATFORM_ANDROID_ENABLED and PLATFORM_IOS_ENABLED. An iOS
 * tab is editable only when both the customer flag and the user flag are true. VPP is the
 * exception: checkUpdateVppTab tests only platformIosAvailable.
 */
private boolean platformAndroidAvailable;

private boolean platformIosAvailable;

    // license form
private String standardLicenseKey;

/**
 * Filled from the system license data in refreshLicense, then overwritten by the customer's own
 * validUntil when the session is not working in the MTA account. isStandardLicenseExpired reads
 * it, and a null value counts as expired.
 */
private Date standardLicenseValidUntil;
/**
 * Kept as text because MdmUtils.getAboutNumber returns it that way. refreshLicense parses it with
 * Integer.parseInt, so "25" makes the standard license active, while "0" or null leave it
 * inactive.
 */
private String standardNumberOfLicenses;

/**
 * Key currently in force, read from the core license token. A successful activation sets it to the
 * entered key; a trial sets it to "TRIAL".
 */
private String standardActiveLicenseKey;

/**
 * True when the derived license count is above zero, or after a successful standard activation or
 * trial request.
 */
private boolean standardLicenseActive;

/**
 * Address sent as "mail" in the trial request JSON, after backslashes and double quotes are
 * escaped.
 */
private String standardLicenseTrialEmail;

/**
 * Starts at 0, so the int getter has a value to unbox when refreshLicense skips the branch that
 * counts used licenses.
 */
private Integer standardUsedLicenses = 0;

/**
 * Server FQDN shown as the licensed URL. It is assigned only when both system license values are
 * present.
 */
private String licensedUrl;

/**
 * Advanced key typed into the form. It must match the same six-group pattern as the standard key
 * and is cleared after a successful activation.
 */
private String advancedLicenseKey;

/**
 * Copied from the standard validity on refresh and on a trial. onAddAdvancedLicense stores the
 * server's validity only as a customer property and leaves this field unchanged.
 */
private Date advancedLicenseValidUntil;

/**
 * Mirrors the standard count on refresh. onAddAdvancedLicense replaces it with the count from the
 * license server, or "0" when the response has no count.
 */
private String advancedNumberOfLicenses;

/**
 * Read from the customer property serverLicense.advanced.licenseActiveKey, defaulting to "" when
 * the property is absent.
 */
private String advancedActiveLicenseKey;

/**
 * Taken from customer.getAdvancedLicense() on refresh, and set to true after a successful advanced
 * activation or a trial.
 */
private boolean advancedLicenseActive;

/**
 * Per-customer used count, filled only when the session is not working in the MTA account; it
 * stays null in that case.
 */
private Long customerUsedLicenses;

/**
 * Customer's licensed device count from getSmcLicenses, null when the customer has none or when
 * working in the MTA account.
 */
private Long customerNumberOfLicenses;

// apns

private boolean apnsTopicAndKeystoreValid;

    // uploaded keystore file
private UploadedFile uploadedAPNSKeystoreFile;

    // keystore topic
private String apnsKeystoreTopic;

    // keystore development
private Boolean apnsKeystoreDevelopment;

    // keystore valid to
private Date apnsKeystoreValidTo;

/**
 * Apple ID stored with the keystore as APPLE_PUSHSERVER_APPLEID. onConfirmApnsCertPassword
 * replaces it with apnsAppleIdUpload once the uploaded keystore passes the checks.
 */
private String apnsAppleId;

/**
 * Apple ID entered in the upload dialog. It is promoted to apnsAppleId only after the keystore
 * password and topic are accepted.
 */
private String apnsAppleIdUpload;

/**
 * Raised by saveAPNS when the uploaded topic differs from the stored one. onConfirmationSaveAPNS
 * then saves with overwriteTopic set to true and clears the flag.
 */
private boolean showAPNSConfirmationDialog;

/**
 * Raised when saveAPNS finds more than one customer holding the MTA customer's stored keystore.
 * The save then waits for onSaveApnsForSuperAdmin or onSaveApnsForRelatedCustomer.
 */
private boolean showAPNSUpdateRelatedCustomersDialog;

    // keystore expired
private boolean apnsKeystoreValidToExpired;

/**
 * Opened after a keystore upload so the user can give its password. Every outcome of
 * onConfirmApnsCertPassword closes it again.
 */
private boolean showAPNSCertPasswordDialog;

/**
 * Raw PKCS12 bytes of the last upload. saveAPNS stores them Base64-encoded only when they are
 * non-null. refreshApns, a successful save and onCancelApnsCertPassword clear them.
 */
private byte[] uploadedKeyStoreBytes;

    // password of the uploaded keystore
private String uploadedKeyStorePassword;

/**
 * Copy of uploadedKeyStorePassword taken by validateKeystoreInput. saveAPNS encrypts this copy
 * into the customer, and it stays set after the upload fields are cleared.
 */
private String keystorePassword;

// Airplay Destination

private String submittedAirPlayDeviceName;

/**
 * MAC address of the entry opened for editing. validateAirPlayDestination compares against it so
 * the entry's own unchanged MAC is not reported as a duplicate.
 */
private String savedAirPlayMac;

    /**
     * The fields from here to the edit-dialog flag hold the AirPlay entry being edited or deleted.
     * They live only as long as this view.
     */
	// Airplay settings
private IOSAirPlayDestinationConfiguration tmpAirPlayDestinationConfig;

/**
 * Entry object created by onNewAirPlayDestination; onApplyAirPlayDestination fills it from the
 * dialog fields and appends it to the configuration.
 */
private IOSAirPlayDestination tmpAirPlayDestination;

/**
 * Decides whether onApplyAirPlayDestination appends a new entry or updates one in place, and which
 * duplicate checks validateAirPlayDestination applies.
 */
private boolean newAirPlayDestination;

/**
 * Bound to the dialog's name input. It also carries the name that onDeleteAirPlayDestination
 * searches for after the delete confirmation.
 */
private String tmpAirPlayDestinationDeviceName;

private String tmpAirPlayDestinationMacAddress;

/**
 * Password typed in the dialog. onShowAirPlayDestination does not fill it from the entry, so an
 * edit writes whatever this field holds at apply time.
 */
private String tmpAirPlayDestinationPwd;

private boolean showAirplayDeleteConfirmationDialog;

private boolean showAirplayEditDialog;

// VPP

private String vppsToken;

/**
 * Apple ID shown for the stored token. refreshVPP sets it only when a stored Apple ID exists and
 * the token field is empty or masked.
 */
private String vppsTokenAppleId;

/**
 * Country code saved as apple.vpp.stoken.country when it is non-empty and not working in the MTA
 * account; onCompleteCountryCode suggests the values.
 */
private String vppsTokenCountry;

/**
 * Organization name parsed from the token, both on refresh and right after an upload.
 */
private String vppsTokenOrganization;

/**
 * Upload time read through CustomerUtils from the customer; onSaveVPPSettings writes a new one
 * whenever a new token is stored.
 */
private Date vppsTokenUploadDate;

/**
 * Expiry parsed from the token JSON, set on refresh and right after an upload.
 */
private Date vppsTokenExpiryDate;

/**
 * Raised when the new token's Apple IDs do not match the existing VPP users. Nothing is saved
 * until the user confirms, which leads to a save with forceSave true.
 */
private boolean showVPPConfirmationDialog;

// EAS

private String internalEasUrl;

    //EAS
private boolean internalEasSsl;

    /** is true if the internal eas url is 'formally' (and easy to check) correct */
private boolean internalEasUrlValid;

// SSL certificates

private List<CertInfo> reapCertificates;

    /** Key=fingerprint */
	// SSL certificates
private Map<String, CertInfo> sslCertificates;

/**
 * NAC certificates, stored as nac.cert.fingerprint.N and nac.cert.b64data.N with N counting up
 * from 0 without gaps. Reading stops at the first missing fingerprint.
 */
private List<CertInfo> nacCertificates;

// CISCO ISE

private String ciscoUsername;

/**
 * Plain new password, compared with the confirmation field by validateInputForCiscoISE. Only its
 * PBKDF2 hash is stored.
 */
private String ciscoPasswordNew;

private String ciscoPasswordConfirm;

/**
 * Redirect URL stored as nac.ciscoise.redirectUrl. It is written only when the password validation
 * passes, and it must not be empty.
 */
private String ciscoRedirectUrl;

/**
 * Set by validateInputForCiscoISE, which raises at most one of these four flags per call. Any
 * raised flag makes onSaveNACSettings skip the save when cisco_ise is selected.
 */
private boolean ciscoPasswordDontMatch;

private boolean ciscoPasswordEqualLoginName;

private boolean ciscoPasswordNotSet;

/**
 * True when a stored password hash exists, so the page can tell "keep" apart from "not set".
 */
private boolean isCiscoPasswordPresent;

private boolean ciscoRedirectUrlNotSet;

/**
 * Starts true so refreshNac loads nac.type on first load. After a failed validation it stays
 * false, and refreshNac keeps the user's current selectedNacType instead of reloading it.
 */
private boolean ciscoValid = true;
/**
 * Holds the stored PBKDF2 hash, never plaintext. It is replaced by the new hash after a successful
 * save.
 */
private String ciscoOldPwd;

// CHECKPOINT

private String checkpointUsername;

/**
 * Same role as the cisco fields, for the checkpoint NAC type, which has no redirect URL.
 */
private String checkpointPasswordNew;

private String checkpointPasswordConfirm;

/**
 * Set by validateInputForCheckPoint. Any raised flag stops onSaveNACSettings from saving while
 * checkpoint is selected.
 */
private boolean checkpointPasswordDontMatch;

private boolean checkpointPasswordEqualLoginName;

private boolean checkpointPasswordNotSet;

private boolean isCheckpointPasswordPresent;

/**
 * Starts true for the same reason as ciscoValid: refreshNac reloads nac.type only while both
 * validity flags are true.
 */
private boolean checkpointValid = true;
private String checkpointOldPwd;

// other NAC system

private List<SelectItem> selectableNacTypes;

/**
 * One of the six values built in init. onSaveNACSettings compares it against "custom", "cisco_ise"
 * and "checkpoint" to choose what else to store.
 */
private String selectedNacType;

// SCEP
private String scepServerUrl;

/**
 * Challenge URL. onSaveSCEPSettings checks its http or https prefix and its reachability before
 * anything is stored.
 */
private String scepServerChallengeUrl;

private String scepChallengeUser;

/**
 * Plain challenge password while editing. onSaveSCEPSettings swaps it for the encrypted form,
 * stores it and then sets it to null.
 */
private String scepChallengePwd;

/**
 * Kept as text with default "16" and stored as scep.challengeLength without numeric checks.
 */
private String scepChallengeLength;

/**
 * Regular expression character class such as "[0-9A-F]", picked from scepChallengeCharactersItems
 * and stored as scep.challengeCharacters.
 */
private String scepChallengeCharacters;

    //SCEP
	// SCEP
private boolean scepUseProxy;

/**
 * Mirrors the core HTTP proxy active flag, so the page offers the proxy choice only when a proxy
 * is configured.
 */
private boolean scepShowUseProxy;

private List<SelectItem> scepChallengeCharactersItems;

// Knox

private String knoxLicenseKey;

    //Knox
private String knoxNumberOfLicenses;
/**
 * Parsed from the epoch-millisecond property samsung.knox.licenseValidUntil. It stays unchanged
 * when the property is absent, and onSaveKnoxSettings calls getTime on it.
 */
private Date knoxLicenseValidUntil;
/**
 * Number of the customer's devices whose knox_container_state is CONTAINER_ACTIVE, compared with
 * the licensed count by isKnoxLicenseOverused.
 */
private Number knoxUsedLicenses;

/**
 * Comma-joined localized names of every Knox license error state found on at least one device, or
 * "" when there are none.
 */
private String knoxLicenseError;

// Proxy
private String httpProxyHost;
/**
 * Null means no port. It is stored as -1 in the configuration, and refreshProxy turns any negative
 * value back into null.
 */
private Integer httpProxyPort;

    //HTTP Proxy
private boolean httpProxyActive;

/**
 * User loaded in init. Only its platform properties are read, and it differs for an MTA account
 * working in another customer.
 */
private MdmUser user;

	// the current customer
    /* variables that are common for multiple tabs */
private Customer customer;

private boolean showCisco = false;

/**
 * Copied from the core SMCaaS setting. Together with the MTA working flag it decides whether the
 * EAS and NAC tabs are editable.
 */
private boolean smcaas = false;

// ACCESS WHITELIST

private String accessWhiteListAdminIp;

/**
 * Admin UI whitelist as a list, split from the stored comma-separated string. It is sorted on
 * every add and joined back with commas on save.
 */
private List<String> accessWhiteListAdminIps;

private String accessWhiteListSspIp;

/**
 * Self-service portal whitelist, handled exactly like the admin list.
 */
private List<String> accessWhiteListSspIps;

    //Access Admin UI session timeout
private Long accessAdminUiSessionTimeout;
/**
 * Session timeouts in seconds, matching the SelectItem values 300 to 3600 in
 * accessSelectableSessionTimeouts.
 */
private Long accessSspSessionTimeout;

private List<SelectItem> accessSelectableSessionTimeouts;

// AUDIT LOG

private boolean auditLogActive;

// SGN

private UploadedFile uploadedSgnFile;

/**
 * SGN service URL taken from the uploaded zip. It is null until an upload succeeds or refreshSgn
 * finds sgn.serverUrl, and onSaveSgnSettings refuses to save while it is null.
 */
private String sgnServiceUlr;

// SYSTEM MESSAGES

public static final Integer MAX_MSG_TEXT_LENGTH = 500;

    // System Messages
private List<SelectItem> systemMessageSeverities;
/**
 * Field-by-field snapshot of the message opened for editing. The list element itself is edited in
 * place, so onCancelEditSystemMessage copies this snapshot back; null means nothing to restore.
 */
private SystemMessage systemMessageOriginal;

/**
 * Message shown in the edit or delete dialog. After apply, cancel or delete it is replaced by a
 * fresh default message from createNewValidSystemMessage.
 */
private SystemMessage systemMessage;

private List<SystemMessage> systemMessages;

/**
 * Ids of persisted messages deleted in the view. They are sent to syncSystemMessages on save and
 * reset afterwards whether the save worked or not.
 */
private List<Long> systemMessagesToRemove;

/**
 * True while the dialog edits a new message, so onApplySystemMessage appends it to the list
 * instead of relying on an in-place edit.
 */
private boolean newSystemMessage;

private boolean showSystemMessagesEditDialog;

private boolean showSystemMessagesDeleteDialog;
/**
 * Earliest date the page offers for a message, fixed to the time refreshSystemMessages last ran.
 */
private Date minSelectionDate;

/**
 * Customers whose APPLE_PUSHSERVER_PKCS12_KEYSTORE equals the MTA customer's stored keystore.
 * saveAPNS fills it, and saveAPNSForRelatedCustomer writes to each entry.
 */
private List<Customer> customersWithSameAMPSCertificate;

/**
 * Device groups by id, built once in init. onApplyDepProfile uses it to turn selectedDeviceGroupId
 * into a group; an unknown id gives null.
 */
private Map<Long, DeviceGroup> deviceGroupById;

// Apple Dep

private AccountDetails appleDepAccountDetails;

/**
 * Access token expiry, parsed as an ISO zoned date-time from the server token. It is cleared when
 * reading the stored token fails.
 */
private Date appleDepServerExpiryDate;

/**
 * Decrypted server token. A non-null value enables the DEP profiles tab and lets
 * refreshAppleDepProfiles load the profile list.
 */
private ServerToken appleDepServerToken;

/**
 * Token from the last upload. onSaveAppleDEPSettings promotes it to appleDepServerToken after the
 * customer is saved.
 */
private ServerToken tempAppleDepServerToken;

// file upload settings

private Long fileUploadMaxDocumentsSize;

/**
 * Limits in whole MiB for display. The configuration holds bytes, so 50 here stands for 52428800.
 */
private Long fileUploadMaxApkSize;

private Long fileUploadMaxIpaSize;

// Apple DEP Profiles

private List<AppleDepProfile> appleDepProfiles;
/**
 * DEP profile JSON being edited. onApplyDepProfile completes it and stores it Base64-encoded in
 * tmpDepProfile.
 */
private DepProfile tmpDepProfileJson;

/**
 * Profile entity being edited or marked for deletion. For a new profile it carries a random UUID
 * and the newProfile flag.
 */
private AppleDepProfile tmpDepProfile;

private boolean showDepProfileDialog;

private List<SelectItem> selectableDeviceGroups;

/**
 * "0" means no default profile; any other value is a profile UUID. Saved as
 * apple.dep.defaultProfile, and the property is deleted when the value is "0".
 */
private String selectedDefaultProfileId;

private Long selectedDeviceGroupId;

/**
 * First entry is "0" labelled as none; after it comes one entry per profile, holding the UUID as
 * value and the profile name as label.
 */
private List<SelectItem> selectableDepProfiles;

/**
 * Active tab of the DEP profile dialog, reset to 0 whenever a profile is applied.
 */
private int appleDepDialogTabviewIndex;

/**
 * Profiles removed in the view but still stored. They are deleted at the web service and in the
 * database only by onSaveAppleDEPProfilesSettings, and a refresh empties the list without
 * deleting.
 */
private List<AppleDepProfile> deletedDepProfiles;

private boolean showDepProfileDeleteDialog;

/**
 * Supervising host certificates of the profile being edited, loaded from its JSON and written back
 * as Base64 DER by onApplyDepProfile.
 */
private List<X509Certificate> depSupervisingHostCertificates;

/**
 * Set to true by refreshAppleDepProfiles when general.usermanagement.mode is set and not "none".
 * When it is false, editing a profile switches its user authentication off.
 */
private boolean allowDepUserAuthentication;

/**
 * Each setupItem flag stands for one skip-setup item name, for example setupItemSiri for "Siri".
 * onShowEditDepProfile reads the names into these flags, and onApplyDepProfile writes them back.
 */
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

    // set when no apns keystore is configured or the apns keystore certificate is expired
private boolean showDepProfileApnsHint;

// Vpp Assign

private List<SelectItem> selectableVppLicenseAssigments;

/**
 * Selected VPP auto-assign mode: "disabled", "device" or "user". refreshVPP falls back to "device"
 * when the property is empty.
 */
private String selectedVppLicenseAssigment;

/**
 * Loads the session's customer and user, derives the platform flags, builds the fixed select lists
 * and the device group map, then runs every tab's refresh. refreshAppleDepProfiles runs after
 * refreshApns and refreshAppleDep because it reads apnsKeystoreValidToExpired and
 * appleDepServerToken, which those two set.
 */
@PostConstruct
public void init() {
	logger.debug("init()");

	try {
		customer = customerService.get(sessionInformation.getCustomerId());
		// Adds the customer id and an edit-mode flag of "1" to the session params once the
		// customer has been found.
		params.addRequestParameter("smc_param_objectId", sessionInformation
				.getCustomerId().toString());
		params.addRequestParameter("smc_param_editMode", "1");

	} catch (final ObjectNotFoundException ex) {
		logger.error("could not find customer with id "
				+ sessionInformation.getCustomerId(), ex);
		Utilities.addGlobalMessageToContext("could_not_find",
				"could_not_find", FacesMessage.SEVERITY_ERROR);

		// An MTA account is switched back to the MTA customer and keeps its session. Any other
		// account is sent to the index page and loses its session.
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
		// This branch queues an error message and ends init, since no customer could be loaded.
		Utilities.addGlobalMessageToContext("error_occurred",
				"error_occurred", FacesMessage.SEVERITY_ERROR);
		return;
	}

	// Runs unless the customer lookup above hit a database error, so it receives the customer field
	// as it stands at this point.
	smtpSettingsBean.setCustomer(customer);

	try {
		// Uses the normal user lookup unless an MTA account works inside another customer; only
		// that case loads the user through getMtaUser. Example: MTA account, not working in the
		// MTA account, gives getMtaUser.
		if (!(sessionInformation.isMtaAccount()) || sessionInformation.isMtaAccount() && sessionInformation.isMtaWorkingInMtaAccount()) {
			user = mdmUserService.get(sessionInformation.getUserId());
		} else {
			user = mdmUserService.getMtaUser(sessionInformation.getUserId());
		}
		// BooleanParser turns the user's property text into the two user-level platform flags.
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

	// Customer-level availability flags. The iOS tab checks need both this flag and the user flag
	// set above.
	this.platformAndroidAvailable = BooleanParser.isValueTrue(customer
			.getPropertyValue("PLATFORM_ANDROID_ENABLED"));
	this.platformIosAvailable = BooleanParser.isValueTrue(customer
			.getPropertyValue("PLATFORM_IOS_ENABLED"));

	this.smcaas = mdmSystemConfiguration.getCoreSMCaaS();

	// Starts valid so the EAS URL field shows no error before any check has run.
	this.internalEasUrlValid = true;

	/*
	 * NAC
	 */
	this.selectableNacTypes = new ArrayList<>(5);
	// The first argument of each SelectItem is the value stored as nac.type; the second is only
	// its localized label.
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
	// Values are regular expression character classes stored as scep.challengeCharacters.
	// "[0-9A-F]" allows upper-case hexadecimal only.
	scepChallengeCharactersItems.add(new SelectItem("[0-9A-Z]", Utilities.getLocalizedMessage("user_settings_scep_challengeCharacters_all_upper_case")));
	scepChallengeCharactersItems.add(new SelectItem("[0-9A-Za-z]", Utilities.getLocalizedMessage("user_settings_scep_challengeCharacters_all")));
	scepChallengeCharactersItems.add(new SelectItem("[0-9A-F]", Utilities.getLocalizedMessage("user_settings_scep_challengeCharacters_hex_upper_case")));
	scepChallengeCharactersItems.add(new SelectItem("[0-9A-Fa-f]", Utilities.getLocalizedMessage("user_settings_scep_challengeCharacters_hex")));

	// Keyed by group id, so a repeated id keeps the last group put.
	deviceGroupById = new HashMap<>();
	deviceGroupList.list(sessionInformation.getCustomerId()).forEach( deviceGroup -> {
		final DeviceGroup group = this.deviceGroupById.put(deviceGroup.getDeviceGroupId(), deviceGroup);
	});
	selectableDeviceGroups = new ArrayList<>();
	// Built from a HashMap, so the dropdown follows the map's iteration order, not the group
	// names.
	deviceGroupById.forEach((k,v) -> { selectableDeviceGroups.add(new SelectItem(k, v.getName())); });

	// Each refresh reads only the customer or the configuration, except that
	// refreshAppleDepProfiles needs the APNS and DEP fields filled by the two refreshes before it.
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
	smtpSettingsBean.refreshSmtp();
	refreshSystemMessages();
	refreshVPP();
	refreshSSLCertificates();
	refreshFileUploadSizeLimit();
}

/**
 * Runs when the view scope ends and passes the shutdown on to each service this bean used,
 * including the license activator and the DEP client.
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
	// Fills the license tab. System-wide values come from two transition-state entries; the
	// per-customer count and validity are added when not working in the MTA account; active flags
	// and keys come from configuration and customer.
	logger.debug("refreshLicense()");

	// The two keys are built from byte arrays at runtime. Both values must be non-empty before
	// MdmUtils can derive the count and validity from them.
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

		// The used count here is system-wide, with no customer id, while customerUsedLicenses
		// below counts only the current customer.
		standardUsedLicenses = licenseList.countUsedLicenses();
		// The advanced tab shows the same count and validity as the standard license until an
		// advanced activation replaces the count.
		advancedNumberOfLicenses = standardNumberOfLicenses;
		advancedLicenseValidUntil = standardLicenseValidUntil;
		licensedUrl = mdmSystemConfiguration.getCoreServerFqdn();
	}

	// Outside the MTA account the customer's own licence count is shown, and its validUntil, when
	// set, replaces the system validity loaded above.
	if (!sessionInformation.isMtaWorkingInMtaAccount()) { // MTA
		if (customer.getSmcLicenses() != null) {
			customerNumberOfLicenses = customer.getSmcLicenses();
		} else {
			customerNumberOfLicenses = null;
		}
		if (customer.getValidUntil() != null) {
			standardLicenseValidUntil = customer.getValidUntil();
		}
		customerUsedLicenses = (long) licenseList.countUsedLicenses(sessionInformation.getCustomerId());
	}

	standardActiveLicenseKey = mdmSystemConfiguration.getCoreLicenseToken();
	// Missing property gives "" rather than null, so the page can show an empty key.
	advancedActiveLicenseKey = CustomerUtils.getPropertyValueOrDefault(
			customer, "serverLicense.advanced.licenseActiveKey", "");

	advancedLicenseActive = customer.getAdvancedLicense();
	// "10" gives true, while "0" or a null count give false. Text that is not a number makes
	// Integer.parseInt throw NumberFormatException.
	standardLicenseActive = standardNumberOfLicenses != null && Integer.parseInt(standardNumberOfLicenses) > 0;

}

public void refreshAuditLog() {
	auditLogActive = mdmSystemConfiguration.isAuditLogEnabled();
}

/**
 * Only the UPDATE_LICENSE_SETTINGS right decides; platform and MTA state play no part for the
 * license tab.
 */
public boolean checkUpdateLicenseTab(boolean methodCallByUi) {
	return SecurityUtilities.hasUserSufficientRights(
		       "UPDATE_LICENSE_SETTINGS", methodCallByUi);
}


    /**
     * Activates an advanced license key for the current customer: it checks the key format,
     * reloads the customer and sends the key with module "smsec" and the system-wide used count.
     * On status 0 it stores count, validity and key as customer properties and saves. Any other
     * status maps the known reason texts to messages.
     */
    public void onAddAdvancedLicense() {
        logger.debug("onAddAdvancedLicense()");
        if (!checkUpdateLicenseTab(false)) {
            return;
        }

        if (advancedLicenseKey == null || advancedLicenseKey.isEmpty()) {
            Utilities.addGlobalMessageToContext("license_module_key_not_given", "license_module_key_not_given", FacesMessage.SEVERITY_ERROR);
            return;
        }

        // Six groups of five word characters joined by hyphens, 35 characters in all.
        // "AB12C-DE34F-GH56I-JK78L-MN90O-PQ12R" passes; five groups or a lower-case separator-free
        // key do not.
        if (!advancedLicenseKey.matches("(\\w{5})(-\\w{5}){5}")) {
            Utilities.addGlobalMessageToContext("license_module_key_format_mismatch", "license_module_key_format_mismatch", FacesMessage.SEVERITY_ERROR);
            return;
        }

        // Replaces the bean's customer with the stored copy, so unsaved edits from other tabs are
        // dropped before the license properties are added and saved.
        reloadCustomer();

        Long tmpUsedLicenses;

        try {
            // System-wide used count, the same figure refreshLicense shows as
            // standardUsedLicenses.
            tmpUsedLicenses = (long) licenseList.countUsedLicenses();

            licenseActivator.setCustomerId(customer.getCustomerId());
            licenseActivator.setCustomerName(customer.getName());
            // The server URL is derived from the system FQDN and the customer's own
            // core.ServerFqdn property through MdmUtils.getCustomerizedUrl.
            licenseActivator.setServerUrl(MdmUtils.getCustomerizedUrl(mdmSystemConfiguration.getCoreServerFqdn()
                    , customer.getPropertyValue("core.ServerFqdn"),
                    mdmSystemConfiguration.getCoreServerFqdn()));
            licenseActivator.setModule("smsec");
            licenseActivator.setLicenseKey(advancedLicenseKey);
            licenseActivator.setUsedLicenses(tmpUsedLicenses);
            licenseActivator.setAdvanced(true);

            // False means the request was not sent or not answered usably, which is reported as
            // license_module_key_not_send. A thrown HttpLicenseActivatorException is caught below
            // instead.
            if (licenseActivator.sendLicense()) {
                InfoResponse licenseInfo = licenseActivator.getResponseXml();
                if (licenseInfo.getStatus() == 0) {
                    logger.info("received advanced license info from license server");

                    // A response without a count is shown and stored as "0" rather than null.
                    advancedNumberOfLicenses = licenseInfo.getLicenses() == null ? "0"
                            : licenseInfo.getLicenses().toString();

                    advancedActiveLicenseKey = advancedLicenseKey;

                    if (licenseInfo.getLicenses() == null) {
                        customer.setProperty("serverLicense.advanced.numberOfLicenses", "0");
                    } else {
                        customer.setProperty("serverLicense.advanced.numberOfLicenses",
                                String.valueOf(licenseInfo.getLicenses()));
                    }
                    // Validity is stored as the response gives it. advancedLicenseValidUntil is
                    // left unchanged, so the page shows the new date only after a refresh.
                    customer.setProperty("serverLicense.advanced.licenseValidUntil",
                            licenseInfo.getValidUntil());

                    customer.setProperty("serverLicense.advanced.licenseActiveKey",
                            advancedActiveLicenseKey);

                    // Both the entity flag and the bean flag change, so the tab state matches
                    // before and after saveCustomer.
                    customer.setAdvancedLicense(true);
                    advancedLicenseActive = true;

                    advancedLicenseKey = "";

                    saveCustomer();
                    // Runs after the customer is saved, in each successful license path.
                    transitionStateTools.checkState(0);
                } else {
                    String errorReason = licenseInfo.getErrorReason();
                    logger.warn("could not verify advanced license: status " +
                            licenseInfo.getStatus() + " errorReason: " + errorReason);
                    // Each known reason text maps to one message key. A reason not listed here
                    // adds no UI message and only appears in the warn log.
                    if (errorReason.equals("READ DATA ERROR")) {
                        Utilities.addGlobalMessageToContext("license_module_error_read_data_error",
                                "license_module_error_read_data_error", FacesMessage.SEVERITY_ERROR);
                    } else if (errorReason.equals("INVALID TOKEN")) {
                        Utilities.addGlobalMessageToContext("license_module_error_invalid_token",
                                "license_module_error_invalid_token", FacesMessage.SEVERITY_ERROR);
                    } else if (errorReason.equals("TOKENENTRY NOT VALID")) {
                        Utilities.addGlobalMessageToContext("license_module_error_tokenentry_not_valid",
                                "license_module_error_tokenentry_not_valid", FacesMessage.SEVERITY_ERROR);
                    } else if (errorReason.equals("TOKENENTRY EXPIRED")) {
                        Utilities.addGlobalMessageToContext("license_module_error_tokenentry_expired",
                                "license_module_error_tokenentry_expired", FacesMessage.SEVERITY_ERROR);
                    } else if (errorReason.equals("MAXIMUM REGISTERS REACHED")) {
                        Utilities.addGlobalMessageToContext("license_module_error_maximum_registers_reached",
                                "license_module_error_maximum_registers_reached", FacesMessage.SEVERITY_ERROR);
                    } else if (errorReason.equals("INTERNAL ERROR")) {
                        Utilities.addGlobalMessageToContext("license_module_error_internal_error",
                                "license_module_error_internal_error", FacesMessage.SEVERITY_ERROR);
                    } else if (errorReason.equals("MODULE INVALID")) {
                        Utilities.addGlobalMessageToContext("license_module_error_module_invalid",
                                "license_module_error_module_invalid", FacesMessage.SEVERITY_ERROR);
                    }
                }
            } else {
                Utilities.addGlobalMessageToContext("license_module_key_not_send",
                        "license_module_key_not_send", FacesMessage.SEVERITY_ERROR);
            }
        } catch (HttpLicenseActivatorException e) {
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            logger.error("onAddAdvancedLicense() - Exception occurred: ", e);
        }
    }


    /**
     * Activates the system-wide standard license. The key goes out with customer id 0, the plain
     * system FQDN and module "smc". The Base64 license text in the response is split into
     * key-value lines and must hold exactly 11 entries, all of which are written to system
     * configuration.
     */
    public void onAddStandardLicense() {
        logger.debug("onAddStandardLicense()");
        if (!checkUpdateLicenseTab(false)) {
            return;
        }

        if (standardLicenseKey == null || standardLicenseKey.isEmpty()) {
            Utilities.addGlobalMessageToContext("license_module_key_not_given", "license_module_key_not_given", FacesMessage.SEVERITY_ERROR);
            return;
        }

        if (!standardLicenseKey.matches("(\\w{5})(-\\w{5}){5}")) {
            Utilities.addGlobalMessageToContext("license_module_key_format_mismatch", "license_module_key_format_mismatch", FacesMessage.SEVERITY_ERROR);
            return;
        }

        reloadCustomer();

        Long tmpUsedLicenses;

        try {
            tmpUsedLicenses = (long) licenseList.countUsedLicenses();

            // Customer id 0 marks the request as system-wide, unlike the advanced request, which
            // sends the real customer id.
            licenseActivator.setCustomerId(0L);
            licenseActivator.setCustomerName(customer.getName());
            licenseActivator.setServerUrl(mdmSystemConfiguration.getCoreServerFqdn());
            licenseActivator.setModule("smc");
            licenseActivator.setLicenseKey(standardLicenseKey);
            licenseActivator.setUsedLicenses(tmpUsedLicenses);
            licenseActivator.setAdvanced(false);

            if (licenseActivator.sendLicense()) {
                InfoResponse infoResponse = licenseActivator.getResponseXml();
                if (infoResponse.getStatus() == 0) {
                    logger.info("received standard license info from license server");

                    // decode license info and store it in the system configuration
                    String infoString = null;
                    try {
                        // The response carries the license as Base64 text; it is decoded as UTF-8
                        // before splitting into lines.
                        infoString = new String(Base64.decodeBase64(infoResponse.getLicensesql()), "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        logger.error("could not create licenseSql, UTF-8 encoding unavailable", e);
                        Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
                        return;
                    }

                    // An empty decoded text skips parsing and configuration writes, but the
                    // customer save and state check below still run.
                    if (!infoString.isEmpty()) {
                        try {
                            String[] lines = infoString.split("\n");
                            Map<String, String> map = licenseActivator.getKeyValueMap(lines);

                            // Exactly 11 entries are expected; any other size raises an exception
                            // that the catch below reports as a parse error, after nothing has
                            // been written.
                            if (map.size() == 11) {
                                String tmp_2 = null;
                                String tmp_4 = null;

                                // Every entry is written to system configuration, including the
                                // two whose values are also kept for deriving validity and count.
                                for (Map.Entry<String, String> entry : map.entrySet()) {
                                    if (entry.getKey().equals(new String(new byte[]{108, 105, 99, 95, 50}))) {
                                        tmp_2 = entry.getValue();
                                    }
                                    if (entry.getKey().equals(new String(new byte[]{108, 105, 99, 95, 52}))) {
                                        tmp_4 = entry.getValue();
                                    }

                                    mdmSystemConfiguration.setConfiguration(entry.getKey(), entry.getValue(),
                                            sessionInformation.getUserName());
                                }
                                standardLicenseValidUntil = MdmUtils.getAboutValidDate(tmp_2, tmp_4);
                                standardNumberOfLicenses = MdmUtils.getAboutNumber(tmp_2, tmp_4);
                                standardLicenseActive = true;
                                standardActiveLicenseKey = standardLicenseKey;
                                // Stores the entered key as the license token that refreshLicense
                                // later reads into standardActiveLicenseKey.
                                mdmSystemConfiguration.setConfiguration("config.core.LicenseToken",
                                        standardActiveLicenseKey, sessionInformation.getUserName());
                                standardLicenseKey = "";
                            } else {
                                throw new Exception("license size incorrect");
                            }
                        } catch (Exception e) {
                            logger.error("could not parse license", e);
                            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
                            return;
                        }
                    }

                    saveCustomer();
                    transitionStateTools.checkState(0);
                } else {
                    String errorReason = infoResponse.getErrorReason();
                    logger.warn("could not verify standard license: status " +
                            infoResponse.getStatus() + " errorReason: " + errorReason);
                    if (errorReason.equals("READ DATA ERROR")) {
                        Utilities.addGlobalMessageToContext("license_module_error_read_data_error",
                                "license_module_error_read_data_error", FacesMessage.SEVERITY_ERROR);
                    } else if (errorReason.equals("INVALID TOKEN")) {
                        Utilities.addGlobalMessageToContext("license_module_error_invalid_token",
                                "license_module_error_invalid_token", FacesMessage.SEVERITY_ERROR);
                    } else if (errorReason.equals("TOKENENTRY NOT VALID")) {
                        Utilities.addGlobalMessageToContext("license_module_error_tokenentry_not_valid",
                                "license_module_error_tokenentry_not_valid", FacesMessage.SEVERITY_ERROR);
                    } else if (errorReason.equals("TOKENENTRY EXPIRED")) {
                        Utilities.addGlobalMessageToContext("license_module_error_tokenentry_expired",
                                "license_module_error_tokenentry_expired", FacesMessage.SEVERITY_ERROR);
                    } else if (errorReason.equals("MAXIMUM REGISTERS REACHED")) {
                        Utilities.addGlobalMessageToContext("license_module_error_maximum_registers_reached",
                                "license_module_error_maximum_registers_reached", FacesMessage.SEVERITY_ERROR);
                    } else if (errorReason.equals("INTERNAL ERROR")) {
                        Utilities.addGlobalMessageToContext("license_module_error_internal_error",
                                "license_module_error_internal_error", FacesMessage.SEVERITY_ERROR);
                    } else if (errorReason.equals("MODULE INVALID")) {
                        Utilities.addGlobalMessageToContext("license_module_error_module_invalid",
                                "license_module_error_module_invalid", FacesMessage.SEVERITY_ERROR);
                    }
                }
            } else {
                Utilities.addGlobalMessageToContext("license_module_key_not_send",
                        "license_module_key_not_send", FacesMessage.SEVERITY_ERROR);
            }
        } catch (HttpLicenseActivatorException e) {
            logger.error("onAddStandardLicense() - Exception occurred: ", e);
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
        }
    }


    /**
     * Requests a trial license. It posts the server FQDN, the machine's MAC address and the trial
     * email as JSON to the configured evaluation server, then treats the answer like a standard
     * license. On success both standard and advanced licenses become active under key "TRIAL", and
     * the customer's advanced properties copy the standard count and validity.
     */
    public void onConfirmRequestTrialLicense() {
        logger.debug("onRequestTrialLicense()");
        if (!checkUpdateLicenseTab(false)) {
            return;
        }

        reloadCustomer();

        String targetURL = mdmSystemConfiguration.getCoreSmcModuleEvalServerUrl();

        // escape the user-entered mail address for the JSON string value
        String trialEmail = standardLicenseTrialEmail == null ? null
                : standardLicenseTrialEmail.replace("\\", "\\\\").replace("\"", "\\\"");

        // Only the email is escaped; FQDN and MAC are concatenated as they are. A null email is
        // written as the text null inside the quotes.
        String params = "{\"url\":\"" + mdmSystemConfiguration.getCoreServerFqdn() + "\", " +
                "\"mac\":\"" + MdmUtils.getMacAddress() + "\", \"mail\":\"" +
                trialEmail + "\"}";

        HttpURLConnection connection = null;
        BufferedReader reader = null;
        StringBuilder response = null;
        try {
            // The second argument is false here, while the SCEP check passes true; its meaning
            // rests with the factory.
            connection = httpConnectionFactory.openHttpConnection(targetURL, false);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Content-Length", String.valueOf(StringUtils.getBytesUtf8(params).length));
            connection.setUseCaches(false);
            connection.setDoInput(true);
            connection.setDoOutput(true);

            // Send request
            DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
            wr.writeBytes(params);
            wr.flush();
            wr.close();

            // read answer from server
            InputStream is = connection.getInputStream();
            reader = new BufferedReader(new InputStreamReader(is));
            response = new StringBuilder();
            String read;

            // Lines are joined back with '\n' so the split below recovers exactly the lines the
            // server sent.
            while ((read = reader.readLine()) != null) {
                response.append(read);
                response.append('\n');
            }

            // get register answer
            try {
                String responseString = response.toString();
                String[] lines = responseString.split("\n");
                Map<String, String> map = licenseActivator.getKeyValueMap(lines);

                // Same 11-entry rule as the standard license. The check happens before any
                // configuration is written, so a short answer changes nothing.
                if (map.size() == 11) {
                    String tmp_2 = null;
                    String tmp_4 = null;

                    for (Map.Entry<String, String> entry : map.entrySet()) {
                        if (entry.getKey().equals(new String(new byte[]{108, 105, 99, 95, 50}))) {
                            tmp_2 = entry.getValue();
                        }
                        if (entry.getKey().equals(new String(new byte[]{108, 105, 99, 95, 52}))) {
                            tmp_4 = entry.getValue();
                        }

                        mdmSystemConfiguration.setConfiguration(entry.getKey(), entry.getValue(),
                                sessionInformation.getUserName());
                    }
                    standardLicenseValidUntil = MdmUtils.getAboutValidDate(tmp_2, tmp_4);
                    standardNumberOfLicenses = MdmUtils.getAboutNumber(tmp_2, tmp_4);
                    // "TRIAL" marks both keys, so the page shows the trial state in place of an
                    // entered key.
                    advancedActiveLicenseKey = "TRIAL";

                    standardActiveLicenseKey = "TRIAL";

                    advancedLicenseActive = true;

                    standardLicenseActive = true;


                    customer.setProperty("serverLicense.advanced.numberOfLicenses",
                            standardNumberOfLicenses);
                    customer.setProperty("serverLicense.advanced.licenseActiveKey",
                            advancedActiveLicenseKey);
                    mdmSystemConfiguration.setConfiguration("config.core.LicenseToken",
                            standardActiveLicenseKey, sessionInformation.getUserName());

                    // Validity is stored as epoch milliseconds. A null date makes getTime throw,
                    // which the catch below reports as a parse error.
                    customer.setProperty("serverLicense.advanced.licenseValidUntil",
                            String.valueOf(standardLicenseValidUntil.getTime()));

                    customer.setAdvancedLicense(advancedLicenseActive);

                    advancedNumberOfLicenses = standardNumberOfLicenses;
                    advancedLicenseValidUntil = standardLicenseValidUntil;

                    saveCustomer();
                    transitionStateTools.checkState(0);
                } else {
                    throw new Exception("license size incorrect");
                }

            } catch (Exception e) {
                logger.error("could not parse license", e);
                Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
                return;
            }
        } catch (Exception e) {
            logger.error("could not connect to trial server", e);
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            return;
        } finally {
            if (connection != null) {
                try {
                    connection.disconnect();
                } catch (Exception e) {
                    logger.warn("could not close connection", e);
                }
            }
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception e) {
                    logger.warn("could not close reader", e);
                }
            }
        }
    }


    /**
     * Copies the current customer's APNS Apple ID, keystore and password to every customer in
     * customersWithSameAMPSCertificate and saves each one. The password is decrypted with this
     * customer's key and encrypted again with each target's key, because every customer's key is
     * generated from its own id.
     */
    private void saveAPNSForRelatedCustomer() {
        byte[] aesKey = mdmSystemConfiguration.generateCustomerSpecificKey(customer.getCustomerId());
        try {
            // copy the APNS data of the current customer to all customers which share the same APNS certificate
            String apnsAppleIdMta = customer.getPropertyValue("APPLE_PUSHSERVER_APPLEID");
            String apnsKeystoreMta = customer.getPropertyValue("APPLE_PUSHSERVER_PKCS12_KEYSTORE");
            String apnsPasswordMta = customer.getPropertyValue("APPLE_PUSHSERVER_PKCS12_KEYSTORE_PASSWORD");
            // Clear-text password kept in memory for re-encryption. With a wrong key or a corrupt
            // value the decryption throws and the generic catch below stops the whole copy.
            String apnsPasswordMTAClear = new String(AES.decodeAndDecrypt(apnsPasswordMta, aesKey,
                    mdmSystemConfiguration.getAesInitVector()));

            for (Customer customerWithSameAMPSCertificate : customersWithSameAMPSCertificate) {
                // Each target is loaded fresh from the service rather than taken from the list, so
                // the save works on its stored version.
                Customer tmpCustomerWithSameAMPSCertificate = customerService.get(customerWithSameAMPSCertificate.getCustomerId());
                aesKey = mdmSystemConfiguration.generateCustomerSpecificKey(customerWithSameAMPSCertificate.getCustomerId());
                tmpCustomerWithSameAMPSCertificate.setProperty("APPLE_PUSHSERVER_APPLEID", apnsAppleIdMta);
                tmpCustomerWithSameAMPSCertificate.setProperty("APPLE_PUSHSERVER_PKCS12_KEYSTORE", apnsKeystoreMta);

                String apnsPassword = AES.encryptAndEncode(StringUtils.getBytesUtf8(apnsPasswordMTAClear), aesKey, mdmSystemConfiguration.getAesInitVector());
                tmpCustomerWithSameAMPSCertificate.setProperty("APPLE_PUSHSERVER_PKCS12_KEYSTORE_PASSWORD", apnsPassword);
                // Removes the target's stored expiry date, which saveAPNS writes for the customer
                // that saved the keystore.
                tmpCustomerWithSameAMPSCertificate.deleteProperty("APNS expiry date");
                customerService.save(tmpCustomerWithSameAMPSCertificate);
            }
            Utilities.addGlobalMessageToContext("general_modifications_saved",
                    "general_modifications_saved", FacesMessage.SEVERITY_INFO);
        } catch (ConcurrentModificationException cme) {
            logger.warn("could not save customer \"" + customer + "\"", cme);

            try {
                customer = customerService.get(sessionInformation.getCustomerId());
            } catch (ObjectNotFoundException ex) {
                logger.error("could not find customer with id " +
                        sessionInformation.getCustomerId(), ex);
                Utilities.addGlobalMessageToContext("could_not_find", "could_not_find",
                        FacesMessage.SEVERITY_ERROR);
                if (sessionInformation.isMtaAccount()) {
                    sessionInformation.setCustomerId(Customer.MTA_CUSTOMER_ID);
                    Utilities.navigateToPage("/content/index.xhtml");
                } else {
                    Utilities.navigateToPage("/content/index.xhtml");
                    FacesContext.getCurrentInstance().getExternalContext().invalidateSession();
                }
            } catch (PersistenceOperationException e) {
                logger.error("could not find customer with id " +
                        sessionInformation.getCustomerId() + " - database error", e);
                Utilities.addGlobalMessageToContext("error_occurred", "error_occurred",
                        FacesMessage.SEVERITY_ERROR);
            }
            Utilities.addGlobalMessageToContext("could_not_save", "could_not_save",
                    FacesMessage.SEVERITY_ERROR);
        } catch (Exception e) {
            logger.error("could not save customer \"" + customer + "\"", e);
        } finally {
            Arrays.fill(aesKey, (byte) 0);
            aesKey = null;
        }
    }


    /**
     * Central save for the customer entity. On success it adds the saved message. On a concurrent
     * change it reloads the customer from the service, which drops all pending in-memory edits,
     * and reports could_not_save. Other failures only report an error.
     */
    private void saveCustomer() {
        try {
            this.customerService.save(customer);

            Utilities.addGlobalMessageToContext("general_modifications_saved", "general_modifications_saved", SEVERITY_INFO);
        } catch (ConcurrentModificationException cme) {
            logger.warn("could not save customer \"" + customer + "\"", cme);
            try {
                // Reloading gives the next save a current version to write. It also means the user
                // must enter the lost changes again.
                customer = this.customerService.get(this.sessionInformation.getCustomerId());
            } catch (ObjectNotFoundException ex) {
                logger.error("could not find customer with id " + this.sessionInformation.getCustomerId(), ex);
                Utilities.addGlobalMessageToContext("could_not_find", "could_not_find", FacesMessage.SEVERITY_ERROR);
                if (this.sessionInformation.isMtaAccount()) {
                    this.sessionInformation.setCustomerId(Customer.MTA_CUSTOMER_ID);
                    Utilities.navigateToPage("/content/index.xhtml");
                } else {
                    Utilities.navigateToPage("/content/index.xhtml");
                    FacesContext.getCurrentInstance().getExternalContext().invalidateSession();
                }
            } catch (PersistenceOperationException e) {
                logger.error("could not find customer with id " + this.sessionInformation.getCustomerId() + " - database error", e);
                Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", SEVERITY_ERROR);
            }
            Utilities.addGlobalMessageToContext("could_not_save", "could_not_save", SEVERITY_ERROR);
            return;
        } catch (Exception e) {
            logger.error("could not save customer \"" + customer + "\"", e);
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", SEVERITY_ERROR);
        }
    }


    /**
     * Compares dates only: both times are truncated to local midnight. Validity at 23:59 yesterday
     * truncates before today's midnight and counts as expired; validity at 00:01 today equals
     * today and does not.
     */
    private boolean isLicenseExpired(Long licenseValidityTime) {
        // compare license to CURRENT time
        Calendar tmpSystemTime = Calendar.getInstance();
        tmpSystemTime.setTimeInMillis(System.currentTimeMillis());
        // HOUR and HOUR_OF_DAY are both set to 0 so the time is midnight whatever the AM/PM state.
        tmpSystemTime.set(Calendar.HOUR, 0);
        tmpSystemTime.set(Calendar.HOUR_OF_DAY, 0);
        tmpSystemTime.set(Calendar.MINUTE, 0);
        tmpSystemTime.set(Calendar.SECOND, 0);
        tmpSystemTime.set(Calendar.MILLISECOND, 0);

        Calendar tmpLicenseTime = Calendar.getInstance();
        tmpLicenseTime.setTimeInMillis(licenseValidityTime);
        tmpLicenseTime.set(Calendar.HOUR, 0);
        tmpLicenseTime.set(Calendar.HOUR_OF_DAY, 0);
        tmpLicenseTime.set(Calendar.MINUTE, 0);
        tmpLicenseTime.set(Calendar.SECOND, 0);
        tmpLicenseTime.set(Calendar.MILLISECOND, 0);

        return tmpLicenseTime.before(tmpSystemTime);
    }


    // **************************************************************************

    /**
     * Reloads the VPP settings of the current customer.
     */
    public void refreshVPP() {
        logger.debug("refreshVPP()");
        // Values "disabled", "device" and "user" are stored as apple.vpp.autoassign.
        this.selectableVppLicenseAssigments = new ArrayList<SelectItem>(3);
        selectableVppLicenseAssigments.add(new SelectItem("disabled", Utilities.getLocalizedMessage("user_settings_vpp_autoassign_disabled")));
        selectableVppLicenseAssigments.add(new SelectItem("device", Utilities.getLocalizedMessage("user_settings_vpp_autoassign_devicebased")));
        selectableVppLicenseAssigments.add(new SelectItem("user", Utilities.getLocalizedMessage("user_settings_vpp_autoassign_userbased")));

        this.selectedVppLicenseAssigment = customer.getPropertyValue("apple.vpp.autoassign");
        if (org.apache.commons.lang.StringUtils.isEmpty(this.selectedVppLicenseAssigment)) {
            this.selectedVppLicenseAssigment = "device";
        }

        // Cleared first so a failed decryption leaves no earlier token text in the field.
        this.vppsToken = null;
        String tmpVPPSToken = customer.getPropertyValue("apple.vpp.stoken");
        String tmpVPPTokenAppleId = customer.getPropertyValue("apple.vpp.stoken.appleid");
        this.vppsTokenCountry = customer.getPropertyValue("apple.vpp.stoken.country");

        byte[] aesKey = mdmSystemConfiguration.generateCustomerSpecificKey(this.customer.getCustomerId());
        try {
            if (tmpVPPSToken != null && !tmpVPPSToken.isEmpty()) {
                // The stored token is decrypted with the customer's key and parsed as Base64 JSON,
                // but the page only gets a mask. onSaveVPPSettings treats any value containing
                // "***" as unchanged.
                tmpVPPSToken = new String(AES.decodeAndDecrypt(tmpVPPSToken, aesKey, mdmSystemConfiguration.getAesInitVector()), "UTF-8");

                this.vppsToken = "********************";

                VppSToken tmp = VppSToken.fromJsonStringB64(tmpVPPSToken);
                this.vppsTokenExpiryDate = tmp.getExpiryDate();
                this.vppsTokenOrganization = tmp.getOrganizationName();
            }
        } catch (DecryptionException e) {
            logger.error("could not decrypt stoken", e);
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", SEVERITY_ERROR);
            // An error returns before the Apple ID and upload date are set, so those keep their
            // previous values.
            return;
        } catch (Exception e) {
            logger.error("could not read stoken", e);
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", SEVERITY_ERROR);
            return;
        } finally {
            Arrays.fill(aesKey, (byte) 0);
            aesKey = null;
        }

        // Shows the stored Apple ID only while the token field is empty or masked. After the mask
        // above, a stored non-empty Apple ID is shown whenever decryption succeeded.
        if (tmpVPPTokenAppleId != null && !tmpVPPTokenAppleId.isEmpty() && (this.vppsToken == null || this.vppsToken.isEmpty() || this.vppsToken.contains("***"))) {
            this.vppsTokenAppleId = tmpVPPTokenAppleId;
        } else {
            this.vppsTokenAppleId = null;
        }

        this.vppsTokenUploadDate = CustomerUtils.getAppleVppSTokenUploadDate(this.customer);
    }



    /**
     * Saves the VPP tab. A new token is checked for validity and matching Apple IDs unless
     * forceSave is true, then encrypted and stored with its upload time. When the IDs differ,
     * nothing is saved and the confirmation dialog opens instead.
     */
    public void onSaveVPPSettings(Boolean forceSave) {
        logger.debug("onSaveVPPSettings()");

        if (!checkUpdateVppTab(false)) {
            return;
        }

        boolean saveSToken = true;
        this.showVPPConfirmationDialog = false;

        byte[] aesKey = null;
        try {
            // A token counts as new when it is non-empty and not the masked placeholder. In the
            // MTA account no token checks or writes happen.
            if (!sessionInformation.isMtaWorkingInMtaAccount() && this.vppsToken != null && !this.vppsToken.contains("***") && !this.vppsToken.isEmpty()) {

                // check if new sToken is invalid or expired
                if (!forceSave) {

                    // An invalid token stops the save; refreshVPP restores the masked stored token
                    // so the field no longer holds the rejected one.
                    if (!appleVppService.checkStokenValid(this.vppsToken)) {
                        Utilities.addGlobalMessageToContext("user_settings_vpp_sTokenInvalid", "user_settings_vpp_sTokenInvalid", FacesMessage.SEVERITY_ERROR);
                        this.refreshVPP();
                        return;
                    }

                    // check for differences in AppleIds
                    try {
                        // Differing Apple IDs block every save in this call. Apple ID and country
                        // set further down still reach the in-memory customer and are saved with a
                        // later save.
                        if (!appleVppService.checkTokenBelongsToExistingUsers(this.vppsToken)) {
                            logger.warn("sToken AppleIDs are different");

                            saveSToken = false;
                            this.showVPPConfirmationDialog = true;
                        }
                    } catch (Exception e) {
                        logger.info("onSaveVPPSettings() - could not get VPPUsers. sToken invalid/expired for customerId: " + this.customer);
                        Utilities.addGlobalMessageToContext("apple_vpp_error_connection_error", "apple_vpp_error_connection_error", SEVERITY_ERROR);
                        saveSToken = false;
                    }

                }
            }

            // Also skipped when the value equals the stored property, so submitting the same
            // encrypted text again does not renew the upload date.
            if (saveSToken && !this.sessionInformation.isMtaWorkingInMtaAccount() && this.vppsToken != null && !this.vppsToken.isEmpty() && !this.vppsToken.contains("***") && !this.vppsToken.equals(customer.getPropertyValue("apple.vpp.stoken"))) {
                // in here, we will first test and save the new sToken

                // now we know, the contents of this.vppsToken represent a valid sToken ...or we dont care
                aesKey = mdmSystemConfiguration.generateCustomerSpecificKey(this.customer.getCustomerId());
                // From here vppsToken holds ciphertext until the successful path below sets it to
                // null.
                this.vppsToken = AES.encryptAndEncode(StringUtils.getBytesUtf8(this.vppsToken), aesKey, mdmSystemConfiguration.getAesInitVector());
                customer.setProperty("apple.vpp.stoken", this.vppsToken);
                // Upload date stored as epoch milliseconds text, which refreshVPP later reads
                // through CustomerUtils.
                customer.setProperty("apple.vpp.stoken.uploaddate", Long.toString(System.currentTimeMillis()));
            }

            if (!this.sessionInformation.isMtaWorkingInMtaAccount() && this.vppsTokenAppleId != null && !this.vppsTokenAppleId.isEmpty()) {
                customer.setProperty("apple.vpp.stoken.appleid", this.vppsTokenAppleId);
            }

            if (!this.sessionInformation.isMtaWorkingInMtaAccount() && this.vppsTokenCountry != null && !this.vppsTokenCountry.isEmpty()) {
                customer.setProperty("apple.vpp.stoken.country", this.vppsTokenCountry);
            }

            // Only this path saves, so when saveSToken is false the autoassign choice and all
            // other edits stay unsaved.
            if (saveSToken) {
                customer.setProperty("apple.vpp.autoassign", this.selectedVppLicenseAssigment);

                saveCustomer();

                // success
                this.vppsToken = null;

                // force reload of user list as this might have changed.
                this.userBean.refresh();

                this.refreshVPP();
                Utilities.addGlobalMessageToContext("general_modifications_saved", "general_modifications_saved", SEVERITY_INFO);
            }

        } catch (EncryptionException e) {
            logger.error("could not encrypt scepChallengePwd", e);
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", SEVERITY_ERROR);
            return;
        } catch (Exception e) {
            logger.error("onSaveVPPSettings() - Exception occurred: ", e);
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", SEVERITY_ERROR);
            return;
        } finally {
            // The key stays null when no new token was encrypted, hence the null check before
            // zero-filling.
            if (aesKey != null) {
                Arrays.fill(aesKey, (byte) 0);
            }

            aesKey = null;
        }
    }



    /**
     * Closes the VPP confirmation dialog without saving anything.
     */
    public void onCloseVppSettingsConfirmDialog() {
        logger.debug("onCloseVppSettingsConfirmDialog()");
        this.showVPPConfirmationDialog = false;
    }



    // **************************************************************************


    /**
     * Reloads the APNS keystore data and the AirPlay destination configuration of the current customer.
     */
    public void refreshApns() {
        logger.debug("refreshApns()");

        // Keystore display fields are reset first, so a customer without a keystore shows empty
        // values.
        this.apnsKeystoreDevelopment = null;
        this.apnsKeystoreTopic = "";
        this.apnsKeystoreValidTo = null;
        this.uploadedKeyStoreBytes = null;

        byte[] aesKey = null;
        try {
            // Only a stored keystore is read. The tool decrypts it with the customer's key and
            // reads topic, development flag and validity. The expiry test is exact to the
            // millisecond here, unlike the day-level license test.
            if (customer.getPropertyValue("APPLE_PUSHSERVER_PKCS12_KEYSTORE") != null) {
                aesKey = mdmSystemConfiguration.generateCustomerSpecificKey(this.customer.getCustomerId());
                APNSKeystoreTools apnsTools = new APNSKeystoreTools(customer, aesKey, mdmSystemConfiguration.getAesInitVector());
                this.apnsKeystoreDevelopment = apnsTools.isDevelopmentCert();
                this.apnsKeystoreTopic = apnsTools.getPushTopic();
                this.apnsKeystoreValidTo = apnsTools.getValidTo();
                this.apnsKeystoreValidToExpired = this.apnsKeystoreValidTo.getTime() < System.currentTimeMillis();
                this.apnsAppleId = customer.getPropertyValue("APPLE_PUSHSERVER_APPLEID");
            }
        } catch (Exception e) {
            // Any failure leaves the four fields reset above. apnsKeystoreValidToExpired and
            // apnsAppleId keep their earlier values.
            logger.warn("could not reload APNS keystore data", e);
        } finally {
            if (aesKey != null) {
                Arrays.fill(aesKey, (byte) 0);
                aesKey = null;
            }
        }

        // The AirPlay configuration is loaded only once per view, so a later refresh keeps unsaved
        // edits. If parsing fails the configuration stays null, and the save methods then skip
        // writing it.
        if (this.tmpAirPlayDestinationConfig == null) {
            String tmpConfigString = customer.getPropertyValue("apple.airplay.destinations");
            if (tmpConfigString != null) {
                try {
                    this.tmpAirPlayDestinationConfig = IOSAirPlayDestinationConfiguration.readFromBytes(StringUtils.getBytesUtf8(tmpConfigString));
                }
                catch (ParseException e) {
                    logger.warn("could not read IOSAirPlayDestinationConfiguration", e);
                }
            }
            else {
                this.tmpAirPlayDestinationConfig = new IOSAirPlayDestinationConfiguration();
            }
        }
    }



    /**
     * Needs the UPDATE_APNS_SETTINGS right plus iOS available for the customer and enabled for the
     * user. The AirPlay dialog handlers also use this check.
     */
    public boolean checkUpdateApnsTab(boolean methodCallByUi) {
        return SecurityUtilities.hasUserSufficientRights("UPDATE_APNS_SETTINGS", methodCallByUi) && isPlatformIosAvailable() && isPlatformIos();
    }



    /**
     * Adds the condition that the session is not working in the MTA account. Only
     * onSaveAirplaySettings uses this check; the AirPlay dialog handlers use checkUpdateApnsTab.
     */
    public boolean checkUpdateAirplayTab(boolean methodCallByUi) {
        return SecurityUtilities.hasUserSufficientRights("UPDATE_AIRPLAY_SETTINGS", methodCallByUi) && isPlatformIosAvailable() && isPlatformIos() && !this.sessionInformation.isMtaWorkingInMtaAccount();
    }



    /**
     * Reads the uploaded keystore into uploadedKeyStoreBytes and opens the password dialog. The
     * keystore is not parsed until onConfirmApnsCertPassword has the password.
     */
    public void onUploadAPNSKeystore(FileUploadEvent event) {
        logger.debug("onUploadAPNSKeystore()");

        // check rights
        if (!checkUpdateApnsTab(false)) {
            return;
        }

        this.uploadedAPNSKeystoreFile = event.getFile();
        if (this.uploadedAPNSKeystoreFile == null) {
            logger.error("onUploadAPNSKeystore() - uploadedFile is null");
            return;
        }

        if (this.uploadedAPNSKeystoreFile.getSize() == 0) {
            Utilities.addGlobalMessageToContext("file_size_0", "file_size_0", SEVERITY_ERROR);
            return;
        }

        InputStream in = null;
        try {
            in = uploadedAPNSKeystoreFile.getInputstream();
            // Bytes are kept in the bean because the UploadedFile stream is read only once here.
            this.uploadedKeyStoreBytes = IOUtils.toByteArray(in);

            logger.debug("uploaded APNS keystore size is " + this.uploadedAPNSKeystoreFile.getSize());
        } catch (Exception e) {
            logger.error("onUploadAPNSKeystore() - Exception occurred: ", e);
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", SEVERITY_ERROR);
            this.showAPNSCertPasswordDialog = false;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                    logger.warn("could not close input stream ", e);
                }
            }
        }
        this.showAPNSCertPasswordDialog = true;
    }



    /**
     * Checks the uploaded keystore with the entered password. The keystore must open as PKCS12 and
     * its push topic must begin with "com.apple.mgmt.". Only then are the display fields and
     * apnsTopicAndKeystoreValid updated. Nothing is stored until saveAPNS runs.
     */
    public void onConfirmApnsCertPassword() {
        logger.debug("onConfirmApnsCertPassword()");

        // check rights
        if (!checkUpdateApnsTab(false)) {
            return;
        }

        if (this.uploadedKeyStorePassword == null || this.uploadedKeyStorePassword.isEmpty()) {
            Utilities.addGlobalMessageToContext("pkcs12_keystore_password_not_given", "pkcs12_keystore_password_not_given", SEVERITY_ERROR);
            return;
        } else {
            // validateKeystoreInput also copies the password into keystorePassword, which saveAPNS
            // later encrypts.
            if (this.validateKeystoreInput()) {
                try {
                    APNSKeystoreTools apnsTools = new APNSKeystoreTools(this.uploadedKeyStoreBytes, this.uploadedKeyStorePassword.toCharArray());

                    // A topic such as "com.apple.mgmt.example" passes; "com.example.push" is
                    // rejected and the dialog closes.
                    if (!apnsTools.getPushTopic().startsWith("com.apple.mgmt.")) {
                        this.apnsTopicAndKeystoreValid = false;
                        logger.info("Could not read uploaded keystore, reason: APNS keystore topic does not starts with com.apple.mgmt.");
                        Utilities.addGlobalMessageToContext("pkcs12_keystore_topic_invalid_start", "pkcs12_keystore_topic_invalid_start", SEVERITY_ERROR);
                        this.showAPNSCertPasswordDialog = false;
                        return;
                    }

                    this.apnsKeystoreDevelopment = apnsTools.isDevelopmentCert();
                    this.apnsKeystoreTopic = apnsTools.getPushTopic();
                    this.apnsKeystoreValidTo = apnsTools.getValidTo();
                    // Compared with the current time to the millisecond, so a certificate that
                    // ended a minute ago already counts as expired.
                    this.apnsKeystoreValidToExpired = this.apnsKeystoreValidTo.getTime() < System.currentTimeMillis();
                    this.apnsTopicAndKeystoreValid = true;

                    // The Apple ID from the upload dialog becomes the one saved with the keystore,
                    // and the upload field is emptied.
                    this.apnsAppleId = this.apnsAppleIdUpload;
                    this.apnsAppleIdUpload = "";
                    this.showAPNSCertPasswordDialog = false;
                    Utilities.addGlobalMessageToContext("new_value_set_please_save", "new_value_set_please_save", SEVERITY_INFO);

                } catch (Exception e) {
                    logger.error("onUploadAPNSKeystore() - Exception occurred: ", e);
                    this.showAPNSCertPasswordDialog = false;
                    Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", SEVERITY_ERROR);
                }
            }
            this.showAPNSCertPasswordDialog = false;
        }
    }



    /**
     * Drops every piece of the pending upload, so a later save finds no new keystore bytes.
     */
    public void onCancelApnsCertPassword() {
        logger.debug("onCancelApnsCertPassword()");
        this.uploadedAPNSKeystoreFile = null;
        this.uploadedKeyStoreBytes = null;
        this.uploadedKeyStorePassword = null;
        this.apnsAppleIdUpload = null;
        this.showAPNSCertPasswordDialog = false;
    }



    /**
     * Tries to open the uploaded bytes as a PKCS12 keystore with the password; a wrong password or
     * corrupt file returns false with an error message. With no uploaded bytes it returns true
     * without a check.
     */
    private boolean validateKeystoreInput() {
        if (this.uploadedKeyStorePassword != null) {
            this.keystorePassword = this.uploadedKeyStorePassword;
        }

        if (this.uploadedKeyStoreBytes != null) {
            KeyStore keyStore;
            InputStream keystoreIn = null;
            try {
                keyStore = KeyStore.getInstance("PKCS12");
                keystoreIn = new ByteArrayInputStream(this.uploadedKeyStoreBytes);
                keyStore.load(keystoreIn, keystorePassword.toCharArray());
            } catch (Exception e) {
                logger.info("could not read uploaded keystore, reason: " + e.getMessage());
                Utilities.addGlobalMessageToContext("pkcs12_keystore_not_readable", "pkcs12_keystore_not_readable", SEVERITY_ERROR);
                return false;
            } finally {
                if (keystoreIn != null) {
                    try {
                        keystoreIn.close();
                    } catch (IOException e) {
                        logger.warn("could not close uploaded keystore ByteArrayInputStream", e);
                    }
                }
            }
        }

        return true;
    }


    /**
     * Removes the entry whose name matches tmpAirPlayDestinationDeviceName from the in-memory
     * configuration; onSaveAirplaySettings or saveAPNS must store it. The loop keeps the last
     * match. validateAirPlayDestination rejects duplicate names on entry.
     */
    public void onDeleteAirPlayDestination()
    {
        logger.debug("onDeleteAirPlayDestination()");
        if( !checkUpdateApnsTab(false) )
        {
            return;
        }

        List<IOSAirPlayDestination> tmpAirPlayDestinations = this.tmpAirPlayDestinationConfig.getParams();
        IOSAirPlayDestination tmpParam = null;
        for( IOSAirPlayDestination param : tmpAirPlayDestinations )
        {
            if( param.getDeviceName().equals(this.tmpAirPlayDestinationDeviceName) )
            {
                tmpParam = param;
            }
        }
        // With no match tmpParam is null, and removing null leaves the list unchanged.
        this.tmpAirPlayDestinationConfig.getParams().remove(tmpParam);
        tmpParam = null;
        tmpAirPlayDestinations = null;
        this.tmpAirPlayDestinationDeviceName = null;
        this.showAirplayDeleteConfirmationDialog = false;
        Utilities.addGlobalMessageToContext(
                "new_value_set_please_save",
                "new_value_set_please_save_detail",
                FacesMessage.SEVERITY_INFO);
    }


    public void onCancelDeleteAirPlayDestination()
    {
        logger.debug("onCancelDeleteAirPlayDestination()");
        this.showAirplayDeleteConfirmationDialog = false;
    }


    /**
     * Opens the edit dialog for the entry at the given list position. Its name and MAC are copied
     * both into the editable fields and into the originals that validateAirPlayDestination
     * compares against.
     */
    public void onShowAirPlayDestination(Integer index)
    {
        logger.debug("onShowAirPlayDestination()");
        if( !checkUpdateApnsTab(false) )
        {
            return;
        }

        if( index != null )
        {
            try
            {
                IOSAirPlayDestination tpmParams = this.tmpAirPlayDestinationConfig.getParams().get(index);
                this.tmpAirPlayDestinationDeviceName = tpmParams.getDeviceName();
                this.tmpAirPlayDestinationMacAddress = tpmParams.getMacAddress();

                this.savedAirPlayMac = this.tmpAirPlayDestinationMacAddress;
                this.submittedAirPlayDeviceName = this.tmpAirPlayDestinationDeviceName;

                this.showAirplayEditDialog = true;
                this.newAirPlayDestination = false;
            }
            catch (NumberFormatException e)
            {
                logger.error("could not parse string to int", e);
            }
        }
    }


    /**
     * Only opens the delete confirmation. It stores the entry's name, which
     * onDeleteAirPlayDestination later searches for.
     */
    public void onConfirmDeleteAirPlayDestination(Integer index)
    {
        logger.debug("onConfirmDeleteAirPlayDestination()");
        if( !checkUpdateApnsTab(false) )
        {
            return;
        }

        if( index != null )
        {
            try
            {
                this.tmpAirPlayDestinationDeviceName = this.tmpAirPlayDestinationConfig.getParams().get(index).getDeviceName();
                this.showAirplayDeleteConfirmationDialog = true;
            }
            catch (NumberFormatException e)
            {
                logger.error("could not parse string to int", e);
            }
        }
    }


    /**
     * Starts a new entry with empty fields; onApplyAirPlayDestination appends it only after
     * validation passes.
     */
    public void onNewAirPlayDestination()
    {
        logger.debug("onNewAirPlayDestination()");
        if( !checkUpdateApnsTab(false) )
        {
            return;
        }

        this.tmpAirPlayDestination = new IOSAirPlayDestination();
        this.newAirPlayDestination = true;

        this.tmpAirPlayDestinationDeviceName = "";
        this.tmpAirPlayDestinationMacAddress = "";
        this.tmpAirPlayDestinationPwd = "";

        this.showAirplayEditDialog = true;
    }


    /**
     * Applies the dialog to the in-memory configuration: a new entry is appended; an edit updates
     * every entry whose name equals the original name in submittedAirPlayDeviceName. It runs only
     * while the dialog is open.
     */
    public void onApplyAirPlayDestination()
    {
        logger.debug("onApplyAirPlayDestination()");

        if( showAirplayEditDialog )
        {
            if( !checkUpdateApnsTab(false) )
            {
                return;
            }

            if( !validateAirPlayDestination() )
            {
                return;
            }

            if( newAirPlayDestination )
            {
                this.tmpAirPlayDestination.setDeviceName(tmpAirPlayDestinationDeviceName);
                this.tmpAirPlayDestination.setMacAddress(tmpAirPlayDestinationMacAddress);
                this.tmpAirPlayDestination.setPassword(tmpAirPlayDestinationPwd);
                List<IOSAirPlayDestination> tmpParams = tmpAirPlayDestinationConfig.getParams();
                tmpParams.add(this.tmpAirPlayDestination);
                tmpAirPlayDestinationConfig.setParams(tmpParams);
                tmpParams = null;
            }
            else
            {
                // Matching uses the original name, because the user may have changed the name
                // field itself.
                for( IOSAirPlayDestination param : this.tmpAirPlayDestinationConfig.getParams() )
                {
                    if( param.getDeviceName().equals(submittedAirPlayDeviceName) )
                    {
                        param.setDeviceName(tmpAirPlayDestinationDeviceName);
                        param.setMacAddress(tmpAirPlayDestinationMacAddress);
                        param.setPassword(tmpAirPlayDestinationPwd);
                    }
                }
            }
            // Clears the dialog fields and originals so the next dialog starts empty.
            this.tmpAirPlayDestinationDeviceName = null;
            this.tmpAirPlayDestinationMacAddress = null;
            this.tmpAirPlayDestinationPwd = null;
            this.submittedAirPlayDeviceName = null;
            this.savedAirPlayMac = null;
            Utilities.addGlobalMessageToContext(
                    "new_value_set_please_save",
                    "new_value_set_please_save",
                    FacesMessage.SEVERITY_INFO);
            this.showAirplayEditDialog = false;
        }
    }


    public void onCancelAirPlayDestination()
    {
        logger.debug("onCancelAirPlayDestination()");

        this.tmpAirPlayDestinationDeviceName = null;
        this.tmpAirPlayDestinationMacAddress = null;
        this.tmpAirPlayDestinationPwd = null;
        this.submittedAirPlayDeviceName = null;
        this.showAirplayEditDialog = false;
    }


    /**
     * Checks that name and MAC are unique within the configuration and that a non-empty MAC has
     * the form of six hex pairs joined by colons. "00:1a:2b:3c:4d:5e" is upper-cased and passes;
     * "00-1A-2B-3C-4D-5E" fails. An empty MAC is allowed.
     */
    private boolean validateAirPlayDestination()
    {
        logger.debug("validateAirPlayDestination()");

        String macPattern = "^([0-9a-fA-F]{2}[:]){5}([0-9a-fA-F]{2})$";
        boolean macEmpty = tmpAirPlayDestinationMacAddress == null || tmpAirPlayDestinationMacAddress.isEmpty();

        if( !macEmpty )
        {
            // Upper-casing before comparison makes "aa:bb:cc:dd:ee:ff" and "AA:BB:CC:DD:EE:FF"
            // count as the same MAC.
            tmpAirPlayDestinationMacAddress = tmpAirPlayDestinationMacAddress.toUpperCase();
        }

        for( IOSAirPlayDestination param : this.tmpAirPlayDestinationConfig.getParams() )
        {
            // For a new entry any equal name fails. For an edit, an equal name fails only if the
            // name was changed: renaming "TV" to "TV" passes, renaming "Beamer" to an existing
            // "TV" fails.
            if( param.getDeviceName().equals(tmpAirPlayDestinationDeviceName)
                    && ((!newAirPlayDestination && !this.submittedAirPlayDeviceName.equals(tmpAirPlayDestinationDeviceName)) || newAirPlayDestination) )
            {
                Utilities.addErrorToComponent(
                        "systemSetupTabViewForm:systemSetupTabView:paramkey",
                        "user_settings_airplay_deviceNameAlreadyExists",
                        "user_settings_airplay_deviceNameAlreadyExists",
                        null,
                        FacesMessage.SEVERITY_ERROR);
                return false;
            }
            else if( !macEmpty
                    && param.getMacAddress().equals(tmpAirPlayDestinationMacAddress)
                    && ((!newAirPlayDestination && !this.savedAirPlayMac.equals(tmpAirPlayDestinationMacAddress)) || newAirPlayDestination) )
            {
                Utilities.addErrorToComponent(
                        "systemSetupTabViewForm:systemSetupTabView:macAddress",
                        "user_settings_airplay_macAddressAlreadyExists",
                        "user_settings_airplay_macAddressAlreadyExists",
                        null,
                        FacesMessage.SEVERITY_ERROR);
                return false;
            }
        }
        if( !macEmpty && !tmpAirPlayDestinationMacAddress.matches(macPattern) )
        {
            Utilities.addErrorToComponent(
                    "systemSetupTabViewForm:systemSetupTabView:macAddress",
                    "user_settings_airplay_macAddressWrongFormat",
                    "user_settings_airplay_macAddressWrongFormat",
                    null,
                    FacesMessage.SEVERITY_ERROR);
            return false;
        }
        return true;
    }


    /**
     * Called, when user clicks on save button in APNS tab.
     */
    public void onSaveAPNSSettings()
    {
        logger.debug("onSaveAPNSSettings()");
        if( !checkUpdateApnsTab(false) )
        {
            return;
        }
        // false means a differing topic raises the confirmation dialog instead of being saved.
        saveAPNS(false);
    }


    /**
     * Called when user accepts warning in dialog to save differing topic
     */
    public void onConfirmationSaveAPNS()
    {
        logger.debug("onConfirmationSaveAPNS()");
        if( !checkUpdateApnsTab(false) )
        {
            return;
        }
        // true forces the save even when the topic differs from the stored keystore.
        saveAPNS(true);
    }


    /**
     * Called, if super admin wants to save same certificate to all related customers
     */
    public void onSaveApnsForSuperAdmin()
    {
        logger.debug("onSaveApnsForSuperAdmin()");
        if( !checkUpdateApnsTab(false) )
        {
            return;
        }
        // Saves only the current customer, whose keystore properties saveAPNS had already set in
        // memory before it opened the related-customers dialog.
        showAPNSUpdateRelatedCustomersDialog = false;
        saveCustomer();
    }


    /**
     * Called, if current customer wants to save same certificate to all related customers
     */
    public void onSaveApnsForRelatedCustomer()
    {
        logger.debug("onSaveApnsForRelatedCustomer()");
        if( !checkUpdateApnsTab(false) )
        {
            return;
        }
        // Writes the in-memory customer's APNS properties, already set by saveAPNS, to every
        // listed customer.
        showAPNSUpdateRelatedCustomersDialog = false;
        saveAPNSForRelatedCustomer();
    }


    /**
     * Stores a validated keystore upload. It compares the new topic with the stored keystore's
     * topic. If they match, or overwriteTopic is set, it writes Base64 keystore, encrypted
     * password and expiry; otherwise it raises the confirmation dialog and writes nothing. An MTA
     * customer whose old keystore is shared by other customers gets the related-customers dialog
     * instead of an immediate save.
     */
    private void saveAPNS(boolean overwriteTopic)
    {
        logger.debug("saveAPNS()");
        // saveAPNS turns true when something is written or the save is forced; noAPNS turns false
        // only when new keystore bytes were stored. Forced without bytes gives true/true, so
        // neither branch below runs and nothing is saved.
        boolean saveAPNS = false;
        boolean noAPNS = true;
        boolean saveCustomer = false;
        Long apnsExpireDate = null;
        String applePushserverPkcs12Keystore = null;
        try
        {
            if( this.apnsTopicAndKeystoreValid )
            {
                boolean sameTopic = true;
                boolean forceSave = overwriteTopic;
                String currentTopic = "";

                // Clears the upload Apple ID here; onConfirmApnsCertPassword has already copied it
                // to apnsAppleId.
                this.apnsAppleIdUpload = "";

                if( forceSave )
                {
                    saveAPNS = true;
                }

                // Old keystore value, read before it is replaced. It is used both for the topic
                // comparison and for finding customers that share it.
                applePushserverPkcs12Keystore = customer.getPropertyValue("APPLE_PUSHSERVER_PKCS12_KEYSTORE");

                if( applePushserverPkcs12Keystore != null )
                {
                    byte[] aesKey = mdmSystemConfiguration.generateCustomerSpecificKey( customer.getCustomerId() );
                    try
                    {
                        APNSKeystoreTools apnsTools = new APNSKeystoreTools(customer, aesKey, mdmSystemConfiguration.getAesInitVector());
                        currentTopic = apnsTools.getPushTopic();
                        apnsExpireDate = apnsTools.getValidTo().getTime();
                        // Example: stored topic "com.apple.mgmt.a" and upload "com.apple.mgmt.b"
                        // give sameTopic false, so the dialog opens unless the save is forced.
                        if( !this.apnsKeystoreTopic.equals(currentTopic) )
                        {
                            sameTopic = false;
                        }
                    }
                    finally
                    {
                        Arrays.fill(aesKey, (byte) 0);
                        aesKey = null;
                    }
                }

                if( sameTopic || forceSave )
                {
                    if( uploadedKeyStoreBytes != null )
                    {
                        saveAPNS = true;
                        noAPNS = false;
                        // Line breaks are removed so the property holds one unbroken Base64
                        // string.
                        String b64 = Base64.encodeBase64String(uploadedKeyStoreBytes);
                        b64 = b64.replaceAll("\n", "");
                        b64 = b64.replaceAll("\r", "");
                        customer.setProperty("APPLE_PUSHSERVER_PKCS12_KEYSTORE", b64);
                    }
                    if( this.keystorePassword != null && this.keystorePassword.length() > 0 )
                    {
                        // Setting a password alone marks the save but leaves noAPNS true, so a
                        // password change without new bytes is not stored by the branches below.
                        saveAPNS = true;

                        String propKey = "APPLE_PUSHSERVER_PKCS12_KEYSTORE_PASSWORD";
                        byte[] aesKey = mdmSystemConfiguration.generateCustomerSpecificKey( customer.getCustomerId() );
                        try
                        {
                            customer.setProperty(
                                    propKey,
                                    AES.encryptAndEncode(StringUtils.getBytesUtf8(this.keystorePassword), aesKey, mdmSystemConfiguration.getAesInitVector()));
                        }
                        finally
                        {
                            Arrays.fill( aesKey, (byte) 0);
                            aesKey = null;
                        }
                    }

                    // read the expiry date of the keystore now stored at the customer
                    if( customer.getPropertyValue("APPLE_PUSHSERVER_PKCS12_KEYSTORE") != null
                            && customer.getPropertyValue("APPLE_PUSHSERVER_PKCS12_KEYSTORE_PASSWORD") != null )
                    {
                        byte[] aesKey = mdmSystemConfiguration.generateCustomerSpecificKey( customer.getCustomerId() );
                        try
                        {
                            APNSKeystoreTools apnsTools = new APNSKeystoreTools(customer, aesKey, mdmSystemConfiguration.getAesInitVector());
                            apnsExpireDate = apnsTools.getValidTo().getTime();
                        }
                        finally
                        {
                            Arrays.fill( aesKey, (byte) 0);
                            aesKey = null;
                        }
                    }

                    if( forceSave )
                    {
                        logger.warn("Forced save of new APNS keystore with different topic");
                        this.showAPNSConfirmationDialog = false;
                    }
                }
                else
                {
                    logger.warn("APNS topics are different - new: " + this.apnsKeystoreTopic + " - current: " + currentTopic);
                    this.showAPNSConfirmationDialog = true;
                }
            }

            // New keystore stored: record its expiry, drop any "APNS revoked" mark, save the Apple
            // ID and the AirPlay list, and clear the upload fields.
            if( saveAPNS && !noAPNS )
            {
                if( apnsExpireDate != null )
                {
                    customer.setProperty("APNS expiry date", String.valueOf(apnsExpireDate));
                }
                customer.deleteProperty("APNS revoked");
                customer.setProperty("APPLE_PUSHSERVER_APPLEID", this.apnsAppleId);

                if( tmpAirPlayDestinationConfig != null )
                {
                    customer.setProperty("apple.airplay.destinations", tmpAirPlayDestinationConfig.toJsonString());
                }
                this.uploadedAPNSKeystoreFile = null;
                this.uploadedKeyStorePassword = null;
                this.uploadedKeyStoreBytes = null;
                saveCustomer = true;
            }

            // Nothing APNS-related was touched, for example when no keystore was uploaded; only
            // the AirPlay list is saved.
            if( !saveAPNS && noAPNS )
            {
                if( this.tmpAirPlayDestinationConfig != null )
                {
                    customer.setProperty("apple.airplay.destinations", this.tmpAirPlayDestinationConfig.toJsonString());
                }
                saveCustomer = true;
            }

            // when it is a MTA-Customer, all related customers (super admin) or the current customer should get this certificate
            if( customer.isMtaCustomer() && applePushserverPkcs12Keystore != null && !applePushserverPkcs12Keystore.isEmpty() && !overwriteTopic )
            {
                // Matches by the old keystore value. More than one match means other customers
                // share it, and the save waits for the user's choice in the dialog; a forced save
                // skips this step.
                customersWithSameAMPSCertificate = customerService.listCustomerByCustomerProperty("APPLE_PUSHSERVER_PKCS12_KEYSTORE", applePushserverPkcs12Keystore);

                if( customersWithSameAMPSCertificate != null && customersWithSameAMPSCertificate.size() > 1 )
                {
                    this.showAPNSUpdateRelatedCustomersDialog = true;
                    return;
                }
            }

            if( saveCustomer )
            {
                saveCustomer();
            }
        }
        catch (Exception e)
        {
            logger.error("onSaveAPNSSettings() - Exception occurred: ", e);
            Utilities.addGlobalMessageToContext(
                    "error_occurred",
                    "error_occurred",
                    FacesMessage.SEVERITY_ERROR);
        }
    }


    public void refreshScep()
    {
        logger.debug("refreshScep()");

        // Missing properties fall back to defaults: empty URLs and user, length "16", characters
        // "[0-9A-F]". Proxy use defaults to true when scep.useHttpProxy is absent.
        this.scepServerUrl            = CustomerUtils.getPropertyValueOrDefault(this.customer, "scep.serverURL", "");
        this.scepServerChallengeUrl   = CustomerUtils.getPropertyValueOrDefault(this.customer, "scep.serverChallengeURL", "");
        this.scepChallengeUser        = CustomerUtils.getPropertyValueOrDefault(this.customer, "scep.challengeUsr", "");
        this.scepChallengeLength      = CustomerUtils.getPropertyValueOrDefault(this.customer, "scep.challengeLength", "16");
        this.scepChallengeCharacters  = CustomerUtils.getPropertyValueOrDefault(this.customer, "scep.challengeCharacters", "[0-9A-F]");
        this.scepUseProxy             = BooleanParser.isValueTrueOrDefault(this.customer.getPropertyValue("scep.useHttpProxy"), true);

        this.scepShowUseProxy = this.mdmSystemConfiguration.getCoreHttpProxyActive();

        byte[] aesKey = mdmSystemConfiguration.generateCustomerSpecificKey(this.customer.getCustomerId());
        try
        {
            // The stored challenge password is decrypted with the customer's key for editing; on
            // failure the method returns and scepChallengePwd keeps its previous value.
            this.scepChallengePwd = CustomerUtils.getSCEPPassword(this.customer, aesKey, mdmSystemConfiguration.getAesInitVector());
        }
        catch( Exception e )
        {
            logger.error(e);
            return;
        }
        finally
        {
            Arrays.fill( aesKey, (byte) 0);
            aesKey = null;
        }
    }


    /**
     * Method verifies, if actual user has really right to modify SCEP settings. This method also checks, if the user
     * is operating in a MTA environment. In this case SCEP is not allowed. The iOS platform has to be available and
     * active as well.
     *
     * @return boolean value
     */
    public boolean checkUpdateScepTab(boolean methodCallByUi)
    {
        return (
            SecurityUtilities.hasUserSufficientRights("UPDATE_SCEP_SETTINGS", methodCallByUi)
            && !sessionInformation.isMtaWorkingInMtaAccount()
            && isPlatformIosAvailable()
            && isPlatformIos()
        );
    }


    /**
     * Called, when user clicks on 'save' button.
     */
    public void onSaveSCEPSettings()
    {
        // Validates and stores the SCEP settings: both URLs need an http or https prefix and must
        // answer 200 or 401. Then the challenge password is encrypted with the customer's key, all
        // values are written as customer properties and the customer is saved.
        logger.trace("onSaveSCEPSettings");
        if( !checkUpdateScepTab(false) )
        {
            return;
        }

        if( !this.scepServerUrl.toLowerCase().startsWith("http://") && !this.scepServerUrl.toLowerCase().startsWith("https://") )
        {
            Utilities.addErrorToComponent(
                    "systemSetupTabViewForm:systemSetupTabView:settingsSystemSetupScepServerUrl",
                    "url_prefix_invalid_start",
                    "url_prefix_invalid_start",
                    FacesMessage.SEVERITY_ERROR);
            return;
        }

        if( !this.scepServerChallengeUrl.toLowerCase().startsWith("http://") && !this.scepServerChallengeUrl.toLowerCase().startsWith("https://") )
        {
            Utilities.addErrorToComponent(
                    "systemSetupTabViewForm:systemSetupTabView:settingsSystemSetupScepChallengeUrl",
                    "url_prefix_invalid_start",
                    "url_prefix_invalid_start",
                    FacesMessage.SEVERITY_ERROR);
            return;
        }

        // For https URLs isSCEPServerAvailable also adds the server's untrusted certificates to
        // the core trust store before testing.
        if( !isSCEPServerAvailable(this.scepServerUrl) )
        {
            Utilities.addGlobalMessageToContext(
                    "user_settings_scep_could_not_connect",
                    "user_settings_scep_could_not_connect",
                    FacesMessage.SEVERITY_ERROR);
            return;
        }

        if( !isSCEPServerAvailable(this.scepServerChallengeUrl) )
        {
            Utilities.addGlobalMessageToContext(
                    "user_settings_scep_could_not_connect",
                    "user_settings_scep_could_not_connect",
                    FacesMessage.SEVERITY_ERROR);
            return;
        }

        // A null password keeps the stored encrypted value unchanged. An empty string is encrypted
        // and stored like any other value.
        if( this.scepChallengePwd != null )
        {
            byte[] aesKey = this.mdmSystemConfiguration.generateCustomerSpecificKey(this.customer.getCustomerId());

            try
            {
                this.scepChallengePwd = AES.encryptAndEncode(StringUtils.getBytesUtf8( this.scepChallengePwd), aesKey, this.mdmSystemConfiguration.getAesInitVector());
            }
            catch( EncryptionException e )
            {
                logger.error( "could not encrypt scepChallengePwd", e);
                Utilities.addGlobalMessageToContext(
                        "error_occurred",
                        "error_occurred",
                        FacesMessage.SEVERITY_ERROR);
                return;
            }
            finally
            {
                Arrays.fill( aesKey, (byte) 0);
                aesKey = null;
            }
        }
        else
        {
            this.scepChallengePwd = CustomerUtils.getPropertyValueOrDefault(this.customer, "scep.challengePwd", "");
        }

        this.customer.setProperty("scep.serverURL",            this.scepServerUrl);
        this.customer.setProperty("scep.serverChallengeURL",   this.scepServerChallengeUrl);
        this.customer.setProperty("scep.challengeUsr",         this.scepChallengeUser);
        this.customer.setProperty("scep.challengePwd",         this.scepChallengePwd);
        this.customer.setProperty("scep.challengeLength",      this.scepChallengeLength);
        this.customer.setProperty("scep.challengeCharacters",  this.scepChallengeCharacters);
        // The proxy flag is converted by BooleanParser before storing, the same form refreshScep
        // reads back.
        this.customer.setProperty("scep.useHttpProxy",         BooleanParser.parseStringNumber( Boolean.valueOf(this.scepUseProxy)));

        // Cleared after the properties are set, so the page never shows the encrypted value.
        this.scepChallengePwd = null;

        saveCustomer();
    }


	/**
	 * Save the airplay / destination settings
	 */
	public void onSaveAirplaySettings()
	{
		logger.debug("onSaveAirplaySettings()");

		// Uses the AirPlay check, which also refuses when working in the MTA account.
		if(!checkUpdateAirplayTab(false))
		{
			return;
		}

		try
		{
			// A configuration that failed to parse in refreshApns stays null, and the customer is
			// then saved without touching apple.airplay.destinations.
			if(tmpAirPlayDestinationConfig != null)
			{
				customer.setProperty("apple.airplay.destinations", tmpAirPlayDestinationConfig
						.toJsonString());
			}
			saveCustomer();
		}
		catch(Exception e)
		{
			logger.error("onSaveAPNSSettings() - Exception occurred: ", e);
			Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
		}
	}


	/**
	 * Check if the SCEP server provided by the url is reachable
	 * 
	 * @param urlString
	 *            the SCEP URL
	 * @return <code>true</code> if the server is reachable
	 */
	private boolean isSCEPServerAvailable(String urlString)
	{
		// Returns true when the URL answers HTTP 200 or 401, so a server that demands
		// authentication counts as reachable; 404 or 500 do not. For https it first trusts every
		// untrusted certificate in the server's chain, adding it to the core trust store.
		HttpURLConnection connection = null;
		URL url = null;

		if(urlString.toLowerCase().startsWith("https://"))
		{
			try
			{
				// parse the URL
				url = new URL(urlString);
			}
			catch(Exception e)
			{
				logger.error("could not parse URL " + urlString, e);
				return false;
			}

			try
			{
				// check and trust the SSL certificates
				KeyStore sslTrustStore = mdmSystemConfiguration.getCoreSSLTrustStoreKeyStore();
				int port = 443;
				if(url.getPort() != -1)
				{
					port = url.getPort();
				}
				CertImporter.X509CertificateInfo[] certs = certImporter.getCertDetails(url.getHost(), port,
						sslTrustStore, scepUseProxy);
				for(CertImporter.X509CertificateInfo certInfo : certs)
				{
					if(!certInfo.isTrusted())
					{
						// Alias is the importer's alias, then "-", the customer id and "scep":
						// alias "ca" for customer 42 becomes "ca-42scep".
						certImporter.addCert(certInfo.getCertificate(), certInfo.getAlias() + "-"
								+ customer.getCustomerId() + "scep", sslTrustStore);
					}
				}
			}
			catch(Exception e)
			{
				logger.error("could not check or trust SSL certificates", e);
				return false;
			}
		}

		try
		{
			// The last argument is the inverse of scepUseProxy, the same flag passed to
			// certificate retrieval above.
			connection = httpConnectionFactory.openHttpConnection(urlString, true, !scepUseProxy);

			// Response Codes: 200 = OK, 401 = Not Authorized
			int responseCode = connection.getResponseCode();
			if(responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_UNAUTHORIZED)
			{
				return true;
			}
			else
			{
				return false;
			}
		}
		catch(Exception e)
		{
			logger.error("could not connect to URL " + urlString, e);
			return false;
		}
		finally
		{
			if(connection != null)
			{
				connection.disconnect();
			}
		}
	}


	/**
	 * This method loads the server SSL certificates from the system configuration
	 */
	public void refreshSSLCertificates()
	{
		// Loads the server SSL certificates into a map keyed by fingerprint, so the same
		// certificate stored twice appears once. One unreadable entry empties the map and stops
		// loading, so the page never shows a partial list.
		logger.debug("refreshSSLCertificates()");

		sslCertificates = new HashMap<String, CertInfo>();
		List<String> certs = mdmSystemConfiguration.getCoreServerSSLCertificates();
		if(certs != null)
		{
			for(String cert : certs)
			{
				try
				{
					CertInfo ci = CertInfo.readCertificate(cert);
					sslCertificates.put(ci.getFingerprint(), ci);
				}
				catch(Exception e)
				{
					logger.error("could not read ssl certificate", e);
					Utilities.addGlobalMessageToContext("error_occurred", "error_occurred",
							FacesMessage.SEVERITY_ERROR);
					sslCertificates.clear();
					return;
				}
			}
		}
	}


	/**
	 * This method loads the internal EAS URL and reads the "reap.cert.*" customer properties into
	 * CertInfo objects.
	 */
	public void refreshReap()
	{
		logger.debug("refreshReap()");

		internalEasUrlValid = true;
		internalEasUrl = mdmSystemConfiguration.getEasExchangeUrl();
		internalEasSsl = false;

		if(internalEasUrl != null && !internalEasUrl.isEmpty())
		{
			if(internalEasUrl.startsWith("https://"))
			{
				internalEasSsl = true;
			}
		}

		reapCertificates = new ArrayList<CertInfo>();
		int index = 0;
		String fingerprint = customer.getPropertyValue("reap.cert.fingerprint." + index);
		while(fingerprint != null && !fingerprint.isEmpty())
		{
			String dataAsB64 = customer.getPropertyValue("reap.cert.b64data." + index);
			try
			{
				CertInfo info = CertInfo.readCertificate(dataAsB64);
				reapCertificates.add(info);
			}
			catch(Exception e)
			{
				logger.error("could not read remote eas proxy certificate (index=" + index + ")", e);
				Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
				reapCertificates.clear();
				return;
			}
			index++;
			fingerprint = customer.getPropertyValue("reap.cert.fingerprint." + index);
		}
	}


	/**
	 * Adds an uploaded reap certificate to the list of reap certificates
	 * 
	 * @param event
	 *            the FileUploadEvent object
	 */
	public void onUploadReapCertificate(FileUploadEvent event)
	{
		// Adds an uploaded EAS proxy certificate to the in-memory list. The file may be PEM text
		// or raw DER. Its issuer must contain "EASPX", and a certificate with an already-listed
		// fingerprint is refused. onSaveReapSettings stores the list.
		logger.debug("onUploadReapCertificate()");

		if(!checkEditEasTab(false))
		{
			return;
		}

		if(event.getFile() == null)
		{
			logger.error("onUploadReapCertificate() - uploadedFile is null");
			return;
		}

		if(event.getFile().getSize() == 0)
		{
			Utilities.addGlobalMessageToContext("file_size_0", "file_size_0", FacesMessage.SEVERITY_ERROR);
			return;
		}

		InputStream in = null;

		try
		{
			in = event.getFile().getInputstream();
			// Array sized from the reported upload size, filled in 1024-byte chunks at the running
			// offset.
			byte[] uploadedReapCertBytes = new byte[(int) event.getFile().getSize()];

			logger.debug("uploaded reap certificate size is " + event.getFile().getSize());
			int read = 0;
			int pos = 0;
			byte[] buf = new byte[1024];

			while((read = in.read(buf)) != -1)
			{
				System.arraycopy(buf, 0, uploadedReapCertBytes, pos, read);
				pos += read;
			}

			CertInfo info = null;
			try
			{
				// first try the file content as text
				info = CertInfo.readCertificate(new String(uploadedReapCertBytes));
			}
			catch(Exception e)
			{
				// The text attempt fails for binary DER; encoding the raw bytes as Base64 lets the
				// same reader handle them.
				try
				{
					// then try the raw bytes, Base64 encoded
					info = CertInfo.readCertificate(Base64.encodeBase64String(uploadedReapCertBytes));
				}
				catch(Exception e1)
				{
					logger.warn("could not read x.509 certificate", e1);
					Utilities.addGlobalMessageToContext("x509_cert_not_readable", "x509_cert_not_readable",
							FacesMessage.SEVERITY_ERROR);
					return;
				}
			}

			// The issuer only has to contain "EASPX" somewhere; its position does not matter.
			if(!info.getIssuer().contains("EASPX"))
			{
				logger.warn("certificate issuer does not starts with \"EASPX\"");
				Utilities.addGlobalMessageToContext("x509_cert_not_start_with_easpx", "x509_cert_not_start_with_easpx",
						FacesMessage.SEVERITY_ERROR);
				return;
			}

			for(CertInfo tmp : reapCertificates)
			{
				if(tmp.getFingerprint().equals(info.getFingerprint()))
				{
					Utilities.addGlobalMessageToContext("certificate_alreadyExists", "certificate_alreadyExists",
							FacesMessage.SEVERITY_ERROR);
					return;
				}
			}
			reapCertificates.add(info);
			Utilities
					.addGlobalMessageToContext("new_value_set_please_save", "new_value_set_please_save",
							FacesMessage.SEVERITY_INFO);
		}
		catch(Exception e)
		{
			logger.error("onUploadReapCertificate() - Exception occurred:", e);
			Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
		}
		finally
		{
			if(in != null)
			{
				try
				{
					in.close();
				}
				catch(Exception e)
				{
					logger.warn("could not close input stream ", e);
				}
			}
		}
	}


	/**
	 * This method saves the reap settings
	 */
	public void onSaveReapSettings()
	{
		// Stores the proxy certificates and internal EAS URL. The certificate list is written
		// compactly from index 0 and leftover indexes are deleted. A non-empty URL is normalized
		// by prepareEasUrl and its connection checked, and for https its certificates are added to
		// the EAS trust store. An empty URL with SSL on is refused as required.
		logger.debug("onSaveReapSettings()");

		if(!checkEditEasTab(false))
		{
			return;
		}

		// When the configured username property equals "sAMAccountName", that value is written
		// again through setConfiguration under the current user's name.
		if("sAMAccountName".equals(mdmSystemConfiguration.getEasActiveSyncUsernameProperty()))
		{
			mdmSystemConfiguration.setConfiguration("config.eas.activeSyncUsernameProperty",
					"sAMAccountName", sessionInformation.getUserName());
		}

		int index = 0;
		for(CertInfo cert : reapCertificates)
		{
			customer.setProperty("reap.cert.fingerprint." + index, cert.getFingerprint());
			customer.setProperty("reap.cert.b64data." + index, cert.getB64Data());
			index++;
		}

		// remove the stored certificates beyond the current list
		String test = customer.getPropertyValue("reap.cert.fingerprint." + index);
		while(test != null && !test.isEmpty())
		{
			customer.deleteProperty("reap.cert.fingerprint." + index);
			customer.deleteProperty("reap.cert.b64data." + index);
			index++;
			test = customer.getPropertyValue("reap.cert.fingerprint." + index);
		}

		boolean saveInternalEas = false;

		// Proceeds when a URL is given, or when the field is empty with SSL off; an empty field
		// with SSL on ends in the required-field error below.
		if((internalEasUrl != null && !internalEasUrl.isEmpty()) || !internalEasSsl)
		{
			if(internalEasUrl != null && !internalEasUrl.isEmpty())
			{
				// prepare the internal EAS URL before checking the connection
				if(!prepareEasUrl())
				{
					Utilities.addErrorToComponent(
							"systemSetupTabViewForm:systemSetupTabView:settingsSystemSetupReapInternalUrl",
							"user_settings_reap_internal_error", "user_settings_reap_internal_error",
							FacesMessage.SEVERITY_ERROR);
					return;
				}

				// The check runs without UI messages for success, and its result does not stop the
				// save.
				onCheckEasConnection(false);
				saveInternalEas = true;
			}
			else
			{
				// Clearing the URL stores "" and resets SSL and validity, so the tab shows an
				// unset EAS system.
				internalEasUrl = "";
				internalEasSsl = false;
				internalEasUrlValid = true;
				saveInternalEas = true;
			}

			if(saveInternalEas)
			{
				if((internalEasUrl != null && !internalEasUrl.isEmpty()) && internalEasSsl)
				{
					try
					{
						// check and trust the SSL certificates
						URL tmpUrl = new URL(internalEasUrl);
						// Explicit port first, otherwise 443 for https; internalEasSsl is true
						// here, so the http branch does not apply after prepareEasUrl.
						int port = 80;
						if(tmpUrl.getPort() != -1)
						{
							port = tmpUrl.getPort();
						}
						else if(tmpUrl.getProtocol().equals("http"))
						{
							port = 80;
						}
						else if(tmpUrl.getProtocol().equals("https"))
						{
							port = 443;
						}

						// no proxy for the EAS system
						KeyStore sslTrustStore = mdmSystemConfiguration.getEasSslTruststore();
						CertImporter.X509CertificateInfo[] certs = certImporter.getCertDetails(tmpUrl.getHost(), port,
								sslTrustStore, false);
						for(CertImporter.X509CertificateInfo certInfo : certs)
						{
							if(!certInfo.isTrusted())
							{
								certImporter.addEasCert(certInfo.getCertificate(), certInfo.getAlias(), sslTrustStore);
							}
						}
					}
					catch(Exception e)
					{
						logger.warn("could not check or trust SSL certificates", e);
					}
				}

				try
				{
					// The system-wide EAS URL is written only outside SMCaaS while working in the
					// MTA account; refreshReap reads the URL back from that setting.
					if(!isSmcaaS() && sessionInformation.isMtaWorkingInMtaAccount())
					{
						configService.setEasExchangeUrl(internalEasUrl);
					}
					saveCustomer();
				}
				catch(Exception e)
				{
					Utilities
							.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
				}
			}
			else
			{
				saveCustomer();
			}
		}
		else
		{
			Utilities.addErrorToComponent(
					"systemSetupTabViewForm:systemSetupTabView:settingsSystemSetupReapInternalUrl",
					"javax.faces.component.UIInput.REQUIRED", "javax.faces.component.UIInput.REQUIRED",
					FacesMessage.SEVERITY_ERROR);
			internalEasUrlValid = true;
		}
	}


	/**
	 * Check if the EAS proxy connection works and trust the proxy certificate if necessary
	 * 
	 * @param ui
	 *            false = no GUI messages; true or null = GUI messages
	 */
	public void onCheckEasConnection(Boolean ui)
	{
		// Tests the internal EAS URL. With ui true or null it shows messages and first normalizes
		// the URL through prepareEasUrl; with false the caller has done that. https trusts the
		// server's certificates, then sends OPTIONS through a TLS context built from the EAS trust
		// store; 200 or 401 counts as reachable.
		logger.debug("onCheckEasConnection()");

		if(!checkEditEasTab(false))
		{
			return;
		}

		if(internalEasUrl != null && !internalEasUrl.isEmpty())
		{
			HttpURLConnection connection = null;
			URL url = null;

			boolean showError = false;

			// A null argument, as from a page call without one, is treated like true.
			if(ui == null)
			{
				showError = true;
			}
			else
			{
				showError = ui;
			}

			// the individual check button has been pressed
			if(showError)
			{
				// prepare the internal EAS URL before checking the connection
				if(!prepareEasUrl())
				{
					Utilities.addErrorToComponent(
							"systemSetupTabViewForm:systemSetupTabView:settingsSystemSetupReapInternalUrl",
							"user_settings_reap_internal_error", "user_settings_reap_internal_error",
							FacesMessage.SEVERITY_ERROR);
					return;
				}
			}

			if(internalEasSsl)
			{
				try
				{
					url = new URL(internalEasUrl);
				}
				catch(Exception e)
				{
					logger.error("could not connect to URL " + internalEasUrl, e);
					if(showError)
					{
						Utilities.addGlobalMessageToContext("user_settings_reap_internal_couldNotConnect",
								"user_settings_reap_internal_couldNotConnect", FacesMessage.SEVERITY_ERROR);
					}
					return;
				}

				try
				{
					// check and trust the SSL certificates of the EAS system
					KeyStore easTrustStore = mdmSystemConfiguration.getEasSslTruststore();

					// Port 443 unless the URL names one.
					int port = 443;
					if(url.getPort() != -1)
					{
						port = url.getPort();
					}
					CertImporter.X509CertificateInfo[] certs = certImporter.getCertDetails(url.getHost(), port,
							easTrustStore, false);
					for(CertImporter.X509CertificateInfo certInfo : certs)
					{
						if(!certInfo.isTrusted())
						{
							certImporter.addEasCert(certInfo.getCertificate(), certInfo.getAlias(), easTrustStore);
						}
					}
				}
				catch(Exception e)
				{
					logger.error("could not check or trust SSL certificates", e);
					if(showError)
					{
						Utilities.addGlobalMessageToContext("user_settings_reap_internal_couldNotGetCert",
								"user_settings_reap_internal_couldNotGetCert", FacesMessage.SEVERITY_ERROR);
						// Only a UI call stops on a certificate failure; a silent call still tries
						// to connect.
						return;
					}
				}

				try
				{
					KeyStore sslTrustStore = mdmSystemConfiguration.getEasSslTruststore();

					char[] sslTrustStorePwd = mdmSystemConfiguration.getEasSslTruststorePwd();

					// The EAS trust store and its password supply both the client key material and
					// the trusted certificates for the TLS context.
					KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance("SunX509");
					keyManagerFactory.init(sslTrustStore, sslTrustStorePwd);

					TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance("SunX509");
					trustManagerFactory.init(sslTrustStore);

					SSLContext context = SSLContext.getInstance("TLS");
					context.init(keyManagerFactory.getKeyManagers(), trustManagerFactory.getTrustManagers(),
							new SecureRandom());

					connection = (HttpsURLConnection) url.openConnection();
					((HttpsURLConnection) connection).setSSLSocketFactory(context.getSocketFactory());
					((HttpsURLConnection) connection).setHostnameVerifier(new HostnameVerifier()
					{
						@Override
						public boolean verify(String hostname, SSLSession session)
						{
							return true;
						}
					});

					// OPTIONS asks for the server's supported methods without starting a sync.
					connection.setRequestMethod("OPTIONS");

					// Response Codes: 200 = OK, 401 = Not Authorized
					int responseCode = connection.getResponseCode();
					// This message is added even for silent calls; 200 and 401 both count as
					// reachable.
					if(responseCode != HttpURLConnection.HTTP_OK && responseCode != HttpURLConnection.HTTP_UNAUTHORIZED)
					{
						logger.error("Failed connecting to " + internalEasUrl + " : Responsecode is " + responseCode);
						Utilities.addGlobalMessageToContext("user_settings_reap_internal_couldNotConnect",
								"user_settings_reap_internal_couldNotConnect", FacesMessage.SEVERITY_ERROR);
						return;
					}
				}
				catch(Exception e)
				{
					logger.error("could not connect to URL " + internalEasUrl, e);
					if(showError)
					{
						Utilities.addGlobalMessageToContext("user_settings_reap_internal_couldNotConnect",
								"user_settings_reap_internal_couldNotConnect", FacesMessage.SEVERITY_ERROR);
					}
					return;
				}
				finally
				{
					if(connection != null)
					{
						connection.disconnect();
					}
				}
			}
			else
			{
				// NO SSL
				try
				{
					// Plain http uses a default request with no trust store handling.
					url = new URL(internalEasUrl);

					connection = (HttpURLConnection) url.openConnection();

					// Response Codes: 200 = OK, 401 = Not Authorized
					int responseCode = connection.getResponseCode();
					if(responseCode != HttpURLConnection.HTTP_OK && responseCode != HttpURLConnection.HTTP_UNAUTHORIZED)
					{
						Utilities.addGlobalMessageToContext("user_settings_reap_internal_couldNotConnect",
								"user_settings_reap_internal_couldNotConnect", FacesMessage.SEVERITY_ERROR);
						return;
					}
				}
				catch(Exception e)
				{
					logger.error("could not connect to URL " + internalEasUrl, e);
					if(showError)
					{
						Utilities.addGlobalMessageToContext("user_settings_reap_internal_couldNotConnect",
								"user_settings_reap_internal_couldNotConnect", FacesMessage.SEVERITY_ERROR);
					}
					return;
				}
				finally
				{
					if(connection != null)
					{
						connection.disconnect();
					}
				}
			}
			if(showError)
			{
				Utilities.addGlobalMessageToContext("user_settings_reap_internal_connectionSuccessful",
						"user_settings_reap_internal_connectionSuccessful", FacesMessage.SEVERITY_INFO);
			}
		}
		else
		{
			Utilities.addErrorToComponent(
					"systemSetupTabViewForm:systemSetupTabView:settingsSystemSetupReapInternalUrl",
					"javax.faces.component.UIInput.REQUIRED", "javax.faces.component.UIInput.REQUIRED",
					FacesMessage.SEVERITY_ERROR);
			// An empty URL marks the field invalid so the page highlights it.
			internalEasUrlValid = false;
		}
	}


    private boolean prepareEasUrl() {
        internalEasUrlValid = false;
        // make sure the EAS URL starts with "http://" or with "https://" if SSL is enabled
        if (internalEasSsl) {
            if (internalEasUrl.startsWith("http://")) {
                internalEasUrl = internalEasUrl.replace("http://", "https://");
            } else if (!internalEasUrl.startsWith("https://")) {
                internalEasUrl = "https://" + internalEasUrl;
            }
        } else {
            if (internalEasUrl.startsWith("https://")) {
                internalEasUrl = internalEasUrl.replace("https://", "http://");
            } else if (!internalEasUrl.startsWith("http://")) {
                internalEasUrl = "http://" + internalEasUrl;
            }
        }

        // Only one trailing slash is removed, so ".../traveler/" matches "/traveler" below.
        if (internalEasUrl.endsWith("/")) {
            internalEasUrl = internalEasUrl.substring(0, internalEasUrl.length() - 1);
        }

        URL easUrl = null;
        try {
            easUrl = new URL(internalEasUrl);

            // Accepted paths are the six listed, including an empty path. The URL has already been
            // rewritten above even when the path is rejected.
            if (easUrl.getPath().equals("/traveler/Microsoft-Server-ActiveSync") ||
                    easUrl.getPath().equals("/servlet/traveler/Microsoft-Server-ActiveSync") ||
                    easUrl.getPath().equals("/traveler") ||
                    easUrl.getPath().equals("/servlet/traveler") ||
                    easUrl.getPath().equals("/Microsoft-Server-ActiveSync") ||
                    easUrl.getPath().equals("")) {
                internalEasUrlValid = true;
                if (!easUrl.getPath().equals("/Microsoft-Server-ActiveSync") &&
                        !easUrl.getPath().endsWith("/Microsoft-Server-ActiveSync")) {
                    internalEasUrl += "/Microsoft-Server-ActiveSync";
                }
            }
        } catch (MalformedURLException e) {
            logger.error("could not parse URL " + internalEasUrl);
        }
        return internalEasUrlValid;
    }


    /**
     * Editable with the right and exactly one of two states: SMCaaS outside the MTA account, or
     * non-SMCaaS inside it. SMCaaS while working in the MTA account gives false.
     */
    public boolean checkEditEasTab(boolean methodCallByUi) {
        return SecurityUtilities.hasUserSufficientRights("EDIT_EAS_SETTINGS", methodCallByUi) &&
                ( (isSmcaaS() && !sessionInformation.isMtaWorkingInMtaAccount()) || ( !isSmcaaS() && sessionInformation.isMtaWorkingInMtaAccount()) );
    }


    public void onRemoveReapCertificate(Integer index) {
        logger.debug("onRemoveReapCertificate()");
        if (!checkEditEasTab(false)) return;

        if (index == null) {
            return;
        }

        // intValue() selects List.remove(int); passing the Integer itself would call
        // remove(Object) and remove nothing.
        reapCertificates.remove(index.intValue());

        Utilities.addGlobalMessageToContext("new_value_set_please_save", "new_value_set_please_save", FacesMessage.SEVERITY_INFO);
    }


    /**
     * Loads the NAC tab. selectedNacType is reloaded only while no validation has failed, so the
     * user's pending choice survives a failed save. Missing usernames are generated and saved at
     * once; NAC certificates are read like the proxy certificates.
     */
    public void refreshNac() {
        logger.debug("refreshNac()");
        if (ciscoValid && checkpointValid) {
            selectedNacType = customer.getPropertyValue("nac.type");
        }

        ciscoUsername = customer.getPropertyValue("nac.ciscoise.username");
        ciscoOldPwd = customer.getPropertyValue("nac.ciscoise.password");
        ciscoRedirectUrl = customer.getPropertyValue("nac.ciscoise.redirectUrl");
        // Present means a hash is stored; the new-password fields start empty either way.
        isCiscoPasswordPresent = ciscoOldPwd != null;

        boolean saveCust = false;

        if (ciscoUsername == null || ciscoUsername.isEmpty()) {
            // A random UUID becomes the username, and the checkpoint username reuses it below, so
            // both NAC types share one login name unless set differently.
            ciscoUsername = UUID.randomUUID().toString();
            customer.setProperty("nac.ciscoise.username", ciscoUsername);
            saveCust = true;
        }

        checkpointUsername = customer.getPropertyValue("nac.checkpoint.username");
        checkpointOldPwd = customer.getPropertyValue("nac.checkpoint.password");
        isCheckpointPasswordPresent = checkpointOldPwd != null;

        if (checkpointUsername == null || checkpointUsername.isEmpty()) {
            checkpointUsername = ciscoUsername;
            customer.setProperty("nac.checkpoint.username", checkpointUsername);
            saveCust = true;
        }

        nacCertificates = new ArrayList<>();
        int index = 0;
        String fingerprint = customer.getPropertyValue("nac.cert.fingerprint." + index);
        while (fingerprint != null && !fingerprint.isEmpty()) {
            String dataAsB64 = customer.getPropertyValue("nac.cert.b64data." + index);
            try {
                CertInfo info = CertInfo.readCertificate(dataAsB64);
                nacCertificates.add(info);
            } catch (Exception e) {
                logger.warn("could not read NAC certificate (index=" + index + ")", e);
                Utilities.addGlobalMessageToContext("x509_cert_not_readable", "x509_cert_not_readable", FacesMessage.SEVERITY_ERROR);
                nacCertificates.clear();
                return;
            }
            index++;
            fingerprint = customer.getPropertyValue("nac.cert.fingerprint." + index);
        }

        // The customer is saved only when a username was generated, so a plain refresh writes
        // nothing.
        if (saveCust) {
            saveCustomer();
        }
    }


    /**
     * Same editability rule as the EAS tab: SMCaaS outside the MTA account, or non-SMCaaS inside
     * it.
     */
    public boolean checkEditNacTab(boolean methodCallByUi) {
        return SecurityUtilities.hasUserSufficientRights("EDIT_NAC_SETTINGS", methodCallByUi) &&
                ( (isSmcaaS() && !sessionInformation.isMtaWorkingInMtaAccount()) || ( !isSmcaaS() && sessionInformation.isMtaWorkingInMtaAccount()) );
    }


    /**
     * Same flow as the EAS proxy upload, with the issuer required to contain "SMCNAC"; the list is
     * stored only by onSaveNACSettings with type "custom".
     */
    public void onUploadNACCertificate(FileUploadEvent event) {
        logger.debug("onUploadNACCertificate()");
        if (!checkEditNacTab(false)) return;

        if (event.getFile() == null) {
            logger.error("onUploadNACCertificate() - uploadedFile is null");
            return;
        }

        if (event.getFile().getSize() == 0) {
            Utilities.addGlobalMessageToContext("file_size_0", "file_size_0", FacesMessage.SEVERITY_ERROR);
            return;
        }

        InputStream in = null;

        try {
            in = event.getFile().getInputstream();
            byte[] uploadedNACCertBytes = new byte[(int) event.getFile().getSize()];
            logger.debug("uploaded NAC certificate size is " + event.getFile().getSize());

            int read = 0;
            int pos = 0;
            byte buf[] = new byte[1024];
            while ((read = in.read(buf)) != -1) {
                System.arraycopy(buf, 0, uploadedNACCertBytes, pos, read);
                pos += read;
            }

            CertInfo info = null;
            try {
                info = CertInfo.readCertificate(new String(uploadedNACCertBytes));
            } catch (Exception e) {
                try {
                    info = CertInfo.readCertificate(Base64.encodeBase64String(uploadedNACCertBytes));
                } catch (Exception e1) {
                    logger.warn("could not read x.509 certificate", e);
                    Utilities.addGlobalMessageToContext("x509_cert_not_readable", "x509_cert_not_readable", FacesMessage.SEVERITY_ERROR);
                    return;
                }
            }

            // check issuer "SMCNAC"
            if (!info.getIssuer().contains("SMCNAC")) {
                logger.warn("certificate issuer does not starts with \"SMCNAC\"");
                Utilities.addGlobalMessageToContext("x509_cert_not_start_with_smcnac", "x509_cert_not_start_with_smcnac", FacesMessage.SEVERITY_ERROR);
                return;
            }

            // check if already exists
            for (CertInfo tmp : nacCertificates) {
                if (tmp.getFingerprint().equals(info.getFingerprint())) {
                    Utilities.addGlobalMessageToContext("certificate_alreadyExists", "certificate_alreadyExists", FacesMessage.SEVERITY_ERROR);
                    return;
                }
            }

            nacCertificates.add(info);
            Utilities.addGlobalMessageToContext("new_value_set_please_save", "new_value_set_please_save", FacesMessage.SEVERITY_INFO);

        } catch (Exception e) {
            logger.error("onUploadNACCertificate() - Exception occurred: ", e);
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                    logger.warn("could not close input stream ", e);
                }
            }
        }
    }


    public void onRemoveNACCertificate(Integer index) {
        logger.debug("onRemoveNACCertificate()");
        if (!checkEditNacTab(false)) return;

        if (index == null) {
            return;
        }

        // intValue() chooses removal by position rather than by object.
        nacCertificates.remove(index.intValue());

        Utilities.addGlobalMessageToContext("new_value_set_please_save", "new_value_set_please_save", FacesMessage.SEVERITY_INFO);
    }


    /**
     * Saves the NAC tab. "custom" rewrites the certificate list compactly. "cisco_ise" and
     * "checkpoint" validate the password fields and store a PBKDF2 hash; cisco_ise also stores the
     * redirect URL. Any other type only stores nac.type. In the MTA account it also records
     * whether a NAC system is configured.
     */
    public void onSaveNACSettings() {
        logger.debug("onSaveNACSettings()");
        if (!checkEditNacTab(false)) return;

        // Set before validation, so a refused save still leaves the new type in the in-memory
        // customer.
        customer.setProperty("nac.type", selectedNacType);

        if (selectedNacType.equals("custom")) {
            // Same compaction as the EAS list: indexes from 0, then old entries beyond the list
            // are deleted.
            int index = 0;

            for (CertInfo cert : nacCertificates) {
                customer.setProperty("nac.cert.fingerprint." + index, cert.getFingerprint());
                customer.setProperty("nac.cert.b64data." + index, cert.getB64Data());
                index++;
            }

            //cleanup
            String fingerprint = customer.getPropertyValue("nac.cert.fingerprint." + index);
            while (fingerprint != null && !fingerprint.isEmpty()) {
                customer.deleteProperty("nac.cert.fingerprint." + index);
                customer.deleteProperty("nac.cert.b64data." + index);

                index++;
                fingerprint = customer.getPropertyValue("nac.cert.fingerprint." + index);
            }
        } else if (selectedNacType.equals("cisco_ise")) {
            if (validateInputForCiscoISE()) {
                String newHash;
                try {
                    // Only the PBKDF2 hash is stored; the plain password stays in the form field
                    // only.
                    newHash = UserPasswordUtils.hashPasswordPBKDF2(ciscoPasswordNew);
                } catch (NoSuchAlgorithmException e) {
                    Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
                    logger.error("onSaveNACSettings() - Exception occurred: could not save Cisco ISE settings, could not PBKDF2 hash password", e);
                    return;
                }

                customer.setProperty("nac.ciscoise.password", newHash);
                customer.setProperty("nac.ciscoise.redirectUrl", ciscoRedirectUrl);

                ciscoOldPwd = newHash;
                isCiscoPasswordPresent = true;
            }
        } else if (selectedNacType.equals("checkpoint")) {
            if (validateInputForCheckPoint()) {
                String newHash;
                try {
                    newHash = UserPasswordUtils.hashPasswordPBKDF2(checkpointPasswordNew);
                } catch (NoSuchAlgorithmException e) {
                    Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
                    logger.error("onSaveNACSettings() - Exception occurred: could not save Check Poinr settings, could not PBKDF2 hash password", e);
                    return;
                }

                customer.setProperty("nac.checkpoint.password", newHash);

                checkpointOldPwd = newHash;
                isCheckpointPasswordPresent = true;
            }
        }

        boolean skipSave = false;
        // Example: cisco_ise with different new and confirm passwords sets ciscoPasswordDontMatch,
        // so nothing is saved and the page shows that error.
        if ((selectedNacType.equals("cisco_ise") && (ciscoPasswordDontMatch || ciscoPasswordEqualLoginName || ciscoPasswordNotSet || ciscoRedirectUrlNotSet)) ||
                (selectedNacType.equals("checkpoint") && (checkpointPasswordDontMatch || checkpointPasswordEqualLoginName || checkpointPasswordNotSet))
        ) {
            skipSave = true;
        }

        if (!skipSave) {
            saveCustomer();

            if (sessionInformation.isMtaWorkingInMtaAccount()) {
                boolean nacConfigured = false;
                // Counts as configured for cisco_ise, dalvavio_utm, custom and checkpoint; "none"
                // and "webservice" store false.
                if (selectedNacType.equals("cisco_ise") ||
                        selectedNacType.equals("dalvavio_utm") ||
                        selectedNacType.equals("custom") ||
                        selectedNacType.equals("checkpoint")) {
                    nacConfigured = true;
                }
                configService.setNacMtaConfigured(BooleanParser.parseStringNumber(nacConfigured));
            }
        }
    }


    /**
     * Resets all four error flags, then checks in order: both fields non-empty, equal, different
     * from the username, redirect URL non-empty. The first failure raises its flag and returns
     * false. Example: "abc" and "abd" raise ciscoPasswordDontMatch.
     */
    private boolean validateInputForCiscoISE() {
        ciscoPasswordDontMatch = false;
        ciscoPasswordEqualLoginName = false;
        ciscoPasswordNotSet = false;
        ciscoRedirectUrlNotSet = false;
        ciscoValid = false;

        if (ciscoPasswordNew.isEmpty() || ciscoPasswordConfirm.isEmpty()) {
            ciscoPasswordNotSet = true;
            return false;
        } else if (!ciscoPasswordNew.equals(ciscoPasswordConfirm)) {
            ciscoPasswordDontMatch = true;
            return false;
        } else if (ciscoPasswordNew.equals(ciscoUsername)) {
            ciscoPasswordEqualLoginName = true;
            return false;
        } else if (ciscoRedirectUrl.isEmpty()) {
            ciscoRedirectUrlNotSet = true;
            return false;
        } else {
            ciscoValid = true;
            return true;
        }
    }


    /**
     * Same order as the cisco check without the URL step. "gate1" entered twice while the username
     * is "gate1" raises checkpointPasswordEqualLoginName.
     */
    private boolean validateInputForCheckPoint() {
        checkpointPasswordDontMatch = false;
        checkpointPasswordEqualLoginName = false;
        checkpointPasswordNotSet = false;
        checkpointValid = false;

        if (checkpointPasswordNew.isEmpty() || checkpointPasswordConfirm.isEmpty()) {
            checkpointPasswordNotSet = true;
            return false;
        } else if (!checkpointPasswordNew.equals(checkpointPasswordConfirm)) {
            checkpointPasswordDontMatch = true;
            return false;
        } else if (checkpointPasswordNew.equals(checkpointUsername)) {
            checkpointPasswordEqualLoginName = true;
            return false;
        } else {
            checkpointValid = true;
            return true;
        }
    }


    /**
     * Queries port 443 on "localhost" and on the server FQDN, through the core HTTP proxy. It
     * keeps the first certificate each host returns and merges it into sslCertificates by
     * fingerprint, so the same certificate on both names appears once. Unreachable hosts add an
     * error message, and the rest still runs.
     */
    public void onDiscoverSSLCertificates() {
        logger.debug("onDiscoverSSLCertificates()");

        Map<String, CertInfo> discovered = new HashMap<>();

        List<String> hostNames = new ArrayList<>();
        hostNames.add("localhost");
        hostNames.add(mdmSystemConfiguration.getCoreServerFqdn());

        for (String hostName : hostNames) {
            try {
                List<X509Certificate> tmp = CertTools.queryCertificates(hostName, 443, mdmSystemConfiguration.getCoreHttpProxy());
                if (tmp != null && !tmp.isEmpty()) {
                    CertInfo ci = CertInfo.fromCertificate(tmp.get(0));
                    discovered.put(ci.getFingerprint(), ci);
                }
            } catch (SocketTimeoutException | ConnectException | UnknownHostException e) {
                Utilities.addGlobalMessageToContext("user_settings_sslcerts_autoDiscover_failed", "user_settings_sslcerts_autoDiscover_failed", FacesMessage.SEVERITY_ERROR);
                logger.error("could not connect to discover SSL certificates of host \"" + hostName + "\", reason: " + e.getMessage());
            } catch (Exception e) {
                Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
                logger.error("could not discover SSL certificates of host \"" + hostName + "\"", e);
            }
        }

        if (sslCertificates == null) {
            sslCertificates = new HashMap<>();
        }
        sslCertificates.putAll(discovered);

        Utilities.addGlobalMessageToContext("new_value_set_please_save", "new_value_set_please_save", FacesMessage.SEVERITY_INFO);
    }


    /**
     * Stores between one and four server certificates with their hashes in system configuration.
     * Then it replaces the anchor certificates of every DEP server profile with the Base64 DER of
     * all of them. An empty map is refused.
     */
    public void onSaveSSLCertificateSettings() {
        logger.debug("onSaveSSLCertificateSettings()");
        if (!checkEditSSLCertificatesTab(false)) return;

        if (sslCertificates != null && !sslCertificates.isEmpty()) {
            if (sslCertificates.size() > MAX_NUMBER_OF_SSL_CERTIFICATES) {
                Utilities.addGlobalMessageToContext("user_settings_sslcerts_maxCerts", "user_settings_sslcerts_maxCerts", new String[] { String.valueOf(MAX_NUMBER_OF_SSL_CERTIFICATES) }, FacesMessage.SEVERITY_ERROR);
                return;
            }

            try {
                configService.setCoreServerSslcertificatesAndHashes(sslCertificates.values());
                Utilities.addGlobalMessageToContext("general_modifications_saved", "general_modifications_saved", FacesMessage.SEVERITY_INFO);
            } catch (PersistenceOperationException poe) {
                logger.error("could not save ssl certificate settings", poe);
                Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
                return;
            } catch (NonUniqueException e) {
                Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
                logger.error("settings already exist", e);
                return;
            } catch (ConcurrentModificationException e) {
                logger.error("could not save ssl certificate settings - concurrency issue", e);
                Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
                return;
            }

            List<String> anchorCerts = new ArrayList<>();
            sslCertificates.forEach((k,v) -> {
                anchorCerts.add(v.getB64ASN1DER());
            });
            // The configuration write has already succeeded here, so a failed profile update
            // leaves the new certificates stored and only reports the DEP error.
            if (!appleDepProfileService.updateAnchorCertsOfAllServerProfiles(anchorCerts)) {
                Utilities.addGlobalMessageToContext("user_settings_apple_dep_exception_updateDepProfilesAnchorCerts", "user_settings_apple_dep_exception_updateDepProfilesAnchorCerts", FacesMessage.SEVERITY_ERROR);
            }
        } else {
            Utilities.addGlobalMessageToContext("general_empty_list_not_allowed", "general_empty_list_not_allowed", FacesMessage.SEVERITY_ERROR);
        }
    }


	public void onRemoveSSLCertificate(String fingerprint) {
		logger.debug("onRemoveSSLCertificate()");

		if (!checkEditSSLCertificatesTab(false))
			return;

		if (fingerprint == null) {
			return;
		}

		// Removal is in memory only; onSaveSSLCertificateSettings stores the result.
		sslCertificates.remove(fingerprint);

		Utilities.addGlobalMessageToContext("new_value_set_please_save",
				"new_value_set_please_save", FacesMessage.SEVERITY_INFO);

	}


	// --------------------------------------------------------------------
	// Knox
	// --------------------------------------------------------------------
	public void refreshKnox() {
		// Loads the Knox license key and count from customer properties and counts active
		// containers. It builds knoxLicenseError from five license error states, each included
		// when at least one device reports it. Validity is read as epoch milliseconds.
		logger.debug("refreshKnox()");
		knoxLicenseKey = this.customer
				.getPropertyValue("samsung.knox.licenseKey");
		knoxNumberOfLicenses = this.customer
				.getPropertyValue("samsung.knox.numberOfLicenses");

		Long tmp = null;

		knoxUsedLicenses = this.deviceService
				.countDevicesWithPropertyValueForCustomer(
						"knox_container_state",
						"CONTAINER_ACTIVE");

		StringBuilder sb = new StringBuilder();
		String msg = "inv_devices_knox_license_state_";
		if (this.deviceService.countDevicesWithPropertyValueForCustomer(
				"knox_license_state",
				"error_license_quantity_exhausted")
				.intValue() > 0) {
			sb.append(Utilities.getLocalizedMessage(msg
					+ "error_license_quantity_exhausted"));
			sb.append(", ");
		}
		if (this.deviceService
				.countDevicesWithPropertyValueForCustomer(
						"knox_license_state",
						"error_license_expired")
				.intValue() > 0) {
			sb.append(Utilities.getLocalizedMessage(msg
					+ "error_license_expired"));
			sb.append(", ");
		}
		if (this.deviceService
				.countDevicesWithPropertyValueForCustomer(
						"knox_license_state",
						"error_license_deactivated")
				.intValue() > 0) {
			sb.append(Utilities.getLocalizedMessage(msg
					+ "error_license_deactivated"));
			sb.append(", ");
		}
		if (this.deviceService
				.countDevicesWithPropertyValueForCustomer(
						"knox_license_state",
						"error_license_terminated")
				.intValue() > 0) {
			sb.append(Utilities.getLocalizedMessage(msg
					+ "error_license_terminated"));
			sb.append(", ");
		}
		if (this.deviceService.countDevicesWithPropertyValueForCustomer(
				"knox_license_state",
				"error_invalid_license")
				.intValue() > 0) {
			sb.append(Utilities.getLocalizedMessage(msg
					+ "error_invalid_license"));
			sb.append(", ");
		}

		// Every part ends with ", ", so the last two characters are cut. Expired plus terminated
		// gives "Expired, Terminated" in the user's language.
		if (sb.length() > 0)
			knoxLicenseError = sb.substring(0, sb.length() - 2).toString();
		else
			knoxLicenseError = "";

		if (this.customer
				.getPropertyValue("samsung.knox.licenseValidUntil") != null) {
			tmp = Long.parseLong(this.customer
					.getPropertyValue("samsung.knox.licenseValidUntil"));
		}
		// Without the property the date field is left as it was, and isKnoxLicenseExpired treats
		// null as not expired.
		if (tmp != null)
			knoxLicenseValidUntil = new Date(tmp);
	}


	/**
	 * Needs the right, Android available and enabled, and a session that is not working in the MTA
	 * account.
	 */
	public boolean checkUpdateknoxTab(boolean methodCallByUi) {
		return SecurityUtilities.hasUserSufficientRights("UPDATE_KNOX_SETTINGS",
				methodCallByUi) && isPlatformAndroidAvailable()
				&& isPlatformAndroid()
				&& !this.sessionInformation.isMtaWorkingInMtaAccount();
	}


	public void onSaveKnoxSettings() {
		logger.debug("onSaveKnoxsettings()");
		if (!checkUpdateknoxTab(false))
			return;

		// Count and key are stored as entered; the validity is stored as epoch milliseconds, the
		// form refreshKnox parses.
		this.customer.setProperty("samsung.knox.licenseKey",
				knoxLicenseKey);
		this.customer.setProperty("samsung.knox.numberOfLicenses",
				knoxNumberOfLicenses);
		this.customer.setProperty("samsung.knox.licenseValidUntil",
				String.valueOf(this.knoxLicenseValidUntil.getTime()));
		saveCustomer();

	}


	// --------------------------------------------------------------------
	// Proxy
	// --------------------------------------------------------------------

	public void refreshProxy() {
		logger.debug("refreshProxy()");
		this.httpProxyHost = this.mdmSystemConfiguration.getCoreHttpProxyHost();
		this.httpProxyPort = this.mdmSystemConfiguration.getCoreHttpProxyPort();
		this.httpProxyActive = this.mdmSystemConfiguration
				.getCoreHttpProxyActive();

		// -1 and other negatives stand for no port, so the field shows empty.
		if (this.httpProxyPort != null && this.httpProxyPort.intValue() < 0)
			this.httpProxyPort = null;
	}


	public void addAdminIp() {
		if ("0.0.0.0/0".equals(this.accessWhiteListAdminIp)
				|| this.accessWhiteListAdminIps
						.contains(this.accessWhiteListAdminIp)) {
			// don't add
		} else {
			this.accessWhiteListAdminIps.add(this.accessWhiteListAdminIp);
			Collections.sort(this.accessWhiteListAdminIps);
			Utilities.addGlobalMessageToContext("new_value_set_please_save",
					"new_value_set_please_save", FacesMessage.SEVERITY_INFO);
		}
		this.accessWhiteListAdminIp = "";
	}


	/**
	 * Same rules as addAdminIp for the self-service portal list.
	 */
	public void addSspIp() {
		if ("0.0.0.0/0".equals(this.accessWhiteListSspIp)
				|| this.accessWhiteListSspIps
						.contains(this.accessWhiteListSspIp)) {
			// don't add
		} else {
			this.accessWhiteListSspIps.add(this.accessWhiteListSspIp);
			Collections.sort(this.accessWhiteListSspIps);
			Utilities.addGlobalMessageToContext("new_value_set_please_save",
					"new_value_set_please_save", FacesMessage.SEVERITY_INFO);
		}
		this.accessWhiteListSspIp = "";
	}


	/**
	 * Editable only with the right and while working in the MTA account.
	 */
	public boolean checkUpdateProxyTab(boolean methodCallByUi) {
		boolean test = SecurityUtilities.hasUserSufficientRights(
				"EDIT_PROXY_SETTINGS", methodCallByUi)
				&& this.sessionInformation.isMtaWorkingInMtaAccount();
		return test;
	}


	/**
	 * Validates and stores the system HTTP proxy. Host without port or port without host is
	 * refused. An empty host while active switches the proxy off in configuration, shows both
	 * required errors and stops. Otherwise active flag, host and port are stored, with -1 for no
	 * port.
	 */
	public void onSaveProxySettings() {
		logger.debug("onSaveProxySettings()");

		if (!checkUpdateProxyTab(false))
			return;

		if (this.httpProxyHost != null && !this.httpProxyHost.isEmpty()
				&& this.httpProxyPort == null) {

			Utilities
					.addErrorToComponent(
							"systemSetupTabViewForm:systemSetupTabView:systemSettingsHttpProxyPort",
							"javax.faces.component.UIInput.REQUIRED",
							"javax.faces.component.UIInput.REQUIRED",
							FacesMessage.SEVERITY_ERROR);
			return;
		}

		if (this.httpProxyPort != null
				&& (this.httpProxyHost == null || this.httpProxyHost.isEmpty())) {

			Utilities
					.addErrorToComponent(
							"systemSetupTabViewForm:systemSetupTabView:systemSettingsHttpProxyHost",
							"javax.faces.component.UIInput.REQUIRED",
							"javax.faces.component.UIInput.REQUIRED",
							FacesMessage.SEVERITY_ERROR);
			return;
		}

		try {
			if ((this.httpProxyHost == null || this.httpProxyHost.isEmpty())
					&& this.httpProxyActive) {
				// The proxy is switched off in configuration even though the form is then reported
				// as incomplete.
				configService.setHttpProxyActive(false);
				Utilities
						.addErrorToComponent(
								"systemSetupTabViewForm:systemSetupTabView:systemSettingsHttpProxyHost",
								"javax.faces.component.UIInput.REQUIRED",
								"javax.faces.component.UIInput.REQUIRED",
								FacesMessage.SEVERITY_ERROR);
				Utilities
						.addErrorToComponent(
								"systemSetupTabViewForm:systemSetupTabView:systemSettingsHttpProxyPort",
								"javax.faces.component.UIInput.REQUIRED",
								"javax.faces.component.UIInput.REQUIRED",
								FacesMessage.SEVERITY_ERROR);
				return;
			}
			configService.setHttpProxyActive(this.httpProxyActive);
			configService.setHttpProxyHost(this.httpProxyHost);
			if (this.httpProxyPort == null) {
				configService.setHttpProxyPort(-1);
				this.httpProxyPort = null;
			} else
				configService.setHttpProxyPort(this.httpProxyPort);

			Utilities.addGlobalMessageToContext("general_modifications_saved",
					"general_modifications_saved", FacesMessage.SEVERITY_INFO);
		} catch (Exception e) {
			Utilities.addGlobalMessageToContext("error_occurred",
					"error_occurred", FacesMessage.SEVERITY_ERROR);
			return;
		}
	}


	// --------------------------------------------------------------------
	// AccessWhitelist
	// --------------------------------------------------------------------
	public void refreshAccessWhitelist() {
		logger.debug("refreshAccessWhitelist()");

		this.accessAdminUiSessionTimeout = this.mdmSystemConfiguration
				.getGuiSessionTimeout();
		this.accessSspSessionTimeout = this.mdmSystemConfiguration
				.getSspSessionTimeout();
		accessSelectableSessionTimeouts = new ArrayList<SelectItem>(6);
		accessSelectableSessionTimeouts.add(new SelectItem(300L, Utilities
				.getLocalizedMessage("general_interval_5minutes")));
		accessSelectableSessionTimeouts.add(new SelectItem(600L, Utilities
				.getLocalizedMessage("general_interval_10minutes")));
		accessSelectableSessionTimeouts.add(new SelectItem(900L, Utilities
				.getLocalizedMessage("general_interval_15minutes")));
		accessSelectableSessionTimeouts.add(new SelectItem(1800L, Utilities
				.getLocalizedMessage("general_interval_30minutes")));
		accessSelectableSessionTimeouts.add(new SelectItem(2700L, Utilities
				.getLocalizedMessage("general_interval_45minutes")));
		accessSelectableSessionTimeouts.add(new SelectItem(3600L, Utilities
				.getLocalizedMessage("general_interval_60minutes")));

		String tmp = this.mdmSystemConfiguration.getGuiAccessIpWhitelist();
		if (tmp != null && !tmp.isEmpty()) {
			this.accessWhiteListAdminIps = new ArrayList<String>(
					Arrays.asList(tmp.split(",")));
		} else {
			this.accessWhiteListAdminIps = new ArrayList<String>();
		}

		tmp = this.mdmSystemConfiguration.getSspAccessIpWhitelist();
		if (tmp != null && !tmp.isEmpty()) {
			this.accessWhiteListSspIps = new ArrayList<String>(
					Arrays.asList(tmp.split(",")));
		} else {
			this.accessWhiteListSspIps = new ArrayList<String>();
		}

	}


	/**
	 * Editable only with the right and while working in the MTA account.
	 */
	public boolean checkUpdateAccessWhitelistTab(boolean methodCallByUi) {
		return SecurityUtilities.hasUserSufficientRights("EDIT_ACCESS_SETTINGS",
				methodCallByUi)
				&& this.sessionInformation.isMtaWorkingInMtaAccount();

	}


	public void onSaveAccessWhitelistSettings() {
		logger.debug("onSaveAccessWhitelistSettings()");

		if (!checkUpdateAccessWhitelistTab(false))
			return;

		try {

			this.configService
					.setAdminUiSessionTimeout(this.accessAdminUiSessionTimeout);
			this.configService
					.setSspSessionTimeout(this.accessSspSessionTimeout);

			if (this.accessWhiteListAdminIps != null
					&& !this.accessWhiteListAdminIps.isEmpty()) {
				StringBuilder sb = new StringBuilder();
				for (String string : this.accessWhiteListAdminIps) {
					sb.append(string);
					sb.append(",");
				}
				this.configService.setGuiAccessIpWhitelist(sb.substring(0,
						sb.length() - 1).toString());
			} else {
				this.configService.setGuiAccessIpWhitelist("");
			}
			if (this.accessWhiteListSspIps != null
					&& !this.accessWhiteListSspIps.isEmpty()) {
				StringBuilder sb = new StringBuilder();
				for (String string : this.accessWhiteListSspIps) {
					sb.append(string);
					sb.append(",");
				}
				this.configService.setSspAccessIpWhitelist(sb.substring(0,
						sb.length() - 1).toString());
			} else {
				this.configService.setSspAccessIpWhitelist("");
			}
			this.accessWhiteListAdminIp = "";
			this.accessWhiteListSspIp = "";
			Utilities.addGlobalMessageToContext("general_modifications_saved",
					"general_modifications_saved", FacesMessage.SEVERITY_INFO);
		} catch (Exception e) {
			Utilities.addGlobalMessageToContext("error_occurred",
					"error_occurred", FacesMessage.SEVERITY_ERROR);
			return;
		}

	}


	// --------------------------------------------------------------------
	// SSL Certificate
	// --------------------------------------------------------------------

	public boolean checkEditSSLCertificatesTab(boolean methodCallByUi) {
		// Editable only with the right and while working in the MTA account.
		return SecurityUtilities.hasUserSufficientRights(
				"UPDATE_SSLCERTIFICATE_SETTINGS", methodCallByUi)
				&& sessionInformation.isMtaWorkingInMtaAccount();
	}


	/**
	 * Adds an uploaded server certificate to the in-memory map, PEM text first and raw DER second.
	 * A known fingerprint is refused, and the four-certificate limit is checked only on save.
	 */
	public void onUploadSSLCertificate(FileUploadEvent event) {
		logger.debug("onUploadSSLCertificate()");

		if (!checkEditSSLCertificatesTab(false))
			return;

		if (this.sslCertificates == null)
			sslCertificates = new HashMap<String, CertInfo>();

		if (event.getFile() == null) {
			logger.error("onUploadSSLCertificate() - uploadedFile is null");
			return;
		}
		if (event.getFile().getSize() == 0) {
			Utilities.addGlobalMessageToContext("file_size_0", "file_size_0",
					FacesMessage.SEVERITY_ERROR);
			return;
		}

		InputStream in = null;
		try {
			// --- read given file
			in = event.getFile().getInputstream();
			byte[] uploadedBytes = new byte[(int) event.getFile().getSize()];

			logger.debug("uploaded ssl certificate size is "
					+ event.getFile().getSize());

			int read = 0;
			int pos = 0;
			byte[] buf = new byte[1024];
			while ((read = in.read(buf)) != -1) {
				System.arraycopy(buf, 0, uploadedBytes, pos, read);
				pos += read;
			}

			// accepted formats:
			// - PEM
			// - DER (base 64 encoded before parsing)
			CertInfo info = null;
			try {
				info = CertInfo.readCertificate(new String(uploadedBytes));
			} catch (Exception e) {
				try {
					info = CertInfo.readCertificate(Base64
							.encodeBase64String(uploadedBytes));
				} catch (Exception e2) {
					logger.warn("could not read x.509 certificate", e2);
					Utilities.addGlobalMessageToContext(
							"x509_cert_not_readable", "x509_cert_not_readable",
							FacesMessage.SEVERITY_ERROR);
					return;
				}
			}
			if (this.sslCertificates.containsKey(info.getFingerprint())) {
				Utilities.addGlobalMessageToContext(
						"certificate_alreadyExists",
						"certificate_alreadyExists", FacesMessage.SEVERITY_ERROR);
				return;
			}

			// else add the new cert
			this.sslCertificates.put(info.getFingerprint(), info);
			Utilities.addGlobalMessageToContext("new_value_set_please_save",
					"new_value_set_please_save", FacesMessage.SEVERITY_INFO);

		} catch (Exception e) {
			logger.error("onUploadSSLCertificate() - Exception occurred:", e);
			Utilities.addGlobalMessageToContext("error_occurred",
					"error_occurred", FacesMessage.SEVERITY_ERROR);
		} finally {
			if (in != null)
				try {
					in.close();
				} catch (Exception e) {
					logger.warn("could not close input stream ", e);
				}
		}
	}


	
	// --------------------------------------------------------------------
	// VPP Tokens
	// --------------------------------------------------------------------

	public boolean checkUpdateVppTab(boolean methodCallByUi) {
		// Needs the right and iOS available for the customer, and must not be working in the MTA
		// account; the user's own iOS flag is not checked here.
		return SecurityUtilities.hasUserSufficientRights(
				"UPDATE_VPP_SETTINGS", methodCallByUi)
				&& isPlatformIosAvailable()
				&& !this.sessionInformation.isMtaWorkingInMtaAccount();
	}




	/**
	 * Reads the uploaded token file line by line, parsing each line as a Base64 JSON token, so the
	 * last line is what remains in vppsToken. The token stays unencrypted in the field until
	 * onSaveVPPSettings checks and encrypts it.
	 */
	public void onUploadVppSToken(FileUploadEvent event) {
		logger.debug("onUploadVppSToken()");

		if (!checkUpdateVppTab(false))
			return;

		this.vppsToken = null;

		if (event.getFile() == null) {
			logger.error("onUploadVppSToken() - uploadedFile is null");
			return;
		}
		if (event.getFile().getSize() == 0) {
			Utilities.addGlobalMessageToContext("file_size_0", "file_size_0",
					FacesMessage.SEVERITY_ERROR);
			return;
		}

		BufferedReader reader = null;
		try {
			// --- read given file
			InputStream in = event.getFile().getInputstream();
			reader = new BufferedReader(new InputStreamReader(in));
			String line = null;
			while ((line = reader.readLine()) != null) {
				this.vppsToken = line;
				VppSToken tmp = VppSToken.fromJsonStringB64(this.vppsToken);
				this.vppsTokenExpiryDate = tmp.getExpiryDate();
				this.vppsTokenOrganization = tmp.getOrganizationName();
			}
			Utilities.addGlobalMessageToContext("new_value_set_please_save",
					"new_value_set_please_save", FacesMessage.SEVERITY_INFO);

		} catch (Exception e) {
			logger.error("onUploadVppSToken() - Exception occurred: ", e);
			Utilities.addGlobalMessageToContext("error_occurred",
					"error_occurred", FacesMessage.SEVERITY_ERROR);
		} finally {
			if (reader != null)
				try {
					reader.close();
				} catch (Exception e) {
					logger.warn("could not close input stream ", e);
				}
		}

	}


	/**
	 * Suggests two-letter ISO country codes that start with the query, ignoring case. "d" returns
	 * DE, DJ, DK, DM, DO and DZ.
	 */
	public List<String> onCompleteCountryCode(String query) {
		logger.debug("onCompleteCountryCode()");

		List<String> results = new ArrayList<String>();
		String[] countries = Locale.getISOCountries();
		for (String country : countries) {
			if (country.toLowerCase().startsWith(query.toLowerCase()))
				results.add(country);
		}
		return results;
	}


    /**
     * Saves the audit log settings; when enabling, generates the audit log keys that are not set yet.
     */
    public void onSaveAuditLogSettings() {

        // Saves the audit log switch. When enabling with neither key set, two new keys are
        // generated and both stored before the switch. If either generation failed, an error is
        // shown and the switch is not stored.
        if (!checkUpdateAuditLogTab(false)) {
            return;
        }

        if (auditLogActive) {
            String key1 = null;
            String key2 = null;

            // Each key is generated only when its setting is missing; a null result means
            // generation failed.
            if (!mdmSystemConfiguration.isCoreAuditLogChecksumKeySet()) {
                key1 = generateAuditLogKey();
            }

            if (!mdmSystemConfiguration.isCoreAuditLogKeySet()) {
                key2 = generateAuditLogKey();
            }

            // all properties not set yet
            if (!mdmSystemConfiguration.isCoreAuditLogChecksumKeySet()
                    && !mdmSystemConfiguration.isCoreAuditLogKeySet() && key1 != null && key2 != null) {

                mdmSystemConfiguration.setConfiguration("config.core.auditLogKey", key1, sessionInformation.getUserName(), true);
                mdmSystemConfiguration.setConfiguration("config.core.auditLogChecksumKey", key2, sessionInformation.getUserName(), true);
            } else {
                // keys are missing and could not be generated
                if (!mdmSystemConfiguration.isCoreAuditLogChecksumKeySet()
                        && !mdmSystemConfiguration.isCoreAuditLogKeySet() && (key1 == null || key2 == null)) {
                    Utilities.addGlobalMessageToContext("error_occurred", "error_occurred",
                            FacesMessage.SEVERITY_ERROR);

                    return;
                }
            }
        }

        // Stored as text through BooleanParser, the form refreshAuditLog reads back through
        // isAuditLogEnabled.
        mdmSystemConfiguration.setConfiguration("config.core.auditLogEnabled", BooleanParser.parseStringText(auditLogActive),
                sessionInformation.getUserName());

        Utilities.addGlobalMessageToContext("general_modifications_saved", "general_modifications_saved",
                FacesMessage.SEVERITY_INFO);
    }


    /**
     * Builds a key from 64 random bytes hashed with SHA-256, giving 32 bytes. It encrypts them
     * with the system AES key and init vector and returns the encoded text. It returns null when
     * hashing or encryption fails, and the AES key is zero-filled either way.
     */
    protected String generateAuditLogKey() {
        byte[] encKey = null;
        try {
            encKey = mdmSystemConfiguration.generateAesKey();

            byte[] auditLogKey = new byte[64];
            SecureRandom rnd = new SecureRandom();
            rnd.nextBytes(auditLogKey);

            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(auditLogKey);
            byte[] digest = md.digest();

            return AES.encryptAndEncode(digest, encKey, mdmSystemConfiguration.getAesInitVector());
        } catch (NoSuchAlgorithmException | EncryptionException e) {
            logger.error("could not generate key", e);
        } finally {
            if (encKey != null) {
                Arrays.fill(encKey, (byte) 0);
            }
        }

        return null;

    }


    /**
     * @param methodCallByUi:
     *            true if check was called from website, false if it was an internal check
     * @return true if user is sufficient rights are present
     */
    public boolean checkUpdateAuditLogTab(boolean methodCallByUi) {
        // Only the EDIT_AUDITLOG_SETTINGS right decides.
        return SecurityUtilities.hasUserSufficientRights("EDIT_AUDITLOG_SETTINGS", methodCallByUi);
    }


    /**
     * On failure the old customer object stays in place and only a message is added, so callers go
     * on with the previous copy.
     */
    private void reloadCustomer() {
        try {
            this.customer = customerService.get(sessionInformation.getCustomerId());
        } catch (PersistenceOperationException pe) {
            logger.error("could not load customer with id " + sessionInformation.getCustomerId()
                    + " - database error");
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
        } catch (ObjectNotFoundException onf) {
            logger.error("could not find customer with id " + sessionInformation.getCustomerId(), onf);
            Utilities.addGlobalMessageToContext("could_not_find", "could_not_find",
                    FacesMessage.SEVERITY_ERROR);
        }
    }


    /*************** LDAP ******************/

    /**
     * @param methodCallByUi:
     *            true if check was called from website, false if it was an internal check
     * @return true if user is sufficient rights are present
     */
    public boolean checkUpdateLdapTab(boolean methodCallByUi) {
        return SecurityUtilities.hasUserSufficientRights("UPDATE_LDAP_SETTINGS", methodCallByUi);
    }


    public boolean checkUpdateSgnTab(boolean methodCallByUi) {
        // SGN is editable only with the right, an advanced license, outside the MTA account and
        // with user management mode "external".
        final String userManagementMode = customer.getPropertyValue("general.usermanagement.mode");
        return SecurityUtilities.hasUserSufficientRights("UPDATE_SGN_SETTINGS", methodCallByUi)
                && customer.getAdvancedLicense()
                && !sessionInformation.isMtaWorkingInMtaAccount()
                && "external".equals(userManagementMode);
    }


    /**
     * Stores the SGN settings. The service URL must already be known from an uploaded zip. Its
     * certificate is imported into the truststore under the customer id followed by "sgn", for
     * example "42sgn". A failed import only logs, and the customer is saved either way.
     */
    public void onSaveSgnSettings() {
        logger.debug("onSaveSgnSettings()");

        if (!checkUpdateSgnTab(false)) {
            return;
        }

        if (this.sgnServiceUlr == null) {
            logger.error("SGN service URL not set");
            Utilities.addGlobalMessageToContext("user_settings_sgn_upload_valid_zip",
                    "user_settings_sgn_upload_valid_zip", FacesMessage.SEVERITY_ERROR);
            return;
        }

        // import the certificate of the sgn url into the truststore
        try {
            certImporter.importCertificateIntoTruststore(this.sgnServiceUlr, customer.getCustomerId() + "sgn");
        } catch (Exception e) {
            logger.warn("could not check or trust SSL certificates", e);
        }

        saveCustomer();
    }


    /**
     * Reads the uploaded SGN zip and takes its service URL into sgnServiceUlr and the customer
     * property sgn.serverUrl. The URL is reset first, so a failed upload leaves it null and
     * onSaveSgnSettings refuses to save.
     */
    public void onUploadSgnZip(FileUploadEvent event) {
        logger.debug("onUploadSgnZip()");
        if (!checkUpdateSgnTab(false)) {
            return;
        }

        // reset customer server url
        this.sgnServiceUlr = null;

        this.uploadedSgnFile = event.getFile();
        if (uploadedSgnFile == null) {
            logger.error("onUploadSgnZip() - uploadedFile is null");
            return;
        }

        // reject empty files
        if (uploadedSgnFile.getSize() == 0) {
            Utilities.addGlobalMessageToContext("file_size_0", "file_size_0", FacesMessage.SEVERITY_ERROR);
            return;
        }

        InputStream in = null;
        try {
            in = uploadedSgnFile.getInputstream();

            // The whole upload is read into memory before ConfigPackageTools extracts the URL from
            // it.
            ByteArrayInputStream bais = new ByteArrayInputStream(org.apache.commons.io.IOUtils.toByteArray(in));
            logger.debug("uploaded SGN zip file size is " + uploadedSgnFile.getSize());
            this.sgnServiceUlr = ConfigPackageTools.extractServiceUrl(bais);
            customer.setProperty("sgn.serverUrl", this.sgnServiceUlr);

        } catch (ParseException pe) {
            logger.error("could not parsed SGN zip file", pe);
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred",
                    FacesMessage.SEVERITY_ERROR);
        } catch (Exception e) {
            logger.error("onUploadSgnZip() - Exception occurred: ", e);
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred",
                    FacesMessage.SEVERITY_ERROR);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                    logger.warn("could not close input stream " , e);
                }
            }
        }
    }


    /**
     * Creates the customer's SGN certificate if needed and saves the customer when one was made.
     * It then sends the certificate's encoded bytes as the download "smc_cert.cer". It calls the
     * rights check with true, unlike the save handlers.
     */
    public void onCreateSgnCertificate() {
        logger.debug("onCreateSgnCertificate()");

        if (!checkUpdateSgnTab(true)) {
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            logger.error("user has insufficient rights, action not allowed.");
            return;
        }

        try {
            boolean created = CustomerUtils.createSGNCertificateIfNecessary(customer, mdmSystemConfiguration);
            if (created) {
                // ensure that the newly generated certificate is stored in the database
                logger.info("saving the new created customer sgn keypair");
                saveCustomer();
            }
        } catch (Exception e) {
            logger.error("could not create and save customer smc pki", e);
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            return;
        }

        OutputStream out = null;

        byte[] customerKey = new byte[0];

        try {

            // The key is generated from the session's customer id, which matches the loaded
            // customer.
            customerKey = mdmSystemConfiguration.generateCustomerSpecificKey(sessionInformation.getCustomerId());

            X509Certificate caCert = CustomerUtils.getCustomerSGNCertificate(customer, customerKey);

            FacesContext context = FacesContext.getCurrentInstance();
            HttpServletResponse response = (HttpServletResponse) context.getExternalContext().getResponse();

            response.setContentType("application/x-x509-ca-cert");

            String fileName = "smc_cert.cer";

            response.setHeader("Content-Disposition", "attachment;filename=\"" + fileName
                    + "\"");

            out = response.getOutputStream();

            out.write(caCert.getEncoded());

            out.flush();

            // Marks the response complete so no page is rendered over the written certificate.
            FacesContext.getCurrentInstance().responseComplete();

        } catch (Exception e) {
            logger.error("could not write smc crt file", e);
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
        } finally {
            IOUtils.closeQuietly(out);

            if (customerKey != null) {
                Arrays.fill(customerKey, (byte) 0);
            }
        }
    }


    public void refreshSgn() {
        logger.debug("refreshSgn()");
        // A missing property gives null, which onSaveSgnSettings treats as not set.
        this.sgnServiceUlr = CustomerUtils.getPropertyValueOrDefault(customer,
                "sgn.serverUrl", null);
    }


    /**
     * Loads the DEP tab. Server token and account details are both stored encrypted with the
     * customer's key, and both must be present. The token is decrypted to a ServerToken JSON
     * object and its access token expiry parsed; then the account details are decrypted. On
     * failure expiry and details are cleared.
     */
    public void refreshAppleDep() {
        logger.debug("refreshAppleDep()");

        String accountInformationEnc = CustomerUtils.getPropertyValueOrDefault(customer,
                "apple.dep.accountDetails", null);

        String serverTokenEnc = CustomerUtils.getPropertyValueOrDefault(customer,
                "apple.dep.serverToken", null);

        // if there is no token or account information, leave account data empty
        if (serverTokenEnc != null && accountInformationEnc != null) {
            //details need to be read out
            byte[] customerKey = new byte[0];
            try {
                customerKey = mdmSystemConfiguration.generateCustomerSpecificKey(sessionInformation.getCustomerId());

                // read out server token from customer properties
                byte[] serverTokenDec = AES.decodeAndDecrypt(serverTokenEnc, customerKey,
                        mdmSystemConfiguration.getAesInitVector());
                appleDepServerToken = JSONTools.fromJson(serverTokenDec, ServerToken.class);

                this.appleDepServerExpiryDate = Date.from(ZonedDateTime.parse(this.appleDepServerToken.getAccessTokenExpiry()).toInstant());


                //read out account information
                byte[] accountInformationDec = AES.decodeAndDecrypt(accountInformationEnc, customerKey,
                        mdmSystemConfiguration.getAesInitVector());
                this.appleDepAccountDetails = JSONTools.fromJson(accountInformationDec, AccountDetails.class);

            } catch (Exception e) {
                this.appleDepServerExpiryDate = null;
                this.appleDepAccountDetails = null;
                logger.error("could not read out server token and/or account information for apple dep", e);
                Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            } finally {
                if (customerKey != null) {
                    Arrays.fill(customerKey, (byte) 0);
                    customerKey = null;
                }
            }
        }
    }


    /*************** Apple D.E.P. ******************/

    /**
     * @param methodCallByUi:
     *            true if check was called from website, false if it was an internal check
     * @return true if user is sufficient rights are present
     */
    public boolean checkUpdateAppleDEPTab(boolean methodCallByUi) {
        // Needs the right, must not be working in the MTA account, and iOS must be available and
        // enabled.
        return SecurityUtilities.hasUserSufficientRights("UPDATE_APPLE_DEP_SETTINGS", methodCallByUi)
                && !sessionInformation.isMtaWorkingInMtaAccount()
                && isPlatformIosAvailable()
                && isPlatformIos();
    }


    /**
     * Saves the customer and takes over a newly uploaded server token.
     */
    public void onSaveAppleDEPSettings() {
        logger.debug("onSaveAppleDEPSettings()");

        if (!checkUpdateAppleDEPTab(false)) {
            return;
        }

        // The upload handler has already put the encrypted token and account details into the
        // customer, so this save stores them.
        saveCustomer();

        // The token is promoted after saving, so refreshAppleDepProfiles below can load the
        // profiles of a new token.
        if(this.tempAppleDepServerToken != null) {
            this.appleDepServerToken = this.tempAppleDepServerToken;
        }
        refreshAppleDepProfiles();
    }


    /**
     * Sends the DEP public key as a PEM download named from the server FQDN and the customer name.
     * The faces context comes from facesContextService rather than the static FacesContext.
     */
    public void onGetAppleDEPCertificate() {
        logger.debug("onGetAppleDEPCertificate()");

        if (!checkUpdateAppleDEPTab(true)) {
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            logger.error("user has insufficient rights, action not allowed.");
            return;
        }

        OutputStream out = null;

        try {

            FacesContext context = facesContextService.getFacesContext();
            HttpServletResponse response = (HttpServletResponse) context.getExternalContext().getResponse();

            response.setContentType("application/x-pem-file");

            String fileName = "apple_dep_" + mdmSystemConfiguration.getCoreServerFqdn() + "_" + customer.getName() + "_kpub.pem";

            response.setHeader("Content-Disposition", "attachment;filename=\"" + fileName
                    + "\"");

            out = response.getOutputStream();

            appleDepService.writeAppleDepPublicKeyToOutputStreamPEMFormat(customer, out);

            context.responseComplete();

        } catch (AppleDepPublicKeyCreationException ce) {
            logger.error("could not create apple dep key", ce);
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
        } catch (AppleDepPublicKeyReadoutException re) {
            logger.error("could not read out apple dep key", re);
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
        } catch (Exception e) {
            logger.error("could not write smc PEM file", e);
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
        } finally {
            IOUtils.closeQuietly(out);

        }
    }


    /**
     * Decrypts the uploaded DEP server token for this customer, authenticates with it and fetches
     * the account details. Both are encrypted into customer properties, and the display fields are
     * updated only after both steps succeed. Saving is left to onSaveAppleDEPSettings.
     */
    public void onUploadAppleDepServerToken(final FileUploadEvent event) {
        logger.debug("onUploadAppleDepServerToken()");

        if (!checkUpdateAppleDEPTab(false)) {
            return;
        }

        if (event.getFile() == null) {
            logger.error("onUploadAppleDepServerToken() - uploadedFile is null");
            return;
        }

        if (event.getFile().getSize() == 0) {
            Utilities.addGlobalMessageToContext("file_size_0", "file_size_0", FacesMessage.SEVERITY_ERROR);
            return;
        }

        InputStream inputStream = null;

        byte[] customerKey = new byte[0];

        this.tempAppleDepServerToken = null;
        try {
            byte[] initVector = mdmSystemConfiguration.getAesInitVector();

            customerKey = mdmSystemConfiguration.generateCustomerSpecificKey(customer.getCustomerId());

            inputStream = event.getFile().getInputstream();
            tempAppleDepServerToken = appleDepService.decryptServerToken(inputStream, customer);
            // The token is encrypted for storage before authentication, but the property is
            // written only after the account details arrive.
            final String encryptedForProps = AES.encryptAndEncode(StringUtils.getBytesUtf8(JSONTools.toJsonString(tempAppleDepServerToken)), customerKey,
                    initVector);

            appleDepWebserviceInterface.authenticate(tempAppleDepServerToken);
            AccountDetails accountDetailsTmp = appleDepWebserviceInterface.getAccountDetails();

            final String encryptedAccountDataForProps = AES.encryptAndEncode(StringUtils.getBytesUtf8(JSONTools.toJsonString(accountDetailsTmp)), customerKey,
                    initVector);

            this.appleDepAccountDetails = accountDetailsTmp;
            this.appleDepServerExpiryDate = Date.from(ZonedDateTime.parse(this.tempAppleDepServerToken.getAccessTokenExpiry()).toInstant());

            customer.setProperty("apple.dep.serverToken", encryptedForProps);
            customer.setProperty("apple.dep.accountDetails", encryptedAccountDataForProps);

            Utilities.addGlobalMessageToContext("new_value_set_please_save", "new_value_set_please_save", FacesMessage.SEVERITY_INFO);
        }
        catch (AppleDepInvalidServerTokenException | AppleDepWebserviceException wsEx) {
            logger.error("onUploadAppleDepServerToken() - Exception occurred while requesting account details: ", wsEx);
            Utilities.addGlobalMessageToContext("user_settings_apple_dep_exception_accountDetails", "user_settings_apple_dep_exception_accountDetails", FacesMessage.SEVERITY_ERROR);
        }
        catch (AppleDepServerTokenDecryptionException stDecEx) {
            logger.error("onUploadAppleDepServerToken() - Exception occurred while decrypting server token: ", stDecEx);
            Utilities.addGlobalMessageToContext("user_settings_apple_dep_exception_decryptServerToken", "user_settings_apple_dep_exception_decryptServerToken", FacesMessage.SEVERITY_ERROR);
        }
        catch (Exception e) {
            logger.error("onUploadAppleDepServerToken() - Exception occurred: ", e);
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
        } finally {
            org.apache.commons.io.IOUtils.closeQuietly(inputStream);
            if (customerKey != null) {
                Arrays.fill(customerKey, (byte) 0);
                customerKey = null;
            }
        }
    }


    /**
     * Rebuilds the DEP profile edit state, the deleted list and the profile choices. Profiles are
     * loaded, with their assigned device counts, only when a server token exists. A load failure
     * sets appleDepProfiles to null.
     */
    public void refreshAppleDepProfiles() {
        logger.debug("refreshAppleDepProfiles()");
        final String userManagementMode = this.customer.getPropertyValue("general.usermanagement.mode");

        // Any mode other than "none", such as "external", allows user authentication; an empty or
        // missing mode leaves the flag as it was.
        if ((userManagementMode != null) && (!userManagementMode.isEmpty()) && !userManagementMode.equals("none")) {
            this.allowDepUserAuthentication = true;
        }

        // The hint appears when no APNS keystore is stored or refreshApns found it expired.
        if ((this.customer.getPropertyValue("APPLE_PUSHSERVER_PKCS12_KEYSTORE") == null) || this.apnsKeystoreValidToExpired) {
            this.showDepProfileApnsHint = true;
        }

        this.tmpDepProfile = new AppleDepProfile();
        this.tmpDepProfileJson = new DepProfile();

        this.selectableDepProfiles = new ArrayList<>();
        this.deletedDepProfiles = new ArrayList<>();
        this.selectableDepProfiles.add(new SelectItem("0", Utilities.getLocalizedMessage("general_none")));

        this.selectedDefaultProfileId = this.customer.getPropertyValue("apple.dep.defaultProfile");
        // A missing default profile is shown as the "0" entry, meaning none.
        if ((this.selectedDefaultProfileId == null) || this.selectedDefaultProfileId.isEmpty()) {
            this.selectedDefaultProfileId = "0";
        }

        try {
            if (this.appleDepServerToken != null) {
                this.appleDepProfiles = this.appleDepProfileService.list();
                this.appleDepProfiles.forEach(entity -> entity.setDevicesCount(this.appleDepProfileService.countAssignedDevices(entity)));
                this.appleDepProfiles.forEach(entity -> this.selectableDepProfiles.add(new SelectItem(entity.getProfileUUID(), entity.getProfileName())));
            }
        } catch (Exception e) {
            this.appleDepProfiles = null;
            this.logger.error("could not read apple dep profiles", e);
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
        }
    }


    public boolean checkUpdateAppleDEPProfilesTab(final boolean methodCallByUi) {
        this.logger.debug("checkUpdateAppleDEPProfilesTab()");

        return SecurityUtilities.hasUserSufficientRights("UPDATE_APPLE_DEP_PROFILE_SETTINGS", methodCallByUi) &&
                !sessionInformation.isMtaWorkingInMtaAccount() &&
                (this.appleDepServerToken != null) &&
                isPlatformIosAvailable() &&
                isPlatformIos();
    }


    /**
     * Saves the DEP profiles in three ordered steps. Every profile is defined again at the web
     * service, which returns a new UUID. Then the profiles are saved locally. Then the profiles
     * marked for deletion are removed remotely and locally, and the default profile is stored. Any
     * failing step returns, skipping the later ones.
     */
    public void onSaveAppleDEPProfilesSettings() {
        this.logger.debug("onSaveAppleDEPProfileSettings()");

        if (!this.checkUpdateAppleDEPProfilesTab(false))
            return;

        /* First, commit local changes to the Apple webservice. */
        try {
            for (AppleDepProfile depProfile : this.appleDepProfiles) {
                DepProfile depProfileJson = JSONTools.fromJsonB64(depProfile.getJson(), DepProfile.class);
                DefineAndAssignProfileResponse response = this.appleDepWebserviceInterface.defineProfile(depProfileJson);

                /* Update local references to the profile UUID, it has changed. */
                if (this.selectedDefaultProfileId.equals(depProfile.getProfileUUID())) {
                    this.selectedDefaultProfileId = response.getProfileUUID();
                }

                // The new UUID goes into both the JSON and the entity, so later saves match the
                // service.
                depProfileJson.setProfileUUID(response.getProfileUUID());
                depProfile.setProfileUUID(response.getProfileUUID());
                depProfile.setJson(JSONTools.toJsonStringB64(depProfileJson));
            }
        } catch (final Exception ex) {
            this.logger.error("communication error while committing changes to apple dep webservice", ex);
            Utilities.addGlobalMessageToContext("user_settings_apple_dep_exception_communicationError", "user_settings_apple_dep_exception_communicationError", FacesMessage.SEVERITY_ERROR);
            return;
        }

        /* Then, save the updated profiles to the database. Do not save the deleted device profiles now. */
        try {
            this.appleDepProfiles.forEach(entity -> this.appleDepProfileService.save(entity));
        } catch (final ConcurrentModificationException ex) {
            this.logger.error("could not save apple dep profiles", ex);
            Utilities.addGlobalMessageToContext("could_not_save", "could_not_save", FacesMessage.SEVERITY_ERROR);
            return;
        } catch (final Exception ex) {
            this.logger.error("could not save apple dep profiles", ex);
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            return;
        }

        /* Last, delete profiles that were marked as deleted. Delete them from the webservice first and - afterwards
         * - from our local database. */
        try {
            for (AppleDepProfile depProfile : this.deletedDepProfiles) {
                List<String> deviceSerialNumbers = new ArrayList<>();

                this.appleDepProfileService.getAssignedDevices(depProfile).forEach(entity -> deviceSerialNumbers.add(entity.getSerialNumber()));

                // Devices are unassigned at the web service only when the deleted profile still
                // has devices.
                if (!deviceSerialNumbers.isEmpty()) {
                    this.appleDepWebserviceInterface.removeProfile(deviceSerialNumbers);
                }
            }
        } catch (final Exception ex) {
            this.logger.error("communication error while committing changes to apple dep webservice", ex);
            Utilities.addGlobalMessageToContext("user_settings_apple_dep_exception_removeProfileError", "user_settings_apple_dep_exception_removeProfileError", FacesMessage.SEVERITY_ERROR);
            return;
        }

        try {
            // Local deletion happens only after the remote removal succeeded for every deleted
            // profile.
            this.deletedDepProfiles.forEach(entity -> this.appleDepProfileService.delete(entity));

            if ("0".equals(this.selectedDefaultProfileId)) {
                this.customer.deleteProperty("apple.dep.defaultProfile");
            } else {
                this.customer.setProperty("apple.dep.defaultProfile", this.selectedDefaultProfileId);
            }

            this.saveCustomer();
        } catch (final ConcurrentModificationException ex) {
            this.logger.error("could not save apple dep profiles", ex);
            Utilities.addGlobalMessageToContext("could_not_save", "could_not_save", FacesMessage.SEVERITY_ERROR);
            return;
        } catch (final Exception ex) {
            this.logger.error("could not save apple dep profiles", ex);
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            return;
        }

        this.refreshAppleDepProfiles();
    }


    /**
     * Removes by position from the list being edited; the profile JSON changes only when
     * onApplyDepProfile runs.
     */
    public void onDeleteSupervisingHostCertificate(int index) {
        this.logger.debug("onDeleteSupervisingHostCertificate()");

        this.depSupervisingHostCertificates.remove(index);
    }


    /**
     * Adds one uploaded X.509 certificate to the supervising host list, refusing a fingerprint
     * already present. CertificateFactory accepts DER and Base64 PEM alike.
     */
    public void onUploadSupervisingHostCertificate(final FileUploadEvent event) {
        this.logger.debug("onUploadSupervisingHostCertificate()");

        InputStream in = null;

        try {
            UploadedFile uploadedFile = event.getFile();

            if (uploadedFile == null)
                return;

            if (uploadedFile.getSize() == 0) {
                Utilities.addGlobalMessageToContext("file_size_0", "file_size_0", FacesMessage.SEVERITY_ERROR);
                return;
            }

            in = new BufferedInputStream(uploadedFile.getInputstream());

            try {
                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                X509Certificate toBeImported = (X509Certificate) cf.generateCertificate(in);
                CertInfo toBeImportedInfo = CertInfo.fromCertificate(toBeImported);
                CertInfo alreadyImportedInfo;

                for (X509Certificate cert : this.depSupervisingHostCertificates) {
                    alreadyImportedInfo = CertInfo.fromCertificate(cert);

                    if (toBeImportedInfo.getFingerprint().equals(alreadyImportedInfo.getFingerprint())) {
                        Utilities.addGlobalMessageToContext("certificate_alreadyExists", "certificate_alreadyExists", FacesMessage.SEVERITY_ERROR);
                        return;
                    }
                }

                this.depSupervisingHostCertificates.add(toBeImported);
            } catch (final Exception ex) {
                this.logger.warn("could not read x.509 certificate", ex);
                Utilities.addGlobalMessageToContext("x509_cert_not_readable", "x509_cert_not_readable", FacesMessage.SEVERITY_ERROR);
            } finally {
                uploadedFile = null;
            }

        } catch (final Exception ex) {
            this.logger.error("could not upload certificate", ex);
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (final Exception e) {
                    this.logger.warn("could not close input stream ", e);
                }
            }
        }
    }


    /**
     * Prepares the profile dialog. A new profile gets a random UUID and defaults: pairing allowed,
     * supervised, mandatory, support contact from tc.email and tc.phone, no skipped setup items.
     * An existing profile's JSON fills the device group, the skip flags and the supervising host
     * certificates.
     */
    public void onShowEditDepProfile(final boolean createNew, final int index) {
        this.logger.debug("onShowEditDepProfile()");
        this.tmpDepProfileJson = null;

        if (createNew) {
            this.tmpDepProfileJson = new DepProfile();
            this.tmpDepProfile = new AppleDepProfile();
            this.selectedDeviceGroupId = null;
            this.tmpDepProfile.setDepDevices(new ArrayList<>());
            this.tmpDepProfile.setProfileUUID(UUID.randomUUID().toString());
            this.tmpDepProfile.setCustomer(this.customer);
            this.depSupervisingHostCertificates = new ArrayList<>();

            this.tmpDepProfile.setNewProfile(true);

            // pre-fill tmpDepProfile with reasonable defaults
            this.tmpDepProfileJson.setAllowPairing(true);
            this.tmpDepProfileJson.setSupportEmailAddress(this.customer.getPropertyValue("tc.email"));
            this.tmpDepProfileJson.setSupportPhoneNumber(this.customer.getPropertyValue("tc.phone"));
            this.tmpDepProfileJson.setSupervised(true);
            this.tmpDepProfileJson.setMandatory(true);

            this.setupItemAndroid = false;
            this.setupItemAppleId = false;
            this.setupItemBiometric = false;
            this.setupItemDiagnostics = false;
            this.setupItemLocation = false;
            this.setupItemPasscode = false;
            this.setupItemPayment = false;
            this.setupItemRestore = false;
            this.setupItemSiri = false;
            this.setupItemTos = false;
            this.setupItemZoom = false;
        } else {
            this.tmpDepProfile = this.appleDepProfiles.get(index);
            this.tmpDepProfileJson = this.tmpDepProfile.toJson();
            this.selectedDeviceGroupId = this.tmpDepProfile.getDeviceGroup().getDeviceGroupId();
            this.depSupervisingHostCertificates = new ArrayList<>();

            // Skip items become flags, so ["Siri","TOS"] sets setupItemSiri and setupItemTos and
            // leaves the rest false.
            Set<String> setupItems = new HashSet<>();
            setupItems.addAll(this.tmpDepProfileJson.getSkipSetupItems());

            this.setupItemAndroid = setupItems.contains("Android");
            this.setupItemAppleId = setupItems.contains("AppleID");
            this.setupItemBiometric = setupItems.contains("Biometric");
            this.setupItemDiagnostics = setupItems.contains("Diagnostics");
            this.setupItemLocation = setupItems.contains("Location");
            this.setupItemPasscode = setupItems.contains("Passcode");
            this.setupItemPayment = setupItems.contains("Payment");
            this.setupItemRestore = setupItems.contains("Restore");
            this.setupItemSiri = setupItems.contains("Siri");
            this.setupItemTos = setupItems.contains("TOS");
            this.setupItemZoom = setupItems.contains("Zoom");

            if (!this.allowDepUserAuthentication) {
                // this value is not relevant if user authentication is set to "none"
                this.tmpDepProfile.setUserAuthentication(false);
            }

            CertificateFactory cf;

            try {
                cf = CertificateFactory.getInstance("X.509");
            } catch (final CertificateException e) {
                this.logger.error(e);
                Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
                return;
            }

            if (this.tmpDepProfileJson.getSupervisingHostCerts() != null) { // may be null
                for (String cert : this.tmpDepProfileJson.getSupervisingHostCerts()) {
                    // Each stored certificate is Base64 DER, decoded before parsing. One
                    // unreadable entry stops loading without opening the dialog.
                    InputStream in = new ByteArrayInputStream(Base64.decodeBase64(cert));

                    try {
                        this.depSupervisingHostCertificates.add((X509Certificate) cf.generateCertificate(in));
                    } catch (final Exception ex) {
                        this.logger.warn("could not read x.509 certificate", ex);
                        Utilities.addGlobalMessageToContext("x509_cert_not_readable", "x509_cert_not_readable", FacesMessage.SEVERITY_ERROR);
                        return;
                    } finally {
                        IOUtils.closeQuietly(in);
                    }
                }
            }
        }

        this.showDepProfileDialog = true;
    }


    /**
     * Drops the edit objects, so a closed dialog leaves no pending changes in them.
     */
    public void onCloseEditDepProfileDialog() {
        this.logger.debug("onCloseEditDepProfileDialog()");

        this.showDepProfileDialog = false;
        this.tmpDepProfileJson = new DepProfile();
        this.tmpDepProfile = new AppleDepProfile();
    }


    public void onConfirmDeleteDepProfile() {
        this.logger.debug("onConfirmDeleteDepProfile()");

        this.showDepProfileDeleteDialog = false;

        /* Schedule the profile for deletion. This will allow us to "undo" this change, as long, as this change
         * hasn't been saved to the database. */
        this.deletedDepProfiles.add(this.tmpDepProfile);
        // The profile object itself is removed from the visible list; saving deletes it through
        // deletedDepProfiles.
        this.appleDepProfiles.remove(this.appleDepProfiles.indexOf(this.tmpDepProfile));

        // A deleted default profile resets the default choice to "0".
        if (this.selectedDefaultProfileId.equals(this.tmpDepProfile.getProfileUUID())) {
            this.selectedDefaultProfileId = "0";
        }

        /* Remove the deleted profile from the selectable profiles. */
        final Iterator<SelectItem> it = this.selectableDepProfiles.iterator();

        // Only the first matching entry is removed; UUIDs are unique within the list.
        while (it.hasNext()) {
            if (it.next().getValue().equals(this.tmpDepProfile.getProfileUUID())) {
                it.remove();
                break;
            }
        }

        Utilities.addGlobalMessageToContext("new_value_set_please_save", "new_value_set_please_save", FacesMessage.SEVERITY_INFO);
    }


    public void onCancelDeleteDepProfile() {
        this.logger.debug("onCancelDeleteDepProfile()");

        this.showDepProfileDeleteDialog = false;
    }


    /**
     * Only opens the confirmation and remembers the profile at that list position.
     */
    public void onDeleteDepProfile(final int index) {
        this.logger.debug("onDeleteDepProfile()");

        this.showDepProfileDeleteDialog = true;
        this.tmpDepProfile = this.appleDepProfiles.get(index);
    }


    /**
     * Builds the profile JSON from the dialog. Anchor certificates are all current server SSL
     * certificates; supervising host certificates are Base64 DER. An existing profile gets the
     * serials of its assigned devices, and the skip items come from the flags. The org magic comes
     * from the account details, and the enrollment URL ends with the customer id. The profile is
     * added to the lists when new.
     */
    public void onApplyDepProfile() {
        this.logger.debug("onApplyDepProfile()");

        List<String> supervisingHostCerts = new ArrayList<>();
        List<String> anchorCerts = new ArrayList<>();
        List<String> setupItems = new ArrayList<>();

        // Uses the in-memory SSL map, so unsaved changes in the SSL tab also reach the profile.
        this.sslCertificates.forEach((k, v) -> anchorCerts.add(v.getB64ASN1DER()));

        try {
            for (X509Certificate cert : this.depSupervisingHostCertificates) {
                supervisingHostCerts.add(Base64.encodeBase64String(cert.getEncoded()));
            }
        } catch (final CertificateEncodingException e) {
            this.logger.error(e);
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            return;
        }

        // An existing profile's device list is rebuilt from the database; a new profile has no
        // devices yet.
        if (!this.tmpDepProfile.isNewProfile()) {
            this.tmpDepProfileJson.setDevices(new ArrayList<>());

            this.appleDepProfileService.getAssignedDevices(this.tmpDepProfile).forEach(entity -> this.tmpDepProfileJson.addDeviceSerialNumber(entity.getSerialNumber()));

            if (this.logger.isDebugEnabled()) {
                this.tmpDepProfileJson.getDevices().forEach(entity -> this.logger.debug("added " + entity + " to depProfileJson"));
            }
        }

        this.appleDepDialogTabviewIndex = 0;
        this.showDepProfileDialog = false;

        // The id is looked up in the map from init; an id not in it gives a null device group.
        this.tmpDepProfile.setDeviceGroup(this.deviceGroupById.get(this.selectedDeviceGroupId));

        this.tmpDepProfileJson.setProfileName(this.tmpDepProfile.getProfileName());

        if (this.setupItemAndroid) {
            setupItems.add("Android");
        }

        if (this.setupItemAppleId) {
            setupItems.add("AppleID");
        }

        if (this.setupItemBiometric) {
            setupItems.add("Biometric");
        }

        if (this.setupItemDiagnostics) {
            setupItems.add("Diagnostics");
        }

        if (this.setupItemLocation) {
            setupItems.add("Location");
        }

        if (this.setupItemPasscode) {
            setupItems.add("Passcode");
        }

        if (this.setupItemPayment) {
            setupItems.add("Payment");
        }

        if (this.setupItemRestore) {
            setupItems.add("Restore");
        }

        if (this.setupItemSiri) {
            setupItems.add("Siri");
        }

        if (this.setupItemTos) {
            setupItems.add("TOS");
        }

        if (this.setupItemZoom) {
            setupItems.add("Zoom");
        }

        this.tmpDepProfileJson.setSkipSetupItems(setupItems);

        this.tmpDepProfileJson.setSupervisingHostCerts(supervisingHostCerts);
        this.tmpDepProfileJson.setAnchorCerts(anchorCerts);
        this.tmpDepProfileJson.setOrgMagic(this.appleDepAccountDetails.getServerUUID());

        // The server name comes from mdmSystemConfiguration for the customer's FQDN. For customer
        // 42 the URL path ends in /client-api/auto-enrollment/dep/42.
        String serverUrl = this.mdmSystemConfiguration.getCustomerizedServerUrl(this.userBean.getCustomerFqdn());
        this.tmpDepProfileJson.setUrl("https://" + serverUrl + "/client-api/auto-enrollment/dep/" + this.sessionInformation.getCustomerId());

        this.tmpDepProfile.setJson(JSONTools.toJsonStringB64(this.tmpDepProfileJson));

        boolean foundProfile = false;

        // The profile counts as known when a choice with its UUID exists; then only the label is
        // updated, otherwise profile and choice are added.
        for (SelectItem si : this.selectableDepProfiles) {
            if (si.getValue().equals(this.tmpDepProfile.getProfileUUID())) {
                foundProfile = true;
                si.setLabel(this.tmpDepProfile.getProfileName());
            }
        }

        if (!foundProfile) {
            this.appleDepProfiles.add(this.tmpDepProfile);
            this.selectableDepProfiles.add(new SelectItem(this.tmpDepProfile.getProfileUUID(), this.tmpDepProfile.getProfileName()));
        }

        Utilities.addGlobalMessageToContext("new_value_set_please_save", "new_value_set_please_save", FacesMessage.SEVERITY_INFO);
    }


    /**
     * Editable only with the right and while working in the MTA account.
     */
    public boolean checkUpdateSystemMessagesTab(boolean methodCallByUi) {
        return SecurityUtilities.hasUserSufficientRights("UPDATE_SYSTEM_MESSAGES", methodCallByUi)
                && sessionInformation.isMtaWorkingInMtaAccount();
    }


    /**
     * Loads all system messages and sorts them with SystemMessageComparator, the order
     * onApplySystemMessage restores after each change. It also resets pending deletions, the edit
     * message and the severity choices.
     */
    public void refreshSystemMessages() {
        logger.debug("refreshSystemMessages()");

        try {
            systemMessages = systemMessageService.listAllSortedByStartDate();
            Collections.sort(systemMessages, new SystemMessageComparator());
        } catch (PersistenceOperationException e) {
            logger.error("could not list system messages - database error", e);
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            return;
        } catch (ConcurrentModificationException e) {
            logger.error("could not list system messages - database error", e);
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            return;
        }

        systemMessagesToRemove = new ArrayList<>();

        systemMessage = systemMessageService.create();

        systemMessageSeverities = new ArrayList<>();
        systemMessageSeverities.add(new SelectItem(SystemMessageSeverity.note, Utilities.getLocalizedMessage("user_settings_systemSetup_tab_systemMessages_severity_note")));
        systemMessageSeverities.add(new SelectItem(SystemMessageSeverity.warning, Utilities.getLocalizedMessage("user_settings_systemSetup_tab_systemMessages_severity_warning")));
        systemMessageSeverities.add(new SelectItem(SystemMessageSeverity.critical, Utilities.getLocalizedMessage("user_settings_systemSetup_tab_systemMessages_severity_critical")));
        // Fixed at refresh time, so a page left open keeps offering the same earliest date.
        minSelectionDate = new Date(getCurrentTimeMillis());
    }


    /**
     * Every "now" in the system message handling goes through this one method.
     */
    public long getCurrentTimeMillis() {
        return System.currentTimeMillis();
    }


    /**
     * New default message: empty texts, severity note, hidden from users and admins, starting now
     * with no end.
     */
    public void createNewValidSystemMessage() {
        systemMessage = systemMessageService.create();

        systemMessage.setSubject("");
        systemMessage.setMessage("");
        systemMessage.setSeverity(SystemMessageSeverity.note);
        systemMessage.setVisibleForUsers(false);
        systemMessage.setVisibleForAdmins(false);
        systemMessage.setStartDate(new Date(getCurrentTimeMillis()));
        systemMessage.setEndDate(null);
    }


    /**
     * Checks the message text for length first, then for allowed content. Each failure is attached
     * to the editor component and returns false.
     */
    public boolean validateMessageInput() {
        // Validate length:
        if (!validateLength(systemMessage.getMessage())) {
            Utilities.addErrorToComponent("systemSetupTabViewForm:editorSystemMessageMessage", "user_settings_systemSetup_tab_systemMessages_message_maxLength", "user_settings_systemSetup_tab_systemMessages_message_maxLength", new String[]{MAX_MSG_TEXT_LENGTH.toString()}, FacesMessage.SEVERITY_ERROR);
            return false;
        }

        // Validate content:
        if (!Utilities.validatePrettyInput(systemMessage.getMessage())) {
            Utilities.addErrorToComponent("systemSetupTabViewForm:editorSystemMessageMessage", "user_settings_systemSetup_tab_systemMessages_message_invalid", "user_settings_systemSetup_tab_systemMessages_message_invalid", FacesMessage.SEVERITY_ERROR);
            return false;
        }

        return true;
    }


    /**
     * Null and empty pass. 500 characters pass, 501 fail, with MAX_MSG_TEXT_LENGTH as the limit.
     */
    public boolean validateLength(String message) {
        if (message == null || message.length() == 0) {
            return true;
        } else if (message.length() > MAX_MSG_TEXT_LENGTH) {
            return false;
        } else {
            return true;
        }
    }


    /**
     * Called when the user clicks the 'New' button in the 'Set/Edit System Messages'
     * dialog.
     */
    public void onNewSystemMessage() {
        logger.debug("onNewSystemMessage()");

        if (!checkUpdateSystemMessagesTab(false)) {
            return;
        }

        // Null means nothing is restored on cancel, because a new message is not yet in the list.
        systemMessageOriginal = null;
        createNewValidSystemMessage();
        showSystemMessagesEditDialog = true;
        newSystemMessage = true;
    }


    /**
     * Called when the user clicks the 'Edit' button in the 'Set/Edit System Messages'
     * dialog.
     */
    public void onEditSystemMessage(SystemMessage systemMessage) {
        logger.debug("onEditSystemMessage()");  //NOSONAR

        if (!checkUpdateSystemMessagesTab(false)) {
            return;
        }

        // The list element is edited directly, which is why the snapshot below is taken.
        this.systemMessage = systemMessage;

        systemMessageOriginal = new SystemMessage();
        systemMessageOriginal.setSubject(systemMessage.getSubject());
        systemMessageOriginal.setMessage(systemMessage.getMessage());
        systemMessageOriginal.setSeverity(systemMessage.getSeverity());
        systemMessageOriginal.setVisibleForAdmins(systemMessage.getVisibleForAdmins());
        systemMessageOriginal.setVisibleForUsers(systemMessage.getVisibleForUsers());
        systemMessageOriginal.setStartDate(systemMessage.getStartDate());
        systemMessageOriginal.setEndDate(systemMessage.getEndDate());

        showSystemMessagesEditDialog = true;
        newSystemMessage = false;
    }


    /**
     * Called when the user clicks the 'Apply' button in the
     * 'Edit/New System Messages' dialog.
     */
    public void onApplySystemMessage() {
        logger.debug("onApplySystemMessage()");

        if (!checkUpdateSystemMessagesTab(false)) {
            return;
        }

        if (!validateMessageInput()) {
            return;
        }

        // The end may be missing or equal to the start; only an end before the start is refused.
        if (systemMessage.getEndDate() != null && systemMessage.getStartDate().after(systemMessage.getEndDate())) {
            Utilities.addGlobalMessageToContext("user_settings_systemSetup_tab_systemMessages_invalidDates", "user_settings_systemSetup_tab_systemMessages_invalidDates", FacesMessage.SEVERITY_ERROR);
            return;
        }

        // An edited message is already in the list, so only a new one is added.
        if (newSystemMessage) {
            systemMessages.add(systemMessage);
        }

        // Sort it after every change:
        Collections.sort(systemMessages, new SystemMessageComparator());

        showSystemMessagesEditDialog = false;
        newSystemMessage = false;

        systemMessageOriginal = null;

        createNewValidSystemMessage();

        Utilities.addGlobalMessageToContext("new_value_set_please_save", "new_value_set_please_save", FacesMessage.SEVERITY_INFO);
    }


    /**
     * Is called when user clicks 'cancel' in the
     * 'Edit System Messages' dialog
     */
    public void onCancelEditSystemMessage() {
        logger.debug("onCancelEditSystemMessage()");  //NOSONAR

        if (!checkUpdateSystemMessagesTab(false)) {
            return;
        }

        // Copies the snapshot back field by field, undoing the in-place edits.
        if (systemMessageOriginal != null) {
            systemMessage.setSubject(systemMessageOriginal.getSubject());
            systemMessage.setMessage(systemMessageOriginal.getMessage());
            systemMessage.setSeverity(systemMessageOriginal.getSeverity());
            systemMessage.setVisibleForAdmins(systemMessageOriginal.getVisibleForAdmins());
            systemMessage.setVisibleForUsers(systemMessageOriginal.getVisibleForUsers());
            systemMessage.setStartDate(systemMessageOriginal.getStartDate());
            systemMessage.setEndDate(systemMessageOriginal.getEndDate());

            systemMessageOriginal = null;
        }

        showSystemMessagesEditDialog = false;

        createNewValidSystemMessage();
    }



    /**
     * Called when the user clicks the 'Delete' button in the 'Set/Edit System Messages'
     * dialog.
     */
    public void onDeleteSystemMessage(SystemMessage systemMessage) {
        logger.debug("onDeleteSystemMessage()");  //NOSONAR

        if (!checkUpdateSystemMessagesTab(false)) {
            return;
        }

        this.systemMessage = systemMessage;
        showSystemMessagesDeleteDialog = true;
    }


    /**
     * Is called when user clicks 'cancel' in the
     * 'Delete System Messages' dialog
     */
    public void onCancelDeleteSystemMessage() {
        logger.debug("onCancelDeleteSystemMessage()");  //NOSONAR

        if (!checkUpdateSystemMessagesTab(false)) {
            return;
        }

        showSystemMessagesDeleteDialog = false;
        createNewValidSystemMessage();
    }


    /**
     * Is called when user clicks 'delete' in the 'Delete System Messages' dialog
     */
    public void onConfirmDeleteSystemMessage() {
        logger.debug("onConfirmDeleteSystemMessage()");  //NOSONAR

        if (!checkUpdateSystemMessagesTab(false)) {
            return;
        }

        // Only stored messages have an id; a new unsaved message just leaves the list.
        if (systemMessage.getSystemmessageId() != null) {
            systemMessagesToRemove.add(systemMessage.getSystemmessageId());
        }

        systemMessages.remove(systemMessage);

        showSystemMessagesDeleteDialog = false;

        createNewValidSystemMessage();

        Utilities.addGlobalMessageToContext("new_value_set_please_save", "new_value_set_please_save", FacesMessage.SEVERITY_INFO);
    }


    /**
     * Called when the user clicks the 'Save' button in the system settings view
     */
    public void onSaveSystemMessages() {
        logger.debug("onSaveSystemMessages()");  //NOSONAR

        if (!checkUpdateSystemMessagesTab(false)) {
            return;
        }

        try {
            // Sends the whole list plus the ids to delete in one call, so adds, edits and deletes
            // are applied together.
            systemMessageService.syncSystemMessages(systemMessages, systemMessagesToRemove);

            // save 'last update' timestamp in the configuration:
            logger.debug("setting update timestamp for system messages");  //NOSONAR
            // Records the change time as epoch milliseconds under the user name "system".
            mdmSystemConfiguration.setConfiguration("config.systemmessage.lastUpdateTimeStamp", String.valueOf(new Date().getTime()), "system");

            Utilities.addGlobalMessageToContext("general_modifications_saved", "general_modifications_saved", FacesMessage.SEVERITY_INFO);
        } catch (PersistenceOperationException poe) {
            logger.error("could not save systemMessages", poe);
            Utilities.addGlobalMessageToContext("could_not_save", "could_not_save", FacesMessage.SEVERITY_ERROR);
        } catch (OperationFailedException e) {
            logger.error("could not save systemMessages", e);
            Utilities.addGlobalMessageToContext("could_not_save", "could_not_save", FacesMessage.SEVERITY_ERROR);
        } catch (ObjectNotFoundException e) {
            logger.error("Object could not be deleted. Most likely it has been modified or deleted in the meantime.", e);
            Utilities.addGlobalMessageToContext("could_not_save", "could_not_save", FacesMessage.SEVERITY_ERROR);
        } catch (ConcurrentModificationException cme) {
            logger.warn("could not save systemMessages", cme);
            Utilities.addGlobalMessageToContext("could_not_save", "could_not_save", FacesMessage.SEVERITY_ERROR);
        } finally {
            // Runs after success and failure alike, so pending deletions are dropped and the list
            // shows the stored state. This reload is not passed through SystemMessageComparator.
            try {
                systemMessagesToRemove = new ArrayList<>();
                systemMessages = systemMessageService.listAllSortedByStartDate();
            } catch (PersistenceOperationException e) {
                logger.error("could not list system messages - database error", e);
                Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            } catch (ConcurrentModificationException e) {
                logger.error("could not list system messages - concurrency error", e);
                Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            }
        }
    }


    // /////////////////////////////////////////////////////////////////////////
    //
    // FILE UPLOAD SIZE LIMIT
    // ///////////////////////////////////////////////////////////////////////

    public void refreshFileUploadSizeLimit() {
        logger.debug("refreshFileUploadSizeLimit()");

        // Bytes to whole MiB by integer division: 52428800 becomes 50, and 1.5 MiB becomes 1.
        fileUploadMaxApkSize = mdmSystemConfiguration.getCoreMaxFilesizeApk() / 1024L / 1024L;
        fileUploadMaxIpaSize = mdmSystemConfiguration.getCoreMaxFilesizeIpa() / 1024L / 1024L;
        fileUploadMaxDocumentsSize = mdmSystemConfiguration.getCoreMaxFilesizeDocument() / 1024L / 1024L;
    }


    /**
     * Stores the three limits converted from MiB to bytes, so 50 becomes 52428800.
     */
    public void onSaveFileUploadSizeLimits() {
        logger.debug("onSaveFileUploadSizeLimits()");  //NOSONAR

        if (!checkEditFileUploadSizeTab(false)) {
            return;
        }

        try {
            mdmSystemConfiguration.setConfiguration("config.core.maxFilesizeApk", String.valueOf(fileUploadMaxApkSize * 1024L * 1024L), sessionInformation.getUserName());
            mdmSystemConfiguration.setConfiguration("config.core.maxFilesizeIpa", String.valueOf(fileUploadMaxIpaSize * 1024L * 1024L), sessionInformation.getUserName());
            mdmSystemConfiguration.setConfiguration("config.core.maxFilesizeDocument", String.valueOf(fileUploadMaxDocumentsSize * 1024L * 1024L), sessionInformation.getUserName());
            facesContextService.addGlobalMessageToContext("general_modifications_saved", FacesMessage.SEVERITY_INFO);
        } catch (PersistenceOperationException poe) {
            logger.error("could not save file upload limits", poe);
            facesContextService.addGlobalMessageToContext("could_not_save", FacesMessage.SEVERITY_ERROR);
        } catch (ObjectNotFoundException e) {
            logger.error("Object could not be deleted. Most likely it has been modified or deleted in the meantime.", e);
            facesContextService.addGlobalMessageToContext("could_not_save", FacesMessage.SEVERITY_ERROR);
        } catch (ConcurrentModificationException cme) {
            logger.warn("could not save file upload limits", cme);
            facesContextService.addGlobalMessageToContext("could_not_save", FacesMessage.SEVERITY_ERROR);
        }
    }


    /**
     * Editable only with the right and while working in the MTA account.
     */
    public boolean checkEditFileUploadSizeTab(boolean methodCallByUi) {
        return SecurityUtilities.hasUserSufficientRights("EDIT_FILE_UPLOAD_SIZE", methodCallByUi)
                && sessionInformation.isMtaWorkingInMtaAccount();
    }


    public boolean isSmcaaS() {
        return smcaas;
    }


    public boolean isPlatformAndroid() {
        return platformAndroid;
    }


    public boolean isPlatformIos() {
        return platformIos;
    }


    public boolean isPlatformAndroidAvailable() {
        return platformAndroidAvailable;
    }


    public boolean isPlatformIosAvailable() {
        return platformIosAvailable;
    }


    /**
     * Null validity counts as expired; otherwise the day-level comparison of isLicenseExpired
     * decides.
     */
    public boolean isAdvancedLicenseExpired() {
        if (advancedLicenseValidUntil != null) {
            return isLicenseExpired(advancedLicenseValidUntil.getTime());
        } else
        // If advancedLicenseValidUntil is null the license is treated as
        // invalid:
        {
            return true;
        }
    }


    public boolean isStandardLicenseExpired() {
        if (standardLicenseValidUntil != null) {
            return isLicenseExpired(standardLicenseValidUntil.getTime());
        } else
        // If standardLicenseValidUntil is null the license is treated as
        // invalid:
        {
            return true;
        }
    }



    public UploadedFile getUploadedAPNSKeystoreFile() {
        return uploadedAPNSKeystoreFile;
    }


    public void setUploadedAPNSKeystoreFile(UploadedFile uploadedAPNSKeystoreFile) {
        this.uploadedAPNSKeystoreFile = uploadedAPNSKeystoreFile;
    }



    /**
     * Get the APNS Keystore Topic
     *
     * @return the Keystore topic
     */
    public String getApnsKeystoreTopic() {
        return apnsKeystoreTopic;
    }


    /**
     * Set the APNS Keystore Topic
     *
     * @param apnsKeystoreTopic the Keystore topic
     */
    public void setApnsKeystoreTopic(String apnsKeystoreTopic) {
        this.apnsKeystoreTopic = apnsKeystoreTopic;
    }


    /**
     * Get the APNS Keystore Development flag
     *
     * @return the Keystore development flag
     */
    public Boolean getApnsKeystoreDevelopment() {
        return apnsKeystoreDevelopment;
    }


    /**
     * Set the APNS Keystore Development flag
     *
     * @param apnsKeystoreDevelopment true or false
     */
    public void setApnsKeystoreDevelopment(Boolean apnsKeystoreDevelopment) {
        this.apnsKeystoreDevelopment = apnsKeystoreDevelopment;
    }


    /**
     * The date that the apns keystore is valid to
     *
     * @return the date the keystore is valid to
     */
    public Date getApnsKeystoreValidTo() {
        return apnsKeystoreValidTo;
    }


    /**
     * Set the date that the apns keystore is valid to
     *
     * @param apnsKeystoreValidTo the date the keystore is valid to
     */
    public void setApnsKeystoreValidTo(Date apnsKeystoreValidTo) {
        this.apnsKeystoreValidTo = apnsKeystoreValidTo;
    }


    /**
     * The apple id
     *
     * @return apple id
     */
    public String getApnsAppleId() {
        return apnsAppleId;
    }


    /**
     * Set the apple id
     *
     * @param apnsAppleId apple id
     */
    public void setApnsAppleId(String apnsAppleId) {
        this.apnsAppleId = apnsAppleId;
    }


    /**
     * The apple id entered on the upload form
     *
     * @return apple id
     */
    public String getApnsAppleIdUpload() {
        return apnsAppleIdUpload;
    }


    /**
     * Set the apple id when uploading a keystore
     *
     * @param apnsAppleIdUpload apple id
     */
    public void setApnsAppleIdUpload(String apnsAppleIdUpload) {
        this.apnsAppleIdUpload = apnsAppleIdUpload;
    }


    /**
     * Returns true if the keystore has expired or false if not
     *
     * @return true if the keystore has expired or false if not
     */
    public boolean isApnsExpired() {
        return apnsKeystoreValidToExpired;
    }


    public String getUploadedKeyStorePassword() {
        return uploadedKeyStorePassword;
    }


    public void setUploadedKeyStorePassword(String uploadedKeyStorePassword) {
        this.uploadedKeyStorePassword = uploadedKeyStorePassword;
    }


    public boolean isShowAPNSConfirmationDialog()
    {
        return showAPNSConfirmationDialog;
    }


    public void setShowAPNSConfirmationDialog( boolean showAPNSConfirmationDialog )
    {
        this.showAPNSConfirmationDialog = showAPNSConfirmationDialog;
    }


    public List< CertInfo > getReapCertificates()
    {
        return reapCertificates;
    }


    public void setReapCertificates( List< CertInfo > reapCertificates )
    {
        this.reapCertificates = reapCertificates;
    }


    /**
     * values() is a view of the map, so removals and additions show up without rebuilding. Before
     * refreshSSLCertificates has run this returns null.
     */
    public Collection< CertInfo > getSslCertificates()
        {
            if( sslCertificates == null ) {
                return null;
            }
            return sslCertificates.values();
        }


        public void setSslCertificates( Collection< CertInfo > sslCertificates )
        {
            // Values from the view are ignored.
        }


    public List< CertInfo > getNacCertificates()
    {
        return nacCertificates;
    }


    public void setNacCertificates( List< CertInfo > nacCertificates )
    {
        this.nacCertificates = nacCertificates;
    }


    public String getScepServerUrl()
    {
        return scepServerUrl;
    }


    public void setScepServerUrl( String scepServerUrl )
    {
        this.scepServerUrl = scepServerUrl;
    }


    public String getScepServerChallengeUrl()
    {
        return scepServerChallengeUrl;
    }


    public void setScepServerChallengeUrl( String scepServerChallengeUrl )
    {
        this.scepServerChallengeUrl = scepServerChallengeUrl;
    }


    public String getScepChallengeUser()
    {
        return scepChallengeUser;
    }


    public void setScepChallengeUser( String scepChallengeUser )
    {
        this.scepChallengeUser = scepChallengeUser;
    }


    public String getScepChallengePwd()
    {
        return scepChallengePwd;
    }


    public void setScepChallengePwd( String scepChallengePwd )
    {
        this.scepChallengePwd = scepChallengePwd;
    }


    public String getScepChallengeLength()
    {
        return scepChallengeLength;
    }


    public void setScepChallengeLength( String scepChallengeLength )
    {
        this.scepChallengeLength = scepChallengeLength;
    }


    public String getScepChallengeCharacters()
    {
        return scepChallengeCharacters;
    }


    public void setScepChallengeCharacters( String scepChallengeCharacters )
    {
        this.scepChallengeCharacters = scepChallengeCharacters;
    }


    public boolean isShowAirplayDeleteConfirmationDialog()
    {
        return showAirplayDeleteConfirmationDialog;
    }


    public void setShowAirplayDeleteConfirmationDialog( boolean showAirplayDeleteConfirmationDialog )
    {
        this.showAirplayDeleteConfirmationDialog = showAirplayDeleteConfirmationDialog;
    }


    public IOSAirPlayDestinationConfiguration getTmpAirPlayDestinationConfig()
    {
        return tmpAirPlayDestinationConfig;
    }


    public void setTmpAirPlayDestinationConfig( IOSAirPlayDestinationConfiguration tmpAirPlayDestinationConfig )
    {
        this.tmpAirPlayDestinationConfig = tmpAirPlayDestinationConfig;
    }


    public String getTmpAirPlayDestinationDeviceName()
    {
        return tmpAirPlayDestinationDeviceName;
    }


    public void setTmpAirPlayDestinationDeviceName( String tmpAirPlayDestinationDeviceName )
    {
        this.tmpAirPlayDestinationDeviceName = tmpAirPlayDestinationDeviceName;
    }


    public String getTmpAirPlayDestinationMacAddress()
    {
        return tmpAirPlayDestinationMacAddress;
    }


    public void setTmpAirPlayDestinationMacAddress( String tmpAirPlayDestinationMacAddress )
    {
        this.tmpAirPlayDestinationMacAddress = tmpAirPlayDestinationMacAddress;
    }


    public String getTmpAirPlayDestinationPwd()
    {
        return tmpAirPlayDestinationPwd;
    }


    public void setTmpAirPlayDestinationPwd( String tmpAirPlayDestinationPwd )
    {
        this.tmpAirPlayDestinationPwd = tmpAirPlayDestinationPwd;
    }


    public boolean isShowAirplayEditDialog()
    {
        return showAirplayEditDialog;
    }


    public void setShowAirplayEditDialog( boolean showAirplayEditDialog )
    {
        this.showAirplayEditDialog = showAirplayEditDialog;
    }


    public boolean isApnsKeystoreValidToExpired()
    {
        return apnsKeystoreValidToExpired;
    }


    public void setApnsKeystoreValidToExpired( boolean apnsKeystoreValidToExpired )
    {
        this.apnsKeystoreValidToExpired = apnsKeystoreValidToExpired;
    }


    public String getVppsToken()
    {
        return vppsToken;
    }


    public void setVppsToken( String vppsToken )
    {
        this.vppsToken = vppsToken;
    }


    public String getVppsTokenAppleId()
    {
        return vppsTokenAppleId;
    }


    public void setVppsTokenAppleId( String vppsTokenAppleId )
    {
        this.vppsTokenAppleId = vppsTokenAppleId;
    }


    public Date getVppsTokenUploadDate()
    {
        return vppsTokenUploadDate;
    }


    public void setVppsTokenUploadDate( Date vppsTokenUploadDate )
    {
        this.vppsTokenUploadDate = vppsTokenUploadDate;
    }


    public Date getVppsTokenExpiryDate()
    {
        return vppsTokenExpiryDate;
    }


    public void setVppsTokenExpiryDate( Date vppsTokenExpiryDate )
    {
        this.vppsTokenExpiryDate = vppsTokenExpiryDate;
    }


    public String getVppsTokenOrganization()
    {
        return vppsTokenOrganization;
    }


    public void setVppsTokenOrganization( String vppsTokenOrganization )
    {
        this.vppsTokenOrganization = vppsTokenOrganization;
    }


    /**
     * Accounts for which sessionInformation reports isMtaAccount() can always edit these fields.
     * For every other account, the answer is the negated configuration flag. Both
     * injected collaborators must be present by the time the view asks, or this throws
     * NullPointerException.
     */
    public boolean isOriginatorFieldsEditable()
    {
        if( sessionInformation.isMtaAccount() )
            return true;
        return !mdmSystemConfiguration.isGuiSomeSettingsModifiableByMtaOnly();
    }


    public boolean isShowVPPConfirmationDialog()
    {
        return showVPPConfirmationDialog;
    }


    public void setShowVPPConfirmationDialog( boolean showVPPConfirmationDialog )
    {
        this.showVPPConfirmationDialog = showVPPConfirmationDialog;
    }


    public String getCiscoUsername()
    {
        return ciscoUsername;
    }


    public void setCiscoUsername( String ciscoUsername )
    {
        this.ciscoUsername = ciscoUsername;
    }


    public String getCiscoPasswordNew()
    {
        return ciscoPasswordNew;
    }


    public void setCiscoPasswordNew( String ciscoPasswordNew )
    {
        this.ciscoPasswordNew = ciscoPasswordNew;
    }


    public String getCiscoPasswordConfirm()
    {
        return ciscoPasswordConfirm;
    }


    public void setCiscoPasswordConfirm( String ciscoPasswordConfirm )
    {
        this.ciscoPasswordConfirm = ciscoPasswordConfirm;
    }


    public String getCiscoRedirectUrl()
    {
        return ciscoRedirectUrl;
    }


    public void setCiscoRedirectUrl( String ciscoRedirectUrl )
    {
        this.ciscoRedirectUrl = ciscoRedirectUrl;
    }


    public boolean isCiscoPasswordDontMatch()
    {
        return ciscoPasswordDontMatch;
    }


    public void setCiscoPasswordDontMatch( boolean ciscoPasswordDontMatch )
    {
        this.ciscoPasswordDontMatch = ciscoPasswordDontMatch;
    }


    public boolean isCiscoPasswordEqualLoginName()
    {
        return ciscoPasswordEqualLoginName;
    }


    public void setCiscoPasswordEqualLoginName( boolean ciscoPasswordEqualLoginName )
    {
        this.ciscoPasswordEqualLoginName = ciscoPasswordEqualLoginName;
    }


    public boolean isCiscoPasswordNotSet()
    {
        return ciscoPasswordNotSet;
    }


    public void setCiscoPasswordNotSet( boolean ciscoPasswordNotSet )
    {
        this.ciscoPasswordNotSet = ciscoPasswordNotSet;
    }


    public boolean isCiscoRedirectUrlNotSet()
    {
        return ciscoRedirectUrlNotSet;
    }


    public void setCiscoRedirectUrlNotSet( boolean ciscoRedirectUrlNotSet )
    {
        this.ciscoRedirectUrlNotSet = ciscoRedirectUrlNotSet;
    }


    public boolean isCiscoValid()
    {
        return ciscoValid;
    }


    public void setCiscoValid( boolean ciscoValid )
    {
        this.ciscoValid = ciscoValid;
    }


    public String getCiscoOldPwd()
    {
        return ciscoOldPwd;
    }


    public void setCiscoOldPwd( String ciscoOldPwd )
    {
        this.ciscoOldPwd = ciscoOldPwd;
    }


    public String getCheckpointUsername()
    {
        return checkpointUsername;
    }


    public void setCheckpointUsername( String checkpointUsername )
    {
        this.checkpointUsername = checkpointUsername;
    }


    public String getCheckpointPasswordNew()
    {
        return checkpointPasswordNew;
    }


    public void setCheckpointPasswordNew( String checkpointPasswordNew )
    {
        this.checkpointPasswordNew = checkpointPasswordNew;
    }


    public String getCheckpointPasswordConfirm()
    {
        return checkpointPasswordConfirm;
    }


    public void setCheckpointPasswordConfirm( String checkpointPasswordConfirm )
    {
        this.checkpointPasswordConfirm = checkpointPasswordConfirm;
    }


    public boolean isCheckpointPasswordDontMatch()
    {
        return checkpointPasswordDontMatch;
    }


    public void setCheckpointPasswordDontMatch( boolean checkpointPasswordDontMatch )
    {
        this.checkpointPasswordDontMatch = checkpointPasswordDontMatch;
    }


    public boolean isCheckpointPasswordEqualLoginName()
    {
        return checkpointPasswordEqualLoginName;
    }


    public void setCheckpointPasswordEqualLoginName( boolean checkpointPasswordEqualLoginName )
    {
        this.checkpointPasswordEqualLoginName = checkpointPasswordEqualLoginName;
    }


    public boolean isCheckpointPasswordNotSet()
    {
        return checkpointPasswordNotSet;
    }


    public void setCheckpointPasswordNotSet( boolean checkpointPasswordNotSet )
    {
        this.checkpointPasswordNotSet = checkpointPasswordNotSet;
    }


    public boolean isCheckpointValid()
    {
        return checkpointValid;
    }


    public void setCheckpointValid( boolean checkpointValid )
    {
        this.checkpointValid = checkpointValid;
    }


    public String getCheckpointOldPwd()
    {
        return checkpointOldPwd;
    }


    public void setCheckpointOldPwd( String checkpointOldPwd )
    {
        this.checkpointOldPwd = checkpointOldPwd;
    }


    public boolean isCiscoPasswordPresent()
    {
        return isCiscoPasswordPresent;
    }


    public void setCiscoPasswordPresent( boolean isCiscoPasswordPresent )
    {
        this.isCiscoPasswordPresent = isCiscoPasswordPresent;
    }


    public boolean isCheckpointPasswordPresent()
    {
        return isCheckpointPasswordPresent;
    }


    public void setCheckpointPasswordPresent( boolean isCheckpointPasswordPresent )
    {
        this.isCheckpointPasswordPresent = isCheckpointPasswordPresent;
    }


    public String getSelectedNacType()
    {
        return selectedNacType;
    }


    public void setSelectedNacType( String selectedNacType )
    {
        this.selectedNacType = selectedNacType;
    }


    public List< SelectItem > getSelectableNacTypes()
    {
        return selectableNacTypes;
    }


    public void setSelectableNacTypes( List< SelectItem > selectableNacTypes )
    {
        this.selectableNacTypes = selectableNacTypes;
    }


    public boolean isShowCisco()
    {
        return showCisco;
    }


    public void setShowCisco( boolean showCisco )
    {
        this.showCisco = showCisco;
    }


    public String getAdvancedLicenseKey()
    {
        return advancedLicenseKey;
    }


    public void setAdvancedLicenseKey( String advancedLicenseKey )
    {
        this.advancedLicenseKey = advancedLicenseKey;
    }


    public Date getAdvancedLicenseValidUntil()
    {
        return advancedLicenseValidUntil;
    }


    public void setAdvancedLicenseValidUntil( Date advancedLicenseValidUntil )
    {
        this.advancedLicenseValidUntil = advancedLicenseValidUntil;
    }


    public String getAdvancedNumberOfLicenses()
    {
        return advancedNumberOfLicenses;
    }


    public void setAdvancedNumberOfLicenses( String advancedNumberOfLicenses )
    {
        this.advancedNumberOfLicenses = advancedNumberOfLicenses;
    }


    public String getAdvancedActiveLicenseKey()
    {
        return advancedActiveLicenseKey;
    }


    public void setAdvancedActiveLicenseKey( String advancedActiveLicenseKey )
    {
        this.advancedActiveLicenseKey = advancedActiveLicenseKey;
    }


    public String getKnoxLicenseKey()
    {
      return knoxLicenseKey;
    }


    public void setKnoxLicenseKey( String knoxLicenseKey )
    {
      this.knoxLicenseKey = knoxLicenseKey;
    }


    public String getKnoxNumberOfLicenses()
    {
      return knoxNumberOfLicenses;
    }


    public void setKnoxNumberOfLicenses( String knoxNumberOfLicenses )
    {
      this.knoxNumberOfLicenses = knoxNumberOfLicenses;
    }


    public Date getKnoxLicenseValidUntil()
    {
      return knoxLicenseValidUntil;
    }


    public void setKnoxLicenseValidUntil( Date knoxLicenseValidUntil )
    {
      this.knoxLicenseValidUntil = knoxLicenseValidUntil;
    }


    public String getVppsTokenCountry()
    {
        return vppsTokenCountry;
    }


    public void setVppsTokenCountry( String vppsTokenCountry )
    {
        this.vppsTokenCountry = vppsTokenCountry;
    }


    public String getStandardLicenseKey()
    {
        return standardLicenseKey;
    }


    public void setStandardLicenseKey( String standardLicenseKey )
    {
        this.standardLicenseKey = standardLicenseKey;
    }


    public Date getStandardLicenseValidUntil()
    {
        return standardLicenseValidUntil;
    }


    public void setStandardLicenseValidUntil( Date standardLicenseValidUntil )
    {
        this.standardLicenseValidUntil = standardLicenseValidUntil;
    }


    public String getStandardNumberOfLicenses()
    {
        return standardNumberOfLicenses;
    }


    public void setStandardNumberOfLicenses( String standardNumberOfLicenses )
    {
        this.standardNumberOfLicenses = standardNumberOfLicenses;
    }


    public String getStandardActiveLicenseKey()
    {
        return standardActiveLicenseKey;
    }


    public void setStandardActiveLicenseKey( String standardActiveLicenseKey )
    {
        this.standardActiveLicenseKey = standardActiveLicenseKey;
    }


    public boolean isStandardLicenseActive()
    {
        return standardLicenseActive;
    }


    public void setStandardLicenseActive( boolean standardLicenseActive )
    {
        this.standardLicenseActive = standardLicenseActive;
    }


    public boolean isAdvancedLicenseActive()
    {
        return advancedLicenseActive;
    }


    public void setAdvancedLicenseActive( boolean advancedLicenseActive )
    {
        this.advancedLicenseActive = advancedLicenseActive;
    }


    public String getStandardLicenseTrialEmail()
    {
        return standardLicenseTrialEmail;
    }


    public void setStandardLicenseTrialEmail( String standardLicenseTrialEmail )
    {
        this.standardLicenseTrialEmail = standardLicenseTrialEmail;
    }


    /**
     * Unboxes the Integer, which starts at 0 and is replaced only by refreshLicense.
     */
    public int getStandardUsedLicenses()
    {
        return standardUsedLicenses;
    }


    public void setStandardUsedLicenses( Integer standardUsedLicenses )
    {
        this.standardUsedLicenses = standardUsedLicenses;
    }


    public Long getCustomerUsedLicenses()
    {
        return customerUsedLicenses;
    }


    public void setCustomerUsedLicenses( Long customerUsedLicenses )
    {
        this.customerUsedLicenses = customerUsedLicenses;
    }


    public Long getCustomerNumberOfLicenses()
    {
        return customerNumberOfLicenses;
    }


    public void setCustomerNumberOfLicenses( Long customerNumberOfLicenses )
    {
        this.customerNumberOfLicenses = customerNumberOfLicenses;
    }


    public String getHttpProxyHost()
    {
        return httpProxyHost;
    }


    public void setHttpProxyHost( String httpProxyHost )
    {
        this.httpProxyHost = httpProxyHost;
    }


    public Integer getHttpProxyPort()
    {
        return httpProxyPort;
    }


    public void setHttpProxyPort( Integer httpProxyPort )
    {
        this.httpProxyPort = httpProxyPort;
    }


    public String getLicensedUrl()
    {
        return licensedUrl;
    }


    public void setLicensedUrl( String licensedUrl )
    {
        this.licensedUrl = licensedUrl;
    }


    public String getAccessWhiteListAdminIp()
    {
        return accessWhiteListAdminIp;

    }


    public void setAccessWhiteListAdminIp( String accessWhiteListAdminIp )
    {
        this.accessWhiteListAdminIp = accessWhiteListAdminIp;

    }


    public List< String > getAccessWhiteListAdminIps()
    {
        return accessWhiteListAdminIps;

    }


    public void setAccessWhiteListAdminIps( List< String > accessWhiteListAdminIps )
    {
        this.accessWhiteListAdminIps = accessWhiteListAdminIps;

    }


    public String getAccessWhiteListSspIp()
    {
        return accessWhiteListSspIp;

    }


    public void setAccessWhiteListSspIp( String accessWhiteListSspIp )
    {
        this.accessWhiteListSspIp = accessWhiteListSspIp;

    }


    public List< String > getAccessWhiteListSspIps()
    {
        return accessWhiteListSspIps;

    }


    public void setAccessWhiteListSspIps( List< String > accessWhiteListSspIps )
    {
        this.accessWhiteListSspIps = accessWhiteListSspIps;

    }


    public String getInternalEasUrl()
    {
        return internalEasUrl;
    }


    public void setInternalEasUrl( String internalEasUrl )
    {
        this.internalEasUrl = internalEasUrl;
    }


    public boolean isInternalEasSsl()
    {
        return internalEasSsl;
    }



    public void setInternalEasSsl( boolean internalEasSsl )
    {
        this.internalEasSsl = internalEasSsl;
    }


    public boolean isInternalEasUrlValid()
    {
        return internalEasUrlValid;
    }


    public void setInternalEasUrlValid( boolean internalEasUrlValid )
    {
        this.internalEasUrlValid = internalEasUrlValid;
    }


    public boolean isHttpProxyActive()
    {
        return httpProxyActive;
    }


    public void setHttpProxyActive( boolean httpProxyActive )
    {
        this.httpProxyActive = httpProxyActive;
    }


    public boolean isAuditLogActive()
    {
        return auditLogActive;
    }


    public void setAuditLogActive( boolean auditLogCheckboxState )
    {
        this.auditLogActive = auditLogCheckboxState;
    }


    public Number getKnoxUsedLicenses()
    {
        return knoxUsedLicenses;
    }


    public void setKnoxUsedLicenses( Number knoxUsedLicenses )
    {
        this.knoxUsedLicenses = knoxUsedLicenses;
    }


    /**
     * More devices than licensed is overuse: 12 active against "10" gives true. An empty or
     * missing count gives false, and a non-numeric count makes parseInt throw.
     */
    public boolean isKnoxLicenseOverused()
    {
        if( knoxNumberOfLicenses != null && !knoxNumberOfLicenses.isEmpty() )
        {
            if( knoxUsedLicenses.intValue() > Integer.parseInt( knoxNumberOfLicenses ) )
            {
                return true;
            }
        }
        return false;
    }


    /**
     * A missing validity counts as not expired here, unlike the standard and advanced licenses.
     */
    public boolean isKnoxLicenseExpired()
    {
        if( knoxLicenseValidUntil != null )
        {
            return isLicenseExpired( knoxLicenseValidUntil.getTime() );
        }
        return false;
    }


    public String getKnoxLicenseError()
    {
        return knoxLicenseError;
    }


    public void setKnoxLicenseError( String knoxLicenseError )
    {
        this.knoxLicenseError = knoxLicenseError;
    }


    public boolean isShowAPNSCertPasswordDialog()
    {
        return showAPNSCertPasswordDialog;
    }


    public void setShowAPNSCertPasswordDialog( boolean showAPNSCertPasswordDialog )
    {
        this.showAPNSCertPasswordDialog = showAPNSCertPasswordDialog;
    }


    public Long getAccessAdminUiSessionTimeout()
    {
        return accessAdminUiSessionTimeout;
    }


    public void setAccessAdminUiSessionTimeout( Long accessAdminUiSessionTimeout )
    {
        this.accessAdminUiSessionTimeout = accessAdminUiSessionTimeout;
    }


    public Long getAccessSspSessionTimeout()
    {
        return accessSspSessionTimeout;
    }


    public void setAccessSspSessionTimeout( Long accessSspSessionTimeout )
    {
        this.accessSspSessionTimeout = accessSspSessionTimeout;
    }


    public List<SelectItem> getAccessSelectableSessionTimeouts()
    {
        return accessSelectableSessionTimeouts;
    }


    public void setAccessSelectableSessionTimeouts( List<SelectItem> accessSelectableSessionTimeouts )
    {
        this.accessSelectableSessionTimeouts = accessSelectableSessionTimeouts;
    }


    public UploadedFile getUploadedSgnFile()
    {
        return uploadedSgnFile;
    }


    public void setUploadedSgnFile( UploadedFile uploadedSgnFile )
    {
        this.uploadedSgnFile = uploadedSgnFile;
    }


    /**
     * No setter: the value only comes from an upload or from refreshSgn.
     */
    public String getSgnServiceUlr()
    {
        return sgnServiceUlr;
    }


    public List<SelectItem> getScepChallengeCharactersItems()
    {
        return scepChallengeCharactersItems;
    }


    public void setScepChallengeCharactersItems( List<SelectItem> scepChallengeCharactersItems )
    {
        this.scepChallengeCharactersItems = scepChallengeCharactersItems;
    }


    public List<SystemMessage> getSystemMessages()
    {
        return systemMessages;
    }


    public void setSystemMessages( List<SystemMessage> systemMessages )
    {
        this.systemMessages = systemMessages;
    }


    public boolean isShowSystemMessagesEditDialog()
    {
        return showSystemMessagesEditDialog;
    }


    public boolean isShowSystemMessagesDeleteDialog()
    {
        return showSystemMessagesDeleteDialog;
    }


    public SystemMessageService getSystemMessageService()
    {
        return systemMessageService;
    }


    public SystemMessage getSystemMessage()
    {
        return systemMessage;
    }


    public List<SelectItem> getSystemMessageSeverities()
    {
        return systemMessageSeverities;
    }


    public Date getMinSelectionDate()
    {
        return minSelectionDate;
    }


    public void setLogger( Logger logger )
    {
        this.logger = logger;
    }


    public void setSessionInformation( final SessionInformation sessionInformation )
    {
        this.sessionInformation = sessionInformation;
    }


    public void setMdmSystemConfiguration( final MdmSystemConfiguration mdmSystemConfiguration )
    {
        this.mdmSystemConfiguration = mdmSystemConfiguration;
    }


    public void setCustomerService( final CustomerService customerService )
    {
        this.customerService = customerService;
    }


    public void setParams( final SessionParams params )
    {
        this.params = params;
    }


    public void setMdmUserService( MdmUserService mdmUserService )
    {
        this.mdmUserService = mdmUserService;
    }


    public void setDeviceService( final DeviceService deviceService )
    {
        this.deviceService = deviceService;
    }


    public void setSystemMessageService( final SystemMessageService systemMessageService )
    {
        this.systemMessageService = systemMessageService;
    }


    /**
     * Returns a fixed portal address, not one from configuration.
     */
    public String getAppleDepPortalUrl()
    {
        return "https://deploy.apple.com";
    }


    public AccountDetails getAppleDepAccountDetails()
    {
        return appleDepAccountDetails;
    }


    public java.util.Date getAppleDepServerExpiryDate()
    {
        return appleDepServerExpiryDate;
    }


    public List<Customer> getCustomerWithSameAMPSCertificate()
    {
        return customersWithSameAMPSCertificate;
    }


    public void setCustomerWithSameAMPSCertificate( final List<Customer> customerWithSameAMPSCertificate )
    {
        this.customersWithSameAMPSCertificate = customerWithSameAMPSCertificate;
    }


    public boolean isShowAPNSUpdateRelatedCustomersDialog()
    {
        return showAPNSUpdateRelatedCustomersDialog;
    }


    public void setShowAPNSUpdateRelatedCustomersDialog( final boolean showAPNSUpdateRelatedCustomersDialog )
    {
        this.showAPNSUpdateRelatedCustomersDialog = showAPNSUpdateRelatedCustomersDialog;
    }



    public List<AppleDepProfile> getAppleDepProfiles()
    {
        return appleDepProfiles;
    }


    public void setAppleDepProfiles( List<AppleDepProfile> appleDepProfiles )
    {
        this.appleDepProfiles = appleDepProfiles;
    }


    public DepProfile getTmpDepProfileJson()
    {
        return tmpDepProfileJson;
    }


    public void setTmpDepProfileJson( DepProfile tmpDepProfileJson )
    {
        this.tmpDepProfileJson = tmpDepProfileJson;
    }


    public boolean isShowDepProfileDialog()
    {
        return showDepProfileDialog;
    }


    public void setShowDepProfileDialog( boolean showDepProfileDialog )
    {
        this.showDepProfileDialog = showDepProfileDialog;
    }


    public AppleDepProfile getTmpDepProfile()
    {
        return tmpDepProfile;
    }


    public void setTmpDepProfile( AppleDepProfile tmpDepProfile )
    {
        this.tmpDepProfile = tmpDepProfile;
    }


    public List<SelectItem> getSelectableDeviceGroups()
    {
        return selectableDeviceGroups;
    }


    public void setSelectableDeviceGroups( List<SelectItem> selectableDeviceGroups )
    {
        this.selectableDeviceGroups = selectableDeviceGroups;
    }


    public Long getSelectedDeviceGroupId()
    {
        return selectedDeviceGroupId;
    }


    public void setSelectedDeviceGroupId( Long selectedDeviceGroupId )
    {
        this.selectedDeviceGroupId = selectedDeviceGroupId;
    }


    public String getSelectedDefaultProfileId()
    {
        return selectedDefaultProfileId;
    }


    public void setSelectedDefaultProfileId( String selectedDefaultProfileId )
    {
        this.selectedDefaultProfileId = selectedDefaultProfileId;
    }


    public List<SelectItem> getSelectableDepProfiles()
    {
        return selectableDepProfiles;
    }


    public void setSelectableDepProfiles( List<SelectItem> selectableDepProfiles )
    {
        this.selectableDepProfiles = selectableDepProfiles;
    }


    public int getAppleDepDialogTabviewIndex()
    {
        return appleDepDialogTabviewIndex;
    }


    public void setAppleDepDialogTabviewIndex( int appleDepDialogTabviewIndex )
    {
        this.appleDepDialogTabviewIndex = appleDepDialogTabviewIndex;
    }


    public boolean isShowDepProfileDeleteDialog()
    {
        return showDepProfileDeleteDialog;
    }


    public void setShowDepProfileDeleteDialog( boolean showDepProfileDeleteDialog )
    {
        this.showDepProfileDeleteDialog = showDepProfileDeleteDialog;
    }


    public List<X509Certificate> getDepSupervisingHostCertificates()
    {
        return depSupervisingHostCertificates;
    }


    public void setDepSupervisingHostCertificates( List<X509Certificate> depSupervisingHostCertificates )
    {
        this.depSupervisingHostCertificates = depSupervisingHostCertificates;
    }


    public Long getFileUploadMaxDocumentsSize()
    {
        return fileUploadMaxDocumentsSize;
    }


    public void setFileUploadMaxDocumentsSize( Long fileUploadMaxDocumentsSize )
    {
        this.fileUploadMaxDocumentsSize = fileUploadMaxDocumentsSize;
    }


    public Long getFileUploadMaxApkSize()
    {
        return fileUploadMaxApkSize;
    }


    public void setFileUploadMaxApkSize( Long fileUploadMaxApkSize )
    {
        this.fileUploadMaxApkSize = fileUploadMaxApkSize;
    }


    public Long getFileUploadMaxIpaSize()
    {
        return fileUploadMaxIpaSize;
    }


    public void setFileUploadMaxIpaSize( Long fileUploadMaxIpaSize )
    {
        this.fileUploadMaxIpaSize = fileUploadMaxIpaSize;
    }


    public boolean isAllowDepUserAuthentication()
    {
        return allowDepUserAuthentication;
    }


    public void setAllowDepUserAuthentication( boolean allowDepUserAuthentication )
    {
        this.allowDepUserAuthentication = allowDepUserAuthentication;
    }


    public boolean isSetupItemRestore()
    {
        return setupItemRestore;
    }


    public void setSetupItemRestore( boolean setupItemRestore )
    {
        this.setupItemRestore = setupItemRestore;
    }


    public boolean isSetupItemAndroid()
    {
        return setupItemAndroid;
    }


    public void setSetupItemAndroid( boolean setupItemAndroid )
    {
        this.setupItemAndroid = setupItemAndroid;
    }


    public boolean isSetupItemAppleId()
    {
        return setupItemAppleId;
    }


    public void setSetupItemAppleId( boolean setupItemAppleId )
    {
        this.setupItemAppleId = setupItemAppleId;
    }


    public boolean isSetupItemBiometric()
    {
        return setupItemBiometric;
    }


    public void setSetupItemBiometric( boolean setupItemBiometric )
    {
        this.setupItemBiometric = setupItemBiometric;
    }


    public boolean isSetupItemDiagnostics()
    {
        return setupItemDiagnostics;
    }


    public void setSetupItemDiagnostics( boolean setupItemDiagnostics )
    {
        this.setupItemDiagnostics = setupItemDiagnostics;
    }


    public boolean isSetupItemLocation()
    {
        return setupItemLocation;
    }


    public void setSetupItemLocation( boolean setupItemLocation )
    {
        this.setupItemLocation = setupItemLocation;
    }


    public boolean isSetupItemPasscode()
    {
        return setupItemPasscode;
    }


    public void setSetupItemPasscode( boolean setupItemPasscode )
    {
        this.setupItemPasscode = setupItemPasscode;
    }


    public boolean isSetupItemPayment()
    {
        return setupItemPayment;
    }


    public void setSetupItemPayment( boolean setupItemPayment )
    {
        this.setupItemPayment = setupItemPayment;
    }


    public boolean isSetupItemSiri()
    {
        return setupItemSiri;
    }


    public void setSetupItemSiri( boolean setupItemSiri )
    {
        this.setupItemSiri = setupItemSiri;
    }


    public boolean isSetupItemTos()
    {
        return setupItemTos;
    }


    public void setSetupItemTos( boolean setupItemTos )
    {
        this.setupItemTos = setupItemTos;
    }


    public boolean isSetupItemZoom()
    {
        return setupItemZoom;
    }


    public void setSetupItemZoom( boolean setupItemZoom )
    {
        this.setupItemZoom = setupItemZoom;
    }


    /**
     * The checkbox shows the opposite of the mandatory flag: checked means not mandatory, so
     * setting true stores mandatory false.
     */
    public boolean isDepProfileMandatoryInverseWrapper()
    {
        return !( tmpDepProfileJson.isMandatory() );
    }


    public void setDepProfileMandatoryInverseWrapper( boolean b )
    {
        tmpDepProfileJson.setMandatory( !b );

    }


    public boolean isShowDepProfileApnsHint()
    {
        return showDepProfileApnsHint;
    }


    public void setShowDepProfileApnsHint( boolean showDepProfileApnsHint )
    {
        this.showDepProfileApnsHint = showDepProfileApnsHint;
    }


    public boolean isScepUseProxy()
    {
        return scepUseProxy;
    }


    public void setScepUseProxy( boolean scepUseProxy )
    {
        this.scepUseProxy = scepUseProxy;
    }


    public boolean isScepShowUseProxy()
    {
        return scepShowUseProxy;
    }


    public void setScepShowUseProxy( boolean scepShowUseProxy )
    {
        this.scepShowUseProxy = scepShowUseProxy;
    }


    public String getSelectedVppLicenseAssigment()
    {
        return selectedVppLicenseAssigment;
    }


    public void setSelectedVppLicenseAssigment( String selectedVppLicenseAssigment )
    {
        this.selectedVppLicenseAssigment = selectedVppLicenseAssigment;
    }


    public List<SelectItem> getSelectableVppLicenseAssigments()
    {
        return selectableVppLicenseAssigments;
    }


    public void setSelectableVppLicenseAssigments( List<SelectItem> selectableVppLicenseAssigments )
    {
        this.selectableVppLicenseAssigments = selectableVppLicenseAssigments;
    }
}
