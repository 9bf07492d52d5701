/*
 * Backs the admin dialog that builds Android task bundles. It holds the candidate profiles and
 * apps, the admin's current pick, and flags about what the current customer may use. init sets
 * those flags and works out whether the bundle serves usedAsKME or usedAsZTE enrollment.
 * onShowTaskBundleTask then opens a dialog for one transition type, loads its candidates and
 * restores the pick when a task is edited. onConfirmDialog validates the pick, writes it into
 * tmpTask, appends new tasks and then calls the superclass. checkTaskbundleConsistency keeps AFW
 * and non-AFW tasks apart, and the selection fields are reset after each confirm so the next
 * dialog starts clean.
 */
package com.dalvavio.mobilecontrol.server.adminui.taskbundle;

import com.dalvavio.mobilecontrol.server.adminui.util.ProfileContainer;
import com.dalvavio.mobilecontrol.server.adminui.util.Utilities;
import com.dalvavio.mobilecontrol.server.commons.afw.ApprovedAfwApp;
import com.dalvavio.mobilecontrol.server.commons.autoenrollment.android.AndroidAutoEnrollmentSettings;
import com.dalvavio.mobilecontrol.server.commons.autoenrollment.android.AndroidAutoEnrollmentSettingsDAO;
import com.dalvavio.mobilecontrol.server.commons.customer.Customer;
import com.dalvavio.mobilecontrol.server.commons.customer.CustomerUtils;
import com.dalvavio.mobilecontrol.server.commons.customer.Customer_;
import com.dalvavio.mobilecontrol.server.commons.device.installedapp.InstalledApp;
import com.dalvavio.mobilecontrol.server.commons.device.installedprofile.InstalledProfile;
import com.dalvavio.mobilecontrol.server.commons.managedobject.ManagedObject;
import com.dalvavio.mobilecontrol.server.commons.managedobject.ManagedObjectType;
import com.dalvavio.mobilecontrol.server.commons.managedobject.androidprofile.AndroidProfile;
import com.dalvavio.mobilecontrol.server.commons.managedobject.androidprofile.AndroidProfileType;
import com.dalvavio.mobilecontrol.server.commons.managedobject.app.App;
import com.dalvavio.mobilecontrol.server.commons.managedobject.app.AppContainer;
import com.dalvavio.mobilecontrol.server.commons.managedobject.taskbundle.TaskBundleTask;
import com.dalvavio.mobilecontrol.server.commons.os.OsPlatform;
import com.dalvavio.mobilecontrol.server.tools.BooleanParser;
import com.dalvavio.mobilecontrol.server.commons.transition.TransitionType;
import com.dalvavio.mobilecontrol.server.commons.transition.TransitionUtils;
import com.dalvavio.mobilecontrol.server.session.service.afw.ApprovedAfwAppService;
import com.dalvavio.mobilecontrol.server.session.service.managedobject.androidprofile.AndroidProfileService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.faces.application.FacesMessage;
import javax.faces.context.FacesContext;
import javax.faces.model.SelectItem;
import javax.faces.view.ViewScoped;
import javax.inject.Inject;
import javax.inject.Named;

import org.apache.commons.lang3.StringUtils;
import org.jboss.logging.Logger;
import org.primefaces.component.datatable.DataTable;

/**
 * Manages the model for android taskbundles
 */
@Named("androidTaskBundleModelManager")
@ViewScoped
public class AndroidTaskBundleModelManager extends AbstractTaskBundleModelManager {
    private static final long   serialVersionUID   = 1603931611662820658L;
    /**
     * Logger for this subclass; the edit-restore helpers log at info level, and lookups with a
     * null identifier log at error level.
     */
    private static final Logger LOGGER_SUB         = Logger.getLogger(AndroidTaskBundleModelManager.class);

    /**
     * list of android profiles that are known to the system
     */
    protected List<AndroidProfile> androidProfilesToInstall;
    /**
     * list of android profiles (name, identifier, description) that are known to the system
     * or installed on devices
     * cannot be of type list of <Profiles> because in some cases
     * we only have the identifier of a profile at hand and not
     * the profile itself
     */
    protected List<ProfileContainer> androidProfilesToRemove;
    /**
     * the selected android profile to install
     */
    protected AndroidProfile  selectedAndroidProfileToInstall;
    /**
     * the selected android profile to remove
     */
    protected ProfileContainer selectedAndroidProfileToRemove;

    /**
     * list of approved afw apps that can be installed
     */
    protected List<ApprovedAfwApp> afwAppsToInstall;
    /**
     * the selected approved afw apps to be installed
     */
    protected ApprovedAfwApp  selectedAndroidAfwAppToInstall;

    /**
     * is true if Afw is configured for the customer or an MTA works in the MTA account
     */
    protected boolean afwAvailable;

    /**
     * Source of the approved AFW apps listed when the install-app dialog runs with afwApp set.
     */
    @Inject
    protected ApprovedAfwAppService   afwAppService;
    /**
     * Supplies profile candidates filtered by AndroidProfileType, for both the install dialog and
     * the remove list built in init.
     */
    @Inject
    protected AndroidProfileService   androidProfileService;
    /**
     * Read two ways: per task bundle, to fill the KME and ZTE customer ID sets, and per customer
     * and bundle, to set usedAsKME and usedAsZTE in init.
     */
    @Inject
    private AndroidAutoEnrollmentSettingsDAO androidAutoEnrollmentSettingsDAO;

    /**
     * indicates whether the task bundle is intended to be an afw task bundle
     */
    protected boolean   isAfwTaskBundle;

    /**
     * indicates whether a knox license is available 
     */
    protected boolean   knoxAvailable    = false;
    /**
     * indicates whether samsung enterprise sdk is available
     */
    protected boolean   smSecAvailable   = false;

    //For TaskBundleTask App Installation:
    protected App selectedAndroidAppToInstall;

    //For TaskBundleTask App Remove:
    protected AppContainer selectedAndroidAppToRemove;

    /**
     * Customer IDs whose auto-enrollment settings point at this bundle with isKME set. It stays
     * null until buildAutomaticallyAssignedCustomerIdsList runs, and it is rebuilt on each call.
     */
    private Set<Long> knoxMobileEnrollmentCustomers;

    /**
     * Set only in init. When true, the install-profile candidates lose both AFW policy types, and
     * isTaskDeleteDisabled protects the last AFW policy task.
     */
    protected boolean usedAsKME;

    /**
     * Customer IDs whose settings point at this bundle with isZeroTouch set. init checks it for
     * null because it exists only after buildAutomaticallyAssignedCustomerIdsList has run.
     */
    private Set<Long> zeroTouchEnrollmentCustomers;

    /**
     * Set in init, either from the assigned customers or from the stored settings. It has the same
     * effect on task deletion as usedAsKME.
     */
    protected boolean usedAsZTE;

    /**
     * Read from the customer in init. Together with deviceManagementMode it picks the
     * install-profile candidate set when no container or AFW enrollment applies.
     */
    private boolean enterpriseManagementMode;

    private boolean deviceManagementMode;

    /**
     * Runs once per view after injection. The flags are reset first, and the bundle is initialized
     * before anything below reads tmpTaskBundle.
     */
    @PostConstruct
    public void init() {
        LOGGER_SUB.debug("init()");
        usedAsKME = false;
        usedAsZTE = false;
        initializeExistingTaskBundles();
        // Customer_.customerProperties is passed to the load, and the CustomerUtils checks below
        // all read this one customer.
        Customer tmpCustomer = customerService.get(sessionInformation.getCurrentCustomerId(), Customer_.customerProperties);
        // An MTA working in the MTA account gets all three availability flags whatever the
        // customer has configured.
        if (sessionInformation.isMtaWorkingInMtaAccount() || CustomerUtils.isKnoxLicenseAvailable(tmpCustomer)) {
            knoxAvailable = true;
        }
        if (sessionInformation.isMtaWorkingInMtaAccount() || CustomerUtils.isAfwConfigured(tmpCustomer)) {
            afwAvailable = true;
        }
        if (sessionInformation.isMtaWorkingInMtaAccount() || CustomerUtils.isSmSecAvailable(tmpCustomer, systemProperties.isCentralBackend())) {
            smSecAvailable = true;
        }
        // Built once here rather than when the dialog opens, so that getTaskNameOfTask and
        // getTaskDescriptionOfTask can resolve existing uninstall-profile tasks straight away.
        loadListOfAllUniqueAndroidProfilesToRemove();
        // A bundle without a managed object ID, or one seen by an MTA, has no settings for the
        // current customer. Here only usedAsZTE can become true, by matching assigned customers
        // against the ZTE set; usedAsKME stays false.
        if (sessionInformation.isMtaWorkingInMtaAccount() || tmpTaskBundle.getManagedObjectId() == null) {
            for (Customer customer : tmpTaskBundle.getAssignedCustomers()) {
                // The loop stops at the first assigned customer found in the ZTE set. One match is
                // enough.
                if (zeroTouchEnrollmentCustomers != null && zeroTouchEnrollmentCustomers.contains(customer.getId())) {
                    usedAsZTE = true;
                    break;
                }
            }
        } else {
            // Each setting marks KME or ZTE use. A setting flagged both counts only as KME because
            // of the else-if, while different settings can set both flags.
            List<AndroidAutoEnrollmentSettings> settings = androidAutoEnrollmentSettingsDAO.listByCustomerAndTaskBundle(tmpCustomer, tmpTaskBundle);
            for (AndroidAutoEnrollmentSettings android : settings) {
                if (android.isKME()) {
                    usedAsKME = true;
                } else if (android.isZeroTouch()) {
                    usedAsZTE = true;
                }
            }
        }

        // Both modes are stored on their own. Only one-sided combinations narrow the
        // install-profile list; both true or both false offers every profile.
        enterpriseManagementMode = CustomerUtils.isAndroidManagementModeEnterprise(tmpCustomer);
        deviceManagementMode = CustomerUtils.isAndroidManagementModeDeviceAdmin(tmpCustomer);
    }

    /**
     * this list is used to remove profiles from devices
     * so a list of all unique android profiles both already on devices,
     * and the android profiles known to the system are compiled together
     * we iterate over all known device or container config profiles and all installed profiles
     * and add them to the list, but only if the identifier is not blank and not in the list already
     */
    protected void loadListOfAllUniqueAndroidProfilesToRemove() {
        // The list is rebuilt from scratch. Configured profiles are added before installed ones,
        // so for a shared identifier the configured name and description win. For example,
        // identifier "p1" configured as "Wifi" and installed as "Wifi old" gives one entry named
        // "Wifi".
        androidProfilesToRemove = new ArrayList<>();

        // Identifiers are the deduplication key, compared exactly. Blank identifiers never reach
        // the list, so every entry has a usable identifier for the lookups below.
        Set<String> alreadyAddedProfileIdentifiers = new HashSet<>();

        //add all existing profile configurations to make sure we have the correct names!
        List<AndroidProfile> tmpAndroidProfiles =  androidProfileService.listByType(Arrays.asList(AndroidProfileType.DEVICE_CONFIGURATION, AndroidProfileType.CONTAINER_CONFIGURATION));
        for (AndroidProfile profile : tmpAndroidProfiles) {
            if (!StringUtils.isBlank(profile.getAndroidProfileIdentifier())
                      && !alreadyAddedProfileIdentifiers.contains(profile.getAndroidProfileIdentifier())) {
                androidProfilesToRemove.add(new ProfileContainer(profile.getName(), profile.getAndroidProfileIdentifier(), profile.getDescription()));
                alreadyAddedProfileIdentifiers.add(profile.getAndroidProfileIdentifier());
            }
        }
        // Profiles installed on Android devices are added only if no configured profile already
        // has their identifier. They follow the configured ones in list order.
        List<InstalledProfile> tmpInstalledProfiles = deviceService.listInstalledProfilesByPlatform(OsPlatform.android);
        for (InstalledProfile profile : tmpInstalledProfiles) {
            if (!StringUtils.isBlank(profile.getIdentifier())
                       && !alreadyAddedProfileIdentifiers.contains(profile.getIdentifier())) {
                androidProfilesToRemove.add(new ProfileContainer(profile.getName(), profile.getIdentifier(), profile.getDescription()));
                alreadyAddedProfileIdentifiers.add(profile.getIdentifier());
            }
        }
    }

    /**
     * Both sets are created anew on every call. An unsaved bundle with no ID leaves them empty, so
     * it adds nothing.
     */
    @Override
    protected void buildAutomaticallyAssignedCustomerIdsList() {
        knoxMobileEnrollmentCustomers = new HashSet<>();
        zeroTouchEnrollmentCustomers = new HashSet<>();
        if (tmpTaskBundle.getId() != null) {
            List<AndroidAutoEnrollmentSettings> settings = androidAutoEnrollmentSettingsDAO.listByTaskBundleReferences(tmpTaskBundle);
            for (AndroidAutoEnrollmentSettings android : settings) {
                // A setting flagged both KME and ZTE goes only into the KME set.
                if (android.isKME()) {
                    knoxMobileEnrollmentCustomers.add(android.getCustomer().getCustomerId());
                } else if (android.isZeroTouch()) {
                    zeroTouchEnrollmentCustomers.add(android.getCustomer().getCustomerId());
                }
            }
        }
        // The IDs are added before the superclass version runs, so it sees them in
        // automaticallyAssignedCustomerIds.
        automaticallyAssignedCustomerIds.addAll(knoxMobileEnrollmentCustomers);
        automaticallyAssignedCustomerIds.addAll(zeroTouchEnrollmentCustomers);
        super.buildAutomaticallyAssignedCustomerIdsList();
    }

    /**
     * taskType must be the exact name of a TransitionType constant; valueOf throws
     * IllegalArgumentException for any other string. The stored selectedTransitionType is what
     * onConfirmDialog, validateSelection and initializeTaskTableVariable later switch on.
     */
    public String onShowTaskBundleTask(String taskType) {
        LOGGER_SUB.debug("onShowTaskBundleTask(" + taskType + ")");

        selectedTransitionType = TransitionType.valueOf(taskType);

        switch (selectedTransitionType) {
            // Transitions that need no selection only create or load the task under a localized
            // description key. The matching confirm handlers just append it.
            case enroll:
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
                createOrLoadTaskBundleTask("taskbundles_bundles_typeDescr_container_remove_all_settings", selectedTransitionType);
                break;
            case container_reset_password:
                createOrLoadTaskBundleTask("taskbundles_bundles_typeDescr_container_reset_password", selectedTransitionType);
                break;
            case trigger_smsec_scan_now:
                createOrLoadTaskBundleTask("taskbundles_bundles_typeDescr_trigger_smsec_scan", selectedTransitionType);
                break;
            // An unsupported type is only logged. selectedTransitionType still changes, but no
            // task is created or loaded.
            default:
                LOGGER_SUB.warn("Transition type \"" + selectedTransitionType + "\" is not supported in TaskBundle");
                break;

        }
        return "";
    }

    /**
     * gets the version of the managed object of a task
     *
     * @param task a TaskBundleTask
     * @return the version of the ManagedObject if applicable
     *         an empty String if not applicable
     */
    public String getTaskVersionOfTask(TaskBundleTask task) {
        // Uninstall tasks carry no managed object, so they show an empty version.
        ManagedObject mo = task.getManagedObject();
        String version = "";
        if (mo != null) {
            version = mo.getVersion();
        }
        return version;
    }

    /**
     * gets the name of the managed object of a task, or for uninstall tasks
     * the name of the profile or app to be removed
     *
     * @param task a TaskBundleTask
     * @return the name if applicable
     *         an empty String if not applicable
     */
    public String getTaskNameOfTask(TaskBundleTask task) {

        // With a managed object the name comes from it. Otherwise only uninstall tasks are
        // resolved, from their stored identifier property, and any other type or an unknown
        // identifier gives "" rather than the identifier.
        ManagedObject mo = task.getManagedObject();
        String name = "";
        if (mo == null) {
            if (task.getTransitionType() == TransitionType.uninstall_profile) {
                //must get name of profile to be removed from collection of profiles to remove
                ProfileContainer pc = findProfileToRemoveByIdentfifier(task.getPropertyValue("profileIdentifier"));
                if (pc != null) {
                    name = pc.getName();
                }
            } else if (task.getTransitionType() == TransitionType.uninstall_app) {
                //must get name of app to be removed from collection of apps to remove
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
     * gets the description of the managed object of a task, or for uninstall profile tasks
     * the description of the profile to be removed
     *
     * @param task a TaskBundleTask
     * @return the description if applicable
     *         an empty String if not applicable
     */
    public String getTaskDescriptionOfTask(TaskBundleTask task) {
        // Follows the same pattern as getTaskNameOfTask. Only uninstall-profile tasks take a
        // description from the remove list; uninstall-app tasks and unknown identifiers give "".
        ManagedObject mo = task.getManagedObject();
        String description = "";
        if (mo == null) {
            if (task.getTransitionType() == TransitionType.uninstall_profile) {
                //must get description of profile to be removed from collection of profiles to remove
                ProfileContainer pc = findProfileToRemoveByIdentfifier(task.getPropertyValue("profileIdentifier"));
                if (pc != null) {
                    description = pc.getDescription();
                }
            } else if (task.getTransitionType() == TransitionType.uninstall_app) {
                //uninstall apps have no description, leave empty
                description = "";
            }
        } else {
            description = mo.getDescription();
        }
        return description;
    }

    /**
     * Returns the first entry whose identifier equals the argument exactly, or null. A null
     * argument matches nothing, because equals(null) is false.
     */
    protected AppContainer findAppContainerToRemoveByIdentifier(String identifier) {
        Optional<AppContainer> ac = appsToRemove.stream().filter(x -> x.getIdentifier().equals(identifier)).findFirst();
        if (ac.isPresent()) {
            return ac.get();
        }
        return null;
    }

    /**
     * Returns the first entry in androidProfilesToRemove with this exact identifier, or null.
     * Entries are unique by identifier by construction, so at most one can match.
     */
    protected ProfileContainer findProfileToRemoveByIdentfifier(String identifier) {
        Optional<ProfileContainer> pc = androidProfilesToRemove.stream().filter(x -> x.getIdentifier().equals(identifier)).findFirst();
        if (pc.isPresent()) {
            return pc.get();
        }
        return null;
    }

    /**
     * Validation runs before anything changes. On failure the method returns without touching the
     * bundle or calling the superclass, and the validator has already queued the error message.
     */
    @Override
    public void onConfirmDialog() {

        // Only a rejected install-profile pick sets this to false and skips the superclass
        // confirm. Every other path that gets past validation reaches it.
        boolean checkVal = true;
        if (!validateSelection()) {
            //selection not valid, the validation already added an error message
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
                // A blank message is rejected here rather than in validateSelection. It returns
                // before the superclass confirm, and tmpSendMessage is kept.
                if (StringUtils.isBlank(tmpSendMessage)) {
                    Utilities.addGlobalMessageToContext("message_empty", FacesMessage.SEVERITY_ERROR);
                    return;
                } else {
                    onConfirmDialogSendMessage();
                }
                break;
            case decommission:
                onConfirmDialogDecommission();
                break;
            case wipe:
                onConfirmDialogWipe();
                break;
            // Lock, unlock, password reset and the SMSEC scan share the plain append-if-new
            // handler; only remove-all-settings and the others below set an extra flag.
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
        }

        // Runs for every type, including the default branch, unless the install-profile uniqueness
        // check failed.
        if (checkVal) {
            super.onConfirmDialog();
        }
    }

    /**
     * index is a position in takeTaskBundleTasksList. When usedAsSspEnrollmentPackage is set, the
     * first task is always locked. In KME or ZTE bundles the last remaining AFW policy task
     * (profile-owner or device-owner type) is locked too.
     */
    public boolean isTaskDeleteDisabled(Integer index) {
        boolean disabled = false;
        if (index.intValue() == 0 && usedAsSspEnrollmentPackage) {
            disabled = true;
        } else if (usedAsKME || usedAsZTE) {
            // A AFW profile can be deleted only if other ones are existing, too.

            long count = tmpTaskBundle.takeTaskBundleTasksList().stream()
              .filter(t -> t.getManagedObject() != null && t.getManagedObject() instanceof AndroidProfile)
              .map(t -> (AndroidProfile) t.getManagedObject()).filter(prof -> {
                    return AndroidProfileType.ANDROID_FOR_WORK_CONFIGURATION.equals(prof.getAndroidProfileType()) ||
                           AndroidProfileType.ANDROID_FOR_WORK_DEVICE_OWNER_CONFIGURATION.equals(prof.getAndroidProfileType());
                }).count();
            // An index outside the task list makes get throw IndexOutOfBoundsException.
            TaskBundleTask task = tmpTaskBundle.takeTaskBundleTasksList().get(index);
            if (task.getManagedObject() != null && task.getManagedObject() instanceof AndroidProfile &&
                (AndroidProfileType.ANDROID_FOR_WORK_CONFIGURATION
                  .equals(((AndroidProfile) task.getManagedObject()).getAndroidProfileType()) ||
                 AndroidProfileType.ANDROID_FOR_WORK_DEVICE_OWNER_CONFIGURATION
                   .equals(((AndroidProfile) task.getManagedObject()).getAndroidProfileType())) && count == 1) {
                disabled = true;
            }
        }
        return disabled;
    }

    /**
     * Shared tail of most confirm handlers. Only a new task gets a position and is appended; for
     * an edited task this adds nothing.
     */
    protected void onConfirmDialogContainer() {
        if (isNewTask) {
            setPositionForNewTask();
            tmpTaskBundle.addTaskBundleTask(tmpTask);
        }
    }

    /**
     * The containerRemoveAllSettingsSet flag is raised only when a new task is appended, not when
     * an existing one is edited.
     */
    protected void onConfirmDialogContainerRemoveAllSettings() {
        if (isNewTask) {
            setPositionForNewTask();
            tmpTaskBundle.addTaskBundleTask(tmpTask);
            containerRemoveAllSettingsSet = true;
        }
    }

    /**
     * Raises isWipeSet only for a new task. It follows the same pattern as the other single-task
     * types.
     */
    protected void onConfirmDialogWipe() {
        if (isNewTask) {
            setPositionForNewTask();
            tmpTaskBundle.addTaskBundleTask(tmpTask);
            isWipeSet = true;
        }
    }

    /**
     * Raises isDecommissionSet only when a new decommission task is appended.
     */
    protected void onConfirmDialogDecommission() {
        if (isNewTask) {
            setPositionForNewTask();
            tmpTaskBundle.addTaskBundleTask(tmpTask);
            isDecommissionSet = true;
        }
    }

    /**
     * The text is written into tmpTask before it is appended. It is then cleared so that leftover
     * text does not carry over.
     */
    protected void onConfirmDialogSendMessage() {
        setSendMsgContent();
        onConfirmDialogContainer();

        tmpSendMessage = null;
    }

    /**
     * selectionType "0" means the app was picked from the list, and "1" means an identifier was
     * typed; these match the two SelectItems built when the dialog opens. Validation has already
     * ensured a list pick exists in mode "0".
     */
    protected void onConfirmDialogUninstallApp() {
        if ("0".equals(selectionType)) {
            // Both values are stored as string properties stamped with the logged-in user. The
            // container flag becomes "true" or "false" through String.valueOf.
            tmpTask.setProperty("appIdentifier", selectedAndroidAppToRemove.getIdentifier(), sessionInformation.getLoggedInUserName());
            tmpTask.setProperty("isContainerApp", String.valueOf(selectedAndroidAppToRemove.isContainerApp()), sessionInformation.getLoggedInUserName());
        } else if ("1".equals(selectionType)) {
            tmpTask.setProperty("appIdentifier", tmpCustomIdentifier, sessionInformation.getLoggedInUserName());
            tmpTask.setProperty("isContainerApp", String.valueOf(tmpCustomContainerFlag), sessionInformation.getLoggedInUserName());
        }
        onConfirmDialogContainer();

        // Everything is reset to list mode with no pick, so the next uninstall-app dialog cannot
        // inherit this one.
        selectedAndroidAppToRemove = null;
        tmpCustomIdentifier = null;
        tmpCustomContainerFlag = false;
        selectionType = "0";
    }

    /**
     * afwApp decides which of the two picks becomes the managed object; validation checked that
     * same pick. Both picks are cleared afterwards.
     */
    protected void onConfirmDialogInstallApp() {
        if (afwApp) {
            tmpTask.setManagedObject(selectedAndroidAfwAppToInstall);
        } else {
            tmpTask.setManagedObject(selectedAndroidAppToInstall);
        }

        onConfirmDialogContainer();

        selectedAndroidAppToInstall = null;
        selectedAndroidAfwAppToInstall = null;
    }

    /**
     * List mode stores the identifier and the profile name. A typed identifier stores no
     * profileName here, which is the property hasTaskProperName checks for uninstall-profile
     * tasks.
     */
    protected void onConfirmDialogUninstallProfile() {
        if ("0".equals(selectionType)) {
            tmpTask.setProperty("profileIdentifier", selectedAndroidProfileToRemove.getIdentifier(), sessionInformation.getLoggedInUserName());
            tmpTask.setProperty("profileName", selectedAndroidProfileToRemove.getName(), sessionInformation.getLoggedInUserName());
        } else if ("1".equals(selectionType)) {
            tmpTask.setProperty("profileIdentifier", tmpCustomIdentifier, sessionInformation.getLoggedInUserName());
        }
        onConfirmDialogContainer();

        selectedAndroidProfileToRemove = null;
        tmpCustomIdentifier = null;
        selectionType = "0";
    }

    /**
     * method to handle install profile tasks
     * they need some extra treatment
     *
     * @return true if the task was added to the Tb (or an old one is replaced)
     *         false if the storing was unsuccessful (e.g. because of invalid combination of assigned profiles)
     */
    protected boolean onConfirmDialogInstallProfile() {
        // The profile is set on the task first because the uniqueness check reads the managed
        // object from the task it is given.
        tmpTask.setManagedObject(selectedAndroidProfileToInstall);

        // On rejection the task is not appended and the pick is kept, so the admin can choose
        // another profile in the same dialog.
        if (!checkAssignmentUniquenessOfContainerPolicies(tmpTask)) {
            Utilities.addGlobalMessageToContext("taskbundles_bundles_error_multiple_policies_of_same_kind", FacesMessage.SEVERITY_ERROR);
            return false;
        } else {
            onConfirmDialogContainer();

            selectedAndroidProfileToInstall = null;
            return true;
        }
    }

    /**
     * Raises isEnrollSet only when a new enroll task is appended.
     */
    protected void onConfirmDialogEnroll() {
        if (isNewTask) {
            setPositionForNewTask();
            tmpTaskBundle.addTaskBundleTask(tmpTask);
            isEnrollSet = true;
        }
    }

    /**
     * An edited task prefills its stored message text; a new task starts with an empty string.
     */
    protected void showTaskBundleTaskSendMessage() {
        createOrLoadTaskBundleTask("taskbundles_bundles_typeDescr_message", selectedTransitionType);

        if (!isNewTask) {
            tmpSendMessage = getSendMsgContent(tmpTask);
        } else {
            tmpSendMessage = "";
        }
    }

    /**
     * Offers two ways to choose, by list ("0") or by typed identifier ("1"). The state is reset to
     * list mode before the restore below, which may switch it to "1".
     */
    protected void showTaskBundleTaskUninstallApp() {
        createOrLoadTaskBundleTask("taskbundles_bundles_typeDescr_appRemove", selectedTransitionType);

        selectableAppIdentifierTypes = new ArrayList<>();
        selectableAppIdentifierTypes.add(new SelectItem("0", Utilities.getLocalizedMessage("general_apps")));
        selectableAppIdentifierTypes.add(new SelectItem("1", Utilities.getLocalizedMessage("general_tblhdr_identifier")));
        selectionType = "0";
        tmpCustomIdentifier = "";
        tmpCustomContainerFlag = false;

        // Reloaded each time the dialog opens. It merges the platform's known apps with the apps
        // installed on devices, which also gives getTaskNameOfTask its app lookup list.
        List<InstalledApp> installedApps = deviceService.listInstalledAppsByPlatform(platform);
        appsToRemove  = appService.getListOfAllUniqueApps(platform, installedApps);

        if (!isNewTask) {
            //get apps selected in this task
            setSelectedAndroidAppFromTask();
        } else {
            //make sure there's no "old" selected app object left
            selectedAndroidAppToRemove = null;
        }
    }

    /**
     * afwApp picks the candidate source, and the AFW path also renames the task. The list is
     * loaded before the restore below, because the restore searches it.
     */
    protected void showTaskBundleTaskInstallApp() {
        createOrLoadTaskBundleTask("taskbundles_bundles_typeDescr_appInstall", selectedTransitionType);

        if (afwApp) {
            afwAppsToInstall = afwAppService.list();
            tmpTask.setName(Utilities.getLocalizedMessage("taskbundles_bundles_typeDescr_afwAppInstall"));
        } else {
            appsToInstall  = appService.listByPlatform(platform);
        }

        if (!isNewTask) {
            //get apps selected in this task
            setSelectedAndroidAppFromTask();
        } else {
            //make sure there's no "old" selected app object left
            selectedAndroidAppToInstall = null;
        }
    }

    /**
     * Uses the same list-or-identifier modes as the app removal dialog. The profile list is the
     * one built in init and is not reloaded here.
     */
    protected void showTaskBundleTaskUninstallProfile() {
        createOrLoadTaskBundleTask("taskbundles_bundles_typeDescr_profileRemove", selectedTransitionType);

        selectableAppIdentifierTypes = new ArrayList<>();
        selectableAppIdentifierTypes.add(new SelectItem("0", Utilities.getLocalizedMessage("taskbundles_task_profiles")));
        selectableAppIdentifierTypes.add(new SelectItem("1", Utilities.getLocalizedMessage("general_tblhdr_identifier")));
        selectionType = "0";
        tmpCustomIdentifier = "";

        if (!isNewTask) {
            //get profile selected in this task
            setSelectedAndroidProfileFromTask();
        } else {
            //make sure there's no "old" selected profile object left
            selectedAndroidProfileToRemove = null;
        }
    }

    /**
     * prepares a new task of type installProfile
     * depending on existing profiles a selection of possible candidates are
     * presented to the admin, the candidates are filtered depending on
     * the enrollment type and the android management mode
     */
    protected void showTaskBundleTaskInstallProfile() {
        createOrLoadTaskBundleTask("taskbundles_bundles_typeDescr_profileInstallAssign", selectedTransitionType);

        // The order of these branches matters: a Dalvavio container enrollment takes precedence over
        // AFW enrollment and over the management mode.
        if (isDalvavioContainerEnrollmentExisting()) {
            // A container enrollment allows only container and SMSEC configuration profiles.
            androidProfilesToInstall = androidProfileService.listByType(Arrays.asList(AndroidProfileType.DALVAVIO_CONTAINER_CONFIGURATION, AndroidProfileType.SMSEC_CONFIGURATION));
        } else if (isAfwEnrollment()) {
            List<AndroidProfileType> profileTypes = new ArrayList<>();
            profileTypes.add(AndroidProfileType.DALVAVIO_CONTAINER_CONFIGURATION);
            profileTypes.add(AndroidProfileType.SMSEC_CONFIGURATION);
            // When an existing task is edited, its profile's type is added so that the current
            // pick stays selectable. For example, editing a task holding an AFW policy adds that
            // AFW type to the two base types.
            if (!isNewTask && tmpTask.getManagedObject() != null && ManagedObjectType.androidProfile.equals(tmpTask.getManagedObject().getManagedObjectType())) {
                AndroidProfile profileTmp = (AndroidProfile) tmpTask.getManagedObject();
                if (!profileTypes.contains(profileTmp.getAndroidProfileType())) {
                    profileTypes.add(profileTmp.getAndroidProfileType());
                }
            }
            androidProfilesToInstall = androidProfileService.listByType(profileTypes);
        } else if (enterpriseManagementMode && !deviceManagementMode) {
            List<AndroidProfileType> profileTypes = new ArrayList<>();
            profileTypes.add(AndroidProfileType.ANDROID_FOR_WORK_CONFIGURATION);
            profileTypes.add(AndroidProfileType.ANDROID_FOR_WORK_DEVICE_OWNER_CONFIGURATION);
            androidProfilesToInstall = androidProfileService.listByType(profileTypes);
        } else if (!enterpriseManagementMode && deviceManagementMode) {
            List<AndroidProfileType> profileTypes = Arrays.stream(AndroidProfileType.values())
                                                      .filter(e -> !e.equals(AndroidProfileType.ANDROID_FOR_WORK_CONFIGURATION) && !e.equals(AndroidProfileType.ANDROID_FOR_WORK_DEVICE_OWNER_CONFIGURATION))
                                                      .collect(Collectors.toList());
            androidProfilesToInstall = androidProfileService.listByType(profileTypes);
        } else {
            // Both modes or neither gives every profile, unfiltered.
            androidProfilesToInstall = androidProfileService.list();
        }

        // Runs after whichever branch was taken, so KME bundles never offer AFW policies. If the
        // edited task's profile is removed here, the restore below finds nothing.
        if (usedAsKME) {
            androidProfilesToInstall = androidProfilesToInstall.stream()
                 .filter(a -> AndroidProfileType.ANDROID_FOR_WORK_DEVICE_OWNER_CONFIGURATION != a.getAndroidProfileType() &&
                              AndroidProfileType.ANDROID_FOR_WORK_CONFIGURATION != a.getAndroidProfileType()).collect(Collectors.toList());
        }

        // The candidate list must be final before this point, because the restore matches against
        // it by managed object ID.
        if (!isNewTask) {
            //get profile selected in this task
            setSelectedAndroidProfileFromTask();
        } else {
            //make sure there's no "old" selected profile object left
            selectedAndroidProfileToInstall = null;
        }
    }

    /**
     * Unlike getTaskNameOfTask, this falls back to the identifier itself when no known or
     * installed profile has it.
     */
    protected String getProfileNameByIdentifier(String identifier) {
        Optional<ProfileContainer> result = androidProfilesToRemove.stream().filter(prof -> prof.getIdentifier().equals(identifier)).findFirst();
        if (result.isPresent()) {
            return result.get().getName();
        }

        return identifier;
    }

    @Override
    public String getNameByIdentifier(String type, String identifier) {
        if (TransitionType.uninstall_profile.toString().equals(type)) {
            return getProfileNameByIdentifier(identifier);
        } else if (TransitionType.uninstall_app.toString().equals(type)) {
            return getAppNameByIdentifier(identifier);
        }

        return identifier;
    }

    /**
     * calls validate methods depending on selected transitionType
     *
     * @return true if validation was successful
     *         false if there are errors
     */
    protected boolean validateSelection() {
        // Only the four selection-based types can fail here. Every other type passes, including
        // send_msg, whose blank check happens in onConfirmDialog.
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

    /**
     * In identifier mode "1" nothing is checked, so even a blank typed identifier passes.
     */
    protected boolean validateSelectionUninstallApp() {
        if ("0".equals(selectionType)) {
            if (selectedAndroidAppToRemove == null) {
                Utilities.addGlobalMessageToContext("app_not_given", FacesMessage.SEVERITY_ERROR);
                return false;
            }
        }
        return true;
    }

    /**
     * Checks the pick that matches the current afwApp mode. A pick left in the other mode does not
     * count.
     */
    protected boolean validateSelectionInstallApp() {
        if ((!afwApp && selectedAndroidAppToInstall == null) ||
            (afwApp && selectedAndroidAfwAppToInstall == null)) {
            Utilities.addGlobalMessageToContext("app_not_given", FacesMessage.SEVERITY_ERROR);
            return false;
        }
        return true;
    }

    protected boolean validateSelectionUninstallProfile() {
        if ("0".equals(selectionType)) {
            if (selectedAndroidProfileToRemove == null) {
                Utilities.addGlobalMessageToContext("profile_not_given", FacesMessage.SEVERITY_ERROR);
                return false;
            }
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
     * tries to find and set a selected android app in this task to select it in table
     */
    protected void setSelectedAndroidAppFromTask() {
        // Reads the managed object ID and both app properties up front. Install restores by ID,
        // and uninstall restores by identifier and container flag.
        LOGGER_SUB.info("setSelectedAndroidAppFromTask()");
        Long managedObjectId = null;
        if (tmpTask.getManagedObject() != null) {
            managedObjectId = tmpTask.getManagedObject().getManagedObjectId();
        }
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
        }
    }

    /**
     * A known identifier selects the list entry in mode "0". An unknown one switches to mode "1"
     * with the typed identifier and the parsed container flag. For example, "com.example.tool"
     * missing from appsToRemove becomes a typed identifier.
     */
    protected void selectedAndroidAppFromTaskUninstallApp(String identifier, String isContainerApp) {
        if (identifier != null) {
            Optional<AppContainer> result = appsToRemove.stream().filter(app -> app.getIdentifier().equals(identifier)).findFirst();
            if (result.isPresent()) {
                this.selectedAndroidAppToRemove = result.get();
                selectionType = "0";
            } else {
                selectionType = "1";
                tmpCustomIdentifier = identifier;
                tmpCustomContainerFlag = BooleanParser.isValueTrue(isContainerApp);
            }
        } else {
            // A null identifier is only logged, and the dialog keeps the list-mode defaults set
            // just before.
            LOGGER_SUB.error("identifier for android uninstall app is null, task bundle task id: " + tmpTask.getTaskBundleTaskId());
        }
    }

    /**
     * Matches by managed object ID in the list for the current mode. A null ID or no match leaves
     * the pick as it was.
     */
    protected void selectedAndroidAppFromTaskInstallApp(Long managedObjectId) {
        if (afwApp) {
            Optional<ApprovedAfwApp> result = afwAppsToInstall.stream().filter(app -> app.getManagedObjectId().equals(managedObjectId)).findFirst();
            if (result.isPresent()) {
                this.selectedAndroidAfwAppToInstall = result.get();
            }
        } else {
            Optional<App> result = appsToInstall.stream().filter(app -> app.getManagedObjectId().equals(managedObjectId)).findFirst();
            if (result.isPresent()) {
                this.selectedAndroidAppToInstall = result.get();
            }
        }
    }

    /**
     * tries to find and set a selected android profile in this task to select it in table
     */
    protected void setSelectedAndroidProfileFromTask() {
        // Dispatches like the app version. Install restores by managed object ID and uninstall by
        // the profileIdentifier property.
        LOGGER_SUB.info("setSelectedAndroidProfileFromTask()");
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
        }
    }

    /**
     * Uses the same rules as the app case: a known identifier selects the entry, and an unknown
     * one falls back to identifier mode "1" with the raw value.
     */
    protected void selectedAndroidProfileFromTaskUninstallProfile(String identifier)  {
        if (identifier != null) {
            Optional<ProfileContainer> result = androidProfilesToRemove.stream().filter(profile -> profile.getIdentifier().equals(identifier)).findFirst();
            if (result.isPresent()) {
                this.selectedAndroidProfileToRemove = result.get();
                selectionType = "0";
            } else {
                selectionType = "1";
                tmpCustomIdentifier = identifier;
            }
        } else {
            LOGGER_SUB.error("identifier for android uninstall profile task is null, task bundle task id: " + tmpTask.getTaskBundleTaskId());
        }
    }

    /**
     * Needs androidProfilesToInstall to be loaded already; the install-profile dialog does that
     * before calling. A missing match leaves the current pick unchanged.
     */
    protected void selectedAndroidProfileFromTaskInstallProfile(Long managedObjectId) {
        Optional<AndroidProfile> result = androidProfilesToInstall.stream().filter(profile -> profile.getManagedObjectId().equals(managedObjectId)).findFirst();

        if (result.isPresent()) {
            this.selectedAndroidProfileToInstall = result.get();
        }
    }

    /**
     * checks whether enrollment type and tasks in a task bundle are consistent
     * <p></p>
     * <p>Afw tasks (afw policies and approved afw apps) cannot be mixed with non-afw tasks
     * (apps and afw incompatible policies)</p>
     * <p>Afw device owner and profile owner policies are not allowed together in a task bundle</p>
     * <p>Approved afw apps are not allowed for non-afw enrollments, apps are not allowed for afw enrollments</p>
     *
     * @return <code>true</code> if all is ok
     * <code>false</code> if inconsistency is detected
     */
    @Override
    protected boolean checkTaskbundleConsistency() {
        // Returns false and queues an error message when the rules are broken. For a container
        // enrollment, the separate rule check decides and the AFW checks below are skipped.
        boolean status = true;
        // A Dalvavio container enrollment uses its own rule set, and the AFW mixing rules below do
        // not run for it.
        if (isDalvavioContainerEnrollmentExisting()) {
            status = checkTaskbundleConsistencyForDalvavioContainerEnrollment();
        } else {
            //check for mixed tasks
            Predicate<TaskBundleTask> managedObjectNotNull = tbt -> tbt.getManagedObject() != null;
            Predicate<TaskBundleTask> isApprovedAfwAppTask = managedObjectNotNull.and(tbt -> ManagedObjectType.afwapprovedapp.equals(tbt.getManagedObject().getManagedObjectType()));
            Predicate<TaskBundleTask> isAppTask = managedObjectNotNull.and(tbt -> ManagedObjectType.app.equals(tbt.getManagedObject().getManagedObjectType()));
            Predicate<TaskBundleTask> isAndroidProfileTask = managedObjectNotNull.and(tbt -> tbt.getManagedObject() instanceof AndroidProfile);
            Function<TaskBundleTask, AndroidProfile> androidProfileMapper = mo -> (AndroidProfile) mo.getManagedObject();
            Predicate<AndroidProfile> isAfwPolicy = ap -> AndroidProfileType.ANDROID_FOR_WORK_CONFIGURATION.equals(ap.getAndroidProfileType()) || AndroidProfileType.ANDROID_FOR_WORK_DEVICE_OWNER_CONFIGURATION.equals(ap.getAndroidProfileType());
            // SMSEC and container profiles count as compatible, and they are not AFW policies, so
            // they fall on neither side of the mixing rule. For example, an AFW policy plus an
            // SMSEC profile is allowed, while an AFW policy plus a plain app is not.
            Predicate<AndroidProfile> isAfwCompatiblePolicy = ap -> AndroidProfileType.ANDROID_FOR_WORK_CONFIGURATION.equals(ap.getAndroidProfileType()) || AndroidProfileType.ANDROID_FOR_WORK_DEVICE_OWNER_CONFIGURATION.equals(ap.getAndroidProfileType()) || AndroidProfileType.SMSEC_CONFIGURATION.equals(ap.getAndroidProfileType()) || AndroidProfileType.DALVAVIO_CONTAINER_CONFIGURATION.equals(ap.getAndroidProfileType());
            Predicate<AndroidProfile> isAfwIncompatiblePolicy = isAfwCompatiblePolicy.negate();

            //collect some rather long counters named like that to make out intent easier below
            long afwPolicyTaskCount = tmpTaskBundle.takeTaskBundleTasksList().stream().filter(isAndroidProfileTask).map(androidProfileMapper).filter(isAfwPolicy).count();
            // Each count streams the full task list again. Tasks without a managed object, such as
            // uninstall tasks, count nowhere.
            long nonAfwPolicyTaskCount = tmpTaskBundle.takeTaskBundleTasksList().stream().filter(isAndroidProfileTask).map(androidProfileMapper).filter(isAfwIncompatiblePolicy).count();
            long approvedAfwAppTaskCount = tmpTaskBundle.takeTaskBundleTasksList().stream().filter(isApprovedAfwAppTask).count();
            long appTaskCount = tmpTaskBundle.takeTaskBundleTasksList().stream().filter(isAppTask).count();

            //remember that apps are incompatible
            boolean containsAfwTask = afwPolicyTaskCount > 0 || approvedAfwAppTaskCount > 0;
            // Plain app tasks and AFW-incompatible policies make up the non-AFW side; approved AFW
            // apps and AFW policies make up the AFW side.
            boolean containsNonAfwTasks = appTaskCount > 0 || nonAfwPolicyTaskCount > 0;

            // Each rule has the form "not A or not B", meaning A and B may not occur together. All
            // four rules must hold.
            boolean afwConsistency = (!containsAfwTask || !containsNonAfwTasks);
            //afw device owner policies must not be used together with afw profile owner policies
            afwConsistency &= (!isAssignAfwDeviceOwnerPolicyTaskExisting() || !isAssignAfwProfileOwnerPolicyTaskExisting());
            // A non-AFW enroll task forbids approved AFW apps, and the next line makes an AFW
            // enroll task forbid plain apps. A bundle with no enroll task passes both.
            afwConsistency &= (!isNonAfwEnrollment() || approvedAfwAppTaskCount <= 0);
            afwConsistency &= (!isAfwEnrollment() || appTaskCount <= 0);

            if (!afwConsistency) {
                Utilities.addGlobalMessageToContext("taskbundles_bundles_error_inconsistency_tasks_mixedAfw", FacesMessage.SEVERITY_ERROR);
            }

            status = afwConsistency;
        }

        return status;
    }

    @Override
    public boolean isDalvavioContainerPolicyAssignmentExisting() {
        // True if any task assigns a Dalvavio container policy, as decided by the Android predicate
        // in TransitionUtils.
        return tmpTaskBundle.takeTaskBundleTasksList().stream().anyMatch(TransitionUtils.IS_DALVAVIO_CONTAINER_POLICY_ASSIGNMENT_ANDROID);
    }

    /**
     * true if the bundle enrolls into Android for Work: an enroll task with the property
     * "isAfwEnrollment", which the auto-enrollment also sets on its enroll transitions
     */
    public boolean isAfwEnrollment() {
        // isAfwEnrollment and isNonAfwEnrollment can both be true if the bundle holds two enroll
        // tasks with different flags, and both are false when there is no enroll task.
        return tmpTaskBundle.takeTaskBundleTasksList().stream().anyMatch(t -> TransitionType.enroll.equals(t.getTransitionType())
                && BooleanParser.isValueTrue(t.getPropertyValue("isAfwEnrollment")));
    }

    /**
     * true if the bundle holds an enroll task that is no Android for Work enrollment
     */
    public boolean isNonAfwEnrollment() {
        return tmpTaskBundle.takeTaskBundleTasksList().stream().anyMatch(t -> TransitionType.enroll.equals(t.getTransitionType())
                && !BooleanParser.isValueTrue(t.getPropertyValue("isAfwEnrollment")));
    }

    /**
     * Device-owner policies are the ANDROID_FOR_WORK_DEVICE_OWNER_CONFIGURATION type; the
     * profile-owner check below uses ANDROID_FOR_WORK_CONFIGURATION.
     */
    public boolean isAssignAfwDeviceOwnerPolicyTaskExisting() {
        return isAndroidProfileOfTypeAssigned(AndroidProfileType.ANDROID_FOR_WORK_DEVICE_OWNER_CONFIGURATION);
    }

    public boolean isAssignAfwProfileOwnerPolicyTaskExisting() {
        return isAndroidProfileOfTypeAssigned(AndroidProfileType.ANDROID_FOR_WORK_CONFIGURATION);
    }

    /**
     * instanceof is false for null, so tasks without a managed object are skipped.
     */
    private boolean isAndroidProfileOfTypeAssigned(AndroidProfileType type) {
        return tmpTaskBundle.takeTaskBundleTasksList().stream().anyMatch(t -> t.getManagedObject() instanceof AndroidProfile
                && type.equals(((AndroidProfile) t.getManagedObject()).getAndroidProfileType()));
    }

    @Override
    protected boolean isTaskInvalidForDalvavioContainerEnrollment(TaskBundleTask task) {
        // A task is invalid if either the task kind or its managed object is incompatible with a
        // Dalvavio container enrollment.
        return TransitionUtils.IS_DALVAVIO_CONTAINER_INCOMPATIBLE_TASK.test(task) || TransitionUtils.IS_DALVAVIO_CONTAINER_INCOMPATIBLE_OBJECT_ANDROID.test(task);
    }

    @Override
    boolean checkAssignmentUniquenessOfContainerPolicies(TaskBundleTask task) {
        ManagedObject taskObj = task.getManagedObject();
        // Return true if the task is no install profile task to avoid unnecessary checks:
        if (taskObj != null && TransitionType.install_profile.equals(task.getTransitionType())) {
            // Other profile type than container or smsec policy:
            if (ManagedObjectType.androidProfile.equals(taskObj.getManagedObjectType()) && !AndroidProfileType.SMSEC_CONFIGURATION.equals(((AndroidProfile) taskObj).getAndroidProfileType()) && !AndroidProfileType.DALVAVIO_CONTAINER_CONFIGURATION.equals(((AndroidProfile) taskObj).getAndroidProfileType())) {
                return true;
            }

            for (TaskBundleTask t : tmpTaskBundle.takeTaskBundleTasksList()) {
                ManagedObject oldObj = t.getManagedObject();
                // Another task already assigns a container policy or smsec configuration profile of the same kind:
                if ((oldObj != null && ManagedObjectType.androidProfile.equals(oldObj.getManagedObjectType())) && ((!task.equals(t)) && ((AndroidProfileType.DALVAVIO_CONTAINER_CONFIGURATION.equals(((AndroidProfile) oldObj).getAndroidProfileType()) && AndroidProfileType.DALVAVIO_CONTAINER_CONFIGURATION.equals(((AndroidProfile) taskObj).getAndroidProfileType())) || (AndroidProfileType.SMSEC_CONFIGURATION.equals(((AndroidProfile) oldObj).getAndroidProfileType()) && AndroidProfileType.SMSEC_CONFIGURATION.equals(((AndroidProfile) taskObj).getAndroidProfileType()))))) {
                    return false;
                }
            }
            return true;
        }
        return true;
    }

    /**
     * Bound to the install-profile table. It is replaced each time that dialog opens.
     */
    public List<AndroidProfile> getAndroidProfilesToInstall() {
        return androidProfilesToInstall;
    }

    public void setAndroidProfilesToInstall(List<AndroidProfile> androidProfilesToInstall) {
        this.androidProfilesToInstall = androidProfilesToInstall;
    }

    /**
     * Holds configured and installed profiles, deduplicated by identifier and built in init.
     */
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
     * In this class the flag is only read and written through these two accessors.
     */
    public boolean isAfwTaskBundle() {
        return isAfwTaskBundle;
    }

    public void setAfwTaskBundle(boolean isAfwTaskBundle) {
        this.isAfwTaskBundle = isAfwTaskBundle;
    }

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

    public AppContainer getSelectedAndroidAppToRemove() {
        return selectedAndroidAppToRemove;
    }

    public void setSelectedAndroidAppToRemove(AppContainer selectedAndroidAppToRemove) {
        this.selectedAndroidAppToRemove = selectedAndroidAppToRemove;
    }

    @Override
    void initializeTaskTableVariable() {
        if (selectedTransitionType == null) {
            LOGGER_SUB.debug("Could not execute initializeTaskTableVariable() because selectedTransitionType is null");
            return;
        }

        switch (selectedTransitionType) {
            case install_profile:
                dialogTable = (DataTable) FacesContext.getCurrentInstance().getViewRoot()
                        .findComponent("showTaskBundleDialogForm:installAndroidProfileTable");
                break;
            case uninstall_profile:
                dialogTable = (DataTable) FacesContext.getCurrentInstance().getViewRoot()
                        .findComponent("showTaskBundleDialogForm:removeAndroidProfileTable");
                break;
            case install_app:
                // The AFW app table and the plain app table are separate components, so afwApp
                // must match the mode the dialog was opened in.
                if (afwApp) {
                    dialogTable = (DataTable) FacesContext.getCurrentInstance().getViewRoot()
                            .findComponent("showTaskBundleDialogForm:installAndroidAfwAppsTable");
                } else {
                    dialogTable = (DataTable) FacesContext.getCurrentInstance().getViewRoot()
                            .findComponent("showTaskBundleDialogForm:installAndroidAppsTable");
                }
                break;
            case uninstall_app:
                dialogTable = (DataTable) FacesContext.getCurrentInstance().getViewRoot()
                        .findComponent("showTaskBundleDialogForm:removeAndroidAppTable");
                break;
            default:
        }
    }

    @Override
    public boolean hasTaskProperName(TaskBundleTask task) {
        if (TransitionType.uninstall_profile.toString().equals(task.getTransitionType().toString())) {
            return StringUtils.isNotBlank(task.getPropertyValue("profileName"));
        } else if (TransitionType.uninstall_app.toString().equals(task.getTransitionType().toString())) {
            String currentIdentifier = task.getPropertyValue("appIdentifier");
            String appName = getAppNameByIdentifier(currentIdentifier);
            if (currentIdentifier.equals(appName)) {
                return false;
            } else if (StringUtils.isNotBlank(appName)) {
                return true;
            }
        }
        return false;
    }

    public boolean isUsedAsKME() {
        return usedAsKME;
    }

    public boolean isUsedAsZTE() {
        return usedAsZTE;
    }

    public boolean isEnterpriseManagementMode() {
        return enterpriseManagementMode;
    }

    /**
     * These modes are read only when the install-profile dialog opens, so changing them affects
     * only later openings.
     */
    public void setEnterpriseManagementMode(boolean enterpriseManagementMode) {
        this.enterpriseManagementMode = enterpriseManagementMode;
    }

    public boolean isDeviceManagementMode() {
        return deviceManagementMode;
    }

    public void setDeviceManagementMode(boolean deviceManagementMode) {
        this.deviceManagementMode = deviceManagementMode;
    }

}
