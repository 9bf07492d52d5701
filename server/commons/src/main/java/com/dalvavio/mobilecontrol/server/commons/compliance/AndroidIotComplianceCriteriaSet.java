/*
 * Holds the Android IoT compliance settings as flat bean fields, one value plus three
 * violation-action fields per criterion, and converts them to and from the generic
 * ComplianceCriteria entries of a ComplianceCriteriaSet. initCriteria reads one stored criterion
 * into its field and passes that criterion's violation actions, with the matching key name, to the
 * inherited checkActionsForComplianceCriteria. saveCriterias goes the other way: it writes the
 * fields into each androidiot criterion carrying one of the five keys, creates any of the five
 * still missing, and finally checks that the minimum OS version does not exceed the maximum. Both
 * directions use the same key-name constants, so a criterion is always paired with the same field
 * group.
 */
package com.dalvavio.mobilecontrol.server.commons.compliance;

import com.dalvavio.mobilecontrol.server.commons.exception.InconsistentComplianceSettingException;
import com.dalvavio.mobilecontrol.server.commons.exception.MinMaxOsInconsistentException;
import com.dalvavio.mobilecontrol.server.commons.os.OsPlatform;
import com.dalvavio.mobilecontrol.server.tools.BooleanParser;

import java.util.HashSet;

import org.apache.maven.artifact.versioning.DefaultArtifactVersion;

public class AndroidIotComplianceCriteriaSet extends PlatformComplianceCriteriaSet {

    /**
     * Each key name equals the prefix of one field group below, e.g. "minVersion" for minVersion,
     * minVersionActionDisallowNac, minVersionActionReportHealth and minVersionActionSendAdminMail;
     * it is the name handed to both action helpers for that criterion.
     */
    private static final String MANAGED = "managed";
    private static final String MAX_CLIENT_SYNC_GAP = "maxClientSyncGap";
    private static final String MAX_VERSION = "maxVersion";
    private static final String MIN_VERSION = "minVersion";
    private static final String MIN_CLIENT_VERSION = "minClientVersion";

    /**
     * Marks an OS version bound as unset; while either minVersion or maxVersion holds it,
     * saveCriterias skips the min/max comparison, so "---" never reaches DefaultArtifactVersion.
     */
    private static final String DEFAULT_VERSION = "---";

    /**
     * Starts as the string form of true; initCriteria resets it to the same value, and
     * saveCriterias writes parseStringNumber(true) rather than this field, so the saved managed
     * criterion is true whatever this field holds.
     */
    private String managed = BooleanParser.parseStringNumber(true);
    private boolean managedActionDisallowNac;
    /**
     * Like the other ActionReportHealth fields this has no initializer and stays null unless
     * something sets it, while the boolean action fields start false.
     */
    private String managedActionReportHealth;
    private boolean managedActionSendAdminMail;

    private String maxClientSyncGap;
    private boolean maxClientSyncGapActionDisallowNac;
    private String maxClientSyncGapActionReportHealth;
    private boolean maxClientSyncGapActionSendAdminMail;

    private String minClientVersion;
    private boolean minClientVersionActionDisallowNac;
    private String minClientVersionActionReportHealth;
    private boolean minClientVersionActionSendAdminMail;

    private String maxVersion;
    private boolean maxVersionActionDisallowNac;
    private String maxVersionActionReportHealth;
    private boolean maxVersionActionSendAdminMail;

    /**
     * Gets the unset marker at declaration, whereas maxVersion gets the same marker in the
     * constructor; both bounds start unset.
     */
    private String minVersion = DEFAULT_VERSION;
    private boolean minVersionActionDisallowNac;
    private String minVersionActionReportHealth;
    private boolean minVersionActionSendAdminMail;


    /**
     * Sets the values saveCriterias writes for any criterion not loaded through initCriteria or a
     * setter: no upper OS version bound, a sync gap of "-1" and an empty minimum client version.
     */
    public AndroidIotComplianceCriteriaSet() {
        this.maxVersion = DEFAULT_VERSION;
        this.maxClientSyncGap = "-1";
        this.minClientVersion = "";
    }

    /**
     * Works in three steps whose order matters: update the androidiot criteria already present,
     * add those still missing, then compare min against max. Because the comparison comes last, a
     * MinMaxOsInconsistentException leaves the set already modified, including any newly added
     * criteria. Criteria of other platforms or with other keys are left untouched.
     * isContainerAvailable and isCentral are only passed through to
     * appendActionsForComplianceCritera.
     */
    @Override
    public void saveCriterias(ComplianceCriteriaSet complianceCriteriaSet, Boolean isContainerAvailable, Boolean isSmSecAvailable, boolean isCentral)
        throws ReflectiveOperationException, InconsistentComplianceSettingException {

        // Each flag records whether its criterion already exists, so the second step creates only
        // the missing ones; if the set held two criteria with the same key, both would receive the
        // same value and actions.
        boolean foundManaged = false;
        boolean foundMaxClientSyncGap = false;
        boolean foundMinVersion = false;
        boolean foundMaxVersion = false;
        boolean foundMinClientVersion = false;

        // A null collection is replaced by an empty HashSet, so the loop does nothing and all five
        // criteria are created below.
        if ( complianceCriteriaSet.getComplianceCriterias() == null ) {
            complianceCriteriaSet.setComplianceCriterias(new HashSet<ComplianceCriteria>());
        }

        for ( ComplianceCriteria crit : complianceCriteriaSet.getComplianceCriterias() ) {

            // The set can hold criteria of several platforms; only androidiot ones are updated
            // here.
            if ( !OsPlatform.androidiot.equals(crit.getPlatform()) ) {
                continue;
            }

            if ( ComplianceCriteriaType.general_managed.equals(crit.getCriteriaKey()) ) {
                foundManaged = true;
                // The managed value is always true as a string, independent of the managed field.
                crit.setValue(BooleanParser.parseStringNumber(true));
                // Every branch passes the key-name constant matching the field it just wrote, e.g.
                // MAX_CLIENT_SYNC_GAP after this.maxClientSyncGap; these pairs must stay in step
                // when a criterion is added or renamed.
                appendActionsForComplianceCritera(MANAGED, crit, isContainerAvailable, isCentral);
            } else if ( ComplianceCriteriaType.general_max_client_sync_gap.equals(crit.getCriteriaKey()) ) {
                foundMaxClientSyncGap = true;
                crit.setValue(this.maxClientSyncGap);
                appendActionsForComplianceCritera(MAX_CLIENT_SYNC_GAP, crit, isContainerAvailable, isCentral);
            } else if ( ComplianceCriteriaType.general_min_osversion.equals(crit.getCriteriaKey()) ) {
                foundMinVersion = true;
                crit.setValue(this.minVersion);
                appendActionsForComplianceCritera(MIN_VERSION, crit, isContainerAvailable, isCentral);
            } else if ( ComplianceCriteriaType.general_max_osversion.equals(crit.getCriteriaKey()) ) {
                foundMaxVersion = true;
                crit.setValue(this.maxVersion);
                appendActionsForComplianceCritera(MAX_VERSION, crit, isContainerAvailable, isCentral);
            } else if ( ComplianceCriteriaType.general_min_clientversion.equals(crit.getCriteriaKey()) ) {
                foundMinClientVersion = true;
                crit.setValue(this.minClientVersion);
                appendActionsForComplianceCritera(MIN_CLIENT_VERSION, crit, isContainerAvailable, isCentral);
            }
        }

        // some criterias will exist on all platforms. Make sure that all of
        // them will be created

        if ( !foundManaged ) {
            // Missing criteria are built fresh with key, platform, value and actions, then added
            // to the set; adding them only after the loop avoids changing the set while it is
            // being iterated, which fail-fast iterators such as HashSet's reject with
            // ConcurrentModificationException.
            ComplianceCriteria crit = new ComplianceCriteria();
            crit.setCriteriaKey(ComplianceCriteriaType.general_managed);
            crit.setPlatform(OsPlatform.androidiot);
            crit.setValue(BooleanParser.parseStringNumber(true));
            appendActionsForComplianceCritera(MANAGED, crit, isContainerAvailable, isCentral);
            complianceCriteriaSet.addComplianceCritieria(crit);
        }

        if ( !foundMaxClientSyncGap ) {
            ComplianceCriteria crit = new ComplianceCriteria();
            crit.setCriteriaKey(ComplianceCriteriaType.general_max_client_sync_gap);
            crit.setPlatform(OsPlatform.androidiot);
            crit.setValue(this.maxClientSyncGap);
            appendActionsForComplianceCritera(MAX_CLIENT_SYNC_GAP, crit, isContainerAvailable, isCentral);
            complianceCriteriaSet.addComplianceCritieria(crit);
        }

        if ( !foundMinClientVersion ) {
            ComplianceCriteria crit = new ComplianceCriteria();
            crit.setCriteriaKey(ComplianceCriteriaType.general_min_clientversion);
            crit.setPlatform(OsPlatform.androidiot);
            crit.setValue(this.minClientVersion);
            appendActionsForComplianceCritera(MIN_CLIENT_VERSION, crit, isContainerAvailable, isCentral);
            complianceCriteriaSet.addComplianceCritieria(crit);
        }

        if ( !foundMinVersion ) {
            ComplianceCriteria crit = new ComplianceCriteria();
            crit.setCriteriaKey(ComplianceCriteriaType.general_min_osversion);
            crit.setPlatform(OsPlatform.androidiot);
            crit.setValue(this.minVersion);
            appendActionsForComplianceCritera(MIN_VERSION, crit, isContainerAvailable, isCentral);
            complianceCriteriaSet.addComplianceCritieria(crit);
        }

        if ( !foundMaxVersion ) {
            ComplianceCriteria crit = new ComplianceCriteria();
            crit.setCriteriaKey(ComplianceCriteriaType.general_max_osversion);
            crit.setPlatform(OsPlatform.androidiot);
            crit.setValue(this.maxVersion);
            appendActionsForComplianceCritera(MAX_VERSION, crit, isContainerAvailable, isCentral);
            complianceCriteriaSet.addComplianceCritieria(crit);
        }

        // if min and max are set they must be consistent, otherwise a
        // MinMaxOsInconsistentException will be thrown

        if ( this.minVersion != null && !DEFAULT_VERSION.equals(this.minVersion) && this.maxVersion != null && !DEFAULT_VERSION.equals(this.maxVersion) ) {
            // DefaultArtifactVersion compares numeric parts as numbers, not as text: min "9" with
            // max "10" passes, while min "10.1" with max "10" gives compareTo > 0 and throws.
            // Equal versions pass, since only a positive result is rejected.
            DefaultArtifactVersion max = new DefaultArtifactVersion(this.maxVersion);
            DefaultArtifactVersion min = new DefaultArtifactVersion(this.minVersion);

            if ( min.compareTo(max) > 0 ) {
                throw new MinMaxOsInconsistentException("min os and max os compliance settings are inconsistent", OsPlatform.androidiot);
            }
        }

    }

    /**
     * Loads one stored criterion into the matching field and hands its violation actions, under
     * the same key name, to checkActionsForComplianceCriteria. The platform of crit is not
     * checked, so the caller decides which criteria arrive here; unknown keys are ignored. Values
     * are copied as they are, and a null min or max version later makes saveCriterias skip its
     * comparison.
     */
    @Override
    public void initCriteria(ComplianceCriteria crit, boolean isCentral) throws ReflectiveOperationException {
        if ( ComplianceCriteriaType.general_managed.equals(crit.getCriteriaKey()) ) {
            // The stored value of the managed criterion is ignored; the field is always reset to
            // true.
            this.managed = BooleanParser.parseStringNumber(true);
            checkActionsForComplianceCriteria(MANAGED, crit.getComplianceViolationActions(), isCentral);
        } else if ( ComplianceCriteriaType.general_max_client_sync_gap.equals(crit.getCriteriaKey()) ) {
            this.maxClientSyncGap = crit.getValue();
            checkActionsForComplianceCriteria(MAX_CLIENT_SYNC_GAP, crit.getComplianceViolationActions(), isCentral);
        } else if ( ComplianceCriteriaType.general_min_osversion.equals(crit.getCriteriaKey()) ) {
            this.minVersion = crit.getValue();
            checkActionsForComplianceCriteria(MIN_VERSION, crit.getComplianceViolationActions(), isCentral);
        } else if ( ComplianceCriteriaType.general_max_osversion.equals(crit.getCriteriaKey()) ) {
            this.maxVersion = crit.getValue();
            checkActionsForComplianceCriteria(MAX_VERSION, crit.getComplianceViolationActions(), isCentral);
        } else if ( ComplianceCriteriaType.general_min_clientversion.equals(crit.getCriteriaKey()) ) {
            this.minClientVersion = crit.getValue();
            checkActionsForComplianceCriteria(MIN_CLIENT_VERSION, crit.getComplianceViolationActions(), isCentral);
        }
    }

    /**
     * Returns the string form of true unless setManaged has been called since construction or
     * since the last managed initCriteria.
     */
    public String getManaged() {
        return managed;
    }

    public void setManaged(String managed) {
        this.managed = managed;
    }

    public boolean isManagedActionSendAdminMail() {
        return managedActionSendAdminMail;
    }

    public void setManagedActionSendAdminMail(boolean managedActionSendAdminMail) {
        this.managedActionSendAdminMail = managedActionSendAdminMail;
    }

    /**
     * Returns the constructor's "-1" until a stored value or the setter replaces it.
     */
    public String getMaxClientSyncGap() {
        return maxClientSyncGap;
    }

    public void setMaxClientSyncGap(String maxClientSyncGap) {
        this.maxClientSyncGap = maxClientSyncGap;
    }

    public boolean isMaxClientSyncGapActionSendAdminMail() {
        return maxClientSyncGapActionSendAdminMail;
    }

    public void setMaxClientSyncGapActionSendAdminMail(boolean maxClientSyncGapActionSendAdminMail) {
        this.maxClientSyncGapActionSendAdminMail = maxClientSyncGapActionSendAdminMail;
    }

    public String getMinClientVersion() {
        return minClientVersion;
    }

    public void setMinClientVersion(String minClientVersion) {
        this.minClientVersion = minClientVersion;
    }

    public boolean isMinClientVersionActionSendAdminMail() {
        return minClientVersionActionSendAdminMail;
    }

    public void setMinClientVersionActionSendAdminMail(boolean minClientVersionActionSendAdminMail) {
        this.minClientVersionActionSendAdminMail = minClientVersionActionSendAdminMail;
    }

    /**
     * Returns "---" while no upper OS bound is set; saveCriterias then writes this marker as the
     * criterion value too.
     */
    public String getMaxVersion() {
        return maxVersion;
    }

    public void setMaxVersion(String maxVersion) {
        this.maxVersion = maxVersion;
    }

    public boolean isMaxVersionActionSendAdminMail() {
        return maxVersionActionSendAdminMail;
    }

    public void setMaxVersionActionSendAdminMail(boolean maxVersionActionSendAdminMail) {
        this.maxVersionActionSendAdminMail = maxVersionActionSendAdminMail;
    }

    /**
     * As with getMaxVersion, "---" here means no lower bound and turns off the min/max comparison.
     */
    public String getMinVersion() {
        return minVersion;
    }

    public void setMinVersion(String minVersion) {
        this.minVersion = minVersion;
    }

    public boolean isMinVersionActionSendAdminMail() {
        return minVersionActionSendAdminMail;
    }

    public void setMinVersionActionSendAdminMail(boolean minVersionActionSendAdminMail) {
        this.minVersionActionSendAdminMail = minVersionActionSendAdminMail;
    }


    /**
     * The ActionDisallowNac accessors expose plain boolean flags that start false.
     */
    public boolean isManagedActionDisallowNac() {
        return managedActionDisallowNac;
    }

    public void setManagedActionDisallowNac(boolean managedActionDisallowNac) {
        this.managedActionDisallowNac = managedActionDisallowNac;
    }

    public boolean isMaxClientSyncGapActionDisallowNac() {
        return maxClientSyncGapActionDisallowNac;
    }

    public void setMaxClientSyncGapActionDisallowNac(boolean maxClientSyncGapActionDisallowNac) {
        this.maxClientSyncGapActionDisallowNac = maxClientSyncGapActionDisallowNac;
    }

    public boolean isMinClientVersionActionDisallowNac() {
        return minClientVersionActionDisallowNac;
    }

    public void setMinClientVersionActionDisallowNac(boolean minClientVersionActionDisallowNac) {
        this.minClientVersionActionDisallowNac = minClientVersionActionDisallowNac;
    }

    public boolean isMaxVersionActionDisallowNac() {
        return maxVersionActionDisallowNac;
    }

    public void setMaxVersionActionDisallowNac(boolean maxVersionActionDisallowNac) {
        this.maxVersionActionDisallowNac = maxVersionActionDisallowNac;
    }

    public boolean isMinVersionActionDisallowNac() {
        return minVersionActionDisallowNac;
    }

    public void setMinVersionActionDisallowNac(boolean minVersionActionDisallowNac) {
        this.minVersionActionDisallowNac = minVersionActionDisallowNac;
    }

    /**
     * The ActionReportHealth values are strings that stay null until set.
     */
    public String getManagedActionReportHealth() {
        return managedActionReportHealth;
    }

    public void setManagedActionReportHealth(String managedActionReportHealth) {
        this.managedActionReportHealth = managedActionReportHealth;
    }

    public String getMaxClientSyncGapActionReportHealth() {
        return maxClientSyncGapActionReportHealth;
    }

    public void setMaxClientSyncGapActionReportHealth(String maxClientSyncGapActionReportHealth) {
        this.maxClientSyncGapActionReportHealth = maxClientSyncGapActionReportHealth;
    }

    public String getMinClientVersionActionReportHealth() {
        return minClientVersionActionReportHealth;
    }

    public void setMinClientVersionActionReportHealth(String minClientVersionActionReportHealth) {
        this.minClientVersionActionReportHealth = minClientVersionActionReportHealth;
    }

    public String getMaxVersionActionReportHealth() {
        return maxVersionActionReportHealth;
    }

    public void setMaxVersionActionReportHealth(String maxVersionActionReportHealth) {
        this.maxVersionActionReportHealth = maxVersionActionReportHealth;
    }

    public String getMinVersionActionReportHealth() {
        return minVersionActionReportHealth;
    }

    public void setMinVersionActionReportHealth(String minVersionActionReportHealth) {
        this.minVersionActionReportHealth = minVersionActionReportHealth;
    }
}
