/*
 * Holds a Windows Phone restriction profile as nullable settings mapped to optional XML elements,
 * and converts it into OMA DM commands that apply it or remove it. Both conversions first test the
 * device's OS version. A version starting with "8.0" gets only the storage-card and encryption
 * commands, on legacy URIs. Any other version gets those two on PolicyManager URIs, plus one
 * Replace for each further setting that is non-null; on removal it gets a Delete for every
 * PolicyManager node, whether set or not. allowStorageCard and deviceEncryption are always
 * converted, so they must be set first. equals and hashCode look only at the restriction settings.
 */
package com.dalvavio.mobilecontrol.server.tools.configuration.windowsconfig;

import com.dalvavio.mobilecontrol.server.clientapi.winphonemdm.management.OmaDmCommand;
import com.dalvavio.mobilecontrol.server.clientapi.winphonemdm.management.OmaDmCommandParameter;
import com.dalvavio.mobilecontrol.server.device.Device;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.simpleframework.xml.Element;

/**
 * Configure restrictions for Windows Phone.
 */
public class Restrictions extends Payload {

    /**
     * Keeps Java serialization of stored profiles compatible; change it only when old serialized
     * forms should stop loading.
     */
    private static final long serialVersionUID = -3081988320090769745L;

    /*
     * boolean data type
     */
    private static final String FORMAT_BOOLEAN = "bool";

    /*
     * numeric data type
     */
    private static final String FORMAT_INT = "int";

    /** WP 8.0 URI for storage card handling */
    private static final String LEGACY_WP80_STORAGE_URI = "./Vendor/MSFT/Storage/Disable";

    /** WP 8.0 URI for device encryption */
    private static final String LEGACY_WP80_DEVICE_ENCRYPTION_URI = "./Vendor/MSFT/Registry/HKLM/Software/Microsoft/Provisioning/DeviceEncryption/Enabled";

    // The URI prefix for Windows Phone URIs which need a device with Windows Phone 10
    private static final String POLICY_MGR_PREFIX = "./Vendor/MSFT/PolicyManager/My/";

    // OMADM URIs for restrictions for Windows Phone 10

    /** OMA URI to allow web browser */
    private static final String BROWSER_ALLOW_BROWSER = POLICY_MGR_PREFIX + "Browser/AllowBrowser";

    /** OMA URI to allow camera */
    private static final String CAMERA_ALLOW_CAMERA = POLICY_MGR_PREFIX + "Camera/AllowCamera";

    /** OMA URI to allow action center notifications */
    private static final String ABOVELOCK_ALLOW_ACTION_CENTER_NOTIFICATIONS = POLICY_MGR_PREFIX + "AboveLock/AllowActionCenterNotifications";

    /** OMA URI to allow storage card handling */
    private static final String SYSTEM_ALLOW_STORAGE_CARD = POLICY_MGR_PREFIX + "System/AllowStorageCard";

    /** OMA URI to allow location services */
    private static final String SYSTEM_ALLOW_LOCATION = POLICY_MGR_PREFIX + "System/AllowLocation";

    /** OMA URI to allow user to reset phone */
    private static final String SYSTEM_ALLOW_USER_TO_RESET_PHONE = POLICY_MGR_PREFIX + "System/AllowUserToResetPhone";

    /** OMA URI to set telemetry level */
    private static final String SYSTEM_ALLOW_TELEMETRY = POLICY_MGR_PREFIX + "System/AllowTelemetry";

    /** OMA URI to require device encryption */
    private static final String SECURITY_REQUIRE_DEVICE_ENCRYPTION = POLICY_MGR_PREFIX + "Security/RequireDeviceEncryption";

    /** OMA URI to allow manual root certificate installation */
    private static final String SECURITY_ALLOW_MANUAL_ROOT_CERTIFICATE_INSTALLATION = POLICY_MGR_PREFIX + "Security/AllowManualRootCertificateInstallation";

    /** OMA URI to allow wireless network */
    private static final String WIFI_ALLOW_WIFI = POLICY_MGR_PREFIX + "WiFi/AllowWiFi";

    /** OMA URI to allow WiFi Internet Sharing */
    private static final String WIFI_ALLOW_INTERNET_SHARING = POLICY_MGR_PREFIX + "WiFi/AllowInternetSharing";

    /** OMA URI to allow auto connection to WiFi Sense Hotspots */
    private static final String WIFI_ALLOW_AUTO_CONNECT_TO_WIFI_SENSE_HOTSPOTS = POLICY_MGR_PREFIX + "WiFi/AllowAutoConnectToWiFiSenseHotspots";

    /** OMA URI to allow WiFi Hotspot reporting */
    private static final String WIFI_ALLOW_WIFI_HOTSPOT_REPORTING = POLICY_MGR_PREFIX + "WiFi/AllowWiFiHotSpotReporting";

    /** OMA URI to allow manual WiFi configuration */
    private static final String WIFI_ALLOW_MANUAL_WIFI_CONFIGURATION = POLICY_MGR_PREFIX + "WiFi/AllowManualWiFiConfiguration";

    /** OMA URI to allow cellular data roaming */
    private static final String CONNECTIVITY_ALLOW_CELLULAR_DATA_ROAMING = POLICY_MGR_PREFIX + "Connectivity/AllowCellularDataRoaming";

    /** OMA URI to allow VPN over cellular data */
    private static final String CONNECTIVITY_ALLOW_VPN_OVER_CELLULAR = POLICY_MGR_PREFIX + "Connectivity/AllowVPNOverCellular";

    /** OMA URI to allow VPN roaming over cellular data */
    private static final String CONNECTIVITY_ALLOW_VPN_ROAMING_OVER_CELLULAR = POLICY_MGR_PREFIX + "Connectivity/AllowVPNRoamingOverCellular";

    /** OMA URI to allow NFC */
    private static final String CONNECTIVITY_ALLOW_NFC = POLICY_MGR_PREFIX + "Connectivity/AllowNFC";

    /** OMA URI to allow Bluetooth */
    private static final String CONNECTIVITY_ALLOW_BLUETOOTH = POLICY_MGR_PREFIX + "Connectivity/AllowBluetooth";

    /** OMA URI to allow USB connection */
    private static final String CONNECTIVITY_ALLOW_USB_CONNECTION = POLICY_MGR_PREFIX + "Connectivity/AllowUSBConnection";

    /** OMA URI to allow Cortana */
    private static final String EXPERIENCE_ALLOW_CORTANA = POLICY_MGR_PREFIX + "Experience/AllowCortana";

    /** OMA URI to allow copy/paste */
    private static final String EXPERIENCE_ALLOW_COPY_PASTE = POLICY_MGR_PREFIX + "Experience/AllowCopyPaste";

    /** OMA URI to allow screen capture */
    private static final String EXPERIENCE_ALLOW_SCREEN_CAPTURE = POLICY_MGR_PREFIX + "Experience/AllowScreenCapture";

    /** OMA URI to allow voice recording */
    private static final String EXPERIENCE_ALLOW_VOICE_RECORDING = POLICY_MGR_PREFIX + "Experience/AllowVoiceRecording";

    /** OMA URI to allow save for office files */
    private static final String EXPERIENCE_ALLOW_SAVE_AS_OF_OFFICE_FILES = POLICY_MGR_PREFIX + "Experience/AllowSaveAsOfOfficeFiles";

    /** OMA URI to allow sharing of office files */
    private static final String EXPERIENCE_ALLOW_SHARING_OF_OFFICE_FILES = POLICY_MGR_PREFIX + "Experience/AllowSharingOfOfficeFiles";

    /** OMA URI to allow sync settings */
    private static final String EXPERIENCE_ALLOW_SYNC_MY_SETTINGS = POLICY_MGR_PREFIX + "Experience/AllowSyncMySettings";

    /** OMA URI to allow manual MDM unenrollment */
    private static final String EXPERIENCE_ALLOW_MANUAL_MDM_UNENROLLMENT = POLICY_MGR_PREFIX + "Experience/AllowManualMDMUnenrollment";

    /** OMA URI to allow Microsoft Account connection */
    private static final String ACCOUNTS_ALLOW_MICROSOFT_ACCOUNT_CONNECTION = POLICY_MGR_PREFIX + "Accounts/AllowMicrosoftAccountConnection";

    /** OMA URI to allow adding non Microsoft accounts by user */
    private static final String ACCOUNTS_ALLOW_ADDING_NON_MICROSOFT_ACCOUNTS_MANUALLY = POLICY_MGR_PREFIX + "Accounts/AllowAddingNonMicrosoftAccountsManually";

    /** OMA URI to allow Windows App Store */
    private static final String APPMGMT_ALLOW_STORE = POLICY_MGR_PREFIX + "ApplicationManagement/AllowStore";

    /** OMA URI to allow developer unlock mode */
    private static final String APPMGMT_ALLOW_DEVELOPER_UNLOCK = POLICY_MGR_PREFIX + "ApplicationManagement/AllowDeveloperUnlock";

    /** OMA URI for safe search permission */
    private static final String SEARCH_SAFE_SEARCH_PERMISSIONS = POLICY_MGR_PREFIX + "Search/SafeSearchPermissions";

    /** OMA URI to allow search using location */
    private static final String SEARCH_ALLOW_SEARCH_TO_USE_LOCATION = POLICY_MGR_PREFIX + "Search/AllowSearchToUseLocation";

    /** OMA URI to allow search storing images */
    private static final String SEARCH_ALLOW_STORING_IMAGERS_FROM_VISION_SEARCH = POLICY_MGR_PREFIX + "Search/AllowStoringImagesFromVisionSearch";

    /** Value for the "Allow Telemetry" configuration item: Reporting not allowed **/
    public static final String VALUE_SYSTEM_ALLOW_TELEMETRY_NOT_ALLOWED = "0";

    /** Value for the "Allow Telemetry" configuration item: Reporting allowed, but not for the secondary data requests **/
    public static final String VALUE_SYSTEM_ALLOW_TELEMETRY_ALLOWED_EXCEPT_FOR_SECONDARY_DATA_REQUESTS = "1";

    /** Value for the "Allow Telemetry" configuration item: Reporting allowed **/
    public static final String VALUE_SYSTEM_ALLOW_TELEMETRY_ALLOWED = "2";

    /** Value for the safe search permission configuration item: strict **/
    public static final String VALUE_SEARCH_SAFE_SEARCH_PERMISSION_STRICT = "0";

    /** Value for the safe search permission configuration item: moderate **/
    public static final String VALUE_SEARCH_SAFE_SEARCH_PERMISSION_MODERATE = "1";

    /**
     * Optional in XML, so an absent element leaves it null, but it is unboxed on every apply and
     * must be non-null by then. On an 8.0 device, true writes bool "false" to the legacy storage
     * node. Elsewhere, true writes int "1" to AllowStorageCard.
     */
    @Element(required = false)
    private Boolean allowStorageCard;

    /**
     * Always converted and unboxed, so it must be non-null before toOmaDmCommands. true writes "1"
     * and false writes "0", both as int, to the legacy registry node on 8.0 and to
     * RequireDeviceEncryption elsewhere.
     */
    @Element(required = false)
    private Boolean deviceEncryption;

    /**
     * Null leaves AllowWiFi out of the apply batch. Like every forbid flag below, it is inverted
     * onto an Allow node (true sends "0", false sends "1") and is not sent to 8.0 devices.
     */
    @Element(required = false)
    private Boolean forbidWifi;

    // Windows Phone 10 restrictions
    @Element(required = false)
    private Boolean forbidWifiInternetSharing;

    /**
     * Drives AllowAutoConnectToWiFiSenseHotspots: true sends "0", false sends "1", null sends
     * nothing.
     */
    @Element(required = false)
    private Boolean forbidWifiAutoConnectToWiFiSenseHotSpots;

    /**
     * Drives AllowWiFiHotSpotReporting with the same inverted 0/1 mapping.
     */
    @Element(required = false)
    private Boolean forbidWifiHotSpotReporting;

    /**
     * Drives AllowManualWiFiConfiguration: true sends "0", false sends "1".
     */
    @Element(required = false)
    private Boolean forbidWifiManualConfiguration;

    /**
     * Drives AllowNFC: true sends "0", false sends "1".
     */
    @Element(required = false)
    private Boolean forbidConnectivityNfc;

    /**
     * Drives AllowBluetooth. true sends "0" as for the other flags, but false sends "2"
     * (VALUE_SYSTEM_ALLOW_TELEMETRY_ALLOWED) rather than "1".
     */
    @Element(required = false)
    private Boolean forbidConnectivityBluetooth;

    /**
     * Drives AllowVPNRoamingOverCellular: true sends "0", false sends "1".
     */
    @Element(required = false)
    private Boolean forbidConnectivityVpnRoamingOverCellular;

    /**
     * Drives AllowVPNOverCellular, which is a separate node from the roaming variant above; true
     * sends "0", false sends "1".
     */
    @Element(required = false)
    private Boolean forbidConnectivityVpnOverCellular;

    /**
     * Drives AllowUSBConnection: true sends "0", false sends "1".
     */
    @Element(required = false)
    private Boolean forbidConnectivityUsbConnection;

    /**
     * Drives AllowCellularDataRoaming: true sends "0", false sends "1".
     */
    @Element(required = false)
    private Boolean forbidConnectivityCellularDataRoaming;

    /**
     * A String, not a flag: when non-null, it is sent unchanged as the AllowTelemetry value. The
     * VALUE_SYSTEM_ALLOW_TELEMETRY_* constants "0", "1" and "2" are the values defined for it, and
     * nothing checks that it is one of them.
     */
    @Element(required = false)
    private String forbidSystemTelemetry;

    /**
     * Drives the System AllowLocation node; this is independent of forbidSearchUseLocation. true
     * sends "0", false sends "1".
     */
    @Element(required = false)
    private Boolean forbidSystemLocation;

    /**
     * Drives AllowUserToResetPhone: true sends "0", false sends "1".
     */
    @Element(required = false)
    private Boolean forbidSystemUserToResetPhone;

    /**
     * Drives AllowCopyPaste: true sends "0", false sends "1".
     */
    @Element(required = false)
    private Boolean forbidExperienceCopyPaste;

    /**
     * Drives AllowScreenCapture: true sends "0", false sends "1".
     */
    @Element(required = false)
    private Boolean forbidExperienceScreenCapture;

    /**
     * Drives AllowVoiceRecording: true sends "0", false sends "1".
     */
    @Element(required = false)
    private Boolean forbidExperienceVoiceRecording;

    /**
     * Drives AllowSaveAsOfOfficeFiles: true sends "0", false sends "1".
     */
    @Element(required = false)
    private Boolean forbidExperienceSaveAsOfOfficeFiles;

    /**
     * Drives AllowSharingOfOfficeFiles: true sends "0", false sends "1".
     */
    @Element(required = false)
    private Boolean forbidExperienceSharingOfOfficeFiles;

    /**
     * Drives AllowCortana: true sends "0", false sends "1".
     */
    @Element(required = false)
    private Boolean forbidExperienceCortana;

    /**
     * Drives AllowSyncMySettings: true sends "0", false sends "1".
     */
    @Element(required = false)
    private Boolean forbidExperienceSyncMySettings;

    /**
     * Drives AllowManualMDMUnenrollment: true sends "0", false sends "1".
     */
    @Element(required = false)
    private Boolean forbidExperienceManualMdmUnenrollment;

    /**
     * Drives AllowMicrosoftAccountConnection: true sends "0", false sends "1".
     */
    @Element(required = false)
    private Boolean forbidAccountsMicrosoftAccountConnection;

    /**
     * Drives AllowAddingNonMicrosoftAccountsManually: true sends "0", false sends "1".
     */
    @Element(required = false)
    private Boolean forbidAccountsAddingNonMicrosoftAccountsManually;

    /**
     * Drives the Security AllowManualRootCertificateInstallation node: true sends "0", false sends
     * "1".
     */
    @Element(required = false)
    private Boolean forbidSecurityManualRootCertificateInstallation;

    /**
     * Drives the ApplicationManagement AllowStore node: true sends "0", false sends "1".
     */
    @Element(required = false)
    private Boolean forbidAppMgmtStore;

    /**
     * Drives AllowDeveloperUnlock: true sends "0", false sends "1".
     */
    @Element(required = false)
    private Boolean forbidAppMgmtDeveloperUnlock;

    /**
     * Drives AllowBrowser: true sends "0", false sends "1".
     */
    @Element(required = false)
    private Boolean forbidBrowser;

    /**
     * Drives AllowCamera: true sends "0", false sends "1".
     */
    @Element(required = false)
    private Boolean forbidCamera;

    /**
     * Drives the Search AllowSearchToUseLocation node, separate from forbidSystemLocation: true
     * sends "0", false sends "1".
     */
    @Element(required = false)
    private Boolean forbidSearchUseLocation;

    /**
     * A String sent unchanged to SafeSearchPermissions when non-null.
     * VALUE_SEARCH_SAFE_SEARCH_PERMISSION_STRICT ("0") and _MODERATE ("1") are the values defined
     * for it, and nothing checks that it is one of them.
     */
    @Element(required = false)
    private String safeSearchPermission;

    /**
     * Drives AllowStoringImagesFromVisionSearch: true sends "0", false sends "1".
     */
    @Element(required = false)
    private Boolean forbidSearchStoringImagesFromVisionSearch;

    /**
     * Drives the AboveLock AllowActionCenterNotifications node: true sends "0", false sends "1".
     */
    @Element(required = false)
    private Boolean forbidAboveLockActionCenterNotifications;

    /**
     * This constructor of this class generates a unique string which respresents
     * the payload UUID
     */
    public Restrictions() {
        // generate UUID
        final String uuid = UUID.randomUUID().toString().toUpperCase();
        // Every new instance starts with its own random UUID in the canonical 36-character
        // hyphenated form, upper-cased. Because equals ignores it, two profiles built separately
        // with the same settings still compare equal.
        this.setPayloadUUID( uuid );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<OmaDmCommand> toOmaDmCommands( Device device ) {

        // True only when the version string begins with "8.0": for example "8.0.10328" is legacy,
        // while "8.10.14219" and "10.0.10586" are not. The device, its OS and the version must all
        // be non-null.
        Boolean legacyWp80Commands = device.getOs().getVersion().startsWith( "8.0" );
        // A new list on each call, owned by the caller.
        List<OmaDmCommand> commands = new ArrayList<>();

        // sent to all platforms; WP 8.0 gets the legacy URIs
        commands.add( getAllowStorageCommand( legacyWp80Commands ) );
        // Both builders unbox their flag, so a null allowStorageCard or deviceEncryption throws a
        // NullPointerException here, before any list is returned.
        commands.add( getDeviceEncryptionCommand( legacyWp80Commands ) );

        // 8.0 devices stop here with exactly two commands. For any other device, each non-null
        // setting below appends one Replace in this fixed order, so the list holds 2 plus the
        // number of non-null settings, up to 35 when all 33 optional settings are set.
        if( !legacyWp80Commands ) {
            // WP 10 specific restrictions

            if( this.forbidAboveLockActionCenterNotifications != null ) {
                // The forbid flag is inverted onto an Allow node. The telemetry constants are
                // reused only for their digit strings: true sends "0" (NOT_ALLOWED) and false
                // sends "1" (ALLOWED_EXCEPT_FOR_SECONDARY_DATA_REQUESTS).
                commands.add( getReplaceCommand( ABOVELOCK_ALLOW_ACTION_CENTER_NOTIFICATIONS,
                    this.forbidAboveLockActionCenterNotifications ? VALUE_SYSTEM_ALLOW_TELEMETRY_NOT_ALLOWED : VALUE_SYSTEM_ALLOW_TELEMETRY_ALLOWED_EXCEPT_FOR_SECONDARY_DATA_REQUESTS ) );
            }

            // The remaining flag blocks follow the same pattern: null skips the node, true sends
            // "0", false sends "1". Bluetooth is the one exception.
            if( this.forbidAccountsAddingNonMicrosoftAccountsManually != null ) {
                commands.add( getReplaceCommand( ACCOUNTS_ALLOW_ADDING_NON_MICROSOFT_ACCOUNTS_MANUALLY,
                    this.forbidAccountsAddingNonMicrosoftAccountsManually ? VALUE_SYSTEM_ALLOW_TELEMETRY_NOT_ALLOWED : VALUE_SYSTEM_ALLOW_TELEMETRY_ALLOWED_EXCEPT_FOR_SECONDARY_DATA_REQUESTS ) );
            }

            if( this.forbidAccountsMicrosoftAccountConnection != null ) {
                commands.add( getReplaceCommand( ACCOUNTS_ALLOW_MICROSOFT_ACCOUNT_CONNECTION,
                    this.forbidAccountsMicrosoftAccountConnection ? VALUE_SYSTEM_ALLOW_TELEMETRY_NOT_ALLOWED : VALUE_SYSTEM_ALLOW_TELEMETRY_ALLOWED_EXCEPT_FOR_SECONDARY_DATA_REQUESTS ) );
            }

            if( this.forbidAppMgmtDeveloperUnlock != null ) {
                commands.add( getReplaceCommand( APPMGMT_ALLOW_DEVELOPER_UNLOCK,
                    this.forbidAppMgmtDeveloperUnlock ? VALUE_SYSTEM_ALLOW_TELEMETRY_NOT_ALLOWED : VALUE_SYSTEM_ALLOW_TELEMETRY_ALLOWED_EXCEPT_FOR_SECONDARY_DATA_REQUESTS ) );
            }

            if( this.forbidAppMgmtStore != null ) {
                commands.add( getReplaceCommand( APPMGMT_ALLOW_STORE,
                    this.forbidAppMgmtStore ? VALUE_SYSTEM_ALLOW_TELEMETRY_NOT_ALLOWED : VALUE_SYSTEM_ALLOW_TELEMETRY_ALLOWED_EXCEPT_FOR_SECONDARY_DATA_REQUESTS ) );
            }

            if( this.forbidBrowser != null ) {
                commands.add( getReplaceCommand( BROWSER_ALLOW_BROWSER,
                    this.forbidBrowser ? VALUE_SYSTEM_ALLOW_TELEMETRY_NOT_ALLOWED : VALUE_SYSTEM_ALLOW_TELEMETRY_ALLOWED_EXCEPT_FOR_SECONDARY_DATA_REQUESTS ) );
            }

            if( this.forbidCamera != null ) {
                commands.add( getReplaceCommand( CAMERA_ALLOW_CAMERA,
                    this.forbidCamera ? VALUE_SYSTEM_ALLOW_TELEMETRY_NOT_ALLOWED : VALUE_SYSTEM_ALLOW_TELEMETRY_ALLOWED_EXCEPT_FOR_SECONDARY_DATA_REQUESTS ) );
            }

            if( this.forbidConnectivityBluetooth != null ) {
                // Unlike its neighbours, the false case here sends "2"
                // (VALUE_SYSTEM_ALLOW_TELEMETRY_ALLOWED); true still sends "0".
                commands.add( getReplaceCommand( CONNECTIVITY_ALLOW_BLUETOOTH,
                    this.forbidConnectivityBluetooth ? VALUE_SYSTEM_ALLOW_TELEMETRY_NOT_ALLOWED : VALUE_SYSTEM_ALLOW_TELEMETRY_ALLOWED ) );
            }

            if( this.forbidConnectivityCellularDataRoaming != null ) {
                commands.add( getReplaceCommand( CONNECTIVITY_ALLOW_CELLULAR_DATA_ROAMING,
                    this.forbidConnectivityCellularDataRoaming ? VALUE_SYSTEM_ALLOW_TELEMETRY_NOT_ALLOWED : VALUE_SYSTEM_ALLOW_TELEMETRY_ALLOWED_EXCEPT_FOR_SECONDARY_DATA_REQUESTS ) );
            }

            if( this.forbidConnectivityNfc != null ) {
                commands.add( getReplaceCommand( CONNECTIVITY_ALLOW_NFC,
                    this.forbidConnectivityNfc ? VALUE_SYSTEM_ALLOW_TELEMETRY_NOT_ALLOWED : VALUE_SYSTEM_ALLOW_TELEMETRY_ALLOWED_EXCEPT_FOR_SECONDARY_DATA_REQUESTS ) );
            }

            if( this.forbidConnectivityUsbConnection != null ) {
                commands.add( getReplaceCommand( CONNECTIVITY_ALLOW_USB_CONNECTION,
                    this.forbidConnectivityUsbConnection ? VALUE_SYSTEM_ALLOW_TELEMETRY_NOT_ALLOWED : VALUE_SYSTEM_ALLOW_TELEMETRY_ALLOWED_EXCEPT_FOR_SECONDARY_DATA_REQUESTS ) );
            }

            if( this.forbidConnectivityVpnOverCellular != null ) {
                commands.add( getReplaceCommand( CONNECTIVITY_ALLOW_VPN_OVER_CELLULAR,
                    this.forbidConnectivityVpnOverCellular ? VALUE_SYSTEM_ALLOW_TELEMETRY_NOT_ALLOWED : VALUE_SYSTEM_ALLOW_TELEMETRY_ALLOWED_EXCEPT_FOR_SECONDARY_DATA_REQUESTS ) );
            }

            if( this.forbidConnectivityVpnRoamingOverCellular != null ) {
                commands.add( getReplaceCommand( CONNECTIVITY_ALLOW_VPN_ROAMING_OVER_CELLULAR,
                    this.forbidConnectivityVpnRoamingOverCellular ? VALUE_SYSTEM_ALLOW_TELEMETRY_NOT_ALLOWED : VALUE_SYSTEM_ALLOW_TELEMETRY_ALLOWED_EXCEPT_FOR_SECONDARY_DATA_REQUESTS ) );
            }

            if( this.forbidExperienceCopyPaste != null ) {
                commands.add( getReplaceCommand( EXPERIENCE_ALLOW_COPY_PASTE,
                    this.forbidExperienceCopyPaste ? VALUE_SYSTEM_ALLOW_TELEMETRY_NOT_ALLOWED : VALUE_SYSTEM_ALLOW_TELEMETRY_ALLOWED_EXCEPT_FOR_SECONDARY_DATA_REQUESTS ) );
            }

            if( this.forbidExperienceCortana != null ) {
                commands.add( getReplaceCommand( EXPERIENCE_ALLOW_CORTANA,
                    this.forbidExperienceCortana ? VALUE_SYSTEM_ALLOW_TELEMETRY_NOT_ALLOWED : VALUE_SYSTEM_ALLOW_TELEMETRY_ALLOWED_EXCEPT_FOR_SECONDARY_DATA_REQUESTS ) );
            }

            if( this.forbidExperienceManualMdmUnenrollment != null ) {
                commands.add( getReplaceCommand( EXPERIENCE_ALLOW_MANUAL_MDM_UNENROLLMENT,
                    this.forbidExperienceManualMdmUnenrollment ? VALUE_SYSTEM_ALLOW_TELEMETRY_NOT_ALLOWED : VALUE_SYSTEM_ALLOW_TELEMETRY_ALLOWED_EXCEPT_FOR_SECONDARY_DATA_REQUESTS ) );
            }

            if( this.forbidExperienceSaveAsOfOfficeFiles != null ) {
                commands.add( getReplaceCommand( EXPERIENCE_ALLOW_SAVE_AS_OF_OFFICE_FILES,
                    this.forbidExperienceSaveAsOfOfficeFiles ? VALUE_SYSTEM_ALLOW_TELEMETRY_NOT_ALLOWED : VALUE_SYSTEM_ALLOW_TELEMETRY_ALLOWED_EXCEPT_FOR_SECONDARY_DATA_REQUESTS ) );
            }

            if( this.forbidExperienceScreenCapture != null ) {
                commands.add( getReplaceCommand( EXPERIENCE_ALLOW_SCREEN_CAPTURE,
                    this.forbidExperienceScreenCapture ? VALUE_SYSTEM_ALLOW_TELEMETRY_NOT_ALLOWED : VALUE_SYSTEM_ALLOW_TELEMETRY_ALLOWED_EXCEPT_FOR_SECONDARY_DATA_REQUESTS ) );
            }

            if( this.forbidExperienceSharingOfOfficeFiles != null ) {
                commands.add( getReplaceCommand( EXPERIENCE_ALLOW_SHARING_OF_OFFICE_FILES,
                    this.forbidExperienceSharingOfOfficeFiles ? VALUE_SYSTEM_ALLOW_TELEMETRY_NOT_ALLOWED : VALUE_SYSTEM_ALLOW_TELEMETRY_ALLOWED_EXCEPT_FOR_SECONDARY_DATA_REQUESTS ) );
            }

            if( this.forbidExperienceSyncMySettings != null ) {
                commands.add( getReplaceCommand( EXPERIENCE_ALLOW_SYNC_MY_SETTINGS,
                    this.forbidExperienceSyncMySettings ? VALUE_SYSTEM_ALLOW_TELEMETRY_NOT_ALLOWED : VALUE_SYSTEM_ALLOW_TELEMETRY_ALLOWED_EXCEPT_FOR_SECONDARY_DATA_REQUESTS ) );
            }

            if( this.forbidExperienceVoiceRecording != null ) {
                commands.add( getReplaceCommand( EXPERIENCE_ALLOW_VOICE_RECORDING,
                    this.forbidExperienceVoiceRecording ? VALUE_SYSTEM_ALLOW_TELEMETRY_NOT_ALLOWED : VALUE_SYSTEM_ALLOW_TELEMETRY_ALLOWED_EXCEPT_FOR_SECONDARY_DATA_REQUESTS ) );
            }

            if( this.forbidSearchUseLocation != null ) {
                commands.add( getReplaceCommand( SEARCH_ALLOW_SEARCH_TO_USE_LOCATION,
                    this.forbidSearchUseLocation ? VALUE_SYSTEM_ALLOW_TELEMETRY_NOT_ALLOWED : VALUE_SYSTEM_ALLOW_TELEMETRY_ALLOWED_EXCEPT_FOR_SECONDARY_DATA_REQUESTS ) );
            }

            if( this.forbidSearchStoringImagesFromVisionSearch != null ) {
                commands.add( getReplaceCommand( SEARCH_ALLOW_STORING_IMAGERS_FROM_VISION_SEARCH,
                    this.forbidSearchStoringImagesFromVisionSearch ? VALUE_SYSTEM_ALLOW_TELEMETRY_NOT_ALLOWED : VALUE_SYSTEM_ALLOW_TELEMETRY_ALLOWED_EXCEPT_FOR_SECONDARY_DATA_REQUESTS ) );
            }

            if( this.forbidSecurityManualRootCertificateInstallation != null ) {
                commands.add( getReplaceCommand( SECURITY_ALLOW_MANUAL_ROOT_CERTIFICATE_INSTALLATION,
                    this.forbidSecurityManualRootCertificateInstallation ? VALUE_SYSTEM_ALLOW_TELEMETRY_NOT_ALLOWED : VALUE_SYSTEM_ALLOW_TELEMETRY_ALLOWED_EXCEPT_FOR_SECONDARY_DATA_REQUESTS ) );
            }

            if( this.forbidSystemLocation != null ) {
                commands.add( getReplaceCommand( SYSTEM_ALLOW_LOCATION,
                    this.forbidSystemLocation ? VALUE_SYSTEM_ALLOW_TELEMETRY_NOT_ALLOWED : VALUE_SYSTEM_ALLOW_TELEMETRY_ALLOWED_EXCEPT_FOR_SECONDARY_DATA_REQUESTS ) );
            }

            if( this.forbidSystemUserToResetPhone != null ) {
                commands.add( getReplaceCommand( SYSTEM_ALLOW_USER_TO_RESET_PHONE,
                    this.forbidSystemUserToResetPhone ? VALUE_SYSTEM_ALLOW_TELEMETRY_NOT_ALLOWED : VALUE_SYSTEM_ALLOW_TELEMETRY_ALLOWED_EXCEPT_FOR_SECONDARY_DATA_REQUESTS ) );
            }

            if( this.forbidWifiAutoConnectToWiFiSenseHotSpots != null ) {
                commands.add( getReplaceCommand( WIFI_ALLOW_AUTO_CONNECT_TO_WIFI_SENSE_HOTSPOTS,
                    this.forbidWifiAutoConnectToWiFiSenseHotSpots ? VALUE_SYSTEM_ALLOW_TELEMETRY_NOT_ALLOWED : VALUE_SYSTEM_ALLOW_TELEMETRY_ALLOWED_EXCEPT_FOR_SECONDARY_DATA_REQUESTS ) );
            }

            if( this.forbidWifiInternetSharing != null ) {
                commands.add( getReplaceCommand( WIFI_ALLOW_INTERNET_SHARING,
                    this.forbidWifiInternetSharing ? VALUE_SYSTEM_ALLOW_TELEMETRY_NOT_ALLOWED : VALUE_SYSTEM_ALLOW_TELEMETRY_ALLOWED_EXCEPT_FOR_SECONDARY_DATA_REQUESTS ) );
            }

            if( this.forbidWifiManualConfiguration != null ) {
                commands.add( getReplaceCommand( WIFI_ALLOW_MANUAL_WIFI_CONFIGURATION,
                    this.forbidWifiManualConfiguration ? VALUE_SYSTEM_ALLOW_TELEMETRY_NOT_ALLOWED : VALUE_SYSTEM_ALLOW_TELEMETRY_ALLOWED_EXCEPT_FOR_SECONDARY_DATA_REQUESTS ) );
            }

            if( this.forbidWifi != null ) {
                // The plain WiFi switch is checked near the end, after the finer WiFi settings; it
                // is sent only when forbidWifi is non-null.
                commands.add( getReplaceCommand( WIFI_ALLOW_WIFI,
                    this.forbidWifi ? VALUE_SYSTEM_ALLOW_TELEMETRY_NOT_ALLOWED : VALUE_SYSTEM_ALLOW_TELEMETRY_ALLOWED_EXCEPT_FOR_SECONDARY_DATA_REQUESTS ) );
            }

            if( this.forbidWifiHotSpotReporting != null ) {
                commands.add( getReplaceCommand( WIFI_ALLOW_WIFI_HOTSPOT_REPORTING,
                    this.forbidWifiHotSpotReporting ? VALUE_SYSTEM_ALLOW_TELEMETRY_NOT_ALLOWED : VALUE_SYSTEM_ALLOW_TELEMETRY_ALLOWED_EXCEPT_FOR_SECONDARY_DATA_REQUESTS ) );
            }

            if( this.safeSearchPermission != null ) {
                // Passed through as given, e.g. "0" for strict. Like every command from
                // getReplaceCommand, it is declared with format int.
                commands.add( getReplaceCommand( SEARCH_SAFE_SEARCH_PERMISSIONS, this.safeSearchPermission ) );
            }

            if( this.forbidSystemTelemetry != null ) {
                // Passed through as given. For example, "2" (VALUE_SYSTEM_ALLOW_TELEMETRY_ALLOWED)
                // is sent as the literal value "2" with format int.
                commands.add( getReplaceCommand( SYSTEM_ALLOW_TELEMETRY, this.forbidSystemTelemetry ) );
            }
        }

        // Order: storage, encryption, then the settings in the order checked above.
        return commands;

    }

    /**
     * {@inheritDoc}
     * Creates commands to remove all permissions set with this profile.
     * @return All OMA DM commands that must be applied to remove this profile.
     */
    @Override
    public List<OmaDmCommand> toOmaDmRemoveCommands( Device device ) {
        // Same "8.0" prefix test as toOmaDmCommands, so apply and removal for one device always
        // choose the same URI family.
        final boolean legacyWp80Commands = device.getOs().getVersion().startsWith( "8.0" );

        final List<OmaDmCommand> commands = new ArrayList<>();

        // Removal adds encryption before storage, the reverse of the order used on apply.
        commands.add( getRemoveCommandForDeviceEncryption( legacyWp80Commands ) );

        // On 8.0 this is a reset Replace rather than a Delete; see
        // getRemoveCommandForAllowStorage.
        commands.add( getRemoveCommandForAllowStorage( legacyWp80Commands ) );

        // Every PolicyManager node is deleted whether or not this profile set it. For example, a
        // profile with only forbidCamera set still deletes AllowBrowser and AllowWiFi. That makes
        // 33 Deletes here and 35 commands in all; 8.0 devices get only the two reset commands.
        if( !legacyWp80Commands ) {
            // these settings do not apply to wp 8
            commands.add( getDeleteCommand( ABOVELOCK_ALLOW_ACTION_CENTER_NOTIFICATIONS ) );
            // The Deletes follow the same node order as the apply checks.
            commands.add( getDeleteCommand( ACCOUNTS_ALLOW_ADDING_NON_MICROSOFT_ACCOUNTS_MANUALLY ) );
            commands.add( getDeleteCommand( ACCOUNTS_ALLOW_MICROSOFT_ACCOUNT_CONNECTION ) );
            commands.add( getDeleteCommand( APPMGMT_ALLOW_DEVELOPER_UNLOCK ) );
            commands.add( getDeleteCommand( APPMGMT_ALLOW_STORE ) );
            commands.add( getDeleteCommand( BROWSER_ALLOW_BROWSER ) );
            commands.add( getDeleteCommand( CAMERA_ALLOW_CAMERA ) );
            commands.add( getDeleteCommand( CONNECTIVITY_ALLOW_BLUETOOTH ) );
            commands.add( getDeleteCommand( CONNECTIVITY_ALLOW_CELLULAR_DATA_ROAMING ) );
            commands.add( getDeleteCommand( CONNECTIVITY_ALLOW_NFC ) );
            commands.add( getDeleteCommand( CONNECTIVITY_ALLOW_USB_CONNECTION ) );
            commands.add( getDeleteCommand( CONNECTIVITY_ALLOW_VPN_OVER_CELLULAR ) );
            commands.add( getDeleteCommand( CONNECTIVITY_ALLOW_VPN_ROAMING_OVER_CELLULAR ) );
            commands.add( getDeleteCommand( EXPERIENCE_ALLOW_COPY_PASTE ) );
            commands.add( getDeleteCommand( EXPERIENCE_ALLOW_CORTANA ) );
            commands.add( getDeleteCommand( EXPERIENCE_ALLOW_MANUAL_MDM_UNENROLLMENT ) );
            commands.add( getDeleteCommand( EXPERIENCE_ALLOW_SAVE_AS_OF_OFFICE_FILES ) );
            commands.add( getDeleteCommand( EXPERIENCE_ALLOW_SCREEN_CAPTURE ) );
            commands.add( getDeleteCommand( EXPERIENCE_ALLOW_SHARING_OF_OFFICE_FILES ) );
            commands.add( getDeleteCommand( EXPERIENCE_ALLOW_SYNC_MY_SETTINGS ) );
            commands.add( getDeleteCommand( EXPERIENCE_ALLOW_VOICE_RECORDING ) );
            commands.add( getDeleteCommand( SEARCH_ALLOW_SEARCH_TO_USE_LOCATION ) );
            commands.add( getDeleteCommand( SEARCH_ALLOW_STORING_IMAGERS_FROM_VISION_SEARCH ) );
            // String-valued settings are deleted the same way as the flags; the value that was
            // applied plays no part.
            commands.add( getDeleteCommand( SEARCH_SAFE_SEARCH_PERMISSIONS ) );
            commands.add( getDeleteCommand( SECURITY_ALLOW_MANUAL_ROOT_CERTIFICATE_INSTALLATION ) );
            commands.add( getDeleteCommand( SYSTEM_ALLOW_LOCATION ) );
            // The telemetry node is deleted without regard to the value it was given.
            commands.add( getDeleteCommand( SYSTEM_ALLOW_TELEMETRY ) );
            commands.add( getDeleteCommand( SYSTEM_ALLOW_USER_TO_RESET_PHONE ) );
            commands.add( getDeleteCommand( WIFI_ALLOW_AUTO_CONNECT_TO_WIFI_SENSE_HOTSPOTS ) );
            commands.add( getDeleteCommand( WIFI_ALLOW_INTERNET_SHARING ) );
            commands.add( getDeleteCommand( WIFI_ALLOW_MANUAL_WIFI_CONFIGURATION ) );
            commands.add( getDeleteCommand( WIFI_ALLOW_WIFI ) );
            commands.add( getDeleteCommand( WIFI_ALLOW_WIFI_HOTSPOT_REPORTING ) );
        }

        // The result does not depend on any field of this object, only on the device's version.
        return commands;
    }

    /**
     * Returns the OMA Replace command for the given value and node
     * @param node The OMA URI
     * @param value The value to set
     * @return An <code>OmaDmCommand</code> containing the replace command
     */
    private OmaDmCommand getReplaceCommand( final String node, final String value ) {
        // Always exactly one parameter. The format is the literal "int" (the same text as
        // FORMAT_INT) for every value, flag or string, so a non-numeric safeSearchPermission would
        // still be declared int.
        final OmaDmCommand cmd = new OmaDmCommand();
        // The one-element array must be installed before getParameter()[0] is used below.
        cmd.setParameter( new OmaDmCommandParameter[] { new OmaDmCommandParameter() } );
        cmd.getParameter()[0].setNode( node );
        cmd.getParameter()[0].setType( "Replace" );
        cmd.getParameter()[0].setFormat( "int" );
        cmd.getParameter()[0].setValue( value );
        return cmd;
    }

    /**
     * Returns the OMA Delete command for the given node
     * @param node The OMA URI
     * @return An <code>OmaDmCommand</code> containing the delete command
     */
    private OmaDmCommand getDeleteCommand( final String node ) {
        // Carries only the node and type Delete; no format or value is set.
        final OmaDmCommand cmd = new OmaDmCommand();
        cmd.setParameter( new OmaDmCommandParameter[] { new OmaDmCommandParameter() } );
        cmd.getParameter()[0].setNode( node );
        cmd.getParameter()[0].setType( "Delete" );
        return cmd;
    }

    /**
     * Used only for removal. On 8.0 the legacy node is overwritten with bool "false" instead of
     * deleted; elsewhere the AllowStorageCard node is deleted. Unlike the apply builder, it reads
     * no field, so a null allowStorageCard is fine here.
     */
    private OmaDmCommand getRemoveCommandForAllowStorage( boolean legacyWp80Commands ) {
        final OmaDmCommand omaDmCmd = new OmaDmCommand();
        if( legacyWp80Commands ) {
            omaDmCmd.setParameter( new OmaDmCommandParameter[] { new OmaDmCommandParameter() } );
            omaDmCmd.getParameter()[0].setNode( LEGACY_WP80_STORAGE_URI );
            omaDmCmd.getParameter()[0].setFormat( FORMAT_BOOLEAN );
            omaDmCmd.getParameter()[0].setType( "Replace" );
            // The same value that getAllowStorageCommand writes on 8.0 when allowStorageCard is
            // true.
            omaDmCmd.getParameter()[0].setValue( "false" );
        } else {
            omaDmCmd.setParameter( new OmaDmCommandParameter[] { new OmaDmCommandParameter() } );
            omaDmCmd.getParameter()[0].setNode( SYSTEM_ALLOW_STORAGE_CARD );
            omaDmCmd.getParameter()[0].setType( "Delete" );
        }
        return omaDmCmd;
    }

    /**
     * Used only for removal and reads no field. On 8.0 the legacy registry node is set to int "0";
     * elsewhere RequireDeviceEncryption is deleted.
     */
    private OmaDmCommand getRemoveCommandForDeviceEncryption( boolean legacyWp80Commands ) {
        final OmaDmCommand omaDmCmd = new OmaDmCommand();
        if( legacyWp80Commands ) {
            omaDmCmd.setParameter( new OmaDmCommandParameter[] { new OmaDmCommandParameter() } );
            omaDmCmd.getParameter()[0].setNode( LEGACY_WP80_DEVICE_ENCRYPTION_URI );
            omaDmCmd.getParameter()[0].setFormat( FORMAT_INT );
            omaDmCmd.getParameter()[0].setType( "Replace" );
            // The same value that getDeviceEncryptionCommand writes when deviceEncryption is
            // false.
            omaDmCmd.getParameter()[0].setValue( "0" );
        } else {
            omaDmCmd.setParameter( new OmaDmCommandParameter[] { new OmaDmCommandParameter() } );
            omaDmCmd.getParameter()[0].setNode( SECURITY_REQUIRE_DEVICE_ENCRYPTION );
            omaDmCmd.getParameter()[0].setType( "Delete" );
        }
        return omaDmCmd;
    }

    /**
     * The value mapping is the same in both branches (true gives "1", false gives "0", format
     * int); only the target node differs by version.
     */
    private OmaDmCommand getDeviceEncryptionCommand( boolean legacyWp80Commands ) {
        final OmaDmCommand omaDmCmd = new OmaDmCommand();

        if( legacyWp80Commands ) {
            omaDmCmd.setParameter( new OmaDmCommandParameter[] { new OmaDmCommandParameter() } );
            omaDmCmd.getParameter()[0].setNode( LEGACY_WP80_DEVICE_ENCRYPTION_URI );
            omaDmCmd.getParameter()[0].setFormat( FORMAT_INT );
            omaDmCmd.getParameter()[0].setType( "Replace" );
            // deviceEncryption is unboxed here, so it must be non-null.
            if( this.deviceEncryption ) {
                omaDmCmd.getParameter()[0].setValue( "1" );
            } else {
                omaDmCmd.getParameter()[0].setValue( "0" );
            }
        } else {
            omaDmCmd.setParameter( new OmaDmCommandParameter[] { new OmaDmCommandParameter() } );
            omaDmCmd.getParameter()[0].setNode( SECURITY_REQUIRE_DEVICE_ENCRYPTION );
            omaDmCmd.getParameter()[0].setType( "Replace" );
            // Same unboxing precondition as the legacy branch.
            if( this.deviceEncryption ) {
                omaDmCmd.getParameter()[0].setValue( "1" );
            } else {
                omaDmCmd.getParameter()[0].setValue( "0" );
            }
            omaDmCmd.getParameter()[0].setFormat( FORMAT_INT );
        }
        return omaDmCmd;
    }

    /**
     * The two branches encode allowStorageCard in opposite ways: as an inverted bool on the legacy
     * node and as a direct int on AllowStorageCard.
     */
    private OmaDmCommand getAllowStorageCommand( boolean legacyWp80Commands ) {
        final OmaDmCommand omaDmCmd = new OmaDmCommand();

        if( legacyWp80Commands ) {
            omaDmCmd.setParameter( new OmaDmCommandParameter[] { new OmaDmCommandParameter() } );
            omaDmCmd.getParameter()[0].setNode( LEGACY_WP80_STORAGE_URI );
            omaDmCmd.getParameter()[0].setFormat( FORMAT_BOOLEAN );
            omaDmCmd.getParameter()[0].setType( "Replace" );
            // Inverted for the legacy node: allowStorageCard true writes "false" and false writes
            // "true". It also needs a non-null allowStorageCard.
            if( this.allowStorageCard ) {
                omaDmCmd.getParameter()[0].setValue( "false" );
            } else {
                omaDmCmd.getParameter()[0].setValue( "true" );
            }
        } else {
            omaDmCmd.setParameter( new OmaDmCommandParameter[] { new OmaDmCommandParameter() } );
            omaDmCmd.getParameter()[0].setNode( SYSTEM_ALLOW_STORAGE_CARD );
            omaDmCmd.getParameter()[0].setType( "Replace" );
            // Not inverted here: true writes "1" and false writes "0".
            if( this.allowStorageCard ) {
                omaDmCmd.getParameter()[0].setValue( "1" );
            } else {
                omaDmCmd.getParameter()[0].setValue( "0" );
            }
            omaDmCmd.getParameter()[0].setFormat( FORMAT_INT );
        }
        return omaDmCmd;
    }

    /**
     * @return the allowStorageCard
     */
    public Boolean getAllowStorageCard() {
        return this.allowStorageCard;
    }

    /**
     * @param allowStorageCard the allowStorageCard to set
     */
    public void setAllowStorageCard( final Boolean allowStorageCard ) {
        // Storing null here makes the next toOmaDmCommands call throw, because the storage command
        // unboxes this value.
        this.allowStorageCard = allowStorageCard;
    }

    /**
     * @return the deviceEncryption
     */
    public Boolean getDeviceEncryption() {
        return this.deviceEncryption;
    }

    /**
     * @param deviceEncryption the deviceEncryption to set
     */
    public void setDeviceEncryption( final Boolean deviceEncryption ) {
        // Storing null here makes the next toOmaDmCommands call throw, because the encryption
        // command unboxes this value.
        this.deviceEncryption = deviceEncryption;
    }

    /**
     * @return the forbidWifi
     */
    public Boolean getForbidWifi() {
        return this.forbidWifi;
    }

    /**
     * @param forbidWifi the forbidWifi to set
     */
    public void setForbidWifi( final Boolean forbidWifi ) {
        this.forbidWifi = forbidWifi;
    }

    public Boolean getForbidWifiInternetSharing() {
        return this.forbidWifiInternetSharing;
    }

    public void setForbidWifiInternetSharing( Boolean forbidWifiInternetSharing ) {
        this.forbidWifiInternetSharing = forbidWifiInternetSharing;
    }

    public Boolean getForbidWifiAutoConnectToWiFiSenseHotSpots() {
        return this.forbidWifiAutoConnectToWiFiSenseHotSpots;
    }

    public void setForbidWifiAutoConnectToWiFiSenseHotSpots( Boolean forbidWifiAutoConnectToWiFiSenseHotSpots ) {
        this.forbidWifiAutoConnectToWiFiSenseHotSpots = forbidWifiAutoConnectToWiFiSenseHotSpots;
    }

    public Boolean getForbidWifiHotSpotReporting() {
        return this.forbidWifiHotSpotReporting;
    }

    public void setForbidWifiHotSpotReporting( Boolean forbidWifiHotSpotReporting ) {
        this.forbidWifiHotSpotReporting = forbidWifiHotSpotReporting;
    }

    public Boolean getForbidWifiManualConfiguration() {
        return this.forbidWifiManualConfiguration;
    }

    public void setForbidWifiManualConfiguration( Boolean forbidWifiManualConfiguration ) {
        this.forbidWifiManualConfiguration = forbidWifiManualConfiguration;
    }

    public Boolean getForbidConnectivityNfc() {
        return this.forbidConnectivityNfc;
    }

    public void setForbidConnectivityNfc( Boolean forbidConnectivityNfc ) {
        this.forbidConnectivityNfc = forbidConnectivityNfc;
    }

    public Boolean getForbidConnectivityBluetooth() {
        return this.forbidConnectivityBluetooth;
    }

    public void setForbidConnectivityBluetooth( Boolean forbidConnectivityBluetooth ) {
        this.forbidConnectivityBluetooth = forbidConnectivityBluetooth;
    }

    public Boolean getForbidConnectivityVpnRoamingOverCellular() {
        return this.forbidConnectivityVpnRoamingOverCellular;
    }

    public void setForbidConnectivityVpnRoamingOverCellular( Boolean forbidConnectivityVpnRoamingOverCellular ) {
        this.forbidConnectivityVpnRoamingOverCellular = forbidConnectivityVpnRoamingOverCellular;
    }

    public Boolean getForbidConnectivityVpnOverCellular() {
        return this.forbidConnectivityVpnOverCellular;
    }

    public void setForbidConnectivityVpnOverCellular( Boolean forbidConnectivityVpnOverCellular ) {
        this.forbidConnectivityVpnOverCellular = forbidConnectivityVpnOverCellular;
    }

    public Boolean getForbidConnectivityUsbConnection() {
        return this.forbidConnectivityUsbConnection;
    }

    public void setForbidConnectivityUsbConnection( Boolean forbidConnectivityUsbConnection ) {
        this.forbidConnectivityUsbConnection = forbidConnectivityUsbConnection;
    }

    public Boolean getForbidConnectivityCellularDataRoaming() {
        return this.forbidConnectivityCellularDataRoaming;
    }

    public void setForbidConnectivityCellularDataRoaming( Boolean forbidConnectivityCellularDataRoaming ) {
        this.forbidConnectivityCellularDataRoaming = forbidConnectivityCellularDataRoaming;
    }

    public String getForbidSystemTelemetry() {
        return this.forbidSystemTelemetry;
    }

    public void setForbidSystemTelemetry( String forbidSystemTelemetry ) {
        // Not checked: any string, including a non-numeric one, becomes the AllowTelemetry value
        // on the next apply.
        this.forbidSystemTelemetry = forbidSystemTelemetry;
    }

    public Boolean getForbidSystemLocation() {
        return this.forbidSystemLocation;
    }

    public void setForbidSystemLocation( Boolean forbidSystemLocation ) {
        this.forbidSystemLocation = forbidSystemLocation;
    }

    public Boolean getForbidSystemUserToResetPhone() {
        return this.forbidSystemUserToResetPhone;
    }

    public void setForbidSystemUserToResetPhone( Boolean forbidSystemUserToResetPhone ) {
        this.forbidSystemUserToResetPhone = forbidSystemUserToResetPhone;
    }

    public Boolean getForbidExperienceCopyPaste() {
        return this.forbidExperienceCopyPaste;
    }

    public void setForbidExperienceCopyPaste( Boolean forbidExperienceCopyPaste ) {
        this.forbidExperienceCopyPaste = forbidExperienceCopyPaste;
    }

    public Boolean getForbidExperienceScreenCapture() {
        return this.forbidExperienceScreenCapture;
    }

    public void setForbidExperienceScreenCapture( Boolean forbidExperienceScreenCapture ) {
        this.forbidExperienceScreenCapture = forbidExperienceScreenCapture;
    }

    public Boolean getForbidExperienceVoiceRecording() {
        return this.forbidExperienceVoiceRecording;
    }

    public void setForbidExperienceVoiceRecording( Boolean forbidExperienceVoiceRecording ) {
        this.forbidExperienceVoiceRecording = forbidExperienceVoiceRecording;
    }

    public Boolean getForbidExperienceSaveAsOfOfficeFiles() {
        return this.forbidExperienceSaveAsOfOfficeFiles;
    }

    public void setForbidExperienceSaveAsOfOfficeFiles( Boolean forbidExperienceSaveAsOfOfficeFiles ) {
        this.forbidExperienceSaveAsOfOfficeFiles = forbidExperienceSaveAsOfOfficeFiles;
    }

    public Boolean getForbidExperienceSharingOfOfficeFiles() {
        return this.forbidExperienceSharingOfOfficeFiles;
    }

    public void setForbidExperienceSharingOfOfficeFiles( Boolean forbidExperienceSharingOfOfficeFiles ) {
        this.forbidExperienceSharingOfOfficeFiles = forbidExperienceSharingOfOfficeFiles;
    }

    public Boolean getForbidExperienceCortana() {
        return this.forbidExperienceCortana;
    }

    public void setForbidExperienceCortana( Boolean forbidExperienceCortana ) {
        this.forbidExperienceCortana = forbidExperienceCortana;
    }

    public Boolean getForbidExperienceSyncMySettings() {
        return this.forbidExperienceSyncMySettings;
    }

    public void setForbidExperienceSyncMySettings( Boolean forbidExperienceSyncMySettings ) {
        this.forbidExperienceSyncMySettings = forbidExperienceSyncMySettings;
    }

    public Boolean getForbidExperienceManualMdmUnenrollment() {
        return this.forbidExperienceManualMdmUnenrollment;
    }

    public void setForbidExperienceManualMdmUnenrollment( Boolean forbidExperienceManualMdmUnenrollment ) {
        this.forbidExperienceManualMdmUnenrollment = forbidExperienceManualMdmUnenrollment;
    }

    public Boolean getForbidAccountsMicrosoftAccountConnection() {
        return this.forbidAccountsMicrosoftAccountConnection;
    }

    public void setForbidAccountsMicrosoftAccountConnection( Boolean forbidAccountsMicrosoftAccountConnection ) {
        this.forbidAccountsMicrosoftAccountConnection = forbidAccountsMicrosoftAccountConnection;
    }

    public Boolean getForbidAccountsAddingNonMicrosoftAccountsManually() {
        return this.forbidAccountsAddingNonMicrosoftAccountsManually;
    }

    public void setForbidAccountsAddingNonMicrosoftAccountsManually( Boolean forbidAccountsAddingNonMicrosoftAccountsManually ) {
        this.forbidAccountsAddingNonMicrosoftAccountsManually = forbidAccountsAddingNonMicrosoftAccountsManually;
    }

    public Boolean getForbidSecurityManualRootCertificateInstallation() {
        return this.forbidSecurityManualRootCertificateInstallation;
    }

    public void setForbidSecurityManualRootCertificateInstallation( Boolean forbidSecurityManualRootCertificateInstallation ) {
        this.forbidSecurityManualRootCertificateInstallation = forbidSecurityManualRootCertificateInstallation;
    }

    public Boolean getForbidAppMgmtStore() {
        return this.forbidAppMgmtStore;
    }

    public void setForbidAppMgmtStore( Boolean forbidAppMgmtStore ) {
        this.forbidAppMgmtStore = forbidAppMgmtStore;
    }

    public Boolean getForbidAppMgmtDeveloperUnlock() {
        return this.forbidAppMgmtDeveloperUnlock;
    }

    public void setForbidAppMgmtDeveloperUnlock( Boolean forbidAppMgmtDeveloperUnlock ) {
        this.forbidAppMgmtDeveloperUnlock = forbidAppMgmtDeveloperUnlock;
    }

    public Boolean getForbidBrowser() {
        return this.forbidBrowser;
    }

    public void setForbidBrowser( Boolean forbidBrowser ) {
        this.forbidBrowser = forbidBrowser;
    }

    public Boolean getForbidCamera() {
        return this.forbidCamera;
    }

    public void setForbidCamera( Boolean forbidCamera ) {
        this.forbidCamera = forbidCamera;
    }

    public Boolean getForbidSearchUseLocation() {
        return this.forbidSearchUseLocation;
    }

    public void setForbidSearchUseLocation( Boolean forbidSearchUseLocation ) {
        this.forbidSearchUseLocation = forbidSearchUseLocation;
    }

    public String getSafeSearchPermission() {
        return this.safeSearchPermission;
    }

    public void setSafeSearchPermission( String safeSearchPermission ) {
        // Not checked: any string becomes the SafeSearchPermissions value on the next apply.
        this.safeSearchPermission = safeSearchPermission;
    }

    public Boolean getForbidSearchStoringImagesFromVisionSearch() {
        return this.forbidSearchStoringImagesFromVisionSearch;
    }

    public void setForbidSearchStoringImagesFromVisionSearch( Boolean forbidSearchStoringImagesFromVisionSearch ) {
        this.forbidSearchStoringImagesFromVisionSearch = forbidSearchStoringImagesFromVisionSearch;
    }

    public Boolean getForbidAboveLockActionCenterNotifications() {
        return this.forbidAboveLockActionCenterNotifications;
    }

    public void setForbidAboveLockActionCenterNotifications( Boolean forbidAboveLockActionCenterNotifications ) {
        this.forbidAboveLockActionCenterNotifications = forbidAboveLockActionCenterNotifications;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        // Folds all 35 settings, in a fixed order, with multiplier 31; int overflow wraps
        // silently. Inherited payloadUUID, result and metadata are left out, matching equals, so
        // any field added to one method must be added to the other.
        final int prime = 31;
        int result = 1;
        // Booleans contribute 1231 for true, 1237 for false (the values Boolean.hashCode uses) and
        // 0 for null. For example, with only allowStorageCard true, result goes 1 to 31·1+1231 =
        // 1262, then each null field multiplies by 31 and adds 0.
        result = prime * result + ( ( this.allowStorageCard == null ) ? 0 : ( this.allowStorageCard ? 1231 : 1237 ) );
        result = prime * result + ( ( this.deviceEncryption == null ) ? 0 : ( this.deviceEncryption ? 1231 : 1237 ) );
        result = prime * result + ( ( this.forbidAboveLockActionCenterNotifications == null ) ? 0 : ( this.forbidAboveLockActionCenterNotifications ? 1231 : 1237 ) );
        result = prime * result + ( ( this.forbidAccountsAddingNonMicrosoftAccountsManually == null ) ? 0 : ( this.forbidAccountsAddingNonMicrosoftAccountsManually ? 1231 : 1237 ) );
        result = prime * result + ( ( this.forbidAccountsMicrosoftAccountConnection == null ) ? 0 : ( this.forbidAccountsMicrosoftAccountConnection ? 1231 : 1237 ) );
        result = prime * result + ( ( this.forbidAppMgmtDeveloperUnlock == null ) ? 0 : ( this.forbidAppMgmtDeveloperUnlock ? 1231 : 1237 ) );
        result = prime * result + ( ( this.forbidAppMgmtStore == null ) ? 0 : ( this.forbidAppMgmtStore ? 1231 : 1237 ) );
        result = prime * result + ( ( this.forbidBrowser == null ) ? 0 : ( this.forbidBrowser ? 1231 : 1237 ) );
        result = prime * result + ( ( this.forbidCamera == null ) ? 0 : ( this.forbidCamera ? 1231 : 1237 ) );
        result = prime * result + ( ( this.forbidConnectivityBluetooth == null ) ? 0 : ( this.forbidConnectivityBluetooth ? 1231 : 1237 ) );
        result = prime * result + ( ( this.forbidConnectivityCellularDataRoaming == null ) ? 0 : ( this.forbidConnectivityCellularDataRoaming ? 1231 : 1237 ) );
        result = prime * result + ( ( this.forbidConnectivityNfc == null ) ? 0 : ( this.forbidConnectivityNfc ? 1231 : 1237 ) );
        result = prime * result + ( ( this.forbidConnectivityUsbConnection == null ) ? 0 : ( this.forbidConnectivityUsbConnection ? 1231 : 1237 ) );
        result = prime * result + ( ( this.forbidConnectivityVpnOverCellular == null ) ? 0 : ( this.forbidConnectivityVpnOverCellular ? 1231 : 1237 ) );
        result = prime * result + ( ( this.forbidConnectivityVpnRoamingOverCellular == null ) ? 0 : ( this.forbidConnectivityVpnRoamingOverCellular ? 1231 : 1237 ) );
        result = prime * result + ( ( this.forbidExperienceCopyPaste == null ) ? 0 : ( this.forbidExperienceCopyPaste ? 1231 : 1237 ) );
        result = prime * result + ( ( this.forbidExperienceCortana == null ) ? 0 : ( this.forbidExperienceCortana ? 1231 : 1237 ) );
        result = prime * result + ( ( this.forbidExperienceManualMdmUnenrollment == null ) ? 0 : ( this.forbidExperienceManualMdmUnenrollment ? 1231 : 1237 ) );
        result = prime * result + ( ( this.forbidExperienceSaveAsOfOfficeFiles == null ) ? 0 : ( this.forbidExperienceSaveAsOfOfficeFiles ? 1231 : 1237 ) );
        result = prime * result + ( ( this.forbidExperienceScreenCapture == null ) ? 0 : ( this.forbidExperienceScreenCapture ? 1231 : 1237 ) );
        result = prime * result + ( ( this.forbidExperienceSharingOfOfficeFiles == null ) ? 0 : ( this.forbidExperienceSharingOfOfficeFiles ? 1231 : 1237 ) );
        result = prime * result + ( ( this.forbidExperienceSyncMySettings == null ) ? 0 : ( this.forbidExperienceSyncMySettings ? 1231 : 1237 ) );
        result = prime * result + ( ( this.forbidExperienceVoiceRecording == null ) ? 0 : ( this.forbidExperienceVoiceRecording ? 1231 : 1237 ) );
        result = prime * result + ( ( this.forbidSearchStoringImagesFromVisionSearch == null ) ? 0 : ( this.forbidSearchStoringImagesFromVisionSearch ? 1231 : 1237 ) );
        result = prime * result + ( ( this.forbidSearchUseLocation == null ) ? 0 : ( this.forbidSearchUseLocation ? 1231 : 1237 ) );
        result = prime * result + ( ( this.forbidSecurityManualRootCertificateInstallation == null ) ? 0 : ( this.forbidSecurityManualRootCertificateInstallation ? 1231 : 1237 ) );
        result = prime * result + ( ( this.forbidSystemLocation == null ) ? 0 : ( this.forbidSystemLocation ? 1231 : 1237 ) );
        // String settings contribute their own hashCode, or 0 when null.
        result = prime * result + ( ( this.forbidSystemTelemetry == null ) ? 0 : this.forbidSystemTelemetry.hashCode() );
        result = prime * result + ( ( this.forbidSystemUserToResetPhone == null ) ? 0 : ( this.forbidSystemUserToResetPhone ? 1231 : 1237 ) );
        result = prime * result + ( ( this.forbidWifi == null ) ? 0 : ( this.forbidWifi ? 1231 : 1237 ) );
        result = prime * result + ( ( this.forbidWifiAutoConnectToWiFiSenseHotSpots == null ) ? 0 : ( this.forbidWifiAutoConnectToWiFiSenseHotSpots ? 1231 : 1237 ) );
        result = prime * result + ( ( this.forbidWifiHotSpotReporting == null ) ? 0 : ( this.forbidWifiHotSpotReporting ? 1231 : 1237 ) );
        result = prime * result + ( ( this.forbidWifiInternetSharing == null ) ? 0 : ( this.forbidWifiInternetSharing ? 1231 : 1237 ) );
        result = prime * result + ( ( this.forbidWifiManualConfiguration == null ) ? 0 : ( this.forbidWifiManualConfiguration ? 1231 : 1237 ) );
        // Last term; the order here need not match the field order, but changing it changes every
        // hash value.
        result = prime * result + ( ( this.safeSearchPermission == null ) ? 0 : this.safeSearchPermission.hashCode() );
        return result;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals( Object obj ) {
        // Identity shortcut; it also covers comparing an instance with itself when every field is
        // null.
        if( this == obj ) {
            return true;
        }
        if( obj == null ) {
            return false;
        }
        // Exact class match, so a subclass instance never equals a plain Restrictions, even with
        // the same settings; this keeps equals symmetric.
        if( getClass() != obj.getClass() ) {
            return false;
        }

        // The cast is safe only because the class check above passed.
        final Restrictions other = (Restrictions)obj;

        // Objects.equals treats two nulls as equal, so an unset flag equals only another unset
        // flag, never false.
        if( !Objects.equals( this.allowStorageCard, other.allowStorageCard ) ) {
            return false;
        }
        if( !Objects.equals( this.deviceEncryption, other.deviceEncryption ) ) {
            return false;
        }
        if( !Objects.equals( this.forbidAboveLockActionCenterNotifications, other.forbidAboveLockActionCenterNotifications ) ) {
            return false;
        }
        if( !Objects.equals( this.forbidAccountsAddingNonMicrosoftAccountsManually, other.forbidAccountsAddingNonMicrosoftAccountsManually ) ) {
            return false;
        }
        if( !Objects.equals( this.forbidAccountsMicrosoftAccountConnection, other.forbidAccountsMicrosoftAccountConnection ) ) {
            return false;
        }
        if( !Objects.equals( this.forbidAppMgmtDeveloperUnlock, other.forbidAppMgmtDeveloperUnlock ) ) {
            return false;
        }
        if( !Objects.equals( this.forbidAppMgmtStore, other.forbidAppMgmtStore ) ) {
            return false;
        }
        if( !Objects.equals( this.forbidBrowser, other.forbidBrowser ) ) {
            return false;
        }
        if( !Objects.equals( this.forbidCamera, other.forbidCamera ) ) {
            return false;
        }
        if( !Objects.equals( this.forbidConnectivityBluetooth, other.forbidConnectivityBluetooth ) ) {
            return false;
        }
        if( !Objects.equals( this.forbidConnectivityCellularDataRoaming, other.forbidConnectivityCellularDataRoaming ) ) {
            return false;
        }
        if( !Objects.equals( this.forbidConnectivityNfc, other.forbidConnectivityNfc ) ) {
            return false;
        }
        if( !Objects.equals( this.forbidConnectivityUsbConnection, other.forbidConnectivityUsbConnection ) ) {
            return false;
        }
        if( !Objects.equals( this.forbidConnectivityVpnOverCellular, other.forbidConnectivityVpnOverCellular ) ) {
            return false;
        }
        if( !Objects.equals( this.forbidConnectivityVpnRoamingOverCellular, other.forbidConnectivityVpnRoamingOverCellular ) ) {
            return false;
        }
        if( !Objects.equals( this.forbidExperienceCopyPaste, other.forbidExperienceCopyPaste ) ) {
            return false;
        }
        if( !Objects.equals( this.forbidExperienceCortana, other.forbidExperienceCortana ) ) {
            return false;
        }
        if( !Objects.equals( this.forbidExperienceManualMdmUnenrollment, other.forbidExperienceManualMdmUnenrollment ) ) {
            return false;
        }
        if( !Objects.equals( this.forbidExperienceSaveAsOfOfficeFiles, other.forbidExperienceSaveAsOfOfficeFiles ) ) {
            return false;
        }
        if( !Objects.equals( this.forbidExperienceScreenCapture, other.forbidExperienceScreenCapture ) ) {
            return false;
        }
        if( !Objects.equals( this.forbidExperienceSharingOfOfficeFiles, other.forbidExperienceSharingOfOfficeFiles ) ) {
            return false;
        }
        if( !Objects.equals( this.forbidExperienceSyncMySettings, other.forbidExperienceSyncMySettings ) ) {
            return false;
        }
        if( !Objects.equals( this.forbidExperienceVoiceRecording, other.forbidExperienceVoiceRecording ) ) {
            return false;
        }
        if( !Objects.equals( this.forbidSearchStoringImagesFromVisionSearch, other.forbidSearchStoringImagesFromVisionSearch ) ) {
            return false;
        }
        if( !Objects.equals( this.forbidSearchUseLocation, other.forbidSearchUseLocation ) ) {
            return false;
        }
        if( !Objects.equals( this.forbidSecurityManualRootCertificateInstallation, other.forbidSecurityManualRootCertificateInstallation ) ) {
            return false;
        }
        if( !Objects.equals( this.forbidSystemLocation, other.forbidSystemLocation ) ) {
            return false;
        }
        // The explicit null check gives the same result as Objects.equals for this String.
        if( this.forbidSystemTelemetry == null ) {
            if( other.forbidSystemTelemetry != null ) {
                return false;
            }
        } else if( !this.forbidSystemTelemetry.equals( other.forbidSystemTelemetry ) ) {
            return false;
        }
        if( !Objects.equals( this.forbidSystemUserToResetPhone, other.forbidSystemUserToResetPhone ) ) {
            return false;
        }
        if( !Objects.equals( this.forbidWifi, other.forbidWifi ) ) {
            return false;
        }
        if( !Objects.equals( this.forbidWifiAutoConnectToWiFiSenseHotSpots, other.forbidWifiAutoConnectToWiFiSenseHotSpots ) ) {
            return false;
        }
        if( !Objects.equals( this.forbidWifiHotSpotReporting, other.forbidWifiHotSpotReporting ) ) {
            return false;
        }
        if( !Objects.equals( this.forbidWifiInternetSharing, other.forbidWifiInternetSharing ) ) {
            return false;
        }
        if( !Objects.equals( this.forbidWifiManualConfiguration, other.forbidWifiManualConfiguration ) ) {
            return false;
        }
        // Same explicit null handling as for forbidSystemTelemetry.
        if( this.safeSearchPermission == null ) {
            if( other.safeSearchPermission != null ) {
                return false;
            }
        } else if( !this.safeSearchPermission.equals( other.safeSearchPermission ) ) {
            return false;
        }
        // All 35 settings match. payloadUUID, result and the inherited metadata are not compared,
        // so profiles with different UUIDs but the same settings are equal.
        return true;
    }
}
