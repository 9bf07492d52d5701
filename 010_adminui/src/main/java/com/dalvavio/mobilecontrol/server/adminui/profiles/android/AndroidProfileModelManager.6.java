package com.dalvavio.mobilecontrol.server.adminui.profiles.android;
import com.dalvavio.mobilecontrol.server.appreputation.AppReputation;
import com.dalvavio.mobilecontrol.server.tools.configuration.androidsmcconfig.ProfileSectionExtended;
import java.io.Serializable;
import javax.faces.view.ViewScoped;
import javax.inject.Named;

/**
 * Manager class for Android profiles
 *
 */
@Named("androidProfileModelManager")
@ViewScoped
public class AndroidProfileModelManager extends AndroidProfileBaseBean implements Serializable{

    //Fields and properties from page - Restrictions
    private boolean restrictionsAllowAccountAddition;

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
    private boolean restrictionsSetStorageEncryption;

    /**
     * Holds the parameter name of the chosen list, either "addAppBlackList" or "addAppWhiteList",
     * not a display label.
     */
    private String selectedKnoxList;
    /**
     * Id of the linked app reputation. On load it is taken from the reputation object below, and
     * both are reset to null together in the defaults.
     */
    private Long restrictionsKnoxWhiteOrBlackListAppReputationSelected;
    private AppReputation restrictionsKnoxWhiteOrBlackListAppReputation;

    /**
     * The force and enforce flags default to false, the reverse of the allow flags.
     */
    private boolean restrictionsForceManualSyncRoaming;
    private boolean restrictionsForceUseGps;
    private boolean restrictionsForceUseMobile;
    private boolean restrictionsForceEmergencyCallOnly;
    private boolean restrictionsEnforceKeypad;

    private String sectionType;



    /**
     * Loads the restriction settings from the given profile section.
     *
     * @param pse
     * @throws Exception
     */
    private void initRestrictionsFromProfile(ProfileSectionExtended pse) throws Exception {
        logger.debug("initRestrictionsFromProfile()");
        // Holds the name of the profile property that stores the linked list id. It is reassigned
        // before use, so the null here is never read.
        String property = null;
        // Every flag is assigned only when its parameter exists in the section. A missing
        // parameter leaves the field at its earlier value, so defaults must be set before loading
        // if absent keys should mean "allowed". Boolean.parseBoolean returns true only for "true"
        // in any letter case; any other text, or a null value, gives false.
        if (pse.getParameter("allowAccountAddition") != null) {
            this.restrictionsAllowAccountAddition = Boolean.parseBoolean(pse.getParameterValue("allowAccountAddition"));
        }

        // id of the linked restrictions list
        property = "AppReputationIdContainerBlackWhiteList";

        // Container profiles read the list id from the container property and all other profiles
        // from the restrictions property. Only one of the two is ever consulted for a given
        // profile.
        if (!isContainerProfile()) {
            property = "AppReputationIdRestrictionsBlackWhiteList";
        }

        // When the chosen property is absent, the loaded reputation is not cleared. The field
        // keeps any earlier object, and the check below then copies that object's id.
        if (profile.getPropertyValue(property) != null) {
            restrictionsKnoxWhiteOrBlackListAppReputation = loadAppReputation(property);
        }

        // This keeps the selected id in step with the loaded reputation object. If no reputation
        // is present, the id is left as it was rather than set to null.
        if (restrictionsKnoxWhiteOrBlackListAppReputation != null) {
            restrictionsKnoxWhiteOrBlackListAppReputationSelected = restrictionsKnoxWhiteOrBlackListAppReputation.getAppReputationId();
        }

        // If a section holds both list parameters, the whitelist check runs second and wins. If it
        // holds neither, selectedKnoxList keeps whatever value it had before this call, which is
        // the whitelist after initRestrictionsDefault.
        if (pse.getParameter("addAppBlackList") != null) {
            selectedKnoxList = "addAppBlackList";
        }
        if (pse.getParameter("addAppWhiteList") != null) {
            selectedKnoxList = "addAppWhiteList";
        }

        // allowFactoryReset and allowSettingsChanges follow the same presence rule. They are
        // listed first among the defaults too, but their order has no effect.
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

        // The parameter names stored in the section differ from the field names here.
        // allowAndroidMarket feeds the Play Store flag and allowAndroidBrowser feeds the native
        // browser flag. Renaming a field does not change the stored key.
        if (pse.getParameter("allowAndroidMarket") != null) {
            restrictionsAllowPlayStore = Boolean.parseBoolean(pse.getParameterValue("allowAndroidMarket"));
        }

        if (pse.getParameter("allowAndroidBrowser") != null) {
            restrictionsAllowNativeBrowser = Boolean.parseBoolean(pse.getParameterValue("allowAndroidBrowser"));
        }

        // The roaming keys map to the ...WhileRoaming fields: allowRoamingSync to sync,
        // allowRoamingData to cellular data, and allowRoamingVoiceCalls to voice calls.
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

        // The keyguard keys feed the lock screen fields: allowKeyGuardWidgets sets widgets and
        // allowKeyGuardSecureCamera sets the camera.
        if (pse.getParameter("allowKeyGuardWidgets") != null) {
            restrictionsAllowLockScreenWidgets = Boolean.parseBoolean(pse.getParameterValue("allowKeyGuardWidgets"));
        }

        if (pse.getParameter("allowKeyGuardSecureCamera") != null) {
            restrictionsAllowLockScreenCamera = Boolean.parseBoolean(pse.getParameterValue("allowKeyGuardSecureCamera"));
        }

        // USB is only allowed if both mass storage and media player are present and allowed
        if (pse.getParameter("allowUsbMassStorage") != null && pse.getParameter("allowUsbMediaPlayer") != null) {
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

        // allowUsbMediaPlayer is also stored on its own here. This field is independent of the
        // combined restrictionsAllowUsb flag computed earlier, so the two can differ. For example,
        // media player true with mass storage false leaves this field true and
        // restrictionsAllowUsb false.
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

        // The force flags follow the same presence rule as the allow flags. A stored "false" and a
        // missing key both leave them off once the defaults have run.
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

        // setStorageEncryption is read like the allow flags. An absent key keeps the earlier
        // value, which is false after the defaults.
        if (pse.getParameter("setStorageEncryption") != null) {
            restrictionsSetStorageEncryption = Boolean.parseBoolean(pse.getParameterValue("setStorageEncryption"));
        }

        // some Knox restrictions are handled in container context
        if (isContainerProfile()) {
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

            // enforceKeypad is read only for container profiles. For any other profile,
            // restrictionsEnforceKeypad keeps its earlier value, false after the defaults.
            if (pse.getParameter("enforceKeypad") != null) {
                restrictionsEnforceKeypad = Boolean.parseBoolean(pse.getParameterValue("enforceKeypad"));
            }
        }
    }


    /**
     * Resets every restriction to its starting state: almost everything is allowed, while the
     * forced settings, keypad enforcement and storage encryption are off.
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
        // The default for combined USB is true, but loading any section that lacks either USB key
        // turns it false. A profile saved without those keys therefore does not keep this default.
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
        // Storage encryption is a "set" option rather than an "allow" option, so it starts off
        // like the forced settings.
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

        // Multiple users follow the allow-by-default rule, even though this line sits among the
        // forced settings.
        restrictionsAllowMultipleUsers = true;

        restrictionsEnforceKeypad = false;
        // Account addition is read first during loading but set last here. Its place in either
        // list does not matter, because each flag is assigned on its own.
        restrictionsAllowAccountAddition = true;

        // The list choice defaults to the whitelist. Both reputation fields are cleared together,
        // so no list from an earlier profile remains selected.
        this.selectedKnoxList = "addAppWhiteList";
        this.restrictionsKnoxWhiteOrBlackListAppReputation = null;
        this.restrictionsKnoxWhiteOrBlackListAppReputationSelected = null;
        // sectionType is assigned only here and nowhere in the loading path.
        this.sectionType = "restrictionsKnox";
    }
}
