package com.dalvavio.mobilecontrol.server.adminui.profiles.ios;

import com.dalvavio.mobilecontrol.server.adminui.util.Utilities;
import com.dalvavio.mobilecontrol.server.appreputation.AppReputation;
import com.dalvavio.mobilecontrol.server.appreputation.AppReputationListJson;
import com.dalvavio.mobilecontrol.server.appreputation.AppReputationUtils;
import com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig.EAPClientConfiguration;
import com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig.EasAccount;
import com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig.MobileConfig;
import com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig.Wifi;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import javax.faces.application.FacesMessage;
import javax.faces.model.SelectItem;
import javax.faces.view.ViewScoped;
import javax.inject.Named;

/**
 * Manages the iOS profile model. The save handlers copy the edited Wi-Fi, Exchange
 * ActiveSync, restriction, managed domain, extended configuration and app lock values
 * into the mobile configuration, then return to the profile page.
 */
@Named("iosProfileModelManager")
@ViewScoped
public class IosProfileModelManager extends IosProfileBaseBean implements Serializable {
    private MobileConfig mobileConfig;
    private Wifi tmpWifi;
    private boolean wifiTLS;
    private boolean wifiLEAP;
    private boolean wifiEAPFAST;
    private boolean wifiTTLS;
    private boolean wifiPEAP;
    private boolean wifiEAPSIM;
    private int wifiProxyServerPort;
    private SelectItem[] trustedCertificates;
    private String trustedCertificateNames;

    private boolean showWifiCompanySettings;
    private boolean showWifiPasscode;
    private boolean showProxyManually;
    private boolean showProxyAutomatic;

    // EAS
    private EasAccount tmpEasAccount;
    private String easDomain;
    private String easUser;
    private boolean easDisableMailRecentsSyncing;
    private boolean easPreventMove;

    // AppLock
    private String appLockType;
    private String appLockIdentifier;
    private String selectedApp;

    private String managedDomainsEmailList;
    private String managedDomainsWebList;
    private Boolean initializedRestrictions = false;

    /**
     * White- or BlackListApps
     */
    private String selectedTypeForBlackOrWhiteList;
    private Long restrictionsWhiteOrBlackListAppReputationSelected;
    private AppReputation restrictionsWhiteOrBlackListAppReputation;

    /**
     * Validates the EAP choice for company networks, clears the settings that the chosen security
     * and proxy modes do not use, then stores tmpWifi.
     */
    public void onSaveWifi() {
        logger.debug("onSaveWifi()");

        if (showWifiCompanySettings) {
            // Returns before tmpWifi is changed, so the user stays on the edit page with an error.
            if (!isEapTypeSet()) {
                Utilities.addGlobalMessageToContext("config_appleiphone_editConfiguration_eapTypeMandatory",
                        "config_appleiphone_editConfiguration_eapTypeMandatory_detail", FacesMessage.SEVERITY_ERROR);
                return;
            }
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
                tmpWifi.getEapClientConfiguration().setEapFASTProvisionPAC(false);
            }
            if (!(tmpWifi.getEapClientConfiguration().getEapFASTUsePAC()
                    && tmpWifi.getEapClientConfiguration().getEapFASTProvisionPAC())) {
                tmpWifi.getEapClientConfiguration().setEapFASTProvisionPACAnonymously(false);
            }
            // A one-time password turns off auto-join and drops the saved password.
            if (tmpWifi.getEapClientConfiguration().getOneTimeUserPassword()) {
                tmpWifi.setAutoJoin(false);
                tmpWifi.setPassword(null);
            }
            // The accepted types follow the checkbox order: TLS, LEAP, EAP-FAST, TTLS, PEAP,
            // EAP-SIM.
            tmpWifi.getEapClientConfiguration().setAcceptEAPTypes(easTypesList.toArray(new Integer[easTypesList.size()]));

            // Each SelectItem value is cast to String and used as a certificate anchor UUID. A
            // null or empty array clears the anchors.
            if (trustedCertificates != null && trustedCertificates.length > 0) {
                String[] trustedCertificateNamesArray = new String[trustedCertificates.length];

                for (int i = 0; i < trustedCertificates.length; i++) {
                    trustedCertificateNamesArray[i] = (String) trustedCertificates[i].getValue();
                }
                tmpWifi.getEapClientConfiguration().setPayloadCertificateAnchorUUIDs(trustedCertificateNamesArray);
            } else {
                tmpWifi.getEapClientConfiguration().setPayloadCertificateAnchorUUIDs(null);
            }
            // The cleaned text is split into one server name per line. The field itself is
            // rewritten with the cleaned text.
            if (trustedCertificateNames != null && !trustedCertificateNames.isEmpty()) {
                trustedCertificateNames = Utilities.cleanUrlList(trustedCertificateNames);
                String[] trustedCertificateNamesArray = trustedCertificateNames.split("\n");
                tmpWifi.getEapClientConfiguration().setTlsTrustedServerNames(trustedCertificateNamesArray);
            } else {
                tmpWifi.getEapClientConfiguration().setTlsTrustedServerNames(null);
            }

        } else if (showWifiPasscode) {
            // Passcode-only networks keep the password but drop the EAP settings. Open networks
            // drop both.
            tmpWifi.setEapClientConfiguration(null);
        } else {
            tmpWifi.setEapClientConfiguration(null);
            tmpWifi.setPassword(null);
        }

        // In manual mode the PAC URL is dropped. In automatic mode the manual fields are dropped.
        // If neither mode is set, all proxy fields are cleared.
        if (showProxyManually) {
            tmpWifi.setProxyPACURL(null);
            tmpWifi.setProxyServerPort(wifiProxyServerPort);
        } else if (showProxyAutomatic) {
            // clear manual settings
            tmpWifi.setProxyUserName(null);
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

        // Removes the "company_" marker from the encryption type, so a value "company_X" is stored
        // as "X".
        tmpWifi.setEncryptionType(tmpWifi.getEncryptionType().replaceAll("company_", ""));

        // Editing replaces the entry with the same PayloadUUID in place, so it keeps its position.
        // If no entry matches, nothing is stored. A new payload is appended.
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
        // The list holds tmpWifi itself, so the description set here also reaches the stored
        // entry.
        IosProfileUtils.setDescriptionForWifi(tmpWifi);
        currentPage = "/content/profiles/ios/showProfile.xhtml";
    }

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
            // An empty certificate UUID is stored as null.
            tmpEasAccount.setPayloadCertificateUUID(null);
        }
        // Set boolean
        tmpEasAccount.setDisableMailRecentsSyncing(!easDisableMailRecentsSyncing);
        tmpEasAccount.setPreventMove(!easPreventMove);
        tmpEasAccount.setSMimeEnabled(false); // S/MIME is always false

        // Save
        if (modifyPayload) {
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

    public void onSaveRestrictions() {
        logger.debug("onSaveRestrictions()");

        if (!mobileConfig.getRestrictions().getAllowCamera()) {
            mobileConfig.getRestrictions().setAllowVideoConferencing(false);
        }
        if (!mobileConfig.getRestrictions().getAllowAssistant()) {
            mobileConfig.getRestrictions().setAllowAssistantWhileLocked(false);
            mobileConfig.getRestrictions().setAllowAssistantUserGeneratedContent(false);
            mobileConfig.getRestrictions().setForceAssistantProfanityFilter(false);
        }
        if (!mobileConfig.getRestrictions().getAllowBookstore()) {
            mobileConfig.getRestrictions().setAllowBookstoreErotica(false);
        }
        if (!mobileConfig.getRestrictions().getAllowSafari()) {
            mobileConfig.getRestrictions().setSafariAllowAutoFill(false);
            mobileConfig.getRestrictions().setSafariForceFraudWarning(false);
            mobileConfig.getRestrictions().setSafariAllowPopups(false);
        }
        // The form holds these three flags in the opposite sense to the stored value, so each is
        // flipped on every save. The Safari block above runs first, so a disallowed Safari ends
        // with popups stored as true.
        mobileConfig.getRestrictions().setSafariAllowPopups(!mobileConfig.getRestrictions().getSafariAllowPopups());
        mobileConfig.getRestrictions().setAllowOpenFromManagedToUnManaged(!mobileConfig.getRestrictions().getAllowOpenFromManagedToUnManaged());
        mobileConfig.getRestrictions().setAllowOpenFromUnManagedToManaged(!mobileConfig.getRestrictions().getAllowOpenFromUnManagedToManaged());

        // load json
        restrictionsWhiteOrBlackListAppReputation = loadAppReputation(restrictionsWhiteOrBlackListAppReputationSelected);
        AppReputationListJson appRepListJson = loadAppReputationListJson(restrictionsWhiteOrBlackListAppReputation);

        mobileConfig.getRestrictions().setWhitelistedAppBundleIDs(null);
        mobileConfig.getRestrictions().setBlacklistedAppBundleIDs(null);

        if (appRepListJson != null && !appRepListJson.getApps().isEmpty()) {
            profile.setProperty("AppReputationIdIosRestrictionsBlackWhiteList",
                    restrictionsWhiteOrBlackListAppReputationSelected.toString());
            try {
                if ("restrictionsWhiteList".equals(selectedTypeForBlackOrWhiteList)) {
                    mobileConfig.getRestrictions().setWhitelistedAppBundleIDs(AppReputationUtils.getAppidentifiersAsArray(appRepListJson));
                } else {
                    mobileConfig.getRestrictions().setBlacklistedAppBundleIDs(AppReputationUtils.getAppidentifiersAsArray(appRepListJson));
                }
            } catch (Exception e) {
                logger.error("could not write WhiteOrBlackListApps to json", e);
                Utilities.addGlobalMessageToContext("error_occurred", "error_occurred",
                        FacesMessage.SEVERITY_ERROR);
                // Returning here keeps the current page. The flips and list clearing above have
                // already been applied to the restrictions.
                return;
            }
        } else {
            // remove if nothing is selected
            profile.removeProperty("AppReputationIdIosRestrictionsBlackWhiteList");
        }

        IosProfileUtils.setDescriptionForRestrictions(mobileConfig);
        initializedRestrictions = false;
        currentPage = "/content/profiles/ios/showProfile.xhtml";
    }

    public void onSaveManagedDomains() {
        logger.debug("onSaveManagedDomains()");

        // Check input fields
        if (managedDomainsEmailList.isEmpty() && managedDomainsWebList.isEmpty()) {
            Utilities.addGlobalMessageToContext("general_empty_list_not_allowed", "general_empty_list_not_allowed",
                    FacesMessage.SEVERITY_ERROR);
            return;
        }

        // Both lists are cleared first, so a list left empty in the form is stored as null.
        mobileConfig.getManagedDomains().setEmailDomains(null);
        mobileConfig.getManagedDomains().setWebDomains(null);

        if (!managedDomainsEmailList.isEmpty()) {
            managedDomainsEmailList = Utilities.cleanUrlList(managedDomainsEmailList);
            // Each line of the cleaned text becomes one domain.
            String[] managedDomainsEmailArray = managedDomainsEmailList.split("\n");
            mobileConfig.getManagedDomains().setEmailDomains(managedDomainsEmailArray);
        }

        if (!managedDomainsWebList.isEmpty()) {
            managedDomainsWebList = Utilities.cleanUrlList(managedDomainsWebList);
            String[] managedDomainsWebArray = managedDomainsWebList.split("\n");
            mobileConfig.getManagedDomains().setWebDomains(managedDomainsWebArray);
        }

        IosProfileUtils.setDescriptionForManagedDomains(mobileConfig.getManagedDomains());

        currentPage = "/content/profiles/ios/showProfile.xhtml";
    }

    public void onSaveExtendedConfig() {
        logger.debug("onSaveExtendedConfig()");

        // The extended values are bound directly, so saving only refreshes the description.
        IosProfileUtils.setDescriptionForExtendedConfig(mobileConfig.getExtendedConfiguration());

        // show profile
        currentPage = "/content/profiles/ios/showProfile.xhtml";
    }

    public void onSaveAppLock() {
        logger.debug("onSaveAppLock()");
        // Type "0" takes the typed identifier. Any other value, including null, takes the selected
        // app.
        if ("0".equals(appLockType)) {
            mobileConfig.getAppLock().setIdentifier(appLockIdentifier);
        } else {
            mobileConfig.getAppLock().setIdentifier(selectedApp);
        }

        IosProfileUtils.setDescriptionForAppLockConfig(mobileConfig.getAppLock());
        currentPage = "/content/profiles/ios/showProfile.xhtml";
    }
}
