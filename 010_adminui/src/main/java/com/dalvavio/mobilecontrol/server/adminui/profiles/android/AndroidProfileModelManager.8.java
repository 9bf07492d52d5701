package com.dalvavio.mobilecontrol.server.adminui.profiles.android;

import com.dalvavio.mobilecontrol.android.profile.AppList;
import com.dalvavio.mobilecontrol.android.profile.ProfileSection;
import com.dalvavio.mobilecontrol.server.adminui.util.Utilities;
import com.dalvavio.mobilecontrol.server.appreputation.AppReputation;
import com.dalvavio.mobilecontrol.server.appreputation.AppReputationListJson;
import com.dalvavio.mobilecontrol.server.appreputation.AppReputationUtils;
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

/**
 * View-scoped bean holding the form state for editing the app protection, app control and EAS
 * sections of an Android profile. It implements Serializable because CDI view scope is
 * passivating.
 */
@Named("androidProfileModelManager")
@ViewScoped
public class AndroidProfileModelManager  extends AndroidProfileBaseBean implements Serializable
{
    private SmcProfileContainer smcProfileContainer;
    /**
     * Section currently being edited. The init...FromProfile methods set it; successful saves
     * reset it to null. While it is non-null, a save reuses its UUID.
     */
    private ProfileSectionExtended tmpProfileSectionExtended;
    private String sectionType;

    private boolean appProtectionConfigured;
    private Long appProtectionAppReputationSelected;
    private AppReputation appProtectionAppReputation;
    private String appProtectionPwdComplexity;
    private List<SelectItem> selectableAppProtectionPwdComplexity;
    private String appProtectionMaxGracePeriod;
    private List<SelectItem> selectableAppProtectionMaxGracePeriod;

    private boolean appControlConfigured;
    private Long appControlAppReputationSelected;
    private AppReputation appControlAppReputation;

    private String easDisplayName;
    private String easEmailAddress;
    private String easUser;
    private String easServerPassword;
    private String easDomain;
    private String easSyncLookback;
    private String easSyncInterval;
    private String easSenderName;
    private String easServerAddress;
    private String easIdentityCertificate;
    private boolean easUseSsl;
    private boolean easUseTls;
    private boolean easIsDefault;
    private boolean easAcceptAllCertificates;
    private boolean easAllowEmailForwarding;
    private boolean easAllowHtmlEmail;
    private boolean easSyncCalendar;
    private boolean easSyncContacts;
    private boolean easSyncTasks;
    private boolean easSyncNotes;
    private String easIncomingAttachmentSize;
    private List<SelectItem> selectableEasSyncLookBacks;
    private List<SelectItem> selectableEasSyncIntervals;
    private List<SelectItem> selectableEasIncomingAttachmentSize;
    private List<SelectItem> selectableEasMaxCalendarAgeFilter;
    private List<SelectItem> selectableEasMaxEmailAgeFilter;
    private List<SelectItem> selectableEasPastDaysToSync;

    /**
     * Counts premium restriction settings by reflection over fields named "premiumRestrictions…"
     * that are declared directly on the runtime class; inherited fields are not seen. Fields
     * starting with "premiumRestrictionsConfigured" and any field whose type is not primitive
     * boolean (a Boolean wrapper included) are skipped.
     */
    private int countForPremiumRestrictions() {
        int count = 0;
        Field[] fields = this.getClass().getDeclaredFields();

        for (Field field : fields) {
            if (field.getName().startsWith("premiumRestrictions") &&
                    !field.getName().startsWith("premiumRestrictionsConfigured") &&
                    "boolean".equals(field.getType().getSimpleName())) {
                try {
                    // Prevent/Enforce fields count when true; every other matching field counts
                    // when false. With preventA = true, enforceB = false and allowC = false, the
                    // count is 2.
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
     * Builds the option lists for the app protection form. Option values are the strings that get
     * stored in the profile section.
     */
    private void initAppProtectionSelectables() {
        logger.debug("initAppProtectionSelectables()");

        selectableAppProtectionPwdComplexity = new ArrayList<SelectItem>();
        // The option value ("0" to "5") is stored as the "pwdComplexity" parameter and read back
        // unchanged, so these codes and the parameter must agree.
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

        // Labels equal the values; the number is shown without a unit.
        selectableAppProtectionMaxGracePeriod = new ArrayList<SelectItem>();
        selectableAppProtectionMaxGracePeriod.add(new SelectItem("1", "1"));
        selectableAppProtectionMaxGracePeriod.add(new SelectItem("2", "2"));
        selectableAppProtectionMaxGracePeriod.add(new SelectItem("5", "5"));
        selectableAppProtectionMaxGracePeriod.add(new SelectItem("10", "10"));
        selectableAppProtectionMaxGracePeriod.add(new SelectItem("15", "15"));
    }

    private void initAppProtectionFromProfile(ProfileSectionExtended pse) {
        logger.debug("initAppProtectionFromProfile()");
        tmpProfileSectionExtended = pse;
        // Fields are overwritten only for parameters present in the section, so a missing
        // parameter leaves the previous value in place.
        if (tmpProfileSectionExtended.getParameter("gracePeriod") != null) {
            this.appProtectionMaxGracePeriod = tmpProfileSectionExtended.getParameterValue("gracePeriod");
        }
        if (tmpProfileSectionExtended.getParameter("pwdComplexity") != null) {
            this.appProtectionPwdComplexity = tmpProfileSectionExtended.getParameterValue("pwdComplexity");
        }

        final String appReputationManagedObjectPropertyKey = "AppReputationIdForAppProtection";
        // The cast goes through Object so it compiles whatever getParameter declares; a parameter
        // that is not an AppList throws ClassCastException here. The reputation is loaded only
        // when the section has an app list and the profile records a reputation id.
        if (tmpProfileSectionExtended.getParameter("appList") != null &&
                ((AppList) (Object) tmpProfileSectionExtended.getParameter("appList")).getAppDescriptions() != null &&
                profile.getPropertyValue(appReputationManagedObjectPropertyKey) != null) {
            this.appProtectionAppReputation = this.loadAppReputation(appReputationManagedObjectPropertyKey);
            if (this.appProtectionAppReputation != null) {
                this.appProtectionAppReputationSelected = this.appProtectionAppReputation.getAppReputationId();
            }
        }
    }

    private void initAppControlFromProfile(ProfileSectionExtended pse) {
        logger.debug("initAppControlFromProfile()");
        tmpProfileSectionExtended = pse;

        final String appReputationManagedObjectPropertyKey = "AppReputationIdForAppControl";
        // Same rule as app protection, but it uses the "blockList" parameter and its own profile
        // property key.
        if (tmpProfileSectionExtended.getParameter("blockList") != null &&
                ((AppList) (Object) tmpProfileSectionExtended.getParameter("blockList")).getAppDescriptions() != null &&
                profile.getPropertyValue(appReputationManagedObjectPropertyKey) != null) {
            this.appControlAppReputation = this.loadAppReputation(appReputationManagedObjectPropertyKey);
            if (this.appControlAppReputation != null) {
                this.appControlAppReputationSelected = this.appControlAppReputation.getAppReputationId();
            }
        }
    }

    private void initAppProtectionDefault() {
        logger.debug("initAppProtectionDefault()");
        // "5" must be one of the values in selectableAppProtectionMaxGracePeriod for the select
        // box to show it as chosen.
        this.appProtectionMaxGracePeriod = "5";
        this.appProtectionPwdComplexity = null;
        this.appProtectionAppReputation = null;
        this.appProtectionAppReputationSelected = null;
        // sectionType tells the page which section form is active.
        sectionType = "appProtection";
    }

    private void initAppControlDefault() {
        logger.debug("initAppControlDefault()");
        this.appControlAppReputation = null;
        this.appControlAppReputationSelected = null;
        sectionType = "applicationControl";
    }

    public void onSaveAppProtection() {
        logger.debug("onSaveAppProtection()");
        // Reloads by the id chosen in the form, so the saved reputation is the current selection
        // rather than the one loaded with the section.
        this.appProtectionAppReputation = this.loadAppReputation(this.appProtectionAppReputationSelected);
        AppReputationListJson appRepListJson = this.loadAppReputationListJson(this.appProtectionAppReputation);
        // With no app group or an empty one, nothing is saved: tmpProfileSectionExtended, the
        // profile property and currentPage stay as they were.
        if (appRepListJson == null || appRepListJson.getApps().isEmpty()) {
            Utilities.addGlobalMessageToContext("general_app_group_required","general_app_group_required", FacesMessage.SEVERITY_ERROR);
        } else {
            // The section is rebuilt from scratch, keeping the UUID of the section being edited so
            // addOrReplaceProfileSectionExtended replaces it rather than adding a second one.
            // Parameters not re-added below are dropped from the saved section.
            if (tmpProfileSectionExtended != null) {
                tmpProfileSectionExtended =
                        new ProfileSectionExtended(new ProfileSection("appProtection", "1", tmpProfileSectionExtended.getUuid(), "App Protection Configuration"));
            } else {
                tmpProfileSectionExtended =
                        new ProfileSectionExtended(new ProfileSection("appProtection", "1", UUID.randomUUID().toString(), "App Protection Configuration"));
            }
            // ap_mode is always written as "1".
            tmpProfileSectionExtended.addParameter("ap_mode", "1");
            if (this.appProtectionMaxGracePeriod != null) {
                tmpProfileSectionExtended.addParameter("gracePeriod", this.appProtectionMaxGracePeriod);
            }
            if(this.appProtectionPwdComplexity != null) {
                tmpProfileSectionExtended.addParameter("pwdComplexity", this.appProtectionPwdComplexity);
            }

            String details = "0";

            // The chosen reputation id is kept on the profile under the key that
            // initAppProtectionFromProfile reads back; both sides must use the same key.
            this.profile.setProperty("AppReputationIdForAppProtection", this.appProtectionAppReputation.getAppReputationId()
                    .toString());
            AppReputationUtils.addAppReputationListAsAppDescriptionListToExtendedProfileSection(appRepListJson,
                    tmpProfileSectionExtended, "appList");
            // Details shows the number of apps in the group, for example "12 " followed by the
            // localized label; the initial "0" is always overwritten.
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
            // Cleared so the next save with no section loaded takes the random-UUID branch and
            // creates a new section.
            tmpProfileSectionExtended = null;
            currentPage = "/content/profiles/android/showProfile.xhtml";
        }
    }

    public void onSaveAppControl() {
        logger.debug("onSaveAppControl()");
        this.appControlAppReputation = this.loadAppReputation(this.appControlAppReputationSelected);
        AppReputationListJson appRepListJson = this.loadAppReputationListJson(this.appControlAppReputation);
        if (appRepListJson == null || appRepListJson.getApps().isEmpty()) {
            Utilities.addGlobalMessageToContext("general_app_group_required","general_app_group_required", FacesMessage.SEVERITY_ERROR);
        } else {
            // UUID reuse and clearing follow the same rules as onSaveAppProtection; no mode, grace
            // period or complexity parameter is written here.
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
            // The label uses the same message key as the app protection details.
            tmpProfileSectionExtended.setDetails(details
                    + " "
                    + Utilities.getLocalizedMessage("config_android_editConfiguration_appProtection_protectedApps"));

            smcProfileContainer.addOrReplaceProfileSectionExtended(tmpProfileSectionExtended);
            appControlConfigured = true;
            tmpProfileSectionExtended = null;
            currentPage = "/content/profiles/android/showProfile.xhtml";
        }
    }

    private void initEasSelectbales() {
        logger.debug("initEasSelectbales()");
        // Look-back values are codes 1 to 5, not day counts; "2" stands for three days.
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
        // Negative codes are special modes (-2 push, -1 never); the positive values are minutes,
        // matching their labels.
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
        // Values are byte counts and labels are megabytes: 1048576 = 1024 * 1024, so 3145728 is 3
        // and 10485760 is 10. "0" means no attachments, while the null value further down means no
        // limit.
        selectableEasIncomingAttachmentSize.add(new SelectItem("1048576", "1"));
        selectableEasIncomingAttachmentSize.add(new SelectItem("3145728", "3"));
        selectableEasIncomingAttachmentSize.add(new SelectItem("5242880", "5"));
        selectableEasIncomingAttachmentSize.add(new SelectItem("10485760", "10"));
        selectableEasIncomingAttachmentSize.add(new SelectItem(null, Utilities
                .getLocalizedMessage("config_appleiphone_editConfiguration_eas_periodSyncEmails_settings_unlimited")));

        // Calendar age codes skip 1 to 3 and start at 4 for two weeks; "0" is unlimited. This
        // lines up with the email age codes below, where 4 and 5 also mean two weeks and one
        // month.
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

        // The path prefix is read whether or not it is present, and it decides below whether the
        // address is joined as host + "/" + prefix.
        tmpEasServerPathPrefix = tmpProfileSectionExtended.getParameterValue("serverPathPrefix");
        if (tmpProfileSectionExtended.getParameter("serverAddress") != null) {
            tmpEasServerHost = tmpProfileSectionExtended.getParameterValue("serverAddress");
        }

        // Unlike the fields above, these are set even when the parameter is missing.
        // Boolean.parseBoolean(null) is false, so an absent flag turns off any earlier true value.
        this.easIdentityCertificate = tmpProfileSectionExtended.getParameterValue("clientCertificate");
        this.easUseSsl = Boolean.parseBoolean(tmpProfileSectionExtended.getParameterValue("useSsl"));
        this.easUseTls = Boolean.parseBoolean(tmpProfileSectionExtended.getParameterValue("useTls"));
        this.easIsDefault = Boolean.parseBoolean(tmpProfileSectionExtended.getParameterValue("isDefault"));
        this.easAcceptAllCertificates =
                Boolean.parseBoolean(tmpProfileSectionExtended.getParameterValue("acceptAllCertificates"));

        if (tmpEasServerPathPrefix != null) {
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
            // Decoding is greedy from the largest flag down. Example: 13 gives notes (13-8=5),
            // tasks (5-4=1), no contacts, calendar (1-1=0). Any value of 15 or more sets all four,
            // a negative value sets none, and a non-numeric value throws NumberFormatException out
            // of this method.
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

        // Reset explicitly when absent, so the select box falls back to the null "unlimited"
        // option.
        if (tmpProfileSectionExtended.getParameter("setIncomingAttachmentsSize") != null) {
            this.easIncomingAttachmentSize = tmpProfileSectionExtended.getParameterValue("setIncomingAttachmentsSize");
        } else {
            this.easIncomingAttachmentSize = null;
        }
    }

}
