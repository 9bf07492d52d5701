package com.dalvavio.mobilecontrol.server.adminui.profiles.android;
import java.io.Serializable;
import java.util.List;
import javax.faces.model.SelectItem;
import javax.faces.view.ViewScoped;
import javax.inject.Named;

/**
 * Fields and accessor methods for the Android profile settings: password policy, device
 * restrictions, app protection, Exchange ActiveSync account data and Wi-Fi configuration.
 */
@Named(value = "androidProfileModelManager")
@ViewScoped
public class AndroidProfileModelManager extends AndroidProfileBaseBean implements Serializable {

    // Code
    private List<SelectItem> selectablePasswordPolicyMinLowerCase;
    /**
     * These option lists have no initializer, so each getter returns null until its setter has
     * run. The bean is view scoped and Serializable, so any List passed in must be serializable as
     * well. SelectItem is, but a list implementation that is not will make saving the view state
     * throw NotSerializableException.
     */
    private List<SelectItem> selectablePasswordPolicyMinNonLetter;
    private List<SelectItem> selectablePasswordPolicyMinNumeric;
    private List<SelectItem> selectablePasswordPolicyMinSymbol;
    private List<SelectItem> selectablePasswordPolicyMinUpperCase;
    private List<SelectItem> selectablePasswordPolicyMinHistoryLength;
    private List<SelectItem> selectablePasswordPolicyMaxFailedAttempts;

    /**
     * A plain flag that changes only through its setter. Nothing in this class derives it from the
     * password policy lists, so the flag and those lists can disagree unless the caller keeps them
     * in step.
     */
    private boolean codeConfigured;

    /**
     * showCodeLength and showCodeComplex are independent. Both can be true or both false at once,
     * because no code here ties one to the other.
     */
    private boolean showCodeLength;
    private boolean showCodeComplex;


    // Restrictions
    private boolean restrictionsConfigured;

    /**
     * Every restriction flag starts false until its setter runs, so a fresh bean reports each
     * feature as not allowed. The flags are also independent of restrictionsConfigured: clearing
     * that flag leaves these values as they were.
     */
    private boolean restrictionsAllowFactoryReset;
    private boolean restrictionsAllowSettingsChanges;
    private boolean restrictionsAllowNonMarketApps;
    private boolean restrictionsAllowBackup;
    private boolean restrictionsAllowBluetooth;
    private boolean restrictionsAllowBluetoothTethering;
    private boolean restrictionsAllowCamera;
    private boolean restrictionsAllowCellularData;
    private boolean restrictionsAllowClipboard;
    private boolean restrictionsAllowNfc;
    private boolean restrictionsAllowScreenCapture;
    private boolean restrictionsAllowUsb;
    private boolean restrictionsAllowSdCard;
    private boolean restrictionsAllowUsbDebugging;
    private boolean restrictionsAllowUsbTethering;
    private boolean restrictionsAllowWifi;
    private boolean restrictionsAllowWifiTethering;
    private boolean restrictionsAllowPlayStore;
    private boolean restrictionsAllowNativeBrowser;
    private boolean restrictionsAllowSyncWhileRoaming;
    private boolean restrictionsAllowCellularDataWhileRoaming;
    private boolean restrictionsAllowVoiceCallsWhileRoaming;
    private boolean restrictionsAllowCrashReports;
    private boolean restrictionsAllowLockScreenWidgets;
    private boolean restrictionsAllowLockScreenCamera;


    // App protection
    private boolean appProtectionConfigured;

    /**
     * The chosen value is held as a String beside its option list. The setter does not check it
     * against selectableAppProtectionPwdComplexity, so any string, null included, is stored as
     * given.
     */
    private String appProtectionPwdComplexity;
    private List<SelectItem> selectableAppProtectionPwdComplexity;
    private String appProtectionMaxGracePeriod;
    private List<SelectItem> selectableAppProtectionMaxGracePeriod;
    private List<SelectItem> selectableAppProtectionMode;


    // E-Mail (Exchange ActiveSync)
    private String easDisplayName;
    private String easEmailAddress;
    private String easUser;
    private String easServerPassword;
    private String easDomain;
    /**
     * Sync lookback and sync interval are Strings. Their setters keep whatever is passed, with no
     * check against selectableEasSyncLookBacks or selectableEasSyncIntervals.
     */
    private String easSyncLookback;
    private String easSyncInterval;
    private String easSenderName;
    private String easServerAddress;
    private String easIdentityCertificate;
    /**
     * easUseSsl and easUseTls are separate flags. Nothing in this class makes them exclusive, so
     * both can be true at the same time.
     */
    private boolean easUseSsl;
    private boolean easUseTls;
    private boolean easIsDefault;
    private boolean easAcceptAllCertificates;

    private List<SelectItem> selectableEasSyncLookBacks;
    private List<SelectItem> selectableEasSyncIntervals;


    // WiFi
    private String wifiSSID;
    /**
     * wifiPasswordEap and wifiPasswordForEap are two separate fields with their own accessors.
     * Writing one leaves the other unchanged, so code reading one of them never sees a value set
     * through the other.
     */
    private String wifiPasswordEap;
    private String wifiAnonymousIdentity;
    private String wifiCaCertificate;
    private String wifiClientCertificate;
    private String wifiPhase2AuthType;
    private String wifiPrivateKeyForEapTls;
    private String wifiSecurityType;
    private String wifiUserIdentityForEap;
    /**
     * Unlike the other Wi-Fi strings, the WEP key index starts as "0" rather than null, so its
     * getter returns "0" until the setter replaces it. Passing null to the setter still clears it.
     */
    private String wifiWepKeyIndex = "0";
    private String wifiPasswordForEap;
    private String wifiPassword;
    /**
     * The explicit false is the same as the Java default. The flag stays false until
     * setShowWifiEap(true) is called; nothing here sets it from wifiSecurityType.
     */
    private boolean showWifiEap = false;

    /**
     * Options for the CA certificate. The chosen value is kept separately in wifiCaCertificate as
     * a String and is not checked against this list.
     */
    private List<SelectItem> wifiCaCertificates;
    private List<SelectItem> selectableWifiSecurityTypes;


    /**
     * Each list setter stores the caller's list itself, and the getter returns that same
     * reference. Changes made to a list after it was set therefore show through this bean.
     */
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

    public void setShowCodeLength(boolean showCodeLength) {
        this.showCodeLength = showCodeLength;
    }

    public boolean isShowCodeComplex() {
        return showCodeComplex;
    }

    public void setShowCodeComplex(boolean showCodeComplex) {
        this.showCodeComplex = showCodeComplex;
    }

    public boolean isCodeConfigured() {
        return codeConfigured;
    }

    public void setCodeConfigured(boolean codeConfigured) {
        this.codeConfigured = codeConfigured;
    }

    public boolean isRestrictionsConfigured() {
        return restrictionsConfigured;
    }

    public void setRestrictionsConfigured(boolean restrictionsConfigured) {
        this.restrictionsConfigured = restrictionsConfigured;
    }

    public boolean isAppProtectionConfigured() {
        return appProtectionConfigured;
    }

    public void setAppProtectionConfigured(boolean appProtectionConfigured) {
        this.appProtectionConfigured = appProtectionConfigured;
    }

    public boolean isRestrictionsAllowFactoryReset() {
        return restrictionsAllowFactoryReset;
    }

    public void setRestrictionsAllowFactoryReset(boolean restrictionsAllowFactoryReset) {
        this.restrictionsAllowFactoryReset = restrictionsAllowFactoryReset;
    }

    public boolean isRestrictionsAllowSettingsChanges() {
        return restrictionsAllowSettingsChanges;
    }

    public void setRestrictionsAllowSettingsChanges(boolean restrictionsAllowSettingsChanges) {
        this.restrictionsAllowSettingsChanges = restrictionsAllowSettingsChanges;
    }

    public boolean isRestrictionsAllowNonMarketApps() {
        return restrictionsAllowNonMarketApps;
    }

    public void setRestrictionsAllowNonMarketApps(boolean restrictionsAllowNonMarketApps) {
        this.restrictionsAllowNonMarketApps = restrictionsAllowNonMarketApps;
    }

    public boolean isRestrictionsAllowBackup() {
        return restrictionsAllowBackup;
    }

    public void setRestrictionsAllowBackup(boolean restrictionsAllowBackup) {
        this.restrictionsAllowBackup = restrictionsAllowBackup;
    }

    public boolean isRestrictionsAllowBluetooth() {
        return restrictionsAllowBluetooth;
    }

    public void setRestrictionsAllowBluetooth(boolean restrictionsAllowBluetooth) {
        this.restrictionsAllowBluetooth = restrictionsAllowBluetooth;
    }

    public boolean isRestrictionsAllowBluetoothTethering() {
        return restrictionsAllowBluetoothTethering;
    }

    public void setRestrictionsAllowBluetoothTethering(boolean restrictionsAllowBluetoothTethering) {
        this.restrictionsAllowBluetoothTethering = restrictionsAllowBluetoothTethering;
    }

    public boolean isRestrictionsAllowCamera() {
        return restrictionsAllowCamera;
    }

    public void setRestrictionsAllowCamera(boolean restrictionsAllowCamera) {
        this.restrictionsAllowCamera = restrictionsAllowCamera;
    }

    public boolean isRestrictionsAllowCellularData() {
        return restrictionsAllowCellularData;
    }

    public void setRestrictionsAllowCellularData(boolean restrictionsAllowCellularData) {
        this.restrictionsAllowCellularData = restrictionsAllowCellularData;
    }

    public boolean isRestrictionsAllowClipboard() {
        return restrictionsAllowClipboard;
    }

    public void setRestrictionsAllowClipboard(boolean restrictionsAllowClipboard) {
        this.restrictionsAllowClipboard = restrictionsAllowClipboard;
    }

    public boolean isRestrictionsAllowNfc() {
        return restrictionsAllowNfc;
    }

    public void setRestrictionsAllowNfc(boolean restrictionsAllowNfc) {
        this.restrictionsAllowNfc = restrictionsAllowNfc;
    }

    public boolean isRestrictionsAllowScreenCapture() {
        return restrictionsAllowScreenCapture;
    }

    public void setRestrictionsAllowScreenCapture(boolean restrictionsAllowScreenCapture) {
        this.restrictionsAllowScreenCapture = restrictionsAllowScreenCapture;
    }

    public boolean isRestrictionsAllowUsb() {
        return restrictionsAllowUsb;
    }

    public void setRestrictionsAllowUsb(boolean restrictionsAllowUsb) {
        this.restrictionsAllowUsb = restrictionsAllowUsb;
    }

    public boolean isRestrictionsAllowSdCard() {
        return restrictionsAllowSdCard;
    }

    public void setRestrictionsAllowSdCard(boolean restrictionsAllowSdCard) {
        this.restrictionsAllowSdCard = restrictionsAllowSdCard;
    }

    public boolean isRestrictionsAllowUsbDebugging() {
        return restrictionsAllowUsbDebugging;
    }

    public void setRestrictionsAllowUsbDebugging(boolean restrictionsAllowUsbDebugging) {
        this.restrictionsAllowUsbDebugging = restrictionsAllowUsbDebugging;
    }

    public boolean isRestrictionsAllowUsbTethering() {
        return restrictionsAllowUsbTethering;
    }

    public void setRestrictionsAllowUsbTethering(boolean restrictionsAllowUsbTethering) {
        this.restrictionsAllowUsbTethering = restrictionsAllowUsbTethering;
    }

    public boolean isRestrictionsAllowWifi() {
        return restrictionsAllowWifi;
    }

    public void setRestrictionsAllowWifi(boolean restrictionsAllowWifi) {
        this.restrictionsAllowWifi = restrictionsAllowWifi;
    }

    public boolean isRestrictionsAllowWifiTethering() {
        return restrictionsAllowWifiTethering;
    }

    public void setRestrictionsAllowWifiTethering(boolean restrictionsAllowWifiTethering) {
        this.restrictionsAllowWifiTethering = restrictionsAllowWifiTethering;
    }

    public boolean isRestrictionsAllowPlayStore() {
        return restrictionsAllowPlayStore;
    }

    public void setRestrictionsAllowPlayStore(boolean restrictionsAllowPlayStore) {
        this.restrictionsAllowPlayStore = restrictionsAllowPlayStore;
    }

    public boolean isRestrictionsAllowNativeBrowser() {
        return restrictionsAllowNativeBrowser;
    }

    public void setRestrictionsAllowNativeBrowser(boolean restrictionsAllowNativeBrowser) {
        this.restrictionsAllowNativeBrowser = restrictionsAllowNativeBrowser;
    }

    public boolean isRestrictionsAllowSyncWhileRoaming() {
        return restrictionsAllowSyncWhileRoaming;
    }

    public void setRestrictionsAllowSyncWhileRoaming(boolean restrictionsAllowSyncWhileRoaming) {
        this.restrictionsAllowSyncWhileRoaming = restrictionsAllowSyncWhileRoaming;
    }

    public boolean isRestrictionsAllowCellularDataWhileRoaming() {
        return restrictionsAllowCellularDataWhileRoaming;
    }

    public void setRestrictionsAllowCellularDataWhileRoaming(boolean restrictionsAllowCellularDataWhileRoaming) {
        this.restrictionsAllowCellularDataWhileRoaming = restrictionsAllowCellularDataWhileRoaming;
    }

    public boolean isRestrictionsAllowVoiceCallsWhileRoaming() {
        return restrictionsAllowVoiceCallsWhileRoaming;
    }

    public void setRestrictionsAllowVoiceCallsWhileRoaming(boolean restrictionsAllowVoiceCallsWhileRoaming) {
        this.restrictionsAllowVoiceCallsWhileRoaming = restrictionsAllowVoiceCallsWhileRoaming;
    }

    public boolean isRestrictionsAllowCrashReports() {
        return restrictionsAllowCrashReports;
    }

    public void setRestrictionsAllowCrashReports(boolean restrictionsAllowCrashReports) {
        this.restrictionsAllowCrashReports = restrictionsAllowCrashReports;
    }

    public boolean isRestrictionsAllowLockScreenWidgets() {
        return restrictionsAllowLockScreenWidgets;
    }

    public void setRestrictionsAllowLockScreenWidgets(boolean restrictionsAllowLockScreenWidgets) {
        this.restrictionsAllowLockScreenWidgets = restrictionsAllowLockScreenWidgets;
    }

    public boolean isRestrictionsAllowLockScreenCamera() {
        return restrictionsAllowLockScreenCamera;
    }

    public void setRestrictionsAllowLockScreenCamera(boolean restrictionsAllowLockScreenCamera) {
        this.restrictionsAllowLockScreenCamera = restrictionsAllowLockScreenCamera;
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

    public List<SelectItem> getSelectableAppProtectionMode() {
        return selectableAppProtectionMode;
    }

    public void setSelectableAppProtectionMode(List<SelectItem> selectableAppProtectionMode) {
        this.selectableAppProtectionMode = selectableAppProtectionMode;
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

    public void setEasServerAddress(String easServerAddress) {
        this.easServerAddress = easServerAddress;
    }

    public String getEasIdentityCertificate() {
        return easIdentityCertificate;
    }

    public void setEasIdentityCertificate(String easIdentityCertificate) {
        this.easIdentityCertificate = easIdentityCertificate;
    }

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

    /**
     * Because of the doubled "Is" in the name, EL resolves this getter as the property
     * easIsDefault, not isDefault.
     */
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

    public void setSelectableEasSyncIntervals(List<SelectItem> selectableEasSyncIntervals) {
        this.selectableEasSyncIntervals = selectableEasSyncIntervals;
    }

    public String getWifiSSID() {
        return wifiSSID;
    }

    public void setWifiSSID(String wifiSSID) {
        this.wifiSSID = wifiSSID;
    }

    public String getWifiPasswordEap() {
        return wifiPasswordEap;
    }

    public void setWifiPasswordEap(String wifiPasswordEap) {
        this.wifiPasswordEap = wifiPasswordEap;
    }

    public String getWifiAnonymousIdentity() {
        return wifiAnonymousIdentity;
    }

    public void setWifiAnonymousIdentity(String wifiAnonymousIdentity) {
        this.wifiAnonymousIdentity = wifiAnonymousIdentity;
    }

    public String getWifiCaCertificate() {
        return wifiCaCertificate;
    }

    public void setWifiCaCertificate(String wifiCaCertificate) {
        this.wifiCaCertificate = wifiCaCertificate;
    }

    public String getWifiClientCertificate() {
        return wifiClientCertificate;
    }

    public void setWifiClientCertificate(String wifiClientCertificate) {
        this.wifiClientCertificate = wifiClientCertificate;
    }

    public String getWifiPhase2AuthType() {
        return wifiPhase2AuthType;
    }

    public void setWifiPhase2AuthType(String wifiPhase2AuthType) {
        this.wifiPhase2AuthType = wifiPhase2AuthType;
    }

    public String getWifiPrivateKeyForEapTls() {
        return wifiPrivateKeyForEapTls;
    }

    public void setWifiPrivateKeyForEapTls(String wifiPrivateKeyForEapTls) {
        this.wifiPrivateKeyForEapTls = wifiPrivateKeyForEapTls;
    }

    public String getWifiSecurityType() {
        return wifiSecurityType;
    }

    public void setWifiSecurityType(String wifiSecurityType) {
        this.wifiSecurityType = wifiSecurityType;
    }

    public String getWifiUserIdentityForEap() {
        return wifiUserIdentityForEap;
    }

    public void setWifiUserIdentityForEap(String wifiUserIdentityForEap) {
        this.wifiUserIdentityForEap = wifiUserIdentityForEap;
    }

    /**
     * The index is handed back as a String, not a number, so callers that need a numeric value
     * must parse it themselves.
     */
    public String getWifiWepKeyIndex() {
        return wifiWepKeyIndex;
    }

    public void setWifiWepKeyIndex(String wifiWepKeyIndex) {
        this.wifiWepKeyIndex = wifiWepKeyIndex;
    }

    public String getWifiPasswordForEap() {
        return wifiPasswordForEap;
    }

    public void setWifiPasswordForEap(String wifiPasswordForEap) {
        this.wifiPasswordForEap = wifiPasswordForEap;
    }

    public String getWifiPassword() {
        return wifiPassword;
    }

    public void setWifiPassword(String wifiPassword) {
        this.wifiPassword = wifiPassword;
    }

    public List<SelectItem> getWifiCaCertificates() {
        return wifiCaCertificates;
    }

    public void setWifiCaCertificates(List<SelectItem> wifiCaCertificates) {
        this.wifiCaCertificates = wifiCaCertificates;
    }

    public List<SelectItem> getSelectableWifiSecurityTypes() {
        return selectableWifiSecurityTypes;
    }

    public void setSelectableWifiSecurityTypes(List<SelectItem> selectableWifiSecurityTypes) {
        this.selectableWifiSecurityTypes = selectableWifiSecurityTypes;
    }

    public boolean isShowWifiEap() {
        return showWifiEap;
    }

    public void setShowWifiEap(boolean showWifiEap) {
        this.showWifiEap = showWifiEap;
    }
}
