package com.dalvavio.mobilecontrol.server.adminui.profiles.android;
import com.dalvavio.mobilecontrol.server.managedobject.androidprofile.AndroidProfileType;
import java.io.Serializable;
import java.util.List;
import javax.faces.model.SelectItem;
import javax.faces.view.ViewScoped;
import javax.inject.Named;
import org.primefaces.model.UploadedFile;

/**
 * View-scoped model bean holding the settings of an Android profile: Wi-Fi, VPN, certificate,
 * app control, restriction, Exchange sync and premium restriction settings.
 */
@Named
@ViewScoped
public class AndroidProfileModelManager extends AndroidProfileBaseBean implements Serializable {

	// restrictions
	private boolean premiumRestrictionsConfigured;
	/**
	 * Every restriction flag is a primitive that starts false until a setter runs. A freshly
	 * created bean therefore reports each Allow flag as not allowed, never as unset.
	 */
	private boolean restrictionsAllowOTAUpgrade;
	private boolean restrictionsAllowVideoRecording;
	private boolean restrictionsAllowActivationLock;
	private boolean restrictionsAllowAirplaneMode;
	private boolean restrictionsAllowAndroidBeam;
	private boolean restrictionsAllowAudioRecording;
	private boolean restrictionsAllowDeveloperMode;
	private boolean restrictionsAllowFastEncryption;
	private boolean restrictionsAllowFirmwareRecovery;
	private boolean restrictionsAllowGoogleAccountsAutoSync;
	private boolean restrictionsAllowSBeam;
	private boolean restrictionsAllowSDCardMove;
	private boolean restrictionsAllowSDCardWrite;
	private boolean restrictionsAllowSVoice;
	private boolean restrictionsAllowShareList;
	private boolean restrictionsAllowUserMobileDataLimit;
	private boolean restrictionsAllowVpn;
	private boolean restrictionsAllowWallpaperChange;
	private boolean restrictionsAllowWifiDirect;
	private boolean restrictionsAllowMicrophone;
	private boolean restrictionsAllowMockLocation;
	private boolean restrictionsAllowTethering;
	private boolean restrictionsAllowUsbMediaPlayer;
	/**
	 * The premium flags live in the same bean as the standard restrictions. Only the field prefix
	 * and premiumRestrictionsConfigured set them apart.
	 */
	private boolean premiumRestrictionsAllowFirmwareAutoUpdate;
	private boolean premiumRestrictionsEnableODETrustedBootVerification;
	private boolean premiumRestrictionsPreventAdminInstallation;
	private boolean premiumRestrictionsPreventAdminActivation;
	/**
	 * Unlike the Allow flags around it, true here turns enforcement on rather than permitting
	 * something.
	 */
	private boolean restrictionsEnforceKeypad;
	private boolean restrictionsAllowAccountAddition;

	// app control details
	private boolean appControlConfigured;
	/**
	 * This is null until a setter runs. No check in this class rejects an empty value.
	 */
	private String appControlApp;

	// Exchange ActiveSync details
	private boolean easAllowEmailForwarding;
	private boolean easAllowHtmlEmail;
	private boolean easSyncCalendar;
	private boolean easSyncContacts;
	private boolean easSyncTasks;
	private boolean easSyncNotes;
	/**
	 * The chosen size is held as a String, not a number. Any comparison against
	 * selectableEasIncomingAttachmentSize works on that form.
	 */
	private String easIncomingAttachmentSize;
	private List<SelectItem> selectableEasIncomingAttachmentSize;
	private List<SelectItem> selectableEasMaxCalendarAgeFilter;
	private List<SelectItem> selectableEasMaxEmailAgeFilter;
	private List<SelectItem> selectableEasPastDaysToSync;

	// wifi profile details
	private boolean showWifiCodeForPskAndWep = false;
	private boolean showWifiPhase2 = false;
	private boolean showPhase2ForEapPeap = false;
	private List<SelectItem> selectableWifiPhase2AuthType;
	private List<SelectItem> selectableWifiPhase2EapPeapAuthType;
	
	// vpn profile details
	private List<SelectItem> selectableVpnTypes;
	private List<SelectItem> selectableVpnCiscoCertTypes;
	private String vpnType;
	private String vpnName;
	private String vpnHost;
	private String vpnClientCert;
	private String vpnCaCert;
	private String vpnIpsecPsk;
	private String vpnUserPassword;
	private String vpnUsername;
	private String vpnCiscoCertType;
		
	/**
	 * These visibility flags are only changed through their setters. Setting vpnType does not
	 * update any of them, so whoever changes the VPN type has to set the matching flags in the
	 * same step.
	 */
	private boolean showVpnCiscoClientCertType;
	private boolean showVpnClientCert;
	private boolean showVpnCaCert;
	private boolean showVpnUserPassword;
	private boolean showVpnUsername;
	private boolean showVpnIpsecPsk;
	
	// client certificate details
	private List<SelectItem> profileClientCertificates;	
	private List<SelectItem> profileRootCertificates;	
	/**
	 * This holds the upload object itself and exposes it through the getter unchanged.
	 */
	private UploadedFile uploadedFile;
	private String certificateName;
	private String certificatePassword;
	private String certificateContent;
	
	// container profile
	public boolean isContainerProfile() {
		// Comparing from the constant side means a null profile type gives false instead of
		// throwing. Any type other than CONTAINER_CONFIGURATION also gives false. The field is
		// inherited, since it is not declared in this class.
		return AndroidProfileType.CONTAINER_CONFIGURATION.equals(androidProfileType);
	}

	// Wi-Fi
	public boolean isShowWifiCodeForPskAndWep() {
		return showWifiCodeForPskAndWep;
	}

	/**
	 * Each Wi-Fi visibility flag is independent. Changing this one leaves showWifiPhase2 and
	 * showPhase2ForEapPeap untouched.
	 */
	public void setShowWifiCodeForPskAndWep(boolean showWifiCodeForPskAndWep) {
		this.showWifiCodeForPskAndWep = showWifiCodeForPskAndWep;
	}

	public boolean isShowWifiPhase2() {
		return showWifiPhase2;
	}

	public void setShowWifiPhase2(boolean showWifiPhase2) {
		this.showWifiPhase2 = showWifiPhase2;
	}
	
	/**
	 * The list reference is returned as is, not copied. Anything that adds to or removes from it
	 * changes what this bean holds.
	 */
	public List<SelectItem> getSelectableWifiPhase2AuthType() {
		return selectableWifiPhase2AuthType;
	}

	/**
	 * The caller's list is kept by reference, so later changes the caller makes to it show up here
	 * as well.
	 */
	public void setSelectableWifiPhase2AuthType(List<SelectItem> selectableWifiPhase2AuthType) {
		this.selectableWifiPhase2AuthType = selectableWifiPhase2AuthType;
	}

	public boolean isShowPhase2ForEapPeap() {
		return showPhase2ForEapPeap;
	}

	public void setShowPhase2ForEapPeap(boolean showPhase2ForEapPeap) {
		this.showPhase2ForEapPeap = showPhase2ForEapPeap;
	}

	public List<SelectItem> getSelectableWifiPhase2EapPeapAuthType() {
		return selectableWifiPhase2EapPeapAuthType;
	}

	public void setSelectableWifiPhase2EapPeapAuthType(List<SelectItem> selectableWifiPhase2EapPeapAuthType) {
		this.selectableWifiPhase2EapPeapAuthType = selectableWifiPhase2EapPeapAuthType;
	}

	// VPN
	public List<SelectItem> getSelectableVpnTypes() {
		return selectableVpnTypes;
	}

	public void setSelectableVpnTypes(List<SelectItem> selectableVpnTypes) {
		this.selectableVpnTypes = selectableVpnTypes;
	}
	
	/**
	 * This may be null before a type has been chosen. The getter returns whatever was last set,
	 * without a default.
	 */
	public String getVpnType() {
		return vpnType;
	}

	/**
	 * Only the string is stored. The show flags and selectableVpnCiscoCertTypes are left as they
	 * were.
	 */
	public void setVpnType(String vpnType) {
		this.vpnType = vpnType;
	}

	public String getVpnName() {
		return vpnName;
	}

	public void setVpnName(String vpnName) {
		this.vpnName = vpnName;
	}

	public String getVpnHost() {
		return vpnHost;
	}

	public void setVpnHost(String vpnHost) {
		this.vpnHost = vpnHost;
	}

	public String getVpnClientCert() {
		return vpnClientCert;
	}

	public void setVpnClientCert(String vpnClientCert) {
		this.vpnClientCert = vpnClientCert;
	}

	public String getVpnCaCert() {
		return vpnCaCert;
	}

	public void setVpnCaCert(String vpnCaCert) {
		this.vpnCaCert = vpnCaCert;
	}

	public String getVpnIpsecPsk() {
		return vpnIpsecPsk;
	}

	public void setVpnIpsecPsk(String vpnIpsecPsk) {
		this.vpnIpsecPsk = vpnIpsecPsk;
	}

	public String getVpnUserPassword() {
		return vpnUserPassword;
	}

	public void setVpnUserPassword(String vpnUserPassword) {
		this.vpnUserPassword = vpnUserPassword;
	}

	public String getVpnUsername() {
		return vpnUsername;
	}

	public void setVpnUsername(String vpnUsername) {
		this.vpnUsername = vpnUsername;
	}
	
	public boolean isShowVpnCiscoClientCertType() {
		return showVpnCiscoClientCertType;
	}

	public void setShowVpnCiscoClientCertType(boolean showVpnCiscoClientCertType) {
		this.showVpnCiscoClientCertType = showVpnCiscoClientCertType;
	}

	public boolean isShowVpnClientCert() {
		return showVpnClientCert;
	}

	public void setShowVpnClientCert(boolean showVpnClientCert) {
		this.showVpnClientCert = showVpnClientCert;
	}

	public boolean isShowVpnCaCert() {
		return showVpnCaCert;
	}

	public void setShowVpnCaCert(boolean showVpnCaCert) {
		this.showVpnCaCert = showVpnCaCert;
	}

	public boolean isShowVpnUserPassword() {
		return showVpnUserPassword;
	}

	public void setShowVpnUserPassword(boolean showVpnUserPassword) {
		this.showVpnUserPassword = showVpnUserPassword;
	}

	public boolean isShowVpnUsername() {
		return showVpnUsername;
	}

	public void setShowVpnUsername(boolean showVpnUsername) {
		this.showVpnUsername = showVpnUsername;
	}

	public boolean isShowVpnIpsecPsk() {
		return showVpnIpsecPsk;
	}

	public void setShowVpnIpsecPsk(boolean showVpnIpsecPsk) {
		this.showVpnIpsecPsk = showVpnIpsecPsk;
	}

	public String getVpnCiscoCertType() {
		return vpnCiscoCertType;
	}

	public void setVpnCiscoCertType(String vpnCiscoCertType) {
		this.vpnCiscoCertType = vpnCiscoCertType;
	}
	
	public List<SelectItem> getSelectableVpnCiscoCertTypes() {
		return selectableVpnCiscoCertTypes;
	}

	public void setSelectableVpnCiscoCertTypes(List<SelectItem> selectableVpnCiscoCertTypes) {
		this.selectableVpnCiscoCertTypes = selectableVpnCiscoCertTypes;
	}

	// Client Certificate
	public List<SelectItem> getProfileClientCertificates() {
		return profileClientCertificates;
	}

	public void setProfileClientCertificates(List<SelectItem> profileClientCertificates) {
		this.profileClientCertificates = profileClientCertificates;
	}

	public List<SelectItem> getProfileRootCertificates() {
		return profileRootCertificates;
	}

	public void setProfileRootCertificates(List<SelectItem> profileRootCertificates) {
		this.profileRootCertificates = profileRootCertificates;
	}	
	
	public String getCertificateName() {
		return certificateName;
	}

	public void setCertificateName(String certificateName) {
		this.certificateName = certificateName;
	}

	public String getCertificatePassword() {
		return certificatePassword;
	}

	public void setCertificatePassword(String certificatePassword) {
		this.certificatePassword = certificatePassword;
	}

	public UploadedFile getUploadedFile() {
		return uploadedFile;
	}

	/**
	 * Storing the upload does not fill certificateContent or certificateName. Those are set
	 * separately and may not describe this file.
	 */
	public void setUploadedFile(UploadedFile uploadedFile) {
		this.uploadedFile = uploadedFile;
	}

	public String getCertificateContent() {
		return certificateContent;
	}

	/**
	 * This is kept apart from uploadedFile, and nothing here keeps the two consistent.
	 */
	public void setCertificateContent(String certificateContent) {
		this.certificateContent = certificateContent;
	}
	
	// App Control (configured and app)

	public boolean isAppControlConfigured() {
		// Nothing ties this flag to appControlApp. The app string can be set while this is false,
		// and the reverse is also possible.
		return appControlConfigured;
	}

	public void setAppControlConfigured(boolean appControlConfigured) {
		this.appControlConfigured = appControlConfigured;
	}

	public String getAppControlApp() {
		return appControlApp;
	}

	public void setAppControlApp(String appControlApp) {
		this.appControlApp = appControlApp;
	}

	// Restrictions
	public boolean isRestrictionsAllowOTAUpgrade() {
		// Expression language finds these by JavaBeans property name. Renaming a getter or setter
		// pair therefore renames the property that any expression must use.
		return restrictionsAllowOTAUpgrade;
	}

	public void setRestrictionsAllowOTAUpgrade(boolean restrictionsAllowOTAUpgrade) {
		this.restrictionsAllowOTAUpgrade = restrictionsAllowOTAUpgrade;
	}

	public boolean isRestrictionsAllowVideoRecording() {
		return restrictionsAllowVideoRecording;
	}

	public void setRestrictionsAllowVideoRecording(boolean restrictionsAllowVideoRecording) {
		this.restrictionsAllowVideoRecording = restrictionsAllowVideoRecording;
	}

	public boolean isRestrictionsAllowActivationLock() {
		return restrictionsAllowActivationLock;
	}

	public void setRestrictionsAllowActivationLock(boolean restrictionsAllowActivationLock) {
		this.restrictionsAllowActivationLock = restrictionsAllowActivationLock;
	}

	public boolean isRestrictionsAllowAirplaneMode() {
		return restrictionsAllowAirplaneMode;
	}

	public void setRestrictionsAllowAirplaneMode(boolean restrictionsAllowAirplaneMode) {
		this.restrictionsAllowAirplaneMode = restrictionsAllowAirplaneMode;
	}

	public boolean isRestrictionsAllowAndroidBeam() {
		return restrictionsAllowAndroidBeam;
	}

	public void setRestrictionsAllowAndroidBeam(boolean restrictionsAllowAndroidBeam) {
		this.restrictionsAllowAndroidBeam = restrictionsAllowAndroidBeam;
	}

	public boolean isRestrictionsAllowAudioRecording() {
		return restrictionsAllowAudioRecording;
	}

	public void setRestrictionsAllowAudioRecording(boolean restrictionsAllowAudioRecording) {
		this.restrictionsAllowAudioRecording = restrictionsAllowAudioRecording;
	}

	public boolean isRestrictionsAllowDeveloperMode() {
		return restrictionsAllowDeveloperMode;
	}

	public void setRestrictionsAllowDeveloperMode(boolean restrictionsAllowDeveloperMode) {
		this.restrictionsAllowDeveloperMode = restrictionsAllowDeveloperMode;
	}

	public boolean isRestrictionsAllowFastEncryption() {
		return restrictionsAllowFastEncryption;
	}

	public void setRestrictionsAllowFastEncryption(boolean restrictionsAllowFastEncryption) {
		this.restrictionsAllowFastEncryption = restrictionsAllowFastEncryption;
	}

	public boolean isRestrictionsAllowFirmwareRecovery() {
		return restrictionsAllowFirmwareRecovery;
	}

	public void setRestrictionsAllowFirmwareRecovery(boolean restrictionsAllowFirmwareRecovery) {
		this.restrictionsAllowFirmwareRecovery = restrictionsAllowFirmwareRecovery;
	}

	public boolean isRestrictionsAllowGoogleAccountsAutoSync() {
		return restrictionsAllowGoogleAccountsAutoSync;
	}

	public void setRestrictionsAllowGoogleAccountsAutoSync(boolean restrictionsAllowGoogleAccountsAutoSync) {
		this.restrictionsAllowGoogleAccountsAutoSync = restrictionsAllowGoogleAccountsAutoSync;
	}

	public boolean isRestrictionsAllowSBeam() {
		return restrictionsAllowSBeam;
	}

	public void setRestrictionsAllowSBeam(boolean restrictionsAllowSBeam) {
		this.restrictionsAllowSBeam = restrictionsAllowSBeam;
	}

	public boolean isRestrictionsAllowSDCardMove() {
		return restrictionsAllowSDCardMove;
	}

	public void setRestrictionsAllowSDCardMove(boolean restrictionsAllowSDCardMove) {
		this.restrictionsAllowSDCardMove = restrictionsAllowSDCardMove;
	}

	public boolean isRestrictionsAllowSDCardWrite() {
		return restrictionsAllowSDCardWrite;
	}

	public void setRestrictionsAllowSDCardWrite(boolean restrictionsAllowSDCardWrite) {
		this.restrictionsAllowSDCardWrite = restrictionsAllowSDCardWrite;
	}

	public boolean isRestrictionsAllowSVoice() {
		return restrictionsAllowSVoice;
	}

	public void setRestrictionsAllowSVoice(boolean restrictionsAllowSVoice) {
		this.restrictionsAllowSVoice = restrictionsAllowSVoice;
	}

	public boolean isRestrictionsAllowShareList() {
		return restrictionsAllowShareList;
	}

	public void setRestrictionsAllowShareList(boolean restrictionsAllowShareList) {
		this.restrictionsAllowShareList = restrictionsAllowShareList;
	}

	public boolean isRestrictionsAllowUserMobileDataLimit() {
		return restrictionsAllowUserMobileDataLimit;
	}

	public void setRestrictionsAllowUserMobileDataLimit(boolean restrictionsAllowUserMobileDataLimit) {
		this.restrictionsAllowUserMobileDataLimit = restrictionsAllowUserMobileDataLimit;
	}

	public boolean isRestrictionsAllowVpn() {
		return restrictionsAllowVpn;
	}

	public void setRestrictionsAllowVpn(boolean restrictionsAllowVpn) {
		this.restrictionsAllowVpn = restrictionsAllowVpn;
	}

	public boolean isRestrictionsAllowWallpaperChange() {
		return restrictionsAllowWallpaperChange;
	}

	public void setRestrictionsAllowWallpaperChange(boolean restrictionsAllowWallpaperChange) {
		this.restrictionsAllowWallpaperChange = restrictionsAllowWallpaperChange;
	}

	public boolean isRestrictionsAllowWifiDirect() {
		return restrictionsAllowWifiDirect;
	}

	public void setRestrictionsAllowWifiDirect(boolean restrictionsAllowWifiDirect) {
		this.restrictionsAllowWifiDirect = restrictionsAllowWifiDirect;
	}

	public boolean isRestrictionsAllowMicrophone() {
		return restrictionsAllowMicrophone;
	}

	public void setRestrictionsAllowMicrophone(boolean restrictionsAllowMicrophone) {
		this.restrictionsAllowMicrophone = restrictionsAllowMicrophone;
	}

	public boolean isRestrictionsAllowMockLocation() {
		return restrictionsAllowMockLocation;
	}

	public void setRestrictionsAllowMockLocation(boolean restrictionsAllowMockLocation) {
		this.restrictionsAllowMockLocation = restrictionsAllowMockLocation;
	}

	public boolean isRestrictionsAllowTethering() {
		return restrictionsAllowTethering;
	}

	public void setRestrictionsAllowTethering(boolean restrictionsAllowTethering) {
		this.restrictionsAllowTethering = restrictionsAllowTethering;
	}

	public boolean isRestrictionsAllowUsbMediaPlayer() {
		return restrictionsAllowUsbMediaPlayer;
	}

	public void setRestrictionsAllowUsbMediaPlayer(boolean restrictionsAllowUsbMediaPlayer) {
		this.restrictionsAllowUsbMediaPlayer = restrictionsAllowUsbMediaPlayer;
	}

	public boolean isRestrictionsEnforceKeypad() {
		return restrictionsEnforceKeypad;
	}

	public void setRestrictionsEnforceKeypad(boolean restrictionsEnforceKeypad) {
		this.restrictionsEnforceKeypad = restrictionsEnforceKeypad;
	}

	public boolean isRestrictionsAllowAccountAddition() {
		return restrictionsAllowAccountAddition;
	}

	public void setRestrictionsAllowAccountAddition(boolean restrictionsAllowAccountAddition) {
		this.restrictionsAllowAccountAddition = restrictionsAllowAccountAddition;
	}

	// Exchange ActiveSync
	public boolean isEasAllowEmailForwarding() {
		return easAllowEmailForwarding;
	}

	public void setEasAllowEmailForwarding(boolean easAllowEmailForwarding) {
		this.easAllowEmailForwarding = easAllowEmailForwarding;
	}

	public boolean isEasAllowHtmlEmail() {
		return easAllowHtmlEmail;
	}

	public void setEasAllowHtmlEmail(boolean easAllowHtmlEmail) {
		this.easAllowHtmlEmail = easAllowHtmlEmail;
	}

	public boolean isEasSyncCalendar() {
		return easSyncCalendar;
	}

	public void setEasSyncCalendar(boolean easSyncCalendar) {
		this.easSyncCalendar = easSyncCalendar;
	}

	public boolean isEasSyncContacts() {
		return easSyncContacts;
	}

	public void setEasSyncContacts(boolean easSyncContacts) {
		this.easSyncContacts = easSyncContacts;
	}

	public boolean isEasSyncTasks() {
		return easSyncTasks;
	}

	public void setEasSyncTasks(boolean easSyncTasks) {
		this.easSyncTasks = easSyncTasks;
	}

	public boolean isEasSyncNotes() {
		return easSyncNotes;
	}

	public void setEasSyncNotes(boolean easSyncNotes) {
		this.easSyncNotes = easSyncNotes;
	}

	public String getEasIncomingAttachmentSize() {
		return easIncomingAttachmentSize;
	}

	public void setEasIncomingAttachmentSize(String easIncomingAttachmentSize) {
		this.easIncomingAttachmentSize = easIncomingAttachmentSize;
	}

	/**
	 * As with the other option lists, the same list object is handed out, so edits made through
	 * the getter persist in the bean.
	 */
	public List<SelectItem> getSelectableEasIncomingAttachmentSize() {
		return selectableEasIncomingAttachmentSize;
	}

	public void setSelectableEasIncomingAttachmentSize(List<SelectItem> selectableEasIncomingAttachmentSize) {
		this.selectableEasIncomingAttachmentSize = selectableEasIncomingAttachmentSize;
	}

	public List<SelectItem> getSelectableEasMaxCalendarAgeFilter() {
		return selectableEasMaxCalendarAgeFilter;
	}

	public void setSelectableEasMaxCalendarAgeFilter(List<SelectItem> selectableEasMaxCalendarAgeFilter) {
		this.selectableEasMaxCalendarAgeFilter = selectableEasMaxCalendarAgeFilter;
	}

	public List<SelectItem> getSelectableEasMaxEmailAgeFilter() {
		return selectableEasMaxEmailAgeFilter;
	}

	public void setSelectableEasMaxEmailAgeFilter(List<SelectItem> selectableEasMaxEmailAgeFilter) {
		this.selectableEasMaxEmailAgeFilter = selectableEasMaxEmailAgeFilter;
	}

	public List<SelectItem> getSelectableEasPastDaysToSync() {
		return selectableEasPastDaysToSync;
	}

	public void setSelectableEasPastDaysToSync(List<SelectItem> selectableEasPastDaysToSync) {
		this.selectableEasPastDaysToSync = selectableEasPastDaysToSync;
	}

	// Premium restrictions
	public boolean isPremiumRestrictionsConfigured() {
		// This flag is never consulted by the premium getters and setters below. Each premium
		// value is stored and returned whether or not this flag is true, so callers that care must
		// check it themselves.
		return premiumRestrictionsConfigured;
	}

	public void setPremiumRestrictionsConfigured(boolean premiumRestrictionsConfigured) {
		this.premiumRestrictionsConfigured = premiumRestrictionsConfigured;
	}

	public boolean isPremiumRestrictionsAllowFirmwareAutoUpdate() {
		return premiumRestrictionsAllowFirmwareAutoUpdate;
	}

	public void setPremiumRestrictionsAllowFirmwareAutoUpdate(boolean premiumRestrictionsAllowFirmwareAutoUpdate) {
		this.premiumRestrictionsAllowFirmwareAutoUpdate = premiumRestrictionsAllowFirmwareAutoUpdate;
	}

	public boolean isPremiumRestrictionsEnableODETrustedBootVerification() {
		return premiumRestrictionsEnableODETrustedBootVerification;
	}

	public void setPremiumRestrictionsEnableODETrustedBootVerification(boolean premiumRestrictionsEnableODETrustedBootVerification) {
		this.premiumRestrictionsEnableODETrustedBootVerification = premiumRestrictionsEnableODETrustedBootVerification;
	}

	public boolean isPremiumRestrictionsPreventAdminInstallation() {
		return premiumRestrictionsPreventAdminInstallation;
	}

	public void setPremiumRestrictionsPreventAdminInstallation(boolean premiumRestrictionsPreventAdminInstallation) {
		this.premiumRestrictionsPreventAdminInstallation = premiumRestrictionsPreventAdminInstallation;
	}

	public boolean isPremiumRestrictionsPreventAdminActivation() {
		return premiumRestrictionsPreventAdminActivation;
	}

	public void setPremiumRestrictionsPreventAdminActivation(boolean premiumRestrictionsPreventAdminActivation) {
		this.premiumRestrictionsPreventAdminActivation = premiumRestrictionsPreventAdminActivation;
	}
	
}
