package com.dalvavio.mobilecontrol.server.adminui.profiles.android.afwdo;
import com.dalvavio.mobilecontrol.server.adminui.profiles.android.AndroidProfileBaseBean;
import com.dalvavio.mobilecontrol.server.adminui.profiles.android.AndroidProfileModelManager;
import com.dalvavio.mobilecontrol.server.adminui.util.Utilities;
import com.dalvavio.mobilecontrol.server.commons.appreputation.AppReputation;
import com.dalvavio.mobilecontrol.server.tools.configuration.androidsmcconfig.ProfileSectionExtended;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import javax.faces.model.SelectItem;
import javax.faces.view.ViewScoped;
import javax.inject.Named;
import org.jboss.logging.Logger;

/**
 * View-scoped JSF bean holding the restrictions-section model for the Android for Work device
 * owner profile. Serializable because a view-scoped bean may be stored with the view state between
 * requests.
 */
@ViewScoped
@Named("androidForWorkDeviceOwnerModelManager") public class AndroidForWorkDeviceOwnerModelManager extends AndroidProfileBaseBean implements Serializable {

    private static final Logger LOGGER = Logger.getLogger(AndroidProfileModelManager.class);

    // data model for restrictions section

    protected boolean restrictionsDisallowAppsControl;
    /**
     * Each restriction flag holds the negation of its stored parameter when that parameter is
     * present. Otherwise it keeps its current value, which is false on a new bean.
     */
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

    protected String restrictionsSystemUpdatePolicySelected;
    /**
     * Filled by initRestrictionsSelectables() with Integer values 0 to 3, while the selected
     * policy is kept as a String.
     */
    protected List<SelectItem> selectableSystemUpdatePolicies;       // cardinality 0:4
    protected List<SelectItem> selectableSystemUpdatePoliciesStartAndEnd;

    /**
     * Start and end are Strings here, while the offered options carry Integer minute values from 0
     * to 1439.
     */
    protected String restrictionsSystemUpdatePolicyStart;
    protected String restrictionsSystemUpdatePolicyEnd;

    protected String restrictionsSupportMessageShort;
    protected String restrictionsSupportMessageLong;

    /**
     * Null when the section has no permitted-accessibility-services parameter. -1 when the
     * parameter exists but no reputation list was loaded. Otherwise the id of the loaded
     * reputation list.
     */
    protected Long restrictionsPermittedAccessibilityServicesSelected;
    protected AppReputation restrictionsPermittedAccessibilityServicesListAppReputation;

    /**
     * Only parameters present in the section are copied, so absent ones leave the field unchanged.
     * Boolean.parseBoolean treats null and any text other than "true" (case-insensitive) as false.
     * After inversion, "true" gives false, and "false", an empty value or "yes" all give true.
     */
    protected void initRestrictionsFromProfile(ProfileSectionExtended pse) {
        LOGGER.debug("initRestrictionsFromProfile()");

        // boolean parameters in this section are stored inverted:
        // the model field holds the negated parameter value

        if(pse.getParameter("disallowAppsControl") != null) {
            restrictionsDisallowAppsControl = !Boolean.parseBoolean(pse.getParameterValue("disallowAppsControl"));
        }
        if(pse.getParameter("disallowConfigBluetooth") != null) {
            restrictionsDisallowConfigBluetooth = !Boolean.parseBoolean(pse.getParameterValue("disallowConfigBluetooth"));
        }
        if(pse.getParameter("disallowConfigCellBroadcasts") != null) {
            restrictionsDisallowConfigCellBroadcasts = !Boolean.parseBoolean(pse.getParameterValue("disallowConfigCellBroadcasts"));
        }
        if(pse.getParameter("disallowConfigCredentials") != null) {
            restrictionsDisallowConfigCredentials = !Boolean.parseBoolean(pse.getParameterValue("disallowConfigCredentials"));
        }
        if(pse.getParameter("disallowConfigMobileNetworks") != null) {
            restrictionsDisallowConfigMobileNetworks = !Boolean.parseBoolean(pse.getParameterValue("disallowConfigMobileNetworks"));
        }
        if(pse.getParameter("disallowConfigTethering") != null) {
            restrictionsDisallowConfigTethering = !Boolean.parseBoolean(pse.getParameterValue("disallowConfigTethering"));
        }
        if(pse.getParameter("disallowConfigVpn") != null) {
            restrictionsDisallowConfigVpn = !Boolean.parseBoolean(pse.getParameterValue("disallowConfigVpn"));
        }
        if(pse.getParameter("disallowConfigWifi") != null) {
            restrictionsDisallowConfigWifi = !Boolean.parseBoolean(pse.getParameterValue("disallowConfigWifi"));
        }
        if(pse.getParameter("disallowDataRoaming") != null) {
            restrictionsDisallowDataRoaming = !Boolean.parseBoolean(pse.getParameterValue("disallowDataRoaming"));
        }
        if(pse.getParameter("disallowDebugging") != null) {
            restrictionsDisallowDebugging = !Boolean.parseBoolean(pse.getParameterValue("disallowDebugging"));
        }
        if(pse.getParameter("disallowFactoryReset") != null) {
            restrictionsDisallowFactoryReset = !Boolean.parseBoolean(pse.getParameterValue("disallowFactoryReset"));
        }
        if(pse.getParameter("disallowInstallUnknownSources") != null) {
            restrictionsDisallowInstallUnknownSources = !Boolean.parseBoolean(pse.getParameterValue("disallowInstallUnknownSources"));
        }
        if(pse.getParameter("disallowModifyAccounts") != null) {
            restrictionsDisallowModifyAccounts = !Boolean.parseBoolean(pse.getParameterValue("disallowModifyAccounts"));
        }
        if(pse.getParameter("disallowPhysicalMedia") != null) {
            restrictionsDisallowPhysicalMedia = !Boolean.parseBoolean(pse.getParameterValue("disallowPhysicalMedia"));
        }
        if(pse.getParameter("disallowNetworkReset") != null) {
            restrictionsDisallowNetworkReset = !Boolean.parseBoolean(pse.getParameterValue("disallowNetworkReset"));
        }
        if(pse.getParameter("disallowOutgoingBeam") != null) {
            restrictionsDisallowOutgoingBeam = !Boolean.parseBoolean(pse.getParameterValue("disallowOutgoingBeam"));
        }
        if(pse.getParameter("disallowOutgoingCalls") != null) {
            restrictionsDisallowOutgoingCalls = !Boolean.parseBoolean(pse.getParameterValue("disallowOutgoingCalls"));
        }
        if(pse.getParameter("disallowSafeBoot") != null) {
            restrictionsDisallowSafeBoot = !Boolean.parseBoolean(pse.getParameterValue("disallowSafeBoot"));
        }
        if(pse.getParameter("disallowSetUserIcon") != null) {
            restrictionsDisallowSetUserIcon = !Boolean.parseBoolean(pse.getParameterValue("disallowSetUserIcon"));
        }
        if(pse.getParameter("disallowSetWallpaper") != null) {
            restrictionsDisallowSetWallpaper = !Boolean.parseBoolean(pse.getParameterValue("disallowSetWallpaper"));
        }
        if(pse.getParameter("disallowShareLocation") != null) {
            restrictionsDisallowShareLocation = !Boolean.parseBoolean(pse.getParameterValue("disallowShareLocation"));
        }
        if(pse.getParameter("disallowSms") != null) {
            restrictionsDisallowSms = !Boolean.parseBoolean(pse.getParameterValue("disallowSms"));
        }
        if(pse.getParameter("disallowUninstallApps") != null) {
            restrictionsDisallowUninstallApps = !Boolean.parseBoolean(pse.getParameterValue("disallowUninstallApps"));
        }
        if(pse.getParameter("disallowUnmuteMicrophone") != null) {
            restrictionsDisallowUnmuteMicrophone = !Boolean.parseBoolean(pse.getParameterValue("disallowUnmuteMicrophone"));
        }
        // The inversion applies here as well, even though this parameter's name is not a
        // "disallow" name. The same holds for setAutoTimeRequired and setStorageEncryption.
        if(pse.getParameter("ensureVerifyApps") != null) {
            restrictionsEnsureVerifyApps = !Boolean.parseBoolean(pse.getParameterValue("ensureVerifyApps"));
        }
        if(pse.getParameter("setAutoTimeRequired") != null) {
            restrictionsSetAutoTimeRequired = !Boolean.parseBoolean(pse.getParameterValue("setAutoTimeRequired"));
        }
        if(pse.getParameter("disallowCamera") != null) {
            restrictionsDisallowCamera = !Boolean.parseBoolean(pse.getParameterValue("disallowCamera"));
        }
        if(pse.getParameter("disallowFingerprintLockscreen") != null) {
            restrictionsDisallowFingerprintLockscreen = !Boolean.parseBoolean(pse.getParameterValue("disallowFingerprintLockscreen"));
        }
        if(pse.getParameter("disallowTrustAgentsLockscreen") != null) {
            restrictionsDisallowTrustAgentsLockscreen = !Boolean.parseBoolean(pse.getParameterValue("disallowTrustAgentsLockscreen"));
        }
        if(pse.getParameter("disallowUnredactedNotifications") != null) {
            restrictionsDisallowUnredactedNotifications = !Boolean.parseBoolean(pse.getParameterValue("disallowUnredactedNotifications"));
        }
        if(pse.getParameter("disallowScreenCapture") != null) {
            restrictionsDisallowScreenCapture = !Boolean.parseBoolean(pse.getParameterValue("disallowScreenCapture"));
        }
        if(pse.getParameter("setStorageEncryption") != null) {
            restrictionsSetStorageEncryption = !Boolean.parseBoolean(pse.getParameterValue("setStorageEncryption"));
        }

        // Policy, window and support message values are copied as raw strings, not inverted or
        // parsed.
        if(pse.getParameter("systemUpdatePolicy") != null) {
            restrictionsSystemUpdatePolicySelected = pse.getParameterValue("systemUpdatePolicy");
        }
        if(pse.getParameter("systemUpdatePolicyStart") != null) {
            restrictionsSystemUpdatePolicyStart = pse.getParameterValue("systemUpdatePolicyStart");
        }
        if(pse.getParameter("systemUpdatePolicyEnd") != null) {
            restrictionsSystemUpdatePolicyEnd = pse.getParameterValue("systemUpdatePolicyEnd");
        }

        if(pse.getParameter("supportMessageShort") != null) {
            restrictionsSupportMessageShort = pse.getParameterValue("supportMessageShort");
        }
        if(pse.getParameter("supportMessageLong") != null) {
            restrictionsSupportMessageLong = pse.getParameterValue("supportMessageLong");
        }

        // application reputation for app-list
        String managedObjectProperty = "AppReputationIdAfwPermittedAccessibilityServices";
        // The reputation list is looked up through a profile property, not through the section.
        // When the property is absent, the field keeps whatever it already held.
        if(profile.getPropertyValue( managedObjectProperty ) != null) {
            // reputation list for applications
            restrictionsPermittedAccessibilityServicesListAppReputation = loadAppReputation( managedObjectProperty );
        }

        // Order matters: a loaded reputation list wins over the bare section parameter, so the id
        // is preferred to -1.
        if(restrictionsPermittedAccessibilityServicesListAppReputation != null) {
            restrictionsPermittedAccessibilityServicesSelected = restrictionsPermittedAccessibilityServicesListAppReputation.getAppReputationId();
        } else if(pse.getParameter("setPermittedAccessibilityServices") != null) {
            // -1 is never a value returned by getAppReputationId() here. It only records that the
            // parameter exists without a loaded list.
            restrictionsPermittedAccessibilityServicesSelected = Long.valueOf(-1);
        } else {
            restrictionsPermittedAccessibilityServicesSelected = null;
        }
    }

    /**
     * Builds new option lists on every call, replacing any earlier ones. Labels are localized at
     * the time of the call.
     */
    protected void initRestrictionsSelectables() {
        LOGGER.debug("initRestrictionsSelectables()");

        // Option values follow list order: index 0 has value 0, up to index 3 with value 3.
        selectableSystemUpdatePolicies = new ArrayList<SelectItem>(4);
        selectableSystemUpdatePolicies.add(new SelectItem(0, Utilities.getLocalizedMessage("config_android_editConfiguration_afw_restrictions_systemUpdatePolicy_none")));
        selectableSystemUpdatePolicies.add(new SelectItem(1, Utilities.getLocalizedMessage("config_android_editConfiguration_afw_restrictions_systemUpdatePolicy_automatic")));
        selectableSystemUpdatePolicies.add(new SelectItem(2, Utilities.getLocalizedMessage("config_android_editConfiguration_afw_restrictions_systemUpdatePolicy_windowed")));
        selectableSystemUpdatePolicies.add(new SelectItem(3, Utilities.getLocalizedMessage("config_android_editConfiguration_afw_restrictions_systemUpdatePolicy_postPone")));

        // values are minutes after midnight
        selectableSystemUpdatePoliciesStartAndEnd = new ArrayList<SelectItem>(25);
        selectableSystemUpdatePoliciesStartAndEnd.add(new SelectItem(0, "0:00"));
        selectableSystemUpdatePoliciesStartAndEnd.add(new SelectItem(60, "1:00"));
        selectableSystemUpdatePoliciesStartAndEnd.add(new SelectItem(60*2, "2:00"));
        selectableSystemUpdatePoliciesStartAndEnd.add(new SelectItem(60*3, "3:00"));
        selectableSystemUpdatePoliciesStartAndEnd.add(new SelectItem(60*4, "4:00"));
        selectableSystemUpdatePoliciesStartAndEnd.add(new SelectItem(60*5, "5:00"));
        selectableSystemUpdatePoliciesStartAndEnd.add(new SelectItem(60*6, "6:00"));
        selectableSystemUpdatePoliciesStartAndEnd.add(new SelectItem(60*7, "7:00"));
        selectableSystemUpdatePoliciesStartAndEnd.add(new SelectItem(60*8, "8:00"));
        selectableSystemUpdatePoliciesStartAndEnd.add(new SelectItem(60*9, "9:00"));
        selectableSystemUpdatePoliciesStartAndEnd.add(new SelectItem(60*10, "10:00"));
        selectableSystemUpdatePoliciesStartAndEnd.add(new SelectItem(60*11, "11:00"));
        selectableSystemUpdatePoliciesStartAndEnd.add(new SelectItem(60*12, "12:00"));
        // For example, 60*13 = 780 minutes, shown as 13:00.
        selectableSystemUpdatePoliciesStartAndEnd.add(new SelectItem(60*13, "13:00"));
        selectableSystemUpdatePoliciesStartAndEnd.add(new SelectItem(60*14, "14:00"));
        selectableSystemUpdatePoliciesStartAndEnd.add(new SelectItem(60*15, "15:00"));
        selectableSystemUpdatePoliciesStartAndEnd.add(new SelectItem(60*16, "16:00"));
        selectableSystemUpdatePoliciesStartAndEnd.add(new SelectItem(60*17, "17:00"));
        selectableSystemUpdatePoliciesStartAndEnd.add(new SelectItem(60*18, "18:00"));
        selectableSystemUpdatePoliciesStartAndEnd.add(new SelectItem(60*19, "19:00"));
        selectableSystemUpdatePoliciesStartAndEnd.add(new SelectItem(60*20, "20:00"));
        selectableSystemUpdatePoliciesStartAndEnd.add(new SelectItem(60*21, "21:00"));
        selectableSystemUpdatePoliciesStartAndEnd.add(new SelectItem(60*22, "22:00"));
        selectableSystemUpdatePoliciesStartAndEnd.add(new SelectItem(60*23, "23:00"));
        // 60*24-1 = 1439, the last minute of the day. 1440 would be midnight of the next day,
        // which the 0:00 entry already covers.
        selectableSystemUpdatePoliciesStartAndEnd.add(new SelectItem(60*24-1, "23:59"));
    }

}
