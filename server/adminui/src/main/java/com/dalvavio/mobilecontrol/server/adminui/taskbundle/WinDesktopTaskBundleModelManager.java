/*
 * Backs the dialog that adds or edits one task of a Windows desktop task bundle, kept alive for
 * the life of the view. onShowTaskBundleTask reads the task type and request parameters and calls
 * a per-type show method. That method builds a fresh task or loads an existing one into tmpTask,
 * fills the pick list it needs and, when editing, preselects the entry the task already refers to.
 * onConfirmDialog then validates the selection, writes it into tmpTask, appends new tasks to
 * tmpTaskBundle and hands over to the parent. Because selectedTransitionType, isNewTask, index,
 * tmpTask and the selection fields carry over between requests, a show call must come before the
 * matching confirm.
 */
package com.dalvavio.mobilecontrol.server.adminui.taskbundle;

import com.dalvavio.mobilecontrol.server.adminui.util.Utilities;
import com.dalvavio.mobilecontrol.server.commons.device.installedapp.InstalledApp;
import com.dalvavio.mobilecontrol.server.commons.managedobject.ManagedObject;
import com.dalvavio.mobilecontrol.server.commons.managedobject.app.App;
import com.dalvavio.mobilecontrol.server.commons.managedobject.app.AppContainer;
import com.dalvavio.mobilecontrol.server.commons.managedobject.taskbundle.TaskBundleTask;
import com.dalvavio.mobilecontrol.server.commons.managedobject.windesktopprofile.WindowsDesktopProfile;
import com.dalvavio.mobilecontrol.server.tools.BooleanParser;
import com.dalvavio.mobilecontrol.server.commons.transition.TransitionType;
import com.dalvavio.mobilecontrol.server.session.service.managedobject.windesktopprofile.WindowsDesktopProfileService;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.annotation.PostConstruct;
import javax.faces.application.FacesMessage;
import javax.faces.context.FacesContext;
import javax.faces.view.ViewScoped;
import javax.inject.Inject;
import javax.inject.Named;

import org.apache.commons.lang3.StringUtils;
import org.jboss.logging.Logger;
import org.primefaces.component.datatable.DataTable;

/**
 * Model manager for windows desktop task bundles.
 */
@Named("winDesktopTaskBundleModelManager")
@ViewScoped
public class WinDesktopTaskBundleModelManager extends AbstractTaskBundleModelManager {

    private static final long serialVersionUID = 7380804042807991244L;

    private static final Logger LOGGER_SUB = Logger.getLogger(WinDesktopTaskBundleModelManager.class);

    @Inject
    protected WindowsDesktopProfileService windowsDesktopProfileService;

    /**
     * Raw value of the smc_param_objectId request parameter, or null when it is absent. When an
     * existing task is edited, it is parsed as a zero-based position in the bundle's task list.
     */
    protected String index;
    /**
     * True once the bundle holds an install_profile task. It is set for a confirmed new profile
     * task and by checkTaskShow, and cleared by onDeleteTask.
     */
    protected boolean isPolicySet;

    /**
     * Profiles offered in the assign-policy dialog, reloaded from the profile service each time
     * that dialog opens.
     */
    protected List<WindowsDesktopProfile> winDesktopPoliciesToAssign;
    /**
     * The three selections bound to the dialog tables stay null until the user picks a row, and
     * each confirm handler resets its own selection to null afterwards.
     */
    protected WindowsDesktopProfile selectedWinDesktopPolicyToAssign;
    protected App selectedWinDesktopAppToInstall;
    protected AppContainer selectedWinDesktopAppToRemove;

    @PostConstruct
    public void init() {
        LOGGER_SUB.debug("init()");
        // Loads the bundles that already exist as soon as the bean is created for the view.
        initializeExistingTaskBundles();
    }

    public String onShowTaskBundleTask(final String taskType) {
        LOGGER_SUB.debug("onShowTaskBundleTask(" + taskType + ")");

        // taskType must match a TransitionType constant name exactly, because valueOf throws
        // IllegalArgumentException for any other string.
        selectedTransitionType = TransitionType.valueOf(taskType);
        Map<String, String> paramMap = FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap();
        isNewTask = BooleanParser.isValueTrue(paramMap.get("createNew"));
        index = paramMap.get("smc_param_objectId");
        // enroll, decommission and wipe carry no data, so they only build or load the task. The
        // other three types also fill a pick list and preselect from the task.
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
     * Returns the managed object's version. It gives "" when the task has no managed object, as
     * with uninstall tasks, which store an identifier property instead.
     */
    public String getTaskVersionOfTask(TaskBundleTask task) {
        ManagedObject mo = task.getManagedObject();
        String version = "";
        if (mo != null) {
            version = mo.getVersion();
        }
        return version;
    }

    /**
     * Uninstall tasks have no managed object, so their name comes from appsToRemove by matching
     * the appIdentifier property. Lookups that find nothing, and other tasks without a managed
     * object, give "". The result depends on appsToRemove as it was last filled by
     * showTaskBundleTaskUninstallApp.
     */
    public String getTaskNameOfTask(TaskBundleTask task) {
        ManagedObject mo = task.getManagedObject();
        String name = "";
        if (mo == null) {
            if (task.getTransitionType() == TransitionType.uninstall_app) {
                AppContainer ac = findAppContainerToRemoveByIdentifier(task.getPropertyValue("appIdentifier"));
                if (ac != null) {
                    name = ac.getName();
                }
            }
        } else {
            name = mo.getName();
        }
        return name;
    }

    /**
     * Returns "" when the task has no managed object, and otherwise the managed object's
     * description.
     */
    public String getTaskDescriptionOfTask(TaskBundleTask task) {
        ManagedObject mo = task.getManagedObject();
        String description = "";
        if (mo == null) {
            return description;
        }
        description = mo.getDescription();
        return description;
    }

    /**
     * Returns the first container whose identifier equals the given one exactly, or null when none
     * does.
     */
    protected AppContainer findAppContainerToRemoveByIdentifier(String identifier) {
        Optional<AppContainer> ac = appsToRemove.stream().filter(x -> x.getIdentifier().equals(identifier)).findFirst();
        if (ac.isPresent()) {
            return ac.get();
        }
        return null;
    }

    @Override
    protected void createOrLoadTaskBundleTask(String titleMessage, TransitionType type) {

        // The localized header also becomes the name of a new task.
        headertxt = Utilities.getLocalizedMessage(titleMessage);

        // A new task is only held in tmpTask and joins the bundle on confirm. For an existing
        // task, tmpTask is the same object as the list element, for example index "2" gives the
        // third task. Later setters therefore change the bundle in place.
        if (isNewTask) {
            tmpTask = new TaskBundleTask();
            tmpTask.setName(headertxt);
            tmpTask.setTransitionType(type);
            tmpTask.setInsertedBy(sessionInformation.getLoggedInUserName());
        } else {
            if (null == index) {
                LOGGER_SUB.error("could not load task bundle task, index is null");
            } else {
                try {
                    int taskIndex = Integer.parseInt(index);
                    tmpTask = tmpTaskBundle.takeTaskBundleTasksList().get(taskIndex);
                } catch (NumberFormatException e) {
                    // A non-numeric index is only logged, and tmpTask keeps whatever it held
                    // before.
                    LOGGER_SUB.error(String.format("%s: %s", "could not parse index from task bundle task:" + index,
                            e.getMessage()));
                }
            }
        }

    }

    /**
     * These fixed answers mean this subclass applies no consistency rule and no container-policy
     * rules.
     */
    @Override
    protected boolean checkTaskbundleConsistency() {
        return true;
    }

    @Override
    public boolean isDalvavioContainerPolicyAssignmentExisting() {
        return false;
    }

    @Override
    protected boolean isTaskInvalidForDalvavioContainerEnrollment(TaskBundleTask task) {
        return false;
    }

    /**
     * Only uninstall_app identifiers are translated into app names. Every other type returns the
     * identifier unchanged.
     */
    @Override
    public String getNameByIdentifier(String type, String identifier) {
        if (TransitionType.uninstall_app.toString().equals(type)) {
            return getAppNameByIdentifier(identifier);
        }
        return identifier;
    }

    @Override
    public void onConfirmDialog() {
        // When validation fails, the method returns before both the per-type handler and
        // super.onConfirmDialog run. The selection and tmpTask stay as they were, and the
        // validator has already queued the error message.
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
        // The parent runs only after the per-type handler has added or updated the task.
        super.onConfirmDialog();
    }

    /**
     * In a bundle used as a self-service enrollment package, the first task (index 0) cannot be
     * deleted. Every other index stays deletable.
     */
    public boolean isTaskDeleteDisabled(Integer taskIndex) {
        if (taskIndex == 0) {
            if (usedAsSspEnrollmentPackage) {
                return true;
            }
        }
        return false;
    }

    protected void showTaskBundleTaskAssignPolicy() {

        // Order matters here: the task must be loaded and the list fetched before the current
        // profile can be matched from tmpTask. For a new task, any earlier selection is cleared.
        createOrLoadTaskBundleTask("taskbundles_bundles_typeDescr_policyAssign", selectedTransitionType);

        winDesktopPoliciesToAssign = windowsDesktopProfileService.list();
        if (!isNewTask) {
            setSelectedWinDesktopPolicyFromTask();
        } else {
            selectedWinDesktopPolicyToAssign = null;
        }
    }

    protected void showTaskBundleTaskInstallApp() {
        createOrLoadTaskBundleTask("taskbundles_bundles_typeDescr_appInstall", selectedTransitionType);

        // Offers the apps for the bean's platform.
        appsToInstall = appService.listByPlatform(platform);
        if (!isNewTask) {
            setSelectedWinDesktopAppFromTask();
        } else {
            selectedWinDesktopAppToInstall = null;
        }
    }

    protected void setSelectedWinDesktopAppFromTask() {
        LOGGER_SUB.info("setSelectedWinDesktopAppFromTask()");

        // Both keys are read up front. The managed object id serves install tasks and the
        // appIdentifier property serves uninstall tasks, and either may be null.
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

    protected void selectedWinDesktopAppFromTaskInstallApp(Long managedObjectId) {
        // Matching uses equals on the id, so a null id matches no app. When nothing matches, the
        // selection keeps its earlier value.
        Optional<App> result = appsToInstall.stream().filter(app -> app.getManagedObjectId().equals(managedObjectId)).findFirst();
        if (result.isPresent()) {
            selectedWinDesktopAppToInstall = result.get();
        }
    }

    protected void selectedWinDesktopAppFromTaskUninstallApp(String identifier) {
        // Compares identifiers exactly. When nothing matches, the selection keeps its earlier
        // value.
        Optional<AppContainer> result = appsToRemove.stream().filter(app -> app.getIdentifier().equals(identifier)).findFirst();
        if (result.isPresent()) {
            selectedWinDesktopAppToRemove = result.get();
        }
    }

    protected void setSelectedWinDesktopPolicyFromTask() {
        LOGGER_SUB.info("setSelectedWinDesktopPolicyFromTask()");

        Long managedObjectId = null;
        if (tmpTask.getManagedObject() != null) {
            managedObjectId = tmpTask.getManagedObject().getManagedObjectId();
        }

        // Only install_profile tasks carry a profile. Other types leave the selection untouched.
        switch (selectedTransitionType) {
        case install_profile:
            selectedWinDesktopPolicyFromTaskAssignPolicy(managedObjectId);
            break;
        default:
            break;
        }
    }

    protected void selectedWinDesktopPolicyFromTaskAssignPolicy(Long managedObjectId) {
        // Matches by managed object id in the same way as the app lookup. When nothing matches,
        // the earlier selection stays.
        Optional<WindowsDesktopProfile> result = winDesktopPoliciesToAssign.stream()
                .filter(prof -> prof.getManagedObjectId().equals(managedObjectId)).findFirst();
        if (result.isPresent()) {
            selectedWinDesktopPolicyToAssign = result.get();
        }
    }

    /**
     * enroll, decommission and wipe have nothing to select, so they always pass.
     */
    protected boolean validateSelection() {
        switch (selectedTransitionType) {
        case install_app:
            return validateSelectionInstallApp();
        case install_profile:
            return validateSelectionAssignPolicy();
        case uninstall_app:
            return validateSelectionUninstallApp();
        default:
            return true;
        }
    }

    private boolean validateSelectionUninstallApp() {
        // Adds the global error "app_not_given" and blocks the confirm.
        if (selectedWinDesktopAppToRemove == null) {
            Utilities.addGlobalMessageToContext("app_not_given", FacesMessage.SEVERITY_ERROR);
            return false;
        }
        return true;
    }

    private boolean validateSelectionInstallApp() {
        if (selectedWinDesktopAppToInstall == null) {
            Utilities.addGlobalMessageToContext("app_not_given", FacesMessage.SEVERITY_ERROR);
            return false;
        }
        return true;
    }

    /**
     * An edited enroll task has no data to change, so only a new one is positioned, appended and
     * recorded in isEnrollSet.
     */
    protected void onConfirmDialogEnroll() {
        if (isNewTask) {
            setPositionForNewTask();
            tmpTaskBundle.addTaskBundleTask(tmpTask);
            isEnrollSet = true;
        }
    }

    protected void onConfirmDialogAssignPolicy() {
        // The profile is set before the branch because, for an existing task, tmpTask is the
        // bundle's own element. The edit takes effect without re-adding the task.
        tmpTask.setManagedObject(selectedWinDesktopPolicyToAssign);
        if (isNewTask) {
            setPositionForNewTask();
            tmpTaskBundle.addTaskBundleTask(tmpTask);
            isPolicySet = true;
        }
        // Clearing the selection makes the next dialog start without a preselection.
        selectedWinDesktopPolicyToAssign = null;
    }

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

    protected void onConfirmDialogInstallApp() {
        // Like the profile case, an edited install task is updated in place, and only a new one is
        // positioned and appended.
        tmpTask.setManagedObject(selectedWinDesktopAppToInstall);
        if (isNewTask) {
            setPositionForNewTask();
            tmpTaskBundle.addTaskBundleTask(tmpTask);
        }
        selectedWinDesktopAppToInstall = null;
    }

    protected boolean validateSelectionAssignPolicy() {
        // Adds the global error "policy_not_given" and blocks the confirm.
        if (selectedWinDesktopPolicyToAssign == null) {
            Utilities.addGlobalMessageToContext("policy_not_given", FacesMessage.SEVERITY_ERROR);
            return false;
        }
        return true;
    }

    @Override
    protected void checkTaskShow(TaskBundleTask task) {
        // The parent's per-task check runs first. This subclass then also records that a profile
        // assignment exists.
        super.checkTaskShow(task);

        switch (task.getTransitionType()) {
        case install_profile:
            isPolicySet = true;
            break;
        default:
            break;
        }
    }

    @Override
    public String onDeleteTask(Integer taskIndex) {
        super.onDeleteTask(taskIndex);

        // Reads tmpTask as the parent's delete left it. When that is a profile assignment, the
        // bundle may take a new one again.
        if (TransitionType.install_profile.equals(tmpTask.getTransitionType())) {
            isPolicySet = false;
        }

        return "";
    }

    @Override
    boolean checkAssignmentUniquenessOfContainerPolicies(TaskBundleTask task) {
        return false;
    }

    /**
     * Looks up the dialog's data table by client id for the selected type. enroll, decommission
     * and wipe reuse the uninstall table id. The ids must match the view's component ids, or
     * dialogTable ends up null.
     */
    @Override
    void initializeTaskTableVariable() {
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

    protected void showTaskBundleTaskUninstallApp() {
        createOrLoadTaskBundleTask("taskbundles_bundles_typeDescr_appRemove", selectedTransitionType);
        // The uninstall candidates are the installed apps reported for this platform, merged by
        // appService into unique containers. They must be built before the existing task's
        // identifier can be matched.
        List<InstalledApp> installedApps = deviceService.listInstalledAppsByPlatform(platform);
        appsToRemove = appService.getListOfAllUniqueApps(platform, installedApps);
        if (!isNewTask) {
            setSelectedWinDesktopAppFromTask();
        } else {
            selectedWinDesktopAppToRemove = null;
        }
    }

    protected void onConfirmDialogUninstallApp() {
        // Uninstall tasks store the identifier and app type as properties, recorded with the
        // logged-in user, instead of a managed object. getTaskNameOfTask and hasTaskProperName
        // read appIdentifier back later. validateSelection has already ensured that a container is
        // selected.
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

    @Override
    public boolean hasTaskProperName(TaskBundleTask task) {
        // True only for uninstall_app tasks whose identifier resolves to a non-blank name that
        // differs from the identifier. For example, "x" resolving to "x" gives false, and "x"
        // resolving to "Foo" gives true.
        if (TransitionType.uninstall_app.toString().equals(task.getTransitionType().toString())) {
            String currentIdentifier = task.getPropertyValue("appIdentifier");
            String appName = getAppNameByIdentifier(currentIdentifier);
            if (currentIdentifier.equals(appName)) {
                return false;
            } else {
                if (StringUtils.isNotBlank(appName)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Accessors the dialog view binds to the policy list, the three selections and isPolicySet.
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
