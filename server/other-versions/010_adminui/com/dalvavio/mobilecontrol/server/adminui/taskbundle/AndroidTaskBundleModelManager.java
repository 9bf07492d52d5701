/*
 * Backs the Android task bundle editor page: it opens a dialog for a chosen transition type, fills
 * the lists of profiles and apps that dialog offers, checks the user's pick, stores it on the
 * pending task and adds new tasks to the bundle being edited. Control always runs in two steps:
 * onShowTaskBundleTask prepares tmpTask and the picklists, then onConfirmDialog validates and runs
 * a confirm method for the same type. The selection fields are state shared between those two
 * steps, and the confirm methods clear them afterwards. Consistency checks keep approved Android
 * for Work (AFW) tasks apart from ordinary app and policy tasks, and allow at most one container
 * policy and one SMSec policy per bundle.
 */
package com.dalvavio.mobilecontrol.server.adminui.taskbundle;

import com.dalvavio.mobilecontrol.server.adminui.settings.SspSettingsBean;
import com.dalvavio.mobilecontrol.server.adminui.util.ProfileContainer;
import com.dalvavio.mobilecontrol.server.adminui.util.Utilities;
import com.dalvavio.mobilecontrol.server.commons.afw.ApprovedAfwApp;
import com.dalvavio.mobilecontrol.server.commons.customer.Customer;
import com.dalvavio.mobilecontrol.server.commons.customer.CustomerUtils;
import com.dalvavio.mobilecontrol.server.commons.customer.Customer_;
import com.dalvavio.mobilecontrol.server.commons.customer.sspconfig.SSPProvisioningConfig;
import com.dalvavio.mobilecontrol.server.commons.device.installedapp.InstalledApp;
import com.dalvavio.mobilecontrol.server.commons.managedobject.ManagedObject;
import com.dalvavio.mobilecontrol.server.commons.managedobject.ManagedObjectType;
import com.dalvavio.mobilecontrol.server.commons.managedobject.androidprofile.AndroidProfile;
import com.dalvavio.mobilecontrol.server.commons.managedobject.androidprofile.AndroidProfileType;
import com.dalvavio.mobilecontrol.server.commons.managedobject.app.App;
import com.dalvavio.mobilecontrol.server.commons.managedobject.app.AppContainer;
import com.dalvavio.mobilecontrol.server.commons.managedobject.taskbundle.TaskBundleTask;
import com.dalvavio.mobilecontrol.server.tools.BooleanParser;
import com.dalvavio.mobilecontrol.server.commons.transition.TransitionType;
import com.dalvavio.mobilecontrol.server.commons.transition.TransitionUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.annotation.PostConstruct;
import javax.faces.application.FacesMessage;
import javax.faces.model.SelectItem;
import javax.faces.view.ViewScoped;
import javax.inject.Inject;
import javax.inject.Named;

import org.apache.commons.lang3.StringUtils;
import org.jboss.logging.Logger;

/**
 * Named view-scoped CDI bean, so one instance lives for as long as the user stays on the same
 * view, and its selections survive between the show and confirm requests.
 */
@Named(value = "androidTaskBundleModelManager")
@ViewScoped
public class AndroidTaskBundleModelManager extends AbstractTaskBundleModelManager {
    private static final long serialVersionUID = 1603931611662820658L;

    private static final Logger LOGGER_SUB = Logger.getLogger(AndroidTaskBundleModelManager.class);

    /**
     * Install candidates are AndroidProfile entities matched by managed object id, while removal
     * candidates are ProfileContainer entries matched by identifier string.
     */
    protected List<AndroidProfile> androidProfilesToInstall;
    /**
     * Built from Utilities.getListOfAllUniqueProfiles in init and built again each time the
     * uninstall profile dialog opens; getProfileNameByIdentifier searches it, so it must not be
     * null.
     */
    protected List<ProfileContainer> androidProfilesToRemove;
    protected AndroidProfile selectedAndroidProfileToInstall;
    protected ProfileContainer selectedAndroidProfileToRemove;

    /**
     * Filled only when an install app dialog opens in afwApp mode; the lookup that restores an
     * existing AFW install task searches it.
     */
    protected List<ApprovedAfwApp> afwAppsToInstall;
    protected ApprovedAfwApp selectedAndroidAfwAppToInstall;

    /**
     * Starts false and is set to true only in init; nothing in this class sets it back to false
     * except the setter.
     */
    protected boolean afwAvailable;
    @Inject
    protected SspSettingsBean sspSettingsBean;
    /**
     * True when SSP customers exist and this bundle holds an AFW configuration policy that an SSP
     * provisioning config refers to; isTaskDeleteDisabled uses it to keep the last such policy in
     * the bundle.
     */
    protected boolean usedAsSspAfwTaskBundle;

    /**
     * Read and written only through its accessors in this class.
     */
    protected boolean isAfwTaskBundle;

    /**
     * Like afwAvailable, these availability flags are computed once in init from the current
     * customer.
     */
    protected boolean knoxAvailable = false;
    protected boolean smSecAvailable = false;

    /**
     * Selection fields bound by the dialogs; the confirm methods copy them into tmpTask and then
     * set them to null.
     */
    protected App selectedAndroidAppToInstall;
    protected AppContainer
            selectedAndroidAppToRemove;

    @PostConstruct
    public void init() {
        // Existing bundles are initialized first, since the last step of init reads tmpTaskBundle
        // through isTaskBundleAfwTaskBundleAndInUse.
        LOGGER_SUB.debug("init()");
        initializeExistingTaskBundles();
        usedAsSspAfwTaskBundle = false;

        // Knox, AFW & SMSec availability
        Customer tmpCustomer = customerService.get(sessionInformation.getCurrentCustomerId(),
                Customer_.customerProperties);
        // Each flag is switched on either when the MTA is working in its own account, whatever the
        // customer's licenses, or when the customer check passes.
        if (sessionInformation.isMtaWorkingInMtaAccount() || CustomerUtils.isKnoxLicenseAvailable(tmpCustomer)) {
            knoxAvailable = true;
        }

        if (sessionInformation.isMtaWorkingInMtaAccount() || CustomerUtils.isAfwConfigured(tmpCustomer)) {
            afwAvailable = true;
        }

        if (sessionInformation.isMtaWorkingInMtaAccount()
                || CustomerUtils.isSmSecAvailable(tmpCustomer, systemProperties.isCentralBackend())) {
            smSecAvailable = true;
        }

        // The false argument is passed on to the utility unchanged.
        androidProfilesToRemove = Utilities.getListOfAllUniqueProfiles(deviceService,
                androidProfileService,
                iosProfileService,
                platform,
                false);

        // The && short-circuits, so with no SSP customers the bundle is never scanned and the flag
        // stays false.
        usedAsSspAfwTaskBundle = !sspCustomers.isEmpty() && isTaskBundleAfwTaskBundleAndInUse();

    }

    public String onShowTaskBundleTask(String taskType) {
        LOGGER_SUB.debug("onShowTaskBundleTask(" + taskType + ")");
        // TransitionType.valueOf throws IllegalArgumentException for a string that is not an enum
        // constant name. For example "install_app" selects showTaskBundleTaskInstallApp.
        selectedTransitionType = TransitionType.valueOf(taskType);
        switch (selectedTransitionType) {
            case enroll:
                // Types with no selection to make only need the task created or loaded under a
                // localized name key.
                createOrLoadTaskBundleTask("taskbundles_bundles_typeDescr_enroll", selectedTransitionType);
                break;
            case install_profile:
                showTaskBundleTaskInstallProfile();
                break;
            case uninstall_profile:
                showTaskBundleTaskUninstallProfile();
                break;
            case install_app:
                showTaskBundleTaskInstallApp();
                break;
            case uninstall_app:
                showTaskBundleTaskUninstallApp();
                break;
            case send_msg:
                showTaskBundleTaskSendMessage();
                break;
            case decommission:
                createOrLoadTaskBundleTask("taskbundles_bundles_typeDescr_decommission", selectedTransitionType);
                break;
            case wipe:
                createOrLoadTaskBundleTask("taskbundles_bundles_typeDescr_wipe", selectedTransitionType);
                break;
            case container_lock:
                createOrLoadTaskBundleTask("taskbundles_bundles_typeDescr_container_lock", selectedTransitionType);
                break;
            case container_unlock:
                createOrLoadTaskBundleTask("taskbundles_bundles_typeDescr_container_unlock", selectedTransitionType);
                break;
            case container_remove_all_settings:
                createOrLoadTaskBundleTask("taskbundles_bundles_typeDescr_container_remove_all_settings",
                        selectedTransitionType);
                break;
            case container_reset_password:
                createOrLoadTaskBundleTask("taskbundles_bundles_typeDescr_container_reset_password",
                        selectedTransitionType);
                break;
            case trigger_smsec_scan_now:
                createOrLoadTaskBundleTask("taskbundles_bundles_typeDescr_trigger_smsec_scan", selectedTransitionType);
                break;
            // Any other type is logged and skipped, so tmpTask and the picklists keep whatever the
            // previous dialog left in them.
            default:
                LOGGER_SUB.warn("Transition type \"" + selectedTransitionType + "\" is not supported in TaskBundle");
                break;
        }
        return "";
    }

    public void onConfirmDialog() {
        // Only the install_profile branch can set this to false, and that value keeps the dialog
        // open through showDialog.
        boolean checkVal = true;

        // A failed validation has already queued an error message; returning here leaves
        // showDialog unchanged and the pending task untouched.
        if (!validateSelection()) {
            return;
        }

        switch (selectedTransitionType) {
            case enroll:
                onConfirmDialogEnroll();
                break;
            case install_profile:
                checkVal = onConfirmDialogInstallProfile();
                break;
            case uninstall_profile:
                onConfirmDialogUninstallProfile();
                break;
            case install_app:
                onConfirmDialogInstallApp();
                break;
            case uninstall_app:
                onConfirmDialogUninstallApp();
                break;
            case send_msg:
                // A blank message is rejected here rather than in validateSelection, and this
                // return also skips the showDialog update.
                if (StringUtils.isBlank(tmpSendMessage)) {
                    Utilities.addGlobalMessageToContext("message_empty", FacesMessage.SEVERITY_ERROR);
                    return;
                }
                onConfirmDialogSendMessage();
                break;
            case decommission:
                onConfirmDialogDecommission();
                break;
            case wipe:
                onConfirmDialogWipe();
                break;
            // The container lock, unlock and reset password types and the SMSec scan type need
            // nothing beyond appending the new task.
            case container_lock:
                onConfirmDialogContainer();
                break;
            case container_unlock:
                onConfirmDialogContainer();
                break;
            case container_remove_all_settings:
                onConfirmDialogContainerRemoveAllSettings();
                break;
            case container_reset_password:
                onConfirmDialogContainer();
                break;
            case trigger_smsec_scan_now:
                onConfirmDialogContainer();
                break;
            default:
                break;
        }

        // For example, when a second SMSec policy is refused, checkVal is false, showDialog
        // becomes true and the dialog stays open for another choice.
        showDialog = !checkVal;
    }

    public boolean isTaskDeleteDisabled(Integer index) {
        // check AndroidForWork policy is consistently used with the taskbundle and only one AFW PC policy
        // exist, then deletion is prohibited. If more than one at list TaskBundle shall able to remove some of
        // the AFW policies
        if (index == 0 && usedAsSspEnrollmentPackage) {
            return true;
        }
        if (usedAsSspAfwTaskBundle) {
            // Despite the names, the lambdas below pick AndroidProfile tasks and then keep only
            // the AFW configuration profiles among them.
            Predicate<TaskBundleTask> isAndroidNormalPolicyTask = t -> t.getManagedObject() != null
                    && t.getManagedObject() instanceof AndroidProfile;
            Function<TaskBundleTask, AndroidProfile> androidProfileMapper = t -> (AndroidProfile) t
                    .getManagedObject();
            Predicate<AndroidProfile> isNormalTask = prof -> AndroidProfileType.ANDROID_FOR_WORK_CONFIGURATION
                    .equals(prof.getAndroidProfileType());

            // Counts the AFW configuration policies in the whole bundle. For example, with one
            // such policy at index 3, deleting index 3 is disabled; with two such policies, both
            // can be deleted.
            long count = tmpTaskBundle.getTaskBundleTasks().stream().filter(isAndroidNormalPolicyTask)
                    .map(androidProfileMapper).filter(isNormalTask).count();

            TaskBundleTask task = tmpTaskBundle.getTaskBundleTasks().get(index);
            // Deletion is blocked only when the task at this index is itself an AFW configuration
            // policy and it is the only one in the bundle.
            if (task.getManagedObject() != null && task.getManagedObject() instanceof AndroidProfile && AndroidProfileType.ANDROID_FOR_WORK_CONFIGURATION.equals(((AndroidProfile) task.getManagedObject()).getAndroidProfileType()) && count == 1) {
                return true;
            }

        }

        return false;
    }

    protected void onConfirmDialogContainer() {
        // Only a new task is positioned and appended; an edited existing task is not added to the
        // bundle a second time.
        if (isNewTask) {
            // The position is set before the task is added to the bundle.
            setPositionForNewTask();
            tmpTaskBundle.addTaskBundleTask(tmpTask);
        }
    }

    protected void onConfirmDialogContainerRemoveAllSettings() {
        if (isNewTask) {
            setPositionForNewTask();
            tmpTaskBundle.addTaskBundleTask(tmpTask);
            // Records that the bundle now has a remove-all-settings task, besides appending it.
            containerRemoveAllSettingsSet = true;
        }
    }

    protected void onConfirmDialogWipe() {
        if (isNewTask) {
            setPositionForNewTask();
            tmpTaskBundle.addTaskBundleTask(tmpTask);
            // Records that the bundle now has a wipe task, besides appending it.
            isWipeSet = true;
        }
    }

    protected void onConfirmDialogDecommission() {
        if (isNewTask) {
            setPositionForNewTask();
            tmpTaskBundle.addTaskBundleTask(tmpTask);
            // Records that the bundle now has a decommission task, besides appending it.
            isDecommissionSet = true;
        }
    }

    protected void onConfirmDialogSendMessage() {
        // The message text is written before tmpSendMessage is cleared, so this call still sees
        // what the user typed.
        setSendMsgContent();
        onConfirmDialogContainer();
        tmpSendMessage = null;
    }

    protected void onConfirmDialogUninstallApp() {
        // Mode "0" takes the identifier and container flag from the app chosen in the list; mode
        // "1" takes what the user typed; any other value writes no properties but the task is
        // still appended.
        if ("0".equals(selectionType)) {
            tmpTask.setProperty("appIdentifier", selectedAndroidAppToRemove.getIdentifier(),
                    sessionInformation.getLoggedInUserName());
            // The container flag is stored as the string "true" or "false", which BooleanParser
            // reads back when the task is reopened.
            tmpTask.setProperty("isContainerApp", String.valueOf(selectedAndroidAppToRemove.isContainerApp()),
                    sessionInformation.getLoggedInUserName());
        } else if ("1".equals(selectionType)) {
            tmpTask.setProperty("appIdentifier", tmpCustomIdentifier, sessionInformation.getLoggedInUserName());
            tmpTask.setProperty("isContainerApp", String.valueOf(tmpCustomContainerFlag), sessionInformation.getLoggedInUserName());
        }
        onConfirmDialogContainer();
        // Reset so the next dialog starts in list mode with no selection.
        selectedAndroidAppToRemove = null;
        tmpCustomIdentifier = null;
        tmpCustomContainerFlag = false;
        selectionType = "0";
    }

    protected void onConfirmDialogInstallApp() {

        // The afwApp flag chooses which of the two selections becomes the task's managed object.
        if (afwApp) {
            tmpTask.setManagedObject(selectedAndroidAfwAppToInstall);
        } else {
            tmpTask.setManagedObject(selectedAndroidAppToInstall);
        }

        onConfirmDialogContainer();
        // Both selections are cleared whatever the mode, so a stale pick cannot move into the next
        // dialog.
        selectedAndroidAppToInstall = null;
        selectedAndroidAfwAppToInstall = null;
    }

    protected void onConfirmDialogUninstallProfile() {

        // In list mode the profile name is stored as well; in identifier mode only the identifier
        // is stored, and getNameByIdentifier then falls back to looking the name up or to the
        // identifier itself.
        if ("0".equals(selectionType)) {
            tmpTask.setProperty("profileIdentifier", selectedAndroidProfileToRemove.getIdentifier(),
                    sessionInformation.getLoggedInUserName());
            tmpTask.setProperty("profileName", selectedAndroidProfileToRemove.getName(),
                    sessionInformation.getLoggedInUserName());
        } else if ("1".equals(selectionType)) {
            tmpTask.setProperty("profileIdentifier", tmpCustomIdentifier, sessionInformation.getLoggedInUserName());
        }
        onConfirmDialogContainer();
        selectedAndroidProfileToRemove = null;
        tmpCustomIdentifier = null;
        selectionType = "0";
    }

    protected boolean onConfirmDialogInstallProfile() {

        // The object must be set before the check, because
        // checkAssignmentUniquenessOfContainerPolicies reads it from the task.
        tmpTask.setManagedObject(selectedAndroidProfileToInstall);

        if (checkAssignmentUniquenessOfContainerPolicies(tmpTask)) {
            onConfirmDialogContainer();
            selectedAndroidProfileToInstall = null;
        } else {
            // On refusal the selection is kept, and tmpTask still carries the refused profile
            // until the user picks another one.
            Utilities.addGlobalMessageToContext("taskbundles_bundles_error_multiple_policies_of_same_kind",
                    FacesMessage.SEVERITY_ERROR);

            return false;
        }

        return true;
    }

    protected void onConfirmDialogEnroll() {
        if (isNewTask) {
            setPositionForNewTask();
            tmpTaskBundle.addTaskBundleTask(tmpTask);
            // Records that the bundle now has an enroll task, besides appending it.
            isEnrollSet = true;
        }
    }

    protected void showTaskBundleTaskSendMessage() {
        createOrLoadTaskBundleTask("taskbundles_bundles_typeDescr_message", selectedTransitionType);
        // An existing task shows its stored text; a new task starts with an empty message.
        if (!isNewTask) {
            tmpSendMessage = getSendMsgContent(tmpTask);
        } else {
            tmpSendMessage = "";
        }
    }

    protected void showTaskBundleTaskUninstallApp() {
        createOrLoadTaskBundleTask("taskbundles_bundles_typeDescr_appRemove", selectedTransitionType);

        // The dialog offers two modes: "0" picks from the app list, "1" lets the user type an
        // identifier.
        selectableAppIdentifierTypes = new ArrayList<>();
        selectableAppIdentifierTypes.add(new SelectItem("0", Utilities.getLocalizedMessage("general_apps")));
        selectableAppIdentifierTypes
                .add(new SelectItem("1", Utilities.getLocalizedMessage("general_tblhdr_identifier")));
        selectionType = "0";
        tmpCustomIdentifier = "";
        tmpCustomContainerFlag = false;

        List<InstalledApp> installedApps = deviceService.listInstalledAppsByPlatform(platform);

        // The list is built from the apps installed on devices of this platform.
        appsToRemove = appService.getListOfAllUniqueApps(platform, installedApps);

        // This must come after appsToRemove is built, because restoring the selection searches
        // that list.
        if (!isNewTask) {
            setSelectedAndroidAppFromTask();
        }
    }

    protected void showTaskBundleTaskInstallApp() {
        createOrLoadTaskBundleTask("taskbundles_bundles_typeDescr_appInstall", selectedTransitionType);
        // In afwApp mode the approved apps are listed and the task gets its AFW name; otherwise
        // the platform's apps are listed.
        if (afwApp) {
            afwAppsToInstall = afwAppService.list();
            tmpTask.setName(Utilities.getLocalizedMessage("taskbundles_bundles_typeDescr_afwAppInstall"));
        } else {
            appsToInstall = appService.listByPlatform(platform);
        }

        // The candidate list is filled first, since restoring the selection searches it.
        if (!isNewTask) {
            setSelectedAndroidAppFromTask();
        }
    }

    protected void showTaskBundleTaskUninstallProfile() {
        createOrLoadTaskBundleTask("taskbundles_bundles_typeDescr_profileRemove", selectedTransitionType);

        // The same two modes as for apps: "0" picks from the profile list, "1" takes a typed
        // identifier.
        selectableAppIdentifierTypes = new ArrayList<>();
        selectableAppIdentifierTypes.add(new SelectItem("0", Utilities.getLocalizedMessage("taskbundles_task_profiles")));
        selectableAppIdentifierTypes.add(new SelectItem("1", Utilities.getLocalizedMessage("general_tblhdr_identifier")));
        selectionType = "0";
        tmpCustomIdentifier = "";

        // Built again here so the list reflects profiles present when the dialog opens, not only
        // those present at init.
        androidProfilesToRemove = Utilities.getListOfAllUniqueProfiles(deviceService,
                androidProfileService,
                iosProfileService,
                platform,
                false);

        // Runs after the list is rebuilt, because the restore step searches
        // androidProfilesToRemove.
        if (!isNewTask) {
            setSelectedAndroidProfileFromTask();
        }
    }

    protected void showTaskBundleTaskInstallProfile() {
        createOrLoadTaskBundleTask("taskbundles_bundles_typeDescr_profileInstall", selectedTransitionType);
        // When a Dalvavio container enrollment exists, only container and SMSec configuration
        // profiles are offered.
        if (!isDalvavioContainerEnrollmentExisting()) {
            androidProfilesToInstall = androidProfileService.list();
        } else {
            androidProfilesToInstall = androidProfileService.listByType(
                    Arrays.asList(AndroidProfileType.DALVAVIO_CONTAINER_CONFIGURATION,
                            AndroidProfileType.SMSEC_CONFIGURATION));
        }

        // The candidate list is loaded first, since restoring the selection searches it.
        if (!isNewTask) {
            setSelectedAndroidProfileFromTask();
        }
    }

    protected String getProfileNameByIdentifier(String identifier) {
        // The first profile with an equal identifier wins. For example, if no entry has identifier
        // "x", the call returns "x" itself.
        Optional<ProfileContainer> result = androidProfilesToRemove.stream()
                .filter(prof -> prof.getIdentifier().equals(identifier)).findFirst();

        if (result.isPresent()) {
            return result.get().getName();
        }

        return identifier;
    }

    @Override
    public String getNameByIdentifier(String type, String identifier) {
        // The type string is compared with the enum constant names, so "uninstall_app" goes to the
        // app lookup, and any other type returns the identifier unchanged.
        if (TransitionType.uninstall_profile.toString().equals(type)) {
            return getProfileNameByIdentifier(identifier);
        } else if (TransitionType.uninstall_app.toString().equals(type)) {
            return getAppNameByIdentifier(identifier);
        }
        return identifier;
    }

    protected boolean validateSelection() {
        // Only the four types that need a selection are checked; every other type passes.
        switch (selectedTransitionType) {
            case install_profile:
                return validateSelectionInstallProfile();
            case uninstall_profile:
                return validateSelectionUninstallProfile();
            case install_app:
                return validateSelectionInstallApp();
            case uninstall_app:
                return validateSelectionUninstallApp();
            default:
                return true;
        }
    }

    protected boolean validateSelectionUninstallApp() {
        // Only list mode needs a chosen app; in identifier mode any typed value passes this check,
        // even an empty one.
        if ("0".equals(selectionType) && selectedAndroidAppToRemove == null) {
            Utilities.addGlobalMessageToContext("app_not_given", FacesMessage.SEVERITY_ERROR);
            return false;
        }
        return true;

    }

    protected boolean validateSelectionInstallApp() {
        // Checks whichever selection matches the afwApp mode, so a leftover pick of the other kind
        // does not satisfy it.
        if ((!afwApp && selectedAndroidAppToInstall == null) || afwApp && (selectedAndroidAfwAppToInstall == null)) {
            Utilities.addGlobalMessageToContext("app_not_given", FacesMessage.SEVERITY_ERROR);
            return false;
        }
        return true;

    }

    protected boolean validateSelectionUninstallProfile() {
        // Only list mode needs a chosen profile; identifier mode passes.
        if ("0".equals(selectionType) && selectedAndroidProfileToRemove == null) {
            Utilities.addGlobalMessageToContext("profile_not_given", FacesMessage.SEVERITY_ERROR);
            return false;
        }
        return true;
    }

    protected boolean validateSelectionInstallProfile() {
        if (selectedAndroidProfileToInstall == null) {
            Utilities.addGlobalMessageToContext("profile_not_given", FacesMessage.SEVERITY_ERROR);
            return false;
        }
        return true;
    }

    /**
     * When a Dalvavio container enrollment exists, the container-specific check replaces the AFW
     * check entirely. Otherwise the bundle may hold AFW tasks or non-AFW tasks, but not both.
     */
    @Override
    protected boolean checkTaskbundleConsistency() {

        boolean status = true;

        if (isDalvavioContainerEnrollmentExisting()) {
            status = checkTaskbundleConsistencyForDalvavioContainerEnrollment();
        } else {
            // Tasks without a managed object, such as enroll or wipe tasks, fail every predicate
            // below and count on neither side.
            Predicate<TaskBundleTask> managedObjectNotNull = tbt -> tbt.getManagedObject() != null;
            Predicate<TaskBundleTask> isApprovedAfwAppTask = managedObjectNotNull.and(tbt -> ManagedObjectType.afwapprovedapp
                    .equals(tbt.getManagedObject().getManagedObjectType()));

            Predicate<TaskBundleTask> isAppTask = managedObjectNotNull.and(
                    tbt -> ManagedObjectType.app.equals(tbt.getManagedObject().getManagedObjectType()));

            Predicate<TaskBundleTask> isAndroidProfileTask = managedObjectNotNull
                    .and(tbt -> tbt.getManagedObject() instanceof AndroidProfile);
            Function<TaskBundleTask, AndroidProfile> androidProfileMapper = mo -> (AndroidProfile) mo
                    .getManagedObject();
            Predicate<AndroidProfile> isAfwPolicy = ap -> AndroidProfileType.ANDROID_FOR_WORK_CONFIGURATION
                    .equals(ap.getAndroidProfileType());

            // Profile tasks are split by type: AFW configuration profiles count as AFW, every
            // other profile type, container and SMSec types included, counts as non-AFW.
            long afwPolicyTaskCount = tmpTaskBundle.getTaskBundleTasks().stream().filter(isAndroidProfileTask)
                    .map(androidProfileMapper).filter(isAfwPolicy).count();
            long nonAfwPolicyTaskCount = tmpTaskBundle.getTaskBundleTasks().stream().filter(isAndroidProfileTask)
                    .map(androidProfileMapper).filter(isAfwPolicy.negate()).count();

            long approvedAfwAppTaskCount = tmpTaskBundle.getTaskBundleTasks().stream().filter(isApprovedAfwAppTask)
                    .count();
            long appTaskCount = tmpTaskBundle.getTaskBundleTasks().stream().filter(isAppTask).count();

            boolean containsAfwTask = afwPolicyTaskCount > 0 || approvedAfwAppTaskCount > 0;
            boolean containsNonAfwTasks = appTaskCount > 0 || nonAfwPolicyTaskCount > 0;
            // Fails only when both sides are present. For example, one approved AFW app and one
            // ordinary app give containsAfwTask and containsNonAfwTasks both true, so the error is
            // queued and false is returned.
            boolean afwConsistency = !containsAfwTask || !containsNonAfwTasks;

            if (!afwConsistency) {
                Utilities.addGlobalMessageToContext("taskbundles_bundles_error_inconsistency_tasks_mixedAfw",
                        FacesMessage.SEVERITY_ERROR);
            }

            status = afwConsistency;
        }
        return status;
    }

    protected boolean isTaskBundleAfwTaskBundleAndInUse() {
        boolean used = false;

        // Only AFW configuration policies make a bundle count here; approved AFW app tasks alone
        // do not.
        Predicate<TaskBundleTask> isAfwPolicyTask = t -> t.getManagedObject() != null
                && t.getManagedObject() instanceof AndroidProfile && AndroidProfileType.ANDROID_FOR_WORK_CONFIGURATION
                .equals(((AndroidProfile) t.getManagedObject()).getAndroidProfileType());

        boolean containsAfwTask = tmpTaskBundle.getTaskBundleTasks().stream().anyMatch(isAfwPolicyTask);

        if (containsAfwTask) {
            // task bundle with afw policy, so check if any of the customer in use.
            // How many tasks bundle used in the customer is irrelevant here.
            Predicate<SSPProvisioningConfig> isUsedAsCorporate = cfg -> cfg.getAndroidTaskBundleIdCorporate() != null
                    && cfg.getAndroidTaskBundleIdCorporate().equals(tmpTaskBundle.getManagedObjectId());
            // The personal id is tested first and the corporate id only if that fails. A config
            // without a stored id matches neither test.
            Predicate<SSPProvisioningConfig> isUsedAsPersonal = cfg -> cfg.getAndroidTaskBundleIdPersonal() != null
                    && cfg.getAndroidTaskBundleIdPersonal().equals(tmpTaskBundle.getManagedObjectId());

            // One matching config among all SSP provisioning configs is enough.
            used = sspSettingsBean.getSspProvisioningConfigs().stream()
                    .anyMatch(isUsedAsPersonal.or(isUsedAsCorporate));

        }
        return used;
    }

    @Override
    public boolean isDalvavioContainerPolicyAssignmentExisting() {
        // True when any task in the bundle matches the TransitionUtils rule for container policy
        // assignments.
        return tmpTaskBundle.getTaskBundleTasks().stream()
                .anyMatch(TransitionUtils.IS_DALVAVIO_CONTAINER_POLICY_ASSIGNMENT_ANDROID);
    }

    protected void setSelectedAndroidAppFromTask() {
        LOGGER_SUB.info("setSelectedAndroidAppFromTask()");

        // Stays null when the task has no managed object, so the install lookups then find
        // nothing.
        Long managedObjectId = null;
        if (tmpTask.getManagedObject() != null) {
            managedObjectId = tmpTask.getManagedObject().getManagedObjectId();
        }
        // Both the id and the properties are read up front; only the branch for the current type
        // uses them.
        String identifier = tmpTask.getPropertyValue("appIdentifier");
        String isContainerApp = tmpTask.getPropertyValue("isContainerApp");

        switch (selectedTransitionType) {
            case install_app:
                selectedAndroidAppFromTaskInstallApp(managedObjectId);
                break;
            case uninstall_app:
                selectedAndroidAppFromTaskUninstallApp(identifier, isContainerApp);
                break;
            default:
                break;
        }

    }

    protected void selectedAndroidAppFromTaskUninstallApp(String identifier, String isContainerApp) {
        if (identifier != null) {
            // An identifier found in the list restores list mode with that app selected; an
            // unknown identifier restores identifier mode with the typed value and container flag.
            Optional<AppContainer> result = appsToRemove.stream()
                    .filter(app -> app.getIdentifier().equals(identifier)).findFirst();
            if (result.isPresent()) {
                selectedAndroidAppToRemove = result.get();
                selectionType = "0";
            } else {
                selectionType = "1";
                tmpCustomIdentifier = identifier;
                tmpCustomContainerFlag = BooleanParser.isValueTrue(isContainerApp);

            }
        } else {
            // With no stored identifier the selection keeps the defaults the show method just set,
            // list mode with nothing chosen.
            LOGGER_SUB.error("identifier for android uninstall app is null, task bundle task id: "
                    + tmpTask.getTaskBundleTaskId());
        }
    }

    protected void selectedAndroidAppFromTaskInstallApp(Long managedObjectId) {
        // The AFW list is searched in afwApp mode and the platform app list otherwise; with no
        // match the selection is left as it was.
        if (afwApp) {
            Optional<ApprovedAfwApp> result = afwAppsToInstall.stream()
                    .filter(app -> app.getManagedObjectId().equals(managedObjectId)).findFirst();

            if (result.isPresent()) {
                selectedAndroidAfwAppToInstall = result.get();
            }
        } else {
            Optional<App> result = appsToInstall.stream()
                    .filter(app -> app.getManagedObjectId().equals(managedObjectId)).findFirst();

            if (result.isPresent()) {
                selectedAndroidAppToInstall = result.get();
            }
        }
    }

    protected void setSelectedAndroidProfileFromTask() {
        LOGGER_SUB.info("setSelectedAndroidProfileFromTask()");

        // Same pattern as for apps: the id serves installs, the identifier property serves
        // uninstalls.
        Long managedObjectId = null;
        if (tmpTask.getManagedObject() != null) {
            managedObjectId = tmpTask.getManagedObject().getManagedObjectId();
        }
        String identifier = tmpTask.getPropertyValue("profileIdentifier");

        switch (selectedTransitionType) {
            case install_profile:
                selectedAndroidProfileFromTaskInstallProfile(managedObjectId);
                break;
            case uninstall_profile:
                selectedAndroidProfileFromTaskUninstallProfile(identifier);
                break;
            default:
                break;
        }
    }

    protected void selectedAndroidProfileFromTaskUninstallProfile(String identifier) {
        if (identifier != null) {
            // A found identifier restores list mode; an unknown one restores identifier mode
            // holding the stored value.
            Optional<ProfileContainer> result = androidProfilesToRemove.stream()
                    .filter(profile -> profile.getIdentifier().equals(identifier)).findFirst();
            if (result.isPresent()) {
                selectedAndroidProfileToRemove = result.get();
                selectionType = "0";
            } else {
                selectionType = "1";
                tmpCustomIdentifier = identifier;
            }
        } else {
            // A missing identifier is only logged; the dialog stays in list mode with nothing
            // selected.
            LOGGER_SUB.error("identifier for android uninstall profile task is null, task bundle task id: "
                    + tmpTask.getTaskBundleTaskId());
        }
    }

    protected void selectedAndroidProfileFromTaskInstallProfile(Long managedObjectId) {
        // With no profile of that id in the current list, for example after a list narrowed to
        // container and SMSec types, the selection stays unchanged.
        Optional<AndroidProfile> result = androidProfilesToInstall.stream()
                .filter(profile -> profile.getManagedObjectId().equals(managedObjectId)).findFirst();

        if (result.isPresent()) {
            selectedAndroidProfileToInstall = result.get();
        }
    }

    /**
     * A task is incompatible with a Dalvavio container enrollment if it matches either the generic
     * incompatible-task rule or the Android incompatible-object rule.
     */
    @Override
    protected boolean isTaskInvalidForDalvavioContainerEnrollment(TaskBundleTask tmpTask) {
        return TransitionUtils.IS_DALVAVIO_CONTAINER_INCOMPATIBLE_TASK.test(tmpTask) || TransitionUtils
                .IS_DALVAVIO_CONTAINER_INCOMPATIBLE_OBJECT_ANDROID.test(tmpTask);
    }

    /**
     * Only one DALVAVIO_CONTAINER_CONFIGURATION and one SMSEC_CONFIGURATION may be installed per
     * bundle, but one of each may coexist. Tasks that are not install_profile, or that have no
     * object, always pass.
     */
    @Override
    boolean checkAssignmentUniquenessOfContainerPolicies(TaskBundleTask tmpTask) {
        // Unlike onShowTaskBundleTask, this works on the task it is given rather than on the
        // field.
        ManagedObject taskObj = tmpTask.getManagedObject();
        // there can only be 1 DALVAVIO_CONTAINER_CONFIGURATION or 1 SMSEC_CONFIGURATION at a time
        if (taskObj == null || !TransitionType.install_profile.equals(tmpTask.getTransitionType())) {
            return true;
        }

        // if just an ordinary config policy, everything's fine
        if (ManagedObjectType.androidProfile.equals(taskObj.getManagedObjectType()) && !AndroidProfileType.SMSEC_CONFIGURATION
                .equals(((AndroidProfile) taskObj).getAndroidProfileType()) && !AndroidProfileType
                .DALVAVIO_CONTAINER_CONFIGURATION.equals(((AndroidProfile) taskObj).getAndroidProfileType())) {
            return true;
        }

        // Scans the bundle for a profile task of the same restricted type as the new one.
        for (TaskBundleTask t : tmpTaskBundle.getTaskBundleTasks()) {
            ManagedObject oldObj = t.getManagedObject();
            // Tasks without an object or whose object is not an Android profile cannot conflict
            // and are skipped.
            if (oldObj == null || !ManagedObjectType.androidProfile.equals(oldObj.getManagedObjectType())) {
                continue;
            }

            // Skips the task under test, so confirming an already added task again does not clash
            // with itself.
            if (!tmpTask.equals(t)) {
                // exception: if we have a dalvavio container policy, we may also have a smsec policy
                if (
                        (AndroidProfileType.DALVAVIO_CONTAINER_CONFIGURATION.equals(((AndroidProfile) oldObj)
                                .getAndroidProfileType()) && AndroidProfileType.DALVAVIO_CONTAINER_CONFIGURATION.equals
                                (((AndroidProfile) taskObj).getAndroidProfileType())) || (AndroidProfileType
                                .SMSEC_CONFIGURATION.equals(((AndroidProfile) oldObj).getAndroidProfileType()) &&
                                AndroidProfileType.SMSEC_CONFIGURATION
                                        .equals(((AndroidProfile) taskObj).getAndroidProfileType()))
                ) {
                    return false;
                }
            }
        }
        return true;
    }


    /**
     * Plain accessors for the page's bindings; the setters let the view write the user's picks
     * into the selection fields that the validate and confirm methods read.
     */
    public List<AndroidProfile> getAndroidProfilesToInstall() {
        return androidProfilesToInstall;
    }


    public void setAndroidProfilesToInstall(List<AndroidProfile> androidProfilesToInstall) {
        this.androidProfilesToInstall = androidProfilesToInstall;
    }


    public List<ProfileContainer> getAndroidProfilesToRemove() {
        return androidProfilesToRemove;
    }


    public void setAndroidProfilesToRemove(List<ProfileContainer> androidProfilesToRemove) {
        this.androidProfilesToRemove = androidProfilesToRemove;
    }


    public AndroidProfile getSelectedAndroidProfileToInstall() {
        return selectedAndroidProfileToInstall;
    }


    public void setSelectedAndroidProfileToInstall(AndroidProfile selectedAndroidProfileToInstall) {
        this.selectedAndroidProfileToInstall = selectedAndroidProfileToInstall;
    }


    public ProfileContainer getSelectedAndroidProfileToRemove() {
        return selectedAndroidProfileToRemove;
    }


    public void setSelectedAndroidProfileToRemove(ProfileContainer selectedAndroidProfileToRemove) {
        this.selectedAndroidProfileToRemove = selectedAndroidProfileToRemove;
    }


    public List<ApprovedAfwApp> getAfwAppsToInstall() {
        return afwAppsToInstall;
    }


    public void setAfwAppsToInstall(List<ApprovedAfwApp> afwAppsToInstall) {
        this.afwAppsToInstall = afwAppsToInstall;
    }


    public ApprovedAfwApp getSelectedAndroidAfwAppToInstall() {
        return selectedAndroidAfwAppToInstall;
    }


    public void setSelectedAndroidAfwAppToInstall(ApprovedAfwApp selectedAndroidAfwAppToInstall) {
        this.selectedAndroidAfwAppToInstall = selectedAndroidAfwAppToInstall;
    }


    public boolean isAfwAvailable() {
        return afwAvailable;
    }


    public void setAfwAvailable(boolean afwAvailable) {
        this.afwAvailable = afwAvailable;
    }


    /**
     * Computed in init; the setter lets the view or other beans override it.
     */
    public boolean isUsedAsSspAfwTaskBundle() {
        return usedAsSspAfwTaskBundle;
    }


    public void setUsedAsSspAfwTaskBundle(boolean usedAsSspAfwTaskBundle) {
        this.usedAsSspAfwTaskBundle = usedAsSspAfwTaskBundle;
    }


    public boolean isAfwTaskBundle() {
        return isAfwTaskBundle;
    }


    public void setAfwTaskBundle(boolean isAfwTaskBundle) {
        this.isAfwTaskBundle = isAfwTaskBundle;
    }


    /**
     * These availability flags are computed once in init; the setters change only this bean's
     * copy.
     */
    public boolean isKnoxAvailable() {
        return knoxAvailable;
    }


    public void setKnoxAvailable(boolean knoxAvailable) {
        this.knoxAvailable = knoxAvailable;
    }


    public boolean isSmSecAvailable() {
        return smSecAvailable;
    }


    public void setSmSecAvailable(boolean smSecAvailable) {
        this.smSecAvailable = smSecAvailable;
    }


    public App getSelectedAndroidAppToInstall() {
        return selectedAndroidAppToInstall;
    }


    public void setSelectedAndroidAppToInstall(App selectedAndroidAppToInstall) {
        this.selectedAndroidAppToInstall = selectedAndroidAppToInstall;
    }


    /**
     * The page sets this in list mode; validateSelectionUninstallApp requires it only when
     * selectionType is "0".
     */
    public AppContainer getSelectedAndroidAppToRemove() {
        return selectedAndroidAppToRemove;
    }


    public void setSelectedAndroidAppToRemove(AppContainer selectedAndroidAppToRemove) {
        this.selectedAndroidAppToRemove = selectedAndroidAppToRemove;
    }
}
