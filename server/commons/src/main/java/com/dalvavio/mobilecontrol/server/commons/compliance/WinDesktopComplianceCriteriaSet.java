/*
 * Keeps the Windows desktop compliance settings, one string value and three violation-action flags
 * per criterion, and copies them to and from a ComplianceCriteriaSet. initCriteria is fed one
 * stored criterion at a time; it copies that criterion's value into the matching field and passes
 * its violation actions to an inherited helper. saveCriterias goes the other way. It writes the
 * field values into every windowsdesktop criterion of the set, creates any of the nine criteria
 * that are missing, and then rejects a minimum OS version that is above the maximum. Field
 * initializers and the constructor supply the defaults that stay in place when no stored criterion
 * overrides them.
 */
package com.dalvavio.mobilecontrol.server.commons.compliance;

import com.dalvavio.mobilecontrol.server.commons.exception.InconsistentComplianceSettingException;
import com.dalvavio.mobilecontrol.server.commons.exception.MinMaxOsInconsistentException;
import com.dalvavio.mobilecontrol.server.commons.os.OsPlatform;
import com.dalvavio.mobilecontrol.server.tools.BooleanParser;

import java.util.HashSet;

import org.apache.maven.artifact.versioning.DefaultArtifactVersion;

/**
 * Overrides initCriteria and saveCriterias of PlatformComplianceCriteriaSet and calls the two
 * action helpers it inherits from that parent.
 */
public class WinDesktopComplianceCriteriaSet extends PlatformComplianceCriteriaSet {
    /**
     * Each constant matches the name of a criterion field and the prefix of that field's three
     * action flags, for example managed and managedActionDisallowEas. Each is passed as the first
     * argument to the inherited action helpers.
     */
    private static final String ENCRYPTION_ACTIVE = "encryptionActive";
    private static final String MAX_CLIENT_SYNC_GAP = "maxClientSyncGap";
    private static final String MAX_VERSION = "maxVersion";
    private static final String MIN_VERSION = "minVersion";
    private static final String PASSCODE_PRESENT = "passcodePresent";
    private static final String MANAGED = "managed";
    private static final String DEFENDER_ENABLED = "defenderEnabled";
    private static final String DEFENDER_COMPUTER_STATE_CLEAN = "defenderComputerStateClean";
    private static final String DEFENDER_SIGNATURE_UP_TO_DATE = "defenderSignatureUpToDate";

    /**
     * Starts as the string that BooleanParser gives for true, and both initCriteria and
     * saveCriterias put that same value here or into the criterion again, whatever a stored
     * criterion holds.
     */
    private String managed = BooleanParser.parseStringNumber(true);
    private boolean managedActionDisallowEas;
    private boolean managedActionDisallowNac;
    private boolean managedActionSendAdminMail;

    /**
     * The text "---" marks an unset bound, and saveCriterias skips the min/max comparison while
     * either bound is "---" or null.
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
     * Kept as text and copied into the criterion as it is; nothing in this class parses it as a
     * number.
     */
    private String maxClientSyncGap = "-1";
    private boolean maxClientSyncGapActionDisallowEas;
    private boolean maxClientSyncGapActionDisallowNac;
    private boolean maxClientSyncGapActionSendAdminMail;

    /**
     * Left null by the declaration and given the false form in the constructor, as are the three
     * defender values.
     */
    private String encryptionActive;
    private boolean encryptionActiveActionDisallowEas;
    private boolean encryptionActiveActionDisallowNac;
    private boolean encryptionActiveActionSendAdminMail;

    /**
     * Starts as the true form, unlike the encryption and defender values, which start as the false
     * form.
     */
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
     * Gives the four Windows-specific criteria the false form before any stored criterion is read,
     * so that saveCriterias never writes null for them unless initCriteria or a setter stored
     * null.
     */
    public WinDesktopComplianceCriteriaSet() {
        encryptionActive = BooleanParser.parseStringNumber(false);
        defenderEnabled = BooleanParser.parseStringNumber(false);
        defenderComputerStateClean = BooleanParser.parseStringNumber(false);
        defenderSignatureUpToDate = BooleanParser.parseStringNumber(false);
    }

    /**
     * Dispatches on the criterion key through an else-if chain, so at most one field changes per
     * call, and a key that matches no branch leaves this object unchanged. No platform check is
     * made here, unlike in saveCriterias, so the caller decides which criteria reach this method.
     */
    @Override
    public void initCriteria(final ComplianceCriteria crit) throws ReflectiveOperationException {
        if (ComplianceCriteriaType.general_managed.equals(crit.getCriteriaKey())) {
            // The stored value of the managed criterion is ignored here, so this field always
            // holds the true form after the call.
            this.managed = BooleanParser.parseStringNumber(true);
            checkActionsForComplianceCriteria(MANAGED, crit.getComplianceViolationActions());
        } else if (ComplianceCriteriaType.general_passcode_present.equals(crit.getCriteriaKey())) {
            // Copied as it is, with no validation, so a null or malformed value is kept and later
            // written back by saveCriterias.
            this.passcodePresent = crit.getValue();
            checkActionsForComplianceCriteria(PASSCODE_PRESENT, crit.getComplianceViolationActions());
        } else if (ComplianceCriteriaType.general_min_osversion.equals(crit.getCriteriaKey())) {
            // The version string is not parsed at this point; an unparsable or inverted bound is
            // only met by the comparison at the end of saveCriterias.
            this.minVersion = crit.getValue();
            checkActionsForComplianceCriteria(MIN_VERSION, crit.getComplianceViolationActions());
        } else if (ComplianceCriteriaType.general_max_osversion.equals(crit.getCriteriaKey())) {
            this.maxVersion = crit.getValue();
            checkActionsForComplianceCriteria(MAX_VERSION, crit.getComplianceViolationActions());
        } else if (ComplianceCriteriaType.general_max_client_sync_gap.equals(crit.getCriteriaKey())) {
            this.maxClientSyncGap = crit.getValue();
            checkActionsForComplianceCriteria(MAX_CLIENT_SYNC_GAP, crit.getComplianceViolationActions());
        } else if (ComplianceCriteriaType.wd_encryption_active.equals(crit.getCriteriaKey())) {
            this.encryptionActive = crit.getValue();
            checkActionsForComplianceCriteria(ENCRYPTION_ACTIVE, crit.getComplianceViolationActions());
        } else if (ComplianceCriteriaType.wd_defender_enabled.equals(crit.getCriteriaKey())) {
            this.defenderEnabled = crit.getValue();
            checkActionsForComplianceCriteria(DEFENDER_ENABLED, crit.getComplianceViolationActions());
        } else if (ComplianceCriteriaType.wd_defender_computer_state_clean.equals(crit.getCriteriaKey())) {
            this.defenderComputerStateClean = crit.getValue();
            checkActionsForComplianceCriteria(DEFENDER_COMPUTER_STATE_CLEAN, crit.getComplianceViolationActions());
        } else if (ComplianceCriteriaType.wd_defender_signature_up_to_date.equals(crit.getCriteriaKey())) {
            this.defenderSignatureUpToDate = crit.getValue();
            checkActionsForComplianceCriteria(DEFENDER_SIGNATURE_UP_TO_DATE, crit.getComplianceViolationActions());
        }
    }

    /**
     * Works in three phases: it updates the existing windowsdesktop criteria, adds any of the nine
     * that are missing, and then checks the OS version bounds. isContainerAvailable is passed
     * unchanged to every appendActionsForComplianceCritera call, both for updated criteria and for
     * new ones.
     */
    @Override
    public void saveCriterias(
            final ComplianceCriteriaSet complianceCriteriaSet,
            final Boolean isContainerAvailable,
            final Boolean isSmSecAvailable)
            throws
            ReflectiveOperationException,
            InconsistentComplianceSettingException {

        // One flag per criterion key, so the second phase creates only the keys the loop did not
        // see. If a key appears twice for this platform, each copy gets the same value and
        // actions, and the flag is simply set again.
        boolean foundManaged = false;
        boolean foundMinVersion = false;
        boolean foundMaxVersion = false;
        boolean foundMaxClientSyncGap = false;
        boolean foundPasscodePresent = false;
        boolean foundEncryptionActive = false;
        boolean foundDefenderEnabled = false;
        boolean foundDefenderComputerStateClean = false;
        boolean foundDefenderSignatureUpToDate = false;

        // Replacing a null collection with an empty HashSet lets the loop and the later additions
        // run. On such a set the loop does nothing and all nine criteria are created.
        if (complianceCriteriaSet.getComplianceCriterias() == null) {
            complianceCriteriaSet.setComplianceCriterias(new HashSet<>());
        }
        for (final ComplianceCriteria crit : complianceCriteriaSet.getComplianceCriterias()) {
            // Criteria of other platforms are skipped, so their values and actions are left
            // exactly as they were.
            if (!OsPlatform.windowsdesktop.equals(crit.getPlatform())) {
                continue;
            }
            if (ComplianceCriteriaType.general_managed.equals(crit.getCriteriaKey())) {
                foundManaged = true;
                // The managed criterion always gets the true form, not this.managed, so a value
                // set through setManaged never reaches the set.
                crit.setValue(BooleanParser.parseStringNumber(true));
                appendActionsForComplianceCritera(MANAGED, crit, isContainerAvailable);
            } else if (ComplianceCriteriaType.general_passcode_present.equals(crit.getCriteriaKey())) {
                foundPasscodePresent = true;
                crit.setValue(this.passcodePresent);
                appendActionsForComplianceCritera(PASSCODE_PRESENT, crit, isContainerAvailable);
            } else if (ComplianceCriteriaType.general_max_client_sync_gap.equals(crit.getCriteriaKey())) {
                foundMaxClientSyncGap = true;
                // The sync gap text goes out as it was stored, for example the default "-1" when
                // neither initCriteria nor the setter replaced it.
                crit.setValue(this.maxClientSyncGap);
                appendActionsForComplianceCritera(MAX_CLIENT_SYNC_GAP, crit, isContainerAvailable);
            } else if (ComplianceCriteriaType.general_min_osversion.equals(crit.getCriteriaKey())) {
                foundMinVersion = true;
                crit.setValue(this.minVersion);
                appendActionsForComplianceCritera(MIN_VERSION, crit, isContainerAvailable);
            } else if (ComplianceCriteriaType.general_max_osversion.equals(crit.getCriteriaKey())) {
                foundMaxVersion = true;
                crit.setValue(this.maxVersion);
                appendActionsForComplianceCritera(MAX_VERSION, crit, isContainerAvailable);
            } else if (ComplianceCriteriaType.wd_encryption_active.equals(crit.getCriteriaKey())) {
                foundEncryptionActive = true;
                crit.setValue(this.encryptionActive);
                appendActionsForComplianceCritera(ENCRYPTION_ACTIVE, crit, isContainerAvailable);
            } else if (ComplianceCriteriaType.wd_defender_enabled.equals(crit.getCriteriaKey())) {
                foundDefenderEnabled = true;
                crit.setValue(this.defenderEnabled);
                appendActionsForComplianceCritera(DEFENDER_ENABLED, crit, isContainerAvailable);
            } else if (ComplianceCriteriaType.wd_defender_computer_state_clean.equals(crit.getCriteriaKey())) {
                foundDefenderComputerStateClean = true;
                crit.setValue(this.defenderComputerStateClean);
                appendActionsForComplianceCritera(DEFENDER_COMPUTER_STATE_CLEAN, crit, isContainerAvailable);
            } else if (ComplianceCriteriaType.wd_defender_signature_up_to_date.equals(crit.getCriteriaKey())) {
                foundDefenderSignatureUpToDate = true;
                crit.setValue(this.defenderSignatureUpToDate);
                appendActionsForComplianceCritera(DEFENDER_SIGNATURE_UP_TO_DATE, crit, isContainerAvailable);
            }
        }

        // The missing criteria are added only after the loop has finished, so the collection is
        // not changed while it is being iterated. On a HashSet, such as the one created above,
        // that change would make the iterator throw ConcurrentModificationException.
        if (!foundManaged) {
            final ComplianceCriteria crit = new ComplianceCriteria();
            crit.setCriteriaKey(ComplianceCriteriaType.general_managed);
            crit.setPlatform(OsPlatform.windowsdesktop);
            // Same forced true form as in the loop, so updated and newly created managed criteria
            // always agree.
            crit.setValue(BooleanParser.parseStringNumber(true));
            appendActionsForComplianceCritera(MANAGED, crit, isContainerAvailable);
            complianceCriteriaSet.addComplianceCritieria(crit);
        }

        if (!foundPasscodePresent) {
            final ComplianceCriteria crit = new ComplianceCriteria();
            crit.setCriteriaKey(ComplianceCriteriaType.general_passcode_present);
            // A new criterion gets its key, value and platform and then its actions, before it is
            // added to the set, so it joins the set already complete.
            crit.setValue(this.passcodePresent);
            crit.setPlatform(OsPlatform.windowsdesktop);
            appendActionsForComplianceCritera(PASSCODE_PRESENT, crit, isContainerAvailable);
            complianceCriteriaSet.addComplianceCritieria(crit);
        }

        if (!foundMinVersion) {
            final ComplianceCriteria crit = new ComplianceCriteria();
            crit.setCriteriaKey(ComplianceCriteriaType.general_min_osversion);
            crit.setPlatform(OsPlatform.windowsdesktop);
            // A new min-version criterion carries "---" when nothing was stored, the same text
            // that makes the check below skip the comparison.
            crit.setValue(this.minVersion);
            appendActionsForComplianceCritera(MIN_VERSION, crit, isContainerAvailable);
            complianceCriteriaSet.addComplianceCritieria(crit);
        }

        if (!foundEncryptionActive) {
            final ComplianceCriteria crit = new ComplianceCriteria();
            crit.setCriteriaKey(ComplianceCriteriaType.wd_encryption_active);
            crit.setPlatform(OsPlatform.windowsdesktop);
            // Carries the false form from the constructor unless initCriteria or
            // setEncryptionActive replaced it.
            crit.setValue(this.encryptionActive);
            appendActionsForComplianceCritera(ENCRYPTION_ACTIVE, crit, isContainerAvailable);
            complianceCriteriaSet.addComplianceCritieria(crit);
        }

        if (!foundMaxVersion) {
            final ComplianceCriteria crit = new ComplianceCriteria();
            crit.setCriteriaKey(ComplianceCriteriaType.general_max_osversion);
            crit.setPlatform(OsPlatform.windowsdesktop);
            // Paired with the min-version block above; both bounds now exist as criteria before
            // they are compared.
            crit.setValue(this.maxVersion);
            appendActionsForComplianceCritera(MAX_VERSION, crit, isContainerAvailable);
            complianceCriteriaSet.addComplianceCritieria(crit);
        }

        if (!foundMaxClientSyncGap) {
            final ComplianceCriteria crit = new ComplianceCriteria();
            crit.setCriteriaKey(ComplianceCriteriaType.general_max_client_sync_gap);
            crit.setPlatform(OsPlatform.windowsdesktop);
            // Created with the current text, "-1" by default, and platform windowsdesktop, like
            // every criterion added in this phase.
            crit.setValue(this.maxClientSyncGap);
            appendActionsForComplianceCritera(MAX_CLIENT_SYNC_GAP, crit, isContainerAvailable);
            complianceCriteriaSet.addComplianceCritieria(crit);
        }

        if (!foundDefenderEnabled) {
            final ComplianceCriteria crit = new ComplianceCriteria();
            crit.setCriteriaKey(ComplianceCriteriaType.wd_defender_enabled);
            crit.setPlatform(OsPlatform.windowsdesktop);
            // This block and the two defender blocks after it follow the same pattern as the ones
            // above, each with the field and constant of its own name.
            crit.setValue(this.defenderEnabled);
            appendActionsForComplianceCritera(DEFENDER_ENABLED, crit, isContainerAvailable);
            complianceCriteriaSet.addComplianceCritieria(crit);
        }

        if (!foundDefenderComputerStateClean) {
            final ComplianceCriteria crit = new ComplianceCriteria();
            crit.setCriteriaKey(ComplianceCriteriaType.wd_defender_computer_state_clean);
            crit.setPlatform(OsPlatform.windowsdesktop);
            crit.setValue(this.defenderComputerStateClean);
            appendActionsForComplianceCritera(DEFENDER_COMPUTER_STATE_CLEAN, crit, isContainerAvailable);
            complianceCriteriaSet.addComplianceCritieria(crit);
        }

        // After this last block, the set holds at least one windowsdesktop criterion for each of
        // the nine keys handled above.
        if (!foundDefenderSignatureUpToDate) {
            final ComplianceCriteria crit = new ComplianceCriteria();
            crit.setCriteriaKey(ComplianceCriteriaType.wd_defender_signature_up_to_date);
            crit.setPlatform(OsPlatform.windowsdesktop);
            crit.setValue(this.defenderSignatureUpToDate);
            appendActionsForComplianceCritera(DEFENDER_SIGNATURE_UP_TO_DATE, crit, isContainerAvailable);
            complianceCriteriaSet.addComplianceCritieria(crit);
        }

        // Both bounds must be real versions before they are compared. If either is null or "---",
        // the method returns without comparing them.
        if (this.minVersion != null
                && !"---".equals(this.minVersion)
                && this.maxVersion != null
                && !"---".equals(this.maxVersion)) {
            // DefaultArtifactVersion compares the numeric parts as numbers, not as text. For
            // example, 10.0.10 is above 10.0.9, even though the string "10.0.10" sorts below
            // "10.0.9".
            final DefaultArtifactVersion max = new DefaultArtifactVersion(this.maxVersion);
            final DefaultArtifactVersion min = new DefaultArtifactVersion(this.minVersion);
            // Only a minimum strictly above the maximum fails, so equal bounds such as 10.0 and
            // 10.0 pass. For example, min 10.0.19041 against max 10.0.17763 gives a positive
            // result and throws.
            if (min.compareTo(max) > 0) {
                // Thrown after the criteria have already been updated and added, so the caller's
                // set has been changed even when this exception ends the call.
                throw new MinMaxOsInconsistentException(
                        "min os and max os compliance settings are inconsistent", OsPlatform.windowsdesktop);
            }
        }
    }

    /**
     * Returns the field, which initCriteria has reset to the true form if a managed criterion was
     * read.
     */
    public String getManaged() {
        return this.managed;
    }

    /**
     * Only this field changes; saveCriterias still writes the true form into the managed
     * criterion.
     */
    public void setManaged(final String managed) {
        this.managed = managed;
    }

    public boolean isManagedActionDisallowEas() {
        return this.managedActionDisallowEas;
    }

    /**
     * This flag and the other action flags are not read anywhere else in this class; outside code
     * reads and writes them through these accessors.
     */
    public void setManagedActionDisallowEas(final boolean complianceViolationActionDisallowEAS) {
        this.managedActionDisallowEas = complianceViolationActionDisallowEAS;
    }

    public boolean isManagedActionSendAdminMail() {
        return this.managedActionSendAdminMail;
    }

    public void setManagedActionSendAdminMail(final boolean complianceViolationActionSendAdminMail) {
        this.managedActionSendAdminMail = complianceViolationActionSendAdminMail;
    }

    public String getMinVersion() {
        return this.minVersion;
    }

    /**
     * A value stored here is compared with maxVersion during the next saveCriterias call, unless
     * either bound is null or "---".
     */
    public void setMinVersion(final String minVersion) {
        this.minVersion = minVersion;
    }

    public boolean isMinVersionActionDisallowEas() {
        return this.minVersionActionDisallowEas;
    }

    public void setMinVersionActionDisallowEas(final boolean complianceViolationActionDisallowEAS) {
        this.minVersionActionDisallowEas = complianceViolationActionDisallowEAS;
    }

    public boolean isMinVersionActionSendAdminMail() {
        return this.minVersionActionSendAdminMail;
    }

    public void setMinVersionActionSendAdminMail(final boolean complianceViolationActionSendAdminMail) {
        this.minVersionActionSendAdminMail = complianceViolationActionSendAdminMail;
    }

    public String getMaxClientSyncGap() {
        return this.maxClientSyncGap;
    }

    /**
     * Stored without parsing; saveCriterias copies the text into the sync gap criterion as it is.
     */
    public void setMaxClientSyncGap(final String maxClientSyncGap) {
        this.maxClientSyncGap = maxClientSyncGap;
    }

    public boolean isMaxClientSyncGapActionDisallowEas() {
        return this.maxClientSyncGapActionDisallowEas;
    }

    public void setMaxClientSyncGapActionDisallowEas(final boolean complianceViolationActionDisallowEAS) {
        this.maxClientSyncGapActionDisallowEas = complianceViolationActionDisallowEAS;
    }

    public boolean isMaxClientSyncGapActionSendAdminMail() {
        return this.maxClientSyncGapActionSendAdminMail;
    }

    public void setMaxClientSyncGapActionSendAdminMail(final boolean complianceViolationActionSendAdminMail) {
        this.maxClientSyncGapActionSendAdminMail = complianceViolationActionSendAdminMail;
    }

    public String getEncryptionActive() {
        return this.encryptionActive;
    }

    /**
     * Any string is accepted, including null, and it is written unchanged into the encryption
     * criterion on the next save.
     */
    public void setEncryptionActive(final String encryptionActive) {
        this.encryptionActive = encryptionActive;
    }

    public boolean isEncryptionActiveActionDisallowEas() {
        return this.encryptionActiveActionDisallowEas;
    }

    public void setEncryptionActiveActionDisallowEas(final boolean complianceViolationActionDisallowEAS) {
        this.encryptionActiveActionDisallowEas = complianceViolationActionDisallowEAS;
    }

    public boolean isEncryptionActiveActionSendAdminMail() {
        return this.encryptionActiveActionSendAdminMail;
    }

    public void setEncryptionActiveActionSendAdminMail(final boolean complianceViolationActionSendAdminMail) {
        this.encryptionActiveActionSendAdminMail = complianceViolationActionSendAdminMail;
    }

    public String getPasscodePresent() {
        return this.passcodePresent;
    }

    /**
     * Replaces the true-form default, and saveCriterias copies the new value into the passcode
     * criterion.
     */
    public void setPasscodePresent(final String passcodePresent) {
        this.passcodePresent = passcodePresent;
    }

    public boolean isPasscodePresentActionDisallowEas() {
        return this.passcodePresentActionDisallowEas;
    }

    public void setPasscodePresentActionDisallowEas(final boolean complianceViolationActionDisallowEAS) {
        this.passcodePresentActionDisallowEas = complianceViolationActionDisallowEAS;
    }

    public boolean isPasscodePresentActionSendAdminMail() {
        return this.passcodePresentActionSendAdminMail;
    }

    public void setPasscodePresentActionSendAdminMail(final boolean complianceViolationActionSendAdminMail) {
        this.passcodePresentActionSendAdminMail = complianceViolationActionSendAdminMail;
    }

    public boolean isManagedActionDisallowNac() {
        return this.managedActionDisallowNac;
    }

    /**
     * The disallow-NAC flags form a third group next to the disallow-EAS and send-admin-mail
     * flags, one flag per criterion in each group.
     */
    public void setManagedActionDisallowNac(final boolean complianceViolationActionDisallowNAC) {
        this.managedActionDisallowNac = complianceViolationActionDisallowNAC;
    }

    public boolean isMinVersionActionDisallowNac() {
        return this.minVersionActionDisallowNac;
    }

    public void setMinVersionActionDisallowNac(final boolean complianceViolationActionDisallowNAC) {
        this.minVersionActionDisallowNac = complianceViolationActionDisallowNAC;
    }

    public boolean isMaxClientSyncGapActionDisallowNac() {
        return this.maxClientSyncGapActionDisallowNac;
    }

    public void setMaxClientSyncGapActionDisallowNac(final boolean complianceViolationActionDisallowNAC) {
        this.maxClientSyncGapActionDisallowNac = complianceViolationActionDisallowNAC;
    }

    public boolean isEncryptionActiveActionDisallowNac() {
        return this.encryptionActiveActionDisallowNac;
    }

    public void setEncryptionActiveActionDisallowNac(final boolean complianceViolationActionDisallowNAC) {
        this.encryptionActiveActionDisallowNac = complianceViolationActionDisallowNAC;
    }

    public boolean isPasscodePresentActionDisallowNac() {
        return this.passcodePresentActionDisallowNac;
    }

    public void setPasscodePresentActionDisallowNac(final boolean complianceViolationActionDisallowNAC) {
        this.passcodePresentActionDisallowNac = complianceViolationActionDisallowNAC;
    }

    public String getMaxVersion() {
        return this.maxVersion;
    }

    /**
     * A value stored here is checked against minVersion on the next saveCriterias call, with the
     * same DefaultArtifactVersion ordering.
     */
    public void setMaxVersion(final String maxVersion) {
        this.maxVersion = maxVersion;
    }

    public boolean isMaxVersionActionDisallowEas() {
        return this.maxVersionActionDisallowEas;
    }

    public void setMaxVersionActionDisallowEas(final boolean complianceViolationActionDisallowEAS) {
        this.maxVersionActionDisallowEas = complianceViolationActionDisallowEAS;
    }

    public boolean isMaxVersionActionDisallowNac() {
        return this.maxVersionActionDisallowNac;
    }

    public void setMaxVersionActionDisallowNac(final boolean complianceViolationActionDisallowNAC) {
        this.maxVersionActionDisallowNac = complianceViolationActionDisallowNAC;
    }

    public boolean isMaxVersionActionSendAdminMail() {
        return this.maxVersionActionSendAdminMail;
    }

    public void setMaxVersionActionSendAdminMail(final boolean complianceViolationActionSendAdminMail) {
        this.maxVersionActionSendAdminMail = complianceViolationActionSendAdminMail;
    }

    public String getDefenderEnabled() {
        return defenderEnabled;
    }

    /**
     * Replaces the false-form default set by the constructor; the value is written into the
     * defender-enabled criterion on the next save.
     */
    public void setDefenderEnabled(final String defenderEnabled) {
        this.defenderEnabled = defenderEnabled;
    }

    public boolean isDefenderEnabledActionDisallowEas() {
        return defenderEnabledActionDisallowEas;
    }

    public void setDefenderEnabledActionDisallowEas(final boolean defenderEnabledActionDisallowEas) {
        this.defenderEnabledActionDisallowEas = defenderEnabledActionDisallowEas;
    }

    public boolean isDefenderEnabledActionDisallowNac() {
        return defenderEnabledActionDisallowNac;
    }

    public void setDefenderEnabledActionDisallowNac(final boolean defenderEnabledActionDisallowNac) {
        this.defenderEnabledActionDisallowNac = defenderEnabledActionDisallowNac;
    }

    public boolean isDefenderEnabledActionSendAdminMail() {
        return defenderEnabledActionSendAdminMail;
    }

    public void setDefenderEnabledActionSendAdminMail(final boolean defenderEnabledActionSendAdminMail) {
        this.defenderEnabledActionSendAdminMail = defenderEnabledActionSendAdminMail;
    }

    public String getDefenderComputerStateClean() {
        return defenderComputerStateClean;
    }

    /**
     * Written unchanged into the computer-state criterion on the next save, overriding the
     * false-form default.
     */
    public void setDefenderComputerStateClean(final String defenderComputerStateClean) {
        this.defenderComputerStateClean = defenderComputerStateClean;
    }

    public boolean isDefenderComputerStateCleanActionDisallowEas() {
        return defenderComputerStateCleanActionDisallowEas;
    }

    public void setDefenderComputerStateCleanActionDisallowEas(
            final boolean defenderComputerStateCleanActionDisallowEas) {
        this.defenderComputerStateCleanActionDisallowEas = defenderComputerStateCleanActionDisallowEas;
    }

    public boolean isDefenderComputerStateCleanActionDisallowNac() {
        return defenderComputerStateCleanActionDisallowNac;
    }

    public void setDefenderComputerStateCleanActionDisallowNac(
            final boolean defenderComputerStateCleanActionDisallowNac) {
        this.defenderComputerStateCleanActionDisallowNac = defenderComputerStateCleanActionDisallowNac;
    }

    public boolean isDefenderComputerStateCleanActionSendAdminMail() {
        return defenderComputerStateCleanActionSendAdminMail;
    }

    public void setDefenderComputerStateCleanActionSendAdminMail(
            final boolean defenderComputerStateCleanActionSendAdminMail) {
        this.defenderComputerStateCleanActionSendAdminMail = defenderComputerStateCleanActionSendAdminMail;
    }

    public String getDefenderSignatureUpToDate() {
        return defenderSignatureUpToDate;
    }

    public void setDefenderSignatureUpToDate(final String defenderSignatureUpToDate) {
        // Written unchanged into the signature criterion on the next save, overriding the
        // false-form default.
        this.defenderSignatureUpToDate = defenderSignatureUpToDate;
    }

    public boolean isDefenderSignatureUpToDateActionDisallowEas() {
        return defenderSignatureUpToDateActionDisallowEas;
    }

    /**
     * Like the other action setters, this only stores the flag; nothing in this class acts on it.
     */
    public void setDefenderSignatureUpToDateActionDisallowEas(final boolean defenderSignatureUpToDateActionDisallowEas) {
        this.defenderSignatureUpToDateActionDisallowEas = defenderSignatureUpToDateActionDisallowEas;
    }

    public boolean isDefenderSignatureUpToDateActionDisallowNac() {
        return defenderSignatureUpToDateActionDisallowNac;
    }

    public void setDefenderSignatureUpToDateActionDisallowNac(final boolean defenderSignatureUpToDateActionDisallowNac) {
        this.defenderSignatureUpToDateActionDisallowNac = defenderSignatureUpToDateActionDisallowNac;
    }

    public boolean isDefenderSignatureUpToDateActionSendAdminMail() {
        return defenderSignatureUpToDateActionSendAdminMail;
    }

    public void setDefenderSignatureUpToDateActionSendAdminMail(
            final boolean defenderSignatureUpToDateActionSendAdminMail) {
        // Last action flag of the signature criterion, alongside its disallow-EAS and disallow-NAC
        // flags.
        this.defenderSignatureUpToDateActionSendAdminMail = defenderSignatureUpToDateActionSendAdminMail;
    }
}
