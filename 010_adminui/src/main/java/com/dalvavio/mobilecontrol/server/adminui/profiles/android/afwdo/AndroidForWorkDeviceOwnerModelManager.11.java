package com.dalvavio.mobilecontrol.server.adminui.profiles.android.afwdo;
import com.dalvavio.mobilecontrol.server.adminui.profiles.android.AndroidProfileBaseBean;
import com.dalvavio.mobilecontrol.server.commons.appreputation.AppReputation;
import com.dalvavio.mobilecontrol.server.commons.managedobject.androidprofile.AndroidProfileType;
import java.io.Serializable;
import java.util.List;
import javax.faces.model.SelectItem;
import javax.faces.view.ViewScoped;
import javax.inject.Named;
import org.primefaces.model.UploadedFile;

/**
 * The page refers to this bean by the name "androidForWorkDeviceOwnerModelManager", so renaming
 * that string breaks every expression that uses it. The view scope keeps one instance while the
 * user stays on the same view: edits survive postbacks but are dropped on navigation. View-scoped
 * beans must be passivation capable, which is why the class is Serializable. Any new field needs a
 * serializable type or must be marked transient.
 */
@Named( "androidForWorkDeviceOwnerModelManager" )
@ViewScoped
public class AndroidForWorkDeviceOwnerModelManager
        extends AndroidProfileBaseBean
        implements Serializable {

    protected String sectionType;

    /**
     * The Long is the id picked in the page and stays null while nothing is selected. The
     * AppReputation field next to it is stored separately, and no accessor here keeps the two in
     * step.
     */
    protected Long appProtectionAppReputationSelected;
    protected AppReputation appProtectionAppReputation;
    protected boolean appControlConfigured;
    /**
     * Same pairing as for app protection: the selected id and the AppReputation object are set
     * independently, so one can be null while the other is not.
     */
    protected Long appControlAppReputationSelected;

    protected AppReputation appControlAppReputation;

    /**
     * Plain text with no link to appControlAppReputation. Changing one leaves the other as it was.
     */
    protected String appControlApp;

    protected boolean easAllowEmailForwarding;
    protected boolean easAllowHtmlEmail;

    protected boolean easSyncCalendar;
    protected boolean easSyncContacts;
    protected boolean easSyncTasks;
    protected boolean easSyncNotes;

    /**
     * Holds the chosen attachment size as text. The options offered for it come from
     * selectableEasIncomingAttachmentSize, but this class does not check that the value is one of
     * them.
     */
    protected String easIncomingAttachmentSize;

    /**
     * List getters and setters pass the list reference itself with no copy. A caller that changes
     * a returned list changes the bean's options too, and a null set here is handed back as null.
     */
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
     * Starts at "0" so the WEP key index already has a value before the user picks one, while the
     * other Wi-Fi strings start as null. It is held as text, so no numeric range is checked here.
     */
    protected String wifiWepKeyIndex = "0";
    protected String wifiPasswordForEap;
    protected String wifiPassword;

    /**
     * These visibility flags start false, so the Wi-Fi inputs that depend on them stay hidden
     * until something sets them true. The setters accept any combination, and nothing in this
     * class ties them to wifiSecurityType.
     */
    protected boolean showWifiEap = false;
    protected boolean showWifiCodeForPskAndWep = false;
    protected boolean showWifiPhase2 = false;
    protected boolean showPhase2ForEapPeap = false;
    protected boolean clientCertificateAvailable;

    /* list of all CA certificates of the profile */
    protected List<SelectItem> wifiCaCertificates;

    /* list of security types */
    protected List<SelectItem> selectableWifiSecurityTypes;

    /* list of possible phase2 auth types */
    protected List<SelectItem> selectableWifiPhase2AuthType;

    /* list of possible phase2 auth types for EAP / PEAP security */
    protected List<SelectItem> selectableWifiPhase2EapPeapAuthType;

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

    /**
     * The VPN visibility flags default to false. They are set one by one and are not derived from
     * vpnType anywhere in this class.
     */
    protected boolean showVpnCiscoClientCertType;
    protected boolean showVpnClientCert;
    protected boolean showVpnCaCert;
    protected boolean showVpnUserPassword;
    protected boolean showVpnUsername;
    protected boolean showVpnIpsecPsk;

    /* list of all client certificates of the profile for EAP TLS auth type selection*/
    protected List<SelectItem> profileClientCertificates;

    /* list of root certificates in the profile */
    protected List<SelectItem> profileRootCertificates;

    /**
     * Holds the PrimeFaces upload from the form. certificateName, certificatePassword and
     * certificateContent are separate fields that this class never fills from the upload.
     */
    protected UploadedFile uploadedFile;
    protected String certificateName;
    protected String certificatePassword;
    protected String certificateContent;
    protected boolean showClientCertPasswordDialog;
    /**
     * These flags have getters but no setters, so the page can read them but not bind them as
     * input. Because the fields are protected, only this class, subclasses or same-package code
     * can change them.
     */
    protected boolean showContainerProfileLicenseWarning;
    protected boolean showContainerProfileLicenseMtaHint;

    protected String scepAlternativeSubjectType;
    /**
     * Kept apart from scepAlternativeSubjectType. Setting one never changes the other, so code
     * reading both must handle them disagreeing.
     */
    protected boolean scepAlternativeSubjectTypeNone;

    protected String scepCaCertificate;
    protected String scepChallenge;
    protected String scepCertificateAlias;
    protected String scepSubject;
    /**
     * The key size is kept as text. Nothing here parses it or checks its range, so a non-numeric
     * value reaches whoever reads it.
     */
    protected String scepKeySize;
    protected String scepUrl;
    protected String scepSubjectAltName;
    protected String scepSubjectAltNtUserName;
    protected boolean scepUseForKeyEncryption;
    protected boolean scepUseDigitalSignature;

    protected List<SelectItem> selectableAppsAndroid;
    /**
     * Stored independently of kioskModeIdentifier. Selecting an app here does not copy anything
     * into the kiosk fields.
     */
    protected String selectedApp;
    protected List<SelectItem> selectableKioskModeTypes;
    protected String kioskModeType;
    protected String kioskModeIdentifier;
    /**
     * Read-only to the page for the same reason. kioskModeType and kioskModeIdentifier, by
     * contrast, can be written from the page, and nothing here updates this flag when they change.
     */
    protected boolean kioskModeConfigured;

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

    public void setCertificateName( final String certificateName ) {

        this.certificateName = certificateName;
    }

    public String getCertificatePassword() {

        return certificatePassword;
    }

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

    public boolean isContainerProfile() {
        // Calling equals on the constant rather than on androidProfileType means an unset profile
        // type gives false instead of a NullPointerException. androidProfileType is inherited from
        // AndroidProfileBaseBean.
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
}
