/*
 * Holds one Android compliance policy as plain fields. Most criteria have a string value (the app
 * lists hold an AppReputation instead), four boolean violation actions (disallow EAS, NAC or SME,
 * and send admin mail), a transfer-taskbundle string and a ComplianceCriteriaType; the managed
 * group has no transfer string. initCriteria loads one ComplianceCriteria per call into its group,
 * then recomputes the inherited app-list fields: a non-null whitelist wins, otherwise the
 * blacklist is used. saveCriterias runs the other way. It spreads the app-list fields back into
 * the blacklist or whitelist group, writes the values into the Android criteria of a given set,
 * adds any Android criterion that is absent, and finally rejects a minimum OS version above the
 * maximum.
 */
package com.dalvavio.mobilecontrol.server.commons.compliance;

import com.dalvavio.mobilecontrol.server.commons.appreputation.AppReputation;
import com.dalvavio.mobilecontrol.server.commons.exception.InconsistentComplianceSettingException;
import com.dalvavio.mobilecontrol.server.commons.exception.MinMaxOsInconsistentException;
import com.dalvavio.mobilecontrol.server.commons.os.OsPlatform;
import com.dalvavio.mobilecontrol.server.tools.BooleanParser;

import java.util.HashSet;

import org.apache.maven.artifact.versioning.DefaultArtifactVersion;

/**
 * Holds the Android compliance criteria values and their violation actions.
 */
public class AndroidComplianceCriteriaSet extends PlatformComplianceCriteriaSet {

    /**
     * Group names passed to the inherited checkActionsForComplianceCriteria and
     * appendActionsForComplianceCritera helpers. Each value equals the prefix of one field group
     * below: ROOT_ALLOWED is "rootAllowed", which prefixes rootAllowed,
     * rootAllowedActionDisallowEas and the rest of that group. Within this class the string is the
     * only link between a helper call and the group's action fields, since the helpers receive
     * just the name and the actions or the criterion.
     */
    private static final String SMSEC_ACCESS_USAGE_REQUIRED = "smsecAccessUsageRequired";
    private static final String ACCESS_USAGE_REQUIRED = "accessUsageRequired";
    private static final String LOCATE_REQUIRED = "locateRequired";
    private static final String MIN_CLIENT_VERSION = "minClientVersion";
    private static final String CONTAINER_ACTIVE = "containerActive";
    private static final String DATA_ROAMING_ALLOWED = "dataRoamingAllowed";
    private static final String ENCRYPTION_ACTIVE = "encryptionActive";
    private static final String MANDATORY_APP_REPUTATION = "mandatoryAppReputation";
    private static final String WHITELISTED_APP_REPUTATION = "whitelistedAppReputation";
    private static final String BLACKLISTED_APP_REPUTATION = "blacklistedAppReputation";
    private static final String SMSEC_UNWANTED_ALLOWED = "smsecUnwantedAllowed";
    private static final String SMSEC_SUSPICIOUS_ALLOWED = "smsecSuspiciousAllowed";
    private static final String SMSEC_MALWARE_ALLOWED = "smsecMalwareAllowed";
    private static final String MAX_SMSEC_SCAN_GAP = "maxSmsecScanGap";
    private static final String MAX_CLIENT_SYNC_GAP = "maxClientSyncGap";
    private static final String MAX_VERSION = "maxVersion";
    private static final String MIN_VERSION = "minVersion";

    private static final String ADB_ALLOWED = "adbAllowed";

    private static final String NON_MARKET_ALLOWED = "nonMarketAllowed";

    /**
     * Marker string with two roles. It is the starting value of every transfer-taskbundle field.
     * It is also the "no limit" value of minVersion and maxVersion: saveCriterias skips the
     * min/max OS comparison when either bound equals it.
     */
    private static final String DEFAULT_TRANSFER_TASKBUNDLE = "---";

    /**
     * Used for the managed group, which has only the four boolean flags and the type, with no
     * managedActionTransferTaskbundle field.
     */
    private static final String MANAGED = "managed";

    private static final String ROOT_ALLOWED = "rootAllowed";

    private static final String PASSCODE_PRESENT = "passcodePresent";

    /**
     * Criterion values are kept as strings. The boolean ones start as
     * BooleanParser.parseStringNumber output from the constructor, and initCriteria replaces them
     * with the criterion's raw value without parsing it.
     */
    private String rootAllowed;

    /**
     * Action flags of every group start false, since neither their declarations nor the
     * constructor assign them. initCriteria hands a loaded criterion's actions to the inherited
     * helper under the group name.
     */
    private boolean rootAllowedActionDisallowEas;

    private boolean rootAllowedActionDisallowNac;

    private boolean rootAllowedActionDisallowSME;

    private boolean rootAllowedActionSendAdminMail;

    /**
     * Starts at the --- marker like every transfer-taskbundle field here, so reading it before any
     * load never yields null.
     */
    private String rootAllowedActionTransferTaskbundle = DEFAULT_TRANSFER_TASKBUNDLE;

    /**
     * The key this group stands for. initCriteria and saveCriterias compare against the
     * ComplianceCriteriaType constants directly, not against this field, so changing it does not
     * change which criterion a group is matched to.
     */
    private ComplianceCriteriaType rootAllowedType = ComplianceCriteriaType.android_root_allowed;

    private String passcodePresent;

    private boolean passcodePresentActionDisallowEas;

    private boolean passcodePresentActionDisallowNac;

    private boolean passcodePresentActionDisallowSME;

    private boolean passcodePresentActionSendAdminMail;

    private String passcodePresentActionTransferTaskbundle = DEFAULT_TRANSFER_TASKBUNDLE;

    /**
     * Passcode presence uses a general key rather than an android_ one. Inside this class it is
     * still only matched against criteria whose platform is Android when saving.
     */
    private ComplianceCriteriaType passcodePresentType = ComplianceCriteriaType.general_passcode_present;

    private String nonMarketAllowed;

    private boolean nonMarketAllowedActionDisallowEas;

    private boolean nonMarketAllowedActionDisallowNac;

    private boolean nonMarketAllowedActionDisallowSME;

    private boolean nonMarketAllowedActionSendAdminMail;

    private String nonMarketAllowedActionTransferTaskbundle = DEFAULT_TRANSFER_TASKBUNDLE;

    private ComplianceCriteriaType nonMarketAllowedType = ComplianceCriteriaType.android_nonmarket_allowed;

    private String adbAllowed;

    private boolean adbAllowedActionDisallowEas;

    private boolean adbAllowedActionDisallowNac;

    private boolean adbAllowedActionDisallowSME;

    private boolean adbAllowedActionSendAdminMail;

    private String adbAllowedActionTransferTaskbundle = DEFAULT_TRANSFER_TASKBUNDLE;

    private ComplianceCriteriaType adbAllowedType = ComplianceCriteriaType.android_adb_allowed;

    /**
     * OS version string, or the --- marker when no minimum is set. At the end of saveCriterias it
     * is compared as a Maven DefaultArtifactVersion against maxVersion, never as plain text.
     */
    private String minVersion;

    private boolean minVersionActionDisallowEas;

    private boolean minVersionActionDisallowNac;

    private boolean minVersionActionDisallowSME;

    private boolean minVersionActionSendAdminMail;

    private String minVersionActionTransferTaskbundle = DEFAULT_TRANSFER_TASKBUNDLE;

    private ComplianceCriteriaType minVersionType = ComplianceCriteriaType.general_min_osversion;

    /**
     * Upper OS bound, handled like minVersion. With the --- marker or null, the consistency check
     * in saveCriterias is skipped.
     */
    private String maxVersion;

    private boolean maxVersionActionDisallowEas;

    private boolean maxVersionActionDisallowNac;

    private boolean maxVersionActionDisallowSME;

    private boolean maxVersionActionSendAdminMail;

    private String maxVersionActionTransferTaskbundle = DEFAULT_TRANSFER_TASKBUNDLE;

    private ComplianceCriteriaType maxVersionType = ComplianceCriteriaType.general_max_osversion;

    /**
     * Kept as text. The constructor default is -1, and any string taken from a criterion is stored
     * and written back without parsing.
     */
    private String maxClientSyncGap;

    private boolean maxClientSyncGapActionDisallowEas;

    private boolean maxClientSyncGapActionDisallowNac;

    private boolean maxClientSyncGapActionDisallowSME;

    private boolean maxClientSyncGapActionSendAdminMail;

    private String maxClientSyncGapActionTransferTaskbundle = DEFAULT_TRANSFER_TASKBUNDLE;

    private ComplianceCriteriaType maxClientSyncGapType = ComplianceCriteriaType.general_max_client_sync_gap;

    /**
     * The blacklist and whitelist are mirrored in the inherited appList fields. initCriteria
     * copies one of them into appList, and saveCriterias clears both and refills one from appList,
     * so appList is the copy that counts when saving.
     */
    private AppReputation blacklistedAppReputation;

    private boolean blacklistedAppReputationActionDisallowEas;

    private boolean blacklistedAppReputationActionDisallowNac;

    private boolean blacklistedAppReputationActionDisallowSME;

    private boolean blacklistedAppReputationActionSendAdminMail;

    private String blacklistedAppReputationActionTransferTaskbundle = DEFAULT_TRANSFER_TASKBUNDLE;

    private ComplianceCriteriaType blacklistedAppReputationType = ComplianceCriteriaType.general_blacklisted_apps;

    private AppReputation whitelistedAppReputation;

    private boolean whitelistedAppReputationActionDisallowEas;

    private boolean whitelistedAppReputationActionDisallowNac;

    private boolean whitelistedAppReputationActionDisallowSME;

    private boolean whitelistedAppReputationActionSendAdminMail;

    private String whitelistedAppReputationActionTransferTaskbundle = DEFAULT_TRANSFER_TASKBUNDLE;

    private ComplianceCriteriaType whitelistedAppReputationType = ComplianceCriteriaType.general_whitelisted_apps;

    /**
     * Unlike the blacklist and whitelist, the mandatory list and its actions are not routed
     * through appList. saveCriterias does not reset them either, so they are saved as they stand.
     */
    private AppReputation mandatoryAppReputation;

    private boolean mandatoryAppReputationActionDisallowEas;

    private boolean mandatoryAppReputationActionDisallowNac;

    private boolean mandatoryAppReputationActionDisallowSME;

    private boolean mandatoryAppReputationActionSendAdminMail;

    private String mandatoryAppReputationActionTransferTaskbundle = DEFAULT_TRANSFER_TASKBUNDLE;

    private ComplianceCriteriaType mandatoryAppReputationType = ComplianceCriteriaType.general_mandatory_apps;

    /**
     * Holds the true string after construction and after any managed criterion is loaded, because
     * both assign parseStringNumber(true) instead of a criterion value. Only setManaged changes
     * it, and saveCriterias writes true into the criterion regardless.
     */
    private String managed;

    private boolean managedActionDisallowEas;
    private boolean managedActionDisallowNac;

    private boolean managedActionDisallowSME;
    private boolean managedActionSendAdminMail;

    private ComplianceCriteriaType managedType = ComplianceCriteriaType.general_managed;

    private String encryptionActive;

    private boolean encryptionActiveActionDisallowEas;

    private boolean encryptionActiveActionDisallowNac;

    private boolean encryptionActiveActionDisallowSME;

    private boolean encryptionActiveActionSendAdminMail;

    private String encryptionActiveActionTransferTaskbundle = DEFAULT_TRANSFER_TASKBUNDLE;

    private ComplianceCriteriaType encryptionActiveType = ComplianceCriteriaType.android_encryption_active;

    private String dataRoamingAllowed;

    private boolean dataRoamingAllowedActionDisallowEas;

    private boolean dataRoamingAllowedActionDisallowNac;

    private boolean dataRoamingAllowedActionDisallowSME;

    private boolean dataRoamingAllowedActionSendAdminMail;

    private String dataRoamingAllowedActionTransferTaskbundle = DEFAULT_TRANSFER_TASKBUNDLE;

    private ComplianceCriteriaType dataRoamingAllowedType = ComplianceCriteriaType.general_data_roaming_enabled;

    /**
     * Container state defaults to false. The isContainerAvailable flag of saveCriterias is not
     * checked here; it is only forwarded to the inherited append helper for every criterion.
     */
    private String containerActive;

    private boolean containerActiveActionDisallowEas;

    private boolean containerActiveActionDisallowNac;

    private boolean containerActiveActionDisallowSME;

    private boolean containerActiveActionSendAdminMail;

    private String containerActiveActionTransferTaskbundle = DEFAULT_TRANSFER_TASKBUNDLE;

    private ComplianceCriteriaType containerActiveType = ComplianceCriteriaType.general_container_active;

    private String minClientVersion;

    private boolean minClientVersionActionDisallowEas;

    private boolean minClientVersionActionDisallowNac;

    private boolean minClientVersionActionDisallowSME;

    private boolean minClientVersionActionSendAdminMail;

    private String minClientVersionActionTransferTaskbundle = DEFAULT_TRANSFER_TASKBUNDLE;

    private ComplianceCriteriaType minClientVersionType = ComplianceCriteriaType.general_min_clientversion;

    /**
     * Like the three smsec*Allowed groups below, this value is written into an existing criterion
     * only when saveCriterias gets isSmSecAvailable true. A criterion created because none was
     * found always receives it.
     */
    private String maxSmsecScanGap;

    private boolean maxSmsecScanGapActionDisallowEas;

    private boolean maxSmsecScanGapActionDisallowNac;

    private boolean maxSmsecScanGapActionDisallowSME;

    private boolean maxSmsecScanGapActionSendAdminMail;

    private String maxSmsecScanGapActionTransferTaskbundle = DEFAULT_TRANSFER_TASKBUNDLE;

    private ComplianceCriteriaType maxSmsecScanGapType = ComplianceCriteriaType.general_smsec_max_scan_gap;

    private String smsecMalwareAllowed;

    private boolean smsecMalwareAllowedActionDisallowEas;

    private boolean smsecMalwareAllowedActionDisallowNac;

    private boolean smsecMalwareAllowedActionDisallowSME;

    private boolean smsecMalwareAllowedActionSendAdminMail;

    private String smsecMalwareAllowedActionTransferTaskbundle = DEFAULT_TRANSFER_TASKBUNDLE;

    private ComplianceCriteriaType smsecMalwareAllowedType = ComplianceCriteriaType.general_smsec_malware_allowed;

    private String smsecSuspiciousAllowed;

    private boolean smsecSuspiciousAllowedActionDisallowEas;

    private boolean smsecSuspiciousAllowedActionDisallowNac;

    private boolean smsecSuspiciousAllowedActionDisallowSME;

    private boolean smsecSuspiciousAllowedActionSendAdminMail;

    private String smsecSuspiciousAllowedActionTransferTaskbundle = DEFAULT_TRANSFER_TASKBUNDLE;

    private ComplianceCriteriaType smsecSuspiciousAllowedType = ComplianceCriteriaType.general_smsec_suspicious_allowed;

    private String smsecUnwantedAllowed;

    private boolean smsecUnwantedAllowedActionDisallowEas;

    private boolean smsecUnwantedAllowedActionDisallowNac;

    private boolean smsecUnwantedAllowedActionDisallowSME;

    private boolean smsecUnwantedAllowedActionSendAdminMail;

    private String smsecUnwantedAllowedActionTransferTaskbundle = DEFAULT_TRANSFER_TASKBUNDLE;

    private ComplianceCriteriaType smsecUnwantedAllowedType = ComplianceCriteriaType.general_smsec_unwanted_allowed;

    /**
     * Tied to ComplianceCriteriaType.ios_app_locate_active in the dispatch of both methods and in
     * its type field. A criterion created for it still gets OsPlatform.android.
     */
    private String locateRequired;

    private boolean locateRequiredActionDisallowEas;

    private boolean locateRequiredActionDisallowNac;

    private boolean locateRequiredActionDisallowSME;

    private boolean locateRequiredActionSendAdminMail;

    private String locateRequiredActionTransferTaskbundle = DEFAULT_TRANSFER_TASKBUNDLE;

    private ComplianceCriteriaType locateRequiredType = ComplianceCriteriaType.ios_app_locate_active;

    private String accessUsageRequired;

    private boolean accessUsageRequiredActionDisallowEas;

    private boolean accessUsageRequiredActionDisallowNac;

    private boolean accessUsageRequiredActionDisallowSME;

    private boolean accessUsageRequiredActionSendAdminMail;

    private String accessUsageRequiredActionTransferTaskbundle = DEFAULT_TRANSFER_TASKBUNDLE;

    private ComplianceCriteriaType accessUsageRequiredType = ComplianceCriteriaType.android_usage_access;

    /**
     * Unlike the four smsec groups that saveCriterias gates on isSmSecAvailable, this one is
     * written into its criterion whether or not smsec is available.
     */
    private String smsecAccessUsageRequired;

    private boolean smsecAccessUsageRequiredActionDisallowEas;

    private boolean smsecAccessUsageRequiredActionDisallowNac;

    private boolean smsecAccessUsageRequiredActionDisallowSME;

    private boolean smsecAccessUsageRequiredActionSendAdminMail;

    private String smsecAccessUsageRequiredActionTransferTaskbundle = DEFAULT_TRANSFER_TASKBUNDLE;

    private ComplianceCriteriaType smsecAccessUsageRequiredType =
            ComplianceCriteriaType.general_smsec_usage_access;

    /**
     * Constructor filling the setting with default values.
     */
    public AndroidComplianceCriteriaSet() {
        // Runs the parent constructor before the defaults below, so the appList assignment further
        // down overrides whatever the parent set for it.
        super();
        // Defaults start true for managed, non-market apps, ADB, unwanted smsec findings, data
        // roaming and passcode present. They start false for root, malware, suspicious findings,
        // encryption, container, locate and both usage-access checks.
        managed = BooleanParser.parseStringNumber(true);
        rootAllowed = BooleanParser.parseStringNumber(false);
        nonMarketAllowed = BooleanParser.parseStringNumber(true);
        adbAllowed = BooleanParser.parseStringNumber(true);
        // Both OS limits start at the --- marker, so the min/max check in saveCriterias stays off
        // until both are set to real versions.
        minVersion = DEFAULT_TRANSFER_TASKBUNDLE;
        maxVersion = DEFAULT_TRANSFER_TASKBUNDLE;
        // -1 is the starting value for both the client sync gap and the smsec scan gap.
        maxClientSyncGap = "-1";
        maxSmsecScanGap = "-1";
        smsecMalwareAllowed = BooleanParser.parseStringNumber(false);
        smsecSuspiciousAllowed = BooleanParser.parseStringNumber(false);
        smsecUnwantedAllowed = BooleanParser.parseStringNumber(true);
        encryptionActive = BooleanParser.parseStringNumber(false);
        dataRoamingAllowed = BooleanParser.parseStringNumber(true);
        containerActive = BooleanParser.parseStringNumber(false);
        // The minimum client version defaults to the empty string, not the --- marker, and this
        // class never compares it with anything.
        minClientVersion = "";
        // Clears the inherited appList and all three app reputations. appListMode is not touched,
        // so the branch saveCriterias takes for a set that never loaded an app list depends on the
        // value the parent gave it.
        appList = null;
        blacklistedAppReputation = null;
        whitelistedAppReputation = null;
        mandatoryAppReputation = null;
        locateRequired = BooleanParser.parseStringNumber(false);
        accessUsageRequired = BooleanParser.parseStringNumber(false);
        smsecAccessUsageRequired = BooleanParser.parseStringNumber(false);
        passcodePresent = BooleanParser.parseStringNumber(true);
    }

    /**
     * Takes over the value and the violation actions of a single criteria.
     */
    @Override
    public void initCriteria(ComplianceCriteria crit) throws ReflectiveOperationException {

        // Compares the criterion key against each ComplianceCriteriaType constant in turn, so at
        // most one branch runs. A key with no branch changes no value or action but still reaches
        // the app-list step at the end. The criterion's platform is not looked at here, so a
        // criterion of another platform with a matching key is loaded too.
        if (ComplianceCriteriaType.android_root_allowed.equals(crit.getCriteriaKey())) {
            // The raw string is stored as given, with no parsing or range check; a null value
            // becomes a null field.
            rootAllowed = crit.getValue();
            // The group name is the only thing tying this call to the rootAllowed action fields.
            // Each branch below follows the same pair of steps with its own name.
            checkActionsForComplianceCriteria(ROOT_ALLOWED, crit.getComplianceViolationActions());
        } else if (ComplianceCriteriaType.general_passcode_present.equals(crit.getCriteriaKey())) {
            passcodePresent = crit.getValue();
            checkActionsForComplianceCriteria(PASSCODE_PRESENT, crit.getComplianceViolationActions());
        } else if (ComplianceCriteriaType.general_managed.equals(crit.getCriteriaKey())) {
            // Ignores crit.getValue(), so the managed field is reset to the true string on every
            // load. This matches saveCriterias, which also writes true.
            managed = BooleanParser.parseStringNumber(true);
            checkActionsForComplianceCriteria(MANAGED, crit.getComplianceViolationActions());
        } else if (ComplianceCriteriaType.android_nonmarket_allowed.equals(crit.getCriteriaKey())) {
            nonMarketAllowed = crit.getValue();
            checkActionsForComplianceCriteria(NON_MARKET_ALLOWED, crit.getComplianceViolationActions());
        } else if (ComplianceCriteriaType.android_adb_allowed.equals(crit.getCriteriaKey())) {
            adbAllowed = crit.getValue();
            checkActionsForComplianceCriteria(ADB_ALLOWED, crit.getComplianceViolationActions());
        } else if (ComplianceCriteriaType.general_min_osversion.equals(crit.getCriteriaKey())) {
            // No comparison against maxVersion happens on load. An inverted pair is accepted here
            // and only rejected when saveCriterias runs.
            minVersion = crit.getValue();
            checkActionsForComplianceCriteria(MIN_VERSION, crit.getComplianceViolationActions());
        } else if (ComplianceCriteriaType.general_max_osversion.equals(crit.getCriteriaKey())) {
            maxVersion = crit.getValue();
            checkActionsForComplianceCriteria(MAX_VERSION, crit.getComplianceViolationActions());
        } else if (ComplianceCriteriaType.general_max_client_sync_gap.equals(crit.getCriteriaKey())) {
            maxClientSyncGap = crit.getValue();
            checkActionsForComplianceCriteria(MAX_CLIENT_SYNC_GAP, crit.getComplianceViolationActions());
        } else if (ComplianceCriteriaType.general_smsec_max_scan_gap.equals(crit.getCriteriaKey())) {
            maxSmsecScanGap = crit.getValue();
            checkActionsForComplianceCriteria(MAX_SMSEC_SCAN_GAP, crit.getComplianceViolationActions());
        } else if (ComplianceCriteriaType.general_smsec_malware_allowed.equals(crit.getCriteriaKey())) {
            smsecMalwareAllowed = crit.getValue();
            checkActionsForComplianceCriteria(SMSEC_MALWARE_ALLOWED, crit.getComplianceViolationActions());
        } else if (ComplianceCriteriaType.general_smsec_suspicious_allowed.equals(crit
                .getCriteriaKey())) {
            smsecSuspiciousAllowed = crit.getValue();
            checkActionsForComplianceCriteria(SMSEC_SUSPICIOUS_ALLOWED, crit.getComplianceViolationActions());
        } else if (ComplianceCriteriaType.general_smsec_unwanted_allowed.equals(crit.getCriteriaKey())) {
            smsecUnwantedAllowed = crit.getValue();
            checkActionsForComplianceCriteria(SMSEC_UNWANTED_ALLOWED, crit.getComplianceViolationActions());
        } else if (ComplianceCriteriaType.general_blacklisted_apps.equals(crit.getCriteriaKey())) {
            // Stores the criterion's AppReputation object rather than its string value; the
            // whitelist and mandatory branches do the same.
            blacklistedAppReputation = crit.getAppReputation();
            checkActionsForComplianceCriteria(BLACKLISTED_APP_REPUTATION, crit.getComplianceViolationActions());
        } else if (ComplianceCriteriaType.general_whitelisted_apps.equals(crit.getCriteriaKey())) {
            whitelistedAppReputation = crit.getAppReputation();
            checkActionsForComplianceCriteria(WHITELISTED_APP_REPUTATION, crit.getComplianceViolationActions());
        } else if (ComplianceCriteriaType.general_mandatory_apps.equals(crit.getCriteriaKey())) {
            mandatoryAppReputation = crit.getAppReputation();
            checkActionsForComplianceCriteria(MANDATORY_APP_REPUTATION, crit.getComplianceViolationActions());
        } else if (ComplianceCriteriaType.android_encryption_active.equals(crit.getCriteriaKey())) {
            encryptionActive = crit.getValue();
            checkActionsForComplianceCriteria(ENCRYPTION_ACTIVE, crit.getComplianceViolationActions());
        } else if (ComplianceCriteriaType.general_data_roaming_enabled.equals(crit.getCriteriaKey())) {
            dataRoamingAllowed = crit.getValue();
            checkActionsForComplianceCriteria(DATA_ROAMING_ALLOWED, crit.getComplianceViolationActions());
        } else if (ComplianceCriteriaType.general_container_active.equals(crit.getCriteriaKey())) {
            containerActive = crit.getValue();
            checkActionsForComplianceCriteria(CONTAINER_ACTIVE, crit.getComplianceViolationActions());
        } else if (ComplianceCriteriaType.general_min_clientversion.equals(crit.getCriteriaKey())) {
            minClientVersion = crit.getValue();
            checkActionsForComplianceCriteria(MIN_CLIENT_VERSION, crit.getComplianceViolationActions());
        } else if (ComplianceCriteriaType.ios_app_locate_active.equals(crit.getCriteriaKey())) {
            // Locate uses the ios_app_locate_active key in this Android set. saveCriterias writes
            // the value back under the same key.
            locateRequired = crit.getValue();
            checkActionsForComplianceCriteria(LOCATE_REQUIRED, crit.getComplianceViolationActions());
        } else if (ComplianceCriteriaType.android_usage_access.equals(crit.getCriteriaKey())) {
            accessUsageRequired = crit.getValue();
            checkActionsForComplianceCriteria(ACCESS_USAGE_REQUIRED, crit.getComplianceViolationActions());
        } else if (ComplianceCriteriaType.general_smsec_usage_access.equals(
                crit.getCriteriaKey())) {
            smsecAccessUsageRequired = crit.getValue();
            checkActionsForComplianceCriteria(SMSEC_ACCESS_USAGE_REQUIRED, crit.getComplianceViolationActions());
        }
        // Runs after every call, whatever the key, so appList reflects the fields as they stand
        // now and a non-null whitelist always wins. Example: loading a blacklist criterion with
        // reputation B leaves mode blacklist and appList B. A later whitelist criterion with
        // reputation W switches to mode whitelist and appList W. If that whitelist criterion
        // carries a null reputation, mode stays blacklist with appList B.
        if (whitelistedAppReputation != null) {
            appListMode = ComplianceCriteriaType.general_whitelisted_apps;
            appList = whitelistedAppReputation;
            // The action flags are copied after the dispatch, so any change the inherited helper
            // made to the whitelist action fields in this same call is already included.
            appListActionDisallowEas = whitelistedAppReputationActionDisallowEas;
            appListActionDisallowNac = whitelistedAppReputationActionDisallowNac;
            appListActionDisallowSME = whitelistedAppReputationActionDisallowSME;
            appListActionSendAdminMail = whitelistedAppReputationActionSendAdminMail;
            appListActionTransferTaskbundle = whitelistedAppReputationActionTransferTaskbundle;
        } else {
            // Taken whenever no whitelist is held, including before any app-list criterion has
            // been loaded. In that case appList becomes the blacklist reputation, which may still
            // be null.
            appListMode = ComplianceCriteriaType.general_blacklisted_apps;
            appList = blacklistedAppReputation;
            appListActionDisallowEas = blacklistedAppReputationActionDisallowEas;
            appListActionDisallowNac = blacklistedAppReputationActionDisallowNac;
            appListActionDisallowSME = blacklistedAppReputationActionDisallowSME;
            appListActionSendAdminMail = blacklistedAppReputationActionSendAdminMail;
            appListActionTransferTaskbundle = blacklistedAppReputationActionTransferTaskbundle;
        }
    }

    /**
     * Updates complianceCriteriaSet in place. Existing Android criteria receive the current values
     * and actions, absent Android criteria are created, and criteria of other platforms are
     * skipped. isSmSecAvailable is unboxed in four branches, so it must not be null when the set
     * holds any of those smsec criteria. The min/max OS check runs last, after the set has been
     * changed, so a thrown exception leaves the criteria already updated.
     */
    @Override
    public void saveCriterias(ComplianceCriteriaSet complianceCriteriaSet, Boolean isContainerAvailable, Boolean isSmSecAvailable) throws ReflectiveOperationException, InconsistentComplianceSettingException {
        // One flag per criterion written below. A flag that is still false after the loop means
        // the set had no Android criterion with that key, and a new one is added. The mandatory
        // and smsec flags follow the same rule.
        boolean foundRootAllowed = false;
        boolean foundNonMarketAllowed = false;
        boolean foundAdbAllowed = false;
        boolean foundMinVersion = false;
        boolean foundMaxVersion = false;
        boolean foundMaxClientSyncGap = false;
        boolean foundSmsecMalwareAllowed = false;
        boolean foundSmsecSuspiciousAllowed = false;
        boolean foundSmsecUnwantedAllowed = false;
        boolean foundSmsecUsageAccess = false;
        boolean foundMaxSmsecScanGap = false;
        boolean foundManaged = false;
        boolean foundEncryptionRequiered = false;
        boolean foundDataRoamingAllowed = false;
        boolean foundContainerActive = false;
        boolean foundMinClientVersion = false;
        boolean foundLocateRequired = false;
        boolean foundBlacklistedApps = false;
        boolean foundWhitelistedApps = false;
        boolean foundMandatoryApps = false;
        boolean foundUsageAccess = false;
        boolean foundPasscodePresent = false;

        // reset app related values before making any changes
        blacklistedAppReputationActionDisallowEas = false;
        blacklistedAppReputationActionDisallowNac = false;
        blacklistedAppReputationActionDisallowSME = false;
        blacklistedAppReputationActionSendAdminMail = false;
        // Transfer fields go back to the --- marker, not to null, matching their declared
        // defaults.
        blacklistedAppReputationActionTransferTaskbundle = DEFAULT_TRANSFER_TASKBUNDLE;
        whitelistedAppReputationActionDisallowEas = false;
        whitelistedAppReputationActionDisallowNac = false;
        whitelistedAppReputationActionDisallowSME = false;
        whitelistedAppReputationActionSendAdminMail = false;
        whitelistedAppReputationActionTransferTaskbundle = DEFAULT_TRANSFER_TASKBUNDLE;

        // reset the app lists
        blacklistedAppReputation = null;
        // Clearing both lists means only the one chosen by appListMode is kept. A reputation set
        // directly through setBlacklistedAppReputation or setWhitelistedAppReputation is dropped
        // here.
        whitelistedAppReputation = null;

        // Blacklist mode needs appListMode to equal general_blacklisted_apps exactly. Any other
        // value, including null, falls to the whitelist branch.
        if (ComplianceCriteriaType.general_blacklisted_apps.equals(appListMode)) {
            // store the blacklist
            blacklistedAppReputation = appList;
            blacklistedAppReputationActionDisallowEas = appListActionDisallowEas;
            blacklistedAppReputationActionDisallowNac = appListActionDisallowNac;
            blacklistedAppReputationActionDisallowSME = appListActionDisallowSME;
            blacklistedAppReputationActionSendAdminMail = appListActionSendAdminMail;
            blacklistedAppReputationActionTransferTaskbundle = appListActionTransferTaskbundle;
        } else {
            // store the whitelist
            whitelistedAppReputation = appList;
            whitelistedAppReputationActionDisallowEas = appListActionDisallowEas;
            whitelistedAppReputationActionDisallowNac = appListActionDisallowNac;
            whitelistedAppReputationActionDisallowSME = appListActionDisallowSME;
            whitelistedAppReputationActionSendAdminMail = appListActionSendAdminMail;
            // Example: mode whitelist, appList null, appList transfer T. The whitelist reputation
            // stays null and the four whitelist flags take the appList flags. The whitelist
            // transfer stays ---, while the blacklist transfer becomes T.
            if (whitelistedAppReputation == null) {
                // no list given, so the transfer action goes to the blacklist
                blacklistedAppReputationActionTransferTaskbundle = appListActionTransferTaskbundle;
            } else {
                //a whitelist is saved
                whitelistedAppReputationActionTransferTaskbundle = appListActionTransferTaskbundle;
            }
        }

        // A null collection is replaced with an empty HashSet, so the loop below can iterate and
        // every criterion is then created by the additions after it.
        if (complianceCriteriaSet.getComplianceCriterias() == null) {
            complianceCriteriaSet.setComplianceCriterias(new HashSet<>());
        }

        for (ComplianceCriteria crit : complianceCriteriaSet.getComplianceCriterias()) {
            // Criteria of other platforms are skipped without setting any found flag. An Android
            // criterion is therefore still added when only another platform has that key.
            if (!OsPlatform.android.equals(crit.getPlatform())) {
                continue;
            }
            // If the set holds two Android criteria with the same key, both reach the same branch
            // and both receive the same value and actions.
            if (ComplianceCriteriaType.android_root_allowed.equals(crit.getCriteriaKey())) {
                foundRootAllowed = true;
                crit.setValue(rootAllowed);
                appendActionsForComplianceCritera(ROOT_ALLOWED, crit, isContainerAvailable);
            } else if (ComplianceCriteriaType.general_passcode_present.equals(crit.getCriteriaKey())) {
                foundPasscodePresent = true;
                crit.setValue(passcodePresent);
                appendActionsForComplianceCritera(PASSCODE_PRESENT, crit, isContainerAvailable);
            } else if (ComplianceCriteriaType.general_managed.equals(crit.getCriteriaKey())) {
                foundManaged = true;
                // Managed is written as the true string regardless of the managed field, matching
                // what initCriteria stores.
                crit.setValue(BooleanParser.parseStringNumber(true));
                appendActionsForComplianceCritera(MANAGED, crit, isContainerAvailable);
            } else if (ComplianceCriteriaType.android_nonmarket_allowed.equals(crit.getCriteriaKey())) {
                foundNonMarketAllowed = true;
                crit.setValue(nonMarketAllowed);
                appendActionsForComplianceCritera(NON_MARKET_ALLOWED, crit, isContainerAvailable);
            } else if (ComplianceCriteriaType.android_adb_allowed.equals(crit.getCriteriaKey())) {
                foundAdbAllowed = true;
                crit.setValue(adbAllowed);
                appendActionsForComplianceCritera(ADB_ALLOWED, crit, isContainerAvailable);
            } else if (ComplianceCriteriaType.general_max_client_sync_gap.equals(crit.getCriteriaKey())) {
                foundMaxClientSyncGap = true;
                crit.setValue(maxClientSyncGap);
                appendActionsForComplianceCritera(MAX_CLIENT_SYNC_GAP, crit, isContainerAvailable);
            } else if (ComplianceCriteriaType.general_smsec_max_scan_gap.equals(
                crit.getCriteriaKey())) {
                foundMaxSmsecScanGap = true;
                // Auto-unboxing here throws NullPointerException when isSmSecAvailable is null.
                // When it is false, the found flag is already set, so the criterion keeps its
                // stored value and actions and no new one is added.
                if (isSmSecAvailable) {
                    crit.setValue(maxSmsecScanGap);
                    appendActionsForComplianceCritera(MAX_SMSEC_SCAN_GAP, crit, isContainerAvailable);
                }
            } else if (ComplianceCriteriaType.general_smsec_malware_allowed.equals(
                    crit.getCriteriaKey())) {
                foundSmsecMalwareAllowed = true;
                // Same gate as the scan gap: with smsec unavailable, the stored malware value and
                // actions stay as they were in the set.
                if (isSmSecAvailable) {
                    crit.setValue(smsecMalwareAllowed);
                    appendActionsForComplianceCritera(SMSEC_MALWARE_ALLOWED, crit, isContainerAvailable);
                }
            } else if (ComplianceCriteriaType.general_smsec_suspicious_allowed
                    .equals(crit.getCriteriaKey())) {
                foundSmsecSuspiciousAllowed = true;
                if (isSmSecAvailable) {
                    crit.setValue(smsecSuspiciousAllowed);
                    appendActionsForComplianceCritera(SMSEC_SUSPICIOUS_ALLOWED, crit, isContainerAvailable);
                }
            } else if (ComplianceCriteriaType.general_smsec_unwanted_allowed.equals(
                    crit.getCriteriaKey())) {
                foundSmsecUnwantedAllowed = true;
                if (isSmSecAvailable) {
                    crit.setValue(smsecUnwantedAllowed);
                    appendActionsForComplianceCritera(SMSEC_UNWANTED_ALLOWED, crit, isContainerAvailable);
                }
            } else if (ComplianceCriteriaType.general_min_osversion.equals(crit.getCriteriaKey())) {
                foundMinVersion = true;
                crit.setValue(minVersion);
                appendActionsForComplianceCritera(MIN_VERSION, crit, isContainerAvailable);
            } else if (ComplianceCriteriaType.general_max_osversion.equals(crit.getCriteriaKey())) {
                foundMaxVersion = true;
                crit.setValue(maxVersion);
                appendActionsForComplianceCritera(MAX_VERSION, crit, isContainerAvailable);
            } else if (ComplianceCriteriaType.general_blacklisted_apps.equals(crit.getCriteriaKey())) {
                foundBlacklistedApps = true;
                // App-list criteria carry no string value. The reputation is attached after the
                // actions are appended, so it is whatever the reset and appList step above left in
                // blacklistedAppReputation.
                crit.setValue(null);
                appendActionsForComplianceCritera(BLACKLISTED_APP_REPUTATION, crit, isContainerAvailable);
                crit.setAppReputation(blacklistedAppReputation);
            } else if (ComplianceCriteriaType.general_mandatory_apps.equals(crit.getCriteriaKey())) {
                foundMandatoryApps = true;
                crit.setValue(null);
                appendActionsForComplianceCritera(MANDATORY_APP_REPUTATION, crit, isContainerAvailable);
                // The mandatory reputation is the field as loaded or set, because the reset at the
                // top of this method does not touch it.
                crit.setAppReputation(mandatoryAppReputation);
            } else if (ComplianceCriteriaType.android_encryption_active.equals(crit.getCriteriaKey())) {
                foundEncryptionRequiered = true;
                crit.setValue(encryptionActive);
                appendActionsForComplianceCritera(ENCRYPTION_ACTIVE, crit, isContainerAvailable);
            } else if (ComplianceCriteriaType.general_data_roaming_enabled.equals(crit.getCriteriaKey())) {
                foundDataRoamingAllowed = true;
                crit.setValue(dataRoamingAllowed);
                appendActionsForComplianceCritera(DATA_ROAMING_ALLOWED, crit, isContainerAvailable);
            } else if (ComplianceCriteriaType.general_container_active.equals(crit.getCriteriaKey())) {
                foundContainerActive = true;
                crit.setCriteriaKey(ComplianceCriteriaType.general_container_active);
                // The container value is written without looking at isContainerAvailable. That
                // flag only goes to the append helper, as for every other criterion.
                crit.setValue(containerActive);
                appendActionsForComplianceCritera(CONTAINER_ACTIVE, crit, isContainerAvailable);
            } else if (ComplianceCriteriaType.general_min_clientversion.equals(crit.getCriteriaKey())) {
                foundMinClientVersion = true;
                crit.setValue(minClientVersion);
                appendActionsForComplianceCritera(MIN_CLIENT_VERSION, crit, isContainerAvailable);
            } else if (ComplianceCriteriaType.ios_app_locate_active.equals(crit.getCriteriaKey())) {
                foundLocateRequired = true;
                crit.setValue(locateRequired);
                appendActionsForComplianceCritera(LOCATE_REQUIRED, crit, isContainerAvailable);
            } else if (ComplianceCriteriaType.general_whitelisted_apps.equals(crit.getCriteriaKey())) {
                foundWhitelistedApps = true;
                crit.setValue(null);
                appendActionsForComplianceCritera(WHITELISTED_APP_REPUTATION, crit, isContainerAvailable);
                // In blacklist mode whitelistedAppReputation is null here, so an existing
                // whitelist criterion is saved with a null reputation.
                crit.setAppReputation(whitelistedAppReputation);
            } else if (ComplianceCriteriaType.android_usage_access.equals(crit.getCriteriaKey())) {
                foundUsageAccess = true;
                crit.setValue(accessUsageRequired);
                appendActionsForComplianceCritera(ACCESS_USAGE_REQUIRED, crit, isContainerAvailable);
            } else if (ComplianceCriteriaType.general_smsec_usage_access.equals(crit.getCriteriaKey())) {
                // Written even when isSmSecAvailable is false, unlike the four smsec branches
                // above.
                foundSmsecUsageAccess = true;
                crit.setValue(smsecAccessUsageRequired);
                appendActionsForComplianceCritera(SMSEC_ACCESS_USAGE_REQUIRED, crit, isContainerAvailable);
            }
        }

        // Each absent criterion is built the same way: key, OsPlatform.android, the current value,
        // then the actions through the helper, and finally it is added to the set.
        if (!foundRootAllowed) {
            ComplianceCriteria crit = new ComplianceCriteria();
            crit.setCriteriaKey(ComplianceCriteriaType.android_root_allowed);
            crit.setPlatform(OsPlatform.android);
            crit.setValue(rootAllowed);
            appendActionsForComplianceCritera(ROOT_ALLOWED, crit, isContainerAvailable);
            complianceCriteriaSet.addComplianceCritieria(crit);
        }

        // Passcode presence is created with the same steps; only the order of setValue and
        // setPlatform differs, which has no effect on the result.
        if (!foundPasscodePresent) {
            ComplianceCriteria crit = new ComplianceCriteria();
            crit.setCriteriaKey(ComplianceCriteriaType.general_passcode_present);
            crit.setValue(passcodePresent);
            crit.setPlatform(OsPlatform.android);
            appendActionsForComplianceCritera(PASSCODE_PRESENT, crit, isContainerAvailable);
            complianceCriteriaSet.addComplianceCritieria(crit);
        }

        // A new managed criterion also gets the true string, not the managed field.
        if (!foundManaged) {
            ComplianceCriteria crit = new ComplianceCriteria();
            crit.setCriteriaKey(ComplianceCriteriaType.general_managed);
            crit.setPlatform(OsPlatform.android);
            crit.setValue(BooleanParser.parseStringNumber(true));
            appendActionsForComplianceCritera(MANAGED, crit, isContainerAvailable);
            complianceCriteriaSet.addComplianceCritieria(crit);
        }

        if (!foundNonMarketAllowed) {
            ComplianceCriteria crit = new ComplianceCriteria();
            crit.setCriteriaKey(ComplianceCriteriaType.android_nonmarket_allowed);
            crit.setPlatform(OsPlatform.android);
            crit.setValue(nonMarketAllowed);
            appendActionsForComplianceCritera(NON_MARKET_ALLOWED, crit, isContainerAvailable);
            complianceCriteriaSet.addComplianceCritieria(crit);
        }

        if (!foundAdbAllowed) {
            ComplianceCriteria crit = new ComplianceCriteria();
            crit.setCriteriaKey(ComplianceCriteriaType.android_adb_allowed);
            crit.setPlatform(OsPlatform.android);
            crit.setValue(adbAllowed);
            appendActionsForComplianceCritera(ADB_ALLOWED, crit, isContainerAvailable);
            complianceCriteriaSet.addComplianceCritieria(crit);
        }

        // A new OS-limit criterion gets the --- marker when no bound is set, so the marker itself
        // is what gets stored.
        if (!foundMinVersion) {
            ComplianceCriteria crit = new ComplianceCriteria();
            crit.setCriteriaKey(ComplianceCriteriaType.general_min_osversion);
            crit.setPlatform(OsPlatform.android);
            crit.setValue(minVersion);
            appendActionsForComplianceCritera(MIN_VERSION, crit, isContainerAvailable);
            complianceCriteriaSet.addComplianceCritieria(crit);
        }

        if (!foundMaxVersion) {
            ComplianceCriteria crit = new ComplianceCriteria();
            crit.setCriteriaKey(ComplianceCriteriaType.general_max_osversion);
            crit.setPlatform(OsPlatform.android);
            crit.setValue(maxVersion);
            appendActionsForComplianceCritera(MAX_VERSION, crit, isContainerAvailable);
            complianceCriteriaSet.addComplianceCritieria(crit);
        }

        if (!foundMaxClientSyncGap) {
            ComplianceCriteria crit = new ComplianceCriteria();
            crit.setCriteriaKey(ComplianceCriteriaType.general_max_client_sync_gap);
            crit.setPlatform(OsPlatform.android);
            crit.setValue(maxClientSyncGap);
            appendActionsForComplianceCritera(MAX_CLIENT_SYNC_GAP, crit, isContainerAvailable);
            complianceCriteriaSet.addComplianceCritieria(crit);
        }

        // Absent smsec criteria are created with their values and actions even when
        // isSmSecAvailable is false. The flag only gates updates to criteria that already exist,
        // and it is not unboxed in these blocks.
        if (!foundMaxSmsecScanGap) {
            ComplianceCriteria crit = new ComplianceCriteria();
            crit.setCriteriaKey(ComplianceCriteriaType.general_smsec_max_scan_gap);
            crit.setPlatform(OsPlatform.android);
            crit.setValue(maxSmsecScanGap);
            appendActionsForComplianceCritera(MAX_SMSEC_SCAN_GAP, crit, isContainerAvailable);
            complianceCriteriaSet.addComplianceCritieria(crit);
        }

        if (!foundSmsecMalwareAllowed) {
            ComplianceCriteria crit = new ComplianceCriteria();
            crit.setCriteriaKey(ComplianceCriteriaType.general_smsec_malware_allowed);
            crit.setPlatform(OsPlatform.android);
            crit.setValue(smsecMalwareAllowed);
            appendActionsForComplianceCritera(SMSEC_MALWARE_ALLOWED, crit, isContainerAvailable);
            complianceCriteriaSet.addComplianceCritieria(crit);
        }

        if (!foundSmsecSuspiciousAllowed) {
            ComplianceCriteria crit = new ComplianceCriteria();
            crit.setCriteriaKey(ComplianceCriteriaType.general_smsec_suspicious_allowed);
            crit.setPlatform(OsPlatform.android);
            crit.setValue(smsecSuspiciousAllowed);
            appendActionsForComplianceCritera(SMSEC_SUSPICIOUS_ALLOWED, crit, isContainerAvailable);
            complianceCriteriaSet.addComplianceCritieria(crit);
        }

        if (!foundSmsecUnwantedAllowed) {
            ComplianceCriteria crit = new ComplianceCriteria();
            crit.setCriteriaKey(ComplianceCriteriaType.general_smsec_unwanted_allowed);
            crit.setPlatform(OsPlatform.android);
            crit.setValue(smsecUnwantedAllowed);
            appendActionsForComplianceCritera(SMSEC_UNWANTED_ALLOWED, crit, isContainerAvailable);
            complianceCriteriaSet.addComplianceCritieria(crit);
        }

        // A new blacklist criterion gets a null value, its actions and the blacklist app
        // reputation.
        if (!foundBlacklistedApps) {
            ComplianceCriteria crit = new ComplianceCriteria();
            crit.setCriteriaKey(ComplianceCriteriaType.general_blacklisted_apps);
            crit.setPlatform(OsPlatform.android);
            crit.setValue(null);
            appendActionsForComplianceCritera(BLACKLISTED_APP_REPUTATION, crit, isContainerAvailable);
            crit.setAppReputation(blacklistedAppReputation);
            complianceCriteriaSet.addComplianceCritieria(crit);
        }

        // As with the blacklist, a new mandatory-apps criterion is appended with its app
        // reputation.
        if (!foundMandatoryApps) {
            ComplianceCriteria crit = new ComplianceCriteria();
            crit.setCriteriaKey(ComplianceCriteriaType.general_mandatory_apps);
            crit.setValue(null);
            crit.setPlatform(OsPlatform.android);
            appendActionsForComplianceCritera(MANDATORY_APP_REPUTATION, crit, isContainerAvailable);
            crit.setAppReputation(mandatoryAppReputation);
            complianceCriteriaSet.addComplianceCritieria(crit);
        }

        // The found flag here is spelled foundEncryptionRequiered; it is the one set in the
        // android_encryption_active branch of the loop.
        if (!foundEncryptionRequiered) {
            ComplianceCriteria crit = new ComplianceCriteria();
            crit.setCriteriaKey(ComplianceCriteriaType.android_encryption_active);
            crit.setPlatform(OsPlatform.android);
            crit.setValue(encryptionActive);
            appendActionsForComplianceCritera(ENCRYPTION_ACTIVE, crit, isContainerAvailable);
            complianceCriteriaSet.addComplianceCritieria(crit);
        }

        if (!foundDataRoamingAllowed) {
            ComplianceCriteria crit = new ComplianceCriteria();
            crit.setCriteriaKey(ComplianceCriteriaType.general_data_roaming_enabled);
            crit.setPlatform(OsPlatform.android);
            crit.setValue(dataRoamingAllowed);
            appendActionsForComplianceCritera(DATA_ROAMING_ALLOWED, crit, isContainerAvailable);
            complianceCriteriaSet.addComplianceCritieria(crit);
        }

        if (!foundContainerActive) {
            ComplianceCriteria crit = new ComplianceCriteria();
            crit.setCriteriaKey(ComplianceCriteriaType.general_container_active);
            crit.setPlatform(OsPlatform.android);
            crit.setValue(containerActive);
            appendActionsForComplianceCritera(CONTAINER_ACTIVE, crit, isContainerAvailable);
            complianceCriteriaSet.addComplianceCritieria(crit);
        }

        // A new minimum-client-version criterion gets the empty string unless a value was loaded
        // or set.
        if (!foundMinClientVersion) {
            ComplianceCriteria crit = new ComplianceCriteria();
            crit.setCriteriaKey(ComplianceCriteriaType.general_min_clientversion);
            crit.setPlatform(OsPlatform.android);
            crit.setValue(minClientVersion);
            appendActionsForComplianceCritera(MIN_CLIENT_VERSION, crit, isContainerAvailable);
            complianceCriteriaSet.addComplianceCritieria(crit);
        }

        // Created under ios_app_locate_active but with the Android platform, so later saves find
        // it through the platform filter.
        if (!foundLocateRequired) {
            ComplianceCriteria crit = new ComplianceCriteria();
            crit.setCriteriaKey(ComplianceCriteriaType.ios_app_locate_active);
            crit.setPlatform(OsPlatform.android);
            crit.setValue(locateRequired);
            appendActionsForComplianceCritera(LOCATE_REQUIRED, crit, isContainerAvailable);
            complianceCriteriaSet.addComplianceCritieria(crit);
        }

        // As with the blacklist, a new whitelist criterion is appended with its app reputation.
        if (!foundWhitelistedApps) {
            ComplianceCriteria crit = new ComplianceCriteria();
            crit.setCriteriaKey(ComplianceCriteriaType.general_whitelisted_apps);
            crit.setPlatform(OsPlatform.android);
            crit.setValue(null);
            appendActionsForComplianceCritera(WHITELISTED_APP_REPUTATION, crit, isContainerAvailable);
            crit.setAppReputation(whitelistedAppReputation);
            complianceCriteriaSet.addComplianceCritieria(crit);
        }

        if (!foundUsageAccess) {
            ComplianceCriteria crit = new ComplianceCriteria();
            crit.setCriteriaKey(ComplianceCriteriaType.android_usage_access);
            crit.setPlatform(OsPlatform.android);
            crit.setValue(accessUsageRequired);
            appendActionsForComplianceCritera(ACCESS_USAGE_REQUIRED, crit,
                isContainerAvailable);
            complianceCriteriaSet.addComplianceCritieria(crit);
        }

        // The last addition. Like the update in the loop, it does not depend on isSmSecAvailable.
        if (!foundSmsecUsageAccess) {
            ComplianceCriteria crit = new ComplianceCriteria();
            crit.setCriteriaKey(ComplianceCriteriaType.general_smsec_usage_access);
            crit.setPlatform(OsPlatform.android);
            crit.setValue(smsecAccessUsageRequired);
            appendActionsForComplianceCritera(SMSEC_ACCESS_USAGE_REQUIRED, crit,
                    isContainerAvailable);
            complianceCriteriaSet.addComplianceCritieria(crit);
        }
        // check the min and max os settings for consistency
        if (minVersion != null && !DEFAULT_TRANSFER_TASKBUNDLE.equals(minVersion)) {
            // Both bounds must be non-null and different from the --- marker before they are
            // compared; otherwise no check is made.
            if (maxVersion != null && !DEFAULT_TRANSFER_TASKBUNDLE.equals(maxVersion)) {
                // DefaultArtifactVersion compares dotted numeric parts as numbers, not as text.
                // Minimum 10 against maximum 9.1 compares 10 with 9 and throws. Minimum 8.1
                // against maximum 10 passes, even though "8.1" sorts after "10" as a string.
                DefaultArtifactVersion max = new DefaultArtifactVersion(maxVersion);
                DefaultArtifactVersion min = new DefaultArtifactVersion(minVersion);
                // Equal versions give 0 and pass. Only a strictly higher minimum throws, tagged
                // with OsPlatform.android.
                if (min.compareTo(max) > 0) { //min higher then max
                    throw new MinMaxOsInconsistentException("min os and max os compliance" +
                            " settings are inconsistent",OsPlatform.android);
                }
            }
        }

    }

    /**
     * Returns the stored string as is: the parseStringNumber form from the constructor unless
     * initCriteria or the setter replaced it.
     */
    public String getRootAllowed() {
        return rootAllowed;
    }

    public String getManaged() {
        return managed;
    }

    /**
     * Changes the field, but initCriteria overwrites it with true whenever a managed criterion is
     * loaded, and saveCriterias writes true into criteria regardless of it.
     */
    public void setManaged(String managed) {
        this.managed = managed;
    }

    /**
     * Starts false. The managed flags are the only action flags without a transfer-taskbundle
     * companion.
     */
    public boolean isManagedActionDisallowEas() {
        return managedActionDisallowEas;
    }

    public void setManagedActionDisallowEas(boolean managedActionDisallowEas) {
        this.managedActionDisallowEas = managedActionDisallowEas;
    }

    /**
     * No validation. Whatever string is given is written into the root criterion by the next
     * saveCriterias.
     */
    public void setRootAllowed(String rootAllowed) {
        this.rootAllowed = rootAllowed;
    }

    public boolean isRootAllowedActionDisallowEas() {
        return rootAllowedActionDisallowEas;
    }

    public void setRootAllowedActionDisallowEas(boolean rootAllowedActionDisallowEas) {
        this.rootAllowedActionDisallowEas = rootAllowedActionDisallowEas;
    }

    /**
     * Defaults to the true string from the constructor.
     */
    public String getNonMarketAllowed() {
        return nonMarketAllowed;
    }

    public void setNonMarketAllowed(String nonMarketAllowed) {
        this.nonMarketAllowed = nonMarketAllowed;
    }

    public boolean isNonMarketAllowedActionDisallowEas() {
        return nonMarketAllowedActionDisallowEas;
    }

    public void setNonMarketAllowedActionDisallowEas(boolean nonMarketAllowedActionDisallowEas) {
        this.nonMarketAllowedActionDisallowEas = nonMarketAllowedActionDisallowEas;
    }

    /**
     * Returns the --- marker when no minimum is set.
     */
    public String getMinVersion() {
        return minVersion;
    }

    /**
     * Not checked against maxVersion here. An inverted pair is only rejected by saveCriterias,
     * after both values are written into the criteria.
     */
    public void setMinVersion(String minVersion) {
        this.minVersion = minVersion;
    }

    public boolean isMinVersionActionDisallowEas() {
        return minVersionActionDisallowEas;
    }

    public void setMinVersionActionDisallowEas(boolean minVersionActionDisallowEas) {
        this.minVersionActionDisallowEas = minVersionActionDisallowEas;
    }

    /**
     * -1 unless a criterion was loaded or the setter was used.
     */
    public String getMaxClientSyncGap() {
        return maxClientSyncGap;
    }

    /**
     * Stored as text without parsing. saveCriterias writes it into its criterion without any
     * availability gate.
     */
    public void setMaxClientSyncGap(String maxClientSyncGap) {
        this.maxClientSyncGap = maxClientSyncGap;
    }

    /**
     * -1 by default, like the client sync gap.
     */
    public String getMaxSmsecScanGap() {
        return maxSmsecScanGap;
    }

    /**
     * Reaches an existing criterion only when saveCriterias gets isSmSecAvailable true. A
     * criterion created because none was found always receives it.
     */
    public void setMaxSmsecScanGap(String maxSmsecScanGap) {
        this.maxSmsecScanGap = maxSmsecScanGap;
    }

    public boolean isMaxSmsecScanGapActionDisallowEas() {
        return maxSmsecScanGapActionDisallowEas;
    }

    public void setMaxSmsecScanGapActionDisallowEas(boolean maxSmsecScanGapActionDisallowEas) {
        this.maxSmsecScanGapActionDisallowEas = maxSmsecScanGapActionDisallowEas;
    }

    public boolean isMaxSmsecScanGapActionSendAdminMail() {
        return maxSmsecScanGapActionSendAdminMail;
    }

    public void setMaxSmsecScanGapActionSendAdminMail(boolean maxSmsecScanGapActionSendAdminMail) {
        this.maxSmsecScanGapActionSendAdminMail = maxSmsecScanGapActionSendAdminMail;
    }

    /**
     * Returns the --- marker until a value is loaded or set.
     */
    public String getMaxSmsecScanGapActionTransferTaskbundle() {
        return maxSmsecScanGapActionTransferTaskbundle;
    }

    public void setMaxSmsecScanGapActionTransferTaskbundle(String maxSmsecScanGapActionTransferTaskbundle) {
        this.maxSmsecScanGapActionTransferTaskbundle = maxSmsecScanGapActionTransferTaskbundle;
    }

    public boolean isMaxClientSyncGapActionDisallowEas() {
        return maxClientSyncGapActionDisallowEas;
    }

    public void setMaxClientSyncGapActionDisallowEas(boolean maxClientSyncGapActionDisallowEas) {
        this.maxClientSyncGapActionDisallowEas = maxClientSyncGapActionDisallowEas;
    }

    /**
     * Defaults to the false string.
     */
    public String getEncryptionActive() {
        return encryptionActive;
    }

    public void setEncryptionActive(String encryptionActive) {
        this.encryptionActive = encryptionActive;
    }

    public boolean isEncryptionActiveActionDisallowEas() {
        return encryptionActiveActionDisallowEas;
    }

    public void setEncryptionActiveActionDisallowEas(boolean encryptionActiveActionDisallowEas) {
        this.encryptionActiveActionDisallowEas = encryptionActiveActionDisallowEas;
    }

    /**
     * Empty string by default rather than the --- marker.
     */
    public String getMinClientVersion() {
        return minClientVersion;
    }

    public void setMinClientVersion(String minClientVersion) {
        this.minClientVersion = minClientVersion;
    }

    public boolean isMinClientVersionActionDisallowEas() {
        return minClientVersionActionDisallowEas;
    }

    public void setMinClientVersionActionDisallowEas(boolean minClientVersionActionDisallowEas) {
        this.minClientVersionActionDisallowEas = minClientVersionActionDisallowEas;
    }

    public boolean isRootAllowedActionSendAdminMail() {
        return rootAllowedActionSendAdminMail;
    }

    public void setRootAllowedActionSendAdminMail(boolean rootAllowedActionSendAdminMail) {
        this.rootAllowedActionSendAdminMail = rootAllowedActionSendAdminMail;
    }

    public boolean isNonMarketAllowedActionSendAdminMail() {
        return nonMarketAllowedActionSendAdminMail;
    }

    public void setNonMarketAllowedActionSendAdminMail(boolean nonMarketAllowedActionSendAdminMail) {
        this.nonMarketAllowedActionSendAdminMail = nonMarketAllowedActionSendAdminMail;
    }

    public boolean isMinVersionActionSendAdminMail() {
        return minVersionActionSendAdminMail;
    }

    public void setMinVersionActionSendAdminMail(boolean minVersionActionSendAdminMail) {
        this.minVersionActionSendAdminMail = minVersionActionSendAdminMail;
    }

    public boolean isMaxClientSyncGapActionSendAdminMail() {
        return maxClientSyncGapActionSendAdminMail;
    }

    public void setMaxClientSyncGapActionSendAdminMail(boolean maxClientSyncGapActionSendAdminMail) {
        this.maxClientSyncGapActionSendAdminMail = maxClientSyncGapActionSendAdminMail;
    }

    public boolean isManagedActionSendAdminMail() {
        return managedActionSendAdminMail;
    }

    public void setManagedActionSendAdminMail(boolean managedActionSendAdminMail) {
        this.managedActionSendAdminMail = managedActionSendAdminMail;
    }

    public boolean isEncryptionActiveActionSendAdminMail() {
        return encryptionActiveActionSendAdminMail;
    }

    public void setEncryptionActiveActionSendAdminMail(boolean encryptionActiveActionSendAdminMail) {
        this.encryptionActiveActionSendAdminMail = encryptionActiveActionSendAdminMail;
    }

    public boolean isMinClientVersionActionSendAdminMail() {
        return minClientVersionActionSendAdminMail;
    }

    public void setMinClientVersionActionSendAdminMail(boolean minClientVersionActionSendAdminMail) {
        this.minClientVersionActionSendAdminMail = minClientVersionActionSendAdminMail;
    }

    /**
     * Returns the --- marker until changed. The field never starts as null.
     */
    public String getRootAllowedActionTransferTaskbundle() {
        return rootAllowedActionTransferTaskbundle;
    }

    public void setRootAllowedActionTransferTaskbundle(String rootAllowedActionTransferTaskbundle) {
        this.rootAllowedActionTransferTaskbundle = rootAllowedActionTransferTaskbundle;
    }

    public String getNonMarketAllowedActionTransferTaskbundle() {
        return nonMarketAllowedActionTransferTaskbundle;
    }

    public void setNonMarketAllowedActionTransferTaskbundle(String nonMarketAllowedActionTransferTaskbundle) {
        this.nonMarketAllowedActionTransferTaskbundle = nonMarketAllowedActionTransferTaskbundle;
    }

    public String getMinVersionActionTransferTaskbundle() {
        return minVersionActionTransferTaskbundle;
    }

    public void setMinVersionActionTransferTaskbundle(String minVersionActionTransferTaskbundle) {
        this.minVersionActionTransferTaskbundle = minVersionActionTransferTaskbundle;
    }

    public String getMaxClientSyncGapActionTransferTaskbundle() {
        return maxClientSyncGapActionTransferTaskbundle;
    }

    public void setMaxClientSyncGapActionTransferTaskbundle(String maxClientSyncGapActionTransferTaskbundle) {
        this.maxClientSyncGapActionTransferTaskbundle = maxClientSyncGapActionTransferTaskbundle;
    }

    public String getEncryptionActiveActionTransferTaskbundle() {
        return encryptionActiveActionTransferTaskbundle;
    }

    public void setEncryptionActiveActionTransferTaskbundle(String encryptionActiveActionTransferTaskbundle) {
        this.encryptionActiveActionTransferTaskbundle = encryptionActiveActionTransferTaskbundle;
    }

    public String getMinClientVersionActionTransferTaskbundle() {
        return minClientVersionActionTransferTaskbundle;
    }

    public void setMinClientVersionActionTransferTaskbundle(String minClientVersionActionTransferTaskbundle) {
        this.minClientVersionActionTransferTaskbundle = minClientVersionActionTransferTaskbundle;
    }

    /**
     * Defaults to the true string.
     */
    public String getAdbAllowed() {
        return adbAllowed;
    }

    public void setAdbAllowed(String adbAllowed) {
        this.adbAllowed = adbAllowed;
    }

    public boolean isAdbAllowedActionDisallowEas() {
        return adbAllowedActionDisallowEas;
    }

    public void setAdbAllowedActionDisallowEas(boolean adbAllowedActionDisallowEas) {
        this.adbAllowedActionDisallowEas = adbAllowedActionDisallowEas;
    }

    public boolean isAdbAllowedActionSendAdminMail() {
        return adbAllowedActionSendAdminMail;
    }

    public void setAdbAllowedActionSendAdminMail(boolean adbAllowedActionSendAdminMail) {
        this.adbAllowedActionSendAdminMail = adbAllowedActionSendAdminMail;
    }

    public String getAdbAllowedActionTransferTaskbundle() {
        return adbAllowedActionTransferTaskbundle;
    }

    public void setAdbAllowedActionTransferTaskbundle(String adbAllowedActionTransferTaskbundle) {
        this.adbAllowedActionTransferTaskbundle = adbAllowedActionTransferTaskbundle;
    }

    /**
     * Defaults to the false string, and is written into an existing criterion only when smsec is
     * available at save time.
     */
    public String getSmsecMalwareAllowed() {
        return smsecMalwareAllowed;
    }

    public void setSmsecMalwareAllowed(String smsecMalwareAllowed) {
        this.smsecMalwareAllowed = smsecMalwareAllowed;
    }

    public boolean isSmsecMalwareAllowedActionDisallowEas() {
        return smsecMalwareAllowedActionDisallowEas;
    }

    public void setSmsecMalwareAllowedActionDisallowEas(boolean smsecMalwareAllowedActionDisallowEas) {
        this.smsecMalwareAllowedActionDisallowEas = smsecMalwareAllowedActionDisallowEas;
    }

    public boolean isSmsecMalwareAllowedActionSendAdminMail() {
        return smsecMalwareAllowedActionSendAdminMail;
    }

    public void setSmsecMalwareAllowedActionSendAdminMail(boolean smsecMalwareAllowedActionSendAdminMail) {
        this.smsecMalwareAllowedActionSendAdminMail = smsecMalwareAllowedActionSendAdminMail;
    }

    public String getSmsecMalwareAllowedActionTransferTaskbundle() {
        return smsecMalwareAllowedActionTransferTaskbundle;
    }

    public void setSmsecMalwareAllowedActionTransferTaskbundle(String smsecMalwareAllowedActionTransferTaskbundle) {
        this.smsecMalwareAllowedActionTransferTaskbundle = smsecMalwareAllowedActionTransferTaskbundle;
    }

    public String getSmsecSuspiciousAllowed() {
        return smsecSuspiciousAllowed;
    }

    public void setSmsecSuspiciousAllowed(String smsecSuspiciousAllowed) {
        this.smsecSuspiciousAllowed = smsecSuspiciousAllowed;
    }

    public boolean isSmsecSuspiciousAllowedActionDisallowEas() {
        return smsecSuspiciousAllowedActionDisallowEas;
    }

    public void setSmsecSuspiciousAllowedActionDisallowEas(boolean smsecSuspiciousAllowedActionDisallowEas) {
        this.smsecSuspiciousAllowedActionDisallowEas = smsecSuspiciousAllowedActionDisallowEas;
    }

    public boolean isSmsecSuspiciousAllowedActionSendAdminMail() {
        return smsecSuspiciousAllowedActionSendAdminMail;
    }

    public void setSmsecSuspiciousAllowedActionSendAdminMail(boolean smsecSuspiciousAllowedActionSendAdminMail) {
        this.smsecSuspiciousAllowedActionSendAdminMail = smsecSuspiciousAllowedActionSendAdminMail;
    }

    public String getSmsecSuspiciousAllowedActionTransferTaskbundle() {
        return smsecSuspiciousAllowedActionTransferTaskbundle;
    }

    public void setSmsecSuspiciousAllowedActionTransferTaskbundle(String smsecSuspiciousAllowedActionTransferTaskbundle) {
        this.smsecSuspiciousAllowedActionTransferTaskbundle = smsecSuspiciousAllowedActionTransferTaskbundle;
    }

    /**
     * The only smsec*Allowed value that starts as the true string.
     */
    public String getSmsecUnwantedAllowed() {
        return smsecUnwantedAllowed;
    }

    public void setSmsecUnwantedAllowed(String smsecUnwantedAllowed) {
        this.smsecUnwantedAllowed = smsecUnwantedAllowed;
    }

    public boolean isSmsecUnwantedAllowedActionDisallowEas() {
        return smsecUnwantedAllowedActionDisallowEas;
    }

    public void setSmsecUnwantedAllowedActionDisallowEas(boolean smsecUnwantedAllowedActionDisallowEas) {
        this.smsecUnwantedAllowedActionDisallowEas = smsecUnwantedAllowedActionDisallowEas;
    }

    public boolean isSmsecUnwantedAllowedActionSendAdminMail() {
        return smsecUnwantedAllowedActionSendAdminMail;
    }

    public void setSmsecUnwantedAllowedActionSendAdminMail(boolean smsecUnwantedAllowedActionSendAdminMail) {
        this.smsecUnwantedAllowedActionSendAdminMail = smsecUnwantedAllowedActionSendAdminMail;
    }

    public String getSmsecUnwantedAllowedActionTransferTaskbundle() {
        return smsecUnwantedAllowedActionTransferTaskbundle;
    }

    public void setSmsecUnwantedAllowedActionTransferTaskbundle(String smsecUnwantedAllowedActionTransferTaskbundle) {
        this.smsecUnwantedAllowedActionTransferTaskbundle = smsecUnwantedAllowedActionTransferTaskbundle;
    }

    /**
     * All DisallowNac flags start false, like the other action flags.
     */
    public boolean isRootAllowedActionDisallowNac() {
        return rootAllowedActionDisallowNac;
    }

    public void setRootAllowedActionDisallowNac(boolean rootAllowedActionDisallowNac) {
        this.rootAllowedActionDisallowNac = rootAllowedActionDisallowNac;
    }

    public boolean isNonMarketAllowedActionDisallowNac() {
        return nonMarketAllowedActionDisallowNac;
    }

    public void setNonMarketAllowedActionDisallowNac(boolean nonMarketAllowedActionDisallowNac) {
        this.nonMarketAllowedActionDisallowNac = nonMarketAllowedActionDisallowNac;
    }

    public boolean isAdbAllowedActionDisallowNac() {
        return adbAllowedActionDisallowNac;
    }

    public void setAdbAllowedActionDisallowNac(boolean adbAllowedActionDisallowNac) {
        this.adbAllowedActionDisallowNac = adbAllowedActionDisallowNac;
    }

    public boolean isMinVersionActionDisallowNac() {
        return minVersionActionDisallowNac;
    }

    public void setMinVersionActionDisallowNac(boolean minVersionActionDisallowNac) {
        this.minVersionActionDisallowNac = minVersionActionDisallowNac;
    }

    public boolean isMaxClientSyncGapActionDisallowNac() {
        return maxClientSyncGapActionDisallowNac;
    }

    public void setMaxClientSyncGapActionDisallowNac(boolean maxClientSyncGapActionDisallowNac) {
        this.maxClientSyncGapActionDisallowNac = maxClientSyncGapActionDisallowNac;
    }

    public boolean isManagedActionDisallowNac() {
        return managedActionDisallowNac;
    }

    public void setManagedActionDisallowNac(boolean managedActionDisallowNac) {
        this.managedActionDisallowNac = managedActionDisallowNac;
    }

    public boolean isEncryptionActiveActionDisallowNac() {
        return encryptionActiveActionDisallowNac;
    }

    public void setEncryptionActiveActionDisallowNac(boolean encryptionActiveActionDisallowNac) {
        this.encryptionActiveActionDisallowNac = encryptionActiveActionDisallowNac;
    }

    public boolean isMinClientVersionActionDisallowNac() {
        return minClientVersionActionDisallowNac;
    }

    public void setMinClientVersionActionDisallowNac(boolean minClientVersionActionDisallowNac) {
        this.minClientVersionActionDisallowNac = minClientVersionActionDisallowNac;
    }

    public boolean isMaxSmsecScanGapActionDisallowNac() {
        return maxSmsecScanGapActionDisallowNac;
    }

    public void setMaxSmsecScanGapActionDisallowNac(boolean maxSmsecScanGapActionDisallowNac) {
        this.maxSmsecScanGapActionDisallowNac = maxSmsecScanGapActionDisallowNac;
    }

    public boolean isSmsecMalwareAllowedActionDisallowNac() {
        return smsecMalwareAllowedActionDisallowNac;
    }

    public void setSmsecMalwareAllowedActionDisallowNac(boolean smsecMalwareAllowedActionDisallowNac) {
        this.smsecMalwareAllowedActionDisallowNac = smsecMalwareAllowedActionDisallowNac;
    }

    public boolean isSmsecSuspiciousAllowedActionDisallowNac() {
        return smsecSuspiciousAllowedActionDisallowNac;
    }

    public void setSmsecSuspiciousAllowedActionDisallowNac(boolean smsecSuspiciousAllowedActionDisallowNac) {
        this.smsecSuspiciousAllowedActionDisallowNac = smsecSuspiciousAllowedActionDisallowNac;
    }

    public boolean isSmsecUnwantedAllowedActionDisallowNac() {
        return smsecUnwantedAllowedActionDisallowNac;
    }

    public void setSmsecUnwantedAllowedActionDisallowNac(boolean smsecUnwantedAllowedActionDisallowNac) {
        this.smsecUnwantedAllowedActionDisallowNac = smsecUnwantedAllowedActionDisallowNac;
    }

    public boolean isDataRoamingAllowedActionDisallowNac() {
        return dataRoamingAllowedActionDisallowNac;
    }

    public void setDataRoamingAllowedActionDisallowNac(boolean dataRoamingAllowedActionDisallowNac) {
        this.dataRoamingAllowedActionDisallowNac = dataRoamingAllowedActionDisallowNac;
    }

    /**
     * Returns the --- marker when no upper bound is set.
     */
    public String getMaxVersion() {
        return maxVersion;
    }

    /**
     * Passing the --- marker or null turns the min/max check off. Any other string is parsed as a
     * DefaultArtifactVersion during saveCriterias.
     */
    public void setMaxVersion(String maxVersion) {
        this.maxVersion = maxVersion;
    }

    public boolean isMaxVersionActionDisallowEas() {
        return maxVersionActionDisallowEas;
    }

    public void setMaxVersionActionDisallowEas(boolean maxVersionActionDisallowEas) {
        this.maxVersionActionDisallowEas = maxVersionActionDisallowEas;
    }

    public boolean isMaxVersionActionDisallowNac() {
        return maxVersionActionDisallowNac;
    }

    public void setMaxVersionActionDisallowNac(boolean maxVersionActionDisallowNac) {
        this.maxVersionActionDisallowNac = maxVersionActionDisallowNac;
    }

    public boolean isMaxVersionActionSendAdminMail() {
        return maxVersionActionSendAdminMail;
    }

    public void setMaxVersionActionSendAdminMail(boolean maxVersionActionSendAdminMail) {
        this.maxVersionActionSendAdminMail = maxVersionActionSendAdminMail;
    }

    public String getMaxVersionActionTransferTaskbundle() {
        return maxVersionActionTransferTaskbundle;
    }

    public void setMaxVersionActionTransferTaskbundle(String maxVersionActionTransferTaskbundle) {
        this.maxVersionActionTransferTaskbundle = maxVersionActionTransferTaskbundle;
    }

    /**
     * Defaults to the false string.
     */
    public String getContainerActive() {
        return containerActive;
    }

    public void setContainerActive(String containerActive) {
        this.containerActive = containerActive;
    }

    public boolean isContainerActiveActionDisallowEas() {
        return containerActiveActionDisallowEas;
    }

    public void setContainerActiveActionDisallowEas(boolean containerActiveActionDisallowEas) {
        this.containerActiveActionDisallowEas = containerActiveActionDisallowEas;
    }

    public boolean isContainerActiveActionDisallowNac() {
        return containerActiveActionDisallowNac;
    }

    public void setContainerActiveActionDisallowNac(boolean containerActiveActionDisallowNac) {
        this.containerActiveActionDisallowNac = containerActiveActionDisallowNac;
    }

    public boolean isContainerActiveActionSendAdminMail() {
        return containerActiveActionSendAdminMail;
    }

    public void setContainerActiveActionSendAdminMail(boolean containerActiveActionSendAdminMail) {
        this.containerActiveActionSendAdminMail = containerActiveActionSendAdminMail;
    }

    public String getContainerActiveActionTransferTaskbundle() {
        return containerActiveActionTransferTaskbundle;
    }

    public void setContainerActiveActionTransferTaskbundle(String containerActiveActionTransferTaskbundle) {
        this.containerActiveActionTransferTaskbundle = containerActiveActionTransferTaskbundle;
    }

    public boolean isRootAllowedActionDisallowSME() {
        return rootAllowedActionDisallowSME;
    }

    public void setRootAllowedActionDisallowSME(boolean rootAllowedActionDisallowSME) {
        this.rootAllowedActionDisallowSME = rootAllowedActionDisallowSME;
    }

    public boolean isNonMarketAllowedActionDisallowSME() {
        return nonMarketAllowedActionDisallowSME;
    }

    public void setNonMarketAllowedActionDisallowSME(boolean nonMarketAllowedActionDisallowSME) {
        this.nonMarketAllowedActionDisallowSME = nonMarketAllowedActionDisallowSME;
    }

    public boolean isAdbAllowedActionDisallowSME() {
        return adbAllowedActionDisallowSME;
    }

    public void setAdbAllowedActionDisallowSME(boolean adbAllowedActionDisallowSME) {
        this.adbAllowedActionDisallowSME = adbAllowedActionDisallowSME;
    }

    public boolean isMinVersionActionDisallowSME() {
        return minVersionActionDisallowSME;
    }

    public void setMinVersionActionDisallowSME(boolean minVersionActionDisallowSME) {
        this.minVersionActionDisallowSME = minVersionActionDisallowSME;
    }

    public boolean isMaxVersionActionDisallowSME() {
        return maxVersionActionDisallowSME;
    }

    public void setMaxVersionActionDisallowSME(boolean maxVersionActionDisallowSME) {
        this.maxVersionActionDisallowSME = maxVersionActionDisallowSME;
    }

    public boolean isMaxClientSyncGapActionDisallowSME() {
        return maxClientSyncGapActionDisallowSME;
    }

    public void setMaxClientSyncGapActionDisallowSME(boolean maxClientSyncGapActionDisallowSME) {
        this.maxClientSyncGapActionDisallowSME = maxClientSyncGapActionDisallowSME;
    }

    public boolean isManagedActionDisallowSME() {
        return managedActionDisallowSME;
    }

    public void setManagedActionDisallowSME(boolean managedActionDisallowSME) {
        this.managedActionDisallowSME = managedActionDisallowSME;
    }

    public boolean isEncryptionActiveActionDisallowSME() {
        return encryptionActiveActionDisallowSME;
    }

    public void setEncryptionActiveActionDisallowSME(boolean encryptionActiveActionDisallowSME) {
        this.encryptionActiveActionDisallowSME = encryptionActiveActionDisallowSME;
    }

    /**
     * Defaults to the true string and is saved under general_data_roaming_enabled.
     */
    public String getDataRoamingAllowed() {
        return dataRoamingAllowed;
    }

    public void setDataRoamingAllowed(String dataRoamingAllowed) {
        this.dataRoamingAllowed = dataRoamingAllowed;
    }

    public boolean isDataRoamingAllowedActionDisallowEas() {
        return dataRoamingAllowedActionDisallowEas;
    }

    public void setDataRoamingAllowedActionDisallowEas(boolean dataRoamingAllowedActionDisallowEas) {
        this.dataRoamingAllowedActionDisallowEas = dataRoamingAllowedActionDisallowEas;
    }

    public boolean isDataRoamingAllowedActionDisallowSME() {
        return dataRoamingAllowedActionDisallowSME;
    }

    public void setDataRoamingAllowedActionDisallowSME(boolean dataRoamingAllowedActionDisallowSME) {
        this.dataRoamingAllowedActionDisallowSME = dataRoamingAllowedActionDisallowSME;
    }

    public boolean isDataRoamingAllowedActionSendAdminMail() {
        return dataRoamingAllowedActionSendAdminMail;
    }

    public void setDataRoamingAllowedActionSendAdminMail(boolean dataRoamingAllowedActionSendAdminMail) {
        this.dataRoamingAllowedActionSendAdminMail = dataRoamingAllowedActionSendAdminMail;
    }

    public String getDataRoamingAllowedActionTransferTaskbundle() {
        return dataRoamingAllowedActionTransferTaskbundle;
    }

    public void setDataRoamingAllowedActionTransferTaskbundle(String dataRoamingAllowedActionTransferTaskbundle) {
        this.dataRoamingAllowedActionTransferTaskbundle = dataRoamingAllowedActionTransferTaskbundle;
    }

    public boolean isContainerActiveActionDisallowSME() {
        return containerActiveActionDisallowSME;
    }

    public void setContainerActiveActionDisallowSME(boolean containerActiveActionDisallowSME) {
        this.containerActiveActionDisallowSME = containerActiveActionDisallowSME;
    }

    public boolean isMinClientVersionActionDisallowSME() {
        return minClientVersionActionDisallowSME;
    }

    public void setMinClientVersionActionDisallowSME(boolean minClientVersionActionDisallowSME) {
        this.minClientVersionActionDisallowSME = minClientVersionActionDisallowSME;
    }

    public boolean isMaxSmsecScanGapActionDisallowSME() {
        return maxSmsecScanGapActionDisallowSME;
    }

    public void setMaxSmsecScanGapActionDisallowSME(boolean maxSmsecScanGapActionDisallowSME) {
        this.maxSmsecScanGapActionDisallowSME = maxSmsecScanGapActionDisallowSME;
    }

    public boolean isSmsecMalwareAllowedActionDisallowSME() {
        return smsecMalwareAllowedActionDisallowSME;
    }

    public void setSmsecMalwareAllowedActionDisallowSME(boolean smsecMalwareAllowedActionDisallowSME) {
        this.smsecMalwareAllowedActionDisallowSME = smsecMalwareAllowedActionDisallowSME;
    }

    public boolean isSmsecSuspiciousAllowedActionDisallowSME() {
        return smsecSuspiciousAllowedActionDisallowSME;
    }

    public void setSmsecSuspiciousAllowedActionDisallowSME(boolean smsecSuspiciousAllowedActionDisallowSME) {
        this.smsecSuspiciousAllowedActionDisallowSME = smsecSuspiciousAllowedActionDisallowSME;
    }

    public boolean isSmsecUnwantedAllowedActionDisallowSME() {
        return smsecUnwantedAllowedActionDisallowSME;
    }

    public void setSmsecUnwantedAllowedActionDisallowSME(boolean smsecUnwantedAllowedActionDisallowSME) {
        this.smsecUnwantedAllowedActionDisallowSME = smsecUnwantedAllowedActionDisallowSME;
    }

    /**
     * Saved under the ios_app_locate_active key with the Android platform.
     */
    public String getLocateRequired() {
        return locateRequired;
    }

    public void setLocateRequired(String locateRequired) {
        this.locateRequired = locateRequired;
    }

    public boolean isLocateRequiredActionDisallowEas() {
        return locateRequiredActionDisallowEas;
    }

    public void setLocateRequiredActionDisallowEas(boolean locateRequiredActionDisallowEas) {
        this.locateRequiredActionDisallowEas = locateRequiredActionDisallowEas;
    }

    public boolean isLocateRequiredActionDisallowNac() {
        return locateRequiredActionDisallowNac;
    }

    public void setLocateRequiredActionDisallowNac(boolean locateRequiredActionDisallowNac) {
        this.locateRequiredActionDisallowNac = locateRequiredActionDisallowNac;
    }

    public boolean isLocateRequiredActionDisallowSME() {
        return locateRequiredActionDisallowSME;
    }

    public void setLocateRequiredActionDisallowSME(boolean locateRequiredActionDisallowSME) {
        this.locateRequiredActionDisallowSME = locateRequiredActionDisallowSME;
    }

    public boolean isLocateRequiredActionSendAdminMail() {
        return locateRequiredActionSendAdminMail;
    }

    public void setLocateRequiredActionSendAdminMail(boolean locateRequiredActionSendAdminMail) {
        this.locateRequiredActionSendAdminMail = locateRequiredActionSendAdminMail;
    }

    public String getLocateRequiredActionTransferTaskbundle() {
        return locateRequiredActionTransferTaskbundle;
    }

    public void setLocateRequiredActionTransferTaskbundle(String locateRequiredActionTransferTaskbundle) {
        this.locateRequiredActionTransferTaskbundle = locateRequiredActionTransferTaskbundle;
    }

    /**
     * Holds the reputation from the last load. After saveCriterias it equals appList in blacklist
     * mode and is null otherwise.
     */
    public AppReputation getBlacklistedAppReputation() {
        return blacklistedAppReputation;
    }

    /**
     * The value reaches appList only at the end of the next initCriteria call, and only when no
     * whitelist is held. saveCriterias discards it and refills the field from appList.
     */
    public void setBlacklistedAppReputation(AppReputation blacklistedAppReputation) {
        this.blacklistedAppReputation = blacklistedAppReputation;
    }

    public boolean isBlacklistedAppReputationActionDisallowEas() {
        return blacklistedAppReputationActionDisallowEas;
    }

    /**
     * Reset to false at the start of saveCriterias and then copied from the appList flags in
     * blacklist mode. A value set only here is not what gets saved.
     */
    public void setBlacklistedAppReputationActionDisallowEas(boolean blacklistedAppReputationActionDisallowEas) {
        this.blacklistedAppReputationActionDisallowEas = blacklistedAppReputationActionDisallowEas;
    }

    public boolean isBlacklistedAppReputationActionDisallowNac() {
        return blacklistedAppReputationActionDisallowNac;
    }

    public void setBlacklistedAppReputationActionDisallowNac(boolean blacklistedAppReputationActionDisallowNac) {
        this.blacklistedAppReputationActionDisallowNac = blacklistedAppReputationActionDisallowNac;
    }

    public boolean isBlacklistedAppReputationActionDisallowSME() {
        return blacklistedAppReputationActionDisallowSME;
    }

    public void setBlacklistedAppReputationActionDisallowSME(boolean blacklistedAppReputationActionDisallowSME) {
        this.blacklistedAppReputationActionDisallowSME = blacklistedAppReputationActionDisallowSME;
    }

    public boolean isBlacklistedAppReputationActionSendAdminMail() {
        return blacklistedAppReputationActionSendAdminMail;
    }

    public void setBlacklistedAppReputationActionSendAdminMail(boolean blacklistedAppReputationActionSendAdminMail) {
        this.blacklistedAppReputationActionSendAdminMail = blacklistedAppReputationActionSendAdminMail;
    }

    public String getBlacklistedAppReputationActionTransferTaskbundle() {
        return blacklistedAppReputationActionTransferTaskbundle;
    }

    /**
     * In whitelist mode with a null appList, saveCriterias fills this field from the appList
     * transfer value instead of the whitelist field.
     */
    public void setBlacklistedAppReputationActionTransferTaskbundle(String blacklistedAppReputationActionTransferTaskbundle) {
        this.blacklistedAppReputationActionTransferTaskbundle = blacklistedAppReputationActionTransferTaskbundle;
    }

    /**
     * A non-null value here makes initCriteria put the app list in whitelist mode.
     */
    public AppReputation getWhitelistedAppReputation() {
        return whitelistedAppReputation;
    }

    /**
     * A non-null value switches the app list to whitelist mode at the end of the next initCriteria
     * call, whatever key that call has. saveCriterias then replaces this field from appList.
     */
    public void setWhitelistedAppReputation(AppReputation whitelistedAppReputation) {
        this.whitelistedAppReputation = whitelistedAppReputation;
    }

    public boolean isWhitelistedAppReputationActionDisallowEas() {
        return whitelistedAppReputationActionDisallowEas;
    }

    /**
     * Like the blacklist flags, cleared at the start of saveCriterias and refilled from appList
     * only in whitelist mode.
     */
    public void setWhitelistedAppReputationActionDisallowEas(boolean whitelistedAppReputationActionDisallowEas) {
        this.whitelistedAppReputationActionDisallowEas = whitelistedAppReputationActionDisallowEas;
    }

    public boolean isWhitelistedAppReputationActionDisallowNac() {
        return whitelistedAppReputationActionDisallowNac;
    }

    public void setWhitelistedAppReputationActionDisallowNac(boolean whitelistedAppReputationActionDisallowNac) {
        this.whitelistedAppReputationActionDisallowNac = whitelistedAppReputationActionDisallowNac;
    }

    public boolean isWhitelistedAppReputationActionDisallowSME() {
        return whitelistedAppReputationActionDisallowSME;
    }

    public void setWhitelistedAppReputationActionDisallowSME(boolean whitelistedAppReputationActionDisallowSME) {
        this.whitelistedAppReputationActionDisallowSME = whitelistedAppReputationActionDisallowSME;
    }

    public boolean isWhitelistedAppReputationActionSendAdminMail() {
        return whitelistedAppReputationActionSendAdminMail;
    }

    public void setWhitelistedAppReputationActionSendAdminMail(boolean whitelistedAppReputationActionSendAdminMail) {
        this.whitelistedAppReputationActionSendAdminMail = whitelistedAppReputationActionSendAdminMail;
    }

    /**
     * Stays the --- marker after saveCriterias when appList is null, because the transfer value
     * then goes to the blacklist field.
     */
    public String getWhitelistedAppReputationActionTransferTaskbundle() {
        return whitelistedAppReputationActionTransferTaskbundle;
    }

    public void setWhitelistedAppReputationActionTransferTaskbundle(String whitelistedAppReputationActionTransferTaskbundle) {
        this.whitelistedAppReputationActionTransferTaskbundle = whitelistedAppReputationActionTransferTaskbundle;
    }

    /**
     * Written into the mandatory criterion as is, independent of the app-list mode.
     */
    public AppReputation getMandatoryAppReputation() {
        return mandatoryAppReputation;
    }

    /**
     * Takes effect at the next saveCriterias without passing through appList, unlike the blacklist
     * and whitelist setters.
     */
    public void setMandatoryAppReputation(AppReputation mandatoryAppReputation) {
        this.mandatoryAppReputation = mandatoryAppReputation;
    }

    public boolean isMandatoryAppReputationActionDisallowEas() {
        return mandatoryAppReputationActionDisallowEas;
    }

    public void setMandatoryAppReputationActionDisallowEas(boolean mandatoryAppReputationActionDisallowEas) {
        this.mandatoryAppReputationActionDisallowEas = mandatoryAppReputationActionDisallowEas;
    }

    public boolean isMandatoryAppReputationActionDisallowNac() {
        return mandatoryAppReputationActionDisallowNac;
    }

    public void setMandatoryAppReputationActionDisallowNac(boolean mandatoryAppReputationActionDisallowNac) {
        this.mandatoryAppReputationActionDisallowNac = mandatoryAppReputationActionDisallowNac;
    }

    public boolean isMandatoryAppReputationActionDisallowSME() {
        return mandatoryAppReputationActionDisallowSME;
    }

    public void setMandatoryAppReputationActionDisallowSME(boolean mandatoryAppReputationActionDisallowSME) {
        this.mandatoryAppReputationActionDisallowSME = mandatoryAppReputationActionDisallowSME;
    }

    public boolean isMandatoryAppReputationActionSendAdminMail() {
        return mandatoryAppReputationActionSendAdminMail;
    }

    public void setMandatoryAppReputationActionSendAdminMail(boolean mandatoryAppReputationActionSendAdminMail) {
        this.mandatoryAppReputationActionSendAdminMail = mandatoryAppReputationActionSendAdminMail;
    }

    public String getMandatoryAppReputationActionTransferTaskbundle() {
        return mandatoryAppReputationActionTransferTaskbundle;
    }

    public void setMandatoryAppReputationActionTransferTaskbundle(String mandatoryAppReputationActionTransferTaskbundle) {
        this.mandatoryAppReputationActionTransferTaskbundle = mandatoryAppReputationActionTransferTaskbundle;
    }

    /**
     * Defaults to the false string and is saved under android_usage_access.
     */
    public String getAccessUsageRequired() {
        return accessUsageRequired;
    }

    public void setAccessUsageRequired(String accessUsageRequired) {
        this.accessUsageRequired = accessUsageRequired;
    }

    public boolean isAccessUsageRequiredActionDisallowEas() {
        return accessUsageRequiredActionDisallowEas;
    }

    public void setAccessUsageRequiredActionDisallowEas(boolean accessUsageRequiredActionDisallowEas) {
        this.accessUsageRequiredActionDisallowEas = accessUsageRequiredActionDisallowEas;
    }

    public boolean isAccessUsageRequiredActionDisallowNac() {
        return accessUsageRequiredActionDisallowNac;
    }

    public void setAccessUsageRequiredActionDisallowNac(boolean accessUsageRequiredActionDisallowNac) {
        this.accessUsageRequiredActionDisallowNac = accessUsageRequiredActionDisallowNac;
    }

    public boolean isAccessUsageRequiredActionDisallowSME() {
        return accessUsageRequiredActionDisallowSME;
    }

    public void setAccessUsageRequiredActionDisallowSME(boolean accessUsageRequiredActionDisallowSME) {
        this.accessUsageRequiredActionDisallowSME = accessUsageRequiredActionDisallowSME;
    }

    public boolean isAccessUsageRequiredActionSendAdminMail() {
        return accessUsageRequiredActionSendAdminMail;
    }

    public void setAccessUsageRequiredActionSendAdminMail(boolean accessUsageRequiredActionSendAdminMail) {
        this.accessUsageRequiredActionSendAdminMail = accessUsageRequiredActionSendAdminMail;
    }

    public String getAccessUsageRequiredActionTransferTaskbundle() {
        return accessUsageRequiredActionTransferTaskbundle;
    }

    public void setAccessUsageRequiredActionTransferTaskbundle(String accessUsageRequiredActionTransferTaskbundle) {
        this.accessUsageRequiredActionTransferTaskbundle = accessUsageRequiredActionTransferTaskbundle;
    }

    /**
     * Defaults to the false string. saveCriterias writes it whatever isSmSecAvailable is.
     */
    public String getSmsecAccessUsageRequired() {
        return smsecAccessUsageRequired;
    }

    public void setSmsecAccessUsageRequired(String smsecAccessUsageRequired) {
        this.smsecAccessUsageRequired = smsecAccessUsageRequired;
    }

    public boolean isSmsecAccessUsageRequiredActionDisallowEas() {
        return smsecAccessUsageRequiredActionDisallowEas;
    }

    public void setSmsecAccessUsageRequiredActionDisallowEas(boolean smsecAccessUsageRequiredActionDisallowEas) {
        this.smsecAccessUsageRequiredActionDisallowEas = smsecAccessUsageRequiredActionDisallowEas;
    }

    public boolean isSmsecAccessUsageRequiredActionDisallowNac() {
        return smsecAccessUsageRequiredActionDisallowNac;
    }

    public void setSmsecAccessUsageRequiredActionDisallowNac(boolean smsecAccessUsageRequiredActionDisallowNac) {
        this.smsecAccessUsageRequiredActionDisallowNac = smsecAccessUsageRequiredActionDisallowNac;
    }

    public boolean isSmsecAccessUsageRequiredActionDisallowSME() {
        return smsecAccessUsageRequiredActionDisallowSME;
    }

    public void setSmsecAccessUsageRequiredActionDisallowSME(boolean smsecAccessUsageRequiredActionDisallowSME) {
        this.smsecAccessUsageRequiredActionDisallowSME = smsecAccessUsageRequiredActionDisallowSME;
    }

    public boolean isSmsecAccessUsageRequiredActionSendAdminMail() {
        return smsecAccessUsageRequiredActionSendAdminMail;
    }

    public void setSmsecAccessUsageRequiredActionSendAdminMail(boolean smsecAccessUsageRequiredActionSendAdminMail) {
        this.smsecAccessUsageRequiredActionSendAdminMail = smsecAccessUsageRequiredActionSendAdminMail;
    }

    public String getSmsecAccessUsageRequiredActionTransferTaskbundle() {
        return smsecAccessUsageRequiredActionTransferTaskbundle;
    }

    public void setSmsecAccessUsageRequiredActionTransferTaskbundle(String smsecAccessUsageRequiredActionTransferTaskbundle) {
        this.smsecAccessUsageRequiredActionTransferTaskbundle = smsecAccessUsageRequiredActionTransferTaskbundle;
    }

    /**
     * Defaults to the true string and is saved under the general_passcode_present key.
     */
    public String getPasscodePresent() {
        return passcodePresent;
    }

    public void setPasscodePresent(String passcodePresent) {
        this.passcodePresent = passcodePresent;
    }

    public boolean isPasscodePresentActionDisallowEas() {
        return passcodePresentActionDisallowEas;
    }

    public void setPasscodePresentActionDisallowEas(boolean passcodePresentActionDisallowEas) {
        this.passcodePresentActionDisallowEas = passcodePresentActionDisallowEas;
    }

    public boolean isPasscodePresentActionDisallowNac() {
        return passcodePresentActionDisallowNac;
    }

    public void setPasscodePresentActionDisallowNac(boolean passcodePresentActionDisallowNac) {
        this.passcodePresentActionDisallowNac = passcodePresentActionDisallowNac;
    }

    public boolean isPasscodePresentActionDisallowSME() {
        return passcodePresentActionDisallowSME;
    }

    public void setPasscodePresentActionDisallowSME(boolean passcodePresentActionDisallowSME) {
        this.passcodePresentActionDisallowSME = passcodePresentActionDisallowSME;
    }

    public boolean isPasscodePresentActionSendAdminMail() {
        return passcodePresentActionSendAdminMail;
    }

    public void setPasscodePresentActionSendAdminMail(boolean passcodePresentActionSendAdminMail) {
        this.passcodePresentActionSendAdminMail = passcodePresentActionSendAdminMail;
    }

    public String getPasscodePresentActionTransferTaskbundle() {
        return passcodePresentActionTransferTaskbundle;
    }

    public void setPasscodePresentActionTransferTaskbundle(String passcodePresentActionTransferTaskbundle) {
        this.passcodePresentActionTransferTaskbundle = passcodePresentActionTransferTaskbundle;
    }

    /**
     * Defaults to android_root_allowed. The dispatch in both load and save uses the enum constant,
     * not this value.
     */
    public ComplianceCriteriaType getRootAllowedType() {
        return rootAllowedType;
    }

    /**
     * Changing it leaves initCriteria and saveCriterias matching on android_root_allowed.
     */
    public void setRootAllowedType(ComplianceCriteriaType rootAllowedType) {
        this.rootAllowedType = rootAllowedType;
    }

    public ComplianceCriteriaType getPasscodePresentType() {
        return passcodePresentType;
    }

    public void setPasscodePresentType(ComplianceCriteriaType passcodePresentType) {
        this.passcodePresentType = passcodePresentType;
    }

    public ComplianceCriteriaType getNonMarketAllowedType() {
        return nonMarketAllowedType;
    }

    public void setNonMarketAllowedType(ComplianceCriteriaType nonMarketAllowedType) {
        this.nonMarketAllowedType = nonMarketAllowedType;
    }

    public ComplianceCriteriaType getAdbAllowedType() {
        return adbAllowedType;
    }

    public void setAdbAllowedType(ComplianceCriteriaType adbAllowedType) {
        this.adbAllowedType = adbAllowedType;
    }

    /**
     * Defaults to general_min_osversion, the key under which minVersion is loaded and saved.
     */
    public ComplianceCriteriaType getMinVersionType() {
        return minVersionType;
    }

    public void setMinVersionType(ComplianceCriteriaType minVersionType) {
        this.minVersionType = minVersionType;
    }

    public ComplianceCriteriaType getMaxVersionType() {
        return maxVersionType;
    }

    public void setMaxVersionType(ComplianceCriteriaType maxVersionType) {
        this.maxVersionType = maxVersionType;
    }

    public ComplianceCriteriaType getMaxClientSyncGapType() {
        return maxClientSyncGapType;
    }

    public void setMaxClientSyncGapType(ComplianceCriteriaType maxClientSyncGapType) {
        this.maxClientSyncGapType = maxClientSyncGapType;
    }

    /**
     * Defaults to general_blacklisted_apps, the same constant that appListMode is compared against
     * in saveCriterias.
     */
    public ComplianceCriteriaType getBlacklistedAppReputationType() {
        return blacklistedAppReputationType;
    }
    public void setBlacklistedAppReputationType(ComplianceCriteriaType blacklistedAppReputationType) {
        this.blacklistedAppReputationType = blacklistedAppReputationType;
    }

    public ComplianceCriteriaType getWhitelistedAppReputationType() {
        return whitelistedAppReputationType;
    }

    public void setWhitelistedAppReputationType(ComplianceCriteriaType whitelistedAppReputationType) {
        this.whitelistedAppReputationType = whitelistedAppReputationType;
    }

    public ComplianceCriteriaType getMandatoryAppReputationType() {
        return mandatoryAppReputationType;
    }

    public void setMandatoryAppReputationType(ComplianceCriteriaType mandatoryAppReputationType) {
        this.mandatoryAppReputationType = mandatoryAppReputationType;
    }

    /**
     * Defaults to general_managed. Setting it does not affect the fixed true value saved for that
     * key.
     */
    public ComplianceCriteriaType getManagedType() {
        return managedType;
    }

    public void setManagedType(ComplianceCriteriaType managedType) {
        this.managedType = managedType;
    }

    public ComplianceCriteriaType getEncryptionActiveType() {
        return encryptionActiveType;
    }

    public void setEncryptionActiveType(ComplianceCriteriaType encryptionActiveType) {
        this.encryptionActiveType = encryptionActiveType;
    }

    public ComplianceCriteriaType getDataRoamingAllowedType() {
        return dataRoamingAllowedType;
    }

    public void setDataRoamingAllowedType(ComplianceCriteriaType dataRoamingAllowedType) {
        this.dataRoamingAllowedType = dataRoamingAllowedType;
    }

    public ComplianceCriteriaType getContainerActiveType() {
        return containerActiveType;
    }

    public void setContainerActiveType(ComplianceCriteriaType containerActiveType) {
        this.containerActiveType = containerActiveType;
    }

    public ComplianceCriteriaType getMinClientVersionType() {
        return minClientVersionType;
    }

    public void setMinClientVersionType(ComplianceCriteriaType minClientVersionType) {
        this.minClientVersionType = minClientVersionType;
    }

    public ComplianceCriteriaType getMaxSmsecScanGapType() {
        return maxSmsecScanGapType;
    }

    public void setMaxSmsecScanGapType(ComplianceCriteriaType maxSmsecScanGapType) {
        this.maxSmsecScanGapType = maxSmsecScanGapType;
    }

    public ComplianceCriteriaType getSmsecMalwareAllowedType() {
        return smsecMalwareAllowedType;
    }

    public void setSmsecMalwareAllowedType(ComplianceCriteriaType smsecMalwareAllowedType) {
        this.smsecMalwareAllowedType = smsecMalwareAllowedType;
    }

    public ComplianceCriteriaType getSmsecSuspiciousAllowedType() {
        return smsecSuspiciousAllowedType;
    }

    public void setSmsecSuspiciousAllowedType(ComplianceCriteriaType smsecSuspiciousAllowedType) {
        this.smsecSuspiciousAllowedType = smsecSuspiciousAllowedType;
    }

    public ComplianceCriteriaType getSmsecUnwantedAllowedType() {
        return smsecUnwantedAllowedType;
    }

    public void setSmsecUnwantedAllowedType(ComplianceCriteriaType smsecUnwantedAllowedType) {
        this.smsecUnwantedAllowedType = smsecUnwantedAllowedType;
    }

    /**
     * Defaults to ios_app_locate_active, matching the key used for locateRequired in both methods.
     */
    public ComplianceCriteriaType getLocateRequiredType() {
        return locateRequiredType;
    }

    public void setLocateRequiredType(ComplianceCriteriaType locateRequiredType) {
        this.locateRequiredType = locateRequiredType;
    }

    public ComplianceCriteriaType getAccessUsageRequiredType() {
        return accessUsageRequiredType;
    }

    public void setAccessUsageRequiredType(ComplianceCriteriaType accessUsageRequiredType) {
        this.accessUsageRequiredType = accessUsageRequiredType;
    }

    /**
     * Defaults to general_smsec_usage_access.
     */
    public ComplianceCriteriaType getSmsecAccessUsageRequiredType() {
        return smsecAccessUsageRequiredType;
    }

    /**
     * As with every type setter here, the new value is only returned by the getter. Loading and
     * saving still match on general_smsec_usage_access.
     */
    public void setSmsecAccessUsageRequiredType(ComplianceCriteriaType smsecAccessUsageRequiredType) {
        this.smsecAccessUsageRequiredType = smsecAccessUsageRequiredType;
    }
}
