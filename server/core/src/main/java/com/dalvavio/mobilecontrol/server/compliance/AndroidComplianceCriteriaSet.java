/*
 * Holds one Android compliance policy as flat fields, each criterion having a string or
 * AppReputation value, four violation-action flags (disallow EAS, NAC and SME, and send admin
 * mail) and a transfer taskbundle name. initCriteria is fed one ComplianceCriteria at a time and
 * copies its value into the matching field. saveCriterias goes the other way: it writes the fields
 * into the Android entries of a ComplianceCriteriaSet and appends any entry that is missing. The
 * whitelist and blacklist app criteria share the inherited appList, appListMode and appListAction
 * fields, which initCriteria fills from whichever list is set and saveCriterias splits back before
 * writing. saveCriterias ends by rejecting a minimum OS version above the maximum.
 */
package com.dalvavio.mobilecontrol.server.compliance;

import com.dalvavio.mobilecontrol.server.appreputation.AppReputation;
import com.dalvavio.mobilecontrol.server.exception.MinMaxOsInconsistentException;
import com.dalvavio.mobilecontrol.server.os.OsPlatform;
import com.dalvavio.mobilecontrol.server.tools.BooleanParser;

import java.util.ArrayList;

import org.apache.maven.artifact.versioning.DefaultArtifactVersion;

/**
 * Every criterion is stored twice over: once here as typed fields, and once in a
 * ComplianceCriteria entry with a string key. The two methods that move data between these forms
 * each name their field group through one of the string constants below.
 */
public class AndroidComplianceCriteriaSet extends PlatformComplianceCriteriaSet {

    /**
     * Each name constant equals the prefix of one field group below. For example,
     * SMSEC_ACCESS_USAGE_REQUIRED is smsecAccessUsageRequired and pairs with
     * smsecAccessUsageRequired and its five action fields. The same constant goes to
     * checkActionsForComplianceCriteria when loading and to appendActionsForComplianceCritera when
     * saving.
     */
    private static final String SMSEC_ACCESS_USAGE_REQUIRED = "smsecAccessUsageRequired";

    /**
     * Group name for the criterion keyed on ComplianceCriteriaType.android_usage_access. It is not
     * license-gated in saveCriterias, unlike four of the smsec keys.
     */
    private static final String ACCESS_USAGE_REQUIRED = "accessUsageRequired";

    /**
     * Group name for the location criterion, which both initCriteria and saveCriterias match on
     * ComplianceCriteriaType.ios_app_locate_active. The entry is still written with platform
     * android.
     */
    private static final String LOCATE_REQUIRED = "locateRequired";

    /**
     * Group name for the minimum client version. That value is copied as a plain string and,
     * unlike the OS bounds, is never compared here.
     */
    private static final String MIN_CLIENT_VERSION = "minClientVersion";

    private static final String KNOX_CONTAINER_ACTIVE = "knoxContainerActive";

    private static final String DATA_ROAMING_ALLOWED = "dataRoamingAllowed";

    private static final String ENCRYPTION_ACTIVE = "encryptionActive";

    /**
     * Group name for the mandatory-app list. Unlike the whitelist and blacklist names, this group
     * is never routed through the inherited appList fields.
     */
    private static final String MANDATORY_APP_REPUTATION = "mandatoryAppReputation";

    /**
     * Group name for the whitelist. When a whitelist is present, initCriteria prefers it over the
     * blacklist as the active app list.
     */
    private static final String WHITELISTED_APP_REPUTATION = "whitelistedAppReputation";

    /**
     * Group name for the blacklist. initCriteria falls back to it whenever
     * whitelistedAppReputation is null.
     */
    private static final String BLACKLISTED_APP_REPUTATION = "blacklistedAppReputation";

    private static final String SMSEC_UNWANTED_ALLOWED = "smsecUnwantedAllowed";

    private static final String SMSEC_SUSPICIOUS_ALLOWED = "smsecSuspiciousAllowed";

    private static final String SMSEC_MALWARE_ALLOWED = "smsecMalwareAllowed";

    /**
     * Group name for the smsec scan gap. In saveCriterias an existing entry with this key is
     * updated only when the advance license flag is true.
     */
    private static final String MAX_SMSEC_SCAN_GAP = "maxSmsecScanGap";

    /**
     * Group name for the client sync gap, whose value is kept as a string and written back
     * verbatim.
     */
    private static final String MAX_CLIENT_SYNC_GAP = "maxClientSyncGap";

    /**
     * Group name for the upper OS bound, which saveCriterias checks against MIN_VERSION's value
     * after writing.
     */
    private static final String MAX_VERSION = "maxVersion";

    private static final String MIN_VERSION = "minVersion";

    private static final String ADB_ALLOWED = "adbAllowed";

    private static final String NON_MARKET_ALLOWED = "nonMarketAllowed";

    /**
     * Starting value of every ...ActionTransferTaskbundle field in this class. saveCriterias also
     * resets the blacklist and whitelist taskbundles to it before copying appList's. It is the
     * same string that minVersion and maxVersion use for an unset bound.
     */
    private static final String DEFAULT_TRANSFER_TASKBUNDLE = "---";

    /**
     * Group name for the managed criterion. On both load and save its value is fixed to
     * BooleanParser's form of true, whatever the entry held.
     */
    private static final String MANAGED = "managed";

    private static final String ROOT_ALLOWED = "rootAllowed";

    private static final String PASSCODE_PRESENT = "passcodePresent";

    /**
     * Criterion values are held as the strings that ComplianceCriteria.getValue returns. They are
     * not parsed on load or on save, so any text, including null, survives a round trip unchanged.
     */
    private String rootAllowed;
    /**
     * Each ...ActionDisallowEas, ...ActionDisallowNac, ...ActionDisallowSME and
     * ...ActionSendAdminMail flag is a primitive boolean. It therefore starts false until set by
     * the action helpers or a setter.
     */
    private boolean rootAllowedActionDisallowEas;
    private boolean rootAllowedActionDisallowNac;
    private boolean rootAllowedActionDisallowSME;

    private boolean rootAllowedActionSendAdminMail;
    /**
     * Taskbundle names start at DEFAULT_TRANSFER_TASKBUNDLE rather than null. A group that never
     * receives actions therefore still carries a non-null string.
     */
    private String rootAllowedActionTransferTaskbundle = DEFAULT_TRANSFER_TASKBUNDLE;

    /**
     * Passcode criterion value. The constructor sets it to BooleanParser's form of true, so a
     * fresh set requires a passcode by default.
     */
    private String passcodePresent;
    private boolean passcodePresentActionDisallowEas;
    private boolean passcodePresentActionDisallowNac;
    private boolean passcodePresentActionDisallowSME;

    private boolean passcodePresentActionSendAdminMail;
    private String passcodePresentActionTransferTaskbundle = DEFAULT_TRANSFER_TASKBUNDLE;


    /**
     * The nonmarket criterion value defaults to the true form. It is stored and saved under
     * ComplianceCriteriaType.android_nonmarket_allowed.
     */
    private String nonMarketAllowed;
    private boolean nonMarketAllowedActionDisallowEas;
    private boolean nonMarketAllowedActionDisallowNac;
    private boolean nonMarketAllowedActionDisallowSME;

    private boolean nonMarketAllowedActionSendAdminMail;
    private String nonMarketAllowedActionTransferTaskbundle = DEFAULT_TRANSFER_TASKBUNDLE;

    /**
     * The adb criterion value defaults to the true form. It is stored and saved under
     * ComplianceCriteriaType.android_adb_allowed.
     */
    private String adbAllowed;
    private boolean adbAllowedActionDisallowEas;
    private boolean adbAllowedActionDisallowNac;
    private boolean adbAllowedActionDisallowSME;

    private boolean adbAllowedActionSendAdminMail;
    private String adbAllowedActionTransferTaskbundle = DEFAULT_TRANSFER_TASKBUNDLE;

    /**
     * Minimum OS version as text. The placeholder DEFAULT_TRANSFER_TASKBUNDLE string, or null,
     * makes saveCriterias skip the min/max comparison.
     */
    private String minVersion;
    private boolean minVersionActionDisallowEas;
    private boolean minVersionActionDisallowNac;
    private boolean minVersionActionDisallowSME;
    private boolean minVersionActionSendAdminMail;
    private String minVersionActionTransferTaskbundle = DEFAULT_TRANSFER_TASKBUNDLE;

    /**
     * Maximum OS version as text. The same placeholder, or null, turns off the comparison with
     * minVersion.
     */
    private String maxVersion;
    private boolean maxVersionActionDisallowEas;
    private boolean maxVersionActionDisallowNac;
    private boolean maxVersionActionDisallowSME;
    private boolean maxVersionActionSendAdminMail;
    private String maxVersionActionTransferTaskbundle = DEFAULT_TRANSFER_TASKBUNDLE;

    /**
     * Client sync gap as text. The constructor sets the string -1, and the value is written to
     * entries verbatim without any numeric conversion here.
     */
    private String maxClientSyncGap;
    private boolean maxClientSyncGapActionDisallowEas;
    private boolean maxClientSyncGapActionDisallowNac;
    private boolean maxClientSyncGapActionDisallowSME;
    private boolean maxClientSyncGapActionSendAdminMail;
    private String maxClientSyncGapActionTransferTaskbundle = DEFAULT_TRANSFER_TASKBUNDLE;

    /**
     * The three app-list criteria hold an AppReputation instead of a string. saveCriterias writes
     * them with setAppReputation and leaves the entry's string value null.
     */
    private AppReputation blacklistedAppReputation;
    private boolean blacklistedAppReputationActionDisallowEas;
    private boolean blacklistedAppReputationActionDisallowNac;
    private boolean blacklistedAppReputationActionDisallowSME;
    private boolean blacklistedAppReputationActionSendAdminMail;
    private String blacklistedAppReputationActionTransferTaskbundle = DEFAULT_TRANSFER_TASKBUNDLE;

    /**
     * When non-null after a load, this list wins the inherited appList slot over the blacklist. On
     * save it is rebuilt from appList and is non-null only in whitelist mode.
     */
    private AppReputation whitelistedAppReputation;
    private boolean whitelistedAppReputationActionDisallowEas;
    private boolean whitelistedAppReputationActionDisallowNac;
    private boolean whitelistedAppReputationActionDisallowSME;
    private boolean whitelistedAppReputationActionSendAdminMail;
    private String whitelistedAppReputationActionTransferTaskbundle = DEFAULT_TRANSFER_TASKBUNDLE;

    /**
     * Mandatory list kept apart from the whitelist/blacklist swap. Neither initCriteria's appList
     * step nor saveCriterias's reset touches it or its action fields.
     */
    private AppReputation mandatoryAppReputation;
    private boolean mandatoryAppReputationActionDisallowEas;
    private boolean mandatoryAppReputationActionDisallowNac;
    private boolean mandatoryAppReputationActionDisallowSME;
    private boolean mandatoryAppReputationActionSendAdminMail;
    private String mandatoryAppReputationActionTransferTaskbundle = DEFAULT_TRANSFER_TASKBUNDLE;

    /**
     * The managed value is forced to true on load and save, so only getManaged and setManaged ever
     * see another value. This group has four action flags and no taskbundle field.
     */
    private String managed;
    private boolean managedActionDisallowEas;
    private boolean managedActionDisallowNac;
    private boolean managedActionDisallowSME;
    private boolean managedActionSendAdminMail;

    /**
     * The encryption criterion value defaults to the false form. It is keyed on
     * ComplianceCriteriaType.android_encryption_active.
     */
    private String encryptionActive;
    private boolean encryptionActiveActionDisallowEas;
    private boolean encryptionActiveActionDisallowNac;
    private boolean encryptionActiveActionDisallowSME;
    private boolean encryptionActiveActionSendAdminMail;
    private String encryptionActiveActionTransferTaskbundle = DEFAULT_TRANSFER_TASKBUNDLE;

    /**
     * The data roaming value defaults to the true form. It is keyed on
     * ComplianceCriteriaType.general_data_roaming_enabled and has accessors under two
     * capitalisations.
     */
    private String dataRoamingAllowed;
    private boolean dataRoamingAllowedActionDisallowEas;
    private boolean dataRoamingAllowedActionDisallowNac;
    private boolean dataRoamingAllowedActionDisallowSME;
    private boolean dataRoamingAllowedActionSendAdminMail;
    private String dataRoamingAllowedActionTransferTaskbundle = DEFAULT_TRANSFER_TASKBUNDLE;

    /**
     * The knox container value defaults to the false form. It is keyed on
     * ComplianceCriteriaType.android_knox_container_active.
     */
    private String knoxContainerActive;
    private boolean knoxContainerActiveActionDisallowEas;
    private boolean knoxContainerActiveActionDisallowNac;
    private boolean knoxContainerActiveActionDisallowSME;
    private boolean knoxContainerActiveActionSendAdminMail;
    private String knoxContainerActiveActionTransferTaskbundle = DEFAULT_TRANSFER_TASKBUNDLE;

    /**
     * Minimum client version as text, starting as an empty string. It is saved verbatim under
     * general_min_clientversion.
     */
    private String minClientVersion;
    private boolean minClientVersionActionDisallowEas;
    private boolean minClientVersionActionDisallowNac;
    private boolean minClientVersionActionDisallowSME;
    private boolean minClientVersionActionSendAdminMail;
    private String minClientVersionActionTransferTaskbundle = DEFAULT_TRANSFER_TASKBUNDLE;

    /**
     * Scan gap as text, starting as -1. Like the malware, suspicious and unwanted values, an
     * existing entry with this key is updated only under the advance license.
     */
    private String maxSmsecScanGap;
    private boolean maxSmsecScanGapActionDisallowEas;
    private boolean maxSmsecScanGapActionDisallowNac;
    private boolean maxSmsecScanGapActionDisallowSME;
    private boolean maxSmsecScanGapActionSendAdminMail;
    private String maxSmsecScanGapActionTransferTaskbundle = DEFAULT_TRANSFER_TASKBUNDLE;

    /**
     * The malware value defaults to the false form. Its existing entry is rewritten only when
     * isAdvanceLicenseAvailable is true.
     */
    private String smsecMalwareAllowed;
    private boolean smsecMalwareAllowedActionDisallowEas;
    private boolean smsecMalwareAllowedActionDisallowNac;
    private boolean smsecMalwareAllowedActionDisallowSME;
    private boolean smsecMalwareAllowedActionSendAdminMail;
    private String smsecMalwareAllowedActionTransferTaskbundle = DEFAULT_TRANSFER_TASKBUNDLE;

    /**
     * The suspicious value defaults to the false form. Its existing entry is rewritten only when
     * isAdvanceLicenseAvailable is true.
     */
    private String smsecSuspiciousAllowed;
    private boolean smsecSuspiciousAllowedActionDisallowEas;
    private boolean smsecSuspiciousAllowedActionDisallowNac;
    private boolean smsecSuspiciousAllowedActionDisallowSME;
    private boolean smsecSuspiciousAllowedActionSendAdminMail;
    private String smsecSuspiciousAllowedActionTransferTaskbundle = DEFAULT_TRANSFER_TASKBUNDLE;

    /**
     * The unwanted value defaults to the true form, unlike the malware and suspicious ones. Its
     * existing entry is likewise rewritten only under the license.
     */
    private String smsecUnwantedAllowed;
    private boolean smsecUnwantedAllowedActionDisallowEas;
    private boolean smsecUnwantedAllowedActionDisallowNac;
    private boolean smsecUnwantedAllowedActionDisallowSME;
    private boolean smsecUnwantedAllowedActionSendAdminMail;
    private String smsecUnwantedAllowedActionTransferTaskbundle = DEFAULT_TRANSFER_TASKBUNDLE;

    /**
     * Location value, stored and saved under ComplianceCriteriaType.ios_app_locate_active. It
     * defaults to the false form.
     */
    private String locateRequired;
    private boolean locateRequiredActionDisallowEas;
    private boolean locateRequiredActionDisallowNac;
    private boolean locateRequiredActionDisallowSME;
    private boolean locateRequiredActionSendAdminMail;
    private String locateRequiredActionTransferTaskbundle = DEFAULT_TRANSFER_TASKBUNDLE;


    /**
     * Usage access value under android_usage_access, defaulting to the false form.
     */
    private String accessUsageRequired;
    private boolean accessUsageRequiredActionDisallowEas;
    private boolean accessUsageRequiredActionDisallowNac;
    private boolean accessUsageRequiredActionDisallowSME;
    private boolean accessUsageRequiredActionSendAdminMail;
    private String accessUsageRequiredActionTransferTaskbundle = DEFAULT_TRANSFER_TASKBUNDLE;

    /**
     * smsec usage access value under general_smsec_usage_access, defaulting to the false form. Its
     * save branch is not gated on the advance license.
     */
    private String smsecAccessUsageRequired;
    private boolean smsecAccessUsageRequiredActionDisallowEas;
    private boolean smsecAccessUsageRequiredActionDisallowNac;
    private boolean smsecAccessUsageRequiredActionDisallowSME;
    private boolean smsecAccessUsageRequiredActionSendAdminMail;
    private String smsecAccessUsageRequiredActionTransferTaskbundle = DEFAULT_TRANSFER_TASKBUNDLE;

    /**
     * Gives every value field a default before any criterion is loaded, so saveCriterias on a
     * fresh object writes a complete default Android policy. managed, nonMarketAllowed,
     * adbAllowed, smsecUnwantedAllowed, dataRoamingAllowed and passcodePresent start as
     * BooleanParser's true form, and the other boolean criteria as its false form. Action flags
     * and taskbundles keep their field defaults.
     */
    public AndroidComplianceCriteriaSet() {
        // This default matters only to getManaged, since initCriteria and saveCriterias both
        // substitute the true form themselves.
        this.managed = BooleanParser.parseStringNumber(true);
        this.rootAllowed = BooleanParser.parseStringNumber(false);
        this.nonMarketAllowed = BooleanParser.parseStringNumber(true);
        this.adbAllowed = BooleanParser.parseStringNumber(true);
        // Both OS bounds start at the placeholder string. saveCriterias skips the min/max
        // comparison while either still holds it.
        this.minVersion = "---";
        this.maxVersion = "---";
        // Both gap values start as the string -1 and are copied as given. Nothing in this class
        // turns them into numbers.
        this.maxClientSyncGap = "-1";
        this.maxSmsecScanGap = "-1";
        // malware and suspicious start false while unwanted starts true. Changing one of these
        // defaults changes what a fresh policy writes for entries that the set did not yet have.
        this.smsecMalwareAllowed = BooleanParser.parseStringNumber(false);
        this.smsecSuspiciousAllowed = BooleanParser.parseStringNumber(false);
        this.smsecUnwantedAllowed = BooleanParser.parseStringNumber(true);
        this.encryptionActive = BooleanParser.parseStringNumber(false);
        this.dataRoamingAllowed = BooleanParser.parseStringNumber(true);
        this.knoxContainerActive = BooleanParser.parseStringNumber(false);
        // An empty string, not null, is what saveCriterias writes for a never-loaded client
        // version.
        this.minClientVersion = "";

        // appList is inherited. Clearing it, together with the three lists, means a fresh object
        // saves null AppReputations until initCriteria or a setter provides one.
        this.appList = null;
        this.blacklistedAppReputation = null;
        this.whitelistedAppReputation = null;
        this.mandatoryAppReputation = null;

        // Location and both usage-access requirements default to the false form.
        this.locateRequired = BooleanParser.parseStringNumber(false);
        this.accessUsageRequired = BooleanParser.parseStringNumber(false);
        this.smsecAccessUsageRequired = BooleanParser.parseStringNumber(false);

        // The passcode requirement defaults to the true form.
        this.passcodePresent = BooleanParser.parseStringNumber(true);
    }

    /**
     * Loads one criterion into this object. The key is compared against each
     * ComplianceCriteriaType constant in turn, the entry's value or AppReputation is stored in the
     * matching field, and checkActionsForComplianceCriteria is handed the group name with the
     * entry's violation actions. An unrecognised or null key changes no field. It still reaches
     * the appList step at the end, which runs on every call, so the active app list is always
     * recomputed from the lists loaded so far.
     */
    @Override
    public void initCriteria(ComplianceCriteria crit) throws Exception {

        // equals is called on the constant, so a criterion with a null key matches no branch
        // instead of throwing here.
        if (ComplianceCriteriaType.android_root_allowed.equals(crit.getCriteriaKey())) {
            // The value is assigned without parsing, so null or malformed text is kept as it is
            // and only surfaces when the value is written back.
            rootAllowed = crit.getValue();
            checkActionsForComplianceCriteria(ROOT_ALLOWED, crit.getComplianceViolationActions());
        } else if (ComplianceCriteriaType.general_passcode_present.equals(crit.getCriteriaKey())) {
            passcodePresent = crit.getValue();
            checkActionsForComplianceCriteria(PASSCODE_PRESENT, crit.getComplianceViolationActions());
        } else if (ComplianceCriteriaType.general_managed.equals(crit.getCriteriaKey())) {
            // the device is always required to be managed
            managed = BooleanParser.parseStringNumber(true);
            // The entry's value is ignored for this key, but its violation actions are still read,
            // so only the actions of a managed entry take effect.
            checkActionsForComplianceCriteria(MANAGED, crit.getComplianceViolationActions());
        } else if (ComplianceCriteriaType.android_nonmarket_allowed.equals(crit.getCriteriaKey())) {
            nonMarketAllowed = crit.getValue();
            checkActionsForComplianceCriteria(NON_MARKET_ALLOWED, crit.getComplianceViolationActions());
        } else if (ComplianceCriteriaType.android_adb_allowed.equals(crit.getCriteriaKey())) {
            adbAllowed = crit.getValue();
            checkActionsForComplianceCriteria(ADB_ALLOWED, crit.getComplianceViolationActions());
        } else if (ComplianceCriteriaType.general_min_osversion.equals(crit.getCriteriaKey())) {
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
        } else if (ComplianceCriteriaType.general_smsec_suspicious_allowed.equals(crit.getCriteriaKey())) {
            smsecSuspiciousAllowed = crit.getValue();
            checkActionsForComplianceCriteria(SMSEC_SUSPICIOUS_ALLOWED, crit.getComplianceViolationActions());
        } else if (ComplianceCriteriaType.general_smsec_unwanted_allowed.equals(crit.getCriteriaKey())) {
            smsecUnwantedAllowed = crit.getValue();
            checkActionsForComplianceCriteria(SMSEC_UNWANTED_ALLOWED, crit.getComplianceViolationActions());
        } else if (ComplianceCriteriaType.general_blacklisted_apps.equals(crit.getCriteriaKey())) {
            // App-list criteria carry their data in getAppReputation, not getValue. Any string
            // value on such an entry is not read.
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
        } else if (ComplianceCriteriaType.android_knox_container_active.equals(crit.getCriteriaKey())) {
            knoxContainerActive = crit.getValue();
            checkActionsForComplianceCriteria(KNOX_CONTAINER_ACTIVE, crit.getComplianceViolationActions());
        } else if (ComplianceCriteriaType.general_min_clientversion.equals(crit.getCriteriaKey())) {
            minClientVersion = crit.getValue();
            checkActionsForComplianceCriteria(MIN_CLIENT_VERSION, crit.getComplianceViolationActions());
        } else if (ComplianceCriteriaType.ios_app_locate_active.equals(crit.getCriteriaKey())) {
            // The location requirement is matched on the ios_app_locate_active key even though
            // this set is for Android, and saveCriterias writes it back under the same key.
            locateRequired = crit.getValue();
            checkActionsForComplianceCriteria(LOCATE_REQUIRED, crit.getComplianceViolationActions());
        } else if (ComplianceCriteriaType.android_usage_access.equals(crit.getCriteriaKey())) {
            accessUsageRequired = crit.getValue();
            checkActionsForComplianceCriteria(ACCESS_USAGE_REQUIRED, crit.getComplianceViolationActions());
        } else if (ComplianceCriteriaType.general_smsec_usage_access.equals(crit.getCriteriaKey())) {
            smsecAccessUsageRequired = crit.getValue();
            checkActionsForComplianceCriteria(SMSEC_ACCESS_USAGE_REQUIRED, crit.getComplianceViolationActions());
        }

        // The whitelist takes priority. For example, if a blacklist entry is loaded and then a
        // whitelist entry, the first call selects the blacklist and the second switches appList
        // and its action flags to the whitelist. Loading them in the opposite order ends in the
        // same state, because each call starts from the current fields.
        if (this.whitelistedAppReputation != null) {
            this.appListMode = ComplianceCriteriaType.general_whitelisted_apps;
            this.appList = this.whitelistedAppReputation;
            // The action flags are copied at this moment, after the branch above has run
            // checkActionsForComplianceCriteria. Actions for the entry just loaded are therefore
            // included, but later changes to the whitelist flags do not reach appList until the
            // next call.
            this.appListActionDisallowEas = this.whitelistedAppReputationActionDisallowEas;
            this.appListActionDisallowNac = this.whitelistedAppReputationActionDisallowNac;
            this.appListActionDisallowSME = this.whitelistedAppReputationActionDisallowSME;
            this.appListActionSendAdminMail = this.whitelistedAppReputationActionSendAdminMail;
            this.appListActionTransferTaskbundle = this.whitelistedAppReputationActionTransferTaskbundle;
        } else {
            // This branch is also taken when neither list is set, leaving appListMode at the
            // blacklist type and appList null.
            this.appListMode = ComplianceCriteriaType.general_blacklisted_apps;
            this.appList = this.blacklistedAppReputation;
            this.appListActionDisallowEas = this.blacklistedAppReputationActionDisallowEas;
            this.appListActionDisallowNac = this.blacklistedAppReputationActionDisallowNac;
            this.appListActionDisallowSME = this.blacklistedAppReputationActionDisallowSME;
            this.appListActionSendAdminMail = this.blacklistedAppReputationActionSendAdminMail;
            this.appListActionTransferTaskbundle = this.blacklistedAppReputationActionTransferTaskbundle;
        }

    }

    /**
     * Writes this object's state into complianceCriteriaSet in three phases. First it splits the
     * inherited appList back into the whitelist or blacklist fields. Then it walks the set's
     * Android entries, overwriting the value and actions of each recognised key. Finally it
     * appends a new Android entry for every key it did not see. The set is changed in place, and
     * the min/max OS check throws only after all of this has been written.
     */
    @Override
    public void saveCriterias(ComplianceCriteriaSet complianceCriteriaSet, Boolean isAdvanceLicenseAvailable) throws Exception {

        // Each found flag records whether the loop met an Android entry with that key. Any flag
        // still false after the loop causes a fresh entry to be appended, so every key ends up
        // present at least once.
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
        boolean foundKnoxContainerActive = false;
        boolean foundMinClientVersion = false;
        boolean foundLocateRequired = false;
        boolean foundBlacklistedApps = false;
        boolean foundWhitelistedApps = false;
        boolean foundMandatoryApps = false;
        boolean foundUsageAccess = false;
        boolean foundPasscodePresent = false;

        // Reset properties on predefined variables
        this.blacklistedAppReputationActionDisallowEas = false;
        this.blacklistedAppReputationActionDisallowNac = false;
        this.blacklistedAppReputationActionDisallowSME = false;
        this.blacklistedAppReputationActionSendAdminMail = false;
        this.blacklistedAppReputationActionTransferTaskbundle = DEFAULT_TRANSFER_TASKBUNDLE;

        this.whitelistedAppReputationActionDisallowEas = false;
        this.whitelistedAppReputationActionDisallowNac = false;
        this.whitelistedAppReputationActionDisallowSME = false;
        this.whitelistedAppReputationActionSendAdminMail = false;
        this.whitelistedAppReputationActionTransferTaskbundle = DEFAULT_TRANSFER_TASKBUNDLE;

        // Clearing both references ensures that only the list chosen by appListMode carries
        // appList. Whatever a setter put into the other one is dropped on save.
        this.blacklistedAppReputation = null;
        this.whitelistedAppReputation = null;

        // Worked case: with appListMode at general_blacklisted_apps and appList R, the blacklist
        // gets R and appList's five action values while the whitelist stays null. Any other mode,
        // including null, takes the else branch and copies them onto the whitelist.
        if (ComplianceCriteriaType.general_blacklisted_apps.equals(this.appListMode)) {
            this.blacklistedAppReputation = this.appList;
            this.blacklistedAppReputationActionDisallowEas = this.appListActionDisallowEas;
            this.blacklistedAppReputationActionDisallowNac = this.appListActionDisallowNac;
            this.blacklistedAppReputationActionDisallowSME = this.appListActionDisallowSME;
            this.blacklistedAppReputationActionSendAdminMail = this.appListActionSendAdminMail;
            this.blacklistedAppReputationActionTransferTaskbundle = this.appListActionTransferTaskbundle;
        } else {
            this.whitelistedAppReputation = this.appList;
            this.whitelistedAppReputationActionDisallowEas = this.appListActionDisallowEas;
            this.whitelistedAppReputationActionDisallowNac = this.appListActionDisallowNac;
            this.whitelistedAppReputationActionDisallowSME = this.appListActionDisallowSME;
            this.whitelistedAppReputationActionSendAdminMail = this.appListActionSendAdminMail;

            // The taskbundle is routed by whether a list exists. With a whitelist mode but appList
            // null, the whitelist stays null, its taskbundle stays at the placeholder, and
            // appList's taskbundle lands on the blacklist field instead.
            if (this.whitelistedAppReputation == null)
                this.blacklistedAppReputationActionTransferTaskbundle = this.appListActionTransferTaskbundle;
            else
                this.whitelistedAppReputationActionTransferTaskbundle = this.appListActionTransferTaskbundle;
        }

        // A null criteria list is replaced on the passed object itself, so both the loop and the
        // later addComplianceCritieria calls work on that same list.
        if (complianceCriteriaSet.getComplianceCriterias() == null)
            complianceCriteriaSet.setComplianceCriterias(new ArrayList<>());

        // Entries are changed in place, so the caller's objects see the new values. When a key
        // appears several times on Android, each such entry is overwritten.
        for (ComplianceCriteria crit : complianceCriteriaSet.getComplianceCriterias()) {

            // Entries for other platforms, and entries with a null platform, are left untouched
            // and do not count as found.
            if (!OsPlatform.android.equals(crit.getPlatform()))
                continue;

            if (ComplianceCriteriaType.android_root_allowed.equals(crit.getCriteriaKey())) {
                foundRootAllowed = true;
                crit.setValue(rootAllowed);
                appendActionsForComplianceCritera(ROOT_ALLOWED, crit, isAdvanceLicenseAvailable);
            } else if (ComplianceCriteriaType.general_passcode_present.equals(crit.getCriteriaKey())) {
                foundPasscodePresent = true;
                crit.setValue(passcodePresent);
                appendActionsForComplianceCritera(PASSCODE_PRESENT, crit, isAdvanceLicenseAvailable);
            } else if (ComplianceCriteriaType.general_managed.equals(crit.getCriteriaKey())) {
                foundManaged = true;
                // The stored managed field is not used. The entry always receives the true form.
                crit.setValue(BooleanParser.parseStringNumber(true));
                appendActionsForComplianceCritera(MANAGED, crit, isAdvanceLicenseAvailable);
            } else if (ComplianceCriteriaType.android_nonmarket_allowed.equals(crit.getCriteriaKey())) {
                foundNonMarketAllowed = true;
                crit.setValue(nonMarketAllowed);
                appendActionsForComplianceCritera(NON_MARKET_ALLOWED, crit, isAdvanceLicenseAvailable);
            } else if (ComplianceCriteriaType.android_adb_allowed.equals(crit.getCriteriaKey())) {
                foundAdbAllowed = true;
                crit.setValue(adbAllowed);
                appendActionsForComplianceCritera(ADB_ALLOWED, crit, isAdvanceLicenseAvailable);
            } else if (ComplianceCriteriaType.general_max_client_sync_gap.equals(crit.getCriteriaKey())) {
                foundMaxClientSyncGap = true;
                crit.setValue(maxClientSyncGap);
                appendActionsForComplianceCritera(MAX_CLIENT_SYNC_GAP, crit, isAdvanceLicenseAvailable);
            } else if (isAdvanceLicenseAvailable && ComplianceCriteriaType.general_smsec_max_scan_gap.equals(crit.getCriteriaKey())) {
                foundMaxSmsecScanGap = true;
                crit.setValue(maxSmsecScanGap);
                appendActionsForComplianceCritera(MAX_SMSEC_SCAN_GAP, crit, isAdvanceLicenseAvailable);
            } else if (isAdvanceLicenseAvailable && ComplianceCriteriaType.general_smsec_malware_allowed.equals(crit.getCriteriaKey())) {
                foundSmsecMalwareAllowed = true;
                crit.setValue(smsecMalwareAllowed);
                appendActionsForComplianceCritera(SMSEC_MALWARE_ALLOWED, crit, isAdvanceLicenseAvailable);
            } else if (isAdvanceLicenseAvailable && ComplianceCriteriaType.general_smsec_suspicious_allowed.equals(crit.getCriteriaKey())) {
                foundSmsecSuspiciousAllowed = true;
                crit.setValue(smsecSuspiciousAllowed);
                appendActionsForComplianceCritera(SMSEC_SUSPICIOUS_ALLOWED, crit, isAdvanceLicenseAvailable);
            } else if (isAdvanceLicenseAvailable && ComplianceCriteriaType.general_smsec_unwanted_allowed.equals(crit.getCriteriaKey())) {
                foundSmsecUnwantedAllowed = true;
                crit.setValue(smsecUnwantedAllowed);
                appendActionsForComplianceCritera(SMSEC_UNWANTED_ALLOWED, crit, isAdvanceLicenseAvailable);
            } else if (ComplianceCriteriaType.general_min_osversion.equals(crit.getCriteriaKey())) {
                foundMinVersion = true;
                crit.setValue(minVersion);
                appendActionsForComplianceCritera(MIN_VERSION, crit, isAdvanceLicenseAvailable);
            } else if (ComplianceCriteriaType.general_max_osversion.equals(crit.getCriteriaKey())) {
                foundMaxVersion = true;
                crit.setValue(maxVersion);
                appendActionsForComplianceCritera(MAX_VERSION, crit, isAdvanceLicenseAvailable);
            } else if (ComplianceCriteriaType.general_blacklisted_apps.equals(crit.getCriteriaKey())) {
                foundBlacklistedApps = true;
                // The string value is cleared and actions are appended before the AppReputation is
                // attached. The same order is used for all three app-list keys here and in the
                // append blocks.
                crit.setValue(null);
                appendActionsForComplianceCritera(BLACKLISTED_APP_REPUTATION, crit, isAdvanceLicenseAvailable);
                crit.setAppReputation(blacklistedAppReputation);
            } else if (ComplianceCriteriaType.general_mandatory_apps.equals(crit.getCriteriaKey())) {
                foundMandatoryApps = true;
                crit.setValue(null);
                appendActionsForComplianceCritera(MANDATORY_APP_REPUTATION, crit, isAdvanceLicenseAvailable);
                // The mandatory list is written as stored. It is not affected by the appList split
                // at the start of this method.
                crit.setAppReputation(mandatoryAppReputation);
            } else if (ComplianceCriteriaType.android_encryption_active.equals(crit.getCriteriaKey())) {
                foundEncryptionRequiered = true;
                crit.setValue(encryptionActive);
                appendActionsForComplianceCritera(ENCRYPTION_ACTIVE, crit, isAdvanceLicenseAvailable);
            } else if (ComplianceCriteriaType.general_data_roaming_enabled.equals(crit.getCriteriaKey())) {
                foundDataRoamingAllowed = true;
                crit.setValue(dataRoamingAllowed);
                appendActionsForComplianceCritera(DATA_ROAMING_ALLOWED, crit, isAdvanceLicenseAvailable);
            } else if (ComplianceCriteriaType.android_knox_container_active.equals(crit.getCriteriaKey())) {
                foundKnoxContainerActive = true;
                crit.setValue(knoxContainerActive);
                appendActionsForComplianceCritera(KNOX_CONTAINER_ACTIVE, crit, isAdvanceLicenseAvailable);
            } else if (ComplianceCriteriaType.general_min_clientversion.equals(crit.getCriteriaKey())) {
                foundMinClientVersion = true;
                crit.setValue(minClientVersion);
                appendActionsForComplianceCritera(MIN_CLIENT_VERSION, crit, isAdvanceLicenseAvailable);
            } else if (ComplianceCriteriaType.ios_app_locate_active.equals(crit.getCriteriaKey())) {
                foundLocateRequired = true;
                crit.setValue(locateRequired);
                appendActionsForComplianceCritera(LOCATE_REQUIRED, crit, isAdvanceLicenseAvailable);
            } else if (ComplianceCriteriaType.general_whitelisted_apps.equals(crit.getCriteriaKey())) {
                foundWhitelistedApps = true;
                crit.setValue(null);
                appendActionsForComplianceCritera(WHITELISTED_APP_REPUTATION, crit, isAdvanceLicenseAvailable);
                // After the split above, this is appList in whitelist mode and null otherwise, so
                // in blacklist mode an existing whitelist entry is overwritten with a null
                // AppReputation.
                crit.setAppReputation(whitelistedAppReputation);
            } else if (ComplianceCriteriaType.android_usage_access.equals(crit.getCriteriaKey())) {
                foundUsageAccess = true;
                crit.setValue(accessUsageRequired);
                appendActionsForComplianceCritera(ACCESS_USAGE_REQUIRED, crit, isAdvanceLicenseAvailable);
            } else if (ComplianceCriteriaType.general_smsec_usage_access.equals(crit.getCriteriaKey())) {
                // This smsec key has no license condition, so its entry is updated whatever
                // isAdvanceLicenseAvailable holds.
                foundSmsecUsageAccess = true;
                crit.setValue(smsecAccessUsageRequired);
                appendActionsForComplianceCritera(SMSEC_ACCESS_USAGE_REQUIRED, crit, isAdvanceLicenseAvailable);
            }
        }

        // Each missing key gets a new entry with that key, platform android, the current field
        // value and its actions, and is then added to the set. Entries for other platforms are
        // never considered, so an Android entry is added even when another platform already has
        // the key.
        if (!foundRootAllowed) {
            ComplianceCriteria crit = new ComplianceCriteria();
            crit.setCriteriaKey(ComplianceCriteriaType.android_root_allowed);
            crit.setPlatform(OsPlatform.android);
            crit.setValue(rootAllowed);
            appendActionsForComplianceCritera(ROOT_ALLOWED, crit, isAdvanceLicenseAvailable);
            complianceCriteriaSet.addComplianceCritieria(crit);
        }

        if (!foundPasscodePresent) {
            ComplianceCriteria crit = new ComplianceCriteria();
            crit.setCriteriaKey(ComplianceCriteriaType.general_passcode_present);
            crit.setValue(passcodePresent);
            crit.setPlatform(OsPlatform.android);
            appendActionsForComplianceCritera(PASSCODE_PRESENT, crit, isAdvanceLicenseAvailable);
            complianceCriteriaSet.addComplianceCritieria(crit);
        }

        if (!foundManaged) {
            ComplianceCriteria crit = new ComplianceCriteria();
            crit.setCriteriaKey(ComplianceCriteriaType.general_managed);
            crit.setPlatform(OsPlatform.android);
            // As in the loop, a new managed entry always gets the true form, not the managed
            // field.
            crit.setValue(BooleanParser.parseStringNumber(true));
            appendActionsForComplianceCritera(MANAGED, crit, isAdvanceLicenseAvailable);
            complianceCriteriaSet.addComplianceCritieria(crit);
        }

        if (!foundNonMarketAllowed) {
            ComplianceCriteria crit = new ComplianceCriteria();
            crit.setCriteriaKey(ComplianceCriteriaType.android_nonmarket_allowed);
            crit.setPlatform(OsPlatform.android);
            crit.setValue(nonMarketAllowed);
            appendActionsForComplianceCritera(NON_MARKET_ALLOWED, crit, isAdvanceLicenseAvailable);
            complianceCriteriaSet.addComplianceCritieria(crit);
        }

        if (!foundAdbAllowed) {
            ComplianceCriteria crit = new ComplianceCriteria();
            crit.setCriteriaKey(ComplianceCriteriaType.android_adb_allowed);
            crit.setPlatform(OsPlatform.android);
            crit.setValue(adbAllowed);
            appendActionsForComplianceCritera(ADB_ALLOWED, crit, isAdvanceLicenseAvailable);
            complianceCriteriaSet.addComplianceCritieria(crit);
        }

        if (!foundMinVersion) {
            ComplianceCriteria crit = new ComplianceCriteria();
            crit.setCriteriaKey(ComplianceCriteriaType.general_min_osversion);
            crit.setPlatform(OsPlatform.android);
            crit.setValue(minVersion);
            appendActionsForComplianceCritera(MIN_VERSION, crit, isAdvanceLicenseAvailable);
            complianceCriteriaSet.addComplianceCritieria(crit);
        }

        if (!foundMaxVersion) {
            ComplianceCriteria crit = new ComplianceCriteria();
            crit.setCriteriaKey(ComplianceCriteriaType.general_max_osversion);
            crit.setPlatform(OsPlatform.android);
            crit.setValue(maxVersion);
            appendActionsForComplianceCritera(MAX_VERSION, crit, isAdvanceLicenseAvailable);
            complianceCriteriaSet.addComplianceCritieria(crit);
        }

        if (!foundMaxClientSyncGap) {
            ComplianceCriteria crit = new ComplianceCriteria();
            crit.setCriteriaKey(ComplianceCriteriaType.general_max_client_sync_gap);
            crit.setPlatform(OsPlatform.android);
            crit.setValue(maxClientSyncGap);
            appendActionsForComplianceCritera(MAX_CLIENT_SYNC_GAP, crit, isAdvanceLicenseAvailable);
            complianceCriteriaSet.addComplianceCritieria(crit);
        }

        // Unlike the loop branch, this append does not test isAdvanceLicenseAvailable. Whenever
        // the loop recorded no scan-gap entry, one is added with the current value, and the flag
        // is still passed on to appendActionsForComplianceCritera.
        if (!foundMaxSmsecScanGap) {
            ComplianceCriteria crit = new ComplianceCriteria();
            crit.setCriteriaKey(ComplianceCriteriaType.general_smsec_max_scan_gap);
            crit.setPlatform(OsPlatform.android);
            crit.setValue(maxSmsecScanGap);
            appendActionsForComplianceCritera(MAX_SMSEC_SCAN_GAP, crit, isAdvanceLicenseAvailable);
            complianceCriteriaSet.addComplianceCritieria(crit);
        }

        // The malware, suspicious and unwanted appends also run whatever the license flag holds,
        // each guarded only by its found flag.
        if (!foundSmsecMalwareAllowed) {
            ComplianceCriteria crit = new ComplianceCriteria();
            crit.setCriteriaKey(ComplianceCriteriaType.general_smsec_malware_allowed);
            crit.setPlatform(OsPlatform.android);
            crit.setValue(smsecMalwareAllowed);
            appendActionsForComplianceCritera(SMSEC_MALWARE_ALLOWED, crit, isAdvanceLicenseAvailable);
            complianceCriteriaSet.addComplianceCritieria(crit);
        }

        if (!foundSmsecSuspiciousAllowed) {
            ComplianceCriteria crit = new ComplianceCriteria();
            crit.setCriteriaKey(ComplianceCriteriaType.general_smsec_suspicious_allowed);
            crit.setPlatform(OsPlatform.android);
            crit.setValue(smsecSuspiciousAllowed);
            appendActionsForComplianceCritera(SMSEC_SUSPICIOUS_ALLOWED, crit, isAdvanceLicenseAvailable);
            complianceCriteriaSet.addComplianceCritieria(crit);
        }

        if (!foundSmsecUnwantedAllowed) {
            ComplianceCriteria crit = new ComplianceCriteria();
            crit.setCriteriaKey(ComplianceCriteriaType.general_smsec_unwanted_allowed);
            crit.setPlatform(OsPlatform.android);
            crit.setValue(smsecUnwantedAllowed);
            appendActionsForComplianceCritera(SMSEC_UNWANTED_ALLOWED, crit, isAdvanceLicenseAvailable);
            complianceCriteriaSet.addComplianceCritieria(crit);
        }

        // New app-list entries get a null value, their actions and then their AppReputation.
        if (!foundBlacklistedApps) {
            ComplianceCriteria crit = new ComplianceCriteria();
            crit.setCriteriaKey(ComplianceCriteriaType.general_blacklisted_apps);
            crit.setPlatform(OsPlatform.android);
            crit.setValue(null);
            appendActionsForComplianceCritera(BLACKLISTED_APP_REPUTATION, crit, isAdvanceLicenseAvailable);
            crit.setAppReputation(blacklistedAppReputation);
            complianceCriteriaSet.addComplianceCritieria(crit);
        }

        // The mandatory list field is copied onto this new entry after its actions.
        if (!foundMandatoryApps) {
            ComplianceCriteria crit = new ComplianceCriteria();
            crit.setCriteriaKey(ComplianceCriteriaType.general_mandatory_apps);
            crit.setValue(null);
            crit.setPlatform(OsPlatform.android);
            appendActionsForComplianceCritera(MANDATORY_APP_REPUTATION, crit, isAdvanceLicenseAvailable);
            crit.setAppReputation(mandatoryAppReputation);
            complianceCriteriaSet.addComplianceCritieria(crit);
        }

        // The encryption entry is appended with the encryptionActive string, whose default is the
        // false form.
        if (!foundEncryptionRequiered) {
            ComplianceCriteria crit = new ComplianceCriteria();
            crit.setCriteriaKey(ComplianceCriteriaType.android_encryption_active);
            crit.setPlatform(OsPlatform.android);
            crit.setValue(encryptionActive);
            appendActionsForComplianceCritera(ENCRYPTION_ACTIVE, crit, isAdvanceLicenseAvailable);
            complianceCriteriaSet.addComplianceCritieria(crit);
        }

        if (!foundDataRoamingAllowed) {
            ComplianceCriteria crit = new ComplianceCriteria();
            crit.setCriteriaKey(ComplianceCriteriaType.general_data_roaming_enabled);
            crit.setPlatform(OsPlatform.android);
            crit.setValue(dataRoamingAllowed);
            appendActionsForComplianceCritera(DATA_ROAMING_ALLOWED, crit, isAdvanceLicenseAvailable);
            complianceCriteriaSet.addComplianceCritieria(crit);
        }

        // The knox entry is appended with knoxContainerActive, which defaults to the false form.
        if (!foundKnoxContainerActive) {
            ComplianceCriteria crit = new ComplianceCriteria();
            crit.setCriteriaKey(ComplianceCriteriaType.android_knox_container_active);
            crit.setPlatform(OsPlatform.android);
            crit.setValue(knoxContainerActive);
            appendActionsForComplianceCritera(KNOX_CONTAINER_ACTIVE, crit, isAdvanceLicenseAvailable);
            complianceCriteriaSet.addComplianceCritieria(crit);
        }

        // A never-loaded client version is appended as an empty string.
        if (!foundMinClientVersion) {
            ComplianceCriteria crit = new ComplianceCriteria();
            crit.setCriteriaKey(ComplianceCriteriaType.general_min_clientversion);
            crit.setPlatform(OsPlatform.android);
            crit.setValue(minClientVersion);
            appendActionsForComplianceCritera(MIN_CLIENT_VERSION, crit, isAdvanceLicenseAvailable);
            complianceCriteriaSet.addComplianceCritieria(crit);
        }

        // The location entry is created under ios_app_locate_active with platform android,
        // matching what initCriteria looks for.
        if (!foundLocateRequired) {
            ComplianceCriteria crit = new ComplianceCriteria();
            crit.setCriteriaKey(ComplianceCriteriaType.ios_app_locate_active);
            crit.setPlatform(OsPlatform.android);
            crit.setValue(locateRequired);
            appendActionsForComplianceCritera(LOCATE_REQUIRED, crit, isAdvanceLicenseAvailable);
            complianceCriteriaSet.addComplianceCritieria(crit);
        }

        // Like the other app-list entries, this new one carries the whitelist AppReputation.
        if (!foundWhitelistedApps) {
            ComplianceCriteria crit = new ComplianceCriteria();
            crit.setCriteriaKey(ComplianceCriteriaType.general_whitelisted_apps);
            crit.setPlatform(OsPlatform.android);
            crit.setValue(null);
            appendActionsForComplianceCritera(WHITELISTED_APP_REPUTATION, crit, isAdvanceLicenseAvailable);
            crit.setAppReputation(whitelistedAppReputation);
            complianceCriteriaSet.addComplianceCritieria(crit);
        }

        // A new usage-access entry takes the field value, which is the false form unless it was
        // loaded or set.
        if (!foundUsageAccess) {
            ComplianceCriteria crit = new ComplianceCriteria();
            crit.setCriteriaKey(ComplianceCriteriaType.android_usage_access);
            crit.setPlatform(OsPlatform.android);
            crit.setValue(this.accessUsageRequired);
            appendActionsForComplianceCritera(ACCESS_USAGE_REQUIRED, crit, isAdvanceLicenseAvailable);
            complianceCriteriaSet.addComplianceCritieria(crit);
        }

        // The smsec usage-access entry is appended like the others, with no license condition.
        if (!foundSmsecUsageAccess) {
            ComplianceCriteria crit = new ComplianceCriteria();
            crit.setCriteriaKey(ComplianceCriteriaType.general_smsec_usage_access);
            crit.setPlatform(OsPlatform.android);
            crit.setValue(smsecAccessUsageRequired);
            appendActionsForComplianceCritera(SMSEC_ACCESS_USAGE_REQUIRED, crit, isAdvanceLicenseAvailable);
            complianceCriteriaSet.addComplianceCritieria(crit);
        }

        // reject a minimum OS version that is above the maximum OS version
        if (minVersion != null && !"---".equals(minVersion) && maxVersion != null && !"---".equals(maxVersion)) {
            // DefaultArtifactVersion compares numeric parts as numbers, not text. minVersion 10
            // against maxVersion 9 gives a positive compareTo and throws, 8.1 against 10 passes,
            // and equal bounds such as 9 and 9 compare as zero and are accepted.
            DefaultArtifactVersion max = new DefaultArtifactVersion(maxVersion);
            DefaultArtifactVersion min = new DefaultArtifactVersion(minVersion);

            // The exception is raised after every entry above has been written into
            // complianceCriteriaSet, so a caller that catches it holds a set that already contains
            // the inconsistent values.
            if (min.compareTo(max) > 0)
                throw new MinMaxOsInconsistentException("min os and max os compliance settings are inconsistent", OsPlatform.android);

        }

    }

    /**
     * Returns the stored string as loaded or set. No conversion to boolean takes place here.
     */
    public String getRootAllowed() {
        return rootAllowed;
    }

    /**
     * May return something other than the true form if setManaged was called, but that value is
     * never written to an entry.
     */
    public String getManaged() {
        return managed;
    }

    /**
     * The new value is kept only in this field. initCriteria overwrites it with the true form on a
     * managed entry, and saveCriterias writes the true form regardless.
     */
    public void setManaged(String managed) {
        this.managed = managed;
    }

    /**
     * Managed action flags come from the actions of a managed entry on load and can be changed
     * here before a save.
     */
    public boolean isManagedActionDisallowEas() {
        return managedActionDisallowEas;
    }

    public void setManagedActionDisallowEas(boolean managedActionDisallowEas) {
        this.managedActionDisallowEas = managedActionDisallowEas;
    }

    /**
     * Stored verbatim and later written by saveCriterias to the android_root_allowed entry.
     * Passing null yields an entry with a null value.
     */
    public void setRootAllowed(String rootAllowed) {
        this.rootAllowed = rootAllowed;
    }

    /**
     * Violation-action flags for root are read from the entry's actions by initCriteria and can be
     * overridden here before a save.
     */
    public boolean isRootAllowedActionDisallowEas() {
        return rootAllowedActionDisallowEas;
    }

    public void setRootAllowedActionDisallowEas(boolean rootAllowedActionDisallowEas) {
        this.rootAllowedActionDisallowEas = rootAllowedActionDisallowEas;
    }

    /**
     * Returns the nonmarket value, which is the true form unless loaded or set otherwise.
     */
    public String getNonMarketAllowed() {
        return nonMarketAllowed;
    }

    /**
     * Unvalidated. saveCriterias copies the string into the android_nonmarket_allowed entry as
     * given.
     */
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
     * Returns the lower OS bound text or the placeholder string meaning no bound.
     */
    public String getMinVersion() {
        return minVersion;
    }

    /**
     * Ordering against maxVersion is not checked here. An inverted pair is only rejected when
     * saveCriterias runs its final comparison.
     */
    public void setMinVersion(String minVersion) {
        this.minVersion = minVersion;
    }

    /**
     * Flag for the minimum OS criterion's EAS action, written through the action helpers on save.
     */
    public boolean isMinVersionActionDisallowEas() {
        return minVersionActionDisallowEas;
    }

    public void setMinVersionActionDisallowEas(boolean minVersionActionDisallowEas) {
        this.minVersionActionDisallowEas = minVersionActionDisallowEas;
    }

    /**
     * Returns the sync gap as text, the string -1 unless loaded or set.
     */
    public String getMaxClientSyncGap() {
        return maxClientSyncGap;
    }

    /**
     * Stored as text with no numeric check. A non-number is written to the entry unchanged.
     */
    public void setMaxClientSyncGap(String maxClientSyncGap) {
        this.maxClientSyncGap = maxClientSyncGap;
    }

    /**
     * Returns the smsec scan gap text, the string -1 unless loaded or set.
     */
    public String getMaxSmsecScanGap() {
        return maxSmsecScanGap;
    }

    /**
     * An existing scan-gap entry receives this value on save only under the advance license, while
     * a missing one is appended with it in either case.
     */
    public void setMaxSmsecScanGap(String maxSmsecScanGap) {
        this.maxSmsecScanGap = maxSmsecScanGap;
    }

    /**
     * Scan-gap action flags follow the same license rule as the value when an existing entry is
     * updated.
     */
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
     * Returns the scan-gap taskbundle, the placeholder string unless changed.
     */
    public String getMaxSmsecScanGapActionTransferTaskbundle() {
        return maxSmsecScanGapActionTransferTaskbundle;
    }

    public void setMaxSmsecScanGapActionTransferTaskbundle(String maxSmsecScanGapActionTransferTaskbundle) {
        this.maxSmsecScanGapActionTransferTaskbundle = maxSmsecScanGapActionTransferTaskbundle;
    }

    /**
     * Sync-gap action flag, reset to the entry's actions whenever a sync-gap entry is loaded.
     */
    public boolean isMaxClientSyncGapActionDisallowEas() {
        return maxClientSyncGapActionDisallowEas;
    }

    public void setMaxClientSyncGapActionDisallowEas(boolean maxClientSyncGapActionDisallowEas) {
        this.maxClientSyncGapActionDisallowEas = maxClientSyncGapActionDisallowEas;
    }

    /**
     * Returns the encryption value, the false form unless loaded or set.
     */
    public String getEncryptionActive() {
        return encryptionActive;
    }

    /**
     * Stored verbatim for the android_encryption_active entry.
     */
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
     * Reads the same field as getDataRoamingAllowed. Both spellings return one shared value.
     */
    public String getdataRoamingAllowed() {
        return dataRoamingAllowed;
    }

    /**
     * Writes the same field as setDataRoamingAllowed, so whichever setter runs last wins.
     */
    public void setdataRoamingAllowed(String dataRoamingAllowed) {
        this.dataRoamingAllowed = dataRoamingAllowed;
    }

    /**
     * Same field as isDataRoamingAllowedActionDisallowEas under the other capitalisation.
     */
    public boolean isdataRoamingAllowedActionDisallowEas() {
        return dataRoamingAllowedActionDisallowEas;
    }

    /**
     * Same field as setDataRoamingAllowedActionDisallowEas.
     */
    public void setdataRoamingAllowedActionDisallowEas(boolean dataRoamingAllowedActionDisallowEas) {
        this.dataRoamingAllowedActionDisallowEas = dataRoamingAllowedActionDisallowEas;
    }

    /**
     * Returns the client version text, which is an empty string until loaded or set.
     */
    public String getMinClientVersion() {
        return minClientVersion;
    }

    /**
     * Stored verbatim. No version comparison is done for it in this class.
     */
    public void setMinClientVersion(String minClientVersion) {
        this.minClientVersion = minClientVersion;
    }

    public boolean isMinClientVersionActionDisallowEas() {
        return minClientVersionActionDisallowEas;
    }

    public void setMinClientVersionActionDisallowEas(boolean minClientVersionActionDisallowEas) {
        this.minClientVersionActionDisallowEas = minClientVersionActionDisallowEas;
    }

    /**
     * Root send-admin-mail flag, used together with the other root action fields when actions are
     * appended on save.
     */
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

    /**
     * Minimum OS send-admin-mail flag, applied to the general_min_osversion entry on save.
     */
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

    /**
     * Managed send-admin-mail flag. It is one of the four managed actions, since the managed group
     * has no taskbundle.
     */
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

    /**
     * Same field as isDataRoamingAllowedActionSendAdminMail.
     */
    public boolean isdataRoamingAllowedActionSendAdminMail() {
        return dataRoamingAllowedActionSendAdminMail;
    }

    /**
     * Same field as setDataRoamingAllowedActionSendAdminMail.
     */
    public void setdataRoamingAllowedActionSendAdminMail(boolean dataRoamingAllowedActionSendAdminMail) {
        this.dataRoamingAllowedActionSendAdminMail = dataRoamingAllowedActionSendAdminMail;
    }

    public boolean isMinClientVersionActionSendAdminMail() {
        return minClientVersionActionSendAdminMail;
    }

    public void setMinClientVersionActionSendAdminMail(boolean minClientVersionActionSendAdminMail) {
        this.minClientVersionActionSendAdminMail = minClientVersionActionSendAdminMail;
    }

    /**
     * Returns the root taskbundle name, the placeholder string unless changed.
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

    /**
     * Same field as getDataRoamingAllowedActionTransferTaskbundle.
     */
    public String getdataRoamingAllowedActionTransferTaskbundle() {
        return dataRoamingAllowedActionTransferTaskbundle;
    }

    /**
     * Same field as setDataRoamingAllowedActionTransferTaskbundle.
     */
    public void setdataRoamingAllowedActionTransferTaskbundle(String dataRoamingAllowedActionTransferTaskbundle) {
        this.dataRoamingAllowedActionTransferTaskbundle = dataRoamingAllowedActionTransferTaskbundle;
    }

    public String getMinClientVersionActionTransferTaskbundle() {
        return minClientVersionActionTransferTaskbundle;
    }

    public void setMinClientVersionActionTransferTaskbundle(String minClientVersionActionTransferTaskbundle) {
        this.minClientVersionActionTransferTaskbundle = minClientVersionActionTransferTaskbundle;
    }

    /**
     * Returns the adb value, the true form unless loaded or set.
     */
    public String getAdbAllowed() {
        return adbAllowed;
    }

    /**
     * Stored verbatim for the android_adb_allowed entry.
     */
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
     * Returns the malware value, the false form unless loaded or set.
     */
    public String getSmsecMalwareAllowed() {
        return smsecMalwareAllowed;
    }

    /**
     * On save an existing malware entry takes this value only under the advance license. A missing
     * one is appended with it either way.
     */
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

    /**
     * Returns the suspicious value, the false form unless loaded or set.
     */
    public String getSmsecSuspiciousAllowed() {
        return smsecSuspiciousAllowed;
    }

    /**
     * Follows the same license rule as the malware value when an existing entry is updated.
     */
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
     * Returns the unwanted value, which defaults to the true form, unlike malware and suspicious.
     */
    public String getSmsecUnwantedAllowed() {
        return smsecUnwantedAllowed;
    }

    /**
     * Follows the same license rule as the other smsec values when an existing entry is updated.
     */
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
     * The NAC action flags below are set by initCriteria's action helper and are reset only by a
     * later load or a setter.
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

    /**
     * Only this capitalisation exists for the data roaming NAC flag.
     */
    public boolean isDataRoamingAllowedActionDisallowNac() {
        return dataRoamingAllowedActionDisallowNac;
    }

    public void setDataRoamingAllowedActionDisallowNac(boolean dataRoamingAllowedActionDisallowNac) {
        this.dataRoamingAllowedActionDisallowNac = dataRoamingAllowedActionDisallowNac;
    }

    /**
     * Returns the upper OS bound text or the placeholder string meaning no bound.
     */
    public String getMaxVersion() {
        return maxVersion;
    }

    /**
     * Not compared with minVersion here. The check happens at the end of saveCriterias, after the
     * entries are written.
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
     * Returns the knox value, the false form unless loaded or set.
     */
    public String getKnoxContainerActive() {
        return knoxContainerActive;
    }

    /**
     * Stored verbatim for the android_knox_container_active entry.
     */
    public void setKnoxContainerActive(String knoxContainerActive) {
        this.knoxContainerActive = knoxContainerActive;
    }

    public boolean isKnoxContainerActiveActionDisallowEas() {
        return knoxContainerActiveActionDisallowEas;
    }

    public void setKnoxContainerActiveActionDisallowEas(boolean knoxContainerActiveActionDisallowEas) {
        this.knoxContainerActiveActionDisallowEas = knoxContainerActiveActionDisallowEas;
    }

    public boolean isKnoxContainerActiveActionDisallowNac() {
        return knoxContainerActiveActionDisallowNac;
    }

    public void setKnoxContainerActiveActionDisallowNac(boolean knoxContainerActiveActionDisallowNac) {
        this.knoxContainerActiveActionDisallowNac = knoxContainerActiveActionDisallowNac;
    }

    public boolean isKnoxContainerActiveActionSendAdminMail() {
        return knoxContainerActiveActionSendAdminMail;
    }

    public void setKnoxContainerActiveActionSendAdminMail(boolean knoxContainerActiveActionSendAdminMail) {
        this.knoxContainerActiveActionSendAdminMail = knoxContainerActiveActionSendAdminMail;
    }

    public String getKnoxContainerActiveActionTransferTaskbundle() {
        return knoxContainerActiveActionTransferTaskbundle;
    }

    public void setKnoxContainerActiveActionTransferTaskbundle(String knoxContainerActiveActionTransferTaskbundle) {
        this.knoxContainerActiveActionTransferTaskbundle = knoxContainerActiveActionTransferTaskbundle;
    }

    /**
     * The SME action flags below are read and written like the EAS and NAC ones.
     */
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

    /**
     * The parameter name differs, but the value lands in adbAllowedActionDisallowSME like any
     * other setter.
     */
    public void setAdbAllowedActionDisallowSME(boolean disallowAdbSME) {
        this.adbAllowedActionDisallowSME = disallowAdbSME;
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
     * Shares its field with getdataRoamingAllowed.
     */
    public String getDataRoamingAllowed() {
        return dataRoamingAllowed;
    }

    /**
     * Shares its field with setdataRoamingAllowed.
     */
    public void setDataRoamingAllowed(String dataRoamingAllowed) {
        this.dataRoamingAllowed = dataRoamingAllowed;
    }

    public boolean isDataRoamingAllowedActionDisallowEas() {
        return dataRoamingAllowedActionDisallowEas;
    }

    public void setDataRoamingAllowedActionDisallowEas(boolean dataRoamingAllowedActionDisallowEas) {
        this.dataRoamingAllowedActionDisallowEas = dataRoamingAllowedActionDisallowEas;
    }


    /**
     * Only this capitalisation exists for the data roaming SME flag.
     */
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

    /**
     * Shares its field with getdataRoamingAllowedActionTransferTaskbundle.
     */
    public String getDataRoamingAllowedActionTransferTaskbundle() {
        return dataRoamingAllowedActionTransferTaskbundle;
    }

    public void setDataRoamingAllowedActionTransferTaskbundle(String dataRoamingAllowedActionTransferTaskbundle) {
        this.dataRoamingAllowedActionTransferTaskbundle = dataRoamingAllowedActionTransferTaskbundle;
    }

    public boolean isKnoxContainerActiveActionDisallowSME() {
        return knoxContainerActiveActionDisallowSME;
    }

    public void setKnoxContainerActiveActionDisallowSME(boolean knoxContainerActiveActionDisallowSME) {
        this.knoxContainerActiveActionDisallowSME = knoxContainerActiveActionDisallowSME;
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
     * Returns the location value, which is saved under the ios_app_locate_active key.
     */
    public String getLocateRequired() {
        return locateRequired;
    }

    /**
     * Stored verbatim. saveCriterias writes it to an Android entry keyed ios_app_locate_active.
     */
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
     * After saveCriterias this is appList when appListMode is the blacklist type and null
     * otherwise, regardless of what was set before.
     */
    public AppReputation getBlacklistedAppReputation() {
        return blacklistedAppReputation;
    }

    /**
     * A value set here lasts only until the next save, which first clears it and may refill it
     * from appList. The next initCriteria call uses it when choosing appList if no whitelist is
     * present.
     */
    public void setBlacklistedAppReputation(AppReputation blacklistedAppReputation) {
        this.blacklistedAppReputation = blacklistedAppReputation;
    }

    /**
     * Blacklist action flags are reset to false by saveCriterias and then refilled from appList in
     * blacklist mode, so values set here are lost on save.
     */
    public boolean isBlacklistedAppReputationActionDisallowEas() {
        return blacklistedAppReputationActionDisallowEas;
    }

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

    /**
     * Reset to the placeholder on save. In whitelist mode with no appList, it receives appList's
     * taskbundle instead of the whitelist field.
     */
    public String getBlacklistedAppReputationActionTransferTaskbundle() {
        return blacklistedAppReputationActionTransferTaskbundle;
    }

    public void setBlacklistedAppReputationActionTransferTaskbundle(String blacklistedAppReputationActionTransferTaskbundle) {
        this.blacklistedAppReputationActionTransferTaskbundle = blacklistedAppReputationActionTransferTaskbundle;
    }

    /**
     * After saveCriterias this is appList when appListMode is not the blacklist type, and null
     * otherwise.
     */
    public AppReputation getWhitelistedAppReputation() {
        return whitelistedAppReputation;
    }

    /**
     * A non-null value here makes the next initCriteria call pick the whitelist for appList.
     * saveCriterias overwrites it from appList.
     */
    public void setWhitelistedAppReputation(AppReputation whitelistedAppReputation) {
        this.whitelistedAppReputation = whitelistedAppReputation;
    }

    /**
     * Whitelist action flags are reset on save and refilled from appList only in whitelist mode.
     */
    public boolean isWhitelistedAppReputationActionDisallowEas() {
        return whitelistedAppReputationActionDisallowEas;
    }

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
     * Reset to the placeholder on save. It takes appList's taskbundle only when whitelist mode has
     * a non-null appList.
     */
    public String getWhitelistedAppReputationActionTransferTaskbundle() {
        return whitelistedAppReputationActionTransferTaskbundle;
    }

    public void setWhitelistedAppReputationActionTransferTaskbundle(String whitelistedAppReputationActionTransferTaskbundle) {
        this.whitelistedAppReputationActionTransferTaskbundle = whitelistedAppReputationActionTransferTaskbundle;
    }

    /**
     * Returns the mandatory list, which is written to the general_mandatory_apps entry as stored.
     */
    public AppReputation getMandatoryAppReputation() {
        return mandatoryAppReputation;
    }

    /**
     * Unaffected by the appList split, so a value set here is what saveCriterias writes.
     */
    public void setMandatoryAppReputation(AppReputation mandatoryAppReputation) {
        this.mandatoryAppReputation = mandatoryAppReputation;
    }

    /**
     * Mandatory action flags are not reset by saveCriterias, so they keep their last loaded or set
     * values.
     */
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
     * Returns the usage-access value under android_usage_access.
     */
    public String getAccessUsageRequired() {
        return accessUsageRequired;
    }

    /**
     * Stored verbatim. The entry is updated on save with no license condition.
     */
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
     * Returns the smsec usage-access value, the false form unless loaded or set.
     */
    public String getSmsecAccessUsageRequired() {
        return smsecAccessUsageRequired;
    }

    /**
     * Unlike the other smsec values, an existing entry takes this value on save whatever the
     * license flag holds.
     */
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
     * Returns the passcode value, the true form unless loaded or set.
     */
    public String getPasscodePresent() {
        return passcodePresent;
    }

    /**
     * Stored verbatim for the general_passcode_present entry on save.
     */
    public void setPasscodePresent(String passcodePresent) {
        this.passcodePresent = passcodePresent;
    }

    /**
     * Passcode action flags come from the entry's actions on load and are handed to the action
     * helper on save.
     */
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
}
