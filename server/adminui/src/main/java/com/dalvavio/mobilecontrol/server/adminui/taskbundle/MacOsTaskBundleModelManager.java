/*
 * View-scoped JSF backing bean that lets an admin build the task list of a macOS task bundle from
 * enroll, install_profile (device or user policy assignment), decommission and wipe tasks. A
 * dialog is opened by onShowTaskBundleTask, which reads request parameters into shared fields
 * (devicePolicy, userPolicy, isNewTask, index) and creates or loads tmpTask. onConfirmDialog later
 * writes that same tmpTask into tmpTaskBundle, so a confirm depends on the show call of the same
 * view having run first. The isDevicePolicySet and isUserPolicySet flags record which policy kinds
 * the bundle holds; they are set on confirm or checkTaskShow and cleared on delete. The wipe PIN
 * is decrypted into tmpWipePin for the dialog and encrypted back on confirm.
 */
package com.dalvavio.mobilecontrol.server.adminui.taskbundle;

import com.dalvavio.mobilecontrol.server.adminui.util.Utilities;
import com.dalvavio.mobilecontrol.server.commons.errorhandling.ErrorEvent;
import com.dalvavio.mobilecontrol.server.tools.aes.DecryptionException;
import com.dalvavio.mobilecontrol.server.tools.aes.EncryptionException;
import com.dalvavio.mobilecontrol.server.commons.managedobject.ManagedObjectUtils;
import com.dalvavio.mobilecontrol.server.commons.managedobject.macospolicy.MacOsPolicy;
import com.dalvavio.mobilecontrol.server.commons.managedobject.macospolicy.MacOsPolicyType;
import com.dalvavio.mobilecontrol.server.commons.managedobject.taskbundle.TaskBundleTask;
import com.dalvavio.mobilecontrol.server.tools.BooleanParser;
import com.dalvavio.mobilecontrol.server.commons.transition.TransitionType;
import com.dalvavio.mobilecontrol.server.session.service.managedobject.macospolicy.MacOsPolicyService;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import javax.annotation.PostConstruct;
import javax.faces.application.FacesMessage;
import javax.faces.context.FacesContext;
import javax.faces.view.ViewScoped;
import javax.inject.Inject;
import javax.inject.Named;

import org.jboss.logging.Logger;
import org.primefaces.component.datatable.DataTable;

@Named("macOsTaskBundleModelManager")
@ViewScoped
public class MacOsTaskBundleModelManager extends AbstractTaskBundleModelManager {

    /**
     * Supplies the candidate policies, filtered by MacOsPolicyType, for the assign-policy dialog.
     */
    @Inject
    private MacOsPolicyService macOsPolicyService;

    private static final long serialVersionUID = 7380804042807991244L;
    private static final Logger LOGGER_SUB = Logger.getLogger(MacOsTaskBundleModelManager.class);
    /*
     * macOS policies to assign
     */
    protected List<MacOsPolicy> macOsPoliciesToAssign;
    /**
     * Preselected when an existing task is loaded or when exactly one candidate exists, and reset
     * to null after every assign-policy confirm.
     */
    protected MacOsPolicy selectedMacOsPolicyToAssign;
    /**
     * devicePolicy and userPolicy are re-read from the request on every show; an install_profile
     * dialog is prepared only when exactly one of them is true.
     */
    protected boolean devicePolicy;
    protected boolean userPolicy;
    /**
     * Raw request string naming a task's position in tmpTaskBundle's list; it is parsed only when
     * an existing task is loaded.
     */
    protected String index;
    /**
     * Set when the bundle gains or shows an install_profile task marked as a device policy, and
     * cleared when such a task is deleted; isUserPolicySet follows the same rules for user
     * policies.
     */
    protected boolean isDevicePolicySet;
    protected boolean isUserPolicySet;
    /**
     * Computed once in init: true when at least one DEP profile references tmpTaskBundle.
     */
    protected boolean usedAsDEPTaskBundle;
    // Temporary wipe Pin
    protected String tmpWipePin;
    // True when the stored wipe PIN of the opened task could not be decrypted
    protected boolean wipePinUnreadable;

    @PostConstruct
    public void init() {
        LOGGER_SUB.debug("init()");
        initializeExistingTaskBundles();
        usedAsDEPTaskBundle = false;
        // The count decides the flag, e.g. 2 referencing profiles give true and 0 keeps the false
        // set just above.
        long appleDepProfiles = taskBundleService.countProfilesWithReferencedTaskBundle(tmpTaskBundle);
        usedAsDEPTaskBundle = appleDepProfiles > 0L;
    }

    public String onShowTaskBundleTask(String taskType) {
        LOGGER_SUB.debug("onShowTaskBundleTask(" + taskType + ")");
        // taskType must match a TransitionType constant name exactly; any other string makes
        // valueOf throw IllegalArgumentException before any state changes.
        selectedTransitionType = TransitionType.valueOf(taskType);

        Map<String, String> paramMap = FacesContext.getCurrentInstance().getExternalContext()
                        .getRequestParameterMap();

        devicePolicy = BooleanParser.isValueTrue(paramMap.get("macOsDevicePolicy"));
        userPolicy = BooleanParser.isValueTrue(paramMap.get("macOsUserPolicy"));
        isNewTask = BooleanParser.isValueTrue(paramMap.get("createNew"));
        // Kept as a string; createOrLoadTaskBundleTask parses it only for existing tasks.
        index = paramMap.get("smc_param_objectId");

        switch (selectedTransitionType) {
            case enroll:
                createOrLoadTaskBundleTask("taskbundles_bundles_typeDescr_enroll", selectedTransitionType);
                break;
            case install_profile:
                // If both flags or neither are true, no dialog is prepared and tmpTask keeps
                // whatever the previous dialog left in it.
                if (devicePolicy && !userPolicy) {
                    // assignPolicy dialog for device policy
                    showTaskBundleTaskAssignPolicy(MacOsPolicyType.device);
                } else if (userPolicy && !devicePolicy) {
                    // assignPolicy dialog for user policy
                    showTaskBundleTaskAssignPolicy(MacOsPolicyType.user);
                }
                break;
            case decommission:
                // Create tmpTask
                createOrLoadTaskBundleTask("taskbundles_bundles_typeDescr_decommission", selectedTransitionType);
                break;
            case wipe:
                // Create tmpTask
                createOrLoadTaskBundleTask("taskbundles_bundles_typeDescr_wipe", selectedTransitionType);
                // The decrypted PIN is held in tmpWipePin for the dialog. If decryption fails,
                // tmpWipePin is cleared and the stored PIN is kept unless a new one is entered.
                wipePinUnreadable = false;
                // Decryption runs after createOrLoadTaskBundleTask, so it reads the PIN of the
                // task just created or loaded.
                try {
                    tmpWipePin = ManagedObjectUtils.getDecrypedContent(
                                    "wipePin", tmpTaskBundle, tmpTask,
                                    mdmSystemConfiguration);
                } catch (DecryptionException e) {
                    tmpWipePin = null;
                    wipePinUnreadable = true;
                    // The random id appears in both the log line and the fired ErrorEvent, so the
                    // two can be matched.
                    String errid = UUID.randomUUID().toString();
                    String msg = "could not dencrypt message for customer " + tmpTaskBundle.getCustomer();
                    LOGGER_SUB.error(String.format("%s: %s", "[id=" + errid + "] " + msg, e.getMessage()));
                    LOGGER_SUB.debug("Stacktrace of caught error", e);
                    errorEvents.fire(new ErrorEvent(e, new Date(),
                                    sessionInformation.getLoggedInCustomerName(),
                                    sessionInformation.getLoggedInUserName(),
                                    null,
                                    ErrorEvent.Severity.HIGH, msg,
                                    ErrorEvent.ErrorCategory.OTHER,
                                    errid));

                    // The user only sees a generic error; the details go to the log and the error
                    // event.
                    Utilities.addGlobalMessageToContext("error_occurred", FacesMessage.SEVERITY_ERROR);
                }
            default:
                break;
        }

        // Always returns an empty string, whatever branch ran.
        return "";
    }

    /**
     * @see com.dalvavio.mobilecontrol.server.adminui.taskbundle.AbstractTaskBundleModelManager.createOrLoadTaskBundleTask()
     */
    @Override
    protected void createOrLoadTaskBundleTask(String titleMessage, TransitionType type) {

        // The localized title serves as the dialog header and as the name of a newly created task.
        headertxt = Utilities
                        .getLocalizedMessage(titleMessage);

        if (isNewTask) {
            tmpTask = new TaskBundleTask();
            tmpTask.setName(headertxt);
            tmpTask.setTransitionType(type);
            tmpTask.setInsertedBy(sessionInformation.getLoggedInUserName());
            // Only one marker property is written, and devicePolicy wins when both flags are true;
            // checkTaskShow and onDeleteTask read this marker back.
            if (devicePolicy) {
                tmpTask.setProperty("macOsDevicePolicy", "true", sessionInformation.getLoggedInUserName());
            } else if (userPolicy) {
                tmpTask.setProperty("macOsUserPolicy", "true", sessionInformation.getLoggedInUserName());
            }
        } else {
            // Without an index, tmpTask is left as the previous dialog set it.
            if (index == null) {
                LOGGER_SUB.error("clould not load task bundle task, index is null");
                return;
            }
            try {
                // The index is zero-based, so "2" loads the third task; the loaded element itself
                // becomes tmpTask, so later edits change the bundle's task directly. A non-numeric
                // value is only logged and tmpTask stays unchanged.
                int taskIndex = Integer.parseInt(index);
                tmpTask = tmpTaskBundle.takeTaskBundleTasksList().get(taskIndex);
            } catch (NumberFormatException e) {
                LOGGER_SUB.error(String.format("%s: %s",
                                "could not parse index from task bundle task:" + index, e.getMessage()));
            }
        }
    }

    /**
     * No consistency checks are done for macOS task bundles; always returns true.
     */
    @Override
    protected boolean checkTaskbundleConsistency() {
        // Because this returns true, the base class never sees a consistency failure for a macOS
        // bundle.
        return true;
    }

    /**
     * macOS task bundles contain no Dalvavio container policy assignment; always
     * returns false.
     */
    @Override
    public boolean isDalvavioContainerPolicyAssignmentExisting() {
        return false;
    }

    /**
     * Tasks of macOS task bundles are never invalid for a Dalvavio container
     * enrollment; always returns false.
     */
    @Override
    protected boolean isTaskInvalidForDalvavioContainerEnrollment(TaskBundleTask task) {
        return false;
    }

    /**
     * @see com.dalvavio.mobilecontrol.server.adminui.taskbundle.AbstractTaskBundleModelManager.getNameByIdentifier(String,
     *      String)
     */
    @Override
    public String getNameByIdentifier(String type, String identifier) {
        // Only uninstall_app identifiers are resolved to an app name; every other type returns the
        // identifier unchanged.
        if (TransitionType.uninstall_app.toString().equals(type)) {
            return getAppNameByIdentifier(identifier);
        }
        return identifier;
    }

    /**
     * User clicked the Confirm button in the task dialog. Dispatch.
     */
    @Override
    public void onConfirmDialog() {

        // A failed validation returns before both the type handler and super.onConfirmDialog, so
        // nothing is saved and the error message stays on the dialog.
        if (!validateSelection()) {
            return;
        }
        switch (selectedTransitionType) {
            case enroll:
                onConfirmDialogEnroll();
                break;
            case install_profile:
                onConfirmDialogAssignPolicy();
                break;
            case decommission:
                onConfirmDialogDecommission();
                break;
            case wipe:
                onConfirmDialogWipe();
                break;
            default:
                break;
        }

        // The base step runs only after the type-specific handler has stored tmpTask and updated
        // the flags.
        super.onConfirmDialog();
    }

    public boolean isTaskDeleteDisabled(Integer taskIndex) {
        // the first task should be disabled if an ssp enrollment package exists.
        if (0 == taskIndex && usedAsSspEnrollmentPackage) {
            return true;
        }
        return false;
    }

    /*
     * *************************************************************************
     * task: assign policy *
     * *************************************************************************
     */

    protected void showTaskBundleTaskAssignPolicy(MacOsPolicyType policyType) {
        // A one-element list, so listByType returns policies of just the requested kind.
        List<MacOsPolicyType> types = new ArrayList<>();
        types.add(policyType);
        if (MacOsPolicyType.device.equals(policyType)) {
            createOrLoadTaskBundleTask("taskbundles_bundles_typeDescr_macos_assignDevicePolicy",
                            selectedTransitionType);
        } else if (MacOsPolicyType.user.equals(policyType)) {
            createOrLoadTaskBundleTask("taskbundles_bundles_typeDescr_macos_assignUserPolicy",
                            selectedTransitionType);
        }
        macOsPoliciesToAssign = macOsPolicyService.listByType(types);
        // An existing task preselects its stored policy; a new task preselects the only candidate
        // if there is exactly one, and otherwise nothing, which makes
        // validateSelectionAssignPolicy block the confirm until the user picks one.
        if (!isNewTask) {
            setSelectedMacOsPolicyFromTask();
        } else if (macOsPoliciesToAssign.size() == 1) {
            selectedMacOsPolicyToAssign = macOsPoliciesToAssign.get(0);
        } else {
            selectedMacOsPolicyToAssign = null;
        }
    }

    protected void setSelectedMacOsPolicyFromTask() {
        LOGGER_SUB.info("setSelectedMacOsPolicyFromTask()");
        // Get policy id from task:
        Long managedObjectId = null;
        // managedObjectId stays null when the task has no managed object yet.
        if (tmpTask.getManagedObject() != null) {
            managedObjectId = tmpTask.getManagedObject().getManagedObjectId();
        }
        // Only install_profile has a policy lookup; other types leave the selection untouched.
        switch (selectedTransitionType) {
            case install_profile:
                selectedMacOsPolicyFromTaskAssignPolicy(managedObjectId);
                break;
            default:
                break;
        }
    }

    protected void selectedMacOsPolicyFromTaskAssignPolicy(Long managedObjectId) {
        // Linear search by id over the listed candidates; if none matches, the current selection
        // is left as it is.
        Optional<MacOsPolicy> result = macOsPoliciesToAssign.stream()
                        .filter(prof -> prof.getManagedObjectId().equals(managedObjectId)).findFirst();
        if (result.isPresent()) {
            selectedMacOsPolicyToAssign = result.get();
        }
    }

    /**
     * Validate the user's selection for the given task type. Display any errors at
     * the dialog itself
     *
     * @return TRUE if the selection is valid
     */
    protected boolean validateSelection() {

        // Only install_profile needs a check; every other type passes.
        switch (selectedTransitionType) {
            case install_profile:
                return validateSelectionAssignPolicy();
            default:
                return true;
        }
    }

    /**
     * Confirm Dialog. The user has clicked the confirm button - save the task to
     * the list now.
     */
    protected void onConfirmDialogEnroll() {
        // Only new tasks are positioned and appended, and they set isEnrollSet; a loaded task is
        // already in the list.
        if (isNewTask) {
            setPositionForNewTask();
            tmpTaskBundle.addTaskBundleTask(tmpTask);
            isEnrollSet = true;
        }
    }

    /**
     * Confirm assign a policy. The user has clicked the confirm button - save the
     * task to the list now.
     */
    protected void onConfirmDialogAssignPolicy() {
        // Assigned before the new/existing check, so editing a loaded task also replaces its
        // policy.
        tmpTask.setManagedObject(selectedMacOsPolicyToAssign);
        if (isNewTask) {
            setPositionForNewTask();
            tmpTaskBundle.addTaskBundleTask(tmpTask);
            if (devicePolicy) {
                isDevicePolicySet = true;
            } else if (userPolicy) {
                isUserPolicySet = true;
            }
        }
        // Cleared so the next assign dialog starts without a leftover choice.
        selectedMacOsPolicyToAssign = null;
    }

    /**
     * Decommission. The user has clicked the confirm button - save the task to the
     * list now.
     */
    protected void onConfirmDialogDecommission() {
        // Same pattern as enroll: only a new task is appended, and it sets isDecommissionSet.
        if (isNewTask) {
            setPositionForNewTask();
            tmpTaskBundle.addTaskBundleTask(tmpTask);
            isDecommissionSet = true;
        }
    }

    /**
     * Wipe. The user has clicked the confirm button - save the task to the list
     * now.
     */
    protected void onConfirmDialogWipe() {

        // The task is appended before the PIN is stored, so a new task is already in the bundle
        // even if encryption later fails.
        if (isNewTask) {
            setPositionForNewTask();
            tmpTaskBundle.addTaskBundleTask(tmpTask);
            isWipeSet = true;
        }
        // A stored PIN that could not be read is kept unless a new PIN was entered.
        if (wipePinUnreadable && (tmpWipePin == null || tmpWipePin.isEmpty())) {
            return;
        }
        try {
            // Encrypts tmpWipePin into the task's "wipePin" content with the logged-in user as
            // author; on failure the task stays in the list without the new PIN.
            ManagedObjectUtils.setContentEncrypted("wipePin",
                            tmpWipePin, tmpTaskBundle, tmpTask, mdmSystemConfiguration,
                            sessionInformation.getLoggedInUserName());
        } catch (EncryptionException e) {
            String errid = UUID.randomUUID().toString();
            String msg = "could not encrypt message for customer " + tmpTaskBundle.getCustomer();
            LOGGER_SUB.error(String.format("%s: %s", "[id=" + errid + "] " + msg, e.getMessage()));
            LOGGER_SUB.debug("Stacktrace of caught error", e);
            errorEvents.fire(new ErrorEvent(e, new Date(),
                            sessionInformation.getLoggedInCustomerName(),
                            sessionInformation.getLoggedInUserName(),
                            null,
                            ErrorEvent.Severity.HIGH, msg,
                            ErrorEvent.ErrorCategory.OTHER,
                            errid));

            Utilities.addGlobalMessageToContext("error_occurred", FacesMessage.SEVERITY_ERROR);
        }
    }

    /**
     * Validate the user's selection for the given task type. Check if a policy was
     * selected. Display any errors at the dialog itself
     *
     * @return TRUE if all parameters are valid
     */
    protected boolean validateSelectionAssignPolicy() {

        // check that a policy has been chosen
        if (selectedMacOsPolicyToAssign == null) {
            // Shown as a global message, and the false return keeps onConfirmDialog from saving.
            Utilities.addGlobalMessageToContext("policy_not_given",
                            FacesMessage.SEVERITY_ERROR);
            return false;
        }

        // policy chosen - continue
        return true;
    }

    @Override
    protected void checkTaskShow(TaskBundleTask task) {
        // The base check runs first; then the marker property of an install_profile task sets the
        // matching flag, with the device marker checked first.
        super.checkTaskShow(task);
        switch (task.getTransitionType()) {
            case install_profile:
                if (BooleanParser.isValueTrue(task.getPropertyValue("macOsDevicePolicy"))) {
                    isDevicePolicySet = true;
                } else if (BooleanParser.isValueTrue(task.getPropertyValue("macOsUserPolicy"))) {
                    isUserPolicySet = true;
                }
                break;
            default:
                break;
        }
    }

    @Override
    public String onDeleteTask(Integer taskIndex) {
        // The flag check reads tmpTask after the base deletion, so which flag is cleared depends
        // on the task that tmpTask holds at that point.
        super.onDeleteTask(taskIndex);
        if (TransitionType.install_profile.equals(tmpTask.getTransitionType())) {
            if (BooleanParser.isValueTrue(tmpTask.getPropertyValue("macOsDevicePolicy"))) {
                isDevicePolicySet = false;
            } else if (BooleanParser.isValueTrue(tmpTask.getPropertyValue("macOsUserPolicy"))) {
                isUserPolicySet = false;
            }
        }
        return "";
    }

    /*
     * **************************************************
     * getter & setter *
     * **************************************************
     */

    public boolean isUsedAsDEPTaskBundle() {
        return usedAsDEPTaskBundle;
    }

    /**
     * @see com.dalvavio.mobilecontrol.server.adminui.taskbundle.AbstractTaskBundleModelManager.checkAssignmentUniquenessOfContainerPolicies(TaskBundleTask)
     */
    @Override
    boolean checkAssignmentUniquenessOfContainerPolicies(TaskBundleTask task) {
        // Always false for macOS bundles, whatever task is passed.
        return false;
    }

    @Override
    void initializeTaskTableVariable() {
        // Only install_profile binds dialogTable, looked up by the client id of the policy table
        // in the dialog form; other types leave dialogTable as it was.
        switch (selectedTransitionType) {
            case install_profile:
                dialogTable = (DataTable) FacesContext.getCurrentInstance().getViewRoot().findComponent(
                                "showTaskBundleDialogForm:assignMacOsPoliciesTable");
                break;
            default:
                break;
        }
    }

    /**
     * Bound to the dialog's policy table and refilled on every assign-policy show.
     */
    public List<MacOsPolicy> getMacOsPoliciesToAssign() {
        return macOsPoliciesToAssign;
    }

    public void setMacOsPoliciesToAssign(List<MacOsPolicy> macOsPoliciesToAssign) {
        this.macOsPoliciesToAssign = macOsPoliciesToAssign;
    }

    public MacOsPolicy getSelectedMacOsPolicyToAssign() {
        return selectedMacOsPolicyToAssign;
    }

    public void setSelectedMacOsPolicyToAssign(MacOsPolicy selectedMacOsPolicyToAssign) {
        this.selectedMacOsPolicyToAssign = selectedMacOsPolicyToAssign;
    }

    /**
     * Read by the page to see whether the bundle already has a device-policy assignment.
     */
    public boolean isDevicePolicySet() {
        return isDevicePolicySet;
    }

    public void setDevicePolicySet(boolean isDevicePolicySet) {
        this.isDevicePolicySet = isDevicePolicySet;
    }

    public boolean isUserPolicySet() {
        return isUserPolicySet;
    }

    public void setUserPolicySet(boolean isUserPolicySet) {
        this.isUserPolicySet = isUserPolicySet;
    }

    /**
     * Bound to the wipe dialog's PIN field; the value held here at confirm time is what
     * onConfirmDialogWipe encrypts.
     */
    public String getTmpWipePin() {
        return tmpWipePin;
    }

    public void setTmpWipePin(String tmpWipePin) {
        this.tmpWipePin = tmpWipePin;
    }

}
