/*
 * Holds the WindowsIot compliance settings as plain fields and maps them to and from the generic
 * ComplianceCriteria records of a ComplianceCriteriaSet. initCriteria is called once per stored
 * criterion to load its value into the matching field and check its violation actions through the
 * inherited checkActionsForComplianceCriteria. saveCriterias goes the other way: it overwrites the
 * windowsiot criteria already in the set and adds any of the four keys that are missing, so
 * afterwards the set holds at least one windowsiot criterion per key. The managed criterion is
 * written as true on both paths, whatever the managed field says. The save ends by rejecting a
 * minimum OS version above the maximum.
 */
package com.dalvavio.mobilecontrol.server.commons.compliance;

import com.dalvavio.mobilecontrol.server.commons.exception.InconsistentComplianceSettingException;
import com.dalvavio.mobilecontrol.server.commons.exception.MinMaxOsInconsistentException;
import com.dalvavio.mobilecontrol.server.commons.os.OsPlatform;
import com.dalvavio.mobilecontrol.server.tools.BooleanParser;

import java.util.HashSet;

import org.apache.maven.artifact.versioning.DefaultArtifactVersion;

/**
 * Specific compliance criteria set for WindowsIot.
 */
public class WindowsIotComplianceCriteriaSet extends PlatformComplianceCriteriaSet {

	/**
	 * Each name matches the prefix of one group of Action fields below and is passed to the
	 * inherited action helpers together with the criterion it belongs to.
	 */
	private static final String MANAGED = "managed";
	private static final String MAX_CLIENT_SYNC_GAP = "maxClientSyncGap";
	private static final String MAX_VERSION = "maxVersion";
	private static final String MIN_VERSION = "minVersion";
	/**
	 * Placeholder version; while either bound holds it, saveCriterias skips the min/max
	 * comparison.
	 */
	private static final String DEFAULT_VERSION = "---";

	/**
	 * Both saveCriterias and initCriteria write this same true value, so a different value set
	 * through setManaged never reaches the criteria.
	 */
	private String managed = BooleanParser.parseStringNumber(true);
	// Mails to the administrator for loss of managed state
	private boolean managedActionSendAdminMail;
	private boolean managedActionDisallowNac;
	private String managedActionReportHealth;

	/**
	 * Copied unchanged into the general_max_client_sync_gap criterion on save and read back from
	 * it on load.
	 */
	private String maxClientSyncGap;
	// Mails to the administrator for exceeding the maximum client synchronization gap.
	private boolean maxClientSyncGapActionSendAdminMail;
	private boolean maxClientSyncGapActionDisallowNac;
	private String maxClientSyncGapActionReportHealth;

	/**
	 * Compared with Maven's DefaultArtifactVersion ordering in saveCriterias, which compares
	 * numeric parts as numbers rather than as text.
	 */
	private String maxVersion;
	// Mails to the administrator if the OS version is exceeded.
	private boolean maxVersionActionSendAdminMail;
	private boolean maxVersionActionDisallowNac;
	private String maxVersionActionReportHealth;

	private String minVersion = DEFAULT_VERSION;
	// Mails to the administrator if the OS version is not reached.
	private boolean minVersionActionSendAdminMail;
	private boolean minVersionActionDisallowNac;
	private String minVersionActionReportHealth;

	/**
	 * Together with the field initialisers, a new set starts with both version bounds at the
	 * placeholder, so a first save adds the criteria without running the version comparison.
	 */
	public WindowsIotComplianceCriteriaSet() {
		// set default maxVersion and maxClientSyncGap
		maxVersion = DEFAULT_VERSION;
		this.maxClientSyncGap = "-1";
	}

	/**
	 * Updates the ComplianceCriteriaSet with the set values from the object.
	 *
	 * @param comCritSet
	 * @param isContainerAvailable
	 * @param isSmSecAvailable
	 * @param isCentral
	 */
	@Override
	public void saveCriterias( ComplianceCriteriaSet comCritSet, Boolean isContainerAvailable, Boolean isSmSecAvailable,
			boolean isCentral ) throws ReflectiveOperationException, InconsistentComplianceSettingException {
		// Each flag records whether a windowsiot criterion with that key already exists, so only
		// missing keys are added after the loop; if two criteria share a key, both are
		// overwritten.
		boolean foundManaged = false;
		boolean foundMaxClientSyncGap = false;
		boolean foundMinVersion = false;
		boolean foundMaxVersion = false;

		// A null collection is replaced by an empty HashSet so the loop and the later adds have a
		// collection to work on.
		if (comCritSet.getComplianceCriterias() == null) {
			comCritSet.setComplianceCriterias(new HashSet<ComplianceCriteria>());
		}

		for (ComplianceCriteria crit : comCritSet.getComplianceCriterias()) {
			// Criteria of other platforms in the same set are left untouched.
			if (!OsPlatform.windowsiot.equals(crit.getPlatform())) {
				continue;
			}

			if (ComplianceCriteriaType.general_managed.equals(crit.getCriteriaKey())) {
				foundManaged = true;
				// Always writes true rather than the managed field.
				crit.setValue(BooleanParser.parseStringNumber(true));
				appendActionsForComplianceCritera(MANAGED, crit, isContainerAvailable, isCentral);
			} else if (ComplianceCriteriaType.general_max_client_sync_gap.equals(crit.getCriteriaKey())) {
				foundMaxClientSyncGap = true;
				crit.setValue(maxClientSyncGap);
				appendActionsForComplianceCritera(MAX_CLIENT_SYNC_GAP, crit, isContainerAvailable, isCentral);
			} else if (ComplianceCriteriaType.general_min_osversion.equals(crit.getCriteriaKey())) {
				foundMinVersion = true;
				crit.setValue(minVersion);
				appendActionsForComplianceCritera(MIN_VERSION, crit, isContainerAvailable, isCentral);
			} else if (ComplianceCriteriaType.general_max_osversion.equals(crit.getCriteriaKey())) {
				foundMaxVersion = true;
				crit.setValue(maxVersion);
				appendActionsForComplianceCritera(MAX_VERSION, crit, isContainerAvailable, isCentral);
			}
		}

		// New criteria are added only after the loop, so the collection is not changed while it is
		// being iterated; each gets key, platform, value and actions before it is added.
		if (!foundManaged) {
			ComplianceCriteria crit = new ComplianceCriteria();

			crit.setCriteriaKey(ComplianceCriteriaType.general_managed);
			crit.setPlatform(OsPlatform.windowsiot);
			crit.setValue(BooleanParser.parseStringNumber(true));

			appendActionsForComplianceCritera(MANAGED, crit, isContainerAvailable, isCentral);

			comCritSet.addComplianceCritieria(crit);
		}

		if (!foundMaxClientSyncGap) {
			ComplianceCriteria crit = new ComplianceCriteria();

			crit.setCriteriaKey(ComplianceCriteriaType.general_max_client_sync_gap);
			crit.setPlatform(OsPlatform.windowsiot);
			crit.setValue(maxClientSyncGap);

			appendActionsForComplianceCritera(MAX_CLIENT_SYNC_GAP, crit, isContainerAvailable, isCentral);

			comCritSet.addComplianceCritieria(crit);
		}

		if (!foundMinVersion) {
			ComplianceCriteria crit = new ComplianceCriteria();

			crit.setCriteriaKey(ComplianceCriteriaType.general_min_osversion);
			crit.setPlatform(OsPlatform.windowsiot);
			crit.setValue(minVersion);

			appendActionsForComplianceCritera(MIN_VERSION, crit, isContainerAvailable, isCentral);

			comCritSet.addComplianceCritieria(crit);
		}

		if (!foundMaxVersion) {
			ComplianceCriteria crit = new ComplianceCriteria();

			crit.setCriteriaKey(ComplianceCriteriaType.general_max_osversion);
			crit.setPlatform(OsPlatform.windowsiot);
			crit.setValue(maxVersion);

			appendActionsForComplianceCritera(MAX_VERSION, crit, isContainerAvailable, isCentral);

			comCritSet.addComplianceCritieria(crit);
		}

		// Runs only when both bounds are non-null and not the placeholder, and only after the set
		// was already updated, so a thrown exception leaves the new values in comCritSet. Example:
		// min "10.0.10" and max "10.0.9" compare as 10 > 9 in the last part, so min is greater and
		// the save throws; equal versions pass.
		if (minVersion != null && !DEFAULT_VERSION.equals(minVersion)
				&& maxVersion != null && !DEFAULT_VERSION.equals(maxVersion)) {
			DefaultArtifactVersion max = new DefaultArtifactVersion(maxVersion);
			DefaultArtifactVersion min = new DefaultArtifactVersion(minVersion);

			if (min.compareTo(max) > 0) {
				throw new MinMaxOsInconsistentException("min os and max os compliance settings are inconsistent",
						OsPlatform.windowsiot);
			}
		}
	}

	/**
	 * Reading the corresponding ComplianceCriteria of an OsPlatform
	 * to load the values into the Java object.
	 *
	 * @param crit
	 * @param isCentral
	 * @throws ReflectiveOperationException
	 */
	@Override
	public void initCriteria( ComplianceCriteria crit, boolean isCentral ) throws ReflectiveOperationException {
		// Dispatches on the key only and does not check the platform, so callers must pass
		// windowsiot criteria; any other key is ignored. A null value from crit overwrites the
		// field, and a null bound then skips the comparison on the next save.
		if (ComplianceCriteriaType.general_managed.equals(crit.getCriteriaKey())) {
			this.managed = BooleanParser.parseStringNumber(true);
			checkActionsForComplianceCriteria(MANAGED, crit.getComplianceViolationActions(), isCentral);
		} else if (ComplianceCriteriaType.general_max_client_sync_gap.equals(crit.getCriteriaKey())) {
			this.maxClientSyncGap = crit.getValue();
			checkActionsForComplianceCriteria(MAX_CLIENT_SYNC_GAP, crit.getComplianceViolationActions(), isCentral);
		} else if (ComplianceCriteriaType.general_min_osversion.equals(crit.getCriteriaKey())) {
			this.minVersion = crit.getValue();
			checkActionsForComplianceCriteria(MIN_VERSION, crit.getComplianceViolationActions(), isCentral);
		} else if (ComplianceCriteriaType.general_max_osversion.equals(crit.getCriteriaKey())) {
			this.maxVersion = crit.getValue();
			checkActionsForComplianceCriteria(MAX_VERSION, crit.getComplianceViolationActions(), isCentral);
		}
	}

	public String getManaged() {
		return managed;
	}

	public void setManaged( String managed ) {
		this.managed = managed;
	}

	public boolean isManagedActionSendAdminMail() {
		return managedActionSendAdminMail;
	}

	public void setManagedActionSendAdminMail( boolean send ) {
		this.managedActionSendAdminMail = send;
	}

	public String getMaxClientSyncGap() {
		return maxClientSyncGap;
	}

	public void setMaxClientSyncGap( String maxClientSyncGap ) {
		this.maxClientSyncGap = maxClientSyncGap;
	}

	public boolean isMaxClientSyncGapActionSendAdminMail() {
		return maxClientSyncGapActionSendAdminMail;
	}

	public void setMaxClientSyncGapActionSendAdminMail( boolean send ) {
		this.maxClientSyncGapActionSendAdminMail = send;
	}

	public String getMaxVersion() {
		return maxVersion;
	}

	public void setMaxVersion( String maxVersion ) {
		this.maxVersion = maxVersion;
	}

	public boolean isMaxVersionActionSendAdminMail() {
		return maxVersionActionSendAdminMail;
	}

	public void setMaxVersionActionSendAdminMail( boolean send ) {
		this.maxVersionActionSendAdminMail = send;
	}

	public String getMinVersion() {
		return minVersion;
	}

	public void setMinVersion( String minVersion ) {
		this.minVersion = minVersion;
	}

	public boolean isMinVersionActionSendAdminMail() {
		return minVersionActionSendAdminMail;
	}

	public void setMinVersionActionSendAdminMail( boolean send ) {
		this.minVersionActionSendAdminMail = send;
	}

	public boolean isManagedActionDisallowNac() {
		return managedActionDisallowNac;
	}

	public void setManagedActionDisallowNac( boolean disabled ) {
		this.managedActionDisallowNac = disabled;
	}

	public boolean isMaxClientSyncGapActionDisallowNac() {
		return maxClientSyncGapActionDisallowNac;
	}

	public void setMaxClientSyncGapActionDisallowNac( boolean disabled ) {
		this.maxClientSyncGapActionDisallowNac = disabled;
	}

	public boolean isMaxVersionActionDisallowNac() {
		return maxVersionActionDisallowNac;
	}

	public void setMaxVersionActionDisallowNac( boolean disabled ) {
		this.maxVersionActionDisallowNac = disabled;
	}

	public boolean isMinVersionActionDisallowNac() {
		return minVersionActionDisallowNac;
	}

	public void setMinVersionActionDisallowNac( boolean disabled ) {
		this.minVersionActionDisallowNac = disabled;
	}

	public String getManagedActionReportHealth() {
		return managedActionReportHealth;
	}

	public void setManagedActionReportHealth( String managedActionReportHealth ) {
		this.managedActionReportHealth = managedActionReportHealth;
	}

	public String getMaxClientSyncGapActionReportHealth() {
		return maxClientSyncGapActionReportHealth;
	}

	public void setMaxClientSyncGapActionReportHealth( String maxClientSyncGapActionReportHealth ) {
		this.maxClientSyncGapActionReportHealth = maxClientSyncGapActionReportHealth;
	}

	public String getMaxVersionActionReportHealth() {
		return maxVersionActionReportHealth;
	}

	public void setMaxVersionActionReportHealth( String maxVersionActionReportHealth ) {
		this.maxVersionActionReportHealth = maxVersionActionReportHealth;
	}

	public String getMinVersionActionReportHealth() {
		return minVersionActionReportHealth;
	}

	public void setMinVersionActionReportHealth( String minVersionActionReportHealth ) {
		this.minVersionActionReportHealth = minVersionActionReportHealth;
	}
}
