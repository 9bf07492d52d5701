/*
 * Backs the iOS profile editor as a view-scoped JSF bean. It creates or loads an IosProfile,
 * decrypts and parses a configuration profile's stored file into a MobileConfig, and lets each
 * payload be added, edited or removed through form fields. On save it serializes the MobileConfig
 * into an encrypted MdmFile and persists the profile. A payload page opens through onSelectConfig,
 * which adds a new payload with modifyPayload false, or through onShowConfig, which edits an
 * existing one with modifyPayload true; their init and prepare helpers fill the form fields, and
 * the matching save handler copies them back. Many fields, such as the proxy flags, vpnType and
 * certificate fields, are shared between pages, so each page's helper resets them first, and
 * currentPage names the page included next.
 */
package com.dalvavio.mobilecontrol.server.adminui.profiles.ios;
import com.dalvavio.mobilecontrol.server.adminui.facescontext.FacesContextService;
import com.dalvavio.mobilecontrol.server.adminui.util.Utilities;
import com.dalvavio.mobilecontrol.server.appreputation.AppReputation;
import com.dalvavio.mobilecontrol.server.customer.Customer;
import com.dalvavio.mobilecontrol.server.exception.ConcurrentModificationException;
import com.dalvavio.mobilecontrol.server.exception.NonUniqueException;
import com.dalvavio.mobilecontrol.server.exception.ObjectNotFoundException;
import com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException;
import com.dalvavio.mobilecontrol.server.managedobject.iosprofile.IosProfile;
import com.dalvavio.mobilecontrol.server.managedobject.iosprofile.IosProfileType;
import com.dalvavio.mobilecontrol.server.managedobject.taskbundle.TaskBundle;
import com.dalvavio.mobilecontrol.server.mdmfile.MdmFile;
import com.dalvavio.mobilecontrol.server.mdmfile.MdmFileInputStream;
import com.dalvavio.mobilecontrol.server.os.Os;
import com.dalvavio.mobilecontrol.server.os.OsPlatform;
import com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig.Apn;
import com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig.CalDAV;
import com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig.CardDAV;
import com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig.Cellular;
import com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig.EasAccount;
import com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig.IMAP;
import com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig.MobileConfig;
import com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig.PerAppVpn;
import com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig.Pkcs12Certificate;
import com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig.RootCertificate;
import com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig.SingleSignOn;
import com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig.Vpn;
import com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig.WebContentFilter;
import com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig.Webclip;
import com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig.Wifi;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.faces.application.FacesMessage;
import javax.faces.model.SelectItem;
import javax.faces.view.ViewScoped;
import javax.inject.Inject;
import javax.inject.Named;
import org.apache.poi.util.IOUtils;
import org.primefaces.model.UploadedFile;
import com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig.AppLock;
import com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig.ExtendedConfiguration;
import com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig.IosProfileConfigType;
import com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig.ManagedDomains;
import com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig.NetworkUsageRules;
import com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig.PasswordPolicy;
import com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig.ProfileGlobalProxy;
import com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig.Restrictions;
import com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig.Scep;
import javax.faces.context.FacesContext;
import com.dd.plist.NSData;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.PropertyListParser;
import com.dalvavio.mobilecontrol.server.exception.ParseException;
import com.dalvavio.mobilecontrol.server.mdmfile.MdmFileUtilities;
import com.dalvavio.mobilecontrol.server.tools.PListUtils;
import com.dalvavio.mobilecontrol.server.tools.SignatureTools;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import org.primefaces.event.FileUploadEvent;
import com.dalvavio.mobilecontrol.server.errorhandling.ErrorEvent;
import com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig.ProfileRemovalPassword;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.UUID;
import org.apache.commons.lang.StringUtils;
import com.dalvavio.mobilecontrol.server.appreputation.AppReputationListJson;
import com.dalvavio.mobilecontrol.server.appreputation.AppReputationUtils;
import com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig.EAPClientConfiguration;
import com.dalvavio.mobilecontrol.server.appreputation.AppReputationJson;
import com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig.ApplicationRules;
import java.util.Collections;
import java.util.stream.Collectors;
import java.util.Comparator;
import com.dalvavio.mobilecontrol.server.cdi.SessionInformation;
import java.io.BufferedInputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import javax.faces.event.ValueChangeEvent;
import org.apache.commons.codec.binary.Base64;

/**
 * Exposed to EL as iosProfileModelManager and kept alive for one JSF view, so every form field
 * below survives the AJAX requests of a single editing session. View-scoped beans must be
 * Serializable, which is why the class implements it. Fields such as profile, params,
 * modifyPayload, currentPage and configOption come from IosProfileBaseBean and are read and
 * written throughout.
 */
@Named("iosProfileModelManager")
@ViewScoped
public class IosProfileModelManager extends IosProfileBaseBean implements Serializable {
    private static final long serialVersionUID = -1645845124463524123L;

    /**
     * Holds the file from the latest PrimeFaces upload event. onUploadFile and uploadCertificate
     * both overwrite it, and uploadCertificate sets it back to null in its finally block, so after
     * a certificate upload it does not keep the file.
     */
    private UploadedFile uploadedFile;
    private List<MdmFile> mdmFileList;

    private boolean showConfiguration;

    // Main Mobile config persistent object
    private MobileConfig mobileConfig;
    private boolean editConfiguration;

    // selectables for several gui items
    private List<SelectItem> selectablePolicyMaxGracePeriod;

    // Form representation of Wifi-Settings
    private Wifi tmpWifi;

    /**
     * Options for the Wi-Fi security dropdown, built once in initSelectItems. The Wi-Fi handlers
     * only recognise the values WEP, WPA and Any, each with or without a company_ prefix, because
     * those are the strings they compare, add and strip.
     */
    private List<SelectItem> selectableWifiSecurityTypes;

    /**
     * One checkbox per EAP method; this flag and the five after it are read together.
     * prepareWifiForEdit sets each one from whether acceptEAPTypes contains the matching
     * EAPClientConfiguration constant. onSaveWifi rebuilds acceptEAPTypes from them in the fixed
     * order TLS, LEAP, EAP-FAST, TTLS, PEAP, EAP-SIM. For an enterprise network at least one must
     * be true, or isEapTypeSet stops the save.
     */
    private boolean wifiTLS;
    private boolean wifiLEAP;
    private boolean wifiEAPFAST;
    private boolean wifiTTLS;
    private boolean wifiPEAP;
    private boolean wifiEAPSIM;

    /**
     * Inner-authentication choices for enterprise Wi-Fi. They are filled by initWifiSelectables
     * whenever a Wi-Fi page is opened for adding or editing.
     */
    private List<SelectItem> selectableWifiInnerAuthenticationTypes;

    /**
     * Proxy type choices shared by the Wi-Fi page. The picked value drives onSelectProxyTyp, which
     * turns Manual or Auto into the two proxy flags.
     */
    private List<SelectItem> selectableProxyType;
    /**
     * A primitive int, so it cannot hold an empty value. prepareWifiForEdit copies the payload's
     * port into it only for a Manual proxy, and onSaveWifi writes it back only when
     * showProxyManually is true.
     */
    private int wifiProxyServerPort;
    /**
     * Root-certificate options picked as trust anchors for an enterprise network. onSaveWifi casts
     * each item's value to a String and stores these UUIDs as PayloadCertificateAnchorUUIDs; a
     * null or empty array clears the anchors. prepareWifiForEdit rebuilds it from the anchors by
     * matching them against profileRootCertificates.
     */
    private SelectItem[] trustedCertificates;

    // Form representation of Wifi-Settings
    private String trustedCertificateNames;

    /**
     * showWifiPasscode and showWifiCompanySettings pick one of three Wi-Fi modes. Passcode means
     * WEP, WPA or Any; company means the same types with a company_ prefix plus an EAP
     * configuration; with both false the network is open. onChangeWifiEncType and
     * prepareWifiForEdit set at most one of them, and onSaveWifi uses them to decide which parts
     * of tmpWifi to keep.
     */
    private boolean showWifiPasscode;
    private boolean showWifiCompanySettings;


    // properties ActiveSync
    // EAS - Exchange ActiveSync configuration
    // EAS
    private EasAccount tmpEasAccount;
    private String easDomain;
    private String easUser;
    /**
     * The checkbox shows the inverse of the payload value. onSaveEas stores its negation in
     * DisableMailRecentsSyncing and prepareEasAccountForEdit negates again on load, so checked
     * means recents syncing stays on. initEasDefault sets it to true, which is stored as false.
     */
    private boolean easDisableMailRecentsSyncing;
    /**
     * Inverted in the same way as the flag above. Checked becomes PreventMove false on save, and
     * prepareEasAccountForEdit negates the stored value when the account is opened.
     */
    private boolean easPreventMove;
    /**
     * Choices for how many past days of mail to sync. Built by initEasSelectables, which runs both
     * when adding and when editing an account.
     */
    private List<SelectItem> selectableEasPeriodSyncEmails;

    /**
     * Select options for identity certificates in this profile, each keyed by the payload's
     * PayloadUUID. initSelectItems seeds it with one blank option.
     * IosProfileUtils.setUpCertificateLists refills it after load and after a certificate is
     * removed, while onSaveCertificate and onSaveScep swap single entries, so the dropdowns on
     * other payload pages only offer certificates that exist in mobileConfig.
     */
    private List<SelectItem> profileClientCertificates;
    /**
     * Select options for root certificates, kept like the client list above. The Wi-Fi
     * trust-anchor table reads them through getProfileRootCertificatesForWifiTable, which drops
     * the blank seed option.
     */
    private List<SelectItem> profileRootCertificates;

    /**
     * Holds always, auth or never. loadMobileConfig derives it from PayloadRemovalDisallowed and
     * the removal password. onSave maps it back: always allows removal, auth disallows removal
     * without the password in profilePayloadSecurity, and any other value disallows removal with
     * no password.
     */
    private String profileGeneralSecurity;
    /**
     * The plain removal password typed on the form. It is read from the loaded
     * ProfileRemovalPassword and written into a new one on save; an empty value blocks saving in
     * auth mode.
     */
    private String profilePayloadSecurity;
    /**
     * Options for the removal-security choice; onSelectGeneralSecurity shows the password input
     * only when auth is picked.
     */
    private List<SelectItem> selectableGeneralSecurity;
    /**
     * True while the removal password input should be visible. It is set by loadMobileConfig for
     * an existing auth profile and by onSelectGeneralSecurity on each change.
     */
    private boolean showGeneralSecurityAuthenticate;

    // Initialisation of Restrictions Selectables
    private List<SelectItem> selectableSafariCookies;

    // components of the global Proxy
    // flag for showing (Popup)Dialogs
    private boolean showProxyManually;
    /**
     * This flag and showProxyManually are shared by the Wi-Fi, VPN and global proxy pages; the
     * handlers set at most one of them, and both false means no proxy. Every page's init or
     * prepare helper resets both before the form is shown, so a proxy mode does not carry over
     * from one payload to the next.
     */
    private boolean showProxyAutomatic;

    //per-App VPN
    private PerAppVpn tmpPerAppVpn;

    // Form representation of VPN-Settings
    private Vpn tmpVpn;

    /**
     * Connection-type options for the device-wide VPN page. Their values are the vpnType strings
     * that onSaveVpn branches on.
     */
    private List<SelectItem> selectableVPNConnectionTypes;
    /**
     * Connection-type options for the per-app VPN page, matched by the same vpnType strings in
     * onSavePerAppVpn.
     */
    private List<SelectItem> selectablePerAppVPNConnectionTypes;
    /**
     * Payload types offered on the add-payload chooser. The picked value lands in configOption and
     * is turned into an IosProfileConfigType by onSelectConfig.
     */
    private List<SelectItem> selectableConfigGeneral;

    // properties for VPN payload
    // components of the vpn Form to handle device authentication
    // temporary variable used in VPN and per-app VPN
    private String vpnDeviceAuthentication;
    /**
     * For an IPSec shared-secret VPN, true makes the save handlers append [hybrid] to the local
     * identifier, so group1 becomes group1[hybrid]. The edit preparers strip the marker and set
     * this flag again, so the choice travels inside the identifier rather than in a separate
     * payload key.
     */
    private boolean vpnUseHybridAuthentication;
    /**
     * When true for IPSec, the save handlers write Prompt as the XAuth password encryption; false
     * clears it. The edit preparers set it back to true when Prompt is found.
     */
    private boolean vpnRequestKey;

    /**
     * Choices for user authentication on plugin VPNs; initSelectItemsForVpns rebuilds them each
     * time a VPN page opens.
     */
    private List<SelectItem> selectableVPNCiscoAnyConnectUserAuth;
    /**
     * Choices for IPSec device authentication, where 0 means shared secret and 1 means
     * certificate, as the save and prepare handlers compare those strings.
     */
    private List<SelectItem> selectableVPNDeviceAuth;

    /**
     * Stored in the payload as 1 for true and 0 for false. The edit preparers read any non-zero
     * value as true.
     */
    private boolean ipV4OverridePrimary;

    // components of the vpn Form to handle proxy settings
    private String vpnProxy;
    /**
     * A single host is used for both HTTP and HTTPS in the Manual proxy branch. When editing, an
     * HTTPS proxy host read after the HTTP one replaces it.
     */
    private String vpnProxyServer;
    /**
     * In the Manual branch both VPN save handlers call Integer.parseInt on it whenever it is not
     * null, so it must hold digits when a manual proxy is saved. A stored port of -1 is shown as
     * null.
     */
    private String vpnProxyPort;
    private String vpnProxyUsername;
    private String vpnProxyPassword;
    /**
     * The proxy auto-config URL, written only in the Auto branch and read back whenever the
     * payload carries an auto-config flag.
     */
    private String vpnProxyServerURL;
    /**
     * The subtype string the user types for a custom SSL VPN. It is written as VpnSubType and
     * recovered from it when such a payload is edited.
     */
    private String vpnIdentifier;
    /**
     * Key/value rows for a custom SSL VPN. They are edited through the dialog handlers, kept
     * sorted with Collections.sort, copied into a HashMap as VendorConfigCustomParams on save, and
     * rebuilt and sorted from that map on edit. A new list is created by initVpn and
     * initPerAppVpn, so each VPN page starts empty.
     */
    private List<VpnCustomSSLData> vpnCustomSSLData;
    /**
     * True when the custom-data dialog adds a row and false when it edits one. Only in add mode
     * does an equal existing row count as a duplicate.
     */
    private boolean addNewVpnCustomSslData;
    /**
     * The key and value typed in the custom-data dialog. They are cleared to null after apply or
     * cancel and set to empty strings for a new row.
     */
    private String vpnCustomDataKey;
    private String vpnCustomDataValue;

    // components of the vpn Form to handle vpn authentication
    private String vpnType;
    /**
     * The per-app VPN on-demand checkbox. It is written as 1 or 0 only when the authentication
     * method is not Password; otherwise the stored value is left as it was.
     */
    private boolean perAppVpnOnDemandEnabled;
    /**
     * Safari domains as newline-separated text. onSavePerAppVpn cleans it, splits it into an array
     * and writes the cleaned text back, and preparePerAppVpnForEdit joins the array with newlines.
     */
    private String perAppVpnSafariDomains;

    // properties SingleSignOn
    // Form representation of Single Sign On Settings
    private SingleSignOn tmpSingleSignOn;
    /**
     * A mutable working copy of the SSO app identifiers. The add and delete handlers change only
     * this list, and the payload array is replaced from it in onSaveSingleSignOn.
     */
    private List<String> singleSignOnAppIdentifiers;
    /**
     * A mutable working copy of the SSO URL prefixes, stored lowercased and sorted by the add
     * handler and turned into an array on save.
     */
    private List<String> singleSignOnUrlPrefixMatches;
    /**
     * The prefix in the URL dialog. A posted objectId fills it when editing, and it is null when
     * adding.
     */
    private String singleSignOnUrlPrefix;
    /**
     * Holds 0 to pick the identifier from the app list (selectedApp) or 1 to type it.
     * onShowAppIdentifierForSingleSignOn sets 0 for add and 1 for edit.
     */
    private String singleSignOnType;
    private String singleSignOnAppIdentifier;
    /**
     * Options for how an SSO app identifier is entered, loaded by initSingleSignOn.
     */
    private List<SelectItem> selectableSingleSignOnTypes;
    /**
     * This flag and oldSingleSignOnUrlPrefix turn the next add into a replace: the old prefix is
     * removed before the new one is inserted. After a replace the old value becomes an empty
     * string.
     */
    private boolean modifyExistingUrlPrefix;
    private String oldSingleSignOnUrlPrefix;
    /**
     * Same pattern as the URL prefix pair above, for app identifiers.
     */
    private boolean modifyExistingSingleSignOnAppIdentifier;
    private String oldSingleSignOnAppIdentifier;

    // Initialisation of App Lock Settings Selectables
    private List<SelectItem> selectableAppLockTypes;

    // AppLock
    private String appLockType;
    /**
     * The typed bundle identifier used when appLockType is 0; any other type takes selectedApp
     * instead. initAppLock fills it from an existing App Lock payload.
     */
    private String appLockIdentifier;

    // properties Webclip
    // Form representation if Webclips
    private Webclip tmpWebclip;
    private Apn apn;

    // APN Form
    /* ------- APN  ---------*/
    private String apnProxyPort;
    private Cellular cellular;
  /**
   * Proxy ports are kept as the String typed into the form. This class does no parsing or range
   * checking, so a non-numeric or out-of-range port passes through unchanged.
   */
    // Cellular Form
    /* ------- Cellular  ---------*/
    private String cellularProxyPort;
    /**
     * Authentication choices for the cellular page, built once in initSelectItems.
     */
    private List<SelectItem> selectableCellularAuthTypes;

    // Web content filter Form
    /* ------- Webcontent Filter  ---------*/
    private WebContentFilter tmpWebcontentFilter;
    /**
     * Holds blacklist or whitelistedbookmarks. It decides which filter page is shown and which
     * list onSaveWebcontentFilter writes; the other list is nulled so only one kind is stored.
     */
    private String webcontentFilterType;
    private String webContentFilterBlackListedUrl;
    /**
     * Bookmarks being edited, kept sorted by URL. onSaveWebcontentFilter turns each one into a
     * String array of URL, path and title, and prepareWebcontentFilterEdit reads them back from
     * the same positions.
     */
    private List<WhiteListedBookmark> webContentFilterWhiteListedBookmarkList;
    private String webContentFilterWhiteListedBookmark;
    private String webContentFilterWhiteListedBookmarkPath;
    private String webContentFilterWhiteListedBookmarkTitle;
    /**
     * The URL of the bookmark opened for editing. Together with modifyExistingWhiteListedBookmark
     * it turns the next add into a replace, and it is reset to null after the replace.
     */
    private String oldwebContentFilterWhiteListedBookmark;
    private boolean modifyExistingWhiteListedBookmark;
    /**
     * Blacklisted URLs as newline-separated text. On save it is cleaned, split and prefix-checked;
     * on edit it is rebuilt with one URL per line.
     */
    private String webContentFilterBlacklist;

    // components of the global Proxy Form
    /* ------- Global Proxy  ---------*/
    private String globalProxy;
    /**
     * Parsed with Integer.parseInt when a manual global proxy is saved, so it must hold digits in
     * that mode. initGlobalProxy fills it from the stored server port.
     */
    private String globalProxyPort;

    /**
     * Global proxy type options, whose values Manual and Auto are compared in initGlobalProxy.
     */
    private List<SelectItem> selectableGlobalProxyType;

    // properties for Certificates
    private String certificateName;
    /**
     * The password typed for a PKCS#12 upload. onConfirmClientCertPassword sets it to null in its
     * finally block, and only a password that opened the keystore is kept, in
     * tmpCertificatePassword.
     */
    private String certificatePassword;
    /**
     * Shows the password dialog after a PKCS#12 file is uploaded. Confirm and cancel both hide it
     * again.
     */
    private boolean showClientCertPasswordDialog;

    /**
     * Raw bytes of the last certificate upload: the DER encoding of an X.509 root certificate, or
     * the whole PKCS#12 file for a client certificate. In both cases they are Base64-encoded into
     * certificateContent.
     */
    private byte[] uploadedKeyStoreBytes;
    /**
     * Base64 text that becomes the certificate payload's content. onSaveCertificate refuses to
     * save while certificateName is null, which happens after a failed parse.
     */
    private String certificateContent;
    /**
     * A password that opened the uploaded keystore, or an empty string when none was needed.
     * onSaveCertificate copies it into the PKCS#12 payload.
     */
    private String tmpCertificatePassword;

    /**
     * The root or client certificate payload being edited. For an existing payload it is the same
     * object held in mobileConfig.
     */
    private RootCertificate tmpRootCertificate;
    private Pkcs12Certificate tmpPkcs12Certificate;

    // SCEP parameters
    /* ------- SCEP  ---------*/
    private String scepAlternativeSubjectType;
    /**
     * Options for the SCEP subject alternative name type, whose values none, rfc822, dns and uri
     * are compared in initScep and onSaveScep.
     */
    private List<SelectItem> selectableScepAlternativeSubjectType;
    /**
     * True when the none type is chosen. It is set only by initScep and
     * onSelectScepAlternativeSubjectType and read through its getter.
     */
    private boolean scepAlternativeSubjectTypeNone;
    /**
     * The SCEP retry count and retry delay as text. setScepDefaultValues sets them to 3 and 10,
     * and onSaveScep converts them with IosProfileUtils.getIntegerOrNull.
     */
    private String scepRetries;
    private String scepRetryDelay;
    /**
     * The value for the one alternative-name field picked by scepAlternativeSubjectType.
     * onSaveScep writes it into that field and nulls the other two.
     */
    private String scepAlternativeSubjectValue;
    /**
     * The NT principal name. onSaveScep writes it whenever a type is set and this field is not
     * null, regardless of which type was picked.
     */
    private String scepAlternativeSubjectNtUserName;
    /**
     * This flag and scepUseForKeyEncryption form the SCEP key-usage bits, combined in onSaveScep
     * and split again in initScep.
     */
    private boolean scepUseDigitalSignature;
 //Use for signature
    private boolean scepUseForKeyEncryption;
 //Use for encryption
    private String scepKeySize;

    /**
     * iOS apps offered for App Lock and SSO, built in init by Utilities.getListOfUniqueApps, which
     * also receives mapIdentifierToName.
     */
    private List<SelectItem> selectableAppsIos;
    /**
     * The app picked from selectableAppsIos. It is used by onSaveAppLock when the type is not 0
     * and by onAddSingleSignOnAppIdentifier when singleSignOnType is 0.
     */
    private String selectedApp;
    private Map<String, String> mapIdentifierToName = new HashMap<>();

    /**
     * Visibility of the VPN custom-data dialog. It is set by the add and edit handlers and cleared
     * after apply or cancel.
     */
    private boolean showVpnCustomSslData;
    /**
     * Visibility of the SSO URL and app-identifier dialogs. The show handlers set them, and the
     * add and cancel handlers clear them.
     */
    private boolean showSingleSignOnUrl;
    private boolean showSingleSignOnIdentifier;

    /**
     * Visibility of the bookmark dialog. The add handler clears it even when no URL was given.
     */
    private boolean showWebcontentFilterWhitelistedBookmarks;

    // Managed Domains
    private String managedDomainsEmailList;
    /**
     * Web domains as newline-separated text, handled like the e-mail list: cleaned and split on
     * save, joined with newlines by initManagedDomains.
     */
    private String managedDomainsWebList;

    // Restrictions
    private Boolean initializedRestrictions = false;

    /**
     * White- or BlackListApps
     */
    private String selectedTypeForBlackOrWhiteList;
    /**
     * Holds restrictionsWhiteList or restrictionsBlackList, which decides whether the chosen app
     * group's identifiers are stored as allowed or as blocked bundle IDs.
     */
    private List<SelectItem> selectableTypeForBlackOrWhiteList;

    //restrictions
    private Long restrictionsWhiteOrBlackListAppReputationSelected;

    /**
     * The app group last loaded for the restrictions list. onSaveRestrictions reloads it from the
     * selected id, and onDeleteConfig clears both this and the id.
     */
    private AppReputation restrictionsWhiteOrBlackListAppReputation;

    /**
     * The stored profile's checksum when the view opened, and null for a new profile. onSave
     * offers to update devices only when an existing profile's checksum differs after saving.
     */
    private String oldProfileChecksum;

    /**
     * The two dialogs offered after saving a changed profile. The EAS variant is chosen when the
     * configuration has EAS accounts or there is no MobileConfig. Both are cleared by the confirm
     * and cancel handlers.
     */
    private boolean showAutomaticProfileUpdateDialog;
    private boolean showAutomaticProfileUpdateForEasDialog;
    /**
     * Device ids returned by iosProfileService for the saved profile. They are kept between onSave
     * and onConfirmUpdateProfilesOndevices so the confirm step creates tasks for the same devices.
     */
    private List<Long> devicesForProfileUpdate;
    
 // CalDAV
    /*---------- CalDAV ------------*/
    private CalDAV tmpCalDAV;
    /**
     * Despite its name, onSaveCalDAV writes this into CalDAV setPort, the account's server port,
     * and prepareCalDAVForEdit reads it from getPort.
     */
    private String calDAVProxyPort;
    
    // CardDAV
    /*---------- CardDAV ------------*/
    private CardDAV tmpCardDAV;
    /**
     * Like calDAVProxyPort: the CardDAV server port, stored through setPort.
     */
    private String cardDAVProxyPort;
    // selectables for several gui items
    private List<SelectItem> selectableIMAPAccountTypes;
    /**
     * IMAP account and authentication type options, loaded by initIMAPSelectables for both add and
     * edit.
     */
    private List<SelectItem> selectableIMAPAuthenticationTypes;
    
    // IMAP
    // IMAP configuration
    /*---------- IMAP ------------*/
    private IMAP tmpIMAP;
    /**
     * These hold the IMAP incoming and outgoing server port numbers as text, not proxy ports.
     * onSaveIMAP parses them into the mail server port fields.
     */
    private String imapIncomingProxyPort;
    private String imapOutgoingProxyPort;

    /*---------- Network usage rules ------------*/
    private List<ApplicationRulesContainer> applicationRulesContainer;
    /**
     * The app group id as a String from the rule dialog. onAddApplicationRules converts it with
     * Long.valueOf to find the label and build the container.
     */
    private String networkUsageRulesAppReputationSelected;
    /**
     * The cellular and roaming flags for the rule being edited in the dialog, copied into a new
     * ApplicationRulesContainer when it is added.
     */
    private boolean networkUsageRulesAllowCellular;
    private boolean networkUsageRulesAllowRoamingCellularData;
    /**
     * Visibility of the application-rule dialog; both show handlers open it, and add or cancel
     * close it.
     */
    private boolean showApplicationRules;
    /**
     * When true, onAddApplicationRules removes oldApplicationRules before appending the edited
     * rule, so an edit moves the rule to the end of the table.
     */
    private boolean modifyExistingApplicationRules;
    /**
     * The all-apps rule. It always becomes element 0 of the application rules on save and is read
     * back from element 0 on load.
     */
    private boolean networkUsageRulesForAllAppsAllowCellular;
    private boolean networkUsageRulesForAllAppsAllowRoamingCellularData;
    private ApplicationRulesContainer oldApplicationRules;

    /**
     * Used only to attach the duplicate-key error to the key field of the open VPN form in
     * onApplyVPNCustomData.
     */
    @Inject
    protected FacesContextService facesContextService;

    /**
     * Runs once per view after injection. It needs the URL parameter smc_param_iosProfileType
     * naming an IosProfileType; without it the user is sent back to the list. With
     * smc_param_createNew it builds a new profile, and for configuration type a MobileConfig.
     * Otherwise it loads the profile whose id the session holds, records customers of its task
     * bundles and decodes a configuration profile's file. Every failure path adds a message and
     * navigates away before the later fields are set.
     */
    @PostConstruct
    public void init() {
        logger.debug("init()");
        super.initOss();
        super.initAppReputation();

        // Read before the branch but only needed when an existing profile is opened; a null id
        // there rejects access.
        Long profileId = sessionInformation.getIosProfileId();

        String iosProfileTypeParam = params.getAsStringParam("smc_param_iosProfileType");

        if (iosProfileTypeParam == null) {
            logger.error("missing url parameter 'smc_param_iosProfileType', rejecting access.");
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            Utilities.navigateToPage("/content/profiles/ios/listProfiles.xhtml");
            return;
        }

        // The parameter must equal an enum constant's name exactly, because Enum.valueOf throws
        // IllegalArgumentException for any other text.
        this.iosProfileType = IosProfileType.valueOf(iosProfileTypeParam);

        // A new list for each view. onSave adds these customers to the profile whether or not they
        // were selected, so task-bundle assignments cannot be lost by deselecting them.
        automaticallyAssignedCustomerIds = new ArrayList<>();

        // mapIdentifierToName is passed in with the platform filter ios; the returned options feed
        // both the App Lock and SSO app pickers.
        selectableAppsIos = Utilities.getListOfUniqueApps(deviceService, applicationService, OsPlatform.ios, mapIdentifierToName, null);

        // Runs before either branch so every option list and the blank seed entries of both
        // certificate lists exist. For an existing configuration profile the certificate lists are
        // built again below without the blank entries.
        initSelectItems();

        if (params.getParamAsBoolean("smc_param_createNew")) {

            // A new profile always opens editable; editMode is only read from a request parameter
            // when an existing profile is opened.
            editMode = true;

            profile = iosProfileService.create(iosProfileType);
            profile.setOss(new ArrayList<>(oss));
            // A new profile starts at version 1 with a fixed description. onSave later derives the
            // payload display name from the name and this version.
            profile.setVersion("1");
            profile.setDescription("Example Device Manager");

            // Only configuration profiles get a MobileConfig; imported and provisioning types keep
            // it null and depend on an uploaded file, which onSave requires.
            if (iosProfileType.equals(IosProfileType.configuration)) {
                mobileConfig = new MobileConfig();
                mobileConfig.setPayloadDisplayName("");
                mobileConfig.setPayloadOrganization(sessionInformation.getCurrentCustomer().getName());
                mobileConfig.setPayloadDescription("");
                mobileConfig.setPayloadVersion(1);
                // The payload identifier is taken from the new profile, so the stored profile and
                // its MobileConfig share one identifier.
                mobileConfig.setPayloadIdentifier(profile.getIosProfileIdentifier());
            }
        } else {
            // Neither create mode nor a profile id in the session, so there is nothing to edit.
            if (profileId == null) {
                logger.error("could not determine which mode is requested, rejecting access.");
                Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
                Utilities.navigateToPage("/content/profiles/ios/listProfiles.xhtml");
                return;
            }

            try {
                profile = iosProfileService.get(profileId);

                // A customer assigned through several task bundles is added more than once. onSave
                // only calls contains on this list, so duplicates do not matter.
                List<TaskBundle> taskBundles = profile.getTaskBundles();
                for (TaskBundle tb : taskBundles) {
                    for (Customer cus : tb.getAssignedCustomers()) {
                        automaticallyAssignedCustomerIds.add(cus.getCustomerId());
                    }
                }
                // Recorded right after loading so onSave can tell whether saving changed the
                // profile's content.
                this.oldProfileChecksum = profile.getChecksum();
            } catch (ObjectNotFoundException e) {
                logger.error("could not find ios profile with id " + profileId, e);
                Utilities.addGlobalMessageToContext("could_not_find", "could_not_find", FacesMessage.SEVERITY_ERROR);
                Utilities.navigateToPage("/content/profiles/ios/listProfiles.xhtml");
                return;
            } catch (PersistenceOperationException | NonUniqueException e) {
                logger.error("could not find ios profile with id " + profileId + " - database error");
                Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
                Utilities.navigateToPage("/content/profiles/ios/listProfiles.xhtml");
                return;
            } catch (ConcurrentModificationException e) {
                logger.error("could not find ios profile with id " + profileId + " - concurrency issue");
                Utilities.addGlobalMessageToContext("could_not_find", "could_not_find", FacesMessage.SEVERITY_ERROR);
                Utilities.navigateToPage("/content/profiles/ios/listProfiles.xhtml");
                return;
            }

            // The edit flag comes from the request, so the same profile can open read-only or
            // editable.
            editMode = params.getParamAsBoolean("smc_param_editMode");

            if (iosProfileType.equals(IosProfileType.configuration)) {
                // loadMobileConfig only logs its errors, so mobileConfig stays null when the
                // stored file cannot be read or parsed; that case is checked right after.
                loadMobileConfig();
                if (mobileConfig == null) {
                    Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
                    Utilities.navigateToPage("/content/profiles/ios/listProfiles.xhtml");
                    return;
                }

                // New lists without blank entries, filled from the certificate payloads found in
                // mobileConfig; the payload descriptions are then set up for the overview table.
                profileClientCertificates = new ArrayList<>();
                profileRootCertificates = new ArrayList<>();

                IosProfileUtils.setUpCertificateLists(mobileConfig, profileClientCertificates, profileRootCertificates);
                IosProfileUtils.setDescriptionsForPayload(mobileConfig);
            }
        }

        // The OS multi-select works on String ids, so each Os id is turned into text here and
        // mapped back with Long.valueOf in onSave.
        selectedOsIds = new ArrayList<>();
        for (Os os : profile.getOss()) {
            selectedOsIds.add(String.valueOf(os.getOsId()));
        }

        super.initCustomersForMta();

        // The profile overview is shown first in either mode.
        currentPage = "/content/profiles/ios/showProfile.xhtml";
    }

    /**
     * Decrypts the profile's MdmFile with a key derived for the owning customer and the system AES
     * init vector, parses the plist into mobileConfig and derives the removal-security fields. It
     * does something only for configuration profiles. Any exception is logged and swallowed,
     * leaving mobileConfig at its previous value, which is null on first load, so callers must
     * check it. onSave also calls it after reloading a profile that was changed concurrently.
     */
    private void loadMobileConfig() {
        if (iosProfileType.equals(IosProfileType.configuration)) {
            MdmFileInputStream in = null;
            // Starts as an empty array so the finally block always has an array to clear, even
            // when key generation throws.
            byte[] decryptionKey = new byte[0];
            try {
                decryptionKey = mdmSystemConfiguration.generateCustomerSpecificKey(profile.getCustomer().getCustomerId());
                in = new MdmFileInputStream(profile.getMdmFile(), decryptionKey, mdmSystemConfiguration.getAesInitVector());

                // The whole decrypted stream is read into memory, because MobileConfig.fromPlist
                // takes the complete byte array.
                byte[] data = IOUtils.toByteArray(in);

                mobileConfig = MobileConfig.fromPlist(data);
                // The description is taken from the profile record, not the plist, so the two stay
                // in step after loading.
                mobileConfig.setDescription(profile.getDescription());
                // Removal disallowed with a password maps to auth, disallowed without one to
                // never, and anything else, including a null flag, to always. For example, a flag
                // of true with no ProfileRemovalPassword gives never.
                if (mobileConfig.getPayloadRemovalDisallowed() != null && mobileConfig.getPayloadRemovalDisallowed()) {
                    if (mobileConfig.getProfileRemovalPassword() != null) {
                        profileGeneralSecurity = "auth";
                        profilePayloadSecurity = mobileConfig.getProfileRemovalPassword().getRemovalPassword();
                        showGeneralSecurityAuthenticate = true;
                    } else {
                        profileGeneralSecurity = "never";
                    }
                } else {
                    profileGeneralSecurity = "always";
                }
            } catch (Exception e) {
                logger.error("could not load profile from file \"" + profile.getMdmFile().getFileName() + "\"", e);
            } finally {
                // wipe the key material once the stream is no longer needed
                Arrays.fill(decryptionKey, (byte) 0);
                // The stream is closed after the key has been cleared; a failed close is only
                // logged.
                if (in != null) {
                    try {
                        in.close();
                    } catch (Exception e) {
                        logger.warn("could not close input stream ", e);
                    }
                }
            }
        }
    }


    /**
     * Builds the option lists that do not depend on a payload. Both certificate lists start with a
     * single blank ("", "") entry so their dropdowns can show no selection.
     * isProfileClientCertificatesEmpty treats that lone blank entry as empty.
     */
    private void initSelectItems() {
        selectableGeneralSecurity = IosProfileUtils.getSelectableGeneralSecurity();

        selectableWifiSecurityTypes = IosProfileUtils.getSelectableWifiSecurityTypes();

        selectableProxyType = IosProfileUtils.getSelectableProxyType();

        selectableGlobalProxyType = IosProfileUtils.getSelectableGlobalProxyType();

        selectableVPNConnectionTypes = IosProfileUtils.getSelectableVPNConnectionTypes();

        selectablePerAppVPNConnectionTypes = IosProfileUtils.getSelectablePerAppVPNConnectionTypes();

        selectableConfigGeneral = IosProfileUtils.getSelectableConfigGeneral();

        selectableCellularAuthTypes = IosProfileUtils.getSelectableCellularAuthTypes();

        profileClientCertificates = new ArrayList<>();

        profileClientCertificates.add(new SelectItem("", ""));

        profileRootCertificates = new ArrayList<>();
        profileRootCertificates.add(new SelectItem("", ""));
    }

    /**
     * Runs the base bean's cleanup first and then drops the profile reference when the view ends.
     */
    @Override
    @PreDestroy
    public void destroy() {
        super.destroy();
        logger.debug("destroy()");
        profile = null;
    }


    /**
     * Opens the form for adding the payload type in configOption and sets modifyPayload to false
     * so the save handler adds rather than replaces. Single-instance payloads such as APN, App
     * Lock or restrictions are attached to mobileConfig at once with defaults, so their cancel
     * handlers must null them again. Multi-instance payloads such as Wi-Fi, VPN or CalDAV are
     * built in a tmp field and only added on save. A null or empty choice only adds a warning.
     */
    public void onSelectConfig() {
        logger.debug("onSelectConfig()");

        if (configOption == null || configOption.isEmpty()) {
            Utilities.addGlobalMessageToContext("general_no_configuration_selected", "general_no_configuration_selected", FacesMessage.SEVERITY_WARN);
        } else {
            // configOption must be an IosProfileConfigType constant name, because valueOf throws
            // otherwise.
            configType = IosProfileConfigType.valueOf(configOption);

            modifyPayload = false;
            // create the mobileconfig payload with standard values
            switch (configType) {
                case apn:
                    initApn();
                    mobileConfig.setApn(new Apn());
                    currentPage = "/content/profiles/ios/configs/apn.xhtml";
                    break;
                case appLock:
                    initAppLock();
                    mobileConfig.setAppLock(new AppLock());
                    // Type 0 means the identifier is typed, which is what onSaveAppLock reads when
                    // saving.
                    appLockType = "0";
                    IosProfileUtils.setAppLockDefaultValues(mobileConfig.getAppLock());
                    currentPage = "/content/profiles/ios/configs/applock.xhtml";
                    break;
                case calDAV:
                    tmpCalDAV = new CalDAV();
                    initCalDAVDefault();
                    currentPage = "/content/profiles/ios/configs/calDav.xhtml";
                    break;
                case cardDAV:
                    tmpCardDAV = new CardDAV();
                    initCardDAVDefault();
                    currentPage = "/content/profiles/ios/configs/cardDav.xhtml";
                    break;
                case cellular:
                    initCellular();
                    mobileConfig.setCellular(new Cellular());
                    currentPage = "/content/profiles/ios/configs/cellular.xhtml";
                    break;
                case easAccount:
                    tmpEasAccount = new EasAccount();
                    initEasDefault();
                    currentPage = "/content/profiles/ios/configs/eas.xhtml";
                    break;
                case extendedConfiguration:
                    mobileConfig.setExtendedConfiguration(new ExtendedConfiguration());
                    IosProfileUtils.setExtendedConfigDefaultValues(mobileConfig.getExtendedConfiguration());
                    currentPage = "/content/profiles/ios/configs/extendedconfig.xhtml";
                    break;
                case imap:
                    tmpIMAP = new IMAP();
                    initIMAPDefault();
                    currentPage = "/content/profiles/ios/configs/imap.xhtml";
                    break;
                case managedDomains:
                    mobileConfig.setManagedDomains(new ManagedDomains());
                    initManagedDomains();
                    currentPage = "/content/profiles/ios/configs/manageddomains.xhtml";
                    break;
                case networkUsageRules:
                    // initNetworkUsageRules reads the rules that are still attached, and then an
                    // empty NetworkUsageRules replaces them; the rule table is only written back
                    // by onSaveNetworkUsageRules.
                    initNetworkUsageRules();
                    mobileConfig.setNetworkUsageRules(new NetworkUsageRules());
                    currentPage = "/content/profiles/ios/configs/networkUsageRules.xhtml";
                    break;
                case globalProxy:
                    initGlobalProxy();
                    mobileConfig.setProfileGlobalProxy(new ProfileGlobalProxy());
                    currentPage = "/content/profiles/ios/configs/globalproxy.xhtml";
                    break;
                case passwordPolicy:
                    // initDefaultValuesForPasscode writes into the policy object, so it must run
                    // after the new PasswordPolicy is attached. It sets simple passcodes allowed
                    // and a grace period of -1, which onSaveCode later drops.
                    initCode();
                    mobileConfig.setPasswordPolicy(new PasswordPolicy());
                    initDefaultValuesForPasscode();
                    currentPage = "/content/profiles/ios/configs/code.xhtml";
                    break;
                case perAppVpn:
                    tmpPerAppVpn = new PerAppVpn();
                    initPerAppVpn();
                    currentPage = "/content/profiles/ios/configs/perappvpn.xhtml";
                    break;
                case pkcs12Certificate:
                    tmpPkcs12Certificate = new Pkcs12Certificate();
                    initCertificateDefault();
                    currentPage = "/content/profiles/ios/configs/clientcert.xhtml";
                    break;
                case restrictions:
                    initRestrictions();
                    mobileConfig.setRestrictions(new Restrictions());
                    // The true argument marks a new payload; onShowConfig passes false for an
                    // existing one.
                    IosProfileUtils.setRestrictionsDefaultValues(mobileConfig.getRestrictions(), true);
                    currentPage = "/content/profiles/ios/configs/restrictions.xhtml";
                    break;
                case rootCertificate:
                    tmpRootCertificate = new RootCertificate();
                    initCertificateDefault();
                    currentPage = "/content/profiles/ios/configs/rootcert.xhtml";
                    break;
                case scep:
                    initScep();
                    mobileConfig.setScep(new Scep());

                    // Placeholders for the SCEP proxy URL, CA challenge and device UDID
                    mobileConfig.getScep().setUrl("%_SCEPPROXYURL_%");
                    mobileConfig.getScep().setChallenge("%_CACHALLENGE_%");
                    // The subject starts with CN=, which onSaveScep requires of every non-null
                    // subject before it saves.
                    mobileConfig.getScep().setSubject("CN=%_DEVPROP(UDID)_%");
                    currentPage = "/content/profiles/ios/configs/scep.xhtml";
                    break;
                case singleSignOn:
                    tmpSingleSignOn = new SingleSignOn();
                    initSingleSignOn();
                    currentPage = "/content/profiles/ios/configs/singlesignon.xhtml";
                    break;
                case vpn:
                    tmpVpn = new Vpn();
                    initVpn();
                    currentPage = "/content/profiles/ios/configs/vpn.xhtml";
                    break;
                case webClip:
                    tmpWebclip = new Webclip();
                    initWebclip();
                    currentPage = "/content/profiles/ios/configs/webclip.xhtml";
                    break;
                case webContentFilter:
                    // No filter object is created here; the type chooser page leads to
                    // onSelectWebcontentFilterTypeConfig, which creates the filter and attaches
                    // it.
                    currentPage = "/content/profiles/ios/configs/webcontentfiltertype.xhtml";
                    break;
                case wifi:
                    tmpWifi = new Wifi();
                    initWifiDefault();
                    currentPage = "/content/profiles/ios/configs/wifi.xhtml";
                    break;
                default:
                    break;
            }
        }
    }


    /**
     * Opens the form of an existing payload named by two posted parameters:
     * smc_param_profileConfigType, the payload's PayloadType string, and smc_param_objectId, its
     * PayloadUUID. Multi-instance payloads are found by PayloadUUID, and the match becomes the tmp
     * object itself, not a copy, so form bindings write into the payload held in mobileConfig.
     * When no UUID matches, currentPage stays unchanged. modifyPayload is set to true so the save
     * handlers replace payloads by UUID.
     */
    public void onShowConfig() {
        logger.debug("onShowConfig()");

        // Request parameters are copied into params first, because the values below are read
        // through params.
        params.copyRequestParameters(FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap());

        modifyPayload = true;

        String uuid = params.getAsStringParam("smc_param_objectId");
        editMode = params.getParamAsBoolean("smc_param_editMode");

        String tmpConfigType = params.getAsStringParam("smc_param_profileConfigType");

        // A switch on a String throws NullPointerException for null, so the type parameter must be
        // posted.
        switch (tmpConfigType) {
            case "com.apple.apn.managed":
                initApn();
                currentPage = "/content/profiles/ios/configs/apn.xhtml";
                break;
            case "com.apple.app.lock":
                initAppLock();
                currentPage = "/content/profiles/ios/configs/applock.xhtml";
                break;
            case "com.apple.caldav.account":
                for (CalDAV calDAV : mobileConfig.getCalDAVs()) {
                    if (calDAV.getPayloadUUID().equals(uuid)) {
                        tmpCalDAV = calDAV;
                        prepareCalDAVForEdit();
                        currentPage = "/content/profiles/ios/configs/calDav.xhtml";
                        break;
                    }
                }
                break;
            case "com.apple.carddav.account":
                for (CardDAV cardDAV : mobileConfig.getCardDAVs()) {
                    if (cardDAV.getPayloadUUID().equals(uuid)) {
                        tmpCardDAV = cardDAV;
                        prepareCardDAVForEdit();
                        currentPage = "/content/profiles/ios/configs/cardDav.xhtml";
                        break;
                    }
                }
                break;
            case "com.apple.cellular":
                initCellular();
                currentPage = "/content/profiles/ios/configs/cellular.xhtml";
                break;
            case "com.apple.eas.account":
                for (EasAccount eas : mobileConfig.getEasAccounts()) {
                    if (eas.getPayloadUUID().equals(uuid)) {
                        tmpEasAccount = eas;
                        // The selectables are built before prepareEasAccountForEdit splits the
                        // user name, so the page has its sync-period options.
                        initEasSelectables();
                        prepareEasAccountForEdit();
                        currentPage = "/content/profiles/ios/configs/eas.xhtml";
                        break;
                    }
                }
                break;
            case "com.dalvavio.extendedconfig":
                currentPage = "/content/profiles/ios/configs/extendedconfig.xhtml";
                break;
            case "com.apple.mail.managed":
                for (IMAP imap : mobileConfig.getIMAPs()) {
                    if (imap.getPayloadUUID().equals(uuid)) {
                        tmpIMAP = imap;
                        initIMAPSelectables();
                        prepareIMAPForEdit();
                        currentPage = "/content/profiles/ios/configs/imap.xhtml";
                        break;
                    }
                }
                break;
            case "com.apple.proxy.http.global":
                initGlobalProxy();
                currentPage = "/content/profiles/ios/configs/globalproxy.xhtml";
                break;
            case "com.apple.domains":
                initManagedDomains();
                currentPage = "/content/profiles/ios/configs/manageddomains.xhtml";
                break;
            case "com.apple.networkusagerules":
                initNetworkUsageRules();
                currentPage = "/content/profiles/ios/configs/networkUsageRules.xhtml";
                break;
            case "com.apple.mobiledevice.passwordpolicy":
                initCode();
                currentPage = "/content/profiles/ios/configs/code.xhtml";
                break;
            case "com.apple.vpn.managed.applayer":
                for (PerAppVpn perAppVpn : mobileConfig.getPerAppVpns()) {
                    if (perAppVpn.getPayloadUUID().equals(uuid)) {
                        // A blank PerAppVpn is set first so that initPerAppVpn resets the shared
                        // VPN fields. That method also sets the authentication method to Password
                        // on whatever tmpPerAppVpn holds, so it must not run on the real payload.
                        // The matching payload is put in place afterwards and read by
                        // preparePerAppVpnForEdit.
                        tmpPerAppVpn = new PerAppVpn();
                        initPerAppVpn();
                        tmpPerAppVpn = perAppVpn;
                        preparePerAppVpnForEdit();
                        currentPage = "/content/profiles/ios/configs/perappvpn.xhtml";
                        break;
                    }
                }
                break;
            case "com.apple.security.pkcs12":
                for (Pkcs12Certificate clientCert : mobileConfig.getPkcs12Certificates()) {
                    if (clientCert.getPayloadUUID().equals(uuid)) {
                        tmpPkcs12Certificate = clientCert;
                        prepareClientCertificateEdit();
                        currentPage = "/content/profiles/ios/configs/clientcert.xhtml";
                        break;
                    }
                }
                break;
            case "com.apple.applicationaccess":
                // Restrictions are defaulted with the false flag, which marks an existing payload,
                // before initRestrictions prepares the form and its one-time checkbox inversion.
                IosProfileUtils.setRestrictionsDefaultValues(mobileConfig.getRestrictions(), false);
                initRestrictions();
                currentPage = "/content/profiles/ios/configs/restrictions.xhtml";
                break;
            case "com.apple.security.root":
                for (RootCertificate rootCert : mobileConfig.getRootCertificates()) {
                    if (rootCert.getPayloadUUID().equals(uuid)) {
                        tmpRootCertificate = rootCert;
                        prepareRootCertificateEdit();
                        currentPage = "/content/profiles/ios/configs/rootcert.xhtml";
                        break;
                    }
                }
                break;
            case "com.apple.security.scep":
                initScep();
                currentPage = "/content/profiles/ios/configs/scep.xhtml";
                break;
            case "com.apple.sso":
                for (SingleSignOn sso : mobileConfig.getSingleSignOns()) {
                    if (sso.getPayloadUUID().equals(uuid)) {
                        // prepareSingleSignOnForEdit rebuilds both working lists from the payload,
                        // so the lists shown do not depend on whether initSingleSignOn's reset ran
                        // for an earlier tmpSingleSignOn.
                        initSingleSignOn();
                        tmpSingleSignOn = sso;
                        prepareSingleSignOnForEdit();
                        currentPage = "/content/profiles/ios/configs/singlesignon.xhtml";
                        break;
                    }
                }
                break;
            case "com.apple.vpn.managed":
                for (Vpn vpn : mobileConfig.getVpns()) {
                    if (vpn.getPayloadUUID().equals(uuid)) {
                        // The same blank-object step as for per-app VPN: initVpn sets Password on
                        // the blank Vpn, not on the stored payload, before prepareVpnForEdit reads
                        // the real one.
                        tmpVpn = new Vpn();
                        initVpn();
                        tmpVpn = vpn;
                        prepareVpnForEdit();
                        currentPage = "/content/profiles/ios/configs/vpn.xhtml";
                        break;
                    }
                }
                break;
            case "com.apple.webClip.managed":
                for (Webclip webclip : mobileConfig.getWebclips()) {
                    if (webclip.getPayloadUUID().equals(uuid)) {
                        // Web clips need no preparation; the form binds directly to the payload
                        // object.
                        tmpWebclip = webclip;
                        currentPage = "/content/profiles/ios/configs/webclip.xhtml";
                        break;
                    }
                }
                break;
            case "com.apple.webcontent-filter":
                for (WebContentFilter filter : mobileConfig.getWebContentFilters()) {
                    if (filter.getPayloadUUID().equals(uuid)) {
                        // The page is chosen from the type that prepareWebcontentFilterEdit
                        // derives: a non-null blacklist means the blacklist page, and otherwise
                        // the bookmarks page.
                        initWebcontentFilter();
                        tmpWebcontentFilter = filter;
                        prepareWebcontentFilterEdit();
                        if (webcontentFilterType.equals("blacklist")) {
                            currentPage = "/content/profiles/ios/configs/webcontentfilterblacklist.xhtml";
                        } else {
                            currentPage = "/content/profiles/ios/configs/webcontentfilterwhitelistedbookmarks.xhtml";
                        }
                        break;
                    }
                }
                break;
            case "com.apple.wifi.managed":
                for (Wifi wifi : mobileConfig.getWifis()) {
                    if (wifi.getPayloadUUID().equals(uuid)) {
                        tmpWifi = wifi;
                        // The inner-authentication options must exist before prepareWifiForEdit
                        // fills the enterprise fields.
                        initWifiSelectables();
                        prepareWifiForEdit();
                        currentPage = "/content/profiles/ios/configs/wifi.xhtml";
                        break;
                    }
                }
                break;
            default:
                break;
        }
    }


    /**
     * Removes the payload named by the posted type and PayloadUUID. Single-instance payloads are
     * nulled. Multi-instance ones are found by counting list positions up to the UUID match and
     * removed via that position. Certificate and SCEP payloads are kept, with an error message,
     * while IosProfileUtils.isPayloadCertificateUUIDReferenced reports that another payload uses
     * their UUID. Network usage rules and restrictions also drop the profile property that holds
     * their app group ids.
     */
    public void onDeleteConfig() {
        logger.debug("onDeleteConfig()");
        params.copyRequestParameters(FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap());
        String uuid = params.getAsStringParam("smc_param_objectId");
        final String tmpConfigType = params.getAsStringParam("smc_param_profileConfigType");

        switch(tmpConfigType){
            case "com.apple.apn.managed":
                mobileConfig.setApn(null);
                break;
            case "com.apple.app.lock":
                mobileConfig.setAppLock(null);
                break;
            case "com.apple.caldav.account":
                // Counts positions until the UUID matches; with UUIDs A, B and C, deleting B stops
                // at index 1, and that element is passed to removeCalDAV.
                int calDAVToRemove = 0;
                for(CalDAV calDAV : (List<CalDAV>) (List) mobileConfig.getCalDAVs()) {
                    if(calDAV.getPayloadUUID().equals(uuid))
                        break;
                    calDAVToRemove++;
                }
                mobileConfig.removeCalDAV(mobileConfig.getCalDAVs().get(calDAVToRemove));
                break;
            case "com.apple.carddav.account":
                int cardDAVToRemove = 0;
                for(CardDAV cardDAV : (List<CardDAV>) (List) mobileConfig.getCardDAVs()) {
                    if(cardDAV.getPayloadUUID().equals(uuid))
                        break;
                    cardDAVToRemove++;
                }
                mobileConfig.removeCardDAV(mobileConfig.getCardDAVs().get(cardDAVToRemove));
                break;
            case "com.apple.cellular":
                mobileConfig.setCellular(null);
                break;
            case "com.apple.eas.account":
                int easToRemove = 0;
                for(EasAccount eas : mobileConfig.getEasAccounts()) {
                    if(eas.getPayloadUUID().equals(uuid))
                        break;
                    easToRemove++;
                }
                mobileConfig.removeEasAccount(mobileConfig.getEasAccounts().get(easToRemove));
                break;
            case "com.dalvavio.extendedconfig":
                mobileConfig.setExtendedConfiguration(null);
                break;
            case "com.apple.mail.managed":
                int imapToRemove = 0;
                for(IMAP imap : mobileConfig.getIMAPs()) {
                    if(imap.getPayloadUUID().equals(uuid))
                        break;
                    imapToRemove++;
                }
                mobileConfig.removeIMAP(mobileConfig.getIMAPs().get(imapToRemove));
                break;
            case "com.apple.proxy.http.global":
                mobileConfig.setProfileGlobalProxy(null);
                break;
            case "com.apple.domains":
                mobileConfig.setManagedDomains(null);
                break;
            case "com.apple.networkusagerules":
                // The stored app group ids belong only to this payload, so they are removed with
                // it and cannot restore rules later.
                profile.removeProperty("AppReputationIdIosNetworkUsageRules");
                mobileConfig.setNetworkUsageRules(null);
                break;
            case "com.apple.mobiledevice.passwordpolicy":
                mobileConfig.setPasswordPolicy(null);
                break;
            case "com.apple.vpn.managed.applayer":
                int perAppVpnToRemove = 0;
                for(PerAppVpn perAppVpn : mobileConfig.getPerAppVpns()) {
                    if(perAppVpn.getPayloadUUID().equals(uuid))
                        break;
                    perAppVpnToRemove++;
                }
                mobileConfig.removePerAppVpn(mobileConfig.getPerAppVpns().get(perAppVpnToRemove));
                break;
            case "com.apple.security.pkcs12":
                int clientCertificateToRemove = 0;
                for(Pkcs12Certificate pkcs12Certificate :  mobileConfig.getPkcs12Certificates()) {
                    // The matching option is found first, but it is removed only after the
                    // reference check, so a blocked delete leaves both the option and the payload
                    // in place.
                    if(pkcs12Certificate.getPayloadUUID().equals(uuid)) {
                        SelectItem removeItem = null;
                        for (SelectItem item : profileClientCertificates) {
                            if (item.getValue().equals(pkcs12Certificate.getPayloadUUID())) {
                                removeItem = item;
                            }
                        }

                        // The return leaves the method before the payload is removed, so a
                        // certificate still used by another payload stays in the profile.
                        if(IosProfileUtils.isPayloadCertificateUUIDReferenced(mobileConfig, pkcs12Certificate.getPayloadUUID())){
                            Utilities.addGlobalMessageToContext(
                                    "config_general_dalvavioContainer_dalvavioContainerGeneral_certificate_certificateInPayload",
                                    "config_general_dalvavioContainer_dalvavioContainerGeneral_certificate_certificateInPayload",
                                    FacesMessage.SEVERITY_ERROR
                            );
                            return;
                        }

                        if (removeItem != null) {
                            profileClientCertificates.remove(removeItem);
                        }
                        break;
                    }
                    clientCertificateToRemove++;
                }
                // After removal both certificate lists are rebuilt from mobileConfig, which
                // replaces the single-option removal done above.
                mobileConfig.removePkcs12Certificate(mobileConfig.getPkcs12Certificates().get(clientCertificateToRemove));
                profileClientCertificates = new ArrayList<SelectItem>();
                profileRootCertificates = new ArrayList<SelectItem>();

                IosProfileUtils.setUpCertificateLists(mobileConfig, profileClientCertificates, profileRootCertificates);
                break;
            case "com.apple.applicationaccess":
                // Clearing the property and both cached fields means a later restrictions payload
                // starts with no app group selected.
                profile.removeProperty("AppReputationIdIosRestrictionsBlackWhiteList");
                restrictionsWhiteOrBlackListAppReputation = null;
                restrictionsWhiteOrBlackListAppReputationSelected = null;
                mobileConfig.setRestrictions(null);
                break;
            case "com.apple.security.root":
                int rootCertificateToRemove = 0;
                for(RootCertificate rootCertificate: mobileConfig.getRootCertificates()) {
                    if(rootCertificate.getPayloadUUID().equals(uuid)) {
                        SelectItem removeItem = null;
                        for (SelectItem item : profileRootCertificates) {
                            if (item.getValue().equals(rootCertificate.getPayloadUUID())) {
                                removeItem = item;
                            }
                        }

                        if(IosProfileUtils.isPayloadCertificateUUIDReferenced(mobileConfig,rootCertificate.getPayloadUUID())){
                            Utilities.addGlobalMessageToContext(
                                    "config_general_dalvavioContainer_dalvavioContainerGeneral_certificate_certificateInPayload",
                                    "config_general_dalvavioContainer_dalvavioContainerGeneral_certificate_certificateInPayload",
                                    FacesMessage.SEVERITY_ERROR
                            );
                            return;
                        }

                        if (removeItem != null) {
                            profileClientCertificates.remove(removeItem);
                        }
                        break;
                    }
                    rootCertificateToRemove++;
                }
                // Both lists are rebuilt after the root certificate is gone, so neither dropdown
                // offers its UUID any more.
                mobileConfig.removeRootCertificate(mobileConfig.getRootCertificates().get(rootCertificateToRemove));
                profileClientCertificates = new ArrayList<SelectItem>();
                profileRootCertificates = new ArrayList<SelectItem>();

                IosProfileUtils.setUpCertificateLists(mobileConfig, profileClientCertificates, profileRootCertificates);
                break;
            case "com.apple.security.scep":
                // Assumes a SCEP payload exists; the check uses its PayloadUUID just like the
                // certificate branches.
                if (IosProfileUtils.isPayloadCertificateUUIDReferenced(mobileConfig, mobileConfig.getScep().getPayloadUUID())) {
                    Utilities.addGlobalMessageToContext(
                            "config_general_dalvavioContainer_dalvavioContainerGeneral_certificate_certificateInPayload",
                            "config_general_dalvavioContainer_dalvavioContainerGeneral_certificate_certificateInPayload",
                            FacesMessage.SEVERITY_ERROR
                    );
                    return;
                }

                // The SCEP identity is offered in the client-certificate dropdown, so its option
                // is removed along with the payload.
                SelectItem removeItemScep = null;
                for (SelectItem item : profileClientCertificates) {
                    if (item.getValue().equals(mobileConfig.getScep().getPayloadUUID())) {
                        removeItemScep = item;
                    }
                }

                if (removeItemScep != null) {
                    profileClientCertificates.remove(removeItemScep);
                }

                mobileConfig.setScep(null);
                break;
            case "com.apple.sso":
                int singleSignOnToRemove = 0;
                for(SingleSignOn singleSignOn: mobileConfig.getSingleSignOns()) {
                    if(singleSignOn.getPayloadUUID().equals(uuid))
                        break;
                    singleSignOnToRemove++;
                }
                mobileConfig.removeSingleSignOn(mobileConfig.getSingleSignOns().get(singleSignOnToRemove));
                break;
            case "com.apple.vpn.managed":
                int vpnToRemove = 0;
                for(Vpn vpn :  mobileConfig.getVpns()) {
                    if(vpn.getPayloadUUID().equals(uuid))
                        break;
                    vpnToRemove++;
                }
                mobileConfig.removeVpn(mobileConfig.getVpns().get(vpnToRemove));
                break;
            case "com.apple.webClip.managed":
                int webclipToRemove = 0;
                for(Webclip webclip : mobileConfig.getWebclips()) {
                    if(webclip.getPayloadUUID().equals(uuid))
                        break;
                    webclipToRemove++;
                }
                mobileConfig.removeWebclip(mobileConfig.getWebclips().get(webclipToRemove));
                break;
            case "com.apple.webcontent-filter":
                int webcontentFilterToRemove = 0;
                for(WebContentFilter webContentFilter : mobileConfig.getWebContentFilters()) {
                    if(webContentFilter.getPayloadUUID().equals(uuid))
                        break;
                    webcontentFilterToRemove++;
                }
                mobileConfig.removeWebContentFilter(mobileConfig.getWebContentFilters().get(webcontentFilterToRemove));
                break;
            case "com.apple.wifi.managed":
                int wifiToRemove =  0;
                for(Wifi wifi : mobileConfig.getWifis()) {
                    if(wifi.getPayloadUUID().equals(uuid))
                        break;
                    wifiToRemove++;
                }
                mobileConfig.removeWifi(mobileConfig.getWifis().get(wifiToRemove));
                break;
        }
    }


    /**
     * Accepts an uploaded signed or unsigned profile for the imported profile types. The bytes
     * must be a valid plist; the signature is stripped before parsing, and encrypted profiles are
     * rejected. A PayloadType of Configuration makes the profile importedConfiguration with
     * PayloadIdentifier as its identifier, and anything else makes it provisioning keyed by UUID.
     * Failures after a user message end in the catch, which only logs, so the profile keeps its
     * previous file.
     */
    public void onUploadFile(FileUploadEvent event) {
        logger.debug("onUploadFile()");

        uploadedFile = event.getFile();

        // A null or empty upload is ignored without a message.
        if(uploadedFile != null && uploadedFile.getSize() > 0){
            InputStream in = null;

            // Uses the profile's customer key, or the session customer's key when the profile has
            // no customer yet. The finally block overwrites the key with zeros.
            final byte[] encryptionKey = mdmSystemConfiguration.generateCustomerSpecificKey(profile.getCustomer() != null
                    ? profile.getCustomer().getCustomerId() : sessionInformation.getCustomerId());

            try{
                in = uploadedFile.getInputstream();
                byte[] originalProfileData = IOUtils.toByteArray(in);
                if(! PListUtils.isValidPlist(originalProfileData)){
                    Utilities.addGlobalMessageToContext("invalid_ios_profile_identifier", "invalid_ios_profile_identifier", FacesMessage.SEVERITY_ERROR);
                    throw new ParseException("uploaded ios profile has invalid plist format");
                }
                // The signature is stripped before parsing because PropertyListParser needs the
                // bare plist; the original bytes are kept for provisioning files.
                byte[] stripedProfileData = SignatureTools.stripSignature(originalProfileData);
                NSDictionary profileDict =  (NSDictionary) PropertyListParser.parse(stripedProfileData);
                String profileIdentifier = null;
                // String.valueOf gives the text null when the key is missing, so such a file falls
                // into the provisioning branch below.
                String payloadType = String.valueOf( profileDict.get("PayloadType") );
                boolean isEncrypted = false;

                //check for encrypted profile
                Object isEncryptedValue = profileDict.get( "IsEncrypted" );
                if( isEncryptedValue != null && isEncryptedValue instanceof NSNumber ){
                    isEncrypted = ((NSNumber)profileDict.get("IsEncrypted")).boolValue();
                }
                isEncryptedValue = profileDict.get("EncryptedPayloadContent");
                if(isEncryptedValue != null && isEncryptedValue instanceof NSData ){
                    isEncrypted = true;
                }
                if( isEncrypted ){
                    Utilities.addGlobalMessageToContext("invalid_ios_profile_encrypted", "invalid_ios_profile_encrypted", FacesMessage.SEVERITY_ERROR);
                    throw new ParseException("uploaded profile is encrypted and therefore unsupported");
                }

                if(payloadType != null && payloadType.equals("Configuration")) {
                    profileIdentifier = String.valueOf(profileDict.get("PayloadIdentifier"));
                    // Every character outside letters, digits, underscore, dot and hyphen is
                    // replaced with ##, so any change means a forbidden character was present. For
                    // example, com.example profile becomes com.example##profile and is rejected,
                    // while com.example.wifi_1 is unchanged and accepted.
                    String tmp = profileIdentifier.replaceAll("[^a-zA-Z0-9_.-]", "##");
                    if( !tmp.equals(profileIdentifier)){
                        Utilities.addGlobalMessageToContext("invalid_ios_profile_identifier", "invalid_ios_profile_identifier", FacesMessage.SEVERITY_ERROR);
                        throw new ParseException("uploaded profile has identifier with invalid characters. allowed characters: ["
                                + "^a-zA-Z0-9_.-]");
                    }
                    profile.setIosProfileType(IosProfileType.importedConfiguration);
                }else{
                    profileIdentifier = String.valueOf(profileDict.get("UUID"));
                    profile.setIosProfileType(IosProfileType.provisioning);
                }

                // String.valueOf turns a missing key into "null"
                if("null".equals(profileIdentifier)){
                    Utilities.addGlobalMessageToContext("invalid_ios_profile_identifier", "invalid_ios_profile_identifier", FacesMessage.SEVERITY_ERROR);
                    throw new ParseException("uploaded profile has no identifier set");
                }
                profile.setIosProfileIdentifier(profileIdentifier);

                logger.debug("upload file " + uploadedFile.getFileName());
                byte[] profileData = null;
                // Provisioning files are stored with their original signed bytes; imported
                // configurations are stored without the signature.
                if( IosProfileType.provisioning.equals(profile.getIosProfileType())){
                    profileData = originalProfileData;
                }else{
                    profileData = stripedProfileData;
                }

                // The stored file is encrypted with the customer key and the system init vector;
                // loadMobileConfig uses the same pair to decrypt it.
                MdmFile mdmFile = MdmFileUtilities.getMdmFileFromInputStream(new ByteArrayInputStream(profileData), uploadedFile.getFileName(), uploadedFile.getContentType(), encryptionKey, mdmSystemConfiguration.getAesInitVector());
                profile.setMdmFile(mdmFile);
            } catch (Exception e) {
                // Parse errors and the rejections above all end here and are only logged; the
                // messages added before each throw tell the user what went wrong.
                logger.error("could not read uploaded file", e);
            }finally {
                Arrays.fill(encryptionKey, (byte)0);
                if(in != null){
                    try{
                        in.close();
                    }catch (IOException e){
                        logger.error("could not close inputstream", e);
                    }
                }
            }
        }
    }


    public void onAddNewConfig() {
        logger.debug("onAddNewConfig()");
        // Clearing the choice makes the chooser start empty, and onSelectConfig warns if it is
        // submitted without a selection.
        configOption = null;

        currentPage = "/content/profiles/ios/configs/generalConfig.xhtml";
    }


    public void onCancelSelectConfig() {
        logger.debug("onCancelSelectConfig(");
        currentPage = "/content/profiles/ios/showProfile.xhtml";
    }


    /**
     * add oss to db object, save it and return page id
     */
    public String onSave() {
        logger.debug("save()");

        // On failed validation, and on every blocked save below, it returns an empty outcome
        // instead of a page.
        if (!checkSave(false)) {
            return "";
        }

        // create and add all oss to the object before saving it
        profile.getOss().clear();
        // Maps each selected id back to the Os object with the same id. Ids with no match are
        // skipped, and a non-numeric id makes Long.valueOf throw.
        for (String osID : selectedOsIds) {
            for (Os os: oss) {
                if (Long.valueOf(osID).equals(os.getOsId())) {
                    profile.addOs(os);
                    break;
                }
            }
        }

        // In MTA-account mode the assignment list is rebuilt from scratch: the current customer,
        // then every customer found through task bundles, then the selected ones. The continue
        // keeps a customer that is both automatic and selected from being added twice.
        if (sessionInformation.isMtaWorkingInMtaAccount()) {
            logger.debug("adding assigned customers to object");
            profile.getAssignedCustomers().clear();

            //the current customer is default
            profile.getAssignedCustomers().add(sessionInformation.getCurrentCustomer());

            // assign selected customers
            for (Customer cust: customers) {

                if (automaticallyAssignedCustomerIds.contains(cust.getCustomerId())) {
                    profile.getAssignedCustomers().add(cust);
                    continue;
                }

                if (selectedCustomerIds.contains(String.valueOf(cust.getCustomerId()))) {
                    profile.getAssignedCustomers().add(cust);
                }
            }
        }

        //create mdmfile if profile type is configuration
        if (iosProfileType.equals(IosProfileType.configuration)) {
            // An empty configuration cannot be saved. Otherwise the profile's description and a
            // display name are copied in, such as Office (2) for name Office and version 2.
            if (mobileConfig == null || mobileConfig.isEmpty()) {
                logger.info("could not save ios profile, because it is empty");
                Utilities.addGlobalMessageToContext(
                        "config_ios_profile_is_empty", "config_ios_profile_is_empty",
                        FacesMessage.SEVERITY_ERROR);
                return "";
            }

            //set description
            mobileConfig.setDescription(profile.getDescription());

            //set PayloadDisplayName
            mobileConfig.setPayloadDisplayName(profile.getName() + " (" + profile.getVersion() + ")");

            //set general security settings
            if (profileGeneralSecurity.equals("always")) {
                //Always: It is always possible to remove the profile
                mobileConfig.setPayloadRemovalDisallowed(false);
                // Always: removal is allowed and any stored removal password is dropped.
                mobileConfig.setProfileRemovalPassword(null);
            } else if (profileGeneralSecurity
                    .equals("auth")){
                //Authentication required
                if (profilePayloadSecurity == null || profilePayloadSecurity.isEmpty()) {
                    // Auth needs a non-empty password, since it becomes the profile's removal
                    // password.
                    logger.info("could not save ios profile because removal password is empty");
                    Utilities.addGlobalMessageToContext(
                            "config_ios_profile_removal_password_missing", "config_ios_profile_removal_password_missing",
                            FacesMessage.SEVERITY_ERROR);
                    return "";
                }
                mobileConfig.setPayloadRemovalDisallowed(true);
                ProfileRemovalPassword profileRemovalPassword = new ProfileRemovalPassword();
                profileRemovalPassword.setRemovalPassword(profilePayloadSecurity);
                mobileConfig.setProfileRemovalPassword(profileRemovalPassword);
            } else {
                //Never: Once installed now it is not possible to remove the profile
                mobileConfig.setPayloadRemovalDisallowed(true);
                // Never: removal is disallowed and there is no password that could unlock it.
                mobileConfig.setProfileRemovalPassword(null);
            }

            //normalize removal date to 23:00:00 UTC
            if (mobileConfig.getRemovalDate() != null) {
                // The time zone is switched to UTC after the date is set, so the hour, minute and
                // second are set in UTC. A removal time of 09:15:30.250 UTC becomes 23:00:00.250
                // UTC on the same UTC day; milliseconds are not changed.
                Calendar cal = Calendar.getInstance();
                cal.setTime(mobileConfig.getRemovalDate());
                cal.setTimeZone(TimeZone.getTimeZone("UTC"));
                cal.set(Calendar.HOUR_OF_DAY, 23);
                cal.set(Calendar.MINUTE, 0);
                cal.set(Calendar.SECOND, 0);
                mobileConfig.setRemovalDate(cal.getTime());
            } else {
                mobileConfig.setRemovalDate(null);
            }

            // The key is derived the same way as on upload, so loadMobileConfig can decrypt the
            // file later. The finally block overwrites it with zeros.
            byte[] encryptionKey = mdmSystemConfiguration
                    .generateCustomerSpecificKey(profile.getCustomer() != null
                            ? profile.getCustomer().getCustomerId() : sessionInformation.getCustomerId());
            try {
                // The plist is encoded as UTF-8 bytes and wrapped as a stream for
                // MdmFileUtilities.
                byte[] profileData = mobileConfig
                        .toPlist()
                        .getBytes("UTF-8");
                ByteArrayInputStream bis = new ByteArrayInputStream(profileData);

                // The file is named after the profile with a .mobileconfig extension and the
                // configuration-profile MIME type, and it replaces the profile's previous file.
                MdmFile mdmFile = MdmFileUtilities
                        .getMdmFileFromInputStream(bis,
                                profile.getName() + ".mobileconfig",
                                "application/x-apple-aspen-config",
                                encryptionKey,
                                mdmSystemConfiguration.getAesInitVector());
                profile.setMdmFile(mdmFile);
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
                Utilities.addGlobalMessageToContext(
                        "error_occurred",
                        "error_occurred",
                        FacesMessage.SEVERITY_ERROR);
                return "";
            } finally {
                Arrays.fill(encryptionKey, (byte) 0);
            }

        } else {
            //check if mdm file is present
            if (profile.getMdmFile() == null) {
                // Imported and provisioning profiles have no MobileConfig, so an uploaded file is
                // required.
                Utilities.addGlobalMessageToContext(
                        "profile_not_given", "profile_not_given",
                        FacesMessage.SEVERITY_ERROR);
                return "";
            }
        }

        // save the object
        try {
            // The user name is handed to the save call together with the profile.
            iosProfileService.save(profile, sessionInformation.getUserName());
        } catch (NonUniqueException e) {
            // The message key depends on the profile type; configuration profiles and the other
            // types use different duplicate-profile messages.
            if (iosProfileType.equals(IosProfileType.configuration)) {
                Utilities.addGlobalMessageToContext("config_ios_profile_name_version_alreadyExists", "config_ios_profile_name_version_alreadyExists", FacesMessage.SEVERITY_ERROR);
            } else {
                Utilities.addGlobalMessageToContext("config_ios_profile_name_version_identifier_alreadyExists", "config_ios_profile_name_version_identifier_alreadyExists", FacesMessage.SEVERITY_ERROR);
            }
            return "";
        } catch (ConcurrentModificationException cme) {
            // The stored profile and its MobileConfig are reloaded, replacing the unsaved edits in
            // this view, and the user stays on the page with could_not_save.
            logger.warn("could not save ios profile \"" + profile + "\"", cme);
            try {
                profile = iosProfileService.get(profile.getManagedObjectId());
                loadMobileConfig();
            } catch (ObjectNotFoundException ex) {
                // the profile has been deleted
                logger.info("ios profile is deleted " + profile);
                Utilities.addGlobalMessageToContext("could_not_find", "could_not_find", FacesMessage.SEVERITY_ERROR);
                return "/content/index.xhtml?faces-redirect=true";
            } catch (PersistenceOperationException | NonUniqueException e) {
                logger.error("could not find ios profile with id " + profile.getManagedObjectId() + " - database error");
                Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
                return "/content/index.xhtml?faces-redirect=true";
            } catch (ConcurrentModificationException e) {
                logger.error("could not find ios profile with id " + profile.getManagedObjectId() + " - concurrency issue");
                Utilities.addGlobalMessageToContext("could_not_find", "could_not_find", FacesMessage.SEVERITY_ERROR);
                return "/content/index.xhtml?faces-redirect=true";
            }
            Utilities.addGlobalMessageToContext("could_not_save", "could_not_save", FacesMessage.SEVERITY_ERROR);
            return "";
        } catch (PersistenceOperationException e) {
            logger.error("could not save ios profile with id " + profile.getManagedObjectId() + " - database error");
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            return "/content/index.xhtml?faces-redirect=true";

        } catch (NoSuchAlgorithmException e) {
            // A random id is written both to the log line and to the ErrorEvent, so the two
            // records can be matched.
            String errid = UUID.randomUUID().toString();
            logger.error("[id=" + errid + "] could not save ios profile with id " + profile.getManagedObjectId() + " - the required checksum algorithm does not exist");
            errorEvents.fire(new ErrorEvent(
                    e, new Date(), sessionInformation.getCustomerName(),
                    sessionInformation.getUserName(), null,
                    ErrorEvent.Severity.HIGH,
                    "could not save ios profile with id " + profile.getManagedObjectId() + " - the required checksum algorithm does not exist",
                    ErrorEvent.ErrorCategory.OTHER, errid));
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            return "/content/index.xhtml?faces-redirect=true";
        }
        Utilities.addGlobalMessageToContext("general_modifications_saved", "general_modifications_saved", FacesMessage.SEVERITY_INFO);

        //if checksum has changed update the devices
        if (!sessionInformation.isMtaWorkingInMtaAccount() && oldProfileChecksum != null && !oldProfileChecksum.equals(profile.getChecksum())) {
            devicesForProfileUpdate = iosProfileService.getListOfIDevicesForManagedObject(profile);
            if (devicesForProfileUpdate != null && !devicesForProfileUpdate.isEmpty()) {
                // With no MobileConfig, as for imported profiles, the EAS variant of the dialog is
                // chosen, just as it is when EAS accounts exist.
                if (mobileConfig != null && mobileConfig.getEasAccounts().isEmpty()) {
                    showAutomaticProfileUpdateDialog = true;
                } else {
                    showAutomaticProfileUpdateForEasDialog = true;
                }

                // Returning an empty outcome keeps the view so the chosen dialog can be shown.
                return "";
            }
        }

        return "/content/profiles/ios/listProfiles.xhtml?faces-redirect=true";
    }


    /**
     * Handle confirmation of automatic update of profiles on devices:
     * creates install tasks for the affected devices
     *
     * @return the list profiles page
     */
    public String onConfirmUpdateProfilesOndevices() {
        logger.debug("onConfirmUpdateProfilesOndevices()");

        // Both dialog flags are cleared before leaving, whichever dialog was open.
        showAutomaticProfileUpdateDialog = false;
        showAutomaticProfileUpdateForEasDialog = false;

        // Creates install tasks, starting now, for the device list gathered in onSave, on behalf
        // of the session's customer, user and transition creator.
        installProfileWizard.installProfileForDevices(devicesForProfileUpdate, profile.getManagedObjectId(), new Date(), sessionInformation.getCustomerId(), sessionInformation.getUserName(), sessionInformation.getTransitionCreator());

        Utilities.addGlobalMessageToContext("general_tasks_created", "general_task_created", FacesMessage.SEVERITY_INFO);

        return "/content/profiles/ios/listProfiles.xhtml?faces-redirect=true";
    }


    /**
     * Handle cancel of automatic update of profiles on devices
     *
     * @return the list profiles page
     */
    public String onCancelUpdateProfilesOndevicesDialog() {
        logger.debug("onCancelUpdateProfilesOndevicesDialog()");

        showAutomaticProfileUpdateDialog = false;
        showAutomaticProfileUpdateForEasDialog = false;

        return "/content/profiles/ios/listProfiles.xhtml?faces-redirect=true";
    }


    /**
     * Duplicates the current profile.
     * @return outcomes are sent to listProfiles.xhtml page
     */
    public String onDuplicateProfile() {
        logger.debug("onDuplicateProfile()");

        // checkDuplicateProfile comes from the base bean; on failure the method returns an empty
        // outcome and no copy is made.
        if (!checkDuplicateProfile(false)) {
            return "";
        }
        try {

            // The service makes the copy; its name is shown in the success message.
            IosProfile copied = iosProfileService.duplicate(profile);
            Utilities.addGlobalMessageToContext("profile_duplicated", "profile_duplicated", new String[] {copied.getName()}, FacesMessage.SEVERITY_INFO);

        } catch (NonUniqueException e) {
            //inform the user that the profile could not be saved
            logger.error("Profile could not be saved. A profile with this name and version already exists.");
            Utilities.addGlobalMessageToContext("config_ios_profile_name_version_alreadyExists", "config_ios_profile_name_version_alreadyExists", FacesMessage.SEVERITY_ERROR);
        } catch (Exception e) {
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            // Any other failure only logs the message, not the stack trace, and the user is still
            // sent to the list page.
            logger.error("could not duplicate " + profile + ": " + e.getMessage());
        }

        // return list profile
        return "/content/profiles/ios/listProfiles.xhtml";
    }


    /**
     * Copy values from current view to mobileConfig element and update
     * passwordPolicyDescription
     */
    public void onSaveCode() {
        // Normalizes the password policy so that unset or meaningless values are left out of the
        // plist. Each count is converted with IosProfileUtils.getIntegerOrNull and kept only in
        // its valid range; anything else becomes null. For example, a minimum length of 0 becomes
        // null, while 6 is kept as 6.
        logger.debug("onSaveCode()");

        //set requireAlphanumeric to null if false, because then it is not written to plist
        if (!mobileConfig.getPasswordPolicy().getRequireAlphanumeric()) {
            mobileConfig.getPasswordPolicy().setRequireAlphanumeric(null);
        }

        //set maxFailedAttempts
        Integer maxFailed = IosProfileUtils.getIntegerOrNull(mobileConfig.getPasswordPolicy().getMaxFailedAttempts());
        // Only a positive number of failed attempts is kept; 0, negative or unparsable values
        // become null.
        if (maxFailed != null && maxFailed > 0) {
            mobileConfig.getPasswordPolicy().setMaxFailedAttempts(maxFailed);
        } else {
            //value is not > 0, set it to null
            mobileConfig.getPasswordPolicy().setMaxFailedAttempts(null);
        }

        //set maxGracePeriod
        Integer maxGrace = IosProfileUtils.getIntegerOrNull(mobileConfig.getPasswordPolicy().getMaxGracePeriod());
        // The grace period is the only value where 0 is kept; the -1 default from
        // initDefaultValuesForPasscode becomes null here.
        if (maxGrace != null && maxGrace >= 0) {
            mobileConfig.getPasswordPolicy().setMaxGracePeriod(maxGrace);
        } else {
            //value is not >=0, set it to null
            mobileConfig.getPasswordPolicy().setMaxGracePeriod(null);
        }

        //set maxInactivity
        Integer maxInactive = IosProfileUtils.getIntegerOrNull(mobileConfig.getPasswordPolicy().getMaxInactivity());
        // Only a positive inactivity value is kept, so 0 removes the key.
        if (maxInactive != null && maxInactive > 0) {
            mobileConfig.getPasswordPolicy().setMaxInactivity(maxInactive);
        } else {
            //value is <=0....
            mobileConfig.getPasswordPolicy().setMaxInactivity(null);
        }

        //set maxPinAgeInDays
        Integer maxPinAge = IosProfileUtils.getIntegerOrNull(mobileConfig.getPasswordPolicy().getMaxPinAgeInDays());
        // Only a positive passcode age in days is kept.
        if (maxPinAge != null && maxPinAge > 0) {
            mobileConfig.getPasswordPolicy().setMaxPinAgeInDays(maxPinAge);
        } else {
            //value is <=0....
            mobileConfig.getPasswordPolicy().setMaxPinAgeInDays(null);
        }

        //set minComplexChars
        Integer minComplex = IosProfileUtils.getIntegerOrNull(mobileConfig.getPasswordPolicy().getMinComplexChars());
        // Only a positive number of complex characters is kept.
        if (minComplex != null && minComplex > 0) {
            mobileConfig.getPasswordPolicy().setMinComplexChars(minComplex);
        } else {
            //value is <=0....
            mobileConfig.getPasswordPolicy().setMinComplexChars(null);
        }

        //set minLength
        Integer minLength = IosProfileUtils.getIntegerOrNull(mobileConfig.getPasswordPolicy().getMinLength());
        // Only a positive minimum length is kept.
        if (minLength != null && minLength > 0) {
            mobileConfig.getPasswordPolicy().setMinLength(minLength);
        } else {
            //value is <= 0....
            mobileConfig.getPasswordPolicy().setMinLength(null);
        }

        //set pinHistory
        Integer pinHistory = IosProfileUtils.getIntegerOrNull(mobileConfig.getPasswordPolicy().getPinHistory());
        // Only a positive history length is kept.
        if (pinHistory != null && pinHistory > 0) {
            mobileConfig.getPasswordPolicy().setPinHistory(pinHistory);
        } else {
            //value is <= 0....
            mobileConfig.getPasswordPolicy().setPinHistory(null);
        }

        //save description as string
        IosProfileUtils.setDescriptionForPasswordPolicy(mobileConfig.getPasswordPolicy());

        //return to showProfile page
        currentPage = "/content/profiles/ios/showProfile.xhtml";
    }


    /**
     * EventHandler for Save VPN settings button
     */
    public void onSaveVpn()
    {
        // Copies the shared VPN form state into tmpVpn according to vpnType, clearing fields of
        // the other connection kinds so the payload only carries keys for the chosen kind. The
        // three vendor plugin branches and the custom SSL branch null every IPSec field. The IPSec
        // branch nulls the plugin fields and moves the remote address and account name into their
        // IPSec counterparts. Then the proxy mode is applied, the payload is replaced by UUID or
        // added, and its description is refreshed. An unknown vpnType leaves the connection fields
        // unchanged.
        logger.debug( "onSaveVpn()" );

        // Stored as 1 or 0, the integer form that prepareVpnForEdit reads back.
        tmpVpn.setIpV4OverridePrimary( ipV4OverridePrimary ? 1 : 0 );

        // First vendor plugin: a VPN type with this plugin id as subtype, and every IPSec key
        // nulled.
        if( "com.cisco.anyconnect.applevpn.plugin".equals( vpnType ) )
        {
            /* we work with VPN */
            tmpVpn.setIpSecOnDemandEnabled( null );

            tmpVpn.setIpSecAuthenticationMethod( null );

            tmpVpn.setIpSecPayloadCertificateUUID( null );

            tmpVpn.setIpSecLocalIdentifierType( null );

            tmpVpn.setIpSecLocalIdentifier( null );

            tmpVpn.setIpSecRemoteAddress( null );

            tmpVpn.setIpSecXAuthEnabled( null );

            tmpVpn.setIpSecXAuthName( null );

            tmpVpn.setIpSecXAuthPasswordEncryption( null );

            tmpVpn.setVpnType( "VPN" );

            /** clear VPN ipsec password, because we are now using VPN **/
            try
            {
                // The setter declares IOException, so clearing the shared secret needs its own
                // try; a failure is only logged.
                tmpVpn.setIpSecSharedSecret( null );
            }
            catch( IOException e )
            {
                logger.warn( "could not reset VPN password", e );
            }

            tmpVpn.setIpSecPromptForVpnPin( null );
            /** first change also vendor id. then set the class **/
            tmpVpn.setVpnSubType( "com.cisco.anyconnect.applevpn.plugin" );

            tmpVpn.setVpnType( "VPN" );

            tmpVpn.setVpnAuthPasswordEncryption( "" );

            // This exact text is matched by prepareVpnForEdit, together with the subtype, to
            // recognize the plugin when the payload is edited, so changing it stops saved payloads
            // from being recognized.
            tmpVpn.setPayloadDescription( "Configures VPN settings, including authentication." );
        }
        else if( "com.f5.F5-Edge-Client.vpnplugin".equals( vpnType ) )
        {
            /* we work with VPN Vendor config */
            tmpVpn.setIpSecOnDemandEnabled( null );

            tmpVpn.setIpSecAuthenticationMethod( null );

            tmpVpn.setIpSecPayloadCertificateUUID( null );

            tmpVpn.setIpSecLocalIdentifierType( null );

            tmpVpn.setIpSecLocalIdentifier( null );

            tmpVpn.setIpSecRemoteAddress( null );

            tmpVpn.setIpSecXAuthEnabled( null );

            tmpVpn.setIpSecXAuthName( null );

            tmpVpn.setIpSecXAuthPasswordEncryption( null );

            /** first change also vendor id. then set the class **/
            tmpVpn.setVpnSubType( "com.f5.F5-Edge-Client.vpnplugin" );

            tmpVpn.setVpnType( "VPN" );

            tmpVpn.setVpnAuthPasswordEncryption( null );

            tmpVpn.setVendorConfigGroup( null );

            // The description must be the same text as in the first plugin branch, because
            // prepareVpnForEdit compares against that single string for all three plugins.
            tmpVpn.setPayloadDescription( "Configures VPN settings, including authentication." );
        }
        else if( "com.checkpoint.CheckPoint-VPN.vpnplugin".equals( vpnType ) )
        {
            /* we work with VPN Vendor config */
            tmpVpn.setIpSecOnDemandEnabled( null );

            tmpVpn.setIpSecAuthenticationMethod( null );

            tmpVpn.setIpSecPayloadCertificateUUID( null );

            tmpVpn.setIpSecLocalIdentifierType( null );

            tmpVpn.setIpSecLocalIdentifier( null );

            tmpVpn.setIpSecRemoteAddress( null );

            tmpVpn.setIpSecXAuthEnabled( null );

            tmpVpn.setIpSecXAuthName( null );

            tmpVpn.setIpSecXAuthPasswordEncryption( null );

            /** first change also vendor id. then set the class **/
            tmpVpn.setVpnSubType( "com.checkpoint.CheckPoint-VPN.vpnplugin" );

            tmpVpn.setVpnType( "VPN" );

            tmpVpn.setVpnAuthPasswordEncryption( null );

            tmpVpn.setVendorConfigGroup( null );

            tmpVpn.setPayloadDescription( "Configures VPN settings, including authentication." );
        }
        else if( "IPSec".equals( vpnType ) )
        {
            /* reset not needed values */
            tmpVpn.setVpnAuthenticationMethod( null );

            // IPSec: the plugin authentication, subtype and vendor group are cleared so only IPSec
            // keys remain.
            tmpVpn.setVpnAuthPassword( null );

            tmpVpn.setVpnPayloadCertificateUUID( null );

            tmpVpn.setVendorConfigGroup( null );

            tmpVpn.setVpnSubType( null );

            tmpVpn.setVpnAuthPasswordEncryption( null );

            tmpVpn.setVpnType( "IPSec" );

            /* set values for ipSecPayload */

            if( vpnDeviceAuthentication != null && "0".equals( vpnDeviceAuthentication ) )
            {
                // Device authentication 0 means shared secret, with on-demand set to -1 and KeyID
                // as the local identifier type.
                tmpVpn.setIpSecOnDemandEnabled( -1 );

                tmpVpn.setIpSecAuthenticationMethod( "SharedSecret" );

                tmpVpn.setIpSecPayloadCertificateUUID( null );

                tmpVpn.setIpSecLocalIdentifierType( "KeyID" );

                if( vpnUseHybridAuthentication )
                {
                    // Hybrid mode is stored as a suffix on the identifier, so group1 becomes
                    // group1[hybrid]; prepareVpnForEdit removes it again.
                    tmpVpn.setIpSecLocalIdentifier( tmpVpn.getIpSecLocalIdentifier() + "[hybrid]" );
                }
            }

            // Device authentication 1 means certificate: the shared secret is removed, on-demand
            // is set to 0 and the local identifier fields are cleared.
            if( vpnDeviceAuthentication != null && "1".equals( vpnDeviceAuthentication ) )
            {
                try
                {
                    tmpVpn.setIpSecSharedSecret( null );
                }
                catch( IOException e )
                {
                    logger.warn( "could not set encode VPN password", e );
                }

                tmpVpn.setIpSecOnDemandEnabled( 0 );

                tmpVpn.setIpSecAuthenticationMethod( "Certificate" );

                /* reset values */
                tmpVpn.setIpSecLocalIdentifierType( null );

                tmpVpn.setIpSecLocalIdentifier( null );
            }

            /* set XAuth fields */
            tmpVpn.setIpSecXAuthEnabled( 1 );

            // The form always edits the generic remote address, so it is moved into the IPSec key
            // and the generic key is nulled; prepareVpnForEdit copies it back when the payload is
            // opened.
            tmpVpn.setIpSecRemoteAddress( tmpVpn.getVpnRemoteAddress() );

            tmpVpn.setVpnRemoteAddress( null );

            // The account name moves to the XAuth name in the same way.
            tmpVpn.setIpSecXAuthName( tmpVpn.getVpnAuthName() );

            tmpVpn.setVpnAuthName( null );

            if( vpnRequestKey )
            {
                tmpVpn.setIpSecXAuthPasswordEncryption( "Prompt" );
            }
            else
            {
                tmpVpn.setIpSecXAuthPasswordEncryption( null );
            }

            tmpVpn.setPayloadDescription( "Configures VPN settings, including authentication." );
        }
        else if( "vpn_custom_ssl".equals( vpnType ) ) {
            // Custom SSL: all IPSec keys are cleared and the user-typed identifier becomes the
            // subtype.
            tmpVpn.setIpSecOnDemandEnabled( null );

            tmpVpn.setIpSecAuthenticationMethod( null );

            tmpVpn.setIpSecPayloadCertificateUUID( null );

            tmpVpn.setIpSecLocalIdentifierType( null );

            tmpVpn.setIpSecLocalIdentifier( null );

            tmpVpn.setIpSecRemoteAddress( null );

            tmpVpn.setIpSecXAuthEnabled( null );

            tmpVpn.setIpSecXAuthName( null );

            tmpVpn.setIpSecXAuthPasswordEncryption( null );

            tmpVpn.setVendorConfigGroup( null );

            /** set this new user defined vendor id for custom ssl **/
            tmpVpn.setVpnSubType( vpnIdentifier );

            tmpVpn.setVpnType( "VPN" );

            tmpVpn.setVpnAuthPasswordEncryption( null );

            // Rows become a HashMap, so a later row with the same key overwrites an earlier one
            // and the row order is lost; prepareVpnForEdit sorts the rows again when reading.
            Map<String, String> customDataMap = new HashMap<String, String>();
            for( VpnCustomSSLData pair : vpnCustomSSLData )
            {
                customDataMap.put( pair.getKey(), pair.getValue() );
            }

            tmpVpn.setVendorConfigCustomParams( customDataMap );

            // This distinct description is how prepareVpnForEdit recognizes custom SSL, because
            // the subtype is user-defined.
            tmpVpn.setPayloadDescription( "Configures VPN settings (custom SSL), including authentication." );
        }
        /** end if( "com.cisco.anyconnect.applevpn.plugin".equals( vpnType ) ) **/

        if( "Manual".equals( vpnProxy ) )
        {
            // Manual: auto-config is set to -1, and HTTP and HTTPS are both enabled with the same
            // host, port and credentials. Any vpnProxy value other than Manual or Auto leaves all
            // proxy keys untouched.
            tmpVpn.setProxiesProxyAutoConfigEnable( -1 );
            tmpVpn.setProxiesProxyAutoConfigURLString( null );

            /* TODO: use variables here? */
            tmpVpn.setProxiesHttpEnable( 1 );
            tmpVpn.setProxiesHttpsEnable( 1 );

            tmpVpn.setProxiesHttpProxy( vpnProxyServer );
            tmpVpn.setProxiesHttpsProxy( vpnProxyServer );
            // A non-null port must be numeric, because Integer.parseInt throws otherwise.
            if( vpnProxyPort != null )
            {
                tmpVpn.setProxiesHttpPort( Integer.parseInt( vpnProxyPort ) );
                tmpVpn.setProxiesHttpsPort( Integer.parseInt( vpnProxyPort ) );
            }
            tmpVpn.setProxiesHttpProxyPassword( vpnProxyPassword );
            tmpVpn.setProxiesHttpProxyUsername( vpnProxyUsername );

        }
        else if( "Auto".equals( vpnProxy ) )
        {
            // Auto: the manual keys are cleared and the ports set to -1. prepareVpnForEdit shows
            // -1 as no port, and its auto-config check runs last, so this payload opens in Auto
            // mode.
            tmpVpn.setProxiesProxyAutoConfigEnable( 1 );
            tmpVpn.setProxiesProxyAutoConfigURLString( vpnProxyServerURL );

            tmpVpn.setProxiesHttpEnable( -1 );
            tmpVpn.setProxiesHttpsEnable( -1 );

            tmpVpn.setProxiesHttpProxy( null );
            tmpVpn.setProxiesHttpsProxy( null );
            tmpVpn.setProxiesHttpPort( -1 );
            tmpVpn.setProxiesHttpsPort( -1 );
            tmpVpn.setProxiesHttpProxyPassword( null );
            tmpVpn.setProxiesHttpProxyUsername( null );
        }
        /** end if( "Manual".equals( vpnProxy ) ) **/

        /** check if current vpn config is already part of mobile config **/
        if( modifyPayload )
        {
            // Replaces the payload with the same UUID; if none matches, nothing is stored.
            List<Vpn> vpnList = mobileConfig.getVpns();
            for( int i = 0; i < vpnList.size(); i++ )
            {
                /** found and replace **/
                if( vpnList.get( i ).getPayloadUUID().equals( tmpVpn.getPayloadUUID() ) )
                {
                    vpnList.set( i, tmpVpn );
                    break;
                }
            }
        }
        else
        {
            // For a new VPN, onSelectConfig creates tmpVpn and it is appended only here.
            mobileConfig.addVpn( tmpVpn );
        }

        /** add a suitable description **/
        IosProfileUtils.setDescriptionForVpnConfig( tmpVpn );

        /** change the xhtml page **/
        currentPage = "/content/profiles/ios/showProfile.xhtml";
    }


    /**
     * EventHandler for Save per-App VPN button
     */
    public void onSavePerAppVpn()
    {
        // Mirrors onSaveVpn for per-app VPN. It also assigns a VPN UUID once, writes the on-demand
        // flag for plugin and custom SSL types, and stores Safari domains. Unlike onSaveVpn, the
        // IPSec branch here leaves PayloadDescription as it was.
        logger.debug( "onSavePerAppVpn()" );

        /* check id: update of an existing config or new policy needed? */
        if( tmpPerAppVpn.getVpnUUID() == null )
        {
            // Only a missing id is generated, as an uppercase random UUID, so editing keeps the id
            // that apps are tied to.
            tmpPerAppVpn.setVpnUUID( UUID.randomUUID().toString().toUpperCase() );
        }

        // Stored as 1 or 0 as in onSaveVpn.
        tmpPerAppVpn.setIpV4OverridePrimary( ipV4OverridePrimary ? 1 : 0 );

        if( "com.cisco.anyconnect.applevpn.plugin".equals( vpnType ) )
        {
            /* we work with VPN */
            tmpPerAppVpn.setIpSecOnDemandEnabled( null );

            tmpPerAppVpn.setIpSecAuthenticationMethod( null );

            tmpPerAppVpn.setIpSecPayloadCertificateUUID( null );

            tmpPerAppVpn.setIpSecLocalIdentifierType( null );

            tmpPerAppVpn.setIpSecLocalIdentifier( null );

            tmpPerAppVpn.setIpSecRemoteAddress( null );

            tmpPerAppVpn.setIpSecXAuthEnabled( null );

            tmpPerAppVpn.setIpSecXAuthName( null );

            tmpPerAppVpn.setIpSecXAuthPasswordEncryption( null );

            tmpPerAppVpn.setVpnType( null );

            /** clear VPN ipsec password, because we are now using VPN api **/
            try
            {
                tmpPerAppVpn.setIpSecSharedSecret( null );
            }
            catch( IOException e )
            {
                logger.warn( "could not reset VPN password", e );
            }

            tmpPerAppVpn.setIpSecPromptForVpnPin( null );
            /** first change also vendor id. then set the class **/
            tmpPerAppVpn.setVpnSubType( "com.cisco.anyconnect.applevpn.plugin" );

            tmpPerAppVpn.setVpnType( "VPN" );

            tmpPerAppVpn.setVpnAuthPasswordEncryption( "" );

            // On-demand is written as 1 or 0 only when the authentication method is not Password.
            if( !"Password".equals( tmpPerAppVpn.getVpnAuthenticationMethod() ) )
            {

                tmpPerAppVpn.setVpnOnDemandEnabled( perAppVpnOnDemandEnabled ? 1 : 0 );
            }

            // preparePerAppVpnForEdit matches this exact text together with the subtype, so it
            // must stay the same across all three plugin branches.
            tmpPerAppVpn.setPayloadDescription( "Configures Per-App VPN settings, including authentication." );

        }
        else if( "com.f5.F5-Edge-Client.vpnplugin".equals( vpnType ) )
        {
            /* we work with VPN */
            tmpPerAppVpn.setIpSecOnDemandEnabled( null );

            tmpPerAppVpn.setIpSecAuthenticationMethod( null );

            tmpPerAppVpn.setIpSecPayloadCertificateUUID( null );

            tmpPerAppVpn.setIpSecLocalIdentifierType( null );

            tmpPerAppVpn.setIpSecLocalIdentifier( null );

            tmpPerAppVpn.setIpSecRemoteAddress( null );

            tmpPerAppVpn.setIpSecXAuthEnabled( null );

            tmpPerAppVpn.setIpSecXAuthName( null );

            tmpPerAppVpn.setIpSecXAuthPasswordEncryption( null );

            /** first change also vendor id. then set the class **/
            tmpPerAppVpn.setVpnSubType( "com.f5.F5-Edge-Client.vpnplugin" );

            tmpPerAppVpn.setVpnType( "VPN" );

            tmpPerAppVpn.setVpnAuthPasswordEncryption( null );

            /* don't want an vendor config group */
            tmpPerAppVpn.setVendorConfigGroup( null );

            /* 0: deactivated
             * 1: always use VPN
             */
            if( !"Password".equals( tmpPerAppVpn.getVpnAuthenticationMethod() ) )
            {
                tmpPerAppVpn.setVpnOnDemandEnabled( perAppVpnOnDemandEnabled ? 1 : 0 );
            }

            tmpPerAppVpn.setPayloadDescription( "Configures Per-App VPN settings, including authentication." );

        }
        else if( "com.checkpoint.CheckPoint-VPN.vpnplugin".equals( vpnType ) )
        {
            /* we work with VPN */
            tmpPerAppVpn.setIpSecOnDemandEnabled( null );

            tmpPerAppVpn.setIpSecAuthenticationMethod( null );

            tmpPerAppVpn.setIpSecPayloadCertificateUUID( null );

            tmpPerAppVpn.setIpSecLocalIdentifierType( null );

            tmpPerAppVpn.setIpSecLocalIdentifier( null );

            tmpPerAppVpn.setIpSecRemoteAddress( null );

            tmpPerAppVpn.setIpSecXAuthEnabled( null );

            tmpPerAppVpn.setIpSecXAuthName( null );

            tmpPerAppVpn.setIpSecXAuthPasswordEncryption( null );

            /** first change also vendor id. then set the class **/
            tmpPerAppVpn.setVpnSubType( "com.checkpoint.CheckPoint-VPN.vpnplugin" );

            tmpPerAppVpn.setVpnType( "VPN" );

            tmpPerAppVpn.setVpnAuthPasswordEncryption( null );

            /* don't want an vendor config group */
            tmpPerAppVpn.setVendorConfigGroup( null );

            /* 0: deactivated
             * 1: always use VPN
             */
            if( !"Password".equals( tmpPerAppVpn.getVpnAuthenticationMethod() ) )
            {

                tmpPerAppVpn.setVpnOnDemandEnabled( perAppVpnOnDemandEnabled ? 1 : 0 );
            }

            tmpPerAppVpn.setPayloadDescription( "Configures Per-App VPN settings, including authentication." );

        }
        else if( "IPSec".equals( vpnType ) )
        {
            /* reset not needed values */
            tmpPerAppVpn.setVpnAuthenticationMethod( null );

            tmpPerAppVpn.setVpnAuthPassword( null );

            tmpPerAppVpn.setVpnPayloadCertificateUUID( null );

            tmpPerAppVpn.setVendorConfigGroup( null );

            tmpPerAppVpn.setVpnSubType( null );

            tmpPerAppVpn.setVpnAuthPasswordEncryption( null );

            tmpPerAppVpn.setVpnType( "IPSec" );

            /* set values for ipSecPayload */

            if( vpnDeviceAuthentication != null && "0".equals( vpnDeviceAuthentication ) )
            {
                // Shared secret (0): on-demand is set to -1, KeyID becomes the local identifier
                // type, and the optional [hybrid] suffix is appended.
                tmpPerAppVpn.setIpSecOnDemandEnabled( -1 );

                tmpPerAppVpn.setIpSecAuthenticationMethod( "SharedSecret" );

                tmpPerAppVpn.setIpSecPayloadCertificateUUID( null );

                tmpPerAppVpn.setIpSecLocalIdentifierType( "KeyID" );

                if( vpnUseHybridAuthentication )
                {
                    tmpPerAppVpn.setIpSecLocalIdentifier( tmpPerAppVpn.getIpSecLocalIdentifier() + "[hybrid]" );
                }
            }

            if( vpnDeviceAuthentication != null && "1".equals( vpnDeviceAuthentication ) )
            {
                try
                {
                    tmpPerAppVpn.setIpSecSharedSecret( null );
                }
                catch( IOException e )
                {
                    logger.warn( "could not set encode VPN password", e );
                }

                // Certificate (1): the shared secret is removed and the local identifier fields
                // are cleared.
                tmpPerAppVpn.setIpSecOnDemandEnabled( 0 );

                tmpPerAppVpn.setIpSecAuthenticationMethod( "Certificate" );

                /* reset values */
                tmpPerAppVpn.setIpSecLocalIdentifierType( null );

                tmpPerAppVpn.setIpSecLocalIdentifier( null );
            }

            /* set XAuth fields */
            tmpPerAppVpn.setIpSecXAuthEnabled( 1 );

            // The generic remote address and account name move into their IPSec keys, and
            // preparePerAppVpnForEdit moves them back.
            tmpPerAppVpn.setIpSecRemoteAddress( tmpPerAppVpn.getVpnRemoteAddress() );

            tmpPerAppVpn.setVpnRemoteAddress( null );

            tmpPerAppVpn.setIpSecXAuthName( tmpPerAppVpn.getVpnAuthName() );

            tmpPerAppVpn.setVpnAuthName( null );

            // As in onSaveVpn, a false vpnRequestKey clears an earlier "Prompt" from the
            // payload.
            if( vpnRequestKey )
            {
                tmpPerAppVpn.setIpSecXAuthPasswordEncryption( "Prompt" );
            }
            else
            {
                tmpPerAppVpn.setIpSecXAuthPasswordEncryption( null );
            }
        }
        else if( "vpn_custom_ssl".equals( vpnType ) )
        {
            tmpPerAppVpn.setIpSecOnDemandEnabled( null );

            tmpPerAppVpn.setIpSecAuthenticationMethod( null );

            tmpPerAppVpn.setIpSecPayloadCertificateUUID( null );

            tmpPerAppVpn.setIpSecLocalIdentifierType( null );

            tmpPerAppVpn.setIpSecLocalIdentifier( null );

            tmpPerAppVpn.setIpSecRemoteAddress( null );

            tmpPerAppVpn.setIpSecXAuthEnabled( null );

            tmpPerAppVpn.setIpSecXAuthName( null );

            tmpPerAppVpn.setIpSecXAuthPasswordEncryption( null );

            tmpPerAppVpn.setVendorConfigGroup( null );

            /** set this new user defined vendor id for custom ssl **/
            tmpPerAppVpn.setVpnSubType( vpnIdentifier );

            tmpPerAppVpn.setVpnType( "VPN" );

            tmpPerAppVpn.setVpnAuthPasswordEncryption( null );

            // Later rows with the same key overwrite earlier ones when the map is built.
            Map<String, String> customDataMap = new HashMap<String, String>();
            for( VpnCustomSSLData pair : vpnCustomSSLData )
            {
                customDataMap.put( pair.getKey(), pair.getValue() );
            }

            tmpPerAppVpn.setVendorConfigCustomParams( customDataMap );

            if( !"Password".equals( tmpPerAppVpn.getVpnAuthenticationMethod() ) )
            {

                tmpPerAppVpn.setVpnOnDemandEnabled( perAppVpnOnDemandEnabled ? 1 : 0 );
            }

            // The custom SSL description is how preparePerAppVpnForEdit recognizes this type,
            // because its subtype is user-defined.
            tmpPerAppVpn.setPayloadDescription( "Configures Per-App VPN settings (custom SSL), including authentication." );

        }
        /** end if on the VPN type **/

        if( "Manual".equals( vpnProxy ) )
        {
            // The Manual proxy branch works as in onSaveVpn: one host and one numeric port for
            // both HTTP and HTTPS.
            tmpPerAppVpn.setProxiesProxyAutoConfigEnable( -1 );
            tmpPerAppVpn.setProxiesProxyAutoConfigURLString( null );

            /* TODO: use variables here? */
            tmpPerAppVpn.setProxiesHttpEnable( 1 );
            tmpPerAppVpn.setProxiesHttpsEnable( 1 );

            tmpPerAppVpn.setProxiesHttpProxy( vpnProxyServer );
            tmpPerAppVpn.setProxiesHttpsProxy( vpnProxyServer );
            if( vpnProxyPort != null )
            {
                tmpPerAppVpn.setProxiesHttpPort( Integer.parseInt( vpnProxyPort ) );
                tmpPerAppVpn.setProxiesHttpsPort( Integer.parseInt( vpnProxyPort ) );
            }
            tmpPerAppVpn.setProxiesHttpProxyPassword( vpnProxyPassword );
            tmpPerAppVpn.setProxiesHttpProxyUsername( vpnProxyUsername );

        }
        else if( "Auto".equals( vpnProxy ) )
        {
            // The Auto branch clears the manual keys and sets the ports to -1, just like
            // onSaveVpn.
            tmpPerAppVpn.setProxiesProxyAutoConfigEnable( 1 );
            tmpPerAppVpn.setProxiesProxyAutoConfigURLString( vpnProxyServerURL );

            tmpPerAppVpn.setProxiesHttpEnable( -1 );
            tmpPerAppVpn.setProxiesHttpsEnable( -1 );

            tmpPerAppVpn.setProxiesHttpProxy( null );
            tmpPerAppVpn.setProxiesHttpsProxy( null );
            tmpPerAppVpn.setProxiesHttpPort( -1 );
            tmpPerAppVpn.setProxiesHttpsPort( -1 );
            tmpPerAppVpn.setProxiesHttpProxyPassword( null );
            tmpPerAppVpn.setProxiesHttpProxyUsername( null );

        }
        /** end if "Manual".equals( vpnProxy ) **/

        /** save safari domains **/
        if( StringUtils.isEmpty( perAppVpnSafariDomains ) )
        {
            // An empty text removes the domain list from the payload.
            tmpPerAppVpn.setSafariDomains( null );
        }
        else
        {
            // clean urls
            this.setPerAppVpnSafariDomains(Utilities.cleanUrlList(perAppVpnSafariDomains));
            // The field is cleaned before splitting, so the form shows the cleaned text; each line
            // becomes one domain.
            String[] safariDomains = perAppVpnSafariDomains.split("\n");
            tmpPerAppVpn.setSafariDomains( safariDomains );
        }

        /** check if current app vpn config is already part of mobile config **/
        if( modifyPayload )
        {
            // Replaces the payload with the same UUID when editing; a new per-app VPN is appended
            // instead.
            List<PerAppVpn> perAppVpnList = mobileConfig.getPerAppVpns();
            for( int i = 0; i < perAppVpnList.size(); i++ )
            {
                /** found and replace **/
                if( perAppVpnList.get( i ).getPayloadUUID().equals( tmpPerAppVpn.getPayloadUUID() ) )
                {
                    perAppVpnList.set( i, tmpPerAppVpn );
                    break;
                }
            }
        }
        else
        {
            mobileConfig.addPerAppVpn( tmpPerAppVpn );
        }

        /** add a suitable description **/
        IosProfileUtils.setDescriptionForPerAppVpnConfig( tmpPerAppVpn );

        /** change the xhtml page **/
        currentPage = "/content/profiles/ios/showProfile.xhtml";

    }


    /**
     * Trims tmpWifi to the security and proxy mode chosen on the form and stores it. Enterprise
     * mode rebuilds the EAP types, PAC options, trust anchors and trusted server names; passcode
     * mode drops the EAP configuration; open mode also drops the password. It then removes the
     * company_ prefix, replaces or adds the payload and refreshes its description.
     */
    public void onSaveWifi() {
        logger.debug("onSaveWifi()");

        if (showWifiCompanySettings) {
            // Enterprise networks need at least one EAP method; the dialog stays open with an
            // error otherwise.
            if (!isEapTypeSet()) {
                Utilities.addGlobalMessageToContext("config_appleiphone_editConfiguration_eapTypeMandatory",
                        "config_appleiphone_editConfiguration_eapTypeMandatory_detail", FacesMessage.SEVERITY_ERROR);
                return;
            }
            // Methods are listed in the fixed order of the checkboxes, e.g. TLS and PEAP checked
            // gives the TLS constant and then the PEAP constant.
            List<Integer> easTypesList = new ArrayList<>();

            if (wifiTLS)
                easTypesList.add(EAPClientConfiguration.VALUE_EAPACCEPTTYPES_TLS);
            if (wifiLEAP)
                easTypesList.add(EAPClientConfiguration.VALUE_EAPACCEPTTYPES_LEAP);
            if (wifiEAPFAST)
                easTypesList.add(EAPClientConfiguration.VALUE_EAPACCEPTTYPES_EAPFAST);
            if (wifiTTLS)
                easTypesList.add(EAPClientConfiguration.VALUE_EAPACCEPTTYPES_TTLS);
            if (wifiPEAP)
                easTypesList.add(EAPClientConfiguration.VALUE_EAPACCEPTTYPES_PEAP);
            if (wifiEAPSIM)
                easTypesList.add(EAPClientConfiguration.VALUE_EAPACCEPTTYPES_EAPSIM);
            // clean up
            if (!tmpWifi.getEapClientConfiguration().getEapFASTUsePAC()) {
                // PAC provisioning is only meaningful when PAC is used, so it is turned off
                // together with it.
                tmpWifi.getEapClientConfiguration().setEapFASTProvisionPAC(false);
            }
            // Anonymous provisioning requires both PAC use and PAC provisioning; otherwise it is
            // cleared.
            if (!(tmpWifi.getEapClientConfiguration().getEapFASTUsePAC()
                    && tmpWifi.getEapClientConfiguration().getEapFASTProvisionPAC())) {
                tmpWifi.getEapClientConfiguration().setEapFASTProvisionPACAnonymously(false);
            }
            // A one-time password cannot be reused, so auto-join is disabled and the stored
            // password removed.
            if (tmpWifi.getEapClientConfiguration().getOneTimeUserPassword()) {
                tmpWifi.setAutoJoin(false);
                tmpWifi.setPassword(null);
            }
            tmpWifi.getEapClientConfiguration().setAcceptEAPTypes(easTypesList.toArray(new Integer[easTypesList.size()]));

            // Each picked item's value is a root-certificate PayloadUUID; an empty selection
            // removes the anchors.
            if (trustedCertificates != null && trustedCertificates.length > 0) {
                String[] trustedCertificateNamesArray = new String[trustedCertificates.length];

                for (int i = 0; i < trustedCertificates.length; i++) {
                    trustedCertificateNamesArray[i] = (String) trustedCertificates[i].getValue();
                }
                tmpWifi.getEapClientConfiguration().setPayloadCertificateAnchorUUIDs(trustedCertificateNamesArray);
            } else {
                tmpWifi.getEapClientConfiguration().setPayloadCertificateAnchorUUIDs(null);
            }
            // Newline-separated server names are cleaned and split into one name per line, and an
            // empty text removes the key.
            if (trustedCertificateNames != null && !trustedCertificateNames.isEmpty()) {
                trustedCertificateNames = Utilities.cleanUrlList(trustedCertificateNames);
                String[] trustedCertificateNamesArray = trustedCertificateNames.split("\n");
                tmpWifi.getEapClientConfiguration().setTlsTrustedServerNames(trustedCertificateNamesArray);
            } else {
                tmpWifi.getEapClientConfiguration().setTlsTrustedServerNames(null);
            }

        } else if (showWifiPasscode) {
            // Passcode mode keeps the password but drops any EAP configuration.
            tmpWifi.setEapClientConfiguration(null);
        } else {
            // Open network: neither EAP configuration nor password is kept.
            tmpWifi.setEapClientConfiguration(null);
            tmpWifi.setPassword(null);
        }

        if (showProxyManually) {
            tmpWifi.setProxyPACURL(null);
            // Manual proxy: the PAC URL is dropped and the port taken from the int field.
            tmpWifi.setProxyServerPort(wifiProxyServerPort);
        } else if (showProxyAutomatic) {
            // clear manual settings
            tmpWifi.setProxyUserName(null);
            // Auto proxy: only the PAC URL remains; in the final else branch everything, including
            // the PAC URL, is cleared.
            tmpWifi.setProxyPassword(null);
            tmpWifi.setProxyServer(null);
            tmpWifi.setProxyServerPort(null);
        } else {
            // clear all settings
            tmpWifi.setProxyUserName(null);
            tmpWifi.setProxyPassword(null);
            tmpWifi.setProxyServer(null);
            tmpWifi.setProxyServerPort(null);
            tmpWifi.setProxyPACURL(null);
        }

        // Removes the company_ prefix, so company_WPA is stored as WPA; prepareWifiForEdit adds
        // the prefix back when an EAP configuration is present.
        tmpWifi.setEncryptionType(tmpWifi.getEncryptionType().replaceAll("company_", ""));

        // Replaces the payload with the same UUID when editing and adds tmpWifi when creating.
        if (modifyPayload) {
            List<Wifi> wifiList = mobileConfig.getWifis();
            for (int i = 0; i < wifiList.size(); i++) {
                if (wifiList.get(i).getPayloadUUID().equals(tmpWifi.getPayloadUUID())) {
                    wifiList.set(i, tmpWifi);
                    break;
                }
            }
        } else {
            mobileConfig.addWifi(tmpWifi);
        }
        IosProfileUtils.setDescriptionForWifi(tmpWifi);
        currentPage = "/content/profiles/ios/showProfile.xhtml";
    }


    /**
     * Copies the EAS form fields into tmpEasAccount and stores it. The user name is rebuilt from
     * domain and user, a blank certificate UUID becomes null, and the two inverted checkboxes are
     * negated.
     */
    public void onSaveEas() {
        logger.debug("onSaveEas()");
        // Set UserName
        if (easDomain != null && !easDomain.isEmpty()) {
            tmpEasAccount.setUserName(easDomain + "\\" + easUser);
        } else {
            tmpEasAccount.setUserName(easUser);
        }
        // Set Certificate UUID
        if (tmpEasAccount.getPayloadCertificateUUID() != null && !tmpEasAccount.getPayloadCertificateUUID().isEmpty()) {
            tmpEasAccount.setPayloadCertificateUUID(tmpEasAccount.getPayloadCertificateUUID());
        } else {
            // A blank certificate UUID is stored as null, so no certificate reference appears in
            // the payload.
            tmpEasAccount.setPayloadCertificateUUID(null);
        }
        // Set boolean
        tmpEasAccount.setDisableMailRecentsSyncing(!easDisableMailRecentsSyncing);
        tmpEasAccount.setPreventMove(!easPreventMove);
        tmpEasAccount.setSMimeEnabled(false); // S/MIME is always false

        // Save
        if (modifyPayload) {
            // Replaces the account with the same UUID when editing, otherwise adds it.
            List<EasAccount> easList = mobileConfig.getEasAccounts();
            for (int i = 0; i < easList.size(); i++) {
                if (easList.get(i).getPayloadUUID().equals(tmpEasAccount.getPayloadUUID())) {
                    easList.set(i, tmpEasAccount);
                    break;
                }
            }
        } else {
            mobileConfig.addEasAccount(tmpEasAccount);
        }
        IosProfileUtils.setDescriptionForEAS(tmpEasAccount);
        currentPage = "/content/profiles/ios/showProfile.xhtml";
    }


    /**
     * Replaces the web clip with the same UUID or appends a new one, then refreshes the
     * description used in the overview.
     */
    public void onSaveWebclip() {
        logger.debug("onSaveWebclip()");
        if (modifyPayload) {
            List<Webclip> webclipList = mobileConfig.getWebclips();
            for (int i = 0; i < webclipList.size(); i++) {
                if (webclipList.get(i).getPayloadUUID().equals(tmpWebclip.getPayloadUUID())) {
                    webclipList.set(i, tmpWebclip);
                    break;
                }
            }
        } else {
            mobileConfig.addWebclip(tmpWebclip);
        }
        IosProfileUtils.setDescriptionForWebclipConfig(tmpWebclip);
        currentPage = "/content/profiles/ios/showProfile.xhtml";
    }


    /**
     * Applies dependency rules between restriction flags, reverses the display inversion of three
     * flags, and stores the chosen app group as allowed or blocked bundle IDs. The group id is
     * kept as a profile property so initRestrictions can select it again later.
     */
    public void onSaveRestrictions() {
        logger.debug("onSaveRestrictions()");

        // Video conferencing needs the camera, so it is switched off along with it.
        if (!mobileConfig.getRestrictions().getAllowCamera()) {
            mobileConfig.getRestrictions().setAllowVideoConferencing(false);
        }
        // With the assistant off, its dependent options are switched off too.
        if (!mobileConfig.getRestrictions().getAllowAssistant()) {
            mobileConfig.getRestrictions().setAllowAssistantWhileLocked(false);
            mobileConfig.getRestrictions().setAllowAssistantUserGeneratedContent(false);
            mobileConfig.getRestrictions().setForceAssistantProfanityFilter(false);
        }
        if (!mobileConfig.getRestrictions().getAllowBookstore()) {
            mobileConfig.getRestrictions().setAllowBookstoreErotica(false);
        }
        // With Safari disabled, its autofill, fraud-warning and popup options are set to false
        // before the inversion below.
        if (!mobileConfig.getRestrictions().getAllowSafari()) {
            mobileConfig.getRestrictions().setSafariAllowAutoFill(false);
            mobileConfig.getRestrictions().setSafariForceFraudWarning(false);
            mobileConfig.getRestrictions().setSafariAllowPopups(false);
        }
        // These three flags were inverted for display by initRestrictions, so they are inverted
        // back before storing; a form value of true for popups is stored as false.
        mobileConfig.getRestrictions().setSafariAllowPopups(!mobileConfig.getRestrictions().getSafariAllowPopups());
        mobileConfig.getRestrictions().setAllowOpenFromManagedToUnManaged(!mobileConfig.getRestrictions().getAllowOpenFromManagedToUnManaged());
        mobileConfig.getRestrictions().setAllowOpenFromUnManagedToManaged(!mobileConfig.getRestrictions().getAllowOpenFromUnManagedToManaged());

        // load json
        restrictionsWhiteOrBlackListAppReputation = loadAppReputation(restrictionsWhiteOrBlackListAppReputationSelected);
        AppReputationListJson appRepListJson = loadAppReputationListJson(restrictionsWhiteOrBlackListAppReputation);

        // Both lists are cleared first so at most one of them is set afterwards.
        mobileConfig.getRestrictions().setWhitelistedAppBundleIDs(null);
        mobileConfig.getRestrictions().setBlacklistedAppBundleIDs(null);

        // Only a non-empty group is stored; its id is kept as text in a profile property.
        if (appRepListJson != null && !appRepListJson.getApps().isEmpty()) {
            profile.setProperty("AppReputationIdIosRestrictionsBlackWhiteList",
                    restrictionsWhiteOrBlackListAppReputationSelected.toString());
            try {
                // The selected list type decides whether the identifiers are allowed or blocked.
                if ("restrictionsWhiteList".equals(selectedTypeForBlackOrWhiteList)) {
                    mobileConfig.getRestrictions().setWhitelistedAppBundleIDs(AppReputationUtils.getAppidentifiersAsArray(appRepListJson));
                } else {
                    mobileConfig.getRestrictions().setBlacklistedAppBundleIDs(AppReputationUtils.getAppidentifiersAsArray(appRepListJson));
                }
            } catch (Exception e) {
                // On a failure the page stays open with an error, and initializedRestrictions is
                // left unchanged.
                logger.error("could not write WhiteOrBlackListApps to json", e);
                Utilities.addGlobalMessageToContext("error_occurred", "error_occurred",
                        FacesMessage.SEVERITY_ERROR);
                return;
            }
        } else {
            // remove if nothing is selected
            profile.removeProperty("AppReputationIdIosRestrictionsBlackWhiteList");
        }

        IosProfileUtils.setDescriptionForRestrictions(mobileConfig);
        // Cleared so the next open of this page inverts the three flags for display once more.
        initializedRestrictions = false;
        currentPage = "/content/profiles/ios/showProfile.xhtml";
    }


    /**
     * Stores the managed e-mail and web domains from the two text fields. At least one must be
     * non-empty, and both must be non-null when called, because isEmpty is called on both.
     */
    public void onSaveManagedDomains() {
        logger.debug("onSaveManagedDomains()");

        // Check input fields
        if (managedDomainsEmailList.isEmpty() && managedDomainsWebList.isEmpty()) {
            // Both lists empty is an error, so the page stays open.
            Utilities.addGlobalMessageToContext("general_empty_list_not_allowed", "general_empty_list_not_allowed",
                    FacesMessage.SEVERITY_ERROR);
            return;
        }

        // Both keys are cleared first, so emptying one field removes that list from the payload.
        mobileConfig.getManagedDomains().setEmailDomains(null);
        mobileConfig.getManagedDomains().setWebDomains(null);

        if (!managedDomainsEmailList.isEmpty()) {
            // Each line of the cleaned text becomes one e-mail domain, and the cleaned text is
            // written back to the field.
            managedDomainsEmailList = Utilities.cleanUrlList(managedDomainsEmailList);
            String[] managedDomainsEmailArray = managedDomainsEmailList.split("\n");
            mobileConfig.getManagedDomains().setEmailDomains(managedDomainsEmailArray);
        }

        if (!managedDomainsWebList.isEmpty()) {
            // Web domains are handled the same way as e-mail domains.
            managedDomainsWebList = Utilities.cleanUrlList(managedDomainsWebList);
            String[] managedDomainsWebArray = managedDomainsWebList.split("\n");
            mobileConfig.getManagedDomains().setWebDomains(managedDomainsWebArray);
        }

        IosProfileUtils.setDescriptionForManagedDomains(mobileConfig.getManagedDomains());

        currentPage = "/content/profiles/ios/showProfile.xhtml";
    }


    /**
     * The form binds straight into the extended configuration, so saving only refreshes its
     * description and returns to the overview.
     */
    public void onSaveExtendedConfig() {
        logger.debug("onSaveExtendedConfig()");

        IosProfileUtils.setDescriptionForExtendedConfig(mobileConfig.getExtendedConfiguration());

        // show profile
        currentPage = "/content/profiles/ios/showProfile.xhtml";
    }


    /**
     * Type 0 stores the typed identifier; any other type stores the app picked from the list.
     */
    public void onSaveAppLock() {
        logger.debug("onSaveAppLock()");
        if ("0".equals(appLockType)) {
            mobileConfig.getAppLock().setIdentifier(appLockIdentifier);
        } else {
            mobileConfig.getAppLock().setIdentifier(selectedApp);
        }

        IosProfileUtils.setDescriptionForAppLockConfig(mobileConfig.getAppLock());
        currentPage = "/content/profiles/ios/showProfile.xhtml";
    }


    /**
     * Stores the APN proxy port when the text converts to a number. If not, the payload's previous
     * port is kept.
     */
    public void onSaveApn() {
        logger.debug( "onSaveApn()" );

        Integer proxyPort = IosProfileUtils.getIntegerOrNull( apnProxyPort );
        if( proxyPort != null ) {
            // Parsed again from the text, so the stored value equals the getIntegerOrNull result.
            mobileConfig.getApn().setDefaultsDataApnsProxyPort( Integer.parseInt( apnProxyPort ) );
        }

        IosProfileUtils.setDescriptionForApnConfig( mobileConfig.getApn() );

        currentPage = "/content/profiles/ios/showProfile.xhtml";
    }


    /**
     * Stores the cellular proxy port only when the text converts to a number; otherwise the
     * previous port stays.
     */
    public void onSaveCellular() {
        logger.debug( "onSaveCellular()" );

        Integer proxyPort = IosProfileUtils.getIntegerOrNull( cellularProxyPort );
        if( proxyPort != null ) {
            mobileConfig.getCellular().setProxyPort( Integer.parseInt( cellularProxyPort ) );
        }
        IosProfileUtils.setDescriptionForCellularConfig( mobileConfig.getCellular() );

        currentPage = "/content/profiles/ios/showProfile.xhtml";
    }


    /**
     * Rebuilds the NetworkUsageRules payload from the rule table. Element 0 is the all-apps rule;
     * each table row follows with the identifiers of its app group. The group ids are stored as a
     * semicolon string so initNetworkUsageRules can rebuild the table. A table that uses the same
     * app group twice is refused.
     */
    public void onSaveNetworkUsageRules() {
        logger.debug( "onSaveNetworkUsageRules()" );

        // duplicateIds lists every occurrence of a repeated id, so one repeated group already
        // gives two entries and trips size > 1. For ids 5, 7 and 5 it holds 5 and 5.
        List<Long> allAppGroupIds = applicationRulesContainer.stream().map( c -> c.getAppGroupId() ).collect( Collectors.toList() );
        List<Long> duplicateIds = applicationRulesContainer.stream().map( c -> c.getAppGroupId() ).filter( i -> Collections.frequency( allAppGroupIds, i ) > 1 ).collect( Collectors.toList() );
        if( duplicateIds.size() > 1 ) {
            Utilities.addGlobalMessageToContext( "config_ios_profile_network_usage_rule_name_duplicate",
            "config_ios_profile_network_usage_rule_name_duplicate", FacesMessage.SEVERITY_ERROR );
            currentPage = "/content/profiles/ios/configs/networkUsageRules.xhtml";
            return;
        }

        // A new object replaces the old rules completely, so rows deleted from the table vanish
        // from the payload.
        NetworkUsageRules networkUsageRules = new NetworkUsageRules();
        networkUsageRules.setApplicationRules( new ArrayList<>() );

        AppReputation tmpAppReputation = null;
        StringBuilder sb = new StringBuilder();

        // The leading semicolon aligns the ids with the rule positions: groups 5 and 7 give ;5;7;,
        // which initNetworkUsageRules splits into an empty string, 5 and 7, and reads from index
        // 1, matching rule 1 and rule 2.
        if( !applicationRulesContainer.isEmpty() ) {
            sb.append( ";" );
        }

        // The first rule has no identifier matches and carries the all-apps flags.
        ApplicationRules appRules = new ApplicationRules();
        appRules.setAllowCellularData( networkUsageRulesForAllAppsAllowCellular );
        appRules.setAllowRoamingCellularData( networkUsageRulesForAllAppsAllowRoamingCellularData );
        networkUsageRules.getApplicationRules().add( appRules );

        for( ApplicationRulesContainer appRuleContainer : applicationRulesContainer ) {
            appRules = new ApplicationRules();
            appRules.setAllowCellularData( appRuleContainer.isAllowCellularData() );
            appRules.setAllowRoamingCellularData( appRuleContainer.isAllowRoamingCellularData() );

            // Each row's app group is loaded, and its app identifiers become the rule's
            // AppIdentifierMatches in list order.
            tmpAppReputation = loadAppReputation( appRuleContainer.getAppGroupId() );
            AppReputationListJson appRepListJson = loadAppReputationListJson( tmpAppReputation );

            String[] appIdentifierMatches = new String[appRepListJson.getApps().size()];
            for( int i = 0; i < appRepListJson.getApps().size(); i++ ) {
                appIdentifierMatches[i] = appRepListJson.getApps().get( i ).getIdentifier();
            }

            appRules.setAppIdentifierMatches( appIdentifierMatches );

            // Store app reputation ids as semicolon separated string in profile to restore user friendly tables in the gui
            // when opening network usage rules again after closing the page
            sb.append( appRuleContainer.getAppGroupId() + ";" );

            networkUsageRules.getApplicationRules().add( appRules );
        }

        mobileConfig.setNetworkUsageRules( networkUsageRules );
        // The id string is stored on the profile, not in the plist.
        profile.setProperty( "AppReputationIdIosNetworkUsageRules", sb.toString() );

        IosProfileUtils.setDescriptionForNetworkUsageRulesConfig( mobileConfig );
        currentPage = "/content/profiles/ios/showProfile.xhtml";
    }


    /**
     * Adds the rule from the dialog to the table, or replaces the rule being edited. The label is
     * taken from the app group options by comparing the option values with the selected id as a
     * Long. Without a selected group only an error is shown.
     */
    public void onAddApplicationRules() {
        logger.info( "onAddApplicationRules" );

        // Add settings to list of ApplicationRules
        if( networkUsageRulesAppReputationSelected != null && !networkUsageRulesAppReputationSelected.isEmpty() ) {
            String appRepName = null;
            // Compares the option values with the parsed id as a Long, so the options in
            // appReputationsIos must hold Long values to give a label.
            for( SelectItem selectItem : appReputationsIos ) {
                if( Long.valueOf( networkUsageRulesAppReputationSelected ).equals( selectItem.getValue() ) ) {
                    appRepName = selectItem.getLabel();
                }
            }

            if( modifyExistingApplicationRules ) {
                // In edit mode the old row is removed and the new one appended, so an edited rule
                // moves to the end of the table.
                applicationRulesContainer.remove( oldApplicationRules );
                oldApplicationRules = null;
            }

            applicationRulesContainer.add( new ApplicationRulesContainer( networkUsageRulesAllowCellular, networkUsageRulesAllowRoamingCellularData,
            appRepName, Long.valueOf( networkUsageRulesAppReputationSelected )
            ) );

            showApplicationRules = false;

        } else {
            Utilities.addGlobalMessageToContext( "config_appleiphone_editConfiguration_networkUsageRules_selectAppGroup",
            "config_appleiphone_editConfiguration_networkUsageRules_selectAppGroup", FacesMessage.SEVERITY_ERROR );
        }
    }


    /**
     * Opens the dialog for an existing row, copying its flags and group id as text and remembering
     * the row for replacement.
     */
    public void onShowApplicationRules( ApplicationRulesContainer appRulesContainer ) {
        logger.info( "onShowApplicationRules(appRulesContainer)" );

        showApplicationRules = true;
        networkUsageRulesAllowCellular = appRulesContainer.isAllowCellularData();
        networkUsageRulesAllowRoamingCellularData = appRulesContainer.isAllowRoamingCellularData();
        networkUsageRulesAppReputationSelected = String.valueOf( appRulesContainer.getAppGroupId() );
        modifyExistingApplicationRules = true;
        oldApplicationRules = appRulesContainer;
    }


    /**
     * Opens the dialog for a new row with both flags off and no group selected; edit mode is
     * switched off, so any remembered row is ignored.
     */
    public void onShowApplicationRules() {
        logger.info( "onShowApplicationRules()" );

        showApplicationRules = true;
        networkUsageRulesAllowCellular = false;
        networkUsageRulesAllowRoamingCellularData = false;
        networkUsageRulesAppReputationSelected = null;
        modifyExistingApplicationRules = false;
    }


    /**
     * Removes the row from the table only; the payload changes when the rules are saved.
     */
    public void onDeletNetworkUsageRules( ApplicationRulesContainer appRulesContainer ) {
        logger.info( "onDeletNetworkUsageRules" );
        applicationRulesContainer.remove( appRulesContainer );
    }


    public void onCancelApplicationRules() {
        logger.debug( "onCancelApplicationRules()" );
        showApplicationRules = false;
    }


    /**
     * Writes the port text into CalDAV setPort when it converts to a number, then replaces or adds
     * the account by UUID and refreshes its description.
     */
    public void onSaveCalDAV() {
        logger.debug( "onSaveCalDAV()" );

        Integer proxyPort = IosProfileUtils.getIntegerOrNull( calDAVProxyPort );
        if( proxyPort != null ) {
            tmpCalDAV.setPort( Integer.parseInt( calDAVProxyPort ) );
        }

        if( modifyPayload ) {
            List<CalDAV> caldavList = mobileConfig.getCalDAVs();

            for( int i = 0; i < caldavList.size(); i++ ) {
                if( caldavList.get( i ).getPayloadUUID().equals( tmpCalDAV.getPayloadUUID() ) ) {
                    caldavList.set( i, tmpCalDAV );
                    break;
                }
            }

        } else {
            mobileConfig.addCalDAV( tmpCalDAV );
        }

        IosProfileUtils.setDescriptionForCalDAV( tmpCalDAV );
        currentPage = "/content/profiles/ios/showProfile.xhtml";
    }


    /**
     * The same steps as onSaveCalDAV, for a CardDAV account.
     */
    public void onSaveCardDAV() {
        logger.debug( "onSaveCardDAV()" );

        Integer proxyPort = IosProfileUtils.getIntegerOrNull( cardDAVProxyPort );
        if( proxyPort != null ) {
            tmpCardDAV.setPort( Integer.parseInt( cardDAVProxyPort ) );
        }

        if( modifyPayload ) {
            List<CardDAV> carddavList = mobileConfig.getCardDAVs();

            for( int i = 0; i < carddavList.size(); i++ ) {
                if( carddavList.get( i ).getPayloadUUID().equals( tmpCardDAV.getPayloadUUID() ) ) {
                    carddavList.set( i, tmpCardDAV );
                    break;
                }
            }

        } else {
            mobileConfig.addCardDAV( tmpCardDAV );
        }

        IosProfileUtils.setDescriptionForCardDAV( tmpCardDAV );
        currentPage = "/content/profiles/ios/showProfile.xhtml";
    }


    /**
     * Clears S/MIME fields when S/MIME is off and turns blank certificate UUIDs into null. It
     * drops the outgoing password when the incoming one is reused, stores the port numbers and
     * undoes the display inversion done by prepareIMAPForEdit before storing.
     */
    public void onSaveIMAP() {
        logger.debug( "onSaveIMAP()" );

        // reset smime uuid in case of disabled properties
        if( !tmpIMAP.getSmimeEnabled() ) {
            // With S/MIME off, the per-message switch and both certificate references are removed.
            tmpIMAP.setSmimeEnablePerMessageSwitch( false );
            tmpIMAP.setSmimeSigningCertificateUUID( null );
            tmpIMAP.setSmimeEncryptionCertificateUUID( null );
        } else {
            // A blank selection becomes null, so an empty UUID is not written.
            if( tmpIMAP.getSmimeSigningCertificateUUID() == null
                || tmpIMAP.getSmimeSigningCertificateUUID().isEmpty() ) {
                tmpIMAP.setSmimeSigningCertificateUUID( null );
            }

            if( tmpIMAP.getSmimeEncryptionCertificateUUID() == null
                || tmpIMAP.getSmimeEncryptionCertificateUUID().isEmpty() ) {
                tmpIMAP.setSmimeEncryptionCertificateUUID( null );
            }
        }

        // When the outgoing password equals the incoming one, no separate outgoing password is
        // stored.
        if( tmpIMAP.getOutgoingPasswordSameAsIncomingPassword() ) {
            tmpIMAP.setOutgoingPassword( null );
        }

        // Each port is written only when its text converts to a number; otherwise the previous
        // port stays.
        Integer incomingProxyPort = IosProfileUtils.getIntegerOrNull( imapIncomingProxyPort );
        Integer outgoingProxyPort = IosProfileUtils.getIntegerOrNull( imapOutgoingProxyPort );
        if( incomingProxyPort != null ) {
            tmpIMAP.setIncomingMailServerPortNumber( Integer.parseInt( imapIncomingProxyPort ) );
        }
        if( outgoingProxyPort != null ) {
            tmpIMAP.setOutgoingMailServerPortNumber( Integer.parseInt( imapOutgoingProxyPort ) );
        }

        // gui switches show the inverted values
        if( tmpIMAP.getPreventMove() != null ) {
            // prepareIMAPForEdit inverted these for display, so they are inverted back here; a
            // null value stays null.
            tmpIMAP.setPreventMove( !tmpIMAP.getPreventMove() );
        }

        if( tmpIMAP.getDisableMailRecentsSyncing() != null ) {
            tmpIMAP.setDisableMailRecentsSyncing( !tmpIMAP.getDisableMailRecentsSyncing() );
        }

        // Replaces the IMAP account with the same UUID or adds a new one.
        if( modifyPayload ) {
            List<IMAP> imapList = mobileConfig.getIMAPs();

            for( int i = 0; i < imapList.size(); i++ ) {
                if( imapList.get( i ).getPayloadUUID().equals( tmpIMAP.getPayloadUUID() ) ) {
                    imapList.set( i, tmpIMAP );
                    break;
                }
            }

        } else {
            mobileConfig.addIMAP( tmpIMAP );
        }

        IosProfileUtils.setDescriptionForIMAP( tmpIMAP );
        currentPage = "/content/profiles/ios/showProfile.xhtml";
    }


    /**
     * Stores the global proxy type and clears the fields that do not belong to it. Manual drops
     * the PAC URL and parses the port, Auto drops the manual server, port and credentials, and any
     * other type leaves the fields as they are.
     */
    public void onSaveGlobalProxyConfig() {
        logger.debug( "onSaveGlobalProxyConfig()" );

        mobileConfig.getProfileGlobalProxy().setProxyType( globalProxy );

        if( showProxyManually ) {
            mobileConfig.getProfileGlobalProxy().setPacUrl( null );
            // In manual mode the port text must be numeric, because Integer.parseInt throws
            // otherwise.
            mobileConfig.getProfileGlobalProxy().setServerPort( Integer.parseInt( globalProxyPort ) );
        } else if( showProxyAutomatic ) {
            mobileConfig.getProfileGlobalProxy().setServerPort( null );
            mobileConfig.getProfileGlobalProxy().setServer( null );
            mobileConfig.getProfileGlobalProxy().setUsername( null );
            mobileConfig.getProfileGlobalProxy().setPassword( null );
        }

        IosProfileUtils.setDescriptionForGlobalProxyConfig( mobileConfig.getProfileGlobalProxy() );
        currentPage = "/content/profiles/ios/showProfile.xhtml";
    }


    /**
     * Validates and stores the SCEP form. A non-null subject must contain CN=. The key type is
     * fixed to RSA, the number fields are converted, the key-usage bits are combined, and the
     * alternative name goes into the one field chosen. The SCEP option in the client-certificate
     * dropdown is then replaced so its label shows the current name.
     */
    public void onSaveScep() {
        logger.debug( "onSaveScep()" );

        // VALIDATION
        if( mobileConfig.getScep().getSubject() != null
            && !mobileConfig.getScep().getSubject().contains( "CN=" ) ) {

            Utilities.addGlobalMessageToContext( "config_appleiphone_editConfiguration_scep_scepSubjectMustContainCN",
            "config_appleiphone_editConfiguration_scep_scepSubjectMustContainCN", FacesMessage.SEVERITY_ERROR );
            return;
        }
        // Key type is always RSA
        mobileConfig.getScep().setKeyType( "RSA" );

        // Each text field is converted only when it is non-null; a value that does not convert
        // becomes null.
        if( scepRetries != null ) {
            mobileConfig.getScep().setRetries( IosProfileUtils.getIntegerOrNull( scepRetries ) );
        }
        if( scepKeySize != null ) {
            mobileConfig.getScep().setKeySize( IosProfileUtils.getIntegerOrNull( scepKeySize ) );
        }

        if( scepRetryDelay != null ) {
            mobileConfig.getScep().setRetryDelay( IosProfileUtils.getIntegerOrNull( scepRetryDelay ) );
        }

        // The stored key size is run through getIntegerOrNull again after being set.
        if( mobileConfig.getScep().getKeySize() != null ) {
            mobileConfig.getScep().setKeySize( IosProfileUtils.getIntegerOrNull( mobileConfig.getScep().getKeySize() ) );
        }

        //Key Usage allowed values: 1: Digital Signature, 4: Key Encipherment 5: Both
        if( scepUseForKeyEncryption && scepUseDigitalSignature ) {
            // 5 is the sum of 1 and 4, the two checkboxes combined; with neither checked, 0 is
            // stored.
            mobileConfig.getScep().setKeyUsage( 5 );
        } else if( scepUseForKeyEncryption ) {
            mobileConfig.getScep().setKeyUsage( 4 );
        } else if( scepUseDigitalSignature ) {
            mobileConfig.getScep().setKeyUsage( 1 );
        } else {
            mobileConfig.getScep().setKeyUsage( 0 );
        }

        // create subjectAlternativeNames
        // null all values
        mobileConfig.getScep().setSubjectAltNameRfc822Name( null );
        // All alternative-name fields are cleared first, so switching type does not leave an old
        // value.
        mobileConfig.getScep().setSubjectAltNameDNSName( null );
        mobileConfig.getScep().setSubjectAltNameUniformResourceIdentifier( null );
        mobileConfig.getScep().setSubjectAltNameNtPrincipalName( null );

        // The type none matches no branch, so all three fields stay null. The NT principal name is
        // still written when it is non-null; onSelectScepAlternativeSubjectType clears it when
        // none is picked.
        if( scepAlternativeSubjectType != null ) {
            if( "rfc822".equals( scepAlternativeSubjectType ) ) {
                mobileConfig.getScep().setSubjectAltNameRfc822Name( scepAlternativeSubjectValue );
            } else if( "dns".equals( scepAlternativeSubjectType ) ) {
                mobileConfig.getScep().setSubjectAltNameDNSName( scepAlternativeSubjectValue );
            } else if( "uri".equals( scepAlternativeSubjectType ) ) {
                mobileConfig.getScep().setSubjectAltNameUniformResourceIdentifier( scepAlternativeSubjectValue );
            }

            if( scepAlternativeSubjectNtUserName != null ) {
                mobileConfig.getScep().setSubjectAltNameNtPrincipalName( scepAlternativeSubjectNtUserName );
            }
        }

        // Remove scep item from clientCertItems
        SelectItem clientCertItem = null;
        // The old option is removed and a new one added with the current name, so the dropdown
        // label follows a renamed SCEP payload.
        for( SelectItem item : profileClientCertificates ) {
            if( item.getValue().equals( mobileConfig.getScep().getPayloadUUID() ) ) {
                clientCertItem = item;
            }
        }
        if( clientCertItem != null ) {
            profileClientCertificates.remove( clientCertItem );
        }

        // Add modified scep item to clientCertItems
        profileClientCertificates.add( new SelectItem( mobileConfig.getScep().getPayloadUUID(), mobileConfig.getScep().getName() ) );

        IosProfileUtils.setDescriptionForScepConfig( mobileConfig.getScep() );
        currentPage = "/content/profiles/ios/showProfile.xhtml";
    }


    /**
     * Writes the filter list of the chosen type into tmpWebcontentFilter and nulls the other list.
     * The filter object is already in mobileConfig, either from onSelectWebcontentFilterTypeConfig
     * or from the existing payloads, so it is not added here. An empty list blocks the save.
     */
    public void onSaveWebcontentFilter() {
        logger.debug( "onSaveWebcontentFilter()" );

        if( "blacklist".equals( webcontentFilterType ) ) {

            // The blacklist text must be non-null when called; initWebcontentFilter and
            // prepareWebcontentFilterEdit give it a value.
            if( webContentFilterBlacklist.isEmpty() ) {
                Utilities.addGlobalMessageToContext( "general_empty_list_not_allowed", "general_empty_list_not_allowed",
                FacesMessage.SEVERITY_ERROR );
                return;
            }

            tmpWebcontentFilter.setWhitelistedBooksmarkList( null );
            tmpWebcontentFilter.setAutoFilterEnabled( true );

            webContentFilterBlacklist = Utilities.cleanUrlList( webContentFilterBlacklist );
            String[] blackListedUrls = webContentFilterBlacklist.split( "\n" );
            // After cleaning and splitting into lines,
            // IosProfileUtils.checkBlacklistedUrlsForPrefix processes the URLs before they are
            // stored.
            blackListedUrls = IosProfileUtils.checkBlacklistedUrlsForPrefix( blackListedUrls );
            tmpWebcontentFilter.setBlacklistedURLs( blackListedUrls );
        } else if( "whitelistedbookmarks".equals( webcontentFilterType ) ) {

            if( webContentFilterWhiteListedBookmarkList.isEmpty() ) {
                Utilities.addGlobalMessageToContext( "general_empty_list_not_allowed", "general_empty_list_not_allowed",
                FacesMessage.SEVERITY_ERROR );
                return;
            }

            tmpWebcontentFilter.setBlacklistedURLs( null );
            tmpWebcontentFilter.setAutoFilterEnabled( true );

            // Each bookmark becomes a three-element array of URL, path and title, the positions
            // that prepareWebcontentFilterEdit reads back.
            List<String[]> tmpWebContentFilterWHiteListedBookmarks = new ArrayList<>();
            for( WhiteListedBookmark bookmark : webContentFilterWhiteListedBookmarkList ) {
                tmpWebContentFilterWHiteListedBookmarks.add( new String[] { bookmark.getUrl(), bookmark.getBookmarkPath(), bookmark.getTitle() } );
            }
            tmpWebcontentFilter.setWhitelistedBooksmarkList( tmpWebContentFilterWHiteListedBookmarks );

        }

        IosProfileUtils.setDescriptionForWebcontentFilterConfig( tmpWebcontentFilter );
        currentPage = "/content/profiles/ios/showProfile.xhtml";
    }


    /**
     * Closes only the URL dialog and stays on the blacklist page.
     */
    public void onCancelWebContentFilterBlackListedUrl() {
        logger.debug( "onCancelWebContentFilterBlackListedUrl()" );
        currentPage = "/content/profiles/ios/configs/webcontentfilterblacklist.xhtml";
    }


    /**
     * Sets the SCEP form to its starting state: no alternative name, 3 retries, a retry delay of
     * 10 and no key usage. scepKeySize is not touched. initScep then overwrites these with the
     * values of an existing payload.
     */
    private void setScepDefaultValues() {

        scepAlternativeSubjectTypeNone = true;
        scepAlternativeSubjectType = "none";
        scepAlternativeSubjectValue = null;
        scepAlternativeSubjectNtUserName = null;
        scepRetries = "3";
        scepRetryDelay = "10";
        scepUseDigitalSignature = false;
        scepUseForKeyEncryption = false;

    }


    /**
     * Resets the shared VPN form for a new page: an empty custom-data list, no identifier, and
     * device authentication 0. Only when tmpVpn is set does it also choose the first plugin type
     * with Password authentication and clear the proxy fields. onShowConfig therefore calls it
     * with a blank Vpn before putting the real payload in place.
     */
    private void initVpn() {

        initSelectItemsForVpns();

        vpnCustomSSLData = new ArrayList<>();
        vpnIdentifier = null;
        vpnType = null;
        vpnDeviceAuthentication = "0";

        if (tmpVpn != null) {
            vpnType = "com.cisco.anyconnect.applevpn.plugin";
            tmpVpn.setVpnAuthenticationMethod("Password");

            showProxyAutomatic = false;
            showProxyManually = false;

            vpnProxy = "None";

            vpnProxyServerURL = "";
            vpnProxyServer = "";
            vpnProxyPort = "";
            vpnProxyUsername = "";
            vpnProxyPassword = "";
            ipV4OverridePrimary = false;
        }
    }


    /**
     * The per-app version of initVpn, which also clears the Safari domain text. As there, the
     * defaults run only when tmpPerAppVpn is set, and they touch that object's authentication
     * method.
     */
    private void initPerAppVpn() {
        initSelectItemsForVpns();

        vpnCustomSSLData = new ArrayList<>();
        vpnIdentifier = null;
        vpnType = null;
        vpnDeviceAuthentication = "0";

        if (tmpPerAppVpn != null) {
            vpnType = "com.cisco.anyconnect.applevpn.plugin";
            tmpPerAppVpn.setVpnAuthenticationMethod("Password");

            showProxyAutomatic = false;
            showProxyManually = false;

            vpnProxy = "None";

            vpnProxyServerURL = "";
            vpnProxyServer = "";
            vpnProxyPort = "";
            vpnProxyUsername = "";
            vpnProxyPassword = "";
            ipV4OverridePrimary = false;
            setPerAppVpnSafariDomains("");
        }
    }


    /**
     * Both VPN pages need the device and user authentication options, so both init methods call
     * this.
     */
    private void initSelectItemsForVpns() {
        selectableVPNDeviceAuth = IosProfileUtils.getSelectableVPNDeviceAuth();
        selectableVPNCiscoAnyConnectUserAuth = IosProfileUtils.getSelectableVPNCiscoAnyConnectUserAuth();
    }


    private void initCode() {
        selectablePolicyMaxGracePeriod = IosProfileUtils.getSelectablePolicyMaxGracePeriod();
    }


    /**
     * The new policy starts with simple passcodes allowed and a grace period of -1, which
     * onSaveCode turns into no grace-period key.
     */
    private void initDefaultValuesForPasscode() {
        mobileConfig.getPasswordPolicy().setAllowSimple(true);
        mobileConfig.getPasswordPolicy().setMaxGracePeriod(-1);
    }


    public void onAddWebContentFilterWhiteListedBookmark() {
        logger.info("onAddWebContentFilterWhiteListedBookmark");

        if (webContentFilterWhiteListedBookmark != null) {

            webContentFilterWhiteListedBookmark = webContentFilterWhiteListedBookmark.toLowerCase();

            if (!webContentFilterWhiteListedBookmark.startsWith("https://") &&
                    !webContentFilterWhiteListedBookmark.startsWith("http://")) {
                webContentFilterWhiteListedBookmark = "http://" + webContentFilterWhiteListedBookmark;
            }

            // When an edit changes the URL, the new URL must not already belong to another
            // bookmark.
            if (oldwebContentFilterWhiteListedBookmark != null &&
                    !oldwebContentFilterWhiteListedBookmark.equals(webContentFilterWhiteListedBookmark)) {
                for (WhiteListedBookmark bookmark : webContentFilterWhiteListedBookmarkList) {
                    if (bookmark.getUrl().equalsIgnoreCase(webContentFilterWhiteListedBookmark)) {
                        Utilities.addGlobalMessageToContext(
                                "url_prefix_already_exists",
                                "url_prefix_already_exists",
                                FacesMessage.SEVERITY_ERROR);
                        return;
                    }
                }
            }

            // In edit mode the last bookmark matching the old URL is removed and the edited one
            // appended; remove does nothing when no match was found.
            if (modifyExistingWhiteListedBookmark) {
                WhiteListedBookmark tmpBookmarkToRemove = null;
                for (WhiteListedBookmark bookmark : webContentFilterWhiteListedBookmarkList) {
                    if (bookmark.getUrl().equalsIgnoreCase(oldwebContentFilterWhiteListedBookmark)) {
                        tmpBookmarkToRemove = bookmark;
                    }
                }
                webContentFilterWhiteListedBookmarkList.remove(tmpBookmarkToRemove);

                webContentFilterWhiteListedBookmarkList.add(
                        new WhiteListedBookmark(webContentFilterWhiteListedBookmark,
                                webContentFilterWhiteListedBookmarkPath, webContentFilterWhiteListedBookmarkTitle));
                Collections.sort(webContentFilterWhiteListedBookmarkList, new WhiteListedBookmarkComparator());
                oldwebContentFilterWhiteListedBookmark = null;
            } else {
                // add bookmark only if it does not exist yet
                for (WhiteListedBookmark bookmark : webContentFilterWhiteListedBookmarkList) {
                    if (bookmark.getUrl().equalsIgnoreCase(webContentFilterWhiteListedBookmark)) {
                        Utilities.addGlobalMessageToContext(
                                "url_prefix_already_exists",
                                "url_prefix_already_exists",
                                FacesMessage.SEVERITY_ERROR);
                        return;
                    }
                }

                webContentFilterWhiteListedBookmarkList.add(
                        new WhiteListedBookmark(webContentFilterWhiteListedBookmark,
                                webContentFilterWhiteListedBookmarkPath, webContentFilterWhiteListedBookmarkTitle));
                Collections.sort(webContentFilterWhiteListedBookmarkList, new WhiteListedBookmarkComparator());
            }
        }
        // The dialog is closed even when no URL was given.
        showWebcontentFilterWhitelistedBookmarks = false;
    }


    /**
     * Orders bookmarks by URL with plain String comparison. Stored URLs are lowercased, so case
     * does not affect the order.
     */
    private static class WhiteListedBookmarkComparator implements Comparator<WhiteListedBookmark>, Serializable {
        private static final long serialVersionUID = -7460468610307263271L;

        @Override
        public int compare(WhiteListedBookmark o1, WhiteListedBookmark o2) {
            return o1.getUrl().compareTo(o2.getUrl());
        }
    }


    /**
     * Opens the bookmark dialog. Without a posted URL it starts an empty new bookmark. With one it
     * remembers that URL as the old one and copies the path and title of the matching bookmark;
     * with several case-insensitive matches, the last one wins.
     */
    public void onShowWebContentFilterWhiteListedBookmark() {
        logger.info("onShowWebContentFilterWhiteListedBookmark");

        params.copyRequestParameters(FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap());
        webContentFilterWhiteListedBookmark = params.getAsStringParam("smc_param_objectId");

        showWebcontentFilterWhitelistedBookmarks = true;

        if (webContentFilterWhiteListedBookmark == null) {
            // add
            modifyExistingWhiteListedBookmark = false;
            webContentFilterWhiteListedBookmark = "";
            webContentFilterWhiteListedBookmarkPath = "";
            webContentFilterWhiteListedBookmarkTitle = "";
            return;
        } else {
            // update
            modifyExistingWhiteListedBookmark = true;
            oldwebContentFilterWhiteListedBookmark = webContentFilterWhiteListedBookmark;
            for (WhiteListedBookmark bookmark : webContentFilterWhiteListedBookmarkList) {
                if (bookmark.getUrl().equalsIgnoreCase(webContentFilterWhiteListedBookmark)) {
                    webContentFilterWhiteListedBookmarkPath = bookmark.getBookmarkPath();
                    webContentFilterWhiteListedBookmarkTitle = bookmark.getTitle();
                }
            }
        }
    }


    /**
     * Removes the bookmark whose URL matches the posted one, ignoring case; the last match is
     * taken, and no match leaves the list unchanged.
     */
    public void onDeleteWebContentFilterWhiteListedBookmark() {
        logger.info("onDeleteWebContentFilterWhiteListedBookmark");

        params.copyRequestParameters(FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap());
        webContentFilterWhiteListedBookmark = params.getAsStringParam("smc_param_objectId");

        if (webContentFilterWhiteListedBookmark == null) {
            return;
        }

        WhiteListedBookmark tmpBookmarkToRemove = null;
        for (WhiteListedBookmark bookmark : webContentFilterWhiteListedBookmarkList) {
            if (bookmark.getUrl().equalsIgnoreCase(webContentFilterWhiteListedBookmark)) {
                tmpBookmarkToRemove = bookmark;
            }
        }
        webContentFilterWhiteListedBookmarkList.remove(tmpBookmarkToRemove);

        currentPage = "/content/profiles/ios/configs/webcontentfilterwhitelistedbookmarks.xhtml";
    }


    /**
     * Closes the bookmark dialog without changing the list.
     */
    public void onCancelWebContentFilterWhiteListedBookmarkUrl() {
        logger
                .debug("onCancelWebContentFilterWhiteListedBookmarkUrl()");
        showWebcontentFilterWhitelistedBookmarks = false;
    }


    /**
     * Turns the working lists into the payload's arrays, then replaces the payload by UUID or adds
     * it and refreshes its description.
     */
    public void onSaveSingleSignOn() {
        logger.debug("onSaveSingleSignOn()");

        tmpSingleSignOn.setAppIdentifierMatches(singleSignOnAppIdentifiers.toArray(new String[0]));
        tmpSingleSignOn.setUrlPrefixMatches(singleSignOnUrlPrefixMatches.toArray(new String[0]));

        if (modifyPayload) {
            List<SingleSignOn> ssoList = mobileConfig.getSingleSignOns();
            for (int i = 0; i < ssoList.size(); i++) {
                if (ssoList.get(i).getPayloadUUID().equals(tmpSingleSignOn.getPayloadUUID())) {
                    ssoList.set(i, tmpSingleSignOn);
                    break;
                }
            }
        } else {
            mobileConfig.addSingleSignOn(tmpSingleSignOn);
        }

        IosProfileUtils.setDescriptionForSingleSignOnConfig(tmpSingleSignOn);
        currentPage = "/content/profiles/ios/showProfile.xhtml";

    }


    /**
     * Opens the URL prefix dialog. A posted prefix marks an edit and is remembered as the old
     * value; without one the dialog adds a new prefix.
     */
    public void onShowUrlPrefixMatchesForSingleSignOn() {
        logger.debug("onShowUrlPrefixMatchesForSingleSignOn()");

        params.copyRequestParameters(FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap());
        singleSignOnUrlPrefix = params.getAsStringParam("smc_param_objectId");

        showSingleSignOnUrl = true;
        if (singleSignOnUrlPrefix == null) {
            // add
            return;
        } else {
            // update
            modifyExistingUrlPrefix = true;
            oldSingleSignOnUrlPrefix = singleSignOnUrlPrefix;
        }
    }


    /**
     * Removes the posted prefix from the working list only; the payload changes on save.
     */
    public void onDeleteUrlPrefixMatchesForSingleSignOn() {
        logger.debug("onDeleteUrlPrefixMatchesForSingleSignOn");

        params.copyRequestParameters(FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap());
        singleSignOnUrlPrefix = params.getAsStringParam("smc_param_objectId");

        if (singleSignOnUrlPrefix == null) {
            return;
        }

        singleSignOnUrlPrefixMatches.remove(singleSignOnUrlPrefix);

        currentPage = "/content/profiles/ios/configs/singlesignon.xhtml";
    }


    /**
     * Opens the app identifier dialog. Without a posted identifier it starts in pick-from-list
     * mode (type 0); with one it starts in typed mode (type 1) and remembers the old value.
     */
    public void onShowAppIdentifierForSingleSignOn() {
        logger.debug("onShowAppIdentifierForSingleSignOn()");

        params.copyRequestParameters(FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap());
        showSingleSignOnIdentifier = true;
        singleSignOnAppIdentifier = params.getAsStringParam("smc_param_objectId");

        if (singleSignOnAppIdentifier == null) {
            // add
            singleSignOnType = "0";
            return;
        } else {
            // update
            singleSignOnType = "1";
            modifyExistingSingleSignOnAppIdentifier = true;
            oldSingleSignOnAppIdentifier = singleSignOnAppIdentifier;
        }
    }


    /**
     * Removes the posted app identifier from the working list; nothing happens without one.
     */
    public void onDeleteUrlAppIdentifierForSingleSignOn() {
        logger.debug("onDeleteUrlAppIdentifierForSingleSignOn()");

        params.copyRequestParameters(FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap());
        singleSignOnAppIdentifier = params.getAsStringParam("smc_param_objectId");

        if (singleSignOnAppIdentifier == null) {
            return;
        }

        singleSignOnAppIdentifiers.remove(singleSignOnAppIdentifier);

        currentPage = "/content/profiles/ios/configs/singlesignon.xhtml";
    }


    public void onCancelSingleSignOnUrlPrefix() {
        logger.debug("onCancelSingleSignOnUrlPrefix()");
        showSingleSignOnUrl = false;
    }


    public void onAddSingleSignOnUrlPrefix() {

        logger.debug("onAddSingleSignOnUrlPrefix");

        if (singleSignOnUrlPrefix != null) {

            if (!singleSignOnUrlPrefix.startsWith("https://") &&
                    !singleSignOnUrlPrefix.startsWith("http://")) {
                Utilities.addGlobalMessageToContext(
                        "url_prefix_invalid_start",
                        "url_prefix_invalid_start",
                        FacesMessage.SEVERITY_ERROR);
                return;
            }

            if (oldSingleSignOnUrlPrefix != null &&
                    !oldSingleSignOnUrlPrefix.equals(singleSignOnUrlPrefix)) {
                if (singleSignOnUrlPrefixMatches.contains(singleSignOnUrlPrefix)) {
                    Utilities.addGlobalMessageToContext(
                            "url_prefix_already_exists",
                            "url_prefix_already_exists",
                            FacesMessage.SEVERITY_ERROR);
                    return;
                }

            }

            if (modifyExistingUrlPrefix) {
                singleSignOnUrlPrefixMatches.remove(oldSingleSignOnUrlPrefix);
                singleSignOnUrlPrefixMatches.add(singleSignOnUrlPrefix.toLowerCase());
                Collections.sort(singleSignOnUrlPrefixMatches);
                // After a replace the old value becomes an empty string, so the rename check does
                // not apply on the next add.
                oldSingleSignOnUrlPrefix = "";
            } else {
                // add prefix only if it does not exist yet
                if (singleSignOnUrlPrefixMatches.contains(singleSignOnUrlPrefix)) {
                    Utilities.addGlobalMessageToContext(
                            "url_prefix_already_exists",
                            "url_prefix_already_exists",
                            FacesMessage.SEVERITY_ERROR);
                    return;
                }
                singleSignOnUrlPrefixMatches.add(singleSignOnUrlPrefix.toLowerCase());
                Collections.sort(singleSignOnUrlPrefixMatches);
            }
            showSingleSignOnUrl = false;
        }
    }


    public void onCancelSingleSignOnAppIdentifier() {
        logger.debug("onCancelSingleSignOnAppIdentifier()");
        showSingleSignOnIdentifier = false;
    }


    /**
     * Adds or replaces an app identifier, taken from the app list in type 0. A wildcard is allowed
     * only as a final .*: com.example.* splits into one part and ends with .*, so it is accepted.
     * com.*.mail splits into two parts and com.example* lacks the dot, so both are rejected. The
     * identifier is stored lowercased and sorted.
     */
    public void onAddSingleSignOnAppIdentifier() {

        logger.debug("onAddSingleSignOnAppIdentifier()");

        if ("0".equals(singleSignOnType)) {
            singleSignOnAppIdentifier = selectedApp;
        }

        if (singleSignOnAppIdentifier != null) {

            // When an edit changes the identifier, the new one must not already be in the list.
            if (oldSingleSignOnAppIdentifier != null &&
                    !oldSingleSignOnAppIdentifier.equals(singleSignOnAppIdentifier)) {
                if (singleSignOnAppIdentifiers.contains(singleSignOnAppIdentifier)) {
                    Utilities.addGlobalMessageToContext(
                            "app_identifier_already_exists",
                            "app_identifier_already_exists",
                            FacesMessage.SEVERITY_ERROR);
                    return;
                }
            }

            if (singleSignOnAppIdentifier.contains("*")
                    && (singleSignOnAppIdentifier.split("\\*").length != 1 || !singleSignOnAppIdentifier.endsWith(".*"))) {
                Utilities.addGlobalMessageToContext(
                        "app_identifier_invalid_wildcard",
                        "app_identifier_invalid_wildcard",
                        FacesMessage.SEVERITY_ERROR);
                return;
            }

            if (modifyExistingSingleSignOnAppIdentifier) {
                singleSignOnAppIdentifiers.remove(oldSingleSignOnAppIdentifier);
                singleSignOnAppIdentifiers.add(singleSignOnAppIdentifier.toLowerCase());
                Collections.sort(singleSignOnAppIdentifiers);
                oldSingleSignOnAppIdentifier = "";
            } else {
                // add identifier only if it does not exist yet
                if (singleSignOnAppIdentifiers.contains(singleSignOnAppIdentifier)) {
                    Utilities.addGlobalMessageToContext(
                            "app_identifier_already_exists",
                            "app_identifier_already_exists",
                            FacesMessage.SEVERITY_ERROR);
                    return;
                }
                singleSignOnAppIdentifiers.add(singleSignOnAppIdentifier.toLowerCase());
                Collections.sort(singleSignOnAppIdentifiers);
            }
        }
        // The dialog is closed at the end, even when no identifier was entered.
        showSingleSignOnIdentifier = false;
    }


    /**
     * set initial selectables for eas
     */
    private void initEasSelectables() {
        selectableEasPeriodSyncEmails = IosProfileUtils.getSelectableEasPeriodSyncEmails();
    }


    /**
     * set some default values for eas which are required
     */
    private void initEasDefault() {
        // Sets the starting values of a new EAS account: no domain, placeholder tokens for user
        // and e-mail address, SSL on, three days of mail, and both inverted checkboxes checked.
        initEasSelectables();
        easDomain = null;
        easUser = "%_USERNAME_%";
        tmpEasAccount.setSsl(true);
        easDisableMailRecentsSyncing = true;
        easPreventMove = true;
        tmpEasAccount.setMailNumberOfPastDaysToSync(3);
        tmpEasAccount.setEMailAddress("%_EMAILADDRESS_%");
        tmpEasAccount.setSsl(true);
    }


    /**
     * set principal values for CalDAV payload
     */
    private void initCalDAVDefault() {

        // A new CalDAV account gets the e-mail placeholder as user name, SSL on and no port.
        tmpCalDAV.setUsername("%_EMAILADDRESS_%");
        tmpCalDAV.setUseSSL(true);
        calDAVProxyPort = null;
    }


    /**
     * set principal values for CardDAV payload
     */
    private void initCardDAVDefault() {

        // A new CardDAV account gets the same defaults as CalDAV.
        tmpCardDAV.setUsername("%_EMAILADDRESS_%");
        tmpCardDAV.setUseSSL(true);
        cardDAVProxyPort = null;
    }


    /**
     * set initial selectables for IMAP
     */
    private void initIMAPSelectables() {
        selectableIMAPAccountTypes = IosProfileUtils.getSelectableIMAPAccountTypes();
        selectableIMAPAuthenticationTypes = IosProfileUtils.getSelectableIMAPAuthenticationTypes();
    }


    /**
     * set some default values for IMAP which are required
     */
    private void initIMAPDefault() {
        // A new IMAP account gets the e-mail placeholder as address, SSL for both servers and no
        // ports.
        initIMAPSelectables();
        tmpIMAP.setAddress("%_EMAILADDRESS_%");
        tmpIMAP.setIncomingMailServerUseSSL(true);
        tmpIMAP.setOutgoingMailServerUseSSL(true);
        imapIncomingProxyPort = null;
        imapOutgoingProxyPort = null;
    }


    /**
     * init selectables for wifi
     */
    private void initWifiSelectables() {
        selectableWifiInnerAuthenticationTypes = IosProfileUtils.getSelectableWifiInnerAuthenticationTypes();
    }



    /**
     * initialize data for wifi
     */
    private void initWifiDefault()
    {

        // The inner-authentication options are always loaded. The proxy flags, the shared vpnProxy
        // field, enterprise mode and trusted names are reset only when tmpWifi is set.
        initWifiSelectables();

        if (tmpWifi != null)
        {
            showProxyAutomatic = false;
            showProxyManually = false;
            vpnProxy = "None";
            showWifiCompanySettings = false;
            trustedCertificateNames = "";
        }
    }


    /**
     * initialize data for restrictions
     */
    private void initRestrictions()
    {
        // Prepares the restrictions page: loads the option lists, restores the app group from the
        // profile property, picks whitelist or blacklist from which bundle-ID array is present,
        // and inverts three flags once for display.
        selectableSafariCookies         = IosProfileUtils.getSelectableSafariCookies();
        selectableTypeForBlackOrWhiteList = IosProfileUtils.getSelectableTypeForBlackOrWhiteList();
        selectedTypeForBlackOrWhiteList = "restrictionsWhiteList";
        
        restrictionsWhiteOrBlackListAppReputation = null;
        restrictionsWhiteOrBlackListAppReputationSelected = null;
        
        // The group is looked up only when the profile property exists, and its id becomes the
        // selected value.
        if (profile.getPropertyValue("AppReputationIdIosRestrictionsBlackWhiteList") != null){
        	restrictionsWhiteOrBlackListAppReputation = loadAppReputation("AppReputationIdIosRestrictionsBlackWhiteList");
        }
        	
        if (restrictionsWhiteOrBlackListAppReputation != null){
        	restrictionsWhiteOrBlackListAppReputationSelected = restrictionsWhiteOrBlackListAppReputation.getAppReputationId();
        }

        if ((mobileConfig.getRestrictions() != null) && (mobileConfig.getRestrictions().getWhitelistedAppBundleIDs() != null)){
        	selectedTypeForBlackOrWhiteList = "restrictionsWhiteList";
        }
        
        if ((mobileConfig.getRestrictions() != null) && (mobileConfig.getRestrictions().getBlacklistedAppBundleIDs() != null)){
        	// When both arrays are present, blacklist wins because it is checked last.
        	selectedTypeForBlackOrWhiteList = "restrictionsBlackList";
        }

        // invert the popup and managed/unmanaged options once, as the GUI checkboxes show them inverted
        if ((mobileConfig.getRestrictions() != null) && (!initializedRestrictions.booleanValue()))
        {
            // initializedRestrictions keeps the inversion from happening twice when the page is
            // prepared again before saving; onSaveRestrictions inverts back and clears the flag.
            mobileConfig.getRestrictions().setSafariAllowPopups(!mobileConfig.getRestrictions().getSafariAllowPopups());
            mobileConfig.getRestrictions().setAllowOpenFromManagedToUnManaged(!mobileConfig.getRestrictions().getAllowOpenFromManagedToUnManaged());
            mobileConfig.getRestrictions().setAllowOpenFromUnManagedToManaged(!mobileConfig.getRestrictions().getAllowOpenFromUnManagedToManaged());
            initializedRestrictions = Boolean.valueOf(true);
        }
    }


    /**
     * initialize data for network usage rules
     */
    private void initNetworkUsageRules()
    {
        // Rebuilds the rule table from the stored rules. Element 0 is the all-apps rule. The
        // profile property holds the app group ids as ;5;7;. Splitting gives an empty string, 5
        // and 7; the loop starts at index 1, so the group at split index i pairs with application
        // rule i. Each group is loaded by its Long id for its name.
        applicationRulesContainer = new ArrayList<ApplicationRulesContainer>();
        if (mobileConfig.getNetworkUsageRules() != null) {
            networkUsageRulesForAllAppsAllowCellular = mobileConfig.getNetworkUsageRules().getApplicationRules().get(0).getAllowCellularData();
            networkUsageRulesForAllAppsAllowRoamingCellularData = mobileConfig.getNetworkUsageRules().getApplicationRules().get(0).getAllowRoamingCellularData();

            if (profile.getPropertyValue("AppReputationIdIosNetworkUsageRules") != null) {
            	String indexToAppGroupIds = profile.getPropertyValue("AppReputationIdIosNetworkUsageRules");

            	String[] arrayOfIndexToAppGroupIds = indexToAppGroupIds.split(";");
            	for (int i=1; i<arrayOfIndexToAppGroupIds.length; i++){
            		AppReputation tmpAppRep = loadAppReputation(Long.valueOf(arrayOfIndexToAppGroupIds[i]));
                    ApplicationRulesContainer tmoAppRulesContainer = new ApplicationRulesContainer(mobileConfig.getNetworkUsageRules().getApplicationRules().get(i).getAllowCellularData(),
                                                                                                   mobileConfig.getNetworkUsageRules().getApplicationRules().get(i).getAllowRoamingCellularData(),
                                                                                                   tmpAppRep.getName(),
                                                                                                   tmpAppRep.getAppReputationId());
                    applicationRulesContainer.add(tmoAppRulesContainer);
            	}
            }
        }
    }


    /**
     * initialize data for managed domains
     */
    private void initManagedDomains()
    {
        // init bean fields
        managedDomainsEmailList = null;
        // Both fields are reset to null first; they stay null when the payload has no list.
        managedDomainsWebList = null;

        if (mobileConfig.getManagedDomains() != null)
        {
            if (mobileConfig.getManagedDomains().getEmailDomains() != null)
            {
                StringBuilder builder = new StringBuilder();
                for (String entry : mobileConfig.getManagedDomains().getEmailDomains())
                {
                    // Each domain is followed by a newline, so a.com and b.com give two lines with
                    // a trailing newline, which onSaveManagedDomains cleans before splitting.
                    builder.append(entry+"\n");
                }
                managedDomainsEmailList = builder.toString();
            }
            if (mobileConfig.getManagedDomains().getWebDomains() != null)
            {
                StringBuilder builder = new StringBuilder();
                for (String entry : mobileConfig.getManagedDomains().getWebDomains())
                {
                    builder.append(entry+"\n");
                }
                managedDomainsWebList = builder.toString();
            }

        }
    }


    /**
     * initialize data for single sign on
     */
    private void initSingleSignOn()
    {

        // The type options are always loaded; the working lists and selections are reset only when
        // tmpSingleSignOn is set.
        selectableSingleSignOnTypes = IosProfileUtils.getSelectableSingleSignOnTypes();

        if (tmpSingleSignOn != null)
        {
            singleSignOnType = "0";
            singleSignOnAppIdentifier = null;
            singleSignOnAppIdentifiers = new ArrayList<String>();

            singleSignOnUrlPrefix = null;
            singleSignOnUrlPrefixMatches = new ArrayList<String>();
        }
    }


    /**
     * initialize data for app lock
     */
    private void initAppLock()
    {
        // An existing App Lock opens in typed mode (type 0) showing its stored identifier.
        selectableAppLockTypes = IosProfileUtils.getSelectableAppLockTypes();

        appLockIdentifier = null;
        if (mobileConfig.getAppLock() != null)
        {
            appLockIdentifier = mobileConfig.getAppLock().getIdentifier();
            appLockType = "0";
        }
    }


    /**
     * initialize data for webclip
     */
    private void initWebclip()
    {
        // A new web clip starts as removable.
        if (tmpWebclip != null)
        {
            tmpWebclip.setIsRemovable(true);
        }
    }


    /**
     * initialize data for apn
     */
    private void initApn()
    {
        // init bean fields
        if ((mobileConfig.getApn() != null) && (mobileConfig.getApn().getDefaultsDataApnsProxyPort() != null))
        {
            // The port text is filled only from a stored port; otherwise apnProxyPort keeps its
            // previous text.
            apnProxyPort = mobileConfig.getApn().getDefaultsDataApnsProxyPort().toString();
        }
    }


    /**
     * initialize data for cellular
     */
    private void initCellular()
    {
        // init bean fields
        if ((mobileConfig.getCellular() != null) && (mobileConfig.getCellular().getProxyPort() != null))
        {
            // The same as initApn, for the cellular proxy port.
            cellularProxyPort = mobileConfig.getCellular().getProxyPort().toString();
        }
    }


    /**
     * initialize data for webcontent filter
     */
    private void initWebcontentFilter()
    {
        // Resets the blacklist text and bookmark list only when a filter object is present.
        if (tmpWebcontentFilter != null)
        {
            webContentFilterBlacklist = "";
            webContentFilterWhiteListedBookmarkList =  new ArrayList<WhiteListedBookmark>();
        }
    }


    /**
     * initialize data for globalProxy
     */
    private void initGlobalProxy()
    {
        // The global proxy defaults to Manual. A stored type overrides that, and for Manual the
        // stored server port is shown as text, so a manual payload needs a port.
        showProxyAutomatic = false;
        showProxyManually = true;
        globalProxy = "Manual";

        if (mobileConfig.getProfileGlobalProxy() != null) {
            if (mobileConfig.getProfileGlobalProxy().getProxyType() != null) {
                globalProxy = mobileConfig.getProfileGlobalProxy().getProxyType();
            }
            if (globalProxy.equals("Manual")) {
                showProxyManually = true;
                showProxyAutomatic = false;
                globalProxyPort = mobileConfig.getProfileGlobalProxy().getServerPort().toString();
            } else if (globalProxy.equals("Auto")) {
                showProxyManually = false;
                showProxyAutomatic = true;
            }
        }
    }

    
    /**
    * initialize data for SCEP
    */
    private void initScep()
    {
            // Loads the alternative-name options and defaults, then overlays the values of an
            // existing SCEP payload: the number fields as text, the first non-empty alternative
            // name in the order rfc822, DNS, URI, the NT principal name and the key-usage
            // checkboxes.
            selectableScepAlternativeSubjectType = IosProfileUtils.getSelectableScepAlternativeSubjectType();
    
            // set the default values
            setScepDefaultValues();
    
            if (mobileConfig.getScep() != null) {
    
                if (mobileConfig.getScep().getKeySize() !=null) {
                    scepKeySize = String.valueOf(mobileConfig.getScep().getKeySize());
                }
                
                if (mobileConfig.getScep().getRetries() != null) {
                    scepRetries = String.valueOf(mobileConfig.getScep().getRetries());
                }
    
                if (mobileConfig.getScep().getRetryDelay() != null) {
                    scepRetryDelay = String.valueOf(mobileConfig.getScep().getRetryDelay());
                }
    
                // When several alternative names are set, rfc822 wins over DNS, and DNS wins over
                // URI.
                scepAlternativeSubjectType = "none";
                if (mobileConfig.getScep().getSubjectAltNameRfc822Name() != null && 
                    !mobileConfig.getScep().getSubjectAltNameRfc822Name().isEmpty()) {
                    
                    scepAlternativeSubjectType = "rfc822";
                    scepAlternativeSubjectValue = mobileConfig.getScep().getSubjectAltNameRfc822Name();
                    
                } else if (mobileConfig.getScep().getSubjectAltNameDNSName() != null &&
                           !mobileConfig.getScep().getSubjectAltNameDNSName().isEmpty()) {
                    
                    scepAlternativeSubjectType = "dns";
                    scepAlternativeSubjectValue = mobileConfig.getScep().getSubjectAltNameDNSName();

                } else if (mobileConfig.getScep().getSubjectAltNameUniformResourceIdentifier() != null &&
                           !mobileConfig.getScep().getSubjectAltNameUniformResourceIdentifier().isEmpty()) {
                    
                    scepAlternativeSubjectType = "uri";
                    scepAlternativeSubjectValue = mobileConfig.getScep().getSubjectAltNameUniformResourceIdentifier();
                }
    
                // set checkbox for none
                scepAlternativeSubjectTypeNone = false;
                if (scepAlternativeSubjectType.equals("none")) {
                    scepAlternativeSubjectTypeNone = true;
                }
                
                if (mobileConfig.getScep().getSubjectAltNameNtPrincipalName() != null && !mobileConfig.getScep().getSubjectAltNameNtPrincipalName().isEmpty()) {
                    scepAlternativeSubjectNtUserName = mobileConfig.getScep().getSubjectAltNameNtPrincipalName();
                }

                // fill the checkboxes according to the flags
                scepUseForKeyEncryption = false;
                scepUseDigitalSignature = false;
                
                // 1 means signature, 4 means encryption and 5 means both; any other value, such as
                // 0, leaves both boxes unchecked.
                if (mobileConfig.getScep().getKeyUsage() != null) {
                    if (mobileConfig.getScep().getKeyUsage().equals(1)) {
                        // digital signature
                        scepUseForKeyEncryption = false;
                        scepUseDigitalSignature = true;
                    } else if (mobileConfig.getScep().getKeyUsage().equals(4)) {
                        // key encipherment
                        scepUseForKeyEncryption = true;
                        scepUseDigitalSignature = false;
                    } else if (mobileConfig.getScep().getKeyUsage().equals(5)) {
                        // digital signature + key encipherment
                        scepUseForKeyEncryption = true;
                        scepUseDigitalSignature = true;
                    }
                }
            }
    }


    /**
     * Derives the shared form fields from tmpVpn. Any non-null manual proxy key switches to
     * Manual, and the auto-config check comes last, so an enable value of 1 wins. An IPSec payload
     * moves its remote address and XAuth name into the generic fields and decodes the hybrid
     * marker. Other types are recognized by subtype together with the exact description text
     * written by onSaveVpn; custom SSL by description alone.
     */
    private void prepareVpnForEdit()
    {
        if (tmpVpn.getIpV4OverridePrimary()!=null){
            this.ipV4OverridePrimary = (tmpVpn.getIpV4OverridePrimary().intValue() != 0);
        }
        if (tmpVpn.getProxiesHttpProxyUsername()!=null) {
            showProxyManually             = true;
            showProxyAutomatic            = false;
            vpnProxy                    = "Manual";
            vpnProxyUsername = tmpVpn.getProxiesHttpProxyUsername();
        }
        if (tmpVpn.getProxiesHttpProxyPassword()!=null) {
            showProxyManually             = true;
            showProxyAutomatic            = false;
            vpnProxy                    = "Manual";
            vpnProxyPassword = tmpVpn.getProxiesHttpProxyPassword();
        }
        if (tmpVpn.getProxiesHttpProxy()!=null) {
            showProxyManually             = true;
            showProxyAutomatic            = false;
            vpnProxy                    = "Manual";
            this.vpnProxyServer = tmpVpn.getProxiesHttpProxy().toString();
        }
        if (tmpVpn.getProxiesHttpPort()!=null) {
            showProxyManually             = true;
            showProxyAutomatic            = false;
            vpnProxy                    = "Manual";
            //set 'null' if provided port is '-1'
            if (Integer.valueOf(-1).equals(tmpVpn.getProxiesHttpPort())){
                // -1 is what the Auto save writes, so it is shown as no port.
                this.vpnProxyPort = null;
            } else {
                this.vpnProxyPort = tmpVpn.getProxiesHttpPort().toString();
            }
        }
        if (tmpVpn.getProxiesHttpsProxy()!=null) {
            showProxyManually             = true;
            showProxyAutomatic            = false;
            vpnProxy                    = "Manual";
            // The HTTPS host replaces the HTTP host, which is the same host when onSaveVpn wrote
            // them.
            this.vpnProxyServer = tmpVpn.getProxiesHttpsProxy();
        }
        if (tmpVpn.getProxiesProxyAutoConfigEnable()!=null) {
            if (tmpVpn.getProxiesProxyAutoConfigEnable().intValue() == 1) {
                showProxyManually         = false;
                showProxyAutomatic        = true;
                vpnProxy                = "Auto";
            }

            this.vpnProxyServerURL = tmpVpn.getProxiesProxyAutoConfigURLString();
        }
        // The form edits the generic fields, so the IPSec values are copied into them.
        if ("IPSec".equals(tmpVpn.getVpnType())) {
            vpnType = "IPSec";
            if (tmpVpn.getIpSecRemoteAddress()!=null){
                tmpVpn.setVpnRemoteAddress(tmpVpn.getIpSecRemoteAddress());
            }

            if (tmpVpn.getIpSecXAuthName()!=null){
                tmpVpn.setVpnAuthName(tmpVpn.getIpSecXAuthName());
            }

            if ("Certificate".equals(tmpVpn.getIpSecAuthenticationMethod())) {
                // Certificate authentication maps to device authentication 1; everything else maps
                // to 0, shared secret.
                vpnDeviceAuthentication = "1";
            } else {
                vpnDeviceAuthentication = "0";
            }

            if ((tmpVpn.getIpSecLocalIdentifier()!=null) && tmpVpn.getIpSecLocalIdentifier().contains("[hybrid]")){
                vpnUseHybridAuthentication = true;
                // The marker is removed from the identifier so the form shows the bare value;
                // onSaveVpn appends it again if hybrid stays on.
                tmpVpn.setIpSecLocalIdentifier(tmpVpn.getIpSecLocalIdentifier().replace("[hybrid]", ""));
            }

            if ((tmpVpn.getIpSecXAuthPasswordEncryption()!=null) && tmpVpn.getIpSecXAuthPasswordEncryption().equals("Prompt")){
                vpnRequestKey = true;
            }
        } else {
            if (tmpVpn.getVpnSubType()!=null){
                if (tmpVpn.getVpnSubType().equals("com.cisco.anyconnect.applevpn.plugin")
                        && "Configures VPN settings, including authentication.".equals(tmpVpn.getPayloadDescription())){
                    vpnType = "com.cisco.anyconnect.applevpn.plugin";

                    // Any method other than Password, null included, is shown as Certificate.
                    if ((tmpVpn.getVpnAuthenticationMethod()!=null) && "Password".equals(tmpVpn.getVpnAuthenticationMethod())){
                        tmpVpn.setVpnAuthenticationMethod("Password");
                    } else {
                        tmpVpn.setVpnAuthenticationMethod("Certificate");
                    }

                } else if (tmpVpn.getVpnSubType().equals("com.f5.F5-Edge-Client.vpnplugin")
                        && "Configures VPN settings, including authentication.".equals(tmpVpn.getPayloadDescription())){
                    vpnType = "com.f5.F5-Edge-Client.vpnplugin";

                    if ((tmpVpn.getVpnAuthenticationMethod()!=null) && "Password".equals(tmpVpn.getVpnAuthenticationMethod())){
                        tmpVpn.setVpnAuthenticationMethod("Password");
                    } else {
                        tmpVpn.setVpnAuthenticationMethod("Certificate");
                    }

                } else if (tmpVpn.getVpnSubType().equals("com.checkpoint.CheckPoint-VPN.vpnplugin")
                        && "Configures VPN settings, including authentication.".equals(tmpVpn.getPayloadDescription())){
                    vpnType = "com.checkpoint.CheckPoint-VPN.vpnplugin";

                    if ((tmpVpn.getVpnAuthenticationMethod()!=null) && "Password".equals(tmpVpn.getVpnAuthenticationMethod())){
                        tmpVpn.setVpnAuthenticationMethod("Password");
                    } else {
                        tmpVpn.setVpnAuthenticationMethod("Certificate");
                    }
                } else if ("Configures VPN settings (custom SSL), including authentication.".equals(tmpVpn.getPayloadDescription())) {
                    vpnType = "vpn_custom_ssl";
                    if ((tmpVpn.getVpnAuthenticationMethod()!=null) && tmpVpn.getVpnAuthenticationMethod().equals("Password")) {
                        tmpVpn.setVpnAuthenticationMethod("Password");
                    } else {
                        tmpVpn.setVpnAuthenticationMethod("Certificate");
                    }

                    if (tmpVpn.getVpnSubType() != null) {
                        vpnIdentifier = tmpVpn.getVpnSubType();
                    }

                    // The rows are appended to the list created by initVpn, then sorted, because
                    // the stored map has no order.
                    if (tmpVpn.getVendorConfigCustomParams() != null) {
                        for (String entry : tmpVpn.getVendorConfigCustomParams().keySet()) {
                            VpnCustomSSLData data = new VpnCustomSSLData();
                            data.setKey(entry);
                            data.setValue(tmpVpn.getVendorConfigCustomParams().get(entry));
                            vpnCustomSSLData.add(data);
                        }

                        Collections.sort(vpnCustomSSLData);
                    }
                }
            }
        }
    }




    /**
     * Does for tmpPerAppVpn what prepareVpnForEdit does for tmpVpn, plus the on-demand flag for
     * non-IPSec types and the Safari domain text. It relies on initPerAppVpn having just created
     * vpnCustomSSLData.
     */
    private void preparePerAppVpnForEdit() {

        logger.debug("preparePerAppVpnForEdit()");

        if( tmpPerAppVpn.getIpV4OverridePrimary() != null ) {
            // Any non-zero stored value shows as checked.
            ipV4OverridePrimary = tmpPerAppVpn.getIpV4OverridePrimary() != 0;
        }

        if( tmpPerAppVpn.getProxiesHttpProxyUsername() != null ) {
            showProxyManually  = true;
            showProxyAutomatic = false;
            vpnProxy = "Manual";
            vpnProxyUsername = tmpPerAppVpn.getProxiesHttpProxyUsername();
        }

        if( tmpPerAppVpn.getProxiesHttpProxyPassword() != null ) {
            showProxyManually  = true;
            showProxyAutomatic = false;
            vpnProxy = "Manual";
            vpnProxyPassword = tmpPerAppVpn.getProxiesHttpProxyPassword();
        }

        if( tmpPerAppVpn.getProxiesHttpProxy() != null ) {
            showProxyManually  = true;
            showProxyAutomatic = false;
            vpnProxy = "Manual";
            vpnProxyServer = tmpPerAppVpn.getProxiesHttpProxy().toString();
        }

        if( tmpPerAppVpn.getProxiesHttpPort() != null ) {
            showProxyManually  = true;
            showProxyAutomatic = false;
            vpnProxy = "Manual";
            // A port of -1, written by an Auto save, is shown as no port.
            if( Integer.valueOf(-1).equals( tmpPerAppVpn.getProxiesHttpPort() ) ) {
                vpnProxyPort = null;
            } else {
                vpnProxyPort = tmpPerAppVpn.getProxiesHttpPort().toString();
            }
        }

        if( tmpPerAppVpn.getProxiesHttpsProxy() != null ) {
            showProxyManually  = true;
            showProxyAutomatic = false;
            vpnProxy = "Manual";
            vpnProxyServer = tmpPerAppVpn.getProxiesHttpsProxy();
        }

        // Checked last, so an auto-config value of 1 overrides the Manual mode set above.
        if( tmpPerAppVpn.getProxiesProxyAutoConfigEnable() != null ) {
            if( tmpPerAppVpn.getProxiesProxyAutoConfigEnable() == 1 ) {
                showProxyManually  = false;
                showProxyAutomatic = true;
                vpnProxy = "Auto";
            }
            vpnProxyServerURL = tmpPerAppVpn.getProxiesProxyAutoConfigURLString();
        }
        //IPSec
        if( "IPSec".equals(tmpPerAppVpn.getVpnType()) ) {
            this.vpnType = "IPSec";
            if( tmpPerAppVpn.getIpSecRemoteAddress() != null )
                tmpPerAppVpn.setVpnRemoteAddress(tmpPerAppVpn.getIpSecRemoteAddress());
            
            if( tmpPerAppVpn.getIpSecXAuthName() != null )
                tmpPerAppVpn.setVpnAuthName(tmpPerAppVpn.getIpSecXAuthName());
            
            if( "Certificate".equals(tmpPerAppVpn.getIpSecAuthenticationMethod()) )
                vpnDeviceAuthentication = "1";
            else
                vpnDeviceAuthentication = "0";

            if( tmpPerAppVpn.getIpSecLocalIdentifier() != null &&
                tmpPerAppVpn.getIpSecLocalIdentifier().contains( "[hybrid]") ) {
                // The [hybrid] suffix is removed for display and the flag set instead.
                vpnUseHybridAuthentication = true;
                tmpPerAppVpn.setIpSecLocalIdentifier(
                        tmpPerAppVpn.getIpSecLocalIdentifier().replace("[hybrid]", "") );
            }
            if( tmpPerAppVpn.getIpSecXAuthPasswordEncryption() != null &&
                tmpPerAppVpn.getIpSecXAuthPasswordEncryption().equals("Prompt") )
                vpnRequestKey = true;

            if( tmpPerAppVpn.getIpSecSharedSecret() != null )
                ;

        } else if( tmpPerAppVpn.getVpnSubType() != null ) {

            // On-demand is read for every non-IPSec type; non-zero means enabled.
            if( tmpPerAppVpn.getVpnOnDemandEnabled() != null )
                perAppVpnOnDemandEnabled = tmpPerAppVpn.getVpnOnDemandEnabled() != 0;

            // Plugin types are recognized only when the subtype and the exact per-app description
            // text both match what onSavePerAppVpn writes.
            if( tmpPerAppVpn.getVpnSubType().equals( "com.cisco.anyconnect.applevpn.plugin" ) &&
                "Configures Per-App VPN settings, including authentication.".equals( tmpPerAppVpn.getPayloadDescription() ) ) {
                this.vpnType = "com.cisco.anyconnect.applevpn.plugin";

                if( tmpPerAppVpn.getVpnAuthenticationMethod() != null &&
                    "Password".equals(tmpPerAppVpn.getVpnAuthenticationMethod()) )
                    tmpPerAppVpn.setVpnAuthenticationMethod("Password");            
                else 
                    tmpPerAppVpn.setVpnAuthenticationMethod("Certificate");
                
            } else if( tmpPerAppVpn.getVpnSubType().equals( "com.f5.F5-Edge-Client.vpnplugin" ) &&
                    "Configures Per-App VPN settings, including authentication.".equals( tmpPerAppVpn.getPayloadDescription() ) ) {
                    this.vpnType = "com.f5.F5-Edge-Client.vpnplugin";

                    if( tmpPerAppVpn.getVpnAuthenticationMethod() != null &&
                        "Password".equals(tmpPerAppVpn.getVpnAuthenticationMethod()) )
                        tmpPerAppVpn.setVpnAuthenticationMethod("Password");            
                    else 
                        tmpPerAppVpn.setVpnAuthenticationMethod("Certificate");
                    
            } else if( tmpPerAppVpn.getVpnSubType().equals( "com.checkpoint.CheckPoint-VPN.vpnplugin" ) &&
                    "Configures Per-App VPN settings, including authentication.".equals( tmpPerAppVpn.getPayloadDescription() ) ) {
                    this.vpnType = "com.checkpoint.CheckPoint-VPN.vpnplugin";

                    if( tmpPerAppVpn.getVpnAuthenticationMethod() != null &&
                        "Password".equals(tmpPerAppVpn.getVpnAuthenticationMethod()) )
                        tmpPerAppVpn.setVpnAuthenticationMethod("Password");            
                    else 
                        tmpPerAppVpn.setVpnAuthenticationMethod("Certificate");
                    
            } else if( "Configures Per-App VPN settings (custom SSL), including authentication.".equals( tmpPerAppVpn.getPayloadDescription() ) ) {
                // Custom SSL is recognized by its description alone, because the subtype is
                // user-defined.
                this.vpnType = "vpn_custom_ssl";

                if( tmpPerAppVpn.getVpnAuthenticationMethod() != null &&
                    "Password".equals(tmpPerAppVpn.getVpnAuthenticationMethod()) )
                    tmpPerAppVpn.setVpnAuthenticationMethod("Password");            
                else 
                    tmpPerAppVpn.setVpnAuthenticationMethod("Certificate");

                if( tmpPerAppVpn.getVpnSubType() != null )
                    this.vpnIdentifier = tmpPerAppVpn.getVpnSubType();

                // Rows come from the stored map and are sorted, since a map has no stable order.
                if( tmpPerAppVpn.getVendorConfigCustomParams() != null ) {
                    for( String key : tmpPerAppVpn.getVendorConfigCustomParams().keySet() ) {
                        VpnCustomSSLData vpnCustomSSLData = new VpnCustomSSLData();

                        vpnCustomSSLData.setKey( key );
                        vpnCustomSSLData.setValue( tmpPerAppVpn.getVendorConfigCustomParams().get( key ) );

                        this.vpnCustomSSLData.add( vpnCustomSSLData );
                    }

                    Collections.sort( this.vpnCustomSSLData );
                }
            }
        }

        if( tmpPerAppVpn.getSafariDomains() != null ) {
          
            // Domains are joined one per line with a trailing newline, the format onSavePerAppVpn
            // splits.
            StringBuilder builder = new StringBuilder();
            for ( String safariDomain : tmpPerAppVpn.getSafariDomains()) {
                
                builder.append(safariDomain + "\n");
                
            }
            setPerAppVpnSafariDomains(builder.toString());

        }
    }


    private void prepareEasAccountForEdit() {

        if( tmpEasAccount.getUserName() != null && tmpEasAccount.getUserName().contains( "\\" ) ) {
            int pos = tmpEasAccount.getUserName().indexOf( "\\" );
            easDomain = tmpEasAccount.getUserName().substring( 0, pos );
            easUser = tmpEasAccount.getUserName().substring( ++pos );
        } else {
            easUser = tmpEasAccount.getUserName();
        }

        easDisableMailRecentsSyncing = ! tmpEasAccount.getDisableMailRecentsSyncing();
        easPreventMove = ! tmpEasAccount.getPreventMove();

    }

    
    /**
     * Shows the stored server port as text, or nothing when none is set.
     */
    private void prepareCalDAVForEdit() {
        
        this.calDAVProxyPort = null;
        if ( this.tmpCalDAV.getPort() != null ) {
            this.calDAVProxyPort = String.valueOf( this.tmpCalDAV.getPort() );
        }
        
    }

    
    /**
     * The same as prepareCalDAVForEdit, for CardDAV.
     */
    private void prepareCardDAVForEdit() {
    	
        this.cardDAVProxyPort = null;
        if( this.tmpCardDAV.getPort() != null  ) {
            this.cardDAVProxyPort = String.valueOf( this.tmpCardDAV.getPort() );
        }
    }

    
    /**
     * Shows both server ports as text and inverts the two mail flags for display; onSaveIMAP
     * inverts them back.
     */
    private void prepareIMAPForEdit() {
    	
        this.imapIncomingProxyPort = null;
        this.imapOutgoingProxyPort = null;
        if( this.tmpIMAP.getIncomingMailServerPortNumber() != null ) {
            this.imapIncomingProxyPort =
                    String.valueOf( this.tmpIMAP.getIncomingMailServerPortNumber() );
        }
        if( this.tmpIMAP.getOutgoingMailServerPortNumber() != null ) {
            this.imapOutgoingProxyPort =
                    String.valueOf( this.tmpIMAP.getOutgoingMailServerPortNumber() );
        }
        if( this.tmpIMAP.getPreventMove() != null ) {
            this.tmpIMAP.setPreventMove( ! this.tmpIMAP.getPreventMove() );
        }
        if( this.tmpIMAP.getDisableMailRecentsSyncing() != null ) {
            this.tmpIMAP.setDisableMailRecentsSyncing(
                    ! this.tmpIMAP.getDisableMailRecentsSyncing() );
        }
    }


    /**
     * Derives the Wi-Fi form state from tmpWifi. The proxy mode comes from the stored proxy type,
     * which must be non-null. When an EAP configuration is present, the encryption type gains the
     * company_ prefix so the dropdown shows enterprise mode, e.g. WPA becomes company_WPA, and the
     * EAP checkboxes, trust anchors and trusted names are filled in. The passcode or enterprise
     * flag is then set from the resulting type.
     */
    private void prepareWifiForEdit() {

        this.showProxyManually  = false;
        this.showProxyAutomatic = false;

        if( this.tmpWifi.getProxyType().equals( "Manual" ) ) { 

            this.showProxyManually = true;
            this.wifiProxyServerPort = this.tmpWifi.getProxyServerPort();

        } else if( this.tmpWifi.getProxyType().equals( "Auto" ) ) {

            this.showProxyAutomatic = true;

        }

        if( this.tmpWifi.getEapClientConfiguration() != null ) {

            // The prefix is added only once, so a value that already starts with company_ is left
            // alone.
            if( ! this.tmpWifi.getEncryptionType().startsWith( "company_" ) ) {
                this.tmpWifi.setEncryptionType( "company_" + this.tmpWifi.getEncryptionType() );
            }

            // A missing EAP type array is treated as empty, so every checkbox starts unchecked.
            List<Integer> acceptEapList = null;
            if( this.tmpWifi.getEapClientConfiguration().getAcceptEAPTypes() != null ) {
                acceptEapList = Arrays.asList( this.tmpWifi.getEapClientConfiguration().getAcceptEAPTypes() );
            } else {
                acceptEapList = new ArrayList<Integer>();
            }

            this.wifiTLS     =
                    acceptEapList.contains( EAPClientConfiguration.VALUE_EAPACCEPTTYPES_TLS );
            this.wifiLEAP    =
                    acceptEapList.contains( EAPClientConfiguration.VALUE_EAPACCEPTTYPES_LEAP );
            this.wifiEAPFAST =
                    acceptEapList.contains( EAPClientConfiguration.VALUE_EAPACCEPTTYPES_EAPFAST );
            this.wifiTTLS    =
                    acceptEapList.contains( EAPClientConfiguration.VALUE_EAPACCEPTTYPES_TTLS );
            this.wifiPEAP    =
                    acceptEapList.contains( EAPClientConfiguration.VALUE_EAPACCEPTTYPES_PEAP );
            this.wifiEAPSIM  =
                    acceptEapList.contains( EAPClientConfiguration.VALUE_EAPACCEPTTYPES_EAPSIM );

            if( this.tmpWifi.getEapClientConfiguration().getPayloadCertificateAnchorUUIDs() != null &&
                this.tmpWifi.getEapClientConfiguration().getPayloadCertificateAnchorUUIDs().length > 0  ) {

                // Anchors are matched against the root-certificate options, so the selection keeps
                // that list's order; anchors with no option are dropped.
                List<SelectItem> tmpCertList = new ArrayList<SelectItem>();

                for( SelectItem cert : profileRootCertificates ) {

                    for( String uuid : this.tmpWifi.getEapClientConfiguration().getPayloadCertificateAnchorUUIDs() ) {

                        if( uuid.equals( cert.getValue() ) ) {
                            tmpCertList.add( cert );
                            break;
                        }
                    }
                }
                this.trustedCertificates = 
                        tmpCertList.toArray( new SelectItem[tmpCertList.size()] );

            }

            if( this.tmpWifi.getEapClientConfiguration().getTlsTrustedServerNames() != null &&
                this.tmpWifi.getEapClientConfiguration().getTlsTrustedServerNames().length > 0 ) {

                // Server names are joined one per line, the format onSaveWifi splits.
                StringBuilder builder = new StringBuilder();
                for (String trustedName: this.tmpWifi.getEapClientConfiguration().getTlsTrustedServerNames()) {
                    builder.append(trustedName + "\n");
                }
                
                this.trustedCertificateNames = builder.toString();
            }

        }

        this.showWifiPasscode        = false;
        this.showWifiCompanySettings = false;
        if (this.tmpWifi.getEncryptionType().equals("WEP")
                || this.tmpWifi.getEncryptionType().equals("WPA")
                || this.tmpWifi.getEncryptionType().equals("Any")) {

            this.showWifiPasscode = true;

        } else if (this.tmpWifi.getEncryptionType().equals("company_WEP")
                || this.tmpWifi.getEncryptionType().equals("company_WPA")
                || this.tmpWifi.getEncryptionType().equals("company_Any")) {

            this.showWifiCompanySettings = true;

        }
    }


    /**
     * Copies the payload arrays into new mutable lists, so the add and delete handlers change only
     * these lists until onSaveSingleSignOn writes them back.
     */
    public void prepareSingleSignOnForEdit() {

        this.singleSignOnAppIdentifiers     = new ArrayList<String>();
        this.singleSignOnUrlPrefixMatches   = new ArrayList<String>();

        if( this.tmpSingleSignOn.getUrlPrefixMatches() != null ) {
            for( String urlPrefix : this.tmpSingleSignOn.getUrlPrefixMatches() ) {
                this.singleSignOnUrlPrefixMatches.add( urlPrefix );
            }
        }

        if( this.tmpSingleSignOn.getAppIdentifierMatches() != null ) {
            for( String appIdentifier : this.tmpSingleSignOn.getAppIdentifierMatches() ) {
                this.singleSignOnAppIdentifiers.add( appIdentifier );
            }
        }
    }


    /**
     * A stored blacklist makes the type blacklist and fills the text one URL per line; otherwise
     * stored bookmarks make it whitelistedbookmarks and fill the list from each array's URL, path
     * and title at positions 0, 1 and 2.
     */
    public void prepareWebcontentFilterEdit() {

        if( this.tmpWebcontentFilter.getBlacklistedURLs() != null ) {
            this.webcontentFilterType = "blacklist";

            StringBuilder builder = new StringBuilder();
            for (String blackListedUrl: this.tmpWebcontentFilter.getBlacklistedURLs())
            {
                builder.append( blackListedUrl + "\n" );
            }
            this.webContentFilterBlacklist = builder.toString();

        } else if( this.tmpWebcontentFilter.getWhitelistedBooksmarkList() != null ) {
            this.webcontentFilterType = "whitelistedbookmarks";
            this.webContentFilterWhiteListedBookmarkList = new ArrayList<WhiteListedBookmark>();
            for( String[] bookmark : this.tmpWebcontentFilter.getWhitelistedBooksmarkList() ) {
                this.webContentFilterWhiteListedBookmarkList.add(
                        new WhiteListedBookmark( bookmark[0], bookmark[1], bookmark[2]) );
            }
        }
    }


    /**
     * Shows an existing root certificate's content and file name; root certificates have no
     * password.
     */
    private void prepareRootCertificateEdit() {

        if( this.tmpRootCertificate != null ) {
            this.certificateContent  = this.tmpRootCertificate.getPayloadContent();
            this.certificateName     = this.tmpRootCertificate.getPayloadCertificateFileName();
            this.certificatePassword = null;
        }
    }


    /**
     * Shows an existing client certificate's content, file name and stored password.
     */
    private void prepareClientCertificateEdit() {

        if( this.tmpPkcs12Certificate != null ) {
            this.certificateContent = this.tmpPkcs12Certificate.getPayloadContent();
            this.certificateName    = this.tmpPkcs12Certificate.getPayloadCertificateFileName();
            this.certificatePassword = this.tmpPkcs12Certificate.getPassword();
        }
    }


    /**
     * Drops all tmp payload references and the confirmed certificate password, then returns to the
     * overview when editing or to the chooser when adding. A new multi-instance payload was never
     * added to mobileConfig, so dropping it discards it.
     */
    public void onCancelConfig() {

        logger.debug("onCancelConfig()");

        this.tmpCertificatePassword = null;

        this.tmpEasAccount       = null;
        this.tmpPerAppVpn = null;
        this.tmpPkcs12Certificate = null;
        this.tmpRootCertificate = null;
        this.tmpSingleSignOn     = null;
        this.tmpVpn = null;
        this.tmpWebclip          = null;
        this.tmpWebcontentFilter = null;
        this.tmpWifi             = null;
        this.tmpCalDAV = null;
        this.tmpCardDAV = null;
        this.tmpIMAP = null;

        if( modifyPayload ) {
            currentPage = "/content/profiles/ios/showProfile.xhtml";
        } else {
            currentPage = "/content/profiles/ios/configs/generalConfig.xhtml";
        }

    }


        

    /**
     * Opens the page for the chosen filter type. It creates a new filter and adds it to
     * mobileConfig at once, which is why onSaveWebcontentFilter never adds one.
     * initWebcontentFilter runs after the object exists so the blacklist text and bookmark list
     * are reset.
     */
    public void onSelectWebcontentFilterTypeConfig() {

        logger.debug("onSelectWebcontentFilterTypeConfig()");

        if( this.webcontentFilterType.equals( "blacklist" ) ) {
            currentPage = "/content/profiles/ios/configs/webcontentfilterblacklist.xhtml";
        } else if ( this.webcontentFilterType.equals( "whitelistedbookmarks" ) ) {
            currentPage = "/content/profiles/ios/configs/webcontentfilterwhitelistedbookmarks.xhtml";
        }

        this.tmpWebcontentFilter = new WebContentFilter();

        initWebcontentFilter();

        this.mobileConfig.addWebContentFilter( this.tmpWebcontentFilter );
    }


    /**
     * Returns to the payload chooser without creating a filter.
     */
    public void onCancelSelectWebcontentFilterTypeConfig() {

        logger.debug( "onCancelSelectWebcontentFilterTypeConfig()" );

        currentPage = "/content/profiles/ios/configs/generalConfig.xhtml";
    }


    /**
     * When adding, the Restrictions payload that onSelectConfig attached is removed again; when
     * editing, the payload stays as it is.
     */
    public void onCancelRestrictions() {

        logger.debug( "onCancelRestrictions()" );

        if( modifyPayload ) {
            currentPage = "/content/profiles/ios/showProfile.xhtml";
        } else {
            currentPage = "/content/profiles/ios/configs/generalConfig.xhtml";
            this.mobileConfig.setRestrictions( null );
        }
    }


    /**
     * When adding, the Managed Domains payload attached by onSelectConfig is removed again.
     */
    public void onCancelManagedDomains() {

        logger.debug( "onCancelManagedDomains()" );

        if( modifyPayload ) {
            currentPage = "/content/profiles/ios/showProfile.xhtml";
        } else {
            currentPage = "/content/profiles/ios/configs/generalConfig.xhtml";
            this.mobileConfig.setManagedDomains( null );
        }
    }


    /**
     * When adding, the extended configuration attached by onSelectConfig is removed again.
     */
    public void onCancelExtendedConfig() {
        logger.debug( "onCancelExtendedConfig()" );

        if( modifyPayload ) {
            currentPage = "/content/profiles/ios/showProfile.xhtml";
        } else {
            currentPage = "/content/profiles/ios/configs/generalConfig.xhtml";
            this.mobileConfig.setExtendedConfiguration( null );
        }
    }


    /**
     * When adding, the password policy attached by onSelectConfig is removed again.
     */
    public void onCancelCode() {
        logger.debug("onCancelCode()");
        if (modifyPayload) {
            currentPage = "/content/profiles/ios/showProfile.xhtml";
        } else {
            currentPage = "/content/profiles/ios/configs/generalConfig.xhtml";
            mobileConfig.setPasswordPolicy(null);
        }
    }


    /**
     * When adding, the App Lock payload attached by onSelectConfig is removed again.
     */
    public void onCancelAppLock() {
        logger.debug("onCancelAppLock()");
        if (modifyPayload) {
            currentPage = "/content/profiles/ios/showProfile.xhtml";
        } else {
            currentPage = "/content/profiles/ios/configs/generalConfig.xhtml";
            mobileConfig.setAppLock(null);
        }
    }


    /**
     * When adding, the APN payload attached by onSelectConfig is removed again.
     */
    public void onCancelApn() {
        logger.debug("onCancelApn()");
        if (modifyPayload) {
            currentPage = "/content/profiles/ios/showProfile.xhtml";
        } else {
            currentPage = "/content/profiles/ios/configs/generalConfig.xhtml";
            mobileConfig.setApn(null);
        }
    }


    /**
     * When adding, the cellular payload attached by onSelectConfig is removed again.
     */
    public void onCancelCellular() {
        logger.debug("onCancelCellular()");
        if (modifyPayload) {
            currentPage = "/content/profiles/ios/showProfile.xhtml";
        } else {
            currentPage = "/content/profiles/ios/configs/generalConfig.xhtml";
            mobileConfig.setCellular(null);
        }
    }


    /**
     * When adding, this returns to the filter type chooser instead of the general chooser and
     * calls setWebContentFilter with null.
     */
    public void onCancelWebcontentFilterConfig() {
        logger.debug("onCancelWebcontentFilterConfig()");
        if (modifyPayload) {
            currentPage = "/content/profiles/ios/showProfile.xhtml";
        } else {
            currentPage = "/content/profiles/ios/configs/webcontentfiltertype.xhtml";
            mobileConfig.setWebContentFilter(null);
        }
    }


    /**
     * When adding, the global proxy payload attached by onSelectConfig is removed again.
     */
    public void onCancelGlobalProxy() {
        logger.debug("onCancelGlobalProxy()");
        if (modifyPayload) {
            currentPage = "/content/profiles/ios/showProfile.xhtml";
        } else {
            currentPage = "/content/profiles/ios/configs/generalConfig.xhtml";
            mobileConfig.setProfileGlobalProxy(null);
        }
    }


    /**
     * When adding, the SCEP payload attached by onSelectConfig is removed again.
     */
    public void onCancelScep() {
        logger.debug("onCancelScep()");
        if (modifyPayload) {
            currentPage = "/content/profiles/ios/showProfile.xhtml";
        } else {
            currentPage = "/content/profiles/ios/configs/generalConfig.xhtml";
            mobileConfig.setScep(null);
        }
    }



    /**
     * True when the list has no entries or only the blank seed option from initSelectItems; for
     * example, a list holding just ("", "") counts as empty.
     */
    public boolean isProfileClientCertificatesEmpty() {
        return (this.profileClientCertificates.isEmpty()
                || (this.profileClientCertificates.size() == 1 && this.profileClientCertificates.get(0).getValue().toString().isEmpty()));
    }


    /**
     * Picking none also clears the alternative value and the NT principal name, so onSaveScep
     * writes no alternative name at all.
     */
    public void onSelectScepAlternativeSubjectType(final ValueChangeEvent event) {
        logger.info("onSelectScepAlternativeSubjectType");

        String newValue = (String)event.getNewValue();

        this.scepAlternativeSubjectTypeNone = false;

        if (newValue.equals("none")) {
            this.scepAlternativeSubjectTypeNone = true;
            this.scepAlternativeSubjectValue = null;
            this.scepAlternativeSubjectNtUserName = null;
        }
    }


    /**
     * Adds a custom-data row or updates one. In add mode a row equal to the new one, as judged by
     * VpnCustomSSLData.equals, is a duplicate; the error goes to the key field of whichever VPN
     * page is open and the dialog stays open. In edit mode the first row whose key matches,
     * ignoring case, gets the new value. New rows are added and the list re-sorted.
     */
    public void onApplyVPNCustomData() {
        logger.debug("onApplyVPNCustomData()");

        boolean duplicate = vpnCustomSSLData.contains(new VpnCustomSSLData(vpnCustomDataKey, vpnCustomDataValue)) && isAddNewVpnCustomSslData();
        if (duplicate) {
            if ("/content/profiles/ios/configs/perappvpn.xhtml".equals(currentPage)) {
                facesContextService.addErrorToComponent("iosProfileForm:perAppVpnCustomDataKey", "propertykey_duplicate");
            } else {
                facesContextService.addErrorToComponent("iosProfileForm:customDataKey", "propertykey_duplicate");
            }
        } else {
            if (!isAddNewVpnCustomSslData()) {
                // edit
                for (VpnCustomSSLData element : vpnCustomSSLData) {
                    if (vpnCustomDataKey.equalsIgnoreCase(element.getKey())) {
                        element.setValue(vpnCustomDataValue);
                        break;
                    }
                }
            } else {
                // add new
                vpnCustomSSLData.add(new VpnCustomSSLData(vpnCustomDataKey, vpnCustomDataValue));
                Collections.sort(vpnCustomSSLData);
            }
            showVpnCustomSslData = false;
            vpnCustomDataKey = null;
            vpnCustomDataValue = null;
        }
    }


    /**
     * Closes the dialog and clears both inputs without touching the rows.
     */
    public void onCancelVPNCustomData() {
        logger.debug("onCancelVPNCustomData()");

        showVpnCustomSslData = false;
        vpnCustomDataKey = null;
        vpnCustomDataValue = null;
    }


    /**
     * Opens the dialog in edit mode with the key and value of the first row whose key matches,
     * ignoring case.
     */
    public void onEditVPNCustomData(final String propertyKey) {
        logger.debug("onEditVPNCustomData()");

        showVpnCustomSslData = true;
        setAddNewVpnCustomSslData(false);
        for (VpnCustomSSLData element : vpnCustomSSLData) {
            if (propertyKey.equalsIgnoreCase(element.getKey())) {
                vpnCustomDataKey = element.getKey();
                vpnCustomDataValue = element.getValue();
                break;
            }
        }
    }


    /**
     * Opens the dialog in add mode with empty key and value.
     */
    public void onAddNewCustomData() {
        logger.debug("onAddNewCustomData()");
        showVpnCustomSslData = true;
        setAddNewVpnCustomSslData(true);
        vpnCustomDataKey = "";
        vpnCustomDataValue = "";
    }


    /**
     * Removes the row equal to a row with this key and an empty value, which relies on how
     * VpnCustomSSLData.equals compares rows.
     */
    public void onRemoveCustomData(final String propertyKey) {
        logger.debug("onRemoveCustomData()");
        vpnCustomSSLData.remove(new VpnCustomSSLData(propertyKey, ""));
        vpnCustomDataKey = null;
    }


    /**
     * Shows the removal password input only for auth.
     */
    public void onSelectGeneralSecurity(final ValueChangeEvent event) {
        logger.debug("onSelectGeneralSecurity()");
        String newValue = (String)event.getNewValue();
        showGeneralSecurityAuthenticate = false;
        if (newValue.equals("auth")) {
            showGeneralSecurityAuthenticate = true;
        }
    }


    /**
     * Switching to an enterprise type gives tmpWifi a new, empty EAP configuration, replacing any
     * existing one; the passcode types only set the passcode flag.
     */
    public void onChangeWifiEncType(final ValueChangeEvent event) {
        logger.debug("onChangeWifiEncType()");
        String newValue = (String)event.getNewValue();
        showWifiPasscode = false;
        showWifiCompanySettings = false;
        if (newValue.equals("WEP") || newValue.equals("WPA") || newValue.equals("Any")) {
            showWifiPasscode = true;
        } else if (newValue.equals("company_WEP") || newValue.equals("company_WPA") || newValue.equals("company_Any")) {
            tmpWifi.setEapClientConfiguration(new EAPClientConfiguration());
            showWifiCompanySettings = true;
        }
    }


    /**
     * Turns the picked proxy type into the two proxy flags; any value other than Manual or Auto
     * clears both.
     */
    public void onSelectProxyTyp(final ValueChangeEvent event) {
        logger.info("onSelectProxyTyp");

        String newValue = (String)event.getNewValue();
        showProxyManually = false;
        showProxyAutomatic = false;

        if ("Manual".equals(newValue)) {
            showProxyManually = true;
        } else if ("Auto".equals(newValue)) {
            showProxyAutomatic = true;
        }
    }


    /**
     * Resets all upload and certificate form fields, so a new or failed upload starts clean.
     */
    private void initCertificateDefault() {
        logger.debug("initCertificateDefault()");
        this.uploadedFile = null;
        this.certificateName = null;
        this.certificatePassword = null;
        this.tmpCertificatePassword = null;
        this.certificateContent = null;
    }


    /**
     * Reads an uploaded certificate. A root certificate is parsed as X.509 at once, its DER bytes
     * Base64-encoded and its subject used as name. A client file is only buffered, and the
     * password dialog opens, because a PKCS#12 store needs a password to read. A subject of 60
     * characters or more is cut to its first 60 characters plus three dots, so a 75-character
     * subject gives 63 characters.
     */
    private void uploadCertificate(final boolean isRootCert, final FileUploadEvent event) {
        logger.debug("onUploadCertificate()");
        try {
            uploadedFile = event.getFile();
            if (uploadedFile == null) {
                return;
            }
            // An empty file is rejected with a message before anything is parsed.
            if (uploadedFile.getSize() == 0) {
                Utilities.addGlobalMessageToContext("file_size_0", "file_size_0", FacesMessage.SEVERITY_ERROR);
                return;
            }
            String filename = uploadedFile.getFileName();
            filename = filename.replaceAll("[^a-zA-Z0-9.]", "_");
            String contentType = uploadedFile.getContentType();
            if (contentType == null || contentType.isEmpty()) {
                contentType = "application/octet-stream";
            }
            InputStream in = null;
            try {
                in = new BufferedInputStream(uploadedFile.getInputstream());
                if (isRootCert) {
                    try {
                        CertificateFactory cf = CertificateFactory.getInstance("X.509");
                        X509Certificate cert = (X509Certificate)cf.generateCertificate(in);
                        uploadedKeyStoreBytes = cert.getEncoded();
                        if (cert.getSubjectDN().toString().length() >= 60) {
                            certificateName = cert.getSubjectDN().toString().substring(0, 60) + "...";
                        } else {
                            certificateName = cert.getSubjectDN().toString();
                        }
                        certificateContent = Base64.encodeBase64String(uploadedKeyStoreBytes);
                    } catch (Exception e) {
                        logger.warn("could not read x.509 certificate", e);
                        Utilities.addGlobalMessageToContext("x509_cert_not_readable", "x509_cert_not_readable", FacesMessage.SEVERITY_ERROR);
                        certificateName = null;
                        certificateContent = null;
                    }
                } else {
                    // The PKCS#12 bytes are kept until onConfirmClientCertPassword opens them with
                    // the typed password.
                    uploadedKeyStoreBytes = IOUtils.toByteArray(in);
                    showClientCertPasswordDialog = true;
                }
            } finally {
                // The upload reference is dropped in every case once the bytes have been read.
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
     * Opens the buffered PKCS#12 bytes with the typed password, or an empty one when none was
     * typed. The subject of the first alias's certificate becomes the name, with the same
     * 60-character cut as for root certificates. The whole file is Base64-encoded as content. A
     * keystore with no aliases fails at nextElement and is handled like a wrong password.
     */
    public void onConfirmClientCertPassword() {
        logger.debug("onConfirmClientCertPassword()");
        boolean passwordGiven = (certificatePassword != null && !certificatePassword.isEmpty());
        InputStream in = null;
        try {
            in = new ByteArrayInputStream(uploadedKeyStoreBytes);
            KeyStore ks = KeyStore.getInstance("PKCS12");
            if (passwordGiven) {
                ks.load(in, certificatePassword.toCharArray());
                // The password is kept only after the keystore opened, so a wrong password is
                // never copied into the payload.
                tmpCertificatePassword = certificatePassword;
            } else {
                ks.load(in, "".toCharArray());
                tmpCertificatePassword = "";
            }
            Enumeration<String> aliases = ks.aliases();
            Certificate cert = ks.getCertificate(aliases.nextElement());
            X509Certificate x509cert = (X509Certificate)cert;
            if (x509cert.getSubjectDN().toString().length() >= 60) {
                certificateName = x509cert.getSubjectDN().toString().substring(0, 60) + "...";
            } else {
                certificateName = x509cert.getSubjectDN().toString();
            }
            certificateContent = Base64.encodeBase64String(uploadedKeyStoreBytes);
        } catch (Exception e) {
            logger.warn("could not read pkcs12 certificate", e);
            Utilities.addGlobalMessageToContext("pkcs12_keystore_not_readable", "pkcs12_keystore_not_readable", FacesMessage.SEVERITY_ERROR);
            certificateName = null;
            certificateContent = null;
            certificatePassword = null;
        } finally {
            // The typed password is cleared in every case; only tmpCertificatePassword keeps it.
            certificatePassword = null;
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                    logger.warn("could not close input stream ", e);
                }
            }
            showClientCertPasswordDialog = false;
        }
    }


    /**
     * Drops the buffered certificate's name and content so it cannot be saved without a confirmed
     * password.
     */
    public void onCancelClientCertPassword() {
        logger.debug("onCancelClientCertPassword()");
        certificateName = null;
        certificateContent = null;
        certificatePassword = null;
        showClientCertPasswordDialog = false;
    }


    /**
     * Stores the uploaded root or client certificate in its payload. Another payload with the same
     * file name but a different UUID blocks the save. In edit mode the payload is replaced by UUID
     * and its old dropdown option removed; otherwise it is added. Finally an option with the
     * current name is appended, so both dropdowns follow the change.
     */
    public void onSaveCertificate(final boolean isRootCert) {
        logger.debug("onSaveCertificate()");
        // A null name means the upload failed or never happened, so the form is reset instead.
        if (certificateName == null) {
            logger.info("certificate could not be/was not uploaded");
            Utilities.addGlobalMessageToContext("config_android_profile_certificate_upload_error",
                    "config_android_profile_certificate_upload_error", FacesMessage.SEVERITY_ERROR);
            initCertificateDefault();
            return;
        }

        if (isRootCert) {
            for (RootCertificate cert : mobileConfig.getRootCertificates()) {
                // Names are compared exactly; the payload itself is excluded by its UUID, so
                // re-saving an unchanged certificate is allowed.
                if (cert.getPayloadCertificateFileName().equals(certificateName) && !cert.getPayloadUUID().equals(tmpRootCertificate.getPayloadUUID())) {
                    logger.info("certificate already exists in profile");
                    Utilities.addGlobalMessageToContext("general_certificate_already_exists_in_profile",
                            "general_certificate_already_exists_in_profile", FacesMessage.SEVERITY_ERROR);
                    initCertificateDefault();
                    return;
                }
            }
            tmpRootCertificate.setPayloadCertificateFileName(certificateName);

            try {
                // setPayloadContent declares IOException; on failure the method returns without
                // storing anything.
                tmpRootCertificate.setPayloadContent(certificateContent);
                tmpRootCertificate.setPayloadCertificateFileName(certificateName);
            } catch (IOException e) {
                logger.error("could not set payload content for root certificate ", e);
                Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
                return;
            }

            if (modifyPayload) {
                // edit certificate
                List<RootCertificate> certList = mobileConfig.getRootCertificates();
                for (int i = 0; i < certList.size(); i++) {
                    if (certList.get(i).getPayloadUUID().equals(tmpRootCertificate.getPayloadUUID())) {
                        certList.set(i, tmpRootCertificate);
                        break;
                    }
                }

                SelectItem rootCertItem = null;
                for (SelectItem item : profileRootCertificates) {
                    if (item.getValue().equals(tmpRootCertificate.getPayloadUUID())) {
                        rootCertItem = item;
                    }
                }
                if (rootCertItem != null) {
                    profileRootCertificates.remove(rootCertItem);
                }
            } else {
                // add new certificate
                mobileConfig.addRootCertificate(tmpRootCertificate);
            }

            IosProfileUtils.setDescriptionForRootCertificateConfig(tmpRootCertificate);
            profileRootCertificates.add(new SelectItem(tmpRootCertificate.getPayloadUUID(), tmpRootCertificate.getPayloadCertificateFileName()));
        } else {
            for (Pkcs12Certificate cert : mobileConfig.getPkcs12Certificates()) {
                // Client certificates follow the same name check; only PKCS#12 payloads are
                // compared, not SCEP.
                if (cert.getPayloadCertificateFileName().equals(certificateName) && !cert.getPayloadUUID().equals(tmpPkcs12Certificate.getPayloadUUID())) {
                    logger.info("certificate already exists in profile");
                    Utilities.addGlobalMessageToContext("general_certificate_already_exists_in_profile",
                            "general_certificate_already_exists_in_profile", FacesMessage.SEVERITY_ERROR);
                    initCertificateDefault();
                    return;
                }
            }
            tmpPkcs12Certificate.setPayloadCertificateFileName(certificateName);

            try {
                tmpPkcs12Certificate.setPayloadContent(certificateContent);
                tmpPkcs12Certificate.setPayloadCertificateFileName(certificateName);
                // The password that opened the keystore is stored with the client certificate.
                tmpPkcs12Certificate.setPassword(tmpCertificatePassword);
            } catch (IOException e) {
                logger.error("could not set payload content for client certificate ", e);
                Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
                return;
            }

            if (modifyPayload) {
                // edit certificate
                List<Pkcs12Certificate> certList = mobileConfig.getPkcs12Certificates();
                for (int i = 0; i < certList.size(); i++) {
                    if (certList.get(i).getPayloadUUID().equals(tmpPkcs12Certificate.getPayloadUUID())) {
                        certList.set(i, tmpPkcs12Certificate);
                        break;
                    }
                }

                SelectItem clientCertItem = null;
                for (SelectItem item : profileClientCertificates) {
                    if (item.getValue().equals(tmpPkcs12Certificate.getPayloadUUID())) {
                        clientCertItem = item;
                    }
                }
                if (clientCertItem != null) {
                    profileClientCertificates.remove(clientCertItem);
                }
            } else {
                // add new certificate
                mobileConfig.addPkcs12Certificate(tmpPkcs12Certificate);
            }

            IosProfileUtils.setDescriptionForClientCertificateConfig(tmpPkcs12Certificate);
            profileClientCertificates.add(new SelectItem(tmpPkcs12Certificate.getPayloadUUID(), tmpPkcs12Certificate.getPayloadCertificateFileName()));
        }
        currentPage = "/content/profiles/ios/showProfile.xhtml";
    }


    /**
     * Root certificates are parsed as X.509 during the upload itself.
     */
    public void onUploadRootCertificate(final FileUploadEvent event) {
        logger.debug("onUploadRootCertificate()");
        uploadCertificate(true, event);
    }


    /**
     * Client certificates wait for the password dialog before they are parsed.
     */
    public void onUploadClientCertificate(final FileUploadEvent event) {
        logger.debug("onUploadClientCertificate()");
        uploadCertificate(false, event);
    }


    /**
     * Returns to the blacklist page without importing anything.
     */
    public void onCancelWebcontentFilterBlacklistImport() {
        logger.debug("onCancelWebcontentFilterBlacklistImport");
        currentPage = "/content/profiles/ios/configs/webcontentfilterblacklist.xhtml";
    }


    /**
     * True when any of the six EAP checkboxes is set.
     */
    private boolean isEapTypeSet() {
        return (wifiTLS || wifiLEAP || wifiEAPFAST || wifiTTLS || wifiPEAP || wifiEAPSIM);
    }


    public SessionInformation getSessionInformation() {
        return sessionInformation;
    }


    public void setSessionInformation(final SessionInformation sessionInformation) {
        this.sessionInformation = sessionInformation;
    }


    public UploadedFile getUploadedFile() {
        return uploadedFile;
    }


    public void setUploadedFile(final UploadedFile uploadedFile) {
        this.uploadedFile = uploadedFile;
    }


    public List<MdmFile> getMdmFileList() {
        return mdmFileList;
    }


    public void setMdmFileList(final List<MdmFile> mdmFileList) {
        this.mdmFileList = mdmFileList;
    }


    public boolean isShowConfiguration() {
        return showConfiguration;
    }


    public void setShowConfiguration(final boolean showConfiguration) {
        this.showConfiguration = showConfiguration;
    }


    public MobileConfig getMobileConfig() {
        return mobileConfig;
    }


    public void setMobileConfig(final MobileConfig mobileConfig) {
        this.mobileConfig = mobileConfig;
    }


    public boolean isEditConfiguration() {
        return editConfiguration;
    }


    public List<SelectItem> getSelectablePolicyMaxGracePeriod() {
        return selectablePolicyMaxGracePeriod;
    }

  
  public List<SelectItem> getSelectablePerAppVPNConnectionTypes() {
    return selectablePerAppVPNConnectionTypes;
  }


  public void setSelectablePerAppVPNConnectionTypes(List<SelectItem> selectablePerAppVPNConnectionTypes) {
    this.selectablePerAppVPNConnectionTypes = selectablePerAppVPNConnectionTypes;
  }


  public String getTrustedCertificateNames() {
    return trustedCertificateNames;
  }


  public void setTrustedCertificateNames(String trustedCertificateNames) {
    this.trustedCertificateNames = trustedCertificateNames;
  }


  
  /**
   * Returns the root-certificate options without the blank seed entry. Each value is cast to
   * String, so every option must carry a String UUID.
   */
  public List<SelectItem> getProfileRootCertificatesForWifiTable() {
    List<SelectItem> result = new ArrayList<>();
    for (SelectItem item : profileRootCertificates) {
      if (item.getValue() != null && !((String) item.getValue()).isEmpty()) {
        result.add(item);
      }
    }
    return result;
  }


  /**
   * JSF writes the picked items back through the setter; onSaveWifi reads each item's value as a
   * root-certificate UUID.
   */
  public SelectItem[] getTrustedCertificates() {
    return trustedCertificates;
  }


  public void setTrustedCertificates(SelectItem[] trustedCertificates) {
    this.trustedCertificates = trustedCertificates;
  }


  public boolean isShowVpnCustomSslData() {
    return showVpnCustomSslData;
  }


  public void setShowVpnCustomSslData(boolean showVpnCustomSslData) {
    this.showVpnCustomSslData = showVpnCustomSslData;
  }


  public boolean isShowSingleSignOnUrl() {
    return showSingleSignOnUrl;
  }


  public void setShowSingleSignOnUrl(boolean showSingleSignOnUrl) {
    this.showSingleSignOnUrl = showSingleSignOnUrl;
  }


  public boolean isShowSingleSignOnIdentifier() {
    return showSingleSignOnIdentifier;
  }


  public void setShowSingleSignOnIdentifier(boolean showSingleSignOnIdentifier) {
    this.showSingleSignOnIdentifier = showSingleSignOnIdentifier;
  }


  public boolean isShowWebcontentFilterWhitelistedBookmarks() {
    return showWebcontentFilterWhitelistedBookmarks;
  }


  public void setShowWebcontentFilterWhitelistedBookmarks(boolean showWebcontentFilterWhitelistedBookmarks) {
    this.showWebcontentFilterWhitelistedBookmarks = showWebcontentFilterWhitelistedBookmarks;
  }


  public String getManagedDomainsEmailList() {
    return managedDomainsEmailList;
  }


  public void setManagedDomainsEmailList(String managedDomainsEmailList) {
    this.managedDomainsEmailList = managedDomainsEmailList;
  }


  public String getManagedDomainsWebList() {
    return managedDomainsWebList;
  }


  public void setManagedDomainsWebList(String managedDomainsWebList) {
    this.managedDomainsWebList = managedDomainsWebList;
  }


  public boolean isShowClientCertPasswordDialog() {
    return showClientCertPasswordDialog;
  }


  public void setShowClientCertPasswordDialog(boolean showClientCertPasswordDialog) {
    this.showClientCertPasswordDialog = showClientCertPasswordDialog;
  }


  public List<SelectItem> getSelectableConfigGeneral() {
    return selectableConfigGeneral;
  }


  public void setSelectableConfigGeneral(List<SelectItem> selectableConfigGeneral) {
    this.selectableConfigGeneral = selectableConfigGeneral;
  }


  public boolean isShowAutomaticProfileUpdateDialog() {
    return showAutomaticProfileUpdateDialog;
  }


  /**
   * Filled by onSave only when the update dialog is offered; the confirm handler passes it on
   * unchanged.
   */
  public List<Long> getDevicesForProfileUpdate() {
    return devicesForProfileUpdate;
  }


  public boolean isEasDisableMailRecentsSyncing() {
    return easDisableMailRecentsSyncing;
  }


  public void setEasDisableMailRecentsSyncing(boolean easDisableMailRecentsSyncing) {
    this.easDisableMailRecentsSyncing = easDisableMailRecentsSyncing;
  }


  public boolean isEasPreventMove() {
    return easPreventMove;
  }


  public void setEasPreventMove(boolean easPreventMove) {
    this.easPreventMove = easPreventMove;
  }


  public boolean isShowAutomaticProfileUpdateForEasDialog() {
    return showAutomaticProfileUpdateForEasDialog;
  }

  
  public Cellular getCellular() {
    return cellular;
  }


  public void setCellular(Cellular cellular) {
    this.cellular = cellular;
  }


  public String getCellularProxyPort() {
    return cellularProxyPort;
  }


  public void setCellularProxyPort(String cellularProxyPort) {
    this.cellularProxyPort = cellularProxyPort;
  }


  public List<SelectItem> getSelectableCellularAuthTypes() {
    return selectableCellularAuthTypes;
  }


  public CalDAV getTmpCalDAV() {
    return tmpCalDAV;
  }


  public void setTmpCalDAV(CalDAV calDAV) {
    this.tmpCalDAV = calDAV;
  }


  public String getCalDAVProxyPort() {
    return calDAVProxyPort;
  }


  public void setCalDAVProxyPort(String calDAVProxyPort) {
    this.calDAVProxyPort = calDAVProxyPort;
  }


  public String getTmpCertificatePassword() {
    return tmpCertificatePassword;
  }


  public void setTmpCertificatePassword(String tmpCertificatePassword) {
    this.tmpCertificatePassword = tmpCertificatePassword;
  }


  public CardDAV getTmpCardDAV() {
    return tmpCardDAV;
  }


  public void setTmpCardDAV(CardDAV tmpCardDAV) {
    this.tmpCardDAV = tmpCardDAV;
  }


  public String getCardDAVProxyPort() {
    return cardDAVProxyPort;
  }


  public void setCardDAVProxyPort(String cardDAVProxyPort) {
    this.cardDAVProxyPort = cardDAVProxyPort;
  }


  public IMAP getTmpIMAP() {
    return tmpIMAP;
  }


  public void setTmpIMAP(IMAP tmpIMAP) {
    this.tmpIMAP = tmpIMAP;
  }


  public String getImapIncomingProxyPort() {
    return imapIncomingProxyPort;
  }


  public void setImapIncomingProxyPort(String imapIncomingProxyPort) {
    this.imapIncomingProxyPort = imapIncomingProxyPort;
  }


  public String getImapOutgoingProxyPort() {
    return imapOutgoingProxyPort;
  }


  public void setImapOutgoingProxyPort(String imapOutgoingProxyPort) {
    this.imapOutgoingProxyPort = imapOutgoingProxyPort;
  }


  public List<SelectItem> getSelectableIMAPAccountTypes() {
    return selectableIMAPAccountTypes;
  }


  public void setSelectableIMAPAccountTypes(List<SelectItem> selectableIMAPAccountTypes) {
    this.selectableIMAPAccountTypes = selectableIMAPAccountTypes;
  }


  public List<SelectItem> getSelectableIMAPAuthenticationTypes() {
    return selectableIMAPAuthenticationTypes;
  }


  public void setSelectableIMAPAuthenticationTypes(List<SelectItem> selectableIMAPAuthenticationTypes) {
    this.selectableIMAPAuthenticationTypes = selectableIMAPAuthenticationTypes;
  }


  public List<ApplicationRulesContainer> getApplicationRulesContainer() {
    return applicationRulesContainer;
  }


  public void setApplicationRulesContainer(List<ApplicationRulesContainer> applicationRulesContainer) {
    this.applicationRulesContainer = applicationRulesContainer;
  }


  public String getNetworkUsageRulesAppReputationSelected() {
    return networkUsageRulesAppReputationSelected;
  }


  public void setNetworkUsageRulesAppReputationSelected(String networkUsageRulesAppReputationSelected) {
    this.networkUsageRulesAppReputationSelected = networkUsageRulesAppReputationSelected;
  }


  public boolean isShowApplicationRules() {
    return showApplicationRules;
  }


  public void setShowApplicationRules(boolean showApplicationRules) {
    this.showApplicationRules = showApplicationRules;
  }


  public boolean isNetworkUsageRulesAllowCellular() {
    return networkUsageRulesAllowCellular;
  }


  public void setNetworkUsageRulesAllowCellular(boolean networkUsageRulesAllowCellular) {
    this.networkUsageRulesAllowCellular = networkUsageRulesAllowCellular;
  }


  public boolean isNetworkUsageRulesAllowRoamingCellularData() {
    return networkUsageRulesAllowRoamingCellularData;
  }


  public void setNetworkUsageRulesAllowRoamingCellularData(boolean networkUsageRulesAllowRoamingCellularData) {
    this.networkUsageRulesAllowRoamingCellularData = networkUsageRulesAllowRoamingCellularData;
  }


  public boolean isNetworkUsageRulesForAllAppsAllowCellular() {
    return networkUsageRulesForAllAppsAllowCellular;
  }


  public void setNetworkUsageRulesForAllAppsAllowCellular(boolean networkUsageRulesForAllAppsAllowCellular) {
    this.networkUsageRulesForAllAppsAllowCellular = networkUsageRulesForAllAppsAllowCellular;
  }


  public boolean isNetworkUsageRulesForAllAppsAllowRoamingCellularData() {
    return networkUsageRulesForAllAppsAllowRoamingCellularData;
  }


  public void setNetworkUsageRulesForAllAppsAllowRoamingCellularData(boolean networkUsageRulesForAllAppsAllowRoamingCellularData) {
    this.networkUsageRulesForAllAppsAllowRoamingCellularData = networkUsageRulesForAllAppsAllowRoamingCellularData;
  }


  public List<SelectItem> getSelectableTypeForBlackOrWhiteList() {
    return selectableTypeForBlackOrWhiteList;
  }


  public Long getRestrictionsWhiteOrBlackListAppReputationSelected() {
    return restrictionsWhiteOrBlackListAppReputationSelected;
  }


  public void setRestrictionsWhiteOrBlackListAppReputationSelected(Long restrictionsWhiteOrBlackListAppReputationSelected) {
    this.restrictionsWhiteOrBlackListAppReputationSelected = restrictionsWhiteOrBlackListAppReputationSelected;
  }


  public AppReputation getRestrictionsWhiteOrBlackListAppReputation() {
    return restrictionsWhiteOrBlackListAppReputation;
  }


  public String getSelectedTypeForBlackOrWhiteList() {
    return selectedTypeForBlackOrWhiteList;
  }


  public void setSelectedTypeForBlackOrWhiteList(String selectedTypeForBlackOrWhiteList) {
    this.selectedTypeForBlackOrWhiteList = selectedTypeForBlackOrWhiteList;
  }


  /**
   * Read by onApplyVPNCustomData to tell an added row from an edited one.
   */
  public boolean isAddNewVpnCustomSslData() {
    return addNewVpnCustomSslData;
  }


  public void setAddNewVpnCustomSslData(boolean addNewVpnCustomSslData) {
    this.addNewVpnCustomSslData = addNewVpnCustomSslData;
  }


  public String getPerAppVpnSafariDomains() {
    return perAppVpnSafariDomains;
  }


  /**
   * Also called by onSavePerAppVpn, initPerAppVpn and preparePerAppVpnForEdit, so the form shows
   * the cleaned, newline-joined list.
   */
  public void setPerAppVpnSafariDomains(String perAppVpnSafariDomains) {
    this.perAppVpnSafariDomains = perAppVpnSafariDomains;
  }


  public String getProfileGeneralSecurity() {
    return profileGeneralSecurity;
  }


  public void setProfileGeneralSecurity(String profileGeneralSecurity) {
    this.profileGeneralSecurity = profileGeneralSecurity;
  }


  public String getProfilePayloadSecurity() {
    return profilePayloadSecurity;
  }


  public void setProfilePayloadSecurity(String profilePayloadSecurity) {
    this.profilePayloadSecurity = profilePayloadSecurity;
  }


  public boolean isShowGeneralSecurityAuthenticate() {
    return showGeneralSecurityAuthenticate;
  }


  /**
   * While a payload is edited, this is the object held in mobileConfig, so form bindings write
   * into the payload directly.
   */
  public Wifi getTmpWifi() {
    return tmpWifi;
  }


  public List<SelectItem> getSelectableWifiSecurityTypes() {
    return selectableWifiSecurityTypes;
  }


  public boolean isShowWifiPasscode() {
    return showWifiPasscode;
  }


  public boolean isShowWifiCompanySettings() {
    return showWifiCompanySettings;
  }


  public boolean isWifiTLS() {
    return wifiTLS;
  }


  public void setWifiTLS(boolean wifiTLS) {
    this.wifiTLS = wifiTLS;
  }


  public boolean isWifiLEAP() {
    return wifiLEAP;
  }


  public void setWifiLEAP(boolean wifiLEAP) {
    this.wifiLEAP = wifiLEAP;
  }


  public boolean isWifiEAPFAST() {
    return wifiEAPFAST;
  }


  public void setWifiEAPFAST(boolean wifiEAPFAST) {
    this.wifiEAPFAST = wifiEAPFAST;
  }


  public boolean isWifiTTLS() {
    return wifiTTLS;
  }


  public void setWifiTTLS(boolean wifiTTLS) {
    this.wifiTTLS = wifiTTLS;
  }


  public boolean isWifiPEAP() {
    return wifiPEAP;
  }


  public void setWifiPEAP(boolean wifiPEAP) {
    this.wifiPEAP = wifiPEAP;
  }


  public boolean isWifiEAPSIM() {
    return wifiEAPSIM;
  }


  public void setWifiEAPSIM(boolean wifiEAPSIM) {
    this.wifiEAPSIM = wifiEAPSIM;
  }


  public List<SelectItem> getSelectableProxyType() {
    return selectableProxyType;
  }


  public boolean isShowProxyManually() {
    return showProxyManually;
  }


  public boolean isShowProxyAutomatic() {
    return showProxyAutomatic;
  }


  /**
   * Bound to the manual proxy port input; onSaveWifi copies it into the payload only in manual
   * mode.
   */
  public int getWifiProxyServerPort() {
    return wifiProxyServerPort;
  }


  public void setWifiProxyServerPort(int wifiProxyServerPort) {
    this.wifiProxyServerPort = wifiProxyServerPort;
  }


  public EasAccount getTmpEasAccount() {
    return tmpEasAccount;
  }


  public String getEasDomain() {
    return easDomain;
  }


  public void setEasDomain(String easDomain) {
    this.easDomain = easDomain;
  }


  public String getEasUser() {
    return easUser;
  }


  public void setEasUser(String easUser) {
    this.easUser = easUser;
  }


  public List<SelectItem> getSelectableEasPeriodSyncEmails() {
    return selectableEasPeriodSyncEmails;
  }


  public List<SelectItem> getProfileClientCertificates() {
    return profileClientCertificates;
  }


  /**
   * After onShowConfig this is the stored Vpn itself, so the form writes into mobileConfig's
   * payload.
   */
  public Vpn getTmpVpn() {
    return tmpVpn;
  }


  public String getVpnType() {
    return vpnType;
  }


  public void setVpnType(String vpnType) {
    this.vpnType = vpnType;
  }


  public List<SelectItem> getSelectableVPNConnectionTypes() {
    return selectableVPNConnectionTypes;
  }


  public List<SelectItem> getSelectableVPNCiscoAnyConnectUserAuth() {
    return selectableVPNCiscoAnyConnectUserAuth;
  }


  public List<SelectItem> getSelectableVPNDeviceAuth() {
    return selectableVPNDeviceAuth;
  }


  public String getVpnDeviceAuthentication() {
    return vpnDeviceAuthentication;
  }


  public void setVpnDeviceAuthentication(String vpnDeviceAuthentication) {
    this.vpnDeviceAuthentication = vpnDeviceAuthentication;
  }


  public boolean isVpnUseHybridAuthentication() {
    return vpnUseHybridAuthentication;
  }


  public void setVpnUseHybridAuthentication(boolean vpnUseHybridAuthentication) {
    this.vpnUseHybridAuthentication = vpnUseHybridAuthentication;
  }


  public boolean isVpnRequestKey() {
    return vpnRequestKey;
  }


  public void setVpnRequestKey(boolean vpnRequestKey) {
    this.vpnRequestKey = vpnRequestKey;
  }


  public boolean isIpV4OverridePrimary() {
    return ipV4OverridePrimary;
  }


  public void setIpV4OverridePrimary(boolean ipV4OverridePrimary) {
    this.ipV4OverridePrimary = ipV4OverridePrimary;
  }


  public String getVpnProxy() {
    return vpnProxy;
  }


  public void setVpnProxy(String vpnProxy) {
    this.vpnProxy = vpnProxy;
  }


  public String getVpnProxyServer() {
    return vpnProxyServer;
  }


  public void setVpnProxyServer(String vpnProxyServer) {
    this.vpnProxyServer = vpnProxyServer;
  }


  public String getVpnProxyPort() {
    return vpnProxyPort;
  }


  public void setVpnProxyPort(String vpnProxyPort) {
    this.vpnProxyPort = vpnProxyPort;
  }


  public String getVpnProxyUsername() {
    return vpnProxyUsername;
  }


  public void setVpnProxyUsername(String vpnProxyUsername) {
    this.vpnProxyUsername = vpnProxyUsername;
  }


  public String getVpnProxyPassword() {
    return vpnProxyPassword;
  }


  public void setVpnProxyPassword(String vpnProxyPassword) {
    this.vpnProxyPassword = vpnProxyPassword;
  }


  public String getVpnProxyServerURL() {
    return vpnProxyServerURL;
  }


  public void setVpnProxyServerURL(String vpnProxyServerURL) {
    this.vpnProxyServerURL = vpnProxyServerURL;
  }


  public String getVpnIdentifier() {
    return vpnIdentifier;
  }


  public void setVpnIdentifier(String vpnIdentifier) {
    this.vpnIdentifier = vpnIdentifier;
  }


  /**
   * There is no setter; rows change only through the dialog handlers and the edit preparers.
   */
  public List<VpnCustomSSLData> getVpnCustomSSLData() {
    return vpnCustomSSLData;
  }


  public String getVpnCustomDataKey() {
    return vpnCustomDataKey;
  }


  public void setVpnCustomDataKey(String vpnCustomDataKey) {
    this.vpnCustomDataKey = vpnCustomDataKey;
  }


  public String getVpnCustomDataValue() {
    return vpnCustomDataValue;
  }


  public void setVpnCustomDataValue(String vpnCustomDataValue) {
    this.vpnCustomDataValue = vpnCustomDataValue;
  }


  public Webclip getTmpWebclip() {
    return tmpWebclip;
  }


  public String getWebcontentFilterType() {
    return webcontentFilterType;
  }


  public void setWebcontentFilterType(String webcontentFilterType) {
    this.webcontentFilterType = webcontentFilterType;
  }


  public String getWebContentFilterBlacklist() {
    return webContentFilterBlacklist;
  }


  public void setWebContentFilterBlacklist(String webContentFilterBlacklist) {
    this.webContentFilterBlacklist = webContentFilterBlacklist;
  }


  public List<WhiteListedBookmark> getWebContentFilterWhiteListedBookmarkList() {
    return webContentFilterWhiteListedBookmarkList;
  }


  public String getWebContentFilterWhiteListedBookmark() {
    return webContentFilterWhiteListedBookmark;
  }


  public void setWebContentFilterWhiteListedBookmark(String webContentFilterWhiteListedBookmark) {
    this.webContentFilterWhiteListedBookmark = webContentFilterWhiteListedBookmark;
  }


  public String getWebContentFilterWhiteListedBookmarkPath() {
    return webContentFilterWhiteListedBookmarkPath;
  }


  public void setWebContentFilterWhiteListedBookmarkPath(String webContentFilterWhiteListedBookmarkPath) {
    this.webContentFilterWhiteListedBookmarkPath = webContentFilterWhiteListedBookmarkPath;
  }


  public String getWebContentFilterWhiteListedBookmarkTitle() {
    return webContentFilterWhiteListedBookmarkTitle;
  }


  public void setWebContentFilterWhiteListedBookmarkTitle(String webContentFilterWhiteListedBookmarkTitle) {
    this.webContentFilterWhiteListedBookmarkTitle = webContentFilterWhiteListedBookmarkTitle;
  }


  public PerAppVpn getTmpPerAppVpn() {
    return tmpPerAppVpn;
  }


  public boolean isPerAppVpnOnDemandEnabled() {
    return perAppVpnOnDemandEnabled;
  }


  public void setPerAppVpnOnDemandEnabled(boolean perAppVpnOnDemandEnabled) {
    this.perAppVpnOnDemandEnabled = perAppVpnOnDemandEnabled;
  }


  public SingleSignOn getTmpSingleSignOn() {
    return tmpSingleSignOn;
  }


  /**
   * The mutable working list for the prefix table, turned into the payload array by
   * onSaveSingleSignOn.
   */
  public List<String> getSingleSignOnUrlPrefixMatches() {
    return singleSignOnUrlPrefixMatches;
  }


  public String getSingleSignOnUrlPrefix() {
    return singleSignOnUrlPrefix;
  }


  public void setSingleSignOnUrlPrefix(String singleSignOnUrlPrefix) {
    this.singleSignOnUrlPrefix = singleSignOnUrlPrefix;
  }


  /**
   * The mutable working list for the identifier table, stored lowercased and sorted.
   */
  public List<String> getSingleSignOnAppIdentifiers() {
    return singleSignOnAppIdentifiers;
  }


  public List<SelectItem> getSelectableSingleSignOnTypes() {
    return selectableSingleSignOnTypes;
  }


  public String getSingleSignOnType() {
    return singleSignOnType;
  }


  public void setSingleSignOnType(String singleSignOnType) {
    this.singleSignOnType = singleSignOnType;
  }


  public String getSingleSignOnAppIdentifier() {
    return singleSignOnAppIdentifier;
  }


  public void setSingleSignOnAppIdentifier(String singleSignOnAppIdentifier) {
    this.singleSignOnAppIdentifier = singleSignOnAppIdentifier;
  }


  public List<SelectItem> getSelectableAppsIos() {
    return selectableAppsIos;
  }


  public String getSelectedApp() {
    return selectedApp;
  }


  public void setSelectedApp(String selectedApp) {
    this.selectedApp = selectedApp;
  }


  public List<SelectItem> getSelectableScepAlternativeSubjectType() {
    return selectableScepAlternativeSubjectType;
  }


  public String getScepAlternativeSubjectType() {
    return scepAlternativeSubjectType;
  }


  public void setScepAlternativeSubjectType(String scepAlternativeSubjectType) {
    this.scepAlternativeSubjectType = scepAlternativeSubjectType;
  }


  /**
   * Read-only for the page; set only by initScep and onSelectScepAlternativeSubjectType.
   */
  public boolean isScepAlternativeSubjectTypeNone() {
    return scepAlternativeSubjectTypeNone;
  }


  public String getScepAlternativeSubjectValue() {
    return scepAlternativeSubjectValue;
  }


  public void setScepAlternativeSubjectValue(String scepAlternativeSubjectValue) {
    this.scepAlternativeSubjectValue = scepAlternativeSubjectValue;
  }


  public String getScepAlternativeSubjectNtUserName() {
    return scepAlternativeSubjectNtUserName;
  }


  public void setScepAlternativeSubjectNtUserName(String scepAlternativeSubjectNtUserName) {
    this.scepAlternativeSubjectNtUserName = scepAlternativeSubjectNtUserName;
  }


  public String getScepKeySize() {
    return scepKeySize;
  }


  public void setScepKeySize(String scepKeySize) {
    this.scepKeySize = scepKeySize;
  }


  public String getScepRetries() {
    return scepRetries;
  }


  public void setScepRetries(String scepRetries) {
    this.scepRetries = scepRetries;
  }


  public String getScepRetryDelay() {
    return scepRetryDelay;
  }


  public void setScepRetryDelay(String scepRetryDelay) {
    this.scepRetryDelay = scepRetryDelay;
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


  /**
   * There is no setter, because only the upload handlers derive the name from the certificate
   * subject.
   */
  public String getCertificateName() {
    return certificateName;
  }


  public String getCertificatePassword() {
    return certificatePassword;
  }


  /**
   * Bound to the password dialog; onConfirmClientCertPassword clears it again after use.
   */
  public void setCertificatePassword(String certificatePassword) {
    this.certificatePassword = certificatePassword;
  }
}
