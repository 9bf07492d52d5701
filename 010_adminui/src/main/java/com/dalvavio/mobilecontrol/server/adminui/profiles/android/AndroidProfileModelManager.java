package com.dalvavio.mobilecontrol.server.adminui.profiles.android;
import com.dalvavio.mobilecontrol.android.profile.ProfileSection;
import com.dalvavio.mobilecontrol.android.profile.SMCProfile;
import com.dalvavio.mobilecontrol.server.adminui.util.SecurityUtilities;
import com.dalvavio.mobilecontrol.server.adminui.util.Utilities;
import com.dalvavio.mobilecontrol.server.appreputation.AppReputation;
import com.dalvavio.mobilecontrol.server.customer.Customer;
import com.dalvavio.mobilecontrol.server.exception.ConcurrentModificationException;
import com.dalvavio.mobilecontrol.server.exception.NonUniqueException;
import com.dalvavio.mobilecontrol.server.exception.ObjectNotFoundException;
import com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException;
import com.dalvavio.mobilecontrol.server.managedobject.androidprofile.AndroidProfile;
import com.dalvavio.mobilecontrol.server.managedobject.androidprofile.AndroidProfileType;
import com.dalvavio.mobilecontrol.server.managedobject.taskbundle.TaskBundle;
import com.dalvavio.mobilecontrol.server.mdmfile.MdmFileInputStream;
import com.dalvavio.mobilecontrol.server.os.Os;
import com.dalvavio.mobilecontrol.server.tools.configuration.androidsmcconfig.ProfileSectionExtended;
import com.dalvavio.mobilecontrol.server.tools.configuration.androidsmcconfig.SmcProfileContainer;
import java.io.ByteArrayInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.faces.application.FacesMessage;
import javax.faces.model.SelectItem;
import javax.faces.view.ViewScoped;
import javax.inject.Named;
import org.apache.poi.util.IOUtils;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

/**
 * View model for showing, creating and editing Android profiles. Loads a new or existing
 * Android profile, builds the section summaries shown to the user and sets the container
 * profile license hints.
 */
@Named
@ViewScoped
public class AndroidProfileModelManager extends AndroidProfileBaseBean implements Serializable {

    private SMCProfile smcProfile;
    private SmcProfileContainer smcProfileContainer;
    private ProfileSectionExtended tmpProfileSectionExtended;

    //code
    private boolean codeConfigured;
    private String passwordType;
    private String passwordPolicyMinLength;
    private String passwordPolicyMinHistoryLength;
    private String passwordPolicyMaxFailedAttempts;

    //general restrictions
    private boolean restrictionsConfigured;
    private boolean premiumRestrictionsConfigured;

    //app protection
    private boolean appProtectionConfigured;
    private AppReputation appProtectionAppReputation;

    //app control
    private boolean appControlConfigured;
    private AppReputation appControlAppReputation;

    //eas
    private String easDisplayName;
    private String easEmailAddress;
    private String easServerAddress;
    private boolean easUseSsl;

    //wifi
    private String wifiSSID;
    private String wifiSecurityType;
    private List<SelectItem> selectableWifiSecurityTypes;

    //vpn
    private List<SelectItem> selectableVpnTypes;
    private String vpnType;
    private String vpnName;
    private String vpnHost;

    //certificate
    private String certificateName;

    //containerProfileLicenseWarning
    private boolean showContainerProfileLicenseWarning;
    private boolean showContainerProfileLicenseMtaHint;

    //checksum of the profile as loaded
    private String oldProfileChecksum;

    //scep
    private String scepCertificateAlias;
    private String scepUrl;

    //APNs
    private String apn;

    //kiosk mode
    private String kioskModeIdentifier;
    private boolean kioskModeConfigured;

    
    /**
     * Builds the view state in one of two modes. With smc_param_createNew it creates a fresh
     * profile of the requested type. Otherwise it loads the profile whose id is in the session,
     * for editing or for showing. Every rejected path adds an error message, navigates to the list
     * page and returns early, so the rest of init does not run.
     */
    @PostConstruct
    public void init() {

        logger.debug("init()");

        Long profileId = sessionInformation.getAndroidProfileId();

        automaticallyAssignedCustomerIds = new ArrayList<>();
        super.initOss();
        super.initAppReputation();

        // smc_param_createNew is checked first, so a profile id left in the session is ignored
        // when a new profile is requested.
        if (params.getParamAsBoolean("smc_param_createNew")) {

            // The right is checked before anything is created, so a rejected request leaves
            // profile unset.
            if (!SecurityUtilities.hasUserSufficientRights("ANDROID_PROFILE_CREATE", true)) {
                logger.error("user has insufficient rights. could not start profile creation mode.");
                Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
                Utilities.navigateToPage("/content/profiles/android/listProfiles.xhtml");
                return;
            }

            // Enum.valueOf throws IllegalArgumentException for an unknown type name and
            // NullPointerException for a missing one; neither is caught here.
            androidProfileType = AndroidProfileType.valueOf(params.getAsStringParam("smc_param_androidProfileType"));
            editMode = true;

            //create new instance
            profile = androidProfileService.create(androidProfileType);

            // The profile gets its own copy of the OS list, so later changes to oss do not change
            // the profile's list.
            profile.setOss(new ArrayList<>(oss));
            profile.setVersion("1");
            profile.setDescription("Dalvavio Mobile Control");

            // initialize SMC profile
            smcProfile = new SMCProfile("", profile.getAndroidProfileIdentifier());
            smcProfile.setIdentifier(profile.getAndroidProfileIdentifier());
            // Only CONTAINER_CONFIGURATION profiles are flagged as container profiles.
            smcProfile.setIsContainerProfile(AndroidProfileType.CONTAINER_CONFIGURATION.equals(androidProfileType));

            // wrap SMC profile
            smcProfileContainer = new SmcProfileContainer(smcProfile);
            // The load path below only uses a local variable, so after init this field is null in
            // both modes.
            smcProfile = null;

        } else {

            // Without createNew and without a session profile id, neither mode applies.
            if (profileId == null) {
                logger.error("could not determine which mode is requested, rejecting access.");
                Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
                Utilities.navigateToPage("/content/profiles/android/listProfiles.xhtml");
                return;
            }

            // A false or absent editMode means show mode; each mode is checked against its own
            // right below.
            editMode = params.getParamAsBoolean("smc_param_editMode");

            if (editMode && !SecurityUtilities.hasUserSufficientRights("ANDROID_PROFILE_UPDATE", true)) {
                logger.error("user has insufficient rights. could not start profile edit mode.");
                Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
                Utilities.navigateToPage("/content/profiles/android/listProfiles.xhtml");
                return;
            }

            if (!editMode && !SecurityUtilities.hasUserSufficientRights("ANDROID_PROFILE_SHOW", true)) {
                logger.error("user has insufficient rights. could not start profile show mode.");
                Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
                Utilities.navigateToPage("/content/profiles/android/listProfiles.xhtml");
                return;
            }

            try {
                profile = (AndroidProfile) androidProfileService.get(profileId);

                List<TaskBundle> taskBundles = profile.getTaskBundles();

                // Customers are gathered from every task bundle; a customer assigned through
                // several bundles is added once per bundle.
                for (TaskBundle tb : taskBundles) {
                    for (Customer cus : tb.getAssignedCustomers()) {
                        automaticallyAssignedCustomerIds.add(cus.getCustomerId());
                    }
                }

                // Only set when an existing profile is loaded; it stays null for a new profile.
                this.oldProfileChecksum = profile.getChecksum();

            } catch (ObjectNotFoundException e) {
                logger.error("could not find android profile with id " + profileId);
                Utilities.addGlobalMessageToContext("could_not_find", "could_not_find", FacesMessage.SEVERITY_ERROR);
                Utilities.navigateToPage("/content/profiles/android/listProfiles.xhtml");
                return;
            } catch (PersistenceOperationException | NonUniqueException e) {
                logger.error("could not load android profile with id " + profileId + " - database error");
                Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
                Utilities.navigateToPage("/content/profiles/android/listProfiles.xhtml");
                return;
            } catch (ConcurrentModificationException e) {
                logger.error("could not load android profile with id " + profileId + " - concurrency issue");
                Utilities.addGlobalMessageToContext("could_not_find", "could_not_find", FacesMessage.SEVERITY_ERROR);
                Utilities.navigateToPage("/content/profiles/android/listProfiles.xhtml");
                return;
            }

            androidProfileType = profile.getAndroidProfileType();

            // Kept null until the stream is opened, so the finally block closes only a stream that
            // exists.
            MdmFileInputStream in = null;
            // Starts as an empty array so that Arrays.fill in the finally block still works if key
            // generation throws.
            byte[] decryptionKey = new byte[0];

            try {

                // The key depends on the profile's customer, so the file is decrypted with that
                // customer's key.
                decryptionKey = mdmSystemConfiguration.generateCustomerSpecificKey(profile.getCustomer().getCustomerId());

                // first read decrypted data from file
                in = new MdmFileInputStream(profile.getMdmFile(), decryptionKey, mdmSystemConfiguration.getAesInitVector());
                byte[] data = IOUtils.toByteArray(in);

                // turn the data into a SMC profile
                Serializer serializer = new Persister();
                // This local shadows the AndroidProfile field inside the try block; in the catch
                // block below, profile is the AndroidProfile again.
                SMCProfile profile = serializer.read(SMCProfile.class, new ByteArrayInputStream(data));

                smcProfileContainer = new SmcProfileContainer(profile);

                for (ProfileSection section : profile.getProfileSections()) {
                    ProfileSectionExtended pse = new ProfileSectionExtended(section);

                    // Knox variants of a section type get the same handling as the plain type.
                    if (pse.getType().equals("passwordPolicy") || pse.getType().equals("passwordPolicyKnox")) {
                        initCodeFromProfile(pse);
                        pse.setSectionName(Utilities.getLocalizedMessage("config_android_editConfiguration_generalCode"));
                        // Builds text such as "<type label> <type>, <min length label> 6", taking
                        // the minimum length part only when it is set.
                        pse.setDetails(
                                Utilities.getLocalizedMessage("config_android_editConfiguration_code_type") + " " +
                                        getPasswordDetailType(passwordType) +
                                        (
                                                passwordPolicyMinLength != null ?
                                                        ", " + Utilities.getLocalizedMessage("config_android_editConfiguration_code_minimumPasscodeLength") + " " + passwordPolicyMinLength : ""
                                        ) +
                                        (
                                                passwordPolicyMinLength != null && passwordPolicyMinHistoryLength != null && !passwordPolicyMinHistoryLength.equals("0") ?
                                                        ", " + Utilities.getLocalizedMessage("config_android_editConfiguration_code_passwordPolicyMaxFailedAttempts") + " " + passwordPolicyMaxFailedAttempts : ""
                                        )
                        );
                        smcProfileContainer.addProfileSectionExtended(pse);
                        codeConfigured = true;
                    } else if (pse.getType().equals("restrictions") || pse.getType().equals("restrictionsKnox")) {
                        // Defaults are applied first, so restrictions missing from the section
                        // still have a value when they are counted.
                        initRestrictionsDefault();
                        initRestrictionsFromProfile(pse);
                        pse.setSectionName(Utilities.getLocalizedMessage("config_android_editConfiguration_generalRestrictions"));
                        pse.setDetails(countRestrictions() + " " + Utilities.getLocalizedMessage("config_android_editConfiguration_generalRestrictions"));
                        smcProfileContainer.addProfileSectionExtended(pse);
                        restrictionsConfigured = true;
                    } else if (pse.getType().equals("premiumRestrictions")) {
                        initPremiumRestrictionsFromProfile(pse);
                        pse.setSectionName(Utilities.getLocalizedMessage("config_android_editConfiguration_generalPremiumRestrictions"));
                        pse.setDetails(countForPremiumRestrictions() + " " + Utilities.getLocalizedMessage("config_android_editConfiguration_generalRestrictions"));
                        smcProfileContainer.addProfileSectionExtended(pse);
                        premiumRestrictionsConfigured = true;
                    } else if (pse.getType().equals("appProtection")) {
                        initAppProtectionFromProfile(pse);
                        pse.setSectionName(Utilities.getLocalizedMessage("config_android_editConfiguration_generalAppProtection"));
                        pse.setDescription(appProtectionAppReputation.getName());
                        pse.setDetails(appProtectionAppReputation.getSize() + " " + Utilities.getLocalizedMessage("config_android_editConfiguration_appProtection_protectedApps"));
                        smcProfileContainer.addProfileSectionExtended(pse);
                        appProtectionConfigured = true;
                    } else if (pse.getType().equals("applicationControl")) {
                        initAppControlFromProfile(pse);
                        pse.setSectionName(Utilities.getLocalizedMessage("config_android_editConfiguration_generalAppControl"));
                        pse.setDescription(appControlAppReputation.getName());
                        pse.setDetails(appControlAppReputation.getSize() + " " + Utilities.getLocalizedMessage("config_android_editConfiguration_appProtection_protectedApps"));
                        smcProfileContainer.addProfileSectionExtended(pse);
                        appControlConfigured = true;
                    } else if (pse.getType().equals("exchangeAccount") || pse.getType().equals("exchangeAccountKnox")) {
                        initEasFromProfile(pse);
                        pse.setSectionName(Utilities.getLocalizedMessage("config_android_editConfiguration_generalEas"));
                        pse.setDescription(easDisplayName);
                        String ssl = "";
                        if (easUseSsl) {
                            ssl = ", SSL";
                        }
                        pse.setDetails(easServerAddress + ", " + easEmailAddress + ssl);
                        // No configured flag is set for this section type, unlike code,
                        // restrictions, app protection, app control and kiosk mode.
                        smcProfileContainer.addProfileSectionExtended(pse);
                    } else if (pse.getType().equals("wifi")) {
                        initWifiSelectables();
                        initWifiFromProfile(pse);

                        String securityType = "";
                        // The first item whose value matches wins. EAP types use their own
                        // localized labels instead of the item label. With no match, the details
                        // end with an empty security type.
                        for (SelectItem item : selectableWifiSecurityTypes) {
                            if (item.getValue().equals(wifiSecurityType)) {

                                if (item.getValue().equals("eap-peap")) {
                                    securityType = Utilities.getLocalizedMessage("config_android_editConfiguration_wifi_eapPeap");
                                } else if (item.getValue().equals("eap-tls")) {
                                    securityType = Utilities.getLocalizedMessage("config_android_editConfiguration_wifi_eapTls");
                                } else if (item.getValue().equals("eap-ttls")) {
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
                    } else if (pse.getType().equals("vpn")) {
                        initVpnSelectables();
                        initVpnFromProfile(pse);

                        String vpnConnectionType = "";
                        // There is no break, so the last matching item's label is used. With no
                        // match, the details read ", <host>".
                        for (SelectItem item : selectableVpnTypes) {
                            if (item.getValue().equals(vpnType)) {
                                vpnConnectionType = item.getLabel();
                            }
                        }

                        pse.setSectionName(Utilities.getLocalizedMessage("config_android_editConfiguration_generalVpn"));
                        pse.setDescription(vpnName);
                        pse.setDetails(vpnConnectionType + ", " + vpnHost);
                        smcProfileContainer.addProfileSectionExtended(pse);
                    } else if (pse.getType().equals("certificate") && pse.getParameterValue("type").equals("certificate")) {
                        initCertificateFromProfile(pse);
                        tmpProfileSectionExtended.setSectionName(Utilities.getLocalizedMessage("general_rootCertificate"));
                        tmpProfileSectionExtended.setDetails(certificateName);
                        smcProfileContainer.addProfileSectionExtended(pse);
                    } else if (pse.getType().equals("certificate") && pse.getParameterValue("type").equals("pkcs12")) {
                        initCertificateFromProfile(pse);
                        tmpProfileSectionExtended.setSectionName(Utilities.getLocalizedMessage("general_clientCertificate"));
                        tmpProfileSectionExtended.setDetails(certificateName);
                        smcProfileContainer.addProfileSectionExtended(pse);
                    } else if (pse.getType().equals("scep")) {
                        // Selectables and defaults are set up before reading the section, so
                        // values from the profile override them.
                        initScepSelectables();
                        initScepFromProfile(pse);
                        pse.setSectionName(Utilities.getLocalizedMessage("config_appleiphone_configurationGeneral_scep"));
                        pse.setDescription(scepCertificateAlias);
                        pse.setDetails(scepUrl);
                        smcProfileContainer.addProfileSectionExtended(pse);
                    } else if (pse.getType().equals("apn")) {
                        initApnDefault();
                        initApnFromProfile(pse);
                        pse.setSectionName(Utilities.getLocalizedMessage("config_appleiphone_configurationGeneral_apn"));
                        tmpProfileSectionExtended.setSectionName(Utilities.getLocalizedMessage("config_appleiphone_configurationGeneral_apn"));
                        tmpProfileSectionExtended.setDescription(apn);
                        smcProfileContainer.addProfileSectionExtended(pse);
                    } else if (pse.getType().equals("kioskmode")) {
                        initKioskModeDefault();
                        initKioskModeFromProfile(pse);
                        pse.setSectionName(Utilities.getLocalizedMessage("config_android_editConfiguration_generalKioskMode"));
                        tmpProfileSectionExtended.setSectionName(Utilities.getLocalizedMessage("config_android_editConfiguration_generalKioskMode"));
                        tmpProfileSectionExtended.setDescription(kioskModeIdentifier);
                        smcProfileContainer.addProfileSectionExtended(pse);
                        kioskModeConfigured = true;
                    }
                }

            } catch (Exception e) {
                logger.error("could not load profile from file \"" + profile.getMdmFile().getFileName() + "\"", e);
            } finally {
                // clear key from memory
                Arrays.fill(decryptionKey, (byte) 0);

                // close input stream
                if (in != null) {
                    // A failure to close is only logged as a warning, so it cannot hide the
                    // outcome of the load.
                    try {
                        in.close();
                    } catch (Exception e) {
                        logger.warn("could not close input stream ", e);
                    }
                }
            }
        }

        // init all mobile technologies
        selectedOsIds = new ArrayList<>();
        // Runs for both modes; for a new profile this is the copied oss list.
        for (Os os : profile.getOss()) {
            selectedOsIds.add(String.valueOf(os.getOsId()));
        }

        super.initCustomersForMta();
        currentPage = "/content/profiles/android/showProfile.xhtml";

        // Runs last, after the profile type has been set in both modes.
        initializeContainerProfileHints();
    }

    /**
     * Sets the container-profile license hints, but only for container profiles. In an MTA account
     * only the MTA hint is shown. Otherwise the warning is shown when the customer has no Knox
     * license key property. When the key is present, both flags keep their current values. A
     * failed customer lookup sends the user back to the profile list.
     */
    private void initializeContainerProfileHints() {
        if (isContainerProfile()) {
            if (sessionInformation.isMtaWorkingInMtaAccount()) {
                showContainerProfileLicenseWarning = false;
                showContainerProfileLicenseMtaHint = true;
            } else {
                try {
                    Customer customer = customerService.get(sessionInformation.getCustomerId());
                    String knoxLicenseKey = customer.getPropertyValue("samsung.knox.licenseKey");

                    // Only a missing (null) property value triggers the warning.
                    if (knoxLicenseKey == null) {
                        showContainerProfileLicenseMtaHint = false;
                        showContainerProfileLicenseWarning = true;
                    }
                } catch (ObjectNotFoundException e) {
                    logger.error("could not find customer with id " + sessionInformation.getCustomerId(), e);
                    Utilities.addGlobalMessageToContext("could_not_find", "could_not_find", FacesMessage.SEVERITY_ERROR);
                    Utilities.navigateToPage("/content/profiles/android/listProfiles.xhtml");
                    return;
                } catch (PersistenceOperationException e) {
                    logger.error("could not load customer with id " + sessionInformation.getCustomerId(), e);
                    Utilities.addGlobalMessageToContext("could_not_find", "could_not_find", FacesMessage.SEVERITY_ERROR);
                    Utilities.navigateToPage("/content/profiles/android/listProfiles.xhtml");
                    return;
                }
            }
        }
    }

    @Override
    @PreDestroy
    public void destroy() {
        logger.debug("destroy()");
        // release the loaded android profile
        profile = null;
        super.destroy();
    }

}
