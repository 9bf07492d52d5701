package com.dalvavio.mobilecontrol.server.adminui.profiles.android.afwdo;

import com.dalvavio.mobilecontrol.android.profile.AppRuntimePermissions;
import com.dalvavio.mobilecontrol.android.profile.SMCProfile;
import com.dalvavio.mobilecontrol.server.adminui.facescontext.FacesContextService;
import com.dalvavio.mobilecontrol.server.adminui.profiles.android.AndroidProfileBaseBean;
import com.dalvavio.mobilecontrol.server.adminui.profiles.android.AndroidProfileModelManager;
import com.dalvavio.mobilecontrol.server.commons.appreputation.AppReputation;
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

   private static final String MESSAGE_PACKAGE_NOT_GIVEN = "package_not_given";


   /**
    * Keep this fixed while the serialized field layout stays compatible. If it changes, serialized
    * state from an earlier build can no longer be read back into this bean.
    */
   private static final long serialVersionUID = -271964501722560617L;


   private static final String COULD_NOT_FIND = "could_not_find";

   /**
    * The logger instance of this bean.
    */
   private final static Logger LOGGER =
           Logger.getLogger(AndroidProfileModelManager.class);

   /**
    * Parameter names in the SMC profile; they must match the keys used by the profile format
    * exactly.
    */
   private static final String SMCPROFILE_PARAM_VERSION = "version";
   private static final String SMCPROFILE_PARAM_DESCRIPTION = "description";
    @Inject
    protected FacesContextService facesContextService;

    @Inject
    private SystemProperties systemProperties;

    @Inject
    private S3UploadProgessEventListener uploadProgessEventListener;

   /**
    * The version of the profile format. This is fixed!
    */
   private static final String FORMAT_VERSION = "1";

   /**
    * Public, so the profile MIME type can be used outside this class; MIMETYPE_FALLBACK below
    * stays private.
    */
   public static final String MIMETYPE_SMCPROFILE = "application/xml";
   private static final String MIMETYPE_FALLBACK = "application/octet-stream";

   private static final String HTTP_PREFIX = "http://";
   private static final String HTTPS_PREFIX = "https://";

   /**
    * Placeholder shown when no certificate is chosen. The surrounding spaces belong to the value,
    * so only an exact comparison matches it; a trimmed string will not.
    */
   private static final String NO_CERT = " - - - ";

   protected SMCProfile smcProfile;
   protected SmcProfileContainer smcProfileContainer;
   protected ProfileSectionExtended tmpProfileSectionExtended;

   protected String sectionType;

   // password section:
   protected boolean codeConfigured;
   protected String passwordType;
   protected List<SelectItem> selectablePasswordType;
   protected String passwordPolicyMinLength;
   protected List<SelectItem> selectablePasswordPolicyMinLength;
   protected String passwordPolicyMaxInactivity;
   protected List<SelectItem> selectablePasswordPolicyMaxInactivitiy;
   /**
    * Unlike its neighbours, this setting has no paired SelectItem list.
    */
   protected String passwordPolicyExpirationTimeInDay;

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

   protected String passwordPolicyMinHistoryLength;
   protected List<SelectItem> selectablePasswordPolicyMinHistoryLength;
   protected String passwordPolicyMaxFailedAttempts;
   protected List<SelectItem> selectablePasswordPolicyMaxFailedAttempts;


   protected boolean showCodeLength;
   protected boolean showCodeComplex;

   // restrictions section:
   protected boolean restrictionsConfigured;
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


   protected String restrictionsSystemUpdatePolicySelected;
   protected List<SelectItem> selectableSystemUpdatePolicies;

   /**
    * One option list serves both the start and the end selection below.
    */
   protected List<SelectItem> selectableSystemUpdatePoliciesStartAndEnd;
   protected String restrictionsSystemUpdatePolicyStart;
   protected String restrictionsSystemUpdatePolicyEnd;
   protected String restrictionsSupportMessageShort;
   protected String restrictionsSupportMessageLong;
   /**
    * Boxed so it can hold null as well as a numeric id.
    */
   protected Long restrictionsPermittedAccessibilityServicesSelected;
   protected AppReputation restrictionsPermittedAccessibilityServicesListAppReputation;
   protected List<SelectItem> appReputationsAndroidForPermittedServices;



   // appProtection section:
   protected boolean appProtectionConfigured;
   /**
    * Boxed Long, so null is a possible value distinct from any id.
    */
   protected Long appProtectionAppReputationSelected;
   protected AppReputation appProtectionAppReputation;
   protected String appProtectionPwdComplexity;
   protected List<SelectItem> selectableAppProtectionPwdComplexity;
   protected String appProtectionMaxGracePeriod;
   protected List<SelectItem> selectableAppProtectionMaxGracePeriod;
   protected boolean appProtectionAllowFingerprint;

   // app control section:
   protected boolean appControlConfigured;
   /**
    * Boxed Long, so null is a possible value distinct from any id.
    */
   protected Long appControlAppReputationSelected;
   protected AppReputation appControlAppReputation;
   protected String appControlApp;

   // EAS section:
   protected boolean easConfigured;
   protected String easDisplayName;
   protected String easEmailAddress;
   protected String easUser;
   protected String easServerPassword;
   protected String easDomain;
   protected String easSyncLookback;
   protected String easSyncInterval;
   protected String easSenderName;

   protected String easServerAddress;
   protected String easIdentityCertificate;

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

   protected List<SelectItem> selectableEasSyncLookBacks;
   protected List<SelectItem> selectableEasSyncIntervals;
   protected List<SelectItem> selectableEasIncomingAttachmentSize;
   protected List<SelectItem> selectableEasMaxCalendarAgeFilter;
   protected List<SelectItem> selectableEasMaxEmailAgeFilter;
   protected List<SelectItem> selectableEasPastDaysToSync;

   protected String wifiSSID;
   protected String wifiPasswordEap;
   protected String wifiAnonymousIdentity;
   protected String wifiCaCertificate;
   protected String wifiClientCertificate;
   protected String wifiPhase2AuthType;
   protected String wifiPrivateKeyForEapTls;
   protected String wifiSecurityType;
   protected String wifiUserIdentityForEap;
   /**
    * Starts at "0" so the WEP key index has a value even before one is chosen. It is held as a
    * String, like the other form values.
    */
   protected String wifiWepKeyIndex = "0";
   protected String wifiPasswordForEap;
   protected String wifiPassword;
   /**
    * These panel flags all start false, so no Wi-Fi detail fields show until they are set.
    */
   protected boolean showWifiEap = false;
   protected boolean showWifiCodeForPskAndWep = false;
   protected boolean showWifiPhase2 = false;
   protected boolean showPhase2ForEapPeap = false;
   protected boolean clientCertificateAvailable;

   protected List<SelectItem> wifiCaCertificates;
   protected List<SelectItem> selectableWifiSecurityTypes;
   protected List<SelectItem> selectableWifiPhase2AuthType;
   protected List<SelectItem> selectableWifiPhase2EapPeapAuthType;


   /**
    * Each constant is compared as an exact string against wifiSecurityType, so spelling and case
    * must match, including the hyphen in the EAP variants.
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

   protected String vpnType;
   protected String vpnName;
   protected String vpnHost;
   protected String vpnClientCert;
   protected String vpnCaCert;
   protected String vpnIpsecPsk;
   protected String vpnUserPassword;
   protected String vpnUsername;
   protected String vpnCiscoCertType;

   protected boolean showVpnCiscoClientCertType;
   protected boolean showVpnClientCert;
   protected boolean showVpnCaCert;
   protected boolean showVpnUserPassword;
   protected boolean showVpnUsername;
   protected boolean showVpnIpsecPsk;

   protected List<SelectItem> profileClientCertificates;
   protected List<SelectItem> profileRootCertificates;

   protected UploadedFile uploadedFile;
   protected String certificateName;
   protected String oldCertName;
   protected String certificatePassword;
   protected String tmpCertificatePassword;
   protected String certificateContent;
   protected boolean showClientCertPasswordDialog;
   /**
    * Not transient, so the raw keystore bytes are included whenever this bean is serialized.
    */
   protected byte[] uploadedKeyStoreBytes;

   protected boolean showContainerProfileLicenseWarning;
   protected boolean showContainerProfileLicenseMtaHint;

   protected String scepAlternativeSubjectType;
   protected List<SelectItem> selectableScepAlternativeSubjectType;
   protected boolean scepAlternativeSubjectTypeNone;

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

   protected static final String VALUE_KEYUSAGE_SIGN = "1";
   protected static final String VALUE_KEYUSAGE_ENCRYPT = "4";
   /**
    * Key usage values combine as bit flags: sign is 1 and encrypt is 4, so encrypt and sign
    * together is 1 | 4 = 5. Keep this value equal to the sum of the two above if either changes.
    */
   protected static final String VALUE_KEYUSAGE_ENCRYPTANDSIGN = "5";

   protected static final String VALUE_KEYTYPE_RSA = "RSA";

   /**
    * Public so code outside this class can refer to the same alternative subject name values.
    * "none" has the same spelling as WIFI_SECURITY_TYP_NONE but is an independent constant.
    */
   public static final String SCEP_ALTERNATIVE_SUBJECT_NAME_NONE = "none";
   public static final String SCEP_ALTERNATIVE_SUBJECT_NAME_URI = "uri";
   public static final String SCEP_ALTERNATIVE_SUBJECT_NAME_DNS = "dns";
   public static final String SCEP_ALTERNATIVE_SUBJECT_NAME_RFC822 = "rfc822";

   protected List<SelectItem> selectableAppsAndroid;
   protected String selectedApp;
   /**
    * The reference is final and created once per bean instance, so update its entries in place
    * instead of assigning a new map.
    */
   protected final Map<String, String> mapIdentifierToName = new HashMap<>();

   // kiosk mode section:
   protected List<SelectItem> selectableKioskModeTypes;
   protected String kioskModeType;
   protected String kioskModeIdentifier;
   protected boolean kioskModeConfigured;
   protected boolean kioskAllowVolumeChange;
   protected boolean kioskDisableKeyguard;
   protected boolean kioskStayOnWhilePluggedIn;
   protected boolean versionEditable;
   protected boolean createNewParam;

   /**
    * Boxed Long, so null is a possible value distinct from any id.
    */
   protected Long kioskModeSelectedAppGroup;
   protected AppReputation kioskModeAppReputation;


   // Runtime Permissions section:

   protected String permissionsDefaultPermissionPolicy;
   protected List<SelectItem> selectableDefaultPermissionPolicy;
   protected List<SelectItem> selectableDefaultAppPermissionState;

   boolean appRuntimepermissionsConfigured;

   /**
    * Declared as ArrayList rather than List, so any value assigned here must be an ArrayList; an
    * arbitrary List implementation will not compile.
    */
   protected ArrayList<AppRuntimePermissions> appRuntimePermissions;
   protected boolean showPermissionDialog;
   private boolean addNewAppRuntimePermission;
   protected AppRuntimePermissions tmpAppRuntimePermissions;

}
