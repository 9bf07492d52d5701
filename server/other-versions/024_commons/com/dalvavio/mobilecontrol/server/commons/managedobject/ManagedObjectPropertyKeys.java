package com.dalvavio.mobilecontrol.server.commons.managedobject;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * keys for managed object properties, these must be unique
 */
public abstract class ManagedObjectPropertyKeys
{
    /**
     * Recommended status of an app
     */
    public static final String APP_RECOMMENDEDSTATUS = "AppRecommendedStatus";

    // Property key for the SystemId reference.
    public static final String SYSTEMID_REF = "SystemId";

    // Property key for the iOS managed app configuration.
    public static final String IOSMANAGEDAPP_CONFIGURATION = "iOSManagedAppConfiguration";
    // Property key for the VPN UUID of an app.
    public static final String IOSMANAGEDAPP_VPNUUID = "iOSManagedAppVpnUUID";
    // If we should only installed the app in an Android for Work container
    public static final String ANDROIDAPP_CONTAINERONLYINSTALL = "AndroidAppContainerOnlyInstall";

    /**
     * These strings are stored as propertyKey values in managedobjectproperty. Renaming one
     * orphans rows already saved under the old key.
     */
    public static final String APP_REPUTATION_FOR_APP_CONTROL = "AppReputationIdForAppControl";
    public static final String APP_REPUTATION_FOR_APP_PROTECTION = "AppReputationIdForAppProtection";
    public static final String APP_REPUTATION_FOR_SMSEC = "AppReputationIdForSmSec";
    /**
     * This value and the other two *BlackWhiteList values below lack the "For" that their siblings
     * carry, so the stored key does not follow the constant's name.
     */
    public static final String APP_REPUTATION_FOR_CONTAINER_BLACK_WHITE_LIST =
            "AppReputationIdContainerBlackWhiteList";
    public static final String APP_REPUTATION_FOR_APP_RESTRICTIONS
            = "AppReputationIdForAppRestrictions";
    public static final String APP_REPUTATION_FOR_RESTRICTIONS_BLACK_WHITE_LIST =
            "AppReputationIdRestrictionsBlackWhiteList";
    /**
     * A new reputation key is only included in APP_REPUTATION_ID_PROPERTIES if it is also added to
     * that list below.
     */
    public static final String APP_REPUTATION_FOR_IOS_NETWORK_USAGE_RULES = "AppReputationIdIosNetworkUsageRules";
    public static final String APP_REPUTATION_FOR_IOS_RESTRICTIONS_BLACK_WHITE_LIST =
            "AppReputationIdIosRestrictionsBlackWhiteList";

    /**
     * These keys are persisted like the others, so their exact spelling must stay stable once data
     * exists.
     */
    public static final String SOPHOSCONTAINER_SMSEC_CONFIGURED = "DalvavioContainerSmsecConfigured";
    public static final String SOPHOSCONTAINER_SSE_CONFIGURED = "DalvavioContainerSseConfigured";
    public static final String SOPHOSCONTAINER_SSW_CONFIGURED = "DalvavioContainerSswConfigured";
    public static final String SOPHOSCONTAINER_SSB_CONFIGURED = "DalvavioContainerSsbConfigured";
    public static final String SOPHOSCONTAINER_GENERAL_CONFIGURED = "DalvavioContainerGeneralConfigured";

    /**
     * Cloud migration
     */
    public static final String CLOUD_MIGRATION_FRAGMENT_TYPE = "CloudMigrationFragmentType";
    public static final String CLOUD_MIGRATION_PARENT_POLICY_IDENTIFIER = "CloudMigrationParentPolicyIdentifier";

    /**
     * Android app restrictions
     */
    public static final String ANDROID_FOR_WORK_APP_RESTRICTIONS_CONFIG = "AndroidForWorkAppRestrictionsConfig";
    public static final String ANDROID_FOR_WORK_APP_RESTRICTIONS_SCHEMA = "AndroidForWorkAppRestrictionsSchema";

    /**
     * A list of properties that are known to have app reputation IDs as values
     */
    public static final List<String> APP_REPUTATION_ID_PROPERTIES =
            Collections.unmodifiableList(Arrays.asList(
                    APP_REPUTATION_FOR_APP_CONTROL,
                    APP_REPUTATION_FOR_APP_PROTECTION,
                    APP_REPUTATION_FOR_SMSEC,
                    APP_REPUTATION_FOR_CONTAINER_BLACK_WHITE_LIST,
                    APP_REPUTATION_FOR_APP_RESTRICTIONS,
                    APP_REPUTATION_FOR_RESTRICTIONS_BLACK_WHITE_LIST,
                    APP_REPUTATION_FOR_IOS_NETWORK_USAGE_RULES,
                    APP_REPUTATION_FOR_IOS_RESTRICTIONS_BLACK_WHITE_LIST));

    // prefix for all properties containing the profiles (managed objects) corresponding certs expiry
    public static final String PROFILE_CERT_EXPIRY_PREFIX = "ProfileCertExpiry";
    // property key holding the profile's root cert's expiry
    public static final String PROFILE_CERT_EXPIRY_ROOT = "ProfileCertExpiryRoot";
    // property key holding the profile's client cert's expiry
    public static final String PROFILE_CERT_EXPIRY_CLIENT = "ProfileCertExpiryClient";

    // Per-application VPN info
    public static final String PER_APP_VPN_INFO = "PerAppVpnInfo";
}
