/*
 * String keys under which values are stored in a managed object's property map, plus a fixed list
 * that groups the eight keys holding app reputation list ids. Some of these keys are read and
 * written in ManagedObjectUtils: the iOS managed app configuration is stored there encrypted and
 * its VPN UUID unencrypted, and the container-configured keys are read as boolean flags that
 * decide which container configurations an object carries.
 */
package com.dalvavio.mobilecontrol.server.managedobject;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Holds only constants, so it is declared abstract and never instantiated; callers refer to its
 * static fields.
 */
public abstract class ManagedObjectPropertyKeys
{
    public static final String SYSTEMID_REF = "SystemId";
    /**
     * Its value is the AES-encrypted, encoded JSON form of the configuration, written by
     * ManagedObjectUtils.setIosManagedAppConfiguration and decrypted with the same key and IV when
     * read back.
     */
    public static final String IOSMANAGEDAPP_CONFIGURATION = "iOSManagedAppConfiguration";
    /**
     * Stored as plain text next to the encrypted configuration; on reading, a non-null value here
     * overrides the UUID inside the decrypted configuration.
     */
    public static final String IOSMANAGEDAPP_VPNUUID = "iOSManagedAppVpnUUID";
    public static final String ANDROIDAPP_CONTAINERONLYINSTALL = "AndroidAppContainerOnlyInstall";
    public static final String APP_REPUTATION_FOR_APP_CONTROL= "AppReputationIdForAppControl";
    public static final String APP_REPUTATION_FOR_APP_PROTECTION = "AppReputationIdForAppProtection";
    public static final String APP_REPUTATION_FOR_SMSEC = "AppReputationIdForSmSec";
    public static final String APP_REPUTATION_FOR_CONTAINER_BLACK_WHITE_LIST= "AppReputationIdContainerBlackWhiteList";
    public static final String APP_REPUTATION_FOR_APP_RESTRICTIONS = "AppReputationIdForAppRestrictions";
    public static final String APP_REPUTATION_FOR_RESTRICTIONS_BLACK_WHITE_LIST = "AppReputationIdRestrictionsBlackWhiteList";
    public static final String APP_REPUTATION_FOR_IOS_NETWORK_USAGE_RULES = "AppReputationIdIosNetworkUsageRules";
    public static final String APP_REPUTATION_FOR_IOS_RESTRICTIONS_BLACK_WHITE_LIST = "AppReputationIdIosRestrictionsBlackWhiteList";
    /**
     * This and the next four keys are read through BooleanParser in ManagedObjectUtils; a true
     * general flag makes the SSE, SSW and SSB checks true as well.
     */
    public static final String SOPHOSCONTAINER_SMSEC_CONFIGURED = "DalvavioContainerSmsecConfigured";
    public static final String SOPHOSCONTAINER_SSE_CONFIGURED = "DalvavioContainerSseConfigured";
    public static final String SOPHOSCONTAINER_SSW_CONFIGURED = "DalvavioContainerSswConfigured";
    public static final String SOPHOSCONTAINER_SSB_CONFIGURED = "DalvavioContainerSsbConfigured";
    public static final String SOPHOSCONTAINER_GENERAL_CONFIGURED= "DalvavioContainerGeneralConfigured";

    /**
     * All keys whose value is the id of an app reputation list (unmodifiable).
     */
    public static final List<String> APP_REPUTATION_ID_PROPERTIES = Collections.unmodifiableList(Arrays.asList(
            APP_REPUTATION_FOR_APP_CONTROL,
            APP_REPUTATION_FOR_APP_PROTECTION,
            APP_REPUTATION_FOR_SMSEC,
            APP_REPUTATION_FOR_CONTAINER_BLACK_WHITE_LIST,
            APP_REPUTATION_FOR_APP_RESTRICTIONS,
            APP_REPUTATION_FOR_RESTRICTIONS_BLACK_WHITE_LIST,
            APP_REPUTATION_FOR_IOS_NETWORK_USAGE_RULES,
            APP_REPUTATION_FOR_IOS_RESTRICTIONS_BLACK_WHITE_LIST));
}
