package com.dalvavio.mobilecontrol.server.adminui.profiles.android;
import com.dalvavio.mobilecontrol.android.profile.ProfileSection;
import com.dalvavio.mobilecontrol.server.adminui.util.Utilities;
import com.dalvavio.mobilecontrol.server.appreputation.AppReputation;
import com.dalvavio.mobilecontrol.server.appreputation.AppReputationListJson;
import com.dalvavio.mobilecontrol.server.appreputation.AppReputationUtils;
import com.dalvavio.mobilecontrol.server.tools.configuration.androidsmcconfig.ProfileSectionExtended;
import com.dalvavio.mobilecontrol.server.tools.configuration.androidsmcconfig.SmcProfileContainer;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.UUID;
import javax.faces.application.FacesMessage;
import javax.faces.view.ViewScoped;
import javax.inject.Named;

/**
 * View-scoped JSF bean that edits the restriction and premium restriction sections of an Android
 * profile, keeping each option as a field bound to the page. Field names matter:
 * countForDeviceRestrictions finds options by reflection over these names, so renaming or adding a
 * boolean field starting with "restrictions" changes the count shown in the section details.
 */
@Named("androidProfileModelManager")
@ViewScoped
public class AndroidProfileModelManager extends AndroidProfileBaseBean implements Serializable {

    private SmcProfileContainer smcProfileContainer;
    /**
     * Section being edited. Only its UUID is reused on the next save. It is set back to null after
     * each successful save, so the following save starts a section with a new random UUID.
     */
    private ProfileSectionExtended tmpProfileSectionExtended;

    /**
     * Excluded by name from the reflective count, since it is a state flag and not an option.
     */
    private boolean restrictionsConfigured;
    private boolean premiumRestrictionsConfigured;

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
     * Premium fields begin with "premium", so the device restriction count never picks them up;
     * they are counted separately.
     */
    private boolean premiumRestrictionsAllowFirmwareAutoUpdate;
    private boolean premiumRestrictionsEnableODETrustedBootVerification;
    private boolean premiumRestrictionsPreventAdminInstallation;
    private boolean premiumRestrictionsPreventAdminActivation;
    private boolean premiumRestrictionsSetCCMode;
    /**
     * Counted when true, unlike the Allow flags. Written and counted only for container profiles;
     * the device count skips it by name.
     */
    private boolean restrictionsEnforceKeypad;
    /**
     * Written for both profile types. Both counts add one when it is false, and the reflective
     * loop skips it so it is not counted twice.
     */
    private boolean restrictionsAllowAccountAddition;

    /**
     * Counted when true in the device count, because of its "restrictionsSetStorageEncryption"
     * prefix.
     */
    private boolean restrictionsSetStorageEncryption;

    /**
     * Only the exact value "addAppBlackList" selects a black list; null or any other value gives a
     * white list.
     */
    private String selectedKnoxList;

    /**
     * Id chosen on the page. Being a Long and not a primitive boolean, it is ignored by the
     * reflective count.
     */
    private Long restrictionsKnoxWhiteOrBlackListAppReputationSelected;
    /**
     * Loaded from the id on each restrictions save. The counts read this loaded object, so they
     * must run after the loading.
     */
    private AppReputation restrictionsKnoxWhiteOrBlackListAppReputation;

    private boolean restrictionsAllowApplicationInstall;
    private boolean restrictionsAllowMircaCast;
    private boolean restrictionsAllowRemoveGoogleAccount;
    private boolean restrictionsAllowSafeMode;
    private boolean restrictionsAllowSendSms;
    private boolean restrictionsAllowApplicationUninstall;
    private boolean restrictionsAllowUnsignedApplications;

    /**
     * Force flags restrict when true and are counted that way through the "restrictionsForce"
     * prefix.
     */
    private boolean restrictionsForceEmergencyCallOnly;
    private boolean restrictionsForceUseGps;
    private boolean restrictionsForceUseMobile;
    private boolean restrictionsForceManualSyncRoaming;
    private boolean restrictionsAllowMultipleUsers;

    /**
     * Builds the restrictions section from the fields, stores it in the container and returns to
     * the profile page. Container profiles get a Knox section with a short set of keys; other
     * profiles get the full device set.
     */
    public void onSaveRestrictions() {
        logger.debug("onSaveRestrictions()");

        String sectionName = "restrictions";
        String name = "SMC Restriction";
        if (isContainerProfile()){
            sectionName = "restrictionsKnox";
            name = "SMC Knox Restriction";
        }

        // A new section object is built every time, keeping only the UUID of the one being edited,
        // so keys from an earlier save do not carry over.
        if (tmpProfileSectionExtended!=null){
            tmpProfileSectionExtended = new ProfileSectionExtended(new ProfileSection(sectionName, "1", tmpProfileSectionExtended.getUuid(), name));
        } else {
            tmpProfileSectionExtended = new ProfileSectionExtended(new ProfileSection(sectionName, "1", UUID.randomUUID().toString(), name));
        }

        tmpProfileSectionExtended.addParameter("allowAccountAddition", String.valueOf(restrictionsAllowAccountAddition ));

        // Must run before the count at the end of this method, which checks this object.
        restrictionsKnoxWhiteOrBlackListAppReputation = loadAppReputation(restrictionsKnoxWhiteOrBlackListAppReputationSelected);

        AppReputationListJson appRepListJson = loadAppReputationListJson(restrictionsKnoxWhiteOrBlackListAppReputation);
        String managedObjectProperty = "AppReputationIdContainerBlackWhiteList";
        if (!isContainerProfile()) {
            managedObjectProperty = "AppReputationIdRestrictionsBlackWhiteList";
        }
        // A null or empty list removes the stored property and adds no list parameter to the
        // section.
        if (appRepListJson != null && !appRepListJson.getApps().isEmpty()) {
            // The property is written before the list is serialised, so it stays set even when the
            // return below is taken.
            profile.setProperty(managedObjectProperty, restrictionsKnoxWhiteOrBlackListAppReputationSelected.toString());

            String sectionParam = "addAppWhiteList";   //default is whiteList
            if ("addAppBlackList".equals(selectedKnoxList)) {        //if black list was selected
                sectionParam = "addAppBlackList";
            }
            try {
                AppReputationUtils.addAppReputationListAsWhiteBlackListJsonToExtendedProfileSection(appRepListJson, tmpProfileSectionExtended, sectionParam);
            } catch (Exception e) {
                logger.error("could not write WhiteOrBlackListApps to json", e);
                Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
                // Leaves the section unsaved, restrictionsConfigured unchanged and
                // tmpProfileSectionExtended holding the partly built section, so a retry keeps its
                // UUID.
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
            // One flag drives three USB keys at once; the count still sees it as a single
            // restriction.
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

        // Details read as the restriction count followed by the localized text. For example, a
        // container profile with camera and clipboard off, every other Allow flag and account
        // addition on, keypad not enforced and no list gives "2 " plus the text.
        tmpProfileSectionExtended.setSectionName(Utilities.getLocalizedMessage("config_android_editConfiguration_generalRestrictions"));
        tmpProfileSectionExtended.setDetails(
                countRestrictions() + " " +
                Utilities.getLocalizedMessage("config_android_editConfiguration_generalRestrictions"));

        smcProfileContainer.addOrReplaceProfileSectionExtended(tmpProfileSectionExtended);

        // Marks the section as present. Clearing the temp section makes the next save start with a
        // new UUID.
        restrictionsConfigured = true;
        tmpProfileSectionExtended = null;

        currentPage = "/content/profiles/android/showProfile.xhtml";
    }


    /**
     * Overwrites a field only when its key exists, so absent keys keep whatever value the field
     * already has, such as the defaults. parseBoolean yields true only for "true" ignoring case;
     * any other value, including null, gives false.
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
        // Same build and store sequence as onSaveRestrictions, with one section name for both
        // profile types and no list handling.
        logger.debug("onSavePremiumRestrictions()");

        String sectionName = "premiumRestrictions";
        String name = "SMC Premium Restriction";
        if (tmpProfileSectionExtended!=null){
            tmpProfileSectionExtended = new ProfileSectionExtended(new ProfileSection(sectionName, "1", tmpProfileSectionExtended.getUuid(), name));
        } else {
            tmpProfileSectionExtended = new ProfileSectionExtended(new ProfileSection(sectionName, "1", UUID.randomUUID().toString(), name));
        }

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
        // Picks the count that matches the keys onSaveRestrictions writes for this profile type.
        if (isContainerProfile()){
            return countForContainerRestrictions();
        } else {
            return countForDeviceRestrictions();
        }
    }

    /**
     * Counts each of the five container Allow flags when false, keypad enforcement when true,
     * account addition when false, and one more for a selected, loaded, non-empty app list.
     * Example: camera off, keypad enforced and a list with apps, everything else allowed, gives 3.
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
        // A list counts as one restriction regardless of how many apps it holds.
        if (restrictionsKnoxWhiteOrBlackListAppReputationSelected != null &&
            restrictionsKnoxWhiteOrBlackListAppReputation != null &&
            !restrictionsKnoxWhiteOrBlackListAppReputation.getAppList().isEmpty()) {
            count++;
        }
        return count;
    }

    /**
     * Counts device restrictions by reflection over this class's boolean fields named
     * "restrictions...", plus account addition and the app list, which are handled outside the
     * loop.
     */
    private int countForDeviceRestrictions() {
        int count = 0;

        // getDeclaredFields returns only fields declared on the runtime class itself, not
        // inherited ones, in no set order. The order does not matter because only a sum is taken.
        // Private fields can be read here without setAccessible, since the code reading them is in
        // the class that declares them.
        Field[] fields = this.getClass().getDeclaredFields();
        for (Field field : fields) {
            // "boolean" matches only primitive fields, so Boolean, String, Long and object fields
            // are skipped. The restrictionsConfigured prefix check keeps the state flag out.
            if (field.getName().startsWith("restrictions") &&
                !field.getName().startsWith("restrictionsConfigured") &&
                "boolean".equals(field.getType().getSimpleName())) {
                try {
                    // Skipped here: keypad enforcement belongs only to container profiles, and
                    // account addition is counted after the loop.
                    if (!"restrictionsEnforceKeypad".equals(field.getName()) && !"restrictionsAllowAccountAddition".equals(field.getName())) {
                        // These prefixes mark options that restrict when true; every other field
                        // here, the Allow flags, restricts when false. Example:
                        // restrictionsForceUseGps true adds one, restrictionsAllowWifi false adds
                        // one.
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
                    // A failing field is logged and reported as an error, but the loop continues,
                    // so the count only misses that field.
                    logger.error("could not count restrictions", e);
                    Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
                }
            }
        }
        // Counted here because the loop skips it by name.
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
}
