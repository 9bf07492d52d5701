/*
 * Evaluates a device against the compliance criteria set of its device group and reconciles the
 * device's stored compliance violations with the outcome. The constructor uses reflection to
 * collect every declared method annotated with CriteriaType into a map keyed by criteria type.
 * checkDevice looks up and invokes one of these methods for each criterion of the device's
 * platform. Each check method receives the criterion, the device and the live violation list, may
 * rewrite the info of an existing entry in place, and returns the violations to add and to remove
 * without touching the list itself. checkDevice then applies those changes, derives the EAS,
 * network and document access states and a severity from the violations that remain, and reports
 * task bundles to run for newly added violations.
 */
package com.dalvavio.mobilecontrol.server.compliance;

import com.dalvavio.mobilecontrol.server.appreputation.AppReputation;
import com.dalvavio.mobilecontrol.server.appreputation.AppReputationJson;
import com.dalvavio.mobilecontrol.server.appreputation.AppReputationListJson;
import com.dalvavio.mobilecontrol.server.device.ComplianceViolationSeverity;
import com.dalvavio.mobilecontrol.server.device.Device;
import com.dalvavio.mobilecontrol.server.device.DeviceOwner;
import com.dalvavio.mobilecontrol.server.device.DevicePropertyType;
import com.dalvavio.mobilecontrol.server.device.DeviceUtils;
import com.dalvavio.mobilecontrol.server.device.EASState;
import com.dalvavio.mobilecontrol.server.device.ManagedState;
import com.dalvavio.mobilecontrol.server.device.NACState;
import com.dalvavio.mobilecontrol.server.device.SMEState;
import com.dalvavio.mobilecontrol.server.device.complianceviolation.ComplianceViolation;
import com.dalvavio.mobilecontrol.server.device.installedapp.InstalledApp;
import com.dalvavio.mobilecontrol.server.device.scanresult.ScanDetail;
import com.dalvavio.mobilecontrol.server.device.scanresult.ScanResult;
import com.dalvavio.mobilecontrol.server.device.scanresult.ThreatType;
import com.dalvavio.mobilecontrol.server.exception.ComplianceCheckException;
import com.dalvavio.mobilecontrol.server.exception.ComplianceCriterionCheckException;
import com.dalvavio.mobilecontrol.server.exception.ParseException;
import com.dalvavio.mobilecontrol.server.os.Os;
import com.dalvavio.mobilecontrol.server.os.OsPlatform;
import com.dalvavio.mobilecontrol.server.tools.BooleanParser;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.codec.binary.Base64;
import org.apache.maven.artifact.versioning.DefaultArtifactVersion;
import org.jboss.logging.Logger;

/**
 * The method map is the only field besides the logger. It is filled once in the constructor and
 * only read afterwards, so one instance carries no per-device state between calls of checkDevice.
 */
public class ComplianceChecker {

	private static final Logger logger = Logger.getLogger(ComplianceChecker.class);

	/**
	 * Maps each criteria type to the private check method annotated for it. If two methods carried
	 * the same type, whichever getDeclaredMethods returned later would win, and reflection does
	 * not specify that order. A criteria type with no entry here is logged and skipped by
	 * checkDevice, and its stored violations are left as they are.
	 */
	private Map<ComplianceCriteriaType, Method> checkMethods = new HashMap<ComplianceCriteriaType, Method>();


	public ComplianceChecker() {

		// getDeclaredMethods returns the private methods of this class as well, but not inherited
		// ones, so every check method must be declared right here. Invoking them later needs no
		// setAccessible call, because the caller is the declaring class itself.
		Method[] methods = ComplianceChecker.class.getDeclaredMethods();

		for (Method m : methods) {
			// getAnnotation can see CriteriaType at run time only because the annotation is
			// declared with RUNTIME retention further down. Methods without it, such as
			// checkDevice itself, give null and are not mapped.
			CriteriaType complianceCriteriaType = m.getAnnotation(CriteriaType.class);

			if(complianceCriteriaType != null) {
				checkMethods.put(complianceCriteriaType.complianceCriteriaType(), m);
			}
		}

	}

	/**
	 * Check the compliance criteria for the given device
	 *
	 * @param device Existing device
	 * @return object containing information about detected compliance violations
	 * @throws ComplianceCheckException
	 */
	public ComplianceCheckerResult checkDevice(Device device) throws ComplianceCheckException {
		// Device is only read through its getters and its toString here. No null check is made, so
		// a null device fails on the property lookup below, before the try block.
		logger.debug("checking compliance for device=\"" + device + "\"");

		// A true SkipComplianceCheck property short-circuits the whole run. The result only says
		// "skipped", and the violations, access states, severity and LastComplianceCheck property
		// of the device stay exactly as they were.
		if (BooleanParser.isValueTrue(device.getPropertyValue("SkipComplianceCheck"))) {
			logger.info("skipping compliance check for device \"" + device + "\"");

			ComplianceCheckerResult result = new ComplianceCheckerResult();
			result
					.setComplianceCheckSkipped(true);

			return result;
		}

		ComplianceCheckerResult result = new ComplianceCheckerResult();

		List<ComplianceViolation> violations = null;

		int violationsBefore = 0;

		// When the device already has a list, violations is that same object, so later removals
		// and additions change the device's list directly. A missing list is replaced by a fresh
		// one that reaches the device only through the setter in the enabled branch.
		violations = device.getComplianceViolations();

		if (violations == null) {
			violations = new ArrayList<ComplianceViolation>();
		}

		// The count before the check is compared with the count after it at the end, to report a
		// switch between compliant and non-compliant.
		violationsBefore = violations.size();

		ComplianceCriteriaSet criteriaSet;
		// Only devices owned by the corporation use the corporate set. Any other owner value,
		// including null, falls to the employee set, because equals on the constant is false for
		// null.
		if (DeviceOwner.corporate.equals(device.getDeviceOwner())) {
			criteriaSet = device.getDeviceGroup().getCorporateComplianceCriteriaSet();
		} else {
			criteriaSet = device.getDeviceGroup().getEmployeeComplianceCriteriaSet();
		}
		// Failures of single criteria are caught inside the loop. Anything else that throws from
		// here on, such as a missing criteria set or OS, is wrapped in ComplianceCheckException
		// and no result is returned.
		try {

			List<ComplianceViolation> violationsToAdd = new ArrayList<ComplianceViolation>();
			List<ComplianceViolation> violationsToRemove = new ArrayList<ComplianceViolation>();

			// When the group disables checks for this platform, every stored violation is queued
			// for removal and the device's list is cleared. No violations to add and no task
			// bundles are set on the result in this case. Since violations is the device's own
			// list, clearing it also empties the local list, so the code below sees no violations
			// and marks the device compliant.
			if (!isCheckForPlatformEnabled(device.getOs(), criteriaSet)) {

				for (ComplianceViolation violation : violations) {
					logger.debug("compliance check is disabled for device's platform and group, removing existing violation=\"" + violation + "\"");
					violationsToRemove.add(violation);
				}

				result.setViolationsToRemove(violationsToRemove);

				if (device.getComplianceViolations() != null) {
					device.getComplianceViolations().clear();
				}
			} else {

				for (ComplianceCriteria criterion : criteriaSet.getComplianceCriterias()) {

					// skip criteria belonging to other platforms
					if (!criterion.getPlatform().equals(device.getOs().getPlatform())) {
						continue;
					}

					// call check method for criteria type
					Method m = checkMethods.get(criterion.getCriteriaKey());
					if (m == null) {
						logger.error("could not find compliance check criterion method for criteria key=\"" + criterion.getCriteriaKey() + "\"");
						continue;
					}

					ViolationsToAddOrRemove violationsToAddOrRemove;

					try {
						// For a device that is not managed, each criterion except general_managed
						// queues removal of its existing violations and skips its check method.
						// Such a device therefore ends up with at most the "not managed" violation
						// among the types covered by this set. Violation types with no criterion
						// of this platform are left as stored.
						if (device.getManagedState() != ManagedState.managed &&
								!criterion.getCriteriaKey().equals(ComplianceCriteriaType.general_managed)
								) {
							// if device is not managed any compliance violations
							// shall be removed except for "not managed" criteria

							for (ComplianceViolation oldViolation : violations) {
								if (oldViolation.getType().equals(criterion.getCriteriaKey())) {
									violationsToRemove.add(oldViolation);
								}
							}

							continue;
						}

						// The live violation list is passed in, so check methods that find an
						// existing violation may rewrite its info in place without reporting any
						// change. The cast is safe because every annotated method returns
						// ViolationsToAddOrRemove.
						violationsToAddOrRemove = (ViolationsToAddOrRemove) m.invoke(this, criterion, device,
								violations);

						violationsToAdd.addAll(violationsToAddOrRemove.getViolationsToAdd());
						violationsToRemove.addAll(violationsToAddOrRemove.getViolationsToRemove());
					} catch (InvocationTargetException e) {
						logger.error("could not check compliance criterion=\"" + criterion.getCriteriaKey() + "\" for device=\"" + device + "\"", e);
					} catch (Exception e) {
						logger.error("could not check compliance criterion=\"" + criterion.getCriteriaKey() + "\" for device=\"" + device + "\"", e);
					}

				}

				// The result gets the same list objects that are applied to the device below.
				result.setViolationsToAdd(violationsToAdd);
				result.setViolationsToRemove(violationsToRemove);

				// Removals run before additions, so a check that replaces a violation, as the sync
				// gap checks do when the info text changes, first drops the old entry and then
				// adds its successor. List.remove uses ComplianceViolation's equals and drops only
				// the first equal entry.
				for (ComplianceViolation violation : violationsToRemove) {
					logger.debug("removing violation=\"" + violation + "\" for device=\"" + device + "\"");
					violations.remove(violation);
				}

				for (ComplianceViolation violation : violationsToAdd) {
					logger.debug("adding violation=\"" + violation + "\" for device=\"" + device + "\"");
					// Only violations without an insert date get the current time, so every newly
					// created violation is stamped with the time of this check.
					if (violation.getInsertDate() == null) {
						violation.setInsertDate(new Date());
					}
					violations.add(violation);
				}

				// Setting the list back matters when the device had none and a fresh list was
				// created above.
				device.setComplianceViolations(violations);

				/**
				 * check for action task bundle transfer
				 */
				List<Long> taskbundleIdsToExecutes = getTaskBundlesToExecute(violationsToAdd, criteriaSet, device);
				result.setTaskbundleIdToExecute(taskbundleIdsToExecutes);
			}

			// update eas/nac/sme access state and severity
			boolean disallowEas = false;
			boolean disallowNetworkAccess = false;
			boolean disallowSME = false;

			ComplianceCriteriaType type = null;
			boolean notCompliantHigh = false;
			boolean notCompliantMedium = false;
			// run through the violations found and set
			// the violation actions based on the action
			// configured for the violation
			// and update the device eas/nac state accordingly
			logger.debug("device has " + violations.size() + " violations");
			// All remaining violations are visited, both those kept from before and those just
			// added, so action flags are recomputed from the current configuration on every run.
			for (ComplianceViolation violation : violations) {
				type = violation.getType();
				// High severity overrides medium. A type that is in neither set only counts as low
				// severity, which is the fallback chosen further down.
				if (DeviceUtils.HIGH_SEVERITY_COMPLIANCE_VIOLATIONS.contains(type)) {
					notCompliantHigh = true;
				} else if (DeviceUtils.MEDIUM_SEVERITY_COMPLIANCE_VIOLATIONS.contains(type)) {
					notCompliantMedium = true;
				}
				// Every criterion of the device's platform with the violation's type is consulted.
				// Each matching action writes its flag onto the violation, so stored flags follow
				// configuration changes even for violations that already existed.
				for (ComplianceCriteria criterion : criteriaSet.getComplianceCriterias()) {
					if (criterion.getPlatform().equals(device.getOs().getPlatform())
							&& criterion.getCriteriaKey().equals(violation.getType())) {
						if (criterion.getComplianceViolationActions() != null) {
							for (ComplianceViolationAction action : criterion.getComplianceViolationActions()) {
								if (action.getActionKey().equals(ComplianceCriteriaAction.disallow_eas_traffic)) {
									if (BooleanParser.isValueTrue(action.getValue())) {
										disallowEas = true;
									}
									violation.setActionDisallowEas(BooleanParser.isValueTrue(action.getValue()));
								} else if (action.getActionKey().equals(ComplianceCriteriaAction.disallow_network_access)) {
									if (BooleanParser.isValueTrue(action.getValue())) {
										disallowNetworkAccess = true;
									}
									violation.setActionDisallowNac(BooleanParser.isValueTrue(action.getValue()));
								} else if (action.getActionKey().equals(ComplianceCriteriaAction.disallow_document_access)) {
									if (BooleanParser.isValueTrue(action.getValue())) {
										disallowSME = true;
									}
									violation.setActionDisallowDocs(BooleanParser.isValueTrue(action.getValue()));
								} else if (action.getActionKey().equals(ComplianceCriteriaAction.email_admin)) {
									if (BooleanParser.isValueTrue(action.getValue())) {
										violation.setActionEmailAdmin(true);
									} else {
										violation.setActionEmailAdmin(false);
									}
								} else if (action.getActionKey().equals(ComplianceCriteriaAction.transfer_taskbundle)
										&& violation.getActionTransferTaskBundle() == null || violation.getActionTransferTaskBundle().length() == 0) {
								}
							}

						}
					}
				}

			}

			// The helpers take "allowed", hence the negation. They only switch between the two
			// compliance-driven states and leave every other state untouched.
			updateEasTrafficFlag(device, !disallowEas);
			updateNacFlag(device, !disallowNetworkAccess);

			// Document access state is updated only for iOS and Android devices. Devices of other
			// platforms keep whatever SME state they had.
			if (OsPlatform.ios.equals(device.getOs().getPlatform()) ||  OsPlatform.android.equals(device.getOs().getPlatform())) {
				updateSMEFlag(device, !disallowSME);
			}

			// Compliance depends only on whether any violation remains, not on its severity. For
			// example, one low severity violation still makes the device non-compliant.
			device.setCompliant(violations.isEmpty());

			// The severity follows a fixed order: compliant, then high, then medium, otherwise
			// low. A device with one high and three medium violations is reported as high.
			if (device.getCompliant()) {
				device.setComplianceViolationSeverity(ComplianceViolationSeverity.COMPLIANT);
			} else if (notCompliantHigh) {
				device.setComplianceViolationSeverity(ComplianceViolationSeverity.NOT_COMPLIANT_SEVERITY_HIGH);
			} else if (notCompliantMedium) {
				device.setComplianceViolationSeverity(ComplianceViolationSeverity.NOT_COMPLIANT_SEVERITY_MEDIUM);
			} else {
				device.setComplianceViolationSeverity(ComplianceViolationSeverity.NOT_COMPLIANT_SEVERITY_LOW);
			}

			// The time of the check is stored as epoch milliseconds in text form, as a server-side
			// property. This is skipped when the check was bypassed at the top.
			device.setProperty("LastComplianceCheck",String.valueOf(System.currentTimeMillis()), DevicePropertyType.server);

			device.setUpdatedBy("system");

			// A change is reported only when the count crosses zero. For example, 0 to 2 reports
			// non-compliant and 3 to 0 reports compliant, while 2 to 1 or 1 to 4 reports nothing.
			if ((violationsBefore == 0) && (!violations.isEmpty())) {
				logger.info("compliance status changed to non-compliant, device=\"" + device + "\"");
				result.setComplianceStatusChanged(true);
			} else if ((violationsBefore > 0) && (violations.isEmpty())) {
				logger.info("compliance status changed to compliant, device=\"" + device + "\"");
				result.setComplianceStatusChanged(true);
			}

		} catch (Exception e) {
			throw new ComplianceCheckException("could not check device compliance, device=\"" + device + "\"", e);
		}

		return result;
	}

	/**
	 * Collects one task bundle id per added violation. For each violation it finds the first
	 * criterion of the device's platform with the same type, and takes the first
	 * transfer_taskbundle action whose value is all digits. Ids are not de-duplicated: two
	 * blacklisted app violations whose criterion has the action value "42" yield [42, 42].
	 */
	private List<Long> getTaskBundlesToExecute(Collection<ComplianceViolation> violationsToAdd, ComplianceCriteriaSet criteriaSet, Device device) {
		logger.debug("getTaskBundlesToExecute");
		List<Long> taskbundleIdsToExecutes = new ArrayList<Long>();
		for (ComplianceViolation violation : violationsToAdd){
			for (ComplianceCriteria criterion : criteriaSet.getComplianceCriterias()) {
				boolean criterionFound = false;
				if (!criterion.getPlatform().equals(device.getOs().getPlatform())) {
					continue;
				}
				if (criterion.getCriteriaKey().equals(violation.getType())){
					criterionFound = true;
					if (criterion.getComplianceViolationActions() != null) {
						for (ComplianceViolationAction action : criterion.getComplianceViolationActions()) {
							// The digits-only pattern rejects null, empty, signed and space-padded
							// values before parsing. A digit string too long for a long still
							// throws in parseLong; that is caught and logged below, and no id is
							// added for that action.
							if (action.getActionKey().equals(ComplianceCriteriaAction.transfer_taskbundle)
									&& action.getValue() != null && action.getValue().matches("\\d+")) {

								try {
									Long taskbundleId = Long.parseLong(action.getValue());
									taskbundleIdsToExecutes.add(taskbundleId);
									logger.info("compliance criterion \"" + criterion + "\" requires action task bundle transfer for device=\"" +  device + "\"");
								} catch (Exception e) {
									logger.error("could not parse task bundle id from value \"" + action.getValue() + "\"", e);
								}
								// only the first task bundle action of a criterion is used
								break;
							}
						}
					}
				}
				// The first matching criterion ends the search even when it had no actions or no
				// usable task bundle action, so a later criterion of the same type is never
				// consulted.
				if (criterionFound){
					break;
				}
			}
		}
		return taskbundleIdsToExecutes;
	}

	/**
	 * Violated when the device's OS version sorts below the criterion value, compared as Maven
	 * artifact versions with spaces removed. For example, "10.3.1" against "11" compares negative,
	 * so a violation with info "10.3.1 < 11" is produced. When the parsed minimum prints as "---",
	 * the comparison is skipped and any stored violation of this type is removed.
	 */
	@CriteriaType(complianceCriteriaType = ComplianceCriteriaType.general_min_osversion)
	private ViolationsToAddOrRemove checkCriterionGeneralMinOsVersion(ComplianceCriteria criterion, Device device,
																	  List<ComplianceViolation> oldViolations) throws ComplianceCriterionCheckException {

		ViolationsToAddOrRemove changedViolations = new ViolationsToAddOrRemove();

		DefaultArtifactVersion actualVersion = new DefaultArtifactVersion(device.getOs().getVersion().replaceAll(" ", ""));
		DefaultArtifactVersion minVersion = new DefaultArtifactVersion(criterion.getValue().replaceAll(" ", ""));

		boolean criterionViolated = false;

		if (!"---".equals(minVersion.toString())) {
			int result = actualVersion.compareTo(minVersion);

			criterionViolated = result < 0;
		}

		if (criterionViolated) {
			boolean alreadyExists = false;

			// Only the first stored violation of this type gets its info rewritten in place.
			// Because the entry belongs to the live list, the new text takes effect without being
			// reported as an addition or removal.
			for (ComplianceViolation oldViolation : oldViolations) {
				if (oldViolation.getType().equals(criterion.getCriteriaKey())) {
					// update existing violation info
					oldViolation.setInfo(device.getOs().getVersion() + " < " + criterion.getValue());
					alreadyExists = true;
					break;
				}
			}

			if (!alreadyExists) {
				ComplianceViolation newViolation = new ComplianceViolation();
				newViolation.setType(criterion.getCriteriaKey());
				newViolation.setDevice(device);
				newViolation.setInfo(device.getOs().getVersion() + " < " + criterion.getValue());

				changedViolations.addViolationToAdd(newViolation);
			}

		} else {
			// remove existing violation
			for (ComplianceViolation oldViolation : oldViolations) {
				if (oldViolation.getType().equals(criterion.getCriteriaKey())) {
					changedViolations.addViolationToRemove(oldViolation);
				}
			}
		}

		return changedViolations;
	}


	/**
	 * The mirror image of the minimum OS check: it is violated when the OS version sorts above the
	 * criterion value. For example, "12.1" against "12" compares positive and gives the info "12.1
	 * > 12". A maximum that prints as "---" disables the check and clears stored violations of
	 * this type.
	 */
	@CriteriaType(complianceCriteriaType = ComplianceCriteriaType.general_max_osversion)
	private ViolationsToAddOrRemove checkCriterionGeneralMaxOsVersion(ComplianceCriteria criterion, Device device,
																	  List<ComplianceViolation> oldViolations) throws ComplianceCriterionCheckException {

		ViolationsToAddOrRemove changedViolations = new ViolationsToAddOrRemove();

		DefaultArtifactVersion actualVersion = new DefaultArtifactVersion(device.getOs().getVersion().replaceAll(" ", ""));
		DefaultArtifactVersion maxVersion = new DefaultArtifactVersion(criterion.getValue().replaceAll(" ", ""));

		boolean criterionViolated = false;

		if (!"---".equals(maxVersion.toString())) {
			int result = actualVersion.compareTo(maxVersion);

			if (criterion.getValue() != null && result > 0) {
				criterionViolated = true;
			}
		}

		if (criterionViolated) {
			boolean alreadyExists = false;

			for (ComplianceViolation oldViolation : oldViolations) {
				// As in the minimum check, the first stored violation keeps its identity and only
				// its info text is refreshed, so it is neither removed nor added again.
				if (oldViolation.getType().equals(criterion.getCriteriaKey())) {
					// update existing violation info
					oldViolation.setInfo(device.getOs().getVersion() + " > " + criterion.getValue());
					alreadyExists = true;
					break;
				}
			}

			if (!alreadyExists) {
				ComplianceViolation newViolation = new ComplianceViolation();
				newViolation.setType(criterion.getCriteriaKey());
				newViolation.setDevice(device);
				newViolation.setInfo(device.getOs().getVersion() + " > " + criterion.getValue());

				changedViolations.addViolationToAdd(newViolation);
			}

		} else {
			// remove existing violation
			for (ComplianceViolation oldViolation : oldViolations) {
				if (oldViolation.getType().equals(criterion.getCriteriaKey())) {
					changedViolations.addViolationToRemove(oldViolation);
				}
			}
		}

		return changedViolations;
	}

	/**
	 * Compares the "smc_app.version" device property with the criterion value as Maven versions,
	 * and flags the device when the client is older. A null or blank criterion value switches the
	 * check off. A device without the property is never flagged, because the comparison only runs
	 * when a client version exists.
	 */
	@CriteriaType(complianceCriteriaType = ComplianceCriteriaType.general_min_clientversion)
	private ViolationsToAddOrRemove checkCriterionGeneralMinClientVersion(ComplianceCriteria criterion, Device device,
																		  List<ComplianceViolation> oldViolations) throws ComplianceCriterionCheckException {

		ViolationsToAddOrRemove changedViolations = new ViolationsToAddOrRemove();

		String clientVersion = device.getPropertyValue("smc_app.version");

		boolean criterionViolated = false;

		if (criterion.getValue() != null && criterion.getValue().trim().length() > 0) {
			int result = -1;
			if (clientVersion != null) {
				DefaultArtifactVersion actualVersion = new DefaultArtifactVersion(clientVersion.replaceAll(" ", ""));
				DefaultArtifactVersion minVersion = new DefaultArtifactVersion(criterion.getValue().replaceAll(" ", ""));
				result = actualVersion.compareTo(minVersion);
				if (result < 0) {
					criterionViolated = true;
				}
			}
		}

		if (criterionViolated) {
			boolean alreadyExists = false;

			if (clientVersion == null) {
				clientVersion = "---";
			}

			// An existing violation of this type keeps its insert date and only gets the new
			// version text, for example "2.0.1 < 2.1".
			for (ComplianceViolation oldViolation : oldViolations) {
				if (oldViolation.getType().equals(criterion.getCriteriaKey())) {
					// update existing violation info
					oldViolation.setInfo(clientVersion + " < " + criterion.getValue());
					alreadyExists = true;
					break;
				}
			}

			if (!alreadyExists) {
				ComplianceViolation newViolation = new ComplianceViolation();
				newViolation.setType(criterion.getCriteriaKey());
				newViolation.setDevice(device);
				newViolation.setInfo(clientVersion + " < " + criterion.getValue());

				changedViolations.addViolationToAdd(newViolation);
			}

		} else {
			// remove existing violation
			for (ComplianceViolation oldViolation : oldViolations) {
				if (oldViolation.getType().equals(criterion.getCriteriaKey())) {
					changedViolations.addViolationToRemove(oldViolation);
				}
			}
		}

		return changedViolations;
	}

	/**
	 * The criterion value is a gap in milliseconds, and -1 switches the check off. A value that
	 * does not parse as a long throws, which checkDevice logs, keeping the stored violations. A
	 * device that never synced counts as last synced at epoch 0, so it is always over any enabled
	 * gap. For example, with a value of 86400000 and a last sync 30 hours ago, 108000000 exceeds
	 * it and the info reads "> 1 day".
	 */
	@CriteriaType(complianceCriteriaType = ComplianceCriteriaType.general_max_client_sync_gap)
	private ViolationsToAddOrRemove checkCriterionGeneralMaxClientSyncGap(ComplianceCriteria criterion, Device device,
																		  List<ComplianceViolation> oldViolations) throws ComplianceCriterionCheckException {

		ViolationsToAddOrRemove changedViolations = new ViolationsToAddOrRemove();

		long maxDiff;

		try {
			maxDiff = Long.parseLong(criterion.getValue());
		} catch (NumberFormatException e) {
			throw new ComplianceCriterionCheckException("could not parse max client sync gap=\"" + criterion.getValue() + "\"");
		}

		long lastSync = 0;

		// iOS and both Windows platforms are measured by their last native sync. Every other
		// platform uses the last app sync.
		if (device.getOs().isIosPlatform() || device.getOs().isWinPhonePlatform() || device.getOs().isWinDesktopPlatform()) {
			if (device.getLastNativeSyncDate() != null) {
				lastSync = device.getLastNativeSyncDate().getTime();
			}
		} else {
			if (device.getLastAppSyncDate() != null) {
				lastSync = device.getLastAppSyncDate().getTime();
			}
		}

		if (maxDiff != -1 && System.currentTimeMillis() - lastSync > maxDiff) {
			ComplianceViolation existingViolation = null;

			for (ComplianceViolation oldViolation : oldViolations) {
				if (oldViolation.getType().equals(criterion.getCriteriaKey())) {
					existingViolation = oldViolation;
					break;
				}
			}

			if (existingViolation == null) {
				// new violation
				ComplianceViolation newViolation = new ComplianceViolation();
				newViolation.setType(criterion.getCriteriaKey());
				newViolation.setDevice(device);
				// The info describes the configured limit, not the actual time since the last
				// sync, so it changes only when the criterion value changes.
				newViolation.setInfo("> " + millisecondsToDescription(maxDiff));

				changedViolations.addViolationToAdd(newViolation);

				return changedViolations;
			} else {
				String newInfo = "> " + millisecondsToDescription(maxDiff);

				// A changed info text is handled by replacing the violation rather than editing
				// it. The new object gets a fresh insert date and counts as newly added, which can
				// trigger a task bundle.
				if (!newInfo.equals(existingViolation.getInfo())) {
					ComplianceViolation newViolation = new ComplianceViolation();
					newViolation.setType(criterion.getCriteriaKey());
					newViolation.setDevice(device);
					newViolation.setInfo(newInfo);

					changedViolations.addViolationToAdd(newViolation);
					changedViolations.addViolationToRemove(existingViolation);
				}

				return changedViolations;
			}
		} else {
			for (ComplianceViolation oldViolation : oldViolations) {
				if (oldViolation.getType().equals(criterion.getCriteriaKey())) {
					changedViolations.addViolationToRemove(oldViolation);
				}
			}
		}

		return changedViolations;
	}

	/**
	 * Extract the List of Apps from an AppReputationList, transforms it to
	 * a list of AppReputationJson and return it
	 *
	 * @param criterion. The criterion, the appReputation shall be taken from.
	 * @param appListName. The name of app list.
	 * @return List of AppReputationJson
	 * @throws ComplianceCriterionCheckException
	 */
	public List<AppReputationJson> parseAppReputation(
			ComplianceCriteria criterion, String appListName)  throws ComplianceCriterionCheckException{
		List<AppReputationJson> appList=new ArrayList<AppReputationJson>();
		AppReputation appRep = criterion.getAppReputation();
		if (appRep != null) {
			if (appRep.getAppList() != null) {
				if (!appRep.getAppList().isEmpty()) {
					try {
						// The criterion stores the list as Base64 text, which is decoded to bytes
						// and parsed as a JSON app list. A parse failure is rethrown with
						// appListName only as a label in the message. A null reputation, or a null
						// or empty stored list, yields an empty list.
						AppReputationListJson tmp = AppReputationListJson.readFromBytes(Base64.decodeBase64(appRep.getAppList()));
						appList = tmp.getApps();
					} catch (ParseException e) {
						throw new ComplianceCriterionCheckException("could not read app reputation list for " + appListName, e);
					}
				}
			}
		}
		return appList;
	}

	/**
	 * Creates one violation per installed app whose identifier appears in the blacklist, ignoring
	 * case. Each violation's info is the app name followed by its identifier in parentheses, or
	 * the bare name when the identifier is empty. For example, the blacklist entry
	 * "com.example.game" matches an installed "Com.Example.Game" named "Game", giving the info
	 * "Game (Com.Example.Game)". Stored and current violations are matched only by this info text.
	 */
	@CriteriaType(complianceCriteriaType = ComplianceCriteriaType.general_blacklisted_apps)
	private ViolationsToAddOrRemove checkCriterionGeneralBlacklistedApps(ComplianceCriteria criterion, Device device,
																		 List<ComplianceViolation> oldViolations) throws ComplianceCriterionCheckException {

		ViolationsToAddOrRemove changedViolations = new ViolationsToAddOrRemove();

		List<InstalledApp> illegalAppsFound = new ArrayList<InstalledApp>();

		List<AppReputationJson> blacklist = parseAppReputation(criterion, "blacklist");

		if (blacklist != null && !blacklist.isEmpty() && device.getInstalledApps() != null && !device.getInstalledApps().isEmpty()) {
			// Lower-cased identifiers go into a hash set so that each installed app is checked
			// with one lookup instead of a scan of the list.
			Set<String> blackListSet = new HashSet<String>(blacklist.size());
			for (AppReputationJson blacklistApp : blacklist) {
				blackListSet.add(blacklistApp.getIdentifier().toLowerCase());
			}

			for (InstalledApp installedApp : device.getInstalledApps()) {
				if (blackListSet.contains(installedApp.getIdentifier().toLowerCase())) {
					illegalAppsFound.add(installedApp);
				}
			}
		}

		// change and remove existing violations
		for (ComplianceViolation oldViolation : oldViolations) {
			if (oldViolation.getType().equals(criterion.getCriteriaKey())) {
				boolean stillFound = false;

				String violationInfo = oldViolation.getInfo();

				for (InstalledApp illegalApp : illegalAppsFound) {
					String appInfo = illegalApp.getName();
					if (illegalApp.getIdentifier() != null && illegalApp.getIdentifier().length() > 0) {
						appInfo += " (" + illegalApp.getIdentifier() + ")";
					}

					if (violationInfo.equals(appInfo)) {
						stillFound = true;
					}
				}

				if (!stillFound) {
					changedViolations.addViolationToRemove(oldViolation);
				}
			}
		}

		// add apps as violations
		for (InstalledApp illegalApp : illegalAppsFound) {
			String appInfo = illegalApp.getName();
			if (illegalApp.getIdentifier() != null && illegalApp.getIdentifier().length() > 0) {
				appInfo += " (" + illegalApp.getIdentifier() + ")";
			}

			boolean alreadyExists = false;

			for (ComplianceViolation oldViolation : oldViolations) {
				if (oldViolation.getType().equals(criterion.getCriteriaKey())) {
					if (oldViolation.getInfo().equals(appInfo)) {
						alreadyExists = true;
						break;
					}
				}
			}

			if (!alreadyExists) {
				ComplianceViolation newViolation = new ComplianceViolation();
				newViolation.setType(criterion.getCriteriaKey());
				newViolation.setDevice(device);
				newViolation.setInfo(appInfo);

				changedViolations.addViolationToAdd(newViolation);
			}

		}

		return changedViolations;
	}

	/**
	 * Every installed app whose identifier is not on the whitelist, ignoring case, becomes its own
	 * violation. Apps with status "system" or "containerNonRemovable", in any case, are exempt. An
	 * empty whitelist produces no violations, and stored violations of this type are then removed
	 * by the loop below. Violations are matched by the same "name (identifier)" info text as in
	 * the blacklist check.
	 */
	@CriteriaType(complianceCriteriaType = ComplianceCriteriaType.general_whitelisted_apps)
	private ViolationsToAddOrRemove checkCriterionGeneralWhitelistedApps(ComplianceCriteria criterion, Device device,
																		 List<ComplianceViolation> oldViolations) throws ComplianceCriterionCheckException {

		ViolationsToAddOrRemove changedViolations = new ViolationsToAddOrRemove();

		List<InstalledApp> illegalAppsFound = new ArrayList<InstalledApp>();

		List<AppReputationJson> whiteList = parseAppReputation(criterion, "whiteList");

		if (!whiteList.isEmpty() && !device.getInstalledApps().isEmpty()) {
			Set<String> whiteListSet = new HashSet<String>(whiteList.size());
			for (AppReputationJson whiteListedApp : whiteList) {
				whiteListSet.add(whiteListedApp.getIdentifier().toLowerCase());
			}
			for (InstalledApp installedApp : device.getInstalledApps()) {
				boolean isWhiteListed = false;
				// Status values are compared ignoring case, so "System" is exempt as well.
				if ("system".equalsIgnoreCase(installedApp.getStatus()) || "containerNonRemovable".equalsIgnoreCase(installedApp.getStatus())) {
					// exclude system apps
					isWhiteListed = true;
				} else {
					if (whiteListSet.contains(installedApp.getIdentifier().toLowerCase())) {
						isWhiteListed = true;
					}
				}
				if (!isWhiteListed) {
					illegalAppsFound.add(installedApp);
				}
			}
		}

		// change and remove existing violations
		for (ComplianceViolation oldViolation : oldViolations) {
			if (oldViolation.getType().equals(criterion.getCriteriaKey())) {
				boolean stillFound = false;

				String violationInfo = oldViolation.getInfo();

				for (InstalledApp illegalApp : illegalAppsFound) {
					String appInfo = illegalApp.getName();
					if (illegalApp.getIdentifier() != null && illegalApp.getIdentifier().length() > 0) {
						appInfo += " (" + illegalApp.getIdentifier() + ")";
					}

					if (violationInfo.equals(appInfo)) {
						stillFound = true;
					}
				}

				if (!stillFound) {
					changedViolations.addViolationToRemove(oldViolation);
				}
			}
		}

		// add apps as violations
		for (InstalledApp illegalApp : illegalAppsFound) {
			String appInfo = illegalApp.getName();
			if (illegalApp.getIdentifier() != null && illegalApp.getIdentifier().length() > 0) {
				appInfo += " (" + illegalApp.getIdentifier() + ")";
			}

			boolean alreadyExists = false;

			for (ComplianceViolation oldViolation : oldViolations) {
				if (oldViolation.getType().equals(criterion.getCriteriaKey())) {
					if (oldViolation.getInfo().equals(appInfo)) {
						alreadyExists = true;
						break;
					}
				}
			}

			if (!alreadyExists) {
				ComplianceViolation newViolation = new ComplianceViolation();
				newViolation.setType(criterion.getCriteriaKey());
				newViolation.setDevice(device);
				newViolation.setInfo(appInfo);

				changedViolations.addViolationToAdd(newViolation);
			}

		}

		return changedViolations;
	}

	/**
	 * Starts from all mandatory apps, keyed by lower-cased identifier, and removes each one found
	 * among the installed apps. What remains is the set of missing apps. Two list entries whose
	 * identifiers differ only in case collapse into the one put last. The info text uses the name
	 * and identifier as written in the mandatory list, not as reported by the device.
	 */
	@CriteriaType(complianceCriteriaType = ComplianceCriteriaType.general_mandatory_apps)
	private ViolationsToAddOrRemove checkCriterionGeneralMandatoryApps(ComplianceCriteria criterion, Device device,
																	   List<ComplianceViolation> oldViolations) throws ComplianceCriterionCheckException {

		ViolationsToAddOrRemove changedViolations = new ViolationsToAddOrRemove();

		List<AppReputationJson> mandatoryList = parseAppReputation(criterion, "mandatoryList");

		Map<String, AppReputationJson> mandatoryAppsNotFound = new HashMap<String, AppReputationJson>(mandatoryList.size());

		if (!mandatoryList.isEmpty()) {
			for (AppReputationJson app : mandatoryList) {
				mandatoryAppsNotFound.put(app.getIdentifier().toLowerCase(), app);
			}

			// Installed apps that are not mandatory simply miss the map, because remove on an
			// absent key does nothing.
			for (InstalledApp installedApp : device.getInstalledApps()) {
				mandatoryAppsNotFound.remove(installedApp.getIdentifier().toLowerCase());
			}
		}

		// change and remove existing violations
		for (ComplianceViolation oldViolation : oldViolations) {
			if (oldViolation.getType().equals(criterion.getCriteriaKey())) {
				boolean stillNotFound = false;

				String violationInfo = oldViolation.getInfo();

				for (AppReputationJson mandatoryApp : mandatoryAppsNotFound.values()) {
					String appInfo = mandatoryApp.getName();
					if (mandatoryApp.getIdentifier() != null && mandatoryApp.getIdentifier().length() > 0) {
						appInfo += " (" + mandatoryApp.getIdentifier() + ")";
					}

					if (violationInfo.equals(appInfo)) {
						stillNotFound = true;
					}
				}

				if (!stillNotFound) {
					changedViolations.addViolationToRemove(oldViolation);
				}
			}
		}

		// add apps as violations
		for (AppReputationJson mandatoryApp : mandatoryAppsNotFound.values()) {
			String appInfo = mandatoryApp.getName();
			if (mandatoryApp.getIdentifier() != null && mandatoryApp.getIdentifier().length() > 0) {
				appInfo += " (" + mandatoryApp.getIdentifier() + ")";
			}

			boolean alreadyExists = false;

			for (ComplianceViolation oldViolation : oldViolations) {
				if (oldViolation.getType().equals(criterion.getCriteriaKey())) {
					if (oldViolation.getInfo().equals(appInfo)) {
						alreadyExists = true;
						break;
					}
				}
			}

			if (!alreadyExists) {
				ComplianceViolation newViolation = new ComplianceViolation();
				newViolation.setType(criterion.getCriteriaKey());
				newViolation.setDevice(device);
				newViolation.setInfo(appInfo);

				changedViolations.addViolationToAdd(newViolation);
			}

		}

		return changedViolations;
	}

	/**
	 * A criterion value that BooleanParser reads as true means roaming is allowed, so only a false
	 * setting can be violated. The device is flagged only when DeviceUtils reports roaming as
	 * true. An unknown (null) state is not flagged, and Windows phones are never flagged.
	 */
	@CriteriaType(complianceCriteriaType = ComplianceCriteriaType.general_data_roaming_enabled)
	private ViolationsToAddOrRemove checkCriterionGeneralDataRoamingEnabled(ComplianceCriteria criterion, Device device,
																			List<ComplianceViolation> oldViolations) throws ComplianceCriterionCheckException {

		ViolationsToAddOrRemove changedViolations = new ViolationsToAddOrRemove();

		boolean criterionViolated = false;

		// data roaming is not checked on windows phone
		if (!OsPlatform.windowsphone.equals(device.getOs().getPlatform())) {
			Boolean roamingEnabled = DeviceUtils.isDataRoamingEnabled(device);

			if (!BooleanParser.isValueTrue(criterion.getValue())) {
				if (roamingEnabled != null && roamingEnabled) {
					criterionViolated = true;
				}
			}
		}

		if (criterionViolated) {
			boolean alreadyExists = false;

			// An existing violation is left completely unchanged here, since its fixed info text
			// cannot differ.
			for (ComplianceViolation oldViolation : oldViolations) {
				if (oldViolation.getType().equals(criterion.getCriteriaKey())) {
					alreadyExists = true;
					break;
				}
			}

			if (!alreadyExists) {
				ComplianceViolation newViolation = new ComplianceViolation();
				newViolation.setType(criterion.getCriteriaKey());
				newViolation.setDevice(device);
				newViolation.setInfo("data roaming enabled");

				changedViolations.addViolationToAdd(newViolation);
			}

		} else {
			// remove existing violation
			for (ComplianceViolation oldViolation : oldViolations) {
				if (oldViolation.getType().equals(criterion.getCriteriaKey())) {
					changedViolations.addViolationToRemove(oldViolation);
				}
			}
		}

		return changedViolations;
	}

	/**
	 * Unless rooting is allowed by the criterion, a "Root status" property of exactly "rooted" or
	 * "maybe rooted" is a violation, with that status as its info. A missing property or any other
	 * value is compliant. A stored violation keeps its old info even if the status later moves
	 * from "maybe rooted" to "rooted".
	 */
	@CriteriaType(complianceCriteriaType = ComplianceCriteriaType.android_root_allowed)
	private ViolationsToAddOrRemove checkCriterionAndroidRootAllowed(ComplianceCriteria criterion, Device device,
																	 List<ComplianceViolation> oldViolations) throws ComplianceCriterionCheckException {

		ViolationsToAddOrRemove changedViolations = new ViolationsToAddOrRemove();

		boolean criterionViolated = false;

		String rootStatus = device.getPropertyValue("Root status");

		if (!BooleanParser.isValueTrue(criterion.getValue())) {
			if (rootStatus != null && (rootStatus.equals("rooted") ||
					rootStatus.equals("maybe rooted"))
					) {
				criterionViolated = true;
			}
		}

		if (criterionViolated) {
			boolean alreadyExists = false;

			for (ComplianceViolation oldViolation : oldViolations) {
				if (oldViolation.getType().equals(criterion.getCriteriaKey())) {
					alreadyExists = true;
					break;
				}
			}

			if (!alreadyExists) {
				ComplianceViolation newViolation = new ComplianceViolation();
				newViolation.setType(criterion.getCriteriaKey());
				newViolation.setDevice(device);
				newViolation.setInfo(rootStatus);

				changedViolations.addViolationToAdd(newViolation);
			}

		} else {
			// remove existing violation
			for (ComplianceViolation oldViolation : oldViolations) {
				if (oldViolation.getType().equals(criterion.getCriteriaKey())) {
					changedViolations.addViolationToRemove(oldViolation);
				}
			}
		}

		return changedViolations;
	}

	/**
	 * Unless the criterion allows it, the device is flagged when the "Android Debug Bridge
	 * enabled" property reads as true. A missing property is never a violation.
	 */
	@CriteriaType(complianceCriteriaType = ComplianceCriteriaType.android_adb_allowed)
	private ViolationsToAddOrRemove checkCriterionAndroidAdbAllowed(ComplianceCriteria criterion, Device device,
																	List<ComplianceViolation> oldViolations) throws ComplianceCriterionCheckException {

		ViolationsToAddOrRemove changedViolations = new ViolationsToAddOrRemove();

		boolean criterionViolated = false;
		String adbStatus = device.getPropertyValue("Android Debug Bridge enabled");

		if (!BooleanParser.isValueTrue(criterion.getValue())) {
			if (adbStatus != null && BooleanParser.isValueTrue(adbStatus)) {
				criterionViolated = true;
			}
		}

		if (criterionViolated) {
			boolean alreadyExists = false;

			for (ComplianceViolation oldViolation : oldViolations) {
				if (oldViolation.getType().equals(criterion.getCriteriaKey())) {
					alreadyExists = true;
					break;
				}
			}

			if (!alreadyExists) {
				ComplianceViolation newViolation = new ComplianceViolation();
				newViolation.setType(criterion.getCriteriaKey());
				newViolation.setDevice(device);
				newViolation.setInfo("Android debug bridge (ADB) enabled");

				changedViolations.addViolationToAdd(newViolation);
			}

		} else {
			// remove existing violation
			for (ComplianceViolation oldViolation : oldViolations) {
				if (oldViolation.getType().equals(criterion.getCriteriaKey())) {
					changedViolations.addViolationToRemove(oldViolation);
				}
			}
		}

		return changedViolations;
	}

	/**
	 * Unless the criterion allows it, the device is flagged when usage access, or the battery
	 * optimization exemption, is marked relevant but is not active. For example,
	 * usageAccessRelevant "true" with usageAccessActive "false" is a violation. Both conditions
	 * share a single violation with fixed info, so fixing one while the other still fails keeps
	 * it.
	 */
	@CriteriaType(complianceCriteriaType = ComplianceCriteriaType.android_usage_access)
	private ViolationsToAddOrRemove checkCriterionAndroidUsageAccess(ComplianceCriteria criterion, Device device,
																	 List<ComplianceViolation> oldViolations) throws ComplianceCriterionCheckException {

		ViolationsToAddOrRemove changedViolations = new ViolationsToAddOrRemove();

		boolean usageAccessViolated = false;
		boolean batteryOptimizationViolated = false;

		if (!BooleanParser.isValueTrue(criterion.getValue())) {
			String accessActive = device.getPropertyValue("usageAccessActive");
			String accessRelevant = device.getPropertyValue("usageAccessRelevant");

			usageAccessViolated = !BooleanParser.isValueTrue(accessActive) && BooleanParser.isValueTrue(accessRelevant);

			String batteryOptimizationActive = device.getPropertyValue("ignoreBatteryOptimizationActive");
			String batteryOptimizationRelevant = device.getPropertyValue("ignoreBatteryOptimizationRelevant");

			batteryOptimizationViolated = !BooleanParser.isValueTrue(batteryOptimizationActive) && BooleanParser.isValueTrue(batteryOptimizationRelevant);
		}

		if (usageAccessViolated || batteryOptimizationViolated) {
			boolean alreadyExists = false;

			for (ComplianceViolation oldViolation : oldViolations) {
				if (oldViolation.getType().equals(criterion.getCriteriaKey())) {
					alreadyExists = true;
					break;
				}
			}

			if (!alreadyExists) {
				ComplianceViolation newViolation = new ComplianceViolation();
				newViolation.setType(criterion.getCriteriaKey());
				newViolation.setDevice(device);
				newViolation.setInfo("Required SMC app permissions disabled");

				changedViolations.addViolationToAdd(newViolation);
			}

		} else {
			// remove existing violation
			for (ComplianceViolation oldViolation : oldViolations) {
				if (oldViolation.getType().equals(criterion.getCriteriaKey())) {
					changedViolations.addViolationToRemove(oldViolation);
				}
			}
		}

		return changedViolations;
	}

	/**
	 * Here a true criterion value is the requirement: the "knox_container_state" property must
	 * equal "CONTAINER_ACTIVE" exactly. A device without the property is flagged as well, since
	 * null never equals that text.
	 */
	@CriteriaType(complianceCriteriaType = ComplianceCriteriaType.android_knox_container_active)
	private ViolationsToAddOrRemove checkCriterionAndroidKnoxContainerActive(ComplianceCriteria criterion, Device device,
																			 List<ComplianceViolation> oldViolations) throws ComplianceCriterionCheckException {

		ViolationsToAddOrRemove changedViolations = new ViolationsToAddOrRemove();

		boolean criterionViolated = false;

		String knoxContainerActive = device.getPropertyValue("knox_container_state");

		if (BooleanParser.isValueTrue(criterion.getValue())) {
			if (!"CONTAINER_ACTIVE".equals(knoxContainerActive)) {
				criterionViolated = true;
			}
		}

		if (criterionViolated) {
			boolean alreadyExists = false;

			for (ComplianceViolation oldViolation : oldViolations) {
				if (oldViolation.getType().equals(criterion.getCriteriaKey())) {
					alreadyExists = true;
					break;
				}
			}

			if (!alreadyExists) {
				ComplianceViolation newViolation = new ComplianceViolation();
				newViolation.setType(criterion.getCriteriaKey());
				newViolation.setDevice(device);
				newViolation.setInfo("No active KNOX container found on device");

				changedViolations.addViolationToAdd(newViolation);
			}

		} else {
			for (ComplianceViolation oldViolation : oldViolations) {
				if (oldViolation.getType().equals(criterion.getCriteriaKey())) {
					changedViolations.addViolationToRemove(oldViolation);
				}
			}
		}

		return changedViolations;
	}

	/**
	 * Unless the criterion allows it, the device is flagged when the "Install non-market apps"
	 * property reads as true. A missing property counts as compliant.
	 */
	@CriteriaType(complianceCriteriaType = ComplianceCriteriaType.android_nonmarket_allowed)
	private ViolationsToAddOrRemove checkCriterionAndroidNonmarketAllowed(ComplianceCriteria criterion, Device device,
																		  List<ComplianceViolation> oldViolations) throws ComplianceCriterionCheckException {

		ViolationsToAddOrRemove changedViolations = new ViolationsToAddOrRemove();

		boolean criterionViolated = false;
		String nonMarketStatus = device.getPropertyValue("Install non-market apps");

		if (!BooleanParser.isValueTrue(criterion.getValue())) {
			if (nonMarketStatus != null && BooleanParser.isValueTrue(nonMarketStatus)) {
				criterionViolated = true;
			}
		}

		if (criterionViolated) {
			boolean alreadyExists = false;

			for (ComplianceViolation oldViolation : oldViolations) {
				if (oldViolation.getType().equals(criterion.getCriteriaKey())) {
					alreadyExists = true;
					break;
				}
			}

			if (!alreadyExists) {
				ComplianceViolation newViolation = new ComplianceViolation();
				newViolation.setType(criterion.getCriteriaKey());
				newViolation.setDevice(device);
				newViolation.setInfo("non-market app installation activated");

				changedViolations.addViolationToAdd(newViolation);
			}

		} else {
			// remove existing violation
			for (ComplianceViolation oldViolation : oldViolations) {
				if (oldViolation.getType().equals(criterion.getCriteriaKey())) {
					changedViolations.addViolationToRemove(oldViolation);
				}
			}
		}

		return changedViolations;
	}

	/**
	 * Uses the same "Root status" rule as the Android root check, but registered under the iOS
	 * jailbreak criteria type. The status becomes the info of a new violation, and an existing one
	 * keeps its original text.
	 */
	@CriteriaType(complianceCriteriaType = ComplianceCriteriaType.ios_jailbreak_allowed)
	private ViolationsToAddOrRemove checkCriterionIosJailbreakAllowed(ComplianceCriteria criterion, Device device,
																	  List<ComplianceViolation> oldViolations) throws ComplianceCriterionCheckException {

		ViolationsToAddOrRemove changedViolations = new ViolationsToAddOrRemove();

		boolean criterionViolated = false;

		String rootStatus = device.getPropertyValue("Root status");

		if (!BooleanParser.isValueTrue(criterion.getValue())) {
			if (rootStatus != null && (rootStatus.equals("rooted") ||
					rootStatus.equals("maybe rooted"))
					) {
				criterionViolated = true;
			}
		}

		if (criterionViolated) {
			boolean alreadyExists = false;

			for (ComplianceViolation oldViolation : oldViolations) {
				if (oldViolation.getType().equals(criterion.getCriteriaKey())) {
					alreadyExists = true;
					break;
				}
			}

			if (!alreadyExists) {
				ComplianceViolation newViolation = new ComplianceViolation();
				newViolation.setType(criterion.getCriteriaKey());
				newViolation.setDevice(device);
				newViolation.setInfo(rootStatus);

				changedViolations.addViolationToAdd(newViolation);
			}

		} else {
			// remove existing violation
			for (ComplianceViolation oldViolation : oldViolations) {
				if (oldViolation.getType().equals(criterion.getCriteriaKey())) {
					changedViolations.addViolationToRemove(oldViolation);
				}
			}
		}

		return changedViolations;
	}

	/**
	 * Like the general client sync gap check, but it always measures the last app sync, whatever
	 * the platform. A device that never synced gets the info "no initial sync" instead of the
	 * limit. For example, with a value of 172800000 and a last sync three days ago, the info is ">
	 * 2 days".
	 */
	@CriteriaType(complianceCriteriaType = ComplianceCriteriaType.ios_max_app_sync_gap)
	private ViolationsToAddOrRemove checkCriterionIosMaxAppSyncGap(ComplianceCriteria criterion, Device device,
																   List<ComplianceViolation> oldViolations) throws ComplianceCriterionCheckException {

		ViolationsToAddOrRemove changedViolations = new ViolationsToAddOrRemove();

		long maxDiff;

		try {
			maxDiff = Long.parseLong(criterion.getValue());
		} catch (NumberFormatException e) {
			throw new ComplianceCriterionCheckException("could not parse max ios app sync gap=\"" + criterion.getValue() + "\"");
		}

		long lastSync = 0;
		Date lastAppSyncDate = device.getLastAppSyncDate();
		if (lastAppSyncDate != null) {
			lastSync = lastAppSyncDate.getTime();
		}

		if ((maxDiff != -1) && (System.currentTimeMillis() - lastSync > maxDiff)) {
			ComplianceViolation existingViolation = null;

			for (ComplianceViolation oldViolation : oldViolations) {
				if (oldViolation.getType().equals(criterion.getCriteriaKey())) {
					existingViolation = oldViolation;
					break;
				}
			}

			if (existingViolation == null) {
				// new violation
				ComplianceViolation newViolation = new ComplianceViolation();
				newViolation.setType(criterion.getCriteriaKey());
				newViolation.setDevice(device);

				if (lastSync == 0) {
					newViolation.setInfo("no initial sync");
				} else {
					newViolation.setInfo("> " + millisecondsToDescription(maxDiff));
				}

				changedViolations.addViolationToAdd(newViolation);

				return changedViolations;
			} else {
				String newInfo = null;
				if (lastSync == 0) {
					newInfo = "no initial sync";
				} else {
					newInfo = "> " + millisecondsToDescription(maxDiff);
				}

				// When the info text changes, such as a first sync turning "no initial sync" into
				// "> 2 days", the old violation is replaced by a new one. That new one counts as
				// an addition for task bundle lookup.
				if (!newInfo.equals(existingViolation.getInfo())) {
					ComplianceViolation newViolation = new ComplianceViolation();
					newViolation.setType(criterion.getCriteriaKey());
					newViolation.setDevice(device);
					newViolation.setInfo(newInfo);

					changedViolations.addViolationToAdd(newViolation);
					changedViolations.addViolationToRemove(existingViolation);
				}

				return changedViolations;
			}
		} else {
			for (ComplianceViolation oldViolation : oldViolations) {
				if (oldViolation.getType().equals(criterion.getCriteriaKey())) {
					changedViolations.addViolationToRemove(oldViolation);
				}
			}
		}

		return changedViolations;
	}

	/**
	 * The same logic as the iOS app sync gap check, registered for the Windows phone criteria
	 * type: -1 disables it, and a missing app sync date gives "no initial sync".
	 */
	@CriteriaType(complianceCriteriaType = ComplianceCriteriaType.wp_max_app_sync_gap)
	private ViolationsToAddOrRemove checkCriterionWpMaxAppSyncGap(ComplianceCriteria criterion, Device device,
																  List<ComplianceViolation> oldViolations) throws ComplianceCriterionCheckException {

		ViolationsToAddOrRemove changedViolations = new ViolationsToAddOrRemove();

		long maxDiff;

		try {
			maxDiff = Long.parseLong(criterion.getValue());
		} catch (NumberFormatException e) {
			throw new ComplianceCriterionCheckException("could not parse max win phone app sync gap=\"" + criterion.getValue() + "\"");
		}

		long lastSync = 0;
		Date lastAppSyncDate = device.getLastAppSyncDate();
		if (lastAppSyncDate != null) {
			lastSync = lastAppSyncDate.getTime();
		}

		if ((maxDiff != -1) && (System.currentTimeMillis() - lastSync > maxDiff)) {
			ComplianceViolation existingViolation = null;

			for (ComplianceViolation oldViolation : oldViolations) {
				if (oldViolation.getType().equals(criterion.getCriteriaKey())) {
					existingViolation = oldViolation;
					break;
				}
			}

			if (existingViolation == null) {
				// new violation
				ComplianceViolation newViolation = new ComplianceViolation();
				newViolation.setType(criterion.getCriteriaKey());
				newViolation.setDevice(device);

				if (lastSync == 0) {
					newViolation.setInfo("no initial sync");
				} else {
					newViolation.setInfo("> " + millisecondsToDescription(maxDiff));
				}

				changedViolations.addViolationToAdd(newViolation);

				return changedViolations;
			} else {
				String newInfo = null;
				if (lastSync == 0) {
					newInfo = "no initial sync";
				} else {
					newInfo = "> " + millisecondsToDescription(maxDiff);
				}

				if (!newInfo.equals(existingViolation.getInfo())) {
					ComplianceViolation newViolation = new ComplianceViolation();
					newViolation.setType(criterion.getCriteriaKey());
					newViolation.setDevice(device);
					newViolation.setInfo(newInfo);

					changedViolations.addViolationToAdd(newViolation);
					changedViolations.addViolationToRemove(existingViolation);
				}

				return changedViolations;
			}
		} else {
			for (ComplianceViolation oldViolation : oldViolations) {
				if (oldViolation.getType().equals(criterion.getCriteriaKey())) {
					changedViolations.addViolationToRemove(oldViolation);
				}
			}
		}

		return changedViolations;
	}

	/**
	 * A true criterion value requires encryption. The device is flagged only when the "Device
	 * encryption status" property is present and does not read as true. A device that does not
	 * report the property stays compliant.
	 */
	@CriteriaType(complianceCriteriaType = ComplianceCriteriaType.wp_encryption_active)
	private ViolationsToAddOrRemove checkCriterionWpEncryptionActive(ComplianceCriteria criterion, Device device,
																	 List<ComplianceViolation> oldViolations) throws ComplianceCriterionCheckException {

		ViolationsToAddOrRemove changedViolations = new ViolationsToAddOrRemove();

		boolean criterionViolated = false;

		String encryptionStatus = device.getPropertyValue("Device encryption status");

		if (BooleanParser.isValueTrue(criterion.getValue())) {
			if (encryptionStatus != null && !BooleanParser.isValueTrue(encryptionStatus)) {
				criterionViolated = true;
			}
		}

		if (criterionViolated) {
			boolean alreadyExists = false;

			for (ComplianceViolation oldViolation : oldViolations) {
				if (oldViolation.getType().equals(criterion.getCriteriaKey())) {
					alreadyExists = true;
					break;
				}
			}

			if (!alreadyExists) {
				ComplianceViolation newViolation = new ComplianceViolation();
				newViolation.setType(criterion.getCriteriaKey());
				newViolation.setDevice(device);
				newViolation.setInfo("unencrypted");

				changedViolations.addViolationToAdd(newViolation);
			}

		} else {
			// remove existing violation
			for (ComplianceViolation oldViolation : oldViolations) {
				if (oldViolation.getType().equals(criterion.getCriteriaKey())) {
					changedViolations.addViolationToRemove(oldViolation);
				}
			}
		}

		return changedViolations;
	}

	/**
	 * Identical to the Windows phone encryption check, but registered for the Windows desktop
	 * criteria type. It reads the same property and uses the same "unencrypted" info.
	 */
	@CriteriaType(complianceCriteriaType = ComplianceCriteriaType.wd_encryption_active)
	private ViolationsToAddOrRemove checkCriterionWdEncryptionActive(ComplianceCriteria criterion, Device device,
																	 List<ComplianceViolation> oldViolations) throws ComplianceCriterionCheckException {

		ViolationsToAddOrRemove changedViolations = new ViolationsToAddOrRemove();

		boolean criterionViolated = false;

		String encryptionStatus = device.getPropertyValue("Device encryption status");

		if (BooleanParser.isValueTrue(criterion.getValue())) {
			if (encryptionStatus != null && !BooleanParser.isValueTrue(encryptionStatus)) {
				criterionViolated = true;
			}
		}

		if (criterionViolated) {
			boolean alreadyExists = false;

			for (ComplianceViolation oldViolation : oldViolations) {
				if (oldViolation.getType().equals(criterion.getCriteriaKey())) {
					alreadyExists = true;
					break;
				}
			}

			if (!alreadyExists) {
				ComplianceViolation newViolation = new ComplianceViolation();
				newViolation.setType(criterion.getCriteriaKey());
				newViolation.setDevice(device);
				newViolation.setInfo("unencrypted");

				changedViolations.addViolationToAdd(newViolation);
			}

		} else {
			// remove existing violation
			for (ComplianceViolation oldViolation : oldViolations) {
				if (oldViolation.getType().equals(criterion.getCriteriaKey())) {
					changedViolations.addViolationToRemove(oldViolation);
				}
			}
		}

		return changedViolations;
	}

	/**
	 * A true criterion value requires Defender to be enabled. The device is flagged only when the
	 * "Defender enabled" property is present and does not read as true.
	 */
	@CriteriaType(complianceCriteriaType = ComplianceCriteriaType.wd_defender_enabled)
	private ViolationsToAddOrRemove checkCriterionWdDefenderEnabled(ComplianceCriteria criterion, Device device,
																	List<ComplianceViolation> oldViolations) throws ComplianceCriterionCheckException {

		ViolationsToAddOrRemove changedViolations = new ViolationsToAddOrRemove();

		boolean criterionViolated = false;

		String defenderStatus = device.getPropertyValue("Defender enabled");

		if (BooleanParser.isValueTrue(criterion.getValue())) {
			if (defenderStatus != null && !BooleanParser.isValueTrue(defenderStatus)) {
				criterionViolated = true;
			}
		}

		if (criterionViolated) {
			boolean alreadyExists = false;

			for (ComplianceViolation oldViolation : oldViolations) {
				if (oldViolation.getType().equals(criterion.getCriteriaKey())) {
					alreadyExists = true;
					break;
				}
			}

			if (!alreadyExists) {
				ComplianceViolation newViolation = new ComplianceViolation();
				newViolation.setType(criterion.getCriteriaKey());
				newViolation.setDevice(device);
				newViolation.setInfo("unprotected");

				changedViolations.addViolationToAdd(newViolation);
			}

		} else {
			// remove existing violation
			for (ComplianceViolation oldViolation : oldViolations) {
				if (oldViolation.getType().equals(criterion.getCriteriaKey())) {
					changedViolations.addViolationToRemove(oldViolation);
				}
			}
		}

		return changedViolations;
	}

	/**
	 * With the criterion on, any reported "Defender computer state" other than exactly "Clean" is
	 * a violation, and the state text becomes its info. Unlike most flag checks, a stored
	 * violation gets its info refreshed in place, so it follows state changes without being
	 * replaced.
	 */
	@CriteriaType(complianceCriteriaType = ComplianceCriteriaType.wd_defender_computer_state_clean)
	private ViolationsToAddOrRemove checkCriterionWdDefenderComputerStateClean(ComplianceCriteria criterion, Device device,
																			   List<ComplianceViolation> oldViolations) throws ComplianceCriterionCheckException {

		ViolationsToAddOrRemove changedViolations = new ViolationsToAddOrRemove();

		boolean criterionViolated = false;

		String defenderComputerState = device.getPropertyValue("Defender computer state");

		if (BooleanParser.isValueTrue(criterion.getValue())) {
			if (defenderComputerState != null && !"Clean".equals(defenderComputerState)) {
				criterionViolated = true;
			}
		}

		if (criterionViolated) {
			boolean alreadyExists = false;

			for (ComplianceViolation oldViolation : oldViolations) {
				if (oldViolation.getType().equals(criterion.getCriteriaKey())) {
					oldViolation.setInfo(defenderComputerState);
					alreadyExists = true;
					break;
				}
			}

			if (!alreadyExists) {
				ComplianceViolation newViolation = new ComplianceViolation();
				newViolation.setType(criterion.getCriteriaKey());
				newViolation.setDevice(device);
				newViolation.setInfo(defenderComputerState);

				changedViolations.addViolationToAdd(newViolation);
			}

		} else {
			// remove existing violation
			for (ComplianceViolation oldViolation : oldViolations) {
				if (oldViolation.getType().equals(criterion.getCriteriaKey())) {
					changedViolations.addViolationToRemove(oldViolation);
				}
			}
		}

		return changedViolations;
	}

	/**
	 * The property reports the signature as out of date, so a true value is the failing case. A
	 * missing property is compliant.
	 */
	@CriteriaType(complianceCriteriaType = ComplianceCriteriaType.wd_defender_signature_up_to_date)
	private ViolationsToAddOrRemove checkCriterionWdSignatureUpToDate(ComplianceCriteria criterion, Device device,
																	  List<ComplianceViolation> oldViolations) throws ComplianceCriterionCheckException {

		ViolationsToAddOrRemove changedViolations = new ViolationsToAddOrRemove();

		boolean criterionViolated = false;

		String defenderSignatureOutOfDate = device.getPropertyValue("Defender signature out of date");

		if (BooleanParser.isValueTrue(criterion.getValue())) {
			if (defenderSignatureOutOfDate != null && BooleanParser.isValueTrue(defenderSignatureOutOfDate)) {
				criterionViolated = true;
			}
		}

		if (criterionViolated) {
			boolean alreadyExists = false;

			for (ComplianceViolation oldViolation : oldViolations) {
				if (oldViolation.getType().equals(criterion.getCriteriaKey())) {
					alreadyExists = true;
					break;
				}
			}

			if (!alreadyExists) {
				ComplianceViolation newViolation = new ComplianceViolation();
				newViolation.setType(criterion.getCriteriaKey());
				newViolation.setDevice(device);
				newViolation.setInfo("Defender signature outdated");

				changedViolations.addViolationToAdd(newViolation);
			}

		} else {
			// remove existing violation
			for (ComplianceViolation oldViolation : oldViolations) {
				if (oldViolation.getType().equals(criterion.getCriteriaKey())) {
					changedViolations.addViolationToRemove(oldViolation);
				}
			}
		}

		return changedViolations;
	}

	/**
	 * The criterion value is ignored: any managed state other than managed is a violation. This is
	 * the only check that checkDevice still runs for unmanaged devices, so it is the one that can
	 * flag them.
	 */
	@CriteriaType(complianceCriteriaType = ComplianceCriteriaType.general_managed)
	private ViolationsToAddOrRemove checkCriterionGeneralManaged(ComplianceCriteria criterion, Device device,
																 List<ComplianceViolation> oldViolations) throws ComplianceCriterionCheckException {

		ViolationsToAddOrRemove changedViolations = new ViolationsToAddOrRemove();

		boolean criterionViolated = false;

		if (!ManagedState.managed.equals(device.getManagedState())) {
			criterionViolated = true;
		}

		if (criterionViolated) {
			boolean alreadyExists = false;

			for (ComplianceViolation oldViolation : oldViolations) {
				if (oldViolation.getType().equals(criterion.getCriteriaKey())) {
					alreadyExists = true;
					break;
				}
			}

			if (!alreadyExists) {
				ComplianceViolation newViolation = new ComplianceViolation();
				newViolation.setType(criterion.getCriteriaKey());
				newViolation.setDevice(device);
				newViolation.setInfo("not managed");

				changedViolations.addViolationToAdd(newViolation);
			}

		} else {
			// remove existing violation
			for (ComplianceViolation oldViolation : oldViolations) {
				if (oldViolation.getType().equals(criterion.getCriteriaKey())) {
					changedViolations.addViolationToRemove(oldViolation);
				}
			}
		}

		return changedViolations;
	}

	/**
	 * Without the customer's advanced license, the check only clears stored violations. This
	 * happens before the value is parsed, so a bad value throws only for licensed customers.
	 * Otherwise the gap is measured from the scan date of the device's scan result, with -1
	 * disabling the check and "no initial scan" used when there is no scan date.
	 */
	@CriteriaType(complianceCriteriaType = ComplianceCriteriaType.general_smsec_max_scan_gap)
	private ViolationsToAddOrRemove checkCriterionGeneralSmsecMaxScanGap(ComplianceCriteria criterion, Device device,
																		 List<ComplianceViolation> oldViolations) throws ComplianceCriterionCheckException {

		ViolationsToAddOrRemove changedViolations = new ViolationsToAddOrRemove();

		if (!device.getDeviceGroup().getCustomer().getAdvancedLicense()) {
			// no advanced license => remove all violations
			for (ComplianceViolation oldViolation : oldViolations) {
				if (oldViolation.getType().equals(criterion.getCriteriaKey())) {
					changedViolations.addViolationToRemove(oldViolation);
				}
			}

			return changedViolations;
		}

		long maxDiff;

		try {
			maxDiff = Long.parseLong(criterion.getValue());
		} catch (NumberFormatException e) {
			throw new ComplianceCriterionCheckException("could not parse max smsec scan gap=\"" + criterion.getValue() + "\"");
		}

		ScanResult scanResult = device.getScanResult();

		long lastScan = 0;
		if (scanResult != null && scanResult.getScanDate() != null) {
			lastScan = scanResult.getScanDate().getTime();
		}

		if (maxDiff != -1 && System.currentTimeMillis() - lastScan > maxDiff) {
			ComplianceViolation existingViolation = null;

			for (ComplianceViolation oldViolation : oldViolations) {
				if (oldViolation.getType().equals(criterion.getCriteriaKey())) {
					existingViolation = oldViolation;
					break;
				}
			}

			if (existingViolation == null) {
				// new violation
				ComplianceViolation newViolation = new ComplianceViolation();
				newViolation.setType(criterion.getCriteriaKey());
				newViolation.setDevice(device);

				if (lastScan == 0) {
					newViolation.setInfo("no initial scan");
				} else {
					newViolation.setInfo("> " + millisecondsToDescription(maxDiff));
				}

				changedViolations.addViolationToAdd(newViolation);

				return changedViolations;
			} else {
				String newInfo = null;

				if (lastScan == 0) {
					newInfo = "no initial scan";
				} else {
					newInfo = "> " + millisecondsToDescription(maxDiff);
				}

				// As in the sync gap checks, a change of info text replaces the violation instead
				// of editing it, giving it a new insert date.
				if (!newInfo.equals(existingViolation.getInfo())) {
					ComplianceViolation newViolation = new ComplianceViolation();
					newViolation.setType(criterion.getCriteriaKey());
					newViolation.setDevice(device);
					newViolation.setInfo(newInfo);

					changedViolations.addViolationToAdd(newViolation);
					changedViolations.addViolationToRemove(existingViolation);
				}

				return changedViolations;
			}
		} else {
			for (ComplianceViolation oldViolation : oldViolations) {
				if (oldViolation.getType().equals(criterion.getCriteriaKey())) {
					changedViolations.addViolationToRemove(oldViolation);
				}
			}
		}

		return changedViolations;
	}

	/**
	 * A true criterion value requires a passcode. The device is flagged only when the
	 * "PasscodePresent" property exists and does not read as true.
	 */
	@CriteriaType(complianceCriteriaType = ComplianceCriteriaType.general_passcode_present)
	private ViolationsToAddOrRemove checkCriterionGeneralPasscodePresent(ComplianceCriteria criterion, Device device,
																		 List<ComplianceViolation> oldViolations) throws ComplianceCriterionCheckException {

		ViolationsToAddOrRemove changedViolations = new ViolationsToAddOrRemove();

		boolean criterionViolated = false;

		if (BooleanParser.isValueTrue(criterion.getValue())) {
			String codePresent = device.getPropertyValue("PasscodePresent");

			if (codePresent != null && !BooleanParser.isValueTrue(codePresent)) {
				criterionViolated = true;
			}
		}

		if (criterionViolated) {
			boolean alreadyExists = false;

			for (ComplianceViolation oldViolation : oldViolations) {
				if (oldViolation.getType().equals(criterion.getCriteriaKey())) {
					alreadyExists = true;
					break;
				}
			}

			if (!alreadyExists) {
				ComplianceViolation newViolation = new ComplianceViolation();
				newViolation.setType(criterion.getCriteriaKey());
				newViolation.setDevice(device);
				newViolation.setInfo("no passcode");

				changedViolations.addViolationToAdd(newViolation);
			}

		} else {
			// remove existing violation
			for (ComplianceViolation oldViolation : oldViolations) {
				if (oldViolation.getType().equals(criterion.getCriteriaKey())) {
					changedViolations.addViolationToRemove(oldViolation);
				}
			}
		}

		return changedViolations;
	}

	/**
	 * A true criterion value requires the "Device admin encryption status" property to be exactly
	 * "Active". A missing property is not flagged. For the info, "Default Key" becomes "default
	 * encryption key is used", and any other status is lowercased, so "Inactive" becomes
	 * "inactive".
	 */
	@CriteriaType(complianceCriteriaType = ComplianceCriteriaType.android_encryption_active)
	private ViolationsToAddOrRemove checkCriterionAndroidEncryptionActive(ComplianceCriteria criterion, Device device,
																		  List<ComplianceViolation> oldViolations) throws ComplianceCriterionCheckException {

		ViolationsToAddOrRemove changedViolations = new ViolationsToAddOrRemove();

		boolean criterionViolated = false;

		String encryptionStatus = device.getPropertyValue("Device admin encryption status");

		if (BooleanParser.isValueTrue(criterion.getValue())) {
			if (encryptionStatus != null && !encryptionStatus.equals("Active")) {
				criterionViolated = true;
			}
		}

		if (criterionViolated) {
			boolean alreadyExists = false;

			for (ComplianceViolation oldViolation : oldViolations) {
				if (oldViolation.getType().equals(criterion.getCriteriaKey())) {
					alreadyExists = true;
					break;
				}
			}

			if (!alreadyExists) {
				ComplianceViolation newViolation = new ComplianceViolation();
				newViolation.setType(criterion.getCriteriaKey());
				newViolation.setDevice(device);

				String info = "unencrypted";
				if (encryptionStatus != null) {
					info = (encryptionStatus.equals("Default Key")) ? "default encryption key is used" : encryptionStatus.toLowerCase();
				}

				newViolation.setInfo(info);

				changedViolations.addViolationToAdd(newViolation);
			}

		} else {
			// remove existing violation
			for (ComplianceViolation oldViolation : oldViolations) {
				if (oldViolation.getType().equals(criterion.getCriteriaKey())) {
					changedViolations.addViolationToRemove(oldViolation);
				}
			}
		}

		return changedViolations;
	}

	/**
	 * A true criterion value requires "HardwareEncryptionCaps" to be one of the three accepted
	 * encryption texts. Any other reported value is flagged with the info "status " followed by
	 * that value. A missing property is not flagged.
	 */
	@CriteriaType(complianceCriteriaType = ComplianceCriteriaType.ios_encryption_active)
	private ViolationsToAddOrRemove checkCriterionIosEncryptionActive(ComplianceCriteria criterion, Device device,
																	  List<ComplianceViolation> oldViolations) throws ComplianceCriterionCheckException {

		ViolationsToAddOrRemove changedViolations = new ViolationsToAddOrRemove();

		boolean criterionViolated = false;

		String encryptionStatus = device.getPropertyValue("HardwareEncryptionCaps");

		if (BooleanParser.isValueTrue(criterion.getValue())) {
			if (encryptionStatus != null &&
					!encryptionStatus.equals("File-level encryption") &&
					!encryptionStatus.equals("Block-level encryption") &&
					!encryptionStatus.equals("Block-level and file-level encryption")) {
				criterionViolated = true;
			}
		}

		if (criterionViolated) {
			boolean alreadyExists = false;

			for (ComplianceViolation oldViolation : oldViolations) {
				if (oldViolation.getType().equals(criterion.getCriteriaKey())) {
					alreadyExists = true;
					break;
				}
			}

			if (!alreadyExists) {
				ComplianceViolation newViolation = new ComplianceViolation();
				newViolation.setType(criterion.getCriteriaKey());
				newViolation.setDevice(device);
				newViolation.setInfo(encryptionStatus == null ? "unencrypted" : "status " + encryptionStatus);

				changedViolations.addViolationToAdd(newViolation);
			}

		} else {
			// remove existing violation
			for (ComplianceViolation oldViolation : oldViolations) {
				if (oldViolation.getType().equals(criterion.getCriteriaKey())) {
					changedViolations.addViolationToRemove(oldViolation);
				}
			}
		}

		return changedViolations;
	}

	@CriteriaType(complianceCriteriaType = ComplianceCriteriaType.general_voice_roaming_enabled)
	private ViolationsToAddOrRemove checkCriterionGeneralVoiceRoamingEnabled(ComplianceCriteria criterion, Device device,
																			 List<ComplianceViolation> oldViolations) throws ComplianceCriterionCheckException {

		ViolationsToAddOrRemove changedViolations = new ViolationsToAddOrRemove();

		// this criterion is not checked, existing violations are removed

		for (ComplianceViolation oldViolation : oldViolations) {
			if (oldViolation.getType().equals(criterion.getCriteriaKey())) {
				changedViolations.addViolationToRemove(oldViolation);
			}
		}

		return changedViolations;
	}

	/**
	 * A true criterion value requires the "locateAllowed" property to read as true. Unlike the
	 * other flag checks, a missing property is also a violation, recorded with the info
	 * "unsupported". A value that is present but not true gives "not allowed".
	 */
	@CriteriaType(complianceCriteriaType = ComplianceCriteriaType.ios_app_locate_active)
	private ViolationsToAddOrRemove checkCriterionIosAppLocateActive(ComplianceCriteria criterion, Device device,
																	 List<ComplianceViolation> oldViolations) throws ComplianceCriterionCheckException {

		ViolationsToAddOrRemove changedViolations = new ViolationsToAddOrRemove();

		boolean criterionViolated = false;

		String appLocateStatus = device.getPropertyValue("locateAllowed");

		if (BooleanParser.isValueTrue(criterion.getValue())) {
			if (appLocateStatus == null) {
				criterionViolated = true;
			} else if (!BooleanParser.isValueTrue(appLocateStatus)) {
				criterionViolated = true;
			}
		}

		if (criterionViolated) {
			boolean alreadyExists = false;

			for (ComplianceViolation oldViolation : oldViolations) {
				if (oldViolation.getType().equals(criterion.getCriteriaKey())) {
					alreadyExists = true;
					break;
				}
			}

			if (!alreadyExists) {
				ComplianceViolation newViolation = new ComplianceViolation();
				newViolation.setType(criterion.getCriteriaKey());
				newViolation.setDevice(device);

				String status = "unsupported";
				if (appLocateStatus != null) {
					if (!BooleanParser.isValueTrue(appLocateStatus)) {
						status = "not allowed";
					} else {
						status = appLocateStatus;
					}
				}

				newViolation.setInfo(status);

				changedViolations.addViolationToAdd(newViolation);
			}

		} else {
			// remove existing violation
			for (ComplianceViolation oldViolation : oldViolations) {
				if (oldViolation.getType().equals(criterion.getCriteriaKey())) {
					changedViolations.addViolationToRemove(oldViolation);
				}
			}
		}

		return changedViolations;
	}

	/**
	 * Needs the advanced license, like the other scan-based checks. Unless malware is allowed,
	 * each scan detail of threat type threat becomes one violation, but only when the scan result
	 * reports a positive malicious count. The info is "name (identifier) " with a trailing space,
	 * and stored violations are matched against exactly this text, so changing the format would
	 * replace every stored entry.
	 */
	@CriteriaType(complianceCriteriaType = ComplianceCriteriaType.general_smsec_malware_allowed)
	private ViolationsToAddOrRemove checkCriterionGeneralSmsecMalwareAllowed(ComplianceCriteria criterion, Device device,
																			 List<ComplianceViolation> oldViolations) throws ComplianceCriterionCheckException {

		ViolationsToAddOrRemove changedViolations = new ViolationsToAddOrRemove();

		if (!device.getDeviceGroup().getCustomer().getAdvancedLicense()) {
			// no advanced license => remove all violations
			for (ComplianceViolation oldViolation : oldViolations) {
				if (oldViolation.getType().equals(criterion.getCriteriaKey())) {
					changedViolations.addViolationToRemove(oldViolation);
				}
			}

			return changedViolations;
		}

		List<String> malwareApps = new ArrayList<String>();

		if (!BooleanParser.isValueTrue(criterion.getValue())) {
			// look for malicious apps in scan result
			long maliciousCount = 0;

			ScanResult scanResult = device.getScanResult();
			if (scanResult != null) {
				maliciousCount = scanResult.getMaliciousCount();
			}

			if (maliciousCount > 0 && device.getScanResult() != null) {
				List<ScanDetail> scanDetails = device.getScanResult().getScanDetails();

				for (ScanDetail detail : scanDetails) {
					if (detail.getThreatType() == ThreatType.threat) {
						malwareApps.add(detail.getName() + " (" + detail.getIdentifier() + ") ");
					}
				}
			}
		}

		// change and remove existing violations
		for (ComplianceViolation oldViolation : oldViolations) {
			if (oldViolation.getType().equals(criterion.getCriteriaKey())) {
				boolean stillFound = false;

				String violationInfo = oldViolation.getInfo();

				// A stored entry survives only if the latest scan still lists the same app text. A
				// fresh scan without that threat, or a zero malicious count, removes it.
				for (String malwareApp : malwareApps) {
					if (violationInfo.equals(malwareApp)) {
						stillFound = true;
					}
				}

				if (!stillFound) {
					changedViolations.addViolationToRemove(oldViolation);
				}
			}
		}

		// add apps as violations
		for (String malwareApp : malwareApps) {
			boolean alreadyExists = false;

			for (ComplianceViolation oldViolation : oldViolations) {
				if (oldViolation.getType().equals(criterion.getCriteriaKey())) {
					if (oldViolation.getInfo().equals(malwareApp)) {
						alreadyExists = true;
						break;
					}
				}
			}

			if (!alreadyExists) {
				ComplianceViolation newViolation = new ComplianceViolation();
				newViolation.setType(criterion.getCriteriaKey());
				newViolation.setDevice(device);
				newViolation.setInfo(malwareApp);

				changedViolations.addViolationToAdd(newViolation);
			}

		}

		return changedViolations;
	}

	/**
	 * The same reconciliation as the malware check, applied to scan details of threat type
	 * suspicious and gated by the scan result's suspicious count. It also needs the advanced
	 * license, and a criterion that allows suspicious apps clears every stored entry.
	 */
	@CriteriaType(complianceCriteriaType = ComplianceCriteriaType.general_smsec_suspicious_allowed)
	private ViolationsToAddOrRemove checkCriterionGeneralSmsecSuspiciousAllowed(ComplianceCriteria criterion, Device device,
																				List<ComplianceViolation> oldViolations) throws ComplianceCriterionCheckException {

		ViolationsToAddOrRemove changedViolations = new ViolationsToAddOrRemove();

		if (!device.getDeviceGroup().getCustomer().getAdvancedLicense()) {
			// no advanced license => remove all violations
			for (ComplianceViolation oldViolation : oldViolations) {
				if (oldViolation.getType().equals(criterion.getCriteriaKey())) {
					changedViolations.addViolationToRemove(oldViolation);
				}
			}

			return changedViolations;
		}

		List<String> suspiciousApps = new ArrayList<String>();

		if (!BooleanParser.isValueTrue(criterion.getValue())) {
			// look for suspicious apps in scan result
			long suspiciousCount = 0;

			ScanResult scanResult = device.getScanResult();
			if (scanResult != null) {
				suspiciousCount = scanResult.getSuspiciousCount();
			}

			if (suspiciousCount > 0 && device.getScanResult() != null) {
				List<ScanDetail> scanDetails = device.getScanResult().getScanDetails();

				for (ScanDetail detail : scanDetails) {
					if (detail.getThreatType() == ThreatType.suspicious) {
						suspiciousApps.add(detail.getName() + " (" + detail.getIdentifier() + ") ");
					}
				}
			}
		}

		// change and remove existing violations
		for (ComplianceViolation oldViolation : oldViolations) {
			if (oldViolation.getType().equals(criterion.getCriteriaKey())) {
				boolean stillFound = false;

				String violationInfo = oldViolation.getInfo();

				for (String suspiciousApp : suspiciousApps) {
					if (violationInfo.equals(suspiciousApp)) {
						stillFound = true;
					}
				}

				if (!stillFound) {
					changedViolations.addViolationToRemove(oldViolation);
				}
			}
		}

		// add apps as violations
		for (String suspiciousApp : suspiciousApps) {
			boolean alreadyExists = false;

			for (ComplianceViolation oldViolation : oldViolations) {
				if (oldViolation.getType().equals(criterion.getCriteriaKey())) {
					if (oldViolation.getInfo().equals(suspiciousApp)) {
						alreadyExists = true;
						break;
					}
				}
			}

			if (!alreadyExists) {
				ComplianceViolation newViolation = new ComplianceViolation();
				newViolation.setType(criterion.getCriteriaKey());
				newViolation.setDevice(device);
				newViolation.setInfo(suspiciousApp);

				changedViolations.addViolationToAdd(newViolation);
			}

		}

		return changedViolations;
	}

	/**
	 * Works like the malware check for scan details of type pua. The gate here is the total number
	 * of scan details, not a type-specific count, so the type filter in the loop decides which
	 * details become violations.
	 */
	@CriteriaType(complianceCriteriaType = ComplianceCriteriaType.general_smsec_unwanted_allowed)
	private ViolationsToAddOrRemove checkCriterionGeneralSmsecUnwantedAllowed(ComplianceCriteria criterion, Device device,
																			  List<ComplianceViolation> oldViolations) throws ComplianceCriterionCheckException {

		ViolationsToAddOrRemove changedViolations = new ViolationsToAddOrRemove();

		if (!device.getDeviceGroup().getCustomer().getAdvancedLicense()) {
			// no advanced license => remove all violations
			for (ComplianceViolation oldViolation : oldViolations) {
				if (oldViolation.getType().equals(criterion.getCriteriaKey())) {
					changedViolations.addViolationToRemove(oldViolation);
				}
			}

			return changedViolations;
		}

		List<String> unwantedApps = new ArrayList<String>();

		if (!BooleanParser.isValueTrue(criterion.getValue())) {
			// look for unwanted apps in scan result
			long puaCount = 0;

			ScanResult scanResult = device.getScanResult();
			if (scanResult != null) {
				puaCount = scanResult.getScanDetails() == null ? 0 : scanResult.getScanDetails().size();
			}

			if (puaCount > 0 && device.getScanResult() != null) {
				List<ScanDetail> scanDetails = device.getScanResult().getScanDetails();

				for (ScanDetail detail : scanDetails) {
					if (detail.getThreatType() == ThreatType.pua) {
						unwantedApps.add(detail.getName() + " (" + detail.getIdentifier() + ") ");
					}
				}
			}
		}

		// change and remove existing violations
		for (ComplianceViolation oldViolation : oldViolations) {
			if (oldViolation.getType().equals(criterion.getCriteriaKey())) {
				boolean stillFound = false;

				String violationInfo = oldViolation.getInfo();

				for (String unwanted : unwantedApps) {
					if (violationInfo.equals(unwanted)) {
						stillFound = true;
					}
				}

				if (!stillFound) {
					changedViolations.addViolationToRemove(oldViolation);
				}
			}
		}

		// add apps as violations
		for (String unwanted : unwantedApps) {
			boolean alreadyExists = false;

			for (ComplianceViolation oldViolation : oldViolations) {
				if (oldViolation.getType().equals(criterion.getCriteriaKey())) {
					if (oldViolation.getInfo().equals(unwanted)) {
						alreadyExists = true;
						break;
					}
				}
			}

			if (!alreadyExists) {
				ComplianceViolation newViolation = new ComplianceViolation();
				newViolation.setType(criterion.getCriteriaKey());
				newViolation.setDevice(device);
				newViolation.setInfo(unwanted);

				changedViolations.addViolationToAdd(newViolation);
			}

		}

		return changedViolations;
	}

	/**
	 * The SMSec counterpart of the Android usage access check, requiring the advanced license. It
	 * reads the "smsec_app." prefixed properties and records one violation with fixed info when
	 * either permission is relevant but inactive.
	 */
	@CriteriaType(complianceCriteriaType = ComplianceCriteriaType.general_smsec_usage_access)
	private ViolationsToAddOrRemove checkCriterionSmsecAndroidUsageAccess(ComplianceCriteria criterion, Device device,
																		  List<ComplianceViolation> oldViolations) throws ComplianceCriterionCheckException {

		ViolationsToAddOrRemove changedViolations = new ViolationsToAddOrRemove();

		if (!device.getDeviceGroup().getCustomer().getAdvancedLicense()) {
			// no advanced license => remove all violations
			for (ComplianceViolation oldViolation : oldViolations) {
				if (oldViolation.getType().equals(criterion.getCriteriaKey())) {
					changedViolations.addViolationToRemove(oldViolation);
				}
			}

			return changedViolations;
		}

		boolean usageAccessViolated = false;
		boolean batteryOptimizationViolated = false;

		if (!BooleanParser.isValueTrue(criterion.getValue())) {
			String accessActive = device.getPropertyValue("smsec_app.usageAccessActive");
			String accessRelevant = device.getPropertyValue("smsec_app.usageAccessRelevant");

			usageAccessViolated = !BooleanParser.isValueTrue(accessActive) && BooleanParser.isValueTrue(accessRelevant);

			String batteryOptimizationActive = device.getPropertyValue("smsec_app.ignoreBatteryOptimizationActive");
			String batteryOptimizationRelevant = device.getPropertyValue("smsec_app.ignoreBatteryOptimizationRelevant");

			batteryOptimizationViolated = !BooleanParser.isValueTrue(batteryOptimizationActive) && BooleanParser.isValueTrue(batteryOptimizationRelevant);
		}

		if (usageAccessViolated || batteryOptimizationViolated) {
			boolean alreadyExists = false;

			for (ComplianceViolation oldViolation : oldViolations) {
				if (oldViolation.getType().equals(criterion.getCriteriaKey())) {
					alreadyExists = true;
					break;
				}
			}

			if (!alreadyExists) {
				ComplianceViolation newViolation = new ComplianceViolation();
				newViolation.setType(criterion.getCriteriaKey());
				newViolation.setDevice(device);
				newViolation.setInfo("Required SMSec app permissions disabled");

				changedViolations.addViolationToAdd(newViolation);
			}

		} else {
			// remove existing violation
			for (ComplianceViolation oldViolation : oldViolations) {
				if (oldViolation.getType().equals(criterion.getCriteriaKey())) {
					changedViolations.addViolationToRemove(oldViolation);
				}
			}
		}

		return changedViolations;
	}

	/**
	 * Carries one check method's verdict back to checkDevice. The getters hand out the internal
	 * lists themselves, which checkDevice copies into its own collections with addAll.
	 */
	private static class ViolationsToAddOrRemove {
		private List<ComplianceViolation> violationsToAdd = new ArrayList<ComplianceViolation>();
		private List<ComplianceViolation> violationsToRemove = new ArrayList<ComplianceViolation>();

		public ViolationsToAddOrRemove() {
		}

		public List<ComplianceViolation> getViolationsToAdd() {
			return violationsToAdd;
		}

		public void addViolationToAdd(ComplianceViolation violation) {
			violationsToAdd.add(violation);
		}

		public List<ComplianceViolation> getViolationsToRemove() {
			return violationsToRemove;
		}

		public void addViolationToRemove(ComplianceViolation violation) {
			violationsToRemove.add(violation);
		}
	}

	/**
	 * Only switches between ALLOWED_BY_COMPLIANCE and DENIED_BY_COMPLIANCE. A device in any other
	 * EAS state, including null, keeps it whatever the compliance outcome.
	 */
	private void updateEasTrafficFlag(Device device, boolean easAllowed) {
		if (EASState.ALLOWED_BY_COMPLIANCE.equals(device.getEasState()) && !easAllowed) {
			device.setEasState(EASState.DENIED_BY_COMPLIANCE);
		} else if (EASState.DENIED_BY_COMPLIANCE.equals(device.getEasState()) && easAllowed) {
			device.setEasState(EASState.ALLOWED_BY_COMPLIANCE);
		}
	}

	/**
	 * Same two-state toggle for network access control: states other than the two
	 * compliance-driven ones are never touched.
	 */
	private void updateNacFlag(Device device, boolean nacAllowed) {
		if (NACState.ALLOWED_BY_COMPLIANCE.equals(device.getNacState()) && !nacAllowed) {
			device.setNacState(NACState.DENIED_BY_COMPLIANCE);
		} else if (NACState.DENIED_BY_COMPLIANCE.equals(device.getNacState()) && nacAllowed) {
			device.setNacState(NACState.ALLOWED_BY_COMPLIANCE);
		}
	}

	/**
	 * Same two-state toggle for document access. checkDevice calls it only for iOS and Android
	 * devices.
	 */
	private void updateSMEFlag(Device device, boolean smeAllowed) {
		if (SMEState.ALLOWED_BY_COMPLIANCE.equals(device.getSmeState()) && !smeAllowed) {
			device.setSmeState(SMEState.DENIED_BY_COMPLIANCE);
		} else if (SMEState.DENIED_BY_COMPLIANCE.equals(device.getSmeState()) && smeAllowed) {
			device.setSmeState(SMEState.ALLOWED_BY_COMPLIANCE);
		}
	}

	/**
	 * Get a description of a time gap
	 *
	 * @param ms Milliseconds of the time gap
	 * @return description of the time gap
	 */
	private String millisecondsToDescription(long ms) {

		// Each unit count is rounded down, and the largest unit of at least one is chosen,
		// preferring weeks, then days, then hours. For example, 864000000 ms (10 days) gives "1
		// week", and 129600000 ms (36 hours) gives "1 day". Anything under an hour yields an empty
		// string, so a violation info becomes just "> ".
		int weeks = (int) (ms / (7L * 24L * 60L * 60L * 1000L));
		int days = (int) (ms / (24L * 60L * 60L * 1000L));
		int hours = (int) (ms / (60L * 60L * 1000L));

		if (weeks == 1) {
			return weeks + " week";
		} else if (weeks > 1) {
			return weeks + " weeks";
		} else if (days == 1) {
			return days + " day";
		} else if (days > 0) {
			return days + " days";
		} else if (hours == 1) {
			return hours + " hour";
		} else if (hours > 1) {
			return hours + " hours";
		} else {
			return "";
		}
	}

	/**
	 * indicates whether a compliance check enabled for the given platform/device
	 *
	 * @param platform
	 * @param criteriaSet
	 * @return <code>true</code> if enabled, <code>false</code> otherwise.
	 */
	private boolean isCheckForPlatformEnabled(Os platform,
											  ComplianceCriteriaSet criteriaSet) {

		// The OS's platform selects which enable flag of the criteria set applies. Any other
		// platform, including null, counts as disabled, which makes checkDevice clear all of that
		// device's violations.
		if (OsPlatform.android.equals(platform.getPlatform())) {
			return criteriaSet.getAndroidEnabled();
		} else if (OsPlatform.ios.equals(platform.getPlatform())) {
			return criteriaSet.getIosEnabled();
		} else if (OsPlatform.windowsphone.equals(platform.getPlatform())) {
			return criteriaSet.getWinphoneEnabled();
		} else if (OsPlatform.windowsdesktop.equals(platform.getPlatform())) {
			return criteriaSet.getWindesktopEnabled();
		}

		return false;
	}

	/**
	 * RUNTIME retention is what lets the constructor read the annotation through reflection, and
	 * the METHOD target restricts it to the check methods it marks.
	 */
	@Retention(RetentionPolicy.RUNTIME)
	@Target({ElementType.METHOD})
	public @interface CriteriaType {
		// Names the criteria type whose criteria are routed to the annotated method. Each check
		// method must keep the signature (ComplianceCriteria, Device, List of ComplianceViolation)
		// and return ViolationsToAddOrRemove, because checkDevice invokes it with exactly those
		// arguments and casts the result.
		public abstract ComplianceCriteriaType complianceCriteriaType();
	}
}
