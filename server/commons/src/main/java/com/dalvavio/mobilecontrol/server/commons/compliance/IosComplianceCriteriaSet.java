/*
 * Keeps the iOS compliance policy as a flat bean with sixteen criteria. Each criterion has a
 * value, four violation-action flags, a criteria type and, except for managed, a transfer
 * taskbundle. initCriteria takes stored ComplianceCriteria one at a time, copies each value into
 * its field group and hands the actions on with the group's key. After every call it rebuilds the
 * inherited single app list from the whitelist or, failing that, the blacklist. saveCriterias
 * reverses this: it splits the app list back into one of the two list groups, writes every field
 * into the iOS criteria of a ComplianceCriteriaSet, creates the criteria that are missing, and
 * finally rejects a minimum OS version above the maximum.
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
 * Several names used below are not declared in this class and come through
 * PlatformComplianceCriteriaSet: appList, appListMode, the appListAction fields,
 * checkActionsForComplianceCriteria and appendActionsForComplianceCritera.
 */
public class IosComplianceCriteriaSet extends PlatformComplianceCriteriaSet {
    
    /**
     * Each key string equals the name prefix of one field group below. For example,
     * JAILBREAK_ALLOWED is "jailbreakAllowed", the prefix of jailbreakAllowed,
     * jailbreakAllowedActionDisallowEas and the rest of that group. These keys, not the
     * ComplianceCriteriaType, are what both directions pass to the inherited action helpers, so
     * renaming a field group means changing its key too.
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
	private static final String MANDATORY_OS_UPDATE = "mandatoryOsUpdate";
	private static final String MAX_APP_SYNC_GAP = "maxAppSyncGap";
	private static final String MANAGED = "managed";
	private static final String PASSCODE_PRESENT = "passcodePresent";
	private static final String JAILBREAK_ALLOWED = "jailbreakAllowed";	
    /**
     * Every transfer-taskbundle field starts with this string. saveCriterias also puts it back on
     * the blacklist and whitelist groups before it refills one of them from the app list.
     */
    private static final String DEFAULT_TRANSFER_TASKBUNDLE = "---";

    /**
     * These are the labels for the mandatory OS update choice. This class recognises only the NONE
     * label, which saveCriterias swaps for "---" before writing the criterion. The other two
     * labels are written exactly as given.
     */
    public static final String IOS_MANDATORY_OS_UPDATE_NONE="None";
    public static final String IOS_MANDATORY_OS_UPDATE_LATEST="Latest available update";
    public static final String IOS_MANDATORY_OS_UPDATE_CRITICAL="Latest required update";
	
	/**
	 * The jailbreak group: the value in the string form that BooleanParser produces, the EAS, NAC
	 * and SME disallow flags, the admin-mail flag, the taskbundle to transfer and the criterion's
	 * type. Every later group has the same layout under its own prefix.
	 */
	private String jailbreakAllowed;
	private boolean jailbreakAllowedActionDisallowEas;
	private boolean jailbreakAllowedActionDisallowNac;
    private boolean jailbreakAllowedActionDisallowSME;
	private boolean jailbreakAllowedActionSendAdminMail;
    private String jailbreakAllowedActionTransferTaskbundle=DEFAULT_TRANSFER_TASKBUNDLE;
    /**
     * Each Type field starts as the ComplianceCriteriaType of its group and is touched only
     * through its getter and setter. initCriteria and saveCriterias match against the
     * ComplianceCriteriaType constants directly, so changing a Type field does not change which
     * criterion fills which group.
     */
    private ComplianceCriteriaType jailbreakAllowedType = ComplianceCriteriaType.ios_jailbreak_allowed;

	/**
	 * The OS version bounds hold version strings or "---". saveCriterias compares the two only
	 * when both are non-null and neither is "---".
	 */
	private String minVersion;
	private boolean minVersionActionDisallowEas;
	private boolean minVersionActionDisallowNac;
    private boolean minVersionActionDisallowSME;
	private boolean minVersionActionSendAdminMail;
    private String minVersionActionTransferTaskbundle=DEFAULT_TRANSFER_TASKBUNDLE;
    private ComplianceCriteriaType minVersionType = ComplianceCriteriaType.general_min_osversion;
	
	private String maxVersion;
	private boolean maxVersionActionDisallowEas;
	private boolean maxVersionActionDisallowNac;
    private boolean maxVersionActionDisallowSME;
	private boolean maxVersionActionSendAdminMail;
	private String maxVersionActionTransferTaskbundle=DEFAULT_TRANSFER_TASKBUNDLE;
    private ComplianceCriteriaType maxVersionType = ComplianceCriteriaType.general_max_osversion;

	/**
	 * This holds a label or "---" as given by a stored criterion or the setter. It starts at
	 * "---", and saveCriterias turns the NONE label into "---" in this field as well as on the
	 * criterion.
	 */
	private String mandatoryOsUpdate;
	private boolean mandatoryOsUpdateActionDisallowEas;
	private boolean mandatoryOsUpdateActionDisallowNac;
    private boolean mandatoryOsUpdateActionDisallowSME;
	private boolean mandatoryOsUpdateActionSendAdminMail;
    private String mandatoryOsUpdateActionTransferTaskbundle=DEFAULT_TRANSFER_TASKBUNDLE;
    private ComplianceCriteriaType mandatoryOsUpdateType = ComplianceCriteriaType.ios_mandatory_os_update;

	/**
	 * Both sync gaps are kept as strings and start at "-1". This class never parses them; it
	 * writes them to their criteria verbatim.
	 */
	private String maxClientSyncGap;
	private boolean maxClientSyncGapActionDisallowEas;
	private boolean maxClientSyncGapActionDisallowNac;
    private boolean maxClientSyncGapActionDisallowSME;
	private boolean maxClientSyncGapActionSendAdminMail;
    private String maxClientSyncGapActionTransferTaskbundle=DEFAULT_TRANSFER_TASKBUNDLE;
    private ComplianceCriteriaType maxClientSyncGapType = ComplianceCriteriaType.general_max_client_sync_gap;

	/**
	 * This group belongs to the ios_max_app_sync_gap key. In saveCriterias its found-flag is named
	 * foundMaxMdmSyncGap.
	 */
	private String maxAppSyncGap;
	private boolean maxAppSyncGapActionDisallowEas;
	private boolean maxAppSyncGapActionDisallowNac;
    private boolean maxAppSyncGapActionDisallowSME;
	private boolean maxAppSyncGapActionSendAdminMail;
	private String maxAppSyncGapActionTransferTaskbundle=DEFAULT_TRANSFER_TASKBUNDLE;
    private ComplianceCriteriaType maxAppSyncGapType = ComplianceCriteriaType.ios_max_app_sync_gap;

	/**
	 * The blacklist and whitelist groups are the stored form of the app list, and the inherited
	 * appList with appListMode is the form shown for editing. initCriteria copies stored into
	 * shown after each criterion. saveCriterias copies shown back into one of the two groups.
	 */
	private AppReputation blacklistedAppReputation;
	private boolean blacklistedAppReputationActionDisallowEas;
	private boolean blacklistedAppReputationActionDisallowNac;
	private boolean blacklistedAppReputationActionDisallowSME;
	private boolean blacklistedAppReputationActionSendAdminMail;
	private String blacklistedAppReputationActionTransferTaskbundle=DEFAULT_TRANSFER_TASKBUNDLE;
	private ComplianceCriteriaType blacklistedAppReputationType = ComplianceCriteriaType.general_blacklisted_apps;

    private AppReputation whitelistedAppReputation;
	private boolean whitelistedAppReputationActionDisallowEas;
	private boolean whitelistedAppReputationActionDisallowNac;
	private boolean whitelistedAppReputationActionDisallowSME;
	private boolean whitelistedAppReputationActionSendAdminMail;
	private String whitelistedAppReputationActionTransferTaskbundle=DEFAULT_TRANSFER_TASKBUNDLE;
	private ComplianceCriteriaType whitelistedAppReputationType = ComplianceCriteriaType.general_whitelisted_apps;
	
	/**
	 * Mandatory apps take no part in the app-list switch. Both directions read and write
	 * mandatoryAppReputation and its action fields directly, next to whichever list is active.
	 */
	private AppReputation mandatoryAppReputation;
	private boolean mandatoryAppReputationActionDisallowEas;
	private boolean mandatoryAppReputationActionDisallowNac;
	private boolean mandatoryAppReputationActionDisallowSME;
	private boolean mandatoryAppReputationActionSendAdminMail;
	private String mandatoryAppReputationActionTransferTaskbundle=DEFAULT_TRANSFER_TASKBUNDLE;
	private ComplianceCriteriaType mandatoryAppReputationType = ComplianceCriteriaType.general_mandatory_apps;
	
	/**
	 * saveCriterias always writes the true string to the managed criterion, on an existing
	 * criterion and on a new one, so this field never reaches a ComplianceCriteriaSet.
	 * initCriteria also resets it to true whenever it sees the managed criterion.
	 */
	private String managed;
	private boolean managedActionDisallowEas;
	private boolean managedActionDisallowNac;
	private boolean managedActionDisallowSME;
	private boolean managedActionSendAdminMail;
	private ComplianceCriteriaType managedType = ComplianceCriteriaType.general_managed;
	
	private String passcodePresent;
	private boolean passcodePresentActionDisallowEas;
	private boolean passcodePresentActionDisallowNac;
	private boolean passcodePresentActionDisallowSME;
	private boolean passcodePresentActionSendAdminMail;
	private String passcodePresentActionTransferTaskbundle=DEFAULT_TRANSFER_TASKBUNDLE;
	private ComplianceCriteriaType passcodePresentType = ComplianceCriteriaType.general_passcode_present;
	
	/**
	 * Encryption, both roaming kinds and locate hold BooleanParser strings from the constructor, a
	 * stored criterion or a setter. They are written back unchanged on save.
	 */
	private String encryptionActive;
	private boolean encryptionActiveActionDisallowEas;
	private boolean encryptionActiveActionDisallowNac;
	private boolean encryptionActiveActionDisallowSME;
	private boolean encryptionActiveActionSendAdminMail;
	private String encryptionActiveActionTransferTaskbundle=DEFAULT_TRANSFER_TASKBUNDLE;
	private ComplianceCriteriaType encryptionActiveType = ComplianceCriteriaType.ios_encryption_active;

	private String voiceRoamingAllowed;
	private boolean voiceRoamingAllowedActionDisallowEas;
	private boolean voiceRoamingAllowedActionDisallowNac;
    private boolean voiceRoamingAllowedActionDisallowSME;
	private boolean voiceRoamingAllowedActionSendAdminMail;
    private String voiceRoamingAllowedActionTransferTaskbundle=DEFAULT_TRANSFER_TASKBUNDLE;
    private ComplianceCriteriaType voiceRoamingAllowedType = ComplianceCriteriaType.general_voice_roaming_enabled;

	private String dataRoamingAllowed;
	private boolean dataRoamingAllowedActionDisallowEas;
	private boolean dataRoamingAllowedActionDisallowNac;
    private boolean dataRoamingAllowedActionDisallowSME;
	private boolean dataRoamingAllowedActionSendAdminMail;
    private String dataRoamingAllowedActionTransferTaskbundle=DEFAULT_TRANSFER_TASKBUNDLE;
    private ComplianceCriteriaType dataRoamingAllowedType = ComplianceCriteriaType.general_data_roaming_enabled;

	/**
	 * This holds the client version string; no comparison is made on it anywhere in this class.
	 */
	private String minClientVersion;
	private boolean minClientVersionActionDisallowEas;
	private boolean minClientVersionActionDisallowNac;
    private boolean minClientVersionActionDisallowSME;
	private boolean minClientVersionActionSendAdminMail;
    private String minClientVersionActionTransferTaskbundle=DEFAULT_TRANSFER_TASKBUNDLE;
    private ComplianceCriteriaType minClientVersionType = ComplianceCriteriaType.general_min_clientversion;

	private String locateRequired;
	private boolean locateRequiredActionDisallowEas;
	private boolean locateRequiredActionDisallowNac;
    private boolean locateRequiredActionDisallowSME;
	private boolean locateRequiredActionSendAdminMail;
    private String locateRequiredActionTransferTaskbundle=DEFAULT_TRANSFER_TASKBUNDLE;
    private ComplianceCriteriaType locateRequiredType = ComplianceCriteriaType.ios_app_locate_active;


	
	/**
	 * These defaults cover a set that has not yet seen stored criteria. Managed, passcode, voice
	 * roaming and data roaming start as the true string; jailbreak, encryption and locate start as
	 * the false string. Both OS bounds and the mandatory update start at "---", both sync gaps at
	 * "-1", and every reputation, appList included, at null.
	 */
	public IosComplianceCriteriaSet(){
		managed = BooleanParser.parseStringNumber(true);
		jailbreakAllowed = BooleanParser.parseStringNumber(false);
		minVersion = "---";
		maxVersion = "---";
		mandatoryOsUpdate = "---";
		maxClientSyncGap = "-1";
		maxAppSyncGap = "-1";
		passcodePresent = BooleanParser.parseStringNumber(true);
		encryptionActive = BooleanParser.parseStringNumber(false);
		voiceRoamingAllowed = BooleanParser.parseStringNumber(true);
		dataRoamingAllowed = BooleanParser.parseStringNumber(true);
		minClientVersion = "";
		// Clearing the inherited appList along with the three reputations means a fresh set has no
		// editable app list until initCriteria or a setter supplies one.
		appList = null;
		blacklistedAppReputation = null;
		whitelistedAppReputation = null;
		mandatoryAppReputation = null;
		locateRequired = BooleanParser.parseStringNumber(false);
	}
	
	/**
	 * This loads one stored criterion, so a full load takes one call per criterion. The criteria
	 * key picks the field group, and the platform is not checked. The criterion's value goes into
	 * the group's value field, and its violation actions go with the group key to
	 * checkActionsForComplianceCriteria, which can throw ReflectiveOperationException. A key that
	 * matches no branch changes no group, but the call still reaches the app-list step at the end.
	 */
	@Override
	public void initCriteria(ComplianceCriteria crit) throws ReflectiveOperationException {
	    if (ComplianceCriteriaType.ios_jailbreak_allowed.equals(crit.getCriteriaKey())){
	        this.jailbreakAllowed = crit.getValue();
	        checkActionsForComplianceCriteria(JAILBREAK_ALLOWED, crit.getComplianceViolationActions());
	    } else if (ComplianceCriteriaType.general_passcode_present.equals(crit.getCriteriaKey())){
	        this.passcodePresent = crit.getValue();
	        checkActionsForComplianceCriteria(PASSCODE_PRESENT, crit.getComplianceViolationActions());
	    } else if (ComplianceCriteriaType.general_managed.equals(crit.getCriteriaKey())){
	        this.managed = BooleanParser.parseStringNumber(true); // Always needs to be true for iOS
	        // The managed criterion's actions are still loaded, even though its value is pinned
	        // above.
	        checkActionsForComplianceCriteria(MANAGED, crit.getComplianceViolationActions());
	    } else if (ComplianceCriteriaType.ios_max_app_sync_gap.equals(crit.getCriteriaKey())){
	        this.maxAppSyncGap = crit.getValue();
	        checkActionsForComplianceCriteria(MAX_APP_SYNC_GAP, crit.getComplianceViolationActions());
	    } else if (ComplianceCriteriaType.general_min_osversion.equals(crit.getCriteriaKey())){
	        this.minVersion = crit.getValue();
	        checkActionsForComplianceCriteria(MIN_VERSION, crit.getComplianceViolationActions());
	    } else if (ComplianceCriteriaType.general_max_osversion.equals(crit.getCriteriaKey())){
	        this.maxVersion = crit.getValue();
	        checkActionsForComplianceCriteria(MAX_VERSION, crit.getComplianceViolationActions());
	    } else if (ComplianceCriteriaType.ios_mandatory_os_update.equals(crit.getCriteriaKey())){
	        this.mandatoryOsUpdate = crit.getValue();
	        checkActionsForComplianceCriteria(MANDATORY_OS_UPDATE, crit.getComplianceViolationActions());
	    } else if (ComplianceCriteriaType.general_max_client_sync_gap.equals(crit.getCriteriaKey())){
	        this.maxClientSyncGap = crit.getValue();
	        checkActionsForComplianceCriteria(MAX_CLIENT_SYNC_GAP, crit.getComplianceViolationActions());
	    } else if (ComplianceCriteriaType.general_blacklisted_apps.equals(crit.getCriteriaKey())){
	        // For the app-list criteria the value string is not read. The actions are loaded
	        // first, then the list comes from getAppReputation. Because the helper call runs
	        // before the app-list copy at the end of the method, the copied flags show the action
	        // fields as they stand after this criterion is loaded.
	        checkActionsForComplianceCriteria(BLACKLISTED_APP_REPUTATION, crit.getComplianceViolationActions());
            this.blacklistedAppReputation = crit.getAppReputation();
        } else if (ComplianceCriteriaType.general_mandatory_apps.equals(crit.getCriteriaKey())){
            // Mandatory apps follow the same order but stay out of the appList copy below.
            checkActionsForComplianceCriteria(MANDATORY_APP_REPUTATION, crit.getComplianceViolationActions());
            this.mandatoryAppReputation = crit.getAppReputation();
        } else if (ComplianceCriteriaType.ios_encryption_active.equals(crit.getCriteriaKey())){
            this.encryptionActive = crit.getValue();
            checkActionsForComplianceCriteria(ENCRYPTION_ACTIVE, crit.getComplianceViolationActions());
        } else if (ComplianceCriteriaType.general_voice_roaming_enabled.equals(crit.getCriteriaKey())){
            this.voiceRoamingAllowed = crit.getValue();
            checkActionsForComplianceCriteria(VOICE_ROAMING_ALLOWED, crit.getComplianceViolationActions());
        } else if (ComplianceCriteriaType.general_data_roaming_enabled.equals(crit.getCriteriaKey())){
            this.dataRoamingAllowed = crit.getValue();
            checkActionsForComplianceCriteria(DATA_ROAMING_ALLOWED, crit.getComplianceViolationActions());
        } else if (ComplianceCriteriaType.ios_app_locate_active.equals(crit.getCriteriaKey())){
            this.locateRequired = crit.getValue();
            checkActionsForComplianceCriteria(LOCATE_REQUIRED, crit.getComplianceViolationActions());
        } else if (ComplianceCriteriaType.general_min_clientversion.equals(crit.getCriteriaKey())){
            this.minClientVersion = crit.getValue();
            checkActionsForComplianceCriteria(MIN_CLIENT_VERSION, crit.getComplianceViolationActions());
        } else if (ComplianceCriteriaType.general_whitelisted_apps.equals(crit.getCriteriaKey())){
            checkActionsForComplianceCriteria(WHITELISTED_APP_REPUTATION, crit.getComplianceViolationActions());
            this.whitelistedAppReputation = crit.getAppReputation();
        }

        // This step runs after every call, whatever the key, so appList always tracks the latest
        // loaded state. A non-null whitelist wins. For example, if a blacklist criterion arrives
        // first, the first call yields mode general_blacklisted_apps. After a following whitelist
        // criterion, the mode is general_whitelisted_apps and appList holds the whitelist and its
        // actions, whichever list came first. The blacklist then survives only in its own fields.
        if (this.whitelistedAppReputation != null) {
            this.appListMode = ComplianceCriteriaType.general_whitelisted_apps;
            this.appList = this.whitelistedAppReputation;
            this.appListActionDisallowEas = this.whitelistedAppReputationActionDisallowEas;
            this.appListActionDisallowNac = this.whitelistedAppReputationActionDisallowNac;
            this.appListActionDisallowSME = this.whitelistedAppReputationActionDisallowSME;
            this.appListActionSendAdminMail = this.whitelistedAppReputationActionSendAdminMail;
            this.appListActionTransferTaskbundle = this.whitelistedAppReputationActionTransferTaskbundle;
        } else {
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
     * This writes the object into the given set in four steps. First it splits appList back into
     * the blacklist or whitelist fields. Then it updates each iOS criterion already in the set,
     * adds a new iOS criterion for each of the sixteen keys not seen, and finally checks the OS
     * version bounds. Criteria for other platforms are left as they are. isContainerAvailable is
     * handed to every appendActionsForComplianceCritera call.
     */
    @Override
	public void saveCriterias(ComplianceCriteriaSet complianceCriteriaSet, final Boolean isContainerAvailable, final Boolean isSmSecAvailable)
            throws ReflectiveOperationException, InconsistentComplianceSettingException {
		// There is one flag per key. A flag set in the loop stops that criterion being created
		// later, so a set that already holds an iOS criterion for a key gets it updated in place
		// rather than a second one added.
		boolean foundManaged = false;
		boolean foundJailbreakAllowed = false;
		boolean foundMaxMdmSyncGap = false;
		boolean foundMinVersion = false;
		boolean foundMaxVersion = false;
		boolean foundMandatoryOsUpdate = false;
		boolean foundMaxClientSyncGap = false;
		boolean foundPasscodePresent = false;
		boolean foundEncryptionRequiered =false;
		boolean foundVoiceRoamingAllowed =false;
		boolean foundDataRoamingAllowed =false;
		boolean foundMinClientVersion = false;
		boolean foundLocateRequired = false;
		boolean foundBlacklistedApps = false;
		boolean foundWhitelistedApps = false;
		boolean foundMandatoryApps = false;

        // Both list groups are cleared first, so what they hold afterwards comes only from the
        // inherited appList fields. A list or action flags set earlier through the blacklist or
        // whitelist setters do not survive a save.
        blacklistedAppReputationActionDisallowEas = false;
        blacklistedAppReputationActionDisallowNac = false;
        blacklistedAppReputationActionDisallowSME = false;
        blacklistedAppReputationActionSendAdminMail = false;
        blacklistedAppReputationActionTransferTaskbundle = DEFAULT_TRANSFER_TASKBUNDLE;

        whitelistedAppReputationActionDisallowEas = false;
        whitelistedAppReputationActionDisallowNac = false;
        whitelistedAppReputationActionDisallowSME = false;
        whitelistedAppReputationActionSendAdminMail = false;
        whitelistedAppReputationActionTransferTaskbundle = DEFAULT_TRANSFER_TASKBUNDLE;

        blacklistedAppReputation = null;
        whitelistedAppReputation = null;

        // appListMode picks the target. Only general_blacklisted_apps sends the list to the
        // blacklist. Any other mode, null included, takes the else branch and copies appList and
        // the appList flags into the whitelist reputation and flags.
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

		// A set with no criteria collection first gets an empty HashSet, so the loop and the later
		// additions have a collection to work on. With an empty set, all sixteen iOS criteria are
		// created below.
		if(complianceCriteriaSet.getComplianceCriterias() == null){
			complianceCriteriaSet.setComplianceCriterias(new HashSet<ComplianceCriteria>());
		}
        // Each matched criterion gets the current field value and then its group's actions, using
        // the same key strings as initCriteria. A load followed by a save therefore passes through
        // the same field groups.
        for (ComplianceCriteria crit : complianceCriteriaSet.getComplianceCriterias()) {
			// Only iOS criteria are touched, so a criterion with the same key for another platform
			// keeps its value and actions.
			if(!OsPlatform.ios.equals(crit.getPlatform())){
				continue;
			}
			if (ComplianceCriteriaType.ios_jailbreak_allowed.equals(crit.getCriteriaKey())) {
				foundJailbreakAllowed = true;
				crit.setValue(jailbreakAllowed);
				appendActionsForComplianceCritera(JAILBREAK_ALLOWED, crit, isContainerAvailable);
			}
			else if (ComplianceCriteriaType.general_passcode_present.equals(crit.getCriteriaKey())) {
				foundPasscodePresent = true;
                crit.setValue(passcodePresent);
                appendActionsForComplianceCritera(PASSCODE_PRESENT, crit, isContainerAvailable);
            }
            else if (ComplianceCriteriaType.general_managed.equals(crit.getCriteriaKey())) {
				foundManaged = true;
				// This writes the true string, not the managed field, so setManaged has no effect
				// on the saved criterion.
				crit.setValue(BooleanParser.parseStringNumber(true));
                appendActionsForComplianceCritera(MANAGED, crit, isContainerAvailable);
            }
            else if (ComplianceCriteriaType.ios_max_app_sync_gap.equals(crit.getCriteriaKey())) {
				// The ios_max_app_sync_gap key sets the flag named foundMaxMdmSyncGap.
				foundMaxMdmSyncGap = true;
				crit.setValue(maxAppSyncGap);
                appendActionsForComplianceCritera(MAX_APP_SYNC_GAP, crit, isContainerAvailable);
            }
            else if (ComplianceCriteriaType.general_max_client_sync_gap.equals(crit.getCriteriaKey())) {
				foundMaxClientSyncGap = true;
				crit.setValue(maxClientSyncGap);
                appendActionsForComplianceCritera(MAX_CLIENT_SYNC_GAP, crit, isContainerAvailable);
            }
            else if (ComplianceCriteriaType.general_min_osversion.equals(crit.getCriteriaKey())) {
				foundMinVersion = true;
				crit.setValue(minVersion);
                appendActionsForComplianceCritera(MIN_VERSION, crit, isContainerAvailable);
            }
            else if (ComplianceCriteriaType.general_max_osversion.equals(crit.getCriteriaKey())) {
				foundMaxVersion = true;
				crit.setValue(maxVersion);
                appendActionsForComplianceCritera(MAX_VERSION, crit, isContainerAvailable);
            }
            else if (ComplianceCriteriaType.ios_mandatory_os_update.equals(crit.getCriteriaKey())) {
				foundMandatoryOsUpdate = true;
                // This rewrites the field itself, not just the criterion. After a save,
                // getMandatoryOsUpdate returns "---" where it held the NONE label. For example,
                // NONE in gives "---" on both the criterion and the field, while "Latest required
                // update" is written unchanged.
                if (IOS_MANDATORY_OS_UPDATE_NONE.equals(this.mandatoryOsUpdate)) {
                    this.mandatoryOsUpdate = "---";
                }
				crit.setValue(this.mandatoryOsUpdate);
                appendActionsForComplianceCritera(MANDATORY_OS_UPDATE, crit, isContainerAvailable);
            }
			else if (ComplianceCriteriaType.general_blacklisted_apps.equals(crit.getCriteriaKey())) {
                // App-list criteria carry no value string, so the value is cleared to null, the
                // actions are appended, and then the reputation chosen in the split above is
                // attached. The inactive list therefore ends up with a null reputation on its
                // criterion.
                foundBlacklistedApps = true;
                crit.setValue(null);
                appendActionsForComplianceCritera(BLACKLISTED_APP_REPUTATION, crit, isContainerAvailable);
                crit.setAppReputation(blacklistedAppReputation);
			}
            else if (ComplianceCriteriaType.general_mandatory_apps.equals(crit.getCriteriaKey())) {
                // Mandatory apps are written from mandatoryAppReputation directly, whatever
                // appListMode is.
                foundMandatoryApps = true;
				crit.setValue(null);
				appendActionsForComplianceCritera(MANDATORY_APP_REPUTATION, crit, isContainerAvailable);
				crit.setAppReputation(mandatoryAppReputation);
			}
            else if (ComplianceCriteriaType.ios_encryption_active.equals(crit.getCriteriaKey())) {
            	foundEncryptionRequiered= true;
				crit.setValue(encryptionActive);
				appendActionsForComplianceCritera(ENCRYPTION_ACTIVE, crit, isContainerAvailable);
            }
            else if (ComplianceCriteriaType.general_voice_roaming_enabled.equals(crit.getCriteriaKey())) {
            	foundVoiceRoamingAllowed= true;
				crit.setValue(voiceRoamingAllowed);
				appendActionsForComplianceCritera(VOICE_ROAMING_ALLOWED, crit, isContainerAvailable);
            }
            else if (ComplianceCriteriaType.general_data_roaming_enabled.equals(crit.getCriteriaKey())) {
            	foundDataRoamingAllowed= true;
				crit.setValue(dataRoamingAllowed);
				appendActionsForComplianceCritera(DATA_ROAMING_ALLOWED, crit, isContainerAvailable);
            }
            else if (ComplianceCriteriaType.ios_app_locate_active.equals(crit.getCriteriaKey())) {
            	foundLocateRequired= true;
				crit.setValue(locateRequired);
				appendActionsForComplianceCritera(LOCATE_REQUIRED, crit, isContainerAvailable);
            }
            else if (ComplianceCriteriaType.general_min_clientversion.equals(crit.getCriteriaKey())) {
            	foundMinClientVersion= true;
				crit.setValue(minClientVersion);
				appendActionsForComplianceCritera(MIN_CLIENT_VERSION, crit, isContainerAvailable);
            }
            else if (ComplianceCriteriaType.general_whitelisted_apps.equals(crit.getCriteriaKey())) {
                // The whitelist criterion gets the whitelist reputation from the split. It is null
                // whenever the blacklist was the active mode.
                foundWhitelistedApps = true;
                crit.setValue(null);
				appendActionsForComplianceCritera(WHITELISTED_APP_REPUTATION, crit, isContainerAvailable);
				crit.setAppReputation(whitelistedAppReputation);

			}
			
		}
		// Each missing criterion is built with its key, platform ios, the current value and its
		// actions, then added to the set. The setter order differs a little between blocks, but
		// every block sets the same things.
		if(!foundJailbreakAllowed){
			ComplianceCriteria crit = new ComplianceCriteria();
			crit.setCriteriaKey(ComplianceCriteriaType.ios_jailbreak_allowed);
			crit.setPlatform(OsPlatform.ios);
			crit.setValue(jailbreakAllowed);
			appendActionsForComplianceCritera(JAILBREAK_ALLOWED, crit, isContainerAvailable);
			complianceCriteriaSet.addComplianceCritieria(crit);
		}
		if(!foundPasscodePresent){
			ComplianceCriteria crit = new ComplianceCriteria();
			crit.setCriteriaKey(ComplianceCriteriaType.general_passcode_present);
			crit.setValue(passcodePresent);
			crit.setPlatform(OsPlatform.ios);
			appendActionsForComplianceCritera(PASSCODE_PRESENT, crit, isContainerAvailable);
			complianceCriteriaSet.addComplianceCritieria(crit);
		}
		// As in the loop, a new managed criterion gets the true string rather than the managed
		// field.
		if(!foundManaged){
			ComplianceCriteria crit = new ComplianceCriteria();
			crit.setCriteriaKey(ComplianceCriteriaType.general_managed);
			crit.setPlatform(OsPlatform.ios);
			crit.setValue(BooleanParser.parseStringNumber(true));
			appendActionsForComplianceCritera(MANAGED, crit, isContainerAvailable);
			complianceCriteriaSet.addComplianceCritieria(crit);
		}
		// A missing ios_max_app_sync_gap criterion is created with the maxAppSyncGap string, "-1"
		// unless something has replaced it.
		if(!foundMaxMdmSyncGap){
			ComplianceCriteria crit = new ComplianceCriteria();
			crit.setCriteriaKey(ComplianceCriteriaType.ios_max_app_sync_gap);
			crit.setPlatform(OsPlatform.ios);
			crit.setValue(maxAppSyncGap);
			appendActionsForComplianceCritera(MAX_APP_SYNC_GAP, crit, isContainerAvailable);
			complianceCriteriaSet.addComplianceCritieria(crit);
		}
		if(!foundMinVersion){
			ComplianceCriteria crit = new ComplianceCriteria();
			crit.setCriteriaKey(ComplianceCriteriaType.general_min_osversion);
			crit.setPlatform(OsPlatform.ios);
			crit.setValue(minVersion);
			appendActionsForComplianceCritera(MIN_VERSION, crit, isContainerAvailable);
			complianceCriteriaSet.addComplianceCritieria(crit);
		}
		if(!foundMaxVersion){
			ComplianceCriteria crit = new ComplianceCriteria();
			crit.setCriteriaKey(ComplianceCriteriaType.general_max_osversion);
			crit.setPlatform(OsPlatform.ios);
			crit.setValue(maxVersion);
			appendActionsForComplianceCritera(MAX_VERSION, crit, isContainerAvailable);
			complianceCriteriaSet.addComplianceCritieria(crit);
		}
		// This applies the same NONE rewrite as the loop, so when the NONE label was set, both the
		// field and the new criterion hold "---".
		if(!foundMandatoryOsUpdate){
			ComplianceCriteria crit = new ComplianceCriteria();
			crit.setCriteriaKey(ComplianceCriteriaType.ios_mandatory_os_update);
			crit.setPlatform(OsPlatform.ios);
			if (IOS_MANDATORY_OS_UPDATE_NONE.equals(this.mandatoryOsUpdate)) {
				this.mandatoryOsUpdate = "---";
			}
			crit.setValue(this.mandatoryOsUpdate);
			appendActionsForComplianceCritera(MANDATORY_OS_UPDATE, crit, isContainerAvailable);
			complianceCriteriaSet.addComplianceCritieria(crit);
		}
		if(!foundMaxClientSyncGap){
			ComplianceCriteria crit = new ComplianceCriteria();
			crit.setCriteriaKey(ComplianceCriteriaType.general_max_client_sync_gap);
			crit.setPlatform(OsPlatform.ios);
			crit.setValue(maxClientSyncGap);
			appendActionsForComplianceCritera(MAX_CLIENT_SYNC_GAP, crit, isContainerAvailable);
			complianceCriteriaSet.addComplianceCritieria(crit);
		}
        // New app-list criteria get a null value, their actions and then their app reputation,
        // as in the loop.
        if (!foundBlacklistedApps) {
            ComplianceCriteria crit = new ComplianceCriteria();
            crit.setCriteriaKey(ComplianceCriteriaType.general_blacklisted_apps);
            crit.setPlatform(OsPlatform.ios);
            crit.setValue(null);
            appendActionsForComplianceCritera(BLACKLISTED_APP_REPUTATION, crit, isContainerAvailable);
            crit.setAppReputation(blacklistedAppReputation);
            complianceCriteriaSet.addComplianceCritieria(crit);
        }
        // After a save, both list criteria exist even when only one list is active. The inactive
        // one carries a null reputation.
        if (!foundWhitelistedApps) {
            ComplianceCriteria crit = new ComplianceCriteria();
            crit.setCriteriaKey(ComplianceCriteriaType.general_whitelisted_apps);
            crit.setPlatform(OsPlatform.ios);
            crit.setValue(null);
            appendActionsForComplianceCritera(WHITELISTED_APP_REPUTATION, crit, isContainerAvailable);
            crit.setAppReputation(whitelistedAppReputation);
            complianceCriteriaSet.addComplianceCritieria(crit);
        }
        // The mandatory apps criterion is created with mandatoryAppReputation as it stands,
        // possibly the null from the constructor.
        if (!foundMandatoryApps) {
            ComplianceCriteria crit = new ComplianceCriteria();
            crit.setCriteriaKey(ComplianceCriteriaType.general_mandatory_apps);
            crit.setValue(null);
            crit.setPlatform(OsPlatform.ios);
            appendActionsForComplianceCritera(MANDATORY_APP_REPUTATION, crit, isContainerAvailable);
            crit.setAppReputation(mandatoryAppReputation);
            complianceCriteriaSet.addComplianceCritieria(crit);
        }
        // The remaining criteria follow the plain pattern: a value string, then actions.
        if (!foundEncryptionRequiered) {
            ComplianceCriteria crit = new ComplianceCriteria();
            crit.setCriteriaKey(ComplianceCriteriaType.ios_encryption_active);
            crit.setPlatform(OsPlatform.ios);
        	crit.setValue(encryptionActive);
            appendActionsForComplianceCritera(ENCRYPTION_ACTIVE, crit, isContainerAvailable);
            complianceCriteriaSet.addComplianceCritieria(crit);
        }		
        if (!foundVoiceRoamingAllowed) {
            ComplianceCriteria crit = new ComplianceCriteria();
            crit.setCriteriaKey(ComplianceCriteriaType.general_voice_roaming_enabled);
            crit.setPlatform(OsPlatform.ios);
            crit.setValue(voiceRoamingAllowed);
            appendActionsForComplianceCritera(VOICE_ROAMING_ALLOWED, crit, isContainerAvailable);
            complianceCriteriaSet.addComplianceCritieria(crit);
        }	
        if (!foundDataRoamingAllowed) {
            ComplianceCriteria crit = new ComplianceCriteria();
            crit.setCriteriaKey(ComplianceCriteriaType.general_data_roaming_enabled);
            crit.setPlatform(OsPlatform.ios);
            crit.setValue(dataRoamingAllowed);
            appendActionsForComplianceCritera(DATA_ROAMING_ALLOWED, crit, isContainerAvailable);
            complianceCriteriaSet.addComplianceCritieria(crit);
        }	
        if (!foundLocateRequired) {
            ComplianceCriteria crit = new ComplianceCriteria();
            crit.setCriteriaKey(ComplianceCriteriaType.ios_app_locate_active);
            crit.setPlatform(OsPlatform.ios);
            crit.setValue(locateRequired);
            appendActionsForComplianceCritera(LOCATE_REQUIRED, crit, isContainerAvailable);
            complianceCriteriaSet.addComplianceCritieria(crit);
        }			
        // The client version string is written as it stands, with no check.
        if (!foundMinClientVersion) {
            ComplianceCriteria crit = new ComplianceCriteria();
            crit.setCriteriaKey(ComplianceCriteriaType.general_min_clientversion);
            crit.setPlatform(OsPlatform.ios);
            crit.setValue(minClientVersion);
            appendActionsForComplianceCritera(MIN_CLIENT_VERSION, crit, isContainerAvailable);
            complianceCriteriaSet.addComplianceCritieria(crit);
        }

        // This runs after the set has been fully updated, so if the exception is thrown, the set
        // already holds the new values. A null or "---" on either side skips the check, and equal
        // bounds pass because only a result above zero throws. DefaultArtifactVersion compares
        // numeric parts rather than text. So min "9.3" with max "10.0" passes, although text order
        // would put "9.3" after "10.0", while min "11" with max "10.3" throws.
        if (minVersion != null && !"---".equals(minVersion) && maxVersion != null
                && !"---".equals(maxVersion)) {
            DefaultArtifactVersion max = new DefaultArtifactVersion(maxVersion);
            DefaultArtifactVersion min = new DefaultArtifactVersion(minVersion);
            if (min.compareTo(max) > 0) {
                throw new MinMaxOsInconsistentException("min os and max os compliance settings are inconsistent",
                        OsPlatform.ios);
            }
        }
	}

	public String getJailbreakAllowed() {
		// This returns the value string as loaded or set, not a boolean.
		return jailbreakAllowed;
	}
	
	public String getManaged() {
		return managed;
	}

	public void setManaged(String managed) {
		// The value is stored only on this object. saveCriterias writes the true string to the
		// managed criterion whatever is set here.
		this.managed = managed;
	}

	public boolean isManagedActionDisallowEas() {
		return managedActionDisallowEas;
	}

	public void setManagedActionDisallowEas(boolean managedActionDisallowEas) {
		this.managedActionDisallowEas = managedActionDisallowEas;
	}

	public void setJailbreakAllowed(String jailbreakAllowed) {
		// The string is written verbatim to the ios_jailbreak_allowed criterion on the next save.
		this.jailbreakAllowed = jailbreakAllowed;
	}

	public boolean isJailbreakAllowedActionDisallowEas() {
		return jailbreakAllowedActionDisallowEas;
	}

	public String getPasscodePresent() {
		return passcodePresent;
	}

	public void setPasscodePresent(String passcodePresent) {
		// This value is written verbatim to the general_passcode_present criterion on save.
		this.passcodePresent = passcodePresent;
	}

	public boolean isPasscodePresentActionDisallowEas() {
		return passcodePresentActionDisallowEas;
	}

	public void setPasscodePresentActionDisallowEas(
			boolean passcodePresentActionDisallowEas) {
		this.passcodePresentActionDisallowEas = passcodePresentActionDisallowEas;
	}

	public void setJailbreakAllowedActionDisallowEas(
			boolean jailbreakAllowedActionDisallowEas) {
		this.jailbreakAllowedActionDisallowEas = jailbreakAllowedActionDisallowEas;
	}
	
	public String getMaxAppSyncGap() {
		return maxAppSyncGap;
	}

	public void setMaxAppSyncGap(String maxMdmSyncGap) {
		// The string is stored as given and written verbatim to the ios_max_app_sync_gap criterion
		// on save. No numeric check happens in this class.
		this.maxAppSyncGap = maxMdmSyncGap;
	}

	public boolean isMaxAppSyncGapActionDisallowEas() {
		return maxAppSyncGapActionDisallowEas;
	}

	public void setMaxAppSyncGapActionDisallowEas(
			boolean maxAppSyncGapActionDisallowEas) {
		this.maxAppSyncGapActionDisallowEas = maxAppSyncGapActionDisallowEas;
	}

	public String getMinVersion() {
		return minVersion;
	}

	public void setMinVersion(String minVersion) {
		// The value is not checked here. The comparison with maxVersion runs only at the end of
		// saveCriterias, so the setters accept an inconsistent pair and the save rejects it.
		this.minVersion = minVersion;
	}

	public boolean isMinVersionActionDisallowEas() {
		return minVersionActionDisallowEas;
	}

	public void setMinVersionActionDisallowEas(boolean minVersionActionDisallowEas) {
		this.minVersionActionDisallowEas = minVersionActionDisallowEas;
	}

	public String getMaxClientSyncGap() {
		return maxClientSyncGap;
	}

	public void setMaxClientSyncGap(String maxClientSyncGap) {
		// The string is stored as given and written verbatim to the general_max_client_sync_gap
		// criterion.
		this.maxClientSyncGap = maxClientSyncGap;
	}

	public boolean isMaxClientSyncGapActionDisallowEas() {
		return maxClientSyncGapActionDisallowEas;
	}

	public void setMaxClientSyncGapActionDisallowEas(
			boolean maxClientSyncGapActionDisallowEas) {
		this.maxClientSyncGapActionDisallowEas = maxClientSyncGapActionDisallowEas;
	}

	public String getEncryptionActive() {
		return encryptionActive;
	}

	public void setEncryptionActive(String encryptionActive) {
		// The value is written verbatim to the ios_encryption_active criterion on save.
		this.encryptionActive = encryptionActive;
	}

	public boolean isEncryptionActiveActionDisallowEas() {
		return encryptionActiveActionDisallowEas;
	}

	public void setEncryptionActiveActionDisallowEas(
			boolean encryptionActiveActionDisallowEas) {
		this.encryptionActiveActionDisallowEas = encryptionActiveActionDisallowEas;
	}

	public String getVoiceRoamingAllowed() {
		return voiceRoamingAllowed;
	}

	public void setVoiceRoamingAllowed(String voiceRoamingAllowed) {
		// The value is written verbatim to the general_voice_roaming_enabled criterion on save.
		this.voiceRoamingAllowed = voiceRoamingAllowed;
	}

	public boolean isVoiceRoamingAllowedActionDisallowEas() {
		return voiceRoamingAllowedActionDisallowEas;
	}

	public void setVoiceRoamingAllowedActionDisallowEas(
			boolean voiceRoamingAllowedActionDisallowEas) {
		this.voiceRoamingAllowedActionDisallowEas = voiceRoamingAllowedActionDisallowEas;
	}

	public String getDataRoamingAllowed() {
		return dataRoamingAllowed;
	}

	public void setDataRoamingAllowed(String dataRoamingAllowed) {
		// The value is written verbatim to the general_data_roaming_enabled criterion on save.
		this.dataRoamingAllowed = dataRoamingAllowed;
	}

	public boolean isDataRoamingAllowedActionDisallowEas() {
		return dataRoamingAllowedActionDisallowEas;
	}

	public void setDataRoamingAllowedActionDisallowEas(
			boolean dataRoamingAllowedActionDisallowEas) {
		this.dataRoamingAllowedActionDisallowEas = dataRoamingAllowedActionDisallowEas;
	}

	public String getMinClientVersion() {
		return minClientVersion;
	}

	public void setMinClientVersion(String minClientVersion) {
		// The value is written verbatim to the general_min_clientversion criterion on save. Unlike
		// the OS bounds, it takes part in no version comparison.
		this.minClientVersion = minClientVersion;
	}

	public boolean isMinClientVersionActionDisallowEas() {
		return minClientVersionActionDisallowEas;
	}

	public void setMinClientVersionActionDisallowEas(
			boolean minClientVersionActionDisallowEas) {
		this.minClientVersionActionDisallowEas = minClientVersionActionDisallowEas;
	}

	public boolean isJailbreakAllowedActionSendAdminMail() {
		return jailbreakAllowedActionSendAdminMail;
	}

	public void setJailbreakAllowedActionSendAdminMail(
			boolean jailbreakAllowedActionSendAdminMail) {
		this.jailbreakAllowedActionSendAdminMail = jailbreakAllowedActionSendAdminMail;
	}

	public boolean isMinVersionActionSendAdminMail() {
		return minVersionActionSendAdminMail;
	}

	public void setMinVersionActionSendAdminMail(
			boolean minVersionActionSendAdminMail) {
		this.minVersionActionSendAdminMail = minVersionActionSendAdminMail;
	}

	public boolean isMaxClientSyncGapActionSendAdminMail() {
		return maxClientSyncGapActionSendAdminMail;
	}

	public void setMaxClientSyncGapActionSendAdminMail(
			boolean maxClientSyncGapActionSendAdminMail) {
		this.maxClientSyncGapActionSendAdminMail = maxClientSyncGapActionSendAdminMail;
	}

	public boolean isMaxAppSyncGapActionSendAdminMail() {
		return maxAppSyncGapActionSendAdminMail;
	}

	public void setMaxAppSyncGapActionSendAdminMail(
			boolean maxAppSyncGapActionSendAdminMail) {
		this.maxAppSyncGapActionSendAdminMail = maxAppSyncGapActionSendAdminMail;
	}

	public boolean isManagedActionSendAdminMail() {
		return managedActionSendAdminMail;
	}

	public void setManagedActionSendAdminMail(boolean managedActionSendAdminMail) {
		this.managedActionSendAdminMail = managedActionSendAdminMail;
	}

	public boolean isPasscodePresentActionSendAdminMail() {
		return passcodePresentActionSendAdminMail;
	}

	public void setPasscodePresentActionSendAdminMail(
			boolean passcodePresentActionSendAdminMail) {
		this.passcodePresentActionSendAdminMail = passcodePresentActionSendAdminMail;
	}

	public boolean isEncryptionActiveActionSendAdminMail() {
		return encryptionActiveActionSendAdminMail;
	}

	public void setEncryptionActiveActionSendAdminMail(
			boolean encryptionActiveActionSendAdminMail) {
		this.encryptionActiveActionSendAdminMail = encryptionActiveActionSendAdminMail;
	}

	public boolean isVoiceRoamingAllowedActionSendAdminMail() {
		return voiceRoamingAllowedActionSendAdminMail;
	}

	public void setVoiceRoamingAllowedActionSendAdminMail(
			boolean voiceRoamingAllowedActionSendAdminMail) {
		this.voiceRoamingAllowedActionSendAdminMail = voiceRoamingAllowedActionSendAdminMail;
	}

	public boolean isDataRoamingAllowedActionSendAdminMail() {
		return dataRoamingAllowedActionSendAdminMail;
	}

	public void setDataRoamingAllowedActionSendAdminMail(
			boolean dataRoamingAllowedActionSendAdminMail) {
		this.dataRoamingAllowedActionSendAdminMail = dataRoamingAllowedActionSendAdminMail;
	}

	public boolean isMinClientVersionActionSendAdminMail() {
		return minClientVersionActionSendAdminMail;
	}

	public void setMinClientVersionActionSendAdminMail(
			boolean minClientVersionActionSendAdminMail) {
		this.minClientVersionActionSendAdminMail = minClientVersionActionSendAdminMail;
	}

	public String getJailbreakAllowedActionTransferTaskbundle() {
		// This starts as "---" from DEFAULT_TRANSFER_TASKBUNDLE. saveCriterias itself does not
		// reset it; it resets only the blacklist and whitelist taskbundles.
		return jailbreakAllowedActionTransferTaskbundle;
	}

	public void setJailbreakAllowedActionTransferTaskbundle(
			String jailbreakAllowedActionTransferTaskbundle) {
		this.jailbreakAllowedActionTransferTaskbundle = jailbreakAllowedActionTransferTaskbundle;
	}

	public String getMaxClientSyncGapActionTransferTaskbundle() {
		return maxClientSyncGapActionTransferTaskbundle;
	}

	public void setMaxClientSyncGapActionTransferTaskbundle(
			String maxClientSyncGapActionTransferTaskbundle) {
		this.maxClientSyncGapActionTransferTaskbundle = maxClientSyncGapActionTransferTaskbundle;
	}

	public String getMaxAppSyncGapActionTransferTaskbundle() {
		return maxAppSyncGapActionTransferTaskbundle;
	}

	public void setMaxAppSyncGapActionTransferTaskbundle(
			String maxAppSyncGapActionTransferTaskbundle) {
		this.maxAppSyncGapActionTransferTaskbundle = maxAppSyncGapActionTransferTaskbundle;
	}

	public String getPasscodePresentActionTransferTaskbundle() {
		return passcodePresentActionTransferTaskbundle;
	}

	public void setPasscodePresentActionTransferTaskbundle(
			String passcodePresentActionTransferTaskbundle) {
		this.passcodePresentActionTransferTaskbundle = passcodePresentActionTransferTaskbundle;
	}

	public String getEncryptionActiveActionTransferTaskbundle() {
		return encryptionActiveActionTransferTaskbundle;
	}

	public void setEncryptionActiveActionTransferTaskbundle(
			String encryptionActiveActionTransferTaskbundle) {
		this.encryptionActiveActionTransferTaskbundle = encryptionActiveActionTransferTaskbundle;
	}

	public String getVoiceRoamingAllowedActionTransferTaskbundle() {
		return voiceRoamingAllowedActionTransferTaskbundle;
	}

	public void setVoiceRoamingAllowedActionTransferTaskbundle(
			String voiceRoamingAllowedActionTransferTaskbundle) {
		this.voiceRoamingAllowedActionTransferTaskbundle = voiceRoamingAllowedActionTransferTaskbundle;
	}

	public String getDataRoamingAllowedActionTransferTaskbundle() {
		return dataRoamingAllowedActionTransferTaskbundle;
	}

	public void setDataRoamingAllowedActionTransferTaskbundle(
			String dataRoamingAllowedActionTransferTaskbundle) {
		this.dataRoamingAllowedActionTransferTaskbundle = dataRoamingAllowedActionTransferTaskbundle;
	}

	public String getMinClientVersionActionTransferTaskbundle() {
		return minClientVersionActionTransferTaskbundle;
	}

	public void setMinClientVersionActionTransferTaskbundle(
			String minClientVersionActionTransferTaskbundle) {
		this.minClientVersionActionTransferTaskbundle = minClientVersionActionTransferTaskbundle;
	}

	public String getMinVersionActionTransferTaskbundle() {
		return minVersionActionTransferTaskbundle;
	}

	public void setMinVersionActionTransferTaskbundle(
			String minVersionActionTransferTaskbundle) {
		this.minVersionActionTransferTaskbundle = minVersionActionTransferTaskbundle;
	}

	public String getLocateRequired() {
		return locateRequired;
	}

	public void setLocateRequired(String locateRequired) {
		// This value maps to the ios_app_locate_active criterion on both load and save.
		this.locateRequired = locateRequired;
	}

	public boolean isLocateRequiredActionDisallowEas() {
		return locateRequiredActionDisallowEas;
	}

	public void setLocateRequiredActionDisallowEas(
			boolean locateRequiredActionDisallowEas) {
		this.locateRequiredActionDisallowEas = locateRequiredActionDisallowEas;
	}

	public boolean isLocateRequiredActionSendAdminMail() {
		return locateRequiredActionSendAdminMail;
	}

	public void setLocateRequiredActionSendAdminMail(
			boolean locateRequiredActionSendAdminMail) {
		this.locateRequiredActionSendAdminMail = locateRequiredActionSendAdminMail;
	}

	public String getLocateRequiredActionTransferTaskbundle() {
		return locateRequiredActionTransferTaskbundle;
	}

	public void setLocateRequiredActionTransferTaskbundle(
			String locateRequiredActionTransferTaskbundle) {
		this.locateRequiredActionTransferTaskbundle = locateRequiredActionTransferTaskbundle;
	}

	public boolean isJailbreakAllowedActionDisallowNac() {
		return jailbreakAllowedActionDisallowNac;
	}

	public void setJailbreakAllowedActionDisallowNac(
			boolean jailbreakAllowedActionDisallowNac) {
		this.jailbreakAllowedActionDisallowNac = jailbreakAllowedActionDisallowNac;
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

	public void setMaxClientSyncGapActionDisallowNac(
			boolean maxClientSyncGapActionDisallowNac) {
		this.maxClientSyncGapActionDisallowNac = maxClientSyncGapActionDisallowNac;
	}

	public boolean isMaxAppSyncGapActionDisallowNac() {
		return maxAppSyncGapActionDisallowNac;
	}

	public void setMaxAppSyncGapActionDisallowNac(
			boolean maxAppSyncGapActionDisallowNac) {
		this.maxAppSyncGapActionDisallowNac = maxAppSyncGapActionDisallowNac;
	}

	public boolean isManagedActionDisallowNac() {
		return managedActionDisallowNac;
	}

	public void setManagedActionDisallowNac(boolean managedActionDisallowNac) {
		this.managedActionDisallowNac = managedActionDisallowNac;
	}

	public boolean isPasscodePresentActionDisallowNac() {
		return passcodePresentActionDisallowNac;
	}

	public void setPasscodePresentActionDisallowNac(
			boolean passcodePresentActionDisallowNac) {
		this.passcodePresentActionDisallowNac = passcodePresentActionDisallowNac;
	}

	public boolean isEncryptionActiveActionDisallowNac() {
		return encryptionActiveActionDisallowNac;
	}

	public void setEncryptionActiveActionDisallowNac(
			boolean encryptionActiveActionDisallowNac) {
		this.encryptionActiveActionDisallowNac = encryptionActiveActionDisallowNac;
	}

	public boolean isVoiceRoamingAllowedActionDisallowNac() {
		return voiceRoamingAllowedActionDisallowNac;
	}

	public void setVoiceRoamingAllowedActionDisallowNac(
			boolean voiceRoamingAllowedActionDisallowNac) {
		this.voiceRoamingAllowedActionDisallowNac = voiceRoamingAllowedActionDisallowNac;
	}

	public boolean isDataRoamingAllowedActionDisallowNac() {
		return dataRoamingAllowedActionDisallowNac;
	}

	public void setDataRoamingAllowedActionDisallowNac(
			boolean dataRoamingAllowedActionDisallowNac) {
		this.dataRoamingAllowedActionDisallowNac = dataRoamingAllowedActionDisallowNac;
	}

	public boolean isMinClientVersionActionDisallowNac() {
		return minClientVersionActionDisallowNac;
	}

	public void setMinClientVersionActionDisallowNac(
			boolean minClientVersionActionDisallowNac) {
		this.minClientVersionActionDisallowNac = minClientVersionActionDisallowNac;
	}

	public boolean isLocateRequiredActionDisallowNac() {
		return locateRequiredActionDisallowNac;
	}

	public void setLocateRequiredActionDisallowNac(
			boolean locateRequiredActionDisallowNac) {
		this.locateRequiredActionDisallowNac = locateRequiredActionDisallowNac;
	}
	
	public String getMaxVersion() {
		// This is the upper bound checked against minVersion at the end of saveCriterias, with
		// "---" counting as unset.
		return maxVersion;
	}

	public void setMaxVersion(String maxVersion) {
		// A max below the current minVersion is accepted here and rejected by the next
		// saveCriterias.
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
	public void setMaxVersionActionSendAdminMail(
			boolean maxVersionActionSendAdminMail) {
		this.maxVersionActionSendAdminMail = maxVersionActionSendAdminMail;
	}
	public String getMaxVersionActionTransferTaskbundle() {
		return maxVersionActionTransferTaskbundle;
	}
	public void setMaxVersionActionTransferTaskbundle(
			String maxVersionActionTransferTaskbundle) {
		this.maxVersionActionTransferTaskbundle = maxVersionActionTransferTaskbundle;
	}

	public String getMandatoryOsUpdate() {
		// After a save this returns "---" in place of the NONE label.
		return mandatoryOsUpdate;
	}

	/**
	 * NONE given here is turned into "---" when the mandatory OS update criterion is
	 * saved. Other strings are stored unchanged.
	 */
	public void setMandatoryOsUpdate(String mandatoryOsUpdate) {
		this.mandatoryOsUpdate = mandatoryOsUpdate;
	}

	public boolean isMandatoryOsUpdateActionDisallowEas() {
		return mandatoryOsUpdateActionDisallowEas;
	}

	public void setMandatoryOsUpdateActionDisallowEas(boolean mandatoryOsUpdateActionDisallowEas) {
		this.mandatoryOsUpdateActionDisallowEas = mandatoryOsUpdateActionDisallowEas;
	}

	public boolean isMandatoryOsUpdateActionDisallowNac() {
		return mandatoryOsUpdateActionDisallowNac;
	}

	public void setMandatoryOsUpdateActionDisallowNac(boolean mandatoryOsUpdateActionDisallowNac) {
		this.mandatoryOsUpdateActionDisallowNac = mandatoryOsUpdateActionDisallowNac;
	}

	public boolean isMandatoryOsUpdateActionDisallowSME() {
		return mandatoryOsUpdateActionDisallowSME;
	}

	public void setMandatoryOsUpdateActionDisallowSME(boolean mandatoryOsUpdateActionDisallowSME) {
		this.mandatoryOsUpdateActionDisallowSME = mandatoryOsUpdateActionDisallowSME;
	}

	public boolean isMandatoryOsUpdateActionSendAdminMail() {
		return mandatoryOsUpdateActionSendAdminMail;
	}

	public void setMandatoryOsUpdateActionSendAdminMail(boolean mandatoryOsUpdateActionSendAdminMail) {
		this.mandatoryOsUpdateActionSendAdminMail = mandatoryOsUpdateActionSendAdminMail;
	}

	public String getMandatoryOsUpdateActionTransferTaskbundle() {
		return mandatoryOsUpdateActionTransferTaskbundle;
	}

	public void setMandatoryOsUpdateActionTransferTaskbundle(String mandatoryOsUpdateActionTransferTaskbundle) {
		// This starts as "---". Like the other non-list taskbundles, saveCriterias does not reset
		// it.
		this.mandatoryOsUpdateActionTransferTaskbundle = mandatoryOsUpdateActionTransferTaskbundle;
	}

	public boolean isJailbreakAllowedActionDisallowSME() {
		return jailbreakAllowedActionDisallowSME;
	}

	public void setJailbreakAllowedActionDisallowSME(boolean jailbreakAllowedActionDisallowSME) {
		this.jailbreakAllowedActionDisallowSME = jailbreakAllowedActionDisallowSME;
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

	public boolean isMaxAppSyncGapActionDisallowSME() {
		return maxAppSyncGapActionDisallowSME;
	}

	public void setMaxAppSyncGapActionDisallowSME(boolean maxAppSyncGapActionDisallowSME) {
		this.maxAppSyncGapActionDisallowSME = maxAppSyncGapActionDisallowSME;
	}

	public boolean isManagedActionDisallowSME() {
		return managedActionDisallowSME;
	}

	public void setManagedActionDisallowSME(boolean managedActionDisallowSME) {
		this.managedActionDisallowSME = managedActionDisallowSME;
	}

	public boolean isPasscodePresentActionDisallowSME() {
		return passcodePresentActionDisallowSME;
	}

	public void setPasscodePresentActionDisallowSME(boolean passcodePresentActionDisallowSME) {
		this.passcodePresentActionDisallowSME = passcodePresentActionDisallowSME;
	}

	public boolean isEncryptionActiveActionDisallowSME() {
		return encryptionActiveActionDisallowSME;
	}

	public void setEncryptionActiveActionDisallowSME(boolean encryptionActiveActionDisallowSME) {
		this.encryptionActiveActionDisallowSME = encryptionActiveActionDisallowSME;
	}

	public boolean isVoiceRoamingAllowedActionDisallowSME() {
		return voiceRoamingAllowedActionDisallowSME;
	}

	public void setVoiceRoamingAllowedActionDisallowSME(boolean voiceRoamingAllowedActionDisallowSME) {
		this.voiceRoamingAllowedActionDisallowSME = voiceRoamingAllowedActionDisallowSME;
	}

	public boolean isDataRoamingAllowedActionDisallowSME() {
		return dataRoamingAllowedActionDisallowSME;
	}

	public void setDataRoamingAllowedActionDisallowSME(boolean dataRoamingAllowedActionDisallowSME) {
		this.dataRoamingAllowedActionDisallowSME = dataRoamingAllowedActionDisallowSME;
	}

	public boolean isMinClientVersionActionDisallowSME() {
		return minClientVersionActionDisallowSME;
	}

	public void setMinClientVersionActionDisallowSME(boolean minClientVersionActionDisallowSME) {
		this.minClientVersionActionDisallowSME = minClientVersionActionDisallowSME;
	}

	public boolean isLocateRequiredActionDisallowSME() {
		return locateRequiredActionDisallowSME;
	}

	public void setLocateRequiredActionDisallowSME(boolean locateRequiredActionDisallowSME) {
		this.locateRequiredActionDisallowSME = locateRequiredActionDisallowSME;
	}

    /**
     * @return the blacklistedAppReputation
     */
    public AppReputation getBlacklistedAppReputation() {
        // This holds the stored blacklist. After initCriteria, it is also what appList shows when
        // no whitelist was loaded.
        return blacklistedAppReputation;
    }

    /**
     * @param blacklistedAppReputation
     *            the blacklistedAppReputation to set
     */
    public void setBlacklistedAppReputation(final AppReputation blacklistedAppReputation) {
        // A value set here is discarded by the next saveCriterias. That call clears the field and
        // refills it from appList only when appListMode is general_blacklisted_apps.
        this.blacklistedAppReputation = blacklistedAppReputation;
    }

    /**
     * @return the blacklistedAppReputationActionDisallowEas
     */
    public boolean isBlacklistedAppReputationActionDisallowEas() {
        return blacklistedAppReputationActionDisallowEas;
    }

    /**
     * @param blacklistedAppReputationActionDisallowEas
     *            the blacklistedAppReputationActionDisallowEas to set
     */
    public void setBlacklistedAppReputationActionDisallowEas(final boolean blacklistedAppReputationActionDisallowEas) {
        // Like the other blacklist flags, this is cleared to false on save and copied from the
        // matching appList flag only in blacklist mode.
        this.blacklistedAppReputationActionDisallowEas = blacklistedAppReputationActionDisallowEas;
    }

    /**
     * @return the blacklistedAppReputationActionDisallowNac
     */
    public boolean isBlacklistedAppReputationActionDisallowNac() {
        return blacklistedAppReputationActionDisallowNac;
    }

    /**
     * @param blacklistedAppReputationActionDisallowNac
     *            the blacklistedAppReputationActionDisallowNac to set
     */
    public void setBlacklistedAppReputationActionDisallowNac(final boolean blacklistedAppReputationActionDisallowNac) {
        this.blacklistedAppReputationActionDisallowNac = blacklistedAppReputationActionDisallowNac;
    }

    /**
     * @return the blacklistedAppReputationActionDisallowSME
     */
    public boolean isBlacklistedAppReputationActionDisallowSME() {
        return blacklistedAppReputationActionDisallowSME;
    }

    /**
     * @param blacklistedAppReputationActionDisallowSME
     *            the blacklistedAppReputationActionDisallowSME to set
     */
    public void setBlacklistedAppReputationActionDisallowSME(final boolean blacklistedAppReputationActionDisallowSME) {
        // The SME flag follows the same save rule as the other blacklist flags.
        this.blacklistedAppReputationActionDisallowSME = blacklistedAppReputationActionDisallowSME;
    }

    /**
     * @return the blacklistedAppReputationActionSendAdminMail
     */
    public boolean isBlacklistedAppReputationActionSendAdminMail() {
        return blacklistedAppReputationActionSendAdminMail;
    }

    /**
     * @param blacklistedAppReputationActionSendAdminMail
     *            the blacklistedAppReputationActionSendAdminMail to set
     */
    public void setBlacklistedAppReputationActionSendAdminMail(final boolean blacklistedAppReputationActionSendAdminMail) {
        this.blacklistedAppReputationActionSendAdminMail = blacklistedAppReputationActionSendAdminMail;
    }

    /**
     * @return the blacklistedAppReputationActionTransferTaskbundle
     */
    public String getBlacklistedAppReputationActionTransferTaskbundle() {
        return blacklistedAppReputationActionTransferTaskbundle;
    }

    /**
     * @param blacklistedAppReputationActionTransferTaskbundle
     *            the blacklistedAppReputationActionTransferTaskbundle to set
     */
    public void setBlacklistedAppReputationActionTransferTaskbundle(
            final String blacklistedAppReputationActionTransferTaskbundle) {
        // This is reset to "---" on save and may then be refilled from
        // appListActionTransferTaskbundle. A value set here does not survive the save.
        this.blacklistedAppReputationActionTransferTaskbundle = blacklistedAppReputationActionTransferTaskbundle;
    }

    /**
     * @return the whitelistedAppReputation
     */
    public AppReputation getWhitelistedAppReputation() {
        // A non-null value here makes initCriteria show the whitelist as the app list, whatever
        // blacklist was loaded.
        return whitelistedAppReputation;
    }

    /**
     * @param whitelistedAppReputation
     *            the whitelistedAppReputation to set
     */
    public void setWhitelistedAppReputation(final AppReputation whitelistedAppReputation) {
        // Setting this alone does not change appList, which is switched only at the end of
        // initCriteria. The next saveCriterias replaces this value from appList.
        this.whitelistedAppReputation = whitelistedAppReputation;
    }

    /**
     * @return the whitelistedAppReputationActionDisallowEas
     */
    public boolean isWhitelistedAppReputationActionDisallowEas() {
        return whitelistedAppReputationActionDisallowEas;
    }

    /**
     * @param whitelistedAppReputationActionDisallowEas
     *            the whitelistedAppReputationActionDisallowEas to set
     */
    public void setWhitelistedAppReputationActionDisallowEas(final boolean whitelistedAppReputationActionDisallowEas) {
        // This is cleared to false on save, then copied from appListActionDisallowEas whenever the
        // mode is not general_blacklisted_apps.
        this.whitelistedAppReputationActionDisallowEas = whitelistedAppReputationActionDisallowEas;
    }

    /**
     * @return the whitelistedAppReputationActionDisallowNac
     */
    public boolean isWhitelistedAppReputationActionDisallowNac() {
        return whitelistedAppReputationActionDisallowNac;
    }

    /**
     * @param whitelistedAppReputationActionDisallowNac
     *            the whitelistedAppReputationActionDisallowNac to set
     */
    public void setWhitelistedAppReputationActionDisallowNac(final boolean whitelistedAppReputationActionDisallowNac) {
        this.whitelistedAppReputationActionDisallowNac = whitelistedAppReputationActionDisallowNac;
    }

    /**
     * @return the whitelistedAppReputationActionDisallowSME
     */
    public boolean isWhitelistedAppReputationActionDisallowSME() {
        return whitelistedAppReputationActionDisallowSME;
    }

    /**
     * @param whitelistedAppReputationActionDisallowSME
     *            the whitelistedAppReputationActionDisallowSME to set
     */
    public void setWhitelistedAppReputationActionDisallowSME(final boolean whitelistedAppReputationActionDisallowSME) {
        // The same save rule as the other whitelist flags applies: cleared, then copied from the
        // appList flag outside blacklist mode.
        this.whitelistedAppReputationActionDisallowSME = whitelistedAppReputationActionDisallowSME;
    }

    /**
     * @return the whitelistedAppReputationActionSendAdminMail
     */
    public boolean isWhitelistedAppReputationActionSendAdminMail() {
        return whitelistedAppReputationActionSendAdminMail;
    }

    /**
     * @param whitelistedAppReputationActionSendAdminMail
     *            the whitelistedAppReputationActionSendAdminMail to set
     */
    public void setWhitelistedAppReputationActionSendAdminMail(final boolean whitelistedAppReputationActionSendAdminMail) {
        this.whitelistedAppReputationActionSendAdminMail = whitelistedAppReputationActionSendAdminMail;
    }

    /**
     * @return the whitelistedAppReputationActionTransferTaskbundle
     */
    public String getWhitelistedAppReputationActionTransferTaskbundle() {
        return whitelistedAppReputationActionTransferTaskbundle;
    }

    /**
     * @param whitelistedAppReputationActionTransferTaskbundle
     *            the whitelistedAppReputationActionTransferTaskbundle to set
     */
    public void setWhitelistedAppReputationActionTransferTaskbundle(
            final String whitelistedAppReputationActionTransferTaskbundle) {
        // This is reset to "---" on save and refilled from appListActionTransferTaskbundle only
        // when the whitelist branch has a non-null list.
        this.whitelistedAppReputationActionTransferTaskbundle = whitelistedAppReputationActionTransferTaskbundle;
    }

    /**
     * @return the mandatoryAppReputation
     */
    public AppReputation getMandatoryAppReputation() {
        // Unlike the two lists, this is kept across saves: saveCriterias writes it to the
        // mandatory apps criterion as it is.
        return mandatoryAppReputation;
    }

    /**
     * @param mandatoryAppReputation the mandatoryAppReputation to set
     */
    public void setMandatoryAppReputation(final AppReputation mandatoryAppReputation) {
        // No app-list mirror is involved, so the value set here is exactly what the next save
        // writes.
        this.mandatoryAppReputation = mandatoryAppReputation;
    }

    /**
     * @return the mandatoryAppReputationActionDisallowEas
     */
    public boolean isMandatoryAppReputationActionDisallowEas() {
        return mandatoryAppReputationActionDisallowEas;
    }

    /**
     * @param mandatoryAppReputationActionDisallowEas
     *            the mandatoryAppReputationActionDisallowEas to set
     */
    public void setMandatoryAppReputationActionDisallowEas(final boolean mandatoryAppReputationActionDisallowEas) {
        // saveCriterias does not clear the mandatory app action fields, unlike the blacklist and
        // whitelist ones.
        this.mandatoryAppReputationActionDisallowEas = mandatoryAppReputationActionDisallowEas;
    }

    /**
     * @return the mandatoryAppReputationActionDisallowNac
     */
    public boolean isMandatoryAppReputationActionDisallowNac() {
        return mandatoryAppReputationActionDisallowNac;
    }

    /**
     * @param mandatoryAppReputationActionDisallowNac
     *            the mandatoryAppReputationActionDisallowNac to set
     */
    public void setMandatoryAppReputationActionDisallowNac(final boolean mandatoryAppReputationActionDisallowNac) {
        this.mandatoryAppReputationActionDisallowNac = mandatoryAppReputationActionDisallowNac;
    }

    /**
     * @return the mandatoryAppReputationActionDisallowSME
     */
    public boolean isMandatoryAppReputationActionDisallowSME() {
        return mandatoryAppReputationActionDisallowSME;
    }

    /**
     * @param mandatoryAppReputationActionDisallowSME
     *            the mandatoryAppReputationActionDisallowSME to set
     */
    public void setMandatoryAppReputationActionDisallowSME(final boolean mandatoryAppReputationActionDisallowSME) {
        this.mandatoryAppReputationActionDisallowSME = mandatoryAppReputationActionDisallowSME;
    }

    /**
     * @return the mandatoryAppReputationActionSendAdminMail
     */
    public boolean isMandatoryAppReputationActionSendAdminMail() {
        return mandatoryAppReputationActionSendAdminMail;
    }

    /**
     * @param mandatoryAppReputationActionSendAdminMail
     *            the mandatoryAppReputationActionSendAdminMail to set
     */
    public void setMandatoryAppReputationActionSendAdminMail(final boolean mandatoryAppReputationActionSendAdminMail) {
        this.mandatoryAppReputationActionSendAdminMail = mandatoryAppReputationActionSendAdminMail;
    }

    /**
     * @return the mandatoryAppReputationActionTransferTaskbundle
     */
    public String getMandatoryAppReputationActionTransferTaskbundle() {
        return mandatoryAppReputationActionTransferTaskbundle;
    }

    /**
     * @param mandatoryAppReputationActionTransferTaskbundle
     *            the mandatoryAppReputationActionTransferTaskbundle to set
     */
    public void setMandatoryAppReputationActionTransferTaskbundle(
            final String mandatoryAppReputationActionTransferTaskbundle) {
        this.mandatoryAppReputationActionTransferTaskbundle = mandatoryAppReputationActionTransferTaskbundle;
    }

    /**
     * @return the jailbreakAllowedType
     */
    public ComplianceCriteriaType getJailbreakAllowedType() {
        // This starts as ios_jailbreak_allowed. initCriteria and saveCriterias do not read it.
        return jailbreakAllowedType;
    }

    /**
     * @param jailbreakAllowedType
     *            the jailbreakAllowedType to set
     */
    public void setJailbreakAllowedType(final ComplianceCriteriaType jailbreakAllowedType) {
        // Changing this does not change which stored criterion fills jailbreakAllowed, because
        // that mapping uses the ios_jailbreak_allowed constant.
        this.jailbreakAllowedType = jailbreakAllowedType;
    }

    /**
     * @return the minVersionType
     */
    public ComplianceCriteriaType getMinVersionType() {
        // This starts as general_min_osversion, a general key shared in name with other platforms.
        // Platform separation on save comes from the iOS check in the loop, not from this field.
        return minVersionType;
    }

    /**
     * @param minVersionType
     *            the minVersionType to set
     */
    public void setMinVersionType(final ComplianceCriteriaType minVersionType) {
        this.minVersionType = minVersionType;
    }

    /**
     * @return the maxVersionType
     */
    public ComplianceCriteriaType getMaxVersionType() {
        return maxVersionType;
    }

    /**
     * @param maxVersionType
     *            the maxVersionType to set
     */
    public void setMaxVersionType(final ComplianceCriteriaType maxVersionType) {
        this.maxVersionType = maxVersionType;
    }

    /**
     * @return the mandatoryOsUpdateType
     */
    public ComplianceCriteriaType getMandatoryOsUpdateType() {
        return mandatoryOsUpdateType;
    }

    /**
     * @param mandatoryOsUpdateType
     *            the mandatoryOsUpdateType to set
     */
    public void setMandatoryOsUpdateType(final ComplianceCriteriaType mandatoryOsUpdateType) {
        // This does not affect where mandatoryOsUpdate is loaded from or saved to; that mapping
        // uses ios_mandatory_os_update.
        this.mandatoryOsUpdateType = mandatoryOsUpdateType;
    }

    /**
     * @return the maxClientSyncGapType
     */
    public ComplianceCriteriaType getMaxClientSyncGapType() {
        return maxClientSyncGapType;
    }

    /**
     * @param maxClientSyncGapType
     *            the maxClientSyncGapType to set
     */
    public void setMaxClientSyncGapType(final ComplianceCriteriaType maxClientSyncGapType) {
        this.maxClientSyncGapType = maxClientSyncGapType;
    }

    /**
     * @return the maxAppSyncGapType
     */
    public ComplianceCriteriaType getMaxAppSyncGapType() {
        return maxAppSyncGapType;
    }

    /**
     * @param maxAppSyncGapType
     *            the maxAppSyncGapType to set
     */
    public void setMaxAppSyncGapType(final ComplianceCriteriaType maxAppSyncGapType) {
        this.maxAppSyncGapType = maxAppSyncGapType;
    }

    /**
     * @return the blacklistedAppReputationType
     */
    public ComplianceCriteriaType getBlacklistedAppReputationType() {
        // This starts as general_blacklisted_apps, the same constant appListMode takes when no
        // whitelist is loaded.
        return blacklistedAppReputationType;
    }

    /**
     * @param blacklistedAppReputationType
     *            the blacklistedAppReputationType to set
     */
    public void setBlacklistedAppReputationType(final ComplianceCriteriaType blacklistedAppReputationType) {
        this.blacklistedAppReputationType = blacklistedAppReputationType;
    }

    /**
     * @return the whitelistedAppReputationType
     */
    public ComplianceCriteriaType getWhitelistedAppReputationType() {
        // This starts as general_whitelisted_apps, the constant that appListMode takes when a
        // whitelist is loaded.
        return whitelistedAppReputationType;
    }

    /**
     * @param whitelistedAppReputationType
     *            the whitelistedAppReputationType to set
     */
    public void setWhitelistedAppReputationType(final ComplianceCriteriaType whitelistedAppReputationType) {
        this.whitelistedAppReputationType = whitelistedAppReputationType;
    }

    /**
     * @return the mandatoryAppReputationType
     */
    public ComplianceCriteriaType getMandatoryAppReputationType() {
        return mandatoryAppReputationType;
    }

    /**
     * @param mandatoryAppReputationType
     *            the mandatoryAppReputationType to set
     */
    public void setMandatoryAppReputationType(final ComplianceCriteriaType mandatoryAppReputationType) {
        this.mandatoryAppReputationType = mandatoryAppReputationType;
    }

    /**
     * @return the managedType
     */
    public ComplianceCriteriaType getManagedType() {
        // This starts as general_managed. Whatever type is set here, the managed criterion is
        // still saved as true.
        return managedType;
    }

    /**
     * @param managedType
     *            the managedType to set
     */
    public void setManagedType(final ComplianceCriteriaType managedType) {
        this.managedType = managedType;
    }

    /**
     * @return the passcodePresentType
     */
    public ComplianceCriteriaType getPasscodePresentType() {
        return passcodePresentType;
    }

    /**
     * @param passcodePresentType
     *            the passcodePresentType to set
     */
    public void setPasscodePresentType(final ComplianceCriteriaType passcodePresentType) {
        this.passcodePresentType = passcodePresentType;
    }

    /**
     * @return the encryptionActiveType
     */
    public ComplianceCriteriaType getEncryptionActiveType() {
        return encryptionActiveType;
    }

    /**
     * @param encryptionActiveType
     *            the encryptionActiveType to set
     */
    public void setEncryptionActiveType(final ComplianceCriteriaType encryptionActiveType) {
        this.encryptionActiveType = encryptionActiveType;
    }

    /**
     * @return the voiceRoamingAllowedType
     */
    public ComplianceCriteriaType getVoiceRoamingAllowedType() {
        return voiceRoamingAllowedType;
    }

    /**
     * @param voiceRoamingAllowedType
     *            the voiceRoamingAllowedType to set
     */
    public void setVoiceRoamingAllowedType(final ComplianceCriteriaType voiceRoamingAllowedType) {
        this.voiceRoamingAllowedType = voiceRoamingAllowedType;
    }

    /**
     * @return the dataRoamingAllowedType
     */
    public ComplianceCriteriaType getDataRoamingAllowedType() {
        return dataRoamingAllowedType;
    }

    /**
     * @param dataRoamingAllowedType
     *            the dataRoamingAllowedType to set
     */
    public void setDataRoamingAllowedType(final ComplianceCriteriaType dataRoamingAllowedType) {
        this.dataRoamingAllowedType = dataRoamingAllowedType;
    }

    /**
     * @return the minClientVersionType
     */
    public ComplianceCriteriaType getMinClientVersionType() {
        // This starts as general_min_clientversion and is not consulted when the client version is
        // loaded or saved.
        return minClientVersionType;
    }

    /**
     * @param minClientVersionType
     *            the minClientVersionType to set
     */
    public void setMinClientVersionType(final ComplianceCriteriaType minClientVersionType) {
        this.minClientVersionType = minClientVersionType;
    }

    /**
     * @return the locateRequiredType
     */
    public ComplianceCriteriaType getLocateRequiredType() {
        return locateRequiredType;
    }

    /**
     * @param locateRequiredType
     *            the locateRequiredType to set
     */
    public void setLocateRequiredType(final ComplianceCriteriaType locateRequiredType) {
        // Like every Type setter, this changes only the field read back through its getter.
        this.locateRequiredType = locateRequiredType;
    }
	
}
