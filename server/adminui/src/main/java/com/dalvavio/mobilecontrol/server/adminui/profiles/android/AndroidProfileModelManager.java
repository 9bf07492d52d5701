/*
 * Backs the Android profile pages of the admin UI. init loads or creates the profile record and,
 * for an existing one, decrypts and parses its stored file into a container of
 * ProfileSectionExtended wrappers, building a localized name and summary for each section. That
 * container is the shared working state. Each config page copies one section into this bean's
 * fields through an initXFromProfile or initXDefault method, and an onSaveX method writes the
 * fields back as a new section under the same UUID. onSave then serializes the container to XML,
 * encrypts it per customer, persists the record and offers a device update when the stored
 * checksum changed.
 */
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
import com.dalvavio.mobilecontrol.server.errorhandling.ErrorEvent;
import com.dalvavio.mobilecontrol.server.mdmfile.MdmFile;
import com.dalvavio.mobilecontrol.server.mdmfile.MdmFileUtilities;
import com.dalvavio.mobilecontrol.server.tools.configuration.androidsmcconfig.AndroidProfileConfigType;
import java.io.ByteArrayOutputStream;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.UUID;
import javax.faces.context.FacesContext;
import javax.faces.event.ValueChangeEvent;
import com.dalvavio.mobilecontrol.server.adminui.comparators.SelectItemComparator;
import com.dalvavio.mobilecontrol.server.os.OsPlatform;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import org.apache.commons.codec.binary.Base64;
import com.dalvavio.mobilecontrol.server.appreputation.AppReputationListJson;
import com.dalvavio.mobilecontrol.server.appreputation.AppReputationUtils;
import java.lang.reflect.Field;
import com.dalvavio.mobilecontrol.android.profile.AppList;
import com.dalvavio.mobilecontrol.android.profile.Parameter;
import java.io.BufferedInputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Enumeration;
import org.primefaces.event.FileUploadEvent;
import org.primefaces.model.UploadedFile;

/**
 * View model for showing, creating and editing Android profiles. Loads a new or existing
 * Android profile, builds the section summaries shown to the user and sets the container
 * profile license hints.
 */
@Named
@ViewScoped
public class AndroidProfileModelManager extends AndroidProfileBaseBean implements Serializable {
    // android profile file creation
    private SMCProfile smcProfile;

    // data model
    private SmcProfileContainer smcProfileContainer;

    // Tmp Attributes
    /**
     * Section currently being edited. Null means the next save creates a section with a fresh
     * UUID.
     */
    // reference for new config object
    private ProfileSectionExtended tmpProfileSectionExtended;

    //code
    private boolean codeConfigured;


    // code
    private String passwordType;
    /**
     * Minimum code length chosen from the 4 to 16 list, stored as minimumLength. Null means unset,
     * and the summary line then shows only the code type. It is also the condition for showing the
     * failed-attempts part of that summary.
     */
    private String passwordPolicyMinLength;
    private String passwordPolicyMinHistoryLength;
    /**
     * Stored as deviceWipeThreshold. The value "0" is the "--" entry of its list. The summary
     * mentions failed attempts only when this is set, is not "0", and a minimum length is also
     * set.
     */
    private String passwordPolicyMaxFailedAttempts;

    //general restrictions
    private boolean restrictionsConfigured;

	// restrictions
    private boolean premiumRestrictionsConfigured;

    //app protection
    private boolean appProtectionConfigured;
    /**
     * App group for the app protection section, loaded through the profile property
     * AppReputationIdForAppProtection. Its name and size become the section's description and
     * details. When it is null, the details show 0 protected apps and the description is null.
     */
    private AppReputation appProtectionAppReputation;

    //app control
    private boolean appControlConfigured;
    /**
     * App group for the application control section. It is linked through the profile property
     * AppReputationIdForAppControl and written into the section as its blockList parameter.
     */
    private AppReputation appControlAppReputation;

    //eas
    private String easDisplayName;
    private String easEmailAddress;
    private String easServerAddress;
    /**
     * Read from the useSsl parameter. When true, the section details get the suffix ", SSL". New
     * EAS sections start with it on.
     */
    private boolean easUseSsl;

    //wifi
    private String wifiSSID;
    /**
     * Security type value from selectableWifiSecurityTypes: none, wep, psk, eap-peap, eap-tls or
     * eap-ttls. It decides which wifi parameters the loader reads and onSaveWifi writes, and which
     * inputs are visible.
     */
    private String wifiSecurityType;

    // -> General: Wifi
    private List<SelectItem> selectableWifiSecurityTypes;

    //vpn
    private List<SelectItem> selectableVpnTypes;
    /**
     * Connection type value. New sections start with l2tpIpsecPsk. The load and save paths also
     * handle a "Cisco" value from stored sections, although the option list offers only the two
     * L2TP types.
     */
    private String vpnType;
    private String vpnName;
    private String vpnHost;

    //certificate
    private String certificateName;

    //containerProfileLicenseWarning
    private boolean showContainerProfileLicenseWarning;
    /**
     * Set when a container profile is opened while working in an MTA account. The license warning
     * flag is then forced off, so at most one of the two hints shows.
     */
    private boolean showContainerProfileLicenseMtaHint;

    //checksum of the profile as loaded
    private String oldProfileChecksum;

    //scep
    private String scepCertificateAlias;
    /**
     * SCEP server URL. It also serves as the section's details text on the overview, and it
     * defaults to a placeholder token for new sections.
     */
    private String scepUrl;

    //APNs
    private String apn;

    //kiosk mode
    private String kioskModeIdentifier;
    
    // boolean to check if some configuration was added / edited
    private boolean kioskModeConfigured;

    
    /**
     * Runs once per view. In create mode it checks the create right, builds a new profile of the
     * requested type and wraps a fresh SMCProfile. Otherwise it needs the profile id from the
     * session, checks the update or show right matching smc_param_editMode, loads the record and
     * rebuilds the section container from the encrypted file. Each handled failure adds a global
     * message, navigates to the profile list and returns early. The OS selection, MTA customers
     * and license hints at the end are therefore only set up on success.
     */
    @PostConstruct
    public void init() {

        logger.debug("init()");

        // Read before the mode check but only used on the load path, where null means there is no
        // profile to show and access is refused.
        Long profileId = sessionInformation.getAndroidProfileId();

        // Filled only on the load path, with the customers of the profile's task bundles. onSave
        // keeps these customers assigned even if they are not among the selected customers.
        automaticallyAssignedCustomerIds = new ArrayList<>();
        // The OS and app group lists come from the base class and must exist before the profile is
        // built, because the create path copies oss into the new profile.
        super.initOss();
        super.initAppReputation();

        // Create mode comes from the request parameter, not from the session id, so a profile id
        // left in the session is ignored when creating.
        if (params.getParamAsBoolean("smc_param_createNew")) {

            if (!SecurityUtilities.hasUserSufficientRights("ANDROID_PROFILE_CREATE", true)) {
                logger.error("user has insufficient rights. could not start profile creation mode.");
                Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
                Utilities.navigateToPage("/content/profiles/android/listProfiles.xhtml");
                return;
            }

            // The parameter must be the exact name of an AndroidProfileType constant; valueOf
            // throws for anything else, and no message is added for that case here.
            androidProfileType = AndroidProfileType.valueOf(params.getAsStringParam("smc_param_androidProfileType"));
            // New profiles always open editable; show mode exists only for stored profiles.
            editMode = true;

            //create new instance
            profile = androidProfileService.create(androidProfileType);

            // A new list is built from oss, so the profile does not share the bean's list object.
            // onSave later rebuilds the profile's OS list from selectedOsIds.
            profile.setOss(new ArrayList<>(oss));
            profile.setVersion("1");
            profile.setDescription("Dalvavio Mobile Control");

            // initialize SMC profile
            smcProfile = new SMCProfile("", profile.getAndroidProfileIdentifier());
            // The identifier is passed to the constructor and set again explicitly. The container
            // flag follows the profile type, so a CONTAINER_CONFIGURATION profile's file is marked
            // as a container profile from the start.
            smcProfile.setIdentifier(profile.getAndroidProfileIdentifier());
            smcProfile.setIsContainerProfile(AndroidProfileType.CONTAINER_CONFIGURATION.equals(androidProfileType));

            // wrap SMC profile
            smcProfileContainer = new SmcProfileContainer(smcProfile);
            // From here on the container holds the SMCProfile. The field is cleared and only set
            // again by onSave, which takes the profile back from the container.
            smcProfile = null;

        } else {

            // Without create mode the session must name a profile. A missing id means neither mode
            // can start, so the user goes back to the list.
            if (profileId == null) {
                logger.error("could not determine which mode is requested, rejecting access.");
                Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
                Utilities.navigateToPage("/content/profiles/android/listProfiles.xhtml");
                return;
            }

            // Edit or show mode; each needs its own right, and the two checks below are mutually
            // exclusive by editMode.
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

            // Loading the record; each failure type gets its own log text but all lead back to the
            // list, never to a half-filled page.
            try {
                // The service may report a missing record, a database or uniqueness failure, or a
                // concurrent change; each is caught below.
                profile = androidProfileService.get(profileId);

                List<TaskBundle> taskBundles = profile.getTaskBundles();

                // Collects the id of every customer assigned through any task bundle. A customer
                // in several bundles is added several times, which the contains() test in onSave
                // tolerates.
                for (TaskBundle tb : taskBundles) {
                    for (Customer cus : tb.getAssignedCustomers()) {
                        automaticallyAssignedCustomerIds.add(cus.getCustomerId());
                    }
                }

                // Checksum of the stored profile before editing. onSave compares it with the
                // checksum after saving to decide whether to offer a device update. It stays null
                // for new profiles, which therefore never get that offer.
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

            // Restored from the record so isContainerProfile answers correctly for the loaded
            // profile on every later call.
            androidProfileType = profile.getAndroidProfileType();

            MdmFileInputStream in = null;
            // Starts as an empty array so the finally block can always clear it, even when key
            // generation fails before assignment.
            byte[] decryptionKey = new byte[0];

            try {

                // The file is decrypted with a key derived from the profile owner's customer id,
                // while onSave encrypts with a key derived from the session customer's id.
                decryptionKey = mdmSystemConfiguration.generateCustomerSpecificKey(profile.getCustomer().getCustomerId());

                // first read decrypted data from file
                in = new MdmFileInputStream(profile.getMdmFile(), decryptionKey, mdmSystemConfiguration.getAesInitVector());
                // Reads the whole decrypted file into memory before parsing it.
                byte[] data = IOUtils.toByteArray(in);

                // turn the data into a SMC profile
                Serializer serializer = new Persister();
                // This local SMCProfile shadows the profile field inside the try block. The catch
                // block further down refers to the AndroidProfile record again, for the file name
                // in its log line.
                SMCProfile profile = serializer.read(SMCProfile.class, new ByteArrayInputStream(data));

                // The container wraps the parsed profile. The loop below then registers an
                // extended wrapper for each recognized section type through
                // addProfileSectionExtended.
                smcProfileContainer = new SmcProfileContainer(profile);

                // Each branch loads the section into the bean's fields, builds a localized name
                // and summary from those fields and registers the wrapper. A section whose type
                // and type parameter match no branch gets no wrapper from this loop, and onSave
                // writes the file's sections only from the registered wrappers.
                for (ProfileSection section : profile.getProfileSections()) {
                    ProfileSectionExtended pse = new ProfileSectionExtended(section);

                    // Device and container password sections share one page and one set of fields.
                    if (pse.getType().equals("passwordPolicy") || pse.getType().equals("passwordPolicyKnox")) {
                        initCodeFromProfile(pse);
                        pse.setSectionName(Utilities.getLocalizedMessage("config_android_editConfiguration_generalCode"));
                        // Summary example: type 4 with minimum length 8 and 5 failed attempts
                        // reads "<type label> <complex label>, <min length label> 8, <failed
                        // attempts label> 5". With attempts "0" or no minimum length the last part
                        // is left out; without minimum length both numbers are left out.
                        pse.setDetails(
                                Utilities.getLocalizedMessage("config_android_editConfiguration_code_type") + " " +
                                        getPasswordDetailType(passwordType) +
                                        (
                                                passwordPolicyMinLength != null ?
                                                        ", " + Utilities.getLocalizedMessage("config_android_editConfiguration_code_minimumPasscodeLength") + " " + passwordPolicyMinLength : ""
                                        ) +
                                        (
                                                passwordPolicyMinLength != null && passwordPolicyMaxFailedAttempts != null && !passwordPolicyMaxFailedAttempts.equals("0") ?
                                                        ", " + Utilities.getLocalizedMessage("config_android_editConfiguration_code_passwordPolicyMaxFailedAttempts") + " " + passwordPolicyMaxFailedAttempts : ""
                                        )
                        );
                        smcProfileContainer.addProfileSectionExtended(pse);
                        // Exposed through isCodeConfigured; onDeleteConfig resets it when a
                        // passwordPolicy section is removed.
                        codeConfigured = true;
                    } else if (pse.getType().equals("restrictions") || pse.getType().equals("restrictionsKnox")) {
                        // Defaults are set first because the loader only overwrites fields whose
                        // parameters are present, so absent parameters read as allowed and forced
                        // options read as off.
                        initRestrictionsDefault();
                        initRestrictionsFromProfile(pse);
                        pse.setSectionName(Utilities.getLocalizedMessage("config_android_editConfiguration_generalRestrictions"));
                        // The count depends on the profile type and on the app group loaded just
                        // before; see countRestrictions.
                        pse.setDetails(countRestrictions() + " " + Utilities.getLocalizedMessage("config_android_editConfiguration_generalRestrictions"));
                        smcProfileContainer.addProfileSectionExtended(pse);
                        restrictionsConfigured = true;
                    } else if (pse.getType().equals("premiumRestrictions")) {
                        // Loaded without setting defaults first, so absent parameters keep the
                        // field values the bean already has, which are false on a fresh bean.
                        initPremiumRestrictionsFromProfile(pse);
                        pse.setSectionName(Utilities.getLocalizedMessage("config_android_editConfiguration_generalPremiumRestrictions"));
                        pse.setDetails(countForPremiumRestrictions() + " " + Utilities.getLocalizedMessage("config_android_editConfiguration_generalRestrictions"));
                        smcProfileContainer.addProfileSectionExtended(pse);
                        premiumRestrictionsConfigured = true;
                    } else if (pse.getType().equals("appProtection")) {
                        initAppProtectionFromProfile(pse);
                        pse.setSectionName(Utilities.getLocalizedMessage("config_android_editConfiguration_generalAppProtection"));
                        // With no app group found, the description is null and the details show 0
                        // apps.
                        pse.setDescription(appProtectionAppReputation != null ? appProtectionAppReputation.getName() : null);
                        pse.setDetails((appProtectionAppReputation != null ? String.valueOf(appProtectionAppReputation.getSize()) : "0") + " " + Utilities.getLocalizedMessage("config_android_editConfiguration_appProtection_protectedApps"));
                        smcProfileContainer.addProfileSectionExtended(pse);
                        appProtectionConfigured = true;
                    } else if (pse.getType().equals("applicationControl")) {
                        initAppControlFromProfile(pse);
                        pse.setSectionName(Utilities.getLocalizedMessage("config_android_editConfiguration_generalAppControl"));
                        pse.setDescription(appControlAppReputation != null ? appControlAppReputation.getName() : null);
                        pse.setDetails((appControlAppReputation != null ? String.valueOf(appControlAppReputation.getSize()) : "0") + " " + Utilities.getLocalizedMessage("config_android_editConfiguration_appProtection_protectedApps"));
                        smcProfileContainer.addProfileSectionExtended(pse);
                        appControlConfigured = true;
                    } else if (pse.getType().equals("exchangeAccount") || pse.getType().equals("exchangeAccountKnox")) {
                        // Also covers the container variant exchangeAccountKnox. No configured
                        // flag is kept for EAS, since a profile may hold several such sections.
                        initEasFromProfile(pse);
                        pse.setSectionName(Utilities.getLocalizedMessage("config_android_editConfiguration_generalEas"));
                        pse.setDescription(easDisplayName);
                        // Details example: server S, address E and SSL on give "S, E, SSL"; with
                        // SSL off the last part is left out.
                        String ssl = "";
                        if (easUseSsl) {
                            ssl = ", SSL";
                        }
                        pse.setDetails(easServerAddress + ", " + easEmailAddress + ssl);
                        smcProfileContainer.addProfileSectionExtended(pse);
                    } else if (pse.getType().equals("wifi")) {
                        // The selectable list must exist before the label lookup below, which
                        // reads it.
                        initWifiSelectables();
                        initWifiFromProfile(pse);

                        String securityType = "";
                        // Looks the stored security value up in the option list. The three EAP
                        // types use their plain localized name because their option labels carry
                        // extra bracketed tags. A value with no option leaves the text empty.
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
                        // No break here: every matching item overwrites the label. With the two
                        // built-in types a value matches at most one item, and a stored "Cisco"
                        // type matches none, which leaves the text empty.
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
                        // initCertificateFromProfile has just pointed tmpProfileSectionExtended at
                        // pse, so these setters change the same wrapper that is added below.
                        tmpProfileSectionExtended.setSectionName(Utilities.getLocalizedMessage("general_rootCertificate"));
                        tmpProfileSectionExtended.setDetails(certificateName);
                        smcProfileContainer.addProfileSectionExtended(pse);
                    } else if (pse.getType().equals("certificate") && pse.getParameterValue("type").equals("pkcs12")) {
                        initCertificateFromProfile(pse);
                        tmpProfileSectionExtended.setSectionName(Utilities.getLocalizedMessage("general_clientCertificate"));
                        tmpProfileSectionExtended.setDetails(certificateName);
                        smcProfileContainer.addProfileSectionExtended(pse);
                    } else if (pse.getType().equals("scep")) {
                        // SCEP sections show the certificate alias as description and the URL as
                        // details.
                        initScepSelectables();
                        initScepFromProfile(pse);
                        pse.setSectionName(Utilities.getLocalizedMessage("config_appleiphone_configurationGeneral_scep"));
                        pse.setDescription(scepCertificateAlias);
                        pse.setDetails(scepUrl);
                        smcProfileContainer.addProfileSectionExtended(pse);
                    } else if (pse.getType().equals("apn")) {
                        // APN fields are cleared before loading so values from an earlier APN
                        // section do not carry over. As with certificates,
                        // tmpProfileSectionExtended is pse at this point, so the description set
                        // below lands on the registered wrapper.
                        initApnDefault();
                        initApnFromProfile(pse);
                        pse.setSectionName(Utilities.getLocalizedMessage("config_appleiphone_configurationGeneral_apn"));
                        tmpProfileSectionExtended.setSectionName(Utilities.getLocalizedMessage("config_appleiphone_configurationGeneral_apn"));
                        tmpProfileSectionExtended.setDescription(apn);
                        smcProfileContainer.addProfileSectionExtended(pse);
                    } else if (pse.getType().equals("kioskmode")) {
                        // Defaults first, so missing key flags read as allowed and the kiosk type
                        // stays "-1" unless a package is stored.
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
                // Covers key generation, decryption, XML parsing and any error inside the section
                // loop. The whole page is abandoned rather than shown with only some sections.
                logger.error("could not load profile from file \"" + profile.getMdmFile().getFileName() + "\"", e);
                Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
                Utilities.navigateToPage("/content/profiles/android/listProfiles.xhtml");
                return;
            } finally {
                // clear key from memory
                Arrays.fill(decryptionKey, (byte) 0);

                // close input stream
                if (in != null) {
                    // A failing close is only logged, so it cannot replace the outcome of the
                    // load.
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
        // selectedOsIds holds the ids as strings; onSave parses them back to Long to match them
        // against oss.
        for (Os os : profile.getOss()) {
            selectedOsIds.add(String.valueOf(os.getOsId()));
        }

        // Runs for both modes once the profile is known.
        super.initCustomersForMta();
        // New and loaded profiles both start on the profile overview page.
        currentPage = "/content/profiles/android/showProfile.xhtml";

        // Needs androidProfileType, which both paths above have set.
        initializeContainerProfileHints();
    }

    /**
     * Only container profiles get a hint. In an MTA account the MTA hint is shown instead of the
     * warning. Otherwise the warning appears when the session customer has no value for the
     * license key property read below; when the key exists both flags keep their earlier values,
     * false on a new bean.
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

                    if (knoxLicenseKey == null) {
                        showContainerProfileLicenseMtaHint = false;
                        showContainerProfileLicenseWarning = true;
                    }
                } catch (ObjectNotFoundException e) {
                    // A missing customer or a database error abandons the page with a message,
                    // like the load errors in init.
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

    /**
     * Called when the view scope ends; the profile reference is dropped before the base class does
     * its own cleanup.
     */
    @Override
    @PreDestroy
    public void destroy() {
        logger.debug("destroy()");
        // release the loaded android profile
        profile = null;
        super.destroy();
    }


    // current section type to distinguish between normal and Knox settings
    private String sectionType;


    /**
     * Choice between the whitelist and blacklist parameter names, built by
     * initRestrictionSelectables; the chosen value lands in selectedKnoxList.
     */
    private List<SelectItem> selectableKnoxAppList;

    /**
     * Id of the app group chosen on the restrictions page. onSaveRestrictions loads the group from
     * it and stores the id as a profile property when the group has apps.
     */
    private Long restrictionsKnoxWhiteOrBlackListAppReputationSelected;

    /**
     * Group loaded for that id. It counts as one restriction when it has apps, in both the
     * container and the device count.
     */
    private AppReputation restrictionsKnoxWhiteOrBlackListAppReputation;

    /**
     * Id chosen on the app protection page; onSaveAppProtection resolves it to
     * appProtectionAppReputation.
     */
    private Long appProtectionAppReputationSelected;

    /**
     * Id chosen on the app control page, resolved the same way by onSaveAppControl.
     */
    private Long appControlAppReputationSelected;


    /**
     * Flag that indicates whether the confirmation dialog for an automatic
     * update should be shown or not.
     */
    private boolean showAutomaticProfileUpdateDialog;


    /**
     * Id of the devices that currently use the profile that is shown.
     */
    private List<Long> devicesForProfileUpdate;


    /**
     * Saves the whole profile: it validates through checkSave, rebuilds the OS and customer
     * assignments, refreshes certificate purposes, serializes the container to XML, encrypts it
     * into an MdmFile and persists the record. It returns an empty outcome, which keeps the page,
     * after any error or while the device update dialog is pending, and a redirect to the profile
     * list otherwise.
     */
    public String onSave()
    {
        logger.debug("onSave()");

        // Validation lives in the base class. A false result keeps the page and leaves the profile
        // untouched.
        if (!checkSave(false))
        {
            return "";
        }
        // add the OSs to profile
        profile.getOss().clear();
        // Example: selectedOsIds ["3", "7"] with oss ids 3 and 5 adds only OS 3; ids with no match
        // in oss are dropped. Long.valueOf throws NumberFormatException for a non-numeric id.
        for (String osID : selectedOsIds)
        {
            // find the OS with this identifier in the configurable OS list
            for (Os os : oss)
            {
                if (Long.valueOf(osID).equals(os.getOsId()))
                {
                    profile.addOs(os);
                    break;
                }
            }
        }
        // add the customers to profile for MTA account
        if (sessionInformation.isMtaWorkingInMtaAccount())
        {
            logger.debug("adding assigned customers to object");
            // when working in MTA account, always assign the assigning subaccount as the first in list
            profile.getAssignedCustomers().clear();
            profile.getAssignedCustomers().add(sessionInformation.getCurrentCustomer());
            // now add all customers that are inheriting profiles from this customer
            for (Customer cust : customers)
            {
                // Customers inheriting through task bundles stay assigned even if deselected.
                // Other customers are assigned only when their id, as a string, is in
                // selectedCustomerIds. The current customer added above stays first.
                if (automaticallyAssignedCustomerIds.contains(cust.getCustomerId()))
                {
                    profile.getAssignedCustomers().add(cust);
                }
                else
                {
                    if (selectedCustomerIds.contains(String.valueOf(cust.getCustomerId())))
                    {
                        profile.getAssignedCustomers().add(cust);
                    }
                }
            }
        }

        // refresh the purposes in case a cert has been deleted
        refreshCertificatePurposes();

        // Takes back the SMCProfile held by the container. Its meta data, name and sections are
        // rewritten below before serializing.
        smcProfile = smcProfileContainer.getSmcProfile();
        smcProfile.getMeta().addParameter("version", profile.getVersion());
        smcProfile.getMeta().addParameter("description", profile.getDescription());
        smcProfile.setFormatVersion("1");
        // Example: name "Office" and version "1" give the name "Office (1)" inside the file.
        smcProfile.setName(profile.getName() + " (" + profile.getVersion() + ")");
        // clear old profile sections
        smcProfile.getProfileSections().clear();
        // add new profile sections of the profile
        byte[] encryptionKey = null;
        try
        {
            // Only unsaved profiles get the identifier set here; stored ones keep the identifier
            // read from their file.
            if (profile.getManagedObjectId() == null)
            {
                smcProfile.setIdentifier(profile.getAndroidProfileIdentifier());
            }

            // Sections are added from the wrappers in container order, so the container alone
            // decides which sections are saved.
            for (ProfileSectionExtended pse : smcProfileContainer.getExtendedProfileSections())
            {
                smcProfile.addProfileSection(pse.getSection());
            }

            Serializer serializer = new Persister();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Persister writes the SMCProfile through its XML annotations into memory; these bytes
            // become the plain input of the encrypted file.
            serializer.write(smcProfile, out);

            ByteArrayInputStream bis = new ByteArrayInputStream(out.toByteArray());

            // add the own profile encryption key
            encryptionKey = mdmSystemConfiguration.generateCustomerSpecificKey(sessionInformation.getCustomerId());
            // The file name is the profile name plus .smcprofile, typed application/xml. The key
            // is derived from the session customer and the AES init vector comes from system
            // configuration.
            MdmFile mdmFile = MdmFileUtilities.getMdmFileFromInputStream(bis, profile.getName() + ".smcprofile",
                "application/xml", encryptionKey,
                mdmSystemConfiguration.getAesInitVector());

            // The new file replaces the old one on the record only after encryption succeeded. If
            // any earlier step throws, the record keeps its previous file.
            profile.setMdmFile(mdmFile);

        }
        catch (Exception e)
        {
            // Any serialization or encryption error keeps the page; the finally block still clears
            // the key.
            logger.error(e.getMessage(), e);
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            return "";
        }
        finally
        {
            // clear the encryption keys
            if (encryptionKey != null)
            {
                Arrays.fill(encryptionKey, (byte) 0);
                encryptionKey = null;
            }
        }

        try
        {
            // The service may throw for a duplicate name and version, a concurrent change, a
            // database error or a missing checksum algorithm. Each case below keeps the page with
            // a message.
            androidProfileService.save(profile, sessionInformation.getUserName());
        }
        catch (NonUniqueException e)
        {
            Utilities.addGlobalMessageToContext("config_android_profile_name_version_alreadyExists",
                "config_android_profile_name_version_alreadyExists", FacesMessage.SEVERITY_ERROR);
            return "";
        }
        catch (ConcurrentModificationException cme)
        {
            logger.warn("could not save android profile \"" + profile + "\"", cme);
            // reload profile from database
            try
            {
                // After a concurrent change the bean reloads the current record, discarding its
                // in-memory changes to the record, and then reports that the save failed.
                profile = androidProfileService.get(profile.getManagedObjectId());
            }
            catch (ObjectNotFoundException e)
            {
                logger.error("could not find android profile with id " + profile.getManagedObjectId());
                Utilities.addGlobalMessageToContext("could_not_find",
                    "could_not_find", FacesMessage.SEVERITY_ERROR);
            }
            catch (PersistenceOperationException | NonUniqueException e)
            {
                logger.error(
                    "could not load android profile with id " + profile.getManagedObjectId() + " - database error");
                Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            }
            catch (ConcurrentModificationException e)
            {
                logger.error(
                    "could not load android profile with id " + profile.getManagedObjectId() + " - concurrency issue");
                Utilities.addGlobalMessageToContext("could_not_find",
                    "could_not_find", FacesMessage.SEVERITY_ERROR);
            }

            // Shown in addition to any error message from the reload above.
            Utilities.addGlobalMessageToContext("could_not_save", "could_not_save", FacesMessage.SEVERITY_ERROR);
            return "";

        }
        catch (PersistenceOperationException e)
        {
            logger.error("could not save android profile with id " + profile.getManagedObjectId() + " - database error");
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            return "";
        }
        catch (NoSuchAlgorithmException e)
        {
            // A random id ties the log line to the fired error event so both can be matched later.
            String errid = UUID.randomUUID().toString();
            logger.error("[id=" + errid + "] could not save android profile with id " + profile.getManagedObjectId()
                + " - required checksum algorithm does not exist");
            // Fired with HIGH severity and category OTHER, carrying customer name, user name, the
            // message and the same id.
            errorEvents.fire(new ErrorEvent(e, new Date(), sessionInformation.getCustomerName(),
                sessionInformation.getUserName(), null, ErrorEvent.Severity.HIGH,
                "could not save android profile with id " + profile.getManagedObjectId()
                    + " - required checksum algorithm does not exist",
                ErrorEvent.ErrorCategory.OTHER, errid));
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            return "";
        }

        // Reached only after a successful save.
        Utilities.addGlobalMessageToContext("general_modifications_saved", "general_modifications_saved",
            FacesMessage.SEVERITY_INFO);

        // The deployment status information only refers to real profiles that are deployed to devices.
        // Therefore, MTAs are skipped here.
        if (!sessionInformation.isMtaWorkingInMtaAccount())
        {
            // In case of modifications of the a profile, we need to check whether an automatic update of the devices
            // should be suggested.
            if (oldProfileChecksum != null && !oldProfileChecksum.equals(profile.getChecksum()))
            {
                // profile has been modified -> automatic update will be suggested to the user
                devicesForProfileUpdate = androidProfileService.getListOfIDevicesForManagedObject(profile);

                // if the profile has not been used on any devices yet then show the profile list
                if (devicesForProfileUpdate == null || devicesForProfileUpdate.isEmpty())
                {
                    // With no device using the profile there is nothing to update, so the list
                    // opens directly.
                    return "/content/profiles/android/listProfiles.xhtml?faces-redirect=true";
                }
                else
                {
                    // the user has to decide whether to update or not
                    showAutomaticProfileUpdateDialog = true;
                    // The empty outcome keeps the view so the update dialog can show; its two
                    // buttons then decide and navigate.
                    return "";
                }
            }
        }
        // New profiles, which have no old checksum, unchanged profiles and MTA accounts end here.
        return "/content/profiles/android/listProfiles.xhtml?faces-redirect=true";
    }


    /**
     * When a certificate is deleted or added, some purposes might have changed
     */
    public void refreshCertificatePurposes()
    {
        // run over all config objects and run over all root and client certificates
        for (ProfileSectionExtended pse : smcProfileContainer.getExtendedProfileSections())
        {
            // Runs over each certificate section and recomputes its four purpose flags from
            // scratch; root certificates always get the system purpose. Matching is by certificate
            // name against the reference parameters of EAS, VPN and wifi sections. Example: client
            // certificate C used as userCertificate by a VPN section and as clientCertificate by
            // an EAS section ends with Vpn and Email true and System and Wifi false.
            if (AndroidProfileConfigType.pkcs12.toString().equals(pse.getType())
                || AndroidProfileConfigType.certificate.toString().equals(pse.getType()))
            {
                // we have a cert -> get its name
                String certName = pse.getSection().getParameterValue("name");
                // set purpose to false
                pse.addParameter("certificatePurposeSystem", "false");
                pse.addParameter("certificatePurposeVpn", "false");
                pse.addParameter("certificatePurposeWifi", "false");
                pse.addParameter("certificatePurposeEmail", "false");
                // if this is a root cert, we need to set cert for system
                if (pse.getParameterValue("type").equals("certificate"))
                {
                    // Overwrites the false set just above. Root certificates have the type
                    // parameter certificate, client ones pkcs12.
                    pse.addParameter("certificatePurposeSystem", "true");
                }
                // now run over all sections and find usages
                for (ProfileSectionExtended section : smcProfileContainer.getExtendedProfileSections())
                {
                    // Certificate sections do not reference each other, so they are skipped in the
                    // inner scan.
                    String type = section.getType();
                    if (AndroidProfileConfigType.pkcs12.toString().equals(type)
                        || AndroidProfileConfigType.certificate.toString().equals(type))
                    {
                        continue;
                    }
                    // in EAS profile, the client cert can be wired
                    if (AndroidProfileConfigType.exchangeAccount.toString().equals(type))
                    {
                        // EAS sections reference only a client certificate, under
                        // clientCertificate.
                        String clientCertName = section.getParameterValue("clientCertificate");
                        if (certName.equals(clientCertName))
                        {
                            pse.addParameter("certificatePurposeEmail", "true");
                        }
                    }
                    // In VPN profile, the root cert or user cert can be referenced
                    else if (AndroidProfileConfigType.vpn.toString().equals(type))
                    {
                        // both cert types can be wired
                        String userCertName = section.getParameterValue("userCertificate");
                        // VPN sections may reference the certificate as CA or as user certificate;
                        // either one sets the VPN purpose.
                        String caCertName = section.getParameterValue("caCertificate");
                        if (certName.equals(caCertName) || certName.equals(userCertName))
                        {
                            pse.addParameter("certificatePurposeVpn", "true");
                        }
                    }
                    // In WiFi profile, the root cert or user cert can be referenced
                    else if (AndroidProfileConfigType.wifi.toString().equals(type))
                    {
                        // both cert types can be wired
                        String caCertName = section.getParameterValue("caCertificate");
                        // Wifi stores its client reference under clientCertification, the same key
                        // onSaveWifi writes and isCertReferencedInPayload checks.
                        String clientCertName = section.getParameterValue("clientCertification");

                        if (certName.equals(caCertName) || certName.equals(clientCertName))
                        {
                            pse.addParameter("certificatePurposeWifi", "true");
                        }
                    }
                }
            }
        }
    }


    /**
     * Invoked by "Yes" button in dialog "update profile on devices"
     * @return String path to navigate to
     */
    public String onConfirmUpdateProfilesOndevices()
    {
        logger.debug("onConfirmUpdateProfilesOndevices()");
        // The dialog flag is cleared first so the dialog does not reappear after navigation.
        showAutomaticProfileUpdateDialog = false;
        // the user decides to deploy the profile
        installProfileWizard.installProfileForDevices(devicesForProfileUpdate,
            profile.getManagedObjectId(),
            new Date(),
            sessionInformation.getCustomerId(),
            sessionInformation.getUserName(),
            sessionInformation.getTransitionCreator());
        // The call before this passes the device ids stored by onSave, the profile id, the current
        // time and the session's customer, user and transition creator to the install wizard.
        Utilities.addGlobalMessageToContext("general_tasks_created",
            "general_task_created", FacesMessage.SEVERITY_INFO);
        return "/content/profiles/android/listProfiles.xhtml?faces-redirect=true";
    }


    /**
     * Invoked by "No" button in dialog "update profile on devices"
     * @return String path to navigate to
     */
    public String onCancelUpdateProfilesOndevicesDialog()
    {
        logger.debug("onCancelUpdateProfilesOndevicesDialog()");
        showAutomaticProfileUpdateDialog = false;
        // Declining only closes the dialog; the profile itself is already saved.
        return "/content/profiles/android/listProfiles.xhtml?faces-redirect=true";
    }


    /**
     * Duplicate an Android profile to a new profile
     * @return Path to navigate to
     */
    public String onDuplicateProfile()
    {
        logger.debug("onDuplicateProfile()");
        // check if we can save the profile
        if (!checkDuplicateProfile(false))
        {
            // A failed base-class check keeps the page without duplicating.
            return "";
        }
        try
        {
            // now duplicate the android profile
            AndroidProfile copied = androidProfileService.duplicate(profile);
            Utilities.addGlobalMessageToContext("profile_duplicated", "profile_duplicated",
                new String[]{copied.getName()}, FacesMessage.SEVERITY_INFO);
        }
        catch (NonUniqueException e)
        {
            logger.error("could not duplicate " + profile + ": " + e.getMessage());
            Utilities.addGlobalMessageToContext("config_android_profile_name_version_alreadyExists",
                "config_android_profile_name_version_alreadyExists", FacesMessage.SEVERITY_ERROR);
        }
        catch (Exception e)
        {
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            logger.error("could not duplicate " + profile + ": " + e.getMessage());
        }
        // Success and failure both end on the profile list, without a redirect; the outcome is
        // reported through the global messages added above.
        return "/content/profiles/android/listProfiles.xhtml";
    }



    // #################### LISTENERS FOR CONFIG TYPE CHOICE ###################
    /**
     * User has clicked "Add New Config ..." in show profile page - send to select config type page
     */
    public void onAddNewConfig()
    {
        // Entry to the config type page: the previous choice is cleared so the page starts empty,
        // and the certificate lists are rebuilt so a new section can reference certificates added
        // earlier in this view.
        logger.debug("onAddNewConfig()");
        configOption = null;
        editMode = true;
        initProfileCertificates();
        currentPage = "/content/profiles/android/configs/generalConfig.xhtml";
    }


    public void onSelectConfig()
    {
        logger.debug("onSelectConfig()");
        // An empty choice only warns and keeps the type page.
        if (configOption == null || configOption.isEmpty())
        {
            Utilities.addGlobalMessageToContext("general_no_configuration_selected",
                "general_no_configuration_selected", FacesMessage.SEVERITY_WARN);
            return;
        }
        // The option value must be the name of an AndroidProfileConfigType constant.
        configType = AndroidProfileConfigType.valueOf(configOption);
        // no temporary object - we will add a new one
        tmpProfileSectionExtended = null;
        // modifyPayload false marks a new section, so onCancelConfig returns to the type choice
        // page instead of the overview.
        modifyPayload = false;
        // editing shall be enabled
        editMode = true;
        // Each case builds the option lists and resets the fields to defaults before opening the
        // page. Container variants such as passwordPolicyKnox are not chosen here; the save
        // methods pick the container section name from the profile type.
        switch (configType)
        {
            case passwordPolicy:
                initCodeSelectables();
                initCodeDefault();
                currentPage = "/content/profiles/android/configs/code.xhtml";
                break;
            case restrictions:
                initRestrictionSelectables();
                initRestrictionsDefault();
                currentPage = "/content/profiles/android/configs/restrictions.xhtml";
                break;
            case premiumRestrictions:
                initPremiumRestrictionsDefault();
                currentPage = "/content/profiles/android/configs/premiumRestrictions.xhtml";
                break;
            case appProtection:
                initAppProtectionSelectables();
                initAppProtectionDefault();
                currentPage = "/content/profiles/android/configs/appProtection.xhtml";
                break;
            // App control has no option lists of its own; only the app group selection is reset.
            case applicationControl:
                initAppControlDefault();
                currentPage = "/content/profiles/android/configs/appControl.xhtml";
                break;
            case exchangeAccount:
                initEasSelectbales();
                initEasDefault();
                currentPage = "/content/profiles/android/configs/eas.xhtml";
                break;
            case wifi:
                initWifiSelectables();
                initWifiDefault();
                currentPage = "/content/profiles/android/configs/wifi.xhtml";
                break;
            case vpn:
                initVpnSelectables();
                initVpnDefault();
                currentPage = "/content/profiles/android/configs/vpn.xhtml";
                break;
            // Root and client certificates are two choices over the same section type; they differ
            // only in the page that opens.
            case certificate:
                initCertificateDefault();
                currentPage = "/content/profiles/android/configs/rootCert.xhtml";
                break;
            case pkcs12:
                initCertificateDefault();
                currentPage = "/content/profiles/android/configs/clientCert.xhtml";
                break;
            case scep:
                initScepDefault();
                initScepSelectables();
                currentPage = "/content/profiles/android/configs/scep.xhtml";
                break;
            case apn:
                initApnSelectables();
                initApnDefault();
                currentPage = "/content/profiles/android/configs/apn.xhtml";
                break;
            case kioskmode:
                initKioskModeSelectables();
                initKioskModeDefault();
                currentPage = "/content/profiles/android/configs/kioskMode.xhtml";
                break;
            default:
                break;
        }
    }


    /**
     * Builds the whitelist and blacklist choice. The values double as the section parameter names
     * that onSaveRestrictions writes and initRestrictionsFromProfile reads.
     */
    private void initRestrictionSelectables()
    {
        // Restrictions
        selectableKnoxAppList = new ArrayList<SelectItem>(3);
        selectableKnoxAppList.add(new SelectItem("addAppWhiteList", Utilities.getLocalizedMessage(
            "compliance_settings_generalWhitelistedApps")));
        selectableKnoxAppList.add(new SelectItem("addAppBlackList", Utilities.getLocalizedMessage(
            "compliance_settings_generalBlacklistedApps")));
    }


    /**
     * Leaves the type choice and returns to the overview without touching any section.
     */
    public void onCancelSelectConfig()
    {
        logger.debug("onCancelSelectConfig(");
        currentPage = "/content/profiles/android/showProfile.xhtml";
    }


    // #################### LISTENERS FOR SHOW, EDIT, DELETE CONFIG  ###################

    /**
     * Show or edit an existing config object. This method is triggered by pressing "Edit" or
     * "Details" buttons.
     * This method copies the temporary request page arguments into and initializes pages accordingly.
     */
    public void onShowConfig()
    {
        logger.debug("onShowConfig()");
        // get parameters that have been added to navigation
        params.copyRequestParameters(FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap());
        // we display/edit it from config list
        modifyPayload = true;
        // get uuid and edit mode
        String uuid = params.getAsStringParam("smc_param_objectId");
        // smc_param_editMode decides between details and edit view for this section and replaces
        // the bean's editMode.
        editMode = params.getParamAsBoolean("smc_param_editMode");
        // keep a reference to the profile section extended
        tmpProfileSectionExtended = smcProfileContainer.getProfileSectionExtended(uuid);
        // ok - now we can check the config type and initialize the
        // show, edit, delete config page according to the config type
        AndroidProfileConfigType ct = AndroidProfileConfigType.valueOf(tmpProfileSectionExtended.getType());
        // special case - we split the cert config into 2 tabs but have same type - decide between root and pkcs12
        if (ct.equals(AndroidProfileConfigType.certificate))
        {
            // A client certificate has section type certificate with type parameter pkcs12;
            // switching to the pkcs12 case opens the client page instead of the root page.
            if (tmpProfileSectionExtended.getParameterValue("type").equals("pkcs12"))
            {
                ct = AndroidProfileConfigType.pkcs12;
            }
        }
        // before initializing any config we will initialize the certificates
        initProfileCertificates();
        // Some cases, such as passwordPolicy, restrictions, premiumRestrictions and kioskmode,
        // only build lists and open the page, using the fields as they stand from init or the last
        // edit in this view. The others reload the fields from the selected section first.
        switch (ct)
        {
            case passwordPolicy:
                initCodeSelectables();
                currentPage = "/content/profiles/android/configs/code.xhtml";
                break;
            case restrictions:
                initRestrictionSelectables();
                currentPage = "/content/profiles/android/configs/restrictions.xhtml";
                break;
            case premiumRestrictions:
                currentPage = "/content/profiles/android/configs/premiumRestrictions.xhtml";
                break;
            case appProtection:
                initAppProtectionSelectables();
                currentPage = "/content/profiles/android/configs/appProtection.xhtml";
                // sectionType records which kind of section the app page is serving.
                sectionType = "appProtection";
                initAppProtectionFromProfile(tmpProfileSectionExtended);
                break;
            case applicationControl:
                currentPage = "/content/profiles/android/configs/appControl.xhtml";
                sectionType = "applicationControl";
                initAppControlFromProfile(tmpProfileSectionExtended);
                break;
            case exchangeAccount:
                initEasSelectbales();
                initEasFromProfile(tmpProfileSectionExtended);
                currentPage = "/content/profiles/android/configs/eas.xhtml";
                break;
            case wifi:
                initWifiSelectables();
                initWifiFromProfile(tmpProfileSectionExtended);
                currentPage = "/content/profiles/android/configs/wifi.xhtml";
                break;
            case vpn:
                initVpnSelectables();
                initVpnFromProfile(tmpProfileSectionExtended);
                currentPage = "/content/profiles/android/configs/vpn.xhtml";
                break;
            case certificate:
                initCertificateFromProfile(tmpProfileSectionExtended);
                currentPage = "/content/profiles/android/configs/rootCert.xhtml";
                break;
            case pkcs12:
                initCertificateFromProfile(tmpProfileSectionExtended);
                currentPage = "/content/profiles/android/configs/clientCert.xhtml";
                break;
            case scep:
                initScepFromProfile(tmpProfileSectionExtended);
                currentPage = "/content/profiles/android/configs/scep.xhtml";
                break;
            case apn:
                initApnSelectables();
                initApnFromProfile(tmpProfileSectionExtended);
                currentPage = "/content/profiles/android/configs/apn.xhtml";
                break;
            case kioskmode:
                initKioskModeSelectables();
                currentPage = "/content/profiles/android/configs/kioskMode.xhtml";
                break;
            case passwordPolicyKnox:
                initCodeSelectables();
                currentPage = "/content/profiles/android/configs/code.xhtml";
                break;
            case restrictionsKnox:
                initRestrictionSelectables();
                // Defaults first, then the stored values, so flags missing from the section read
                // as allowed.
                initRestrictionsDefault();
                try
                {
                    initRestrictionsFromProfile(tmpProfileSectionExtended);
                }
                catch (Exception e)
                {
                    logger.error("could not read WhiteOrBlackListApps from json", e);
                    Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
                    // Returns before currentPage changes, so a loading error leaves the current
                    // page open with the message.
                    return;
                }
                // page is used for both editing (knox and enterprise settings)
                // set section type to page knox to distinguish in controller for saving data
                sectionType = "restrictionsKnox";

                currentPage = "/content/profiles/android/configs/restrictions.xhtml";
                break;
            case exchangeAccountKnox:
                initEasSelectbales();
                initEasFromProfile(tmpProfileSectionExtended);
                currentPage = "/content/profiles/android/configs/eas.xhtml";
                break;
            default:
                break;
        }
    }


    /**
     * Delete config object - will be removed from profile.
     * The configuration is read from the temporary reference that is stored in request parameters.
     */
    public void onDeleteConfig()
    {
        logger.debug("onDeleteConfig()");
        // get parameters that have been added to navigation
        params.copyRequestParameters(FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap());
        // get uuid of the configuration
        String uuid = params.getAsStringParam("smc_param_objectId");
        // get type of the section to delete
        String type = smcProfileContainer.getProfileSectionExtended(uuid).getType();
        // now reset the boolean to cancel the configured panel
        if (type.equals(AndroidProfileConfigType.passwordPolicy.toString()))
        {
            // Resetting the flag marks the code section as absent again.
            codeConfigured = false;
        }
        else if (type.equals(AndroidProfileConfigType.restrictions.toString()))
        {
            restrictionsConfigured = false;
            // The app group link lives on the profile record, so it is removed there too. The
            // restrictionsKnox branch below removes the container property instead.
            profile.removeProperty("AppReputationIdRestrictionsBlackWhiteList");
        }
        else if (type.equals(AndroidProfileConfigType.restrictionsKnox.toString()))
        {
            // For container restrictions only the app group link and the selection are cleared;
            // restrictionsConfigured is not changed here.
            profile.removeProperty("AppReputationIdContainerBlackWhiteList");
            restrictionsKnoxWhiteOrBlackListAppReputation = null;
            restrictionsKnoxWhiteOrBlackListAppReputationSelected = null;
        }
        else if (type.equals(AndroidProfileConfigType.premiumRestrictions.toString()))
        {
            premiumRestrictionsConfigured = false;
        }
        else if (type.equals(AndroidProfileConfigType.appProtection.toString()))
        {
            appProtectionConfigured = false;
            profile.removeProperty("AppReputationIdForAppProtection");
            appProtectionAppReputation = null;
            appProtectionAppReputationSelected = null;
        }
        else if (type.equals(AndroidProfileConfigType.applicationControl.toString()))
        {
            appControlConfigured = false;
            profile.removeProperty("AppReputationIdForAppControl");
            appControlAppReputation = null;
            appControlAppReputationSelected = null;
        }
        else if (type.equals(AndroidProfileConfigType.pkcs12.toString()))
        {
            // a certificate that is still referenced by another section must not be deleted
            ProfileSectionExtended pse = smcProfileContainer.getProfileSectionExtended(uuid);
            // A certificate still named by an EAS, SCEP, VPN or wifi section is kept; the method
            // returns before the removal below.
            if (isCertReferencedInPayload(pse))
            {
                Utilities.addGlobalMessageToContext("config_general_dalvavioContainer_dalvavioContainerGeneral_certificate_certificateInPayload",
                    "config_general_dalvavioContainer_dalvavioContainerGeneral_certificate_certificateInPayload",
                    FacesMessage.SEVERITY_ERROR);
                return;
            }
        }
        else if (type.equals(AndroidProfileConfigType.certificate.toString()))
        {
            // a certificate that is still referenced by another section must not be deleted
            ProfileSectionExtended pse = smcProfileContainer.getProfileSectionExtended(uuid);
            // Same check for root certificates; client certificates saved by this class also have
            // section type certificate and take this branch.
            if (isCertReferencedInPayload(pse))
            {
                Utilities.addGlobalMessageToContext("config_general_dalvavioContainer_dalvavioContainerGeneral_certificate_certificateInPayload",
                    "config_general_dalvavioContainer_dalvavioContainerGeneral_certificate_certificateInPayload",
                    FacesMessage.SEVERITY_ERROR);
                return;
            }
        }
        else if (type.equals(AndroidProfileConfigType.kioskmode.toString()))
        {
            kioskModeConfigured = false;
        }
        // Reached for every type that passed the checks above; wifi, VPN, EAS, SCEP and APN
        // sections are removed with no extra clean-up.
        smcProfileContainer.removeProfileSectionExtended(uuid);
    }


    public void onCancelConfig()
    {
        logger.debug("onCancelConfig()");
        // Editing an existing section returns to the overview; a new section returns to the type
        // choice page. Nothing is written to the container here.
        if (modifyPayload)
        {
            currentPage = "/content/profiles/android/showProfile.xhtml";
        }
        else
        {
            currentPage = "/content/profiles/android/configs/generalConfig.xhtml";
        }
    }


    /**
     * SCEP alternative name type: none, rfc822, dns or uri. It decides which parameter key
     * receives scepSubjectAltName when saving.
     */
    private String scepAlternativeSubjectType;

    private List<SelectItem> selectableScepAlternativeSubjectType;

    /**
     * True exactly when the type is none; set by the loader, the default and the change listener,
     * with no setter.
     */
    private boolean scepAlternativeSubjectTypeNone;

    /**
     * Name of the certificate section used as SCEP CA. The " - - - " none entry fails validation
     * in onSaveScep.
     */
    private String scepCaCertificate;

    private String scepChallenge;

    private String scepSubject;

    /**
     * Key size as text, stored only when not null.
     */
    private String scepKeySize;

    private String scepSubjectAltName;

    private String scepSubjectAltNtUserName;

    /**
     * Together with scepUseDigitalSignature encoded as the keyUsage mask on save.
     */
    private boolean scepUseForKeyEncryption;

    /**
     * Digital signature adds 1 to keyUsage; with key encryption the value is 5.
     */
    private boolean scepUseDigitalSignature;

    private String apnName;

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

    /**
     * Value from selectableApnAuthenticationTypes: -1 not set, 0 none, 1 PAP, 2 CHAP, 3 PAP or
     * CHAP, as its label keys name them.
     */
    private String apnAuthenticationType;

    private List<SelectItem> selectableApnAuthenticationTypes;

    private String apnType;

    /**
     * Only one APN section may have this set; validateApn rejects a second default.
     */
    private boolean apnMakeDefault;

    /**
     * Bearer code from selectableApnBearers: 0 unspecified, 13 and 14 for the two entries labelled
     * by their keys.
     */
    private String apnBearer;

    private List<SelectItem> selectableApnBearers;

    private String apnProtocol;

    private String apnRoamingProtocol;

    private List<SelectItem> selectableApnProtocols;


    /**
     * Package chosen from the app list when the kiosk type is "1".
     */
    private String selectedApp;


    /**
     * Kiosk type: "-1" none, "0" a package typed by hand, "1" a package chosen from the app list.
     */
    private String kioskModeType;


    /**
     * Returns true when any non-certificate section names this certificate: EAS by
     * clientCertificate, VPN by caCertificate or userCertificate, wifi by caCertificate or
     * clientCertification, and SCEP only when both caAlias and name equal it. Example: a SCEP
     * section with caAlias R and name R blocks deleting certificate R; with name S it does not.
     * Without such a reference it returns false.
     */
    private boolean isCertReferencedInPayload(ProfileSectionExtended pse) {
        String certName = pse.getSection().getParameterValue("name");
        for (ProfileSectionExtended section : this.smcProfileContainer.getExtendedProfileSections()) {
            String type = section.getType();
            if (AndroidProfileConfigType.pkcs12.toString().equals(type)) {
                continue;
            }
            if (AndroidProfileConfigType.certificate.toString().equals(type)) {
                continue;
            }
            if (AndroidProfileConfigType.exchangeAccount.toString().equals(type)) {
                if (certName.equals(section.getParameterValue("clientCertificate"))) {
                    return true;
                }
            } else if (AndroidProfileConfigType.scep.toString().equals(type)) {
                if (certName.equals(section.getParameterValue("caAlias")) && certName.equals(section.getParameterValue("name"))) {
                    return true;
                }
            } else if (AndroidProfileConfigType.vpn.toString().equals(type)) {
                if (certName.equals(section.getParameterValue("caCertificate")) || certName.equals(section.getParameterValue("userCertificate"))) {
                    return true;
                }
            } else if (AndroidProfileConfigType.wifi.toString().equals(type)) {
                if (certName.equals(section.getParameterValue("caCertificate")) || certName.equals(section.getParameterValue("clientCertification"))) {
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * The values double as the types onSaveScep maps to rfc822Name, dNSName or
     * uniformResourceIdentifier.
     */
    private void initScepSelectables() {
        selectableScepAlternativeSubjectType = new ArrayList<>();
        selectableScepAlternativeSubjectType.add(new SelectItem("none", Utilities.getLocalizedMessage("config_appleiphone_editConfiguration_scep_alternativeSubjectName_settings_none")));
        selectableScepAlternativeSubjectType.add(new SelectItem("rfc822", Utilities.getLocalizedMessage("config_appleiphone_editConfiguration_scep_alternativeSubjectName_settings_rfc822Name")));
        selectableScepAlternativeSubjectType.add(new SelectItem("dns", Utilities.getLocalizedMessage("config_appleiphone_editConfiguration_scep_alternativeSubjectName_settings_dnsName")));
        selectableScepAlternativeSubjectType.add(new SelectItem("uri", Utilities.getLocalizedMessage("config_appleiphone_editConfiguration_scep_alternativeSubjectName_settings_uniformResourceIdentifier")));

    }


    /**
     * Copies a SCEP section into the fields; missing parameters keep current values. When several
     * alternative name keys exist, the last check wins, so uri beats dns and dns beats rfc822.
     * keyUsage is decoded as a mask of 1 and 4, and any value other than 1, 4 or 5 clears both
     * flags.
     */
    private void initScepFromProfile(ProfileSectionExtended pse) {
        logger.debug("initScepFromProfile()");
        // Kept so onSaveScep reuses this section's UUID.
        tmpProfileSectionExtended = pse;
        if (pse.getParameter("caAlias") != null)
            scepCaCertificate = pse.getParameterValue("caAlias");
        if (pse.getParameter("subject") != null)
            scepSubject = pse.getParameterValue("subject");
        if (pse.getParameter("url") != null)
            scepUrl = pse.getParameterValue("url");
        if (pse.getParameter("challenge") != null)
            scepChallenge = pse.getParameterValue("challenge");
        if (pse.getParameter("alias") != null)
            scepCertificateAlias = pse.getParameterValue("alias");
        if (pse.getParameter("keySize") != null)
            scepKeySize = pse.getParameterValue("keySize");

        // Reset before the checks so a section without an alternative name reads as none.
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
        if (pse.getParameter("ntPrincipalName") != null)
            scepSubjectAltNtUserName = pse.getParameterValue("ntPrincipalName");
        scepAlternativeSubjectTypeNone = false;
        if (scepAlternativeSubjectType.equals("none"))
            scepAlternativeSubjectTypeNone = true;

        // Without a keyUsage parameter both flags keep their previous values.
        if (pse.getParameter("keyUsage") != null) {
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
     * Resets the SCEP form. URL, challenge and subject start as %_..._% placeholder tokens stored
     * as literal text; the subject default already contains CN=, so it passes the check in
     * onSaveScep.
     */
    private void initScepDefault() {
        logger.debug("initScepDefault()");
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
     * Value change listener: choosing none clears both alternative name values so they are not
     * saved; other types keep what was typed.
     */
    public void onSelectScepAlternativeSubjectType(ValueChangeEvent event) {
        logger.info("onSelectScepAlternativeSubjectType");
        // The list holds only string values, so the cast matches.
        String newValue = (String) event.getNewValue();
        scepAlternativeSubjectTypeNone = false;
        if (newValue.equals("none")) {
            scepAlternativeSubjectTypeNone = true;
            scepSubjectAltName = null;
            scepSubjectAltNtUserName = null;
        }
    }


    /**
     * Validates and rebuilds the SCEP section. The subject must contain CN= when set, and a CA
     * certificate other than the none entry must be chosen. The CA's fingerprint and name are
     * copied from the matching certificate section, only non-null fields become parameters, and
     * the result goes into the container by UUID.
     */
    public void onSaveScep() {
        logger.debug("onSaveScep()");

        //Make sure the SCEP subject name includes the mandatory CN, else show error
        if(scepSubject != null && !scepSubject.contains("CN=")){
            Utilities.addGlobalMessageToContext("config_appleiphone_editConfiguration_scep_scepSubjectMustContainCN",
                    "config_appleiphone_editConfiguration_scep_scepSubjectMustContainCN", FacesMessage.SEVERITY_ERROR);
            return;
        }

        // " - - - " is the none entry that initProfileCertificates puts first in the certificate
        // lists.
        if (scepCaCertificate == null || scepCaCertificate.isEmpty() || scepCaCertificate.equals(" - - - ")) {
            // The error is attached to the CA select by its client id, so that id must match the
            // page's form and component ids.
            Utilities.addErrorToComponent("androidProfileForm:androidProfileCaCertSelect",
                    "javax.faces.component.UIInput.REQUIRED", "javax.faces.component.UIInput.REQUIRED",
                    FacesMessage.SEVERITY_ERROR);
            return;
        }

        // A new ProfileSection is built on each save. Reusing the UUID keeps the section's
        // identity; a new section gets a random UUID.
        if (tmpProfileSectionExtended != null)
            tmpProfileSectionExtended = new ProfileSectionExtended(new ProfileSection("scep", "1", tmpProfileSectionExtended.getUuid(), scepCertificateAlias));
        else
            tmpProfileSectionExtended = new ProfileSectionExtended(new ProfileSection("scep", "1", UUID.randomUUID().toString(), scepCertificateAlias));

        tmpProfileSectionExtended.addParameter("keyType", "RSA"); // hardcoded
        tmpProfileSectionExtended.addParameter("caAlias", scepCaCertificate);

        try {
            // Searches sections of type certificate for the chosen name; client certificates share
            // that type. When none matches, no caFingerprint or name parameter is added.
            for (ProfileSectionExtended section : this.smcProfileContainer.getExtendedProfileSections()) {
                if (section.getType().equals("certificate")) {
                    String certName = section.getParameterValue("name");
                    if (scepCaCertificate.equals(certName)) {
                        String certValue = section.getParameter("value").getValue();
                        // calculateHash decodes the Base64 value and hashes its DER encoding; a
                        // value that does not parse as an X.509 certificate throws and stops the
                        // save below.
                        tmpProfileSectionExtended.addParameter("caFingerprint", calculateHash(certValue));
                        tmpProfileSectionExtended.addParameter("name", certName);
                        break;
                    }
                }
            }
        } catch (Exception e) {
            logger.warn("could not read x.509 certificate", e);
            Utilities.addGlobalMessageToContext("x509_cert_not_readable", "x509_cert_not_readable", FacesMessage.SEVERITY_ERROR);
            return;
        }
        if (scepSubject != null)
            tmpProfileSectionExtended.addParameter("subject", scepSubject);
        if (scepUrl != null)
            tmpProfileSectionExtended.addParameter("url", scepUrl);
        if (scepChallenge != null)
            tmpProfileSectionExtended.addParameter("challenge", scepChallenge);
        if (scepCertificateAlias != null)
            tmpProfileSectionExtended.addParameter("alias", scepCertificateAlias);
        if (scepKeySize != null)
            tmpProfileSectionExtended.addParameter("keySize", scepKeySize);
        if (scepAlternativeSubjectType != null) {
            if ("rfc822".equals(scepAlternativeSubjectType))
                tmpProfileSectionExtended.addParameter("rfc822Name", scepSubjectAltName);
            else if ("dns".equals(scepAlternativeSubjectType))
                tmpProfileSectionExtended.addParameter("dNSName", scepSubjectAltName);
            else if ("uri".equals(scepAlternativeSubjectType))
                tmpProfileSectionExtended.addParameter("uniformResourceIdentifier", scepSubjectAltName);
            // The NT principal name is stored whatever the alternative name type, as long as it is
            // set.
            if (scepSubjectAltNtUserName != null)
                tmpProfileSectionExtended.addParameter("ntPrincipalName", scepSubjectAltNtUserName);
        }
        // keyUsage is a bit mask: 1 = digital signature, 4 = key encryption
        if (scepUseForKeyEncryption && scepUseDigitalSignature)
            tmpProfileSectionExtended.addParameter("keyUsage", "5");
        else if (scepUseForKeyEncryption)
            tmpProfileSectionExtended.addParameter("keyUsage", "4");
        else if (scepUseDigitalSignature)
            tmpProfileSectionExtended.addParameter("keyUsage", "1");
        else
            tmpProfileSectionExtended.addParameter("keyUsage", "0");

        // descriptive fields
        tmpProfileSectionExtended.setSectionName(Utilities.getLocalizedMessage("config_appleiphone_configurationGeneral_scep"));
        tmpProfileSectionExtended.setDescription(scepCertificateAlias);
        tmpProfileSectionExtended.setDetails(scepUrl);

        // add section
        this.smcProfileContainer.addOrReplaceProfileSectionExtended(tmpProfileSectionExtended);
        // Cleared so the next new section starts with a fresh UUID.
        tmpProfileSectionExtended = null;

        // work done, navigate back to ProfileOverview
        currentPage = "/content/profiles/android/showProfile.xhtml";
    }


    /**
     * Builds the three APN option lists; the values are what the section stores.
     */
    private void initApnSelectables() {
        // authentication type
        selectableApnAuthenticationTypes = new ArrayList<>();
        selectableApnAuthenticationTypes.add(new SelectItem("-1", Utilities.getLocalizedMessage("config_android_editConfiguration_apn_authenticationType_notSet")));
        selectableApnAuthenticationTypes.add(new SelectItem("0", Utilities.getLocalizedMessage("config_android_editConfiguration_apn_authenticationType_none")));
        selectableApnAuthenticationTypes.add(new SelectItem("1", Utilities.getLocalizedMessage("config_android_editConfiguration_apn_authenticationType_pap")));
        selectableApnAuthenticationTypes.add(new SelectItem("2", Utilities.getLocalizedMessage("config_android_editConfiguration_apn_authenticationType_chap")));
        selectableApnAuthenticationTypes.add(new SelectItem("3", Utilities.getLocalizedMessage("config_android_editConfiguration_apn_authenticationType_papOrChap")));
        // bearer
        selectableApnBearers = new ArrayList<>();
        selectableApnBearers.add(new SelectItem("0", Utilities.getLocalizedMessage("config_android_editConfiguration_apn_bearer_unspecified")));
        selectableApnBearers.add(new SelectItem("13", Utilities.getLocalizedMessage("config_android_editConfiguration_apn_bearer_lte")));
        selectableApnBearers.add(new SelectItem("14", Utilities.getLocalizedMessage("config_android_editConfiguration_apn_bearer_ehrpd")));
        // protocol
        selectableApnProtocols = new ArrayList<>();
        selectableApnProtocols.add(new SelectItem("IP", Utilities.getLocalizedMessage("config_android_editConfiguration_apn_protocol_ipv4")));
        selectableApnProtocols.add(new SelectItem("IPV6", Utilities.getLocalizedMessage("config_android_editConfiguration_apn_protocol_ipv6")));
        selectableApnProtocols.add(new SelectItem("IPV4V6", Utilities.getLocalizedMessage("config_android_editConfiguration_apn_protocol_ipv4v6")));
        selectableApnProtocols.add(new SelectItem("PPP", Utilities.getLocalizedMessage("config_android_editConfiguration_apn_protocol_ppp")));
    }


    /**
     * Copies each present APN parameter into its field, parsing apnMakeDefault as a boolean.
     * Missing keys keep current values, which is why init calls initApnDefault first.
     */
    private void initApnFromProfile(ProfileSectionExtended pse) {
        logger.debug("initApnFromProfile()");
        tmpProfileSectionExtended = pse;
        if (pse.getParameter("apn") != null)
            apn = pse.getParameterValue("apn");
        if (pse.getParameter("apnName") != null)
            apnName = pse.getParameterValue("apnName");
        if (pse.getParameter("apnPort") != null)
            apnPort = pse.getParameterValue("apnPort");
        if (pse.getParameter("apnProxy") != null)
            apnProxy = pse.getParameterValue("apnProxy");
        if (pse.getParameter("apnUserName") != null)
            apnUserName = pse.getParameterValue("apnUserName");
        if (pse.getParameter("apnUserPassword") != null)
            apnUserPassword = pse.getParameterValue("apnUserPassword");
        if (pse.getParameter("apnServer") != null)
            apnServer = pse.getParameterValue("apnServer");
        if (pse.getParameter("apnMmsc") != null)
            apnMmsc = pse.getParameterValue("apnMmsc");
        if (pse.getParameter("apnMmsPort") != null)
            apnMmsPort = pse.getParameterValue("apnMmsPort");
        if (pse.getParameter("apnMmsProxy") != null)
            apnMmsProxy = pse.getParameterValue("apnMmsProxy");
        if (pse.getParameter("apnMcc") != null)
            apnMcc = pse.getParameterValue("apnMcc");
        if (pse.getParameter("apnMnc") != null)
            apnMnc = pse.getParameterValue("apnMnc");
        if (pse.getParameter("apnAuthenticationType") != null)
            apnAuthenticationType = pse.getParameterValue("apnAuthenticationType");
        if (pse.getParameter("apnType") != null)
            apnType = pse.getParameterValue("apnType");
        if (pse.getParameter("apnBearer") != null)
            apnBearer = pse.getParameterValue("apnBearer");
        if (pse.getParameter("apnProtocol") != null)
            apnProtocol = pse.getParameterValue("apnProtocol");
        if (pse.getParameter("apnRoamingProtocol") != null)
            apnRoamingProtocol = pse.getParameterValue("apnRoamingProtocol");
        if (pse.getParameter("apnMakeDefault") != null)
            apnMakeDefault = Boolean.parseBoolean(pse.getParameterValue("apnMakeDefault"));
    }


    /**
     * Clears every APN field; make-default starts false.
     */
    private void initApnDefault() {
        logger.debug("initApnDefault()");
        apn = null;
        apnName = null;
        apnPort = null;
        apnProxy = null;
        apnUserName = null;
        apnUserPassword = null;
        apnServer = null;
        apnMmsc = null;
        apnMmsPort = null;
        apnMmsProxy = null;
        apnMcc = null;
        apnMnc = null;
        apnAuthenticationType = null;
        apnType = null;
        apnBearer = null;
        apnProtocol = null;
        apnRoamingProtocol = null;
        apnMakeDefault = false;
    }


    /**
     * Rebuilds the APN section under the old or a new UUID, validates it against the other APN
     * sections and then writes only the non-null fields plus apnMakeDefault.
     */
    public void onSaveApn() {
        logger.debug("onSaveApn()");

        if (tmpProfileSectionExtended != null)
            tmpProfileSectionExtended = new ProfileSectionExtended(new ProfileSection("apn", "1", tmpProfileSectionExtended.getUuid(), "Access point Configuration"));
        else
            tmpProfileSectionExtended = new ProfileSectionExtended(new ProfileSection("apn", "1", UUID.randomUUID().toString(), "Access point Configuration"));


        // Validation runs after the UUID is known so the section can exclude itself. On failure
        // the page stays with the messages and nothing is stored.
        if(!validateApn(tmpProfileSectionExtended.getUuid()))
            return;

        if (apn != null)
            tmpProfileSectionExtended.addParameter("apn", apn);
        if (apnName != null)
            tmpProfileSectionExtended.addParameter("apnName", apnName);
        if (apnPort != null)
            tmpProfileSectionExtended.addParameter("apnPort", apnPort);
        if (apnProxy != null)
            tmpProfileSectionExtended.addParameter("apnProxy", apnProxy);
        if (apnUserName != null)
            tmpProfileSectionExtended.addParameter("apnUserName", apnUserName);
        if (apnUserPassword != null)
            tmpProfileSectionExtended.addParameter("apnUserPassword", apnUserPassword);
        if (apnServer != null)
            tmpProfileSectionExtended.addParameter("apnServer", apnServer);
        if (apnMmsc != null)
            tmpProfileSectionExtended.addParameter("apnMmsc", apnMmsc);
        if (apnMmsPort != null)
            tmpProfileSectionExtended.addParameter("apnMmsPort", apnMmsPort);
        if (apnMmsProxy != null)
            tmpProfileSectionExtended.addParameter("apnMmsProxy", apnMmsProxy);
        if (apnMcc != null)
            tmpProfileSectionExtended.addParameter("apnMcc", apnMcc);
        if (apnMnc != null)
            tmpProfileSectionExtended.addParameter("apnMnc", apnMnc);
        if (apnAuthenticationType != null)
            tmpProfileSectionExtended.addParameter("apnAuthenticationType", apnAuthenticationType);
        if (apnType != null)
            tmpProfileSectionExtended.addParameter("apnType", apnType);
        if (apnBearer != null)
            tmpProfileSectionExtended.addParameter("apnBearer", apnBearer);
        if (apnProtocol != null)
            tmpProfileSectionExtended.addParameter("apnProtocol", apnProtocol);
        if (apnRoamingProtocol != null)
            tmpProfileSectionExtended.addParameter("apnRoamingProtocol", apnRoamingProtocol);

        // Always written, as "true" or "false".
        tmpProfileSectionExtended.addParameter("apnMakeDefault", String.valueOf(apnMakeDefault));

        // descriptive fields
        tmpProfileSectionExtended.setSectionName(Utilities.getLocalizedMessage("config_appleiphone_configurationGeneral_apn"));
        // The APN value is the overview description.
        tmpProfileSectionExtended.setDescription(apn);

        // add section
        this.smcProfileContainer.addOrReplaceProfileSectionExtended(tmpProfileSectionExtended);

        // work done, navigate back to ProfileOverview
        currentPage = "/content/profiles/android/showProfile.xhtml";
    }


    /**
     * Checks that a package is given for the chosen kiosk type: "0" needs a non-blank identifier,
     * "1" a non-blank selected app, and "-1" or any other value passes.
     */
    private boolean validateKioskMode() {
        boolean isValid = true;
        if ("0".equals(kioskModeType)) {
            if (kioskModeIdentifier == null || kioskModeIdentifier.trim().isEmpty()) {
                isValid = false;
                Utilities.addGlobalMessageToContext("package_not_given", "package_not_given", FacesMessage.SEVERITY_ERROR);
            }
        } else if ("1".equals(kioskModeType)) {
            if (selectedApp == null || selectedApp.trim().isEmpty()) {
                isValid = false;
                Utilities.addGlobalMessageToContext("package_not_given", "package_not_given", FacesMessage.SEVERITY_ERROR);
            }
        }

        return isValid;
    }


    /**
     * Scans the other APN sections, skipping the one with this UUID. It fails when another already
     * uses the same apn value or, if this one is to be default, when another is already default.
     * Both errors can be reported at once. Example: another section with apn X makes saving X
     * again under a different UUID fail.
     */
    private boolean validateApn(String uuid) {
        boolean apnNameAlreadyConfigured = false;
        boolean useAsDefaultAlreadyConfigured = false;
        // compare against the other APN sections of the profile
        for (ProfileSectionExtended pse : this.smcProfileContainer.getExtendedProfileSections()) {
            if (!AndroidProfileConfigType.apn.toString().equals(pse.getType()))
                continue;

            if (!pse.getUuid().equals(uuid)) {
                if(pse.getParameterValue("apn").equals(apn)) {
                    apnNameAlreadyConfigured = true;
                }
                if(Boolean.parseBoolean(pse.getParameterValue("apnMakeDefault"))) {
                    useAsDefaultAlreadyConfigured = true;
                }
            }
        }

        boolean isValid = true;
        if(apnNameAlreadyConfigured) {
            Utilities.addGlobalMessageToContext("config_android_editConfiguration_apn_nameAlreadyConfigured",
                    "config_android_editConfiguration_apn_nameAlreadyConfigured", FacesMessage.SEVERITY_ERROR);
            isValid = false;
        }
        if(useAsDefaultAlreadyConfigured && apnMakeDefault) {
            Utilities.addGlobalMessageToContext("config_android_editConfiguration_apn_makeDefaultAlreadyConfigured",
                    "config_android_editConfiguration_apn_makeDefaultAlreadyConfigured", FacesMessage.SEVERITY_ERROR);
            isValid = false;
        }

        return isValid;
    }

    /**
     * Code type options: 2 any, 3 alphabetic, 1 PIN, 0 alphanumeric, 4 complex, as the label keys
     * in initCodeSelectables name them.
     */
    private List<SelectItem> selectablePasswordType;

    private List<SelectItem> selectablePasswordPolicyMinLength;

    /**
     * Seconds until lock, "0" for "--" up to 3600; stored as maximumTimeToLock.
     */
    private String passwordPolicyMaxInactivity;

    private List<SelectItem> selectablePasswordPolicyMaxInactivitiy;

    /**
     * Expiration in days as typed; stored as expirationTimeout only for types other than 2.
     */
    private String passwordPolicyExpirationTimeInDay;

    private String passwordPolicyMinLetters;

    private List<SelectItem> selectablePasswordPolicyMinLetters;

    private String passwordPolicyMinLowerCase;

    private List<SelectItem> selectablePasswordPolicyMinLowerCase;

    private String passwordPolicyMinNonLetter;

    private List<SelectItem> selectablePasswordPolicyMinNonLetter;

    private String passwordPolicyMinNumeric;

    private List<SelectItem> selectablePasswordPolicyMinNumeric;

    private String passwordPolicyMinSymbol;

    private List<SelectItem> selectablePasswordPolicyMinSymbol;

    private String passwordPolicyMinUpperCase;

    private List<SelectItem> selectablePasswordPolicyMinUpperCase;

    private List<SelectItem> selectablePasswordPolicyMinHistoryLength;

    private List<SelectItem> selectablePasswordPolicyMaxFailedAttempts;

    /**
     * True for every code type except 2; shows the length inputs.
     */
    private boolean showCodeLength;

    /**
     * True only for code type 4; shows the complexity inputs.
     */
    private boolean showCodeComplex;


    // certificates
    private List<SelectItem> profileClientCertificates;

    /**
     * Names of root certificate sections, sorted, after the same none entry.
     */
    private List<SelectItem> profileRootCertificates;


    // kiosk mode
    private List<SelectItem> selectableAppsAndroid;

    /**
     * Handed to Utilities.getListOfUniqueApps when the Android app list is built.
     */
    private Map<String, String> mapIdentifierToName = new HashMap<>();


    private List<SelectItem> selectableKioskModeTypes;

    /**
     * Each kiosk flag is stored under the parameter of the same name, except the power key, which
     * is stored as kioskAllowShutdown.
     */
    private boolean kioskAllowHomeKey;

    private boolean kioskAllowMenuKey;

    private boolean kioskAllowBackKey;

    private boolean kioskAllowPowerKey;

    private boolean kioskAllowVolumeUp;

    private boolean kioskAllowVolumeDown;

    private boolean kioskAllowVolumeMute;

    private boolean kioskAllowMultipleWindow;

    private boolean kioskAllowTaskManager;

    /**
     * Stored inverted: true here is written as "false" in kioskHideNavigationBar and negated again
     * when read back.
     */
    private boolean kioskHideNavigationBar;

    /**
     * Stored inverted like the navigation bar flag.
     */
    private boolean kioskHideSystemUI;

    private boolean kioskAllowAirCommandMode;

    private boolean kioskAllowAirViewMode;


    /**
     * Builds the kiosk type options and, once per view, the Android app list used for type "1".
     */
    private void initKioskModeSelectables()
    {
        selectableKioskModeTypes = new ArrayList<>();

        selectableKioskModeTypes.add( new SelectItem( "-1", Utilities.getLocalizedMessage( "general_none" ) ) );
        selectableKioskModeTypes.add( new SelectItem( "0", Utilities.getLocalizedMessage( "config_android_editConfiguration_appProtection_selectCustomApp" ) ) );
        selectableKioskModeTypes.add( new SelectItem( "1", Utilities.getLocalizedMessage( "config_android_editConfiguration_appProtection_selectAppsFromList" ) ) );

        // The app list is only loaded when absent, so it is not rebuilt each time the page opens.
        if ( selectableAppsAndroid == null )
        {
            selectableAppsAndroid = Utilities.getListOfUniqueApps( deviceService, applicationService, OsPlatform.android, mapIdentifierToName, null );
        }
    }


    /**
     * Copies present kiosk parameters into the fields, negating the two hide flags to match the
     * inverted save. A stored package always selects type "0", even if it was chosen from the
     * list, so it shows as typed text.
     */
    private void initKioskModeFromProfile( ProfileSectionExtended pse )
    {
        logger.debug( "initKioskModeFromProfile()" );

        tmpProfileSectionExtended = pse;

        if ( pse.getParameter( "kioskPackage" ) != null ) kioskModeIdentifier = pse.getParameterValue( "kioskPackage" );

        if ( pse.getParameter( "kioskAllowHomeKey" ) != null ) kioskAllowHomeKey = Boolean.parseBoolean(pse.getParameterValue( "kioskAllowHomeKey" )) ;

        if ( pse.getParameter( "kioskAllowMenuKey" ) != null ) kioskAllowMenuKey = Boolean.parseBoolean(pse.getParameterValue( "kioskAllowMenuKey" )) ;

        if ( pse.getParameter( "kioskAllowBackKey" ) != null ) kioskAllowBackKey = Boolean.parseBoolean(pse.getParameterValue( "kioskAllowBackKey" )) ;

        if ( pse.getParameter( "kioskAllowShutdown" ) != null ) kioskAllowPowerKey = Boolean.parseBoolean(pse.getParameterValue( "kioskAllowShutdown" )) ;

        if ( pse.getParameter( "kioskAllowVolumeUp" ) != null ) kioskAllowVolumeUp = Boolean.parseBoolean(pse.getParameterValue( "kioskAllowVolumeUp" )) ;

        if ( pse.getParameter( "kioskAllowVolumeDown" ) != null ) kioskAllowVolumeDown = Boolean.parseBoolean(pse.getParameterValue( "kioskAllowVolumeDown" )) ;

        if ( pse.getParameter( "kioskAllowVolumeMute" ) != null ) kioskAllowVolumeMute = Boolean.parseBoolean(pse.getParameterValue( "kioskAllowVolumeMute" )) ;

        if ( pse.getParameter( "kioskAllowMultipleWindow" ) != null ) kioskAllowMultipleWindow = Boolean.parseBoolean(pse.getParameterValue( "kioskAllowMultipleWindow" )) ;

        if ( pse.getParameter( "kioskAllowTaskManager" ) != null ) kioskAllowTaskManager = Boolean.parseBoolean(pse.getParameterValue( "kioskAllowTaskManager" )) ;

        if ( pse.getParameter( "kioskHideNavigationBar" ) != null ) kioskHideNavigationBar = !Boolean.parseBoolean(pse.getParameterValue( "kioskHideNavigationBar" )) ;

        if ( pse.getParameter( "kioskHideSystemUI" ) != null ) kioskHideSystemUI = !Boolean.parseBoolean(pse.getParameterValue( "kioskHideSystemUI" )) ;

        if ( pse.getParameter( "kioskAllowAirCommandMode" ) != null ) kioskAllowAirCommandMode = Boolean.parseBoolean(pse.getParameterValue( "kioskAllowAirCommandMode" )) ;

        if ( pse.getParameter( "kioskAllowAirViewMode" ) != null ) kioskAllowAirViewMode = Boolean.parseBoolean(pse.getParameterValue( "kioskAllowAirViewMode" )) ;

        // Example: a kioskPackage parameter gives "0"; with no package and a null identifier the
        // type is "-1".
        if ( kioskModeIdentifier != null )
        {
            kioskModeType = "0";
        }
        else
            kioskModeType = "-1";
    }


    /**
     * Starts with every key and mode allowed and both hide flags true, which onSaveKioskMode
     * writes as "false".
     */
    private void initKioskModeDefault()
    {
        logger.debug( "initKioskModeDefault()" );

        kioskModeIdentifier = null;
        kioskAllowHomeKey = true;
        kioskAllowMenuKey = true;
        kioskAllowBackKey = true;
        kioskAllowPowerKey =  true;
        kioskAllowVolumeUp = true;
        kioskAllowVolumeDown = true;
        kioskAllowVolumeMute = true;
        kioskAllowMultipleWindow = true;
        kioskAllowTaskManager = true;
        kioskHideNavigationBar =  true;
        kioskHideSystemUI = true;
        kioskAllowAirCommandMode= true;
        kioskAllowAirViewMode = true;
        kioskModeType = "-1";
    }


    /**
     * Validates, rebuilds the kioskmode section under the old or a new UUID, writes the package
     * for type "0" (trimmed) or "1" and then all thirteen flags. Type "-1" writes no package and
     * sets no description.
     */
    public void onSaveKioskMode()
    {
        logger.debug( "onSaveKioskMode()" );

        if ( !validateKioskMode() ) return ;

        if ( tmpProfileSectionExtended != null )
        {
            tmpProfileSectionExtended = new ProfileSectionExtended( new ProfileSection( "kioskmode", "1", tmpProfileSectionExtended.getUuid(),
                                                                    "Kiosk mode Configuration" ) );
        }
        else
        {
            tmpProfileSectionExtended = new ProfileSectionExtended( new ProfileSection( "kioskmode", "1", UUID.randomUUID().toString(),
                                                                    "Kiosk mode Configuration" ) );
        }

        if ( "0".equals( kioskModeType ) )
        {
            // validateKioskMode already rejected a null or blank identifier for this type, so trim
            // has a value to work on.
            tmpProfileSectionExtended.addParameter( "kioskPackage", kioskModeIdentifier.trim() );
        }
        else if ( "1".equals( kioskModeType ) )
        {
            tmpProfileSectionExtended.addParameter( "kioskPackage", selectedApp );
        }

        tmpProfileSectionExtended.addParameter( "kioskAllowHomeKey", String.valueOf( kioskAllowHomeKey ) );
        tmpProfileSectionExtended.addParameter( "kioskAllowMenuKey", String.valueOf( kioskAllowMenuKey ) );
        tmpProfileSectionExtended.addParameter( "kioskAllowBackKey", String.valueOf( kioskAllowBackKey ) );
        tmpProfileSectionExtended.addParameter( "kioskAllowShutdown", String.valueOf( kioskAllowPowerKey) );
        tmpProfileSectionExtended.addParameter( "kioskAllowVolumeUp", String.valueOf( kioskAllowVolumeUp ) );
        tmpProfileSectionExtended.addParameter( "kioskAllowVolumeDown", String.valueOf( kioskAllowVolumeDown ) );
        tmpProfileSectionExtended.addParameter( "kioskAllowVolumeMute", String.valueOf( kioskAllowVolumeMute ) );
        tmpProfileSectionExtended.addParameter( "kioskAllowMultipleWindow", String.valueOf( kioskAllowMultipleWindow ) );
        tmpProfileSectionExtended.addParameter( "kioskAllowTaskManager", String.valueOf( kioskAllowTaskManager ) );
        // Inverted write: a field value of true stores "false".
        tmpProfileSectionExtended.addParameter( "kioskHideNavigationBar", String.valueOf( ! kioskHideNavigationBar ) );
        tmpProfileSectionExtended.addParameter( "kioskHideSystemUI", String.valueOf( ! kioskHideSystemUI ) );
        tmpProfileSectionExtended.addParameter( "kioskAllowAirCommandMode", String.valueOf( kioskAllowAirCommandMode) );
        tmpProfileSectionExtended.addParameter( "kioskAllowAirViewMode", String.valueOf( kioskAllowAirViewMode ) );

        tmpProfileSectionExtended.setSectionName( Utilities.getLocalizedMessage( "config_android_editConfiguration_generalKioskMode" ) );
        if ( "0".equals( kioskModeType ) )
        {
            tmpProfileSectionExtended.setDescription( kioskModeIdentifier.trim() );
        }
        else if ( "1".equals( kioskModeType ) )
        {
            tmpProfileSectionExtended.setDescription( selectedApp );
        }

        smcProfileContainer.addOrReplaceProfileSectionExtended( tmpProfileSectionExtended );
        // Marks a kiosk section as present for isKioskModeConfigured.
        kioskModeConfigured = true;
        currentPage = "/content/profiles/android/showProfile.xhtml";
    }


    /**
     * Returns the SHA-256 fingerprint of a Base64-encoded X.509 certificate as lowercase hex: it
     * decodes, parses and re-encodes the certificate, hashes the DER bytes and writes each byte as
     * two hex digits, 64 characters in all. It throws when the value does not parse as a
     * certificate.
     */
    private String calculateHash( String certValue ) throws Exception
    {
        byte[] decodedValue = Base64.decodeBase64( certValue );
        InputStream in = null;

        try
        {
            in = new ByteArrayInputStream( decodedValue );
            CertificateFactory cf = CertificateFactory.getInstance( "X.509" );
            X509Certificate cert = (X509Certificate) cf.generateCertificate( in );

            MessageDigest mDigest = MessageDigest.getInstance( "SHA256" );
            byte[] result = mDigest.digest( cert.getEncoded() );

            StringBuilder sb = new StringBuilder();
            for ( int i = 0; i < result.length; i++ )
            {
                // Adding 0x100 forces three hex digits and substring(1) drops the first, leaving
                // two. Byte 0x0A gives 10+256=266, hex "10a", kept as "0a"; byte -1 gives
                // 255+256=511, hex "1ff", kept as "ff".
                sb.append( Integer.toString( ( result[ i ] & 0xff ) + 0x100, 16 ).substring( 1 ) );
            }

            return sb.toString();
        }
        finally
        {
            IOUtils.closeQuietly( in );
        }

    }


    /**
     * Rebuilds both certificate choice lists from the container. Sections of type certificate go
     * to the root or client list by their type parameter, and SCEP aliases count as client
     * certificates. Each list is sorted and then gets the " - - - " none entry at index 0, which
     * the save methods treat as no selection.
     */
    private void initProfileCertificates()
    {
        logger.debug( "initProfileCertificates()" );

        profileClientCertificates = new ArrayList<>();
        profileRootCertificates = new ArrayList<>();

        for ( ProfileSectionExtended pse : smcProfileContainer.getExtendedProfileSections() )
        {
            if ( pse.getType().equals( "certificate" ) )
            {
                String certName = pse.getParameterValue( "name" );
                // Any type value other than certificate, such as pkcs12, lands in the client list.
                if ( pse.getParameterValue( "type" ).equals( "certificate" ) )
                {
                    profileRootCertificates.add( new SelectItem( certName, certName ) );
                }
                else
                {
                    profileClientCertificates.add( new SelectItem( certName, certName ) );
                }
            }
            else if ( pse.getType().equals( "scep" ) )
            {
                final String alias = pse.getParameterValue( "alias" );

                profileClientCertificates.add( new SelectItem( alias, alias ) );
            }
        }
        Collections.sort( profileClientCertificates, new SelectItemComparator() );
        Collections.sort( profileRootCertificates, new SelectItemComparator() );
        profileClientCertificates.add( 0, new SelectItem( " - - - ", Utilities.getLocalizedMessage( "general_none" ) ) );
        profileRootCertificates.add( 0, new SelectItem( " - - - ", Utilities.getLocalizedMessage( "general_none" ) ) );
    }



    /**
     * Builds the code page lists. Ranges: minimum length 4 to 16; inactivity 0 ("--") or 15 s to
     * 3600 s; failed attempts 0 or 4 to 10; history 0 or 1 to 10; letters 1 to 10; lower case,
     * upper case and non-letter 0 or 1 to 5; numeric and symbols 1 to 5 with no "--" entry.
     */
    private void initCodeSelectables()
    {
        logger.debug( "initCodeSelectables()" );

        selectablePasswordType = new ArrayList<>();
        selectablePasswordType.add( new SelectItem( "2", Utilities.getLocalizedMessage( "config_android_editConfiguration_code_typeAny" ) ) );
        selectablePasswordType.add( new SelectItem( "3", Utilities.getLocalizedMessage( "config_android_editConfiguration_code_typeAlphabetic" ) ) );
        selectablePasswordType.add( new SelectItem( "1", Utilities.getLocalizedMessage( "config_android_editConfiguration_code_typePin" ) ) );
        selectablePasswordType.add( new SelectItem( "0", Utilities.getLocalizedMessage( "config_android_editConfiguration_code_typeAlphanumeric" ) ) );
        selectablePasswordType.add( new SelectItem( "4", Utilities.getLocalizedMessage( "config_android_editConfiguration_code_typeComplex" ) ) );

        selectablePasswordPolicyMinLength = new ArrayList<>();
        for ( int i = 4; i <= 16; i++ )
        {
            selectablePasswordPolicyMinLength.add( new SelectItem( String.valueOf( i ), String.valueOf( i ) ) );
        }

        selectablePasswordPolicyMaxInactivitiy = new ArrayList<>();
        selectablePasswordPolicyMaxInactivitiy.add( new SelectItem( "0", "--" ) );
        selectablePasswordPolicyMaxInactivitiy.add( new SelectItem( "15", Utilities.getLocalizedMessage( "general_interval_15seconds" ) ) );
        selectablePasswordPolicyMaxInactivitiy.add( new SelectItem( "30", Utilities.getLocalizedMessage( "general_interval_30seconds" ) ) );
        selectablePasswordPolicyMaxInactivitiy.add( new SelectItem( "60", Utilities.getLocalizedMessage( "general_interval_1minute" ) ) );
        selectablePasswordPolicyMaxInactivitiy.add( new SelectItem( "120", Utilities.getLocalizedMessage( "general_interval_2minutes" ) ) );
        selectablePasswordPolicyMaxInactivitiy.add( new SelectItem( "180", Utilities.getLocalizedMessage( "general_interval_3minutes" ) ) );
        selectablePasswordPolicyMaxInactivitiy.add( new SelectItem( "240", Utilities.getLocalizedMessage( "general_interval_4minutes" ) ) );
        selectablePasswordPolicyMaxInactivitiy.add( new SelectItem( "300", Utilities.getLocalizedMessage( "general_interval_5minutes" ) ) );
        selectablePasswordPolicyMaxInactivitiy.add( new SelectItem( "600", Utilities.getLocalizedMessage( "general_interval_10minutes" ) ) );
        selectablePasswordPolicyMaxInactivitiy.add( new SelectItem( "900", Utilities.getLocalizedMessage( "general_interval_15minutes" ) ) );
        selectablePasswordPolicyMaxInactivitiy.add( new SelectItem( "1800", Utilities.getLocalizedMessage( "general_interval_30minutes" ) ) );
        selectablePasswordPolicyMaxInactivitiy.add( new SelectItem( "3600", Utilities.getLocalizedMessage( "general_interval_1hour" ) ) );

        selectablePasswordPolicyMaxFailedAttempts = new ArrayList<>();
        selectablePasswordPolicyMaxFailedAttempts.add( new SelectItem( "0", "--" ) );
        for ( int i = 4; i <= 10; i++ )
        {
            selectablePasswordPolicyMaxFailedAttempts.add( new SelectItem( String.valueOf( i ), String.valueOf( i ) ) );
        }

        selectablePasswordPolicyMinLetters = new ArrayList<>();
        selectablePasswordPolicyMinHistoryLength = new ArrayList<>();
        selectablePasswordPolicyMinHistoryLength.add( new SelectItem( "0", "--" ) );
        for ( int i = 1; i <= 10; i++ )
        {
            selectablePasswordPolicyMinLetters.add( new SelectItem( String.valueOf( i ), String.valueOf( i ) ) );
            selectablePasswordPolicyMinHistoryLength.add( new SelectItem( String.valueOf( i ), String.valueOf( i ) ) );
        }

        selectablePasswordPolicyMinLowerCase = new ArrayList<>();
        selectablePasswordPolicyMinLowerCase.add( new SelectItem( "0", "--" ) );
        selectablePasswordPolicyMinUpperCase = new ArrayList<>();
        selectablePasswordPolicyMinUpperCase.add( new SelectItem( "0", "--" ) );
        selectablePasswordPolicyMinNonLetter = new ArrayList<>();
        selectablePasswordPolicyMinNonLetter.add( new SelectItem( "0", "--" ) );
        selectablePasswordPolicyMinNumeric = new ArrayList<>();
        selectablePasswordPolicyMinSymbol = new ArrayList<>();
        for ( int i = 1; i <= 5; i++ )
        {
            String val = String.valueOf( i );
            // One SelectItem instance is shared by five lists, which only read it.
            SelectItem item = new SelectItem( val, val );
            selectablePasswordPolicyMinLowerCase.add( item );
            selectablePasswordPolicyMinUpperCase.add( item );
            selectablePasswordPolicyMinNonLetter.add( item );
            selectablePasswordPolicyMinNumeric.add( item );
            selectablePasswordPolicyMinSymbol.add( item );
        }
    }


    /**
     * Copies present code parameters into the fields and derives the visibility flags from
     * complexity: 4 shows length and complexity inputs, any other value except 2 shows length
     * only. This method only sets the flags to true and does not clear them; a missing parameter
     * keeps the field's current value.
     */
    private void initCodeFromProfile( ProfileSectionExtended pse )
    {
        logger.debug( "initCodeFromProfile()" );

        // Kept so onSaveCode reuses this UUID.
        tmpProfileSectionExtended = pse;

        if ( pse.getParameter( "complexity" ) != null )
        {
            passwordType = pse.getParameterValue( "complexity" );
            if ( "4".equals( passwordType ) )
            {
                showCodeLength = true;
                showCodeComplex = true;
            }
            else if ( !"2".equals( passwordType ) )
            {
                showCodeLength = true;
            }
        }

        if ( pse.getParameter( "expirationTimeout" ) != null )
        {
            passwordPolicyExpirationTimeInDay = pse.getParameterValue( "expirationTimeout" );
        }

        if ( pse.getParameter( "historyLength" ) != null )
        {
            passwordPolicyMinHistoryLength = pse.getParameterValue( "historyLength" );
        }

        if ( pse.getParameter( "maximumTimeToLock" ) != null )
        {
            passwordPolicyMaxInactivity = pse.getParameterValue( "maximumTimeToLock" );
        }

        if ( pse.getParameter( "minimumLength" ) != null )
        {
            passwordPolicyMinLength = pse.getParameterValue( "minimumLength" );
        }

        if ( pse.getParameter( "minimumLetters" ) != null )
        {
            passwordPolicyMinLetters = pse.getParameterValue( "minimumLetters" );
        }

        if ( pse.getParameter( "minimumLowerCase" ) != null )
        {
            passwordPolicyMinLowerCase = pse.getParameterValue( "minimumLowerCase" );
        }

        if ( pse.getParameter( "minimumNonLetter" ) != null )
        {
            passwordPolicyMinNonLetter = pse.getParameterValue( "minimumNonLetter" );
        }

        if ( pse.getParameter( "minimumNumeric" ) != null )
        {
            passwordPolicyMinNumeric = pse.getParameterValue( "minimumNumeric" );
        }

        if ( pse.getParameter( "minimumSymbols" ) != null )
        {
            passwordPolicyMinSymbol = pse.getParameterValue( "minimumSymbols" );
        }

        if ( pse.getParameter( "minimumUpperCase" ) != null )
        {
            passwordPolicyMinUpperCase = pse.getParameterValue( "minimumUpperCase" );
        }

        if ( pse.getParameter( "deviceWipeThreshold" ) != null )
        {
            passwordPolicyMaxFailedAttempts = pse.getParameterValue( "deviceWipeThreshold" );
        }

    }


    /**
     * Type 2 with every policy value null and both visibility flags off; onSaveCode also calls
     * this after saving a type 2 section.
     */
    private void initCodeDefault()
    {
        logger.debug( "initCodeDefault()" );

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
     * Rebuilds the code section, named passwordPolicyKnox with its own description for container
     * profiles. Complexity is always stored; the other policy values are stored only for types
     * other than 2 and only when set. The summary follows the same pattern as in init.
     */
    public void onSaveCode() {

        logger.debug("onSaveCode()");

        String sectionName = "passwordPolicy";
        String description = "SMC Password Policy";

        if (isContainerProfile()) {
            sectionName = "passwordPolicyKnox";
            description = "SMC Knox Password Policy";
        }

        if(tmpProfileSectionExtended != null) {
            tmpProfileSectionExtended = new ProfileSectionExtended(new ProfileSection(sectionName, "1", tmpProfileSectionExtended.getUuid(), description));
        }
        else {
            tmpProfileSectionExtended = new ProfileSectionExtended(new ProfileSection(sectionName, "1", UUID.randomUUID().toString(), description));
        }

        // passwordType must be set; it is dereferenced in the check that follows.
        tmpProfileSectionExtended.addParameter("complexity", passwordType);

        // Policy parameters are only stored for code types other than "2"
        if (!passwordType.equals("2")) {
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
            if (passwordPolicyMaxFailedAttempts != null){
                tmpProfileSectionExtended.addParameter("deviceWipeThreshold", passwordPolicyMaxFailedAttempts);
            }
        } else {
            // For type 2 the policy fields are cleared after the section was built, so the summary
            // below shows only the type.
            initCodeDefault();
        }

        tmpProfileSectionExtended.setSectionName(Utilities.getLocalizedMessage("config_android_editConfiguration_generalCode"));
        tmpProfileSectionExtended.setDetails(
                Utilities.getLocalizedMessage("config_android_editConfiguration_code_type") + " " + getPasswordDetailType(passwordType) +
                        ((passwordPolicyMinLength != null) ? ", "+ Utilities.getLocalizedMessage("config_android_editConfiguration_code_minimumPasscodeLength") +" " + passwordPolicyMinLength : "") +
                        ((passwordPolicyMinLength != null) && (passwordPolicyMaxFailedAttempts != null) && (!passwordPolicyMaxFailedAttempts.equals("0")) ? ", "+ Utilities.getLocalizedMessage("config_android_editConfiguration_code_passwordPolicyMaxFailedAttempts")+ " " + passwordPolicyMaxFailedAttempts : ""));
        smcProfileContainer.addOrReplaceProfileSectionExtended(tmpProfileSectionExtended);
        codeConfigured = true;
        tmpProfileSectionExtended = null;
        currentPage = "/content/profiles/android/showProfile.xhtml";
    }


    /**
     * Recomputes visibility after a type change: both flags for 4, length only for any type except
     * 2, none for 2. Returning null keeps the current view.
     */
    public String onChangeCodeType() {
        logger.debug("onChangeCodeType()");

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


    //Fields and properties from page - Restrictions
    private boolean restrictionsAllowAccountAddition;


    /**
     * Every boolean field whose name starts with restrictions is counted by
     * countForDeviceRestrictions through reflection, so renaming or adding such a field changes
     * the count shown in the summary.
     */
    private boolean restrictionsAllowAirplaneMode;

    private boolean restrictionsAllowAndroidBeam;

    private boolean restrictionsAllowApplicationInstall;

    private boolean restrictionsAllowApplicationUninstall;

    private boolean restrictionsAllowAudioRecording;

    private boolean restrictionsAllowBackup;

    private boolean restrictionsAllowBluetooth;

    private boolean restrictionsAllowBluetoothTethering;

    private boolean restrictionsAllowCamera;

    private boolean restrictionsAllowCellularData;

    private boolean restrictionsAllowClipboard;

    private boolean restrictionsAllowDeveloperMode;

    private boolean restrictionsAllowFactoryReset;

    private boolean restrictionsAllowFastEncryption;

    private boolean restrictionsAllowFirmwareRecovery;

    private boolean restrictionsAllowGoogleAccountsAutoSync;

    private boolean restrictionsAllowMicrophone;

    private boolean restrictionsAllowMircaCast;

    private boolean restrictionsAllowMockLocation;

    private boolean restrictionsAllowMultipleUsers;

    private boolean restrictionsAllowNativeBrowser;

    private boolean restrictionsAllowNfc;

    private boolean restrictionsAllowNonMarketApps;

    private boolean restrictionsAllowSBeam;

    private boolean restrictionsAllowSDCardMove;

    private boolean restrictionsAllowSDCardWrite;

    private boolean restrictionsAllowSVoice;

    private boolean restrictionsAllowSafeMode;

    private boolean restrictionsAllowScreenCapture;

    private boolean restrictionsAllowSdCard;

    private boolean restrictionsAllowSendSms;

    private boolean restrictionsAllowSettingsChanges;

    private boolean restrictionsAllowShareList;

    private boolean restrictionsAllowTethering;

    private boolean restrictionsAllowUsb;

    private boolean restrictionsAllowUsbDebugging;

    private boolean restrictionsAllowUserMobileDataLimit;

    private boolean restrictionsAllowUsbMediaPlayer;

    private boolean restrictionsAllowVpn;

    private boolean restrictionsAllowVideoRecording;

    private boolean restrictionsAllowWallpaperChange;

    private boolean restrictionsAllowWifi;

    private boolean restrictionsAllowWifiDirect;

    private boolean restrictionsAllowWifiTethering;


    private boolean restrictionsAllowRemoveGoogleAccount;

    private boolean restrictionsAllowActivationLock;

    private boolean restrictionsAllowPlayStore;

    private boolean restrictionsAllowCellularDataWhileRoaming;

    private boolean restrictionsAllowSyncWhileRoaming;

    private boolean restrictionsAllowVoiceCallsWhileRoaming;

    private boolean restrictionsAllowOTAUpgrade;

    private boolean restrictionsAllowUnsignedApplications;

    private boolean restrictionsAllowCrashReports;

    private boolean restrictionsAllowLockScreenWidgets;

    private boolean restrictionsAllowLockScreenCamera;

    private boolean restrictionsAllowUsbTethering;

    /**
     * Counted when true, like fields starting restrictionsForce, restrictionsPrevent or
     * restrictionsEnforce; the other restriction flags count when false.
     */
    private boolean restrictionsSetStorageEncryption;


    /**
     * Either addAppWhiteList or addAppBlackList; the default is the whitelist.
     */
    private String selectedKnoxList;


    private boolean restrictionsForceManualSyncRoaming;

    private boolean restrictionsForceUseGps;

    private boolean restrictionsForceUseMobile;

    private boolean restrictionsForceEmergencyCallOnly;

    /**
     * Only read and written for container profiles, and skipped by name in the device count.
     */
    private boolean restrictionsEnforceKeypad;




    /**
     * Loads the restriction settings from the given profile section.
     *
     * @param pse
     * @throws Exception
     */
    private void initRestrictionsFromProfile(ProfileSectionExtended pse) throws Exception {
        logger.debug("initRestrictionsFromProfile()");
        String property = null;
        // Present parameters overwrite fields; absent ones keep the values set by the caller,
        // normally the defaults.
        if (pse.getParameter("allowAccountAddition") != null) {
            this.restrictionsAllowAccountAddition = Boolean.parseBoolean(pse.getParameterValue("allowAccountAddition"));
        }

        // id of the linked restrictions list
        property = "AppReputationIdContainerBlackWhiteList";

        // Device profiles keep the app group id under a different profile property than container
        // profiles.
        if (!isContainerProfile()) {
            property = "AppReputationIdRestrictionsBlackWhiteList";
        }

        // Loads the group only when the property is set; otherwise the field keeps its value,
        // which initRestrictionsDefault sets to null.
        if (profile.getPropertyValue(property) != null) {
            restrictionsKnoxWhiteOrBlackListAppReputation = loadAppReputation(property);
        }

        if (restrictionsKnoxWhiteOrBlackListAppReputation != null) {
            restrictionsKnoxWhiteOrBlackListAppReputationSelected = restrictionsKnoxWhiteOrBlackListAppReputation.getAppReputationId();
        }

        // If both list parameters exist, the whitelist check runs last and wins.
        if (pse.getParameter("addAppBlackList") != null) {
            selectedKnoxList = "addAppBlackList";
        }
        if (pse.getParameter("addAppWhiteList") != null) {
            selectedKnoxList = "addAppWhiteList";
        }

        if (pse.getParameter("allowFactoryReset") != null) {
            restrictionsAllowFactoryReset = Boolean.parseBoolean(pse.getParameterValue("allowFactoryReset"));
        }

        if (pse.getParameter("allowSettingsChanges") != null) {
            restrictionsAllowSettingsChanges = Boolean.parseBoolean(pse.getParameterValue("allowSettingsChanges"));
        }

        if (pse.getParameter("allowNonMarketApps") != null) {
            restrictionsAllowNonMarketApps = Boolean.parseBoolean(pse.getParameterValue("allowNonMarketApps"));
        }
        if (pse.getParameter("allowBackup") != null) {
            restrictionsAllowBackup = Boolean.parseBoolean(pse.getParameterValue("allowBackup"));
        }
        if (pse.getParameter("allowBluetooth") != null) {
            restrictionsAllowBluetooth = Boolean.parseBoolean(pse.getParameterValue("allowBluetooth"));
        }
        if (pse.getParameter("allowBluetoothTethering") != null) {
            restrictionsAllowBluetoothTethering = Boolean.parseBoolean(pse.getParameterValue("allowBluetoothTethering"));
        }
        if (pse.getParameter("allowCamera") != null) {
            restrictionsAllowCamera = Boolean.parseBoolean(pse.getParameterValue("allowCamera"));
        }
        if (pse.getParameter("allowCellularData") != null) {
            restrictionsAllowCellularData = Boolean.parseBoolean(pse.getParameterValue("allowCellularData"));
        }
        if (pse.getParameter("allowClipboard") != null) {
            restrictionsAllowClipboard = Boolean.parseBoolean(pse.getParameterValue("allowClipboard"));
        }
        if (pse.getParameter("allowNfc") != null) {
            restrictionsAllowNfc = Boolean.parseBoolean(pse.getParameterValue("allowNfc"));
        }
        if (pse.getParameter("allowScreenCapture") != null) {
            restrictionsAllowScreenCapture = Boolean.parseBoolean(pse.getParameterValue("allowScreenCapture"));
        }
        if (pse.getParameter("allowSdCard") != null) {
            restrictionsAllowSdCard = Boolean.parseBoolean(pse.getParameterValue("allowSdCard"));
        }
        if (pse.getParameter("allowUsbDebugging") != null) {
            restrictionsAllowUsbDebugging = Boolean.parseBoolean(pse.getParameterValue("allowUsbDebugging"));
        }
        if (pse.getParameter("allowUsbTethering") != null) {
            restrictionsAllowUsbTethering = Boolean.parseBoolean(pse.getParameterValue("allowUsbTethering"));
        }
        if (pse.getParameter("allowWifi") != null) {
            restrictionsAllowWifi = Boolean.parseBoolean(pse.getParameterValue("allowWifi"));
        }
        if (pse.getParameter("allowWifiTethering") != null) {
            restrictionsAllowWifiTethering = Boolean.parseBoolean(pse.getParameterValue("allowWifiTethering"));
        }

        // Stored key names differ from field names here and in several places below, e.g.
        // allowAndroidMarket feeds restrictionsAllowPlayStore.
        if (pse.getParameter("allowAndroidMarket") != null) {
            restrictionsAllowPlayStore = Boolean.parseBoolean(pse.getParameterValue("allowAndroidMarket"));
        }

        if (pse.getParameter("allowAndroidBrowser") != null) {
            restrictionsAllowNativeBrowser = Boolean.parseBoolean(pse.getParameterValue("allowAndroidBrowser"));
        }

        if (pse.getParameter("allowRoamingSync") != null) {
            restrictionsAllowSyncWhileRoaming = Boolean.parseBoolean(pse.getParameterValue("allowRoamingSync"));
        }

        if (pse.getParameter("allowRoamingData") != null) {
            restrictionsAllowCellularDataWhileRoaming = Boolean.parseBoolean(pse.getParameterValue("allowRoamingData"));
        }

        if (pse.getParameter("allowRoamingVoiceCalls") != null) {
            restrictionsAllowVoiceCallsWhileRoaming = Boolean.parseBoolean(pse.getParameterValue("allowRoamingVoiceCalls"));
        }

        if (pse.getParameter("allowCrashReport") != null) {
            restrictionsAllowCrashReports = Boolean.parseBoolean(pse.getParameterValue("allowCrashReport"));
        }

        if (pse.getParameter("allowKeyGuardWidgets") != null) {
            restrictionsAllowLockScreenWidgets = Boolean.parseBoolean(pse.getParameterValue("allowKeyGuardWidgets"));
        }

        if (pse.getParameter("allowKeyGuardSecureCamera") != null) {
            restrictionsAllowLockScreenCamera = Boolean.parseBoolean(pse.getParameterValue("allowKeyGuardSecureCamera"));
        }

        // USB is only allowed if both mass storage and media player are present and allowed
        if (pse.getParameter("allowUsbMassStorage") != null && pse.getParameter("allowUsbMediaPlayer") != null) {
            // Example: mass storage true and media player false give USB false; either key missing
            // also gives false.
            if ((Boolean.parseBoolean(pse.getParameterValue("allowUsbMassStorage"))
                    && (Boolean.parseBoolean(pse.getParameterValue("allowUsbMediaPlayer"))))) {
                restrictionsAllowUsb = true;
            } else {
                restrictionsAllowUsb = false;
            }
        } else {
            restrictionsAllowUsb = false;
        }

        if (pse.getParameter("allowOTAUpgrade") != null) {
            restrictionsAllowOTAUpgrade = Boolean.parseBoolean(pse.getParameterValue("allowOTAUpgrade"));
        }

        if (pse.getParameter("allowVideoRecording") != null) {
            restrictionsAllowVideoRecording = Boolean.parseBoolean(pse.getParameterValue("allowVideoRecording"));
        }

        if (pse.getParameter("allowActivationLock") != null) {
            restrictionsAllowActivationLock = Boolean.parseBoolean(pse.getParameterValue("allowActivationLock"));
        }

        if (pse.getParameter("allowAirplaneMode") != null) {
            restrictionsAllowAirplaneMode = Boolean.parseBoolean(pse.getParameterValue("allowAirplaneMode"));
        }

        if (pse.getParameter("allowAndroidBeam") != null) {
            restrictionsAllowAndroidBeam = Boolean.parseBoolean(pse.getParameterValue("allowAndroidBeam"));
        }

        if (pse.getParameter("allowAudioRecording") != null) {
            restrictionsAllowAudioRecording = Boolean.parseBoolean(pse.getParameterValue("allowAudioRecording"));
        }

        if (pse.getParameter("allowDeveloperMode") != null) {
            restrictionsAllowDeveloperMode = Boolean.parseBoolean(pse.getParameterValue("allowDeveloperMode"));
        }

        if (pse.getParameter("allowFastEncryption") != null) {
            restrictionsAllowFastEncryption = Boolean.parseBoolean(pse.getParameterValue("allowFastEncryption"));
        }

        if (pse.getParameter("allowFirmwareRecovery") != null) {
            restrictionsAllowFirmwareRecovery = Boolean.parseBoolean(pse.getParameterValue("allowFirmwareRecovery"));
        }

        if (pse.getParameter("allowGoogleAccountsAutoSync") != null) {
            restrictionsAllowGoogleAccountsAutoSync = Boolean.parseBoolean(pse.getParameterValue("allowGoogleAccountsAutoSync"));
        }

        if (pse.getParameter("allowSBeam") != null) {
            restrictionsAllowSBeam = Boolean.parseBoolean(pse.getParameterValue("allowSBeam"));
        }

        if (pse.getParameter("allowSDCardMove") != null) {
            restrictionsAllowSDCardMove = Boolean.parseBoolean(pse.getParameterValue("allowSDCardMove"));
        }

        if (pse.getParameter("allowSDCardWrite") != null) {
            restrictionsAllowSDCardWrite = Boolean.parseBoolean(pse.getParameterValue("allowSDCardWrite"));
        }

        if (pse.getParameter("allowSVoice") != null) {
            restrictionsAllowSVoice = Boolean.parseBoolean(pse.getParameterValue("allowSVoice"));
        }

        if (pse.getParameter("allowShareList ") != null) {
            restrictionsAllowShareList = Boolean.parseBoolean(pse.getParameterValue("allowShareList "));
        }

        if (pse.getParameter("allowUserMobileDataLimit") != null) {
            restrictionsAllowUserMobileDataLimit = Boolean.parseBoolean(pse.getParameterValue("allowUserMobileDataLimit"));
        }

        if (pse.getParameter("allowVpn") != null) {
            restrictionsAllowVpn = Boolean.parseBoolean(pse.getParameterValue("allowVpn"));
        }

        if (pse.getParameter("allowWallpaperChange") != null) {
            restrictionsAllowWallpaperChange = Boolean.parseBoolean(pse.getParameterValue("allowWallpaperChange"));
        }

        if (pse.getParameter("allowWifiDirect") != null) {
            restrictionsAllowWifiDirect = Boolean.parseBoolean(pse.getParameterValue("allowWifiDirect"));
        }

        if (pse.getParameter("allowMicrophone") != null) {
            restrictionsAllowMicrophone = Boolean.parseBoolean(pse.getParameterValue("allowMicrophone"));
        }

        if (pse.getParameter("allowMockLocation") != null) {
            restrictionsAllowMockLocation = Boolean.parseBoolean(pse.getParameterValue("allowMockLocation"));
        }

        if (pse.getParameter("allowTethering") != null) {
            restrictionsAllowTethering = Boolean.parseBoolean(pse.getParameterValue("allowTethering"));
        }

        // Read on its own as well; the combined USB flag above is decided separately.
        if (pse.getParameter("allowUsbMediaPlayer") != null) {
            restrictionsAllowUsbMediaPlayer = Boolean.parseBoolean(pse.getParameterValue("allowUsbMediaPlayer"));
        }

        if (pse.getParameter("allowApplicationInstall") != null) {
            restrictionsAllowApplicationInstall = Boolean.parseBoolean(pse.getParameterValue("allowApplicationInstall"));
        }

        if (pse.getParameter("allowMircaCast") != null) {
            restrictionsAllowMircaCast = Boolean.parseBoolean(pse.getParameterValue("allowMircaCast"));
        }

        if (pse.getParameter("allowRemoveGoogleAccount") != null) {
            restrictionsAllowRemoveGoogleAccount = Boolean.parseBoolean(pse.getParameterValue("allowRemoveGoogleAccount"));
        }

        if (pse.getParameter("allowSafeMode") != null) {
            restrictionsAllowSafeMode = Boolean.parseBoolean(pse.getParameterValue("allowSafeMode"));
        }

        if (pse.getParameter("allowSendSms") != null) {
            restrictionsAllowSendSms = Boolean.parseBoolean(pse.getParameterValue("allowSendSms"));
        }

        if (pse.getParameter("allowApplicationUninstall") != null) {
            restrictionsAllowApplicationUninstall = Boolean.parseBoolean(pse.getParameterValue("allowApplicationUninstall"));
        }

        if (pse.getParameter("allowUnsignedApplications") != null) {
            restrictionsAllowUnsignedApplications = Boolean.parseBoolean(pse.getParameterValue("allowUnsignedApplications"));
        }

        if (pse.getParameter("forceEmergencyCallOnly") != null) {
            restrictionsForceEmergencyCallOnly = Boolean.parseBoolean(pse.getParameterValue("forceEmergencyCallOnly"));
        }

        if (pse.getParameter("forceUseGps") != null) {
            restrictionsForceUseGps = Boolean.parseBoolean(pse.getParameterValue("forceUseGps"));
        }

        if (pse.getParameter("forceUseMobile") != null) {
            restrictionsForceUseMobile = Boolean.parseBoolean(pse.getParameterValue("forceUseMobile"));
        }

        if (pse.getParameter("forceManualSyncRoaming") != null) {
            restrictionsForceManualSyncRoaming = Boolean.parseBoolean(pse.getParameterValue("forceManualSyncRoaming"));
        }

        if (pse.getParameter("allowMultipleUsers") != null) {
            restrictionsAllowMultipleUsers = Boolean.parseBoolean(pse.getParameterValue("allowMultipleUsers"));
        }

        if (pse.getParameter("setStorageEncryption") != null) {
            restrictionsSetStorageEncryption = Boolean.parseBoolean(pse.getParameterValue("setStorageEncryption"));
        }

        // some Knox restrictions are handled in container context
        if (isContainerProfile()) {
            // Container profiles read the same keys again, plus enforceKeypad, which only they
            // store.
            if (pse.getParameter("allowCamera") != null) {
                restrictionsAllowCamera = Boolean.parseBoolean(pse.getParameterValue("allowCamera"));
            }

            if (pse.getParameter("allowScreenCapture") != null) {
                restrictionsAllowScreenCapture = Boolean.parseBoolean(pse.getParameterValue("allowScreenCapture"));
            }

            if (pse.getParameter("allowClipboard") != null) {
                restrictionsAllowClipboard = Boolean.parseBoolean(pse.getParameterValue("allowClipboard"));
            }

            if (pse.getParameter("allowShareList ") != null) {
                restrictionsAllowShareList = Boolean.parseBoolean(pse.getParameterValue("allowShareList "));
            }

            if (pse.getParameter("allowMicrophone") != null) {
                restrictionsAllowMicrophone = Boolean.parseBoolean(pse.getParameterValue("allowMicrophone"));
            }

            if (pse.getParameter("enforceKeypad") != null) {
                restrictionsEnforceKeypad = Boolean.parseBoolean(pse.getParameterValue("enforceKeypad"));
            }
        }
    }



    /**
     * Sets every allow flag on and every forced or enforcing option off, so a fresh section counts
     * 0 restrictions. It also resets the list to the whitelist with no group and sets sectionType
     * to restrictionsKnox.
     */
    private void initRestrictionsDefault() {
        logger.debug("initRestrictionsDefault()");

        // allow by default; forced settings, keypad and storage encryption are off
        restrictionsAllowFactoryReset = true;
        restrictionsAllowSettingsChanges = true;
        restrictionsAllowNonMarketApps = true;
        restrictionsAllowBackup = true;
        restrictionsAllowBluetooth = true;
        restrictionsAllowBluetoothTethering = true;
        restrictionsAllowCamera = true;
        restrictionsAllowCellularData = true;
        restrictionsAllowClipboard = true;
        restrictionsAllowNfc = true;
        restrictionsAllowScreenCapture = true;
        restrictionsAllowSdCard = true;
        restrictionsAllowUsbDebugging = true;
        restrictionsAllowUsbTethering = true;
        restrictionsAllowWifi = true;
        restrictionsAllowWifiTethering = true;
        restrictionsAllowUsb = true;
        restrictionsAllowPlayStore = true;
        restrictionsAllowNativeBrowser = true;

        restrictionsAllowSyncWhileRoaming = true;
        restrictionsAllowCellularDataWhileRoaming = true;
        restrictionsAllowVoiceCallsWhileRoaming = true;
        restrictionsAllowCrashReports = true;
        restrictionsAllowLockScreenWidgets = true;
        restrictionsAllowLockScreenCamera = true;

        restrictionsAllowOTAUpgrade = true;
        restrictionsAllowVideoRecording = true;
        restrictionsAllowActivationLock = true;
        restrictionsAllowAirplaneMode = true;
        restrictionsAllowAndroidBeam = true;
        restrictionsAllowAudioRecording = true;
        restrictionsAllowDeveloperMode = true;
        restrictionsAllowFastEncryption = true;
        restrictionsAllowFirmwareRecovery = true;
        restrictionsAllowGoogleAccountsAutoSync = true;
        restrictionsAllowSBeam = true;
        restrictionsAllowSDCardMove = true;
        restrictionsAllowSDCardWrite = true;
        restrictionsAllowSVoice = true;
        restrictionsAllowShareList = true;
        restrictionsAllowUserMobileDataLimit = true;
        restrictionsAllowVpn = true;
        restrictionsAllowWallpaperChange = true;
        restrictionsAllowWifiDirect = true;
        restrictionsAllowMicrophone = true;
        restrictionsAllowMockLocation = true;

        restrictionsAllowTethering = true;
        restrictionsAllowUsbMediaPlayer = true;
        restrictionsSetStorageEncryption = false;
        restrictionsAllowApplicationInstall = true;
        restrictionsAllowMircaCast = true;
        restrictionsAllowRemoveGoogleAccount = true;
        restrictionsAllowSafeMode = true;
        restrictionsAllowSendSms = true;
        restrictionsAllowApplicationUninstall = true;
        restrictionsAllowUnsignedApplications = true;

        restrictionsForceEmergencyCallOnly = false;
        restrictionsForceUseGps = false;
        restrictionsForceUseMobile = false;
        restrictionsForceManualSyncRoaming = false;

        restrictionsAllowMultipleUsers = true;

        restrictionsEnforceKeypad = false;
        restrictionsAllowAccountAddition = true;

        this.selectedKnoxList = "addAppWhiteList";
        this.restrictionsKnoxWhiteOrBlackListAppReputation = null;
        this.restrictionsKnoxWhiteOrBlackListAppReputationSelected = null;
        this.sectionType = "restrictionsKnox";
    }


    /**
     * Premium flags are counted by countForPremiumRestrictions through reflection on the
     * premiumRestrictions name prefix.
     */
    private boolean premiumRestrictionsAllowFirmwareAutoUpdate;

    private boolean premiumRestrictionsEnableODETrustedBootVerification;

    /**
     * Counted when true, like other premiumRestrictionsPrevent fields; the remaining premium flags
     * count when false.
     */
    private boolean premiumRestrictionsPreventAdminInstallation;

    private boolean premiumRestrictionsPreventAdminActivation;

    private boolean premiumRestrictionsSetCCMode;


    /**
     * Rebuilds the restrictions section, restrictionsKnox for container profiles. The chosen app
     * group is reloaded; if it has apps, its id is stored as a profile property and its apps are
     * written as the whitelist or blacklist parameter, otherwise the property is removed.
     * Container profiles store six flags plus account addition, device profiles the full set.
     */
    public void onSaveRestrictions() {
        logger.debug("onSaveRestrictions()");

        String sectionName = "restrictions";
        String name = "SMC Restriction";
        if (isContainerProfile()){
            sectionName = "restrictionsKnox";
            name = "SMC Knox Restriction";
        }

        if (tmpProfileSectionExtended!=null){
            tmpProfileSectionExtended = new ProfileSectionExtended(new ProfileSection(sectionName, "1", tmpProfileSectionExtended.getUuid(), name));
        } else {
            tmpProfileSectionExtended = new ProfileSectionExtended(new ProfileSection(sectionName, "1", UUID.randomUUID().toString(), name));
        }

        // Account addition is written for both profile types.
        tmpProfileSectionExtended.addParameter("allowAccountAddition", String.valueOf(restrictionsAllowAccountAddition ));

        // Reloads the group from the selected id on each save, so the list and the count reflect
        // the current choice.
        restrictionsKnoxWhiteOrBlackListAppReputation = loadAppReputation(restrictionsKnoxWhiteOrBlackListAppReputationSelected);

        AppReputationListJson appRepListJson = loadAppReputationListJson(restrictionsKnoxWhiteOrBlackListAppReputation);
        String managedObjectProperty = "AppReputationIdContainerBlackWhiteList";
        if (!isContainerProfile()) {
            managedObjectProperty = "AppReputationIdRestrictionsBlackWhiteList";
        }
        // An empty or missing group removes the property, so the record keeps no link to a group
        // that is not written.
        if (appRepListJson != null && !appRepListJson.getApps().isEmpty()) {
            profile.setProperty(managedObjectProperty, restrictionsKnoxWhiteOrBlackListAppReputationSelected.toString());

            String sectionParam = "addAppWhiteList";   //default is whiteList
            if ("addAppBlackList".equals(selectedKnoxList)) {        //if black list was selected
                sectionParam = "addAppBlackList";
            }
            try {
                // A write error stops the save with a message before the section is stored.
                AppReputationUtils.addAppReputationListAsWhiteBlackListJsonToExtendedProfileSection(appRepListJson, tmpProfileSectionExtended, sectionParam);
            } catch (Exception e) {
                logger.error("could not write WhiteOrBlackListApps to json", e);
                Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
                return;
            }
        } else {
            profile.removeProperty(managedObjectProperty);
        }


        if ( isContainerProfile() ) {
            tmpProfileSectionExtended.addParameter("allowCamera", String.valueOf(restrictionsAllowCamera ));
            tmpProfileSectionExtended.addParameter("allowScreenCapture", String.valueOf(restrictionsAllowScreenCapture ));
            tmpProfileSectionExtended.addParameter("allowClipboard", String.valueOf(restrictionsAllowClipboard ));
            tmpProfileSectionExtended.addParameter("allowShareList ", String.valueOf(restrictionsAllowShareList ));
            tmpProfileSectionExtended.addParameter("allowMicrophone", String.valueOf(restrictionsAllowMicrophone ));
            tmpProfileSectionExtended.addParameter("enforceKeypad", String.valueOf(restrictionsEnforceKeypad ));
        } else {
            tmpProfileSectionExtended.addParameter("allowFactoryReset", String.valueOf(restrictionsAllowFactoryReset ));
            tmpProfileSectionExtended.addParameter("allowSettingsChanges", String.valueOf(restrictionsAllowSettingsChanges ));
            tmpProfileSectionExtended.addParameter("allowNonMarketApps", String.valueOf(restrictionsAllowNonMarketApps ));
            tmpProfileSectionExtended.addParameter("allowBackup", String.valueOf(restrictionsAllowBackup ));
            tmpProfileSectionExtended.addParameter("allowBluetooth", String.valueOf(restrictionsAllowBluetooth ));
            tmpProfileSectionExtended.addParameter("allowBluetoothTethering", String.valueOf(restrictionsAllowBluetoothTethering ));
            tmpProfileSectionExtended.addParameter("allowCamera", String.valueOf(restrictionsAllowCamera ));
            tmpProfileSectionExtended.addParameter("allowCellularData", String.valueOf(restrictionsAllowCellularData ));
            tmpProfileSectionExtended.addParameter("allowClipboard", String.valueOf(restrictionsAllowClipboard ));
            tmpProfileSectionExtended.addParameter("allowNfc", String.valueOf(restrictionsAllowNfc ));
            tmpProfileSectionExtended.addParameter("allowScreenCapture", String.valueOf(restrictionsAllowScreenCapture ));
            tmpProfileSectionExtended.addParameter("allowUsbDebugging", String.valueOf(restrictionsAllowUsbDebugging ));
            tmpProfileSectionExtended.addParameter("allowSdCard", String.valueOf(restrictionsAllowSdCard ));
            tmpProfileSectionExtended.addParameter("allowUsbTethering", String.valueOf(restrictionsAllowUsbTethering ));
            tmpProfileSectionExtended.addParameter("allowWifi", String.valueOf(restrictionsAllowWifi ));
            tmpProfileSectionExtended.addParameter("allowWifiTethering", String.valueOf(restrictionsAllowWifiTethering ));
            tmpProfileSectionExtended.addParameter("allowAndroidMarket", String.valueOf(restrictionsAllowPlayStore ));
            tmpProfileSectionExtended.addParameter("allowAndroidBrowser", String.valueOf(restrictionsAllowNativeBrowser ));
            tmpProfileSectionExtended.addParameter("allowRoamingSync", String.valueOf(restrictionsAllowSyncWhileRoaming ));
            tmpProfileSectionExtended.addParameter("allowRoamingData", String.valueOf(restrictionsAllowCellularDataWhileRoaming ));
            tmpProfileSectionExtended.addParameter("allowRoamingVoiceCalls", String.valueOf(restrictionsAllowVoiceCallsWhileRoaming ));
            tmpProfileSectionExtended.addParameter("allowCrashReport", String.valueOf(restrictionsAllowCrashReports ));
            tmpProfileSectionExtended.addParameter("allowKeyGuardWidgets", String.valueOf(restrictionsAllowLockScreenWidgets ));
            tmpProfileSectionExtended.addParameter("allowKeyGuardSecureCamera", String.valueOf(restrictionsAllowLockScreenCamera ));
            // One flag drives three parameters, matching the loader, which needs both mass storage
            // and media player true for USB.
            if (restrictionsAllowUsb){
                tmpProfileSectionExtended.addParameter("allowUsbMassStorage", "true");
                tmpProfileSectionExtended.addParameter("allowUsbMediaPlayer", "true");
                tmpProfileSectionExtended.addParameter("allowUsb", "true");
            } else {
                tmpProfileSectionExtended.addParameter("allowUsbMassStorage", "false");
                tmpProfileSectionExtended.addParameter("allowUsbMediaPlayer", "false");
                tmpProfileSectionExtended.addParameter("allowUsb", "false");
            }

            tmpProfileSectionExtended.addParameter("allowOTAUpgrade", String.valueOf( restrictionsAllowOTAUpgrade ));
            tmpProfileSectionExtended.addParameter("allowVideoRecording", String.valueOf( restrictionsAllowVideoRecording ));
            tmpProfileSectionExtended.addParameter("allowActivationLock", String.valueOf( restrictionsAllowActivationLock ));
            tmpProfileSectionExtended.addParameter("allowAirplaneMode", String.valueOf( restrictionsAllowAirplaneMode ));
            tmpProfileSectionExtended.addParameter("allowAndroidBeam", String.valueOf( restrictionsAllowAndroidBeam ));
            tmpProfileSectionExtended.addParameter("allowAudioRecording", String.valueOf( restrictionsAllowAudioRecording ));
            tmpProfileSectionExtended.addParameter("allowDeveloperMode", String.valueOf( restrictionsAllowDeveloperMode ));
            tmpProfileSectionExtended.addParameter("allowFastEncryption", String.valueOf( restrictionsAllowFastEncryption ));
            tmpProfileSectionExtended.addParameter("allowFirmwareRecovery", String.valueOf( restrictionsAllowFirmwareRecovery ));
            tmpProfileSectionExtended.addParameter("allowGoogleAccountsAutoSync", String.valueOf( restrictionsAllowGoogleAccountsAutoSync ));
            tmpProfileSectionExtended.addParameter("allowSBeam", String.valueOf( restrictionsAllowSBeam ));
            tmpProfileSectionExtended.addParameter("allowSDCardMove", String.valueOf( restrictionsAllowSDCardMove ));
            tmpProfileSectionExtended.addParameter("allowSDCardWrite", String.valueOf( restrictionsAllowSDCardWrite ));
            tmpProfileSectionExtended.addParameter("allowSVoice", String.valueOf( restrictionsAllowSVoice ));
            tmpProfileSectionExtended.addParameter("allowShareList ", String.valueOf( restrictionsAllowShareList ));
            tmpProfileSectionExtended.addParameter("allowUserMobileDataLimit", String.valueOf( restrictionsAllowUserMobileDataLimit ));
            tmpProfileSectionExtended.addParameter("allowVpn", String.valueOf( restrictionsAllowVpn ));
            tmpProfileSectionExtended.addParameter("allowWallpaperChange", String.valueOf( restrictionsAllowWallpaperChange ));
            tmpProfileSectionExtended.addParameter("allowWifiDirect", String.valueOf( restrictionsAllowWifiDirect ));
            tmpProfileSectionExtended.addParameter("allowMicrophone", String.valueOf( restrictionsAllowMicrophone ));
            tmpProfileSectionExtended.addParameter("allowMockLocation", String.valueOf( restrictionsAllowMockLocation ));
            tmpProfileSectionExtended.addParameter("allowTethering", String.valueOf( restrictionsAllowTethering ));
            tmpProfileSectionExtended.addParameter("allowUsbMediaPlayer", String.valueOf( restrictionsAllowUsbMediaPlayer ));
            tmpProfileSectionExtended.addParameter("setStorageEncryption", String.valueOf( restrictionsSetStorageEncryption ));

            tmpProfileSectionExtended.addParameter("allowApplicationInstall", String.valueOf( restrictionsAllowApplicationInstall ));
            tmpProfileSectionExtended.addParameter("allowMircaCast", String.valueOf( restrictionsAllowMircaCast ));
            tmpProfileSectionExtended.addParameter("allowRemoveGoogleAccount", String.valueOf( restrictionsAllowRemoveGoogleAccount ));
            tmpProfileSectionExtended.addParameter("allowSafeMode", String.valueOf( restrictionsAllowSafeMode ));
            tmpProfileSectionExtended.addParameter("allowSendSms", String.valueOf( restrictionsAllowSendSms ));
            tmpProfileSectionExtended.addParameter("allowApplicationUninstall", String.valueOf( restrictionsAllowApplicationUninstall ));
            tmpProfileSectionExtended.addParameter("allowUnsignedApplications", String.valueOf( restrictionsAllowUnsignedApplications ));

            tmpProfileSectionExtended.addParameter("forceEmergencyCallOnly", String.valueOf( restrictionsForceEmergencyCallOnly ));
            tmpProfileSectionExtended.addParameter("forceUseGps", String.valueOf( restrictionsForceUseGps ));
            tmpProfileSectionExtended.addParameter("forceUseMobile", String.valueOf( restrictionsForceUseMobile ));
            tmpProfileSectionExtended.addParameter("forceManualSyncRoaming", String.valueOf( restrictionsForceManualSyncRoaming ));
            tmpProfileSectionExtended.addParameter("allowMultipleUsers", String.valueOf( restrictionsAllowMultipleUsers ));
        }

        tmpProfileSectionExtended.setSectionName(Utilities.getLocalizedMessage("config_android_editConfiguration_generalRestrictions"));
        // The count uses the flags just saved and the group loaded above.
        tmpProfileSectionExtended.setDetails(
                countRestrictions() + " " +
                Utilities.getLocalizedMessage("config_android_editConfiguration_generalRestrictions"));

        smcProfileContainer.addOrReplaceProfileSectionExtended(tmpProfileSectionExtended);

        restrictionsConfigured = true;
        tmpProfileSectionExtended = null;

        currentPage = "/content/profiles/android/showProfile.xhtml";
    }



    /**
     * Copies present premium parameters into the fields; missing ones keep current values.
     */
    private void initPremiumRestrictionsFromProfile(ProfileSectionExtended pse){
        logger.debug("initPremiumRestrictionsFromProfile()");

        if (pse.getParameter("allowFirmwareAutoUpdate") != null ){
            premiumRestrictionsAllowFirmwareAutoUpdate = Boolean.parseBoolean(pse.getParameterValue("allowFirmwareAutoUpdate"));
        }
        if (pse.getParameter("enableODETrustedBootVerification") != null ){
            premiumRestrictionsEnableODETrustedBootVerification = Boolean.parseBoolean(pse.getParameterValue("enableODETrustedBootVerification"));
        }
        if (pse.getParameter("preventAdminInstallation") != null ){
            premiumRestrictionsPreventAdminInstallation = Boolean.parseBoolean(pse.getParameterValue("preventAdminInstallation"));
        }
        if (pse.getParameter("preventAdminActivation") != null ){
            premiumRestrictionsPreventAdminActivation = Boolean.parseBoolean(pse.getParameterValue("preventAdminActivation"));
        }
        if (pse.getParameter("setCCMode") != null ){
            premiumRestrictionsSetCCMode = Boolean.parseBoolean(pse.getParameterValue("setCCMode"));
        }
    }


    /**
     * Defaults that count as zero premium restrictions: the allow, enable and CC flags true, the
     * prevent flags false.
     */
    private void initPremiumRestrictionsDefault() {
        logger.debug("initRestrictionsDefault()");

        premiumRestrictionsAllowFirmwareAutoUpdate = true;
        premiumRestrictionsEnableODETrustedBootVerification = true;
        premiumRestrictionsPreventAdminInstallation = false;
        premiumRestrictionsPreventAdminActivation = false;
        premiumRestrictionsSetCCMode = true;
    }



    //-----------------------------------------------------------------------------------------------------------------------
    //                 S A V E       PREMIUM R E S T R I C T I O N S
    //-----------------------------------------------------------------------------------------------------------------------

    public void onSavePremiumRestrictions(){
        logger.debug("onSavePremiumRestrictions()");

        // There is no container variant; the section name is the same for every profile type.
        String sectionName = "premiumRestrictions";
        String name = "SMC Premium Restriction";
        if (tmpProfileSectionExtended!=null){
            tmpProfileSectionExtended = new ProfileSectionExtended(new ProfileSection(sectionName, "1", tmpProfileSectionExtended.getUuid(), name));
        } else {
            tmpProfileSectionExtended = new ProfileSectionExtended(new ProfileSection(sectionName, "1", UUID.randomUUID().toString(), name));
        }

        // All five flags are always written, whatever their value.
        tmpProfileSectionExtended.addParameter("allowFirmwareAutoUpdate", String.valueOf(premiumRestrictionsAllowFirmwareAutoUpdate));
        tmpProfileSectionExtended.addParameter("enableODETrustedBootVerification", String.valueOf(premiumRestrictionsEnableODETrustedBootVerification));
        tmpProfileSectionExtended.addParameter("preventAdminInstallation", String.valueOf(premiumRestrictionsPreventAdminInstallation));
        tmpProfileSectionExtended.addParameter("preventAdminActivation", String.valueOf(premiumRestrictionsPreventAdminActivation));
        tmpProfileSectionExtended.addParameter("setCCMode", String.valueOf(premiumRestrictionsSetCCMode));

        tmpProfileSectionExtended.setSectionName(Utilities.getLocalizedMessage("config_android_editConfiguration_generalPremiumRestrictions"));
        tmpProfileSectionExtended.setDetails(
        countForPremiumRestrictions() + " " +
        Utilities.getLocalizedMessage("config_android_editConfiguration_generalRestrictions"));

        smcProfileContainer.addOrReplaceProfileSectionExtended(tmpProfileSectionExtended);

        premiumRestrictionsConfigured = true;
        tmpProfileSectionExtended = null;

        currentPage = "/content/profiles/android/showProfile.xhtml";
    }



    //-----------------------------------------------------------------------------------------------------------------------
    //                 C O U N T       R E S T R I C T I O N S
    //-----------------------------------------------------------------------------------------------------------------------

    private int countRestrictions() {
        // The counting rule follows the profile type; container profiles only look at their own
        // flags.
        if (isContainerProfile()){
            return countForContainerRestrictions();
        } else {
            return countForDeviceRestrictions();
        }
    }


    /**
     * Counts container restrictions: each of camera, screen capture, clipboard, share list,
     * microphone and account addition that is disallowed, keypad enforcement when on, and one for
     * an app group with apps. Example: camera off and keypad enforced give 2; the defaults give 0.
     */
    private int countForContainerRestrictions() {
        int count = 0;
        if (!restrictionsAllowCamera){
            count++;
        }
        if (!restrictionsAllowScreenCapture){
            count++;
        }
        if (!restrictionsAllowClipboard){
            count++;
        }
        if (!restrictionsAllowShareList){
            count++;
        }
        if (!restrictionsAllowMicrophone){
            count++;
        }
        if (restrictionsEnforceKeypad){
            count++;
        }
        if (!restrictionsAllowAccountAddition){
            count++;
        }
        if (restrictionsKnoxWhiteOrBlackListAppReputationSelected != null &&
            restrictionsKnoxWhiteOrBlackListAppReputation != null &&
            !restrictionsKnoxWhiteOrBlackListAppReputation.getAppList().isEmpty()) {
            count++;
        }
        return count;
    }


    /**
     * Counts device restrictions by reflection over this class's boolean fields starting with
     * restrictions, skipping restrictionsConfigured, restrictionsEnforceKeypad and
     * restrictionsAllowAccountAddition. Fields starting SetStorageEncryption, Prevent, Enforce or
     * Force count when true, the rest when false; account addition and a non-empty app group add
     * one each. Defaults give 0; camera off plus forced GPS gives 2.
     */
    private int countForDeviceRestrictions() {
        int count = 0;

        // Fields of other types, such as the Long group id, are filtered out by the boolean type
        // test below.
        Field[] fields = this.getClass().getDeclaredFields();
        for (Field field : fields) {
            if (field.getName().startsWith("restrictions") &&
                !field.getName().startsWith("restrictionsConfigured") &&
                "boolean".equals(field.getType().getSimpleName())) {
                try {
                    // These two are left out here; account addition is counted once after the
                    // loop, and keypad enforcement not at all for devices.
                    if (!"restrictionsEnforceKeypad".equals(field.getName()) && !"restrictionsAllowAccountAddition".equals(field.getName())) {
                        if ((field.getName().startsWith("restrictionsSetStorageEncryption"))
                                || (field.getName().startsWith("restrictionsPrevent"))
                                || (field.getName().startsWith("restrictionsEnforce"))
                                || (field.getName().startsWith("restrictionsForce"))) {
                            if (field.getBoolean(this)) {
                                count++;
                            }
                        } else {
                            if (!field.getBoolean(this)) {
                                count++;
                            }
                        }
                    }
                } catch (IllegalArgumentException | IllegalAccessException e) {
                    // A reflection error only logs and shows a message; counting continues with
                    // the next field.
                    logger.error("could not count restrictions", e);
                    Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
                }
            }
        }
        if (!restrictionsAllowAccountAddition){
            count++;
        }
        if (restrictionsKnoxWhiteOrBlackListAppReputationSelected != null &&
            restrictionsKnoxWhiteOrBlackListAppReputation != null &&
            !restrictionsKnoxWhiteOrBlackListAppReputation.getAppList().isEmpty()) {
            count++;
        }
        return count;
    }

    /**
     * App protection complexity "0" to "5" from selectableAppProtectionPwdComplexity; null stores
     * no parameter.
     */
    private String appProtectionPwdComplexity;

    private List<SelectItem> selectableAppProtectionPwdComplexity;

    /**
     * Grace period value, one of 1, 2, 5, 10 or 15; new sections start with 5.
     */
    private String appProtectionMaxGracePeriod;

    private List<SelectItem> selectableAppProtectionMaxGracePeriod;

    private String easUser;

    private String easServerPassword;

    private String easDomain;

    /**
     * Look-back choice 1 to 5 from selectableEasSyncLookBacks, stored as syncLookback.
     */
    private String easSyncLookback;

    /**
     * Sync interval: -2 automatic push, -1 never, otherwise minutes from 5 to 60, as the label
     * keys name them.
     */
    private String easSyncInterval;

    private String easSenderName;

    /**
     * Name of the client certificate; the none entry is not stored.
     */
    private String easIdentityCertificate;

    private boolean easUseTls;

    private boolean easIsDefault;

    private boolean easAcceptAllCertificates;

    private boolean easAllowEmailForwarding;

    private boolean easAllowHtmlEmail;

    private boolean easSyncCalendar;

    private boolean easSyncContacts;

    private boolean easSyncTasks;

    private boolean easSyncNotes;

    /**
     * Attachment size limit in bytes as text; null or empty stores no parameter.
     */
    private String easIncomingAttachmentSize;

    private List<SelectItem> selectableEasSyncLookBacks;

    private List<SelectItem> selectableEasSyncIntervals;

    private List<SelectItem> selectableEasIncomingAttachmentSize;

    private List<SelectItem> selectableEasMaxCalendarAgeFilter;

    private List<SelectItem> selectableEasMaxEmailAgeFilter;

    private List<SelectItem> selectableEasPastDaysToSync;


    /**
     * Reflective count over boolean fields starting premiumRestrictions, skipping
     * premiumRestrictionsConfigured: Prevent and Enforce fields count when true, the rest when
     * false. Example: firmware auto update off and admin installation prevented give 2; the
     * defaults give 0.
     */
    private int countForPremiumRestrictions() {
        int count = 0;
        Field[] fields = this.getClass().getDeclaredFields();

        for (Field field : fields) {
            if (field.getName().startsWith("premiumRestrictions") &&
                    !field.getName().startsWith("premiumRestrictionsConfigured") &&
                    "boolean".equals(field.getType().getSimpleName())) {
                try {
                    if (field.getName().startsWith("premiumRestrictionsPrevent") ||
                            field.getName().startsWith("premiumRestrictionsEnforce")) {
                        if (field.getBoolean(this)) {
                            ++count;
                        }
                    } else {
                        if (!field.getBoolean(this)) {
                            ++count;
                        }
                    }
                } catch (IllegalArgumentException | IllegalAccessException e) {
                    logger.error("could not count premium restrictions", e);
                    Utilities.addGlobalMessageToContext("error_occurred",
                            "error_occurred", FacesMessage.SEVERITY_ERROR);
                }
            }
        }
        return count;
    }


    /**
     * Complexity values 0 to 5 run from none through 4 and 6 digit PINs to 6, 8 and 10 character
     * passwords, as the label keys name them; grace periods are plain numbers.
     */
    private void initAppProtectionSelectables() {
        logger.debug("initAppProtectionSelectables()");

        selectableAppProtectionPwdComplexity = new ArrayList<SelectItem>();
        selectableAppProtectionPwdComplexity.add(new SelectItem("0", Utilities
                .getLocalizedMessage("config_android_editConfiguration_appProtection_pwdComplexityNone")));
        selectableAppProtectionPwdComplexity.add(new SelectItem("1", Utilities
                .getLocalizedMessage("config_android_editConfiguration_appProtection_pwdComplexity4DigitPin")));
        selectableAppProtectionPwdComplexity.add(new SelectItem("2", Utilities
                .getLocalizedMessage("config_android_editConfiguration_appProtection_pwdComplexity6DigitPin")));
        selectableAppProtectionPwdComplexity.add(new SelectItem("3", Utilities
                .getLocalizedMessage("config_android_editConfiguration_appProtection_pwdComplexity6CharPassword")));
        selectableAppProtectionPwdComplexity.add(new SelectItem("4", Utilities
                .getLocalizedMessage("config_android_editConfiguration_appProtection_pwdComplexity8CharPassword")));
        selectableAppProtectionPwdComplexity.add(new SelectItem("5", Utilities
                .getLocalizedMessage("config_android_editConfiguration_appProtection_pwdComplexity10CharPassword")));

        selectableAppProtectionMaxGracePeriod = new ArrayList<SelectItem>();
        selectableAppProtectionMaxGracePeriod.add(new SelectItem("1", "1"));
        selectableAppProtectionMaxGracePeriod.add(new SelectItem("2", "2"));
        selectableAppProtectionMaxGracePeriod.add(new SelectItem("5", "5"));
        selectableAppProtectionMaxGracePeriod.add(new SelectItem("10", "10"));
        selectableAppProtectionMaxGracePeriod.add(new SelectItem("15", "15"));
    }


    /**
     * Copies grace period and complexity, then loads the app group only when the section has an
     * appList parameter with descriptions and the profile has the group property. The appList
     * parameter is cast to AppList, so it must hold that type.
     */
    private void initAppProtectionFromProfile(ProfileSectionExtended pse) {
        logger.debug("initAppProtectionFromProfile()");
        tmpProfileSectionExtended = pse;
        if (tmpProfileSectionExtended.getParameter("gracePeriod") != null) {
            this.appProtectionMaxGracePeriod = tmpProfileSectionExtended.getParameterValue("gracePeriod");
        }
        if (tmpProfileSectionExtended.getParameter("pwdComplexity") != null) {
            this.appProtectionPwdComplexity = tmpProfileSectionExtended.getParameterValue("pwdComplexity");
        }

        final String appReputationManagedObjectPropertyKey = "AppReputationIdForAppProtection";
        if (tmpProfileSectionExtended.getParameter("appList") != null &&
                ((AppList) (Object) tmpProfileSectionExtended.getParameter("appList")).getAppDescriptions() != null &&
                profile.getPropertyValue(appReputationManagedObjectPropertyKey) != null) {
            this.appProtectionAppReputation = this.loadAppReputation(appReputationManagedObjectPropertyKey);
            if (this.appProtectionAppReputation != null) {
                this.appProtectionAppReputationSelected = this.appProtectionAppReputation.getAppReputationId();
            }
        }
    }


    /**
     * Same as app protection for the blockList parameter and the AppReputationIdForAppControl
     * property; app control has no other fields.
     */
    private void initAppControlFromProfile(ProfileSectionExtended pse) {
        logger.debug("initAppControlFromProfile()");
        tmpProfileSectionExtended = pse;

        final String appReputationManagedObjectPropertyKey = "AppReputationIdForAppControl";
        if (tmpProfileSectionExtended.getParameter("blockList") != null &&
                ((AppList) (Object) tmpProfileSectionExtended.getParameter("blockList")).getAppDescriptions() != null &&
                profile.getPropertyValue(appReputationManagedObjectPropertyKey) != null) {
            this.appControlAppReputation = this.loadAppReputation(appReputationManagedObjectPropertyKey);
            if (this.appControlAppReputation != null) {
                this.appControlAppReputationSelected = this.appControlAppReputation.getAppReputationId();
            }
        }
    }


    /**
     * Grace period 5, no complexity and no group; sets sectionType to appProtection.
     */
    private void initAppProtectionDefault() {
        logger.debug("initAppProtectionDefault()");
        this.appProtectionMaxGracePeriod = "5";
        this.appProtectionPwdComplexity = null;
        this.appProtectionAppReputation = null;
        this.appProtectionAppReputationSelected = null;
        sectionType = "appProtection";
    }


    /**
     * Clears the group and selection and sets sectionType to applicationControl.
     */
    private void initAppControlDefault() {
        logger.debug("initAppControlDefault()");
        this.appControlAppReputation = null;
        this.appControlAppReputationSelected = null;
        sectionType = "applicationControl";
    }


    /**
     * Requires a selected group with at least one app; otherwise it shows an error and keeps the
     * page. On success it rebuilds the section with ap_mode 1, optional grace period and
     * complexity and the group's apps as appList, stores the group id on the profile and shows the
     * app count.
     */
    public void onSaveAppProtection() {
        logger.debug("onSaveAppProtection()");
        this.appProtectionAppReputation = this.loadAppReputation(this.appProtectionAppReputationSelected);
        AppReputationListJson appRepListJson = this.loadAppReputationListJson(this.appProtectionAppReputation);
        if (appRepListJson == null || appRepListJson.getApps().isEmpty()) {
            Utilities.addGlobalMessageToContext("general_app_group_required","general_app_group_required", FacesMessage.SEVERITY_ERROR);
        } else {
            if (tmpProfileSectionExtended != null) {
                tmpProfileSectionExtended =
                        new ProfileSectionExtended(new ProfileSection("appProtection", "1", tmpProfileSectionExtended.getUuid(), "App Protection Configuration"));
            } else {
                tmpProfileSectionExtended =
                        new ProfileSectionExtended(new ProfileSection("appProtection", "1", UUID.randomUUID().toString(), "App Protection Configuration"));
            }
            tmpProfileSectionExtended.addParameter("ap_mode", "1");
            if (this.appProtectionMaxGracePeriod != null) {
                tmpProfileSectionExtended.addParameter("gracePeriod", this.appProtectionMaxGracePeriod);
            }
            if(this.appProtectionPwdComplexity != null) {
                tmpProfileSectionExtended.addParameter("pwdComplexity", this.appProtectionPwdComplexity);
            }

            String details = "0";

            // The group id goes on the record so init can reload the group when the profile is
            // opened again.
            this.profile.setProperty("AppReputationIdForAppProtection", this.appProtectionAppReputation.getAppReputationId()
                    .toString());
            AppReputationUtils.addAppReputationListAsAppDescriptionListToExtendedProfileSection(appRepListJson,
                    tmpProfileSectionExtended, "appList");
            details = String.valueOf(appRepListJson.getApps().size());

            tmpProfileSectionExtended.setSectionName(Utilities
                    .getLocalizedMessage("config_android_editConfiguration_generalAppProtection"));
            tmpProfileSectionExtended.setDescription(appProtectionAppReputation.getName());
            tmpProfileSectionExtended.setDetails(details
                    + " "
                    + Utilities
                    .getLocalizedMessage("config_android_editConfiguration_appProtection_protectedApps"));
            smcProfileContainer.addOrReplaceProfileSectionExtended(tmpProfileSectionExtended);
            appProtectionConfigured = true;
            tmpProfileSectionExtended = null;
            currentPage = "/content/profiles/android/showProfile.xhtml";
        }
    }


    /**
     * Same flow as onSaveAppProtection for application control: a group with apps is required, its
     * apps are written as blockList and its id is kept under AppReputationIdForAppControl.
     */
    public void onSaveAppControl() {
        logger.debug("onSaveAppControl()");
        this.appControlAppReputation = this.loadAppReputation(this.appControlAppReputationSelected);
        AppReputationListJson appRepListJson = this.loadAppReputationListJson(this.appControlAppReputation);
        if (appRepListJson == null || appRepListJson.getApps().isEmpty()) {
            Utilities.addGlobalMessageToContext("general_app_group_required","general_app_group_required", FacesMessage.SEVERITY_ERROR);
        } else {
            if (tmpProfileSectionExtended != null) {
                tmpProfileSectionExtended =
                        new ProfileSectionExtended(new ProfileSection("applicationControl", "1", tmpProfileSectionExtended.getUuid(), "App Control Configuration"));
            } else {
                tmpProfileSectionExtended =
                        new ProfileSectionExtended(new ProfileSection("applicationControl", "1", UUID.randomUUID().toString(), "App Control Configuration"));
            }
            String details = "0";
            this.profile.setProperty("AppReputationIdForAppControl", this.appControlAppReputation.getAppReputationId()
                    .toString());
            AppReputationUtils.addAppReputationListAsAppDescriptionListToExtendedProfileSection(appRepListJson,
                    tmpProfileSectionExtended, "blockList");
            details = String.valueOf(appRepListJson.getApps().size());
            tmpProfileSectionExtended.setSectionName(Utilities
                    .getLocalizedMessage("config_android_editConfiguration_generalAppControl"));
            tmpProfileSectionExtended.setDescription(appControlAppReputation.getName());
            tmpProfileSectionExtended.setDetails(details
                    + " "
                    + Utilities.getLocalizedMessage("config_android_editConfiguration_appProtection_protectedApps"));

            smcProfileContainer.addOrReplaceProfileSectionExtended(tmpProfileSectionExtended);
            appControlConfigured = true;
            tmpProfileSectionExtended = null;
            currentPage = "/content/profiles/android/showProfile.xhtml";
        }
    }


    /**
     * Builds the EAS option lists. Attachment size values are byte counts shown in megabytes, e.g.
     * 3145728 = 3 × 1048576 shown as 3. The unlimited entry has a null value, which onSaveEas
     * stores as no parameter.
     */
    private void initEasSelectbales() {
        logger.debug("initEasSelectbales()");
        selectableEasSyncLookBacks = new ArrayList<SelectItem>();
        selectableEasSyncLookBacks.add(new SelectItem("1", Utilities
                .getLocalizedMessage("config_appleiphone_editConfiguration_eas_periodSyncEmails_settings_oneDay")));
        selectableEasSyncLookBacks.add(new SelectItem("2", Utilities
                .getLocalizedMessage("config_android_editConfiguration_eas_periodSyncEmails_settings_threeDays")));
        selectableEasSyncLookBacks.add(new SelectItem("3", Utilities
                .getLocalizedMessage("config_android_editConfiguration_eas_periodSyncEmails_settings_oneWeek")));
        selectableEasSyncLookBacks.add(new SelectItem("4", Utilities
                .getLocalizedMessage("config_android_editConfiguration_eas_periodSyncEmails_settings_twoWeeks")));
        selectableEasSyncLookBacks.add(new SelectItem("5", Utilities
                .getLocalizedMessage("config_android_editConfiguration_eas_periodSyncEmails_settings_oneMonths")));

        selectableEasSyncIntervals = new ArrayList<SelectItem>();
        selectableEasSyncIntervals.add(new SelectItem("-2", Utilities
                .getLocalizedMessage("config_android_editConfiguration_eas_syncInterval_settings_automaticPush")));
        selectableEasSyncIntervals.add(new SelectItem("-1", Utilities
                .getLocalizedMessage("config_android_editConfiguration_eas_syncInterval_settings_never")));
        selectableEasSyncIntervals.add(new SelectItem("5", Utilities
                .getLocalizedMessage("config_android_editConfiguration_eas_syncInterval_settings_fiveMinutes")));
        selectableEasSyncIntervals.add(new SelectItem("10", Utilities
                .getLocalizedMessage("config_android_editConfiguration_eas_syncInterval_settings_tenMinutes")));
        selectableEasSyncIntervals.add(new SelectItem("15", Utilities
                .getLocalizedMessage("config_android_editConfiguration_eas_syncInterval_settings_fifteenMinutes")));
        selectableEasSyncIntervals.add(new SelectItem("30", Utilities
                .getLocalizedMessage("config_android_editConfiguration_eas_syncInterval_settings_thirtyMinutes")));
        selectableEasSyncIntervals.add(new SelectItem("60", Utilities
                .getLocalizedMessage("config_android_editConfiguration_eas_syncInterval_settings_oneHour")));


        selectableEasIncomingAttachmentSize = new ArrayList<SelectItem>();
        selectableEasIncomingAttachmentSize.add(new SelectItem("0",Utilities.getLocalizedMessage("general_none")));
        selectableEasIncomingAttachmentSize.add(new SelectItem("1048576", "1"));
        selectableEasIncomingAttachmentSize.add(new SelectItem("3145728", "3"));
        selectableEasIncomingAttachmentSize.add(new SelectItem("5242880", "5"));
        selectableEasIncomingAttachmentSize.add(new SelectItem("10485760", "10"));
        selectableEasIncomingAttachmentSize.add(new SelectItem(null, Utilities
                .getLocalizedMessage("config_appleiphone_editConfiguration_eas_periodSyncEmails_settings_unlimited")));

        selectableEasMaxCalendarAgeFilter = new ArrayList<SelectItem>();
        selectableEasMaxCalendarAgeFilter.add(new SelectItem("0", Utilities
                .getLocalizedMessage("config_appleiphone_editConfiguration_eas_periodSyncEmails_settings_unlimited")));
        selectableEasMaxCalendarAgeFilter.add(new SelectItem("4", Utilities
                .getLocalizedMessage("config_appleiphone_editConfiguration_eas_periodSyncEmails_settings_twoWeeks")));
        selectableEasMaxCalendarAgeFilter.add(new SelectItem("5", Utilities
                .getLocalizedMessage("config_appleiphone_editConfiguration_eas_periodSyncEmails_settings_oneMonths")));
        selectableEasMaxCalendarAgeFilter.add(new SelectItem("6", Utilities
                .getLocalizedMessage("config_appleiphone_editConfiguration_eas_periodSyncEmails_settings_threeMonths")));
        selectableEasMaxCalendarAgeFilter.add(new SelectItem("7", Utilities
                .getLocalizedMessage("config_appleiphone_editConfiguration_eas_periodSyncEmails_settings_sixMonths")));

        selectableEasMaxEmailAgeFilter = new ArrayList<SelectItem>();
        selectableEasMaxEmailAgeFilter.add(new SelectItem("0", Utilities
                .getLocalizedMessage("config_appleiphone_editConfiguration_eas_periodSyncEmails_settings_unlimited")));
        selectableEasMaxEmailAgeFilter.add(new SelectItem("1", Utilities
                .getLocalizedMessage("config_appleiphone_editConfiguration_eas_periodSyncEmails_settings_oneDay")));
        selectableEasMaxEmailAgeFilter.add(new SelectItem("2", Utilities
                .getLocalizedMessage("config_appleiphone_editConfiguration_eas_periodSyncEmails_settings_threeDays")));
        selectableEasMaxEmailAgeFilter.add(new SelectItem("3", Utilities
                .getLocalizedMessage("config_appleiphone_editConfiguration_eas_periodSyncEmails_settings_oneWeek")));
        selectableEasMaxEmailAgeFilter.add(new SelectItem("4", Utilities
                .getLocalizedMessage("config_appleiphone_editConfiguration_eas_periodSyncEmails_settings_twoWeeks")));
        selectableEasMaxEmailAgeFilter.add(new SelectItem("5", Utilities
                .getLocalizedMessage("config_appleiphone_editConfiguration_eas_periodSyncEmails_settings_oneMonths")));

        selectableEasPastDaysToSync = new ArrayList<SelectItem>();
        selectableEasPastDaysToSync.add(new SelectItem("1", Utilities
                .getLocalizedMessage("config_appleiphone_editConfiguration_eas_periodSyncEmails_settings_oneDay")));
        selectableEasPastDaysToSync.add(new SelectItem("2", Utilities
                .getLocalizedMessage("config_appleiphone_editConfiguration_eas_periodSyncEmails_settings_threeDays")));
        selectableEasPastDaysToSync.add(new SelectItem("3", Utilities
                .getLocalizedMessage("config_appleiphone_editConfiguration_eas_periodSyncEmails_settings_oneWeek")));
        selectableEasPastDaysToSync.add(new SelectItem("4", Utilities
                .getLocalizedMessage("config_appleiphone_editConfiguration_eas_periodSyncEmails_settings_twoWeeks")));
        selectableEasPastDaysToSync.add(new SelectItem("5", Utilities
                .getLocalizedMessage("config_appleiphone_editConfiguration_eas_periodSyncEmails_settings_oneMonths")));
    }


    /**
     * Copies an EAS section into the fields. The server address is put back together as
     * host/prefix when a serverPathPrefix exists. Boolean keys read a missing value as false, and
     * setDataSyncs is split into the four sync flags, which are only set to true here.
     */
    private void initEasFromProfile(ProfileSectionExtended pse) {
        logger.debug("initEasFromProfile()");
        tmpProfileSectionExtended = pse;
        String tmpEasServerHost = null;
        String tmpEasServerPathPrefix = null;

        if (tmpProfileSectionExtended.getParameter("displayName") != null) {
            this.easDisplayName = tmpProfileSectionExtended.getParameterValue("displayName");
        }
        if (tmpProfileSectionExtended.getParameter("emailAddress") != null) {
            this.easEmailAddress = tmpProfileSectionExtended.getParameterValue("emailAddress");
        }
        if (tmpProfileSectionExtended.getParameter("easUser") != null) {
            this.easUser = tmpProfileSectionExtended.getParameterValue("easUser");
        }
        if (tmpProfileSectionExtended.getParameter("serverPassword") != null) {
            this.easServerPassword = tmpProfileSectionExtended.getParameterValue("serverPassword");
        }
        if (tmpProfileSectionExtended.getParameter("easDomain") != null) {
            this.easDomain = tmpProfileSectionExtended.getParameterValue("easDomain");
        }
        if (tmpProfileSectionExtended.getParameter("syncLookback") != null) {
            this.easSyncLookback = tmpProfileSectionExtended.getParameterValue("syncLookback");
        }
        if (tmpProfileSectionExtended.getParameter("syncInterval") != null) {
            this.easSyncInterval = tmpProfileSectionExtended.getParameterValue("syncInterval");
        }
        if (tmpProfileSectionExtended.getParameter("senderName") != null) {
            this.easSenderName = tmpProfileSectionExtended.getParameterValue("senderName");
        }

        // Read without a presence check; a null prefix means the host alone is the address.
        tmpEasServerPathPrefix = tmpProfileSectionExtended.getParameterValue("serverPathPrefix");
        if (tmpProfileSectionExtended.getParameter("serverAddress") != null) {
            tmpEasServerHost = tmpProfileSectionExtended.getParameterValue("serverAddress");
        }

        this.easIdentityCertificate = tmpProfileSectionExtended.getParameterValue("clientCertificate");
        // Boolean.parseBoolean returns false for null, so absent SSL, TLS, default and accept-all
        // values read as off.
        this.easUseSsl = Boolean.parseBoolean(tmpProfileSectionExtended.getParameterValue("useSsl"));
        this.easUseTls = Boolean.parseBoolean(tmpProfileSectionExtended.getParameterValue("useTls"));
        this.easIsDefault = Boolean.parseBoolean(tmpProfileSectionExtended.getParameterValue("isDefault"));
        this.easAcceptAllCertificates =
                Boolean.parseBoolean(tmpProfileSectionExtended.getParameterValue("acceptAllCertificates"));

        if (tmpEasServerPathPrefix != null) {
            // Example: serverAddress srv and prefix a/b give srv/a/b, which onSaveEas splits back
            // the same way.
            easServerAddress = tmpEasServerHost + "/" + tmpEasServerPathPrefix;
        } else {
            easServerAddress = tmpEasServerHost;
        }

        if (tmpProfileSectionExtended.getParameter("allowEmailForwarding") != null) {
            this.easAllowEmailForwarding = Boolean.parseBoolean(tmpProfileSectionExtended
                    .getParameterValue("allowEmailForwarding"));
        }

        if (tmpProfileSectionExtended.getParameter("allowHtmlEmail") != null) {
            this.easAllowHtmlEmail = Boolean.parseBoolean(tmpProfileSectionExtended.getParameterValue("allowHtmlEmail"));
        }
        // setDataSyncs is a sum of flags: 8 = notes, 4 = tasks, 2 = contacts, 1 = calendar
        if (tmpProfileSectionExtended.getParameter("setDataSyncs") != null) {
            // Decoded by subtracting the weights from the highest: 11 gives notes (11-8=3), skips
            // tasks, then contacts (3-2=1) and calendar (1-1=0).
            int pimSyncTmp = Integer.parseInt(tmpProfileSectionExtended.getParameterValue("setDataSyncs"));

            if ((pimSyncTmp - Integer.parseInt("8")) >= 0) {
                this.easSyncNotes = true;
                pimSyncTmp -= Integer.parseInt("8");
            }
            if ((pimSyncTmp - Integer.parseInt("4")) >= 0) {
                this.easSyncTasks = true;
                pimSyncTmp -= Integer.parseInt("4");
            }
            if ((pimSyncTmp - Integer.parseInt("2")) >= 0) {
                this.easSyncContacts = true;
                pimSyncTmp -= Integer.parseInt("2");
            }
            if ((pimSyncTmp - Integer.parseInt("1")) >= 0) {
                this.easSyncCalendar = true;
                pimSyncTmp -= Integer.parseInt("1");
            }
        }

        if (tmpProfileSectionExtended.getParameter("setIncomingAttachmentsSize") != null) {
            this.easIncomingAttachmentSize = tmpProfileSectionExtended.getParameterValue("setIncomingAttachmentsSize");
        } else {
            // A missing size means unlimited, matching the null-valued option.
            this.easIncomingAttachmentSize = null;
        }
    }

    private List<SelectItem> selectableWifiPhase2AuthType;

    private List<SelectItem> selectableWifiPhase2EapPeapAuthType;

    private List<SelectItem> wifiCaCertificates;

    private String wifiPasswordEap;

    private String wifiAnonymousIdentity;

    private String wifiCaCertificate;

    private String wifiClientCertificate;

    private String wifiPhase2AuthType;

    private String wifiPrivateKeyForEapTls;

    private String wifiUserIdentityForEap;

    private String wifiWepKeyIndex = "0";

    private String wifiPasswordForEap;

    private String wifiPassword;

    private boolean showWifiEap = false;

    private boolean showWifiCodeForPskAndWep = false;

    private boolean showWifiPhase2 = false;

    private boolean showPhase2ForEapPeap = false;

    private List<SelectItem> selectableVpnCiscoCertTypes;

    private String vpnClientCert;

    private String vpnCaCert;

    private String vpnIpsecPsk;

    private String vpnUserPassword;

    private String vpnUsername;

    private String vpnCiscoCertType;

    private boolean showVpnCiscoClientCertType;

    private boolean showVpnClientCert;

    private boolean showVpnCaCert;

    private boolean showVpnUserPassword;

    private boolean showVpnUsername;

    private boolean showVpnIpsecPsk;


    //<editor-fold defaultstate="collapsed" desc="EAS">
    private void initEasDefault() {
        // Email address, user and sender start as %_..._% placeholder tokens kept as literal text;
        // SSL starts on, everything else off or null.
        logger.debug("initEasDefault()");
        easDisplayName = null;
        easEmailAddress = "%_EMAILADDRESS_%";
        easUser = "%_USERNAME_%";
        easServerPassword = null;
        easDomain = null;
        easSyncLookback = null;
        easSyncInterval = null;
        easSenderName = "%_EMAILADDRESS_%";
        easServerAddress = null;
        easIdentityCertificate = null;
        easUseSsl = true;
        easUseTls = false;
        easIsDefault = false;
        easAcceptAllCertificates = false;
        easAllowEmailForwarding = false;
        easAllowHtmlEmail = false;
        easSyncCalendar = false;
        easSyncContacts = false;
        easSyncTasks = false;
        easSyncNotes = false;
        easIncomingAttachmentSize = null;
    }


    /**
     * Rebuilds the EAS section, exchangeAccountKnox for container profiles, named by the display
     * name. The typed server address loses an http or https prefix and is split at the first slash
     * into host and path prefix. Identity, server and boolean parameters are always written;
     * client certificate, path prefix and attachment size only when set.
     */
    public void onSaveEas() {
        logger.debug("onSaveEas()");
        String sectionName = "exchangeAccount";
        if(isContainerProfile()){
            sectionName = "exchangeAccountKnox";
        }
        if (tmpProfileSectionExtended != null) {
            tmpProfileSectionExtended = new ProfileSectionExtended(new ProfileSection(sectionName, "1",
                    tmpProfileSectionExtended.getUuid(), easDisplayName));
        } else {
            tmpProfileSectionExtended = new ProfileSectionExtended(new ProfileSection(sectionName, "1",
                    UUID.randomUUID().toString(), easDisplayName));
        }
        String tmpEasServerHost = null;
        String tmpEasServerPathPrefix = null;
        // easServerAddress must be set. The prefix test ignores case, and the stripped form
        // replaces the field, so the details below show the address without scheme.
        if(easServerAddress.toLowerCase().startsWith("http://")){
            easServerAddress = easServerAddress.substring("http://".length());
        }
        else if(easServerAddress.toLowerCase().startsWith("https://")){
            easServerAddress = easServerAddress.substring("https://".length());
        }
        // Split "host/path" into the server host and an optional path prefix
        String[] split = easServerAddress.split("/", 2);
        tmpEasServerHost = split[0];
        if(split.length > 1){
            tmpEasServerPathPrefix = split[1];
        }
        tmpProfileSectionExtended.addParameter("displayName", easDisplayName);
        tmpProfileSectionExtended.addParameter("emailAddress", easEmailAddress);
        tmpProfileSectionExtended.addParameter("easUser", easUser);
        tmpProfileSectionExtended.addParameter("serverPassword", easServerPassword);
        tmpProfileSectionExtended.addParameter("easDomain", easDomain);
        tmpProfileSectionExtended.addParameter("syncLookback", easSyncLookback);
        tmpProfileSectionExtended.addParameter("syncInterval", easSyncInterval);
        tmpProfileSectionExtended.addParameter("senderName", easSenderName);
        tmpProfileSectionExtended.addParameter("serverAddress", tmpEasServerHost);
        if (tmpEasServerPathPrefix != null && !tmpEasServerPathPrefix.isEmpty()) {
            tmpProfileSectionExtended.addParameter("serverPathPrefix", tmpEasServerPathPrefix);
        }
        tmpProfileSectionExtended.addParameter("useSsl", String.valueOf(easUseSsl));
        tmpProfileSectionExtended.addParameter("useTls", String.valueOf(easUseTls));
        tmpProfileSectionExtended.addParameter("isDefault", String.valueOf(easIsDefault));
        tmpProfileSectionExtended.addParameter("acceptAllCertificates", String.valueOf(easAcceptAllCertificates));
        if (easIdentityCertificate != null && !easIdentityCertificate.isEmpty() && !easIdentityCertificate.equals(" - - - ")) {
            tmpProfileSectionExtended.addParameter("clientCertificate", easIdentityCertificate);
        }
        tmpProfileSectionExtended.addParameter("allowEmailForwarding", String.valueOf(easAllowEmailForwarding));
        tmpProfileSectionExtended.addParameter("allowHtmlEmail", String.valueOf(easAllowHtmlEmail));
        // Bit mask of synced data: notes 8, tasks 4, contacts 2, calendar 1
        int pimSyncTmp = 0;
        if (easSyncNotes) {
            pimSyncTmp += Integer.parseInt("8");
        }
        if (easSyncTasks) {
            pimSyncTmp += Integer.parseInt("4");
        }
        if (easSyncContacts) {
            pimSyncTmp += Integer.parseInt("2");
        }
        if (easSyncCalendar) {
            pimSyncTmp += Integer.parseInt("1");
        }
        // Example: notes and tasks on give 8+4=12.
        tmpProfileSectionExtended.addParameter("setDataSyncs", String.valueOf(pimSyncTmp));
        if (easIncomingAttachmentSize != null && !easIncomingAttachmentSize.isEmpty()) {
            tmpProfileSectionExtended.addParameter("setIncomingAttachmentsSize", String.valueOf(easIncomingAttachmentSize));
        }

        tmpProfileSectionExtended.setSectionName(Utilities.getLocalizedMessage("config_android_editConfiguration_generalEas"));
        tmpProfileSectionExtended.setDescription(easDisplayName);
        String ssl = "";
        if (easUseSsl) {
            ssl = ", SSL";
        }
        tmpProfileSectionExtended.setDetails(easServerAddress + ", " + easEmailAddress + ssl);

        smcProfileContainer.addOrReplaceProfileSectionExtended(tmpProfileSectionExtended);
        tmpProfileSectionExtended = null;
        currentPage = "/content/profiles/android/showProfile.xhtml";
    }

    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="WiFi">
    private void initWifiSelectables() {
        // Builds the wifi lists. The EAP labels get three bracketed suffixes from localized keys,
        // which is why summaries use the plain EAP names rather than these labels.
        logger.debug("initWifiSelectables()");
        selectableWifiSecurityTypes = new ArrayList<>();
        selectableWifiSecurityTypes.add(new SelectItem("none", Utilities.getLocalizedMessage("general_none")));
        selectableWifiSecurityTypes.add(new SelectItem("wep", Utilities.getLocalizedMessage("config_android_editConfiguration_wifi_wep")));
        selectableWifiSecurityTypes.add(new SelectItem("psk", Utilities.getLocalizedMessage("config_android_editConfiguration_wifi_psk")));
        selectableWifiSecurityTypes.add(new SelectItem("eap-peap", Utilities.getLocalizedMessage("config_android_editConfiguration_wifi_eapPeap")
                + " [" + Utilities.getLocalizedMessage("general_label_android_safe2")
                + "] [" + Utilities.getLocalizedMessage("general_label_android_lg40")
                + "] [" + Utilities.getLocalizedMessage("general_label_android_sony5") + "]"));
        selectableWifiSecurityTypes.add(new SelectItem("eap-tls", Utilities.getLocalizedMessage("config_android_editConfiguration_wifi_eapTls")
                + " [" + Utilities.getLocalizedMessage("general_label_android_safe2") + "] ["
                + Utilities.getLocalizedMessage("general_label_android_lg40") + "] ["
                + Utilities.getLocalizedMessage("general_label_android_sony5") + "]"));
        selectableWifiSecurityTypes.add(new SelectItem("eap-ttls", Utilities.getLocalizedMessage("config_android_editConfiguration_wifi_eapTtls")
                + " [" + Utilities.getLocalizedMessage("general_label_android_safe2") + "] ["
                + Utilities.getLocalizedMessage("general_label_android_lg40") + "] ["
                + Utilities.getLocalizedMessage("general_label_android_sony5") + "]"));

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
     * Clears every wifi field and visibility flag, including the WEP key index.
     */
    private void initWifiDefault() {
        logger.debug("initWifiDefault()");
        wifiSSID = null;
        wifiPasswordEap = null;
        wifiAnonymousIdentity = null;
        wifiCaCertificate = null;
        wifiClientCertificate = null;
        wifiPhase2AuthType = null;
        wifiPrivateKeyForEapTls = null;
        wifiSecurityType = null;
        wifiUserIdentityForEap = null;
        wifiWepKeyIndex = null;
        wifiPasswordForEap = null;
        wifiPassword = null;
        showWifiEap = false;
        showWifiCodeForPskAndWep = false;
        showWifiPhase2 = false;
        showPhase2ForEapPeap = false;
        wifiCaCertificates = null;
    }


    /**
     * Copies a wifi section into the fields and sets visibility: psk and wep show the password
     * field, the EAP types show EAP fields, eap-ttls the phase 2 list and eap-peap its own phase 2
     * list. For eap-tls the privateKey parameter goes into wifiPasswordForEap.
     */
    private void initWifiFromProfile(ProfileSectionExtended pse) {
        logger.debug("initWifiFromProfile()");
        tmpProfileSectionExtended = pse;
        if (tmpProfileSectionExtended.getParameter("ssid") != null) {
            wifiSSID = tmpProfileSectionExtended.getParameterValue("ssid");
        }
        if (tmpProfileSectionExtended.getParameter("security") != null) {
            wifiSecurityType = tmpProfileSectionExtended.getParameterValue("security");
        }
        // Requires a security type, from the section or from earlier state, since equals is called
        // on it.
        if (wifiSecurityType.equals("psk")) {
            if (tmpProfileSectionExtended.getParameter("psk") != null) {
                wifiPassword = tmpProfileSectionExtended.getParameterValue("psk");
            }
            showWifiCodeForPskAndWep = true;
        } else if (wifiSecurityType.equals("wep")) {
            if (tmpProfileSectionExtended.getParameter("wepKey1") != null) {
                wifiPassword = tmpProfileSectionExtended.getParameterValue("wepKey1");
            }
            showWifiCodeForPskAndWep = true;
        } else if (!wifiSecurityType.equals("none")) {
            showWifiEap = true;
            showWifiPhase2 = false;
            showPhase2ForEapPeap = false;

            if (tmpProfileSectionExtended.getParameter("userIdentity") != null) {
                wifiUserIdentityForEap = tmpProfileSectionExtended.getParameterValue("userIdentity");
            }
            if (tmpProfileSectionExtended.getParameter("anonymousIdentity") != null) {
                wifiAnonymousIdentity = tmpProfileSectionExtended.getParameterValue("anonymousIdentity");
            }
            if (tmpProfileSectionExtended.getParameter("clientCertification") != null) {
                wifiClientCertificate = tmpProfileSectionExtended.getParameterValue("clientCertification");
            }
            if (tmpProfileSectionExtended.getParameter("caCertificate") != null) {
                wifiCaCertificate = tmpProfileSectionExtended.getParameterValue("caCertificate");
            }
            if (wifiSecurityType.equals("eap-tls")) {
                if (tmpProfileSectionExtended.getParameter("privateKey") != null) {
                    wifiPasswordForEap = tmpProfileSectionExtended.getParameterValue("privateKey");
                }
            } else if (wifiSecurityType.equals("eap-ttls")) {
                if (tmpProfileSectionExtended.getParameter("phase2") != null) {
                    wifiPhase2AuthType = tmpProfileSectionExtended.getParameterValue("phase2");
                }
                if (tmpProfileSectionExtended.getParameter("password") != null) {
                    wifiPasswordForEap = tmpProfileSectionExtended.getParameterValue("password");
                }
                showWifiPhase2 = true;
            } else if (wifiSecurityType.equals("eap-peap")) {
                if (tmpProfileSectionExtended.getParameter("phase2") != null) {
                    wifiPhase2AuthType = tmpProfileSectionExtended.getParameterValue("phase2");
                }
                if (tmpProfileSectionExtended.getParameter("password") != null) {
                    wifiPasswordForEap = tmpProfileSectionExtended.getParameterValue("password");
                }
                showPhase2ForEapPeap = true;
            } else if (tmpProfileSectionExtended.getParameter("password") != null) {
                wifiPasswordForEap = tmpProfileSectionExtended.getParameterValue("password");
            }
        }
    }


    /**
     * Rebuilds the wifi section named by the SSID. psk stores the key; wep stores key index 0 and
     * the key as wepKey1; the EAP types store identities, certificate references other than the
     * none entry and a password, which eap-tls stores as privateKey. eap-peap omits phase2 when
     * none is chosen.
     */
    public void onSaveWifi() {
        logger.debug("onSaveWifi()");
        if (tmpProfileSectionExtended != null) {
            tmpProfileSectionExtended = new ProfileSectionExtended(new ProfileSection("wifi", "1",
                    tmpProfileSectionExtended.getUuid(), wifiSSID));
        } else {
            tmpProfileSectionExtended = new ProfileSectionExtended(new ProfileSection("wifi", "1",
                    UUID.randomUUID().toString(), wifiSSID));
        }

        tmpProfileSectionExtended.addParameter("ssid", wifiSSID);
        tmpProfileSectionExtended.addParameter("security", wifiSecurityType);
        if (wifiSecurityType.equals("psk")) {
            tmpProfileSectionExtended.addParameter("psk", wifiPassword);
        } else if (wifiSecurityType.equals("wep")) {
            tmpProfileSectionExtended.addParameter("wepKeyId", "0");
            tmpProfileSectionExtended.addParameter("wepKey1", wifiPassword);
        } else if (!wifiSecurityType.equals("none")) {
            tmpProfileSectionExtended.addParameter("userIdentity", wifiUserIdentityForEap);
            tmpProfileSectionExtended.addParameter("anonymousIdentity", wifiAnonymousIdentity);
            if (wifiClientCertificate != null && !wifiClientCertificate.isEmpty() && !wifiClientCertificate.equals(" - - - ")) {
                tmpProfileSectionExtended.addParameter("clientCertification", wifiClientCertificate);
            }
            if (wifiCaCertificate != null && !wifiCaCertificate.isEmpty() && !wifiCaCertificate.equals(" - - - ")) {
                tmpProfileSectionExtended.addParameter("caCertificate", wifiCaCertificate);
            }
            if (wifiSecurityType.equals("eap-tls")) {
                tmpProfileSectionExtended.addParameter("privateKey", wifiPasswordForEap);
            } else if (wifiSecurityType.equals("eap-ttls")) {
                tmpProfileSectionExtended.addParameter("phase2", wifiPhase2AuthType);
                tmpProfileSectionExtended.addParameter("password", wifiPasswordForEap);
            } else if (wifiSecurityType.equals("eap-peap")) {
                // wifiPhase2AuthType must be set for eap-peap; the none entry skips the parameter.
                if (!wifiPhase2AuthType.equals("none")) {
                    tmpProfileSectionExtended.addParameter("phase2", wifiPhase2AuthType);
                }
                tmpProfileSectionExtended.addParameter("password", wifiPasswordForEap);
            } else {
                tmpProfileSectionExtended.addParameter("password", wifiPasswordForEap);
            }
        }
        String securityType = "";
        // Same label lookup as in init, so saved and loaded summaries read the same.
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
        tmpProfileSectionExtended.setSectionName(Utilities.getLocalizedMessage("config_android_editConfiguration_generalWifi"));
        tmpProfileSectionExtended.setDescription(wifiSSID);
        tmpProfileSectionExtended.setDetails(Utilities.getLocalizedMessage("config_android_editConfiguration_wifi_securityType") + " " + securityType);
        smcProfileContainer.addOrReplaceProfileSectionExtended(tmpProfileSectionExtended);
        tmpProfileSectionExtended = null;
        currentPage = "/content/profiles/android/showProfile.xhtml";
    }


    /**
     * Resets all wifi visibility flags and sets them from the new value by substring: any value
     * with eap shows EAP fields, ttls adds phase 2, eap-peap adds its own phase 2 list, and any
     * other value except none shows the password field. Example: wep gives only the password
     * field.
     */
    public void onChangeWifiSecurityType(ValueChangeEvent event) {
        logger.debug("onChangeWifiSecurityType()");
        String newValue = (String) event.getNewValue();
        showWifiEap = false;
        showWifiCodeForPskAndWep = false;
        showWifiPhase2 = false;
        showPhase2ForEapPeap = false;
        if (newValue.contains("eap")) {
            showWifiEap = true;
            if (newValue.contains("ttls")) {
                showWifiPhase2 = true;
            } else if (newValue.contains("eap-peap")) {
                showPhase2ForEapPeap = true;
            }
        } else if (!newValue.equals("none")) {
            showWifiCodeForPskAndWep = true;
        }
    }

    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="VPN">
    private void initVpnSelectables() {
        // Offers the two L2TP types and the three certificate modes used with the "Cisco" type.
        logger.debug("initVpnSelectables()");
        selectableVpnTypes = new ArrayList<>();
        selectableVpnTypes.add(new SelectItem("l2tpIpsecPsk", Utilities.getLocalizedMessage("config_android_editConfiguration_vpn_value_ipsec_psk")));
        selectableVpnTypes.add(new SelectItem("l2tpIpsecCrt", Utilities.getLocalizedMessage("config_android_editConfiguration_vpn_value_ipsec_crt")));
        selectableVpnCiscoCertTypes = new ArrayList<>();
        selectableVpnCiscoCertTypes.add(new SelectItem("auto", Utilities.getLocalizedMessage("config_android_editConfiguration_vpn_cisco_certtype_value_auto")));
        selectableVpnCiscoCertTypes.add(new SelectItem("manual", Utilities.getLocalizedMessage("config_android_editConfiguration_vpn_cisco_certtype_value_manual")));
        selectableVpnCiscoCertTypes.add(new SelectItem("off", Utilities.getLocalizedMessage("config_android_editConfiguration_vpn_cisco_certtype_value_off")));
    }


    /**
     * A new VPN starts as l2tpIpsecPsk with user name, password and PSK shown and the certificate
     * inputs hidden.
     */
    private void initVpnDefault() {
        logger.debug("initVpnDefault()");
        vpnClientCert = null;
        vpnHost = null;
        vpnName = null;
        vpnType = "l2tpIpsecPsk";
        vpnCiscoCertType = "auto";
        showVpnCiscoClientCertType = false;
        showVpnClientCert = false;
        showVpnCaCert = false;
        showVpnUserPassword = true;
        showVpnUsername = true;
        showVpnIpsecPsk = true;
        vpnUsername = null;
        vpnUserPassword = null;
        vpnIpsecPsk = null;
    }


    /**
     * Copies all VPN parameters without presence checks, so missing keys become null fields.
     * Visibility follows the type; for "Cisco" only the client certificate flag is set, from
     * manual mode, and the other flags keep their values.
     */
    private void initVpnFromProfile(ProfileSectionExtended pse) {
        logger.debug("initVpnFromProfile()");
        tmpProfileSectionExtended = pse;
        vpnClientCert = tmpProfileSectionExtended.getParameterValue("userCertificate");
        vpnHost = tmpProfileSectionExtended.getParameterValue("serverName");
        vpnName = tmpProfileSectionExtended.getParameterValue("profileName");
        vpnType = tmpProfileSectionExtended.getParameterValue("vpnType");
        vpnCaCert = tmpProfileSectionExtended.getParameterValue("caCertificate");
        vpnUsername = tmpProfileSectionExtended.getParameterValue("userName");
        vpnUserPassword = tmpProfileSectionExtended.getParameterValue("userPassword");
        vpnIpsecPsk = tmpProfileSectionExtended.getParameterValue("ipsecPreSharedKey");
        if ("Cisco".equals(vpnType)) {
            vpnCiscoCertType = tmpProfileSectionExtended.getParameterValue("ciscoCertType");
            showVpnClientCert = "manual".equals(vpnCiscoCertType);
        } else if ("l2tpIpsecCrt".equals(vpnType)) {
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


    // Upload/Editing of certificate
    private UploadedFile uploadedFile;

    /**
     * Name of the certificate when its edit started; onSaveCertificate uses it to repoint SCEP
     * sections after a rename.
     */
    private String oldCertName;

    /**
     * Password typed in the dialog; cleared after each confirm attempt.
     */
    private String certificatePassword;

    /**
     * Password that actually opened the keystore, or empty when none was given; stored with the
     * client certificate.
     */
    private String tmpCertificatePassword;

    /**
     * Base64 of the DER bytes for a root certificate, or of the whole PKCS#12 file for a client
     * one.
     */
    private String certificateContent;


    /**
     * Set after a client file upload so the password dialog opens; cleared by confirm or cancel.
     */
    private boolean showClientCertPasswordDialog;


    /**
     * Raw upload bytes kept between upload and password confirmation.
     */
    private byte[] uploadedKeyStoreBytes;


    /**
     * Rebuilds the VPN section named by vpnName. Type l2tpIpsecCrt needs at least one certificate
     * other than the none entry and stores user credentials; l2tpIpsecPsk stores credentials and
     * the PSK; "Cisco" stores its mode and, in manual mode, the client certificate.
     */
    public void onSaveVpn() {
        logger.debug("onSaveVpn()");

        // do not overwrite uuid for existing profile section
        if (tmpProfileSectionExtended != null) {
            tmpProfileSectionExtended = new ProfileSectionExtended(new ProfileSection(
                    "vpn", "1", tmpProfileSectionExtended.getUuid(), vpnName));
        } else {
            tmpProfileSectionExtended = new ProfileSectionExtended(new ProfileSection(
                    "vpn", "1", UUID.randomUUID().toString(), vpnName));
        }

        // add parameter
        tmpProfileSectionExtended.addParameter("profileName", vpnName);

        tmpProfileSectionExtended.addParameter("serverName", vpnHost);

        tmpProfileSectionExtended.addParameter("vpnType", vpnType);
        if("Cisco".equals(vpnType)) {
            tmpProfileSectionExtended.addParameter("ciscoCertType", vpnCiscoCertType);

            if("manual".equals(vpnCiscoCertType)) {
                tmpProfileSectionExtended.addParameter("userCertificate", vpnClientCert);
            }
        } else if ("l2tpIpsecCrt".equals(vpnType)) {
            // Example: client none and CA R passes and stores only caCertificate R; both none
            // stops with a message and nothing is stored.
            if ((vpnClientCert==null||vpnClientCert.isEmpty()||vpnClientCert.equals(" - - - ")) &&
                    (vpnCaCert==null||vpnCaCert.isEmpty()||vpnCaCert.equals(" - - - "))) {
                Utilities.addGlobalMessageToContext("certificate_required", "certificate_required",
                        FacesMessage.SEVERITY_ERROR);
                return;
            } else {
                if (vpnClientCert!=null&&!vpnClientCert.isEmpty()&&!vpnClientCert.equals(" - - - ")) {
                    tmpProfileSectionExtended.addParameter("userCertificate", vpnClientCert);
                }

                if (vpnCaCert!=null&&!vpnCaCert.isEmpty()&&!vpnCaCert.equals(" - - - ")) {
                    tmpProfileSectionExtended.addParameter("caCertificate", vpnCaCert);
                }
            }

            tmpProfileSectionExtended.addParameter("userName", vpnUsername);
            tmpProfileSectionExtended.addParameter("userPassword", vpnUserPassword);

        } else if ("l2tpIpsecPsk".equals(vpnType)) {
            tmpProfileSectionExtended.addParameter("userName", vpnUsername);
            tmpProfileSectionExtended.addParameter("userPassword", vpnUserPassword);

            tmpProfileSectionExtended.addParameter("ipsecPreSharedKey", vpnIpsecPsk);
        }

        String vpnConnectionType = "";
        // Looks up the type label for the summary; "Cisco" has no option and shows an empty label.
        for(SelectItem item : selectableVpnTypes) {
            if(item.getValue().equals(vpnType)) {
                vpnConnectionType = item.getLabel();
            }
        }

        tmpProfileSectionExtended.setSectionName(Utilities.getLocalizedMessage(
                "config_android_editConfiguration_generalVpn"));
        tmpProfileSectionExtended.setDescription(vpnName);
        tmpProfileSectionExtended.setDetails(vpnConnectionType + ", " + vpnHost);

        // add or update SectionExtended
        smcProfileContainer.addOrReplaceProfileSectionExtended(tmpProfileSectionExtended);

        // Reset Temp Variables
        tmpProfileSectionExtended = null;

        this.currentPage = "/content/profiles/android/showProfile.xhtml";
    }


    /**
     * Hides every VPN input, then shows those the new type uses: "Cisco" the certificate mode,
     * l2tpIpsecCrt both certificates and credentials, l2tpIpsecPsk the PSK and credentials.
     */
    public void onChangeVpnType(ValueChangeEvent event) {
        logger.debug("onChangeVpnType()");

        // Reset Visibility
        showVpnCiscoClientCertType = false;
        showVpnCaCert = false;
        showVpnClientCert = false;
        showVpnIpsecPsk = false;
        showVpnUsername = false;
        showVpnUserPassword = false;

        String newValue = (String) event.getNewValue();

        if("Cisco".equals(newValue)) {
            showVpnCiscoClientCertType = true;
        } else if("l2tpIpsecCrt".equals(newValue)) {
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


    /**
     * Only manual mode shows the client certificate choice.
     */
    public void onChangeVpnCiscoCertType(ValueChangeEvent event) {
        logger.debug("onChangeVpnCiscoCertType()");

        String newValue = (String) event.getNewValue();

        showVpnClientCert = "manual".equals(newValue);
    }



    /**
     * Clears the certificate being edited, and oldCertName with it.
     */
    private void initCertificateDefault() {
        logger.debug("initCertificateDefault()");

        this.uploadedFile = null;
        certificateName = null;
        certificatePassword = null;
        tmpCertificatePassword = null;
        certificateContent = null;
        oldCertName = null;
    }


    /**
     * Copies name, Base64 content and password of a certificate section. The name is also kept as
     * oldCertName and the password as tmpCertificatePassword, so an unchanged client certificate
     * saves with its password.
     */
    private void initCertificateFromProfile(ProfileSectionExtended pse) {
        logger.debug("initCertificateFromProfile()");

        tmpProfileSectionExtended = pse;

        if (tmpProfileSectionExtended.getParameter("name") != null) {
            this.certificateName = tmpProfileSectionExtended.getParameterValue("name");
            this.oldCertName = tmpProfileSectionExtended.getParameterValue("name");
        }
        if (tmpProfileSectionExtended.getParameter("value") != null) {
            this.certificateContent = tmpProfileSectionExtended.getParameterValue("value");
        }
        if (tmpProfileSectionExtended.getParameter("password") != null) {
            this.certificatePassword = tmpProfileSectionExtended.getParameterValue("password");
            this.tmpCertificatePassword = this.certificatePassword;
        }
    }


    /**
     * Handles an upload. Root files are parsed as X.509; the DER encoding becomes the content and
     * the subject DN the name. Client files are kept raw and the password dialog opens, since
     * their name can only be read after the keystore is opened. An empty upload shows an error; a
     * null file is ignored.
     */
    private void uploadCertificate(boolean isRootCert, FileUploadEvent event) {
        logger.debug("onUploadCertificate()");

        try {
            uploadedFile = event.getFile();
            if (uploadedFile == null) {
                return;
            }
            if ( uploadedFile.getSize() == 0 ) {
                Utilities.addGlobalMessageToContext("file_size_0", "file_size_0",
                        FacesMessage.SEVERITY_ERROR);
                return;
            }

            String filename = uploadedFile.getFileName();
            filename = filename.replaceAll("[^a-zA-Z0-9.]", "_");
            String contentType = uploadedFile.getContentType();
            if ( contentType == null || contentType.isEmpty() ) {
                // set application/octet-stream if Content-Type of uploaded file is empty/null
                contentType = "application/octet-stream";
            }

            InputStream in = null;

            try {
                in = new BufferedInputStream(uploadedFile.getInputstream());

                if (isRootCert) {
                    // read certificate to verify validity
                    try {
                        CertificateFactory cf = CertificateFactory.getInstance("X.509");
                        X509Certificate cert = (X509Certificate) cf.generateCertificate(in);

                        uploadedKeyStoreBytes = cert.getEncoded();

                        // Names are cut to 60 characters plus an ellipsis: a 75 character DN
                        // becomes its first 60 characters followed by "...", 63 in all.
                        if(cert.getSubjectDN().toString().length()>=60) {
                            certificateName = cert.getSubjectDN().toString().substring(0,60) + "...";
                        } else {
                            certificateName = cert.getSubjectDN().toString();
                        }

                        certificateContent = Base64.encodeBase64String(uploadedKeyStoreBytes);
                    } catch  (Exception e) {
                        logger.warn("could not read x.509 certificate", e);
                        Utilities.addGlobalMessageToContext("x509_cert_not_readable", "x509_cert_not_readable",
                                FacesMessage.SEVERITY_ERROR);

                        // A parse failure clears name and content, so onSaveCertificate then
                        // reports the upload error.
                        certificateName = null;
                        certificateContent = null;
                    }
                } else {
                    uploadedKeyStoreBytes = IOUtils.toByteArray(in);
                    showClientCertPasswordDialog = true;
                }
            } finally {
                // The uploaded file reference is dropped in every case; only the bytes and derived
                // fields are kept.
                uploadedFile = null;
                if ( in != null ) {
                    try {
                        in.close();
                    } catch (Exception e1) {
                        logger.warn("could not close input stream ", e1);
                    }
                }
            }

        } catch (Exception e) {
            logger.error("could not upload certificate", e);
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred",
                    FacesMessage.SEVERITY_ERROR);
        }
    }


    /**
     * Opens the uploaded PKCS#12 bytes with the typed password, or an empty one when none was
     * typed, and takes the certificate of the first alias for the name. The stored content is
     * Base64 of the whole file. On failure name, content and password are cleared; the typed
     * password is cleared and the dialog closed in every case.
     */
    public void onConfirmClientCertPassword() {
        logger.debug("onConfirmClientCertPassword()");

        boolean passwordGiven = true;

        if(certificatePassword == null || certificatePassword.isEmpty()) {
            passwordGiven = false;
        }

        InputStream in = null;

        try
        {
            in = new ByteArrayInputStream(uploadedKeyStoreBytes);
            KeyStore ks = KeyStore.getInstance("PKCS12");

            if(passwordGiven) {
                ks.load(in, certificatePassword.toCharArray());
                // Remembered separately because certificatePassword is cleared in the finally
                // block.
                tmpCertificatePassword = certificatePassword;
            } else {
                ks.load(in, "".toCharArray());
                tmpCertificatePassword = "";
            }
            Enumeration<String> aliases = ks.aliases();
            // Only the first alias is used; a keystore without aliases throws and ends in the
            // error path.
            Certificate cert = ks.getCertificate(aliases.nextElement());

            X509Certificate x509cert = (X509Certificate) cert;

            if(x509cert.getSubjectDN().toString().length()>=60) {
                certificateName = x509cert.getSubjectDN().toString().substring(0,60) + "...";
            } else {
                certificateName = x509cert.getSubjectDN().toString();
            }

            certificateContent = Base64.encodeBase64String(uploadedKeyStoreBytes);
        } catch  (Exception e) {
            logger.warn("could not read pkcs12 certificate", e);
            Utilities.addGlobalMessageToContext("pkcs12_keystore_not_readable", "pkcs12_keystore_not_readable",
                    FacesMessage.SEVERITY_ERROR);

            certificateName = null;
            certificateContent = null;
            certificatePassword = null;
        } finally {
            certificatePassword = null;
            if ( in != null ) {
                try {
                    in.close();
                } catch (Exception e) {
                    logger.warn("could not close input stream ", e);
                }
            }
            showClientCertPasswordDialog = false;
        }
    }


    /**
     * Drops the upload result so a following save reports that no certificate was uploaded.
     */
    public void onCancelClientCertPassword() {
        logger.debug("onCancelClientCertPassword()");

        certificateName = null;
        certificateContent = null;
        certificatePassword = null;

        showClientCertPasswordDialog = false;
    }


    /**
     * True when the list holds no real certificate: it is empty or holds only the " - - - " none
     * entry added by initProfileCertificates. The list must already be built.
     */
    public boolean isProfileClientCertificatesEmpty() {
        return profileClientCertificates.isEmpty() || (profileClientCertificates.size() == 1 && profileClientCertificates.get(0).getValue().toString().equals(" - - - "));
    }


    /**
     * Same test for the root certificate list.
     */
    public boolean isProfileRootCertificatesEmpty() {
        return profileRootCertificates.isEmpty() || (profileRootCertificates.size() == 1 && profileRootCertificates.get(0).getValue().toString().equals(" - - - "));
    }


    /**
     * Saves a root or client certificate section. Both use section type certificate and differ in
     * the type parameter, certificate or pkcs12. It rejects a missing upload and a name used by
     * another certificate section, resetting the form in both cases. For a root certificate it
     * also repoints SCEP sections using the old or new name and recomputes their fingerprint.
     */
    public void onSaveCertificate(boolean isRootCert) {
        logger.debug("onSaveCertificate()");

        if (tmpProfileSectionExtended != null) {
            tmpProfileSectionExtended = new ProfileSectionExtended(new ProfileSection(
                    "certificate", "1",  tmpProfileSectionExtended.getUuid(), certificateName));
        } else {
            tmpProfileSectionExtended = new ProfileSectionExtended(new ProfileSection(
                    "certificate", "1",  UUID.randomUUID().toString(), certificateName));
        }

        // check if certificate name is null
        if(certificateName == null) {
            logger.info("certificate could not be/was not uploaded");
            Utilities.addGlobalMessageToContext(
                    "config_android_profile_certificate_upload_error",
                    "config_android_profile_certificate_upload_error",
                    FacesMessage.SEVERITY_ERROR);
            tmpProfileSectionExtended = null;
            initCertificateDefault();
            return;
        }

        // check for other certificates with same profilename (only other profile sections)
        for (ProfileSectionExtended section : smcProfileContainer.getExtendedProfileSections()) {
            // The own section is excluded by UUID, so saving an unchanged certificate again
            // passes.
            if((section.getType().equals("certificate")||section.getType().equals("pkcs12")) &&
                    section.getParameterValue("name").equals(certificateName) && !section.getUuid().equals(tmpProfileSectionExtended.getUuid())) {
                logger.info("certificate already exists in profile");
                Utilities.addGlobalMessageToContext(
                        "general_certificate_already_exists_in_profile",
                        "general_certificate_already_exists_in_profile",
                        FacesMessage.SEVERITY_ERROR);
                tmpProfileSectionExtended = null;
                initCertificateDefault();
                return;
            }
        }

        if (isRootCert) {
            tmpProfileSectionExtended.addParameter("type", "certificate");
            tmpProfileSectionExtended.setSectionName(Utilities.getLocalizedMessage(
                    "general_rootCertificate"));

            try {
                // point SCEP sections that use the old or new CA alias to this certificate
                for (ProfileSectionExtended section : smcProfileContainer.getExtendedProfileSections()) {
                    String scepCertCaAlias = section.getParameterValue("caAlias");
                    // Example: renaming root R to R2 updates every SCEP section whose caAlias is R
                    // or R2 to caAlias R2, name R2 and the new fingerprint.
                    if (section.getType().equals("scep")
                            && (scepCertCaAlias != null && (scepCertCaAlias.equals(certificateName) || scepCertCaAlias.equals(oldCertName)))) {
                        section.addParameter("name", certificateName);
                        section.addParameter("caAlias", certificateName);
                        section.addParameter("caFingerprint", calculateHash(certificateContent));
                    }
                }
            } catch  (Exception e) {
                logger.warn("could not read x.509 certificate", e);
                Utilities.addGlobalMessageToContext("x509_cert_not_readable", "x509_cert_not_readable",
                        FacesMessage.SEVERITY_ERROR);

                // Returns without storing the certificate section.
                return;
            }
        } else {
            tmpProfileSectionExtended.addParameter("type", "pkcs12");
            // Stores the password that opened the keystore, empty when none was needed.
            tmpProfileSectionExtended.addParameter("password", tmpCertificatePassword);
            tmpProfileSectionExtended.setSectionName(Utilities.getLocalizedMessage(
                    "general_clientCertificate"));
        }

        tmpProfileSectionExtended.addParameter("name", certificateName);

        // The content goes in as a Parameter built with the b64 tag and a false flag, unlike the
        // plain addParameter calls.
        tmpProfileSectionExtended.addParameter(new Parameter("value", certificateContent, false, "b64"));

        tmpProfileSectionExtended.setDetails(certificateName);

        smcProfileContainer.addOrReplaceProfileSectionExtended(tmpProfileSectionExtended);

        tmpProfileSectionExtended = null;
        this.currentPage = "/content/profiles/android/showProfile.xhtml";
    }



    /**
     * Upload listener for root certificates; the true flag selects X.509 parsing.
     */
    public void onUploadRootCertificate(FileUploadEvent event) {
        logger.debug("onUploadRootCertificate()");
        uploadCertificate(true, event);
    }


    /**
     * Upload listener for client certificates; parsing waits for the password dialog.
     */
    public void onUploadClientCertificate(FileUploadEvent event) {
        logger.debug("onUploadClientCertificate()");
        uploadCertificate(false, event);
    }


    /**
     * Maps a code type value to its localized label: 0 alphanumeric, 1 PIN, 2 any, 3 alphabetic, 4
     * complex; other numbers give an empty string. The value must parse as an int, so null or
     * non-numeric text throws NumberFormatException.
     */
    private String getPasswordDetailType(String type) {
        int passwordTypeInt = Integer.parseInt(type);
        String passwordTypeDetail = "";

        switch (passwordTypeInt) {
        case 3:
            passwordTypeDetail = Utilities.getLocalizedMessage(
                    "config_android_editConfiguration_code_typeAlphabetic");
            break;
        case 0:
            passwordTypeDetail = Utilities.getLocalizedMessage(
                    "config_android_editConfiguration_code_typeAlphanumeric");
            break;
        case 2:
            passwordTypeDetail = Utilities.getLocalizedMessage(
                    "config_android_editConfiguration_code_typeAny");
            break;
        case 4:
            passwordTypeDetail = Utilities.getLocalizedMessage(
                    "config_android_editConfiguration_code_typeComplex");
            break;
        case 1:
            passwordTypeDetail = Utilities.getLocalizedMessage(
                    "config_android_editConfiguration_code_typePin");
            break;
        }

        return passwordTypeDetail;
    }


    public SmcProfileContainer getSmcProfileContainer() {
        return smcProfileContainer;
    }


    /**
     * Replacing the container swaps the whole set of sections that onSave writes and every page
     * reads.
     */
    public void setSmcProfileContainer(SmcProfileContainer smcProfileContainer) {
        this.smcProfileContainer = smcProfileContainer;
    }


    public String getPasswordPolicyMinLength() {
        return passwordPolicyMinLength;
    }


    public void setPasswordPolicyMinLength(String passwordPolicyMinLength) {
        this.passwordPolicyMinLength = passwordPolicyMinLength;
    }


    public String getPasswordPolicyMaxInactivity() {
        return passwordPolicyMaxInactivity;
    }


    public void setPasswordPolicyMaxInactivity(String passwordPolicyMaxInactivity) {
        this.passwordPolicyMaxInactivity = passwordPolicyMaxInactivity;
    }


    /**
     * Days as typed; stored as expirationTimeout only for code types other than 2.
     */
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


    /**
     * History length "0" ("--") to "10", stored as historyLength.
     */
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


    /**
     * Code type as a string; getPasswordDetailType and onSaveCode need it numeric and non-null.
     */
    public String getPasswordType() {
        return passwordType;
    }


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


    public void setSelectablePasswordPolicyMinLength(
            List<SelectItem> selectablePasswordPolicyMinLength) {
        this.selectablePasswordPolicyMinLength = selectablePasswordPolicyMinLength;
    }


    public List<SelectItem> getSelectablePasswordPolicyMaxInactivitiy() {
        return selectablePasswordPolicyMaxInactivitiy;
    }


    public void setSelectablePasswordPolicyMaxInactivitiy(
            List<SelectItem> selectablePasswordPolicyMaxInactivitiy) {
        this.selectablePasswordPolicyMaxInactivitiy = selectablePasswordPolicyMaxInactivitiy;
    }


    public List<SelectItem> getSelectablePasswordPolicyMinLetters() {
        return selectablePasswordPolicyMinLetters;
    }


    public void setSelectablePasswordPolicyMinLetters(
            List<SelectItem> selectablePasswordPolicyMinLetters) {
        this.selectablePasswordPolicyMinLetters = selectablePasswordPolicyMinLetters;
    }

    private List<SelectItem> selectableAppProtectionMode;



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


    /**
     * Set by initCodeFromProfile and onChangeCodeType; true for every code type except 2.
     */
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


    /**
     * True once a code section was loaded or saved; onDeleteConfig resets it for passwordPolicy
     * sections.
     */
    public boolean isCodeConfigured() {
        return codeConfigured;
    }


    public void setCodeConfigured(boolean codeConfigured) {
        this.codeConfigured = codeConfigured;
    }


    /**
     * Set when a restrictions section is loaded or saved; deleting a device restrictions section
     * resets it.
     */
    public boolean isRestrictionsConfigured() {
        return restrictionsConfigured;
    }


    public void setRestrictionsConfigured(boolean restrictionsConfigured) {
        this.restrictionsConfigured = restrictionsConfigured;
    }


    /**
     * Set when an app protection section is loaded or saved; deleting it resets the flag together
     * with the group.
     */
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


    /**
     * One flag for the combined USB parameters allowUsbMassStorage, allowUsbMediaPlayer and
     * allowUsb.
     */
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


    /**
     * Stored under allowAndroidMarket.
     */
    public boolean isRestrictionsAllowPlayStore() {
        return restrictionsAllowPlayStore;
    }


    public void setRestrictionsAllowPlayStore(boolean restrictionsAllowPlayStore) {
        this.restrictionsAllowPlayStore = restrictionsAllowPlayStore;
    }


    /**
     * Stored under allowAndroidBrowser.
     */
    public boolean isRestrictionsAllowNativeBrowser() {
        return restrictionsAllowNativeBrowser;
    }


    public void setRestrictionsAllowNativeBrowser(boolean restrictionsAllowNativeBrowser) {
        this.restrictionsAllowNativeBrowser = restrictionsAllowNativeBrowser;
    }


    /**
     * Stored under allowRoamingSync.
     */
    public boolean isRestrictionsAllowSyncWhileRoaming() {
        return restrictionsAllowSyncWhileRoaming;
    }


    public void setRestrictionsAllowSyncWhileRoaming(boolean restrictionsAllowSyncWhileRoaming) {
        this.restrictionsAllowSyncWhileRoaming = restrictionsAllowSyncWhileRoaming;
    }


    /**
     * Stored under allowRoamingData.
     */
    public boolean isRestrictionsAllowCellularDataWhileRoaming() {
        return restrictionsAllowCellularDataWhileRoaming;
    }


    public void setRestrictionsAllowCellularDataWhileRoaming(boolean restrictionsAllowCellularDataWhileRoaming) {
        this.restrictionsAllowCellularDataWhileRoaming = restrictionsAllowCellularDataWhileRoaming;
    }


    /**
     * Stored under allowRoamingVoiceCalls.
     */
    public boolean isRestrictionsAllowVoiceCallsWhileRoaming() {
        return restrictionsAllowVoiceCallsWhileRoaming;
    }


    public void setRestrictionsAllowVoiceCallsWhileRoaming(boolean restrictionsAllowVoiceCallsWhileRoaming) {
        this.restrictionsAllowVoiceCallsWhileRoaming = restrictionsAllowVoiceCallsWhileRoaming;
    }


    /**
     * Stored under allowCrashReport.
     */
    public boolean isRestrictionsAllowCrashReports() {
        return restrictionsAllowCrashReports;
    }


    public void setRestrictionsAllowCrashReports(boolean restrictionsAllowCrashReports) {
        this.restrictionsAllowCrashReports = restrictionsAllowCrashReports;
    }


    /**
     * Stored under allowKeyGuardWidgets.
     */
    public boolean isRestrictionsAllowLockScreenWidgets() {
        return restrictionsAllowLockScreenWidgets;
    }


    public void setRestrictionsAllowLockScreenWidgets(boolean restrictionsAllowLockScreenWidgets) {
        this.restrictionsAllowLockScreenWidgets = restrictionsAllowLockScreenWidgets;
    }


    /**
     * Stored under allowKeyGuardSecureCamera.
     */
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


    /**
     * After onSaveEas this holds the address without an http or https prefix.
     */
    public String getEasServerAddress() {
        return easServerAddress;
    }


    public void setEasServerAddress(String easServerAddress) {
        this.easServerAddress = easServerAddress;
    }


    /**
     * Holds " - - - " when the none entry is chosen, which onSaveEas does not store.
     */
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


    /**
     * Must be set before onSaveWifi, which calls equals on it.
     */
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


    public String getWifiWepKeyIndex() {
        return wifiWepKeyIndex;
    }


    public void setWifiWepKeyIndex(String wifiWepKeyIndex) {
        this.wifiWepKeyIndex = wifiWepKeyIndex;
    }


    /**
     * Shared by all EAP types; eap-tls saves it as privateKey, the others as password.
     */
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


    /**
     * True for every type containing eap.
     */
    public boolean isShowWifiEap() {
        return showWifiEap;
    }


    public void setShowWifiEap(boolean showWifiEap) {
        this.showWifiEap = showWifiEap;
    }

	private String appControlApp;

	
	// container profile
	public boolean isContainerProfile() {
		// True only for CONTAINER_CONFIGURATION, and false until init sets androidProfileType. It
		// picks section names, the stored restriction set, the counting rule and the license
		// hints.
		return AndroidProfileType.CONTAINER_CONFIGURATION.equals(androidProfileType);
	}


	// Wi-Fi
	public boolean isShowWifiCodeForPskAndWep() {
		return showWifiCodeForPskAndWep;
	}


	public void setShowWifiCodeForPskAndWep(boolean showWifiCodeForPskAndWep) {
		this.showWifiCodeForPskAndWep = showWifiCodeForPskAndWep;
	}


	public boolean isShowWifiPhase2() {
		return showWifiPhase2;
	}


	public void setShowWifiPhase2(boolean showWifiPhase2) {
		this.showWifiPhase2 = showWifiPhase2;
	}

	
	public List<SelectItem> getSelectableWifiPhase2AuthType() {
		return selectableWifiPhase2AuthType;
	}


	public void setSelectableWifiPhase2AuthType(List<SelectItem> selectableWifiPhase2AuthType) {
		this.selectableWifiPhase2AuthType = selectableWifiPhase2AuthType;
	}


	/**
	 * True only for eap-peap.
	 */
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
	 * Type as stored; the page offers only the two L2TP types.
	 */
	public String getVpnType() {
		return vpnType;
	}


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


	/**
	 * " - - - " or empty means no client certificate when saving.
	 */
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
		// Null until initProfileCertificates runs, which onAddNewConfig and onShowConfig do.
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

	
	
	/**
	 * Null means no usable upload, and onSaveCertificate then refuses to save.
	 */
	public String getCertificateName() {
		return certificateName;
	}


	public void setCertificateName(String certificateName) {
		this.certificateName = certificateName;
	}


	/**
	 * Bound to the dialog input; onConfirmClientCertPassword clears it after each attempt.
	 */
	public String getCertificatePassword() {
		return certificatePassword;
	}


	public void setCertificatePassword(String certificatePassword) {
		this.certificatePassword = certificatePassword;
	}


	public UploadedFile getUploadedFile() {
		return uploadedFile;
	}


	public void setUploadedFile(UploadedFile uploadedFile) {
		this.uploadedFile = uploadedFile;
	}


	/**
	 * Base64 text written as the value parameter of the certificate section.
	 */
	public String getCertificateContent() {
		return certificateContent;
	}


	public void setCertificateContent(String certificateContent) {
		this.certificateContent = certificateContent;
	}

	
	// App Control (configured and app)

	public boolean isAppControlConfigured() {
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


	/**
	 * Read, written and counted only for container profiles.
	 */
	public boolean isRestrictionsEnforceKeypad() {
		return restrictionsEnforceKeypad;
	}


	public void setRestrictionsEnforceKeypad(boolean restrictionsEnforceKeypad) {
		this.restrictionsEnforceKeypad = restrictionsEnforceKeypad;
	}


	/**
	 * Written for both profile types and counted in both counts.
	 */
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


	/**
	 * Weight 1 in setDataSyncs.
	 */
	public boolean isEasSyncCalendar() {
		return easSyncCalendar;
	}


	public void setEasSyncCalendar(boolean easSyncCalendar) {
		this.easSyncCalendar = easSyncCalendar;
	}


	/**
	 * Weight 2 in setDataSyncs.
	 */
	public boolean isEasSyncContacts() {
		return easSyncContacts;
	}


	public void setEasSyncContacts(boolean easSyncContacts) {
		this.easSyncContacts = easSyncContacts;
	}


	/**
	 * Weight 4 in setDataSyncs.
	 */
	public boolean isEasSyncTasks() {
		return easSyncTasks;
	}


	public void setEasSyncTasks(boolean easSyncTasks) {
		this.easSyncTasks = easSyncTasks;
	}


	/**
	 * Weight 8 in setDataSyncs.
	 */
	public boolean isEasSyncNotes() {
		return easSyncNotes;
	}


	public void setEasSyncNotes(boolean easSyncNotes) {
		this.easSyncNotes = easSyncNotes;
	}


	/**
	 * Byte count as text; null is the unlimited option.
	 */
	public String getEasIncomingAttachmentSize() {
		return easIncomingAttachmentSize;
	}


	public void setEasIncomingAttachmentSize(String easIncomingAttachmentSize) {
		this.easIncomingAttachmentSize = easIncomingAttachmentSize;
	}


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
		// Skipped by name in the premium count.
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


	/**
	 * Counted as a premium restriction when true.
	 */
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


    /**
     * Counted as a premium restriction when false; default true.
     */
    public boolean isPremiumRestrictionsSetCCMode() {
        return premiumRestrictionsSetCCMode;
    }


    public void setPremiumRestrictionsSetCCMode(boolean restrictionsSetCCMode) {
        this.premiumRestrictionsSetCCMode = restrictionsSetCCMode;
    }


    /**
     * Counted as a device restriction when true.
     */
    public boolean isRestrictionsSetStorageEncryption() {
        return restrictionsSetStorageEncryption;
    }


    public void setRestrictionsSetStorageEncryption(boolean restrictionsSetStorageEncryption) {
        this.restrictionsSetStorageEncryption = restrictionsSetStorageEncryption;
    }


    /**
     * Drives the client certificate password dialog.
     */
    public boolean isShowClientCertPasswordDialog() {
        return showClientCertPasswordDialog;
    }


    public void setShowClientCertPasswordDialog(boolean showClientCertPasswordDialog) {
        this.showClientCertPasswordDialog = showClientCertPasswordDialog;
    }


    /**
     * Decides which list parameter receives the group's apps.
     */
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


    /**
     * Set once in init; true only for a container profile outside an MTA account whose customer
     * lacks the license key property.
     */
    public boolean isShowContainerProfileLicenseWarning() {
        return showContainerProfileLicenseWarning;
    }


    /**
     * Set once in init for container profiles opened in an MTA account.
     */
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


    /**
     * Cleared together with the group when the app protection section is deleted.
     */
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


    /**
     * Set to appProtection, applicationControl or restrictionsKnox by the default and show paths.
     */
    public String getSectionType() {
        return sectionType;
    }


    public void setSectionType(String sectionType) {
        this.sectionType = sectionType;
    }


    /**
     * Cleared with the group when a restrictionsKnox section is deleted.
     */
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


    /**
     * Set by onSave when a changed profile is used on devices; either dialog button clears it.
     */
    public boolean isShowAutomaticProfileUpdateDialog() {
        return showAutomaticProfileUpdateDialog;
    }


    /**
     * Device ids found by onSave; onConfirmUpdateProfilesOndevices passes them to the install
     * wizard.
     */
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


    /**
     * Force flags count as device restrictions when true.
     */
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


    /**
     * Value 4 in the keyUsage mask.
     */
    public boolean isScepUseForKeyEncryption() {
        return scepUseForKeyEncryption;
    }


    public void setScepUseForKeyEncryption(boolean scepUseForKeyEncryption) {
        this.scepUseForKeyEncryption = scepUseForKeyEncryption;
    }


    /**
     * Value 1 in the keyUsage mask.
     */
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


    /**
     * No setter; only the loader, the default and the change listener set it.
     */
    public boolean isScepAlternativeSubjectTypeNone() {
        return scepAlternativeSubjectTypeNone;
    }


    public String getScepSubjectAltNtUserName() {
        return scepSubjectAltNtUserName;
    }


    public void setScepSubjectAltNtUserName(String scepSubjectAltNtUserName) {
        this.scepSubjectAltNtUserName = scepSubjectAltNtUserName;
    }


    /**
     * " - - - " or empty fails onSaveScep's required check.
     */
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


    /**
     * Only one APN section may be default; validateApn rejects a second.
     */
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


    /**
     * Null until initApnSelectables runs for a new or shown APN section.
     */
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


    /**
     * Stored as kioskAllowShutdown.
     */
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


    /**
     * Stored negated in the section.
     */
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


    /**
     * No setter; set by load and save, reset when the kiosk section is deleted.
     */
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


    /**
     * Built once per view by initKioskModeSelectables.
     */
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


    /**
     * Must be unique among APN sections; also the overview description.
     */
    public String getApn() {
        return apn;
    }


    public void setApn(String apn) {
        this.apn = apn;
    }


    /**
     * Stored negated, like the navigation bar flag.
     */
    public boolean isKioskHideSystemUI() {
        return kioskHideSystemUI;
    }


    public void setKioskHideSystemUI(boolean kioskHideSystemUI) {
        this.kioskHideSystemUI = kioskHideSystemUI;
    }
}
