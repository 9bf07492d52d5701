/*
 * Holds the fixed strings the server uses to talk OMA-DM to Windows devices: numeric command
 * reference IDs, node URIs under ./Vendor/MSFT, Exchange ActiveSync node name fragments, command
 * verbs and a data format. The reference IDs tie requests to replies: WindowsMdmUtilities sends a
 * Get whose command ID is parsed from COMMAND_ID_REF_OS_VERSION and later picks out the Results
 * whose CmdRef equals that same string. Every member is a static final String, and the private
 * constructor stops the class from being instantiated.
 */
package com.dalvavio.mobilecontrol.server.clientapi.backend.winphonemdm;

public class WindowsMdmConstants {
    /**
     * Reference IDs are compared as strings against a result's CmdRef, and at least this one is
     * also parsed with Long.valueOf to become a command ID, so the values must stay decimal
     * numbers. If two references shared a value, a reply to one request could be read as the reply
     * to another.
     */
    public static final String COMMAND_ID_REF_OS_VERSION = "1";

    public static final String COMMAND_ID_REF_CERTIFICATE_STORE = "2";

    public static final String COMMAND_ID_REF_RESTRICTIONS = "3";

    public static final String COMMAND_ID_REF_EAS_ACCOUNTS = "4";

    public static final String COMMAND_ID_REF_SCEPS = "5";
    public static final String COMMAND_ID_REF_AET = "6";
    public static final String COMMAND_ID_REF_PUSH_PFN = "7";
    public static final String COMMAND_ID_REF_SERVICE_ADDRESS = "8";

    /**
     * The six RemoteFind references take consecutive values from 9 to 14, one for each location
     * field named in the NODE_LOCATION_* paths at the end of the class.
     */
    public static final String COMMAND_ID_REF_REMOTEFIND_LATITUDE = "9";
    public static final String COMMAND_ID_REF_REMOTEFIND_LONGITUDE = "10";
    public static final String COMMAND_ID_REF_REMOTEFIND_ALTITUDE = "11";
    public static final String COMMAND_ID_REF_REMOTEFIND_ACCURACY = "12";
    public static final String COMMAND_ID_REF_REMOTEFIND_ALTITUDEACCURACY = "13";
    public static final String COMMAND_ID_REF_REMOTEFIND_AGE = "14";


    /**
     * This holds the same value, "chr", as FORMAT_CHR.
     */
    public static final String PARM_DATATYPE_CHARACTER = "chr";

    /**
     * isUserConfiguredItems matches Schedule, MailAgeFilter and Logging only as the last part of a
     * URI, but ContentTypes anywhere in it, so every node below a ContentTypes node also counts as
     * user configured.
     */
    public static final String EAS_USER_CONFIGURED_NODE_CONTENT_TYPES = "ContentTypes";
    public static final String EAS_USER_CONFIGURED_NODE_LOGGING = "Logging";
    public static final String EAS_USER_CONFIGURED_NODE_MAILAGEFILTER = "MailAgeFilter";
    public static final String EAS_USER_CONFIGURED_NODE_SCHEDULE = "Schedule";
    /**
     * Starts with '?', so it is a query suffix and not a node path.
     */
    public static final String NODE_QUERY_STRUCTDATA = "?list=StructData";
    public static final String NODE_VENDOR_MSFT_DM_CLIENT_PROVIDER = "./Vendor/MSFT/DMClient/Provider";
    public static final String NODE_VENDOR_MSFT_ACTIVE_SYNC_ACCOUNTS = "./Vendor/MSFT/ActiveSync/Accounts";
    public static final String NODE_VENDOR_MSFT_ENTERPRISE_APP_MANAGEMENT = "./Vendor/MSFT/EnterpriseAppManagement";
    public static final String NODE_VENDOR_MSFT_DEVICE_LOCK_PROVIDER = "./Vendor/MSFT/DeviceLock/Provider";
    public static final String NODE_VENDOR_MSFT_DEVICE_LOCK = "./Vendor/MSFT/DeviceLock";
    public static final String NODE_VENDOR_MSFT_CERTIFICATE_STORE = "./Vendor/MSFT/CertificateStore";
    public static final String NODE_VENDOR_MSFT_CERTIFICATE_STORE_CA = "./Vendor/MSFT/CertificateStore/CA";
    public static final String NODE_VENDOR_MSFT_CERTIFICATE_STORE_ROOT = "./Vendor/MSFT/CertificateStore/ROOT";
    public static final String NODE_VENDOR_MSFT_CERTIFICATE_STORE_MY_USER = "./Vendor/MSFT/CertificateStore/My/User";
    /**
     * Unlike the other node paths, this one ends with '/'. isNodeToIgnore skips any node that
     * contains "/My/SCEP/".
     */
    public static final String NODE_VENDOR_MSFT_CERTIFICATE_STORE_MY_SCEP = "./Vendor/MSFT/CertificateStore/My/SCEP/";
    public static final String NODE_VENDOR_MSFT_STORAGE_DISABLE = "./Vendor/MSFT/Storage/Disable";
    public static final String NODE_VENDOR_MSFT_REGISTRY_HKLM_SOFTWARE_MICROSOFT_DEVICE_ENCRYPTION_ENABLED = "./Vendor/MSFT/Registry/HKLM/Software/Microsoft/DeviceEncryption/Enabled";
    /**
     * The RemoteWipe, RemoteLock and Unenroll paths point at action nodes themselves, not at
     * folders.
     */
    public static final String NODE_VENDOR_MSFT_REMOTE_WIPE = "./Vendor/MSFT/RemoteWipe/doWipe";
    public static final String NODE_VENDOR_MSFT_REMOTE_LOCK = "./Vendor/MSFT/RemoteLock/Lock";
    public static final String NODE_VENDOR_MSFT_REMOTE_LOCK_LOCKANDRESET = "./Vendor/MSFT/RemoteLock/LockAndResetPIN";
    public static final String NODE_VENDOR_MSFT_REMOTE_LOCK_NEWPINVALUE = "./Vendor/MSFT/RemoteLock/NewPINValue";
    public static final String NODE_VENDOR_MSFT_DM_CLIENT_UNENROLL = "./Vendor/MSFT/DMClient/Unenroll";

    /**
     * PolicyManager paths come in two scopes: "Device" here and "My" in
     * NODE_POLICY_MANAGER_MY_DEVICE_LOCK and NODE_APP_RESTRICTIONS.
     */
    public static final String NODE_POLICY_MANAGER_DEVICE_WIFI = "./Vendor/MSFT/PolicyManager/Device/WiFi";
    public static final String NODE_POLICY_MANAGER_DEVICE_SYSTEM = "./Vendor/MSFT/PolicyManager/Device/System";
    public static final String NODE_POLICY_MANAGER_DEVICE_CAMERA = "./Vendor/MSFT/PolicyManager/Device/Camera";
    public static final String NODE_POLICY_MANAGER_DEVICE_SEARCH = "./Vendor/MSFT/PolicyManager/Device/Search";
    public static final String NODE_POLICY_MANAGER_DEVICE_BROWSER = "./Vendor/MSFT/PolicyManager/Device/Browser";
    public static final String NODE_POLICY_MANAGER_DEVICE_ACCOUNTS = "./Vendor/MSFT/PolicyManager/Device/Accounts";
    public static final String NODE_POLICY_MANAGER_DEVICE_SECURITY = "./Vendor/MSFT/PolicyManager/Device/Security";
    public static final String NODE_POLICY_MANAGER_DEVICE_ABOVELOCK = "./Vendor/MSFT/PolicyManager/Device/AboveLock";
    public static final String NODE_POLICY_MANAGER_DEVICE_EXPERIENCE = "./Vendor/MSFT/PolicyManager/Device/Experience";
    public static final String NODE_POLICY_MANAGER_DEVICE_DEVICE_LOCK = "./Vendor/MSFT/PolicyManager/Device/DeviceLock";
    public static final String NODE_POLICY_MANAGER_DEVICE_CONNECTIVITY = "./Vendor/MSFT/PolicyManager/Device/Connectivity";
    public static final String NODE_POLICY_MANAGER_DEVICE_APPMANAGEMENT = "./Vendor/MSFT/PolicyManager/Device/ApplicationManagement";
    public static final String NODE_POLICY_MANAGER_DEVICE_SETTINGS = "./Vendor/MSFT/PolicyManager/Device/Settings";
    public static final String NODE_POLICY_MANAGER_MY_DEVICE_LOCK = "./Vendor/MSFT/PolicyManager/My/DeviceLock";

    public static final String NODE_APP_RESTRICTIONS = "./Vendor/MSFT/PolicyManager/My/ApplicationManagement/ApplicationRestrictions";

    /**
     * The command verbs are written in lower case.
     */
    public static final String CMD_EXEC = "exec";
    public static final String CMD_ADD = "add";
    public static final String CMD_REPLACE = "replace";

    public static final String FORMAT_CHR = "chr";
    /**
     * Each NODE_LOCATION_* path below is NODE_LOCATION followed by one child node name.
     */
    public static final String NODE_LOCATION = "./Vendor/MSFT/RemoteFind/Location";
    public static final String NODE_LOCATION_LATITUDE = "./Vendor/MSFT/RemoteFind/Location/Latitude";
    public static final String NODE_LOCATION_LONGITUDE = "./Vendor/MSFT/RemoteFind/Location/Longitude";
    public static final String NODE_LOCATION_ALTITUDE = "./Vendor/MSFT/RemoteFind/Location/Altitude";
    public static final String NODE_LOCATION_ACCURACY = "./Vendor/MSFT/RemoteFind/Location/Accuracy";
    public static final String NODE_LOCATION_ALTITUDEACCURACY = "./Vendor/MSFT/RemoteFind/Location/AltitudeAccuracy";
    public static final String NODE_LOCATION_AGE = "./Vendor/MSFT/RemoteFind/Location/Age";

    /**
     * Private and empty, so the class works only as a holder for its constants.
     */
    private WindowsMdmConstants() {
    }
}
