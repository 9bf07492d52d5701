package com.dalvavio.mobilecontrol.server.adminui.profiles.android.afwdo;

import com.dalvavio.mobilecontrol.android.profile.AppList;
import com.dalvavio.mobilecontrol.android.profile.ProfileSection;
import com.dalvavio.mobilecontrol.server.adminui.profiles.android.AndroidProfileBaseBean;
import com.dalvavio.mobilecontrol.server.adminui.profiles.android.AndroidProfileModelManager;
import com.dalvavio.mobilecontrol.server.adminui.util.Utilities;
import com.dalvavio.mobilecontrol.server.commons.appreputation.AppReputation;
import com.dalvavio.mobilecontrol.server.commons.appreputation.AppReputationListJson;
import com.dalvavio.mobilecontrol.server.commons.appreputation.AppReputationUtils;
import com.dalvavio.mobilecontrol.server.tools.configuration.androidsmcconfig.ProfileSectionExtended;
import com.dalvavio.mobilecontrol.server.tools.configuration.androidsmcconfig.SmcProfileContainer;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import javax.faces.application.FacesMessage;
import javax.faces.model.SelectItem;
import javax.faces.view.ViewScoped;
import javax.inject.Named;
import org.jboss.logging.Logger;

/**
 * Model manager for Android for Work device owner profiles. Covers saving and restoring the
 * restriction, app protection and app control sections of such a profile.
 */
@ViewScoped
@Named("androidForWorkDeviceOwnerModelManager")
public class AndroidForWorkDeviceOwnerModelManager extends AndroidProfileBaseBean implements Serializable {
    private static final Logger LOGGER = Logger.getLogger(AndroidProfileModelManager.class);

    /* Container for current configuration: */
    protected SmcProfileContainer smcProfileContainer;
    /* Temporary section for current editing step: */
    protected ProfileSectionExtended tmpProfileSectionExtended;

    /* Section type for current step: */
    protected String sectionType;

    /*
     * Restrictions for the profile; the boolean values are written to the
     * profile section inverted
     */
    protected boolean restrictionsConfigured;

    /**
     * Each flag here is written inverted by onSaveRestrictions. countRestrictions also finds it by
     * its name prefix and primitive boolean type, so renaming or boxing a flag changes the count.
     */
    protected boolean restrictionsDisallowAppsControl;
    protected boolean restrictionsDisallowConfigBluetooth;
    protected boolean restrictionsDisallowConfigCellBroadcasts;
    protected boolean restrictionsDisallowConfigCredentials;
    protected boolean restrictionsDisallowConfigMobileNetworks;
    protected boolean restrictionsDisallowConfigTethering;
    protected boolean restrictionsDisallowConfigVpn;
    protected boolean restrictionsDisallowConfigWifi;
    protected boolean restrictionsDisallowDataRoaming;
    protected boolean restrictionsDisallowDebugging;
    protected boolean restrictionsDisallowFactoryReset;
    protected boolean restrictionsDisallowInstallUnknownSources;
    protected boolean restrictionsDisallowModifyAccounts;
    protected boolean restrictionsDisallowPhysicalMedia;
    protected boolean restrictionsDisallowNetworkReset;
    protected boolean restrictionsDisallowOutgoingBeam;
    protected boolean restrictionsDisallowOutgoingCalls;
    protected boolean restrictionsDisallowSafeBoot;
    protected boolean restrictionsDisallowSetUserIcon;
    protected boolean restrictionsDisallowSetWallpaper;
    protected boolean restrictionsDisallowShareLocation;
    protected boolean restrictionsDisallowSms;
    protected boolean restrictionsDisallowUninstallApps;
    protected boolean restrictionsDisallowUnmuteMicrophone;
    protected boolean restrictionsEnsureVerifyApps;
    protected boolean restrictionsSetAutoTimeRequired;
    protected boolean restrictionsDisallowCamera;
    protected boolean restrictionsDisallowFingerprintLockscreen;
    protected boolean restrictionsDisallowTrustAgentsLockscreen;
    protected boolean restrictionsDisallowUnredactedNotifications;
    protected boolean restrictionsDisallowScreenCapture;
    protected boolean restrictionsSetStorageEncryption;

    /**
     * The value "2" is the one that makes onSaveRestrictions also write the start and end fields
     * below.
     */
    protected String restrictionsSystemUpdatePolicySelected;
    protected String restrictionsSystemUpdatePolicyStart;
    protected String restrictionsSystemUpdatePolicyEnd;

    protected String restrictionsSupportMessageShort;
    protected String restrictionsSupportMessageLong;

    /**
     * The value -1 selects the fixed "0" app list, and null selects nothing. Any other value is an
     * app reputation id.
     */
    protected Long restrictionsPermittedAccessibilityServicesSelected;
    protected AppReputation restrictionsPermittedAccessibilityServicesListAppReputation;

    /* AppProtection: */
    protected boolean appProtectionConfigured;

    protected Long appProtectionAppReputationSelected;
    protected AppReputation appProtectionAppReputation;

    protected String appProtectionPwdComplexity;
    /**
     * Filled by initAppProtectionSelectables.
     */
    protected List<SelectItem> selectableAppProtectionPwdComplexity;

    protected String appProtectionMaxGracePeriod;
    protected List<SelectItem> selectableAppProtectionMaxGracePeriod;

    protected boolean appProtectionAllowFingerprint;

    /* AppControl: */
    protected boolean appControlConfigured;

    protected Long appControlAppReputationSelected;
    protected AppReputation appControlAppReputation;


    public void onSaveRestrictions() {
        LOGGER.debug("onSaveRestrictions()");

        String profileSectionId = "afw_do";

        String profileSectionName = "SMC Restriction";

        // Builds a new section object instead of adding to the one being edited, and carries over
        // only its UUID. A first save with nothing being edited gets a random UUID.
        if (this.tmpProfileSectionExtended != null) {
            this.tmpProfileSectionExtended = new ProfileSectionExtended(new ProfileSection(profileSectionId,
                                                                                           "1",
                                                                                           this.tmpProfileSectionExtended
                                                                                                               .getUuid(),
                                                                                           profileSectionName));
        }
        else {
            this.tmpProfileSectionExtended = new ProfileSectionExtended(new ProfileSection(profileSectionId,
                                                                                           "1",
                                                                                           UUID.randomUUID().toString(),
                                                                                           profileSectionName));
        }

        // For example, restrictionsDisallowAppsControl true is written as disallowAppsControl
        // "false".
        this.tmpProfileSectionExtended.addParameter("disallowAppsControl",
                                                    String.valueOf(!this.restrictionsDisallowAppsControl));
        this.tmpProfileSectionExtended
                        .addParameter("disallowConfigBluetooth",
                                      String.valueOf(!this.restrictionsDisallowConfigBluetooth));
        this.tmpProfileSectionExtended
                        .addParameter("disallowConfigCellBroadcasts",
                                      String.valueOf(!this.restrictionsDisallowConfigCellBroadcasts));
        this.tmpProfileSectionExtended
                        .addParameter("disallowConfigCredentials",
                                      String.valueOf(!this.restrictionsDisallowConfigCredentials));
        this.tmpProfileSectionExtended
                        .addParameter("disallowConfigMobileNetworks",
                                      String.valueOf(!this.restrictionsDisallowConfigMobileNetworks));
        this.tmpProfileSectionExtended
                        .addParameter("disallowConfigTethering",
                                      String.valueOf(!this.restrictionsDisallowConfigTethering));
        this.tmpProfileSectionExtended.addParameter("disallowConfigVpn",
                                                    String.valueOf(!this.restrictionsDisallowConfigVpn));
        this.tmpProfileSectionExtended.addParameter("disallowConfigWifi",
                                                    String.valueOf(!this.restrictionsDisallowConfigWifi));
        this.tmpProfileSectionExtended
                        .addParameter("disallowDataRoaming",
                                      String.valueOf(!this.restrictionsDisallowDataRoaming));
        this.tmpProfileSectionExtended
                        .addParameter("disallowDebugging",
                                      String.valueOf(!this.restrictionsDisallowDebugging));
        this.tmpProfileSectionExtended
                        .addParameter("disallowFactoryReset",
                                      String.valueOf(!this.restrictionsDisallowFactoryReset));
        this.tmpProfileSectionExtended
                        .addParameter("disallowInstallUnknownSources",
                                      String.valueOf(!this.restrictionsDisallowInstallUnknownSources));
        this.tmpProfileSectionExtended
                        .addParameter("disallowModifyAccounts",
                                      String.valueOf(!this.restrictionsDisallowModifyAccounts));
        this.tmpProfileSectionExtended
                        .addParameter("disallowPhysicalMedia",
                                      String.valueOf(!this.restrictionsDisallowPhysicalMedia));
        this.tmpProfileSectionExtended
                        .addParameter("disallowNetworkReset",
                                      String.valueOf(!this.restrictionsDisallowNetworkReset));
        this.tmpProfileSectionExtended
                        .addParameter("disallowOutgoingBeam",
                                      String.valueOf(!this.restrictionsDisallowOutgoingBeam));
        this.tmpProfileSectionExtended
                        .addParameter("disallowOutgoingCalls",
                                      String.valueOf(!this.restrictionsDisallowOutgoingCalls));
        this.tmpProfileSectionExtended
                        .addParameter("disallowSafeBoot",
                                      String.valueOf(!this.restrictionsDisallowSafeBoot));
        this.tmpProfileSectionExtended
                        .addParameter("disallowSetUserIcon",
                                      String.valueOf(!this.restrictionsDisallowSetUserIcon));
        this.tmpProfileSectionExtended
                        .addParameter("disallowSetWallpaper",
                                      String.valueOf(!this.restrictionsDisallowSetWallpaper));
        this.tmpProfileSectionExtended
                        .addParameter("disallowShareLocation",
                                      String.valueOf(!this.restrictionsDisallowShareLocation));
        this.tmpProfileSectionExtended.addParameter("disallowSms",
                                                    String.valueOf(!this.restrictionsDisallowSms));
        this.tmpProfileSectionExtended
                        .addParameter("disallowUninstallApps",
                                      String.valueOf(!this.restrictionsDisallowUninstallApps));
        this.tmpProfileSectionExtended
                        .addParameter("disallowUnmuteMicrophone",
                                      String.valueOf(!this.restrictionsDisallowUnmuteMicrophone));
        this.tmpProfileSectionExtended
                        .addParameter("ensureVerifyApps",
                                      String.valueOf(!this.restrictionsEnsureVerifyApps));
        this.tmpProfileSectionExtended
                        .addParameter("setAutoTimeRequired",
                                      String.valueOf(!this.restrictionsSetAutoTimeRequired));
        this.tmpProfileSectionExtended
                        .addParameter("disallowCamera",
                                      String.valueOf(!this.restrictionsDisallowCamera));
        this.tmpProfileSectionExtended
                        .addParameter("disallowFingerprintLockscreen",
                                      String.valueOf(!this.restrictionsDisallowFingerprintLockscreen));
        this.tmpProfileSectionExtended
                        .addParameter("disallowTrustAgentsLockscreen",
                                      String.valueOf(!this.restrictionsDisallowTrustAgentsLockscreen));
        this.tmpProfileSectionExtended
                        .addParameter("disallowUnredactedNotifications",
                                      String.valueOf(!this.restrictionsDisallowUnredactedNotifications));
        this.tmpProfileSectionExtended
                        .addParameter("disallowScreenCapture",
                                      String.valueOf(!this.restrictionsDisallowScreenCapture));
        this.tmpProfileSectionExtended
                        .addParameter("setStorageEncryption",
                                      String.valueOf(!this.restrictionsSetStorageEncryption));

        this.tmpProfileSectionExtended
                        .addParameter("systemUpdatePolicy",
                                      String.valueOf(this.restrictionsSystemUpdatePolicySelected));
        // Start and end are written only when policy "2" is selected. Other policies write just
        // systemUpdatePolicy.
        if (this.restrictionsSystemUpdatePolicySelected
                        .equals(String.valueOf(2))) {
            this.tmpProfileSectionExtended
                            .addParameter("systemUpdatePolicyStart",
                                          String.valueOf(this.restrictionsSystemUpdatePolicyStart));
            this.tmpProfileSectionExtended
                            .addParameter("systemUpdatePolicyEnd",
                                          String.valueOf(this.restrictionsSystemUpdatePolicyEnd));
        }

        this.tmpProfileSectionExtended
                        .addParameter("supportMessageShort",
                                      String.valueOf(this.restrictionsSupportMessageShort));
        this.tmpProfileSectionExtended
                        .addParameter("supportMessageLong",
                                      String.valueOf(this.restrictionsSupportMessageLong));

        String appReputationManagedObjectPropertyKey = "AppReputationIdAfwPermittedAccessibilityServices";

        // The old id is always removed first. Only a non-empty app group sets it again, so
        // choosing null, -1 or an empty group leaves no stale id on the profile.
        this.profile.removeProperty(appReputationManagedObjectPropertyKey);

        // The selection -1 writes an AppList under "setPermittedAccessibilityServices" with the
        // value "0" and stores no reputation id. A null selection writes no such parameter at all.
        if (this.restrictionsPermittedAccessibilityServicesSelected != null
            && this.restrictionsPermittedAccessibilityServicesSelected.longValue() == -1) {
            AppList appList = new AppList("setPermittedAccessibilityServices",
                                          "0");
            this.tmpProfileSectionExtended.addParameter(appList);
        }
        else
            if (this.restrictionsPermittedAccessibilityServicesSelected != null) {
                this.restrictionsPermittedAccessibilityServicesListAppReputation = this
                                .loadAppReputation(this.restrictionsPermittedAccessibilityServicesSelected);

                final AppReputationListJson appRepListJson = this
                                .loadAppReputationListJson(this.restrictionsPermittedAccessibilityServicesListAppReputation);

                // A missing or empty app group writes neither the property nor the app list, and
                // the save still goes on.
                if (appRepListJson != null && !appRepListJson.getApps().isEmpty()) {
                    this.profile.setProperty(appReputationManagedObjectPropertyKey,
                                             this.restrictionsPermittedAccessibilityServicesSelected.toString());

                    try {
                        AppReputationUtils
                                        .addAppReputationListAsAppDescriptionListToExtendedProfileSection(appRepListJson,
                                                                                                          this.tmpProfileSectionExtended,
                                                                                                          "setPermittedAccessibilityServices");
                    }
                    catch (Exception e) {
                        LOGGER.error("could not write permittedAccessibility to json", e);
                        Utilities.addGlobalMessageToContext("error_occurred", FacesMessage.SEVERITY_ERROR);
                        // Returning here skips adding the section to the container and leaves
                        // restrictionsConfigured and the page unchanged. The reputation id
                        // property was already set above, and the old one removed, before this
                        // failure.
                        return;
                    }
                }

            }

        this.tmpProfileSectionExtended.setSectionName(Utilities
                        .getLocalizedMessage("config_android_editConfiguration_generalRestrictions"));
        // Details read as the count of false restriction flags followed by the localized label,
        // for example "3 " plus the general restrictions text.
        this.tmpProfileSectionExtended
                        .setDetails(countRestrictions()
                                    + " "
                                    + Utilities.getLocalizedMessage("config_android_editConfiguration_generalRestrictions"));

        // The section becomes visible in the container only at this point, after every parameter
        // has been added.
        this.smcProfileContainer.addOrReplaceProfileSectionExtended(this.tmpProfileSectionExtended);

        this.restrictionsConfigured = true;
        // Cleared so that the next edit without a loaded section starts with a new UUID.
        this.tmpProfileSectionExtended = null;
        this.currentPage = "/content/profiles/android/afwdo/showAndroidForWorkProfile.xhtml";
    }


    /* Counts the restriction checkboxes that are switched off, found by field name via reflection */
    protected int countRestrictions() {

        int count = 0;

        // getDeclaredFields covers only fields declared on the runtime class itself, not fields
        // inherited from a superclass.
        final Field[] fields = this.getClass().getDeclaredFields();

        for (final Field field : fields) {
            // Only primitive boolean fields whose name starts with "restrictions" are counted,
            // apart from restrictionsConfigured. The String and Long restriction fields drop out
            // on the type check. A new flag is counted only if it follows this naming and type.
            if (!field.getName().startsWith("restrictions") || field.getName().startsWith("restrictionsConfigured")
                || !"boolean".equals(field.getType().getSimpleName())) {
                continue;
            }

            try {
                // A false field is counted. Because onSaveRestrictions writes flags inverted,
                // these are the ones written as "true". For example, 3 unticked flags give 3.
                if (!field.getBoolean(this)) {
                    count++;
                }
            }
            catch (IllegalArgumentException | IllegalAccessException e) {
                // A field that cannot be read is logged and skipped, and counting goes on with the
                // rest.
                LOGGER.error("could not count restrictions", e);
                Utilities.addGlobalMessageToContext("error_occurred", FacesMessage.SEVERITY_ERROR);
            }
        }

        return count;
    }


    /**
     * Fills the choices for password complexity and maximum grace period. The selected value, not
     * the label, is what gets stored in the profile section.
     */
    protected void initAppProtectionSelectables() {

        LOGGER.debug("initAppProtectionSelectables()");

        this.selectableAppProtectionPwdComplexity = new ArrayList<SelectItem>();
        // Complexity values run from "0" to "5" and are stored as the pwdComplexity parameter
        // text.
        this.selectableAppProtectionPwdComplexity
                        .add(new SelectItem("0",
                                            Utilities.getLocalizedMessage("config_android_editConfiguration"
                                                                          + "_appProtection_"
                                                                          + "pwdComplexityNone")));
        this.selectableAppProtectionPwdComplexity
                        .add(new SelectItem("1",
                                            Utilities.getLocalizedMessage("config_android_editConfiguration"
                                                                          + "_appProtection_"
                                                                          + "pwdComplexity4DigitPin")));
        this.selectableAppProtectionPwdComplexity
                        .add(new SelectItem("2",
                                            Utilities.getLocalizedMessage("config_android_editConfiguration"
                                                                          + "_appProtection_"
                                                                          + "pwdComplexity6DigitPin")));
        this.selectableAppProtectionPwdComplexity
                        .add(new SelectItem("3",
                                            Utilities.getLocalizedMessage("config_android_editConfiguration"
                                                                          + "_appProtection_"
                                                                          + "pwdComplexity6CharPassword")));
        this.selectableAppProtectionPwdComplexity
                        .add(new SelectItem("4",
                                            Utilities.getLocalizedMessage("config_android_editConfiguration"
                                                                          + "_appProtection_"
                                                                          + "pwdComplexity8CharPassword")));
        this.selectableAppProtectionPwdComplexity
                        .add(new SelectItem("5",
                                            Utilities.getLocalizedMessage("config_android_editConfiguration"
                                                                          + "_appProtection_"
                                                                          + "pwdComplexity10CharPassword")));

        // The grace period values are 1, 2, 5, 10 and 15, and each label shows its value.
        this.selectableAppProtectionMaxGracePeriod = new ArrayList<SelectItem>();
        this.selectableAppProtectionMaxGracePeriod.add(new SelectItem("1", "1"));
        this.selectableAppProtectionMaxGracePeriod.add(new SelectItem("2", "2"));
        this.selectableAppProtectionMaxGracePeriod.add(new SelectItem("5", "5"));
        this.selectableAppProtectionMaxGracePeriod.add(new SelectItem("10", "10"));
        this.selectableAppProtectionMaxGracePeriod.add(new SelectItem("15", "15"));
    }


    protected void initAppProtectionFromProfile(final ProfileSectionExtended pse) {

        LOGGER.debug("initAppProtectionFromProfile()");

        // Keeps the loaded section so that a later save reuses its UUID. Fields whose parameter is
        // absent keep their current values.
        this.tmpProfileSectionExtended = pse;

        if (this.tmpProfileSectionExtended.getParameter("gracePeriod") != null) {
            this.appProtectionMaxGracePeriod = this.tmpProfileSectionExtended
                            .getParameterValue("gracePeriod");
        }

        if (this.tmpProfileSectionExtended.getParameter("pwdComplexity") != null) {
            this.appProtectionPwdComplexity = this.tmpProfileSectionExtended
                            .getParameterValue("pwdComplexity");
        }

        String appReputationManagedObjectPropertyKey = "AppReputationIdForAppProtection";
        if (this.tmpProfileSectionExtended.getParameter("appList") != null) {
            // The cast relies on "appList" holding an AppList, which is how onSaveAppProtection
            // writes it.
            AppList appList = (AppList) this.tmpProfileSectionExtended
                            .getParameter("appList");
            // The reputation is restored only when the app list has descriptions and the profile
            // still holds the id property that onSaveAppProtection sets.
            if (appList.getAppDescriptions() != null
                && this.profile.getPropertyValue(appReputationManagedObjectPropertyKey) != null) {
                this.appProtectionAppReputation = this.loadAppReputation("AppReputationIdForAppProtection");
                // When no reputation is found, the selected id keeps its previous value.
                if (this.appProtectionAppReputation != null) {
                    this.appProtectionAppReputationSelected = this.appProtectionAppReputation.getAppReputationId();
                }
            }
        }

        if (this.tmpProfileSectionExtended.getParameter("allowFingerPrint") != null) {
            // parseBoolean gives true only for "true", ignoring case. Any other stored text turns
            // fingerprint off.
            this.appProtectionAllowFingerprint = Boolean
                            .parseBoolean(this.tmpProfileSectionExtended
                                            .getParameterValue("allowFingerPrint"));
        }
    }


    protected void initAppControlFromProfile(final ProfileSectionExtended pse) {

        LOGGER.debug("initAppControlFromProfile()");

        // Keeps the loaded section so that a later save reuses its UUID.
        this.tmpProfileSectionExtended = pse;

        String appReputationManagedObjectPropertyKey = "AppReputationIdForAppControl";
        // The cast below relies on "blockList" holding an AppList, which is how onSaveAppControl
        // writes it.
        if (this.tmpProfileSectionExtended.getParameter("blockList") != null) {
            AppList appList = (AppList) this.tmpProfileSectionExtended
                            .getParameter("blockList");

            // The reputation is restored only when descriptions exist and the profile holds the id
            // property that onSaveAppControl sets.
            if (appList.getAppDescriptions() != null
                && this.profile.getPropertyValue(appReputationManagedObjectPropertyKey) != null) {
                this.appControlAppReputation = this.loadAppReputation("AppReputationIdForAppControl");
                if (this.appControlAppReputation != null) {
                    this.appControlAppReputationSelected = this.appControlAppReputation.getAppReputationId();
                }
            }
        }
    }


    protected void initAppProtectionDefault() {

        LOGGER.debug("initAppProtectionDefault()");

        // "5" must be one of the grace period values offered in initAppProtectionSelectables.
        this.appProtectionMaxGracePeriod = "5";
        // With a null complexity, onSaveAppProtection writes no pwdComplexity parameter.
        this.appProtectionPwdComplexity = null;
        this.appProtectionAppReputation = null;
        this.appProtectionAppReputationSelected = null;
        this.appProtectionAllowFingerprint = true;

        // Marks the section type for the current editing step. It matches the section id used by
        // onSaveAppProtection.
        this.sectionType = "appProtection";
    }


    protected void initAppControlDefault() {

        LOGGER.debug("initAppControlDefault()");

        this.appControlAppReputation = null;
        this.appControlAppReputationSelected = null;

        // Matches the section id used by onSaveAppControl.
        this.sectionType = "applicationControl";
    }


    public void onSaveAppProtection() {

        LOGGER.debug("onSaveAppProtection()");

        // Validation runs before the section is rebuilt or the profile touched. A rejected save
        // therefore leaves the edited section, the profile and the page as they were.
        this.appProtectionAppReputation = this.loadAppReputation(this.appProtectionAppReputationSelected);
        final AppReputationListJson appRepListJson = this.loadAppReputationListJson(this.appProtectionAppReputation);

        // An app group is required. A missing or empty group stops the save with an error message.
        if (appRepListJson == null || appRepListJson.getApps().isEmpty()) {
            Utilities.addGlobalMessageToContext("general_app_group_required", FacesMessage.SEVERITY_ERROR);
            return;
        }

        // Keeps the UUID of the section being edited. Otherwise a random UUID is used.
        if (this.tmpProfileSectionExtended != null) {
            this.tmpProfileSectionExtended = new ProfileSectionExtended(new ProfileSection("appProtection",
                                                                                           "1",
                                                                                           this.tmpProfileSectionExtended
                                                                                                               .getUuid(),
                                                                                           "App Protection"
                                                                                                           + " Configuration"));
        }
        else {
            this.tmpProfileSectionExtended = new ProfileSectionExtended(new ProfileSection("appProtection",
                                                                                           "1",
                                                                                           UUID.randomUUID().toString(),
                                                                                           "App Protection"
                                                                                                           + " Configuration"));
        }

        this.tmpProfileSectionExtended
                        .addParameter("ap_mode", "1");

        // Null values are left out rather than written, so on reload initAppProtectionFromProfile
        // keeps its current field values.
        if (this.appProtectionMaxGracePeriod != null) {
            this.tmpProfileSectionExtended.addParameter("gracePeriod",
                                                        this.appProtectionMaxGracePeriod);
        }

        if (this.appProtectionPwdComplexity != null) {
            this.tmpProfileSectionExtended.addParameter("pwdComplexity",
                                                        this.appProtectionPwdComplexity);
        }

        // Unlike the restriction flags, this value is written as is. It is read back with
        // parseBoolean in initAppProtectionFromProfile.
        this.tmpProfileSectionExtended
                        .addParameter("allowFingerPrint",
                                      String.valueOf(this.appProtectionAllowFingerprint));

        // initAppProtectionFromProfile checks for this property before it restores the reputation.
        this.profile.setProperty("AppReputationIdForAppProtection",
                                 this.appProtectionAppReputation.getAppReputationId().toString());

        // The key must stay "appList", because initAppProtectionFromProfile reads it back under
        // that name.
        AppReputationUtils
                        .addAppReputationListAsAppDescriptionListToExtendedProfileSection(appRepListJson,
                                                                                          this.tmpProfileSectionExtended,
                                                                                          "appList");

        // Details show the number of apps in the group, for example "4 " plus the localized
        // protected apps text.
        final String details = String.valueOf(appRepListJson.getApps().size());

        this.tmpProfileSectionExtended.setSectionName(Utilities
                        .getLocalizedMessage("config_android_editConfiguration_generalAppProtection"));
        this.tmpProfileSectionExtended.setDescription(this.appProtectionAppReputation.getName());
        this.tmpProfileSectionExtended.setDetails(details
                                                  + " "
                                                  + Utilities.getLocalizedMessage("config_android_editConfiguration"
                                                                                  + "_appProtection"
                                                                                  + "_protectedApps"));

        // The section becomes visible in the container only at this point.
        // tmpProfileSectionExtended is then cleared, so a later save without a loaded section gets
        // a new UUID.
        this.smcProfileContainer.addOrReplaceProfileSectionExtended(this.tmpProfileSectionExtended);

        this.appProtectionConfigured = true;
        this.tmpProfileSectionExtended = null;
        this.currentPage = "/content/profiles/android/afwdo/showAndroidForWorkProfile.xhtml";
    }


    public void onSaveAppControl() {

        LOGGER.debug("onSaveAppControl()");

        // Validation runs before the section is rebuilt or the profile touched, so a rejected save
        // changes nothing.
        this.appControlAppReputation = this.loadAppReputation(this.appControlAppReputationSelected);
        final AppReputationListJson appRepListJson = this.loadAppReputationListJson(this.appControlAppReputation);

        // An app group is required. A missing or empty group stops the save with an error message.
        if (appRepListJson == null || appRepListJson.getApps().isEmpty()) {
            Utilities.addGlobalMessageToContext("general_app_group_required", FacesMessage.SEVERITY_ERROR);
            return;
        }

        // Keeps the UUID of the section being edited. Otherwise a random UUID is used.
        if (this.tmpProfileSectionExtended != null) {
            this.tmpProfileSectionExtended = new ProfileSectionExtended(new ProfileSection("applicationControl",
                                                                                           "1",
                                                                                           this.tmpProfileSectionExtended
                                                                                                               .getUuid(),
                                                                                           "App Control"
                                                                                                           + " Configuration"));
        }
        else {
            this.tmpProfileSectionExtended = new ProfileSectionExtended(new ProfileSection("applicationControl",
                                                                                           "1",
                                                                                           UUID.randomUUID().toString(),
                                                                                           "App Control"
                                                                                                           + " Configuration"));
        }

        // initAppControlFromProfile checks for this property before it restores the reputation.
        this.profile.setProperty("AppReputationIdForAppControl",
                                 this.appControlAppReputation.getAppReputationId().toString());

        // The key must stay "blockList", because initAppControlFromProfile reads it back under
        // that name.
        AppReputationUtils
                        .addAppReputationListAsAppDescriptionListToExtendedProfileSection(appRepListJson,
                                                                                          this.tmpProfileSectionExtended,
                                                                                          "blockList");

        // Details show the number of apps in the group, for example "4 " plus the localized text.
        final String details = String.valueOf(appRepListJson.getApps().size());

        this.tmpProfileSectionExtended.setSectionName(Utilities
                        .getLocalizedMessage("config_android_editConfiguration_generalAppControl"));
        this.tmpProfileSectionExtended.setDescription(this.appControlAppReputation.getName());
        this.tmpProfileSectionExtended.setDetails(details
                                                  + " "
                                                  + Utilities.getLocalizedMessage("config_android_editConfiguration"
                                                                                  + "_appProtection"
                                                                                  + "_protectedApps"));

        this.smcProfileContainer.addOrReplaceProfileSectionExtended(this.tmpProfileSectionExtended);

        this.appControlConfigured = true;
        this.tmpProfileSectionExtended = null;
        this.currentPage = "/content/profiles/android/afwdo/showAndroidForWorkProfile.xhtml";
    }

}
