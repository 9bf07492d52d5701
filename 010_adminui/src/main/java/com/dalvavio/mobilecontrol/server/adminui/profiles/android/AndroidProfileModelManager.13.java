package com.dalvavio.mobilecontrol.server.adminui.profiles.android;
import com.dalvavio.mobilecontrol.server.appreputation.AppReputation;
import java.io.Serializable;
import java.util.List;
import javax.faces.model.SelectItem;
import javax.faces.view.ViewScoped;
import javax.inject.Named;

/**
 * Holds the state for restrictions, Knox app lists, app reputations, SCEP
 * certificates, APN settings and kiosk mode, together with their getters and
 * setters.
 */
@Named("androidProfileModelManager")
@ViewScoped
public class AndroidProfileModelManager
        extends AndroidProfileBaseBean
        implements Serializable
{

    /**
     * CDI treats this view scope as passivating, so the bean and every field it holds must be
     * serializable. A field of a non-serializable type breaks passivation of the view state.
     * Primitives, String and SelectItem already qualify.
     */
    private boolean premiumRestrictionsSetCCMode;
    private boolean restrictionsSetStorageEncryption;
    private boolean showClientCertPasswordDialog;
    private String sectionType;
    private String selectedKnoxList;
    /**
     * The setter stores the given list itself and the getter hands back that same object. Edits
     * made through either reference therefore change the bean's state.
     */
    private List<SelectItem> selectableKnoxAppList;
    /**
     * This is a boxed Long, unlike the primitive flags, so it starts as null and can be set back
     * to null. Unboxing it into a long while null throws NullPointerException.
     */
    private Long restrictionsKnoxWhiteOrBlackListAppReputationSelected;
    /**
     * Setting this object does not change the matching Selected id, and setting the id does not
     * change this object. Nothing in this bean keeps the two in step.
     */
    private AppReputation restrictionsKnoxWhiteOrBlackListAppReputation;
    /**
     * Primitive flags start as false until their setter runs, so a flag that was never set reads
     * as false.
     */
    private boolean restrictionsAllowApplicationInstall;
    private boolean restrictionsAllowMircaCast;
    private boolean restrictionsAllowRemoveGoogleAccount;
    private boolean restrictionsAllowSafeMode;
    private boolean restrictionsAllowSendSms;
    private boolean restrictionsAllowApplicationUninstall;
    private boolean restrictionsAllowUnsignedApplications;
    private boolean restrictionsForceEmergencyCallOnly;
    private boolean restrictionsForceUseGps;
    private boolean restrictionsForceUseMobile;
    private boolean restrictionsForceManualSyncRoaming;
    private boolean restrictionsAllowMultipleUsers;
    /**
     * The boxed id has the same null rule as the Knox list selection. It is also not linked to the
     * AppReputation field beside it.
     */
    private Long appProtectionAppReputationSelected;
    private AppReputation appProtectionAppReputation;
    /**
     * The boxed id has the same null rule, and it is independent of appControlAppReputation.
     */
    private Long appControlAppReputationSelected;
    private AppReputation appControlAppReputation;
    /**
     * This flag and the one below have only a getter. EL treats them as read-only, so binding them
     * to an input component fails when the form is submitted.
     */
    private boolean showContainerProfileLicenseWarning;
    private boolean showContainerProfileLicenseMtaHint;
    /**
     * This flag is read-only to pages for the same reason: there is no setter.
     */
    private boolean showAutomaticProfileUpdateDialog;
    /**
     * There is no setter, and the getter returns the list itself rather than a copy. A caller that
     * adds or removes ids changes this bean's list.
     */
    private List<Long> devicesForProfileUpdate;

    // SCEP
    private String scepAlternativeSubjectType;
    private List<SelectItem> selectableScepAlternativeSubjectType;
    /**
     * This flag has only a getter, so pages can read it but cannot write it back.
     */
    private boolean scepAlternativeSubjectTypeNone;
    private String scepChallenge;
    private String scepCaCertificate;
    private String scepCertificateAlias;
    /**
     * The key size is kept as text, and nothing here parses or range-checks it. An empty or
     * non-numeric entry is stored exactly as given.
     */
    private String scepKeySize;
    private String scepSubject;
    private String scepUrl;
    private String scepSubjectAltName;
    private String scepSubjectAltNtUserName;
    private boolean scepUseForKeyEncryption;
    private boolean scepUseDigitalSignature;

    // APN definitions
    private String apn;
    private String apnName;
    /**
     * Ports, MCC and MNC are strings as well and are held as entered. An MNC of "01" stays two
     * characters here, where an int field would reduce it to 1.
     */
    private String apnPort;
    private String apnProxy;
    private String apnUserName;
    private String apnUserPassword;
    private String apnServer;
    private String apnMmsc;
    private String apnMmsPort;
    private String apnMmsProxy;
    private String apnMcc;
    private String apnMnc;
    private String apnAuthenticationType;
    /**
     * This list and the bearer and protocol lists below have getters only. Pages can offer their
     * items but cannot replace the lists.
     */
    private List<SelectItem> selectableApnAuthenticationTypes;
    private String apnType;
    private boolean apnMakeDefault;
    private String apnBearer;
    private List<SelectItem> selectableApnBearers;
    private String apnProtocol;
    private String apnRoamingProtocol;
    private List<SelectItem> selectableApnProtocols;

    // App Kiosk
    private List<SelectItem> selectableAppsAndroid;
    private String selectedApp;
    /**
     * The kiosk mode type choices are read-only to pages, like the app list above.
     */
    private List<SelectItem> selectableKioskModeTypes;
    private String kioskModeType;
    private String kioskModeIdentifier;
    /**
     * This flag has only a getter, so pages can read it but cannot write it back.
     */
    private boolean kioskModeConfigured;
    private boolean kioskAllowHomeKey;
    private boolean kioskAllowMenuKey;
    private boolean kioskAllowBackKey;
    private boolean kioskAllowPowerKey;
    private boolean kioskAllowVolumeUp;
    private boolean kioskAllowVolumeDown;
    private boolean kioskAllowVolumeMute;
    private boolean kioskAllowMultipleWindow;
    private boolean kioskAllowTaskManager;
    private boolean kioskHideNavigationBar;
    private boolean kioskHideSystemUI;
    private boolean kioskAllowAirCommandMode;
    private boolean kioskAllowAirViewMode;

    public boolean isPremiumRestrictionsSetCCMode() {
        return premiumRestrictionsSetCCMode;
    }

    /**
     * The bound property name comes from the accessor pair, so pages use
     * premiumRestrictionsSetCCMode. The parameter name plays no part in binding. Renaming the
     * method pair changes what pages must refer to, and renaming the parameter changes nothing.
     */
    public void setPremiumRestrictionsSetCCMode(boolean restrictionsSetCCMode) {
        this.premiumRestrictionsSetCCMode = restrictionsSetCCMode;
    }

    public boolean isRestrictionsSetStorageEncryption() {
        return restrictionsSetStorageEncryption;
    }

    public void setRestrictionsSetStorageEncryption(boolean restrictionsSetStorageEncryption) {
        this.restrictionsSetStorageEncryption = restrictionsSetStorageEncryption;
    }

    public boolean isShowClientCertPasswordDialog() {
        return showClientCertPasswordDialog;
    }

    public void setShowClientCertPasswordDialog(boolean showClientCertPasswordDialog) {
        this.showClientCertPasswordDialog = showClientCertPasswordDialog;
    }

    public String getSelectedKnoxList() {
        return selectedKnoxList;
    }

    public void setSelectedKnoxList(String selectedKnoxList) {
        this.selectedKnoxList = selectedKnoxList;
    }

    public List<SelectItem> getSelectableKnoxAppList() {
        return selectableKnoxAppList;
    }

    public void setSelectableKnoxAppList(List<SelectItem> selectableKnoxAppList) {
        this.selectableKnoxAppList = selectableKnoxAppList;
    }

    public boolean isShowContainerProfileLicenseWarning() {
        return showContainerProfileLicenseWarning;
    }

    public boolean isShowContainerProfileLicenseMtaHint() {
        return showContainerProfileLicenseMtaHint;
    }

    public AppReputation getAppProtectionAppReputation() {
        return appProtectionAppReputation;
    }

    public void setAppProtectionAppReputation(AppReputation appProtectionAppReputation) {
        this.appProtectionAppReputation = appProtectionAppReputation;
    }

    public AppReputation getAppControlAppReputation() {
        return appControlAppReputation;
    }

    public void setAppControlAppReputation(AppReputation appControlAppReputation) {
        this.appControlAppReputation = appControlAppReputation;
    }

    public Long getAppProtectionAppReputationSelected() {
        return appProtectionAppReputationSelected;
    }

    public void setAppProtectionAppReputationSelected(Long appProtectionAppReputationSelected) {
        this.appProtectionAppReputationSelected = appProtectionAppReputationSelected;
    }

    public Long getAppControlAppReputationSelected() {
        return appControlAppReputationSelected;
    }

    public void setAppControlAppReputationSelected(Long appControlAppReputationSelected) {
        this.appControlAppReputationSelected = appControlAppReputationSelected;
    }

    public String getSectionType() {
        return sectionType;
    }

    public void setSectionType(String sectionType) {
        this.sectionType = sectionType;
    }

    public Long getRestrictionsKnoxWhiteOrBlackListAppReputationSelected() {
        return restrictionsKnoxWhiteOrBlackListAppReputationSelected;
    }

    public void setRestrictionsKnoxWhiteOrBlackListAppReputationSelected(Long restrictionsKnoxWhiteOrBlackListAppReputationSelected) {
        this.restrictionsKnoxWhiteOrBlackListAppReputationSelected = restrictionsKnoxWhiteOrBlackListAppReputationSelected;
    }

    public AppReputation getRestrictionsKnoxWhiteOrBlackListAppReputation() {
        return restrictionsKnoxWhiteOrBlackListAppReputation;
    }

    public void setRestrictionsKnoxWhiteOrBlackListAppReputation(AppReputation restrictionsKnoxWhiteOrBlackListAppReputation) {
        this.restrictionsKnoxWhiteOrBlackListAppReputation = restrictionsKnoxWhiteOrBlackListAppReputation;
    }

    public boolean isShowAutomaticProfileUpdateDialog() {
        return showAutomaticProfileUpdateDialog;
    }

    public List<Long> getDevicesForProfileUpdate() {
        return devicesForProfileUpdate;
    }

    public boolean isRestrictionsAllowApplicationInstall() {
        return restrictionsAllowApplicationInstall;
    }

    public void setRestrictionsAllowApplicationInstall(boolean restrictionsAllowApplicationInstall) {
        this.restrictionsAllowApplicationInstall = restrictionsAllowApplicationInstall;
    }

    public boolean isRestrictionsAllowMircaCast() {
        return restrictionsAllowMircaCast;
    }

    public void setRestrictionsAllowMircaCast(boolean restrictionsAllowMircaCast) {
        this.restrictionsAllowMircaCast = restrictionsAllowMircaCast;
    }

    public boolean isRestrictionsAllowRemoveGoogleAccount() {
        return restrictionsAllowRemoveGoogleAccount;
    }

    public void setRestrictionsAllowRemoveGoogleAccount(boolean restrictionsAllowRemoveGoogleAccount) {
        this.restrictionsAllowRemoveGoogleAccount = restrictionsAllowRemoveGoogleAccount;
    }

    public boolean isRestrictionsAllowSafeMode() {
        return restrictionsAllowSafeMode;
    }

    public void setRestrictionsAllowSafeMode(boolean restrictionsAllowSafeMode) {
        this.restrictionsAllowSafeMode = restrictionsAllowSafeMode;
    }

    public boolean isRestrictionsAllowSendSms() {
        return restrictionsAllowSendSms;
    }

    public void setRestrictionsAllowSendSms(boolean restrictionsAllowSendSms) {
        this.restrictionsAllowSendSms = restrictionsAllowSendSms;
    }

    public boolean isRestrictionsAllowApplicationUninstall() {
        return restrictionsAllowApplicationUninstall;
    }

    public void setRestrictionsAllowApplicationUninstall(boolean restrictionsAllowApplicationUninstall) {
        this.restrictionsAllowApplicationUninstall = restrictionsAllowApplicationUninstall;
    }

    public boolean isRestrictionsAllowUnsignedApplications() {
        return restrictionsAllowUnsignedApplications;
    }

    public void setRestrictionsAllowUnsignedApplications(boolean restrictionsAllowUnsignedApplications) {
        this.restrictionsAllowUnsignedApplications = restrictionsAllowUnsignedApplications;
    }

    public boolean isRestrictionsForceEmergencyCallOnly() {
        return restrictionsForceEmergencyCallOnly;
    }

    public void setRestrictionsForceEmergencyCallOnly(boolean restrictionsForceEmergencyCallOnly) {
        this.restrictionsForceEmergencyCallOnly = restrictionsForceEmergencyCallOnly;
    }

    public boolean isRestrictionsForceUseGps() {
        return restrictionsForceUseGps;
    }

    public void setRestrictionsForceUseGps(boolean restrictionsForceUseGps) {
        this.restrictionsForceUseGps = restrictionsForceUseGps;
    }

    public boolean isRestrictionsForceUseMobile() {
        return restrictionsForceUseMobile;
    }

    public void setRestrictionsForceUseMobile(boolean restrictionsForceUseMobile) {
        this.restrictionsForceUseMobile = restrictionsForceUseMobile;
    }

    public boolean isRestrictionsForceManualSyncRoaming() {
        return restrictionsForceManualSyncRoaming;
    }

    public void setRestrictionsForceManualSyncRoaming(boolean restrictionsForceManualSyncRoaming) {
        this.restrictionsForceManualSyncRoaming = restrictionsForceManualSyncRoaming;
    }

    public String getScepChallenge() {
        return scepChallenge;
    }

    public void setScepChallenge(String scepChallenge) {
        this.scepChallenge = scepChallenge;
    }

    public String getScepCertificateAlias() {
        return scepCertificateAlias;
    }

    public void setScepCertificateAlias(String scepCertificateAlias) {
        this.scepCertificateAlias = scepCertificateAlias;
    }

    public String getScepSubject() {
        return scepSubject;
    }

    public void setScepSubject(String scepSubject) {
        this.scepSubject = scepSubject;
    }

    public String getScepKeySize() {
        return scepKeySize;
    }

    public void setScepKeySize(String scepKeySize) {
        this.scepKeySize = scepKeySize;
    }

    public String getScepUrl() {
        return scepUrl;
    }

    public void setScepUrl(String scepUrl) {
        this.scepUrl = scepUrl;
    }

    public String getScepSubjectAltName() {
        return scepSubjectAltName;
    }

    public void setScepSubjectAltName(String scepSubjectAltName) {
        this.scepSubjectAltName = scepSubjectAltName;
    }

    public boolean isScepUseForKeyEncryption() {
        return scepUseForKeyEncryption;
    }

    public void setScepUseForKeyEncryption(boolean scepUseForKeyEncryption) {
        this.scepUseForKeyEncryption = scepUseForKeyEncryption;
    }

    public boolean isScepUseDigitalSignature() {
        return scepUseDigitalSignature;
    }

    public void setScepUseDigitalSignature(boolean scepUseDigitalSignature) {
        this.scepUseDigitalSignature = scepUseDigitalSignature;
    }

    public String getScepAlternativeSubjectType() {
        return scepAlternativeSubjectType;
    }

    public void setScepAlternativeSubjectType(String scepAlternativeSubjectType) {
        this.scepAlternativeSubjectType = scepAlternativeSubjectType;
    }

    public List<SelectItem> getSelectableScepAlternativeSubjectType() {
        return selectableScepAlternativeSubjectType;
    }

    public void setSelectableScepAlternativeSubjectType(List<SelectItem> selectableScepAlternativeSubjectType) {
        this.selectableScepAlternativeSubjectType = selectableScepAlternativeSubjectType;
    }

    public boolean isScepAlternativeSubjectTypeNone() {
        return scepAlternativeSubjectTypeNone;
    }

    public String getScepSubjectAltNtUserName() {
        return scepSubjectAltNtUserName;
    }

    public void setScepSubjectAltNtUserName(String scepSubjectAltNtUserName) {
        this.scepSubjectAltNtUserName = scepSubjectAltNtUserName;
    }

    public String getScepCaCertificate() {
        return scepCaCertificate;
    }

    public void setScepCaCertificate(String scepCaCertificate) {
        this.scepCaCertificate = scepCaCertificate;
    }

    public boolean isRestrictionsAllowMultipleUsers() {
        return restrictionsAllowMultipleUsers;
    }

    public void setRestrictionsAllowMultipleUsers(boolean restrictionsAllowMultipleUsers) {
        this.restrictionsAllowMultipleUsers = restrictionsAllowMultipleUsers;
    }

    public String getApnName() {
        return apnName;
    }

    public void setApnName(String apnName) {
        this.apnName = apnName;
    }

    public String getApnPort() {
        return apnPort;
    }

    public void setApnPort(String apnPort) {
        this.apnPort = apnPort;
    }

    public String getApnProxy() {
        return apnProxy;
    }

    public void setApnProxy(String apnProxy) {
        this.apnProxy = apnProxy;
    }

    public String getApnUserName() {
        return apnUserName;
    }

    public void setApnUserName(String apnUserName) {
        this.apnUserName = apnUserName;
    }

    public String getApnUserPassword() {
        return apnUserPassword;
    }

    public void setApnUserPassword(String apnUserPassword) {
        this.apnUserPassword = apnUserPassword;
    }

    public String getApnServer() {
        return apnServer;
    }

    public void setApnServer(String apnServer) {
        this.apnServer = apnServer;
    }

    public String getApnMmsc() {
        return apnMmsc;
    }

    public void setApnMmsc(String apnMmsc) {
        this.apnMmsc = apnMmsc;
    }

    public String getApnMmsPort() {
        return apnMmsPort;
    }

    public void setApnMmsPort(String apnMmsPort) {
        this.apnMmsPort = apnMmsPort;
    }

    public String getApnMmsProxy() {
        return apnMmsProxy;
    }

    public void setApnMmsProxy(String apnMmsProxy) {
        this.apnMmsProxy = apnMmsProxy;
    }

    public String getApnMcc() {
        return apnMcc;
    }

    public void setApnMcc(String apnMcc) {
        this.apnMcc = apnMcc;
    }

    public String getApnMnc() {
        return apnMnc;
    }

    public void setApnMnc(String apnMnc) {
        this.apnMnc = apnMnc;
    }

    public String getApnAuthenticationType() {
        return apnAuthenticationType;
    }

    public void setApnAuthenticationType(String apnAuthenticationType) {
        this.apnAuthenticationType = apnAuthenticationType;
    }

    public String getApnType() {
        return apnType;
    }

    public void setApnType(String apnType) {
        this.apnType = apnType;
    }

    public boolean isApnMakeDefault() {
        return apnMakeDefault;
    }

    public void setApnMakeDefault(boolean apnMakeDefault) {
        this.apnMakeDefault = apnMakeDefault;
    }

    public String getApnBearer() {
        return apnBearer;
    }

    public void setApnBearer(String apnBearer) {
        this.apnBearer = apnBearer;
    }

    public String getApnProtocol() {
        return apnProtocol;
    }

    public void setApnProtocol(String apnProtocol) {
        this.apnProtocol = apnProtocol;
    }

    public String getApnRoamingProtocol() {
        return apnRoamingProtocol;
    }

    public void setApnRoamingProtocol(String apnRoamingProtocol) {
        this.apnRoamingProtocol = apnRoamingProtocol;
    }

    public List<SelectItem> getSelectableApnAuthenticationTypes() {
        return selectableApnAuthenticationTypes;
    }

    public List<SelectItem> getSelectableApnBearers() {
        return selectableApnBearers;
    }

    public List<SelectItem> getSelectableApnProtocols() {
        return selectableApnProtocols;
    }

    public boolean isKioskAllowHomeKey() {
        return kioskAllowHomeKey;
    }

    public void setKioskAllowHomeKey(boolean kioskAllowHomeKey) {
        this.kioskAllowHomeKey = kioskAllowHomeKey;
    }

    public boolean isKioskAllowMenuKey() {
        return kioskAllowMenuKey;
    }

    public void setKioskAllowMenuKey(boolean kioskAllowMenuKey) {
        this.kioskAllowMenuKey = kioskAllowMenuKey;
    }

    public boolean isKioskAllowBackKey() {
        return kioskAllowBackKey;
    }

    public void setKioskAllowBackKey(boolean kioskAllowBackKey) {
        this.kioskAllowBackKey = kioskAllowBackKey;
    }

    public boolean isKioskAllowPowerKey() {
        return kioskAllowPowerKey;
    }

    public void setKioskAllowPowerKey(boolean kioskAllowPowerKey) {
        this.kioskAllowPowerKey = kioskAllowPowerKey;
    }

    public boolean isKioskAllowVolumeUp() {
        return kioskAllowVolumeUp;
    }

    public void setKioskAllowVolumeUp(boolean kioskAllowVolumeUp) {
        this.kioskAllowVolumeUp = kioskAllowVolumeUp;
    }

    public boolean isKioskAllowVolumeDown() {
        return kioskAllowVolumeDown;
    }

    public void setKioskAllowVolumeDown(boolean kioskAllowVolumeDown) {
        this.kioskAllowVolumeDown = kioskAllowVolumeDown;
    }

    public boolean isKioskAllowVolumeMute() {
        return kioskAllowVolumeMute;
    }

    public void setKioskAllowVolumeMute(boolean kioskAllowVolumeMute) {
        this.kioskAllowVolumeMute = kioskAllowVolumeMute;
    }

    public boolean isKioskAllowMultipleWindow() {
        return kioskAllowMultipleWindow;
    }

    public void setKioskAllowMultipleWindow(boolean kioskAllowMultipleWindow) {
        this.kioskAllowMultipleWindow = kioskAllowMultipleWindow;
    }

    public boolean isKioskAllowTaskManager() {
        return kioskAllowTaskManager;
    }

    public void setKioskAllowTaskManager(boolean kioskAllowTaskManager) {
        this.kioskAllowTaskManager = kioskAllowTaskManager;
    }

    public boolean isKioskHideNavigationBar() {
        return kioskHideNavigationBar;
    }

    public void setKioskHideNavigationBar(boolean kioskHideNavigationBar) {
        this.kioskHideNavigationBar = kioskHideNavigationBar;
    }

    public boolean isKioskAllowAirCommandMode() {
        return kioskAllowAirCommandMode;
    }

    public void setKioskAllowAirCommandMode(boolean kioskAllowAirCommandMode) {
        this.kioskAllowAirCommandMode = kioskAllowAirCommandMode;
    }

    public boolean isKioskAllowAirViewMode() {
        return kioskAllowAirViewMode;
    }

    public void setKioskAllowAirViewMode(boolean kioskAllowAirViewMode) {
        this.kioskAllowAirViewMode = kioskAllowAirViewMode;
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

    public void setKioskModeType(String kioskModeType) {
        this.kioskModeType = kioskModeType;
    }

    public List<SelectItem> getSelectableAppsAndroid() {
        return selectableAppsAndroid;
    }

    public String getKioskModeIdentifier() {
        return kioskModeIdentifier;
    }

    public void setKioskModeIdentifier(String kioskModeIdentifier) {
        this.kioskModeIdentifier = kioskModeIdentifier;
    }

    public String getSelectedApp() {
        return selectedApp;
    }

    public void setSelectedApp(String selectedApp) {
        this.selectedApp = selectedApp;
    }

    public String getApn() {
        return apn;
    }

    public void setApn(String apn) {
        this.apn = apn;
    }

    public boolean isKioskHideSystemUI() {
        return kioskHideSystemUI;
    }

    public void setKioskHideSystemUI(boolean kioskHideSystemUI) {
        this.kioskHideSystemUI = kioskHideSystemUI;
    }
}
