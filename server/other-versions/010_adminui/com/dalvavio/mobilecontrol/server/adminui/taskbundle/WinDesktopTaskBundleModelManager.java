/*
 * Backs the JSF page for editing a Windows desktop task bundle, whose tasks are enroll,
 * decommission, wipe, policy assignment, app install and app removal steps. onShowTaskBundleTask
 * reads the task type and request parameters, creates a new TaskBundleTask or loads an existing
 * one by list position into tmpTask, and fills the pick list that dialog needs. The user's choice
 * arrives through the setters into one of the selected* fields. onConfirmDialog then validates it,
 * writes it into tmpTask, appends new tasks to tmpTaskBundle with the matching flag set, and
 * clears the selection. isPolicySet is also set while existing tasks are shown and cleared when a
 * policy task is deleted.
 */
package com.dalvavio.mobilecontrol.server.adminui.taskbundle;

import com.dalvavio.mobilecontrol.server.adminui.util.Utilities;
import com.dalvavio.mobilecontrol.server.commons.device.installedapp.InstalledApp;
import com.dalvavio.mobilecontrol.server.commons.managedobject.app.App;
import com.dalvavio.mobilecontrol.server.commons.managedobject.app.AppContainer;
import com.dalvavio.mobilecontrol.server.commons.managedobject.taskbundle.TaskBundleTask;
import com.dalvavio.mobilecontrol.server.commons.managedobject.windesktopprofile.WindowsDesktopProfile;
import com.dalvavio.mobilecontrol.server.tools.BooleanParser;
import com.dalvavio.mobilecontrol.server.commons.transition.TransitionType;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.annotation.PostConstruct;
import javax.faces.application.FacesMessage;
import javax.faces.context.FacesContext;
import javax.faces.view.ViewScoped;
import javax.inject.Named;

import org.jboss.logging.Logger;
import org.primefaces.component.datatable.DataTable;

/**
 * ViewScoped keeps tmpTask, index and the selections across the postbacks of one page view, so the
 * show step and the confirm step can run in separate requests.
 */
@Named("winDesktopTaskBundleModelManager")
@ViewScoped
public class WinDesktopTaskBundleModelManager extends AbstractTaskBundleModelManager {

    private static final long serialVersionUID = 7380804042807991244L;
    private static final Logger LOGGER_SUB = Logger.getLogger(WinDesktopTaskBundleModelManager.class);

    // assign policy for enrolling devices
    protected List<WindowsDesktopProfile> winDesktopPoliciesToAssign;
    /**
     * Must be non-null for install_profile to pass validation, and is set back to null after
     * confirming.
     */
    protected WindowsDesktopProfile selectedWinDesktopPolicyToAssign;

    // install App for enrolling devices
    protected App selectedWinDesktopAppToInstall;

    /**
     * Raw smc_param_objectId request value, parsed as the task's position in the bundle's task
     * list when an existing task is opened; it may be null or non-numeric.
     */
    protected String index;

    /**
     * Set when a new policy task is confirmed or an existing one is shown, and cleared when a
     * policy task is deleted.
     */
    protected boolean isPolicySet;
    // remove apps for enrolling devices
    private AppContainer selectedWinDesktopAppToRemove;

    /**
     * Runs once per view after injection, so the existing bundles are loaded before any dialog
     * opens.
     */
    @PostConstruct
    public void init() {
        LOGGER_SUB.debug("init()");
        initializeExistingTaskBundles();
    }

    /**
     * taskType must be the exact name of a TransitionType constant, because valueOf throws
     * IllegalArgumentException otherwise. onConfirmDialog and initializeTaskTableVariable later
     * branch on the stored value. A createNew parameter read as true selects a new task; otherwise
     * index names the existing one. Any other type only updates selectedTransitionType and the
     * request fields.
     */
    public String onShowTaskBundleTask(String taskType) {
        LOGGER_SUB.debug("onShowTaskBundleTask(" + taskType + ")");
        selectedTransitionType = TransitionType.valueOf(taskType);
        Map<String, String> paramMap = FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap();
        isNewTask = BooleanParser.isValueTrue(paramMap.get("createNew"));
        index = paramMap.get("smc_param_objectId");

        switch (selectedTransitionType) {
        case enroll:
            createOrLoadTaskBundleTask("taskbundles_bundles_typeDescr_enroll", selectedTransitionType);
            break;

        case install_app:
            showTaskBundleTaskInstallApp();
            break;

        case install_profile:
            showTaskBundleTaskAssignPolicy();
            break;

        case decommission:
            createOrLoadTaskBundleTask("taskbundles_bundles_typeDescr_decommission", selectedTransitionType);

            break;

        case wipe:
            createOrLoadTaskBundleTask("taskbundles_bundles_typeDescr_wipe", selectedTransitionType);
            break;

        case uninstall_app:
            showTaskBundleTaskUninstallApp();
            break;

        default:
            break;
        }

        return "";
    }

    /**
     * For a new task, the localized title also becomes its name, and the logged-in user is
     * recorded as its creator; it joins the bundle only on confirm. For an existing task, index
     * "2" loads the third task, and confirming only changes that object without adding it again. A
     * null or non-numeric index is only logged, and tmpTask keeps whatever it held before.
     */
    @Override
    protected void createOrLoadTaskBundleTask(String titleMessage, TransitionType type) {
        headertxt = Utilities.getLocalizedMessage(titleMessage);
        if (isNewTask) {
            tmpTask = new TaskBundleTask();
            tmpTask.setName(headertxt);

            tmpTask.setTransitionType(type);
            tmpTask.setInsertedBy(sessionInformation.getLoggedInUserName());
        } else {
            if (index == null) {
                LOGGER_SUB.error("could not load task bundle task, index is null");
                return;
            }
            try {
                int taskIndex = Integer.parseInt(index);
                tmpTask = tmpTaskBundle.takeTaskBundleTasksList().get(taskIndex);
            } catch (NumberFormatException e) {
                LOGGER_SUB.error(String.format("%s: %s", "could not parse index from task bundle task:" + index,
                        e.getMessage()));
            }
        }
    }

    /**
     * No consistency rule applies here, so every bundle passes.
     */
    @Override
    protected boolean checkTaskbundleConsistency() {
        return true;
    }

    @Override
    public boolean isDalvavioContainerPolicyAssignmentExisting() {
        // not yet implemented for win desktop
        return false;
    }

    @Override
    protected boolean isTaskInvalidForDalvavioContainerEnrollment(TaskBundleTask task) {
        // not yet implemented for win desktop
        return false;
    }

    /**
     * Only uninstall_app tasks have their identifier mapped to an app name. For example, type
     * "wipe" with identifier "abc" returns "abc" unchanged. type is compared with the constant's
     * name, so it must match exactly.
     */
    @Override
    public String getNameByIdentifier(String type, String identifier) {

        if (TransitionType.uninstall_app.toString().equals(type))
            return getAppNameByIdentifier(identifier);

        return identifier;
    }

    /**
     * Validation comes first, so a missing policy or app leaves tmpTask and the bundle untouched,
     * puts an error message in the context, and skips super.onConfirmDialog. The type-specific
     * step runs before the superclass call, so the task and bundle already carry the selection
     * when that call runs.
     */
    @Override
    public void onConfirmDialog() {
        if (!validateSelection()) {
            return;
        }

        switch (selectedTransitionType) {
        case enroll:
            onConfirmDialogEnroll();
            break;

        case install_app:
            onConfirmDialogInstallApp();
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

        case uninstall_app:
            onConfirmDialogUninstallApp();
            break;

        default:
            break;
        }

        super.onConfirmDialog();
    }

    /**
     * Returns false for every other index, and for index 0 as well when usedAsSspEnrollmentPackage
     * is false.
     */
    public boolean isTaskDeleteDisabled(Integer taskIndex) {
        // when we use ssp to enroll win desktop then disable delete of the first task
        if (taskIndex == 0 && usedAsSspEnrollmentPackage)
            return true;
        return false;
    }

    /**
     * The task is created or loaded before the profiles are listed, because
     * setSelectedWinDesktopPolicyFromTask reads tmpTask's managed object and searches that list. A
     * new task starts with no selection, so a choice from an earlier dialog does not carry over.
     */
    protected void showTaskBundleTaskAssignPolicy() {

        createOrLoadTaskBundleTask("taskbundles_bundles_typeDescr_policyAssign", selectedTransitionType);

        winDesktopPoliciesToAssign = windowsDesktopProfileService.list();

        if (!isNewTask) {
            setSelectedWinDesktopPolicyFromTask();
        } else {
            selectedWinDesktopPolicyToAssign = null;
        }

    }

    /**
     * Follows the same order as for policies: the platform's apps fill appsToInstall before an
     * existing task's app is looked up among them by managed object id.
     */
    protected void showTaskBundleTaskInstallApp() {

        createOrLoadTaskBundleTask("taskbundles_bundles_typeDescr_appInstall", selectedTransitionType);

        appsToInstall = appService.listByPlatform(platform);

        if (!isNewTask) {
            setSelectedWinDesktopAppFromTask();
        } else {
            selectedWinDesktopAppToInstall = null;
        }
    }

    /**
     * Collects both keys an app task may carry, the managed object id for installs and the
     * appIdentifier property for removals. selectedTransitionType then decides which list is
     * searched. A task without a managed object yields a null id, which matches no app.
     */
    protected void setSelectedWinDesktopAppFromTask() {
        LOGGER_SUB.info("setSelectedWinDesktopAppFromTask()");
        Long managedObjectId = null;
        String identifier = tmpTask.getPropertyValue("appIdentifier");

        if (tmpTask.getManagedObject() != null) {
            managedObjectId = tmpTask.getManagedObject().getManagedObjectId();
        }

        switch (selectedTransitionType) {
        case install_app:
            selectedWinDesktopAppFromTaskInstallApp(managedObjectId);
            break;

        case uninstall_app:
            selectedWinDesktopAppFromTaskUninstallApp(identifier);
            break;

        default:
            break;
        }
    }

    /**
     * Takes the first app whose managed object id equals the given one. With no match, including a
     * null id, the selection keeps its earlier value.
     */
    protected void selectedWinDesktopAppFromTaskInstallApp(Long managedObjectId) {
        Optional<App> result = appsToInstall.stream().filter(app -> app.getManagedObjectId().equals(managedObjectId))
                .findFirst();
        if (result.isPresent()) {
            selectedWinDesktopAppToInstall = result.get();
        }
    }

    /**
     * Searches the unique app list built in showTaskBundleTaskUninstallApp; the first equal
     * identifier wins, and no match leaves the selection as it was.
     */
    protected void selectedWinDesktopAppFromTaskUninstallApp(String identifier) {
        Optional<AppContainer> result = appsToRemove.stream()
                .filter(app -> app.getIdentifier().equals(identifier))
                .findFirst();
        if (result.isPresent()) {
            selectedWinDesktopAppToRemove = result.get();
        }
    }

    /**
     * Mirrors the app lookup for profiles; only install_profile leads to a search, and other types
     * leave the selection alone.
     */
    protected void setSelectedWinDesktopPolicyFromTask() {
        LOGGER_SUB.info("setSelectedWinDesktopPolicyFromTask()");
        Long managedObjectId = null;

        if (tmpTask.getManagedObject() != null) {
            managedObjectId = tmpTask.getManagedObject().getManagedObjectId();
        }

        switch (selectedTransitionType) {
        case install_profile:
            selectedWinDesktopPolicyFromTaskAssignPolicy(managedObjectId);
            break;

        default:
            break;
        }
    }

    /**
     * A null id, or a profile no longer in winDesktopPoliciesToAssign, finds nothing, and the
     * selection keeps its earlier value.
     */
    protected void selectedWinDesktopPolicyFromTaskAssignPolicy(Long managedObjectId) {
        Optional<WindowsDesktopProfile> result = winDesktopPoliciesToAssign.stream()
                .filter(prof -> prof.getManagedObjectId().equals(managedObjectId))
                .findFirst();
        if (result.isPresent()) {
            selectedWinDesktopPolicyToAssign = result.get();
        }
    }

    protected boolean validateSelection() {
        // Policy assignment and app removal need a selection. Every other type confirms without one.
        switch (selectedTransitionType) {
        case install_profile:
            return validateSelectionAssignPolicy();

        case uninstall_app:
            if (selectedWinDesktopAppToRemove == null) {
                Utilities.addGlobalMessageToContext("app_not_given", FacesMessage.SEVERITY_ERROR);
                return false;
            }
            return true;

        default:
            return true;
        }
    }

    /**
     * Enroll, decommission and wipe tasks carry no selection, so confirming an existing one
     * changes nothing. A new one gets its position before it joins the bundle, and the flag for
     * its type is set.
     */
    protected void onConfirmDialogEnroll() {
        if (isNewTask) {
            setPositionForNewTask();
            tmpTaskBundle.addTaskBundleTask(tmpTask);
            isEnrollSet = true;
        }
    }

    /**
     * The profile is stored before the isNewTask check, so confirming an existing task also
     * switches its policy. Clearing the selection afterwards makes the next dialog start empty.
     */
    protected void onConfirmDialogAssignPolicy() {
        tmpTask.setManagedObject(selectedWinDesktopPolicyToAssign);

        if (isNewTask) {
            setPositionForNewTask();

            tmpTaskBundle.addTaskBundleTask(tmpTask);
            isPolicySet = true;
        }

        selectedWinDesktopPolicyToAssign = null;
    }

    /**
     * Same pattern as enroll, recording the decommission flag instead.
     */
    protected void onConfirmDialogDecommission() {
        if (isNewTask) {
            setPositionForNewTask();
            tmpTaskBundle.addTaskBundleTask(tmpTask);
            isDecommissionSet = true;
        }
    }

    protected void onConfirmDialogWipe() {
        if (isNewTask) {
            setPositionForNewTask();
            tmpTaskBundle.addTaskBundleTask(tmpTask);
            isWipeSet = true;
        }
    }

    /**
     * The chosen app becomes the task's managed object, which setSelectedWinDesktopAppFromTask
     * reads back by id when the task is reopened.
     */
    protected void onConfirmDialogInstallApp() {

        tmpTask.setManagedObject(selectedWinDesktopAppToInstall);

        if (isNewTask) {
            setPositionForNewTask();

            tmpTaskBundle.addTaskBundleTask(tmpTask);
        }

        selectedWinDesktopAppToInstall = null;
    }

    /**
     * The policy_not_given key is added as a global error, so the page can show why confirmation
     * stopped.
     */
    protected boolean validateSelectionAssignPolicy() {
        if (selectedWinDesktopPolicyToAssign == null) {
            Utilities.addGlobalMessageToContext("policy_not_given", FacesMessage.SEVERITY_ERROR);
            return false;
        }

        return true;
    }

    /**
     * Runs for each existing task as it is displayed. Beyond the superclass handling, any policy
     * assignment turns isPolicySet on, so a loaded bundle reports its policy just like one
     * confirmed in this view.
     */
    @Override
    protected void checkTaskShow(TaskBundleTask task) {
        super.checkTaskShow(task);

        switch (task.getTransitionType()) {
        case install_profile:
            isPolicySet = true;
            break;

        default:
            break;
        }
    }

    /**
     * After super.onDeleteTask, isPolicySet is cleared only when tmpTask is a policy assignment;
     * other types leave the flag unchanged.
     */
    @Override
    public String onDeleteTask(Integer taskIndex) {
        super.onDeleteTask(taskIndex);

        if (TransitionType.install_profile.equals(tmpTask.getTransitionType()))
            isPolicySet = false;
        return "";
    }

    /**
     * Always answers false, so no task is flagged for container policy uniqueness.
     */
    @Override
    boolean checkAssignmentUniquenessOfContainerPolicies(TaskBundleTask task) {
        // not yet implemented for win desktop
        return false;
    }

    /**
     * Enroll, decommission, wipe and uninstall_app all resolve to the app removal table id, while
     * install_app and install_profile have their own. Any other type leaves dialogTable as it was.
     * findComponent returns null when the id is absent from the view, and the cast keeps that
     * null.
     */
    @Override
    void initializeTaskTableVariable() {
        // getter method of the tasktable is not called here, so we have to set the
        // pointer to the data table with the id in the ui

        switch (selectedTransitionType) {
        case enroll:
        case decommission:
        case wipe:
        case uninstall_app:
            dialogTable = (DataTable) FacesContext.getCurrentInstance().getViewRoot()
                    .findComponent("showTaskBundleDialogForm:removeListWinDesktopAppsTable");
            break;

        case install_app:
            dialogTable = (DataTable) FacesContext.getCurrentInstance().getViewRoot()
                    .findComponent("showTaskBundleDialogForm:installListWinDesktopAppsTable");
            break;

        case install_profile:
            dialogTable = (DataTable) FacesContext.getCurrentInstance().getViewRoot()
                    .findComponent("showTaskBundleDialogForm:assignWinDesktopPolicyTable");
            break;

        default:
            break;
        }
    }

    /**
     * The removal list is built from apps installed on this platform's devices, passed with the
     * platform to getListOfAllUniqueApps. It must be filled before
     * setSelectedWinDesktopAppFromTask searches it by identifier.
     */
    protected void showTaskBundleTaskUninstallApp() {
        createOrLoadTaskBundleTask("taskbundles_bundles_typeDescr_appRemove", selectedTransitionType);
        List<InstalledApp> installedApps = deviceService.listInstalledAppsByPlatform(platform);
        appsToRemove = appService.getListOfAllUniqueApps(platform, installedApps);

        if (!isNewTask) {
            setSelectedWinDesktopAppFromTask();
        } else {
            selectedWinDesktopAppToRemove = null;
        }
    }

    /**
     * Identifier and app type are stored as task properties under the logged-in user's name rather
     * than as a managed object. appIdentifier is the key the lookup uses when the task is
     * reopened. validateSelection has already rejected a null selection before this runs.
     */
    protected void onConfirmDialogUninstallApp() {

        tmpTask.setProperty("appIdentifier", selectedWinDesktopAppToRemove.getIdentifier(),
                sessionInformation.getLoggedInUserName());
        tmpTask.setProperty("appType", selectedWinDesktopAppToRemove.getAppType(),
                sessionInformation.getLoggedInUserName());

        if (isNewTask) {
            setPositionForNewTask();

            tmpTaskBundle.addTaskBundleTask(tmpTask);
        }

        selectedWinDesktopAppToRemove = null;
    }

    /**
     * Plain accessors through which the page binds the pick lists, the selections and the policy
     * flag.
     */
    public List<WindowsDesktopProfile> getWinDesktopPoliciesToAssign() {
        return winDesktopPoliciesToAssign;
    }

    public void setWinDesktopPoliciesToAssign(List<WindowsDesktopProfile> winDesktopPoliciesToAssign) {
        this.winDesktopPoliciesToAssign = winDesktopPoliciesToAssign;
    }

    public WindowsDesktopProfile getSelectedWinDesktopPolicyToAssign() {
        return selectedWinDesktopPolicyToAssign;
    }

    public void setSelectedWinDesktopPolicyToAssign(WindowsDesktopProfile selectedWinDesktopPolicyToAssign) {
        this.selectedWinDesktopPolicyToAssign = selectedWinDesktopPolicyToAssign;
    }

    public boolean isPolicySet() {
        return isPolicySet;
    }

    public void setPolicySet(boolean isPolicySet) {
        this.isPolicySet = isPolicySet;
    }

    public App getSelectedWinDesktopAppToInstall() {
        return selectedWinDesktopAppToInstall;
    }

    public void setSelectedWinDesktopAppToInstall(App selectedWinDesktopAppToInstall) {
        this.selectedWinDesktopAppToInstall = selectedWinDesktopAppToInstall;
    }

    public AppContainer getSelectedWinDesktopAppToRemove() {
        return selectedWinDesktopAppToRemove;
    }

    public void setSelectedWinDesktopAppToRemove(AppContainer selectedWinDesktopAppToRemove) {
        this.selectedWinDesktopAppToRemove = selectedWinDesktopAppToRemove;
    }

}
