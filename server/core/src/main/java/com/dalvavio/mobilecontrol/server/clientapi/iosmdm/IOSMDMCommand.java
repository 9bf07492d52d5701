/*
 * Collects the names of iOS MDM commands as string constants and a numeric ID for each command as
 * long constants, so other code can refer to a command by name and by number from one place. The
 * class is abstract and its only constructor is private, so it is neither instantiated nor
 * extended and serves only through its static fields. Names and IDs sit in separate fields with no
 * mapping between them; they line up only through their field names.
 */
package com.dalvavio.mobilecontrol.server.clientapi.iosmdm;

public abstract class IOSMDMCommand {

    private IOSMDMCommand() {
    }

    /**
     * Read-only queries; each string is the exact command name, and several reappear as response
     * keys in IOSMDMConstants, for example InstalledApplicationList and ProfileList.
     */
    public static final String REQUEST_INSTALLED_APPS    = "InstalledApplicationList";
    public static final String REQUEST_SECURITY_INFO     = "SecurityInfo";
    public static final String REQUEST_MANAGED_APPS      = "ManagedApplicationList";
    public static final String REQUEST_PROFILES          = "ProfileList";
    public static final String REQUEST_PROVISIONING_PROFILES = "ProvisioningProfileList";
    public static final String REQUEST_CERTIFICATES      = "CertificateList";
    public static final String REQUEST_RESTRICTIONS      = "Restrictions";
    public static final String REQUEST_DEVICE_INFORMATION = "DeviceInformation";

    /**
     * Field names and values differ in places, such as LOCK_DEVICE for DeviceLock and WIPE_DEVICE
     * for EraseDevice, so trace a command by its string value rather than by its field name.
     */
    public static final String LOCK_DEVICE = "DeviceLock";
    public static final String REMOVE_PROFILE = "RemoveProfile";
    public static final String REMOVE_PROVISIONING_PROFILE = "RemoveProvisioningProfile";
    public static final String REMOVE_APP = "RemoveApplication";
    public static final String CLEAR_PASSCODE = "ClearPasscode";
    public static final String INSTALL_PROFILE = "InstallProfile";
    public static final String INSTALL_PROVISIONING_PROFILE = "InstallProvisioningProfile";
    public static final String INSTALL_APP = "InstallApplication";
    public static final String INSTALL_EXTENDED_PROFILE = "InstallExtendedProfile";
    public static final String SEND_APP_SETTINGS = "SendAppSettings";

    public static final String WIPE_DEVICE = "EraseDevice";
    public static final String REQUEST_AIRPLAY_MIRRORING = "RequestMirroring";
    public static final String INSTALL_SMC_APP = "InstallSMCApp";

    public static final String ALLOW_ACTIVATION_LOCK = "AllowActivationLockForSupervisedDevice";
    public static final String REQUEST_ACTIVATION_LOCK_BYPASS_CODE = "ActivationLockBypassCode";

    public static final String MIGRATE_SSW_LEGACY_APP_SETTINGS = "MigrateSswLegacyAppSettings";

    // Auch wenn es keine Vorgabe für IDs gibt, sollten die IDs der nicht asynchronen Kommandos
    // also z.B. für die requests unter 1000 bleiben.
    // die Kommandos, die auch direkt beantwortet werden müssen, starten ab 1000
    public static final long REQUEST_DEVICE_INFO_ID = 1L;
    /**
     * Each of the eight REQUEST_ names above has one ID from 1 to 8 here, though listed in a
     * different order than the names.
     */
    public static final long REQUEST_RESTRICTIONS_ID = 2L;
    public static final long REQUEST_SECURITY_INFO_ID = 3L;
    public static final long REQUEST_INSTALLED_PROFILES_ID = 4L;
    public static final long REQUEST_INSTALLED_PROVISIONING_PROFILES_ID = 5L;
    public static final long REQUEST_INSTALLED_CERTIFICATES_ID = 6L;
    public static final long REQUEST_MANAGED_APPS_LIST_ID = 7L;
    public static final long REQUEST_INSTALLED_APPS_ID = 8L;

    /**
     * The remaining commands count up from 1000; 1011 is not used, so the next free ID in this
     * range is 1017.
     */
    public static final long LOCK_DEVICE_ID = 1000L;
    public static final long CLEAR_PASSCODE_ID = 1001L;
    public static final long WIPE_DEVICE_ID = 1002L;
    public static final long REQUEST_AIRPLAY_ID = 1003L;
    public static final long INSTALL_PROFILE_ID = 1004L;
    public static final long REMOVE_PROFILE_ID = 1005L;
    public static final long INSTALL_PROVISIONING_PROFILE_ID = 1006L;
    public static final long REMOVE_PROVISIONING_PROFILE_ID = 1007L;
    public static final long INSTALL_APP_ID = 1008L;
    public static final long REMOVE_APP_ID = 1009L;
    public static final long MANAGED_SETTINGS_EXTENDED_CONFIG_ID = 1010L;
    public static final long MANAGED_SETTINGS_FOR_APP_ID = 1012L;
    public static final long INSTALL_SMC_APP_ID = 1013L;
    public static final long ALLOW_ACTIVATION_LOCK_ID = 1014L;
    public static final long REQUEST_ACTIVATION_LOCK_BYPASS_CODE_ID = 1015L;
    public static final long MIGRATE_LEGACY_SSW_MANAGED_SETTINGS_ID = 1016L;

}
