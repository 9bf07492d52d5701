/*
 * Checks a device against the compliance criteria set of its device group, then updates its stored
 * violations, access states and severity to match. The constructor scans this class for methods
 * marked with CriteriaType and stores them in an enum map by criteria type. checkDevice looks up
 * each criterion's key in that map and invokes the matching check reflectively, passing the device
 * and its current violation set. Each check returns only the violations to add and to remove.
 * checkDevice applies removals before additions and collects task bundles for violation types that
 * are new. It then derives the EAS, network and container access flags and a severity level from
 * the violations that remain.
 */
package com.dalvavio.mobilecontrol.server.commons.compliance;

import com.dalvavio.mobilecontrol.server.compliance.ComplianceCriteriaAction;

import com.dalvavio.mobilecontrol.server.commons.appreputation.AppReputation;
import com.dalvavio.mobilecontrol.server.appreputation.AppReputationJson;
import com.dalvavio.mobilecontrol.server.appreputation.AppReputationListJson;
import com.dalvavio.mobilecontrol.server.commons.customer.CustomerUtils;
import com.dalvavio.mobilecontrol.server.commons.device.ComplianceViolationSeverity;
import com.dalvavio.mobilecontrol.server.commons.device.ContainerState;
import com.dalvavio.mobilecontrol.server.commons.device.Device;
import com.dalvavio.mobilecontrol.server.commons.device.DeviceOwner;
import com.dalvavio.mobilecontrol.server.device.DevicePropertyType;
import com.dalvavio.mobilecontrol.server.commons.device.DeviceUtils;
import com.dalvavio.mobilecontrol.server.commons.device.EASState;
import com.dalvavio.mobilecontrol.server.commons.device.ManagedState;
import com.dalvavio.mobilecontrol.server.commons.device.NACState;
import com.dalvavio.mobilecontrol.server.commons.device.complianceviolation.ComplianceViolation;
import com.dalvavio.mobilecontrol.server.commons.device.installedapp.InstalledApp;
import com.dalvavio.mobilecontrol.server.commons.device.scanresult.ScanDetail;
import com.dalvavio.mobilecontrol.server.commons.device.scanresult.ScanResult;
import com.dalvavio.mobilecontrol.server.commons.device.scanresult.ThreatType;
import com.dalvavio.mobilecontrol.server.exception.ComplianceCheckException;
import com.dalvavio.mobilecontrol.server.exception.ComplianceCriterionCheckException;
import com.dalvavio.mobilecontrol.server.exception.ParseException;
import com.dalvavio.mobilecontrol.server.commons.os.Os;
import com.dalvavio.mobilecontrol.server.commons.os.OsPlatform;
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
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.codec.binary.Base64;
import org.apache.maven.artifact.versioning.DefaultArtifactVersion;
import org.jboss.logging.Logger;

/**
 * Instance state is set once in the constructor and only read afterwards. All per-device results
 * live on the passed Device and in the returned ComplianceCheckerResult, so one checker can be
 * used for any number of devices.
 */
public class ComplianceChecker {

    private static final Logger LOGGER = Logger.getLogger(ComplianceChecker.class);
    /**
     * Maps each criteria type to the check method annotated with it. A type that no method is
     * annotated with has no entry; checkDevice logs an error for such a criterion and skips it, so
     * it neither adds nor removes violations.
     */
    private Map<ComplianceCriteriaType, Method> checkMethods = new EnumMap<>(ComplianceCriteriaType.class);
    /**
     * Passed to CustomerUtils.isSmSecAvailable by every check that begins with that availability
     * test. When the call says the feature is not available, those checks only remove existing
     * violations of their type and read nothing else.
     */
    private boolean smcInCloud;

    /**
     * Uses false for the cloud flag, so availability checks ask about the non-cloud case.
     */
    public ComplianceChecker() {
        this(false);
    }

    public ComplianceChecker(boolean smcInCloud) {
        // getDeclaredMethods returns methods of every visibility declared here, including the
        // private checks, but not inherited ones. Because the lookup uses ComplianceChecker.class
        // rather than getClass(), annotated methods added in a subclass are never registered.
        Method[] methods = ComplianceChecker.class.getDeclaredMethods();
        for (Method m : methods) {
            // getAnnotation can only see CriteriaType on a method because that annotation has
            // runtime retention; non-annotated methods return null and are skipped.
            CriteriaType complianceCriteriaType = m.getAnnotation(CriteriaType.class);
            if (complianceCriteriaType != null) {
                // If two methods carried the same criteria type, the one reached later would
                // overwrite the earlier one. getDeclaredMethods returns methods in no defined
                // order, so each type must be annotated on exactly one method.
                checkMethods.put(complianceCriteriaType.complianceCriteriaType(), m);
            }
        }
        this.smcInCloud = smcInCloud;
    }

    /**
     * Checks the compliance of a device against the compliance criteria set of its device group (corporate or
     * employee set, depending on the device owner) and updates the violations and access states of the device.
     *
     * @param device the device to check
     *
     * @return ComplianceCheckerResult object including added or removed violation objects
     *
     * @throws ComplianceCheckException if the compliance check fails
     */
    public ComplianceCheckerResult checkDevice(Device device, boolean smcInCloud) throws ComplianceCheckException {
        // A shared checker keeps its own setting; a different one is checked with a checker of its own.
        return smcInCloud == this.smcInCloud ? checkDevice(device) : new ComplianceChecker(smcInCloud).checkDevice(device);
    }

    /**
     * Runs one full compliance check and changes the passed device directly: its violation set,
     * EAS, NAC and container states, compliant flag, severity, the server property
     * LastComplianceCheck and updatedBy. The returned result lists the violations added and
     * removed, the task bundle ids to transfer, whether the container state flipped, the new
     * severity, and whether the device switched between zero and some violations. Failures inside
     * the try block are wrapped in a ComplianceCheckException. A failing single criterion check is
     * only logged, and the other criteria still run.
     */
    public ComplianceCheckerResult checkDevice(Device device) throws ComplianceCheckException {

        LOGGER.debug("checking compliance for device=\"" + device + "\"");
        ComplianceCheckerResult result = new ComplianceCheckerResult();
        Set<ComplianceViolation> violations = device.getComplianceViolations();
        // A device without a violation set gets a new empty one for the check. That set is
        // attached to the device only in the enabled branch below. In the disabled branch the
        // device keeps its null set.
        if (violations == null) {
            violations = new HashSet<>();
        }
        // Records which violation types were present before this run. getTaskBundlesToExecute uses
        // it to transfer a task bundle only when a type first appears, and adds to it as it goes.
        Set<ComplianceCriteriaType> existingViolationTypes = new HashSet<>();
        violations.forEach(violation -> existingViolationTypes.add(violation.getType()));
        // Compared at the end with the new size to report a switch between compliant and
        // non-compliant.
        int violationsBefore = violations.size();
        ComplianceCriteriaSet criteriaSet;
        // Only a corporate owner selects the corporate set. Any other owner value, including null,
        // uses the employee set, because equals on the enum constant returns false for null.
        if (DeviceOwner.corporate.equals(device.getDeviceOwner())) {
            criteriaSet = device.getDeviceGroup().getCorporateComplianceCriteriaSet();
        } else {
            criteriaSet = device.getDeviceGroup().getEmployeeComplianceCriteriaSet();
        }
        try {
            // Both lists collect the deltas of all criteria and are applied together after the
            // loop, so every check sees the violation set as it was before this run.
            List<ComplianceViolation> violationsToAdd = new ArrayList<>();
            List<ComplianceViolation> violationsToRemove = new ArrayList<>();
            // If the set turns checks off for this OS platform, or the platform is not one that
            // isCheckForPlatformEnabled knows, all current violations are reported as removed and
            // the device's set is emptied. The device then counts as compliant, and EAS and
            // network states that were denied by compliance switch back to allowed.
            if (!isCheckForPlatformEnabled(device.getOs(), criteriaSet)) {
                for (ComplianceViolation violation : violations) {
                    LOGGER.debug(
                            "compliance check is disabled for device's platform and group, removing existing violation=\"" + violation + "\"");
                    violationsToRemove.add(violation);
                }
                // Only removals are recorded in this branch. setViolationsToAdd and
                // setTaskbundleIdToExecute are not called, so no task bundle is transferred.
                result.setViolationsToRemove(violationsToRemove);
                if (device.getComplianceViolations() != null) {
                    device.getComplianceViolations().clear();
                }
            } else {
                // One set holds criteria for every platform. Criteria whose platform differs from
                // the device's OS platform are skipped.
                for (ComplianceCriteria criterion : criteriaSet.getComplianceCriterias()) {
                    if (!criterion.getPlatform().equals(device.getOs().getPlatform())) {
                        continue;
                    }

                    // The criterion key selects the check method found by the constructor. A key
                    // without an annotated method is logged as an error and skipped, which leaves
                    // that type's existing violations in place.
                    Method m = checkMethods.get(criterion.getCriteriaKey());
                    if (m == null) {
                        LOGGER.error("could not find compliance check criterion method for criteria key=\"" +
                                criterion.getCriteriaKey() + "\"");
                        continue;
                    }

                    try {
                        // For a device that is not managed, only the general_managed criterion
                        // runs its check. Every other criterion of the platform just reports its
                        // existing violations for removal. Example: an unmanaged Android device
                        // with an android_root_allowed violation loses that violation, and the
                        // only violation it can gain is "not managed".
                        if (!ManagedState.managed.equals(device.getManagedState()) &&
                                !criterion.getCriteriaKey().equals(ComplianceCriteriaType.general_managed)) {
                            for (ComplianceViolation oldViolation : violations) {
                                if (oldViolation.getType().equals(criterion.getCriteriaKey())) {
                                    violationsToRemove.add(oldViolation);
                                }
                            }
                        } else {
                            // The check runs on this instance with the criterion, the device and
                            // the pre-run violation set. Every check builds a new
                            // ViolationsToAddOrRemove whose lists are never null, so both can be
                            // merged with addAll directly.
                            ViolationsToAddOrRemove violationsToAddOrRemove = (ViolationsToAddOrRemove) m
                                    .invoke(this, criterion, device, violations);
                            violationsToAdd.addAll(violationsToAddOrRemove.getViolationsToAdd());
                            violationsToRemove.addAll(violationsToAddOrRemove.getViolationsToRemove());
                        }

                    } catch (InvocationTargetException e) {
                        LOGGER.error("could not check compliance criterion=\"" + criterion.getCriteriaKey() +
                                "\" for device=\"" + device + "\"", e);
                    } catch (Exception e) {
                        LOGGER.error("could not check compliance criterion=\"" + criterion.getCriteriaKey() +
                                "\" for device=\"" + device + "\"", e);
                    }
                }

                result.setViolationsToAdd(violationsToAdd);
                result.setViolationsToRemove(violationsToRemove);

                // Removals are applied before additions. When a sync or scan gap check replaces an
                // old violation of its type with one carrying new info, the set therefore ends up
                // with the replacement.
                for (ComplianceViolation violation : violationsToRemove) {
                    LOGGER.debug("removing violation=\"" + violation + "\" for device=\"" + device + "\"");
                    violations.remove(violation);
                }
                for (ComplianceViolation violation : violationsToAdd) {
                    LOGGER.debug("adding violation=\"" + violation + "\" for device=\"" + device + "\"");
                    // Checks create violations without an insert date, so each new or replacing
                    // violation is stamped with the time of this run. A replaced violation
                    // therefore also gets a new date.
                    if (violation.getInsertDate() == null) {
                        violation.setInsertDate(new Date());
                    }
                    violations.add(violation);
                }
                // Reattaches the set to the device. This matters when the device had no set and
                // the empty one created above was used.
                device.setComplianceViolations(violations);
                // collect the task bundles to transfer for the newly added violations
                List<Long> taskbundleIdsToExecutes = getTaskBundlesToExecute(violationsToAdd, criteriaSet, device, existingViolationTypes);
                // Ids are stored on the result only. Transferring the task bundles is left to
                // whoever handles the result.
                result.setTaskbundleIdToExecute(taskbundleIdsToExecutes);
            }

            // These flags are computed from every violation the device now holds, old and new. A
            // single violation whose criterion has a true action value is enough to deny that kind
            // of access.
            boolean disallowEas = false;
            boolean disallowNetworkAccess = false;
            boolean disallowContainer = false;
            boolean notCompliantHigh = false;
            boolean notCompliantMedium = false;

            LOGGER.debug("device has " + violations.size() + " violations");
            // In the disabled branch this set is empty, so all flags stay false and the device
            // ends up compliant.
            for (ComplianceViolation violation : violations) {
                ComplianceCriteriaType type = violation.getType();
                // High severity takes priority over medium. A violation type in neither
                // DeviceUtils set only counts toward low severity.
                if (DeviceUtils.HIGH_SEVERITY_COMPLIANCE_VIOLATIONS.contains(type)) {
                    notCompliantHigh = true;
                } else if (DeviceUtils.MEDIUM_SEVERITY_COMPLIANCE_VIOLATIONS.contains(type)) {
                    notCompliantMedium = true;
                }
                // The matching criterion is looked up again by platform and key. A violation whose
                // type has no criterion for this platform keeps the action flags stored on it and
                // denies no access.
                for (ComplianceCriteria criterion : criteriaSet.getComplianceCriterias()) {
                    if (criterion.getPlatform().equals(device.getOs().getPlatform()) &&
                            criterion.getCriteriaKey().equals(violation.getType())) {
                        if (criterion.getComplianceViolationActions() != null) {
                            for (ComplianceViolationAction action : criterion.getComplianceViolationActions()) {
                                // Each action stores its parsed value on the violation itself. So
                                // after an action value in the criterion is edited, existing
                                // violations carry the new flag after the next run.
                                // BooleanParser.isValueTrue decides which action values count as
                                // true.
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
                                        disallowContainer = true;
                                    }
                                    violation.setActionDisallowDocs(BooleanParser.isValueTrue(action.getValue()));
                                } else if (action.getActionKey().equals(ComplianceCriteriaAction.email_admin)) {
                                    if (BooleanParser.isValueTrue(action.getValue())) {
                                        violation.setActionEmailAdmin(true);
                                    } else {
                                        violation.setActionEmailAdmin(false);
                                    }
                                } else if (action.getActionKey().equals(ComplianceCriteriaAction.transfer_taskbundle)
                                        && violation.getActionTransferTaskBundle() == null
                                        || violation.getActionTransferTaskBundle().length() == 0) {
                                    // task bundle transfers are collected in getTaskBundlesToExecute
                                }
                            }
                        }
                    }
                }
            }

            // EAS and network access flags are updated for every platform. They are passed as
            // allowed unless some violation denied them.
            updateEasTrafficFlag(device, !disallowEas);
            updateNacFlag(device, !disallowNetworkAccess);

            // apply compliance changes for iOS and Android devices
            if (OsPlatform.ios.equals(device.getOs().getPlatform()) || OsPlatform.android.equals(device.getOs().getPlatform())) {
                boolean statusChanged = updateContainerFlag(device, !disallowContainer);
                result.setContainerAccessStateChanged(statusChanged);
            }

            // Compliance depends only on whether any violation remains, not on severity or
            // actions. Example: one low-severity violation without actions makes the device
            // non-compliant with NOT_COMPLIANT_SEVERITY_LOW, while all access stays allowed.
            device.setCompliant(violations.isEmpty());

            if (device.getCompliant()) {
                device.setComplianceViolationSeverity(ComplianceViolationSeverity.COMPLIANT);
            } else if (notCompliantHigh) {
                device.setComplianceViolationSeverity(ComplianceViolationSeverity.NOT_COMPLIANT_SEVERITY_HIGH);
            } else if (notCompliantMedium) {
                device.setComplianceViolationSeverity(ComplianceViolationSeverity.NOT_COMPLIANT_SEVERITY_MEDIUM);
            } else {
                device.setComplianceViolationSeverity(ComplianceViolationSeverity.NOT_COMPLIANT_SEVERITY_LOW);
            }
            result.setComplianceViolationSeverity(device.getComplianceViolationSeverity());

            // Stores the check time as epoch milliseconds in text form, as a server-typed
            // property.
            device.setProperty("LastComplianceCheck", String.valueOf(System.currentTimeMillis()),
                    DevicePropertyType.server);
            // Records the system as the last updater of the device on every run, even when nothing
            // changed.
            device.setUpdatedBy("system");

            // Only a move between zero and at least one violation counts as a status change. Going
            // from two violations to one, or swapping one violation for another, leaves
            // complianceStatusChanged unset.
            if (violationsBefore == 0 && !violations.isEmpty()) {
                LOGGER.info("compliance status changed to non-compliant, device=\"" + device + "\"");
                result.setComplianceStatusChanged(true);
            } else if (violationsBefore > 0 && violations.isEmpty()) {
                LOGGER.info("compliance status changed to compliant, device=\"" + device + "\"");
                result.setComplianceStatusChanged(true);
            }
            return result;
        } catch (Exception e) {
            // The original exception is kept as the cause, and the message includes the device's
            // text form.
            throw new ComplianceCheckException("could not check device compliance, device=\"" + device + "\"", e);
        }
    }

    /**
     * Collects the ids of the task bundles to transfer for newly added violations whose criterion has a
     * task bundle transfer action. Violation types that already existed are skipped.
     *
     * @param violationsToAdd the newly added violations
     * @param criteriaSet the criteria set used for the check
     * @param device the checked device
     * @param existingViolationTypes the violation types the device had before; extended by the handled types
     * @return the task bundle ids to transfer
     */
    protected List<Long> getTaskBundlesToExecute(Collection<ComplianceViolation> violationsToAdd, ComplianceCriteriaSet criteriaSet, Device device, Set<ComplianceCriteriaType> existingViolationTypes) {
        // For each new violation whose type was not present before, the first criterion with the
        // device's platform and that key is searched for transfer_taskbundle actions. The first
        // such action whose value is all digits gives the id. Because the type is then added to
        // existingViolationTypes, several new violations of one type in the same run transfer the
        // bundle once. Example: two blacklisted apps found together yield one id.
        LOGGER.debug("getTaskBundlesToExecute");
        List<Long> taskbundleIdsToExecutes = new ArrayList<>();
        for (ComplianceViolation violation : violationsToAdd) {
            // only add if violation of that type wasn't in the list before - otherwise the taskbundle was already transferred
            if (!existingViolationTypes.contains(violation.getType())) {
                for (ComplianceCriteria criterion : criteriaSet.getComplianceCriterias()) {
                    // Only criteria of the device's platform are considered, since the same key
                    // can appear once per platform in one set.
                    if (criterion.getPlatform().equals(device.getOs().getPlatform())) {
                        if (criterion.getCriteriaKey().equals(violation.getType())) {
                            if (criterion.getComplianceViolationActions() != null) {
                                for (ComplianceViolationAction action : criterion.getComplianceViolationActions()) {
                                    if (action.getActionKey().equals(ComplianceCriteriaAction.transfer_taskbundle)) {
                                        // Values with any non-digit character, including an empty
                                        // string, a sign or spaces, are passed over, and the next
                                        // action of the criterion is checked instead.
                                        if ((action.getValue() != null) && (action.getValue().matches("\\d+"))) { // only numeric values are task bundle ids
                                            try {
                                                // The digit pattern rules out letters but not size.
                                                // A digit string too long for a long throws
                                                // NumberFormatException, which is only logged, and
                                                // the loop still stops at this action.
                                                Long taskbundleId = Long.parseLong(action.getValue());
                                                // remember that taskbundle to add
                                                taskbundleIdsToExecutes.add(taskbundleId);
                                                // remember the violation type to avoid duplicate taskbundle transfers
                                                existingViolationTypes.add(violation.getType());
                                                LOGGER.info("compliance criterion \"" + criterion + "\" requires action task bundle transfer for device=\"" + device + "\"");
                                            } catch (Exception e) {
                                                LOGGER.error("could not parse task bundle id from value \"" + action.getValue() + "\"");
                                            }
                                            // Stops at the first numeric transfer action, so a
                                            // criterion with several such actions yields only one
                                            // id.
                                            break;
                                        }
                                    }
                                }
                            }
                            // Only the first criterion matching platform and key is used, whether
                            // or not it has a transfer action.
                            break;
                        }

                    }
                }
            }
        }
        // Returns an empty list when nothing new needs a bundle. The list can hold the same id
        // twice if two different new violation types point to the same bundle.
        return taskbundleIdsToExecutes;
    }

    /**
     * Compares the OS version with the criterion's minimum using DefaultArtifactVersion ordering
     * after stripping spaces from both. A minimum of "---" turns the check off. Example: OS "9.3
     * .5" becomes "9.3.5", which is lower than "10", so the criterion is violated with info "9.3
     * .5 < 10", built from the unstripped strings. An existing violation of this type is kept and
     * its info is rewritten in place, so it appears in neither list and keeps its insert date.
     */
    @CriteriaType(complianceCriteriaType = ComplianceCriteriaType.general_min_osversion)
    private ViolationsToAddOrRemove checkCriterionGeneralMinOsVersion(final ComplianceCriteria criterion,
            Device device, Set<ComplianceViolation> oldViolations) throws ComplianceCriterionCheckException {
        ViolationsToAddOrRemove changedViolations = new ViolationsToAddOrRemove();
        DefaultArtifactVersion actualVersion = new DefaultArtifactVersion(
                device.getOs().getVersion().replaceAll(" ", ""));
        DefaultArtifactVersion minVersion = new DefaultArtifactVersion(criterion.getValue().replaceAll(" ", ""));

        boolean criterionViolated = false;
        if (!"---".equals(minVersion.toString())) {
            int result = actualVersion.compareTo(minVersion);
            // A version equal to the minimum is compliant, because only a negative compare result
            // counts.
            criterionViolated = result < 0;
        }

        if (criterionViolated) {
            boolean alreadyExists = false;
            for (ComplianceViolation oldViolation : oldViolations) {
                if (oldViolation.getType().equals(criterion.getCriteriaKey())) {
                    // Changing the existing object directly lets a new OS version show up in the
                    // violation info without replacing the violation.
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
            // Once the OS reaches the minimum, or the check is off, every violation of this type
            // is reported for removal.
            for (ComplianceViolation oldViolation : oldViolations) {
                if (oldViolation.getType().equals(criterion.getCriteriaKey())) {
                    changedViolations.addViolationToRemove(oldViolation);
                }
            }
        }

        return changedViolations;
    }

    /**
     * Mirrors the minimum check for an upper bound. Example: "11.2" against a maximum of "11.1"
     * compares greater, so the criterion is violated with info "11.2 > 11.1". An equal version, or
     * a maximum of "---", is compliant. An existing violation only has its info rewritten in
     * place.
     */
    @CriteriaType(complianceCriteriaType = ComplianceCriteriaType.general_max_osversion)
    private ViolationsToAddOrRemove checkCriterionGeneralMaxOsVersion(final ComplianceCriteria criterion,
            Device device, Set<ComplianceViolation> oldViolations) throws ComplianceCriterionCheckException {
        ViolationsToAddOrRemove changedViolations = new ViolationsToAddOrRemove();
        DefaultArtifactVersion actualVersion = new DefaultArtifactVersion(
                device.getOs().getVersion().replaceAll(" ", ""));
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
                if (oldViolation.getType().equals(criterion.getCriteriaKey())) {
                    // Info is refreshed on the existing violation so that it shows the latest
                    // reported OS version.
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
            for (ComplianceViolation oldViolation : oldViolations) {
                if (oldViolation.getType().equals(criterion.getCriteriaKey())) {
                    changedViolations.addViolationToRemove(oldViolation);
                }
            }
        }

        return changedViolations;
    }

    /**
     * Reads the installed client's version from the device property "smc_app.version" and compares
     * it with the criterion's minimum, using the same space stripping and DefaultArtifactVersion
     * ordering as the OS checks. A blank minimum or a missing property never violates, so existing
     * violations of this type are then removed. Example: "2.4.0" against "2.5" is lower, giving
     * info "2.4.0 < 2.5".
     */
    @CriteriaType(complianceCriteriaType = ComplianceCriteriaType.general_min_clientversion)
    private ViolationsToAddOrRemove checkCriterionGeneralMinClientVersion(final ComplianceCriteria criterion,
            Device device, Set<ComplianceViolation> oldViolations) throws ComplianceCriterionCheckException {
        ViolationsToAddOrRemove changedViolations = new ViolationsToAddOrRemove();
        String clientVersion = device.getPropertyValue("smc_app.version");

        boolean criterionViolated = false;
        // All three conditions must hold before any version is parsed, so a device that never
        // reported a client version counts as compliant here.
        if (criterion.getValue() != null && criterion.getValue().trim().length() > 0 && clientVersion != null) {
            DefaultArtifactVersion actualVersion = new DefaultArtifactVersion(clientVersion.replaceAll(" ", ""));
            DefaultArtifactVersion minVersion = new DefaultArtifactVersion(criterion.getValue().replaceAll(" ", ""));
            int result = actualVersion.compareTo(minVersion);
            if (result < 0) {
                criterionViolated = true;
            }
        }

        if (criterionViolated) {
            if (clientVersion == null) {
                clientVersion = "---";
            }
            boolean alreadyExists = false;

            for (ComplianceViolation oldViolation : oldViolations) {
                if (oldViolation.getType().equals(criterion.getCriteriaKey())) {
                    // As in the OS version checks, the info is rewritten in place, so a client
                    // update that is still too old changes the text without replacing the
                    // violation.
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
            for (ComplianceViolation oldViolation : oldViolations) {
                if (oldViolation.getType().equals(criterion.getCriteriaKey())) {
                    changedViolations.addViolationToRemove(oldViolation);
                }
            }
        }

        return changedViolations;
    }

    /**
     * Treats the criterion value as the allowed gap in milliseconds since the last sync. The value
     * -1 turns the check off, and an unparsable value throws, which checkDevice logs before
     * skipping the criterion. Example: a limit of 172,800,000 with the last sync three days ago
     * gives a gap of 259,200,000, which is larger, so the criterion is violated with info "> 2
     * days". A device that never synced is compared against epoch zero and is always over a
     * positive limit.
     */
    @CriteriaType(complianceCriteriaType = ComplianceCriteriaType.general_max_client_sync_gap)
    private ViolationsToAddOrRemove checkCriterionGeneralMaxClientSyncGap(final ComplianceCriteria criterion,
            Device device, Set<ComplianceViolation> oldViolations) throws ComplianceCriterionCheckException {
        ViolationsToAddOrRemove changedViolations = new ViolationsToAddOrRemove();
        long maxDiff;
        try {
            maxDiff = Long.parseLong(criterion.getValue());
        } catch (NumberFormatException e) {
            throw new ComplianceCriterionCheckException("could not parse max client sync gap=\"" 
                    + criterion.getValue() + "\"");
        }

        long lastSync = 0;
        // The native sync date is used for iOS and for Windows phone, desktop and IoT. All other
        // platforms use the app sync date.
        if (device.getOs().isIosPlatform() || device.getOs().isWinPhonePlatform()
                || device.getOs().isWinDesktopPlatform() || device.getOs().isWinIotPlatform()) {
            // these platforms use the last native sync
            if (device.getLastNativeSyncDate() != null) {
                lastSync = device.getLastNativeSyncDate().getTime();
            }
        } else {
            // check last server sync, provided by smc app
            // if no smc client is connected to the server this is always 0 -> device is always non-compliant
            if (device.getLastAppSyncDate() != null) {
                lastSync = device.getLastAppSyncDate().getTime();
            }
        }

        // Any negative limit other than -1 is always exceeded, because the elapsed time is never
        // below it.
        if (maxDiff != -1 && System.currentTimeMillis() - lastSync > maxDiff) { // -1 means disabled
            ComplianceViolation existingViolation = null;
            for (ComplianceViolation oldViolation : oldViolations) {
                if (oldViolation.getType().equals(criterion.getCriteriaKey())) {
                    existingViolation = oldViolation;
                    break;
                }
            }
            // The info depends only on the configured limit, not on how long ago the sync was, so
            // repeated runs with the same limit produce identical text and leave the violation
            // alone.
            if (existingViolation == null) {
                ComplianceViolation newViolation = new ComplianceViolation();
                newViolation.setType(criterion.getCriteriaKey());
                newViolation.setDevice(device);
                newViolation.setInfo("> " + millisecondsToDescription(maxDiff));
                changedViolations.addViolationToAdd(newViolation);
            } else {
                // An existing violation is replaced only when the limit changes. Example: raising
                // the limit from one day to ten days turns "> 1 day" into "> 1 week", so the old
                // object is removed and a new one with a new insert date is added.
                String newInfo = "> " + millisecondsToDescription(maxDiff);
                if (!newInfo.equals(existingViolation.getInfo())) {
                    // info changed -> replace the existing violation by a new one
                    ComplianceViolation newViolation = new ComplianceViolation();
                    newViolation.setType(criterion.getCriteriaKey());
                    newViolation.setDevice(device);
                    newViolation.setInfo(newInfo);
                    changedViolations.addViolationToAdd(newViolation);
                    changedViolations.addViolationToRemove(existingViolation);
                }
            }
        } else {
            // A recent enough sync, or a limit of -1, clears every violation of this type.
            for (ComplianceViolation oldViolation : oldViolations) {
                if (oldViolation.getType().equals(criterion.getCriteriaKey())) {
                    changedViolations.addViolationToRemove(oldViolation);
                }
            }
        }

        return changedViolations;
    }

    /**
     * Loads the app list stored in the criterion's app reputation. If there is no reputation, or
     * its list text is null or empty, it returns an empty list. Otherwise the text is
     * Base64-decoded and read by AppReputationListJson, and a ParseException becomes a
     * ComplianceCriterionCheckException whose message names appListName. The blacklist, whitelist
     * and mandatory app checks all load their lists through this method.
     */
    public List<AppReputationJson> parseAppReputation(ComplianceCriteria criterion, String appListName) throws ComplianceCriterionCheckException {
        List<AppReputationJson> appList = new ArrayList<>();
        AppReputation appRep = criterion.getAppReputation();
        if (appRep != null && appRep.getAppList() != null && !appRep.getAppList().isEmpty()) {
            try {
                AppReputationListJson appListJson = AppReputationListJson.readFromBytes(Base64.decodeBase64(appRep.getAppList()));
                appList = appListJson.getApps();
            } catch (ParseException e) {
                throw new ComplianceCriterionCheckException("could not read app reputation list for " + appListName, e);
            }
        }
        return appList;
    }

    /**
     * Creates one violation per installed app whose identifier appears in the criterion's
     * blacklist, ignoring case. Violations are identified by their info string: the app's name,
     * followed by the identifier in brackets when that is not empty. Example: an installed app
     * named "Notes" with identifier "Org.Sample.Notes" matches a list entry "org.sample.notes" and
     * gets info "Notes (Org.Sample.Notes)". An empty blacklist or no installed apps clears all
     * violations of this type.
     */
    @CriteriaType(complianceCriteriaType = ComplianceCriteriaType.general_blacklisted_apps)
    private ViolationsToAddOrRemove checkCriterionGeneralBlacklistedApps(final ComplianceCriteria criterion,
            Device device, Set<ComplianceViolation> oldViolations) throws ComplianceCriterionCheckException {
        ViolationsToAddOrRemove changedViolations = new ViolationsToAddOrRemove();

        List<InstalledApp> illegalAppsFound = new ArrayList<>();
        List<AppReputationJson> blacklist = parseAppReputation(criterion, "blacklist");

        if (blacklist != null && !blacklist.isEmpty()) {
            if (device.getInstalledApps() != null && !device.getInstalledApps().isEmpty()) {
                Set<String> blackListSet = new HashSet<>(blacklist.size());
                for (AppReputationJson blacklistApp : blacklist) {
                    // identifiers are compared case-insensitively
                    blackListSet.add(blacklistApp.getIdentifier().toLowerCase());
                }

                // Lookup is by lowercased identifier, but the violation info keeps the installed
                // app's own spelling of name and identifier.
                for (InstalledApp installedApp : device.getInstalledApps()) {
                    if (blackListSet.contains(installedApp.getIdentifier().toLowerCase())) {
                        illegalAppsFound.add(installedApp);
                    }
                }
            }
        }

        // check if old violations have changed
        for (ComplianceViolation oldViolation : oldViolations) {
            // An old violation survives only if its info equals the info built for an app found in
            // this run. Renaming an app therefore removes its old violation and adds a new one
            // under the new name.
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

        // check if there are new violations that are not old
        for (InstalledApp illegalApp : illegalAppsFound) {
            // The info must be built exactly as in the loop above, or matching apps would be
            // removed and re-added on every run.
            String appInfo = illegalApp.getName();
            if (illegalApp.getIdentifier() != null && illegalApp.getIdentifier().length() > 0) {
                appInfo += " (" + illegalApp.getIdentifier() + ")";
            }

            boolean alreadyExists = false;
            for (ComplianceViolation oldViolation : oldViolations) {
                // An already recorded app is skipped, so a blacklisted app that stays installed
                // keeps its original violation and insert date.
                if (oldViolation.getType().equals(criterion.getCriteriaKey()) && oldViolation.getInfo().equals(appInfo)) {
                    alreadyExists = true;
                    break;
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
     * Flags every installed app that is not on the criterion's whitelist, except apps whose status
     * is "system" or "containerNonRemovable", ignoring case. Example: with a whitelist holding
     * only "org.sample.mail", an installed user app "org.sample.mail" passes, a user app
     * "org.sample.game" is flagged, and a system app passes whatever its identifier. An empty
     * whitelist flags nothing, so all violations of this type are removed.
     */
    @CriteriaType(complianceCriteriaType = ComplianceCriteriaType.general_whitelisted_apps)
    private ViolationsToAddOrRemove checkCriterionGeneralWhitelistedApps(final ComplianceCriteria criterion,
            Device device, Set<ComplianceViolation> oldViolations) throws ComplianceCriterionCheckException {
        ViolationsToAddOrRemove changedViolations = new ViolationsToAddOrRemove();

        List<InstalledApp> illegalAppsFound = new ArrayList<>();
        List<AppReputationJson> whiteList = parseAppReputation(criterion, "whiteList");

        if (!whiteList.isEmpty() && !device.getInstalledApps().isEmpty()) {
            Set<String> whiteListSet = new HashSet<>(whiteList.size());
            for (AppReputationJson whiteListedApp : whiteList) {
                // identifiers are compared case-insensitively
                whiteListSet.add(whiteListedApp.getIdentifier().toLowerCase());
            }
            for (InstalledApp installedApp : device.getInstalledApps()) {
                boolean isWhiteListed = false;
                // Status decides first. System and container-non-removable apps are accepted
                // without looking at the list.
                if (!"system".equalsIgnoreCase(installedApp.getStatus()) && !"containerNonRemovable".equalsIgnoreCase(installedApp.getStatus())) {
                    // The whitelist set holds lowercased identifiers, so an installed identifier
                    // is lowercased before the lookup as well.
                    if (whiteListSet.contains(installedApp.getIdentifier().toLowerCase())) {
                        isWhiteListed = true;
                    }
                } else {
                    isWhiteListed = true;
                }
                if (!isWhiteListed) {
                    illegalAppsFound.add(installedApp);
                }
            }
        }

        // check if old violations have changed
        for (ComplianceViolation oldViolation : oldViolations) {
            // Old whitelist violations are matched by info string, in the same way as in the
            // blacklist check.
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

        // check if there are new violations that are not old
        for (InstalledApp illegalApp : illegalAppsFound) {
            // Builds the same name-plus-identifier info as above, so an app that stays unapproved
            // keeps its existing violation.
            String appInfo = illegalApp.getName();
            if (illegalApp.getIdentifier() != null && illegalApp.getIdentifier().length() > 0) {
                appInfo += " (" + illegalApp.getIdentifier() + ")";
            }

            boolean alreadyExists = false;
            for (ComplianceViolation oldViolation : oldViolations) {
                if (oldViolation.getType().equals(criterion.getCriteriaKey()) && oldViolation.getInfo().equals(appInfo)) {
                    alreadyExists = true;
                    break;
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
     * Reports each app on the criterion's mandatory list that is not installed. Every list entry
     * is put into a map under its lowercased identifier, and each installed app removes its own
     * lowercased identifier, so only missing apps remain. Example: a list with A and B on a device
     * that has only A installed leaves B, whose violation info is B's list name followed by its
     * identifier in brackets. Once B is installed, the next run removes that violation.
     */
    @CriteriaType(complianceCriteriaType = ComplianceCriteriaType.general_mandatory_apps)
    private ViolationsToAddOrRemove checkCriterionGeneralMandatoryApps(final ComplianceCriteria criterion,
            Device device, Set<ComplianceViolation> oldViolations) throws ComplianceCriterionCheckException {
        ViolationsToAddOrRemove changedViolations = new ViolationsToAddOrRemove();

        List<AppReputationJson> mandatoryList = parseAppReputation(criterion, "mandatoryList");
        Map<String, AppReputationJson> mandatoryAppsNotFound = new HashMap<>(mandatoryList.size());

        if (!mandatoryList.isEmpty()) {
            for (AppReputationJson app : mandatoryList) {
                // identifiers are compared case-insensitively
                mandatoryAppsNotFound.put(app.getIdentifier().toLowerCase(), app);
            }

            // Installed apps that are not on the list only remove keys that do not exist, which
            // changes nothing.
            for (InstalledApp installedApp : device.getInstalledApps()) {
                mandatoryAppsNotFound.remove(installedApp.getIdentifier().toLowerCase());
            }
        }

        // check if old violations have changed
        for (ComplianceViolation oldViolation : oldViolations) {
            // Info for missing apps comes from the list entry, not from the device, so renaming an
            // entry in the list replaces its violation.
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

        // check if there are new violations that are not old
        for (AppReputationJson mandatoryApp : mandatoryAppsNotFound.values()) {
            // Each still-missing app is compared with the old violations by its info string, and
            // only apps without a match become new violations.
            String appInfo = mandatoryApp.getName();
            if (mandatoryApp.getIdentifier() != null && mandatoryApp.getIdentifier().length() > 0) {
                appInfo += " (" + mandatoryApp.getIdentifier() + ")";
            }

            boolean alreadyExists = false;
            for (ComplianceViolation oldViolation : oldViolations) {
                if (oldViolation.getType().equals(criterion.getCriteriaKey()) && oldViolation.getInfo().equals(appInfo)) {
                    alreadyExists = true;
                    break;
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
     * A true criterion value means data roaming is allowed. The criterion is violated only when
     * roaming is not allowed and DeviceUtils.isDataRoamingEnabled returns TRUE. An unknown roaming
     * state (null) counts as compliant, and Windows phone devices are never checked, so both cases
     * clear existing violations of this type.
     */
    @CriteriaType(complianceCriteriaType = ComplianceCriteriaType.general_data_roaming_enabled)
    private ViolationsToAddOrRemove checkCriterionGeneralDataRoamingEnabled(final ComplianceCriteria criterion,
            Device device, Set<ComplianceViolation> oldViolations) throws ComplianceCriterionCheckException {
        ViolationsToAddOrRemove changedViolations = new ViolationsToAddOrRemove();

        boolean criterionViolated = false;

        if (!OsPlatform.windowsphone.equals(device.getOs().getPlatform())) { // not checked for windows phone

            Boolean roamingEnabled = DeviceUtils.isDataRoamingEnabled(device);
            if (!BooleanParser.isValueTrue(criterion.getValue()) && roamingEnabled != null && roamingEnabled) { // compliance requires off, roaming is on
                criterionViolated = true;
            }
        }

        // Only one violation with the fixed text "data roaming enabled" can exist per device, so a
        // repeated finding adds nothing.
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
                newViolation.setInfo("data roaming enabled");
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
     * Reads the "Root status" property. Only the exact values "rooted" and "maybe rooted" break a
     * criterion that does not allow root. A missing property, or any other value, counts as
     * compliant and clears existing violations. A new violation stores the reported status as its
     * info, and an existing one is left unchanged even if the status moves between the two values.
     */
    @CriteriaType(complianceCriteriaType = ComplianceCriteriaType.android_root_allowed)
    private ViolationsToAddOrRemove checkCriterionAndroidRootAllowed(final ComplianceCriteria criterion, Device device,
            Set<ComplianceViolation> oldViolations) throws ComplianceCriterionCheckException {
        ViolationsToAddOrRemove changedViolations = new ViolationsToAddOrRemove();

        boolean criterionViolated = false;

        String rootStatus = device.getPropertyValue("Root status");
        if (!BooleanParser.isValueTrue(criterion.getValue()) && rootStatus != null
                && (rootStatus.equals("rooted") || rootStatus.equals("maybe rooted"))) { // compliance requires non-root, device is rooted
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
                newViolation.setInfo(rootStatus);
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
     * Checks the "Android Debug Bridge enabled" property. When the criterion does not allow ADB,
     * any reported value that BooleanParser treats as true violates it. A missing property counts
     * as compliant and clears existing violations of this type.
     */
    @CriteriaType(complianceCriteriaType = ComplianceCriteriaType.android_adb_allowed)
    private ViolationsToAddOrRemove checkCriterionAndroidAdbAllowed(final ComplianceCriteria criterion, Device device,
            Set<ComplianceViolation> oldViolations) throws ComplianceCriterionCheckException {
        ViolationsToAddOrRemove changedViolations = new ViolationsToAddOrRemove();

        boolean criterionViolated = false;

        String adbStatus = device.getPropertyValue("Android Debug Bridge enabled");
        if (!BooleanParser.isValueTrue(criterion.getValue()) && adbStatus != null
                && BooleanParser.isValueTrue(adbStatus)) { // compliance requires no adb, adb is on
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
                newViolation.setInfo("Android debug bridge (ADB) enabled");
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
     * Looks at two permission pairs on the device: usage access and battery optimization
     * exemption. Each pair breaks the rule when its "Relevant" property is true and its "Active"
     * property is not. Either pair alone yields the single violation of this type. Example:
     * usageAccessRelevant "true" with usageAccessActive missing is a violation, but if
     * usageAccessRelevant is missing that pair is ignored. A criterion value that parses as true
     * turns the check off.
     */
    @CriteriaType(complianceCriteriaType = ComplianceCriteriaType.android_usage_access)
    private ViolationsToAddOrRemove checkCriterionAndroidUsageAccess(final ComplianceCriteria criterion, Device device,
            Set<ComplianceViolation> oldViolations) throws ComplianceCriterionCheckException {
        ViolationsToAddOrRemove changedViolations = new ViolationsToAddOrRemove();

        boolean usageAccessViolated = false;
        boolean batteryOptimizationViolated = false;

        if (!BooleanParser.isValueTrue(criterion.getValue())) {
            String accessActive = device.getPropertyValue("usageAccessActive");
            String accessRelevant = device.getPropertyValue("usageAccessRelevant");
            usageAccessViolated = !BooleanParser.isValueTrue(accessActive) && BooleanParser.isValueTrue(accessRelevant);

            String batteryOptimizationActive = device.getPropertyValue("ignoreBatteryOptimizationActive");
            String batteryOptimizationRelevant = device.getPropertyValue("ignoreBatteryOptimizationRelevant");
            batteryOptimizationViolated = !BooleanParser.isValueTrue(batteryOptimizationActive)
                    && BooleanParser.isValueTrue(batteryOptimizationRelevant);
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
            for (ComplianceViolation oldViolation : oldViolations) {
                if (oldViolation.getType().equals(criterion.getCriteriaKey())) {
                    changedViolations.addViolationToRemove(oldViolation);
                }
            }
        }

        return changedViolations;
    }

    /**
     * Applies only when the criterion value is true. The device then needs the
     * "knox_container_state" property to equal "CONTAINER_ACTIVE" exactly. A missing property
     * counts as no active container, so a device that never reports the state is non-compliant
     * while the criterion is on. A false criterion value clears violations of this type.
     */
    @CriteriaType(complianceCriteriaType = ComplianceCriteriaType.android_knox_container_active)
    private ViolationsToAddOrRemove checkCriterionAndroidKnoxContainerActive(final ComplianceCriteria criterion,
            Device device, Set<ComplianceViolation> oldViolations) throws ComplianceCriterionCheckException {
        ViolationsToAddOrRemove changedViolations = new ViolationsToAddOrRemove();

        boolean criterionViolated = false;

        String knoxContainerActive = device.getPropertyValue("knox_container_state");
        if (BooleanParser.isValueTrue(criterion.getValue())
                && !"CONTAINER_ACTIVE".equals(knoxContainerActive)) { // compliance requires knox container active, but container is not present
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
     * Checks the "Install non-market apps" property. When the criterion does not allow such
     * installs, a reported value that BooleanParser treats as true violates it. A missing property
     * counts as compliant.
     */
    @CriteriaType(complianceCriteriaType = ComplianceCriteriaType.android_nonmarket_allowed)
    private ViolationsToAddOrRemove checkCriterionAndroidNonmarketAllowed(final ComplianceCriteria criterion,
            Device device, Set<ComplianceViolation> oldViolations) throws ComplianceCriterionCheckException {
        ViolationsToAddOrRemove changedViolations = new ViolationsToAddOrRemove();

        boolean criterionViolated = false;

        String nonMarketStatus = device.getPropertyValue("Install non-market apps");
        if (!BooleanParser.isValueTrue(criterion.getValue()) && nonMarketStatus != null
                && BooleanParser.isValueTrue(nonMarketStatus)) { // compliance requires no non-market apps, installing non market apps is allowed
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
                newViolation.setInfo("non-market app installation activated");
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
     * Uses the same "Root status" property and the same two values as the Android root check. On
     * iOS a jailbreak is reported through that property. A missing property is compliant, and the
     * info of a new violation is the reported status.
     */
    @CriteriaType(complianceCriteriaType = ComplianceCriteriaType.ios_jailbreak_allowed)
    private ViolationsToAddOrRemove checkCriterionIosJailbreakAllowed(final ComplianceCriteria criterion, Device device,
            Set<ComplianceViolation> oldViolations) throws ComplianceCriterionCheckException {
        ViolationsToAddOrRemove changedViolations = new ViolationsToAddOrRemove();

        boolean criterionViolated = false;

        String rootStatus = device.getPropertyValue("Root status");
        if (!BooleanParser.isValueTrue(criterion.getValue()) && rootStatus != null
                && (rootStatus.equals("rooted") || rootStatus.equals("maybe rooted"))) { // compliance requires non-root, device is rooted (jailbreak = root for ios devices)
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
                newViolation.setInfo(rootStatus);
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
     * Works like the general sync gap check, but always uses the app sync date and tells a device
     * that never synced apart from one that synced too long ago. Example: a device that has never
     * synced gets "no initial sync". After its first sync, if it is still over the limit, the info
     * becomes "> 1 day" for a one-day limit and the violation is replaced. A sync within the limit
     * removes it.
     */
    @CriteriaType(complianceCriteriaType = ComplianceCriteriaType.ios_max_app_sync_gap)
    private ViolationsToAddOrRemove checkCriterionIosMaxAppSyncGap(final ComplianceCriteria criterion, Device device,
            Set<ComplianceViolation> oldViolations) throws ComplianceCriterionCheckException {
        ViolationsToAddOrRemove changedViolations = new ViolationsToAddOrRemove();
        long maxDiff;
        try {
            maxDiff = Long.parseLong(criterion.getValue());
        } catch (NumberFormatException e) {
            throw new ComplianceCriterionCheckException("could not parse max ios app sync gap=\"" 
                    + criterion.getValue() + "\"");
        }

        long lastSync = 0;
        Date lastAppSyncDate = device.getLastAppSyncDate();
        if (lastAppSyncDate != null) {
            lastSync = lastAppSyncDate.getTime();
        }

        // A missing sync date leaves lastSync at zero, so the device is always over any positive
        // limit and the text below becomes "no initial sync".
        if (maxDiff != -1 && System.currentTimeMillis() - lastSync > maxDiff) { // -1 means disabled
            ComplianceViolation existingViolation = null;
            for (ComplianceViolation oldViolation : oldViolations) {
                if (oldViolation.getType().equals(criterion.getCriteriaKey())) {
                    existingViolation = oldViolation;
                    break;
                }
            }
            if (existingViolation == null) {
                ComplianceViolation newViolation = new ComplianceViolation();
                newViolation.setType(criterion.getCriteriaKey());
                newViolation.setDevice(device);
                if (lastSync == 0) {
                    newViolation.setInfo("no initial sync");
                } else {
                    newViolation.setInfo("> " + millisecondsToDescription(maxDiff));
                }
                changedViolations.addViolationToAdd(newViolation);
            } else {
                String newInfo;
                if (lastSync == 0) {
                    newInfo = "no initial sync";
                } else {
                    newInfo = "> " + millisecondsToDescription(maxDiff);
                }
                // Replacement happens when the text switches between the never-synced and
                // over-limit forms, or when the limit changes. Each replacement gives the
                // violation a new insert date in checkDevice.
                if (!newInfo.equals(existingViolation.getInfo())) {
                    // info changed -> replace the existing violation by a new one
                    ComplianceViolation newViolation = new ComplianceViolation();
                    newViolation.setType(criterion.getCriteriaKey());
                    newViolation.setDevice(device);
                    newViolation.setInfo(newInfo);
                    changedViolations.addViolationToAdd(newViolation);
                    changedViolations.addViolationToRemove(existingViolation);
                }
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
     * Same logic as the iOS app sync gap check, applied to Windows phone criteria. It uses the app
     * sync date, -1 turns it off, a device that never synced gets "no initial sync", and a changed
     * info text replaces the existing violation.
     */
    @CriteriaType(complianceCriteriaType = ComplianceCriteriaType.wp_max_app_sync_gap)
    private ViolationsToAddOrRemove checkCriterionWpMaxAppSyncGap(final ComplianceCriteria criterion, Device device,
            Set<ComplianceViolation> oldViolations) throws ComplianceCriterionCheckException {
        ViolationsToAddOrRemove changedViolations = new ViolationsToAddOrRemove();
        long maxDiff;
        try {
            maxDiff = Long.parseLong(criterion.getValue());
        } catch (NumberFormatException e) {
            throw new ComplianceCriterionCheckException("could not parse max win phone app sync gap=\"" 
                    + criterion.getValue() + "\"");
        }

        long lastSync = 0;
        Date lastAppSyncDate = device.getLastAppSyncDate();
        if (lastAppSyncDate != null) {
            lastSync = lastAppSyncDate.getTime();
        }

        if (maxDiff != -1 && System.currentTimeMillis() - lastSync > maxDiff) { // -1 means disabled
            ComplianceViolation existingViolation = null;
            for (ComplianceViolation oldViolation : oldViolations) {
                if (oldViolation.getType().equals(criterion.getCriteriaKey())) {
                    existingViolation = oldViolation;
                    break;
                }
            }
            if (existingViolation == null) {
                ComplianceViolation newViolation = new ComplianceViolation();
                newViolation.setType(criterion.getCriteriaKey());
                newViolation.setDevice(device);
                if (lastSync == 0) {
                    newViolation.setInfo("no initial sync");
                } else {
                    newViolation.setInfo("> " + millisecondsToDescription(maxDiff));
                }
                changedViolations.addViolationToAdd(newViolation);
            } else {
                String newInfo;
                if (lastSync == 0) {
                    newInfo = "no initial sync";
                } else {
                    newInfo = "> " + millisecondsToDescription(maxDiff);
                }
                if (!newInfo.equals(existingViolation.getInfo())) {
                    // info changed -> replace the existing violation by a new one
                    ComplianceViolation newViolation = new ComplianceViolation();
                    newViolation.setType(criterion.getCriteriaKey());
                    newViolation.setDevice(device);
                    newViolation.setInfo(newInfo);
                    changedViolations.addViolationToAdd(newViolation);
                    changedViolations.addViolationToRemove(existingViolation);
                }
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
     * When the criterion requires encryption, the "Device encryption status" property must parse
     * as true. A missing property counts as compliant rather than unencrypted, so violations of
     * this type are then removed.
     */
    @CriteriaType(complianceCriteriaType = ComplianceCriteriaType.wp_encryption_active)
    private ViolationsToAddOrRemove checkCriterionWpEncryptionActive(final ComplianceCriteria criterion, Device device,
            Set<ComplianceViolation> oldViolations) throws ComplianceCriterionCheckException {
        ViolationsToAddOrRemove changedViolations = new ViolationsToAddOrRemove();

        boolean criterionViolated = false;
        String encryptionStatus = device.getPropertyValue("Device encryption status");
        if (BooleanParser.isValueTrue(criterion.getValue()) && encryptionStatus != null
                && !BooleanParser.isValueTrue(encryptionStatus)) { // compliance requires encryption active, storage is not encrypted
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
                newViolation.setInfo("unencrypted");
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
     * Same rule as the Windows phone encryption check, read from the same property name: required
     * encryption, a reported status that is not true, and no violation while the status is
     * unknown.
     */
    @CriteriaType(complianceCriteriaType = ComplianceCriteriaType.wd_encryption_active)
    private ViolationsToAddOrRemove checkCriterionWdEncryptionActive(final ComplianceCriteria criterion, Device device,
            Set<ComplianceViolation> oldViolations) throws ComplianceCriterionCheckException {
        ViolationsToAddOrRemove changedViolations = new ViolationsToAddOrRemove();

        boolean criterionViolated = false;
        String encryptionStatus = device.getPropertyValue("Device encryption status");
        if (BooleanParser.isValueTrue(criterion.getValue()) && encryptionStatus != null
                && !BooleanParser.isValueTrue(encryptionStatus)) { // compliance requires encryption active, storage is not encrypted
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
                newViolation.setInfo("unencrypted");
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
     * When the criterion requires Defender, a reported "Defender enabled" value that does not
     * parse as true gives one violation with the info "unprotected". A missing property counts as
     * compliant.
     */
    @CriteriaType(complianceCriteriaType = ComplianceCriteriaType.wd_defender_enabled)
    private ViolationsToAddOrRemove checkCriterionWdDefenderEnabled(final ComplianceCriteria criterion, Device device,
            Set<ComplianceViolation> oldViolations) throws ComplianceCriterionCheckException {
        ViolationsToAddOrRemove changedViolations = new ViolationsToAddOrRemove();

        boolean criterionViolated = false;
        String defenderStatus = device.getPropertyValue("Defender enabled");
        if (BooleanParser.isValueTrue(criterion.getValue()) && defenderStatus != null
                && !BooleanParser.isValueTrue(defenderStatus)) { // compliance requires defender enabled, defender is disabled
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
                newViolation.setInfo("unprotected");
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
     * When the criterion is true, any reported "Defender computer state" other than exactly
     * "Clean" violates it, and the reported state becomes the info. An existing violation has its
     * info rewritten in place, so a change of state updates the text without replacing the
     * violation or its insert date. A missing property counts as compliant.
     */
    @CriteriaType(complianceCriteriaType = ComplianceCriteriaType.wd_defender_computer_state_clean)
    private ViolationsToAddOrRemove checkCriterionWdDefenderComputerStateClean(final ComplianceCriteria criterion, 
            Device device, Set<ComplianceViolation> oldViolations) throws ComplianceCriterionCheckException {
        ViolationsToAddOrRemove changedViolations = new ViolationsToAddOrRemove();

        boolean criterionViolated = false;
        String defenderComputerState = device.getPropertyValue("Defender computer state");
        if (BooleanParser.isValueTrue(criterion.getValue()) && defenderComputerState != null
                && !"Clean".equals(defenderComputerState)) { // compliance requires defender computer clean state
            criterionViolated = true;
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
            for (ComplianceViolation oldViolation : oldViolations) {
                if (oldViolation.getType().equals(criterion.getCriteriaKey())) {
                    changedViolations.addViolationToRemove(oldViolation);
                }
            }
        }

        return changedViolations;
    }

    /**
     * The property reports whether the signature is out of date, so a true value breaks a
     * criterion that requires up-to-date signatures. A missing property counts as compliant.
     */
    @CriteriaType(complianceCriteriaType = ComplianceCriteriaType.wd_defender_signature_up_to_date)
    private ViolationsToAddOrRemove checkCriterionWdSignatureUpToDate(final ComplianceCriteria criterion, 
            Device device, Set<ComplianceViolation> oldViolations) throws ComplianceCriterionCheckException {
        ViolationsToAddOrRemove changedViolations = new ViolationsToAddOrRemove();

        boolean criterionViolated = false;
        String defenderSignatureOutOfDate = device.getPropertyValue("Defender signature out of date");
        if (BooleanParser.isValueTrue(criterion.getValue()) && defenderSignatureOutOfDate != null
                && BooleanParser.isValueTrue(defenderSignatureOutOfDate)) { //compliance requires signature to be up to date and its not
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
                newViolation.setInfo("Defender signature outdated");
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
     * The criterion value is ignored. Any managed state other than managed, including null,
     * produces a "not managed" violation. This is the only check checkDevice runs for unmanaged
     * devices, and it clears its violation as soon as the device reports as managed.
     */
    @CriteriaType(complianceCriteriaType = ComplianceCriteriaType.general_managed)
    private ViolationsToAddOrRemove checkCriterionGeneralManaged(final ComplianceCriteria criterion, Device device,
            Set<ComplianceViolation> oldViolations) throws ComplianceCriterionCheckException {
        ViolationsToAddOrRemove changedViolations = new ViolationsToAddOrRemove();

        if (!ManagedState.managed.equals(device.getManagedState())) {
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
            for (ComplianceViolation oldViolation : oldViolations) {
                if (oldViolation.getType().equals(criterion.getCriteriaKey())) {
                    changedViolations.addViolationToRemove(oldViolation);
                }
            }
        }

        return changedViolations;
    }

    /**
     * First asks CustomerUtils whether the scan feature is available for the group's customer and
     * this checker's cloud flag. If not, it only removes existing violations and returns before
     * the limit is parsed, so an unparsable limit does no harm in that case. Otherwise the gap is
     * measured from the scan result's date in milliseconds, -1 turns it off, and a device without
     * a scan date gets "no initial scan".
     */
    @CriteriaType(complianceCriteriaType = ComplianceCriteriaType.general_smsec_max_scan_gap)
    private ViolationsToAddOrRemove checkCriterionGeneralSmsecMaxScanGap(final ComplianceCriteria criterion, Device device,
            Set<ComplianceViolation> oldViolations) throws ComplianceCriterionCheckException {
        ViolationsToAddOrRemove changedViolations = new ViolationsToAddOrRemove();

        // The customer is reached through the device group, so the same device can change result
        // when it moves to a group of another customer.
        if (!CustomerUtils.isSmSecAvailable(device.getDeviceGroup().getCustomer(), smcInCloud)) {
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

        // Example: a limit of 604,800,000 with the last scan 8 days ago gives 691,200,000, which
        // is larger, so the criterion is violated with info "> 1 week".
        if (maxDiff != -1 && System.currentTimeMillis() - lastScan > maxDiff) { // -1 means disabled
            ComplianceViolation existingViolation = null;
            for (ComplianceViolation oldViolation : oldViolations) {
                if (oldViolation.getType().equals(criterion.getCriteriaKey())) {
                    existingViolation = oldViolation;
                    break;
                }
            }
            if (existingViolation == null) {
                ComplianceViolation newViolation = new ComplianceViolation();
                newViolation.setType(criterion.getCriteriaKey());
                newViolation.setDevice(device);
                if (lastScan == 0) {
                    newViolation.setInfo("no initial scan");
                } else {
                    newViolation.setInfo("> " + millisecondsToDescription(maxDiff));
                }
                changedViolations.addViolationToAdd(newViolation);
            } else {
                String newInfo;
                if (lastScan == 0) {
                    newInfo = "no initial scan";
                } else {
                    newInfo = "> " + millisecondsToDescription(maxDiff);
                }

                // The info switches from "no initial scan" to the over-limit text after the first
                // scan, or changes when the limit changes. Either case replaces the violation.
                if (!newInfo.equals(existingViolation.getInfo())) {
                    // info changed -> replace the existing violation by a new one
                    ComplianceViolation newViolation = new ComplianceViolation();
                    newViolation.setType(criterion.getCriteriaKey());
                    newViolation.setDevice(device);
                    newViolation.setInfo(newInfo);
                    changedViolations.addViolationToAdd(newViolation);
                    changedViolations.addViolationToRemove(existingViolation);
                }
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
     * Only a true criterion value makes a passcode required. A violation needs the device to
     * report "PasscodePresent" with a value that does not parse as true. A missing property counts
     * as compliant, and a false criterion value clears violations of this type.
     */
    @CriteriaType(complianceCriteriaType = ComplianceCriteriaType.general_passcode_present)
    private ViolationsToAddOrRemove checkCriterionGeneralPasscodePresent(final ComplianceCriteria criterion, Device device,
            Set<ComplianceViolation> oldViolations) throws ComplianceCriterionCheckException {
        ViolationsToAddOrRemove changedViolations = new ViolationsToAddOrRemove();

        boolean criterionViolated = false;

        if (BooleanParser.isValueTrue(criterion.getValue())) {  // a true criterion value means passcode must be present
            String codePresent = device.getPropertyValue("PasscodePresent");
            if (codePresent != null && !BooleanParser.isValueTrue(codePresent)) { // passcode required, passcode not set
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
            for (ComplianceViolation oldViolation : oldViolations) {
                if (oldViolation.getType().equals(criterion.getCriteriaKey())) {
                    changedViolations.addViolationToRemove(oldViolation);
                }
            }
        }

        return changedViolations;
    }

    /**
     * When encryption is required, the "Device admin encryption status" property must equal
     * "Active" exactly. Any other reported text violates it, while a missing property is
     * compliant. The info explains the status: "Default Key" becomes "default encryption key is
     * used", and any other status is lowercased, so "Inactive" becomes "inactive".
     */
    @CriteriaType(complianceCriteriaType = ComplianceCriteriaType.android_encryption_active)
    private ViolationsToAddOrRemove checkCriterionAndroidEncryptionActive(final ComplianceCriteria criterion,
            Device device, Set<ComplianceViolation> oldViolations) throws ComplianceCriterionCheckException {
        ViolationsToAddOrRemove changedViolations = new ViolationsToAddOrRemove();

        boolean criterionViolated = false;
        String encryptionStatus = device.getPropertyValue("Device admin encryption status");
        if (BooleanParser.isValueTrue(criterion.getValue()) && encryptionStatus != null
                && !encryptionStatus.equals("Active")) { // compliance requires encryption active, storage is not encrypted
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
                String info = "unencrypted";
                if (encryptionStatus != null) {
                    info = encryptionStatus.equals("Default Key") ? "default encryption key is used" : encryptionStatus.toLowerCase();
                }
                newViolation.setInfo(info);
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
     * When encryption is required, the "HardwareEncryptionCaps" property must be one of three
     * exact texts: file-level, block-level, or block-level and file-level encryption. Any other
     * reported value violates it with info "status " followed by that value. A missing property
     * counts as compliant.
     */
    @CriteriaType(complianceCriteriaType = ComplianceCriteriaType.ios_encryption_active)
    private ViolationsToAddOrRemove checkCriterionIosEncryptionActive(final ComplianceCriteria criterion, Device device,
            Set<ComplianceViolation> oldViolations) throws ComplianceCriterionCheckException {
        ViolationsToAddOrRemove changedViolations = new ViolationsToAddOrRemove();

        boolean criterionViolated = false;
        String encryptionStatus = device.getPropertyValue("HardwareEncryptionCaps");
        if (BooleanParser.isValueTrue(criterion.getValue()) && encryptionStatus != null
                && !encryptionStatus.equals("File-level encryption") && !encryptionStatus.equals("Block-level encryption")
                && !encryptionStatus.equals("Block-level and file-level encryption")) {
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
                newViolation.setInfo(encryptionStatus == null ? "unencrypted" : "status " + encryptionStatus);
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

    @CriteriaType(complianceCriteriaType = ComplianceCriteriaType.general_voice_roaming_enabled)
    private ViolationsToAddOrRemove checkCriterionGeneralVoiceRoamingEnabled(final ComplianceCriteria criterion,
            Device device, Set<ComplianceViolation> oldViolations) throws ComplianceCriterionCheckException {
        // Ignores the criterion value and all device state, so this check can only ever return
        // removals.
        ViolationsToAddOrRemove changedViolations = new ViolationsToAddOrRemove();

        // this criterion is no longer checked, existing violations of it are removed
        for (ComplianceViolation oldViolation : oldViolations) {
            if (oldViolation.getType().equals(criterion.getCriteriaKey())) {
                changedViolations.addViolationToRemove(oldViolation);
            }
        }

        return changedViolations;
    }

    /**
     * A true criterion value requires locating to be allowed. Unlike most property checks, a
     * missing "locateAllowed" property also violates it, with info "unsupported". A reported value
     * that does not parse as true gives "not allowed". A false criterion value clears violations
     * of this type.
     */
    @CriteriaType(complianceCriteriaType = ComplianceCriteriaType.ios_app_locate_active)
    private ViolationsToAddOrRemove checkCriterionIosAppLocateActive(final ComplianceCriteria criterion, Device device,
            Set<ComplianceViolation> oldViolations) throws ComplianceCriterionCheckException {
        ViolationsToAddOrRemove changedViolations = new ViolationsToAddOrRemove();

        boolean criterionViolated = false;
        String appLocateStatus = device.getPropertyValue("locateAllowed");
        if (BooleanParser.isValueTrue(criterion.getValue())) { // compliance requires app locate to be allowed
            if (appLocateStatus == null) {
                criterionViolated = true; // device does not report it
            } else if (!BooleanParser.isValueTrue(appLocateStatus)) {
                criterionViolated = true; // devices does report it but its off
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
            for (ComplianceViolation oldViolation : oldViolations) {
                if (oldViolation.getType().equals(criterion.getCriteriaKey())) {
                    changedViolations.addViolationToRemove(oldViolation);
                }
            }
        }

        return changedViolations;
    }

    /**
     * Starts with the same availability test as the scan gap check. When the criterion does not
     * allow malware and the scan result reports a malicious count above zero, each scan detail of
     * threat type threat becomes its own violation. The info is the detail's name, a space, and
     * its identifier in brackets, with a trailing space, for example "Tool (org.sample.tool) ".
     * Old violations are matched against these strings exactly, so a detail that leaves the scan
     * result removes its violation.
     */
    @CriteriaType(complianceCriteriaType = ComplianceCriteriaType.general_smsec_malware_allowed)
    private ViolationsToAddOrRemove checkCriterionGeneralSmsecMalwareAllowed(final ComplianceCriteria criterion,
            Device device, Set<ComplianceViolation> oldViolations) throws ComplianceCriterionCheckException {
        ViolationsToAddOrRemove changedViolations = new ViolationsToAddOrRemove();

        if (!CustomerUtils.isSmSecAvailable(device.getDeviceGroup().getCustomer(), smcInCloud)) {
            for (ComplianceViolation oldViolation : oldViolations) {
                if (oldViolation.getType().equals(criterion.getCriteriaKey())) {
                    changedViolations.addViolationToRemove(oldViolation);
                }
            }
            return changedViolations;
        }

        List<String> malwareApps = new ArrayList<>();

        if (!BooleanParser.isValueTrue(criterion.getValue())) { // compliance requires no malware, check if there is some
            long maliciousCount = 0;
            ScanResult scanResult = device.getScanResult();
            if (scanResult != null) {
                maliciousCount = scanResult.getMaliciousCount();
            }
            // The count gates the detail scan, but the violations come only from details whose
            // type is threat. A positive count with no such details gives no violations.
            if (maliciousCount > 0 && device.getScanResult() != null) {
                Set<ScanDetail> scanDetails = device.getScanResult().getScanDetails();
                for (ScanDetail detail : scanDetails) {
                    if (detail.getThreatType() == ThreatType.threat) {
                        malwareApps.add(detail.getName() + " (" + detail.getIdentifier() + ") ");
                    }
                }
            }
        }

        // check if old violations have changed
        for (ComplianceViolation oldViolation : oldViolations) {
            if (oldViolation.getType().equals(criterion.getCriteriaKey())) {
                boolean stillFound = false;
                String violationInfo = oldViolation.getInfo();

                for (String malwareApp : malwareApps) {
                    if (violationInfo.equals(malwareApp)) {
                        stillFound = true;
                    }
                }

                // A true criterion value leaves the list empty, so this loop removes every old
                // violation of this type.
                if (!stillFound) {
                    changedViolations.addViolationToRemove(oldViolation);
                }
            }
        }

        // check if there are new violations that are not old
        for (String malwareApp : malwareApps) {
            boolean alreadyExists = false;
            for (ComplianceViolation oldViolation : oldViolations) {
                if (oldViolation.getType().equals(criterion.getCriteriaKey()) && oldViolation.getInfo().equals(malwareApp)) {
                    alreadyExists = true;
                    break;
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
     * Same logic as the malware check, gated by the scan result's suspicious count and taking only
     * details of threat type suspicious. Each one becomes a violation whose info ends with a space
     * after the bracketed identifier.
     */
    @CriteriaType(complianceCriteriaType = ComplianceCriteriaType.general_smsec_suspicious_allowed)
    private ViolationsToAddOrRemove checkCriterionGeneralSmsecSuspiciousAllowed(final ComplianceCriteria criterion,
            Device device, Set<ComplianceViolation> oldViolations) throws ComplianceCriterionCheckException {
        ViolationsToAddOrRemove changedViolations = new ViolationsToAddOrRemove();

        if (!CustomerUtils.isSmSecAvailable(device.getDeviceGroup().getCustomer(), smcInCloud)) {
            for (ComplianceViolation oldViolation : oldViolations) {
                if (oldViolation.getType().equals(criterion.getCriteriaKey())) {
                    changedViolations.addViolationToRemove(oldViolation);
                }
            }
            return changedViolations;
        }

        List<String> suspiciousApps = new ArrayList<>();

        if (!BooleanParser.isValueTrue(criterion.getValue())) { // compliance requires no suspicious, check if there are some
            long suspiciousCount = 0;
            ScanResult scanResult = device.getScanResult();
            if (scanResult != null) {
                suspiciousCount = scanResult.getSuspiciousCount();
            }
            if (suspiciousCount > 0 && device.getScanResult() != null) {
                Set<ScanDetail> scanDetails = device.getScanResult().getScanDetails();
                for (ScanDetail detail : scanDetails) {
                    if (detail.getThreatType() == ThreatType.suspicious) {
                        suspiciousApps.add(detail.getName() + " (" + detail.getIdentifier() + ") ");
                    }
                }
            }
        }

        // check if old violations have changed
        for (ComplianceViolation oldViolation : oldViolations) {
            if (oldViolation.getType().equals(criterion.getCriteriaKey())) {
                boolean stillFound = false;
                String violationInfo = oldViolation.getInfo();

                for (String suspiciousApp : suspiciousApps) {
                    if (violationInfo.equals(suspiciousApp)) {
                        stillFound = true;
                    }
                }

                // Violations whose detail is no longer in the scan result, or all of them when
                // suspicious apps are allowed, are reported for removal.
                if (!stillFound) {
                    changedViolations.addViolationToRemove(oldViolation);
                }
            }
        }

        // check if there are new violations that are not old
        for (String suspiciousApp : suspiciousApps) {
            boolean alreadyExists = false;
            for (ComplianceViolation oldViolation : oldViolations) {
                if (oldViolation.getType().equals(criterion.getCriteriaKey()) && oldViolation.getInfo().equals(suspiciousApp)) {
                    alreadyExists = true;
                    break;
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
     * Same pattern as the malware and suspicious checks, but the gate is the total number of scan
     * details of any type, not a count of unwanted apps. Only details of threat type pua become
     * violations.
     */
    @CriteriaType(complianceCriteriaType = ComplianceCriteriaType.general_smsec_unwanted_allowed)
    private ViolationsToAddOrRemove checkCriterionGeneralSmsecUnwantedAllowed(final ComplianceCriteria criterion,
            Device device, Set<ComplianceViolation> oldViolations) throws ComplianceCriterionCheckException {
        ViolationsToAddOrRemove changedViolations = new ViolationsToAddOrRemove();

        if (!CustomerUtils.isSmSecAvailable(device.getDeviceGroup().getCustomer(), smcInCloud)) {
            for (ComplianceViolation oldViolation : oldViolations) {
                if (oldViolation.getType().equals(criterion.getCriteriaKey())) {
                    changedViolations.addViolationToRemove(oldViolation);
                }
            }
            return changedViolations;
        }

        List<String> unwantedApps = new ArrayList<>();

        if (!BooleanParser.isValueTrue(criterion.getValue())) { // compliance requires no unwanted apps, check if there are some
            long puaCount = 0;
            ScanResult scanResult = device.getScanResult();
            if (scanResult != null) {
                // A scan result without a detail set counts as zero, so the loop below never reads
                // a null set.
                puaCount = scanResult.getScanDetails() == null ? 0 : scanResult.getScanDetails().size();
            }
            if (puaCount > 0 && device.getScanResult() != null) {
                Set<ScanDetail> scanDetails = device.getScanResult().getScanDetails();
                for (ScanDetail detail : scanDetails) {
                    if (detail.getThreatType() == ThreatType.pua) {
                        unwantedApps.add(detail.getName() + " (" + detail.getIdentifier() + ") ");
                    }
                }
            }
        }

        // check if old violations have changed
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

        // check if there are new violations that are not old
        for (String unwanted : unwantedApps) {
            boolean alreadyExists = false;
            for (ComplianceViolation oldViolation : oldViolations) {
                if (oldViolation.getType().equals(criterion.getCriteriaKey()) && oldViolation.getInfo().equals(unwanted)) {
                    alreadyExists = true;
                    break;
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
     * Same two permission pairs as the Android usage access check, read from properties prefixed
     * with "smsec_app.". It is skipped with removal of all its violations when the availability
     * test fails. Either pair that is relevant but not active gives one violation with a fixed
     * info text.
     */
    @CriteriaType(complianceCriteriaType = ComplianceCriteriaType.general_smsec_usage_access)
    private ViolationsToAddOrRemove checkCriterionSmsecAndroidUsageAccess(final ComplianceCriteria criterion, Device device,
            Set<ComplianceViolation> oldViolations) throws ComplianceCriterionCheckException {
        ViolationsToAddOrRemove changedViolations = new ViolationsToAddOrRemove();

        if (!CustomerUtils.isSmSecAvailable(device.getDeviceGroup().getCustomer(), smcInCloud)) {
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
            batteryOptimizationViolated = !BooleanParser.isValueTrue(batteryOptimizationActive)
                    && BooleanParser.isValueTrue(batteryOptimizationRelevant);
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
            for (ComplianceViolation oldViolation : oldViolations) {
                if (oldViolation.getType().equals(criterion.getCriteriaKey())) {
                    changedViolations.addViolationToRemove(oldViolation);
                }
            }
        }

        return changedViolations;

    }

    // ####################################################################
    // helper methods

    private void updateEasTrafficFlag(Device device, boolean easAllowed) {
        // Only switches between ALLOWED_BY_COMPLIANCE and DENIED_BY_COMPLIANCE. Any other EAS
        // state is left alone, so the compliance result never overrides it. Example: a device in
        // DENIED_BY_COMPLIANCE whose last EAS-denying violation is gone moves back to
        // ALLOWED_BY_COMPLIANCE.
        if (EASState.ALLOWED_BY_COMPLIANCE.equals(device.getEasState()) && !easAllowed) {
            device.setEasState(EASState.DENIED_BY_COMPLIANCE);
        } else if (EASState.DENIED_BY_COMPLIANCE.equals(device.getEasState()) && easAllowed) {
            device.setEasState(EASState.ALLOWED_BY_COMPLIANCE);
        }
    }

    private void updateNacFlag(Device device, boolean nacAllowed) {
        // Applies the same two-state switch to the network access control state. Other NAC states
        // stay as they are.
        if (NACState.ALLOWED_BY_COMPLIANCE.equals(device.getNacState()) && !nacAllowed) {
            device.setNacState(NACState.DENIED_BY_COMPLIANCE);
        } else if (NACState.DENIED_BY_COMPLIANCE.equals(device.getNacState()) && nacAllowed) {
            device.setNacState(NACState.ALLOWED_BY_COMPLIANCE);
        }
    }

    /**
     * Same two-state switch for container access. It returns true only when the state actually
     * flipped, and that value is passed on to the result.
     */
    private boolean updateContainerFlag(Device device, boolean containerAllowed) {
        boolean statusChanged = false;
        if (ContainerState.ALLOWED_BY_COMPLIANCE.equals(device.getContainerState()) && !containerAllowed) {
            device.setContainerState(ContainerState.DENIED_BY_COMPLIANCE);
            statusChanged = true;
        } else if (ContainerState.DENIED_BY_COMPLIANCE.equals(device.getContainerState()) && containerAllowed) {
            device.setContainerState(ContainerState.ALLOWED_BY_COMPLIANCE);
            statusChanged = true;
        }
        return statusChanged;
    }

    /**
     * Describes a duration in the coarsest unit that reaches at least one, truncating the
     * remainder. Examples: 864,000,000 (10 days) gives "1 week", 172,800,000 gives "2 days",
     * 5,400,000 (90 minutes) gives "1 hour". Anything under one hour, including negative values,
     * gives an empty string, so a gap violation then reads just "> ".
     */
    private String millisecondsToDescription(long ms) {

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
     * Returns the criteria set's switch for the device's OS platform. Any platform not listed here
     * returns false, so checkDevice removes all violations of such devices.
     */
    private boolean isCheckForPlatformEnabled(Os platform, ComplianceCriteriaSet criteriaSet) {
        if (OsPlatform.android.equals(platform.getPlatform())) {
            return criteriaSet.getAndroidEnabled();
        } else if (OsPlatform.ios.equals(platform.getPlatform())) {
            return criteriaSet.getIosEnabled();
        } else if (OsPlatform.windowsphone.equals(platform.getPlatform())) {
            return criteriaSet.getWinphoneEnabled();
        } else if (OsPlatform.windowsdesktop.equals(platform.getPlatform())) {
            return criteriaSet.getWindesktopEnabled();
        } else if (OsPlatform.androidiot.equals(platform.getPlatform())) {
            return criteriaSet.getAndroidIotEnabled();
        } else if (OsPlatform.windowsiot.equals(platform.getPlatform())) {
            return criteriaSet.getWindowsIotEnabled();
        }

        // other platforms are not checked
        return false;
    }

    /**
     * Result of a single criterion check. The check reports what to add and what to remove, and
     * checkDevice applies both to the device's violation set after all criteria have run.
     */
    private static class ViolationsToAddOrRemove {

        /**
         * Both lists start empty and are never replaced, so callers can always read them.
         */
        private List<ComplianceViolation> violationsToAdd = new ArrayList<>();
        private List<ComplianceViolation> violationsToRemove = new ArrayList<>();

        public ViolationsToAddOrRemove() {
            super();
        }

        public List<ComplianceViolation> getViolationsToAdd() {
            return violationsToAdd;
        }

        public void addViolationToAdd(ComplianceViolation violation) {
            this.violationsToAdd.add(violation);
        }

        public List<ComplianceViolation> getViolationsToRemove() {
            return violationsToRemove;
        }

        public void addViolationToRemove(ComplianceViolation violation) {
            this.violationsToRemove.add(violation);
        }
    }

    /**
     * Runtime retention is what lets the constructor find the annotation with getAnnotation. The
     * target restricts it to methods.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.METHOD)
    public @interface CriteriaType {
        /**
         * The criteria type the annotated method checks. It is the key under which the constructor
         * stores the method.
         */
        ComplianceCriteriaType complianceCriteriaType();
    }

}
