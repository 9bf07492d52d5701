/*
 * Backs the view-scoped JSF editor for an Android device-owner profile. init either loads an
 * existing profile or creates a new one. On load it decrypts and parses the stored XML into an
 * SmcProfileContainer of ProfileSectionExtended entries and fills the form fields of each section;
 * on create it seeds a default afw_do restrictions section. Each settings page then follows one
 * cycle: an init...Selectables method builds dropdown lists, init...Default or init...FromProfile
 * fills the fields and tmpProfileSectionExtended, and an onSave... handler builds a fresh section
 * and passes it to addOrReplaceProfileSectionExtended, reusing the edited section's UUID when
 * tmpProfileSectionExtended is set. onSave finally writes every container section back into the
 * SMCProfile, serializes and encrypts it into an MdmFile and persists the profile; navigation
 * throughout is done by assigning currentPage.
 */
package com.dalvavio.mobilecontrol.server.adminui.profiles.android.afwdo;

import com.dalvavio.mobilecontrol.android.profile.AppRuntimePermissions;
import com.dalvavio.mobilecontrol.android.profile.SMCProfile;
import com.dalvavio.mobilecontrol.server.adminui.facescontext.FacesContextService;
import com.dalvavio.mobilecontrol.server.adminui.profiles.android.AndroidProfileBaseBean;
import com.dalvavio.mobilecontrol.server.adminui.profiles.android.AndroidProfileModelManager;
import com.dalvavio.mobilecontrol.server.appreputation.AppReputation;
import com.dalvavio.mobilecontrol.server.commons.mdmfile.s3.S3UploadProgessEventListener;
import com.dalvavio.mobilecontrol.server.tools.configuration.androidsmcconfig.ProfileSectionExtended;
import com.dalvavio.mobilecontrol.server.tools.configuration.androidsmcconfig.SmcProfileContainer;
import com.dalvavio.mobilecontrol.server.commons.properties.SystemProperties;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.faces.model.SelectItem;
import javax.faces.view.ViewScoped;
import javax.inject.Inject;
import javax.inject.Named;
import org.jboss.logging.Logger;
import org.primefaces.model.UploadedFile;
import com.dalvavio.mobilecontrol.android.profile.ProfileSection;
import com.dalvavio.mobilecontrol.server.adminui.util.SecurityUtilities;
import com.dalvavio.mobilecontrol.server.adminui.util.Utilities;
import com.dalvavio.mobilecontrol.server.customer.Customer;
import com.dalvavio.mobilecontrol.server.exception.ConcurrentModificationException;
import com.dalvavio.mobilecontrol.server.exception.NonUniqueException;
import com.dalvavio.mobilecontrol.server.exception.ObjectNotFoundException;
import com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException;
import com.dalvavio.mobilecontrol.server.managedobject.androidprofile.AndroidProfile;
import com.dalvavio.mobilecontrol.server.managedobject.androidprofile.AndroidProfileType;
import com.dalvavio.mobilecontrol.server.managedobject.taskbundle.TaskBundle;
import com.dalvavio.mobilecontrol.server.mdmfile.MdmFileInputStream;
import com.dalvavio.mobilecontrol.server.os.OsPlatform;
import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.UUID;
import javax.annotation.PostConstruct;
import javax.faces.application.FacesMessage;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;
import com.dalvavio.mobilecontrol.server.adminui.comparators.SelectItemComparator;
import com.dalvavio.mobilecontrol.server.managedobject.ManagedObjectUtils;
import com.dalvavio.mobilecontrol.server.mdmfile.MdmFile;
import com.dalvavio.mobilecontrol.server.mdmfile.MdmFileUtilities;
import com.dalvavio.mobilecontrol.server.tools.configuration.androidsmcconfig.AndroidProfileConfigType;
import java.io.ByteArrayOutputStream;
import java.util.Collections;
import javax.faces.context.FacesContext;
import org.apache.commons.lang3.StringUtils;
import com.dalvavio.mobilecontrol.server.appreputation.AppReputationListJson;
import com.dalvavio.mobilecontrol.server.appreputation.AppReputationUtils;
import java.io.InputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import javax.faces.event.ValueChangeEvent;
import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.DigestUtils;
import com.dalvavio.mobilecontrol.android.profile.AppList;
import java.lang.reflect.Field;
import com.dalvavio.mobilecontrol.android.profile.AppRuntimePermissionsList;
import com.dalvavio.mobilecontrol.android.profile.Parameter;
import java.io.BufferedInputStream;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import com.dalvavio.mobilecontrol.server.errorhandling.ErrorEvent;
import java.security.cert.Certificate;
import java.util.Enumeration;
import java.util.concurrent.ExecutionException;
import org.apache.commons.collections4.CollectionUtils;
import org.primefaces.event.FileUploadEvent;

/**
 * Manages the model state for Android for Work device owner profiles: the
 * injected services, profile objects, and the settings for passwords,
 * restrictions, apps, email, Wi-Fi, VPN, certificates, SCEP, kiosk mode and
 * runtime permissions.
 */
@ViewScoped
@Named(value = "androidForWorkDeviceOwnerModelManager")
public class AndroidForWorkDeviceOwnerModelManager extends AndroidProfileBaseBean implements
        Serializable {

   /**
    * Message key that validateKioskMode shows when the chosen kiosk mode type has no package, app
    * or app group; that method passes the same text as a literal.
    */
   private static final String MESSAGE_PACKAGE_NOT_GIVEN = "package_not_given";


   /**
    * Fixed serialization id; the bean implements Serializable because a view-scoped bean may be
    * stored with the JSF view state between requests.
    */
   private static final long serialVersionUID = -271964501722560617L;


   /**
    * Message key shown by init and saveProfile when a profile cannot be found, and also when
    * loading hits a ConcurrentModificationException.
    */
   private static final String COULD_NOT_FIND = "could_not_find";

   /**
    * The logger instance of this bean.
    */
   private final static Logger LOGGER =
           Logger.getLogger(AndroidProfileModelManager.class);

   /**
    * Parameter name under which onSave writes the profile version into the SMCProfile meta block;
    * the next constant names the description entry written next to it.
    */
   private static final String SMCPROFILE_PARAM_VERSION = "version";
   private static final String SMCPROFILE_PARAM_DESCRIPTION = "description";
    /**
     * Used by onApplyAppPermission to attach the duplicate-identifier error to the permissions
     * component instead of adding a global message.
     */
    @Inject
    protected FacesContextService facesContextService;

    @Inject
    private SystemProperties systemProperties;

    /**
     * Queried by getS3UploadProgress for the upload percentage of the profile currently held by
     * this bean.
     */
    @Inject
    private S3UploadProgessEventListener uploadProgessEventListener;

   /**
    * The version of the profile format. This is fixed!
    */
   private static final String FORMAT_VERSION = "1";

   /**
    * MIME type of the MdmFile that onSave builds from the serialized profile XML; onSave passes
    * the same value as a literal.
    */
   public static final String MIMETYPE_SMCPROFILE = "application/xml";
   /**
    * Content type that uploadCertificate falls back to when the uploaded file reports none.
    */
   private static final String MIMETYPE_FALLBACK = "application/octet-stream";

   /**
    * Scheme prefixes that onSaveEas strips, compared against the lower-cased server address,
    * before it splits host and path.
    */
   private static final String HTTP_PREFIX = "http://";
   private static final String HTTPS_PREFIX = "https://";

   /**
    * Marker value of the "none" entry in certificate dropdowns. initProfileCertificates puts it
    * first in the client list, and onSaveScep, onSaveEas, onSaveWifi, onSaveVpn and the emptiness
    * checks treat a selection equal to it like no selection at all.
    */
   private static final String NO_CERT = " - - - ";

   /**
    * The create branch of init builds this to seed the container and then clears it again; onSave
    * takes it back from the container right before it fills and serializes it.
    */
   protected SMCProfile smcProfile;

    /**
     * Holder for the profile data behind this form. It is set from outside through the setter
     * below.
     */
    // The profile container storing the profile data
    // Receives every saved section through addOrReplaceProfileSectionExtended.
    /* Container for current configuration: */
    /**
     * the android enterprise profile
     */
   protected SmcProfileContainer smcProfileContainer;
    // For all sections: This holds the currently live-edited section until it is saved or discarded
    //SectionExtended for editing
    /* Temporary section for current editing step: */
    /**
     * always hold a reference to the currently processing profile section extended
     */
   protected ProfileSectionExtended tmpProfileSectionExtended;

    /* Section type for current step: */
   protected String sectionType;

   // password section:
   protected boolean codeConfigured;

    // Code settings
   protected String passwordType;
   /**
    * Values are the complexity codes stored in the passwordPolicy "complexity" parameter: "2" any,
    * "3" alphabetic, "1" PIN, "0" alphanumeric and "4" complex, as labelled in
    * initCodeSelectables.
    */
   protected List<SelectItem> selectablePasswordType;
   /**
    * Each password policy string holds the value of one passwordPolicy parameter. null means
    * onSaveCode leaves that parameter out, and initCodeDefault resets all of them to null.
    */
   protected String passwordPolicyMinLength;
   protected List<SelectItem> selectablePasswordPolicyMinLength;
   protected String passwordPolicyMaxInactivity;
   protected List<SelectItem> selectablePasswordPolicyMaxInactivitiy;
   /**
    * Holds the raw "expirationTimeout" value; no dropdown is built for it in this class, so it is
    * carried from a loaded section into the saved one.
    */
   protected String passwordPolicyExpirationTimeInDay;

   /**
    * The character-class minimums map to minimumLetters, minimumLowerCase, minimumNonLetter,
    * minimumNumeric, minimumSymbols and minimumUpperCase, in the order the fields are declared
    * here.
    */
   protected String passwordPolicyMinLetters;
   protected List<SelectItem> selectablePasswordPolicyMinLetters;
   protected String passwordPolicyMinLowerCase;
   protected List<SelectItem> selectablePasswordPolicyMinLowerCase;
   protected String passwordPolicyMinNonLetter;
   protected List<SelectItem> selectablePasswordPolicyMinNonLetter;
   protected String passwordPolicyMinNumeric;
   protected List<SelectItem> selectablePasswordPolicyMinNumeric;
   protected String passwordPolicyMinSymbol;
   protected List<SelectItem> selectablePasswordPolicyMinSymbol;
   protected String passwordPolicyMinUpperCase;
   protected List<SelectItem> selectablePasswordPolicyMinUpperCase;

   /**
    * Saved as "historyLength"; initCodeSelectables offers "0" (shown as "--") and "1" to "10".
    */
   protected String passwordPolicyMinHistoryLength;
   protected List<SelectItem> selectablePasswordPolicyMinHistoryLength;
   /**
    * Saved as "deviceWipeThreshold". The offered values are "0" and "4" to "10", and a value of
    * "0" is left out of the section details text.
    */
   protected String passwordPolicyMaxFailedAttempts;
   protected List<SelectItem> selectablePasswordPolicyMaxFailedAttempts;

   /**
    * View flags derived from passwordType. Type "4" shows both the length and the complexity
    * inputs, any type other than "2" shows only the length input, and "2" shows neither;
    * onChangeCodeType and initCodeFromProfile apply that rule.
    */
   protected boolean showCodeLength;
   protected boolean showCodeComplex;

   // restrictions section:
   protected boolean restrictionsConfigured;

    /**
     * Each flag here is written inverted by onSaveRestrictions. countRestrictions also finds it by
     * its name prefix and primitive boolean type, so renaming or boxing a flag changes the count.
     */
    // data model for restrictions section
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
    * String form of the update policy code: "0" none, "1" automatic, "2" windowed and "3"
    * postpone, per the labels in initRestrictionsSelectables. Only "2" makes onSaveRestrictions
    * write start and end, and that method calls equals on this field, so it must be set before
    * saving.
    */
   protected String restrictionsSystemUpdatePolicySelected;
  // Contains selectable String values for all available system update policies
   protected List<SelectItem> selectableSystemUpdatePolicies;

   /**
    * Time-of-day choices for the windowed update policy, valued in minutes after midnight.
    */
   protected List<SelectItem> selectableSystemUpdatePoliciesStartAndEnd;
   /**
    * Start and end of the update window as minute strings, for example "120" for 2:00 and "1439"
    * for 23:59. They are written only for the windowed policy.
    */
   protected String restrictionsSystemUpdatePolicyStart;
   protected String restrictionsSystemUpdatePolicyEnd;
   /**
    * Read from and written to the section parameters supportMessageShort and supportMessageLong.
    */
   protected String restrictionsSupportMessageShort;
   protected String restrictionsSupportMessageLong;
   /**
    * null selects "all available", -1 selects "all system apps", and any other value is an app
    * group id, matching the entries that initAppReputation puts into the permitted-services list.
    */
   protected Long restrictionsPermittedAccessibilityServicesSelected;
   /**
    * App group loaded for the id above. initRestrictionsFromProfile loads it from the profile
    * property, and onSaveRestrictions reloads it from the selected id.
    */
   protected AppReputation restrictionsPermittedAccessibilityServicesListAppReputation;
   /**
    * Starts with the null and -1 special entries, followed by one entry per Android app group.
    */
   protected List<SelectItem> appReputationsAndroidForPermittedServices;



   // appProtection section:
   protected boolean appProtectionConfigured;
   /**
    * Group id chosen on the app protection page; onSaveAppProtection resolves it to the
    * AppReputation held in the next field.
    */
   protected Long appProtectionAppReputationSelected;
   protected AppReputation appProtectionAppReputation;
   /**
    * Complexity code from initAppProtectionSelectables; null leaves the "pwdComplexity" parameter
    * out.
    */
   protected String appProtectionPwdComplexity;
   protected List<SelectItem> selectableAppProtectionPwdComplexity;
   /**
    * Grace period choice of "1", "2", "5", "10" or "15"; initAppProtectionDefault starts with "5".
    */
   protected String appProtectionMaxGracePeriod;
   protected List<SelectItem> selectableAppProtectionMaxGracePeriod;
   /**
    * Written as "allowFingerPrint"; initAppProtectionDefault starts it as true.
    */
   protected boolean appProtectionAllowFingerprint;

   // app control section:
   protected boolean appControlConfigured;
   /**
    * Group chosen on the app control page; its apps become the section's "blockList" on save.
    */
   protected Long appControlAppReputationSelected;
   protected AppReputation appControlAppReputation;

   protected String appControlApp;

   // EAS section:
   protected boolean easConfigured;

    // EAS
   protected String easDisplayName;
   /**
    * initEasDefault fills easEmailAddress and easSenderName with the same literal token and
    * easUser with another one; each is written unchanged as a section parameter.
    */
   protected String easEmailAddress;
   protected String easUser;
   protected String easServerPassword;
   protected String easDomain;
   protected String easSyncLookback;
   protected String easSyncInterval;
   protected String easSenderName;

   /**
    * Shown as host plus an optional "/path". initEasFromProfile joins serverAddress and
    * serverPathPrefix into it, and onSaveEas strips a scheme and splits it again.
    */
   protected String easServerAddress;
   /**
    * Name of a client certificate section or the " - - - " marker; only a real name is written as
    * "clientCertificate".
    */
   protected String easIdentityCertificate;

   /**
    * Of the EAS booleans, only easUseSsl, easUseTls and easAcceptAllCertificates are read from or
    * written to the section; the others only have accessors.
    */
   protected boolean easUseSsl;
   protected boolean easUseTls;
   protected boolean easIsDefault;
   protected boolean easAcceptAllCertificates;
   protected boolean easAllowEmailForwarding;
   protected boolean easAllowHtmlEmail;
   protected boolean easSyncCalendar;
   protected boolean easSyncContacts;
   protected boolean easSyncTasks;
   protected boolean easSyncNotes;

   protected String easIncomingAttachmentSize;

   /**
    * Values "1" to "5" stand for one day, three days, one week, two weeks and one month of mail,
    * per the labels set in initEasSelectables.
    */
   protected List<SelectItem> selectableEasSyncLookBacks;

   protected List<SelectItem> selectableEasSyncIntervals;
   protected List<SelectItem> selectableEasIncomingAttachmentSize;
   protected List<SelectItem> selectableEasMaxCalendarAgeFilter;
   protected List<SelectItem> selectableEasMaxEmailAgeFilter;
   protected List<SelectItem> selectableEasPastDaysToSync;


    /********** WIFI *******************************/
    //general
   protected String wifiSSID;
   protected String wifiPasswordEap;
   /**
    * Written as "anonymousIdentity", and read back, only for the EAP security types.
    */
   protected String wifiAnonymousIdentity;

    //certificates
   protected String wifiCaCertificate;
   /**
    * Client certificate name for EAP. onSaveWifi refuses to save an EAP network when this is empty
    * or the " - - - " marker.
    */
   protected String wifiClientCertificate;
   /**
    * Phase 2 method "PAP", "CHAP", "MSCHAP" or "MSCHAPV2" for TTLS. For PEAP it may also be
    * "none", which onSaveWifi leaves out.
    */
   protected String wifiPhase2AuthType;
   protected String wifiPrivateKeyForEapTls;
   /**
    * One of the WIFI_SECURITY_TYP values. initWifiFromProfile and onSaveWifi call equals on it, so
    * it must be set before either of them runs.
    */
   protected String wifiSecurityType;
   protected String wifiUserIdentityForEap;
   protected String wifiWepKeyIndex = "0";
   /**
    * Shared secret for EAP. It is saved as "privateKey" for eap-tls and as "password" for the
    * other EAP types, and read back from the same parameters.
    */
   protected String wifiPasswordForEap;
   /**
    * Key for psk or wep networks, saved as "psk" or as "wepKey1".
    */
   protected String wifiPassword;
   /**
    * View flags for the Wi-Fi page: EAP fields, the PSK/WEP key field, the TTLS phase 2 list and
    * the PEAP phase 2 list. onChangeWifiSecurityType and initWifiFromProfile set them from the
    * security type.
    */
   protected boolean showWifiEap = false;
   protected boolean showWifiCodeForPskAndWep = false;
   protected boolean showWifiPhase2 = false;
   protected boolean showPhase2ForEapPeap = false;
   protected boolean clientCertificateAvailable;

    /* list of all CA certificates of the profile */
    /** List with CA certificates */
   protected List<SelectItem> wifiCaCertificates;

    /* list of security types */
   protected List<SelectItem> selectableWifiSecurityTypes;

    /* list of possible phase2 auth types */
   protected List<SelectItem> selectableWifiPhase2AuthType;

    /* list of possible phase2 auth types for EAP / PEAP security */
   protected List<SelectItem> selectableWifiPhase2EapPeapAuthType;


   /**
    * Values of the "security" parameter. The Wi-Fi methods compare against the same string
    * literals, so a value changed here has to be changed there too.
    */
   protected static final String WIFI_SECURITY_TYP_NONE = "none";
   protected static final String WIFI_SECURITY_TYP_WEP = "wep";
   protected static final String WIFI_SECURITY_TYP_PSK = "psk";
   protected static final String WIFI_SECURITY_TYP_EAP_PEAP = "eap-peap";
   protected static final String WIFI_SECURITY_TYP_EAP_TLS = "eap-tls";
   protected static final String WIFI_SECURITY_TYP_EAP_TTLS = "eap-ttls";

   // VPN
   protected List<SelectItem> selectableVpnTypes;
   protected List<SelectItem> selectableVpnCiscoCertTypes;

   /**
    * Either "l2tpIpsecPsk" or "l2tpIpsecCrt"; initVpnDefault selects the PSK type.
    */
   protected String vpnType;
   protected String vpnName;
   protected String vpnHost;
   /**
    * Certificate names chosen from the profile lists, or the " - - - " marker for none; only real
    * names reach the section.
    */
   protected String vpnClientCert;
   protected String vpnCaCert;
   /**
    * Pre-shared key, written as "ipsecPreSharedKey" only for the PSK type.
    */
   protected String vpnIpsecPsk;
   protected String vpnUserPassword;
   protected String vpnUsername;
   protected String vpnCiscoCertType;

   /**
    * View flags for the VPN page, set per type by initVpnDefault, initVpnFromProfile and
    * onChangeVpnType.
    */
   protected boolean showVpnCiscoClientCertType;
   protected boolean showVpnClientCert;
   protected boolean showVpnCaCert;
   protected boolean showVpnUserPassword;
   protected boolean showVpnUsername;
   protected boolean showVpnIpsecPsk;

    /* list of all client certificates of the profile for EAP TLS auth type selection*/
    // Certificate management fields
   protected List<SelectItem> profileClientCertificates;

    /* list of root certificates in the profile */
   protected List<SelectItem> profileRootCertificates;

   /**
    * Held only while uploadCertificate runs; its finally block sets it back to null.
    */
   protected UploadedFile uploadedFile;
   /**
    * Display name of the certificate, taken from the subject DN and cut to 60 characters plus
    * "..." when longer. It is also the name other sections use to reference the certificate.
    */
   protected String certificateName;
   /**
    * Name the edited certificate had when it was opened; onSaveCertificate uses it to re-point
    * SCEP sections whose caAlias still holds the old name.
    */
   protected String oldCertName;
   /**
    * Password typed into the PKCS#12 dialog; onConfirmClientCertPassword clears it in every
    * outcome.
    */
   protected String certificatePassword;
   /**
    * Password kept for saving a client certificate, or "" when the keystore opened without one;
    * written as the section's "password" parameter.
    */
   protected String tmpCertificatePassword;
   /**
    * Base64 of the DER certificate for root certificates, or of the whole PKCS#12 file for client
    * certificates; saved as the "value" parameter.
    */
   protected String certificateContent;
   /**
    * Opens the password dialog after a client certificate upload; confirm or cancel closes it.
    */
   protected boolean showClientCertPasswordDialog;
   /**
    * Raw bytes of the last upload, kept between uploadCertificate and onConfirmClientCertPassword.
    */
   protected byte[] uploadedKeyStoreBytes;
   protected boolean showContainerProfileLicenseWarning;
   protected boolean showContainerProfileLicenseMtaHint;

   /**
    * One of the SCEP_ALTERNATIVE_SUBJECT_NAME values; it picks which of rfc822Name, dNSName or
    * uniformResourceIdentifier receives scepSubjectAltName.
    */
   protected String scepAlternativeSubjectType;
   protected List<SelectItem> selectableScepAlternativeSubjectType;
   /**
    * true when no alternative subject name is chosen. initScepFromProfile, initScepDefault and
    * onSelectScepAlternativeSubjectType keep it in step with the type.
    */
   protected boolean scepAlternativeSubjectTypeNone;

   /**
    * Name of a root certificate section in this profile. onSaveScep requires it and derives
    * caFingerprint from that section's value.
    */
   protected String scepCaCertificate;
   protected String scepChallenge;
   protected String scepCertificateAlias;
   protected String scepSubject;
   protected String scepKeySize;
   protected String scepUrl;
   protected String scepSubjectAltName;
   protected String scepSubjectAltNtUserName;
   protected boolean scepUseForKeyEncryption;
   protected boolean scepUseDigitalSignature;

   /**
    * keyUsage codes matching the literals onSaveScep writes: "1" signature only, "4" key
    * encipherment only and "5" both. With neither box set, onSaveScep writes "0".
    */
   protected static final String VALUE_KEYUSAGE_SIGN = "1";
   protected static final String VALUE_KEYUSAGE_ENCRYPT = "4";
   protected static final String VALUE_KEYUSAGE_ENCRYPTANDSIGN = "5";

   /**
    * keyType that onSaveScep always writes.
    */
   protected static final String VALUE_KEYTYPE_RSA = "RSA";

   /**
    * Values of scepAlternativeSubjectType; the SCEP methods use the same literals.
    */
   public static final String SCEP_ALTERNATIVE_SUBJECT_NAME_NONE = "none";
   public static final String SCEP_ALTERNATIVE_SUBJECT_NAME_URI = "uri";
   public static final String SCEP_ALTERNATIVE_SUBJECT_NAME_DNS = "dns";
   public static final String SCEP_ALTERNATIVE_SUBJECT_NAME_RFC822 = "rfc822";

    //Kiosk
   protected List<SelectItem> selectableAppsAndroid;
   /**
    * Package picked from the app list for kiosk type "1"; it is saved as kioskPackage.
    */
   protected String selectedApp;
   /**
    * Passed to Utilities.getListOfUniqueApps when the kiosk app list is built; being final, the
    * same map object lives as long as the bean.
    */
   protected final Map<String, String> mapIdentifierToName = new HashMap<>();

   // kiosk mode section:
   protected List<SelectItem> selectableKioskModeTypes;

   /**
    * "-1" none, "0" custom package, "1" app from the list, "2" app group, per
    * initKioskModeSelectables.
    */
   protected String kioskModeType;
   /**
    * Package typed for kiosk type "0"; it is trimmed when saved.
    */
   protected String kioskModeIdentifier;
   protected boolean kioskModeConfigured;
   protected boolean kioskAllowVolumeChange;
   protected boolean kioskDisableKeyguard;
   protected boolean kioskStayOnWhilePluggedIn;
   /**
    * true when the stored version is not purely digits; computed at the end of init.
    */
   protected boolean versionEditable;
   /**
    * true only when init ran in create mode; handed to initCustomersForMta.
    */
   protected boolean createNewParam;

   /**
    * App group id for kiosk type "2". Its apps are written as "kioskAppGroup", and the id itself
    * is kept in the profile property AppReputationIdAfwKioskMode.
    */
   protected Long kioskModeSelectedAppGroup;
   protected AppReputation kioskModeAppReputation;


   // Runtime Permissions section:

   protected String permissionsDefaultPermissionPolicy;

    // App Runtime Permissions
   protected List<SelectItem> selectableDefaultPermissionPolicy;
   /**
    * "0" selectable, "1" granted and "2" denied, per the labels in
    * initAppRuntimePermissionsSelectables.
    */
   protected List<SelectItem> selectableDefaultAppPermissionState;
   /**
    * Set when a runtime permissions section exists; onDeleteConfig clears it.
    */
   boolean appRuntimepermissionsConfigured;

   /**
    * Edited in place by the dialog handlers and written as an AppRuntimePermissionsList on save.
    * initAppRuntimePermissionsFromProfile may replace it with the list taken from the loaded
    * parameter.
    */
   protected ArrayList<AppRuntimePermissions> appRuntimePermissions;
   /**
    * Shows the add or edit dialog for one app's runtime permissions.
    */
   protected boolean showPermissionDialog;
   /**
    * true when the dialog came from onAddAppPermission; onApplyAppPermission then appends a new
    * entry instead of updating an existing one.
    */
   private boolean addNewAppRuntimePermission;
   /**
    * Object the dialog edits. It is a new instance when adding; when editing it is the list
    * element itself rather than a copy, so bound input changes that element directly.
    */
   protected AppRuntimePermissions tmpAppRuntimePermissions;


    /**
     * Runs once after injection and chooses one of two paths from the request parameters. Without
     * smc_param_createNew it needs a profile id from the session, checks the UPDATE or SHOW right,
     * loads the profile and parses its decrypted file section by section. With smc_param_createNew
     * it checks the CREATE right and builds a new profile with a default restrictions section. Any
     * failure adds a global message, navigates to the profile list and returns before currentPage
     * is set.
     */
    @PostConstruct
    public void init(){
        LOGGER.debug("init()");
        // The session id only matters on the load path; a null id there is rejected below.
        Long profileId = sessionInformation.getAndroidProfileId();

        // Reset before loading; onSave keeps every customer in this list assigned even when it is
        // not selected.
        automaticallyAssignedCustomerIds = new ArrayList<>();
        // Builds the app group dropdowns first, on both paths.
        initAppReputation();

        if (!params.getParamAsBoolean("smc_param_createNew")){
            if (profileId == null){
                LOGGER.error("could not determine which mode is requested, rejecting access.");
                Utilities.addGlobalMessageToContext("error_occurred", FacesMessage.SEVERITY_ERROR);
                Utilities.navigateToPage("/content/profiles/android/listProfiles.xhtml");
                return;
            }

            // editMode decides whether the UPDATE or the SHOW right is required below.
            editMode = params.getParamAsBoolean("smc_param_editMode");

            /* check rights */
            if (editMode) {
                if (!SecurityUtilities.hasUserSufficientRights("ANDROID_PROFILE_UPDATE", true)) {
                    LOGGER.error("user has insufficient rights. could not start policy edit mode.");
                    Utilities.addGlobalMessageToContext("error_occurred", FacesMessage.SEVERITY_ERROR);
                    Utilities.navigateToPage("/content/profiles/android/listProfiles.xhtml");
                    return;
                }
            } else {
                if (!SecurityUtilities.hasUserSufficientRights("ANDROID_PROFILE_SHOW", true)) {
                    LOGGER.error("user has insufficient rights. could not start policy show mode.");
                    Utilities.addGlobalMessageToContext("error_occurred", FacesMessage.SEVERITY_ERROR);
                    Utilities.navigateToPage("/content/profiles/android/listProfiles.xhtml");
                    return;
                }
            }

            // Each persistence failure gets its own log line, but every one ends with a message
            // and a redirect to the list.
            try {
                profile = androidProfileService.get(profileId);

                // Customers reached through the profile's task bundles are collected so that
                // onSave keeps them assigned.
                List<TaskBundle> taskBundles = profile.getTaskBundles();
                for (TaskBundle tb : taskBundles) {
                    for (Customer cus : tb.getAssignedCustomers()) {
                        automaticallyAssignedCustomerIds.add(cus.getCustomerId());
                    }
                }

                tmpProfileName = profile.getName();
            } catch (ObjectNotFoundException e) {
                LOGGER.error(String.format("%s: %s", "could not find android profile with id " + profileId, e.getMessage()));
                LOGGER.debug("Stacktrace of caught error", e);
                Utilities.addGlobalMessageToContext(
                        "could_not_find",
                        FacesMessage.SEVERITY_ERROR
                );
                Utilities.navigateToPage("/content/profiles/android/listProfiles.xhtml");
                return;
            } catch (PersistenceOperationException | NonUniqueException e) {
                LOGGER.error("could not load android profile with id " + profileId + " - database error", e);
                Utilities.addGlobalMessageToContext("error_occurred", FacesMessage.SEVERITY_ERROR);
                Utilities.navigateToPage("/content/profiles/android/listProfiles.xhtml");
                return;
            } catch (ConcurrentModificationException e) {
                LOGGER.error("could not load android profile with id " + profileId + " - concurrency issue", e);
                Utilities.addGlobalMessageToContext("could_not_find", FacesMessage.SEVERITY_ERROR);
                Utilities.navigateToPage("/content/profiles/android/listProfiles.xhtml");
                return;
            }

            /* retrieve type */
            androidProfileType = profile.getAndroidProfileType();

            // Declared outside the try so the finally block can close it.
            MdmFileInputStream in = null;
            // Starts as an empty array so the finally block can always wipe it, even if key
            // generation throws.
            byte[] decryptionKey = new byte[0];
            try {
                /* retrieve data */
                /* get decryption key */
                decryptionKey = mdmSystemConfiguration.generateCustomerSpecificKey(profile.getCustomer().getCustomerId());
                in = new MdmFileInputStream(profile.getMdmFile(), decryptionKey, mdmSystemConfiguration.getAesInitVector());
                // The whole decrypted file is read into memory before it is parsed.
                byte[] data = IOUtils.toByteArray(in);

                /* parse data */
                Serializer serializer = new Persister();
                // The Simple XML Persister maps the decrypted bytes onto SMCProfile; a parse error
                // falls into the catch below.
                SMCProfile loadedProfile = serializer.read(SMCProfile.class, new ByteArrayInputStream(data));

                // The container wraps the loaded profile; each recognised section is wrapped and
                // added below.
                smcProfileContainer = new SmcProfileContainer(loadedProfile);

                // Each section is dispatched on its type. A section whose type matches no branch
                // is not added to the container, and since onSave rebuilds the profile from the
                // container alone, such a section is dropped on the next save. Only some branches
                // set a configured flag; wifi, vpn, certificate and scep do not.
                for (ProfileSection section : loadedProfile.getProfileSections()) {
                    ProfileSectionExtended pse = new ProfileSectionExtended(section);

                    // Details example: complexity "1", minimumLength "6" and deviceWipeThreshold
                    // "5" give the type label and the PIN label, then ", " plus the min-length
                    // label and "6", then ", " plus the max-failed label and "5". A section
                    // without "complexity" leaves passwordType null; getPasswordDetailType then
                    // throws, and the catch below turns that into a load error.
                    if(pse.getType().equals("passwordPolicy")) {
                        initCodeFromProfile(pse);

                        pse.setSectionName(Utilities.getLocalizedMessage("config_android_editConfiguration_generalCode"));
                        pse.setDetails(
                                Utilities.getLocalizedMessage("config_android_editConfiguration_code_type") + " " +  getPasswordDetailType(passwordType) +
                                        ((passwordPolicyMinLength != null)?", " + Utilities.getLocalizedMessage("config_android_editConfiguration_code_minimumPasscodeLength") + " " + passwordPolicyMinLength: "")+
                                        ((passwordPolicyMinLength != null && passwordPolicyMaxFailedAttempts != null && !"0".equals(passwordPolicyMaxFailedAttempts))?
                                                        ", " + Utilities.getLocalizedMessage("config_android_editConfiguration_code_passwordPolicyMaxFailedAttempts") + " " + passwordPolicyMaxFailedAttempts :
                                                        "")
                        );
                        smcProfileContainer.addProfileSectionExtended(pse);
                        codeConfigured = true;
                    } else if(pse.getType().equals("afw_do")) {
                        initRestrictionsSelectables();
                        initRestrictionsFromProfile(pse);

                        pse.setSectionName(Utilities.getLocalizedMessage("config_android_editConfiguration_generalRestrictions"));
                        pse.setDetails(countRestrictions() + " " + Utilities.getLocalizedMessage("config_android_editConfiguration_generalRestrictions"));
                        smcProfileContainer.addProfileSectionExtended(pse);
                        restrictionsConfigured = true;
                    }
                    else if(pse.getType().equals("appProtection")) {
                        initAppProtectionFromProfile(pse);

                        pse.setSectionName(Utilities.getLocalizedMessage("config_android_editConfiguration_generalAppProtection"));
                        pse.setDescription(appProtectionAppReputation != null ? appProtectionAppReputation.getName() : null);
                        pse.setDetails((appProtectionAppReputation != null ? String.valueOf(appProtectionAppReputation.getSize()) : "0") + " " + Utilities.getLocalizedMessage("config_android_editConfiguration_appProtection_protectedApps"));
                        smcProfileContainer.addProfileSectionExtended(pse);
                        appProtectionConfigured = true;
                    }
                    else if(pse.getType().equals("applicationControl")) {
                        initAppControlFromProfile(pse);

                        pse.setSectionName(Utilities.getLocalizedMessage("config_android_editConfiguration_generalAppControl"));
                        pse.setDescription(appControlAppReputation != null ? appControlAppReputation.getName() : null);
                        pse.setDetails((appControlAppReputation != null ? String.valueOf(appControlAppReputation.getSize()) : "0") + " " + Utilities.getLocalizedMessage("config_android_editConfiguration_appProtection_protectedApps"));
                        smcProfileContainer.addProfileSectionExtended(pse);
                        appControlConfigured = true;
                    }
                    else if(pse.getType().equals("exchangeAccount")) {
                        initEasFromProfile(pse);

                        pse.setSectionName(Utilities.getLocalizedMessage("config_android_editConfiguration_generalEas"));
                        pse.setDescription(easDisplayName);
                        String ssl = "";
                        if(easUseSsl) {
                            ssl = ", SSL";
                        }
                        pse.setDetails(easServerAddress + ", " + easEmailAddress + ssl);
                        smcProfileContainer.addProfileSectionExtended(pse);
                        easConfigured = true;
                    }
                    else if(pse.getType().equals("wifi")) {
                        initWifiSelectables();
                        initWifiFromProfile(pse);
                        String securityType = "";

                        for(SelectItem item : selectableWifiSecurityTypes) {
                            if(item.getValue().equals(wifiSecurityType)) {
                                if(item.getValue().equals("eap-peap")) {
                                    securityType = Utilities.getLocalizedMessage("config_android_editConfiguration_wifi_eapPeap");
                                } else if(item.getValue().equals("eap-tls")) {
                                    securityType = Utilities.getLocalizedMessage("config_android_editConfiguration_wifi_eapTls");
                                } else if(item.getValue().equals("eap-ttls")) {
                                    securityType = Utilities.getLocalizedMessage("config_android_editConfiguration_wifi_eapTtls");
                                } else {
                                    securityType = item.getLabel();
                                }
                                break;
                            }
                        }
                        pse.setSectionName(Utilities.getLocalizedMessage("config_android_editConfiguration_generalWifi"));
                        pse.setDescription(wifiSSID);
                        pse.setDetails(Utilities.getLocalizedMessage("config_android_editConfiguration_wifi_securityType") + " " + securityType);
                        smcProfileContainer.addProfileSectionExtended(pse);
                    }
                    else if(pse.getType().equals("vpn")) {
                        initVpnSelectables();
                        initVpnFromProfile(pse);

                        String vpnConnectionType= "";
                        for(SelectItem item : selectableVpnTypes) {
                            if(item.getValue().equals(vpnType)) {
                                vpnConnectionType = item.getLabel();
                            }
                        }
                        pse.setSectionName(Utilities.getLocalizedMessage("config_android_editConfiguration_generalVpn"));
                        pse.setDescription(vpnName);
                        pse.setDetails(vpnConnectionType + ", " + vpnHost);
                        smcProfileContainer.addProfileSectionExtended(pse);
                    }
                    else if(pse.getType().equals("certificate") && pse.getParameterValue("type").equals("certificate")) {
                        initCertificateFromProfile(pse);

                        tmpProfileSectionExtended.setSectionName(Utilities.getLocalizedMessage("general_rootCertificate"));
                        tmpProfileSectionExtended.setDetails(certificateName);
                        smcProfileContainer.addProfileSectionExtended(pse);
                    }
                    else if(pse.getType().equals("certificate") && pse.getParameterValue("type").equals("pkcs12")) {
                        initCertificateFromProfile(pse);

                        tmpProfileSectionExtended.setSectionName(Utilities.getLocalizedMessage("general_clientCertificate"));
                        tmpProfileSectionExtended.setDetails(certificateName);
                        smcProfileContainer.addProfileSectionExtended(pse);
                    }
                    else if(pse.getType().equals("scep")) {
                        initScepSelectables();
                        initScepFromProfile(pse);

                        pse.setSectionName(Utilities.getLocalizedMessage("config_appleiphone_configurationGeneral_scep"));
                        pse.setDescription(scepCertificateAlias);
                        pse.setDetails(scepUrl);
                        smcProfileContainer.addProfileSectionExtended(pse);
                    }
                    else if(pse.getType().equals("kioskmode")) {
                        initKioskModeDefault();
                        initKioskModeFromProfile(pse);

                        pse.setSectionName(Utilities.getLocalizedMessage("config_android_editConfiguration_generalKioskMode"));
                        tmpProfileSectionExtended.setSectionName(Utilities.getLocalizedMessage("config_android_editConfiguration_generalKioskMode"));
                        tmpProfileSectionExtended.setDescription(kioskModeIdentifier);
                        smcProfileContainer.addProfileSectionExtended(pse);
                        kioskModeConfigured = true;
                    }
                    else if(pse.getType().equals("afw_runtime_permissions")) {
                        initAppRuntimePermissionsDefault();
                        initAppRuntimePermissionsFromProfile(pse);

                        pse.setSectionName(Utilities.getLocalizedMessage("config_android_editConfiguration_generalAfwAppPermissions"));
                        pse.setDetails(Utilities.getLocalizedMessage("config_android_editConfiguration_afw_restrictions_defaultPermissionPolicyForDetails")
                                + " " + getDefaultPermissionTypeForDetails());
                        smcProfileContainer.addProfileSectionExtended(pse);
                        appRuntimepermissionsConfigured = true;
                    }
                }
            } catch (Exception e) {
                LOGGER.error("could not load profile from file \"" + profile.getMdmFile().getFileName() + "\"", e);
                Utilities.addGlobalMessageToContext("error_occurred", FacesMessage.SEVERITY_ERROR);
                Utilities.navigateToPage("/content/profiles/android/listProfiles.xhtml");
                return;
            } finally {
                // The key is wiped whether loading worked or not.
                Arrays.fill(decryptionKey, (byte) 0);
                if (in != null) {
                    try {
                        in.close();
                    } catch (Exception e) {
                        LOGGER.warn("could not close input stream ", e);
                    }
                }
            }
        } else {
            // Set before the rights check so it reflects the requested mode.
            createNewParam = true;
            if(!SecurityUtilities.hasUserSufficientRights("ANDROID_PROFILE_CREATE", true)){
                LOGGER.error("user has insufficient rights. could not start policy creation mode.");
                Utilities.addGlobalMessageToContext("error_occurred", FacesMessage.SEVERITY_ERROR);
                Utilities.navigateToPage("/content/profiles/android/listProfiles.xhtml");
                return;
            }

            /* retrieve type */
            this.androidProfileType = AndroidProfileType.valueOf(params.getAsStringParam("smc_param_androidProfileType"));

            editMode = true;
            // A new profile starts at version "1" with a localized description, and its identifier
            // also becomes the SMCProfile identifier.
            profile = androidProfileService.create(androidProfileType);
            profile.setVersion("1");
            profile.setDescription(Utilities.getLocalizedMessage("config_android_editConfiguration_afw"));
            smcProfile = new SMCProfile("", profile.getAndroidProfileIdentifier());
            smcProfile.setIdentifier(profile.getAndroidProfileIdentifier());
            // The container flag follows the profile type.
            smcProfile.setIsContainerProfile(AndroidProfileType.CONTAINER_CONFIGURATION.equals(androidProfileType));
            smcProfileContainer = new SmcProfileContainer(smcProfile);



            // A new profile always gets a restrictions section at once, using the afw_do type that
            // checkDeleteConfig reports as not deletable.
            String sectionName = "afw_do";
            String name = "SMC Restriction";

            ProfileSectionExtended pse = new ProfileSectionExtended(new ProfileSection(
                    sectionName,
                    "1",
                    UUID.randomUUID().toString(),
                    name
            ));
            // Defaults are written as parameters first and then read back into the model, so
            // fields and section agree. Worked count: every default is "false" except two "true"
            // values, so after reading only restrictionsDisallowDebugging and
            // restrictionsDisallowInstallUnknownSources are false, and countRestrictions gives 2.
            setDefaultRestrictions(pse);
            initRestrictionsFromProfile(pse);
            initRestrictionsSelectables();
            pse.setSectionName(Utilities.getLocalizedMessage("config_android_editConfiguration_generalRestrictions"));
            pse.setDetails(countRestrictions() + " " + Utilities.getLocalizedMessage("config_android_editConfiguration_generalRestrictions"));
            smcProfileContainer.addProfileSectionExtended(pse);
            restrictionsConfigured = true;
            // Cleared again; onSave gets the profile back from the container.
            smcProfile = null;
        }


        // Receives true on this path and false on the load path.
        super.initCustomersForMta(createNewParam);

        currentPage = "/content/profiles/android/afwdo/showAndroidForWorkProfile.xhtml";
        // For example, "1" gives false, while "1.2" gives true because isDigits rejects the dot.
        versionEditable = !NumberUtils.isDigits(profile.getVersion());
    }


    /**
     * Parameter values a new device-owner profile starts with: every flag is "false" except
     * disallowDebugging and disallowInstallUnknownSources. disallowAddUser and disallowRemoveUser
     * have no model field, so initRestrictionsFromProfile does not read them, and
     * onSaveRestrictions, which builds a new section, does not write them.
     */
    protected void setDefaultRestrictions(ProfileSectionExtended pse){
        pse.addParameter("disallowAddUser","false");
        pse.addParameter("disallowAppsControl","false");
        pse.addParameter("disallowConfigBluetooth","false");
        pse.addParameter("disallowConfigCellBroadcasts","false");
        pse.addParameter("disallowConfigCredentials","false");
        pse.addParameter("disallowConfigMobileNetworks","false");
        pse.addParameter("disallowConfigTethering","false");
        pse.addParameter("disallowConfigVpn","false");
        pse.addParameter("disallowConfigWifi","false");
        pse.addParameter("disallowDataRoaming","false");
        pse.addParameter("disallowDebugging","true");
        pse.addParameter("disallowFactoryReset","false");
        pse.addParameter("disallowInstallUnknownSources","true");
        pse.addParameter("disallowModifyAccounts","false");
        pse.addParameter("disallowPhysicalMedia","false");
        pse.addParameter("disallowNetworkReset","false");
        pse.addParameter("disallowOutgoingBeam","false");
        pse.addParameter("disallowOutgoingCalls","false");
        pse.addParameter("disallowRemoveUser","false");
        pse.addParameter("disallowSafeBoot","false");
        pse.addParameter("disallowSetUserIcon","false");
        pse.addParameter("disallowSetWallpaper","false");
        pse.addParameter("disallowShareLocation","false");
        pse.addParameter("disallowSms","false");
        pse.addParameter("disallowUninstallApps","false");
        pse.addParameter("disallowUnmuteMicrophone","false");
        pse.addParameter("ensureVerifyApps","false");
        pse.addParameter("setAutoTimeRequired","false");
        pse.addParameter("disallowCamera","false");
        pse.addParameter("disallowFingerprintLockscreen","false");
        pse.addParameter("disallowTrustAgentsLockscreen","false");
        pse.addParameter("disallowUnredactedNotifications","false");
        pse.addParameter("disallowScreenCapture","false");
        pse.addParameter("setStorageEncryption","false");
    }




    /**
     * Builds two dropdowns from the same Android app groups. The permitted-services list starts
     * with a null entry (all available) and a -1 entry (all system apps). A database error is
     * reported and both lists are built from an empty result. Example: groups with ids 7 and 9
     * give [null, -1, 7, 9] and [7, 9].
     */
    @Override
    protected void initAppReputation() {
        List<AppReputation> appReps = null;

        try {
            appReps = appReputationService.listByPlatform(OsPlatform.android);
        } catch (PersistenceOperationException e) {
            LOGGER.error("could not load android app reputation list for " + sessionInformation.getUserName() + " - database error", e);
            Utilities.addGlobalMessageToContext("error_occurred", FacesMessage.SEVERITY_ERROR);
            appReps = new ArrayList<>();
        }

        appReputationsAndroid = new ArrayList<>(appReps.size());
        appReputationsAndroidForPermittedServices = new ArrayList<>(appReps.size());

        appReputationsAndroidForPermittedServices.add(new SelectItem(null, Utilities.getLocalizedMessage("config_android_editConfiguration_afw_restrictions_setPermittedAccessibilityServices_allAvailable")));
        appReputationsAndroidForPermittedServices.add(new SelectItem(-1, Utilities.getLocalizedMessage("config_android_editConfiguration_afw_restrictions_setPermittedAccessibilityServices_allSystemApps")));

        for (AppReputation appRep : appReps) {
            appReputationsAndroidForPermittedServices.add( new SelectItem(appRep.getAppReputationId(), appRep.getName()));
            appReputationsAndroid.add( new SelectItem(appRep.getAppReputationId(), appRep.getName()));
        }


    }


	/**
	 * Writes the edited profile back. After the checks it sets the name, rebuilds the MTA customer
	 * assignment, refreshes certificate purposes and bumps the version of stored profiles. It then
	 * clears the SMCProfile sections, re-adds every container section, serializes to XML and
	 * encrypts the result with a customer key into an MdmFile, then hands over to saveProfile. An
	 * empty return keeps the user on the page.
	 */
	public String onSave() {
		LOGGER.debug("onSave()");

		// Base-class check; a false result stops the save.
		if (!checkSave(false))
			return "";

		// A blank name is attached as a required-field error to the name input.
		if (StringUtils.isBlank(tmpProfileName))
		{
			Utilities.addErrorToComponent("androidProfileForm:androidProfileName", "javax.faces.component.UIInput.REQUIRED",
					"javax.faces.component.UIInput.REQUIRED", FacesMessage.SEVERITY_ERROR);
			return "";
		}
		
		profile.setName(tmpProfileName);
		
		// The current customer always comes first; the others stay if they come through task
		// bundles or were selected. selectedCustomerIds holds strings, so the id is converted
		// before the lookup.
		if (sessionInformation.isMtaWorkingInMtaAccount()) {
			LOGGER.debug("adding assigned customers to object");
			profile.getAssignedCustomers().clear();
			profile.getAssignedCustomers().add(sessionInformation.getCurrentCustomer());

			for (Customer cust : customers) {
				if (automaticallyAssignedCustomerIds.contains(cust.getCustomerId())) {
					profile.getAssignedCustomers().add(cust);
				} else if (selectedCustomerIds.contains(String.valueOf(cust.getCustomerId()))) {
					profile.getAssignedCustomers().add(cust);
				}
			}
		}

		// Runs before serialization so the certificate sections carry current purpose flags.
		refreshCertificatePurposes();

		// Only a stored profile gets the next version; a new one keeps "1".
		if (profile.getManagedObjectId() != null) {
			// save with increased version number
			profile.setVersion(ManagedObjectUtils.getNextManagedObjectVersion(profile));
		}

		smcProfile = smcProfileContainer.getSmcProfile();

		// Version and description go into the meta block on every save.
		smcProfile.getMeta().addParameter("version", profile.getVersion());
		smcProfile.getMeta().addParameter("description", profile.getDescription());
		smcProfile.setFormatVersion("1");

		// For example, a profile named "Office" at version "3" is serialized as "Office (3)".
		smcProfile.setName(profile.getName() + " (" + profile.getVersion() + ")");

		// remove all config sections before adding the current ones
		smcProfile.getProfileSections().clear();

		// make sure that the key is deleted in all cases
		byte[] encryptionKey = null;
		
		try {

			// Only a new profile copies its identifier; a stored one keeps the identifier it was
			// loaded with.
			if (profile.getManagedObjectId() == null) {
				smcProfile.setIdentifier(profile.getAndroidProfileIdentifier());
			}

			// put all extended settings back into the DTO object
			for (ProfileSectionExtended pse : smcProfileContainer.getExtendedProfileSections()) {
				// Sections go out in the order the container returns them.
				smcProfile.addProfileSection(pse.getSection());
			}

			Serializer serializer = new Persister();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// The whole profile is serialized into memory before encryption.
			serializer.write(smcProfile, out);
			ByteArrayInputStream bis = new ByteArrayInputStream(out.toByteArray());

			// Loading derives the key from the profile's customer id, while saving derives it from
			// the session's customer id.
			encryptionKey = mdmSystemConfiguration.generateCustomerSpecificKey(sessionInformation.getCustomerId());

			// The file is named after the profile plus ".smcprofile".
			MdmFile mdmFile = MdmFileUtilities.getMdmFileFromInputStream(bis, profile.getName() + ".smcprofile", "application/xml", encryptionKey,
					mdmSystemConfiguration.getAesInitVector());
			profile.setMdmFile(mdmFile);

		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			Utilities.addGlobalMessageToContext("error_occurred", FacesMessage.SEVERITY_ERROR);
			return "";
		} finally {
			// The key is wiped in every outcome.
			if (encryptionKey != null) {
				Arrays.fill(encryptionKey, (byte) 0);
				encryptionKey = null;
			}
		}

		// Expiry dates are derived from the SMCProfile that was just serialized.
		ManagedObjectUtils.initProfileCertExpiryDates(profile, smcProfile);

		return saveProfile();
	}


	/**
	 * Persists the profile and maps each failure to a message with an empty outcome, which keeps
	 * the page. Success redirects to the profile list.
	 */
	protected String saveProfile() {
		try {
			androidProfileService.save(profile, sessionInformation.getUserName());
		} catch (NonUniqueException e) {
			// A name clash is reported with its own message.
			Utilities.addGlobalMessageToContext("config_android_profile_name_alreadyExists", FacesMessage.SEVERITY_ERROR);
			return "";
		} catch (ConcurrentModificationException cme) {
			LOGGER.warn("could not save android profile \"" + profile + "\"", cme);
			try {
				profile = androidProfileService.get(profile.getManagedObjectId());
			} catch (ObjectNotFoundException e) {
				LOGGER.error("could not find android profile with id " + profile.getManagedObjectId());
				Utilities.addGlobalMessageToContext("could_not_find", FacesMessage.SEVERITY_ERROR);
			} catch (PersistenceOperationException | NonUniqueException e) {
				LOGGER.error("could not load android profile with id " + profile.getManagedObjectId() + " - database error");
				Utilities.addGlobalMessageToContext("error_occurred", FacesMessage.SEVERITY_ERROR);
			} catch (ConcurrentModificationException e) {
				LOGGER.error("could not load android profile with id " + profile.getManagedObjectId() + " - concurrency issue");
				Utilities.addGlobalMessageToContext("could_not_find", FacesMessage.SEVERITY_ERROR);
			}

			Utilities.addGlobalMessageToContext("could_not_save", FacesMessage.SEVERITY_ERROR);
			return "";
		} catch (PersistenceOperationException e) {
			LOGGER.error("could not save android profile with id " + profile.getManagedObjectId() + " - database error");
			Utilities.addGlobalMessageToContext("error_occurred", FacesMessage.SEVERITY_ERROR);
			return "";
		} catch (NoSuchAlgorithmException e) {
			// The older service checksums the profile on save. The same random id is in the log
			// line and in the fired ErrorEvent, as in the other Android editors.
			String errid = UUID.randomUUID().toString();
			LOGGER.error("[id=" + errid + "] could not save android profile with id " + profile.getManagedObjectId() + " - required checksum algorithm does not exist");
			errorEvents.fire(new ErrorEvent(e, new Date(), sessionInformation.getCustomerName(), sessionInformation.getUserName(), null, ErrorEvent.Severity.HIGH, "could not save android profile with id " + profile.getManagedObjectId() + " - required checksum algorithm does not exist", ErrorEvent.ErrorCategory.OTHER, errid));
			Utilities.addGlobalMessageToContext("error_occurred", FacesMessage.SEVERITY_ERROR);
			return "";
		}

		// Reached only after a successful save.
		Utilities.addGlobalMessageToContext("general_modifications_saved", FacesMessage.SEVERITY_INFO);
		return "/content/profiles/android/listProfiles.xhtml?faces-redirect=true";
	}


	/**
	 * Recomputes the purpose flags of each certificate section. All four flags are reset to
	 * "false", and a root certificate always gets System. Every non-certificate section that names
	 * the certificate sets the flag for its type: Email for an exchange client certificate, VPN
	 * for a CA or user certificate, Wi-Fi for a CA or client certificate. SCEP sections set no
	 * flag. Example: a root certificate used as a Wi-Fi CA ends with System and Wi-Fi set to
	 * "true".
	 */
	public void refreshCertificatePurposes() {
		for (ProfileSectionExtended pse : smcProfileContainer.getExtendedProfileSections()) {
			// reset the purpose marks on every cert
			if (AndroidProfileConfigType.pkcs12.toString().equals(pse.getType()) || AndroidProfileConfigType.certificate.toString().equals(pse.getType())) {
				// Each certificate section is expected to carry a name, which is compared with the
				// references below.
				String certName = pse.getSection().getParameterValue("name");

				pse.addParameter("certificatePurposeSystem", "false");
				pse.addParameter("certificatePurposeVpn", "false");
				pse.addParameter("certificatePurposeWifi", "false");
				pse.addParameter("certificatePurposeEmail", "false");

				if (pse.getParameterValue("type").equals("certificate")) {
					// is always a system cert
					pse.addParameter("certificatePurposeSystem", "true");
				}

				// mark the purposes of the sections that reference this cert
				for (ProfileSectionExtended section : smcProfileContainer.getExtendedProfileSections()) {
					// The inner loop skips certificate sections, so certificates never mark each
					// other.
					String type = section.getType();

					if (AndroidProfileConfigType.pkcs12.toString().equals(type) || AndroidProfileConfigType.certificate.toString().equals(type)) {
						continue;
					}

					if (AndroidProfileConfigType.exchangeAccount.toString().equals(type)) {
						if (certName.equals(section.getParameterValue("clientCertificate"))) {
							pse.addParameter("certificatePurposeEmail", "true");
						}
					} else if (AndroidProfileConfigType.vpn.toString().equals(type)) {
						if (certName.equals(section.getParameterValue("caCertificate")) || certName.equals(section.getParameterValue("userCertificate"))) {
							pse.addParameter("certificatePurposeVpn", "true");
						}
					} else if (AndroidProfileConfigType.wifi.toString().equals(type)) {
						if (certName.equals(section.getParameterValue("caCertificate")) || certName.equals(section.getParameterValue("clientCertification"))) {
							pse.addParameter("certificatePurposeWifi", "true");
						}
					}
				}
			}
		}
	}


	/**
	 * Duplicates the stored profile through the service. Once the base check passes, the list page
	 * is returned whether or not the duplication worked; errors only add a message.
	 */
	public String onDuplicateProfile() {
		LOGGER.debug("onDuplicateProfile()");

		// Base-class check; a false result stops here.
		if (!checkDuplicateProfile(false))
			return "";
		try {
			AndroidProfile copied = androidProfileService.duplicate(profile);

			Utilities.addGlobalMessageToContext("profile_duplicated", new String[] { copied.getName() }, FacesMessage.SEVERITY_INFO);

		} catch (NonUniqueException e) {
			LOGGER.error("could not duplicate " + profile + ": " + e.getMessage());
			LOGGER.debug("Stacktrace of caught error", e);
			Utilities.addGlobalMessageToContext("config_android_profile_name_alreadyExists", FacesMessage.SEVERITY_ERROR);
		} catch (Exception e) {
			Utilities.addGlobalMessageToContext("error_occurred", FacesMessage.SEVERITY_ERROR);
			LOGGER.error("could not duplicate " + profile, e);
		}

		return "/content/profiles/android/listProfiles.xhtml";
	}


	/**
	 * Opens the type picker: it clears the previous choice, forces edit mode and rebuilds the
	 * certificate lists that later pages read.
	 */
	public void onAddNewConfig() {
		LOGGER.debug("onAddNewConfig()");

		configOption = null;
		editMode = true;

		// always refresh
		initProfileCertificates();

		currentPage = "/content/profiles/android/afwdo/configs/generalConfig.xhtml";
	}


	/**
	 * Rebuilds the certificate dropdowns from the container. Certificate sections go to the root
	 * or client list by their "type" parameter, and each SCEP alias is offered as a client
	 * certificate too. After sorting with SelectItemComparator, the " - - - " none entry is
	 * inserted at index 0 of the client list only, so it stays first. Example: root "R", client
	 * "C" and SCEP alias "S" give root [R] and client [none, then C and S in comparator order].
	 */
	protected void initProfileCertificates() {
		LOGGER.debug("initProfileCertificates()");

		profileClientCertificates = new ArrayList<SelectItem>();
		profileRootCertificates = new ArrayList<SelectItem>();

		for (ProfileSectionExtended pse : smcProfileContainer.getExtendedProfileSections()) {
			// Root and client certificates share the section type "certificate".
			if (pse.getType().equals("certificate")) {
				String certName = pse.getParameterValue("name");

				if (pse.getParameterValue("type").equals("certificate")) {
					profileRootCertificates.add(new SelectItem(certName, certName));
				} else {
					profileClientCertificates.add(new SelectItem(certName, certName));
				}
			} else if (pse.getType().equals("scep")) {
				String alias = pse.getParameterValue("alias");

				profileClientCertificates.add(new SelectItem(alias, alias));
			}
		}

		Collections.sort(profileClientCertificates, new SelectItemComparator());
		Collections.sort(profileRootCertificates, new SelectItemComparator());

		profileClientCertificates.add(0, new SelectItem(" - - - ", Utilities.getLocalizedMessage("general_none")));
	}


	/**
	 * Starts a new section of the picked type, and valueOf needs configOption to be a constant
	 * name. tmpProfileSectionExtended is cleared so the save handler creates a fresh UUID, and
	 * modifyPayload false makes cancel return to the picker. Each case builds its dropdowns,
	 * resets its fields and selects the page, except the restrictions case, which resets nothing
	 * and keeps the current model values.
	 */
	public void onSelectConfig() {
		LOGGER.debug("onSelectConfig()");

		if (StringUtils.isNotEmpty(configOption))
        {
        	configType = AndroidProfileConfigType.valueOf(configOption);
            tmpProfileSectionExtended = null;

            modifyPayload = false;

            editMode = true;

            switch (configType)
            {
            case passwordPolicy:
                initCodeSelectables();
                initCodeDefault();
                currentPage = "/content/profiles/android/afwdo/configs/code.xhtml";
                break;
            case afw_do:
                initRestrictionsSelectables();
                currentPage = "/content/profiles/android/afwdo/configs/restrictions.xhtml";
                break;
			case afw_runtime_permissions:
				initAppRuntimePermissionsSelectables();
				initAppRuntimePermissionsDefault();
				currentPage = "/content/profiles/android/afwdo/configs/permissions.xhtml";
				break;
			case appProtection:
				initAppProtectionSelectables();
				initAppProtectionDefault();
				currentPage = "/content/profiles/android/afwdo/configs/appProtection.xhtml";
                break;
			case applicationControl:
				initAppControlDefault();
				currentPage = "/content/profiles/android/afwdo/configs/appControl.xhtml";
                break;
            case exchangeAccount:
                initEasSelectables();
                initEasDefault();
                currentPage = "/content/profiles/android/afwdo/configs/eas.xhtml";
                break;
            case wifi:
                initWifiSelectables();
                initWifiDefault();
                currentPage = "/content/profiles/android/afwdo/configs/wifi.xhtml";
                break;
            case vpn:
                initVpnSelectables();
                initVpnDefault();
                currentPage = "/content/profiles/android/afwdo/configs/vpn.xhtml";
                break;
            case certificate:
                initCertificateDefault();
                currentPage = "/content/profiles/android/afwdo/configs/rootCert.xhtml";
                break;
            case pkcs12:
                initCertificateDefault();
                currentPage = "/content/profiles/android/afwdo/configs/clientCert.xhtml";
                break;
			case scep:
				initScepDefault();
				initScepSelectables();
				currentPage = "/content/profiles/android/afwdo/configs/scep.xhtml";
				break;
			case kioskmode:
				initKioskModeSelectables();
				initKioskModeDefault();
				currentPage = "/content/profiles/android/afwdo/configs/kioskMode.xhtml";
				break;
            default:
                break;
            }
        } else {
            // Nothing was picked, so the user is warned and stays on the picker.
            Utilities.addGlobalMessageToContext("general_no_configuration_selected", FacesMessage.SEVERITY_WARN);
        }
	}


	/**
	 * Goes back to the profile overview without changes.
	 */
	public void onCancelSelectConfig() {
		LOGGER.debug("onCancelSelectConfig(");

		currentPage = "/content/profiles/android/afwdo/showAndroidForWorkProfile.xhtml";
	}


	/**
	 * Opens an existing section, addressed by the uuid request parameter, for viewing or editing.
	 * The request map is copied into params first so the uuid and edit mode can be read, and
	 * modifyPayload true makes cancel go back to the overview. The passwordPolicy, afw_do,
	 * afw_runtime_permissions and kioskmode cases do not re-read the section; their pages show the
	 * fields set during init or by the last save.
	 */
	public void onShowConfig() {
		LOGGER.debug("onShowConfig()");

		params.copyRequestParameters(FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap());

		modifyPayload = true;

		String uuid = params.getAsStringParam("smc_param_objectId");
		editMode = params.getParamAsBoolean("smc_param_editMode");

		tmpProfileSectionExtended = smcProfileContainer.getProfileSectionExtended(uuid);

		// valueOf needs the stored type to be a constant name.
		AndroidProfileConfigType ct = AndroidProfileConfigType.valueOf(tmpProfileSectionExtended.getType());

		// A certificate whose "type" is pkcs12 is shown on the client certificate page.
		if (ct.equals(AndroidProfileConfigType.certificate) && tmpProfileSectionExtended.getParameterValue("type").equals("pkcs12")) {
			ct = AndroidProfileConfigType.pkcs12;
		}

		// always refresh
		initProfileCertificates();

		switch (ct) {
		case passwordPolicy:
			initCodeSelectables();
			currentPage = "/content/profiles/android/afwdo/configs/code.xhtml";
			break;
		case afw_do:
			currentPage = "/content/profiles/android/afwdo/configs/restrictions.xhtml";
			break;
			case afw_runtime_permissions:
				initAppRuntimePermissionsSelectables();
				currentPage = "/content/profiles/android/afwdo/configs/permissions.xhtml";
				break;
            case appProtection:
                initAppProtectionSelectables();
                currentPage = "/content/profiles/android/afwdo/configs/appProtection.xhtml";
                sectionType = "appProtection";
                initAppProtectionFromProfile(tmpProfileSectionExtended);
			    break;
            case applicationControl:
                currentPage = "/content/profiles/android/afwdo/configs/appControl.xhtml";
                sectionType = "applicationControl";
                initAppControlFromProfile(tmpProfileSectionExtended);
                break;
		case exchangeAccount:
			initEasSelectables();
			initEasFromProfile(tmpProfileSectionExtended);
			currentPage = "/content/profiles/android/afwdo/configs/eas.xhtml";
			break;
		case wifi:
			initWifiSelectables();
			initWifiFromProfile(tmpProfileSectionExtended);
			currentPage = "/content/profiles/android/afwdo/configs/wifi.xhtml";
			break;
		case vpn:
			initVpnSelectables();
			initVpnFromProfile(tmpProfileSectionExtended);
			currentPage = "/content/profiles/android/afwdo/configs/vpn.xhtml";
			break;
		case certificate:
			initCertificateFromProfile(tmpProfileSectionExtended);
			currentPage = "/content/profiles/android/afwdo/configs/rootCert.xhtml";
			break;
		case pkcs12:
			initCertificateFromProfile(tmpProfileSectionExtended);
			currentPage = "/content/profiles/android/afwdo/configs/clientCert.xhtml";
			break;
		case scep:
			initScepFromProfile(tmpProfileSectionExtended);
			currentPage = "/content/profiles/android/afwdo/configs/scep.xhtml";
			break;
		case kioskmode:
			initKioskModeSelectables();
			currentPage = "/content/profiles/android/afwdo/configs/kioskMode.xhtml";
			break;
		// afw_work_challenge reuses the code dropdowns on its own page.
		case afw_work_challenge:
			initCodeSelectables();
			currentPage = "/content/profiles/android/afwdo/configs/challenge.xhtml";
			break;
		default:
			break;
		}

	}


	/**
	 * Removes the section named by the uuid request parameter and resets the state tied to its
	 * type: configured flags and the app group properties kept on the profile. A certificate
	 * section that another section still references is refused with an error and kept.
	 */
	public void onDeleteConfig() {
		LOGGER.debug("onDeleteConfig()");

		params.copyRequestParameters(FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap());

		String uuid = params.getAsStringParam("smc_param_objectId");
		String type = smcProfileContainer.getProfileSectionExtended(uuid).getType();

		if (type.equals(AndroidProfileConfigType.passwordPolicy.toString())) {
			codeConfigured = false;
		} else if (type.equals(AndroidProfileConfigType.restrictions.toString())) {
			restrictionsConfigured = false;
			// The app group id lives on the profile, so it is removed together with the section.
			profile.removeProperty("AppReputationIdRestrictionsBlackWhiteList");
		} else if (type.equals(AndroidProfileConfigType.afw_runtime_permissions.toString())) {
			appRuntimepermissionsConfigured = false;
		} else if (type.equals(AndroidProfileConfigType.restrictionsKnox.toString())) {
			profile.removeProperty("AppReputationIdContainerBlackWhiteList");
		} else if (type.equals(AndroidProfileConfigType.appProtection.toString())) {
            appProtectionConfigured = false;
            // App protection resets both its selection and its loaded group so a later section
            // starts empty.
            profile.removeProperty("AppReputationIdForAppProtection");
			appProtectionAppReputation = null;
    	    appProtectionAppReputationSelected = null;
		} else if (type.equals(AndroidProfileConfigType.applicationControl.toString())) {
			appControlConfigured = false;
			profile.removeProperty("AppReputationIdForAppControl");
			appControlAppReputation = null;
			appControlAppReputationSelected = null;
		} else if (type.equals(AndroidProfileConfigType.pkcs12.toString())) {
			ProfileSectionExtended pse = smcProfileContainer.getProfileSectionExtended(uuid);

			// Refused while an EAS, SCEP, VPN or Wi-Fi section still names this certificate.
			if (isCertReferencedInPayload(pse)) {
				Utilities.addGlobalMessageToContext(
						"config_general_dalvavioContainer_dalvavioContainerGeneral_certificate_certificateInPayload",
						FacesMessage.SEVERITY_ERROR);
				return;
			}
		} else if (type.equals(AndroidProfileConfigType.certificate.toString())) {
			ProfileSectionExtended pse = smcProfileContainer.getProfileSectionExtended(uuid);

			if (isCertReferencedInPayload(pse)) {
				Utilities.addGlobalMessageToContext(
						"config_general_dalvavioContainer_dalvavioContainerGeneral_certificate_certificateInPayload",
						FacesMessage.SEVERITY_ERROR);
				return;
			}
		} else if (type.equals(AndroidProfileConfigType.kioskmode.toString())) {
			kioskModeConfigured = false;
			profile.removeProperty("AppReputationIdAfwKioskMode");
		} else if (type.equals(AndroidProfileConfigType.exchangeAccount.toString())) {
			easConfigured = false;
		}

		// Reached for every type except a referenced certificate.
		smcProfileContainer.removeProfileSectionExtended(uuid);
	}


	/**
	 * modifyPayload is true when an existing section was opened, so cancel returns to the
	 * overview; for a new section it returns to the picker.
	 */
	public void onCancelConfig() {
		LOGGER.debug("onCancelConfig()");
		if (modifyPayload) {
			currentPage = "/content/profiles/android/afwdo/showAndroidForWorkProfile.xhtml";
		} else {
			currentPage = "/content/profiles/android/afwdo/configs/generalConfig.xhtml";
		}
	}



    /**
     * Tells whether any non-certificate section names this certificate: as an EAS
     * clientCertificate, as a SCEP section whose caAlias and name both equal it, as a VPN
     * caCertificate or userCertificate, or as a Wi-Fi caCertificate or clientCertification.
     * Example: a VPN with caCertificate "Root1" makes "Root1" referenced.
     */
    protected boolean isCertReferencedInPayload(ProfileSectionExtended pse) {
        String certName = pse.getSection().getParameterValue("name");
        for (ProfileSectionExtended section : smcProfileContainer.getExtendedProfileSections()) {
            String type = section.getType();
            if (!(AndroidProfileConfigType.pkcs12.toString().equals(type) || AndroidProfileConfigType.certificate.toString().equals(type))) {
                if (AndroidProfileConfigType.exchangeAccount.toString().equals(type) && certName.equals(section.getParameterValue("clientCertificate"))) {
                    return true;
                }
                if (AndroidProfileConfigType.scep.toString().equals(type) && certName.equals(section.getParameterValue("caAlias")) && certName.equals(section.getParameterValue("name"))) {
                    return true;
                }
                if (AndroidProfileConfigType.vpn.toString().equals(type) && (certName.equals(section.getParameterValue("caCertificate")) || certName.equals(section.getParameterValue("userCertificate")))) {
                    return true;
                }
                if (AndroidProfileConfigType.wifi.toString().equals(type) && (certName.equals(section.getParameterValue("caCertificate")) || certName.equals(section.getParameterValue("clientCertification")))) {
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * Values are the SCEP_ALTERNATIVE_SUBJECT_NAME codes with localized labels.
     */
    protected void initScepSelectables() {
        selectableScepAlternativeSubjectType = new ArrayList<>();
        selectableScepAlternativeSubjectType.add(new SelectItem("none", Utilities.getLocalizedMessage("config_appleiphone_editConfiguration_scep_alternativeSubjectName_settings_none")));
        selectableScepAlternativeSubjectType.add(new SelectItem("rfc822", Utilities.getLocalizedMessage("config_appleiphone_editConfiguration_scep_alternativeSubjectName_settings_rfc822Name")));
        selectableScepAlternativeSubjectType.add(new SelectItem("dns", Utilities.getLocalizedMessage("config_appleiphone_editConfiguration_scep_alternativeSubjectName_settings_dnsName")));
        selectableScepAlternativeSubjectType.add(new SelectItem("uri", Utilities.getLocalizedMessage("config_appleiphone_editConfiguration_scep_alternativeSubjectName_settings_uniformResourceIdentifier")));
    }


    /**
     * Fills the SCEP fields from a section; fields whose parameter is absent keep their previous
     * value. The alternative subject name is checked as rfc822Name, then dNSName, then
     * uniformResourceIdentifier, so when several are present the last one found wins. keyUsage
     * "1", "4" and "5" map to signature, encipherment and both; any other present value clears
     * both flags.
     */
    protected void initScepFromProfile(ProfileSectionExtended pse) {
        LOGGER.debug("initScepFromProfile()");
        tmpProfileSectionExtended = pse;
        if (pse.getParameter("caAlias") != null) {
            scepCaCertificate = pse.getParameterValue("caAlias");
        }
        if (pse.getParameter("subject") != null) {
            scepSubject = pse.getParameterValue("subject");
        }
        if (pse.getParameter("url") != null) {
            scepUrl = pse.getParameterValue("url");
        }
        if (pse.getParameter("challenge") != null) {
            scepChallenge = pse.getParameterValue("challenge");
        }
        if (pse.getParameter("alias") != null) {
            scepCertificateAlias = pse.getParameterValue("alias");
        }
        if (pse.getParameter("keySize") != null) {
            scepKeySize = pse.getParameterValue("keySize");
        }

        // Starts from "none"; any alternative name found below overrides it.
        scepAlternativeSubjectType = "none";
        if (pse.getParameter("rfc822Name") != null) {
            scepSubjectAltName = pse.getParameterValue("rfc822Name");
            scepAlternativeSubjectType = "rfc822";
        }
        if (pse.getParameter("dNSName") != null) {
            scepSubjectAltName = pse.getParameterValue("dNSName");
            scepAlternativeSubjectType = "dns";
        }
        if (pse.getParameter("uniformResourceIdentifier") != null) {
            scepSubjectAltName = pse.getParameterValue("uniformResourceIdentifier");
            scepAlternativeSubjectType = "uri";
        }
        if (pse.getParameter("ntPrincipalName") != null) {
            scepSubjectAltNtUserName = pse.getParameterValue("ntPrincipalName");
        }
        scepAlternativeSubjectTypeNone = false;
        if (scepAlternativeSubjectType.equals("none")) {
            scepAlternativeSubjectTypeNone = true;
        }

        // Without keyUsage, both flags keep their previous values.
        if (pse.getParameter("keyUsage") != null) {
            // key usage values:
            // USE_FOR_DIGITAL_SIGNATURE=1;
            // USE_FOR_KEY_ENCIPHERMENT=4;
            // USE_FOR_BOTH=5;
            if ("1".equals(pse.getParameterValue("keyUsage"))) {
                scepUseForKeyEncryption = false;
                scepUseDigitalSignature = true;
            } else if ("4".equals(pse.getParameterValue("keyUsage"))) {
                scepUseForKeyEncryption = true;
                scepUseDigitalSignature = false;
            } else if ("5".equals(pse.getParameterValue("keyUsage"))) {
                scepUseForKeyEncryption = true;
                scepUseDigitalSignature = true;
            } else {
                scepUseForKeyEncryption = false;
                scepUseDigitalSignature = false;
            }
        }
    }


    /**
     * Defaults for a new SCEP section: no alternative name, no key usage, and literal tokens for
     * URL, challenge and subject. The subject token already contains "CN=", which onSaveScep
     * requires. scepSubjectAltNtUserName is not reset here.
     */
    protected void initScepDefault() {
        LOGGER.debug("initScepDefault()");
        scepAlternativeSubjectTypeNone = true;
        scepAlternativeSubjectType = "none";
        scepCertificateAlias = null;
        scepKeySize = null;
        scepSubjectAltName = null;
        scepCaCertificate = null;
        scepUseDigitalSignature = false;
        scepUseForKeyEncryption = false;
        scepUrl = "%_SCEPPROXYURL_%";
        scepChallenge = "%_CACHALLENGE_%";
        scepSubject = "CN=%_DEVPROP(serial_number)_%";
    }


    /**
     * The cast assumes the component submits a String. Switching to "none" also clears both
     * alternative name values, so they are not saved later.
     */
    public void onSelectScepAlternativeSubjectType(ValueChangeEvent event) {
        LOGGER.info("onSelectScepAlternativeSubjectType");
        String newValue = (String) event.getNewValue();
        scepAlternativeSubjectTypeNone = false;
        if (newValue.equals("none")) {
            scepAlternativeSubjectTypeNone = true;
            scepSubjectAltName = null;
            scepSubjectAltNtUserName = null;
        }
    }


    /**
     * Validates and saves a SCEP section. The subject, when set, must contain "CN=", and a CA
     * certificate other than " - - - " must be chosen; a null subject passes the CN check. The
     * section is rebuilt with the old UUID when editing and gets keyType RSA and caAlias. When a
     * certificate section with that name exists it also gets caFingerprint, the SHA-256 hex of
     * that certificate, and name. Optional values are added only when non-null, and keyUsage is
     * "5", "4", "1" or "0".
     */
    public void onSaveScep() {
        LOGGER.debug("onSaveScep()");

        // check if CN= is included in subject String
        if (scepSubject != null && !scepSubject.contains("CN=")) {
            Utilities.addGlobalMessageToContext("config_appleiphone_editConfiguration_scep_scepSubjectMustContainCN", FacesMessage.SEVERITY_ERROR);
            return;
        }

        // a CA certificate must be selected
        if (StringUtils.isEmpty(scepCaCertificate) || scepCaCertificate.equals(" - - - ")) {
            Utilities.addErrorToComponent("androidProfileForm:androidProfileCaCertSelect",
                    "javax.faces.component.UIInput.REQUIRED",
                    "javax.faces.component.UIInput.REQUIRED",
                    FacesMessage.SEVERITY_ERROR);
            return;
        }

        if (tmpProfileSectionExtended != null) {
            tmpProfileSectionExtended = new ProfileSectionExtended(
                    new ProfileSection("scep", "1", tmpProfileSectionExtended.getUuid(), scepCertificateAlias));
        } else {
            tmpProfileSectionExtended = new ProfileSectionExtended(new ProfileSection("scep", "1", UUID.randomUUID()
                    .toString(), scepCertificateAlias));
        }

        tmpProfileSectionExtended.addParameter("keyType", "RSA");
        tmpProfileSectionExtended.addParameter("caAlias", scepCaCertificate);

        try {
            // When no certificate section carries the chosen name, neither a fingerprint nor a
            // name parameter is added.
            for (ProfileSectionExtended section : smcProfileContainer.getExtendedProfileSections()) {
                if (section.getType().equals("certificate")) {
                    String certName = section.getParameterValue("name");
                    if (scepCaCertificate.equals(certName)) {
                        String certValue = section.getParameter("value").getValue();
                        // calculateHash throws on an unreadable certificate; the catch reports it
                        // and nothing is stored.
                        tmpProfileSectionExtended.addParameter("caFingerprint", calculateHash(certValue));
                        tmpProfileSectionExtended.addParameter("name", certName);
                        break;
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.warn("could not read x.509 certificate", e);
            Utilities.addGlobalMessageToContext("x509_cert_not_readable", FacesMessage.SEVERITY_ERROR);
            return;
        }

        if (scepSubject != null) {
            tmpProfileSectionExtended.addParameter("subject", scepSubject);
        }
        if (scepUrl != null) {
            tmpProfileSectionExtended.addParameter("url", scepUrl);
        }
        if (scepChallenge != null) {
            tmpProfileSectionExtended.addParameter("challenge", scepChallenge);
        }
        if (scepCertificateAlias != null) {
            tmpProfileSectionExtended.addParameter("alias", scepCertificateAlias);
        }
        if (scepKeySize != null) {
            tmpProfileSectionExtended.addParameter("keySize", scepKeySize);
        }
        // "none" writes no alternative name, but ntPrincipalName is still written when set.
        if (scepAlternativeSubjectType != null) {
            if ("rfc822".equals(scepAlternativeSubjectType)) {
                // scepSubjectAltName is a rfc822Name
                tmpProfileSectionExtended.addParameter("rfc822Name", scepSubjectAltName);
            } else if ("dns".equals(scepAlternativeSubjectType)) {
                // scepSubjectAltName is a dNSName
                tmpProfileSectionExtended.addParameter("dNSName", scepSubjectAltName);
            } else if ("uri".equals(scepAlternativeSubjectType)) {
                // scepSubjectAltName is a uniformResourceIdentifier
                tmpProfileSectionExtended.addParameter("uniformResourceIdentifier", scepSubjectAltName);
            }
            if (scepSubjectAltNtUserName != null) {
                tmpProfileSectionExtended.addParameter("ntPrincipalName", scepSubjectAltNtUserName);
            }
        }

        // Example: both boxes ticked give "5", encipherment only gives "4" and signature only
        // gives "1".
        if (scepUseForKeyEncryption && scepUseDigitalSignature) {
            tmpProfileSectionExtended.addParameter("keyUsage", "5");
        } else if (scepUseForKeyEncryption) {
            tmpProfileSectionExtended.addParameter("keyUsage", "4");
        } else if (scepUseDigitalSignature) {
            tmpProfileSectionExtended.addParameter("keyUsage", "1");
        } else {
            tmpProfileSectionExtended.addParameter("keyUsage", "0");
        }

        tmpProfileSectionExtended.setSectionName(Utilities
                .getLocalizedMessage("config_appleiphone_configurationGeneral_scep"));
        tmpProfileSectionExtended.setDescription(scepCertificateAlias);
        tmpProfileSectionExtended.setDetails(scepUrl);

        // Cleared so the next page starts with a new section.
        smcProfileContainer.addOrReplaceProfileSectionExtended(tmpProfileSectionExtended);
        tmpProfileSectionExtended = null;

        currentPage = "/content/profiles/android/afwdo/showAndroidForWorkProfile.xhtml";
    }


    /**
     * Kiosk type "0" needs a typed package, "1" a package from the list and "2" a group id; type
     * "-1" always passes. Each failure shows the package_not_given message.
     */
    private boolean validateKioskMode() {
        boolean isValid = true;

        if ("0".equals(kioskModeType) && StringUtils.isBlank(kioskModeIdentifier)) {
            isValid = false;
            Utilities.addGlobalMessageToContext("package_not_given", FacesMessage.SEVERITY_ERROR);
        } else if ("1".equals(kioskModeType) && StringUtils.isBlank(selectedApp)) {
            isValid = false;
            Utilities.addGlobalMessageToContext("package_not_given", FacesMessage.SEVERITY_ERROR);
        } else if ("2".equals(kioskModeType) && kioskModeSelectedAppGroup == null) {
            isValid = false;
            Utilities.addGlobalMessageToContext("package_not_given", FacesMessage.SEVERITY_ERROR);
        }

        return isValid;
    }


    /**
     * Type codes with labels. The app list is built once per view, because the null check skips
     * later calls.
     */
    private void initKioskModeSelectables() {

        selectableKioskModeTypes = new ArrayList<>();
        selectableKioskModeTypes.add(new SelectItem("-1", Utilities.getLocalizedMessage("general_none")));
        selectableKioskModeTypes.add(new SelectItem("0", Utilities.getLocalizedMessage("config_android_editConfiguration_appProtection_selectCustomApp")));
        selectableKioskModeTypes.add(new SelectItem("1", Utilities.getLocalizedMessage("config_android_editConfiguration_appProtection_selectAppsFromList")));
        selectableKioskModeTypes.add(new SelectItem("2", Utilities.getLocalizedMessage("config_android_editConfiguration_appControl_appGroup")));

        if (selectableAppsAndroid == null) {
            selectableAppsAndroid = Utilities.getListOfUniqueApps(deviceService, applicationService, OsPlatform.android, mapIdentifierToName, null);
        }

    }


    /**
     * Fills the kiosk fields from a section, parsing the three flags only when present. The app
     * group comes from the profile property, not from the section. The type is then derived: a
     * package gives "0", a group "2", otherwise "-1". A package that was picked from the list
     * ("1") therefore reopens as a custom package "0", because both are stored as kioskPackage.
     */
    private void initKioskModeFromProfile(ProfileSectionExtended pse) {

        LOGGER.debug("initKioskModeFromProfile()");

        tmpProfileSectionExtended = pse;

        // kiosk package
        if (pse.getParameter("kioskPackage") != null) {
            kioskModeIdentifier = pse.getParameterValue("kioskPackage");
        }

        // test for afw specific fields
        if (pse.getParameter("kioskAllowVolumeChange") != null) {
            kioskAllowVolumeChange = Boolean.parseBoolean(pse.getParameterValue("kioskAllowVolumeChange"));
        }

        if (pse.getParameter("kioskDisableKeyguard") != null) {
            kioskDisableKeyguard = Boolean.parseBoolean(pse.getParameterValue("kioskDisableKeyguard"));
        }

        if (pse.getParameter("kioskStayOnWhilePluggedIn") != null) {
            kioskStayOnWhilePluggedIn = Boolean.parseBoolean(pse.getParameterValue("kioskStayOnWhilePluggedIn"));
        }

        // check if an app group is configured
        final String managedObjectProperty = "AppReputationIdAfwKioskMode";
        // The group id lives on the profile under AppReputationIdAfwKioskMode.
        if (profile.getPropertyValue(managedObjectProperty) != null) {
            kioskModeAppReputation = loadAppReputation(managedObjectProperty);
        }

        if (kioskModeAppReputation != null) {
            kioskModeSelectedAppGroup = kioskModeAppReputation.getAppReputationId();
        }

        // Set right preference panel to open
        if (kioskModeIdentifier != null) {
            kioskModeType = "0";
        } else if (kioskModeSelectedAppGroup != null) {
            kioskModeType = "2";
        } else {
            kioskModeType = "-1";
        }
    }


    /**
     * Defaults for a new kiosk section: no package, volume change allowed, keyguard kept, stay on
     * while plugged in, type "-1". The selected app and app group keep whatever they held.
     */
    private void initKioskModeDefault() {
        LOGGER.debug("initKioskModeDefault()");
        kioskModeIdentifier = null;
        kioskAllowVolumeChange = true;
        kioskDisableKeyguard = false;
        kioskStayOnWhilePluggedIn = true;
        kioskModeType = "-1";
    }


    /**
     * Validates the input, rebuilds the section with the old UUID when editing, writes the package
     * or app group for the chosen type plus the three flags, and stores it. The group property is
     * removed first and set again only for type "2" with a non-empty group, so a group with no
     * apps leaves neither group nor property. Type "-1" writes only the flags.
     */
    public void onSaveKioskMode() {

        LOGGER.debug("onSaveKioskMode()");

        //validation
        if (!validateKioskMode()) {
            return;
        }

        // we use same uuid if we update the profile
        if (tmpProfileSectionExtended != null) {
            tmpProfileSectionExtended = new ProfileSectionExtended(
                    new ProfileSection("kioskmode", "1", tmpProfileSectionExtended.getUuid(), "Kiosk mode Configuration"));
        } else {
            tmpProfileSectionExtended = new ProfileSectionExtended(new ProfileSection("kioskmode",
                    "1", UUID.randomUUID().toString(), "Kiosk mode Configuration"));
        }

        final String managedObjectProperty = "AppReputationIdAfwKioskMode";

        // remove old app reputation stored in managed object property
        profile.removeProperty(managedObjectProperty);

        // set app group, app or custom app depending on selection
        if ("0".equals(kioskModeType)) {
            // Custom packages are trimmed, both in the parameter and in the description.
            tmpProfileSectionExtended.addParameter("kioskPackage", kioskModeIdentifier.trim());
        } else if ("1".equals(kioskModeType)) {
            tmpProfileSectionExtended.addParameter("kioskPackage", selectedApp);
        } else if ("2".equals(kioskModeType)) {
            // reference app reputation in managed object properties
            kioskModeAppReputation = loadAppReputation(kioskModeSelectedAppGroup);
            // A missing or empty group produces neither parameter nor property.
            final AppReputationListJson appRepListJson = loadAppReputationListJson(kioskModeAppReputation);
            // only run if appGroup is set and app list is not empty
            if (appRepListJson != null && !appRepListJson.getApps().isEmpty()) {
                profile.setProperty(managedObjectProperty, kioskModeSelectedAppGroup.toString());
                try {
                    AppReputationUtils.addAppReputationListAsAppDescriptionListToExtendedProfileSection(appRepListJson, tmpProfileSectionExtended, "kioskAppGroup");
                } catch (Exception e) {
                    LOGGER.error("could not write app groups for kiosk mode to json", e);
                    Utilities.addGlobalMessageToContext("error_occurred", FacesMessage.SEVERITY_ERROR);
                    // On a JSON write failure the section is not stored, but the profile property
                    // set just above remains.
                    return;
                }
            }
        }


        // add afw specific values
        tmpProfileSectionExtended.addParameter("kioskAllowVolumeChange", String.valueOf(kioskAllowVolumeChange));
        tmpProfileSectionExtended.addParameter("kioskDisableKeyguard", String.valueOf(kioskDisableKeyguard));
        tmpProfileSectionExtended.addParameter("kioskStayOnWhilePluggedIn", String.valueOf(kioskStayOnWhilePluggedIn));

        tmpProfileSectionExtended.setSectionName(Utilities.getLocalizedMessage("config_android_editConfiguration_generalKioskMode"));

        // The description is set only for types "0" and "1".
        if ("0".equals(kioskModeType)) {
            tmpProfileSectionExtended.setDescription(kioskModeIdentifier.trim());
        } else if ("1".equals(kioskModeType)) {
            tmpProfileSectionExtended.setDescription(selectedApp);
        }

        smcProfileContainer.addOrReplaceProfileSectionExtended(tmpProfileSectionExtended);

        kioskModeConfigured = true;

        // go back to overview dialog
        currentPage = "/content/profiles/android/afwdo/showAndroidForWorkProfile.xhtml";
    }


    /**
     * Returns the SHA-256 fingerprint of a Base64 X.509 certificate as lowercase hex. It decodes
     * the value, parses the certificate, digests its encoded form and formats each byte; any
     * failure is rethrown as CertificateException.
     */
    protected String calculateHash(String certValue) throws CertificateException {
        final byte[] decodedValue = Base64.decodeBase64(certValue);
        try (InputStream in = new ByteArrayInputStream(decodedValue)) {
            final CertificateFactory cf = CertificateFactory.getInstance("X.509");
            final X509Certificate cert = (X509Certificate) cf.generateCertificate(in);
            final byte[] result = DigestUtils.sha256(cert.getEncoded());
            // A 32-byte digest gives 64 characters. Example: byte -1 masks to 255, plus 256 is
            // 511, hex "1ff", trimmed to "ff"; byte 10 gives "10a", trimmed to "0a".
            final StringBuilder sb = new StringBuilder();
            for (int i = 0; i < result.length; ++i) {
                // two lowercase hex digits per byte, keeping the leading zero
                sb.append(Integer.toString((result[i] & 0xff) + 0x100, 16).substring(1));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new CertificateException("could not calculate certificate hash", e);
        }
    }


    /**
     * Builds the code page dropdowns. Minimum length runs from 4 to 16, and inactivity is in
     * seconds from "0" (shown "--") to "3600", one hour. Failed attempts offer "0" and 4 to 10,
     * letters 1 to 10, and history "0" and 1 to 10. Lower case, upper case and non-letter offer
     * "0" and 1 to 5; numeric and symbols offer 1 to 5 without "0".
     */
    protected void initCodeSelectables() {
        LOGGER.debug("initCodeSelectables()");

        selectablePasswordType = new ArrayList<SelectItem>();
        selectablePasswordType.add(new SelectItem("2", Utilities.getLocalizedMessage("config_android_editConfiguration_code_typeAny")));
        selectablePasswordType.add(new SelectItem("3", Utilities.getLocalizedMessage("config_android_editConfiguration_code_typeAlphabetic")));
        selectablePasswordType.add(new SelectItem("1", Utilities.getLocalizedMessage("config_android_editConfiguration_code_typePin")));
        selectablePasswordType.add(new SelectItem("0", Utilities.getLocalizedMessage("config_android_editConfiguration_code_typeAlphanumeric")));
        selectablePasswordType.add(new SelectItem("4", Utilities.getLocalizedMessage("config_android_editConfiguration_code_typeComplex")));

        selectablePasswordPolicyMinLength = new ArrayList<SelectItem>();
        for (int i = 4; i <= 16; i++) {
            selectablePasswordPolicyMinLength.add(new SelectItem(String.valueOf(i), String.valueOf(i)));
        }

        selectablePasswordPolicyMaxInactivitiy = new ArrayList<SelectItem>();
        selectablePasswordPolicyMaxInactivitiy.add(new SelectItem("0", "--"));
        selectablePasswordPolicyMaxInactivitiy.add(new SelectItem("15", Utilities.getLocalizedMessage("general_interval_15seconds")));
        selectablePasswordPolicyMaxInactivitiy.add(new SelectItem("30", Utilities.getLocalizedMessage("general_interval_30seconds")));
        selectablePasswordPolicyMaxInactivitiy.add(new SelectItem("60", Utilities.getLocalizedMessage("general_interval_1minute")));
        selectablePasswordPolicyMaxInactivitiy.add(new SelectItem("120", Utilities.getLocalizedMessage("general_interval_2minutes")));
        selectablePasswordPolicyMaxInactivitiy.add(new SelectItem("180", Utilities.getLocalizedMessage("general_interval_3minutes")));
        selectablePasswordPolicyMaxInactivitiy.add(new SelectItem("240", Utilities.getLocalizedMessage("general_interval_4minutes")));
        selectablePasswordPolicyMaxInactivitiy.add(new SelectItem("300", Utilities.getLocalizedMessage("general_interval_5minutes")));
        selectablePasswordPolicyMaxInactivitiy.add(new SelectItem("600", Utilities.getLocalizedMessage("general_interval_10minutes")));
        selectablePasswordPolicyMaxInactivitiy.add(new SelectItem("900", Utilities.getLocalizedMessage("general_interval_15minutes")));
        selectablePasswordPolicyMaxInactivitiy.add(new SelectItem("1800", Utilities.getLocalizedMessage("general_interval_30minutes")));
        selectablePasswordPolicyMaxInactivitiy.add(new SelectItem("3600", Utilities.getLocalizedMessage("general_interval_1hour")));

        selectablePasswordPolicyMaxFailedAttempts = new ArrayList<SelectItem>();
        selectablePasswordPolicyMaxFailedAttempts.add(new SelectItem("0", "--"));
        for (int i = 4; i <= 10; i++) {
            selectablePasswordPolicyMaxFailedAttempts.add(new SelectItem(String.valueOf(i), String.valueOf(i)));
        }

        selectablePasswordPolicyMinLetters = new ArrayList<SelectItem>();
        selectablePasswordPolicyMinHistoryLength = new ArrayList<SelectItem>();

        selectablePasswordPolicyMinHistoryLength.add(new SelectItem("0", "--"));

        for (int i = 1; i <= 10; i++) {
            selectablePasswordPolicyMinLetters.add(new SelectItem(String.valueOf(i), String.valueOf(i)));
            selectablePasswordPolicyMinHistoryLength.add(new SelectItem(String.valueOf(i), String.valueOf(i)));
        }

        selectablePasswordPolicyMinLowerCase = new ArrayList<SelectItem>();
        selectablePasswordPolicyMinLowerCase.add(new SelectItem("0", "--"));
        selectablePasswordPolicyMinUpperCase = new ArrayList<SelectItem>();
        selectablePasswordPolicyMinUpperCase.add(new SelectItem("0", "--"));
        selectablePasswordPolicyMinNonLetter = new ArrayList<SelectItem>();
        selectablePasswordPolicyMinNonLetter.add(new SelectItem("0", "--"));
        selectablePasswordPolicyMinNumeric = new ArrayList<SelectItem>();
        selectablePasswordPolicyMinSymbol = new ArrayList<SelectItem>();

        for (int i = 1; i <= 5; i++) {
            // One SelectItem instance is shared by all five lists for each number.
            SelectItem newItem = new SelectItem(String.valueOf(i), String.valueOf(i));
            selectablePasswordPolicyMinLowerCase.add(newItem);
            selectablePasswordPolicyMinUpperCase.add(newItem);
            selectablePasswordPolicyMinNonLetter.add(newItem);
            selectablePasswordPolicyMinNumeric.add(newItem);
            selectablePasswordPolicyMinSymbol.add(newItem);
        }
    }


    /**
     * Fills the code fields from a section; parameters that are absent keep the field's previous
     * value. The show flags are only switched on here, never off.
     */
    protected void initCodeFromProfile(ProfileSectionExtended pse) {
        LOGGER.debug("initCodeFromProfile()");
        
        tmpProfileSectionExtended = pse;

        if (pse.getParameter("complexity") != null) {
            passwordType = pse.getParameterValue("complexity");
            if ("4".equals(passwordType)) {
                showCodeLength = true;
                showCodeComplex = true;
            } else if (!"2".equals(passwordType)) {
                showCodeLength = true;
            }
        }

        if (pse.getParameter("expirationTimeout") != null) {
            passwordPolicyExpirationTimeInDay = pse.getParameterValue("expirationTimeout");
        }

        if (pse.getParameter("historyLength") != null) {
            passwordPolicyMinHistoryLength = pse.getParameterValue("historyLength");
        }

        if (pse.getParameter("maximumTimeToLock") != null) {
            passwordPolicyMaxInactivity = pse.getParameterValue("maximumTimeToLock");
        }

        if (pse.getParameter("minimumLength") != null) {
            passwordPolicyMinLength = pse.getParameterValue("minimumLength");
        }

        if (pse.getParameter("minimumLetters") != null) {
            passwordPolicyMinLetters = pse.getParameterValue("minimumLetters");
        }

        if (pse.getParameter("minimumLowerCase") != null) {
            passwordPolicyMinLowerCase = pse.getParameterValue("minimumLowerCase");
        }

        if (pse.getParameter("minimumNonLetter") != null) {
            passwordPolicyMinNonLetter = pse.getParameterValue("minimumNonLetter");
        }

        if (pse.getParameter("minimumNumeric") != null) {
            passwordPolicyMinNumeric = pse.getParameterValue("minimumNumeric");
        }

        if (pse.getParameter("minimumSymbols") != null) {
            passwordPolicyMinSymbol = pse.getParameterValue("minimumSymbols");
        }

        if (pse.getParameter("minimumUpperCase") != null) {
            passwordPolicyMinUpperCase = pse.getParameterValue("minimumUpperCase");
        }

        if (pse.getParameter("deviceWipeThreshold") != null) {
            passwordPolicyMaxFailedAttempts = pse.getParameterValue("deviceWipeThreshold");
        }
    }


    /**
     * Defaults: type "2", no limits, and both show flags off.
     */
    protected void initCodeDefault() {
        LOGGER.debug("initCodeDefault()");
        passwordType = "2";
        showCodeLength = false;
        showCodeComplex = false;
        passwordPolicyMinLength = null;
        passwordPolicyMaxInactivity = null;
        passwordPolicyExpirationTimeInDay = null;
        passwordPolicyMinLetters = null;
        passwordPolicyMinLowerCase = null;
        passwordPolicyMinNonLetter = null;
        passwordPolicyMinNumeric = null;
        passwordPolicyMinSymbol = null;
        passwordPolicyMinUpperCase = null;
        passwordPolicyMinHistoryLength = null;
        passwordPolicyMaxFailedAttempts = null;
    }


    /**
     * Saves the passwordPolicy section. complexity is always written, and each limit is written
     * only when the type is not "2" and the field is non-null. For type "2" the fields are reset
     * instead, so the details show only the type. Example: type "0", length "8" and attempts "0"
     * give the type and alphanumeric labels plus ", " with the length label and "8"; the "0"
     * attempts are left out.
     */
    public void onSaveCode() {
        LOGGER.debug("onSaveCode()");

        String sectionName = "passwordPolicy";
        String name = "SMC Password Policy";

        if (tmpProfileSectionExtended != null) {
            tmpProfileSectionExtended = new ProfileSectionExtended(new ProfileSection(sectionName, "1", tmpProfileSectionExtended.getUuid(), name));
        } else {
            tmpProfileSectionExtended = new ProfileSectionExtended(new ProfileSection(sectionName, "1", UUID.randomUUID().toString(), name));
        }

        tmpProfileSectionExtended.addParameter("complexity", passwordType);

        if (!"2".equals(passwordType)) {

            if (passwordPolicyExpirationTimeInDay != null) {
                tmpProfileSectionExtended.addParameter("expirationTimeout", passwordPolicyExpirationTimeInDay);
            }

            if (passwordPolicyMinHistoryLength != null) {
                tmpProfileSectionExtended.addParameter("historyLength", passwordPolicyMinHistoryLength);
            }

            if (passwordPolicyMaxInactivity != null) {
                tmpProfileSectionExtended.addParameter("maximumTimeToLock", passwordPolicyMaxInactivity);
            }

            if (passwordPolicyMinLength != null) {
                tmpProfileSectionExtended.addParameter("minimumLength", passwordPolicyMinLength);
            }

            if (passwordPolicyMinLetters != null) {
                tmpProfileSectionExtended.addParameter("minimumLetters", passwordPolicyMinLetters);
            }

            if (passwordPolicyMinLowerCase != null) {
                tmpProfileSectionExtended.addParameter("minimumLowerCase", passwordPolicyMinLowerCase);
            }

            if (passwordPolicyMinNonLetter != null) {
                tmpProfileSectionExtended.addParameter("minimumNonLetter", passwordPolicyMinNonLetter);
            }

            if (passwordPolicyMinNumeric != null) {
                tmpProfileSectionExtended.addParameter("minimumNumeric", passwordPolicyMinNumeric);
            }

            if (passwordPolicyMinSymbol != null) {
                tmpProfileSectionExtended.addParameter("minimumSymbols", passwordPolicyMinSymbol);
            }

            if (passwordPolicyMinUpperCase != null) {
                tmpProfileSectionExtended.addParameter("minimumUpperCase", passwordPolicyMinUpperCase);
            }

            if (passwordPolicyMaxFailedAttempts != null) {
                tmpProfileSectionExtended.addParameter("deviceWipeThreshold", passwordPolicyMaxFailedAttempts);
            }

        } else {
            // If no password is required, we must not add additional details
            initCodeDefault();
        }

        tmpProfileSectionExtended.setSectionName(Utilities.getLocalizedMessage("config_android_editConfiguration_generalCode"));
        tmpProfileSectionExtended.setDetails(
                Utilities.getLocalizedMessage("config_android_editConfiguration_code_type") + " " + getPasswordDetailType(passwordType) +
                        (passwordPolicyMinLength != null ? ", " + Utilities.getLocalizedMessage("config_android_editConfiguration_code_minimumPasscodeLength") + " " + passwordPolicyMinLength : "") +
                        (passwordPolicyMinLength != null && passwordPolicyMaxFailedAttempts != null && !"0".equals(passwordPolicyMaxFailedAttempts) ? ", " + Utilities.getLocalizedMessage("config_android_editConfiguration_code_passwordPolicyMaxFailedAttempts") + " " + passwordPolicyMaxFailedAttempts : "")

        );

        smcProfileContainer.addOrReplaceProfileSectionExtended(tmpProfileSectionExtended);

        codeConfigured = true;

        tmpProfileSectionExtended = null;

        currentPage = "/content/profiles/android/afwdo/showAndroidForWorkProfile.xhtml";

    }


    /**
     * Recomputes the show flags after the type dropdown changes; returning null keeps the current
     * view.
     */
    public String onChangeCodeType() {
        LOGGER.debug("onChangeCodeType()");
        showCodeLength = false;
        showCodeComplex = false;

        if ("4".equals(passwordType)) {
            showCodeLength = true;
            showCodeComplex = true;
        } else if (!"2".equals(passwordType)) {
            showCodeLength = true;
        }

        return null;
    }


    /**
     * Fills the restriction fields from a section; parameters that are absent keep the field's
     * previous value. Example: disallowCamera "true" gives restrictionsDisallowCamera false. It
     * then resolves the accessibility selection from the app group property and the section.
     */
    protected void initRestrictionsFromProfile(ProfileSectionExtended pse) {
        LOGGER.debug("initRestrictionsFromProfile()");

        // boolean parameters in this section are stored inverted:
        // the model field holds the negated parameter value

        if(pse.getParameter("disallowAppsControl") != null) {
            restrictionsDisallowAppsControl = !Boolean.parseBoolean(pse.getParameterValue("disallowAppsControl"));
        }
        if(pse.getParameter("disallowConfigBluetooth") != null) {
            restrictionsDisallowConfigBluetooth = !Boolean.parseBoolean(pse.getParameterValue("disallowConfigBluetooth"));
        }
        if(pse.getParameter("disallowConfigCellBroadcasts") != null) {
            restrictionsDisallowConfigCellBroadcasts = !Boolean.parseBoolean(pse.getParameterValue("disallowConfigCellBroadcasts"));
        }
        if(pse.getParameter("disallowConfigCredentials") != null) {
            restrictionsDisallowConfigCredentials = !Boolean.parseBoolean(pse.getParameterValue("disallowConfigCredentials"));
        }
        if(pse.getParameter("disallowConfigMobileNetworks") != null) {
            restrictionsDisallowConfigMobileNetworks = !Boolean.parseBoolean(pse.getParameterValue("disallowConfigMobileNetworks"));
        }
        if(pse.getParameter("disallowConfigTethering") != null) {
            restrictionsDisallowConfigTethering = !Boolean.parseBoolean(pse.getParameterValue("disallowConfigTethering"));
        }
        if(pse.getParameter("disallowConfigVpn") != null) {
            restrictionsDisallowConfigVpn = !Boolean.parseBoolean(pse.getParameterValue("disallowConfigVpn"));
        }
        if(pse.getParameter("disallowConfigWifi") != null) {
            restrictionsDisallowConfigWifi = !Boolean.parseBoolean(pse.getParameterValue("disallowConfigWifi"));
        }
        if(pse.getParameter("disallowDataRoaming") != null) {
            restrictionsDisallowDataRoaming = !Boolean.parseBoolean(pse.getParameterValue("disallowDataRoaming"));
        }
        if(pse.getParameter("disallowDebugging") != null) {
            restrictionsDisallowDebugging = !Boolean.parseBoolean(pse.getParameterValue("disallowDebugging"));
        }
        if(pse.getParameter("disallowFactoryReset") != null) {
            restrictionsDisallowFactoryReset = !Boolean.parseBoolean(pse.getParameterValue("disallowFactoryReset"));
        }
        if(pse.getParameter("disallowInstallUnknownSources") != null) {
            restrictionsDisallowInstallUnknownSources = !Boolean.parseBoolean(pse.getParameterValue("disallowInstallUnknownSources"));
        }
        if(pse.getParameter("disallowModifyAccounts") != null) {
            restrictionsDisallowModifyAccounts = !Boolean.parseBoolean(pse.getParameterValue("disallowModifyAccounts"));
        }
        if(pse.getParameter("disallowPhysicalMedia") != null) {
            restrictionsDisallowPhysicalMedia = !Boolean.parseBoolean(pse.getParameterValue("disallowPhysicalMedia"));
        }
        if(pse.getParameter("disallowNetworkReset") != null) {
            restrictionsDisallowNetworkReset = !Boolean.parseBoolean(pse.getParameterValue("disallowNetworkReset"));
        }
        if(pse.getParameter("disallowOutgoingBeam") != null) {
            restrictionsDisallowOutgoingBeam = !Boolean.parseBoolean(pse.getParameterValue("disallowOutgoingBeam"));
        }
        if(pse.getParameter("disallowOutgoingCalls") != null) {
            restrictionsDisallowOutgoingCalls = !Boolean.parseBoolean(pse.getParameterValue("disallowOutgoingCalls"));
        }
        if(pse.getParameter("disallowSafeBoot") != null) {
            restrictionsDisallowSafeBoot = !Boolean.parseBoolean(pse.getParameterValue("disallowSafeBoot"));
        }
        if(pse.getParameter("disallowSetUserIcon") != null) {
            restrictionsDisallowSetUserIcon = !Boolean.parseBoolean(pse.getParameterValue("disallowSetUserIcon"));
        }
        if(pse.getParameter("disallowSetWallpaper") != null) {
            restrictionsDisallowSetWallpaper = !Boolean.parseBoolean(pse.getParameterValue("disallowSetWallpaper"));
        }
        if(pse.getParameter("disallowShareLocation") != null) {
            restrictionsDisallowShareLocation = !Boolean.parseBoolean(pse.getParameterValue("disallowShareLocation"));
        }
        if(pse.getParameter("disallowSms") != null) {
            restrictionsDisallowSms = !Boolean.parseBoolean(pse.getParameterValue("disallowSms"));
        }
        if(pse.getParameter("disallowUninstallApps") != null) {
            restrictionsDisallowUninstallApps = !Boolean.parseBoolean(pse.getParameterValue("disallowUninstallApps"));
        }
        if(pse.getParameter("disallowUnmuteMicrophone") != null) {
            restrictionsDisallowUnmuteMicrophone = !Boolean.parseBoolean(pse.getParameterValue("disallowUnmuteMicrophone"));
        }
        if(pse.getParameter("ensureVerifyApps") != null) {
            restrictionsEnsureVerifyApps = !Boolean.parseBoolean(pse.getParameterValue("ensureVerifyApps"));
        }
        if(pse.getParameter("setAutoTimeRequired") != null) {
            restrictionsSetAutoTimeRequired = !Boolean.parseBoolean(pse.getParameterValue("setAutoTimeRequired"));
        }
        if(pse.getParameter("disallowCamera") != null) {
            restrictionsDisallowCamera = !Boolean.parseBoolean(pse.getParameterValue("disallowCamera"));
        }
        if(pse.getParameter("disallowFingerprintLockscreen") != null) {
            restrictionsDisallowFingerprintLockscreen = !Boolean.parseBoolean(pse.getParameterValue("disallowFingerprintLockscreen"));
        }
        if(pse.getParameter("disallowTrustAgentsLockscreen") != null) {
            restrictionsDisallowTrustAgentsLockscreen = !Boolean.parseBoolean(pse.getParameterValue("disallowTrustAgentsLockscreen"));
        }
        if(pse.getParameter("disallowUnredactedNotifications") != null) {
            restrictionsDisallowUnredactedNotifications = !Boolean.parseBoolean(pse.getParameterValue("disallowUnredactedNotifications"));
        }
        if(pse.getParameter("disallowScreenCapture") != null) {
            restrictionsDisallowScreenCapture = !Boolean.parseBoolean(pse.getParameterValue("disallowScreenCapture"));
        }
        if(pse.getParameter("setStorageEncryption") != null) {
            restrictionsSetStorageEncryption = !Boolean.parseBoolean(pse.getParameterValue("setStorageEncryption"));
        }

        if(pse.getParameter("systemUpdatePolicy") != null) {
            restrictionsSystemUpdatePolicySelected = pse.getParameterValue("systemUpdatePolicy");
        }
        if(pse.getParameter("systemUpdatePolicyStart") != null) {
            restrictionsSystemUpdatePolicyStart = pse.getParameterValue("systemUpdatePolicyStart");
        }
        if(pse.getParameter("systemUpdatePolicyEnd") != null) {
            restrictionsSystemUpdatePolicyEnd = pse.getParameterValue("systemUpdatePolicyEnd");
        }

        if(pse.getParameter("supportMessageShort") != null) {
            restrictionsSupportMessageShort = pse.getParameterValue("supportMessageShort");
        }
        if(pse.getParameter("supportMessageLong") != null) {
            restrictionsSupportMessageLong = pse.getParameterValue("supportMessageLong");
        }

        // application reputation for app-list
        String managedObjectProperty = "AppReputationIdAfwPermittedAccessibilityServices";
        // The group id is kept as a property on the profile, not in the section.
        if(profile.getPropertyValue( managedObjectProperty ) != null) {
            // reputation list for applications
            restrictionsPermittedAccessibilityServicesListAppReputation = loadAppReputation( managedObjectProperty );
        }

        // Precedence: a loaded group gives its id, then the -1 "all system apps" marker, then null
        // for all available.
        if(restrictionsPermittedAccessibilityServicesListAppReputation != null) {
            restrictionsPermittedAccessibilityServicesSelected = restrictionsPermittedAccessibilityServicesListAppReputation.getAppReputationId();
        } else if(pse.getParameter("setPermittedAccessibilityServices") != null) {
            restrictionsPermittedAccessibilityServicesSelected = Long.valueOf(-1);
        } else {
            restrictionsPermittedAccessibilityServicesSelected = null;
        }
    }


    /**
     * Builds the update policy choices and the hourly window times.
     */
    protected void initRestrictionsSelectables() {
        LOGGER.debug("initRestrictionsSelectables()");

        selectableSystemUpdatePolicies = new ArrayList<SelectItem>(4);
        selectableSystemUpdatePolicies.add(new SelectItem(0, Utilities.getLocalizedMessage("config_android_editConfiguration_afw_restrictions_systemUpdatePolicy_none")));
        selectableSystemUpdatePolicies.add(new SelectItem(1, Utilities.getLocalizedMessage("config_android_editConfiguration_afw_restrictions_systemUpdatePolicy_automatic")));
        selectableSystemUpdatePolicies.add(new SelectItem(2, Utilities.getLocalizedMessage("config_android_editConfiguration_afw_restrictions_systemUpdatePolicy_windowed")));
        selectableSystemUpdatePolicies.add(new SelectItem(3, Utilities.getLocalizedMessage("config_android_editConfiguration_afw_restrictions_systemUpdatePolicy_postPone")));

        // values are minutes after midnight
        selectableSystemUpdatePoliciesStartAndEnd = new ArrayList<SelectItem>(25);
        // 25 entries, one per hour, with minutes as the values.
        selectableSystemUpdatePoliciesStartAndEnd.add(new SelectItem(0, "0:00"));
        selectableSystemUpdatePoliciesStartAndEnd.add(new SelectItem(60, "1:00"));
        selectableSystemUpdatePoliciesStartAndEnd.add(new SelectItem(60*2, "2:00"));
        selectableSystemUpdatePoliciesStartAndEnd.add(new SelectItem(60*3, "3:00"));
        selectableSystemUpdatePoliciesStartAndEnd.add(new SelectItem(60*4, "4:00"));
        selectableSystemUpdatePoliciesStartAndEnd.add(new SelectItem(60*5, "5:00"));
        selectableSystemUpdatePoliciesStartAndEnd.add(new SelectItem(60*6, "6:00"));
        selectableSystemUpdatePoliciesStartAndEnd.add(new SelectItem(60*7, "7:00"));
        selectableSystemUpdatePoliciesStartAndEnd.add(new SelectItem(60*8, "8:00"));
        selectableSystemUpdatePoliciesStartAndEnd.add(new SelectItem(60*9, "9:00"));
        selectableSystemUpdatePoliciesStartAndEnd.add(new SelectItem(60*10, "10:00"));
        selectableSystemUpdatePoliciesStartAndEnd.add(new SelectItem(60*11, "11:00"));
        selectableSystemUpdatePoliciesStartAndEnd.add(new SelectItem(60*12, "12:00"));
        selectableSystemUpdatePoliciesStartAndEnd.add(new SelectItem(60*13, "13:00"));
        selectableSystemUpdatePoliciesStartAndEnd.add(new SelectItem(60*14, "14:00"));
        selectableSystemUpdatePoliciesStartAndEnd.add(new SelectItem(60*15, "15:00"));
        selectableSystemUpdatePoliciesStartAndEnd.add(new SelectItem(60*16, "16:00"));
        selectableSystemUpdatePoliciesStartAndEnd.add(new SelectItem(60*17, "17:00"));
        selectableSystemUpdatePoliciesStartAndEnd.add(new SelectItem(60*18, "18:00"));
        selectableSystemUpdatePoliciesStartAndEnd.add(new SelectItem(60*19, "19:00"));
        selectableSystemUpdatePoliciesStartAndEnd.add(new SelectItem(60*20, "20:00"));
        selectableSystemUpdatePoliciesStartAndEnd.add(new SelectItem(60*21, "21:00"));
        selectableSystemUpdatePoliciesStartAndEnd.add(new SelectItem(60*22, "22:00"));
        selectableSystemUpdatePoliciesStartAndEnd.add(new SelectItem(60*23, "23:00"));
        // 60*24-1 is 1439, the last minute of the day; 1440 would be midnight again.
        selectableSystemUpdatePoliciesStartAndEnd.add(new SelectItem(60*24-1, "23:59"));
    }



    /**
     * Saves the afw_do section. Each flag is written inverted, the policy code is written, and the
     * window only for policy "2". For accessibility services the profile property is removed
     * first. Then -1 adds an empty AppList named setPermittedAccessibilityServices with value "0",
     * a group id with apps sets the property and writes its apps under that same name, and null
     * writes nothing. The details use countRestrictions.
     */
    public void onSaveRestrictions() {
        LOGGER.debug("onSaveRestrictions()");

        String profileSectionId = "afw_do";

        String profileSectionName = "SMC Restriction";

        if (this.tmpProfileSectionExtended != null) {
            this.tmpProfileSectionExtended = new ProfileSectionExtended(new ProfileSection(profileSectionId,
                                                                                           "1",
                                                                                           this.tmpProfileSectionExtended
                                                                                                               .getUuid(),
                                                                                           profileSectionName));
        }
        else {
            this.tmpProfileSectionExtended = new ProfileSectionExtended(new ProfileSection(profileSectionId,
                                                                                           "1",
                                                                                           UUID.randomUUID().toString(),
                                                                                           profileSectionName));
        }

        // Example: restrictionsDisallowAppsControl true writes "false".
        this.tmpProfileSectionExtended.addParameter("disallowAppsControl",
                                                    String.valueOf(!this.restrictionsDisallowAppsControl));
        this.tmpProfileSectionExtended
                        .addParameter("disallowConfigBluetooth",
                                      String.valueOf(!this.restrictionsDisallowConfigBluetooth));
        this.tmpProfileSectionExtended
                        .addParameter("disallowConfigCellBroadcasts",
                                      String.valueOf(!this.restrictionsDisallowConfigCellBroadcasts));
        this.tmpProfileSectionExtended
                        .addParameter("disallowConfigCredentials",
                                      String.valueOf(!this.restrictionsDisallowConfigCredentials));
        this.tmpProfileSectionExtended
                        .addParameter("disallowConfigMobileNetworks",
                                      String.valueOf(!this.restrictionsDisallowConfigMobileNetworks));
        this.tmpProfileSectionExtended
                        .addParameter("disallowConfigTethering",
                                      String.valueOf(!this.restrictionsDisallowConfigTethering));
        this.tmpProfileSectionExtended.addParameter("disallowConfigVpn",
                                                    String.valueOf(!this.restrictionsDisallowConfigVpn));
        this.tmpProfileSectionExtended.addParameter("disallowConfigWifi",
                                                    String.valueOf(!this.restrictionsDisallowConfigWifi));
        this.tmpProfileSectionExtended
                        .addParameter("disallowDataRoaming",
                                      String.valueOf(!this.restrictionsDisallowDataRoaming));
        this.tmpProfileSectionExtended
                        .addParameter("disallowDebugging",
                                      String.valueOf(!this.restrictionsDisallowDebugging));
        this.tmpProfileSectionExtended
                        .addParameter("disallowFactoryReset",
                                      String.valueOf(!this.restrictionsDisallowFactoryReset));
        this.tmpProfileSectionExtended
                        .addParameter("disallowInstallUnknownSources",
                                      String.valueOf(!this.restrictionsDisallowInstallUnknownSources));
        this.tmpProfileSectionExtended
                        .addParameter("disallowModifyAccounts",
                                      String.valueOf(!this.restrictionsDisallowModifyAccounts));
        this.tmpProfileSectionExtended
                        .addParameter("disallowPhysicalMedia",
                                      String.valueOf(!this.restrictionsDisallowPhysicalMedia));
        this.tmpProfileSectionExtended
                        .addParameter("disallowNetworkReset",
                                      String.valueOf(!this.restrictionsDisallowNetworkReset));
        this.tmpProfileSectionExtended
                        .addParameter("disallowOutgoingBeam",
                                      String.valueOf(!this.restrictionsDisallowOutgoingBeam));
        this.tmpProfileSectionExtended
                        .addParameter("disallowOutgoingCalls",
                                      String.valueOf(!this.restrictionsDisallowOutgoingCalls));
        this.tmpProfileSectionExtended
                        .addParameter("disallowSafeBoot",
                                      String.valueOf(!this.restrictionsDisallowSafeBoot));
        this.tmpProfileSectionExtended
                        .addParameter("disallowSetUserIcon",
                                      String.valueOf(!this.restrictionsDisallowSetUserIcon));
        this.tmpProfileSectionExtended
                        .addParameter("disallowSetWallpaper",
                                      String.valueOf(!this.restrictionsDisallowSetWallpaper));
        this.tmpProfileSectionExtended
                        .addParameter("disallowShareLocation",
                                      String.valueOf(!this.restrictionsDisallowShareLocation));
        this.tmpProfileSectionExtended.addParameter("disallowSms",
                                                    String.valueOf(!this.restrictionsDisallowSms));
        this.tmpProfileSectionExtended
                        .addParameter("disallowUninstallApps",
                                      String.valueOf(!this.restrictionsDisallowUninstallApps));
        this.tmpProfileSectionExtended
                        .addParameter("disallowUnmuteMicrophone",
                                      String.valueOf(!this.restrictionsDisallowUnmuteMicrophone));
        this.tmpProfileSectionExtended
                        .addParameter("ensureVerifyApps",
                                      String.valueOf(!this.restrictionsEnsureVerifyApps));
        this.tmpProfileSectionExtended
                        .addParameter("setAutoTimeRequired",
                                      String.valueOf(!this.restrictionsSetAutoTimeRequired));
        this.tmpProfileSectionExtended
                        .addParameter("disallowCamera",
                                      String.valueOf(!this.restrictionsDisallowCamera));
        this.tmpProfileSectionExtended
                        .addParameter("disallowFingerprintLockscreen",
                                      String.valueOf(!this.restrictionsDisallowFingerprintLockscreen));
        this.tmpProfileSectionExtended
                        .addParameter("disallowTrustAgentsLockscreen",
                                      String.valueOf(!this.restrictionsDisallowTrustAgentsLockscreen));
        this.tmpProfileSectionExtended
                        .addParameter("disallowUnredactedNotifications",
                                      String.valueOf(!this.restrictionsDisallowUnredactedNotifications));
        this.tmpProfileSectionExtended
                        .addParameter("disallowScreenCapture",
                                      String.valueOf(!this.restrictionsDisallowScreenCapture));
        this.tmpProfileSectionExtended
                        .addParameter("setStorageEncryption",
                                      String.valueOf(!this.restrictionsSetStorageEncryption));

        this.tmpProfileSectionExtended
                        .addParameter("systemUpdatePolicy",
                                      String.valueOf(this.restrictionsSystemUpdatePolicySelected));
        // The window is written only for the windowed policy.
        if (this.restrictionsSystemUpdatePolicySelected
                        .equals(String.valueOf(2))) {
            this.tmpProfileSectionExtended
                            .addParameter("systemUpdatePolicyStart",
                                          String.valueOf(this.restrictionsSystemUpdatePolicyStart));
            this.tmpProfileSectionExtended
                            .addParameter("systemUpdatePolicyEnd",
                                          String.valueOf(this.restrictionsSystemUpdatePolicyEnd));
        }

        this.tmpProfileSectionExtended
                        .addParameter("supportMessageShort",
                                      String.valueOf(this.restrictionsSupportMessageShort));
        this.tmpProfileSectionExtended
                        .addParameter("supportMessageLong",
                                      String.valueOf(this.restrictionsSupportMessageLong));

        String appReputationManagedObjectPropertyKey = "AppReputationIdAfwPermittedAccessibilityServices";

        this.profile.removeProperty(appReputationManagedObjectPropertyKey);

        // -1 stands for all system apps.
        if (this.restrictionsPermittedAccessibilityServicesSelected != null
            && this.restrictionsPermittedAccessibilityServicesSelected.longValue() == -1) {
            AppList appList = new AppList("setPermittedAccessibilityServices",
                                          "0");
            this.tmpProfileSectionExtended.addParameter(appList);
        }
        else
            if (this.restrictionsPermittedAccessibilityServicesSelected != null) {
                this.restrictionsPermittedAccessibilityServicesListAppReputation = this
                                .loadAppReputation(this.restrictionsPermittedAccessibilityServicesSelected);

                final AppReputationListJson appRepListJson = this
                                .loadAppReputationListJson(this.restrictionsPermittedAccessibilityServicesListAppReputation);

                // A missing or empty group leaves no parameter and no property.
                if (appRepListJson != null && !appRepListJson.getApps().isEmpty()) {
                    this.profile.setProperty(appReputationManagedObjectPropertyKey,
                                             this.restrictionsPermittedAccessibilityServicesSelected.toString());

                    try {
                        AppReputationUtils
                                        .addAppReputationListAsAppDescriptionListToExtendedProfileSection(appRepListJson,
                                                                                                          this.tmpProfileSectionExtended,
                                                                                                          "setPermittedAccessibilityServices");
                    }
                    catch (Exception e) {
                        LOGGER.error("could not write permittedAccessibility to json", e);
                        Utilities.addGlobalMessageToContext("error_occurred", FacesMessage.SEVERITY_ERROR);
                        // On a JSON failure the section is not stored, though the property set
                        // above stays.
                        return;
                    }
                }

            }

        this.tmpProfileSectionExtended.setSectionName(Utilities
                        .getLocalizedMessage("config_android_editConfiguration_generalRestrictions"));
        // countRestrictions reads the fields, which still hold the values just saved.
        this.tmpProfileSectionExtended
                        .setDetails(countRestrictions()
                                    + " "
                                    + Utilities.getLocalizedMessage("config_android_editConfiguration_generalRestrictions"));

        this.smcProfileContainer.addOrReplaceProfileSectionExtended(this.tmpProfileSectionExtended);

        this.restrictionsConfigured = true;
        this.tmpProfileSectionExtended = null;
        this.currentPage = "/content/profiles/android/afwdo/showAndroidForWorkProfile.xhtml";
    }



    /* Counts the restriction checkboxes that are switched off, found by field name via reflection */
    protected int countRestrictions() {

        // getDeclaredFields on the runtime class lists only fields declared by that exact class,
        // not inherited ones. restrictionsConfigured and non-primitive fields such as the update
        // policy strings are skipped, which leaves the 32 restriction flags declared here.
        // Example: a new profile's defaults give 2.
        int count = 0;

        final Field[] fields = this.getClass().getDeclaredFields();

        for (final Field field : fields) {
            if (!field.getName().startsWith("restrictions") || field.getName().startsWith("restrictionsConfigured")
                || !"boolean".equals(field.getType().getSimpleName())) {
                continue;
            }

            try {
                // A flag counts when it is false.
                if (!field.getBoolean(this)) {
                    count++;
                }
            }
            catch (IllegalArgumentException | IllegalAccessException e) {
                LOGGER.error("could not count restrictions", e);
                Utilities.addGlobalMessageToContext("error_occurred", FacesMessage.SEVERITY_ERROR);
            }
        }

        return count;
    }



    /**
     * Complexity codes are "0" none, "1" 4-digit PIN, "2" 6-digit PIN, "3" 6-character, "4"
     * 8-character and "5" 10-character password. The grace period offers 1, 2, 5, 10 and 15, with
     * no unit given here.
     */
    protected void initAppProtectionSelectables() {

        LOGGER.debug("initAppProtectionSelectables()");

        this.selectableAppProtectionPwdComplexity = new ArrayList<SelectItem>();
        this.selectableAppProtectionPwdComplexity
                        .add(new SelectItem("0",
                                            Utilities.getLocalizedMessage("config_android_editConfiguration"
                                                                          + "_appProtection_"
                                                                          + "pwdComplexityNone")));
        this.selectableAppProtectionPwdComplexity
                        .add(new SelectItem("1",
                                            Utilities.getLocalizedMessage("config_android_editConfiguration"
                                                                          + "_appProtection_"
                                                                          + "pwdComplexity4DigitPin")));
        this.selectableAppProtectionPwdComplexity
                        .add(new SelectItem("2",
                                            Utilities.getLocalizedMessage("config_android_editConfiguration"
                                                                          + "_appProtection_"
                                                                          + "pwdComplexity6DigitPin")));
        this.selectableAppProtectionPwdComplexity
                        .add(new SelectItem("3",
                                            Utilities.getLocalizedMessage("config_android_editConfiguration"
                                                                          + "_appProtection_"
                                                                          + "pwdComplexity6CharPassword")));
        this.selectableAppProtectionPwdComplexity
                        .add(new SelectItem("4",
                                            Utilities.getLocalizedMessage("config_android_editConfiguration"
                                                                          + "_appProtection_"
                                                                          + "pwdComplexity8CharPassword")));
        this.selectableAppProtectionPwdComplexity
                        .add(new SelectItem("5",
                                            Utilities.getLocalizedMessage("config_android_editConfiguration"
                                                                          + "_appProtection_"
                                                                          + "pwdComplexity10CharPassword")));

        this.selectableAppProtectionMaxGracePeriod = new ArrayList<SelectItem>();
        this.selectableAppProtectionMaxGracePeriod.add(new SelectItem("1", "1"));
        this.selectableAppProtectionMaxGracePeriod.add(new SelectItem("2", "2"));
        this.selectableAppProtectionMaxGracePeriod.add(new SelectItem("5", "5"));
        this.selectableAppProtectionMaxGracePeriod.add(new SelectItem("10", "10"));
        this.selectableAppProtectionMaxGracePeriod.add(new SelectItem("15", "15"));
    }



    /**
     * Fills the app protection fields. The group is loaded only when the section has an appList
     * with descriptions and the profile has AppReputationIdForAppProtection, and the selection
     * then follows the loaded group. Parameters that are absent keep earlier values.
     */
    protected void initAppProtectionFromProfile(final ProfileSectionExtended pse) {

        LOGGER.debug("initAppProtectionFromProfile()");

        this.tmpProfileSectionExtended = pse;

        if (this.tmpProfileSectionExtended.getParameter("gracePeriod") != null) {
            this.appProtectionMaxGracePeriod = this.tmpProfileSectionExtended
                            .getParameterValue("gracePeriod");
        }

        if (this.tmpProfileSectionExtended.getParameter("pwdComplexity") != null) {
            this.appProtectionPwdComplexity = this.tmpProfileSectionExtended
                            .getParameterValue("pwdComplexity");
        }

        String appReputationManagedObjectPropertyKey = "AppReputationIdForAppProtection";
        if (this.tmpProfileSectionExtended.getParameter("appList") != null) {
            AppList appList = (AppList) this.tmpProfileSectionExtended
                            .getParameter("appList");
            if (appList.getAppDescriptions() != null
                && this.profile.getPropertyValue(appReputationManagedObjectPropertyKey) != null) {
                this.appProtectionAppReputation = this.loadAppReputation("AppReputationIdForAppProtection");
                if (this.appProtectionAppReputation != null) {
                    this.appProtectionAppReputationSelected = this.appProtectionAppReputation.getAppReputationId();
                }
            }
        }

        if (this.tmpProfileSectionExtended.getParameter("allowFingerPrint") != null) {
            this.appProtectionAllowFingerprint = Boolean
                            .parseBoolean(this.tmpProfileSectionExtended
                                            .getParameterValue("allowFingerPrint"));
        }
    }



    /**
     * Same rule as app protection, using blockList and the AppReputationIdForAppControl property.
     */
    protected void initAppControlFromProfile(final ProfileSectionExtended pse) {

        LOGGER.debug("initAppControlFromProfile()");

        this.tmpProfileSectionExtended = pse;

        String appReputationManagedObjectPropertyKey = "AppReputationIdForAppControl";
        if (this.tmpProfileSectionExtended.getParameter("blockList") != null) {
            AppList appList = (AppList) this.tmpProfileSectionExtended
                            .getParameter("blockList");

            if (appList.getAppDescriptions() != null
                && this.profile.getPropertyValue(appReputationManagedObjectPropertyKey) != null) {
                this.appControlAppReputation = this.loadAppReputation("AppReputationIdForAppControl");
                if (this.appControlAppReputation != null) {
                    this.appControlAppReputationSelected = this.appControlAppReputation.getAppReputationId();
                }
            }
        }
    }



    /**
     * Defaults: grace "5", no complexity, no group, fingerprint allowed. sectionType tells the
     * page which kind of section is edited.
     */
    protected void initAppProtectionDefault() {

        LOGGER.debug("initAppProtectionDefault()");

        this.appProtectionMaxGracePeriod = "5";
        this.appProtectionPwdComplexity = null;
        this.appProtectionAppReputation = null;
        this.appProtectionAppReputationSelected = null;
        this.appProtectionAllowFingerprint = true;

        this.sectionType = "appProtection";
    }



    /**
     * Clears the group and sets sectionType for the page.
     */
    protected void initAppControlDefault() {

        LOGGER.debug("initAppControlDefault()");

        this.appControlAppReputation = null;
        this.appControlAppReputationSelected = null;

        this.sectionType = "applicationControl";
    }



    /**
     * Saves app protection. A group with at least one app is required; otherwise an error is shown
     * and the page stays. The section gets ap_mode "1", grace and complexity when set,
     * allowFingerPrint and the group's apps as appList, and the group id goes into the profile
     * property. Details: 12 apps give "12" plus the protectedApps label.
     */
    public void onSaveAppProtection() {

        LOGGER.debug("onSaveAppProtection()");

        // The group is loaded from the id here, so the save uses the current selection.
        this.appProtectionAppReputation = this.loadAppReputation(this.appProtectionAppReputationSelected);
        final AppReputationListJson appRepListJson = this.loadAppReputationListJson(this.appProtectionAppReputation);

        if (appRepListJson == null || appRepListJson.getApps().isEmpty()) {
            Utilities.addGlobalMessageToContext("general_app_group_required", FacesMessage.SEVERITY_ERROR);
            return;
        }

        if (this.tmpProfileSectionExtended != null) {
            this.tmpProfileSectionExtended = new ProfileSectionExtended(new ProfileSection("appProtection",
                                                                                           "1",
                                                                                           this.tmpProfileSectionExtended
                                                                                                               .getUuid(),
                                                                                           "App Protection"
                                                                                                           + " Configuration"));
        }
        else {
            this.tmpProfileSectionExtended = new ProfileSectionExtended(new ProfileSection("appProtection",
                                                                                           "1",
                                                                                           UUID.randomUUID().toString(),
                                                                                           "App Protection"
                                                                                                           + " Configuration"));
        }

        this.tmpProfileSectionExtended
                        .addParameter("ap_mode", "1");

        if (this.appProtectionMaxGracePeriod != null) {
            this.tmpProfileSectionExtended.addParameter("gracePeriod",
                                                        this.appProtectionMaxGracePeriod);
        }

        if (this.appProtectionPwdComplexity != null) {
            this.tmpProfileSectionExtended.addParameter("pwdComplexity",
                                                        this.appProtectionPwdComplexity);
        }

        this.tmpProfileSectionExtended
                        .addParameter("allowFingerPrint",
                                      String.valueOf(this.appProtectionAllowFingerprint));

        // The property ties the profile to the group by id.
        this.profile.setProperty("AppReputationIdForAppProtection",
                                 this.appProtectionAppReputation.getAppReputationId().toString());

        AppReputationUtils
                        .addAppReputationListAsAppDescriptionListToExtendedProfileSection(appRepListJson,
                                                                                          this.tmpProfileSectionExtended,
                                                                                          "appList");

        final String details = String.valueOf(appRepListJson.getApps().size());

        this.tmpProfileSectionExtended.setSectionName(Utilities
                        .getLocalizedMessage("config_android_editConfiguration_generalAppProtection"));
        this.tmpProfileSectionExtended.setDescription(this.appProtectionAppReputation.getName());
        this.tmpProfileSectionExtended.setDetails(details
                                                  + " "
                                                  + Utilities.getLocalizedMessage("config_android_editConfiguration"
                                                                                  + "_appProtection"
                                                                                  + "_protectedApps"));

        this.smcProfileContainer.addOrReplaceProfileSectionExtended(this.tmpProfileSectionExtended);

        this.appProtectionConfigured = true;
        this.tmpProfileSectionExtended = null;
        this.currentPage = "/content/profiles/android/afwdo/showAndroidForWorkProfile.xhtml";
    }



    /**
     * Saves app control with the same requirement and storage as app protection, but the apps are
     * written as blockList, the id goes under AppReputationIdForAppControl, and no other
     * parameters are written.
     */
    public void onSaveAppControl() {

        LOGGER.debug("onSaveAppControl()");

        this.appControlAppReputation = this.loadAppReputation(this.appControlAppReputationSelected);
        final AppReputationListJson appRepListJson = this.loadAppReputationListJson(this.appControlAppReputation);

        if (appRepListJson == null || appRepListJson.getApps().isEmpty()) {
            Utilities.addGlobalMessageToContext("general_app_group_required", FacesMessage.SEVERITY_ERROR);
            return;
        }

        if (this.tmpProfileSectionExtended != null) {
            this.tmpProfileSectionExtended = new ProfileSectionExtended(new ProfileSection("applicationControl",
                                                                                           "1",
                                                                                           this.tmpProfileSectionExtended
                                                                                                               .getUuid(),
                                                                                           "App Control"
                                                                                                           + " Configuration"));
        }
        else {
            this.tmpProfileSectionExtended = new ProfileSectionExtended(new ProfileSection("applicationControl",
                                                                                           "1",
                                                                                           UUID.randomUUID().toString(),
                                                                                           "App Control"
                                                                                                           + " Configuration"));
        }

        this.profile.setProperty("AppReputationIdForAppControl",
                                 this.appControlAppReputation.getAppReputationId().toString());

        AppReputationUtils
                        .addAppReputationListAsAppDescriptionListToExtendedProfileSection(appRepListJson,
                                                                                          this.tmpProfileSectionExtended,
                                                                                          "blockList");

        final String details = String.valueOf(appRepListJson.getApps().size());

        this.tmpProfileSectionExtended.setSectionName(Utilities
                        .getLocalizedMessage("config_android_editConfiguration_generalAppControl"));
        this.tmpProfileSectionExtended.setDescription(this.appControlAppReputation.getName());
        this.tmpProfileSectionExtended.setDetails(details
                                                  + " "
                                                  + Utilities.getLocalizedMessage("config_android_editConfiguration"
                                                                                  + "_appProtection"
                                                                                  + "_protectedApps"));

        this.smcProfileContainer.addOrReplaceProfileSectionExtended(this.tmpProfileSectionExtended);

        this.appControlConfigured = true;
        this.tmpProfileSectionExtended = null;
        this.currentPage = "/content/profiles/android/afwdo/showAndroidForWorkProfile.xhtml";
    }






    //*********************************************
    //**************** EAS ************************
    //*********************************************

    protected void initEasSelectables()
    {
        // Builds the sync look-back dropdown with codes "1" to "5".
        LOGGER.debug("initEasSelectables()");
        selectableEasSyncLookBacks = new ArrayList<>();
        selectableEasSyncLookBacks.add( new SelectItem("1", Utilities.getLocalizedMessage("config_appleiphone_editConfiguration_eas_periodSyncEmails_settings_oneDay")));
        selectableEasSyncLookBacks.add(new SelectItem("2", Utilities.getLocalizedMessage("config_android_editConfiguration_eas_periodSyncEmails_settings_threeDays")));
        selectableEasSyncLookBacks.add(new SelectItem("3", Utilities.getLocalizedMessage("config_android_editConfiguration_eas_periodSyncEmails_settings_oneWeek")));
        selectableEasSyncLookBacks.add(new SelectItem("4", Utilities.getLocalizedMessage("config_android_editConfiguration_eas_periodSyncEmails_settings_twoWeeks")));
        selectableEasSyncLookBacks.add(new SelectItem("5", Utilities.getLocalizedMessage("config_android_editConfiguration_eas_periodSyncEmails_settings_oneMonths")));
    }



    /**
     * Fills the EAS fields from a section. Text values are read only when present.
     * clientCertificate, useSsl, useTls and acceptAllCertificates are read unconditionally, and
     * Boolean.parseBoolean turns a missing value into false. The server address is rebuilt from
     * host and prefix.
     */
    protected void initEasFromProfile(ProfileSectionExtended pse)
    {
        LOGGER.debug("initEasFromProfile()");
        tmpProfileSectionExtended = pse;

        String tmpEasServerHost = null;
        //Init elements from section


        if (tmpProfileSectionExtended.getParameter("displayName") != null)
        {
            easDisplayName = tmpProfileSectionExtended.getParameterValue("displayName");
        }

        if (tmpProfileSectionExtended.getParameter("emailAddress") != null)
        {
            easEmailAddress = tmpProfileSectionExtended.getParameterValue("emailAddress");
        }

        if (tmpProfileSectionExtended.getParameter("easUser") != null)
        {
            easUser = tmpProfileSectionExtended.getParameterValue("easUser");
        }

        if (tmpProfileSectionExtended.getParameter("easDomain") != null)
        {
            easDomain = tmpProfileSectionExtended.getParameterValue("easDomain");
        }

        if (tmpProfileSectionExtended.getParameter("syncLookback") != null)
        {
            easSyncLookback = tmpProfileSectionExtended.getParameterValue("syncLookback");
        }

        if (tmpProfileSectionExtended.getParameter("senderName") != null)
        {
            easSenderName = tmpProfileSectionExtended.getParameterValue("senderName");
        }


        String tmpEasServerPathPrefix = tmpProfileSectionExtended.getParameterValue("serverPathPrefix");


        if (tmpProfileSectionExtended.getParameter("serverAddress") != null)
        {
            tmpEasServerHost = tmpProfileSectionExtended.getParameterValue("serverAddress");
        }


        easIdentityCertificate =  tmpProfileSectionExtended.getParameterValue("clientCertificate");

        easUseSsl = Boolean.parseBoolean(tmpProfileSectionExtended.getParameterValue("useSsl"));
        easUseTls = Boolean.parseBoolean(tmpProfileSectionExtended.getParameterValue("useTls"));
        easAcceptAllCertificates = Boolean.parseBoolean(tmpProfileSectionExtended.getParameterValue("acceptAllCertificates"));



        //Join host and path prefix into the displayed server address
        if (tmpEasServerPathPrefix != null)
        {
            // Example: host "srv" and prefix "ews" display as "srv/ews"; without a prefix only the
            // host is shown.
            easServerAddress = tmpEasServerHost + "/" + tmpEasServerPathPrefix;
        } else
        {
            easServerAddress = tmpEasServerHost;
        }


    }


    //When EAS is not in profile
    void initEasDefault()
    {
        //general
        LOGGER.debug("initEasDefault()");
        // Defaults for a new EAS section. Email, user and sender name get literal tokens that are
        // written unchanged on save; SSL is on, TLS off, and not all certificates are accepted.
        easDisplayName = null;
        easEmailAddress = "%_EMAILADDRESS_%";
        easUser = "%_USERNAME_%";
        easServerPassword = null;
        easDomain = null;
        easSyncLookback = null;
        easSenderName = "%_EMAILADDRESS_%";

        //Server
        easServerAddress = null;

        easIdentityCertificate = null;
        easUseSsl = true;
        easUseTls = false;
        easAcceptAllCertificates = false;
    }



    /**
     * Save button for EAS
     */
    public void onSaveEas()
    {
        LOGGER.debug("onSaveEas()");
        String sectionName = "exchangeAccount";


        if (tmpProfileSectionExtended != null)
        {
            //Changing existing
            tmpProfileSectionExtended = new ProfileSectionExtended(new ProfileSection(sectionName, "1", tmpProfileSectionExtended.getUuid(), easDisplayName));
        } else
        {
            //creating new
            tmpProfileSectionExtended = new ProfileSectionExtended(new ProfileSection(sectionName, "1", UUID.randomUUID().toString(), easDisplayName));
        }

        //Cut http, prefix
        String tmpEasServerPathPrefix = null;
        // The scheme check is case-insensitive, and the cut by length keeps the rest exactly as
        // typed.
        if (easServerAddress.toLowerCase().startsWith("http://"))
        {
            easServerAddress = easServerAddress.substring("http://".length());
        } else if (easServerAddress.toLowerCase().startsWith("https://"))
        {
            easServerAddress = easServerAddress.substring("https://".length());
        }

        // split with limit 2 keeps any later slashes in the prefix.
        String[] split = easServerAddress.split("/", 2);

        String tmpEasServerHost = split[0];
        if (split.length > 1)
        {
            tmpEasServerPathPrefix = split[1];
        }


        tmpProfileSectionExtended.addParameter("displayName", easDisplayName);

        tmpProfileSectionExtended.addParameter("emailAddress", easEmailAddress);

        tmpProfileSectionExtended.addParameter("easUser", easUser);

        tmpProfileSectionExtended.addParameter("easDomain", easDomain);

        tmpProfileSectionExtended.addParameter("syncLookback", easSyncLookback);

        tmpProfileSectionExtended.addParameter("senderName", easSenderName);

        //server
        tmpProfileSectionExtended.addParameter("serverAddress", tmpEasServerHost);

        // "srv/" leaves an empty prefix, which is not written.
        if (StringUtils.isNotBlank(tmpEasServerPathPrefix))
        {
            tmpProfileSectionExtended.addParameter("serverPathPrefix", tmpEasServerPathPrefix);
        }

        tmpProfileSectionExtended.addParameter("useSsl", String.valueOf(easUseSsl));
        tmpProfileSectionExtended.addParameter("useTls", String.valueOf(easUseTls));
        tmpProfileSectionExtended.addParameter("acceptAllCertificates", String.valueOf(easAcceptAllCertificates));

        if (StringUtils.isNotBlank(easIdentityCertificate) && !easIdentityCertificate.equals(" - - - "))
        {
            tmpProfileSectionExtended.addParameter("clientCertificate", easIdentityCertificate);
        }

        tmpProfileSectionExtended.setSectionName(Utilities.getLocalizedMessage("config_android_editConfiguration_generalEas"));
        tmpProfileSectionExtended.setDescription(easDisplayName);
        String ssl = "";
        if (easUseSsl)
        {
            ssl = ", SSL";
        }
        // easServerAddress now holds the address without scheme, so the details show it that way.
        tmpProfileSectionExtended.setDetails(easServerAddress + ", " + easEmailAddress + ssl);
        smcProfileContainer.addOrReplaceProfileSectionExtended(tmpProfileSectionExtended);
        easConfigured = true;
        tmpProfileSectionExtended = null;
        currentPage = "/content/profiles/android/afwdo/showAndroidForWorkProfile.xhtml";
    }






    //*********************************************
    //**************** WIFI ************************
    //*********************************************
    private void initWifiSelectables()
    {
        // Builds the security types and the two phase 2 lists; PEAP gets only "none" and
        // "MSCHAPV2".
        LOGGER.debug("initWifiSelectables()");

       selectableWifiSecurityTypes = new ArrayList<>();
        selectableWifiSecurityTypes.add(new SelectItem("none", Utilities.getLocalizedMessage("general_none")));
        selectableWifiSecurityTypes.add(new SelectItem("wep", Utilities.getLocalizedMessage("config_android_editConfiguration_wifi_wep")));

        selectableWifiSecurityTypes.add(new SelectItem("psk", Utilities.getLocalizedMessage("config_android_editConfiguration_wifi_psk")));
        selectableWifiSecurityTypes.add(new SelectItem("eap-peap", Utilities.getLocalizedMessage("config_android_editConfiguration_wifi_eapPeap")));
        selectableWifiSecurityTypes.add(new SelectItem("eap-tls", Utilities.getLocalizedMessage("config_android_editConfiguration_wifi_eapTls")));
        selectableWifiSecurityTypes.add(new SelectItem("eap-ttls", Utilities.getLocalizedMessage("config_android_editConfiguration_wifi_eapTtls")));


        //Phase 2 Authentication
        selectableWifiPhase2AuthType = new ArrayList<>();
        selectableWifiPhase2AuthType.add(new SelectItem("PAP", Utilities.getLocalizedMessage("config_android_editConfiguration_wifi_pap")));
        selectableWifiPhase2AuthType.add(new SelectItem("CHAP", Utilities.getLocalizedMessage("config_android_editConfiguration_wifi_chap")));
        selectableWifiPhase2AuthType.add(new SelectItem("MSCHAP", Utilities.getLocalizedMessage("config_android_editConfiguration_wifi_mschap")));
        selectableWifiPhase2AuthType.add(new SelectItem("MSCHAPV2", Utilities.getLocalizedMessage("config_android_editConfiguration_wifi_mschapv2")));

        selectableWifiPhase2EapPeapAuthType = new ArrayList<>();
        selectableWifiPhase2EapPeapAuthType.add(new SelectItem("none", Utilities.getLocalizedMessage("general_none")));
        selectableWifiPhase2EapPeapAuthType.add(new SelectItem("MSCHAPV2", Utilities.getLocalizedMessage("config_android_editConfiguration_wifi_mschapv2")));
    }




    /**
     * Clears every Wi-Fi field and hides all optional inputs for a new network.
     */
    private void initWifiDefault()
    {
        LOGGER.debug("initWifiDefault()");
         wifiSSID = null;
        wifiPasswordEap = null;
        wifiAnonymousIdentity = null;

        //certificates
        wifiCaCertificate = null;
        wifiClientCertificate = null;

       wifiPhase2AuthType = null;
        wifiPrivateKeyForEapTls = null;
        wifiSecurityType = null;
        wifiUserIdentityForEap = null;
        wifiWepKeyIndex = null;
        wifiPasswordForEap = null;
        wifiPassword = null;

        //only UI
        showWifiEap = false;
        showWifiCodeForPskAndWep = false;
        showWifiPhase2 = false;

        showPhase2ForEapPeap = false;

        // Ca certificates
        wifiCaCertificates = null;
    }







    /**
     * Fills the Wi-Fi fields from a section, and needs wifiSecurityType to be non-null because
     * equals is called on it. psk and wep fill wifiPassword. Any other type except none is handled
     * as EAP: identities and certificates first, then the type-specific secret. Fields whose
     * parameter is absent keep their earlier value.
     */
    private void initWifiFromProfile(ProfileSectionExtended pse)
    {
        LOGGER.debug("initWifiFromProfile()");
        tmpProfileSectionExtended = pse;

        if (tmpProfileSectionExtended.getParameter("ssid") != null)
        {
            wifiSSID = tmpProfileSectionExtended.getParameterValue("ssid");
        }

        if (tmpProfileSectionExtended.getParameter("security") != null)
        {
            wifiSecurityType = tmpProfileSectionExtended.getParameterValue("security");
        }

        if (wifiSecurityType.equals("psk"))
        {
            if (tmpProfileSectionExtended.getParameter("psk") != null)
            {
                wifiPassword = tmpProfileSectionExtended.getParameterValue("psk");
            }
            showWifiCodeForPskAndWep = true;
        } else if (wifiSecurityType.equals("wep"))
        {

            if (tmpProfileSectionExtended.getParameter("wepKey1") != null)
            {
                wifiPassword = tmpProfileSectionExtended.getParameterValue("wepKey1");
            }
            showWifiCodeForPskAndWep = true;
        } else if (!wifiSecurityType.equals("none"))
        {
            showWifiEap = true;
            showWifiPhase2 = false;
            showPhase2ForEapPeap = false;

            if (tmpProfileSectionExtended.getParameter("userIdentity") != null)
            {
                wifiUserIdentityForEap = tmpProfileSectionExtended.getParameterValue("userIdentity");
            }

            if (tmpProfileSectionExtended.getParameter("anonymousIdentity") != null)
            {
                wifiAnonymousIdentity = tmpProfileSectionExtended.getParameterValue("anonymousIdentity");
            }

            if (tmpProfileSectionExtended.getParameter("clientCertification") != null)
            {
                wifiClientCertificate= tmpProfileSectionExtended.getParameterValue("clientCertification");
            }


            if (tmpProfileSectionExtended.getParameter("caCertificate") != null)
            {
                wifiCaCertificate = tmpProfileSectionExtended.getParameterValue("caCertificate");
            }

            // For eap-tls the secret is the "privateKey" parameter, held in the same field as the
            // password of the other EAP types.
            if (wifiSecurityType.equals("eap-tls"))
            {
                if (tmpProfileSectionExtended.getParameter("privateKey") != null)
                {
                    wifiPasswordForEap =tmpProfileSectionExtended.getParameterValue("privateKey");
                }
            } else if (wifiSecurityType.equals("eap-ttls"))
            {
                if (tmpProfileSectionExtended.getParameter("phase2") != null)
                {
                    wifiPhase2AuthType =tmpProfileSectionExtended.getParameterValue("phase2");
                }

                if (tmpProfileSectionExtended.getParameter("password") != null)
                {
                    wifiPasswordForEap =tmpProfileSectionExtended.getParameterValue("password");
                }

                showWifiPhase2 = true;
            } else if (wifiSecurityType.equals("eap-peap"))
            {
                if (tmpProfileSectionExtended.getParameter("phase2") != null)
                {
                    wifiPhase2AuthType =tmpProfileSectionExtended.getParameterValue("phase2");
                }
                if (tmpProfileSectionExtended.getParameter("password") != null)
                {
                    wifiPasswordForEap =tmpProfileSectionExtended.getParameterValue("password");
                }

                showPhase2ForEapPeap = true;

            } else
            {
                if (tmpProfileSectionExtended.getParameter("password") != null)
                {
                    wifiPasswordForEap =tmpProfileSectionExtended.getParameterValue("password");
                }
            }
        }
    }



    /**
     * Save button for WiFi
     */
    public void onSaveWifi()
    {
        // Saves a Wi-Fi network, rebuilding the section first with the old UUID when editing. psk
        // writes "psk", wep writes wepKeyId "0" and wepKey1, and every other type except none is
        // EAP and needs a client certificate. When that certificate is missing the save stops, but
        // tmpProfileSectionExtended already points at the new object with the same UUID, so a
        // retry keeps that UUID.
        LOGGER.debug("onSaveWifi()");
        if (tmpProfileSectionExtended != null)
        {
            tmpProfileSectionExtended = new ProfileSectionExtended(new ProfileSection("wifi", "1", tmpProfileSectionExtended.getUuid(), wifiSSID));
        } else
        {
            tmpProfileSectionExtended = new ProfileSectionExtended(new ProfileSection("wifi", "1", UUID.randomUUID().toString(), wifiSSID));
        }

        tmpProfileSectionExtended.addParameter("ssid", wifiSSID);
        tmpProfileSectionExtended.addParameter("security", wifiSecurityType);

        if (wifiSecurityType.equals("psk"))
        {
            tmpProfileSectionExtended.addParameter("psk", wifiPassword);
        } else if (wifiSecurityType.equals("wep"))
        {
            tmpProfileSectionExtended.addParameter("wepKeyId", "0");
            tmpProfileSectionExtended.addParameter("wepKey1", wifiPassword);
        } else if (!wifiSecurityType.equals("none"))
        {
            tmpProfileSectionExtended.addParameter("userIdentity", wifiUserIdentityForEap);
            tmpProfileSectionExtended.addParameter("anonymousIdentity", wifiAnonymousIdentity);

            if (StringUtils.isNotEmpty(wifiClientCertificate) && !" - - - ".equals(wifiClientCertificate))
            {
                tmpProfileSectionExtended.addParameter("clientCertification", wifiClientCertificate);
            } else
            {
                Utilities.addGlobalMessageToContext("certificate_required", FacesMessage.SEVERITY_ERROR);
                return;
            }

            // The CA certificate is optional.
            if (StringUtils.isNotEmpty(wifiCaCertificate) && !" - - - ".equals(wifiCaCertificate))
            {
                tmpProfileSectionExtended.addParameter("caCertificate", wifiCaCertificate);
            }

            if (wifiSecurityType.equals("eap-tls"))
            {
                //eap-tls (sets privateKey)
                tmpProfileSectionExtended.addParameter("privateKey", wifiPasswordForEap);

            } else if (wifiSecurityType.equals("eap-ttls"))
            {
                //eap-ttls (sets password)
                tmpProfileSectionExtended.addParameter("phase2", wifiPhase2AuthType);
                tmpProfileSectionExtended.addParameter("password", wifiPasswordForEap);
            } else if (wifiSecurityType.equals("eap-peap"))
            {
                //eap-peap(sets phase2. If none: not set)
                if(!"none".equals(wifiPhase2AuthType)){
                    tmpProfileSectionExtended.addParameter("phase2", wifiPhase2AuthType);
                }
                tmpProfileSectionExtended.addParameter("password", wifiPasswordForEap);
            } else
            {
                tmpProfileSectionExtended.addParameter("password", wifiPasswordForEap);
            }
        }

        // Same label lookup as in init, stopping at the first match.
        String securityType = "";
        for (SelectItem item : selectableWifiSecurityTypes)
        {
            if (item.getValue().equals(wifiSecurityType))
            {
                if (item.getValue().equals("eap-peap"))
                {
                    securityType = Utilities.getLocalizedMessage("config_android_editConfiguration_wifi_eapPeap");
                } else if (item.getValue().equals("eap-tls"))
                {
                    securityType = Utilities.getLocalizedMessage("config_android_editConfiguration_wifi_eapTls");
                } else if (item.getValue().equals("eap-ttls"))
                {
                    securityType = Utilities.getLocalizedMessage("config_android_editConfiguration_wifi_eapTtls");
                } else
                {
                    securityType = item.getLabel();
                }
                break;
            }
        }

        tmpProfileSectionExtended.setSectionName(Utilities.getLocalizedMessage("config_android_editConfiguration_generalWifi"));
        tmpProfileSectionExtended.setDescription(wifiSSID);
        tmpProfileSectionExtended.setDetails(Utilities.getLocalizedMessage("config_android_editConfiguration_wifi_securityType") + " " + securityType);
        smcProfileContainer.addOrReplaceProfileSectionExtended(tmpProfileSectionExtended);
        tmpProfileSectionExtended = null;
        currentPage = "/content/profiles/android/afwdo/showAndroidForWorkProfile.xhtml";
    }



    /**
     * Resets all Wi-Fi view flags and sets them from the new type. Any value containing "eap"
     * shows the EAP fields, adding TTLS phase 2 for "ttls" and PEAP phase 2 for "eap-peap". Any
     * other value except "none" shows the key field. Example: "eap-tls" shows only the EAP fields.
     */
    public void onChangeWifiSecurityType(ValueChangeEvent valueChangeEvent)
    {
        LOGGER.debug("onChangeWifiSecurityType()");
        String newValue = (String) valueChangeEvent.getNewValue();
        showWifiEap = false;
        showWifiCodeForPskAndWep = false;
        showWifiPhase2 = false;
        showPhase2ForEapPeap = false;
        if (newValue.contains("eap"))
        {
            showWifiEap = true;

            if (newValue.contains("ttls"))
            {
                showWifiPhase2 = true;
            }else if(newValue.contains("eap-peap")){
                showPhase2ForEapPeap = true;
            }
        } else if (!"none".equals(newValue))
        {
            showWifiCodeForPskAndWep = true;
        }
    }



    //*********************************************
    //**************** VPN ************************
    //*********************************************
    private void initVpnSelectables()
    {
        // Two L2TP/IPsec types, one using a pre-shared key and one using certificates.
        LOGGER.debug("initVpnSelectables()");
        selectableVpnTypes = new ArrayList<>();
        selectableVpnTypes.add(new SelectItem("l2tpIpsecPsk", Utilities.getLocalizedMessage("config_android_editConfiguration_vpn_value_ipsec_psk")));
        selectableVpnTypes.add(new SelectItem("l2tpIpsecCrt", Utilities.getLocalizedMessage("config_android_editConfiguration_vpn_value_ipsec_crt")));
    }


    /**
     * Defaults for a new VPN: PSK type with its fields visible, certificate fields hidden, all
     * values null.
     */
    private void initVpnDefault()
    {
        LOGGER.debug("initVpnDefault()");
         vpnClientCert = null;
        vpnHost = null;
        vpnName = null;

        //default selected
        vpnType = "l2tpIpsecPsk";

        //UI
        showVpnCiscoClientCertType = false;
        showVpnClientCert = false;
        showVpnCaCert = false;

        showVpnUserPassword = true;
        showVpnUsername = true;
        showVpnIpsecPsk = true;

        vpnUsername = null;
        vpnUserPassword = null;
        //preshared key
        vpnIpsecPsk = null;

    }


    /**
     * Reads every VPN parameter without presence checks and sets the view flags for the two known
     * types; for any other type the flags keep their earlier values.
     */
    private void initVpnFromProfile(ProfileSectionExtended pse) {
        LOGGER.debug("initVpnFromProfile()");

        tmpProfileSectionExtended = pse;

        // Read all values from the section
        vpnClientCert = tmpProfileSectionExtended.getParameterValue("userCertificate");
        vpnHost = tmpProfileSectionExtended.getParameterValue("serverName");
        vpnName = tmpProfileSectionExtended.getParameterValue("profileName");
        vpnType = tmpProfileSectionExtended.getParameterValue("vpnType");
        vpnCaCert = tmpProfileSectionExtended.getParameterValue("caCertificate");
        vpnUsername = tmpProfileSectionExtended.getParameterValue("userName");
        vpnUserPassword = tmpProfileSectionExtended.getParameterValue("userPassword");
        vpnIpsecPsk = tmpProfileSectionExtended.getParameterValue("ipsecPreSharedKey");

        // Show and hide VPN fields according to the configured connection type
        if ("l2tpIpsecCrt".equals(vpnType)) {
            showVpnCiscoClientCertType = false;
            showVpnClientCert = true;
            showVpnCaCert = true;
            showVpnUserPassword = true;
            showVpnUsername = true;
            showVpnIpsecPsk = false;
        } else if ("l2tpIpsecPsk".equals(vpnType)) {
            showVpnCiscoClientCertType = false;
            showVpnUserPassword = true;
            showVpnIpsecPsk = true;
            showVpnUsername = true;
            showVpnClientCert = false;
            showVpnCaCert = false;
        }
    }


    // Save button for VPN configuration
    public void onSaveVpn() {
        // Saves a VPN, rebuilding the section with the old UUID when editing, and writes name,
        // server and type. For the certificate type at least one of client or CA certificate must
        // be a real name; each real one is written, followed by user name and password. The PSK
        // type writes user name, password and key. Example: client none and CA "R1" passes and
        // writes caCertificate but no userCertificate.
        LOGGER.debug("onSaveVpn()");

        if (tmpProfileSectionExtended != null) {
            tmpProfileSectionExtended = new ProfileSectionExtended(
                    new ProfileSection("vpn", "1", tmpProfileSectionExtended.getUuid(), vpnName));

        } else {
            tmpProfileSectionExtended = new ProfileSectionExtended(
                    new ProfileSection("vpn", "1", UUID.randomUUID().toString(), vpnName));
        }

        tmpProfileSectionExtended.addParameter("profileName", vpnName);
        tmpProfileSectionExtended.addParameter("serverName", vpnHost);
        tmpProfileSectionExtended.addParameter("vpnType", vpnType);

        // Mandatory parameters based on the selected VPN connection type
        if ("l2tpIpsecCrt".equals(vpnType)) {
            if ((!StringUtils.isNotEmpty(vpnClientCert) || vpnClientCert.equals(" - - - ")) &&
                    (!StringUtils.isNotEmpty(vpnCaCert) || vpnCaCert.equals(" - - - "))
            ) {
                Utilities.addGlobalMessageToContext("certificate_required", FacesMessage.SEVERITY_ERROR);
                return;
            } else {
                // Add client certificate parameter only if it is not equal to " - - - "
                if (StringUtils.isNotEmpty(vpnClientCert) && !vpnClientCert.equals(" - - - ")) {
                    tmpProfileSectionExtended.addParameter("userCertificate", vpnClientCert);
                }

                // Add CA certificate parameter only if it is not equal to " - - - "
                if (StringUtils.isNotEmpty(vpnCaCert) && !vpnCaCert.equals(" - - - ")) {
                    tmpProfileSectionExtended.addParameter("caCertificate", vpnCaCert);
                }

                tmpProfileSectionExtended.addParameter("userName", vpnUsername);
                tmpProfileSectionExtended.addParameter("userPassword", vpnUserPassword);
            }
        } else if ("l2tpIpsecPsk".equals(vpnType)) {
            tmpProfileSectionExtended.addParameter("userName", vpnUsername);
            tmpProfileSectionExtended.addParameter("userPassword", vpnUserPassword);
            tmpProfileSectionExtended.addParameter("ipsecPreSharedKey", vpnIpsecPsk);
        }

        // Additional parameters for details
        String vpnConnectionType = "";
        // No break; for the two distinct values at most one label matches.
        for (SelectItem item : selectableVpnTypes) {
            if (item.getValue().equals(vpnType)) {
                vpnConnectionType = item.getLabel();
            }
        }

        tmpProfileSectionExtended.setSectionName(Utilities.getLocalizedMessage("config_android_editConfiguration_generalVpn"));
        tmpProfileSectionExtended.setDescription(vpnName);
        tmpProfileSectionExtended.setDetails(vpnConnectionType + ", " + vpnHost);

        // Add new or replace existing section with edited section
        smcProfileContainer.addOrReplaceProfileSectionExtended(tmpProfileSectionExtended);

        tmpProfileSectionExtended = null;
        currentPage = "/content/profiles/android/afwdo/showAndroidForWorkProfile.xhtml";
    }


    /**
     * Hides every VPN input, then shows those of the new type. The certificate type shows CA,
     * client, user and password; the PSK type shows key, user and password; "Cisco" shows only the
     * client certificate type.
     */
    public void onChangeVpnType(ValueChangeEvent event) {
        LOGGER.debug("onChangeVpnType()");

        // Reset all fields and hide them initially
        showVpnCiscoClientCertType = false;
        showVpnCaCert = false;
        showVpnClientCert = false;
        showVpnIpsecPsk = false;
        showVpnUsername = false;
        showVpnUserPassword = false;

        String newValue = (String) event.getNewValue();
        if ("Cisco".equals(newValue)) {
            showVpnCiscoClientCertType = true;
        } else if ("l2tpIpsecCrt".equals(newValue)) {
            showVpnCaCert = true;
            showVpnClientCert = true;
            showVpnUsername = true;
            showVpnUserPassword = true;
        } else if ("l2tpIpsecPsk".equals(newValue)) {
            showVpnIpsecPsk = true;
            showVpnUsername = true;
            showVpnUserPassword = true;
        }

    }


    // Initialization of the entities which are needed for rendering the modal dialog
    protected void initCertificateDefault() {
        LOGGER.debug("initCertificateDefault()");
        // Clears the upload state so the page opens empty. oldCertName null means a save will not
        // re-point SCEP sections under a former name.
        uploadedFile = null;
        certificateName = null;
        certificatePassword = null;
        tmpCertificatePassword = null;
        certificateContent = null;
        oldCertName = null;
    }


    /**
     * Fills the certificate fields from a section and remembers the current name as oldCertName. A
     * stored password is copied to tmpCertificatePassword so a re-save keeps it.
     */
    protected void initCertificateFromProfile(ProfileSectionExtended pse) {
        LOGGER.debug("initCertificateFromProfile()");
        tmpProfileSectionExtended = pse;

        if (tmpProfileSectionExtended.getParameter("name") != null) {
            certificateName = tmpProfileSectionExtended.getParameterValue("name");
            oldCertName = tmpProfileSectionExtended.getParameterValue("name");
        }

        if (tmpProfileSectionExtended.getParameter("value") != null) {
            certificateContent = tmpProfileSectionExtended.getParameterValue("value");
        }

        if (tmpProfileSectionExtended.getParameter("password") != null) {
            certificatePassword = tmpProfileSectionExtended.getParameterValue("password");
            tmpCertificatePassword = certificatePassword;
        }
    }


    /**
     * Handles an upload. A missing file returns silently and an empty one is rejected. A root
     * certificate is parsed as X.509 at once: its DER form becomes certificateContent and its
     * subject DN the name. A client certificate is only read into uploadedKeyStoreBytes and the
     * password dialog is opened, and onConfirmClientCertPassword finishes it. Any other error is
     * logged and reported.
     */
    protected void uploadCertificate(boolean isRootCert, FileUploadEvent event) {
        LOGGER.debug("onUploadCertificate()");
        try {

            uploadedFile = event.getFile();
            if (uploadedFile == null) {
                return;
            }
            if (uploadedFile.getSize() == 0) {
                Utilities.addGlobalMessageToContext("file_size_0", FacesMessage.SEVERITY_ERROR);
                return;
            }
            String filename = uploadedFile.getFileName();
            // replace all non alphanumeric characters except dots
            filename = filename.replaceAll("[^a-zA-Z0-9.]", "_");
            String contentType = uploadedFile.getContentType();
            if (StringUtils.isEmpty(contentType)) {
                contentType = "application/octet-stream";
            }

            InputStream in = null;
            try {
                // reading the uploaded file
                in = new BufferedInputStream(uploadedFile.getInputstream());
                if (isRootCert) {
                    try {
                        CertificateFactory cf = CertificateFactory.getInstance("X.509");
                        X509Certificate cert = (X509Certificate) cf.generateCertificate(in);
                        uploadedKeyStoreBytes = cert.getEncoded();
                        String subjectDn = cert.getSubjectX500Principal().toString();
                        // Example: a DN of 75 characters becomes its first 60 plus "...", 63 in
                        // total; a DN of 59 characters is kept whole.
                        if (subjectDn.length() >= 60) {
                            certificateName = subjectDn.substring(0, 60) + "...";
                        } else {
                            certificateName = subjectDn;
                        }
                        certificateContent = Base64.encodeBase64String(uploadedKeyStoreBytes);
                    } catch (Exception e) {
                        LOGGER.warn("could not read x.509 certificate", e);
                        Utilities
                                .addGlobalMessageToContext("x509_cert_not_readable", FacesMessage.SEVERITY_ERROR);
                        certificateName = null;
                        certificateContent = null;
                        return;
                    }
                } else {
                    uploadedKeyStoreBytes = IOUtils.toByteArray(in);
                    showClientCertPasswordDialog = true;
                }
            } finally {
                uploadedFile = null;
                if (in != null) {
                    IOUtils.closeQuietly(in);
                }
            }
        } catch (Exception e) {
            LOGGER.error("could not upload certificate", e);
            Utilities.addGlobalMessageToContext("error_occurred", FacesMessage.SEVERITY_ERROR);
        }
    }


    /**
     * Opens the uploaded bytes as a PKCS#12 keystore with the typed password, or "" when none was
     * typed. The certificate under the first alias supplies the name, the content is the whole
     * keystore in Base64, and the password used is kept in tmpCertificatePassword. Any failure,
     * including a keystore without aliases, clears name and content. The typed password is cleared
     * and the dialog closed in every case.
     */
    public void onConfirmClientCertPassword() {
        LOGGER.debug("onConfirmClientCertPassword()");

        boolean passwordGiven = true;
        if (StringUtils.isEmpty(certificatePassword)) {
            passwordGiven = false;
        }

        InputStream in = null;
        try {
            try {
                in = new ByteArrayInputStream(uploadedKeyStoreBytes);
                KeyStore ks = KeyStore.getInstance("PKCS12");
                if (passwordGiven) {
                    ks.load(in, certificatePassword.toCharArray());
                    tmpCertificatePassword = certificatePassword;
                } else {
                    ks.load(in, "".toCharArray());
                    tmpCertificatePassword = "";
                }
                Enumeration<String> aliases = ks.aliases();
                Certificate cert = ks.getCertificate(aliases.nextElement());
                X509Certificate x509cert = (X509Certificate) cert;
                String subjectDn = x509cert.getSubjectX500Principal().toString();
                if (subjectDn.length() >= 60) {
                    certificateName = subjectDn.substring(0, 60) + "...";
                } else {
                    certificateName = subjectDn;
                }

                certificateContent = Base64.encodeBase64String(uploadedKeyStoreBytes);
            } catch (Exception e) {
                LOGGER.warn("could not read pkcs12 certificate", e);
                Utilities
                        .addGlobalMessageToContext("pkcs12_keystore_not_readable", FacesMessage.SEVERITY_ERROR);
                certificateName = null;
                certificateContent = null;
                certificatePassword = null;
                return;
            }
        } finally {
            certificatePassword = null;
            if (in != null) {
                IOUtils.closeQuietly(in);
            }
            showClientCertPasswordDialog = false;
        }
    }


    /**
     * Drops the pending client certificate, so onSaveCertificate refuses to save until a new
     * upload succeeds.
     */
    public void onCancelClientCertPassword() {
        LOGGER.debug("onCancelClientCertPassword()");
        certificateName = null;
        certificateContent = null;
        certificatePassword = null;
        showClientCertPasswordDialog = false;
    }


    /**
     * true when the list is empty or holds only the " - - - " entry, as for a profile with no
     * client certificates and no SCEP aliases. initProfileCertificates must have run first.
     */
    public boolean isProfileClientCertificatesEmpty() {
        return profileClientCertificates.isEmpty() || (profileClientCertificates.size() == 1
                && profileClientCertificates.get(0).getValue().toString().equals(" - - - "));
    }


    /**
     * Same test for root certificates. initProfileCertificates adds no none entry to this list, so
     * it comes out true when the list is empty.
     */
    public boolean isProfileRootCertificatesEmpty() {
        return profileRootCertificates.isEmpty() || (profileRootCertificates.size() == 1
                && profileRootCertificates.get(0).getValue().toString().equals(" - - - "));
    }


    /**
     * Saves a root or client certificate; both use section type "certificate", and the "type"
     * parameter tells them apart. A null name, from a failed or missing upload, is refused and
     * resets the form, as is a name already used by another certificate section. A root
     * certificate also updates SCEP sections whose caAlias matches the new or the old name; a
     * client certificate stores its password.
     */
    public void onSaveCertificate(boolean isRootCert) {
        LOGGER.debug("onSaveCertificate()");

        if (tmpProfileSectionExtended != null) {
            tmpProfileSectionExtended = new ProfileSectionExtended(
                    new ProfileSection("certificate", "1", tmpProfileSectionExtended.getUuid(), certificateName));

        } else {
            tmpProfileSectionExtended = new ProfileSectionExtended(
                    new ProfileSection("certificate", "1", UUID.randomUUID().toString(), certificateName));
        }

        if(certificateName == null) {
            LOGGER.info("certificate could not be/was not uploaded");
            Utilities.addGlobalMessageToContext("config_android_profile_certificate_upload_error", FacesMessage.SEVERITY_ERROR);
            tmpProfileSectionExtended = null;
            initCertificateDefault();
            return;
        }

        for (ProfileSectionExtended section : smcProfileContainer.getExtendedProfileSections()) {
            // The UUID check lets a section keep its own name when it is re-saved. Every
            // certificate section is expected to have a name here.
            if ((section.getType().equals("certificate")
                    || (section.getType().equals("pkcs12")))
                    && section.getParameterValue("name").equals(certificateName)
                    && !section.getUuid().equals(tmpProfileSectionExtended.getUuid())) {
                LOGGER.info("certificate already exists in profile");
                Utilities.addGlobalMessageToContext("general_certificate_already_exists_in_profile", FacesMessage.SEVERITY_ERROR);
                tmpProfileSectionExtended = null;
                initCertificateDefault();
                return;
            }
        }

        if(isRootCert) {
            tmpProfileSectionExtended.addParameter("type", "certificate");
            tmpProfileSectionExtended.setSectionName(Utilities.getLocalizedMessage("general_rootCertificate"));
            try {
                // Example: replacing "CN=Old" with a root certificate named "CN=New" rewrites
                // name, caAlias and caFingerprint of the SCEP sections that pointed to "CN=Old".
                for (ProfileSectionExtended section : smcProfileContainer.getExtendedProfileSections()) {
                    String scepCertCaAlias = section.getParameterValue("caAlias");
                    if (section.getType().equals("scep")
                            && scepCertCaAlias != null
                            && (scepCertCaAlias.equals(certificateName) || scepCertCaAlias.equals(oldCertName))) {
                        section.addParameter("name", certificateName);
                        section.addParameter("caAlias", certificateName);
                        section.addParameter("caFingerprint", calculateHash(certificateContent));
                    }
                }
            } catch (Exception e) {
                LOGGER.warn("could not read x.509 certificate", e);
                Utilities
                        .addGlobalMessageToContext("x509_cert_not_readable", FacesMessage.SEVERITY_ERROR);
                return;
            }
        } else {
            tmpProfileSectionExtended.addParameter("type", "pkcs12");
            tmpProfileSectionExtended.addParameter("password", tmpCertificatePassword);
            tmpProfileSectionExtended.setSectionName(Utilities.getLocalizedMessage("general_clientCertificate"));
        }

        // Adding parameters to section
        tmpProfileSectionExtended.addParameter("name", certificateName);
        // The content is added as a whole Parameter object rather than by name and value.
        tmpProfileSectionExtended.addParameter((new Parameter("value", certificateContent, false, "b64")));
        tmpProfileSectionExtended.setDetails(certificateName);

        // Add new or replace existing section with edited section
        smcProfileContainer.addOrReplaceProfileSectionExtended(tmpProfileSectionExtended);

        tmpProfileSectionExtended = null;
        currentPage = "/content/profiles/android/afwdo/showAndroidForWorkProfile.xhtml";
    }


    /**
     * Delegates to the upload listener for the current profile; ExecutionException is passed on to
     * the caller.
     */
    public int getS3UploadProgress() throws ExecutionException {
        return uploadProgessEventListener.getCurrentUploadProgessInPercent(profile);
    }


    /**
     * Root uploads are parsed immediately.
     */
    public void onUploadRootCertificate(FileUploadEvent event) {
        LOGGER.debug("onUploadRootCertificate()");
        uploadCertificate(true, event);
    }


    /**
     * Client uploads wait for the password dialog.
     */
    public void onUploadClientCertificate(FileUploadEvent event) {
        LOGGER.debug("onUploadClientCertificate()");
        uploadCertificate(false, event);
    }


    /**
     *
     * @param type code for password policy type
     * @return the password type as string for the profile details
     */
    protected String getPasswordDetailType(String type) {

        // Maps a complexity code to its label: "0" alphanumeric, "1" PIN, "2" any, "3" alphabetic,
        // "4" complex, "5" biometric weak; any other number gives "". parseInt throws
        // NumberFormatException on null or non-numeric input. "5" has no entry in the code
        // dropdown but can come from a loaded section.
        int passwordTypeInt = Integer.parseInt(type);
        String passwordTypeDetail = "";

        switch (passwordTypeInt) {
        case 0:
            passwordTypeDetail = Utilities.getLocalizedMessage("config_android_editConfiguration_code_typeAlphanumeric");
            break;
        case 1:
            passwordTypeDetail = Utilities.getLocalizedMessage("config_android_editConfiguration_code_typePin");
            break;
        case 2:
            passwordTypeDetail = Utilities.getLocalizedMessage("config_android_editConfiguration_code_typeAny");
            break;
        case 3:
            passwordTypeDetail = Utilities.getLocalizedMessage("config_android_editConfiguration_code_typeAlphabetic");
            break;
        case 4:
            passwordTypeDetail = Utilities.getLocalizedMessage("config_android_editConfiguration_code_typeComplex");
            break;
        case 5:
            passwordTypeDetail = Utilities.getLocalizedMessage("config_android_editConfiguration_code_typeBiometricWeak");
            break;
        default:
            break;
        }

        return passwordTypeDetail;
    }


    // Initialization of the entities which are needed for rendering the modal dialog
    protected void initAppRuntimePermissionsFromProfile(ProfileSectionExtended pse) {
        LOGGER.debug("initAppRuntimePermissionsFromProfile()");
        // The stored list replaces appRuntimePermissions only when the parameter is an
        // AppRuntimePermissionsList. The object is used as is, so dialog edits change it.
        if (pse.getParameter("defaultPermissionPolicy") != null) {
            permissionsDefaultPermissionPolicy = pse.getParameterValue("defaultPermissionPolicy");
        }

        if (pse.getParameter("afw_runtime_permissions_list") != null) {
            Parameter parameter = pse.getParameter("afw_runtime_permissions_list");
            if (parameter instanceof AppRuntimePermissionsList) {
                appRuntimePermissions = ((AppRuntimePermissionsList)parameter).getAppRuntimePermissions();
            }
        }
    }


    /**
     * Starts with no apps and policy "0", the prompt choice.
     */
    protected void initAppRuntimePermissionsDefault() {
        LOGGER.debug("initAppRuntimePermissionsDefault()");
        appRuntimePermissions = new ArrayList<>();
        permissionsDefaultPermissionPolicy = "0";
    }


    /**
     * Saves the permission section, reusing the old UUID when editing. The default policy is
     * always written, and the app list only when it has entries, with the count as its value: 3
     * apps give "3". The details show the policy label.
     */
    public void onSaveAppRuntimePermissions() {
        LOGGER.debug("onSaveAppRuntimePermissions()");

        String sectionName = "afw_runtime_permissions";
        String name = "SMC Restriction";

        if (tmpProfileSectionExtended != null) {
            tmpProfileSectionExtended = new ProfileSectionExtended(
                    new ProfileSection(sectionName, "1", tmpProfileSectionExtended.getUuid(),
                            name));
        } else {
            tmpProfileSectionExtended = new ProfileSectionExtended(
                    new ProfileSection(sectionName, "1", UUID.randomUUID().toString(),
                            name));
        }

        // defaultPermissionPolicy can be 0,1 or 2
        tmpProfileSectionExtended.addParameter("defaultPermissionPolicy", String.valueOf(permissionsDefaultPermissionPolicy));

        // if apps are configured, add the list containing their runtime permissions
        if (CollectionUtils.isNotEmpty(appRuntimePermissions)) {
            AppRuntimePermissionsList appList = new AppRuntimePermissionsList("afw_runtime_permissions_list", String.valueOf(appRuntimePermissions.size()));
            appList.setAppRuntimePermissions(appRuntimePermissions);

            tmpProfileSectionExtended.addParameter(appList);
        }

        tmpProfileSectionExtended.setSectionName(
                Utilities.getLocalizedMessage("config_android_editConfiguration_generalAfwAppPermissions"));
        tmpProfileSectionExtended.setDetails(
                Utilities.getLocalizedMessage("config_android_editConfiguration_afw_restrictions_defaultPermissionPolicyForDetails") + " " + getDefaultPermissionTypeForDetails());

        // Add new or replace existing section with edited section
        smcProfileContainer.addOrReplaceProfileSectionExtended(tmpProfileSectionExtended);

        appRuntimepermissionsConfigured = true;
        tmpProfileSectionExtended = null;
        currentPage = "/content/profiles/android/afwdo/showAndroidForWorkProfile.xhtml";
    }


    /**
     * "0" gives the prompt label, "1" auto accept, "2" auto deny; anything else gives "".
     */
    protected String getDefaultPermissionTypeForDetails() {
        String defaultPermissionType = "";

        if ("0".equals(permissionsDefaultPermissionPolicy)) {
            defaultPermissionType = Utilities.getLocalizedMessage("config_android_editConfiguration_afw_restrictions_prompt");
        } else if ("1".equals(permissionsDefaultPermissionPolicy)) {
            defaultPermissionType = Utilities.getLocalizedMessage("config_android_editConfiguration_afw_restrictions_autoAccept");
        } else if ("2".equals(permissionsDefaultPermissionPolicy)) {
            defaultPermissionType = Utilities.getLocalizedMessage("config_android_editConfiguration_afw_restrictions_autoDeny");
        }

        return defaultPermissionType;
    }



    /**
     * Two three-entry dropdowns: the default policy and the per-app permission state.
     */
    protected void initAppRuntimePermissionsSelectables() {
        selectableDefaultPermissionPolicy = new ArrayList<SelectItem>( 3 );
        selectableDefaultPermissionPolicy.add( new SelectItem( "0", Utilities.getLocalizedMessage( "config_android_editConfiguration_afw_restrictions_prompt" ) ) );
        selectableDefaultPermissionPolicy.add( new SelectItem( "1", Utilities.getLocalizedMessage( "config_android_editConfiguration_afw_restrictions_autoAccept" ) ) );
        selectableDefaultPermissionPolicy.add( new SelectItem( "2", Utilities.getLocalizedMessage( "config_android_editConfiguration_afw_restrictions_autoDeny" ) ) );

        selectableDefaultAppPermissionState = new ArrayList<SelectItem>( 3 );
        selectableDefaultAppPermissionState.add( new SelectItem( "0", Utilities.getLocalizedMessage( "config_android_editConfiguration_afw_appPermissions_runtimePermissions_state_selectable" ) ) );
        selectableDefaultAppPermissionState.add( new SelectItem( "1", Utilities.getLocalizedMessage( "config_android_editConfiguration_afw_appPermissions_runtimePermissions_state_granted" ) ) );
        selectableDefaultAppPermissionState.add( new SelectItem( "2", Utilities.getLocalizedMessage( "config_android_editConfiguration_afw_appPermissions_runtimePermissions_state_denied" ) ) );
    }



    /**
     * Applies the dialog. In add mode, an identifier already in the list (exact match) is refused
     * with a component error and the dialog stays open; otherwise a new entry with an empty name
     * and the dialog's identifier and permissions is appended. In edit mode, the first entry whose
     * identifier matches ignoring case takes the dialog's values. The dialog then closes.
     */
    public void onApplyAppPermission() {
        LOGGER.debug( "onApplyAppPermission()" );
        // The duplicate check runs only in add mode.
        boolean exists = addNewAppRuntimePermission && appRuntimePermissionAlreadyInList();
        if ( exists ) {
            facesContextService.addErrorToComponent( "androidProfileForm:permissionsId", "app_identifier_already_exists" );
        } else {
            if ( !addNewAppRuntimePermission ) {
                for ( AppRuntimePermissions app : appRuntimePermissions ) {
                    if ( tmpAppRuntimePermissions.getIdentifier().equalsIgnoreCase( app.getIdentifier() ) ) {
                        app.setName( tmpAppRuntimePermissions.getName() );
                        app.setPermissionCalendar( tmpAppRuntimePermissions.getPermissionCalendar() );
                        app.setPermissionCamera( tmpAppRuntimePermissions.getPermissionCamera() );
                        app.setPermissionContacts( tmpAppRuntimePermissions.getPermissionContacts() );
                        app.setPermissionLocation( tmpAppRuntimePermissions.getPermissionLocation() );
                        app.setPermissionMicrophone( tmpAppRuntimePermissions.getPermissionMicrophone() );
                        app.setPermissionPhone( tmpAppRuntimePermissions.getPermissionPhone() );
                        app.setPermissionSensor( tmpAppRuntimePermissions.getPermissionSensor() );
                        app.setPermissionSMS( tmpAppRuntimePermissions.getPermissionSMS() );
                        app.setPermissionSMS( tmpAppRuntimePermissions.getPermissionSMS() );
                        app.setPermissionStorage( tmpAppRuntimePermissions.getPermissionStorage() );
                        break;
                    }
                }
            } else {
                // A new entry starts with an empty name.
                AppRuntimePermissions app = new AppRuntimePermissions( "", tmpAppRuntimePermissions.getIdentifier() );
                app.setPermissionCalendar( tmpAppRuntimePermissions.getPermissionCalendar() );
                app.setPermissionCamera( tmpAppRuntimePermissions.getPermissionCamera() );
                app.setPermissionContacts( tmpAppRuntimePermissions.getPermissionContacts() );
                app.setPermissionLocation( tmpAppRuntimePermissions.getPermissionLocation() );
                app.setPermissionMicrophone( tmpAppRuntimePermissions.getPermissionMicrophone() );
                app.setPermissionPhone( tmpAppRuntimePermissions.getPermissionPhone() );
                app.setPermissionSensor( tmpAppRuntimePermissions.getPermissionSensor() );
                app.setPermissionSMS( tmpAppRuntimePermissions.getPermissionSMS() );
                app.setPermissionSMS( tmpAppRuntimePermissions.getPermissionSMS() );
                app.setPermissionStorage( tmpAppRuntimePermissions.getPermissionStorage() );
                appRuntimePermissions.add( app );
            }
            showPermissionDialog = false;
            tmpAppRuntimePermissions = null;
        }

    }



    /**
     * The comparison is case-sensitive, while the update in onApplyAppPermission matches ignoring
     * case.
     */
    protected boolean appRuntimePermissionAlreadyInList() {
        for ( AppRuntimePermissions app : appRuntimePermissions ) {
            if ( tmpAppRuntimePermissions.getIdentifier().equals( app.getIdentifier() ) ) {
                return true;
            }
        }
        return false;
    }



    /**
     * Closes the dialog and drops the dialog object.
     */
    public void onCancelAppPermission() {
        LOGGER.debug( "onCancelAppPermission()" );
        showPermissionDialog = false;
        tmpAppRuntimePermissions = null;
    }



    /**
     * Opens the dialog on the entry with this exact identifier; if none matches,
     * tmpAppRuntimePermissions keeps its previous value.
     */
    public void onEditAppPermission( String identifier ) {
        LOGGER.debug( "onEditAppPermission()" );
        showPermissionDialog = true;
        addNewAppRuntimePermission = false;
        for ( AppRuntimePermissions app : appRuntimePermissions ) {
            if ( identifier.equals( app.getIdentifier() ) ) {
                tmpAppRuntimePermissions = app;
                break;
            }
        }
    }



    /**
     * Opens the dialog on a fresh entry in add mode.
     */
    public void onAddAppPermission() {
        LOGGER.debug( "onAddAppPermission()" );
        showPermissionDialog = true;
        addNewAppRuntimePermission = true;
        tmpAppRuntimePermissions = new AppRuntimePermissions();
    }



    /**
     * Removes the first entry with this exact identifier. With no match, remove(null) on the
     * ArrayList returns false and changes nothing.
     */
    public void onRemoveAppPermission( String identifier ) {
        LOGGER.debug( "onRemoveAppPermission()" );
        AppRuntimePermissions toremove = null;
        for ( AppRuntimePermissions app : appRuntimePermissions ) {
            if ( identifier.equals( app.getIdentifier() ) ) {
                toremove = app;
                break;
            }
        }
        appRuntimePermissions.remove( toremove );
    }


    /**
     * The profile of AndroidForWork device owner can not be deleted.
     */
    public boolean checkDeleteConfig(String templateFile) {
        // Only the exact template name "afw_do" is refused; any other value, null included,
        // returns true.
        return !"afw_do".equals(templateFile);
    }


    public SmcProfileContainer getSmcProfileContainer() {
        return smcProfileContainer;
    }


    /**
     * Replacing the container replaces every section that onSave writes.
     */
    public void setSmcProfileContainer(SmcProfileContainer smcProfileContainer) {
        this.smcProfileContainer = smcProfileContainer;
    }


    public String getPasswordPolicyMinLength() {
        return passwordPolicyMinLength;
    }


    /**
     * null leaves minimumLength out of the saved section and out of the details text.
     */
    public void setPasswordPolicyMinLength(String passwordPolicyMinLength) {
        this.passwordPolicyMinLength = passwordPolicyMinLength;
    }


    public String getPasswordPolicyMaxInactivity() {
        return passwordPolicyMaxInactivity;
    }


    public void setPasswordPolicyMaxInactivity(String passwordPolicyMaxInactivity) {
        this.passwordPolicyMaxInactivity = passwordPolicyMaxInactivity;
    }


    public String getPasswordPolicyExpirationTimeInDay() {
        return passwordPolicyExpirationTimeInDay;
    }


    public void setPasswordPolicyExpirationTimeInDay(String passwordPolicyExpirationTimeInDay) {
        this.passwordPolicyExpirationTimeInDay = passwordPolicyExpirationTimeInDay;
    }


    public String getPasswordPolicyMinLetters() {
        return passwordPolicyMinLetters;
    }


    public void setPasswordPolicyMinLetters(String passwordPolicyMinLetters) {
        this.passwordPolicyMinLetters = passwordPolicyMinLetters;
    }


    public String getPasswordPolicyMinLowerCase() {
        return passwordPolicyMinLowerCase;
    }


    public void setPasswordPolicyMinLowerCase(String passwordPolicyMinLowerCase) {
        this.passwordPolicyMinLowerCase = passwordPolicyMinLowerCase;
    }


    public String getPasswordPolicyMinNonLetter() {
        return passwordPolicyMinNonLetter;
    }


    public void setPasswordPolicyMinNonLetter(String passwordPolicyMinNonLetter) {
        this.passwordPolicyMinNonLetter = passwordPolicyMinNonLetter;
    }


    public String getPasswordPolicyMinNumeric() {
        return passwordPolicyMinNumeric;
    }


    public void setPasswordPolicyMinNumeric(String passwordPolicyMinNumeric) {
        this.passwordPolicyMinNumeric = passwordPolicyMinNumeric;
    }


    public String getPasswordPolicyMinSymbol() {
        return passwordPolicyMinSymbol;
    }


    public void setPasswordPolicyMinSymbol(String passwordPolicyMinSymbol) {
        this.passwordPolicyMinSymbol = passwordPolicyMinSymbol;
    }


    public String getPasswordPolicyMinUpperCase() {
        return passwordPolicyMinUpperCase;
    }


    public void setPasswordPolicyMinUpperCase(String passwordPolicyMinUpperCase) {
        this.passwordPolicyMinUpperCase = passwordPolicyMinUpperCase;
    }


    public String getPasswordPolicyMinHistoryLength() {
        return passwordPolicyMinHistoryLength;
    }


    public void setPasswordPolicyMinHistoryLength(String passwordPolicyMinHistoryLength) {
        this.passwordPolicyMinHistoryLength = passwordPolicyMinHistoryLength;
    }


    public String getPasswordPolicyMaxFailedAttempts() {
        return passwordPolicyMaxFailedAttempts;
    }


    public void setPasswordPolicyMaxFailedAttempts(String passwordPolicyMaxFailedAttempts) {
        this.passwordPolicyMaxFailedAttempts = passwordPolicyMaxFailedAttempts;
    }


    public String getPasswordType() {
        return passwordType;
    }


    /**
     * The show flags follow a new type only through onChangeCodeType.
     */
    public void setPasswordType(String passwordType) {
        this.passwordType = passwordType;
    }


    public List<SelectItem> getSelectablePasswordType() {
        return selectablePasswordType;
    }


    public void setSelectablePasswordType(List<SelectItem> selectablePasswordType) {
        this.selectablePasswordType = selectablePasswordType;
    }


    public List<SelectItem> getSelectablePasswordPolicyMinLength() {
        return selectablePasswordPolicyMinLength;
    }


    public void setSelectablePasswordPolicyMinLength(List<SelectItem> selectablePasswordPolicyMinLength) {
        this.selectablePasswordPolicyMinLength = selectablePasswordPolicyMinLength;
    }


    public List<SelectItem> getSelectablePasswordPolicyMaxInactivitiy() {
        return selectablePasswordPolicyMaxInactivitiy;
    }


    public void setSelectablePasswordPolicyMaxInactivitiy(List<SelectItem> selectablePasswordPolicyMaxInactivitiy) {
        this.selectablePasswordPolicyMaxInactivitiy = selectablePasswordPolicyMaxInactivitiy;
    }


    public List<SelectItem> getSelectablePasswordPolicyMinLetters() {
        return selectablePasswordPolicyMinLetters;
    }


    public void setSelectablePasswordPolicyMinLetters(List<SelectItem> selectablePasswordPolicyMinLetters) {
        this.selectablePasswordPolicyMinLetters = selectablePasswordPolicyMinLetters;
    }


    public List<SelectItem> getSelectablePasswordPolicyMinLowerCase() {
        return selectablePasswordPolicyMinLowerCase;
    }


    public void setSelectablePasswordPolicyMinLowerCase(List<SelectItem> selectablePasswordPolicyMinLowerCase) {
        this.selectablePasswordPolicyMinLowerCase = selectablePasswordPolicyMinLowerCase;
    }


    public List<SelectItem> getSelectablePasswordPolicyMinNonLetter() {
        return selectablePasswordPolicyMinNonLetter;
    }


    public void setSelectablePasswordPolicyMinNonLetter(List<SelectItem> selectablePasswordPolicyMinNonLetter) {
        this.selectablePasswordPolicyMinNonLetter = selectablePasswordPolicyMinNonLetter;
    }


    public List<SelectItem> getSelectablePasswordPolicyMinNumeric() {
        return selectablePasswordPolicyMinNumeric;
    }


    public void setSelectablePasswordPolicyMinNumeric(List<SelectItem> selectablePasswordPolicyMinNumeric) {
        this.selectablePasswordPolicyMinNumeric = selectablePasswordPolicyMinNumeric;
    }


    public List<SelectItem> getSelectablePasswordPolicyMinSymbol() {
        return selectablePasswordPolicyMinSymbol;
    }


    public void setSelectablePasswordPolicyMinSymbol(List<SelectItem> selectablePasswordPolicyMinSymbol) {
        this.selectablePasswordPolicyMinSymbol = selectablePasswordPolicyMinSymbol;
    }


    public List<SelectItem> getSelectablePasswordPolicyMinUpperCase() {
        return selectablePasswordPolicyMinUpperCase;
    }


    public void setSelectablePasswordPolicyMinUpperCase(List<SelectItem> selectablePasswordPolicyMinUpperCase) {
        this.selectablePasswordPolicyMinUpperCase = selectablePasswordPolicyMinUpperCase;
    }


    public List<SelectItem> getSelectablePasswordPolicyMinHistoryLength() {
        return selectablePasswordPolicyMinHistoryLength;
    }


    public void setSelectablePasswordPolicyMinHistoryLength(List<SelectItem> selectablePasswordPolicyMinHistoryLength) {
        this.selectablePasswordPolicyMinHistoryLength = selectablePasswordPolicyMinHistoryLength;
    }


    public List<SelectItem> getSelectablePasswordPolicyMaxFailedAttempts() {
        return selectablePasswordPolicyMaxFailedAttempts;
    }


    public void setSelectablePasswordPolicyMaxFailedAttempts(List<SelectItem> selectablePasswordPolicyMaxFailedAttempts) {
        this.selectablePasswordPolicyMaxFailedAttempts = selectablePasswordPolicyMaxFailedAttempts;
    }


    public boolean isShowCodeLength() {
        return showCodeLength;
    }


    public void setShowCodeLength( boolean showCodeLength ) {
        this.showCodeLength = showCodeLength;
    }


    public boolean isShowCodeComplex() {
        return showCodeComplex;
    }


    public void setShowCodeComplex( boolean showCodeComplex ) {
        this.showCodeComplex = showCodeComplex;
    }


    public boolean isCodeConfigured() {
        return codeConfigured;
    }


    public void setCodeConfigured( boolean codeConfigured ) {
        this.codeConfigured = codeConfigured;
    }


    public boolean isRestrictionsConfigured() {
        return restrictionsConfigured;
    }


    public void setRestrictionsConfigured( boolean restrictionsConfigured ) {
        this.restrictionsConfigured = restrictionsConfigured;
    }


    public boolean isAppProtectionConfigured() {
        return appProtectionConfigured;
    }


    public void setAppProtectionConfigured( boolean appProtectionConfigured ) {
        this.appProtectionConfigured = appProtectionConfigured;
    }


    public String getAppProtectionPwdComplexity() {
        return appProtectionPwdComplexity;
    }


    public void setAppProtectionPwdComplexity(String appProtectionPwdComplexity) {
        this.appProtectionPwdComplexity = appProtectionPwdComplexity;
    }


    public List<SelectItem> getSelectableAppProtectionPwdComplexity() {
        return selectableAppProtectionPwdComplexity;
    }


    public void setSelectableAppProtectionPwdComplexity(List<SelectItem> selectableAppProtectionPwdComplexity) {
        this.selectableAppProtectionPwdComplexity = selectableAppProtectionPwdComplexity;
    }


    public String getAppProtectionMaxGracePeriod() {
        return appProtectionMaxGracePeriod;
    }


    public void setAppProtectionMaxGracePeriod(String appProtectionMaxGracePeriod) {
        this.appProtectionMaxGracePeriod = appProtectionMaxGracePeriod;
    }


    public List<SelectItem> getSelectableAppProtectionMaxGracePeriod() {
        return selectableAppProtectionMaxGracePeriod;
    }


    public void setSelectableAppProtectionMaxGracePeriod(List<SelectItem> selectableAppProtectionMaxGracePeriod) {
        this.selectableAppProtectionMaxGracePeriod = selectableAppProtectionMaxGracePeriod;
    }


    public String getEasDisplayName() {
        return easDisplayName;
    }


    public void setEasDisplayName(String easDisplayName) {
        this.easDisplayName = easDisplayName;
    }


    public String getEasEmailAddress() {
        return easEmailAddress;
    }


    public void setEasEmailAddress(String easEmailAddress) {
        this.easEmailAddress = easEmailAddress;
    }


    public String getEasUser() {
        return easUser;
    }


    public void setEasUser(String easUser) {
        this.easUser = easUser;
    }


    public String getEasServerPassword() {
        return easServerPassword;
    }


    public void setEasServerPassword(String easServerPassword) {
        this.easServerPassword = easServerPassword;
    }


    public String getEasDomain() {
        return easDomain;
    }


    public void setEasDomain(String easDomain) {
        this.easDomain = easDomain;
    }


    public String getEasSyncLookback() {
        return easSyncLookback;
    }


    public void setEasSyncLookback(String easSyncLookback) {
        this.easSyncLookback = easSyncLookback;
    }


    public String getEasSyncInterval() {
        return easSyncInterval;
    }


    public void setEasSyncInterval(String easSyncInterval) {
        this.easSyncInterval = easSyncInterval;
    }


    public String getEasSenderName() {
        return easSenderName;
    }


    public void setEasSenderName(String easSenderName) {
        this.easSenderName = easSenderName;
    }


    public String getEasServerAddress() {
        return easServerAddress;
    }


    /**
     * May include a scheme and a path; onSaveEas strips the scheme and splits off the path.
     */
    public void setEasServerAddress(String easServerAddress) {
        this.easServerAddress = easServerAddress;
    }


    public String getEasIdentityCertificate() {
        return easIdentityCertificate;
    }


    public void setEasIdentityCertificate(String easIdentityCertificate) {
        this.easIdentityCertificate = easIdentityCertificate;
    }


    /**
     * When true, the section details end with ", SSL".
     */
    public boolean isEasUseSsl() {
        return easUseSsl;
    }


    public void setEasUseSsl(boolean easUseSsl) {
        this.easUseSsl = easUseSsl;
    }


    public boolean isEasUseTls() {
        return easUseTls;
    }


    public void setEasUseTls(boolean easUseTls) {
        this.easUseTls = easUseTls;
    }


    public boolean isEasIsDefault() {
        return easIsDefault;
    }


    public void setEasIsDefault(boolean easIsDefault) {
        this.easIsDefault = easIsDefault;
    }


    public boolean isEasAcceptAllCertificates() {
        return easAcceptAllCertificates;
    }


    public void setEasAcceptAllCertificates(boolean easAcceptAllCertificates) {
        this.easAcceptAllCertificates = easAcceptAllCertificates;
    }


    public List<SelectItem> getSelectableEasSyncLookBacks() {
        return selectableEasSyncLookBacks;
    }


    public void setSelectableEasSyncLookBacks(List<SelectItem> selectableEasSyncLookBacks) {
        this.selectableEasSyncLookBacks = selectableEasSyncLookBacks;
    }


    public List<SelectItem> getSelectableEasSyncIntervals() {
        return selectableEasSyncIntervals;
    }


    public void setSelectableEasSyncIntervals( final List<SelectItem> selectableEasSyncIntervals ) {
        this.selectableEasSyncIntervals = selectableEasSyncIntervals;
    }


    public String getWifiSSID() {

        return wifiSSID;
    }


    public void setWifiSSID( final String wifiSSID ) {

        this.wifiSSID = wifiSSID;
    }


    public String getWifiPasswordEap() {

        return wifiPasswordEap;
    }


    public void setWifiPasswordEap( final String wifiPasswordEap ) {

        this.wifiPasswordEap = wifiPasswordEap;
    }


    public String getWifiAnonymousIdentity() {

        return wifiAnonymousIdentity;
    }


    public void setWifiAnonymousIdentity( final String wifiAnonymousIdentity ) {

        this.wifiAnonymousIdentity = wifiAnonymousIdentity;
    }


    public String getWifiCaCertificate() {

        return wifiCaCertificate;
    }


    public void setWifiCaCertificate( final String wifiCaCertificate ) {

        this.wifiCaCertificate = wifiCaCertificate;
    }


    public String getWifiClientCertificate() {

        return wifiClientCertificate;
    }


    public void setWifiClientCertificate( final String wifiClientCertificate ) {

        this.wifiClientCertificate = wifiClientCertificate;
    }


    public String getWifiPhase2AuthType() {

        return wifiPhase2AuthType;
    }


    public void setWifiPhase2AuthType( final String wifiPhase2AuthType ) {

        this.wifiPhase2AuthType = wifiPhase2AuthType;
    }


    public String getWifiPrivateKeyForEapTls() {

        return wifiPrivateKeyForEapTls;
    }


    public void setWifiPrivateKeyForEapTls( final String wifiPrivateKeyForEapTls ) {

        this.wifiPrivateKeyForEapTls = wifiPrivateKeyForEapTls;
    }


    public String getWifiSecurityType() {

        return wifiSecurityType;
    }


    /**
     * The view flags follow a new type only through onChangeWifiSecurityType.
     */
    public void setWifiSecurityType( final String wifiSecurityType ) {

        this.wifiSecurityType = wifiSecurityType;
    }


    public String getWifiUserIdentityForEap() {

        return wifiUserIdentityForEap;
    }


    public void setWifiUserIdentityForEap( final String wifiUserIdentityForEap ) {

        this.wifiUserIdentityForEap = wifiUserIdentityForEap;
    }


    public String getWifiWepKeyIndex() {

        return wifiWepKeyIndex;
    }


    public void setWifiWepKeyIndex( final String wifiWepKeyIndex ) {

        this.wifiWepKeyIndex = wifiWepKeyIndex;
    }


    public String getWifiPasswordForEap() {

        return wifiPasswordForEap;
    }


    public void setWifiPasswordForEap( final String wifiPasswordForEap ) {

        this.wifiPasswordForEap = wifiPasswordForEap;
    }


    public String getWifiPassword() {

        return wifiPassword;
    }


    public void setWifiPassword( final String wifiPassword ) {

        this.wifiPassword = wifiPassword;
    }


    public List<SelectItem> getWifiCaCertificates() {

        return wifiCaCertificates;
    }


    public void setWifiCaCertificates( final List<SelectItem> wifiCaCertificates ) {

        this.wifiCaCertificates = wifiCaCertificates;
    }


    public List<SelectItem> getSelectableWifiSecurityTypes() {

        return selectableWifiSecurityTypes;
    }


    public void setSelectableWifiSecurityTypes( final List<SelectItem> selectableWifiSecurityTypes ) {

        this.selectableWifiSecurityTypes = selectableWifiSecurityTypes;
    }


    public boolean isShowWifiEap() {

        return showWifiEap;
    }


    public void setShowWifiEap( final boolean showWifiEap ) {

        this.showWifiEap = showWifiEap;
    }


    public boolean isShowWifiCodeForPskAndWep() {

        return showWifiCodeForPskAndWep;
    }


    public void setShowWifiCodeForPskAndWep( final boolean showWifiCodeForPskAndWep ) {

        this.showWifiCodeForPskAndWep = showWifiCodeForPskAndWep;
    }


    public boolean isShowWifiPhase2() {

        return showWifiPhase2;
    }


    public void setShowWifiPhase2( final boolean showWifiPhase2 ) {

        this.showWifiPhase2 = showWifiPhase2;
    }


    public List<SelectItem> getSelectableWifiPhase2AuthType() {

        return selectableWifiPhase2AuthType;
    }


    public void setSelectableWifiPhase2AuthType( final List<SelectItem> selectableWifiPhase2AuthType ) {

        this.selectableWifiPhase2AuthType = selectableWifiPhase2AuthType;
    }


    public List<SelectItem> getSelectableVpnTypes() {

        return selectableVpnTypes;
    }


    public void setSelectableVpnTypes( final List<SelectItem> selectableVpnTypes ) {

        this.selectableVpnTypes = selectableVpnTypes;
    }


    public String getVpnType() {

        return vpnType;
    }


    /**
     * Input visibility follows a new type only through onChangeVpnType.
     */
    public void setVpnType( final String vpnType ) {

        this.vpnType = vpnType;
    }


    public String getVpnName() {

        return vpnName;
    }


    public void setVpnName( final String vpnName ) {

        this.vpnName = vpnName;
    }


    public String getVpnHost() {

        return vpnHost;
    }


    public void setVpnHost( final String vpnHost ) {

        this.vpnHost = vpnHost;
    }


    public String getVpnClientCert() {

        return vpnClientCert;
    }


    public void setVpnClientCert( final String vpnClientCert ) {

        this.vpnClientCert = vpnClientCert;
    }


    public String getVpnCaCert() {

        return vpnCaCert;
    }


    public void setVpnCaCert( final String vpnCaCert ) {

        this.vpnCaCert = vpnCaCert;
    }


    public String getVpnIpsecPsk() {

        return vpnIpsecPsk;
    }


    public void setVpnIpsecPsk( final String vpnIpsecPsk ) {

        this.vpnIpsecPsk = vpnIpsecPsk;
    }


    public String getVpnUserPassword() {

        return vpnUserPassword;
    }


    public void setVpnUserPassword( final String vpnUserPassword ) {

        this.vpnUserPassword = vpnUserPassword;
    }


    public String getVpnUsername() {

        return vpnUsername;
    }


    public void setVpnUsername( final String vpnUsername ) {

        this.vpnUsername = vpnUsername;
    }


    public boolean isShowVpnCiscoClientCertType() {

        return showVpnCiscoClientCertType;
    }


    public void setShowVpnCiscoClientCertType( final boolean showVpnCiscoClientCertType ) {

        this.showVpnCiscoClientCertType = showVpnCiscoClientCertType;
    }


    public boolean isShowVpnClientCert() {

        return showVpnClientCert;
    }


    public void setShowVpnClientCert( final boolean showVpnClientCert ) {

        this.showVpnClientCert = showVpnClientCert;
    }


    public boolean isShowVpnCaCert() {

        return showVpnCaCert;
    }


    public void setShowVpnCaCert( final boolean showVpnCaCert ) {

        this.showVpnCaCert = showVpnCaCert;
    }


    public boolean isShowVpnUserPassword() {

        return showVpnUserPassword;
    }


    public void setShowVpnUserPassword( final boolean showVpnUserPassword ) {

        this.showVpnUserPassword = showVpnUserPassword;
    }


    public boolean isShowVpnUsername() {

        return showVpnUsername;
    }


    public void setShowVpnUsername( final boolean showVpnUsername ) {

        this.showVpnUsername = showVpnUsername;
    }


    public boolean isShowVpnIpsecPsk() {

        return showVpnIpsecPsk;
    }


    public void setShowVpnIpsecPsk( final boolean showVpnIpsecPsk ) {

        this.showVpnIpsecPsk = showVpnIpsecPsk;
    }


    public String getVpnCiscoCertType() {

        return vpnCiscoCertType;
    }


    public void setVpnCiscoCertType( final String vpnCiscoCertType ) {

        this.vpnCiscoCertType = vpnCiscoCertType;
    }


    public List<SelectItem> getSelectableVpnCiscoCertTypes() {

        return selectableVpnCiscoCertTypes;
    }


    public void setSelectableVpnCiscoCertTypes( final List<SelectItem> selectableVpnCiscoCertTypes ) {

        this.selectableVpnCiscoCertTypes = selectableVpnCiscoCertTypes;
    }


    public List<SelectItem> getProfileClientCertificates() {

        return profileClientCertificates;
    }


    public void setProfileClientCertificates( final List<SelectItem> profileClientCertificates ) {

        this.profileClientCertificates = profileClientCertificates;
    }


    public List<SelectItem> getProfileRootCertificates() {

        return profileRootCertificates;
    }


    public void setProfileRootCertificates( final List<SelectItem> profileRootCertificates ) {

        this.profileRootCertificates = profileRootCertificates;
    }


    public String getCertificateName() {

        return certificateName;
    }


    /**
     * onSaveCertificate refuses a null name.
     */
    public void setCertificateName( final String certificateName ) {

        this.certificateName = certificateName;
    }


    public String getCertificatePassword() {

        return certificatePassword;
    }


    /**
     * onConfirmClientCertPassword clears this again.
     */
    public void setCertificatePassword( final String certificatePassword ) {

        this.certificatePassword = certificatePassword;
    }


    public UploadedFile getUploadedFile() {

        return uploadedFile;
    }


    public void setUploadedFile( final UploadedFile uploadedFile ) {

        this.uploadedFile = uploadedFile;
    }


    public String getCertificateContent() {

        return certificateContent;
    }


    public void setCertificateContent( final String certificateContent ) {

        this.certificateContent = certificateContent;
    }


    public void setAppControlConfigured( boolean appControlConfigured ) {
        this.appControlConfigured = appControlConfigured;
    }


    public String getAppControlApp() {
        return appControlApp;
    }


    public void setAppControlApp( String appControlApp ) {
        this.appControlApp = appControlApp;
    }


    /**
     * Also false when androidProfileType is null.
     */
    public boolean isContainerProfile() {
        return AndroidProfileType.CONTAINER_CONFIGURATION.equals( this.androidProfileType );
    }


    public boolean isEasAllowEmailForwarding() {
        return easAllowEmailForwarding;
    }


    public void setEasAllowEmailForwarding( boolean easAllowEmailForwarding ) {
        this.easAllowEmailForwarding = easAllowEmailForwarding;
    }


    public boolean isEasAllowHtmlEmail() {
        return easAllowHtmlEmail;
    }


    public void setEasAllowHtmlEmail( boolean easAllowHtmlEmail ) {
        this.easAllowHtmlEmail = easAllowHtmlEmail;
    }


    public boolean isEasSyncCalendar() {
        return easSyncCalendar;
    }


    public void setEasSyncCalendar( boolean easSyncCalendar ) {
        this.easSyncCalendar = easSyncCalendar;
    }


    public boolean isEasSyncContacts() {
        return easSyncContacts;
    }


    public void setEasSyncContacts( boolean easSyncContacts ) {
        this.easSyncContacts = easSyncContacts;
    }


    public boolean isEasSyncTasks() {
        return easSyncTasks;
    }


    public void setEasSyncTasks( boolean easSyncTasks ) {
        this.easSyncTasks = easSyncTasks;
    }


    public boolean isEasSyncNotes() {
        return easSyncNotes;
    }


    public void setEasSyncNotes( boolean easSyncNotes ) {
        this.easSyncNotes = easSyncNotes;
    }


    public String getEasIncomingAttachmentSize() {
        return easIncomingAttachmentSize;
    }


    public void setEasIncomingAttachmentSize( String easIncomingAttachmentSize ) {
        this.easIncomingAttachmentSize = easIncomingAttachmentSize;
    }


    public List<SelectItem> getSelectableEasIncomingAttachmentSize() {
        return selectableEasIncomingAttachmentSize;
    }


    public void setSelectableEasIncomingAttachmentSize( List<SelectItem> selectableEasIncomingAttachmentSize ) {
        this.selectableEasIncomingAttachmentSize = selectableEasIncomingAttachmentSize;
    }


    public List<SelectItem> getSelectableEasMaxCalendarAgeFilter() {
        return selectableEasMaxCalendarAgeFilter;
    }


    public void setSelectableEasMaxCalendarAgeFilter( List<SelectItem> selectableEasMaxCalendarAgeFilter ) {
        this.selectableEasMaxCalendarAgeFilter = selectableEasMaxCalendarAgeFilter;
    }


    public List<SelectItem> getSelectableEasMaxEmailAgeFilter() {
        return selectableEasMaxEmailAgeFilter;
    }


    public void setSelectableEasMaxEmailAgeFilter( List<SelectItem> selectableEasMaxEmailAgeFilter ) {
        this.selectableEasMaxEmailAgeFilter = selectableEasMaxEmailAgeFilter;
    }


    public List<SelectItem> getSelectableEasPastDaysToSync() {
        return selectableEasPastDaysToSync;
    }


    public void setSelectableEasPastDaysToSync( List<SelectItem> selectableEasPastDaysToSync ) {
        this.selectableEasPastDaysToSync = selectableEasPastDaysToSync;
    }


    public boolean isShowPhase2ForEapPeap() {
        return showPhase2ForEapPeap;
    }


    public void setShowPhase2ForEapPeap( boolean showPhase2ForEapPeap ) {
        this.showPhase2ForEapPeap = showPhase2ForEapPeap;
    }


    public boolean isClientCertificateAvailable() {
        return clientCertificateAvailable;
    }


    public void setClientCertificateAvailable( boolean clientCertificateAvailable ) {
        this.clientCertificateAvailable = clientCertificateAvailable;
    }


    public List<SelectItem> getSelectableWifiPhase2EapPeapAuthType() {
        return selectableWifiPhase2EapPeapAuthType;
    }


    public void setSelectableWifiPhase2EapPeapAuthType( List<SelectItem> selectableWifiPhase2EapPeapAuthType ) {
        this.selectableWifiPhase2EapPeapAuthType = selectableWifiPhase2EapPeapAuthType;
    }


    public void setShowClientCertPasswordDialog( final boolean showClientCertPasswordDialog ) {
        this.showClientCertPasswordDialog = showClientCertPasswordDialog;
    }


    public boolean isShowContainerProfileLicenseWarning() {
        return showContainerProfileLicenseWarning;
    }


    public boolean isShowContainerProfileLicenseMtaHint() {
        return showContainerProfileLicenseMtaHint;
    }


    public boolean isKioskModeConfigured() {
        return kioskModeConfigured;
    }


    public List<SelectItem> getSelectableKioskModeTypes() {
        return selectableKioskModeTypes;
    }


    public String getKioskModeType() {
        return kioskModeType;
    }


    /**
     * Codes as in selectableKioskModeTypes: "-1", "0", "1" or "2".
     */
    public void setKioskModeType( String kioskModeType ) {
        this.kioskModeType = kioskModeType;
    }


    public List<SelectItem> getSelectableAppsAndroid() {
        return selectableAppsAndroid;
    }


    public String getKioskModeIdentifier() {
        return kioskModeIdentifier;
    }


    public void setKioskModeIdentifier( String kioskModeIdentifier ) {
        this.kioskModeIdentifier = kioskModeIdentifier;
    }


    public String getSelectedApp() {
        return selectedApp;
    }


    public void setSelectedApp( String selectedApp ) {
        this.selectedApp = selectedApp;
    }


    public String getSectionType() {
        return sectionType;
    }


    public void setSectionType( String sectionType ) {
        this.sectionType = sectionType;
    }


    public Long getAppProtectionAppReputationSelected() {
        return appProtectionAppReputationSelected;
    }


    /**
     * Resolved to a group only when onSaveAppProtection runs.
     */
    public void setAppProtectionAppReputationSelected( Long appProtectionAppReputationSelected ) {
        this.appProtectionAppReputationSelected = appProtectionAppReputationSelected;
    }


    public AppReputation getAppProtectionAppReputation() {
        return appProtectionAppReputation;
    }


    public void setAppProtectionAppReputation( AppReputation appProtectionAppReputation ) {
        this.appProtectionAppReputation = appProtectionAppReputation;
    }


    public Long getAppControlAppReputationSelected() {
        return appControlAppReputationSelected;
    }


    public void setAppControlAppReputationSelected( final Long appControlAppReputationSelected ) {
        this.appControlAppReputationSelected = appControlAppReputationSelected;
    }


    public AppReputation getAppControlAppReputation() {
        return appControlAppReputation;
    }


    public void setAppControlAppReputation( AppReputation appControlAppReputation ) {
        this.appControlAppReputation = appControlAppReputation;
    }


    public String getScepAlternativeSubjectType() {
        return scepAlternativeSubjectType;
    }


    public void setScepAlternativeSubjectType( final String scepAlternativeSubjectType ) {
        this.scepAlternativeSubjectType = scepAlternativeSubjectType;
    }


    public boolean isScepAlternativeSubjectTypeNone() {
        return scepAlternativeSubjectTypeNone;
    }


    public void setScepAlternativeSubjectTypeNone( final boolean scepAlternativeSubjectTypeNone ) {
        this.scepAlternativeSubjectTypeNone = scepAlternativeSubjectTypeNone;
    }


    public String getScepCaCertificate() {
        return scepCaCertificate;
    }


    public void setScepCaCertificate( final String scepCaCertificate ) {
        this.scepCaCertificate = scepCaCertificate;
    }


    public String getScepChallenge() {
        return scepChallenge;
    }


    public void setScepChallenge( final String scepChallenge ) {
        this.scepChallenge = scepChallenge;
    }


    public String getScepCertificateAlias() {
        return scepCertificateAlias;
    }


    public void setScepCertificateAlias( final String scepCertificateAlias ) {
        this.scepCertificateAlias = scepCertificateAlias;
    }


    public String getScepSubject() {
        return scepSubject;
    }


    public void setScepSubject( final String scepSubject ) {
        this.scepSubject = scepSubject;
    }


    public String getScepKeySize() {
        return scepKeySize;
    }


    public void setScepKeySize( final String scepKeySize ) {
        this.scepKeySize = scepKeySize;
    }


    public String getScepUrl() {
        return scepUrl;
    }


    public void setScepUrl( final String scepUrl ) {
        this.scepUrl = scepUrl;
    }


    public String getScepSubjectAltName() {
        return scepSubjectAltName;
    }


    public void setScepSubjectAltName( final String scepSubjectAltName ) {
        this.scepSubjectAltName = scepSubjectAltName;
    }


    public String getScepSubjectAltNtUserName() {
        return scepSubjectAltNtUserName;
    }


    public void setScepSubjectAltNtUserName( final String scepSubjectAltNtUserName ) {
        this.scepSubjectAltNtUserName = scepSubjectAltNtUserName;
    }


    public boolean isScepUseForKeyEncryption() {
        return scepUseForKeyEncryption;
    }


    public void setScepUseForKeyEncryption( final boolean scepUseForKeyEncryption ) {
        this.scepUseForKeyEncryption = scepUseForKeyEncryption;
    }


    public boolean isScepUseDigitalSignature() {
        return scepUseDigitalSignature;
    }


    public void setScepUseDigitalSignature( final boolean scepUseDigitalSignature ) {
        this.scepUseDigitalSignature = scepUseDigitalSignature;
    }


  public boolean isAppControlConfigured() {
    return appControlConfigured;
  }

  public List<SelectItem> getSelectableScepAlternativeSubjectType() {
    return selectableScepAlternativeSubjectType;
  }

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
   * Returns the live list that the dialog handlers edit in place.
   */
  public List<AppRuntimePermissions> getAppRuntimePermissions() {
    return appRuntimePermissions;
  }

  /**
   * Requires an ArrayList, the field's declared type.
   */
  public void setAppRuntimePermissions(ArrayList<AppRuntimePermissions> appRuntimePermissions) {
    this.appRuntimePermissions = appRuntimePermissions;
  }


  public boolean isAddNewAppRuntimePermission() {
    return addNewAppRuntimePermission;
  }


  /**
   * Decides on apply whether to append or to update.
   */
  public void setAddNewAppRuntimePermission(boolean addNewAppRuntimePermission) {
    this.addNewAppRuntimePermission = addNewAppRuntimePermission;
  }

  public List<SelectItem> getSelectableDefaultAppPermissionState() {
    return selectableDefaultAppPermissionState;
  }

  public void setSelectableDefaultAppPermissionState(List<SelectItem> selectableDefaultAppPermissionState) {
    this.selectableDefaultAppPermissionState = selectableDefaultAppPermissionState;
  }


  public boolean isVersionEditable() {
    return versionEditable;
  }

  /**
   * The name field of the profile page edits this copy; onSave checks it and sets it on the
   * profile.
   */
  public String getTmpProfileName() {
    return tmpProfileName;
  }

  public void setTmpProfileName(String tmpProfileName) {
    this.tmpProfileName = tmpProfileName;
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

  /**
   * true means the stored disallowAppsControl parameter is "false"; every restriction flag
   * accessor below follows the same inversion.
   */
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
   * Reads the same field as getRestrictionsSupportMessageLong, so two property names reach one
   * value.
   */
  public String getRestrictionSupportMessageLong() {
    return restrictionsSupportMessageLong;
  }


  /**
   * Writes the same field as setRestrictionsSupportMessageLong.
   */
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


  /**
   * Takes null, -1 or a group id, as in the permitted-services list.
   */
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


  /**
   * Must be non-null before onSaveRestrictions runs.
   */
  public void setRestrictionsSystemUpdatePolicySelected(String restrictionsSystemUpdatePolicySelected) {
    this.restrictionsSystemUpdatePolicySelected = restrictionsSystemUpdatePolicySelected;
  }


  public List<SelectItem> getSelectableSystemUpdatePolicies() {
    return selectableSystemUpdatePolicies;
  }


  public List<SelectItem> getSelectableSystemUpdatePoliciesStartAndEnd() {
    return selectableSystemUpdatePoliciesStartAndEnd;
  }


  public Long getKioskModeSelectedAppGroup() {
    return kioskModeSelectedAppGroup;
  }


  /**
   * Only read for kiosk type "2".
   */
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


  /**
   * initKioskModeDefault starts this as true.
   */
  public void setKioskAllowVolumeChange(boolean kioskAllowVolumeChange) {
    this.kioskAllowVolumeChange = kioskAllowVolumeChange;
  }


  public boolean isKioskDisableKeyguard() {
    return kioskDisableKeyguard;
  }


  /**
   * initKioskModeDefault starts this as false.
   */
  public void setKioskDisableKeyguard(boolean kioskDisableKeyguard) {
    this.kioskDisableKeyguard = kioskDisableKeyguard;
  }


  public boolean isKioskStayOnWhilePluggedIn() {
    return kioskStayOnWhilePluggedIn;
  }


  /**
   * initKioskModeDefault starts this as true.
   */
  public void setKioskStayOnWhilePluggedIn(boolean kioskStayOnWhilePluggedIn) {
    this.kioskStayOnWhilePluggedIn = kioskStayOnWhilePluggedIn;
  }
}
