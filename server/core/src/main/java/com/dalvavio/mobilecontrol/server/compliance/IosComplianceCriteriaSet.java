/*
 * Holds one iOS compliance policy as text values, each paired with violation-action flags and, for
 * most criteria, a transfer-taskbundle string, and converts it to and from a list of
 * ComplianceCriteria records. initCriteria is called once per stored criterion: it matches the
 * criteria key, copies the value into the matching field and hands the criterion's actions to the
 * inherited checkActionsForComplianceCriteria under the group's name constant. After every such
 * call it recomputes the inherited appList fields, taking the whitelist reputation when present
 * and the blacklist one otherwise. saveCriterias runs the other way. It splits appList back into
 * the whitelist or blacklist fields, writes every value into the iOS criteria of the given set,
 * and creates any criterion that is missing. It finishes by rejecting a minimum OS version that
 * compares above the maximum.
 */
package com.dalvavio.mobilecontrol.server.compliance;

import com.dalvavio.mobilecontrol.server.appreputation.AppReputation;
import com.dalvavio.mobilecontrol.server.exception.MinMaxOsInconsistentException;
import com.dalvavio.mobilecontrol.server.os.OsPlatform;
import com.dalvavio.mobilecontrol.server.tools.BooleanParser;

import java.util.ArrayList;

import org.apache.maven.artifact.versioning.DefaultArtifactVersion;

/**
 * Extends PlatformComplianceCriteriaSet, which supplies appList, appListMode and the appList
 * action fields that initCriteria fills and saveCriterias reads, plus the inherited check and
 * append helpers called with the name constants below.
 */
public class IosComplianceCriteriaSet extends PlatformComplianceCriteriaSet {

    /**
     * Each of these names equals the prefix of one field group below. It is the key that
     * initCriteria passes to checkActionsForComplianceCriteria and saveCriterias passes to
     * appendActionsForComplianceCritera for the criterion handled in the same branch.
     */
    private static final String WHITELISTED_APP_REPUTATION = "whitelistedAppReputation";
    private static final String MIN_CLIENT_VERSION = "minClientVersion";
    private static final String LOCATE_REQUIRED = "locateRequired";
    private static final String DATA_ROAMING_ALLOWED = "dataRoamingAllowed";
    private static final String VOICE_ROAMING_ALLOWED = "voiceRoamingAllowed";
    private static final String ENCRYPTION_ACTIVE = "encryptionActive";
    private static final String MANDATORY_APP_REPUTATION = "mandatoryAppReputation";
    private static final String BLACKLISTED_APP_REPUTATION = "blacklistedAppReputation";
    private static final String MAX_CLIENT_SYNC_GAP = "maxClientSyncGap";
    private static final String MAX_VERSION = "maxVersion";
    private static final String MIN_VERSION = "minVersion";
    private static final String MAX_APP_SYNC_GAP = "maxAppSyncGap";
    private static final String MANAGED = "managed";
    private static final String PASSCODE_PRESENT = "passcodePresent";
    private static final String JAILBREAK_ALLOWED = "jailbreakAllowed";

    /**
     * The marker "---" has two roles: it is the initial transfer-taskbundle value of every group
     * that has one, and it is the unset value of minVersion and maxVersion. saveCriterias skips
     * the OS-version range check when either version equals it, so changing this string changes
     * both meanings at once.
     */
    private static final String DEFAULT_TRANSFER_TASKBUNDLE = "---";

    /**
     * Each criterion group follows the same pattern: a value kept as text, four boolean action
     * flags, and usually a transfer-taskbundle string that starts as the marker. The constructor
     * sets the value; initCriteria and the setters replace it.
     */
    private String jailbreakAllowed;
    private boolean jailbreakAllowedActionDisallowEas;
    private boolean jailbreakAllowedActionDisallowNac;
    private boolean jailbreakAllowedActionDisallowSME;
    private boolean jailbreakAllowedActionSendAdminMail;
    private String jailbreakAllowedActionTransferTaskbundle = DEFAULT_TRANSFER_TASKBUNDLE;


    /**
     * Starts as the "---" marker, which means no lower bound for the range check in saveCriterias.
     * Any other non-null value is parsed there with DefaultArtifactVersion and compared against
     * maxVersion.
     */
    private String minVersion;
    private boolean minVersionActionDisallowEas;
    private boolean minVersionActionDisallowNac;
    private boolean minVersionActionDisallowSME;
    private boolean minVersionActionSendAdminMail;
    private String minVersionActionTransferTaskbundle = DEFAULT_TRANSFER_TASKBUNDLE;

    /**
     * Starts as the "---" marker, which means no upper bound. Together with minVersion it forms
     * the only pair of fields this class checks against each other.
     */
    private String maxVersion;
    private boolean maxVersionActionDisallowEas;
    private boolean maxVersionActionDisallowNac;
    private boolean maxVersionActionDisallowSME;
    private boolean maxVersionActionSendAdminMail;
    private String maxVersionActionTransferTaskbundle = DEFAULT_TRANSFER_TASKBUNDLE;

    /**
     * Kept as text and never parsed in this class; saveCriterias writes it back to the
     * general_max_client_sync_gap criterion exactly as stored.
     */
    private String maxClientSyncGap;
    private boolean maxClientSyncGapActionDisallowEas;
    private boolean maxClientSyncGapActionDisallowNac;
    private boolean maxClientSyncGapActionDisallowSME;
    private boolean maxClientSyncGapActionSendAdminMail;
    private String maxClientSyncGapActionTransferTaskbundle = DEFAULT_TRANSFER_TASKBUNDLE;

    /**
     * Stored under the ios_max_app_sync_gap key. In saveCriterias its presence is tracked by the
     * flag foundMaxMdmSyncGap.
     */
    private String maxAppSyncGap;
    private boolean maxAppSyncGapActionDisallowEas;
    private boolean maxAppSyncGapActionDisallowNac;
    private boolean maxAppSyncGapActionDisallowSME;
    private boolean maxAppSyncGapActionSendAdminMail;
    private String maxAppSyncGapActionTransferTaskbundle = DEFAULT_TRANSFER_TASKBUNDLE;

    /**
     * Stays null until a general_blacklisted_apps criterion supplies a reputation. initCriteria
     * mirrors it into the inherited appList only while whitelistedAppReputation is null, and
     * saveCriterias clears it and rebuilds it from appList.
     */
    private AppReputation blacklistedAppReputation;
    private boolean blacklistedAppReputationActionDisallowEas;
    private boolean blacklistedAppReputationActionDisallowNac;
    private boolean blacklistedAppReputationActionDisallowSME;
    private boolean blacklistedAppReputationActionSendAdminMail;
    private String blacklistedAppReputationActionTransferTaskbundle = DEFAULT_TRANSFER_TASKBUNDLE;

    /**
     * A non-null value here takes precedence in the appList recompute at the end of every
     * initCriteria call. saveCriterias clears it and refills it only when appListMode is not the
     * blacklist mode.
     */
    private AppReputation whitelistedAppReputation;
    private boolean whitelistedAppReputationActionDisallowEas;
    private boolean whitelistedAppReputationActionDisallowNac;
    private boolean whitelistedAppReputationActionDisallowSME;
    private boolean whitelistedAppReputationActionSendAdminMail;
    private String whitelistedAppReputationActionTransferTaskbundle = DEFAULT_TRANSFER_TASKBUNDLE;

    /**
     * Kept apart from the inherited appList: initCriteria stores it directly, and saveCriterias
     * attaches it to the general_mandatory_apps criterion without the reset applied to the other
     * two reputations.
     */
    private AppReputation mandatoryAppReputation;
    private boolean mandatoryAppReputationActionDisallowEas;
    private boolean mandatoryAppReputationActionDisallowNac;
    private boolean mandatoryAppReputationActionDisallowSME;
    private boolean mandatoryAppReputationActionSendAdminMail;
    private String mandatoryAppReputationActionTransferTaskbundle = DEFAULT_TRANSFER_TASKBUNDLE;

    /**
     * This group has no transfer-taskbundle field, unlike the other criterion groups in this
     * class.
     */
    private String managed;
    private boolean managedActionDisallowEas;
    private boolean managedActionDisallowNac;
    private boolean managedActionDisallowSME;
    private boolean managedActionSendAdminMail;

    /**
     * Saved under the general_passcode_present key; the constructor starts it at the true
     * encoding.
     */
    private String passcodePresent;
    private boolean passcodePresentActionDisallowEas;
    private boolean passcodePresentActionDisallowNac;
    private boolean passcodePresentActionDisallowSME;
    private boolean passcodePresentActionSendAdminMail;
    private String passcodePresentActionTransferTaskbundle = DEFAULT_TRANSFER_TASKBUNDLE;

    /**
     * Saved under the ios_encryption_active key. In saveCriterias its presence is tracked by
     * foundEncryptionRequiered.
     */
    private String encryptionActive;
    private boolean encryptionActiveActionDisallowEas;
    private boolean encryptionActiveActionDisallowNac;
    private boolean encryptionActiveActionDisallowSME;
    private boolean encryptionActiveActionSendAdminMail;
    private String encryptionActiveActionTransferTaskbundle = DEFAULT_TRANSFER_TASKBUNDLE;

    /**
     * Saved under general_voice_roaming_enabled; the constructor starts it at the true encoding.
     */
    private String voiceRoamingAllowed;
    private boolean voiceRoamingAllowedActionDisallowEas;
    private boolean voiceRoamingAllowedActionDisallowNac;
    private boolean voiceRoamingAllowedActionDisallowSME;
    private boolean voiceRoamingAllowedActionSendAdminMail;
    private String voiceRoamingAllowedActionTransferTaskbundle = DEFAULT_TRANSFER_TASKBUNDLE;

    /**
     * Saved under general_data_roaming_enabled; the constructor starts it at the true encoding.
     */
    private String dataRoamingAllowed;
    private boolean dataRoamingAllowedActionDisallowEas;
    private boolean dataRoamingAllowedActionDisallowNac;
    private boolean dataRoamingAllowedActionDisallowSME;
    private boolean dataRoamingAllowedActionSendAdminMail;
    private String dataRoamingAllowedActionTransferTaskbundle = DEFAULT_TRANSFER_TASKBUNDLE;

    /**
     * Saved as text under general_min_clientversion. Unlike the OS versions, this class never
     * parses or compares it.
     */
    private String minClientVersion;
    private boolean minClientVersionActionDisallowEas;
    private boolean minClientVersionActionDisallowNac;
    private boolean minClientVersionActionDisallowSME;
    private boolean minClientVersionActionSendAdminMail;
    private String minClientVersionActionTransferTaskbundle = DEFAULT_TRANSFER_TASKBUNDLE;

    /**
     * Saved under ios_app_locate_active; the constructor starts it at the false encoding.
     */
    private String locateRequired;
    private boolean locateRequiredActionDisallowEas;
    private boolean locateRequiredActionDisallowNac;
    private boolean locateRequiredActionDisallowSME;
    private boolean locateRequiredActionSendAdminMail;
    private String locateRequiredActionTransferTaskbundle = DEFAULT_TRANSFER_TASKBUNDLE;

    /**
     * Sets the values that saveCriterias writes out for any criterion that neither initCriteria
     * nor a setter has changed. A newly built set that is saved at once therefore produces all
     * fifteen iOS criteria with these defaults.
     */
    public IosComplianceCriteriaSet () {
        super();
        // Boolean settings are stored as the String returned by BooleanParser.parseStringNumber
        // rather than as Java booleans. This keeps them the same type as the values initCriteria
        // copies from ComplianceCriteria.
        this.managed = BooleanParser.parseStringNumber(true);
        this.jailbreakAllowed = BooleanParser.parseStringNumber(false);
        // The OS-version bounds reuse the "---" marker, so a fresh set passes the min/max check in
        // saveCriterias without any parsing.
        this.minVersion = DEFAULT_TRANSFER_TASKBUNDLE;
        this.maxVersion = DEFAULT_TRANSFER_TASKBUNDLE;
        // Both sync gaps start as the text "-1" and are carried through unchanged by this class.
        this.maxClientSyncGap = "-1";
        this.maxAppSyncGap = "-1";
        this.passcodePresent = BooleanParser.parseStringNumber(true);
        this.encryptionActive = BooleanParser.parseStringNumber(false);
        this.voiceRoamingAllowed = BooleanParser.parseStringNumber(true);
        this.dataRoamingAllowed = BooleanParser.parseStringNumber(true);
        // Starts empty and is written out as it is if no criterion replaces it.
        this.minClientVersion = "";
        // The inherited appList starts null. The first initCriteria call reassigns it: to the
        // whitelist reputation if one has been loaded, otherwise to the blacklist reputation,
        // which may also be null.
        this.appList = null;
        this.blacklistedAppReputation = null;
        this.whitelistedAppReputation = null;
        this.mandatoryAppReputation = null;
        this.locateRequired = BooleanParser.parseStringNumber(false);
    }

    /**
     * Called once per stored criterion. At most one group is updated per call, chosen by criteria
     * key in an if/else chain, and the inherited app-list fields are recomputed afterwards. The
     * platform of crit is not examined here, so the caller decides which criteria reach this set.
     * A key that matches no branch leaves every group as it was but still triggers the recompute.
     */
    @Override
    public void initCriteria (ComplianceCriteria crit) throws Exception {

        // The value is copied verbatim; nothing is parsed or validated at load time. The paired
        // call gives the inherited helper the group name together with the criterion's violation
        // actions.
        if (ComplianceCriteriaType.ios_jailbreak_allowed.equals(crit.getCriteriaKey())) {
            this.jailbreakAllowed = crit.getValue();
            this.checkActionsForComplianceCriteria(JAILBREAK_ALLOWED, crit.getComplianceViolationActions());
        } else if (ComplianceCriteriaType.general_passcode_present.equals(crit.getCriteriaKey())) {
            this.passcodePresent = crit.getValue();
            this.checkActionsForComplianceCriteria(PASSCODE_PRESENT, crit.getComplianceViolationActions());
        } else if (ComplianceCriteriaType.general_managed.equals(crit.getCriteriaKey())) {
            this.managed = BooleanParser.parseStringNumber(true);
            this.checkActionsForComplianceCriteria(MANAGED, crit.getComplianceViolationActions());
        } else if (ComplianceCriteriaType.ios_max_app_sync_gap.equals(crit.getCriteriaKey())) {
            this.maxAppSyncGap = crit.getValue();
            this.checkActionsForComplianceCriteria(MAX_APP_SYNC_GAP, crit.getComplianceViolationActions());
        } else if (ComplianceCriteriaType.general_min_osversion.equals(crit.getCriteriaKey())) {
            // Version strings are only parsed later, by the range check in saveCriterias, so a
            // minVersion above maxVersion is accepted here and is only rejected on save.
            this.minVersion = crit.getValue();
            this.checkActionsForComplianceCriteria(MIN_VERSION, crit.getComplianceViolationActions());
        } else if (ComplianceCriteriaType.general_max_osversion.equals(crit.getCriteriaKey())) {
            this.maxVersion = crit.getValue();
            this.checkActionsForComplianceCriteria(MAX_VERSION, crit.getComplianceViolationActions());
        } else if (ComplianceCriteriaType.general_max_client_sync_gap.equals(crit.getCriteriaKey())) {
            this.maxClientSyncGap = crit.getValue();
            this.checkActionsForComplianceCriteria(MAX_CLIENT_SYNC_GAP, crit.getComplianceViolationActions());
        } else if (ComplianceCriteriaType.general_blacklisted_apps.equals(crit.getCriteriaKey())) {
            // For the three app-reputation keys the criterion's value string is not read. Only its
            // actions and its AppReputation are used, and the actions are checked before the
            // reputation is stored.
            this.checkActionsForComplianceCriteria(BLACKLISTED_APP_REPUTATION, crit.getComplianceViolationActions());
            this.blacklistedAppReputation = crit.getAppReputation();
        } else if (ComplianceCriteriaType.general_mandatory_apps.equals(crit.getCriteriaKey())) {
            // The mandatory reputation is not part of the whitelist/blacklist choice below, so
            // loading it never changes appListMode.
            this.checkActionsForComplianceCriteria(MANDATORY_APP_REPUTATION, crit.getComplianceViolationActions());
            this.mandatoryAppReputation = crit.getAppReputation();
        } else if (ComplianceCriteriaType.ios_encryption_active.equals(crit.getCriteriaKey())) {
            this.encryptionActive = crit.getValue();
            this.checkActionsForComplianceCriteria(ENCRYPTION_ACTIVE, crit.getComplianceViolationActions());
        } else if (ComplianceCriteriaType.general_voice_roaming_enabled.equals(crit.getCriteriaKey())) {
            this.voiceRoamingAllowed = crit.getValue();
            this.checkActionsForComplianceCriteria(VOICE_ROAMING_ALLOWED, crit.getComplianceViolationActions());
        } else if (ComplianceCriteriaType.general_data_roaming_enabled.equals(crit.getCriteriaKey())) {
            this.dataRoamingAllowed = crit.getValue();
            this.checkActionsForComplianceCriteria(DATA_ROAMING_ALLOWED, crit.getComplianceViolationActions());
        } else if (ComplianceCriteriaType.ios_app_locate_active.equals(crit.getCriteriaKey())) {
            this.locateRequired = crit.getValue();
            this.checkActionsForComplianceCriteria(LOCATE_REQUIRED, crit.getComplianceViolationActions());
        } else if (ComplianceCriteriaType.general_min_clientversion.equals(crit.getCriteriaKey())) {
            this.minClientVersion = crit.getValue();
            this.checkActionsForComplianceCriteria(MIN_CLIENT_VERSION, crit.getComplianceViolationActions());
        }  else if (ComplianceCriteriaType.general_whitelisted_apps.equals(crit.getCriteriaKey())) {
            this.checkActionsForComplianceCriteria(WHITELISTED_APP_REPUTATION, crit.getComplianceViolationActions());
            // Once a whitelist reputation is stored here, every later initCriteria call keeps
            // whitelist mode, even one that loads a blacklist afterwards.
            this.whitelistedAppReputation = crit.getAppReputation();
        }

        // if both app reputation modes (whitelist and blacklist) are active
        // we use the whitelist app reputation and its violation actions
        if (whitelistedAppReputation != null) {
            // Runs after every call, whatever key matched, so appList always reflects the
            // reputations loaded so far. For example, if a whitelist criterion arrives first and a
            // blacklist criterion second, the second call still finds whitelistedAppReputation
            // non-null and keeps whitelist mode. The flags and the bundle string are copied by
            // value at this moment, so later setter calls on the whitelist fields reach appList
            // only on the next initCriteria call.
            this.appListMode = ComplianceCriteriaType.general_whitelisted_apps;
            this.appList = whitelistedAppReputation;
            this.appListActionDisallowEas = this.whitelistedAppReputationActionDisallowEas;
            this.appListActionDisallowNac = this.whitelistedAppReputationActionDisallowNac;
            this.appListActionDisallowSME = this.whitelistedAppReputationActionDisallowSME;
            this.appListActionSendAdminMail = this.whitelistedAppReputationActionSendAdminMail;
            this.appListActionTransferTaskbundle = this.whitelistedAppReputationActionTransferTaskbundle;
        } else {
            // Without a whitelist the mode is blacklist even when blacklistedAppReputation is also
            // null, so appList can be null here. The blacklist action values are copied either
            // way.
            this.appListMode = ComplianceCriteriaType.general_blacklisted_apps;
            this.appList = blacklistedAppReputation;
            this.appListActionDisallowEas = this.blacklistedAppReputationActionDisallowEas;
            this.appListActionDisallowNac = this.blacklistedAppReputationActionDisallowNac;
            this.appListActionDisallowSME = this.blacklistedAppReputationActionDisallowSME;
            this.appListActionSendAdminMail = this.blacklistedAppReputationActionSendAdminMail;
            this.appListActionTransferTaskbundle = this.blacklistedAppReputationActionTransferTaskbundle;
        }
    }

    /**
     * Reverses initCriteria: it writes this object's state into complianceCriteriaSet, changing
     * only criteria whose platform is OsPlatform.ios. It then adds any of the fifteen iOS keys it
     * did not find, and finally checks the OS-version range. isAdvanceLicenseAvailable is not read
     * here; it is only forwarded to appendActionsForComplianceCritera for each criterion.
     */
    @Override
    public void saveCriterias (ComplianceCriteriaSet complianceCriteriaSet,
                               Boolean isAdvanceLicenseAvailable) throws Exception {
        // One flag per key. The loop sets a flag when an existing iOS criterion with that key is
        // found, and the blocks after the loop create a criterion only for keys whose flag is
        // still false.
        boolean foundManaged = false;
        boolean foundJailbreakAllowed = false;
        boolean foundMaxMdmSyncGap = false;
        boolean foundMinVersion = false;
        boolean foundMaxVersion = false;
        boolean foundMaxClientSyncGap = false;
        boolean foundPasscodePresent = false;
        boolean foundEncryptionRequiered = false;
        boolean foundVoiceRoamingAllowed = false;
        boolean foundDataRoamingAllowed = false;
        boolean foundMinClientVersion = false;
        boolean foundLocateRequired = false;
        boolean foundBlacklistedApps = false;
        boolean foundWhitelistedApps = false;
        boolean foundMandatoryApps = false;

        // The whitelist and blacklist fields are cleared before being rebuilt from the inherited
        // appList, so whatever initCriteria or the setters left in them is discarded. Only the
        // side selected by appListMode gets a reputation and flags back; the other side keeps a
        // null reputation and false flags.
        blacklistedAppReputationActionDisallowEas = false;
        blacklistedAppReputationActionDisallowNac = false;
        blacklistedAppReputationActionDisallowSME = false;
        blacklistedAppReputationActionSendAdminMail = false;
        blacklistedAppReputationActionTransferTaskbundle = "---";

        whitelistedAppReputationActionDisallowEas = false;
        whitelistedAppReputationActionDisallowNac = false;
        whitelistedAppReputationActionDisallowSME = false;
        whitelistedAppReputationActionSendAdminMail = false;
        whitelistedAppReputationActionTransferTaskbundle = "---";

        blacklistedAppReputation = null;
        whitelistedAppReputation = null;

        // Only an appListMode equal to general_blacklisted_apps selects the blacklist side; any
        // other mode, including null, takes the else branch. For example, after initCriteria
        // loaded only a blacklist reputation, appListMode is general_blacklisted_apps and appList
        // is that reputation, so it returns to blacklistedAppReputation with its flags.
        if (ComplianceCriteriaType.general_blacklisted_apps.equals(appListMode)) {
            blacklistedAppReputation = appList;
            blacklistedAppReputationActionDisallowEas = appListActionDisallowEas;
            blacklistedAppReputationActionDisallowNac = appListActionDisallowNac;
            blacklistedAppReputationActionDisallowSME = appListActionDisallowSME;
            blacklistedAppReputationActionSendAdminMail = appListActionSendAdminMail;
            blacklistedAppReputationActionTransferTaskbundle = appListActionTransferTaskbundle;
        } else {
            whitelistedAppReputation = appList;
            whitelistedAppReputationActionDisallowEas = appListActionDisallowEas;
            whitelistedAppReputationActionDisallowNac = appListActionDisallowNac;
            whitelistedAppReputationActionDisallowSME = appListActionDisallowSME;
            whitelistedAppReputationActionSendAdminMail = appListActionSendAdminMail;
            if (whitelistedAppReputation == null) {
                blacklistedAppReputationActionTransferTaskbundle = appListActionTransferTaskbundle;
            } else {
                whitelistedAppReputationActionTransferTaskbundle = appListActionTransferTaskbundle;
            }
        }

        // A null list is replaced by an empty one so that the loop has something to walk. The loop
        // then runs zero times, every found flag stays false, and all fifteen iOS criteria are
        // created below.
        if (complianceCriteriaSet.getComplianceCriterias() == null) {
            complianceCriteriaSet.setComplianceCriterias(new ArrayList<>());
        }

        // Criteria for other platforms are left untouched. If the set holds two iOS criteria with
        // the same key, both are overwritten with the same value and both get actions appended,
        // and no extra criterion is created for that key.
        for (ComplianceCriteria crit : complianceCriteriaSet.getComplianceCriterias()) {
            if (OsPlatform.ios.equals(crit.getPlatform())) {
                if (ComplianceCriteriaType.ios_jailbreak_allowed.equals(crit.getCriteriaKey())) {
                    foundJailbreakAllowed = true;
                    // Existing criteria are updated in place, so whatever identity or extra data
                    // the caller's objects carry is kept; only the value, the actions and, for app
                    // lists, the reputation change.
                    crit.setValue(jailbreakAllowed);
                    appendActionsForComplianceCritera(JAILBREAK_ALLOWED, crit, isAdvanceLicenseAvailable);
                } else if (ComplianceCriteriaType.general_passcode_present.equals(crit.getCriteriaKey())) {
                    foundPasscodePresent = true;
                    crit.setValue(passcodePresent);
                    appendActionsForComplianceCritera(PASSCODE_PRESENT, crit, isAdvanceLicenseAvailable);
                } else if (ComplianceCriteriaType.general_managed.equals(crit.getCriteriaKey())) {
                    foundManaged = true;
                    crit.setValue(BooleanParser.parseStringNumber(true));
                    appendActionsForComplianceCritera(MANAGED, crit, isAdvanceLicenseAvailable);
                } else if (ComplianceCriteriaType.ios_max_app_sync_gap.equals(crit.getCriteriaKey())) {
                    foundMaxMdmSyncGap = true;
                    crit.setValue(maxAppSyncGap);
                    appendActionsForComplianceCritera(MAX_APP_SYNC_GAP, crit, isAdvanceLicenseAvailable);
                } else if (ComplianceCriteriaType.general_max_client_sync_gap.equals(crit.getCriteriaKey())) {
                    foundMaxClientSyncGap = true;
                    crit.setValue(maxClientSyncGap);
                    appendActionsForComplianceCritera(MAX_CLIENT_SYNC_GAP, crit, isAdvanceLicenseAvailable);
                } else if (ComplianceCriteriaType.general_min_osversion.equals(crit.getCriteriaKey())) {
                    foundMinVersion = true;
                    crit.setValue(minVersion);
                    appendActionsForComplianceCritera(MIN_VERSION, crit, isAdvanceLicenseAvailable);
                } else if (ComplianceCriteriaType.general_max_osversion.equals(crit.getCriteriaKey())) {
                    foundMaxVersion = true;
                    crit.setValue(maxVersion);
                    appendActionsForComplianceCritera(MAX_VERSION, crit, isAdvanceLicenseAvailable);
                } else if (ComplianceCriteriaType.general_blacklisted_apps.equals(crit.getCriteriaKey())) {
                    // App-reputation criteria carry no value string. The value is set to null and
                    // the reputation object is attached after the actions are appended.
                    foundBlacklistedApps = true;
                    crit.setValue(null);
                    appendActionsForComplianceCritera(BLACKLISTED_APP_REPUTATION, crit, isAdvanceLicenseAvailable);
                    // In whitelist mode blacklistedAppReputation is null after the reset above, so
                    // the stored blacklist criterion gets a null reputation.
                    crit.setAppReputation(blacklistedAppReputation);
                } else if (ComplianceCriteriaType.general_mandatory_apps.equals(crit.getCriteriaKey())) {
                    foundMandatoryApps = true;
                    crit.setValue(null);
                    appendActionsForComplianceCritera(MANDATORY_APP_REPUTATION, crit, isAdvanceLicenseAvailable);
                    // The mandatory reputation is written back exactly as it was loaded or set,
                    // because saveCriterias never resets it.
                    crit.setAppReputation(mandatoryAppReputation);
                } else if (ComplianceCriteriaType.ios_encryption_active.equals(crit.getCriteriaKey())) {
                    foundEncryptionRequiered = true;
                    crit.setValue(encryptionActive);
                    appendActionsForComplianceCritera(ENCRYPTION_ACTIVE, crit, isAdvanceLicenseAvailable);
                } else if (ComplianceCriteriaType.general_voice_roaming_enabled.equals(crit.getCriteriaKey())) {
                    foundVoiceRoamingAllowed = true;
                    crit.setValue(voiceRoamingAllowed);
                    appendActionsForComplianceCritera(VOICE_ROAMING_ALLOWED, crit, isAdvanceLicenseAvailable);
                } else if (ComplianceCriteriaType.general_data_roaming_enabled.equals(crit.getCriteriaKey())) {
                    foundDataRoamingAllowed = true;
                    crit.setValue(dataRoamingAllowed);
                    appendActionsForComplianceCritera(DATA_ROAMING_ALLOWED, crit, isAdvanceLicenseAvailable);
                } else if (ComplianceCriteriaType.ios_app_locate_active.equals(crit.getCriteriaKey())) {
                    foundLocateRequired = true;
                    crit.setValue(locateRequired);
                    appendActionsForComplianceCritera(LOCATE_REQUIRED, crit, isAdvanceLicenseAvailable);
                } else if (ComplianceCriteriaType.general_min_clientversion.equals(crit.getCriteriaKey())) {
                    foundMinClientVersion = true;
                    crit.setValue(minClientVersion);
                    appendActionsForComplianceCritera(MIN_CLIENT_VERSION, crit, isAdvanceLicenseAvailable);
                } else if (ComplianceCriteriaType.general_whitelisted_apps.equals(crit.getCriteriaKey())) {
                    foundWhitelistedApps = true;
                    crit.setValue(null);
                    appendActionsForComplianceCritera(WHITELISTED_APP_REPUTATION, crit, isAdvanceLicenseAvailable);
                    // In blacklist mode whitelistedAppReputation is null after the reset above, so
                    // this writes null onto the stored whitelist criterion.
                    crit.setAppReputation(whitelistedAppReputation);
                }
            }
        }

        // Missing criteria are added only after the loop, so the list is not modified while it is
        // being iterated. Each new criterion gets its key, the iOS platform and the current field
        // value before its actions are appended and it is added to the set.
        if (!foundJailbreakAllowed) {
            ComplianceCriteria crit = new ComplianceCriteria();
            crit.setCriteriaKey(ComplianceCriteriaType.ios_jailbreak_allowed);
            crit.setPlatform(OsPlatform.ios);
            crit.setValue(this.jailbreakAllowed);
            appendActionsForComplianceCritera(JAILBREAK_ALLOWED,crit, isAdvanceLicenseAvailable);
            complianceCriteriaSet.addComplianceCritieria(crit);
        }
        if (!foundPasscodePresent) {
            ComplianceCriteria crit = new ComplianceCriteria();
            crit.setCriteriaKey(ComplianceCriteriaType.general_passcode_present);
            crit.setValue(this.passcodePresent);
            crit.setPlatform(OsPlatform.ios);
            appendActionsForComplianceCritera(PASSCODE_PRESENT,crit, isAdvanceLicenseAvailable);
            complianceCriteriaSet.addComplianceCritieria(crit);
        }
        if (!foundManaged) {
            ComplianceCriteria crit = new ComplianceCriteria();
            crit.setCriteriaKey(ComplianceCriteriaType.general_managed);
            crit.setPlatform(OsPlatform.ios);
            // The new managed criterion gets the true encoding from BooleanParser, the same value
            // written onto an existing managed criterion in the loop.
            crit.setValue(BooleanParser.parseStringNumber(true));
            appendActionsForComplianceCritera(MANAGED,crit, isAdvanceLicenseAvailable);
            complianceCriteriaSet.addComplianceCritieria(crit);
        }
        if (!foundMaxMdmSyncGap) {
            ComplianceCriteria crit = new ComplianceCriteria();
            crit.setCriteriaKey(ComplianceCriteriaType.ios_max_app_sync_gap);
            crit.setPlatform(OsPlatform.ios);
            crit.setValue(maxAppSyncGap);
            appendActionsForComplianceCritera(MAX_APP_SYNC_GAP,crit, isAdvanceLicenseAvailable);
            complianceCriteriaSet.addComplianceCritieria(crit);
        }
        // A newly created min-version criterion can carry the "---" marker as its value when no
        // lower bound was ever configured.
        if (!foundMinVersion) {
            ComplianceCriteria crit = new ComplianceCriteria();
            crit.setCriteriaKey(ComplianceCriteriaType.general_min_osversion);
            crit.setPlatform(OsPlatform.ios);
            crit.setValue(minVersion);
            appendActionsForComplianceCritera(MIN_VERSION,crit, isAdvanceLicenseAvailable);
            complianceCriteriaSet.addComplianceCritieria(crit);
        }
        if (!foundMaxVersion) {
            ComplianceCriteria crit = new ComplianceCriteria();
            crit.setCriteriaKey(ComplianceCriteriaType.general_max_osversion);
            crit.setPlatform(OsPlatform.ios);
            crit.setValue(maxVersion);
            appendActionsForComplianceCritera(MAX_VERSION,crit, isAdvanceLicenseAvailable);
            complianceCriteriaSet.addComplianceCritieria(crit);
        }
        if (!foundMaxClientSyncGap) {
            ComplianceCriteria crit = new ComplianceCriteria();
            crit.setCriteriaKey(ComplianceCriteriaType.general_max_client_sync_gap);
            crit.setPlatform(OsPlatform.ios);
            crit.setValue(maxClientSyncGap);
            appendActionsForComplianceCritera(MAX_CLIENT_SYNC_GAP,crit, isAdvanceLicenseAvailable);
            complianceCriteriaSet.addComplianceCritieria(crit);
        }
        // Both app-list criteria are created even though only one side is active; the inactive
        // side receives a null reputation, as in the loop above.
        if (!foundBlacklistedApps) {
            ComplianceCriteria crit = new ComplianceCriteria();
            crit.setCriteriaKey(ComplianceCriteriaType.general_blacklisted_apps);
            crit.setPlatform(OsPlatform.ios);
            crit.setValue(null);
            appendActionsForComplianceCritera(BLACKLISTED_APP_REPUTATION,crit, isAdvanceLicenseAvailable);
            crit.setAppReputation(blacklistedAppReputation);
            complianceCriteriaSet.addComplianceCritieria(crit);
        }
        if (!foundWhitelistedApps) {
            ComplianceCriteria crit = new ComplianceCriteria();
            crit.setCriteriaKey(ComplianceCriteriaType.general_whitelisted_apps);
            crit.setPlatform(OsPlatform.ios);
            crit.setValue(null);
            appendActionsForComplianceCritera(WHITELISTED_APP_REPUTATION,crit, isAdvanceLicenseAvailable);
            crit.setAppReputation(whitelistedAppReputation);
            complianceCriteriaSet.addComplianceCritieria(crit);
        }
        // The mandatory-apps criterion is created independently of appListMode and carries
        // whatever mandatoryAppReputation currently holds, possibly null.
        if (!foundMandatoryApps) {
            ComplianceCriteria crit = new ComplianceCriteria();
            crit.setCriteriaKey(ComplianceCriteriaType.general_mandatory_apps);
            crit.setValue(null);
            crit.setPlatform(OsPlatform.ios);
            appendActionsForComplianceCritera(MANDATORY_APP_REPUTATION,crit, isAdvanceLicenseAvailable);
            crit.setAppReputation(mandatoryAppReputation);
            complianceCriteriaSet.addComplianceCritieria(crit);
        }
        if (!foundEncryptionRequiered) {
            ComplianceCriteria crit = new ComplianceCriteria();
            crit.setCriteriaKey(ComplianceCriteriaType.ios_encryption_active);
            crit.setPlatform(OsPlatform.ios);
            crit.setValue(encryptionActive);
            appendActionsForComplianceCritera(ENCRYPTION_ACTIVE,crit, isAdvanceLicenseAvailable);
            complianceCriteriaSet.addComplianceCritieria(crit);
        }
        if (!foundVoiceRoamingAllowed) {
            ComplianceCriteria crit = new ComplianceCriteria();
            crit.setCriteriaKey(ComplianceCriteriaType.general_voice_roaming_enabled);
            crit.setPlatform(OsPlatform.ios);
            crit.setValue(voiceRoamingAllowed);
            appendActionsForComplianceCritera(VOICE_ROAMING_ALLOWED,crit, isAdvanceLicenseAvailable);
            complianceCriteriaSet.addComplianceCritieria(crit);
        }
        if (!foundDataRoamingAllowed) {
            ComplianceCriteria crit = new ComplianceCriteria();
            crit.setCriteriaKey(ComplianceCriteriaType.general_data_roaming_enabled);
            crit.setPlatform(OsPlatform.ios);
            crit.setValue(dataRoamingAllowed);
            appendActionsForComplianceCritera(DATA_ROAMING_ALLOWED,crit, isAdvanceLicenseAvailable);
            complianceCriteriaSet.addComplianceCritieria(crit);
        }
        if (!foundLocateRequired) {
            ComplianceCriteria crit = new ComplianceCriteria();
            crit.setCriteriaKey(ComplianceCriteriaType.ios_app_locate_active);
            crit.setPlatform(OsPlatform.ios);
            crit.setValue(locateRequired);
            appendActionsForComplianceCritera(LOCATE_REQUIRED,crit, isAdvanceLicenseAvailable);
            complianceCriteriaSet.addComplianceCritieria(crit);
        }
        // This is the last of the fifteen keys. After this block the set holds at least one iOS
        // criterion for every key this class knows.
        if (!foundMinClientVersion) {
            ComplianceCriteria crit = new ComplianceCriteria();
            crit.setCriteriaKey(ComplianceCriteriaType.general_min_clientversion);
            crit.setPlatform(OsPlatform.ios);
            crit.setValue(minClientVersion);
            appendActionsForComplianceCritera(MIN_CLIENT_VERSION,crit, isAdvanceLicenseAvailable);
            complianceCriteriaSet.addComplianceCritieria(crit);
        }

        // check if min and max os version are not conflicting
        if(this.minVersion != null
                && !DEFAULT_TRANSFER_TASKBUNDLE.equals(this.minVersion)
                && this.maxVersion != null
                && !DEFAULT_TRANSFER_TASKBUNDLE.equals(this.maxVersion)){
            // Runs only after the set has been fully rewritten, so when it throws,
            // complianceCriteriaSet already holds the new values and callers cannot assume it is
            // unchanged. A null or "---" value on either side skips the comparison entirely.
            DefaultArtifactVersion max = new DefaultArtifactVersion(this.maxVersion);
            DefaultArtifactVersion min = new DefaultArtifactVersion(this.minVersion);

            // DefaultArtifactVersion compares numeric parts as numbers. For example, min "9.3"
            // with max "10.0" passes because 9 is below 10, while min "11.0" with max "10.3"
            // compares above zero and throws. Equal versions compare as zero and pass.
            if(min.compareTo(max)>0){
                throw new MinMaxOsInconsistentException("min os and max os compliance settings are inconsistent", OsPlatform.ios);
            }
        }
    }

    /**
     * Returns the stored text form; the constructor default is the encoding of false from
     * BooleanParser.parseStringNumber.
     */
    public String getJailbreakAllowed () {
        return jailbreakAllowed;
    }

    /**
     * Returns the text form; the constructor default is the encoding of true.
     */
    public String getManaged () {
        return managed;
    }

    public void setManaged (String managed) {
        this.managed = managed;
    }

    public boolean isManagedActionDisallowEas () {
        return managedActionDisallowEas;
    }

    public void setManagedActionDisallowEas (boolean managedActionDisallowEas) {
        this.managedActionDisallowEas = managedActionDisallowEas;
    }

    /**
     * Takes the same text form that initCriteria copies from ComplianceCriteria values;
     * saveCriterias writes it back verbatim to the ios_jailbreak_allowed criterion.
     */
    public void setJailbreakAllowed (String jailbreakAllowed) {
        this.jailbreakAllowed = jailbreakAllowed;
    }

    public boolean isJailbreakAllowedActionDisallowEas () {
        return jailbreakAllowedActionDisallowEas;
    }

    public String getPasscodePresent () {
        return passcodePresent;
    }

    /**
     * Replaces the value that saveCriterias writes to general_passcode_present, on an existing
     * criterion or on a newly created one.
     */
    public void setPasscodePresent (String passcodePresent) {
        this.passcodePresent = passcodePresent;
    }

    public boolean isPasscodePresentActionDisallowEas () {
        return passcodePresentActionDisallowEas;
    }

    public void setPasscodePresentActionDisallowEas (boolean passcodePresentActionDisallowEas) {
        this.passcodePresentActionDisallowEas = passcodePresentActionDisallowEas;
    }

    public void setJailbreakAllowedActionDisallowEas (boolean jailbreakAllowedActionDisallowEas) {
        this.jailbreakAllowedActionDisallowEas = jailbreakAllowedActionDisallowEas;
    }

    public String getMaxAppSyncGap () {
        return maxAppSyncGap;
    }

    /**
     * Stored without parsing; saveCriterias writes it to the ios_max_app_sync_gap criterion
     * exactly as given.
     */
    public void setMaxAppSyncGap (String maxMdmSyncGap) {
        this.maxAppSyncGap = maxMdmSyncGap;
    }

    public boolean isMaxAppSyncGapActionDisallowEas () {
        return maxAppSyncGapActionDisallowEas;
    }

    public void setMaxAppSyncGapActionDisallowEas (boolean maxAppSyncGapActionDisallowEas) {
        this.maxAppSyncGapActionDisallowEas = maxAppSyncGapActionDisallowEas;
    }

    public String getMinVersion () {
        return minVersion;
    }

    /**
     * Any value other than null or the "---" marker is parsed with DefaultArtifactVersion on save.
     * It must not compare above maxVersion, or saveCriterias throws MinMaxOsInconsistentException
     * after it has already rewritten the set.
     */
    public void setMinVersion (String minVersion) {
        this.minVersion = minVersion;
    }

    public boolean isMinVersionActionDisallowEas () {
        return minVersionActionDisallowEas;
    }

    public void setMinVersionActionDisallowEas (boolean minVersionActionDisallowEas) {
        this.minVersionActionDisallowEas = minVersionActionDisallowEas;
    }

    public String getMaxClientSyncGap () {
        return maxClientSyncGap;
    }

    /**
     * Written unparsed to general_max_client_sync_gap on the next save.
     */
    public void setMaxClientSyncGap (String maxClientSyncGap) {
        this.maxClientSyncGap = maxClientSyncGap;
    }

    public boolean isMaxClientSyncGapActionDisallowEas () {
        return maxClientSyncGapActionDisallowEas;
    }

    public void setMaxClientSyncGapActionDisallowEas (boolean maxClientSyncGapActionDisallowEas) {
        this.maxClientSyncGapActionDisallowEas = maxClientSyncGapActionDisallowEas;
    }

    public String getEncryptionActive () {
        return encryptionActive;
    }

    /**
     * Written to ios_encryption_active on save; the constructor default is the false encoding.
     */
    public void setEncryptionActive (String encryptionActive) {
        this.encryptionActive = encryptionActive;
    }

    public boolean isEncryptionActiveActionDisallowEas () {
        return encryptionActiveActionDisallowEas;
    }

    public void setEncryptionActiveActionDisallowEas (boolean encryptionActiveActionDisallowEas) {
        this.encryptionActiveActionDisallowEas = encryptionActiveActionDisallowEas;
    }

    public String getVoiceRoamingAllowed () {
        return voiceRoamingAllowed;
    }

    /**
     * Written to general_voice_roaming_enabled on save; the constructor default is the true
     * encoding.
     */
    public void setVoiceRoamingAllowed (String voiceRoamingAllowed) {
        this.voiceRoamingAllowed = voiceRoamingAllowed;
    }

    public boolean isVoiceRoamingAllowedActionDisallowEas () {
        return voiceRoamingAllowedActionDisallowEas;
    }

    public void setVoiceRoamingAllowedActionDisallowEas (boolean voiceRoamingAllowedActionDisallowEas) {
        this.voiceRoamingAllowedActionDisallowEas = voiceRoamingAllowedActionDisallowEas;
    }

    public String getDataRoamingAllowed () {
        return dataRoamingAllowed;
    }

    /**
     * Written to general_data_roaming_enabled on save; the constructor default is the true
     * encoding.
     */
    public void setDataRoamingAllowed (String dataRoamingAllowed) {
        this.dataRoamingAllowed = dataRoamingAllowed;
    }

    public boolean isDataRoamingAllowedActionDisallowEas () {
        return dataRoamingAllowedActionDisallowEas;
    }

    public void setDataRoamingAllowedActionDisallowEas (boolean dataRoamingAllowedActionDisallowEas) {
        this.dataRoamingAllowedActionDisallowEas = dataRoamingAllowedActionDisallowEas;
    }

    public String getMinClientVersion () {
        return minClientVersion;
    }

    /**
     * Saved as given under general_min_clientversion. Unlike the OS versions, no ordering or
     * format is checked.
     */
    public void setMinClientVersion (String minClientVersion) {
        this.minClientVersion = minClientVersion;
    }

    public boolean isMinClientVersionActionDisallowEas () {
        return minClientVersionActionDisallowEas;
    }

    public void setMinClientVersionActionDisallowEas (boolean minClientVersionActionDisallowEas) {
        this.minClientVersionActionDisallowEas = minClientVersionActionDisallowEas;
    }

    public boolean isJailbreakAllowedActionSendAdminMail () {
        return jailbreakAllowedActionSendAdminMail;
    }

    public void setJailbreakAllowedActionSendAdminMail (boolean jailbreakAllowedActionSendAdminMail) {
        this.jailbreakAllowedActionSendAdminMail = jailbreakAllowedActionSendAdminMail;
    }

    public boolean isMinVersionActionSendAdminMail () {
        return minVersionActionSendAdminMail;
    }

    public void setMinVersionActionSendAdminMail (boolean minVersionActionSendAdminMail) {
        this.minVersionActionSendAdminMail = minVersionActionSendAdminMail;
    }

    public boolean isMaxClientSyncGapActionSendAdminMail () {
        return maxClientSyncGapActionSendAdminMail;
    }

    public void setMaxClientSyncGapActionSendAdminMail (boolean maxClientSyncGapActionSendAdminMail) {
        this.maxClientSyncGapActionSendAdminMail = maxClientSyncGapActionSendAdminMail;
    }

    public boolean isMaxAppSyncGapActionSendAdminMail () {
        return maxAppSyncGapActionSendAdminMail;
    }

    public void setMaxAppSyncGapActionSendAdminMail (boolean maxAppSyncGapActionSendAdminMail) {
        this.maxAppSyncGapActionSendAdminMail = maxAppSyncGapActionSendAdminMail;
    }

    public boolean isManagedActionSendAdminMail () {
        return managedActionSendAdminMail;
    }

    public void setManagedActionSendAdminMail (boolean managedActionSendAdminMail) {
        this.managedActionSendAdminMail = managedActionSendAdminMail;
    }

    public boolean isPasscodePresentActionSendAdminMail () {
        return passcodePresentActionSendAdminMail;
    }

    public void setPasscodePresentActionSendAdminMail (
        boolean passcodePresentActionSendAdminMail) {
        this.passcodePresentActionSendAdminMail = passcodePresentActionSendAdminMail;
    }

    public boolean isEncryptionActiveActionSendAdminMail () {
        return encryptionActiveActionSendAdminMail;
    }

    public void setEncryptionActiveActionSendAdminMail (boolean encryptionActiveActionSendAdminMail) {
        this.encryptionActiveActionSendAdminMail = encryptionActiveActionSendAdminMail;
    }

    public boolean isVoiceRoamingAllowedActionSendAdminMail () {
        return voiceRoamingAllowedActionSendAdminMail;
    }

    public void setVoiceRoamingAllowedActionSendAdminMail (
        boolean voiceRoamingAllowedActionSendAdminMail) {
        this.voiceRoamingAllowedActionSendAdminMail = voiceRoamingAllowedActionSendAdminMail;
    }

    public boolean isDataRoamingAllowedActionSendAdminMail () {
        return dataRoamingAllowedActionSendAdminMail;
    }

    public void setDataRoamingAllowedActionSendAdminMail (
        boolean dataRoamingAllowedActionSendAdminMail) {
        this.dataRoamingAllowedActionSendAdminMail = dataRoamingAllowedActionSendAdminMail;
    }

    public boolean isMinClientVersionActionSendAdminMail () {
        return minClientVersionActionSendAdminMail;
    }

    public void setMinClientVersionActionSendAdminMail (boolean minClientVersionActionSendAdminMail) {
        this.minClientVersionActionSendAdminMail = minClientVersionActionSendAdminMail;
    }

    /**
     * Returns "---" until a different bundle is set; initCriteria does not change it directly.
     */
    public String getJailbreakAllowedActionTransferTaskbundle () {
        return jailbreakAllowedActionTransferTaskbundle;
    }

    public void setJailbreakAllowedActionTransferTaskbundle (
        String jailbreakAllowedActionTransferTaskbundle) {
        this.jailbreakAllowedActionTransferTaskbundle = jailbreakAllowedActionTransferTaskbundle;
    }

    public String getMaxClientSyncGapActionTransferTaskbundle () {
        return maxClientSyncGapActionTransferTaskbundle;
    }

    public void setMaxClientSyncGapActionTransferTaskbundle (
        String maxClientSyncGapActionTransferTaskbundle) {
        this.maxClientSyncGapActionTransferTaskbundle = maxClientSyncGapActionTransferTaskbundle;
    }

    public String getMaxAppSyncGapActionTransferTaskbundle () {
        return maxAppSyncGapActionTransferTaskbundle;
    }

    public void setMaxAppSyncGapActionTransferTaskbundle (
        String maxAppSyncGapActionTransferTaskbundle) {
        this.maxAppSyncGapActionTransferTaskbundle = maxAppSyncGapActionTransferTaskbundle;
    }

    public String getPasscodePresentActionTransferTaskbundle () {
        return passcodePresentActionTransferTaskbundle;
    }

    public void setPasscodePresentActionTransferTaskbundle (
        String passcodePresentActionTransferTaskbundle) {
        this.passcodePresentActionTransferTaskbundle = passcodePresentActionTransferTaskbundle;
    }

    public String getEncryptionActiveActionTransferTaskbundle () {
        return encryptionActiveActionTransferTaskbundle;
    }

    public void setEncryptionActiveActionTransferTaskbundle (
        String encryptionActiveActionTransferTaskbundle) {
        this.encryptionActiveActionTransferTaskbundle = encryptionActiveActionTransferTaskbundle;
    }

    public String getVoiceRoamingAllowedActionTransferTaskbundle () {
        return voiceRoamingAllowedActionTransferTaskbundle;
    }

    public void setVoiceRoamingAllowedActionTransferTaskbundle (
        String voiceRoamingAllowedActionTransferTaskbundle) {
        this.voiceRoamingAllowedActionTransferTaskbundle = voiceRoamingAllowedActionTransferTaskbundle;
    }

    public String getDataRoamingAllowedActionTransferTaskbundle () {
        return dataRoamingAllowedActionTransferTaskbundle;
    }

    public void setDataRoamingAllowedActionTransferTaskbundle (
        String dataRoamingAllowedActionTransferTaskbundle) {
        this.dataRoamingAllowedActionTransferTaskbundle = dataRoamingAllowedActionTransferTaskbundle;
    }

    public String getMinClientVersionActionTransferTaskbundle () {
        return minClientVersionActionTransferTaskbundle;
    }

    public void setMinClientVersionActionTransferTaskbundle (
        String minClientVersionActionTransferTaskbundle) {
        this.minClientVersionActionTransferTaskbundle = minClientVersionActionTransferTaskbundle;
    }

    /**
     * Returns "---" until set. This is the same marker that minVersion uses for unset, but the two
     * fields are independent.
     */
    public String getMinVersionActionTransferTaskbundle () {
        return minVersionActionTransferTaskbundle;
    }

    public void setMinVersionActionTransferTaskbundle (String minVersionActionTransferTaskbundle) {
        this.minVersionActionTransferTaskbundle = minVersionActionTransferTaskbundle;
    }

    public String getLocateRequired () {
        return locateRequired;
    }

    /**
     * Written to ios_app_locate_active on save; the constructor default is the false encoding.
     */
    public void setLocateRequired (String locateRequired) {
        this.locateRequired = locateRequired;
    }

    public boolean isLocateRequiredActionDisallowEas () {
        return locateRequiredActionDisallowEas;
    }

    public void setLocateRequiredActionDisallowEas (boolean locateRequiredActionDisallowEas) {
        this.locateRequiredActionDisallowEas = locateRequiredActionDisallowEas;
    }

    public boolean isLocateRequiredActionSendAdminMail () {
        return locateRequiredActionSendAdminMail;
    }

    public void setLocateRequiredActionSendAdminMail (boolean locateRequiredActionSendAdminMail) {
        this.locateRequiredActionSendAdminMail = locateRequiredActionSendAdminMail;
    }

    public String getLocateRequiredActionTransferTaskbundle () {
        return locateRequiredActionTransferTaskbundle;
    }

    public void setLocateRequiredActionTransferTaskbundle (
        String locateRequiredActionTransferTaskbundle) {
        this.locateRequiredActionTransferTaskbundle = locateRequiredActionTransferTaskbundle;
    }

    public boolean isJailbreakAllowedActionDisallowNac () {
        return jailbreakAllowedActionDisallowNac;
    }

    public void setJailbreakAllowedActionDisallowNac (boolean jailbreakAllowedActionDisallowNac) {
        this.jailbreakAllowedActionDisallowNac = jailbreakAllowedActionDisallowNac;
    }

    public boolean isMinVersionActionDisallowNac () {
        return minVersionActionDisallowNac;
    }

    public void setMinVersionActionDisallowNac (boolean minVersionActionDisallowNac) {
        this.minVersionActionDisallowNac = minVersionActionDisallowNac;
    }

    public boolean isMaxClientSyncGapActionDisallowNac () {
        return maxClientSyncGapActionDisallowNac;
    }

    public void setMaxClientSyncGapActionDisallowNac (boolean maxClientSyncGapActionDisallowNac) {
        this.maxClientSyncGapActionDisallowNac = maxClientSyncGapActionDisallowNac;
    }

    public boolean isMaxAppSyncGapActionDisallowNac () {
        return maxAppSyncGapActionDisallowNac;
    }

    public void setMaxAppSyncGapActionDisallowNac (boolean maxAppSyncGapActionDisallowNac) {
        this.maxAppSyncGapActionDisallowNac = maxAppSyncGapActionDisallowNac;
    }

    /**
     * The managed group has Eas, Nac, SME and SendAdminMail flags like the others, but no
     * transfer-taskbundle accessor.
     */
    public boolean isManagedActionDisallowNac () {
        return managedActionDisallowNac;
    }

    public void setManagedActionDisallowNac (boolean managedActionDisallowNac) {
        this.managedActionDisallowNac = managedActionDisallowNac;
    }

    public boolean isPasscodePresentActionDisallowNac () {
        return passcodePresentActionDisallowNac;
    }

    public void setPasscodePresentActionDisallowNac (boolean passcodePresentActionDisallowNac) {
        this.passcodePresentActionDisallowNac = passcodePresentActionDisallowNac;
    }

    public boolean isEncryptionActiveActionDisallowNac () {
        return encryptionActiveActionDisallowNac;
    }

    public void setEncryptionActiveActionDisallowNac (boolean encryptionActiveActionDisallowNac) {
        this.encryptionActiveActionDisallowNac = encryptionActiveActionDisallowNac;
    }

    public boolean isVoiceRoamingAllowedActionDisallowNac () {
        return voiceRoamingAllowedActionDisallowNac;
    }

    public void setVoiceRoamingAllowedActionDisallowNac (boolean voiceRoamingAllowedActionDisallowNac) {
        this.voiceRoamingAllowedActionDisallowNac = voiceRoamingAllowedActionDisallowNac;
    }

    public boolean isDataRoamingAllowedActionDisallowNac () {
        return dataRoamingAllowedActionDisallowNac;
    }

    public void setDataRoamingAllowedActionDisallowNac (boolean dataRoamingAllowedActionDisallowNac) {
        this.dataRoamingAllowedActionDisallowNac = dataRoamingAllowedActionDisallowNac;
    }

    public boolean isMinClientVersionActionDisallowNac () {
        return minClientVersionActionDisallowNac;
    }

    public void setMinClientVersionActionDisallowNac (boolean minClientVersionActionDisallowNac) {
        this.minClientVersionActionDisallowNac = minClientVersionActionDisallowNac;
    }

    public boolean isLocateRequiredActionDisallowNac () {
        return locateRequiredActionDisallowNac;
    }

    public void setLocateRequiredActionDisallowNac (boolean locateRequiredActionDisallowNac) {
        this.locateRequiredActionDisallowNac = locateRequiredActionDisallowNac;
    }

    public String getMaxVersion () {
        return maxVersion;
    }

    /**
     * Same rule as setMinVersion from the other side: saveCriterias throws
     * MinMaxOsInconsistentException if a minVersion that is not the marker compares above this
     * value.
     */
    public void setMaxVersion (String maxVersion) {
        this.maxVersion = maxVersion;
    }

    public boolean isMaxVersionActionDisallowEas () {
        return maxVersionActionDisallowEas;
    }

    public void setMaxVersionActionDisallowEas (boolean maxVersionActionDisallowEas) {
        this.maxVersionActionDisallowEas = maxVersionActionDisallowEas;
    }

    public boolean isMaxVersionActionDisallowNac () {
        return maxVersionActionDisallowNac;
    }

    public void setMaxVersionActionDisallowNac (boolean maxVersionActionDisallowNac) {
        this.maxVersionActionDisallowNac = maxVersionActionDisallowNac;
    }

    public boolean isMaxVersionActionSendAdminMail () {
        return maxVersionActionSendAdminMail;
    }

    public void setMaxVersionActionSendAdminMail (boolean maxVersionActionSendAdminMail) {
        this.maxVersionActionSendAdminMail = maxVersionActionSendAdminMail;
    }

    public String getMaxVersionActionTransferTaskbundle () {
        return maxVersionActionTransferTaskbundle;
    }

    public void setMaxVersionActionTransferTaskbundle (
        String maxVersionActionTransferTaskbundle) {
        this.maxVersionActionTransferTaskbundle = maxVersionActionTransferTaskbundle;
    }

    public boolean isJailbreakAllowedActionDisallowSME () {
        return jailbreakAllowedActionDisallowSME;
    }

    public void setJailbreakAllowedActionDisallowSME (boolean jailbreakAllowedActionDisallowSME) {
        this.jailbreakAllowedActionDisallowSME = jailbreakAllowedActionDisallowSME;
    }

    public boolean isMinVersionActionDisallowSME () {
        return minVersionActionDisallowSME;
    }

    public void setMinVersionActionDisallowSME (boolean minVersionActionDisallowSME) {
        this.minVersionActionDisallowSME = minVersionActionDisallowSME;
    }

    public boolean isMaxVersionActionDisallowSME () {
        return maxVersionActionDisallowSME;
    }

    public void setMaxVersionActionDisallowSME (boolean maxVersionActionDisallowSME) {
        this.maxVersionActionDisallowSME = maxVersionActionDisallowSME;
    }

    public boolean isMaxClientSyncGapActionDisallowSME () {
        return maxClientSyncGapActionDisallowSME;
    }

    public void setMaxClientSyncGapActionDisallowSME (boolean maxClientSyncGapActionDisallowSME) {
        this.maxClientSyncGapActionDisallowSME = maxClientSyncGapActionDisallowSME;
    }

    public boolean isMaxAppSyncGapActionDisallowSME () {
        return maxAppSyncGapActionDisallowSME;
    }

    public void setMaxAppSyncGapActionDisallowSME (boolean maxAppSyncGapActionDisallowSME) {
        this.maxAppSyncGapActionDisallowSME = maxAppSyncGapActionDisallowSME;
    }

    public boolean isManagedActionDisallowSME () {
        return managedActionDisallowSME;
    }

    public void setManagedActionDisallowSME (boolean managedActionDisallowSME) {
        this.managedActionDisallowSME = managedActionDisallowSME;
    }

    public boolean isPasscodePresentActionDisallowSME () {
        return passcodePresentActionDisallowSME;
    }

    public void setPasscodePresentActionDisallowSME (boolean passcodePresentActionDisallowSME) {
        this.passcodePresentActionDisallowSME = passcodePresentActionDisallowSME;
    }

    public boolean isEncryptionActiveActionDisallowSME () {
        return encryptionActiveActionDisallowSME;
    }

    public void setEncryptionActiveActionDisallowSME (boolean encryptionActiveActionDisallowSME) {
        this.encryptionActiveActionDisallowSME = encryptionActiveActionDisallowSME;
    }

    public boolean isVoiceRoamingAllowedActionDisallowSME () {
        return voiceRoamingAllowedActionDisallowSME;
    }

    public void setVoiceRoamingAllowedActionDisallowSME (boolean voiceRoamingAllowedActionDisallowSME) {
        this.voiceRoamingAllowedActionDisallowSME = voiceRoamingAllowedActionDisallowSME;
    }

    public boolean isDataRoamingAllowedActionDisallowSME () {
        return dataRoamingAllowedActionDisallowSME;
    }

    public void setDataRoamingAllowedActionDisallowSME (boolean dataRoamingAllowedActionDisallowSME) {
        this.dataRoamingAllowedActionDisallowSME = dataRoamingAllowedActionDisallowSME;
    }

    public boolean isMinClientVersionActionDisallowSME () {
        return minClientVersionActionDisallowSME;
    }

    public void setMinClientVersionActionDisallowSME (boolean minClientVersionActionDisallowSME) {
        this.minClientVersionActionDisallowSME = minClientVersionActionDisallowSME;
    }

    public boolean isLocateRequiredActionDisallowSME () {
        return locateRequiredActionDisallowSME;
    }

    public void setLocateRequiredActionDisallowSME (boolean locateRequiredActionDisallowSME) {
        this.locateRequiredActionDisallowSME = locateRequiredActionDisallowSME;
    }

    /**
     * After initCriteria this is the loaded blacklist reputation. After saveCriterias it is
     * appList when appListMode is the blacklist mode, and null otherwise.
     */
    public AppReputation getBlacklistedAppReputation () {
        return blacklistedAppReputation;
    }

    /**
     * A value set here is not pushed into appList until the next initCriteria call, and it is
     * overwritten at the start of the next saveCriterias call.
     */
    public void setBlacklistedAppReputation (AppReputation blacklistedAppReputation) {
        this.blacklistedAppReputation = blacklistedAppReputation;
    }

    /**
     * The blacklist action flags are reset to false by saveCriterias and refilled from the
     * inherited appList fields only in blacklist mode, so values set directly last only until the
     * next save.
     */
    public boolean isBlacklistedAppReputationActionDisallowEas () {
        return blacklistedAppReputationActionDisallowEas;
    }

    public void setBlacklistedAppReputationActionDisallowEas (
        boolean blacklistedAppReputationActionDisallowEas) {
        this.blacklistedAppReputationActionDisallowEas = blacklistedAppReputationActionDisallowEas;
    }

    public boolean isBlacklistedAppReputationActionDisallowNac () {
        return blacklistedAppReputationActionDisallowNac;
    }

    public void setBlacklistedAppReputationActionDisallowNac (
        boolean blacklistedAppReputationActionDisallowNac) {
        this.blacklistedAppReputationActionDisallowNac = blacklistedAppReputationActionDisallowNac;
    }

    public boolean isBlacklistedAppReputationActionDisallowSME () {
        return blacklistedAppReputationActionDisallowSME;
    }

    public void setBlacklistedAppReputationActionDisallowSME (
        boolean blacklistedAppReputationActionDisallowSME) {
        this.blacklistedAppReputationActionDisallowSME = blacklistedAppReputationActionDisallowSME;
    }

    public boolean isBlacklistedAppReputationActionSendAdminMail () {
        return blacklistedAppReputationActionSendAdminMail;
    }

    public void setBlacklistedAppReputationActionSendAdminMail (
        boolean blacklistedAppReputationActionSendAdminMail) {
        this.blacklistedAppReputationActionSendAdminMail = blacklistedAppReputationActionSendAdminMail;
    }

    /**
     * Reset to "---" at the start of saveCriterias before appList values are copied back, so a
     * bundle set through the setter does not survive a save on its own.
     */
    public String getBlacklistedAppReputationActionTransferTaskbundle () {
        return blacklistedAppReputationActionTransferTaskbundle;
    }

    public void setBlacklistedAppReputationActionTransferTaskbundle (
        String blacklistedAppReputationActionTransferTaskbundle) {
        this.blacklistedAppReputationActionTransferTaskbundle = blacklistedAppReputationActionTransferTaskbundle;
    }

    /**
     * After saveCriterias this is appList when appListMode is anything other than the blacklist
     * mode, and null in blacklist mode.
     */
    public AppReputation getWhitelistedAppReputation () {
        return whitelistedAppReputation;
    }

    /**
     * A non-null value here makes the next initCriteria call switch appList to whitelist mode,
     * whatever key that call loads.
     */
    public void setWhitelistedAppReputation (AppReputation whitelistedAppReputation) {
        this.whitelistedAppReputation = whitelistedAppReputation;
    }

    /**
     * Like the blacklist flags, the whitelist flags are cleared and refilled from the inherited
     * appList fields by saveCriterias; initCriteria copies their current values into appList in
     * whitelist mode.
     */
    public boolean isWhitelistedAppReputationActionDisallowEas () {
        return whitelistedAppReputationActionDisallowEas;
    }

    public void setWhitelistedAppReputationActionDisallowEas (
        boolean whitelistedAppReputationActionDisallowEas) {
        this.whitelistedAppReputationActionDisallowEas = whitelistedAppReputationActionDisallowEas;
    }

    public boolean isWhitelistedAppReputationActionDisallowNac () {
        return whitelistedAppReputationActionDisallowNac;
    }

    public void setWhitelistedAppReputationActionDisallowNac (
        boolean whitelistedAppReputationActionDisallowNac) {
        this.whitelistedAppReputationActionDisallowNac = whitelistedAppReputationActionDisallowNac;
    }

    public boolean isWhitelistedAppReputationActionDisallowSME () {
        return whitelistedAppReputationActionDisallowSME;
    }

    public void setWhitelistedAppReputationActionDisallowSME (
        boolean whitelistedAppReputationActionDisallowSME) {
        this.whitelistedAppReputationActionDisallowSME = whitelistedAppReputationActionDisallowSME;
    }

    public boolean isWhitelistedAppReputationActionSendAdminMail () {
        return whitelistedAppReputationActionSendAdminMail;
    }

    public void setWhitelistedAppReputationActionSendAdminMail (
        boolean whitelistedAppReputationActionSendAdminMail) {
        this.whitelistedAppReputationActionSendAdminMail = whitelistedAppReputationActionSendAdminMail;
    }

    /**
     * Starts as "---" and is reset to it at the top of saveCriterias; in whitelist mode with a
     * non-null appList it is then replaced by the appList bundle.
     */
    public String getWhitelistedAppReputationActionTransferTaskbundle () {
        return whitelistedAppReputationActionTransferTaskbundle;
    }

    public void setWhitelistedAppReputationActionTransferTaskbundle (
        String whitelistedAppReputationActionTransferTaskbundle) {
        this.whitelistedAppReputationActionTransferTaskbundle = whitelistedAppReputationActionTransferTaskbundle;
    }

    /**
     * Unlike the other two reputations, this one is neither reset nor routed through appList by
     * saveCriterias.
     */
    public AppReputation getMandatoryAppReputation () {
        return mandatoryAppReputation;
    }

    /**
     * The value set here is exactly what saveCriterias attaches to the general_mandatory_apps
     * criterion, existing or newly created.
     */
    public void setMandatoryAppReputation (AppReputation mandatoryAppReputation) {
        this.mandatoryAppReputation = mandatoryAppReputation;
    }

    /**
     * The mandatory flags are not reset by saveCriterias. Within this class they are reached only
     * through the MANDATORY_APP_REPUTATION name given to the inherited check and append methods.
     */
    public boolean isMandatoryAppReputationActionDisallowEas () {
        return mandatoryAppReputationActionDisallowEas;
    }

    public void setMandatoryAppReputationActionDisallowEas (
        boolean mandatoryAppReputationActionDisallowEas) {
        this.mandatoryAppReputationActionDisallowEas = mandatoryAppReputationActionDisallowEas;
    }

    public boolean isMandatoryAppReputationActionDisallowNac () {
        return mandatoryAppReputationActionDisallowNac;
    }

    public void setMandatoryAppReputationActionDisallowNac (
        boolean mandatoryAppReputationActionDisallowNac) {
        this.mandatoryAppReputationActionDisallowNac = mandatoryAppReputationActionDisallowNac;
    }

    public boolean isMandatoryAppReputationActionDisallowSME () {
        return mandatoryAppReputationActionDisallowSME;
    }

    public void setMandatoryAppReputationActionDisallowSME (
        boolean mandatoryAppReputationActionDisallowSME) {
        this.mandatoryAppReputationActionDisallowSME = mandatoryAppReputationActionDisallowSME;
    }

    public boolean isMandatoryAppReputationActionSendAdminMail () {
        return mandatoryAppReputationActionSendAdminMail;
    }

    public void setMandatoryAppReputationActionSendAdminMail (
        boolean mandatoryAppReputationActionSendAdminMail) {
        this.mandatoryAppReputationActionSendAdminMail = mandatoryAppReputationActionSendAdminMail;
    }

    /**
     * Starts as "---"; the reset at the top of saveCriterias does not touch it.
     */
    public String getMandatoryAppReputationActionTransferTaskbundle () {
        return mandatoryAppReputationActionTransferTaskbundle;
    }

    /**
     * Because no step in saveCriterias reassigns this field, a bundle set here survives a save
     * unchanged.
     */
    public void setMandatoryAppReputationActionTransferTaskbundle (
        String mandatoryAppReputationActionTransferTaskbundle) {
        this.mandatoryAppReputationActionTransferTaskbundle = mandatoryAppReputationActionTransferTaskbundle;
    }
}
