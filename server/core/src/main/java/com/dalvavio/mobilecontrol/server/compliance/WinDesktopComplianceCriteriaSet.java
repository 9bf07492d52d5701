/*
 * Holds the Windows desktop compliance settings as string values, with three boolean action flags
 * per setting, and moves them to and from a shared list of ComplianceCriteria records.
 * initCriteria reads one stored criterion at a time into the matching field. saveCriterias writes
 * the fields back into a ComplianceCriteriaSet: it updates existing windowsdesktop entries and
 * adds any of the nine keys that are missing. In both directions each criterion's violation
 * actions go to inherited helpers, keyed by the string constants declared here. After saving, a
 * minimum and maximum OS version that are both set are compared as Maven artifact versions, and an
 * inverted range raises MinMaxOsInconsistentException.
 */
package com.dalvavio.mobilecontrol.server.compliance;

import com.dalvavio.mobilecontrol.server.exception.MinMaxOsInconsistentException;
import com.dalvavio.mobilecontrol.server.os.OsPlatform;
import com.dalvavio.mobilecontrol.server.tools.BooleanParser;

import java.util.ArrayList;

import org.apache.maven.artifact.versioning.DefaultArtifactVersion;

/**
 * Defaults before any criterion is read: managed and passcodePresent hold the parsed true string
 * and the four wd_ flags hold parsed false. Both versions hold '---' and maxClientSyncGap holds
 * '-1'. saveCriterias writes these defaults for every key the caller never supplied through
 * initCriteria or a setter.
 */
public class WinDesktopComplianceCriteriaSet extends PlatformComplianceCriteriaSet {

    /**
     * Key names handed to checkActionsForComplianceCriteria and appendActionsForComplianceCritera.
     * Each string equals the name of its value field in this class and the prefix of that field's
     * three action flags, e.g. "minVersion" for minVersion and minVersionActionDisallowEas, so a
     * renamed field and its constant must stay in step.
     */
    private static final String ENCRYPTION_ACTIVE = "encryptionActive";

    private static final String MAX_CLIENT_SYNC_GAP = "maxClientSyncGap";

    private static final String MAX_VERSION = "maxVersion";

    private static final String MIN_VERSION = "minVersion";

    private static final String PASSCODE_PRESENT = "passcodePresent";

    private static final String MANAGED = "managed";

    /**
     * The three defender key names follow the same field-name rule as the general keys above.
     */
    private static final String DEFENDER_ENABLED = "defenderEnabled";

    private static final String DEFENDER_COMPUTER_STATE_CLEAN = "defenderComputerStateClean";

    private static final String DEFENDER_SIGNATURE_UP_TO_DATE = "defenderSignatureUpToDate";

    /**
     * Starts as the parsed true string, and initCriteria resets it to the same value;
     * saveCriterias does not read this field at all.
     */
    private String managed = BooleanParser.parseStringNumber(true);

    /**
     * Each setting carries three flags, DisallowEas, DisallowNac and SendAdminMail. This class
     * touches them only through their accessors; the inherited helpers receive the setting's key
     * name instead.
     */
    private boolean managedActionDisallowEas;

    private boolean managedActionDisallowNac;

    private boolean managedActionSendAdminMail;

    /**
     * '---' marks an unset bound; saveCriterias skips the min/max comparison while either bound is
     * '---' or null.
     */
    private String minVersion = "---";

    private boolean minVersionActionDisallowEas;

    private boolean minVersionActionDisallowNac;

    private boolean minVersionActionSendAdminMail;

    private String maxVersion = "---";

    private boolean maxVersionActionDisallowEas;

    private boolean maxVersionActionDisallowNac;

    private boolean maxVersionActionSendAdminMail;

    /**
     * Saved exactly as given, default '-1'; nothing in this class parses it as a number.
     */
    private String maxClientSyncGap = "-1";

    private boolean maxClientSyncGapActionDisallowEas;

    private boolean maxClientSyncGapActionDisallowNac;

    private boolean maxClientSyncGapActionSendAdminMail;

    /**
     * Left unset by its declaration; the constructor assigns the parsed false string, as it does
     * for the three defender fields below.
     */
    private String encryptionActive;

    private boolean encryptionActiveActionDisallowEas;

    private boolean encryptionActiveActionDisallowNac;

    private boolean encryptionActiveActionSendAdminMail;

    private String passcodePresent = BooleanParser.parseStringNumber(true);

    private boolean passcodePresentActionDisallowEas;

    private boolean passcodePresentActionDisallowNac;

    private boolean passcodePresentActionSendAdminMail;

    private String defenderEnabled;
    private boolean defenderEnabledActionDisallowEas;

    private boolean defenderEnabledActionDisallowNac;

    private boolean defenderEnabledActionSendAdminMail;

    private String defenderComputerStateClean;
    private boolean defenderComputerStateCleanActionDisallowEas;

    private boolean defenderComputerStateCleanActionDisallowNac;

    private boolean defenderComputerStateCleanActionSendAdminMail;

    private String defenderSignatureUpToDate;
    private boolean defenderSignatureUpToDateActionDisallowEas;

    private boolean defenderSignatureUpToDateActionDisallowNac;

    private boolean defenderSignatureUpToDateActionSendAdminMail;

    /**
     * Runs after the field initializers, so a fresh instance that is saved without any
     * initCriteria call writes parsed false for encryption and for each defender key.
     */
    public WinDesktopComplianceCriteriaSet() {
        encryptionActive = BooleanParser.parseStringNumber(false);
        defenderEnabled = BooleanParser.parseStringNumber(false);
        defenderComputerStateClean = BooleanParser.parseStringNumber(false);
        defenderSignatureUpToDate = BooleanParser.parseStringNumber(false);
    }

    /**
     * Copies one stored criterion into this object. The key selects the field, the raw value is
     * kept without validation (it may be null), and the criterion's violation actions go to
     * checkActionsForComplianceCriteria with that field's key name. Keys outside the nine handled
     * here fall through with no effect, and crit.getPlatform() is not checked.
     */
    @Override
    public void initCriteria(ComplianceCriteria crit) throws Exception {

        if (ComplianceCriteriaType.general_managed.equals(crit.getCriteriaKey())) {

            // The stored value is ignored here; managed is always reset to the parsed true string.
            managed = BooleanParser.parseStringNumber(true);

            checkActionsForComplianceCriteria(MANAGED, crit.getComplianceViolationActions());

        } else if (ComplianceCriteriaType.general_passcode_present.equals(crit.getCriteriaKey())) {

            // Kept as stored; a null here is later written back as null by saveCriterias.
            passcodePresent = crit.getValue();

            checkActionsForComplianceCriteria(PASSCODE_PRESENT, crit.getComplianceViolationActions());

        } else if (ComplianceCriteriaType.general_min_osversion.equals(crit.getCriteriaKey())) {

            // Any string is accepted; it is parsed as a version only in saveCriterias, where null
            // or '---' skips the range check.
            minVersion = crit.getValue();

            checkActionsForComplianceCriteria(MIN_VERSION, crit.getComplianceViolationActions());

        } else if (ComplianceCriteriaType.general_max_osversion.equals(crit.getCriteriaKey())) {

            maxVersion = crit.getValue();

            checkActionsForComplianceCriteria(MAX_VERSION, crit.getComplianceViolationActions());

        } else if (ComplianceCriteriaType.general_max_client_sync_gap.equals(crit.getCriteriaKey())) {

            // Stored as text; no range or number check happens on this value in either direction.
            maxClientSyncGap = crit.getValue();

            checkActionsForComplianceCriteria(MAX_CLIENT_SYNC_GAP, crit.getComplianceViolationActions());
        } else if (ComplianceCriteriaType.wd_encryption_active.equals(crit.getCriteriaKey())) {

            // This branch and the three wd_defender branches below replace the constructor's
            // parsed false with the stored value.
            encryptionActive = crit.getValue();

            checkActionsForComplianceCriteria(ENCRYPTION_ACTIVE, crit.getComplianceViolationActions());
        } else if (ComplianceCriteriaType.wd_defender_enabled.equals(crit.getCriteriaKey())) {

            defenderEnabled = crit.getValue();

            checkActionsForComplianceCriteria(DEFENDER_ENABLED, crit.getComplianceViolationActions());
        } else if (ComplianceCriteriaType.wd_defender_computer_state_clean.equals(crit.getCriteriaKey())) {

            defenderComputerStateClean = crit.getValue();

            checkActionsForComplianceCriteria(DEFENDER_COMPUTER_STATE_CLEAN, crit.getComplianceViolationActions());
        } else if (ComplianceCriteriaType.wd_defender_signature_up_to_date.equals(crit.getCriteriaKey())) {

            defenderSignatureUpToDate = crit.getValue();

            checkActionsForComplianceCriteria(DEFENDER_SIGNATURE_UP_TO_DATE, crit.getComplianceViolationActions());
        }
    }

    /**
     * Writes the fields into complianceCriteriaSet in three steps: update matching windowsdesktop
     * entries, append a new entry for each key not seen, then check the version range.
     * isAdvanceLicenseAvailable is only forwarded to appendActionsForComplianceCritera. The list
     * is changed in place before the range check, so a MinMaxOsInconsistentException leaves the
     * updated and appended entries in the set.
     */
    @Override
    public void saveCriterias(ComplianceCriteriaSet complianceCriteriaSet, Boolean isAdvanceLicenseAvailable) throws Exception {

        // One flag per key, set when the loop meets a windowsdesktop entry with that key, so the
        // blocks after the loop add exactly the missing ones. A key present twice is updated twice
        // and is not added again.
        boolean foundManaged = false;
        boolean foundMinVersion = false;
        boolean foundMaxVersion = false;
        boolean foundMaxClientSyncGap = false;
        boolean foundPasscodePresent = false;
        boolean foundEncryptionActive = false;
        boolean foundDefenderEnabled = false;
        boolean foundDefenderComputerStateClean = false;
        boolean foundDefenderSignatureUpToDate = false;

        // A null list becomes an empty ArrayList, so the loop runs zero times and all nine keys
        // are added below.
        if (complianceCriteriaSet.getComplianceCriterias() == null) {
            complianceCriteriaSet.setComplianceCriterias(new ArrayList<ComplianceCriteria>());
        }

        for (ComplianceCriteria crit : complianceCriteriaSet.getComplianceCriterias()) {

            // The list is shared across platforms; entries of other platforms are left untouched
            // and do not count as found.
            if (!OsPlatform.windowsdesktop.equals(crit.getPlatform())) {
                continue;
            }

            if (ComplianceCriteriaType.general_managed.equals(crit.getCriteriaKey())) {
                foundManaged = true;
                // Written as parsed true regardless of the managed field.
                crit.setValue(BooleanParser.parseStringNumber(true));

                appendActionsForComplianceCritera(MANAGED, crit, isAdvanceLicenseAvailable);

            } else if (ComplianceCriteriaType.general_passcode_present.equals(crit.getCriteriaKey())) {
                foundPasscodePresent = true;
                // Field values are copied as they stand, null included, and the entry's actions
                // are appended for that key.
                crit.setValue(passcodePresent);
                appendActionsForComplianceCritera(PASSCODE_PRESENT, crit, isAdvanceLicenseAvailable);
            } else if (ComplianceCriteriaType.general_max_client_sync_gap.equals(crit.getCriteriaKey())) {
                foundMaxClientSyncGap = true;
                crit.setValue(maxClientSyncGap);
                appendActionsForComplianceCritera(MAX_CLIENT_SYNC_GAP, crit, isAdvanceLicenseAvailable);

            } else if (ComplianceCriteriaType.general_min_osversion.equals(crit.getCriteriaKey())) {
                foundMinVersion = true;
                // The range check at the end reads the minVersion and maxVersion fields, not these
                // criterion values.
                crit.setValue(minVersion);

                appendActionsForComplianceCritera(MIN_VERSION, crit, isAdvanceLicenseAvailable);

            } else if (ComplianceCriteriaType.general_max_osversion.equals(crit.getCriteriaKey())) {
                foundMaxVersion = true;
                crit.setValue(maxVersion);

                appendActionsForComplianceCritera(MAX_VERSION, crit, isAdvanceLicenseAvailable);
            } else if (ComplianceCriteriaType.wd_encryption_active.equals(crit.getCriteriaKey())) {
                foundEncryptionActive = true;
                crit.setValue(encryptionActive);

                appendActionsForComplianceCritera(ENCRYPTION_ACTIVE, crit, isAdvanceLicenseAvailable);
            } else if (ComplianceCriteriaType.wd_defender_enabled.equals(crit.getCriteriaKey())) {
                foundDefenderEnabled = true;
                crit.setValue(defenderEnabled);

                appendActionsForComplianceCritera(DEFENDER_ENABLED, crit, isAdvanceLicenseAvailable);
            } else if (ComplianceCriteriaType.wd_defender_computer_state_clean.equals(crit.getCriteriaKey())) {
                foundDefenderComputerStateClean = true;
                crit.setValue(defenderComputerStateClean);

                appendActionsForComplianceCritera(DEFENDER_COMPUTER_STATE_CLEAN, crit, isAdvanceLicenseAvailable);
            } else if (ComplianceCriteriaType.wd_defender_signature_up_to_date.equals(crit.getCriteriaKey())) {
                foundDefenderSignatureUpToDate = true;
                crit.setValue(defenderSignatureUpToDate);

                appendActionsForComplianceCritera(DEFENDER_SIGNATURE_UP_TO_DATE, crit, isAdvanceLicenseAvailable);
            }
        }

        // Each missing key gets a new criterion with its key, the windowsdesktop platform and the
        // current field value, has its actions appended, and is then added to the set. Starting
        // from an empty list, this adds nine entries in the order managed, passcode, min version,
        // encryption, max version, sync gap and the three defender keys.
        if (!foundManaged) {

            final ComplianceCriteria crit = new ComplianceCriteria();
            crit.setCriteriaKey(ComplianceCriteriaType.general_managed);
            crit.setPlatform(OsPlatform.windowsdesktop);
            crit.setValue(BooleanParser.parseStringNumber(true));

            appendActionsForComplianceCritera(MANAGED, crit, isAdvanceLicenseAvailable);

            // Added only after appendActionsForComplianceCritera returns, so an exception there
            // leaves this key out of the set.
            complianceCriteriaSet.addComplianceCritieria(crit);

        }

        if (!foundPasscodePresent) {

            final ComplianceCriteria crit = new ComplianceCriteria();
            crit.setCriteriaKey(ComplianceCriteriaType.general_passcode_present);
            crit.setValue(passcodePresent);
            crit.setPlatform(OsPlatform.windowsdesktop);

            appendActionsForComplianceCritera(PASSCODE_PRESENT, crit, isAdvanceLicenseAvailable);

            complianceCriteriaSet.addComplianceCritieria(crit);

        }

        if (!foundMinVersion) {

            final ComplianceCriteria crit = new ComplianceCriteria();
            crit.setCriteriaKey(ComplianceCriteriaType.general_min_osversion);
            crit.setPlatform(OsPlatform.windowsdesktop);
            crit.setValue(minVersion);

            appendActionsForComplianceCritera(MIN_VERSION, crit, isAdvanceLicenseAvailable);

            complianceCriteriaSet.addComplianceCritieria(crit);
        }

        if (!foundEncryptionActive) {

            final ComplianceCriteria crit = new ComplianceCriteria();
            crit.setCriteriaKey(ComplianceCriteriaType.wd_encryption_active);
            crit.setPlatform(OsPlatform.windowsdesktop);
            crit.setValue(encryptionActive);

            appendActionsForComplianceCritera(ENCRYPTION_ACTIVE, crit, isAdvanceLicenseAvailable);

            complianceCriteriaSet.addComplianceCritieria(crit);
        }

        if (!foundMaxVersion) {

            final ComplianceCriteria crit = new ComplianceCriteria();
            crit.setCriteriaKey(ComplianceCriteriaType.general_max_osversion);
            crit.setPlatform(OsPlatform.windowsdesktop);
            crit.setValue(maxVersion);

            appendActionsForComplianceCritera(MAX_VERSION, crit, isAdvanceLicenseAvailable);

            complianceCriteriaSet.addComplianceCritieria(crit);
        }

        if (!foundMaxClientSyncGap) {

            final ComplianceCriteria crit = new ComplianceCriteria();
            crit.setCriteriaKey(ComplianceCriteriaType.general_max_client_sync_gap);
            crit.setPlatform(OsPlatform.windowsdesktop);
            crit.setValue(maxClientSyncGap);

            appendActionsForComplianceCritera(MAX_CLIENT_SYNC_GAP, crit, isAdvanceLicenseAvailable);

            complianceCriteriaSet.addComplianceCritieria(crit);
        }

        if (!foundDefenderEnabled) {

            final ComplianceCriteria crit = new ComplianceCriteria();
            crit.setCriteriaKey(ComplianceCriteriaType.wd_defender_enabled);
            crit.setPlatform(OsPlatform.windowsdesktop);
            crit.setValue(defenderEnabled);

            appendActionsForComplianceCritera(DEFENDER_ENABLED, crit, isAdvanceLicenseAvailable);

            complianceCriteriaSet.addComplianceCritieria(crit);
        }

        if (!foundDefenderComputerStateClean) {

            final ComplianceCriteria crit = new ComplianceCriteria();
            crit.setCriteriaKey(ComplianceCriteriaType.wd_defender_computer_state_clean);
            crit.setPlatform(OsPlatform.windowsdesktop);
            crit.setValue(defenderComputerStateClean);

            appendActionsForComplianceCritera(DEFENDER_COMPUTER_STATE_CLEAN, crit, isAdvanceLicenseAvailable);

            complianceCriteriaSet.addComplianceCritieria(crit);
        }

        if (!foundDefenderSignatureUpToDate) {

            final ComplianceCriteria crit = new ComplianceCriteria();
            crit.setCriteriaKey(ComplianceCriteriaType.wd_defender_signature_up_to_date);
            crit.setPlatform(OsPlatform.windowsdesktop);
            crit.setValue(defenderSignatureUpToDate);

            appendActionsForComplianceCritera(DEFENDER_SIGNATURE_UP_TO_DATE, crit, isAdvanceLicenseAvailable);

            complianceCriteriaSet.addComplianceCritieria(crit);
        }

        // Both bounds must be set: null or '---' on either side skips the check, so a single bound
        // is saved with no range check.
        if ((minVersion != null && !"---".equals(minVersion)) && (maxVersion != null && !"---".equals(maxVersion))) {

            // DefaultArtifactVersion compares numeric parts as integers, not as text. Min "10.0.2"
            // and max "10.0.19" pass because 2 < 19, although a plain string comparison would put
            // "10.0.2" after "10.0.19".
            DefaultArtifactVersion max = new DefaultArtifactVersion(maxVersion);

            DefaultArtifactVersion min = new DefaultArtifactVersion(minVersion);

            // Only a strictly greater min fails; equal bounds such as "10.0" and "10.0" compare to
            // 0 and pass. Example: min "11" with max "10.0.19041" compares 11 against 10, gives a
            // positive result and throws.
            if (min.compareTo(max) > 0) {
                throw new MinMaxOsInconsistentException("min os and max os compliance settings are inconsistent", OsPlatform.windowsdesktop);
            }

        }

    }

    /**
     * Returns the managed string as set by its initializer, initCriteria or setManaged;
     * saveCriterias does not read it.
     */
    public String getManaged() {
        return managed;
    }

    public void setManaged(String managed) {
        this.managed = managed;
    }

    /**
     * The action flag accessors for each setting follow. No method in this class reads or writes
     * these flags apart from their own getter and setter.
     */
    public boolean isManagedActionDisallowEas() {
        return managedActionDisallowEas;
    }

    public void setManagedActionDisallowEas(boolean managedActionDisallowEas) {
        this.managedActionDisallowEas = managedActionDisallowEas;
    }

    public boolean isManagedActionSendAdminMail() {
        return managedActionSendAdminMail;
    }

    public void setManagedActionSendAdminMail(boolean managedActionSendAdminMail) {
        this.managedActionSendAdminMail = managedActionSendAdminMail;
    }

    /**
     * Min version as stored; it is parsed by DefaultArtifactVersion only inside saveCriterias.
     */
    public String getMinVersion() {
        return minVersion;
    }

    /**
     * Accepts any string, null included; an inverted range shows up only when saveCriterias runs
     * the comparison at its end.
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

    public boolean isMinVersionActionSendAdminMail() {
        return minVersionActionSendAdminMail;
    }

    public void setMinVersionActionSendAdminMail(
            boolean minVersionActionSendAdminMail) {
        this.minVersionActionSendAdminMail = minVersionActionSendAdminMail;
    }

    /**
     * Sync gap string, '-1' until set; saveCriterias copies it unchanged into the
     * general_max_client_sync_gap criterion.
     */
    public String getMaxClientSyncGap() {
        return maxClientSyncGap;
    }

    public void setMaxClientSyncGap(String maxClientSyncGap) {
        this.maxClientSyncGap = maxClientSyncGap;
    }

    public boolean isMaxClientSyncGapActionDisallowEas() {
        return maxClientSyncGapActionDisallowEas;
    }

    public void setMaxClientSyncGapActionDisallowEas(boolean maxClientSyncGapActionDisallowEas) {
        this.maxClientSyncGapActionDisallowEas = maxClientSyncGapActionDisallowEas;
    }

    public boolean isMaxClientSyncGapActionSendAdminMail() {
        return maxClientSyncGapActionSendAdminMail;
    }

    public void setMaxClientSyncGapActionSendAdminMail(
            boolean maxClientSyncGapActionSendAdminMail) {
        this.maxClientSyncGapActionSendAdminMail = maxClientSyncGapActionSendAdminMail;
    }

    /**
     * Encryption flag string, parsed false from the constructor until initCriteria or the setter
     * replaces it.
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

    public void setEncryptionActiveActionDisallowEas(
            boolean encryptionActiveActionDisallowEas) {
        this.encryptionActiveActionDisallowEas = encryptionActiveActionDisallowEas;
    }

    public boolean isEncryptionActiveActionSendAdminMail() {
        return encryptionActiveActionSendAdminMail;
    }

    public void setEncryptionActiveActionSendAdminMail(
            boolean encryptionActiveActionSendAdminMail) {
        this.encryptionActiveActionSendAdminMail = encryptionActiveActionSendAdminMail;
    }

    /**
     * Passcode flag string, parsed true by default; saved into general_passcode_present as is.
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

    public void setPasscodePresentActionDisallowEas(
            boolean passcodePresentActionDisallowEas) {
        this.passcodePresentActionDisallowEas = passcodePresentActionDisallowEas;
    }

    public boolean isPasscodePresentActionSendAdminMail() {
        return passcodePresentActionSendAdminMail;
    }

    public void setPasscodePresentActionSendAdminMail(
            boolean passcodePresentActionSendAdminMail) {
        this.passcodePresentActionSendAdminMail = passcodePresentActionSendAdminMail;
    }

    /**
     * The Nac action accessors for the earlier settings are grouped here, apart from their Eas and
     * SendAdminMail pairs.
     */
    public boolean isManagedActionDisallowNac() {
        return managedActionDisallowNac;
    }

    public void setManagedActionDisallowNac(boolean managedActionDisallowNac) {
        this.managedActionDisallowNac = managedActionDisallowNac;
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

    public boolean isEncryptionActiveActionDisallowNac() {
        return encryptionActiveActionDisallowNac;
    }

    public void setEncryptionActiveActionDisallowNac(
            boolean encryptionActiveActionDisallowNac) {
        this.encryptionActiveActionDisallowNac = encryptionActiveActionDisallowNac;
    }

    public boolean isPasscodePresentActionDisallowNac() {
        return passcodePresentActionDisallowNac;
    }

    public void setPasscodePresentActionDisallowNac(
            boolean passcodePresentActionDisallowNac) {
        this.passcodePresentActionDisallowNac = passcodePresentActionDisallowNac;
    }

    /**
     * Max version as stored; '---' or null on this side turns off the min/max comparison in
     * saveCriterias.
     */
    public String getMaxVersion() {
        return maxVersion;
    }

    /**
     * Setting this alone never fails; the check against minVersion runs only in saveCriterias,
     * after the list has been updated.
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

    /**
     * Defender enabled flag string, parsed false from the constructor; saved as
     * wd_defender_enabled.
     */
    public String getDefenderEnabled() {
        return defenderEnabled;
    }

    public void setDefenderEnabled(String defenderEnabled) {
        this.defenderEnabled = defenderEnabled;
    }

    public boolean isDefenderEnabledActionDisallowEas() {
        return defenderEnabledActionDisallowEas;
    }

    public void setDefenderEnabledActionDisallowEas(boolean defenderEnabledActionDisallowEas) {
        this.defenderEnabledActionDisallowEas = defenderEnabledActionDisallowEas;
    }

    public boolean isDefenderEnabledActionDisallowNac() {
        return defenderEnabledActionDisallowNac;
    }

    public void setDefenderEnabledActionDisallowNac(boolean defenderEnabledActionDisallowNac) {
        this.defenderEnabledActionDisallowNac = defenderEnabledActionDisallowNac;
    }

    public boolean isDefenderEnabledActionSendAdminMail() {
        return defenderEnabledActionSendAdminMail;
    }

    public void setDefenderEnabledActionSendAdminMail(boolean defenderEnabledActionSendAdminMail) {
        this.defenderEnabledActionSendAdminMail = defenderEnabledActionSendAdminMail;
    }

    /**
     * Saved as wd_defender_computer_state_clean; its default is the constructor's parsed false.
     */
    public String getDefenderComputerStateClean() {
        return defenderComputerStateClean;
    }

    public void setDefenderComputerStateClean(String defenderComputerStateClean) {
        this.defenderComputerStateClean = defenderComputerStateClean;
    }

    public boolean isDefenderComputerStateCleanActionDisallowEas() {
        return defenderComputerStateCleanActionDisallowEas;
    }

    public void setDefenderComputerStateCleanActionDisallowEas(boolean defenderComputerStateCleanActionDisallowEas) {
        this.defenderComputerStateCleanActionDisallowEas = defenderComputerStateCleanActionDisallowEas;
    }

    public boolean isDefenderComputerStateCleanActionDisallowNac() {
        return defenderComputerStateCleanActionDisallowNac;
    }

    public void setDefenderComputerStateCleanActionDisallowNac(boolean defenderComputerStateCleanActionDisallowNac) {
        this.defenderComputerStateCleanActionDisallowNac = defenderComputerStateCleanActionDisallowNac;
    }

    public boolean isDefenderComputerStateCleanActionSendAdminMail() {
        return defenderComputerStateCleanActionSendAdminMail;
    }

    public void setDefenderComputerStateCleanActionSendAdminMail(boolean defenderComputerStateCleanActionSendAdminMail) {
        this.defenderComputerStateCleanActionSendAdminMail = defenderComputerStateCleanActionSendAdminMail;
    }

    /**
     * Saved as wd_defender_signature_up_to_date; its default is the constructor's parsed false.
     * Its three action flag accessors below end the class.
     */
    public String getDefenderSignatureUpToDate() {
        return defenderSignatureUpToDate;
    }

    public void setDefenderSignatureUpToDate(String defenderSignatureUpToDate) {
        this.defenderSignatureUpToDate = defenderSignatureUpToDate;
    }

    public boolean isDefenderSignatureUpToDateActionDisallowEas() {
        return defenderSignatureUpToDateActionDisallowEas;
    }

    public void setDefenderSignatureUpToDateActionDisallowEas(boolean defenderSignatureUpToDateActionDisallowEas) {
        this.defenderSignatureUpToDateActionDisallowEas = defenderSignatureUpToDateActionDisallowEas;
    }

    public boolean isDefenderSignatureUpToDateActionDisallowNac() {
        return defenderSignatureUpToDateActionDisallowNac;
    }

    public void setDefenderSignatureUpToDateActionDisallowNac(boolean defenderSignatureUpToDateActionDisallowNac) {
        this.defenderSignatureUpToDateActionDisallowNac = defenderSignatureUpToDateActionDisallowNac;
    }

    public boolean isDefenderSignatureUpToDateActionSendAdminMail() {
        return defenderSignatureUpToDateActionSendAdminMail;
    }

    public void setDefenderSignatureUpToDateActionSendAdminMail(boolean defenderSignatureUpToDateActionSendAdminMail) {
        this.defenderSignatureUpToDateActionSendAdminMail = defenderSignatureUpToDateActionSendAdminMail;
    }
}
