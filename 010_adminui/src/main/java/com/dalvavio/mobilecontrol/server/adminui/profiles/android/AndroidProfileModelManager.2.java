package com.dalvavio.mobilecontrol.server.adminui.profiles.android;
import com.dalvavio.mobilecontrol.android.profile.SMCProfile;
import com.dalvavio.mobilecontrol.server.adminui.util.Utilities;
import com.dalvavio.mobilecontrol.server.appreputation.AppReputation;
import com.dalvavio.mobilecontrol.server.customer.Customer;
import com.dalvavio.mobilecontrol.server.errorhandling.ErrorEvent;
import com.dalvavio.mobilecontrol.server.exception.ConcurrentModificationException;
import com.dalvavio.mobilecontrol.server.exception.NonUniqueException;
import com.dalvavio.mobilecontrol.server.exception.ObjectNotFoundException;
import com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException;
import com.dalvavio.mobilecontrol.server.managedobject.androidprofile.AndroidProfile;
import com.dalvavio.mobilecontrol.server.mdmfile.MdmFile;
import com.dalvavio.mobilecontrol.server.mdmfile.MdmFileUtilities;
import com.dalvavio.mobilecontrol.server.os.Os;
import com.dalvavio.mobilecontrol.server.tools.configuration.androidsmcconfig.AndroidProfileConfigType;
import com.dalvavio.mobilecontrol.server.tools.configuration.androidsmcconfig.ProfileSectionExtended;
import com.dalvavio.mobilecontrol.server.tools.configuration.androidsmcconfig.SmcProfileContainer;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Serializable;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import javax.faces.application.FacesMessage;
import javax.faces.context.FacesContext;
import javax.faces.model.SelectItem;
import javax.faces.view.ViewScoped;
import javax.inject.Named;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

/**
 * View-scoped JSF bean for editing one Android profile and its configuration sections. It must be
 * Serializable because the view scope may keep its state in the session.
 */
@Named("androidProfileModelManager")
@ViewScoped
public class AndroidProfileModelManager extends AndroidProfileBaseBean
    implements Serializable
{
    // android profile file creation
    private SMCProfile smcProfile;
    private SmcProfileContainer smcProfileContainer;

    // reference for new config object
    private ProfileSectionExtended tmpProfileSectionExtended;

    // current section type to distinguish between normal and Knox settings
    private String sectionType;

    // boolean to check if some configuration was added / edited
    private boolean codeConfigured;
    private boolean restrictionsConfigured;
    private boolean premiumRestrictionsConfigured;

    private List<SelectItem> selectableKnoxAppList;
    private Long restrictionsKnoxWhiteOrBlackListAppReputationSelected;
    private AppReputation restrictionsKnoxWhiteOrBlackListAppReputation;

    private boolean appProtectionConfigured;
    private Long appProtectionAppReputationSelected;
    private AppReputation appProtectionAppReputation;

    private boolean appControlConfigured;
    private Long appControlAppReputationSelected;
    private AppReputation appControlAppReputation;

    // ##### Attributes for update of devices with this profile #####

    /**
     * Checksum of the profile when it have been loaded. This value is used
     * to determine, if a deployment to devices is required.
     */
    private String oldProfileChecksum;

    /**
     * Flag that indicates whether the confirmation dialog for an automatic
     * update should be shown or not.
     */
    private boolean showAutomaticProfileUpdateDialog;

    /**
     * Id of the devices that currently use the profile that is shown.
     */
    private List<Long> devicesForProfileUpdate;

    // ------------------------- APN -------------------------
    private String apn;
    
    // boolean to check if some configuration was added / edited
    private boolean kioskModeConfigured;

    /**
     * Builds the SMC profile file from the container sections, encrypts it, attaches it to the
     * profile and saves. Every failure returns an empty outcome with an error message. On success
     * it either redirects to the list or asks whether to update the devices using the profile.
     */
    public String onSave()
    {
        logger.debug("onSave()");

        if (!checkSave(false))
        {
            return "";
        }
        // add the OSs to profile
        profile.getOss().clear();
        // Each selected id is parsed with Long.valueOf. A non-numeric id throws
        // NumberFormatException before anything is serialized or saved. Ids that match no
        // configurable OS are skipped.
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
                // Automatically assigned customers are always included. Any other customer is
                // included only when its id appears, as a string, among the selected ids.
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

        smcProfile = smcProfileContainer.getSmcProfile();
        smcProfile.getMeta().addParameter("version", profile.getVersion());
        smcProfile.getMeta().addParameter("description", profile.getDescription());
        smcProfile.setFormatVersion("1");
        // For example, name "Work" with version "2" gives "Work (2)".
        smcProfile.setName(profile.getName() + " (" + profile.getVersion() + ")");
        // clear old profile sections
        smcProfile.getProfileSections().clear();
        // add new profile sections of the profile
        byte[] encryptionKey = null;
        try
        {
            // The identifier is set only for a profile without a managed object id (a new one), so
            // an existing profile keeps its identifier across edits.
            if (profile.getManagedObjectId() == null)
            {
                smcProfile.setIdentifier(profile.getAndroidProfileIdentifier());
            }

            for (ProfileSectionExtended pse : smcProfileContainer.getExtendedProfileSections())
            {
                smcProfile.addProfileSection(pse.getSection());
            }

            Serializer serializer = new Persister();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            serializer.write(smcProfile, out);

            ByteArrayInputStream bis = new ByteArrayInputStream(out.toByteArray());

            // add the own profile encryption key
            encryptionKey = mdmSystemConfiguration.generateCustomerSpecificKey(sessionInformation.getCustomerId());
            MdmFile mdmFile = MdmFileUtilities.getMdmFileFromInputStream(bis, profile.getName() + ".smcprofile",
                "application/xml", encryptionKey,
                mdmSystemConfiguration.getAesInitVector());

            // The file is attached only after serialization and encryption both succeed, so on any
            // failure above the profile keeps its previous file.
            profile.setMdmFile(mdmFile);

        }
        catch (Exception e)
        {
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
                // On a concurrent modification the bean's profile is replaced by the database
                // copy, so the user's unsaved edits are discarded. The method still reports
                // could_not_save and keeps the user on the page, even when the reload itself
                // fails.
                profile = (AndroidProfile) androidProfileService.get(profile.getManagedObjectId());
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
            // The random id is written both to the log line and to the fired ErrorEvent, so the
            // two can be correlated.
            String errid = UUID.randomUUID().toString();
            logger.error("[id=" + errid + "] could not save android profile with id " + profile.getManagedObjectId()
                + " - required checksum algorithm does not exist");
            errorEvents.fire(new ErrorEvent(e, new Date(), sessionInformation.getCustomerName(),
                sessionInformation.getUserName(), null, ErrorEvent.Severity.HIGH,
                "could not save android profile with id " + profile.getManagedObjectId()
                    + " - required checksum algorithm does not exist",
                ErrorEvent.ErrorCategory.OTHER, errid));
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            return "";
        }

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
                    return "/content/profiles/android/listProfiles.xhtml?faces-redirect=true";
                }
                else
                {
                    // the user has to decide whether to update or not
                    showAutomaticProfileUpdateDialog = true;
                    return "";
                }
            }
        }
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
            // Only certificate and pkcs12 sections get purpose flags. All four flags are reset to
            // false first, so a purpose whose referencing section was removed or changed is
            // cleared rather than left stale.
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
                    pse.addParameter("certificatePurposeSystem", "true");
                }
                // now run over all sections and find usages
                for (ProfileSectionExtended section : smcProfileContainer.getExtendedProfileSections())
                {
                    String type = section.getType();
                    if (AndroidProfileConfigType.pkcs12.toString().equals(type)
                        || AndroidProfileConfigType.certificate.toString().equals(type))
                    {
                        continue;
                    }
                    // in EAS profile, the client cert can be wired
                    if (AndroidProfileConfigType.exchangeAccount.toString().equals(type))
                    {
                        String clientCertName = section.getParameterValue("clientCertificate");
                        // Calling equals on the certificate name means a section without a
                        // clientCertificate value (null) never matches.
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
                        // Wi-Fi sections store the client certificate under the key
                        // clientCertification, not clientCertificate as in Exchange sections.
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
        // The dialog is hidden before deployment, so it does not reappear on this view.
        showAutomaticProfileUpdateDialog = false;
        // the user decides to deploy the profile
        installProfileWizard.installProfileForDevices(devicesForProfileUpdate,
            profile.getManagedObjectId(),
            new Date(),
            sessionInformation.getCustomerId(),
            sessionInformation.getUserName(),
            sessionInformation.getTransitionCreator());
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
            return "";
        }
        try
        {
            // now duplicate the android profile
            AndroidProfile copied = (AndroidProfile) androidProfileService.duplicate(profile);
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
        // Both success and failure land on the list. There is no faces-redirect here, so the
        // messages added above are shown on the list page within the same request.
        return "/content/profiles/android/listProfiles.xhtml";
    }


    // #################### LISTENERS FOR CONFIG TYPE CHOICE ###################
    /**
     * User has clicked "Add New Config ..." in show profile page - send to select config type page
     */
    public void onAddNewConfig()
    {
        logger.debug("onAddNewConfig()");
        // The previous choice is cleared so the chooser starts empty.
        configOption = null;
        editMode = true;
        initProfileCertificates();
        currentPage = "/content/profiles/android/configs/generalConfig.xhtml";
    }

    public void onSelectConfig()
    {
        logger.debug("onSelectConfig()");
        // A null or empty choice returns with a warning. valueOf then accepts only exact enum
        // constant names and throws IllegalArgumentException for any other value.
        if (configOption == null || configOption.isEmpty())
        {
            Utilities.addGlobalMessageToContext("general_no_configuration_selected",
                "general_no_configuration_selected", FacesMessage.SEVERITY_WARN);
            return;
        }
        configType = AndroidProfileConfigType.valueOf(configOption);
        // no temporary object - we will add a new one
        tmpProfileSectionExtended = null;
        modifyPayload = false;
        // editing shall be enabled
        editMode = true;
        // Types without a case here, such as the Knox variants, leave currentPage unchanged.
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
            case certificate:
                initCertificateDefault();
                currentPage = "/content/profiles/android/configs/rootCert.xhtml";
                break;
            case pkcs12:
                initCertificateDefault();
                currentPage = "/content/profiles/android/configs/clientCert.xhtml";
                break;
            // For SCEP the defaults are applied before the selectables, unlike the other types.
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

    private void initRestrictionSelectables()
    {
        // Restrictions
        selectableKnoxAppList = new ArrayList<SelectItem>(3);
        selectableKnoxAppList.add(new SelectItem("addAppWhiteList", Utilities.getLocalizedMessage(
            "compliance_settings_generalWhitelistedApps")));
        selectableKnoxAppList.add(new SelectItem("addAppBlackList", Utilities.getLocalizedMessage(
            "compliance_settings_generalBlacklistedApps")));
    }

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
        // The edit flag from the request decides whether the page is a read-only detail view or an
        // editor.
        editMode = params.getParamAsBoolean("smc_param_editMode");
        // keep a reference to the profile section extended
        tmpProfileSectionExtended = smcProfileContainer.getProfileSectionExtended(uuid);
        // ok - now we can check the config type and initialize the
        // show, edit, delete config page according to the config type
        AndroidProfileConfigType ct = AndroidProfileConfigType.valueOf(tmpProfileSectionExtended.getType());
        // special case - we split the cert config into 2 tabs but have same type - decide between root and pkcs12
        if (ct.equals(AndroidProfileConfigType.certificate))
        {
            if (tmpProfileSectionExtended.getParameterValue("type").equals("pkcs12"))
            {
                ct = AndroidProfileConfigType.pkcs12;
            }
        }
        // before initializing any config we will initialize the certificates
        initProfileCertificates();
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
            // The Knox password policy uses the same page as the normal password policy.
            case passwordPolicyKnox:
                initCodeSelectables();
                currentPage = "/content/profiles/android/configs/code.xhtml";
                break;
            case restrictionsKnox:
                initRestrictionSelectables();
                // Defaults are applied first and then overwritten from the stored section, so
                // values missing in the section keep their default. If reading fails, the method
                // returns before currentPage changes.
                initRestrictionsDefault();
                try
                {
                    initRestrictionsFromProfile(tmpProfileSectionExtended);
                }
                catch (Exception e)
                {
                    logger.error("could not read WhiteOrBlackListApps from json", e);
                    Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
                    return;
                }
                // page is used for both editing (knox and enterprise settings)
                // set section type to page knox to distinguish in controller for saving data
                sectionType = "restrictionsKnox";

                currentPage = "/content/profiles/android/configs/restrictions.xhtml";
                break;
            // The Knox Exchange account uses the same page as the normal Exchange account.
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
            codeConfigured = false;
        }
        else if (type.equals(AndroidProfileConfigType.restrictions.toString()))
        {
            restrictionsConfigured = false;
            // Deleting restrictions also drops the app reputation property linked to its white or
            // black list, so the stored profile does not keep an orphaned reference.
            profile.removeProperty("AppReputationIdRestrictionsBlackWhiteList");
        }
        else if (type.equals(AndroidProfileConfigType.restrictionsKnox.toString()))
        {
            // Knox restrictions have no configured flag to reset. Only the linked reputation
            // property and the selection state are cleared.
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
            // A referenced certificate returns early with an error, so the section is not removed
            // below.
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
        // Removal is reached for every type except a certificate or pkcs12 section that is still
        // referenced.
        smcProfileContainer.removeProfileSectionExtended(uuid);
    }

    public void onCancelConfig()
    {
        logger.debug("onCancelConfig()");
        // modifyPayload is true only when an existing section was opened, so cancel returns to the
        // profile. For a new section it returns to the config type chooser.
        if (modifyPayload)
        {
            currentPage = "/content/profiles/android/showProfile.xhtml";
        }
        else
        {
            currentPage = "/content/profiles/android/configs/generalConfig.xhtml";
        }
    }

}
