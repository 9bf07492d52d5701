package com.dalvavio.mobilecontrol.server.adminui.profiles.ios;

import com.dalvavio.mobilecontrol.server.adminui.util.Utilities;
import com.dalvavio.mobilecontrol.server.customer.Customer;
import com.dalvavio.mobilecontrol.server.errorhandling.ErrorEvent;
import com.dalvavio.mobilecontrol.server.exception.ConcurrentModificationException;
import com.dalvavio.mobilecontrol.server.exception.NonUniqueException;
import com.dalvavio.mobilecontrol.server.exception.ObjectNotFoundException;
import com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException;
import com.dalvavio.mobilecontrol.server.managedobject.iosprofile.IosProfile;
import com.dalvavio.mobilecontrol.server.managedobject.iosprofile.IosProfileType;
import com.dalvavio.mobilecontrol.server.mdmfile.MdmFile;
import com.dalvavio.mobilecontrol.server.mdmfile.MdmFileUtilities;
import com.dalvavio.mobilecontrol.server.os.Os;
import com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig.MobileConfig;
import com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig.ProfileRemovalPassword;
import java.io.ByteArrayInputStream;
import java.io.Serializable;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;
import javax.faces.application.FacesMessage;
import javax.faces.view.ViewScoped;
import javax.inject.Named;

/**
 * View-scoped, so the old checksum, dialog flags and device list set by onSave survive until the
 * user answers the dialog in the same view.
 */
@Named("iosProfileModelManager")
@ViewScoped
public class IosProfileModelManager extends IosProfileBaseBean implements Serializable {

    private MobileConfig mobileConfig;
    private String profileGeneralSecurity;
    private String profilePayloadSecurity;
    private String oldProfileChecksum;
    private boolean showAutomaticProfileUpdateDialog;
    private boolean showAutomaticProfileUpdateForEasDialog;
    /**
     * Filled by onSave and passed to the install wizard on confirmation. Cancelling leaves it
     * unused.
     */
    private List<Long> devicesForProfileUpdate;

    /**
     * add oss to db object, save it and return page id
     */
    public String onSave() {
        logger.debug("save()");

        if (!checkSave(false)) {
            return "";
        }

        // create and add all oss to the object before saving it
        profile.getOss().clear();
        // The OS set is rebuilt from the selection on each save, so deselected entries drop out.
        // Each id must parse as a long. The break adds at most one OS per selected id.
        for (String osID : selectedOsIds) {
            for (Os os: oss) {
                if (Long.valueOf(osID).equals(os.getOsId())) {
                    profile.addOs(os);
                    break;
                }
            }
        }

        if (sessionInformation.isMtaWorkingInMtaAccount()) {
            logger.debug("adding assigned customers to object");
            // The list is rebuilt on every save, and the current customer is always added first,
            // whether or not it was selected.
            profile.getAssignedCustomers().clear();

            //the current customer is default
            profile.getAssignedCustomers().add(sessionInformation.getCurrentCustomer());

            // assign selected customers
            for (Customer cust: customers) {

                // Automatically assigned customers are added even when not selected. The continue
                // keeps them from being added a second time by the selection check.
                if (automaticallyAssignedCustomerIds.contains(cust.getCustomerId())) {
                    profile.getAssignedCustomers().add(cust);
                    continue;
                }

                if (selectedCustomerIds.contains(String.valueOf(cust.getCustomerId()))) {
                    profile.getAssignedCustomers().add(cust);
                }
            }
        }

        //create mdmfile if profile type is configuration
        if (iosProfileType.equals(IosProfileType.configuration)) {
            // An empty configuration is rejected before any field of mobileConfig is changed.
            if (mobileConfig == null || mobileConfig.isEmpty()) {
                logger.info("could not save ios profile, because it is empty");
                Utilities.addGlobalMessageToContext(
                        "config_ios_profile_is_empty", "config_ios_profile_is_empty",
                        FacesMessage.SEVERITY_ERROR);
                return "";
            }

            //set description
            mobileConfig.setDescription(profile.getDescription());

            //set PayloadDisplayName
            mobileConfig.setPayloadDisplayName(profile.getName() + " (" + profile.getVersion() + ")");

            //set general security settings
            if (profileGeneralSecurity.equals("always")) {
                //Always: It is always possible to remove the profile
                mobileConfig.setPayloadRemovalDisallowed(false);
                mobileConfig.setProfileRemovalPassword(null);
            } else if (profileGeneralSecurity
                    .equals("auth")){
                //Authentication required
                if (profilePayloadSecurity == null || profilePayloadSecurity.isEmpty()) {
                    // Authentication mode needs a non-empty removal password. Without one, nothing
                    // is built or saved.
                    logger.info("could not save ios profile because removal password is empty");
                    Utilities.addGlobalMessageToContext(
                            "config_ios_profile_removal_password_missing", "config_ios_profile_removal_password_missing",
                            FacesMessage.SEVERITY_ERROR);
                    return "";
                }
                // Removal stays disallowed here, but the password still allows it.
                mobileConfig.setPayloadRemovalDisallowed(true);
                ProfileRemovalPassword profileRemovalPassword = new ProfileRemovalPassword();
                profileRemovalPassword.setRemovalPassword(profilePayloadSecurity);
                mobileConfig.setProfileRemovalPassword(profileRemovalPassword);
            } else {
                //Never: Once installed now it is not possible to remove the profile
                mobileConfig.setPayloadRemovalDisallowed(true);
                mobileConfig.setProfileRemovalPassword(null);
            }

            //normalize removal date to 23:00:00 UTC
            if (mobileConfig.getRemovalDate() != null) {
                // The zone is switched to UTC after setTime, so the fields set below act on the
                // UTC calendar day of the chosen instant. For example, 02:00 on day N in UTC+2 is
                // 00:00 UTC on day N and is stored as 23:00 UTC on day N, while 01:00 on day N in
                // UTC+2 falls on day N-1 in UTC.
                Calendar cal = Calendar.getInstance();
                cal.setTime(mobileConfig.getRemovalDate());
                cal.setTimeZone(TimeZone.getTimeZone("UTC"));
                cal.set(Calendar.HOUR_OF_DAY, 23);
                cal.set(Calendar.MINUTE, 0);
                cal.set(Calendar.SECOND, 0);
                mobileConfig.setRemovalDate(cal.getTime());
            } else {
                mobileConfig.setRemovalDate(null);
            }

            byte[] encryptionKey = mdmSystemConfiguration
                    .generateCustomerSpecificKey(sessionInformation
                            .getCustomerId());
            try {
                // The plist is encoded as UTF-8. Any failure here or while building the file ends
                // in the generic error message, and no save takes place.
                byte[] profileData = mobileConfig
                        .toPlist()
                        .getBytes("UTF-8");
                ByteArrayInputStream bis = new ByteArrayInputStream(profileData);

                // The file name comes from the profile name. The content is built with the
                // customer-specific key and the system IV.
                MdmFile mdmFile = MdmFileUtilities
                        .getMdmFileFromInputStream(bis,
                                profile.getName() + ".mobileconfig",
                                "application/x-apple-aspen-config",
                                encryptionKey,
                                mdmSystemConfiguration.getAesInitVector());
                profile.setMdmFile(mdmFile);
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
                Utilities.addGlobalMessageToContext(
                        "error_occurred",
                        "error_occurred",
                        FacesMessage.SEVERITY_ERROR);
                return "";
            } finally {
                // The customer key is zeroed whether the file was built or failed, so it does not
                // stay in memory after this block.
                Arrays.fill(encryptionKey, (byte) 0);
            }

        } else {
            //check if mdm file is present
            if (profile.getMdmFile() == null) {
                Utilities.addGlobalMessageToContext(
                        "profile_not_given", "profile_not_given",
                        FacesMessage.SEVERITY_ERROR);
                return "";
            }
        }

        // save the object
        try {
            iosProfileService.save(profile, sessionInformation.getUserName());
        } catch (NonUniqueException e) {
            if (iosProfileType.equals(IosProfileType.configuration)) {
                Utilities.addGlobalMessageToContext("config_ios_profile_name_version_alreadyExists", "config_ios_profile_name_version_alreadyExists", FacesMessage.SEVERITY_ERROR);
            } else {
                Utilities.addGlobalMessageToContext("config_ios_profile_name_version_identifier_alreadyExists", "config_ios_profile_name_version_identifier_alreadyExists", FacesMessage.SEVERITY_ERROR);
            }
            return "";
        } catch (ConcurrentModificationException cme) {
            logger.warn("could not save ios profile \"" + profile + "\"", cme);
            try {
                // On a concurrent change the stored profile and its configuration replace the
                // user's edits, and the user stays on the page to redo them.
                profile = (IosProfile) iosProfileService.get(profile.getManagedObjectId());
                loadMobileConfig();
            } catch (ObjectNotFoundException ex) {
                // the profile has been deleted
                logger.info("ios profile is deleted " + profile);
                Utilities.addGlobalMessageToContext("could_not_find", "could_not_find", FacesMessage.SEVERITY_ERROR);
                return "/content/index.xhtml?faces-redirect=true";
            } catch (PersistenceOperationException | NonUniqueException e) {
                logger.error("could not find ios profile with id " + profile.getManagedObjectId() + " - database error");
                Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
                return "/content/index.xhtml?faces-redirect=true";
            } catch (ConcurrentModificationException e) {
                logger.error("could not find ios profile with id " + profile.getManagedObjectId() + " - concurrency issue");
                Utilities.addGlobalMessageToContext("could_not_find", "could_not_find", FacesMessage.SEVERITY_ERROR);
                return "/content/index.xhtml?faces-redirect=true";
            }
            // Reached only after a successful reload, so the page shows the stored version along
            // with the failure message.
            Utilities.addGlobalMessageToContext("could_not_save", "could_not_save", FacesMessage.SEVERITY_ERROR);
            return "";
        } catch (PersistenceOperationException e) {
            logger.error("could not save ios profile with id " + profile.getManagedObjectId() + " - database error");
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            return "/content/index.xhtml?faces-redirect=true";

        } catch (NoSuchAlgorithmException e) {
            // The same random id goes into the log line and the error event so the two can be
            // matched.
            String errid = UUID.randomUUID().toString();
            logger.error("[id=" + errid + "] could not save ios profile with id " + profile.getManagedObjectId() + " - the required checksum algorithm does not exist");
            errorEvents.fire(new ErrorEvent(
                    e, new Date(), sessionInformation.getCustomerName(),
                    sessionInformation.getUserName(), null,
                    ErrorEvent.Severity.HIGH,
                    "could not save ios profile with id " + profile.getManagedObjectId() + " - the required checksum algorithm does not exist",
                    ErrorEvent.ErrorCategory.OTHER, errid));
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            return "/content/index.xhtml?faces-redirect=true";
        }
        Utilities.addGlobalMessageToContext("general_modifications_saved", "general_modifications_saved", FacesMessage.SEVERITY_INFO);

        //if checksum has changed update the devices
        if (!sessionInformation.isMtaWorkingInMtaAccount() && oldProfileChecksum != null && !oldProfileChecksum.equals(profile.getChecksum())) {
            // Devices are only offered an update outside an MTA account, and only when a checksum
            // was recorded before editing and differs from the one after saving. With no earlier
            // checksum, no prompt is shown.
            devicesForProfileUpdate = iosProfileService.getListOfIDevicesForManagedObject(profile);
            if (devicesForProfileUpdate != null && !devicesForProfileUpdate.isEmpty()) {
                // The plain dialog is shown only when a configuration exists and has no EAS
                // accounts. In every other case the EAS variant is shown.
                if (mobileConfig != null && mobileConfig.getEasAccounts().isEmpty()) {
                    showAutomaticProfileUpdateDialog = true;
                } else {
                    showAutomaticProfileUpdateForEasDialog = true;
                }

                // Staying on the page lets the dialog open. The device list is kept in this
                // view-scoped bean for onConfirmUpdateProfilesOndevices.
                return "";
            }
        }

        return "/content/profiles/ios/listProfiles.xhtml?faces-redirect=true";
    }

    /**
     * Handle confirmation of automatic update of profiles on devices:
     * creates install tasks for the affected devices
     *
     * @return the list profiles page
     */
    public String onConfirmUpdateProfilesOndevices() {
        logger.debug("onConfirmUpdateProfilesOndevices()");

        // Both flags are cleared so neither dialog opens again on the next render.
        showAutomaticProfileUpdateDialog = false;
        showAutomaticProfileUpdateForEasDialog = false;

        installProfileWizard.installProfileForDevices(devicesForProfileUpdate, profile.getManagedObjectId(), new Date(), sessionInformation.getCustomerId(), sessionInformation.getUserName(), sessionInformation.getTransitionCreator());

        Utilities.addGlobalMessageToContext("general_tasks_created", "general_task_created", FacesMessage.SEVERITY_INFO);

        return "/content/profiles/ios/listProfiles.xhtml?faces-redirect=true";
    }

    /**
     * Handle cancel of automatic update of profiles on devices
     *
     * @return the list profiles page
     */
    public String onCancelUpdateProfilesOndevicesDialog() {
        logger.debug("onCancelUpdateProfilesOndevicesDialog()");

        showAutomaticProfileUpdateDialog = false;
        showAutomaticProfileUpdateForEasDialog = false;

        return "/content/profiles/ios/listProfiles.xhtml?faces-redirect=true";
    }

    /**
     * Duplicates the current profile.
     * @return outcomes are sent to listProfiles.xhtml page
     */
    public String onDuplicateProfile() {
        logger.debug("onDuplicateProfile()");

        // If the check fails, the user stays on the current page with no duplicate made.
        if (!checkDuplicateProfile(false)) {
            return "";
        }
        try {

            IosProfile copied = (IosProfile) iosProfileService.duplicate(profile);
            Utilities.addGlobalMessageToContext("profile_duplicated", "profile_duplicated", new String[] {copied.getName()}, FacesMessage.SEVERITY_INFO);

        } catch (NonUniqueException e) {
            //inform the user that the profile could not be saved
            logger.error("Profile could not be saved. A profile with this name and version already exists.");
            Utilities.addGlobalMessageToContext("config_ios_profile_name_version_alreadyExists", "config_ios_profile_name_version_alreadyExists", FacesMessage.SEVERITY_ERROR);
        } catch (Exception e) {
            // Any failure other than a name and version clash still returns to the list page, with
            // a generic error.
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            logger.error("could not duplicate " + profile + ": " + e.getMessage());
        }

        // return list profile
        return "/content/profiles/ios/listProfiles.xhtml";
    }

    /**
     * Copy values from current view to mobileConfig element and update
     * passwordPolicyDescription
     */
    public void onSaveCode() {
        // Each numeric password field is kept only when it is in range and is set to null
        // otherwise. For example, 0 failed attempts becomes null.
        logger.debug("onSaveCode()");

        //set requireAlphanumeric to null if false, because then it is not written to plist
        if (!mobileConfig.getPasswordPolicy().getRequireAlphanumeric()) {
            mobileConfig.getPasswordPolicy().setRequireAlphanumeric(null);
        }

        //set maxFailedAttempts
        Integer maxFailed = IosProfileUtils.getIntegerOrNull(mobileConfig.getPasswordPolicy().getMaxFailedAttempts());
        if (maxFailed != null && maxFailed > 0) {
            mobileConfig.getPasswordPolicy().setMaxFailedAttempts(maxFailed);
        } else {
            //value is not > 0, set it to null
            mobileConfig.getPasswordPolicy().setMaxFailedAttempts(null);
        }

        //set maxGracePeriod
        Integer maxGrace = IosProfileUtils.getIntegerOrNull(mobileConfig.getPasswordPolicy().getMaxGracePeriod());
        // The grace period is the only field that accepts 0. Every other field requires a value
        // above 0.
        if (maxGrace != null && maxGrace >= 0) {
            mobileConfig.getPasswordPolicy().setMaxGracePeriod(maxGrace);
        } else {
            //value is not >=0, set it to null
            mobileConfig.getPasswordPolicy().setMaxGracePeriod(null);
        }

        //set maxInactivity
        Integer maxInactive = IosProfileUtils.getIntegerOrNull(mobileConfig.getPasswordPolicy().getMaxInactivity());
        if (maxInactive != null && maxInactive > 0) {
            mobileConfig.getPasswordPolicy().setMaxInactivity(maxInactive);
        } else {
            //value is <=0....
            mobileConfig.getPasswordPolicy().setMaxInactivity(null);
        }

        //set maxPinAgeInDays
        Integer maxPinAge = IosProfileUtils.getIntegerOrNull(mobileConfig.getPasswordPolicy().getMaxPinAgeInDays());
        if (maxPinAge != null && maxPinAge > 0) {
            mobileConfig.getPasswordPolicy().setMaxPinAgeInDays(maxPinAge);
        } else {
            //value is <=0....
            mobileConfig.getPasswordPolicy().setMaxPinAgeInDays(null);
        }

        //set minComplexChars
        Integer minComplex = IosProfileUtils.getIntegerOrNull(mobileConfig.getPasswordPolicy().getMinComplexChars());
        if (minComplex != null && minComplex > 0) {
            mobileConfig.getPasswordPolicy().setMinComplexChars(minComplex);
        } else {
            //value is <=0....
            mobileConfig.getPasswordPolicy().setMinComplexChars(null);
        }

        //set minLength
        Integer minLength = IosProfileUtils.getIntegerOrNull(mobileConfig.getPasswordPolicy().getMinLength());
        if (minLength != null && minLength > 0) {
            mobileConfig.getPasswordPolicy().setMinLength(minLength);
        } else {
            //value is <= 0....
            mobileConfig.getPasswordPolicy().setMinLength(null);
        }

        //set pinHistory
        Integer pinHistory = IosProfileUtils.getIntegerOrNull(mobileConfig.getPasswordPolicy().getPinHistory());
        if (pinHistory != null && pinHistory > 0) {
            mobileConfig.getPasswordPolicy().setPinHistory(pinHistory);
        } else {
            //value is <= 0....
            mobileConfig.getPasswordPolicy().setPinHistory(null);
        }

        //save description as string
        IosProfileUtils.setDescriptionForPasswordPolicy(mobileConfig.getPasswordPolicy());

        //return to showProfile page
        currentPage = "/content/profiles/ios/showProfile.xhtml";
    }

}
