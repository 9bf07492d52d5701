/*
 * Defines the string values that the Windows OMA-DM server code uses to build and recognize device
 * commands. These are command id references, a data type name, Exchange ActiveSync user-configured
 * node names, node URIs under ./Vendor/MSFT, command verbs and a data format. WindowsMdmUtilities
 * uses them in pairs. getOsVersionCommnd turns COMMAND_ID_REF_OS_VERSION into the numeric id of a
 * Get request. getOsVersionFromResultList then looks for that same string in each result's CmdRef
 * to find the device's answer. The class holds only static constants and cannot be instantiated.
 */
package com.dalvavio.mobilecontrol.server.clientapi.backend.winphonemdm;

/**
 * Provides constants for use in Windows Mdm Classes.
 */
public class WindowsMdmConstants {
    // server commands
    public static final String COMMAND_ID_REF_OS_VERSION            = "1";
    /**
     * The device echoes these ids back in each result's CmdRef, which is how a reply is paired
     * with its request. getOsVersionFromResultList stops at the first Results whose CmdRef equals
     * "1", so two requests sharing an id could not be told apart. Every id must also be a decimal
     * string. getOsVersionCommnd passes the value to Long.valueOf, which would throw
     * NumberFormatException on "1a" or "".
     */
    public static final String COMMAND_ID_REF_CERTIFICATE_STORE     = "2";
    public static final String COMMAND_ID_REF_RESTRICTIONS          = "3";
    public static final String COMMAND_ID_REF_EAS_ACCOUNTS          = "4";
    public static final String COMMAND_ID_REF_SCEPS                 = "5";
    public static final String COMMAND_ID_REF_AET                   = "6";
    public static final String COMMAND_ID_REF_PUSH_PFN              = "7";
    public static final String COMMAND_ID_REF_SERVICE_ADDRESS       = "8";
    /**
     * Ids 9 to 14 give one reference to each RemoteFind location value. They run in the same order
     * as the NODE_LOCATION_LATITUDE through NODE_LOCATION_AGE paths further down, so each
     * coordinate reply can be matched to its own field.
     */
    public static final String COMMAND_ID_REF_REMOTEFIND_LATITUDE = "9";
    public static final String COMMAND_ID_REF_REMOTEFIND_LONGITUDE = "10";
    public static final String COMMAND_ID_REF_REMOTEFIND_ALTITUDE = "11";
    public static final String COMMAND_ID_REF_REMOTEFIND_ACCURACY = "12";
    public static final String COMMAND_ID_REF_REMOTEFIND_ALTITUDEACCURACY = "13";
    public static final String COMMAND_ID_REF_REMOTEFIND_AGE = "14";
    /**
     * This is the highest id in use. A new command reference would take "16", keeping the values
     * distinct and parseable as a Long.
     */
    public static final String COMMAND_ID_REF_IMAP_ACCOUNTS = "15";
    // parameter data types
    public static final String PARM_DATATYPE_CHARACTER = "chr";
    // user configured eas items
    public static final String EAS_USER_CONFIGURED_NODE_CONTENT_TYPES = "ContentTypes";
    /**
     * isUserConfiguredItems matches Logging, MailAgeFilter and Schedule only with endsWith, so
     * each must be the final part of the URI. ContentTypes is matched with contains, so it can sit
     * anywhere in the path. For example, ".../Accounts/x/Options/ContentTypes/y/Enabled" counts as
     * user configured because of ContentTypes. ".../Accounts/x/Options/Logging/Level" does not,
     * because it only contains Logging and does not end with it.
     */
    public static final String EAS_USER_CONFIGURED_NODE_LOGGING = "Logging";
    /**
     * Renaming one of these values changes which device-reported nodes isUserConfiguredItems
     * classifies as user configured. Any node name it must still recognize has to keep the same
     * suffix.
     */
    public static final String EAS_USER_CONFIGURED_NODE_MAILAGEFILTER = "MailAgeFilter";
    public static final String EAS_USER_CONFIGURED_NODE_SCHEDULE = "Schedule";
    // command execution parameter indicating if the locUri is addressing a node, combined with the locUri.
    public static final String NODE_QUERY_STRUCTDATA = "?list=StructData";
    // oma-dm nodes
    // ./Vendor/MSFT/DMClient/Provider
    public static final String NODE_VENDOR_MSFT_DM_CLIENT_PROVIDER = "./Vendor/MSFT/DMClient/Provider";
    // ./Vendor/MSFT/ActiveSync/Accounts
    public static final String NODE_VENDOR_MSFT_ACTIVE_SYNC_ACCOUNTS = "./Vendor/MSFT/ActiveSync/Accounts";
    // ./Vendor/MSFT/EnterpriseAppManagement
    public static final String NODE_VENDOR_MSFT_ENTERPRISE_APP_MANAGEMENT = "./Vendor/MSFT/EnterpriseAppManagement";
    // ./Vendor/MSFT/EMAIL2/
    public static final String NODE_VENDOR_MSFT_EMAIL2 = "./Vendor/MSFT/EMAIL2/";
    // ./Vendor/MSFT/DeviceLock/Provider
    public static final String NODE_VENDOR_MSFT_DEVICE_LOCK_PROVIDER = "./Vendor/MSFT/DeviceLock/Provider";
    // ./Vendor/MSFT/DeviceLock
    public static final String NODE_VENDOR_MSFT_DEVICE_LOCK = "./Vendor/MSFT/DeviceLock";
    // ./Vendor/MSFT/CertificateStore
    public static final String NODE_VENDOR_MSFT_CERTIFICATE_STORE = "./Vendor/MSFT/CertificateStore";
    // ./Vendor/MSFT/CertificateStore/CA
    public static final String NODE_VENDOR_MSFT_CERTIFICATE_STORE_CA = "./Vendor/MSFT/CertificateStore/CA";
    // ./Vendor/MSFT/CertificateStore/ROOT
    public static final String NODE_VENDOR_MSFT_CERTIFICATE_STORE_ROOT = "./Vendor/MSFT/CertificateStore/ROOT";
    // ./Vendor/MSFT/CertificateStore/My/User
    public static final String NODE_VENDOR_MSFT_CERTIFICATE_STORE_MY_USER = "./Vendor/MSFT/CertificateStore/My/User";
    // ./Vendor/MSFT/CertificateStore/My/SCEP/
    public static final String NODE_VENDOR_MSFT_CERTIFICATE_STORE_MY_SCEP =
            "./Vendor/MSFT/CertificateStore/My/SCEP/";
    // ./Vendor/MSFT/Storage/Disable
    public static final String NODE_VENDOR_MSFT_STORAGE_DISABLE = "./Vendor/MSFT/Storage/Disable";
    // ./Vendor/MSFT/Registry/HKLM/Software/Microsoft/DeviceEncryption/Enabled
    public static final String NODE_VENDOR_MSFT_REGISTRY_HKLM_SOFTWARE_MICROSOFT_DEVICE_ENCRYPTION_ENABLED = "./Vendor/MSFT/Registry/HKLM/Software/Microsoft/DeviceEncryption/Enabled";
    // ./Vendor/MSFT/RemoteWipe/doWipe
    public static final String NODE_VENDOR_MSFT_REMOTE_WIPE = "./Vendor/MSFT/RemoteWipe/doWipe";
    // ./Vendor/MSFT/RemoteLock/Lock
    public static final String NODE_VENDOR_MSFT_REMOTE_LOCK = "./Vendor/MSFT/RemoteLock/Lock";
    // ./Vendor/MSFT/RemoteLock/LockAndResetPIN
    public static final String NODE_VENDOR_MSFT_REMOTE_LOCK_LOCKANDRESET = "./Vendor/MSFT/RemoteLock/LockAndResetPIN";
    // ./Vendor/MSFT/RemoteLock/NewPINValue
    public static final String NODE_VENDOR_MSFT_REMOTE_LOCK_NEWPINVALUE = "./Vendor/MSFT/RemoteLock/NewPINValue";
    // ./Vendor/MSFT/DMClient/Unenroll
    public static final String NODE_VENDOR_MSFT_DM_CLIENT_UNENROLL = "./Vendor/MSFT/DMClient/Unenroll";
    // ./Vendor/MSFT/PolicyManager/Device/WiFi
    public static final String NODE_POLICY_MANAGER_DEVICE_WIFI = "./Vendor/MSFT/PolicyManager/Device/WiFi";
    // ./Vendor/MSFT/PolicyManager/Device/System
    public static final String NODE_POLICY_MANAGER_DEVICE_SYSTEM = "./Vendor/MSFT/PolicyManager/Device/System";
    // ./Vendor/MSFT/PolicyManager/Device/Camera
    public static final String NODE_POLICY_MANAGER_DEVICE_CAMERA = "./Vendor/MSFT/PolicyManager/Device/Camera";
    // ./Vendor/MSFT/PolicyManager/Device/Search
    public static final String NODE_POLICY_MANAGER_DEVICE_SEARCH = "./Vendor/MSFT/PolicyManager/Device/Search";
    // ./Vendor/MSFT/PolicyManager/Device/Browser
    public static final String NODE_POLICY_MANAGER_DEVICE_BROWSER = "./Vendor/MSFT/PolicyManager/Device/Browser";
    // ./Vendor/MSFT/PolicyManager/Device/Accounts
    public static final String NODE_POLICY_MANAGER_DEVICE_ACCOUNTS = "./Vendor/MSFT/PolicyManager/Device/Accounts";
    // ./Vendor/MSFT/PolicyManager/Device/Security
    public static final String NODE_POLICY_MANAGER_DEVICE_SECURITY = "./Vendor/MSFT/PolicyManager/Device/Security";
    // ./Vendor/MSFT/PolicyManager/Device/AboveLock
    public static final String NODE_POLICY_MANAGER_DEVICE_ABOVELOCK = "./Vendor/MSFT/PolicyManager/Device/AboveLock";
    // ./Vendor/MSFT/PolicyManager/Device/Experience
    public static final String NODE_POLICY_MANAGER_DEVICE_EXPERIENCE = "./Vendor/MSFT/PolicyManager/Device/Experience";
    // ./Vendor/MSFT/PolicyManager/Device/DeviceLock
    public static final String NODE_POLICY_MANAGER_DEVICE_DEVICE_LOCK = "./Vendor/MSFT/PolicyManager/Device/DeviceLock";
    // ./Vendor/MSFT/PolicyManager/Device/Connectivity
    public static final String NODE_POLICY_MANAGER_DEVICE_CONNECTIVITY = "./Vendor/MSFT/PolicyManager/Device/Connectivity";
    // ./Vendor/MSFT/PolicyManager/Device/ApplicationManagement
    public static final String NODE_POLICY_MANAGER_DEVICE_APPMANAGEMENT = "./Vendor/MSFT/PolicyManager/Device/ApplicationManagement";
    // ./Vendor/MSFT/PolicyManager/Device/Settings
    public static final String NODE_POLICY_MANAGER_DEVICE_SETTINGS = "./Vendor/MSFT/PolicyManager/Device/Settings";
    // ./Vendor/MSFT/PolicyManager/My/DeviceLock
    public static final String NODE_POLICY_MANAGER_MY_DEVICE_LOCK = "./Vendor/MSFT/PolicyManager/My/DeviceLock";
    // ./Device/Vendor/MSFT/Policy/Result/DeviceLock
    public static final String NODE_POLICY_RESULT_DEVICE_LOCK = "./Device/Vendor/MSFT/Policy/Result/DeviceLock";
    // ./Vendor/MSFT/PolicyManager/My/ApplicationManagement/ApplicationRestrictions
    public static final String NODE_APP_RESTRICTIONS = "./Vendor/MSFT/PolicyManager/My/ApplicationManagement/ApplicationRestrictions";
    /**
     * These are the command verbs, written in lowercase. They are kept separate from the node
     * paths, so the same URI can be used with exec, add or replace.
     */
    public static final String CMD_EXEC                          = "exec";
    public static final String CMD_ADD                           = "add";
    public static final String CMD_REPLACE                       = "replace";
    /**
     * This holds the same "chr" value as PARM_DATATYPE_CHARACTER above. Code that compares a
     * format against one of the two constants also matches the other for as long as both keep that
     * value.
     */
    public static final String FORMAT_CHR                        = "chr";
    // ./Vendor/MSFT/RemoteFind/Location
    public static final String NODE_LOCATION = "./Vendor/MSFT/RemoteFind/Location";
    // ./Vendor/MSFT/RemoteFind/Location/Latitude
    public static final String NODE_LOCATION_LATITUDE = "./Vendor/MSFT/RemoteFind/Location/Latitude";
    // ./Vendor/MSFT/RemoteFind/Location/Longitude
    public static final String NODE_LOCATION_LONGITUDE = "./Vendor/MSFT/RemoteFind/Location/Longitude";
    // ./Vendor/MSFT/RemoteFind/Location/Altitude
    public static final String NODE_LOCATION_ALTITUDE = "./Vendor/MSFT/RemoteFind/Location/Altitude";
    // ./Vendor/MSFT/RemoteFind/Location/Accuracy
    public static final String NODE_LOCATION_ACCURACY = "./Vendor/MSFT/RemoteFind/Location/Accuracy";
    // ./Vendor/MSFT/RemoteFind/Location/AltitudeAccuracy
    public static final String NODE_LOCATION_ALTITUDEACCURACY = "./Vendor/MSFT/RemoteFind/Location/AltitudeAccuracy";
    // ./Vendor/MSFT/RemoteFind/Location/Age
    public static final String NODE_LOCATION_AGE = "./Vendor/MSFT/RemoteFind/Location/Age";

    private WindowsMdmConstants() {
        // utility classes do not have a public constructor
    }
}
