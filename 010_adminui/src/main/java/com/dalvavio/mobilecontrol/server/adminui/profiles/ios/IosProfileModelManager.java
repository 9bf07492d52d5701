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

/**
 * View-scoped bean behind the iOS profile create, show and edit pages. It must stay Serializable
 * because JSF may serialize view-scoped beans along with the view state.
 */
@Named("iosProfileModelManager")
@ViewScoped
public class IosProfileModelManager extends IosProfileBaseBean implements Serializable {
    private static final long serialVersionUID = -1645845124463524123L;

    private UploadedFile uploadedFile;
    private List<MdmFile> mdmFileList;

    private boolean showConfiguration;
    private MobileConfig mobileConfig;
    private boolean editConfiguration;
    private List<SelectItem> selectablePolicyMaxGracePeriod;

    private Wifi tmpWifi;

    private List<SelectItem> selectableWifiSecurityTypes;

    private boolean wifiTLS;
    private boolean wifiLEAP;
    private boolean wifiEAPFAST;
    private boolean wifiTTLS;
    private boolean wifiPEAP;
    private boolean wifiEAPSIM;

    private List<SelectItem> selectableWifiInnerAuthenticationTypes;

    private List<SelectItem> selectableProxyType;
    private int wifiProxyServerPort;
    private SelectItem[] trustedCertificates;
    private String trustedCertificateNames;

    private boolean showWifiPasscode;
    private boolean showWifiCompanySettings;

    private EasAccount tmpEasAccount;
    private String easDomain;
    private String easUser;
    private boolean easDisableMailRecentsSyncing;
    private boolean easPreventMove;
    private List<SelectItem> selectableEasPeriodSyncEmails;

    private List<SelectItem> profileClientCertificates;
    private List<SelectItem> profileRootCertificates;

    private String profileGeneralSecurity;
    private String profilePayloadSecurity;
    private List<SelectItem> selectableGeneralSecurity;
    private boolean showGeneralSecurityAuthenticate;

    private List<SelectItem> selectableSafariCookies;

    private boolean showProxyManually;
    private boolean showProxyAutomatic;

    private PerAppVpn tmpPerAppVpn;

    private Vpn tmpVpn;

    private List<SelectItem> selectableVPNConnectionTypes;
    private List<SelectItem> selectablePerAppVPNConnectionTypes;
    private List<SelectItem> selectableConfigGeneral;

    private String vpnDeviceAuthentication;
    private boolean vpnUseHybridAuthentication;
    private boolean vpnRequestKey;

    private List<SelectItem> selectableVPNCiscoAnyConnectUserAuth;
    private List<SelectItem> selectableVPNDeviceAuth;

    private boolean ipV4OverridePrimary;
    private String vpnProxy;
    private String vpnProxyServer;
    private String vpnProxyPort;
    private String vpnProxyUsername;
    private String vpnProxyPassword;
    private String vpnProxyServerURL;
    private String vpnIdentifier;
    private List<VpnCustomSSLData> vpnCustomSSLData;
    private boolean addNewVpnCustomSslData;
    private String vpnCustomDataKey;
    private String vpnCustomDataValue;
    private String vpnType;
    private boolean perAppVpnOnDemandEnabled;
    private String perAppVpnSafariDomains;

    private SingleSignOn tmpSingleSignOn;
    private List<String> singleSignOnAppIdentifiers;
    private List<String> singleSignOnUrlPrefixMatches;
    private String singleSignOnUrlPrefix;
    private String singleSignOnType;
    private String singleSignOnAppIdentifier;
    private List<SelectItem> selectableSingleSignOnTypes;
    private boolean modifyExistingUrlPrefix;
    private String oldSingleSignOnUrlPrefix;
    private boolean modifyExistingSingleSignOnAppIdentifier;
    private String oldSingleSignOnAppIdentifier;

    private List<SelectItem> selectableAppLockTypes;
    private String appLockType;
    private String appLockIdentifier;
    private Webclip tmpWebclip;
    private Apn apn;
    private String apnProxyPort;
    private Cellular cellular;
    private String cellularProxyPort;
    private List<SelectItem> selectableCellularAuthTypes;

    private WebContentFilter tmpWebcontentFilter;
    private String webcontentFilterType;
    private String webContentFilterBlackListedUrl;
    private List<WhiteListedBookmark> webContentFilterWhiteListedBookmarkList;
    private String webContentFilterWhiteListedBookmark;
    private String webContentFilterWhiteListedBookmarkPath;
    private String webContentFilterWhiteListedBookmarkTitle;
    private String oldwebContentFilterWhiteListedBookmark;
    private boolean modifyExistingWhiteListedBookmark;
    private String webContentFilterBlacklist;

    private String globalProxy;
    private String globalProxyPort;

    private List<SelectItem> selectableGlobalProxyType;

    private String certificateName;
    private String certificatePassword;
    private boolean showClientCertPasswordDialog;

    private byte[] uploadedKeyStoreBytes;
    private String certificateContent;

    private String tmpCertificatePassword;

    private RootCertificate tmpRootCertificate;
    private Pkcs12Certificate tmpPkcs12Certificate;

    private String scepAlternativeSubjectType;
    private List<SelectItem> selectableScepAlternativeSubjectType;
    private boolean scepAlternativeSubjectTypeNone;
    private String scepRetries;
    private String scepRetryDelay;
    private String scepAlternativeSubjectValue;
    private String scepAlternativeSubjectNtUserName;
    private boolean scepUseDigitalSignature;
    private boolean scepUseForKeyEncryption;
    private String scepKeySize;

    private List<SelectItem> selectableAppsIos;
    private String selectedApp;
    private Map<String, String> mapIdentifierToName = new HashMap<>();

    private boolean showVpnCustomSslData;
    private boolean showSingleSignOnUrl;
    private boolean showSingleSignOnIdentifier;

    private boolean showWebcontentFilterWhitelistedBookmarks;

    private String managedDomainsEmailList;
    private String managedDomainsWebList;

    private Boolean initializedRestrictions = false;
    private String selectedTypeForBlackOrWhiteList;
    private List<SelectItem> selectableTypeForBlackOrWhiteList;
    private Long restrictionsWhiteOrBlackListAppReputationSelected;

    private AppReputation restrictionsWhiteOrBlackListAppReputation;

    private String oldProfileChecksum;

    private boolean showAutomaticProfileUpdateDialog;
    private boolean showAutomaticProfileUpdateForEasDialog;
    private List<Long> devicesForProfileUpdate;

    private CalDAV tmpCalDAV;
    private String calDAVProxyPort;

    private CardDAV tmpCardDAV;
    private String cardDAVProxyPort;

    private List<SelectItem> selectableIMAPAccountTypes;
    private List<SelectItem> selectableIMAPAuthenticationTypes;
    private IMAP tmpIMAP;
    private String imapIncomingProxyPort;
    private String imapOutgoingProxyPort;

    private List<ApplicationRulesContainer> applicationRulesContainer;
    private String networkUsageRulesAppReputationSelected;
    private boolean networkUsageRulesAllowCellular;
    private boolean networkUsageRulesAllowRoamingCellularData;
    private boolean showApplicationRules;
    private boolean modifyExistingApplicationRules;
    private boolean networkUsageRulesForAllAppsAllowCellular;
    private boolean networkUsageRulesForAllAppsAllowRoamingCellularData;
    private ApplicationRulesContainer oldApplicationRules;

    @Inject
    protected FacesContextService facesContextService;

    @PostConstruct
    public void init() {
        logger.debug("init()");
        // This must run before the create branch, because the new profile copies the oss list set
        // up here.
        super.initOss();
        super.initAppReputation();

        Long profileId = sessionInformation.getIosProfileId();

        String iosProfileTypeParam = params.getAsStringParam("smc_param_iosProfileType");

        // Without the profile type the page cannot decide which payloads to build, so the user is
        // sent back to the list page and init stops here.
        if (iosProfileTypeParam == null) {
            logger.error("missing url parameter 'smc_param_iosProfileType', rejecting access.");
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            Utilities.navigateToPage("/content/profiles/ios/listProfiles.xhtml");
            return;
        }

        // valueOf throws IllegalArgumentException on any value that is not an IosProfileType
        // constant, and init does not catch it.
        this.iosProfileType = IosProfileType.valueOf(iosProfileTypeParam);

        automaticallyAssignedCustomerIds = new ArrayList<>();

        selectableAppsIos = Utilities.getListOfUniqueApps(deviceService, applicationService, OsPlatform.ios, mapIdentifierToName, null);

        // This runs before both branches. The certificate lists start with a blank placeholder
        // item, and the edit branch below may replace them.
        initSelectItems();

        // Create mode ignores any profile id in the session and always opens the new profile for
        // editing.
        if (params.getParamAsBoolean("smc_param_createNew")) {

            editMode = true;

            profile = iosProfileService.create(iosProfileType);
            // The profile gets a copy of the list, so later changes to the profile's OS list do
            // not change oss.
            profile.setOss(new ArrayList<>(oss));
            profile.setVersion("1");
            profile.setDescription("Example Device Manager");

            if (iosProfileType.equals(IosProfileType.configuration)) {
                mobileConfig = new MobileConfig();
                mobileConfig.setPayloadDisplayName("");
                mobileConfig.setPayloadOrganization(sessionInformation.getCurrentCustomer().getName());
                mobileConfig.setPayloadDescription("");
                mobileConfig.setPayloadVersion(1);
                // A new configuration payload shares its identifier with the profile and starts at
                // payload version 1.
                mobileConfig.setPayloadIdentifier(profile.getIosProfileIdentifier());
            }
        } else {
            // If this is not create mode and the session holds no profile id, the page cannot tell
            // which profile to show, so it rejects the request.
            if (profileId == null) {
                logger.error("could not determine which mode is requested, rejecting access.");
                Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
                Utilities.navigateToPage("/content/profiles/ios/listProfiles.xhtml");
                return;
            }

            try {
                profile = (IosProfile) iosProfileService.get(profileId);

                List<TaskBundle> taskBundles = profile.getTaskBundles();
                // Collects the customers assigned through every task bundle of the profile. A
                // customer in several bundles is added once per bundle.
                for (TaskBundle tb : taskBundles) {
                    for (Customer cus : tb.getAssignedCustomers()) {
                        automaticallyAssignedCustomerIds.add(cus.getCustomerId());
                    }
                }
                // Records the checksum as loaded, before any edit in this view changes the
                // profile.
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

            // Existing profiles open read-only unless the request asks for edit mode.
            editMode = params.getParamAsBoolean("smc_param_editMode");

            if (iosProfileType.equals(IosProfileType.configuration)) {
                // This must come before the certificate lists are built, because they are filled
                // from mobileConfig.
                loadMobileConfig();

                // These new lists replace the ones from initSelectItems, so the blank placeholder
                // item added there is not carried over.
                profileClientCertificates = new ArrayList<>();
                profileRootCertificates = new ArrayList<>();

                IosProfileUtils.setUpCertificateLists(mobileConfig, profileClientCertificates, profileRootCertificates);
                IosProfileUtils.setDescriptionsForPayload(mobileConfig);
            }
        }

        selectedOsIds = new ArrayList<>();
        // Ids are kept as strings to match the select component's values. This runs for new and
        // existing profiles alike.
        for (Os os : profile.getOss()) {
            selectedOsIds.add(String.valueOf(os.getOsId()));
        }

        super.initCustomersForMta();

        // Only reached on success. Every early return leaves currentPage unchanged.
        currentPage = "/content/profiles/ios/showProfile.xhtml";
    }

    private void loadMobileConfig() {
        if (iosProfileType.equals(IosProfileType.configuration)) {
            MdmFileInputStream in = null;
            // Starts as an empty array, not null, so the wipe in the finally block works even when
            // generating the key throws.
            byte[] decryptionKey = new byte[0];
            try {
                // The key depends on the owning customer's id, so the file can only be read with
                // that customer's key and the system-wide init vector.
                decryptionKey = mdmSystemConfiguration.generateCustomerSpecificKey(profile.getCustomer().getCustomerId());
                in = new MdmFileInputStream(profile.getMdmFile(), decryptionKey, mdmSystemConfiguration.getAesInitVector());

                byte[] data = IOUtils.toByteArray(in);

                // Any failure from here back to key generation is only logged. mobileConfig then
                // keeps its earlier value, which is null on the first load, and no security option
                // is set.
                mobileConfig = MobileConfig.fromPlist(data);
                mobileConfig.setDescription(profile.getDescription());
                // The removal-security choice comes from two fields. Removal disallowed with a
                // removal password gives "auth", disallowed without one gives "never", and a null
                // or false flag gives "always".
                if (mobileConfig.getPayloadRemovalDisallowed() != null && mobileConfig.getPayloadRemovalDisallowed()) {
                    if (mobileConfig.getProfileRemovalPassword() != null) {
                        profileGeneralSecurity = "auth";
                        // The stored removal password is copied into the view field so the
                        // authenticate option can show it.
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
                // A failed close is only logged, so a bad close never hides an earlier load error.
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

        // The blank first item lets the page show "no certificate selected".
        profileClientCertificates.add(new SelectItem("", ""));

        profileRootCertificates = new ArrayList<>();
        profileRootCertificates.add(new SelectItem("", ""));
    }

    @Override
    @PreDestroy
    public void destroy() {
        // The base class cleans up first, then the profile reference is dropped.
        super.destroy();
        logger.debug("destroy()");
        profile = null;
    }
}
