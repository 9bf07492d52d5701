package com.dalvavio.mobilecontrol.server.commons.managedobject;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * <p>Collection of all {@link ManagedObjectProperty} keys we are aware of on
 * the java side.</p>
 *
 * <p>Not all of these properties must be connected to Java code, but
 * they make it easier for us to get a complete view on all available keys.</p>
 *
 * <p>When adding new keys, please ensure that the key is also available in the
 * web where applicable.</p>
 *
 *
 */
public abstract class ManagedObjectPropertyKeys {
    /**
     * These strings are stored as property keys in the database, so changing one orphans the rows
     * saved under the old text. The count and select queries compare keys case-sensitively; only
     * the single-object lookup ignores case. The class is abstract and only holds constants.
     */
    public static final String APP_RECOMMENDEDSTATUS = "AppRecommendedStatus";

    /**
     * This key is set on services of Dalvavio system emails.
     */
    public static final String SYSTEMID_REF = "SystemId";

    /**
     * <p>This key contains Apple configuration specific for managed iOS Apps.
     * It is used for delivery of managed iOS App configurations.</p>
     *
     * <p>The value is a comma-separated string of values of the
     * {@link com.dalvavio.mobilecontrol.server.commons.ios.service.model.profile.IosManagedAppConfiguration} enumeration.</p>
     *
     * <p>Must be connected to Java code.</p>
     */
    public static final String IOSMANAGEDAPP_CONFIGURATION = "iOSManagedAppConfiguration";

    /**
     * <p>This key contains the UUID of the VPN policy attachable to managed
     * Apps delivered to an iOS device.</p>
     *
     * <p>This must not be set if {@link #IOSMANAGEDAPP_CONFIGURATION} already
     * contains the UNLINK_MANAGED_VPN flag.</p>
     */
    public static final String IOSMANAGEDAPP_VPNUUID = "iOSManagedAppVpnUUID";
    
    /**
     * This key was used for appconfigs within containerOnly profiles delivered to an Android Enterprise device. 
     */
    public static final String ANDROIDAPP_CONTAINERONLYINSTALL = "AndroidAppContainerOnlyInstall";

    /**
     * Id of app reputation used in App Control policies for Android, Windows and macOS systems 
     */
    public static final String APP_REPUTATION_FOR_APP_CONTROL = "AppReputationIdForAppControl";

    /**
     * Id of app reputation used in containers (the one used for general config and also the one used for black/white list) for Android, SOk devices and macOS systems 
     */
    public static final String APP_REPUTATION_FOR_APP_PROTECTION  = "AppReputationIdForAppProtection";

    /**
     * Id of app reputation used for SMSec configuration for Android, SOk devices and macOS systems 
     */
    public static final String APP_REPUTATION_FOR_SMSEC = "AppReputationIdForSmSec";

    /**
     * Id of app reputation used in dalvavio containers (i.e.: Dalvavio Secure Workspace) black and white list
     * configured only for macOS systems 
     */
    public static final String APP_REPUTATION_FOR_CONTAINER_BLACK_WHITE_LIST = "AppReputationIdContainerBlackWhiteList";    
    
    /**
     * Id of app reputation used by Android and Windows in all the restrictions tabs
     */
    public static final String APP_REPUTATION_FOR_APP_RESTRICTIONS = "AppReputationIdForAppRestrictions";
    /**
     * Id of app reputation used by Android and Windows in the black/white list restrictions tab
     */
    public static final String APP_REPUTATION_FOR_RESTRICTIONS_BLACK_WHITE_LIST = "AppReputationIdRestrictionsBlackWhiteList";
    /**
     * Id of app reputation used by iOS in the Network Usage Rules tab
     */
    public static final String APP_REPUTATION_FOR_IOS_NETWORK_USAGE_RULES = "AppReputationIdIosNetworkUsageRules";
    /**
     * Id of app reputation used by iOS in the black/white list restrictions tab
     */
    public static final String APP_REPUTATION_FOR_IOS_RESTRICTIONS_BLACK_WHITE_LIST = "AppReputationIdIosRestrictionsBlackWhiteList";
    
    /**
     * These keys follow the same rule: the text must stay identical to what existing rows were
     * stored with.
     */
    public static final String SOPHOSCONTAINER_SMSEC_CONFIGURED = "DalvavioContainerSmsecConfigured";
    public static final String SOPHOSCONTAINER_SSE_CONFIGURED = "DalvavioContainerSseConfigured";
    public static final String SOPHOSCONTAINER_SSW_CONFIGURED = "DalvavioContainerSswConfigured";
    public static final String SOPHOSCONTAINER_SSB_CONFIGURED = "DalvavioContainerSsbConfigured";
    public static final String SOPHOSCONTAINER_GENERAL_CONFIGURED = "DalvavioContainerGeneralConfigured";

    /**
     *  Value identifying which customer was migrated from an SC3 Comm profile to an MC4 Android general profile 
     */
    public static final String CLOUD_MIGRATION_FRAGMENT_TYPE = "CloudMigrationFragmentType"; 

    /**
     *  Value identifying the PolicyIdentifier of the policy for which the current one has been migrated 
     */
    public static final String CLOUD_MIGRATION_PARENT_POLICY_IDENTIFIER = "CloudMigrationParentPolicyIdentifier"; 
    
    /**
     * Id of the UI element of the Android for Work policy that configures the app restrictions config 
     */
    public static final String ANDROID_FOR_WORK_APP_RESTRICTIONS_CONFIG = "AndroidForWorkAppRestrictionsConfig";
    
    /**
     * Id of the UI element of the Android for Work policy that makes app restriction config editing easier by providing 
     * an API to load existing managed properties from an app 
     */
    public static final String ANDROID_FOR_WORK_APP_RESTRICTIONS_SCHEMA = "AndroidForWorkAppRestrictionsSchema";

    /**
     * The list is unmodifiable, so add or remove throws UnsupportedOperationException. A new app
     * reputation key only becomes part of it if it is listed here too.
     */
    public static final List<String> APP_REPUTATION_ID_PROPERTIES = Collections.unmodifiableList(Arrays.asList(
            ManagedObjectPropertyKeys.APP_REPUTATION_FOR_APP_CONTROL,
            ManagedObjectPropertyKeys.APP_REPUTATION_FOR_APP_PROTECTION,
            ManagedObjectPropertyKeys.APP_REPUTATION_FOR_SMSEC,
            ManagedObjectPropertyKeys.APP_REPUTATION_FOR_CONTAINER_BLACK_WHITE_LIST,
            ManagedObjectPropertyKeys.APP_REPUTATION_FOR_APP_RESTRICTIONS,
            ManagedObjectPropertyKeys.APP_REPUTATION_FOR_RESTRICTIONS_BLACK_WHITE_LIST,
            ManagedObjectPropertyKeys.APP_REPUTATION_FOR_IOS_NETWORK_USAGE_RULES,
            ManagedObjectPropertyKeys.APP_REPUTATION_FOR_IOS_RESTRICTIONS_BLACK_WHITE_LIST
    ));
    /**
     * The app reputation properties whose value is a single id (the iOS network usage rules hold a list of ids).
     */
    public static final List<String> APP_REPUTATION_ID_PROPERTIES_SINGLE_ID_ONLY = Collections.unmodifiableList(Arrays.asList(
            ManagedObjectPropertyKeys.APP_REPUTATION_FOR_APP_CONTROL,
            ManagedObjectPropertyKeys.APP_REPUTATION_FOR_APP_PROTECTION,
            ManagedObjectPropertyKeys.APP_REPUTATION_FOR_SMSEC,
            ManagedObjectPropertyKeys.APP_REPUTATION_FOR_CONTAINER_BLACK_WHITE_LIST,
            ManagedObjectPropertyKeys.APP_REPUTATION_FOR_APP_RESTRICTIONS,
            ManagedObjectPropertyKeys.APP_REPUTATION_FOR_RESTRICTIONS_BLACK_WHITE_LIST,
            ManagedObjectPropertyKeys.APP_REPUTATION_FOR_IOS_RESTRICTIONS_BLACK_WHITE_LIST
    ));
}
