/*
 * Holds the Windows Phone compliance settings as string values, each paired with three boolean
 * action flags, and moves them between this object and a list of ComplianceCriteria records.
 * initCriteria is called per stored criterion to copy its value into the matching field and pass
 * its violation actions to the inherited checkActionsForComplianceCriteria; the setters can change
 * fields in between. saveCriterias then goes the other way: it writes every field into the
 * windowsphone entries of a ComplianceCriteriaSet, adds an entry for each key that had none, and
 * finally rejects a minimum OS version above the maximum. Only saveCriterias filters by platform;
 * initCriteria takes whatever criterion it is handed.
 */
package com.dalvavio.mobilecontrol.server.compliance;

import com.dalvavio.mobilecontrol.server.exception.MinMaxOsInconsistentException;
import com.dalvavio.mobilecontrol.server.os.OsPlatform;
import com.dalvavio.mobilecontrol.server.tools.BooleanParser;

import java.util.ArrayList;

import org.apache.maven.artifact.versioning.DefaultArtifactVersion;

/**
 * Extends PlatformComplianceCriteriaSet, whose checkActionsForComplianceCriteria and
 * appendActionsForComplianceCritera helpers are called from both methods here with one of the key
 * strings below and the criterion or its actions.
 */
public class WinPhoneComplianceCriteriaSet extends PlatformComplianceCriteriaSet {

    /**
     * Key strings handed to the inherited action helpers. Each one equals the name prefix of one
     * field group below, for example "managed" for managed, managedActionDisallowEas,
     * managedActionDisallowNac and managedActionSendAdminMail.
     */
    private static final String LOCATE_REQUIRED = "locateRequired";

    private static final String MIN_CLIENT_VERSION = "minClientVersion";

    private static final String ENCRYPTION_ACTIVE = "encryptionActive";

    private static final String MAX_CLIENT_SYNC_GAP = "maxClientSyncGap";

    private static final String MAX_VERSION = "maxVersion";

    private static final String MIN_VERSION = "minVersion";

    private static final String PASSCODE_PRESENT = "passcodePresent";

    private static final String MAX_APP_SYNC_GAP = "maxAppSyncGap";

    private static final String MANAGED = "managed";


    // attributes

    private String managed = BooleanParser.parseStringNumber(true);
    /**
     * Each setting has three action flags like these. Nothing in this file except their own
     * accessors assigns them; initCriteria and saveCriterias never touch them directly.
     */
    private boolean managedActionDisallowEas;
    private boolean managedActionDisallowNac;
    private boolean managedActionSendAdminMail;

    /**
     * No initializer here; the constructor sets it to an empty string.
     */
    private String minClientVersion;
    private boolean minClientVersionActionDisallowEas;
    private boolean minClientVersionActionDisallowNac;
    private boolean minClientVersionActionSendAdminMail;

    /**
     * "---" is the marker tested at the end of saveCriterias. While this or maxVersion holds it,
     * or is null, the min/max ordering check is skipped.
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
     * Kept as a string and never parsed in this file; "-1" is what a newly created sync-gap entry
     * receives when nothing else was loaded or set.
     */
    private String maxClientSyncGap = "-1";
    private boolean maxClientSyncGapActionDisallowEas;
    private boolean maxClientSyncGapActionDisallowNac;
    private boolean maxClientSyncGapActionSendAdminMail;

    private String maxAppSyncGap = "-1";
    private boolean maxAppSyncGapActionDisallowEas;
    private boolean maxAppSyncGapActionDisallowNac;
    private boolean maxAppSyncGapActionSendAdminMail;

    /**
     * Set in the constructor rather than here, to the false form from BooleanParser.
     */
    private String encryptionActive;
    private boolean encryptionActiveActionDisallowEas;
    private boolean encryptionActiveActionDisallowNac;
    private boolean encryptionActiveActionSendAdminMail;

    /**
     * Defaults to the true form, so a newly created passcode entry carries true unless
     * initCriteria or the setter changed it.
     */
    private String passcodePresent = BooleanParser.parseStringNumber(true);
    private boolean passcodePresentActionDisallowEas;
    private boolean passcodePresentActionDisallowNac;
    private boolean passcodePresentActionSendAdminMail;

    /**
     * Saved and loaded under the ios_app_locate_active key, not a Windows Phone specific one.
     */
    private String locateRequired;
    private boolean locateRequiredActionDisallowEas;
    private boolean locateRequiredActionDisallowNac;
    private boolean locateRequiredActionSendAdminMail;


    /**
     * Runs after the field initializers, so it only fills the three fields that have none; with no
     * initCriteria call, saveCriterias writes these defaults.
     */
    public WinPhoneComplianceCriteriaSet() {
        encryptionActive = BooleanParser.parseStringNumber(false);
        minClientVersion = "";
        locateRequired = BooleanParser.parseStringNumber(false);
    }

    /**
     * Compares crit's key with nine keys in turn and copies crit.getValue() into the field for the
     * first match; a key matching none is ignored with no error. Values are stored without null or
     * format checks, so a bad version string shows up only later in saveCriterias. Loading the
     * same key twice keeps the last value.
     */
    @Override
    public void initCriteria(ComplianceCriteria crit) throws Exception {

        if (ComplianceCriteriaType.general_managed.equals(crit.getCriteriaKey())) {
            // The criterion's own value is not read here; managed always becomes the true form
            // whatever was stored.
            this.managed = BooleanParser.parseStringNumber(true);
            checkActionsForComplianceCriteria(MANAGED, crit.getComplianceViolationActions());

        } else if (ComplianceCriteriaType.wp_max_app_sync_gap.equals(crit.getCriteriaKey())) {
            this.maxAppSyncGap = crit.getValue();
            checkActionsForComplianceCriteria(MAX_APP_SYNC_GAP, crit.getComplianceViolationActions());

        } else if (ComplianceCriteriaType.general_passcode_present.equals(crit.getCriteriaKey())) {
            this.passcodePresent = crit.getValue();
            checkActionsForComplianceCriteria(PASSCODE_PRESENT, crit.getComplianceViolationActions());

        } else if (ComplianceCriteriaType.general_min_osversion.equals(crit.getCriteriaKey())) {
            // Version strings are stored raw; ordering against maxVersion is checked only when
            // saveCriterias runs.
            this.minVersion = crit.getValue();
            checkActionsForComplianceCriteria(MIN_VERSION, crit.getComplianceViolationActions());

        } else if (ComplianceCriteriaType.general_max_osversion.equals(crit.getCriteriaKey())) {
            this.maxVersion = crit.getValue();
            checkActionsForComplianceCriteria(MAX_VERSION, crit.getComplianceViolationActions());

        } else if (ComplianceCriteriaType.general_max_client_sync_gap.equals(crit.getCriteriaKey())) {
            this.maxClientSyncGap = crit.getValue();
            checkActionsForComplianceCriteria(MAX_CLIENT_SYNC_GAP, crit.getComplianceViolationActions());

        } else if (ComplianceCriteriaType.wp_encryption_active.equals(crit.getCriteriaKey())) {
            this.encryptionActive = crit.getValue();
            checkActionsForComplianceCriteria(ENCRYPTION_ACTIVE, crit.getComplianceViolationActions());

        } else if (ComplianceCriteriaType.general_min_clientversion.equals(crit.getCriteriaKey())) {
            this.minClientVersion = crit.getValue();
            checkActionsForComplianceCriteria(MIN_CLIENT_VERSION, crit.getComplianceViolationActions());

        } else if (ComplianceCriteriaType.ios_app_locate_active.equals(crit.getCriteriaKey())) {
            // Uses the same ios_app_locate_active key that saveCriterias writes, so a locate value
            // saved by this class is loaded back into locateRequired.
            this.locateRequired = crit.getValue();
            checkActionsForComplianceCriteria(LOCATE_REQUIRED, crit.getComplianceViolationActions());
        }
    }

    /**
     * Updates complianceCriteriaSet in place and returns nothing. isAdvanceLicenseAvailable is
     * used only as the last argument to appendActionsForComplianceCritera for every entry written.
     */
    @Override
    public void saveCriterias(ComplianceCriteriaSet complianceCriteriaSet, Boolean isAdvanceLicenseAvailable)
            throws Exception {

        // One flag per key records whether the loop updated an existing windowsphone entry; keys
        // still false after the loop get a new entry below.
        boolean foundManaged = false;
        boolean foundMinVersion = false;
        boolean foundMaxVersion = false;
        boolean foundMaxClientSyncGap = false;
        boolean foundMaxAppSyncGap = false;
        boolean foundPasscodePresent = false;
        boolean foundEncryptionActive = false;
        boolean foundMinClientVersion = false;
        boolean foundLocateRequired = false;

        // A null list is replaced by an empty one so the loop has something to walk. With an empty
        // list no flag is set and all nine keys are created below.
        if (complianceCriteriaSet.getComplianceCriterias() == null) {
            complianceCriteriaSet.setComplianceCriterias(new ArrayList<ComplianceCriteria>());
        }

        for (ComplianceCriteria crit : complianceCriteriaSet.getComplianceCriterias()) {

            // Entries for other platforms stay unchanged, and a Windows Phone key stored only
            // under another platform still counts as missing and gets its own entry.
            if (!OsPlatform.windowsphone.equals(crit.getPlatform())) {
                continue;
            }

            // The loop does not stop at a match: if the list holds two windowsphone entries with
            // the same key, both are overwritten with the same value and both go through the
            // action helper.
            if (ComplianceCriteriaType.general_managed.equals(crit.getCriteriaKey())) {

                foundManaged = true;
                // Writes the true form regardless of the managed field, so setManaged has no
                // effect on what is saved.
                crit.setValue(BooleanParser.parseStringNumber(true));
                appendActionsForComplianceCritera(MANAGED, crit, isAdvanceLicenseAvailable);

            } else if (ComplianceCriteriaType.general_passcode_present.equals(crit.getCriteriaKey())) {

                foundPasscodePresent = true;
                crit.setValue(passcodePresent);
                appendActionsForComplianceCritera(PASSCODE_PRESENT, crit, isAdvanceLicenseAvailable);

            } else if (ComplianceCriteriaType.wp_max_app_sync_gap.equals(crit.getCriteriaKey())) {

                foundMaxAppSyncGap = true;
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

            } else if (ComplianceCriteriaType.wp_encryption_active.equals(crit.getCriteriaKey())) {

                foundEncryptionActive = true;
                crit.setValue(encryptionActive);
                appendActionsForComplianceCritera(ENCRYPTION_ACTIVE, crit, isAdvanceLicenseAvailable);

            } else if (ComplianceCriteriaType.general_min_clientversion.equals(crit.getCriteriaKey())) {

                foundMinClientVersion = true;
                crit.setValue(minClientVersion);
                appendActionsForComplianceCritera(MIN_CLIENT_VERSION, crit, isAdvanceLicenseAvailable);

            } else if (ComplianceCriteriaType.ios_app_locate_active.equals(crit.getCriteriaKey())) {

                foundLocateRequired = true;
                crit.setValue(locateRequired);
                appendActionsForComplianceCritera(LOCATE_REQUIRED, crit, isAdvanceLicenseAvailable);
            }
        }

        // general managed
        if (!foundManaged) {
            // Missing keys are created in a fixed order (managed, passcode, min OS, encryption,
            // min client version, max OS, client sync gap, app sync gap, locate) that differs from
            // the loop's order. Each new entry gets platform windowsphone, the current field value
            // and the same action handling as an updated one.
            ComplianceCriteria crit = new ComplianceCriteria();
            crit.setCriteriaKey(ComplianceCriteriaType.general_managed);
            crit.setPlatform(OsPlatform.windowsphone);
            crit.setValue(BooleanParser.parseStringNumber(true));
            appendActionsForComplianceCritera(MANAGED, crit, isAdvanceLicenseAvailable);
            complianceCriteriaSet.addComplianceCritieria(crit);
        }

        // passcode
        if (!foundPasscodePresent) {
            ComplianceCriteria crit = new ComplianceCriteria();
            crit.setCriteriaKey(ComplianceCriteriaType.general_passcode_present);
            crit.setValue(passcodePresent);
            crit.setPlatform(OsPlatform.windowsphone);
            appendActionsForComplianceCritera(PASSCODE_PRESENT, crit, isAdvanceLicenseAvailable);
            complianceCriteriaSet.addComplianceCritieria(crit);
        }

        // os min version
        if (!foundMinVersion) {
            ComplianceCriteria crit = new ComplianceCriteria();
            crit.setCriteriaKey(ComplianceCriteriaType.general_min_osversion);
            crit.setPlatform(OsPlatform.windowsphone);
            crit.setValue(minVersion);
            appendActionsForComplianceCritera(MIN_VERSION, crit, isAdvanceLicenseAvailable);
            complianceCriteriaSet.addComplianceCritieria(crit);
        }

        // encryption active
        if (!foundEncryptionActive) {
            ComplianceCriteria crit = new ComplianceCriteria();
            crit.setCriteriaKey(ComplianceCriteriaType.wp_encryption_active);
            crit.setPlatform(OsPlatform.windowsphone);
            crit.setValue(encryptionActive);
            appendActionsForComplianceCritera(ENCRYPTION_ACTIVE, crit, isAdvanceLicenseAvailable);
            complianceCriteriaSet.addComplianceCritieria(crit);
        }

        // min client version
        if (!foundMinClientVersion) {
            ComplianceCriteria crit = new ComplianceCriteria();
            crit.setCriteriaKey(ComplianceCriteriaType.general_min_clientversion);
            crit.setPlatform(OsPlatform.windowsphone);
            crit.setValue(minClientVersion);
            appendActionsForComplianceCritera(MIN_CLIENT_VERSION, crit, isAdvanceLicenseAvailable);
            complianceCriteriaSet.addComplianceCritieria(crit);
        }

        // max os version
        if (!foundMaxVersion) {
            ComplianceCriteria crit = new ComplianceCriteria();
            crit.setCriteriaKey(ComplianceCriteriaType.general_max_osversion);
            crit.setPlatform(OsPlatform.windowsphone);
            crit.setValue(maxVersion);
            appendActionsForComplianceCritera(MAX_VERSION, crit, isAdvanceLicenseAvailable);
            complianceCriteriaSet.addComplianceCritieria(crit);
        }

        // max client sync gap
        if (!foundMaxClientSyncGap) {
            ComplianceCriteria crit = new ComplianceCriteria();
            crit.setCriteriaKey(ComplianceCriteriaType.general_max_client_sync_gap);
            crit.setPlatform(OsPlatform.windowsphone);
            crit.setValue(maxClientSyncGap);
            appendActionsForComplianceCritera(MAX_CLIENT_SYNC_GAP, crit, isAdvanceLicenseAvailable);
            complianceCriteriaSet.addComplianceCritieria(crit);
        }

        // max app sync gap
        if (!foundMaxAppSyncGap) {
            ComplianceCriteria crit = new ComplianceCriteria();
            crit.setCriteriaKey(ComplianceCriteriaType.wp_max_app_sync_gap);
            crit.setPlatform(OsPlatform.windowsphone);
            crit.setValue(maxAppSyncGap);
            appendActionsForComplianceCritera(MAX_APP_SYNC_GAP, crit, isAdvanceLicenseAvailable);
            complianceCriteriaSet.addComplianceCritieria(crit);
        }

        // locate required
        if (!foundLocateRequired) {
            ComplianceCriteria crit = new ComplianceCriteria();
            crit.setCriteriaKey(ComplianceCriteriaType.ios_app_locate_active);
            crit.setPlatform(OsPlatform.windowsphone);
            crit.setValue(locateRequired);
            appendActionsForComplianceCritera(LOCATE_REQUIRED, crit, isAdvanceLicenseAvailable);
            complianceCriteriaSet.addComplianceCritieria(crit);
        }

        // check min and max os versions are consistent
        if (minVersion != null && !"---".equals(minVersion) && maxVersion != null && !"---".equals(maxVersion)) {
            // Runs only after the list has been updated and extended, so when the exception is
            // thrown the set passed in already holds the new values. DefaultArtifactVersion
            // compares numeric parts as numbers: min "10.0" with max "8.1" gives compareTo > 0 and
            // throws, while min "8.1" with max "10.0" passes, although string order would rank
            // them the other way. Equal versions give 0 and pass.
            DefaultArtifactVersion max = new DefaultArtifactVersion(maxVersion);
            DefaultArtifactVersion min = new DefaultArtifactVersion(minVersion);
            if (min.compareTo(max) > 0) {
                // The exception carries the platform along with the message.
                throw new MinMaxOsInconsistentException("min os and max os compliance settings are inconsistent",
                        OsPlatform.windowsphone);
            }
        }

    }

    /**
     * Plain accessors follow for each setting and its flags. None of them validates, and a value
     * set here reaches the criteria list only through a later saveCriterias call.
     */
    public String getManaged() {
        return managed;
    }

    /**
     * Changes what getManaged returns, but saveCriterias writes the true form for the managed key
     * either way.
     */
    public void setManaged(String managed) {
        this.managed = managed;
    }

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

    public String getMinClientVersion() {
        return minClientVersion;
    }

    /**
     * Stored as given; nothing in this file compares or parses the client version.
     */
    public void setMinClientVersion(String minClientVersion) {
        this.minClientVersion = minClientVersion;
    }

    public boolean isMinClientVersionActionDisallowEas() {
        return minClientVersionActionDisallowEas;
    }

    public void setMinClientVersionActionDisallowEas(
            boolean minClientVersionActionDisallowEas) {
        this.minClientVersionActionDisallowEas = minClientVersionActionDisallowEas;
    }

    public boolean isMinClientVersionActionSendAdminMail() {
        return minClientVersionActionSendAdminMail;
    }

    public void setMinClientVersionActionSendAdminMail(
            boolean minClientVersionActionSendAdminMail) {
        this.minClientVersionActionSendAdminMail = minClientVersionActionSendAdminMail;
    }

    public String getMinVersion() {
        return minVersion;
    }

    /**
     * Null or "---" here turns off the ordering check in saveCriterias; any other value is
     * compared with maxVersion when that is also set.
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

    public String getMaxClientSyncGap() {
        return maxClientSyncGap;
    }

    /**
     * Kept as a string and never parsed in this file, so a non-numeric value is saved as is.
     */
    public void setMaxClientSyncGap(String maxClientSyncGap) {
        this.maxClientSyncGap = maxClientSyncGap;
    }

    public boolean isMaxClientSyncGapActionDisallowEas() {
        return maxClientSyncGapActionDisallowEas;
    }

    public void setMaxClientSyncGapActionDisallowEas(
            boolean maxClientSyncGapActionDisallowEas) {
        this.maxClientSyncGapActionDisallowEas = maxClientSyncGapActionDisallowEas;
    }

    public boolean isMaxClientSyncGapActionSendAdminMail() {
        return maxClientSyncGapActionSendAdminMail;
    }

    public void setMaxClientSyncGapActionSendAdminMail(
            boolean maxClientSyncGapActionSendAdminMail) {
        this.maxClientSyncGapActionSendAdminMail = maxClientSyncGapActionSendAdminMail;
    }

    public String getMaxAppSyncGap() {
        return maxAppSyncGap;
    }

    /**
     * Like the client sync gap, stored and saved unparsed.
     */
    public void setMaxAppSyncGap(String maxAppSyncGap) {
        this.maxAppSyncGap = maxAppSyncGap;
    }

    public boolean isMaxAppSyncGapActionDisallowEas() {
        return maxAppSyncGapActionDisallowEas;
    }

    public void setMaxAppSyncGapActionDisallowEas(
            boolean maxAppSyncGapActionDisallowEas) {
        this.maxAppSyncGapActionDisallowEas = maxAppSyncGapActionDisallowEas;
    }

    public boolean isMaxAppSyncGapActionSendAdminMail() {
        return maxAppSyncGapActionSendAdminMail;
    }

    public void setMaxAppSyncGapActionSendAdminMail(
            boolean maxAppSyncGapActionSendAdminMail) {
        this.maxAppSyncGapActionSendAdminMail = maxAppSyncGapActionSendAdminMail;
    }

    public String getEncryptionActive() {
        return encryptionActive;
    }

    /**
     * Any string is accepted and written unchanged under wp_encryption_active.
     */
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

    public String getPasscodePresent() {
        return passcodePresent;
    }

    /**
     * Any string is accepted; the true-form default is replaced by whatever is set here.
     */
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

    public String getLocateRequired() {
        return locateRequired;
    }

    /**
     * Saved under the ios_app_locate_active key for the windowsphone platform.
     */
    public void setLocateRequired(String locateRequired) {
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

    /**
     * The DisallowNac accessors sit apart from their Eas and SendAdminMail siblings but follow the
     * same plain read and write pattern.
     */
    public boolean isManagedActionDisallowNac() {
        return managedActionDisallowNac;
    }

    public void setManagedActionDisallowNac(boolean managedActionDisallowNac) {
        this.managedActionDisallowNac = managedActionDisallowNac;
    }

    public boolean isMinClientVersionActionDisallowNac() {
        return minClientVersionActionDisallowNac;
    }

    public void setMinClientVersionActionDisallowNac(
            boolean minClientVersionActionDisallowNac) {
        this.minClientVersionActionDisallowNac = minClientVersionActionDisallowNac;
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

    public boolean isLocateRequiredActionDisallowNac() {
        return locateRequiredActionDisallowNac;
    }

    public void setLocateRequiredActionDisallowNac(
            boolean locateRequiredActionDisallowNac) {
        this.locateRequiredActionDisallowNac = locateRequiredActionDisallowNac;
    }

    public String getMaxVersion() {
        return maxVersion;
    }

    /**
     * Null or "---" here skips the ordering check in saveCriterias even when minVersion holds a
     * real version.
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

}
