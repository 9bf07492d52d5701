package com.dalvavio.mobilecontrol.server.adminui.profiles.android.afwdo;

import com.dalvavio.mobilecontrol.android.profile.ProfileSection;
import com.dalvavio.mobilecontrol.android.profile.SMCProfile;
import com.dalvavio.mobilecontrol.server.adminui.profiles.android.AndroidProfileBaseBean;
import com.dalvavio.mobilecontrol.server.adminui.profiles.android.AndroidProfileModelManager;
import com.dalvavio.mobilecontrol.server.adminui.util.SecurityUtilities;
import com.dalvavio.mobilecontrol.server.adminui.util.Utilities;
import com.dalvavio.mobilecontrol.server.commons.appreputation.AppReputation;
import com.dalvavio.mobilecontrol.server.commons.customer.Customer;
import com.dalvavio.mobilecontrol.server.exception.ConcurrentModificationException;
import com.dalvavio.mobilecontrol.server.exception.NonUniqueException;
import com.dalvavio.mobilecontrol.server.exception.ObjectNotFoundException;
import com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException;
import com.dalvavio.mobilecontrol.server.commons.managedobject.androidprofile.AndroidProfile;
import com.dalvavio.mobilecontrol.server.commons.managedobject.androidprofile.AndroidProfileType;
import com.dalvavio.mobilecontrol.server.commons.managedobject.androidprofile.AndroidProfile_;
import com.dalvavio.mobilecontrol.server.commons.managedobject.taskbundle.TaskBundle;
import com.dalvavio.mobilecontrol.server.commons.mdmfile.MdmFileInputStream;
import com.dalvavio.mobilecontrol.server.commons.os.OsPlatform;
import com.dalvavio.mobilecontrol.server.tools.configuration.androidsmcconfig.ProfileSectionExtended;
import com.dalvavio.mobilecontrol.server.tools.configuration.androidsmcconfig.SmcProfileContainer;
import java.io.ByteArrayInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import javax.annotation.PostConstruct;
import javax.faces.application.FacesMessage;
import javax.faces.model.SelectItem;
import javax.faces.view.ViewScoped;
import javax.inject.Named;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.jboss.logging.Logger;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

/**
 * View scoped JSF bean behind the Android for Work device owner profile page. It loads the stored
 * profile file for show or edit, or builds a new profile with default restrictions.
 */
@ViewScoped
@Named("androidForWorkDeviceOwnerModelManager")
public class AndroidForWorkDeviceOwnerModelManager extends AndroidProfileBaseBean implements Serializable{


    private static final Logger LOGGER = Logger.getLogger(AndroidProfileModelManager.class);

    protected SMCProfile smcProfile;
    protected SmcProfileContainer smcProfileContainer;
    protected ProfileSectionExtended tmpProfileSectionExtended;

    /**
     * The configured flags record which single-instance sections the loaded or new profile already
     * holds.
     */
    protected boolean codeConfigured;
    protected String passwordType;
    protected String passwordPolicyMinLength;
    protected String passwordPolicyMinHistoryLength;
    protected String passwordPolicyMaxFailedAttempts;

    protected boolean restrictionsConfigured;

    protected List<SelectItem> appReputationsAndroidForPermittedServices;


    protected boolean appProtectionConfigured;
    protected AppReputation appProtectionAppReputation;

    protected boolean appControlConfigured;
    protected AppReputation appControlAppReputation;

    protected boolean easConfigured;
    protected String easDisplayName;
    protected String easEmailAddress;
    protected String easServerAddress;
    protected boolean easUseSsl;

    protected String wifiSSID;
    protected String wifiSecurityType;
    protected List<SelectItem> selectableWifiSecurityTypes;

    protected List<SelectItem> selectableVpnTypes;
    protected String vpnType;

    protected String vpnName;
    protected String vpnHost;

    protected String certificateName;

    protected String scepCertificateAlias;
    protected String scepUrl;

    protected String kioskModeIdentifier;

    protected boolean kioskModeConfigured;
    protected boolean versionEditable;

    protected boolean createNewParam;

    boolean appRuntimepermissionsConfigured;

    /**
     * Runs once per view. Every refusal or load failure adds a global message, navigates to the
     * profile list and returns before the customer and page setup at the end.
     */
    @PostConstruct
    public void init(){
        LOGGER.debug("init()");
        Long profileId = sessionInformation.getAndroidProfileId();

        automaticallyAssignedCustomerIds = new ArrayList<>();
        initAppReputation();

        // The createNew parameter picks the mode: when false or missing an existing profile is
        // shown or edited, when true a new one is built.
        if (!params.getParamAsBoolean("smc_param_createNew")){
            // Show and edit both need the profile id from the session; without it the mode cannot
            // be served.
            if (profileId == null){
                LOGGER.error("could not determine which mode is requested, rejecting access.");
                Utilities.addGlobalMessageToContext("error_occurred", FacesMessage.SEVERITY_ERROR);
                Utilities.navigateToPage("/content/profiles/android/listProfiles.xhtml");
                return;
            }

            // Edit mode comes only from the request parameter here; the create branch forces it
            // on.
            editMode = params.getParamAsBoolean("smc_param_editMode");

            /* check rights */
            if (editMode) {
                // Editing needs the update right and showing needs the show right; on refusal the
                // bean stops early and leaves its fields unset.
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

            try {
                // The attribute array names the associations fetched together with the profile.
                profile = (AndroidProfile) androidProfileService.getByManagedObjectIdAndCustomerIdInAssignedCustomers(profileId, true, true,
                        new Object[]{AndroidProfile_.assignedCustomers, AndroidProfile_.assignedObjects, AndroidProfile_.managedObjectProperties});

                // Customers reached through the profile's task bundles are collected here; a
                // customer assigned in several bundles is added once per bundle, as the list keeps
                // duplicates.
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
                // A concurrency conflict while loading is reported to the user as "could not
                // find", not as a generic error.
                Utilities.addGlobalMessageToContext("could_not_find", FacesMessage.SEVERITY_ERROR);
                Utilities.navigateToPage("/content/profiles/android/listProfiles.xhtml");
                return;
            }

            /* retrieve type */
            androidProfileType = profile.getAndroidProfileType();

            MdmFileInputStream in = null;
            // The key starts as an empty array so the finally block can always wipe it, even when
            // key generation itself throws; once generated, the real key is zeroed on every path
            // out of the try.
            byte[] decryptionKey = new byte[0];
            try {
                /* retrieve data */
                /* get decryption key */
                decryptionKey = mdmSystemConfiguration.generateCustomerSpecificKey(profile.getCustomer().getCustomerId());
                in = new MdmFileInputStream(profile.getCustomer(), profile.getMdmFile(), decryptionKey);
                // The whole decrypted file is read into memory and then parsed from a byte stream.
                byte[] data = IOUtils.toByteArray(in);

                /* parse data */
                Serializer serializer = new Persister();
                SMCProfile loadedProfile = serializer.read(SMCProfile.class, new ByteArrayInputStream(data));

                smcProfileContainer = new SmcProfileContainer(loadedProfile);

                // Only sections of a recognised type go through addProfileSectionExtended; any
                // other type is passed over without a summary label or details.
                for (ProfileSection section : loadedProfile.getProfileSections()) {
                    ProfileSectionExtended pse = new ProfileSectionExtended(section);

                    if(pse.getType().equals("passwordPolicy")) {
                        initCodeFromProfile(pse);

                        pse.setSectionName(Utilities.getLocalizedMessage("config_android_editConfiguration_generalCode"));
                        // The code type is always shown; the minimum length is appended only when
                        // it is set.
                        pse.setDetails(
                                Utilities.getLocalizedMessage("config_android_editConfiguration_code_type") + " " +  getPasswordDetailType(passwordType) +
                                        ((passwordPolicyMinLength != null)?", " + Utilities.getLocalizedMessage("config_android_editConfiguration_code_minimumPasscodeLength") + " " + passwordPolicyMinLength: "")+
                                        ((passwordPolicyMinLength != null && passwordPolicyMinHistoryLength != null && !"0".equals(passwordPolicyMinHistoryLength))?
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
                        pse.setDescription(appProtectionAppReputation.getName());
                        pse.setDetails(appProtectionAppReputation.getSize() + " " + Utilities.getLocalizedMessage("config_android_editConfiguration_appProtection_protectedApps"));
                        smcProfileContainer.addProfileSectionExtended(pse);
                        appProtectionConfigured = true;
                    }
                    else if(pse.getType().equals("applicationControl")) {
                        initAppControlFromProfile(pse);

                        pse.setSectionName(Utilities.getLocalizedMessage("config_android_editConfiguration_generalAppControl"));
                        pse.setDescription(appControlAppReputation.getName());
                        pse.setDetails(appControlAppReputation.getSize() + " " + Utilities.getLocalizedMessage("config_android_editConfiguration_appProtection_protectedApps"));
                        smcProfileContainer.addProfileSectionExtended(pse);
                        appControlConfigured = true;
                    }
                    else if(pse.getType().equals("exchangeAccount")) {
                        initEasFromProfile(pse);

                        pse.setSectionName(Utilities.getLocalizedMessage("config_android_editConfiguration_generalEas"));
                        pse.setDescription(easDisplayName);
                        // The suffix appears only with SSL, giving details like "host, mailbox,
                        // SSL".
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

                        // The first security type whose value matches wins. The three EAP variants
                        // get their own localized label instead of the item label; with no match
                        // the details end in an empty type.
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
                        // There is no break here, so if several items share the value the last
                        // one's label is used; with no match the details start with ", " followed
                        // by the host.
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
                        // Kiosk mode defaults are set first so that values missing from the stored
                        // section keep their default.
                        initKioskModeDefault();
                        initKioskModeFromProfile(pse);

                        pse.setSectionName(Utilities.getLocalizedMessage("config_android_editConfiguration_generalKioskMode"));
                        tmpProfileSectionExtended.setSectionName(Utilities.getLocalizedMessage("config_android_editConfiguration_generalKioskMode"));
                        tmpProfileSectionExtended.setDescription(kioskModeIdentifier);
                        smcProfileContainer.addProfileSectionExtended(pse);
                        kioskModeConfigured = true;
                    }
                    else if(pse.getType().equals("afw_runtime_permissions")) {
                        // Runtime permission defaults are set first, then overwritten by whatever
                        // the stored section holds.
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
                // The key bytes are wiped and the stream closed whether loading succeeded or
                // failed; a failing close is only logged so it cannot replace the outcome of the
                // try block.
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
            // Passed on to initCustomersForMta to tell it a new profile is being created.
            createNewParam = true;
            if(!SecurityUtilities.hasUserSufficientRights("ANDROID_PROFILE_CREATE", true)){
                LOGGER.error("user has insufficient rights. could not start policy creation mode.");
                Utilities.addGlobalMessageToContext("error_occurred", FacesMessage.SEVERITY_ERROR);
                Utilities.navigateToPage("/content/profiles/android/listProfiles.xhtml");
                return;
            }

            /* retrieve type */
            this.androidProfileType = AndroidProfileType.valueOf(params.getAsStringParam("smc_param_androidProfileType"));

            // A newly created profile always opens in edit mode, and creation needs the create
            // right instead of the update or show right.
            editMode = true;
            profile = androidProfileService.create(androidProfileType);
            profile.setVersion("1");
            profile.setDescription(Utilities.getLocalizedMessage("config_android_editConfiguration_afw"));
            smcProfile = new SMCProfile("", profile.getAndroidProfileIdentifier());
            smcProfile.setIdentifier(profile.getAndroidProfileIdentifier());
            // The container flag is set only for the CONTAINER_CONFIGURATION type.
            smcProfile.setIsContainerProfile(AndroidProfileType.CONTAINER_CONFIGURATION.equals(androidProfileType));
            smcProfileContainer = new SmcProfileContainer(smcProfile);



            // A new profile starts with exactly one restrictions section, version "1" and a random
            // UUID, and counts as having restrictions configured.
            String sectionName = "afw_do";
            String name = "SMC Restriction";

            ProfileSectionExtended pse = new ProfileSectionExtended(new ProfileSection(
                    sectionName,
                    "1",
                    UUID.randomUUID().toString(),
                    name
            ));
            // Defaults must be on the section before initRestrictionsFromProfile reads it, since a
            // new profile has no stored values to read.
            setDefaultRestrictions(pse);
            initRestrictionsFromProfile(pse);
            initRestrictionsSelectables();
            pse.setSectionName(Utilities.getLocalizedMessage("config_android_editConfiguration_generalRestrictions"));
            pse.setDetails(countRestrictions() + " " + Utilities.getLocalizedMessage("config_android_editConfiguration_generalRestrictions"));
            smcProfileContainer.addProfileSectionExtended(pse);
            restrictionsConfigured = true;
            smcProfile = null;
        }


        super.initCustomersForMta(createNewParam);

        currentPage = "/content/profiles/android/afwdo/showAndroidForWorkProfile.xhtml";
        // The version counts as editable only when it is not made purely of digits: "1", as set
        // for new profiles, locks it, while "1.2" leaves it editable because of the dot.
        versionEditable = !NumberUtils.isDigits(profile.getVersion());
    }

    /**
     * Writes all 34 restriction parameters as string booleans; only disallowDebugging and
     * disallowInstallUnknownSources default to "true".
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
     * Fills both reputation lists for selection. On a database error the user sees an error
     * message and the lists are built from an empty result instead of failing.
     */
    @Override
    protected void initAppReputation() {
        List<AppReputation> appReps = null;

        try {
            appReps = appReputationService.listByPlatform(OsPlatform.android);
        } catch (PersistenceOperationException e) {
            LOGGER.error("could not load android app reputation list for " + sessionInformation.getLoggedInUserName() + " - database error", e);
            Utilities.addGlobalMessageToContext("error_occurred", FacesMessage.SEVERITY_ERROR);
            appReps = new ArrayList<>();
        }

        appReputationsAndroid = new ArrayList<>(appReps.size());
        appReputationsAndroidForPermittedServices = new ArrayList<>(appReps.size());

        // The two fixed entries always come first: value null, labelled all available, and value
        // -1, labelled all system apps. Real entries carry their reputation id.
        appReputationsAndroidForPermittedServices.add(new SelectItem(null, Utilities.getLocalizedMessage("config_android_editConfiguration_afw_restrictions_setPermittedAccessibilityServices_allAvailable")));
        appReputationsAndroidForPermittedServices.add(new SelectItem(-1, Utilities.getLocalizedMessage("config_android_editConfiguration_afw_restrictions_setPermittedAccessibilityServices_allSystemApps")));

        for (AppReputation appRep : appReps) {
            appReputationsAndroidForPermittedServices.add( new SelectItem(appRep.getAppReputationId(), appRep.getName()));
            appReputationsAndroid.add( new SelectItem(appRep.getAppReputationId(), appRep.getName()));
        }


    }

}
