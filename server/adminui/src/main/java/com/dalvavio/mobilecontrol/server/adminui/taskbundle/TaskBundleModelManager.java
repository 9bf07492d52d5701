/*
 * Backs a view-scoped JSF page that shows, creates and edits one task bundle for the session's
 * platform: an ordered list of tasks such as enroll, profile and app install or uninstall,
 * message, wipe, decommission and container actions. init loads an existing bundle or creates a
 * new one, checks the user's rights, and fills the OS and customer choices. onShowTaskBundleTask
 * opens a dialog for one task type, and onConfirmDialog validates it and then appends the new task
 * or updates the existing one in place. The move and delete handlers renumber task positions while
 * the enroll, wipe and decommission flags keep enroll first and wipe or decommission last. onSave
 * copies the chosen OSs and customers onto the bundle, can check that referenced objects share an
 * OS with it, and persists it.
 */
package com.dalvavio.mobilecontrol.server.adminui.taskbundle;

import com.dalvavio.mobilecontrol.server.adminui.template.CustomerAssignmentInterface;
import com.dalvavio.mobilecontrol.server.adminui.template.OsChooserInterface;
import com.dalvavio.mobilecontrol.server.commons.managedobject.app.AppContainer;
import com.dalvavio.mobilecontrol.server.adminui.util.ProfileContainer;
import com.dalvavio.mobilecontrol.server.adminui.util.SecurityUtilities;
import com.dalvavio.mobilecontrol.server.adminui.util.Utilities;
import com.dalvavio.mobilecontrol.server.cdi.SessionInformation;
import com.dalvavio.mobilecontrol.server.session.SessionParams;
import com.dalvavio.mobilecontrol.server.compliance.ComplianceCriteriaSet;
import com.dalvavio.mobilecontrol.server.configuration.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.customer.Customer;
import com.dalvavio.mobilecontrol.server.customer.CustomerService;
import com.dalvavio.mobilecontrol.server.device.DeviceService;
import com.dalvavio.mobilecontrol.server.errorhandling.ErrorEvent;
import com.dalvavio.mobilecontrol.server.exception.ConcurrentModificationException;
import com.dalvavio.mobilecontrol.server.exception.NonUniqueException;
import com.dalvavio.mobilecontrol.server.exception.ObjectNotFoundException;
import com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException;
import com.dalvavio.mobilecontrol.server.managedobject.ManagedObject;
import com.dalvavio.mobilecontrol.server.managedobject.ManagedObjectType;
import com.dalvavio.mobilecontrol.server.managedobject.androidprofile.AndroidProfile;
import com.dalvavio.mobilecontrol.server.managedobject.androidprofile.AndroidProfileService;
import com.dalvavio.mobilecontrol.server.managedobject.androidprofile.AndroidProfileType;
import com.dalvavio.mobilecontrol.server.managedobject.app.App;
import com.dalvavio.mobilecontrol.server.managedobject.app.AppService;
import com.dalvavio.mobilecontrol.server.managedobject.iosprofile.IosProfile;
import com.dalvavio.mobilecontrol.server.managedobject.iosprofile.IosProfileService;
import com.dalvavio.mobilecontrol.server.managedobject.iosprofile.IosProfileType;
import com.dalvavio.mobilecontrol.server.managedobject.taskbundle.TaskBundle;
import com.dalvavio.mobilecontrol.server.managedobject.taskbundle.TaskBundleService;
import com.dalvavio.mobilecontrol.server.managedobject.taskbundle.TaskBundleTask;
import com.dalvavio.mobilecontrol.server.os.Os;
import com.dalvavio.mobilecontrol.server.os.OsPlatform;
import com.dalvavio.mobilecontrol.server.os.OsService;
import com.dalvavio.mobilecontrol.server.tools.BooleanParser;
import com.dalvavio.mobilecontrol.server.tools.aes.AES;
import com.dalvavio.mobilecontrol.server.tools.aes.DecryptionException;
import com.dalvavio.mobilecontrol.server.tools.aes.EncryptionException;
import com.dalvavio.mobilecontrol.server.transition.TransitionType;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.enterprise.event.Event;
import javax.faces.application.FacesMessage;
import javax.faces.context.FacesContext;
import javax.faces.model.SelectItem;
import javax.faces.view.ViewScoped;
import javax.inject.Inject;
import javax.inject.Named;

import org.jboss.logging.Logger;

/**
 * View scope keeps the edited bundle, the dialog state and the position flags alive across
 * postbacks on the same page. The bean is Serializable because view-scoped CDI beans must be
 * passivation-capable.
 */
@Named("taskBundleModelManager")
@ViewScoped
public class TaskBundleModelManager implements OsChooserInterface, CustomerAssignmentInterface, Serializable {

	private static final long	serialVersionUID				= -515808218087178059L;

	@Inject
	private Logger				logger;

	@Inject
	private SessionParams		params;

	@Inject
	private SessionInformation	sessionInformation;

	@Inject
	private Event<ErrorEvent>	errorEvents;

	@Inject
	private TaskBundleService		taskBundleService;

	@Inject
	private MdmSystemConfiguration	mdmSystemConfiguration;

	@Inject
	private CustomerService			customerService;
	/**
	 * Customers offered for assignment, loaded by listAllNonMta. They are loaded only when the
	 * session reports isMtaWorkingInMtaAccount; otherwise this stays null.
	 */
	private List<Customer>			customers;
	/**
	 * Ids of the customers ticked in the UI, held as strings. onSaveTaskbundle matches them
	 * against String.valueOf of each customer id.
	 */
	private List<String>			selectedCustomerIds;
	private List<SelectItem>		selectableCustomers;

	@Inject
	private OsService	osService;
	/**
	 * Every OS of the session's platform. onSaveTaskbundle needs it to turn the selected id
	 * strings back into Os objects.
	 */
	private List<Os>				oss;
	/**
	 * Selected OS ids as strings. A new bundle starts with all of the platform's OSs, and an
	 * existing one starts with the OSs already stored on it.
	 */
	private List<String>			selectedOsIds;
	private List<SelectItem>		selectableOss;

	@Inject
	private AndroidProfileService	androidProfileService;
	private List<AndroidProfile>	androidProfilesToInstall;
	/**
	 * Built by listAllUniqueProfiles. Besides feeding the uninstall dialog,
	 * getProfileNameByIdentifier searches it to show names for stored profile identifiers.
	 */
	private List<ProfileContainer>	androidProfilesToRemove;
	private AndroidProfile			selectedAndroidProfileToInstall;
	private ProfileContainer		selectedAndroidProfileToRemove;

	@Inject
	private IosProfileService	iosProfileService;
	private List<IosProfile>	iosProfilesToInstall;
	private List<ProfileContainer>	iosProfilesToRemove;
	private IosProfile			selectedIosProfileToInstall;
	private ProfileContainer	selectedIosProfileToRemove;

	@Inject
	private DeviceService	deviceService;

	@Inject
	private AppService	appService;

	/**
	 * The newer services, which list the unique apps and profiles that can be removed.
	 */
	@Inject
	private com.dalvavio.mobilecontrol.server.session.service.device.DeviceService uniqueListDeviceService;
	@Inject
	private com.dalvavio.mobilecontrol.server.session.service.managedobject.app.AppService uniqueListAppService;
	@Inject
	private com.dalvavio.mobilecontrol.server.session.service.managedobject.androidprofile.AndroidProfileService uniqueListAndroidProfileService;
	@Inject
	private com.dalvavio.mobilecontrol.server.session.service.managedobject.iosprofile.IosProfileService uniqueListIosProfileService;
	private List<App>	appsToInstall;
	/**
	 * Built by listAllUniqueApps for the session's platform. It backs the uninstall dialog and the
	 * name lookup in getAppNameByIdentifier.
	 */
	private List<AppContainer> appsToRemove; // for iOS and Android
	private App					selectedAndroidAppToInstall;
	private App					selectedIOSAppToInstall;
	private AppContainer		selectedAndroidAppToRemove;
	private AppContainer		selectedIOSAppToRemove;

	/**
	 * Collects identifier-to-name pairs each time a unique app or profile list is built in this
	 * view. A later list overwrites the name for an identifier it shares with an earlier one.
	 */
	private Map<String, String> mapIdentifierToName;

	private boolean				editMode = false;
	/**
	 * Controls whether the task dialog is rendered. createOrLoadTaskBundleTask sets it when it has
	 * a task to show, and onConfirmDialog and onCloseDialog clear it.
	 */
	private boolean				showDialog = false;

	private OsPlatform			platform;

	/**
	 * Set by onShowTaskBundleTask and read by onConfirmDialog, validateSelection and the
	 * setSelected...FromTask helpers. A dialog therefore has to be opened through
	 * onShowTaskBundleTask before it is confirmed.
	 */
	private TransitionType		selectedTransitionType;
	private String 				headertxt;
	private List<SelectItem>	selectableAppIdentifierTypes;
	/**
	 * "0" means an app or profile picked from the list, and "1" means a custom identifier typed
	 * into tmpCustomIdentifier. These match the SelectItem values built in onShowTaskBundleTask.
	 */
	private String 				selectionType;
	
	private TaskBundle			tmpTaskBundle;
	/**
	 * The task shown in the dialog. For an existing task this is the same instance held in the
	 * bundle's task list, so the edits in onConfirmDialog take effect without adding it again.
	 */
	private TaskBundleTask		tmpTask;
	private String				tmpSendMessage;
	private String				tmpCustomIdentifier;
	/**
	 * Container flag for a custom identifier. Only the Android uninstall_app case writes it into
	 * the task, as the isContainerApp property.
	 */
	private boolean				tmpCustomContainerFlag = false;
	/**
	 * These three flags record whether the bundle holds an enroll, decommission or wipe task.
	 * checkTaskShow sets them on load, onConfirmDialog sets them for new tasks, and onDeleteTask
	 * clears them. The position logic in setPositionForNewTask and the move handlers depends on
	 * them.
	 */
	private boolean				isEnrollSet = false;
	private boolean				isDecommissionSet = false;
	private boolean				isWipeSet = false;
	private boolean				isNewTask = false;
	/**
	 * Tells whether the current iOS profile dialog is about provisioning profiles.
	 * hasTaskProvisioningProfile works it out, and it selects the list, the title and the
	 * uninstallProvisioningProfile value.
	 */
	private boolean 			isIosProvisioningProfile = false;
	private boolean 			containerRemoveAllSettingsSet = false;
	/**
	 * Set in init for Android sessions. It becomes true when isMtaWorkingInMtaAccount holds or
	 * when the customer's license key property is non-empty.
	 */
	private boolean 			knoxAvailable = false;
	private boolean 			newTaskBundle;
	/**
	 * Set when the consistency check fails during save. The page then asks the user to confirm or
	 * cancel.
	 */
	private boolean				showConfirmConsistencyCheck;
	private boolean 			usedAsComplianceAction;
	private boolean 			usedAsSspEnrollmentPackage;
	/**
	 * Customer ids that must stay assigned because a compliance criteria set or a self-service
	 * customer of theirs refers to this bundle. Save adds them even when they are not ticked.
	 */
	private List<Long>			automaticallyAssignedCustomerIds;

	/**
	 * Runs once per view. It reads the bundle id and platform from the session, then takes one of
	 * three paths: create a new bundle, reject the request, or load a bundle for show or edit.
	 * Every rejection adds an error message and navigates back to the list page before returning.
	 */
	@PostConstruct
	public void init() {
		logger.debug("init()");

		usedAsComplianceAction = false;
		usedAsSspEnrollmentPackage = false;

		Long taskBundleId = sessionInformation.getTaskBundleId();
		platform = sessionInformation.getPlatform();
		tmpTask = new TaskBundleTask();
		mapIdentifierToName = new HashMap<>();

		// The OS list has to be loaded before the create branch, because that branch preselects
		// every entry of oss.
		loadAvailableOss();

		if (OsPlatform.android.equals(platform)) {
			Customer tmpCustomer = customerService.get(sessionInformation.getCustomerId());
			String tmpKey = tmpCustomer.getPropertyValue("samsung.knox.licenseKey");
			// The customer property is read only for Android. Either condition enables the
			// container features.
			if (sessionInformation.isMtaWorkingInMtaAccount() || (tmpKey != null && !tmpKey.isEmpty())) {
				knoxAvailable = true;
			}
		}

		// The create request parameter wins over any bundle id in the session. Creating needs the
		// TASKBUNDLE_CREATE right.
		if (params.getParamAsBoolean("smc_param_createNew")) {
			// call create

			if (!SecurityUtilities.hasUserSufficientRights("TASKBUNDLE_CREATE", true)) {
				logger.error("user has insufficient rights. could not start taskbundle creation mode.");
				Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
				Utilities.navigateToPage("/content/taskbundle/listTaskBundles.xhtml");
				return;
			}
			// A new bundle opens directly in edit mode. newTaskBundle makes checkSave ask for the
			// create right instead of the update right.
			editMode = true;
			newTaskBundle = true;

			tmpTaskBundle = taskBundleService.create();

			tmpTaskBundle.setVersion("1");

			selectedOsIds = new ArrayList<>();
			for (Os os : oss) {
				selectedOsIds.add(String.valueOf(os.getOsId()));
			}
		} else if (taskBundleId == null) {
			logger.error("could not determine which mode is requested, rejecting access.");
			Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
			Utilities.navigateToPage("/content/taskbundle/listTaskBundles.xhtml");
			return;
		} else {

			// With an id present, the editMode parameter chooses between TASKBUNDLE_UPDATE and
			// TASKBUNDLE_SHOW, and the matching right is required.
			editMode = params.getParamAsBoolean("smc_param_editMode");
			newTaskBundle = false;

			if (editMode && !SecurityUtilities.hasUserSufficientRights("TASKBUNDLE_UPDATE", true)) {
				logger.error("user has insufficient rights. could not start taskbundle edit mode.");
				Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
				Utilities.navigateToPage("/content/taskbundle/listTaskBundles.xhtml");
				return;
			} else if (!editMode && !SecurityUtilities.hasUserSufficientRights("TASKBUNDLE_SHOW", true)) {
				logger.error("user has insufficient rights. could not start taskbundle show mode.");
				Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
				Utilities.navigateToPage("/content/taskbundle/listTaskBundles.xhtml");
				return;
			}

			try {
				tmpTaskBundle = taskBundleService.get(taskBundleId);

				selectedOsIds = new ArrayList<>();
				for (Os os : tmpTaskBundle.getOss()) {
					selectedOsIds.add(String.valueOf(os.getOsId()));
				}

				// Restores the enroll, wipe, decommission and container flags from the stored
				// tasks, so position rules hold for later edits.
				for (TaskBundleTask task : tmpTaskBundle.getTaskBundleTasks()) {
					checkTaskShow(task);
				}

				// The remove lists are loaded up front so that getNameByIdentifier can show names
				// for stored uninstall tasks before any dialog is opened.
				appsToRemove = listAllUniqueApps();
				
				if (OsPlatform.android.equals(platform)) {
					androidProfilesToRemove = listAllUniqueProfiles(false);
				} else if (OsPlatform.ios.equals(platform)) {
					iosProfilesToRemove = listAllUniqueProfiles(false);
				} 
			} catch (ObjectNotFoundException e) {
				logger.error("could not find taskBundle with id " + taskBundleId);
				Utilities.addGlobalMessageToContext("could_not_find", "could_not_find", FacesMessage.SEVERITY_ERROR);
				Utilities.navigateToPage("/content/taskbundle/listTaskBundles.xhtml");
				return;
			} catch (PersistenceOperationException | NonUniqueException e) {
				logger.error("could not find taskBundle with id " + taskBundleId + " - database error");
				Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
				Utilities.navigateToPage("/content/taskbundle/listTaskBundles.xhtml");
				return;
			} catch (ConcurrentModificationException e) {
				logger.error("could not find taskBundle with id " + taskBundleId + " - concurrency issue");
				Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
				Utilities.navigateToPage("/content/taskbundle/listTaskBundles.xhtml");
				return;
			}
		}

		// Must exist before loadAvailableCustomersForAssignment, because that method adds the
		// automatically assigned ids to this list.
		automaticallyAssignedCustomerIds = new ArrayList<>();
		loadAvailableCustomersForAssignment();
		tmpSendMessage = "";
	}

	/**
	 * Calls destroy on the task bundle, customer, profile, device and app services when the view
	 * scope ends.
	 */
	@PreDestroy
	public void destroy() {
		taskBundleService.destroy();
		customerService.destroy();
		androidProfileService.destroy();
		iosProfileService.destroy();
		deviceService.destroy();
		appService.destroy();
	}

	/**
	 * Returns true only in edit mode and only with the matching right: TASKBUNDLE_UPDATE for an
	 * existing bundle or TASKBUNDLE_CREATE for a new one. The UI passes true and merely gets the
	 * answer, for example to render the save button. Action methods pass false, so a refusal also
	 * calls rejectRequest.
	 */
	public boolean checkSave(boolean methodCallByUi) {
		boolean status = false;
		if (editMode && !newTaskBundle && SecurityUtilities.hasUserSufficientRights("TASKBUNDLE_UPDATE")) {
			status = true;
		} else if (editMode && newTaskBundle && SecurityUtilities.hasUserSufficientRights("TASKBUNDLE_CREATE")) {
			status = true;
		}

		if (!status && !methodCallByUi) {
			SecurityUtilities.rejectRequest();
		}

		return status;
	}

	/**
	 * The first save attempt runs the OS consistency check. If that check fails, the page shows
	 * the confirmation dialog, whose confirm action goes through onConfirmationSaveTaskbundle.
	 */
	public String onSave() {
		logger.debug("onSave()");
		if (!checkSave(false)) {
			return "";
		}

		return onSaveTaskbundle(true);
	}

	/**
	 * Called after the user accepts the consistency warning. It saves without checking again.
	 */
	public String onConfirmationSaveTaskbundle() {
		logger.debug("onConfirmationSaveTaskbundle()");
		if (!checkSave(false)) {
			return "";
		}

		return onSaveTaskbundle(false);
	}

	public void onCancelConsistencyDialog() {
		showConfirmConsistencyCheck = false;
	}

	/**
	 * Returns a JSF outcome. An empty string stays on the page with a message, and the list page
	 * with faces-redirect follows a successful save or a bundle that no longer exists.
	 */
	public String onSaveTaskbundle(boolean checkConsistency) {
		logger.debug("onSaveTaskbundle(");

		// A bundle with no tasks is never saved.
		if (tmpTaskBundle.getTaskBundleTasks() == null || tmpTaskBundle.getTaskBundleTasks().isEmpty()) {
			Utilities.addGlobalMessageToContext("general_empty_list_not_allowed", "general_empty_list_not_allowed", FacesMessage.SEVERITY_ERROR);
			return "";
		}

		// Rebuilds the bundle's OS set from the selected ids. Ids with no match in oss are
		// dropped; for example, selected ids "3" and "7" with loaded OSs 3 and 5 leave only OS 3
		// on the bundle.
		tmpTaskBundle.getOss().clear();
		for(String osID : selectedOsIds) {
			for(Os os : oss) {
				if(Long.valueOf(osID).equals(os.getOsId())) {
					tmpTaskBundle.addOs(os);
					break;
				}
			}
		}

		// The check runs after the OS set is rebuilt because it reads the bundle's OSs. On failure
		// nothing is saved and only the dialog flag is set.
		if (checkConsistency && !checkConsistency()) {
			// show dialog
			showConfirmConsistencyCheck = true;
			return "";
		}

		// Customer assignment is rewritten only in this session mode. The assigned list is cleared
		// first, so customers who were unticked are removed.
		if(sessionInformation.isMtaWorkingInMtaAccount()) {
			// assign the current customer plus all selected and automatically assigned customers
			logger.debug("adding assigned customers to object");
			tmpTaskBundle.getAssignedCustomers().clear();
			tmpTaskBundle.getAssignedCustomers().add(sessionInformation.getCurrentCustomer());
			// Because of the else-if, a customer that is both ticked and automatically assigned is
			// added only once.
			for (Customer cust : customers) {
			    if (selectedCustomerIds.contains(String.valueOf(cust.getCustomerId()))) {
			        tmpTaskBundle.getAssignedCustomers().add(cust);
			    } else if (automaticallyAssignedCustomerIds.contains(cust.getCustomerId())) {
					tmpTaskBundle.getAssignedCustomers().add(cust);
                }
            }
		}

		try {
			 tmpTaskBundle.setManagedObjectType(ManagedObjectType.taskbundle);
			taskBundleService.save(tmpTaskBundle, sessionInformation.getUserName());
		} catch (ConcurrentModificationException e) {
			// reload task bundle
			try {
				tmpTaskBundle = taskBundleService.get(tmpTaskBundle
						.getManagedObjectId());
			} catch (ObjectNotFoundException onfe) {
				// task bundle was removed
				logger.info("task bundle  is deleted "
						+ tmpTaskBundle, onfe);
				Utilities
						.addGlobalMessageToContext(
								"could_not_find",
								"could_not_find",
								FacesMessage.SEVERITY_ERROR);

				return "/content/taskbundle/listTaskBundles.xhtml?faces-redirect=true";
			} catch (PersistenceOperationException e1) {
				logger.error(
						"task bundle not saved because of an database error",
						e1);
				Utilities
						.addGlobalMessageToContext(
								"could_not_save",
								"could_not_save",
								FacesMessage.SEVERITY_ERROR);
				return "/content/taskbundle/listTaskBundles.xhtml?faces-redirect=true";

			} catch (ConcurrentModificationException e1) {
				logger.error(
						"task bundle not saved because of concurrency issues",
						e1);
				Utilities
						.addGlobalMessageToContext(
								"could_not_save",
								"could_not_save",
								FacesMessage.SEVERITY_ERROR);
				return "/content/taskbundle/listTaskBundles.xhtml?faces-redirect=true";
			} catch (NonUniqueException e1) {
				logger.error("There are multiple task bundles with the same id. This should never occur", e1);
				return "/content/taskbundle/listTaskBundles.xhtml?faces-redirect=true";
			}
			Utilities.addGlobalMessageToContext("could_not_save", "could_not_save", FacesMessage.SEVERITY_ERROR);
			return "";
		} catch (NonUniqueException e) {
			Utilities.addGlobalMessageToContext("inv_taskBundles_taskBundleAlreadyExists", "inv_taskBundles_taskBundleAlreadyExists",
					FacesMessage.SEVERITY_ERROR);
			logger.error("could not save task bundle, task bundle name is not unique", e);
			return "";
		} catch (PersistenceOperationException e) {
			Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
			logger.error("a database error occured", e);
			return "";
		} catch (ObjectNotFoundException e) {
			logger.info("task bundle is deleted " + tmpTaskBundle, e);
			Utilities.addGlobalMessageToContext("could_not_find", "could_not_find", FacesMessage.SEVERITY_ERROR);
			return "/content/taskbundle/listTaskBundles.xhtml?faces-redirect=true";
		} catch (NoSuchAlgorithmException e) {
			String errid = UUID.randomUUID().toString();
			logger.error("[id=" + errid + "] could not save task bundle with id "
					+ tmpTaskBundle.getManagedObjectId() + " - required checksum algorithm does not exist", e);
			errorEvents.fire(new ErrorEvent(e, new Date(), sessionInformation.getCustomerName(), sessionInformation
					.getUserName(), null, ErrorEvent.Severity.HIGH, "could not save task bundle with id "
					+ tmpTaskBundle.getManagedObjectId() + " - required checksum algorithm does not exist",
					ErrorEvent.ErrorCategory.OTHER, errid));
			Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);

			return "";
		}
		Utilities.addGlobalMessageToContext("general_modifications_saved", "general_modifications_saved",
				FacesMessage.SEVERITY_INFO);

		return "/content/taskbundle/listTaskBundles.xhtml?faces-redirect=true";
	}

	/**
	 * Each task that references a managed object must share at least one OS with the bundle. Tasks
	 * without one, such as messages or removals by identifier, always pass. For example, bundle
	 * OSs {1, 2} and a profile on {2} pass, while a bundle with no OSs fails any task that
	 * references an object. Objects of other types resolve to null and also fail.
	 */
	private boolean checkConsistency() {

		for (TaskBundleTask tasks : tmpTaskBundle.getTaskBundleTasks()) {

			if (tasks.getManagedObject() != null) {

				boolean oneOsMatch = false;
				for (Os os : tmpTaskBundle.getOss()) {

					if (oneOsMatch) {
						break;
					}

					ManagedObject managedObject;

					// The object is fetched again from its service for each bundle OS until a
					// match is found. Its current OS list is compared, not the copy held by the
					// task.
					switch (tasks.getManagedObject().getManagedObjectType()) {
					case androidProfile:
						managedObject = androidProfileService.get(tasks.getManagedObject().getManagedObjectId());
						break;
					case iosProfile:
						managedObject = iosProfileService.get(tasks.getManagedObject().getManagedObjectId());
						break;
					case app:
						managedObject = appService.get(tasks.getManagedObject().getManagedObjectId());
						break;
					default:
						managedObject = null;
						break;
					}

					if (managedObject != null) {
						for (Os osMO : managedObject.getOss()) {

							if (os.getOsId().equals(osMO.getOsId())) {
								oneOsMatch = true;
							}
						}
					}
				}

				if (!oneOsMatch) {
					return false;
				}
			}
		}

		return true;
	}

	/**
	 * taskType must be the exact name of a TransitionType; anything else makes valueOf throw. For
	 * each type it opens the dialog through createOrLoadTaskBundleTask, which sets isNewTask, and
	 * loads the choice lists. For an existing task it then preselects the task's stored choice.
	 * That preselection needs the list to be loaded first.
	 */
	public String onShowTaskBundleTask(String taskType) {
		logger.debug("onShowTaskBundleTask(" + taskType + ")");

		selectedTransitionType = TransitionType.valueOf(taskType);
		switch (platform) {
			case android:
				switch (selectedTransitionType) {
					case enroll:
						createOrLoadTaskBundleTask("taskbundles_bundles_typeDescr_enroll",	selectedTransitionType);
						break;
					case install_profile:
						createOrLoadTaskBundleTask("taskbundles_bundles_typeDescr_profileInstall", selectedTransitionType);
						// The install list is loaded after createOrLoadTaskBundleTask, because
						// setSelectedAndroidProfileFromTask searches it by managed object id.
						androidProfilesToInstall = androidProfileService.list();
						if (!isNewTask) {
							setSelectedAndroidProfileFromTask();
						}
						break;
					case uninstall_profile:
						createOrLoadTaskBundleTask("taskbundles_bundles_typeDescr_profileRemove", selectedTransitionType);

						// The choice between list and custom identifier is reset to list ("0")
						// here. Loading an existing task may switch it to "1" if its identifier is
						// not in the list.
						selectableAppIdentifierTypes = new ArrayList<SelectItem>();
						selectableAppIdentifierTypes.add(new SelectItem("0", Utilities.getLocalizedMessage("menu_profiles")));
						selectableAppIdentifierTypes.add(new SelectItem("1", Utilities.getLocalizedMessage("general_tblhdr_identifier")));
						selectionType = "0";
						tmpCustomIdentifier = "";

						// The removable list is rebuilt every time the dialog opens, so it
						// reflects the current apps and installed state.
						androidProfilesToRemove = listAllUniqueProfiles(false);

						if (!isNewTask) {
							setSelectedAndroidProfileFromTask();
						}
						break;
					case install_app:
						createOrLoadTaskBundleTask("taskbundles_bundles_typeDescr_appInstall", selectedTransitionType);
						appsToInstall = appService.listByPlatform(platform);
						if (!isNewTask) {
							setSelectedAndroidAppFromTask();
						}
						break;
					case uninstall_app:
						createOrLoadTaskBundleTask("taskbundles_bundles_typeDescr_appRemove", selectedTransitionType);
						selectableAppIdentifierTypes = new ArrayList<SelectItem>();
						selectableAppIdentifierTypes.add(new SelectItem("0", Utilities.getLocalizedMessage("general_apps")));
						selectableAppIdentifierTypes.add(new SelectItem("1", Utilities.getLocalizedMessage("general_tblhdr_identifier")));
						selectionType = "0";
						tmpCustomIdentifier = "";
						tmpCustomContainerFlag = false;

						appsToRemove = listAllUniqueApps();
						if (!isNewTask) {
							setSelectedAndroidAppFromTask();
						}
						break;
					case send_msg:
						createOrLoadTaskBundleTask("taskbundles_bundles_typeDescr_message", selectedTransitionType);
						// An existing message task stores its text encrypted, so the text is
						// decrypted for editing. A new task starts empty.
						if (!isNewTask) {
							tmpSendMessage = getSendMsgContent(tmpTask);
						} else {
							tmpSendMessage = "";
						}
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
					default:
				}
				break;
			case ios:
				// Must be decided before the switch, because it picks the profile types, the
				// dialog title and the list of removable profiles.
				isIosProvisioningProfile = hasTaskProvisioningProfile(selectedTransitionType);
				switch (selectedTransitionType) {
					case enroll:
						createOrLoadTaskBundleTask("taskbundles_bundles_typeDescr_enroll", selectedTransitionType);
						break;
					case install_profile:
						// Provisioning profiles are listed on their own. Otherwise the
						// configuration, imported configuration and container configuration types
						// are listed together.
						List<IosProfileType> types = new ArrayList<IosProfileType>();
						if (isIosProvisioningProfile) {
							createOrLoadTaskBundleTask("taskbundles_bundles_typeDescr_provisioningProfileInstall", selectedTransitionType);
							types.add(IosProfileType.provisioning);
							iosProfilesToInstall = iosProfileService.listByType(types);
						} else {
							createOrLoadTaskBundleTask("taskbundles_bundles_typeDescr_profileInstall", selectedTransitionType);
							types.add(IosProfileType.configuration);
							types.add(IosProfileType.importedConfiguration);
							types.add(IosProfileType.dalvavioContainerConfiguration);
							iosProfilesToInstall = iosProfileService.listByType(types);
						}
						if (!isNewTask) {
							setSelectedIosProfileFromTask(isIosProvisioningProfile);
						}
						break;
					case uninstall_profile:
						// The options are built before the task is loaded because the label of
						// option "1" depends on the provisioning flag: a UUID for provisioning
						// profiles, an identifier otherwise.
						selectableAppIdentifierTypes = new ArrayList<SelectItem>();
						selectableAppIdentifierTypes.add(new SelectItem("0", Utilities.getLocalizedMessage("menu_profiles")));
						selectionType = "0";
						tmpCustomIdentifier = "";

						iosProfilesToRemove = listAllUniqueProfiles(isIosProvisioningProfile);
						if (isIosProvisioningProfile) {
							selectableAppIdentifierTypes.add(new SelectItem("1", Utilities.getLocalizedMessage("general_tblhdr_uuid")));
							createOrLoadTaskBundleTask("taskbundles_bundles_typeDescr_provisioningProfileRemove", selectedTransitionType);
						} else {
							selectableAppIdentifierTypes.add(new SelectItem("1", Utilities.getLocalizedMessage("general_tblhdr_identifier")));
							createOrLoadTaskBundleTask("taskbundles_bundles_typeDescr_profileRemove", selectedTransitionType);
						}

						if (!isNewTask) {
							setSelectedIosProfileFromTask(isIosProvisioningProfile);
						}
						break;
					case install_app:
						createOrLoadTaskBundleTask("taskbundles_bundles_typeDescr_appInstall", selectedTransitionType);
						appsToInstall = appService.listByPlatform(platform);
						if (!isNewTask) {
							setSelectedIosAppFromTask();
						}
						break;
					case uninstall_app:
						createOrLoadTaskBundleTask("taskbundles_bundles_typeDescr_appRemove", selectedTransitionType);
						selectableAppIdentifierTypes = new ArrayList<SelectItem>();
						selectableAppIdentifierTypes.add(new SelectItem("0", Utilities.getLocalizedMessage("general_apps")));
						selectableAppIdentifierTypes.add(new SelectItem("1", Utilities.getLocalizedMessage("general_tblhdr_identifier")));
						selectionType = "0";
						tmpCustomIdentifier = "";

						appsToRemove = listAllUniqueApps();

						if (!isNewTask) {
							setSelectedIosAppFromTask();
						}
						break;
					case send_msg:
						createOrLoadTaskBundleTask("taskbundles_bundles_typeDescr_message", selectedTransitionType);
						if (!isNewTask) {
							tmpSendMessage = getSendMsgContent(tmpTask);
						} else {
							tmpSendMessage = "";
						}
						break;
					case decommission:
						createOrLoadTaskBundleTask("taskbundles_bundles_typeDescr_decommission", selectedTransitionType);
						break;
					case wipe:
						createOrLoadTaskBundleTask("taskbundles_bundles_typeDescr_wipe", selectedTransitionType);
						break;
					default:
				}
				break;
			default:
				break;
		}
		return "";
	}
	
	/**
	 * A true smc_param_iosProfileType request parameter decides the question on its own.
	 * Otherwise, for an existing task, the task at index smc_param_objectId is inspected. An
	 * install_profile task counts when its profile has the provisioning type, and an
	 * uninstall_profile task counts when its uninstallProvisioningProfile property parses as true.
	 * A new task without the parameter gives false.
	 */
	private boolean hasTaskProvisioningProfile(TransitionType transitionType) {
		
		boolean taskHasProvisioningProfile = false;
		
		Map<String, String> paramMap = FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap();
		boolean newTask = BooleanParser.isValueTrue(paramMap.get("createNew"));		
		boolean isProvisioningProfile = BooleanParser.isValueTrue(paramMap.get("smc_param_iosProfileType"));
		
		if (isProvisioningProfile) {
			taskHasProvisioningProfile = true;
		} else if (!newTask && !isProvisioningProfile) {
			// existing task has been called
			try {
				// Any failure here gives false: a missing or non-numeric index, an index out of
				// range, or a managed object that is not an IosProfile. The catch-all below
				// swallows each of these.
				int index = Integer.parseInt(paramMap.get("smc_param_objectId"));
				TaskBundleTask task = tmpTaskBundle.getTaskBundleTasks().get(index);
				if (TransitionType.install_profile.equals(transitionType)) {
					IosProfile iosProfile = (IosProfile) task.getManagedObject();
					if (IosProfileType.provisioning.equals(iosProfile.getIosProfileType())) {
						taskHasProvisioningProfile = true;
					}
				} else if (TransitionType.uninstall_profile.equals(transitionType) && null != task.getPropertyValue("uninstallProvisioningProfile")) {
					// The value read here is the "1" or "0" that onConfirmDialog writes for iOS
					// profile removal.
					taskHasProvisioningProfile = BooleanParser.isValueTrue(task.getPropertyValue("uninstallProvisioningProfile"));
				}					
			} catch (Exception e) {
				// ignore
			}
		}
		return taskHasProvisioningProfile;
	}

	/**
	 * Applies the dialog to tmpTask. A new task gets its position from setPositionForNewTask and
	 * is then appended, while an existing task is changed in place. Only new enroll, decommission,
	 * wipe and container_remove_all_settings tasks set their flag. A failed validation or an empty
	 * message returns early and leaves the dialog open.
	 */
	public void onConfirmDialog() {
		if (!validateSelection()) {
			return;
		}

		switch (platform) {
			case android:
				switch (selectedTransitionType) {
					case enroll:
						if (isNewTask) {
							setPositionForNewTask();
							tmpTaskBundle.addTaskBundleTask(tmpTask);
							isEnrollSet = true;
						}
						break;
					case install_profile:
						// The managed object is set for new and existing tasks alike, so editing
						// replaces the chosen profile. The selection is then cleared so the next
						// dialog starts empty.
						tmpTask.setManagedObject(selectedAndroidProfileToInstall);
						if (isNewTask) {
							setPositionForNewTask();
							tmpTaskBundle.addTaskBundleTask(tmpTask);
						}
						selectedAndroidProfileToInstall = null;
						break;
					case uninstall_profile:
						// In list mode the identifier comes from the chosen container; in custom
						// mode it comes from the typed value. The task stores only the identifier
						// string, not a managed object.
						if ("0".equals(selectionType)) {
							tmpTask.setProperty("profileIdentifier", selectedAndroidProfileToRemove.getIdentifier(), sessionInformation.getUserName());
						} else if ("1".equals(selectionType)) {
							tmpTask.setProperty("profileIdentifier", tmpCustomIdentifier, sessionInformation.getUserName());
						}

						if (isNewTask) {
							setPositionForNewTask();
							tmpTaskBundle.addTaskBundleTask(tmpTask);
						}

						selectedAndroidProfileToRemove = null;
						tmpCustomIdentifier = null;
						selectionType = "0";
						break;
					case install_app:
						tmpTask.setManagedObject(selectedAndroidAppToInstall);
						if (isNewTask) {
							setPositionForNewTask();
							tmpTaskBundle.addTaskBundleTask(tmpTask);
						}
						selectedAndroidAppToInstall = null;
						break;
					case uninstall_app:
						if ("0".equals(selectionType)) {
							tmpTask.setProperty("appIdentifier", selectedAndroidAppToRemove.getIdentifier(), sessionInformation.getUserName());
							// The container flag is stored as the text "true" or "false".
							// setSelectedAndroidAppFromTask later reads it back with
							// BooleanParser.
							tmpTask.setProperty("isContainerApp", String.valueOf(selectedAndroidAppToRemove.isContainerApp()), sessionInformation.getUserName());
						} else if ("1".equals(selectionType)) {
							tmpTask.setProperty("appIdentifier", tmpCustomIdentifier, sessionInformation.getUserName());
							tmpTask.setProperty("isContainerApp", String.valueOf(tmpCustomContainerFlag), sessionInformation.getUserName());
						}
						if (isNewTask) {
							setPositionForNewTask();
							tmpTaskBundle.addTaskBundleTask(tmpTask);
						}
						selectedAndroidAppToRemove = null;
						tmpCustomIdentifier = null;
						tmpCustomContainerFlag = false;
						selectionType = "0";
						break;
					case send_msg:
						// Only an empty string is refused here, and the dialog then stays open
						// with an error.
						if (tmpSendMessage != null && tmpSendMessage.isEmpty()) {
							Utilities.addGlobalMessageToContext("message_empty", "message_empty", FacesMessage.SEVERITY_ERROR);
							return;
						}

						// Encryption must happen before a new task is added, so that the stored
						// property already holds the ciphertext.
						setSendMsgContent();
						if (isNewTask) {
							setPositionForNewTask();
							tmpTaskBundle.addTaskBundleTask(tmpTask);
						}
						tmpSendMessage = null;
						break;
					case decommission:
						if (isNewTask) {
							setPositionForNewTask();
							tmpTaskBundle.addTaskBundleTask(tmpTask);
							isDecommissionSet = true;
						}
						break;
					case wipe:
						if (isNewTask) {
							setPositionForNewTask();
							tmpTaskBundle.addTaskBundleTask(tmpTask);
							isWipeSet = true;
						}
						break;
					case container_lock:
						if (isNewTask) {
							setPositionForNewTask();
							tmpTaskBundle.addTaskBundleTask(tmpTask);
						}
						break;
					case container_unlock:
						if (isNewTask) {
							setPositionForNewTask();
							tmpTaskBundle.addTaskBundleTask(tmpTask);
						}
						break;
					case container_remove_all_settings:
						if (isNewTask) {
							setPositionForNewTask();
							tmpTaskBundle.addTaskBundleTask(tmpTask);
							containerRemoveAllSettingsSet = true;
						}
						break;
					case container_reset_password:
						if (isNewTask) {
							setPositionForNewTask();
							tmpTaskBundle.addTaskBundleTask(tmpTask);
						}
						break;
					case trigger_smsec_scan_now:
						if (isNewTask) {
							setPositionForNewTask();
							tmpTaskBundle.addTaskBundleTask(tmpTask);
						}
						break;
					default:
				}
				break;
			case ios:
				switch (selectedTransitionType) {
					case enroll:
						if (isNewTask) {
							setPositionForNewTask();
							tmpTaskBundle.addTaskBundleTask(tmpTask);
							isEnrollSet = true;
						}
						break;
					case install_profile:
						tmpTask.setManagedObject(selectedIosProfileToInstall);
						if (isNewTask) {
							setPositionForNewTask();
							tmpTaskBundle.addTaskBundleTask(tmpTask);
						}
						selectedIosProfileToInstall = null;
						break;
					case uninstall_profile:
						// Stores "1" or "0" so that hasTaskProvisioningProfile can tell, when the
						// task is reopened, which profile kind it removes.
						if (isIosProvisioningProfile) {
							tmpTask.setProperty("uninstallProvisioningProfile", "1", sessionInformation.getUserName());
						} else {
							tmpTask.setProperty("uninstallProvisioningProfile", "0", sessionInformation.getUserName());
						}

						if ("0".equals(selectionType)) {
							tmpTask.setProperty("profileIdentifier", selectedIosProfileToRemove.getIdentifier(), sessionInformation.getUserName());
						} else if ("1".equals(selectionType)) {
							tmpTask.setProperty("profileIdentifier", tmpCustomIdentifier, sessionInformation.getUserName());
						}

						if (isNewTask) {
							setPositionForNewTask();
							tmpTaskBundle.addTaskBundleTask(tmpTask);
						}

						selectionType = "0";
						selectedIosProfileToRemove = null;
						tmpCustomIdentifier = null;
						break;
					case install_app:
						tmpTask.setManagedObject(selectedIOSAppToInstall);
						if (isNewTask) {
							setPositionForNewTask();
							tmpTaskBundle.addTaskBundleTask(tmpTask);
						}
						selectedIOSAppToInstall = null;
						break;
					case uninstall_app:

						if ("0".equals(selectionType)) {
							tmpTask.setProperty("appIdentifier", selectedIOSAppToRemove.getIdentifier(), sessionInformation.getUserName());
						} else if ("1".equals(selectionType)) {
							tmpTask.setProperty("appIdentifier", tmpCustomIdentifier, sessionInformation.getUserName());
						}

						if (isNewTask) {
							setPositionForNewTask();
							tmpTaskBundle.addTaskBundleTask(tmpTask);
						}

						selectionType = "0";
						selectedIOSAppToRemove = null;
						tmpCustomIdentifier = null;
						break;
					case send_msg:
						if (tmpSendMessage != null && tmpSendMessage.isEmpty()) {
							Utilities.addGlobalMessageToContext("message_empty", "message_empty", FacesMessage.SEVERITY_ERROR);
							return;
						}

						setSendMsgContent();

						if (isNewTask) {
							setPositionForNewTask();
							tmpTaskBundle.addTaskBundleTask(tmpTask);
						}
						tmpSendMessage = null;
						break;
					case decommission:
						if (isNewTask) {
							setPositionForNewTask();
							tmpTaskBundle.addTaskBundleTask(tmpTask);
							isDecommissionSet = true;
						}
						break;
					case wipe:
						if (isNewTask) {
							setPositionForNewTask();
							tmpTaskBundle.addTaskBundleTask(tmpTask);
							isWipeSet = true;
						}
						break;
					default:
				}
			default:
				break;
		}

		showDialog = false;

	}

	public void onCloseDialog() {
		logger.info("onCloseDialog()");
		showDialog = false;
	}

	public String onCancel() {
		logger.debug("onCancel()");

		return "/content/taskbundle/listTaskBundles.xhtml?faces-redirect=true";
	}

	/**
	 * index is the task's place in the bundle's list. After the task is removed, every remaining
	 * task is renumbered from 0 in list order. For example, with positions 0, 1 and 2, deleting
	 * index 1 leaves the other two at 0 and 1. Deleting enroll, wipe, decommission or
	 * remove-all-settings clears the matching flag, so the task can be added again.
	 */
	public String onDeleteTask(Integer index) {
		if (index == null) {
			return "";
		}
		tmpTask = tmpTaskBundle.getTaskBundleTasks().get(index);

		if (tmpTask.getTransitionType() == TransitionType.enroll) {
			isEnrollSet = false;
		} else if (tmpTask.getTransitionType() == TransitionType.decommission) {
			isDecommissionSet = false;
		} else if (tmpTask.getTransitionType() == TransitionType.wipe) {
			isWipeSet = false;
		} else if (tmpTask.getTransitionType() == TransitionType.container_remove_all_settings) {
			containerRemoveAllSettingsSet = false;
		}

		tmpTaskBundle.getTaskBundleTasks().remove(tmpTask);

		int pos = 0;
		for (TaskBundleTask task : tmpTaskBundle.getTaskBundleTasks()) {
			task.setPosition(pos);
			pos++;
		}
		return "";
	}

	/**
	 * Swaps the position numbers of the task at index and the one after it. Moving the last task
	 * is refused. So is moving the second-to-last task while wipe or decommission is set, since
	 * that keeps the final slot for it. For example, with four tasks and a wipe, index 2 is
	 * refused.
	 */
	public void onMoveTaskOneDown(Integer index) {
		logger.debug("onMoveTaskOneDown(" + index + ")");

		if (index == null) {
			errorMoveTaskBundleTask();
			return;
		}

		if (index == tmpTaskBundle.getTaskBundleTasks().size() - 2 && (isWipeSet || isDecommissionSet)) {
			errorMoveTaskBundleTask();
			return;
		} else if (index == tmpTaskBundle.getTaskBundleTasks().size() - 1) {
			errorMoveTaskBundleTask();
			return;
		}

		if (index < tmpTaskBundle.getTaskBundleTasks().size() - 1) {
			tmpTaskBundle.getTaskBundleTasks().get(index).setPosition(index + 1);
			tmpTaskBundle.getTaskBundleTasks().get(index + 1).setPosition(index);
		}
	}

	/**
	 * Index 1 cannot move up while an enroll task is set, which keeps enroll at position 0. Index
	 * 0 and out-of-range values do nothing and give no message.
	 */
	public void onMoveTaskOneUp(Integer index) {
		logger.debug("onMoveTaskOneUp(" + index + ")");

		if (index == null) {
			errorMoveTaskBundleTask();
			return;
		}

		if (isEnrollSet && index == 1) {
			errorMoveTaskBundleTask();
			return;
		}

		if (index > 0 && index < tmpTaskBundle.getTaskBundleTasks().size()) {
			tmpTaskBundle.getTaskBundleTasks().get(index).setPosition(index - 1);
			tmpTaskBundle.getTaskBundleTasks().get(index - 1).setPosition(index);
		}
	}

	/**
	 * If the first task is an enroll, the moved task gets position 1 and the other tasks, apart
	 * from the one at position 0, are renumbered from 2 in list order. For example, enroll, A, B,
	 * C with index 3 gives C 1, A 2 and B 3. Otherwise the tasks ahead of it shift down one, and
	 * the task at index takes position 0.
	 */
	public void onMoveTaskToTop(Integer index) {
		logger.debug("onMoveTaskToTop(" + index + ")");

		if (index == null) {
			errorMoveTaskBundleTask();
			return;
		}

		if (tmpTaskBundle.getTaskBundleTasks().get(0) != null
				&& tmpTaskBundle.getTaskBundleTasks().get(0).getTransitionType().equals(TransitionType.enroll)) {
			int pos = 1;
			TaskBundleTask taskToMove = tmpTaskBundle.getTaskBundleTasks().get(index);
			taskToMove.setPosition(pos);
			for (TaskBundleTask task : tmpTaskBundle.getTaskBundleTasks()) {

				if (task.getPosition().equals(0)) {
					continue;
				} else if (task.equals(taskToMove)) {
					continue;
				}

				pos++;
				task.setPosition(pos);
			}

		} else if (index > 0 && index < tmpTaskBundle.getTaskBundleTasks().size()) {
			// The walk stops at the task whose position equals index, so only the tasks before it
			// move. For example, A0, B1, C2 with index 2 gives A 1, B 2, C 0.
			for (TaskBundleTask task : tmpTaskBundle.getTaskBundleTasks()) {
				if (task.getPosition().intValue() == index.intValue()) {
					break;
				}
				task.setPosition(task.getPosition() + 1);
			}
			tmpTaskBundle.getTaskBundleTasks().get(index).setPosition(0);
		} else {
			return;
		}

	}

	/**
	 * The target is the last position, or the one before it while wipe or decommission is set. For
	 * example, five tasks with a wipe give a target of 3. Moving index 1 there gives it position 3
	 * and decrements the tasks at list indexes 2 and 3 to 1 and 2.
	 */
	public void onMoveTaskToBottom(Integer index) {
		logger.debug("onMoveTaskToBottom(" + index + ")");

		if (index == null) {
			errorMoveTaskBundleTask();
			return;
		}

		if (index == tmpTaskBundle.getTaskBundleTasks().size() - 1) {
			errorMoveTaskBundleTask();
			return;
		}

		int finalPosition = tmpTaskBundle.getTaskBundleTasks().size();
		if (!isWipeSet && !isDecommissionSet) {
			finalPosition--;
		} else {
			finalPosition -= 2;
		}

		TaskBundleTask taskToMove = tmpTaskBundle.getTaskBundleTasks().get(index);
		taskToMove.setPosition(finalPosition);

		for (int i = index; i <= finalPosition; i++) {

			if (!tmpTaskBundle.getTaskBundleTasks().get(i).equals(taskToMove)) {
				tmpTaskBundle.getTaskBundleTasks().get(i).setPosition(tmpTaskBundle.getTaskBundleTasks().get(i).getPosition() - 1);
			}
		}
	}

	/**
	 * Called for each stored task in init, so that the position flags match a bundle loaded from
	 * the store.
	 */
	private void checkTaskShow(TaskBundleTask task) {
		switch (task.getTransitionType()) {
			case enroll:
				isEnrollSet = true;
				break;
			case decommission:
				isDecommissionSet = true;
				break;
			case wipe:
				isWipeSet = true;
				break;
			case container_remove_all_settings:
				containerRemoveAllSettingsSet = true;
				break;
			default:
		}
	}

	/**
	 * Lets the page show a readable name for uninstall tasks, whose data is only an identifier.
	 * type must be the transition name as a string. When no name is found, the identifier itself
	 * is shown.
	 */
	public String getNameByIdentifier(String type, String identifier) {
		String value = null;

		switch (type) {
		case "uninstall_profile":
			value = getProfileNameByIdentifier(identifier);
			break;
		case "uninstall_app":
			value = getAppNameByIdentifier(identifier);
			break;
		default:
			break;
		}

		if (value != null) {
			return value;
		} else {
			return identifier;
		}
	}

	/**
	 * Requires the update right, a bundle that is not already in edit mode, and ownership by the
	 * session's customer. A bundle shared with this customer but owned by another therefore stays
	 * read-only.
	 */
	public boolean checkSwitchToEditMode(boolean methodCallByUi) {
		return SecurityUtilities.hasUserSufficientRights("TASKBUNDLE_UPDATE", methodCallByUi)
				&& !editMode
				&& sessionInformation.getCustomerId().equals(tmpTaskBundle.getCustomer().getCustomerId());
	}

	public void onSwitchToEditMode() {
		logger.debug("onSwitchToEditMode()");

		if(!checkSwitchToEditMode(false)) {
			return;
		}

		editMode = true;
	}

	/**
	 * Encrypts the dialog text for the bundle's owning customer. The key is derived from that
	 * customer's id, the system initialization vector is used, and the encoded result is stored in
	 * the task's sendMessageContent property. On failure the property is left unchanged, an
	 * ErrorEvent with a random id is fired, and an error message is shown.
	 */
	private void setSendMsgContent() {
		String encrypted = "";
		byte[] aesKey = null;
		byte[] aesInitVector = null;

		try {

			aesKey = mdmSystemConfiguration.generateCustomerSpecificKey(tmpTaskBundle.getCustomer().getCustomerId());
			aesInitVector = mdmSystemConfiguration.getAesInitVector();
			encrypted = AES.encryptAndEncode(tmpSendMessage.getBytes("UTF-8"), aesKey, aesInitVector);
			tmpTask.setProperty("sendMessageContent", encrypted, sessionInformation.getUserName());
		} catch (EncryptionException | UnsupportedEncodingException e) {
			String errid = UUID.randomUUID().toString();
			String msg = "could not encrypt message for customer " + tmpTaskBundle.getCustomer();
			logger.error("[id=" + errid + "] " + msg);
			errorEvents.fire(new ErrorEvent(e, new Date(), sessionInformation.getCustomerName(), sessionInformation
					.getUserName(), null, ErrorEvent.Severity.HIGH, msg, ErrorEvent.ErrorCategory.OTHER, errid));
			Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
			return;
		} finally {
			// The derived key is overwritten with zeros on success and on failure alike, so it
			// does not stay in memory.
			if (aesKey != null) {
				Arrays.fill(aesKey, (byte) 0);
				aesKey = null;

			}
		}

	}

	/**
	 * The inverse of setSendMsgContent. It derives the same customer-specific key, decodes and
	 * decrypts the stored property, and reads the bytes as UTF-8. Any failure returns an empty
	 * string after logging and firing an ErrorEvent.
	 */
	public String getSendMsgContent(TaskBundleTask bundleTask) {
		String encrypted = "";
		byte[] aesKey = null;
		byte[] aesInitVector = null;
		String msgContent = "";

		try {

			encrypted = bundleTask.getPropertyValue("sendMessageContent");

			aesKey = mdmSystemConfiguration.generateCustomerSpecificKey(tmpTaskBundle.getCustomer().getCustomerId());
			aesInitVector = mdmSystemConfiguration.getAesInitVector();
			msgContent = new String(AES.decodeAndDecrypt(encrypted, aesKey, aesInitVector), "UTF-8");

		} catch (DecryptionException | UnsupportedEncodingException e) {
			String errid = UUID.randomUUID().toString();
			String msg = "could not decrypt message for customer " + tmpTaskBundle.getCustomer();
			logger.error("[id=" + errid + "] " + msg);
			errorEvents.fire(new ErrorEvent(e, new Date(), sessionInformation.getCustomerName(), sessionInformation
					.getUserName(), null, ErrorEvent.Severity.HIGH, msg, ErrorEvent.ErrorCategory.OTHER, errid));
			Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
			return msgContent;
		} finally {
			if (aesKey != null) {
				Arrays.fill(aesKey, (byte) 0);
				aesKey = null;

			}
		}

		return msgContent;
	}

	/**
	 * Only choices taken from a list are checked. A custom identifier ("1") passes without any
	 * check here, and task types that have no selection always pass.
	 */
	private boolean validateSelection() {
		boolean selectionIsVallid = true;

		switch (platform) {
			case android:
				switch (selectedTransitionType) {
					case install_profile:
						if (selectedAndroidProfileToInstall == null) {
							Utilities.addGlobalMessageToContext("profile_not_given", "profile_not_given", FacesMessage.SEVERITY_ERROR);
							selectionIsVallid = false;
						}
						break;
					case uninstall_profile:
						if ("0".equals(selectionType) && (selectedAndroidProfileToRemove == null)) {
							Utilities.addGlobalMessageToContext("profile_not_given", "profile_not_given", FacesMessage.SEVERITY_ERROR);
							selectionIsVallid = false;
						}
						break;
					case install_app:
						if (selectedAndroidAppToInstall == null) {
							Utilities.addGlobalMessageToContext("app_not_given", "app_not_given", FacesMessage.SEVERITY_ERROR);
							selectionIsVallid = false;
						}
						break;
					case uninstall_app:
						if ("0".equals(selectionType) && (selectedAndroidAppToRemove == null)) {
							Utilities.addGlobalMessageToContext("app_not_given", "app_not_given", FacesMessage.SEVERITY_ERROR);
							selectionIsVallid = false;
						}
						break;
					default:
				}
				break;
			case ios:
				switch (selectedTransitionType) {
					case install_profile:
						if (selectedIosProfileToInstall == null) {
							Utilities.addGlobalMessageToContext("profile_not_given", "profile_not_given", FacesMessage.SEVERITY_ERROR);
							selectionIsVallid = false;
						}
						break;
					case uninstall_profile:
						if ("0".equals(selectionType) && (selectedIosProfileToRemove == null)) {
							Utilities.addGlobalMessageToContext("profile_not_given", "profile_not_given", FacesMessage.SEVERITY_ERROR);
							selectionIsVallid = false;
						}
						break;
					case install_app:
						if (selectedIOSAppToInstall == null) {
							Utilities.addGlobalMessageToContext("app_not_given", "app_not_given", FacesMessage.SEVERITY_ERROR);
							selectionIsVallid = false;
						}
						break;
					case uninstall_app:
						if ("0".equals(selectionType) && (selectedIOSAppToRemove == null)) {
							Utilities.addGlobalMessageToContext("app_not_given", "app_not_given", FacesMessage.SEVERITY_ERROR);
							selectionIsVallid = false;
						}
						break;
					default:
				}
				break;
			default:
				break;
		}
		return selectionIsVallid;
	}

	private void errorMoveTaskBundleTask() {
		Utilities.addGlobalMessageToContext("taskbundles_bundles_error_move_taskBundleTask",
				"taskbundles_bundles_error_move_taskBundleTask", FacesMessage.SEVERITY_ERROR);

	}

	/**
	 * The createNew request parameter decides between a fresh task and an existing one. A fresh
	 * task gets the localized title as its name, along with its type and the current user. An
	 * existing task is taken from the bundle by the list index in smc_param_objectId. The dialog
	 * opens only when a task was set. After a bad or missing index, tmpTask keeps its previous
	 * value and isNewTask is false.
	 */
	private void createOrLoadTaskBundleTask(String titleMessage, TransitionType type) {
		Map<String, String> paramMap = FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap();
		isNewTask = BooleanParser.isValueTrue(paramMap.get("createNew"));
		headertxt = Utilities.getLocalizedMessage(titleMessage);

		if (isNewTask) {
			tmpTask = new TaskBundleTask();
			tmpTask.setName(headertxt);
			tmpTask.setTransitionType(type);
			tmpTask.setInsertedBy(sessionInformation.getUserName());
			showDialog = true;

		} else if (paramMap.get("smc_param_objectId") != null) {
			try {
				int index = Integer.parseInt(paramMap.get("smc_param_objectId"));
				tmpTask = tmpTaskBundle.getTaskBundleTasks().get(index);
				showDialog = true;
			} catch (NumberFormatException e) {
				logger.error("could not parse index from task bundle task:" + paramMap.get("smc_param_objectId"));
			}
		} else {
			logger.error("clould not load task bundle task, index is null");
		}
	}

	/**
	 * Searches the platform's removable profiles for the identifier. Unlike the app lookup, it
	 * falls back to the key itself, so it never returns null for a non-null key.
	 */
	private String getProfileNameByIdentifier(String key) {
		String value = null;
		switch (platform) {
			case android:
				for (ProfileContainer profile : androidProfilesToRemove) {
					if (key.equals(profile.getIdentifier())) {
						value = profile.getName();
						break;
					}
				}
				break;
			case ios:
				for (ProfileContainer profile : iosProfilesToRemove) {
					if (key.equals(profile.getIdentifier())) {
						value = profile.getName();
						break;
					}
				}
				break;
			default:
				break;
		}

		if (value == null) {
			return key;
		}

		return value;
	}

	//for iOS and Android
	private String getAppNameByIdentifier(String identifier) {
		String value = null;

		for (AppContainer app : appsToRemove) {
			if (identifier.equals(app.getIdentifier())) {
				value = app.getName();
				break;
			}
		}

		return value;
	}

	/**
	 * Must run before the task is added, since the current list size is the next free position. A
	 * new enroll shifts every task up by one and takes position 0, while wipe and decommission
	 * take the end. Any other task goes last, except that while wipe or decommission is set the
	 * task at the last list index moves one further and the new task takes its place. For example,
	 * enroll 0, A 1, wipe 2, then adding B gives wipe 3 and B 2.
	 */
	private void setPositionForNewTask() {
		int nextPosition = tmpTaskBundle.getTaskBundleTasks().size();

		switch (tmpTask.getTransitionType()) {
			case enroll:
				for (TaskBundleTask taskBundleTask : tmpTaskBundle.getTaskBundleTasks()) {
					taskBundleTask.setPosition(taskBundleTask.getPosition() + 1);
				}
				tmpTask.setPosition(0);
				break;
			case decommission:
			case wipe:
				tmpTask.setPosition(nextPosition);
				break;
			default:
				if (isDecommissionSet || isWipeSet) {
					tmpTaskBundle.getTaskBundleTasks().get(nextPosition - 1).setPosition(nextPosition);
					tmpTask.setPosition(nextPosition - 1);
					break;
				} else {
					tmpTask.setPosition(nextPosition);
					break;
				}
		}
	}

	/**
	 * An install task is matched by the managed object id of the stored app. A missing managed
	 * object leaves nothing selected. A removal task is matched by its stored identifier; if no
	 * listed app has that identifier, the dialog switches to custom mode with the stored
	 * identifier and container flag.
	 */
	private void setSelectedAndroidAppFromTask() {
		logger.info("setSelectedAndroidAppFromTask()");
		Long managedObjectId = null;

		if (tmpTask.getManagedObject() != null) {
			managedObjectId = tmpTask.getManagedObject().getManagedObjectId();
		}

		String identifier = tmpTask.getPropertyValue("appIdentifier");
		String isContainerApp = tmpTask.getPropertyValue("isContainerApp");

		switch (selectedTransitionType) {
		case install_app:
			for (App app : appsToInstall) {
				if (app.getManagedObjectId().equals(managedObjectId)) {
					selectedAndroidAppToInstall = app;
					break;
				}
			}
			break;
		case uninstall_app:

			if (identifier != null) {
				for (AppContainer app : appsToRemove) {
					if (app.getIdentifier().equals(identifier)) {
						selectedAndroidAppToRemove = app;
						break;
					}
				}

				// The selection was cleared after the last confirm, so a non-null value here
				// normally means the search above found the identifier.
				if (selectedAndroidAppToRemove != null) {
					selectionType = "0";
				} else {
					selectionType = "1";
					tmpCustomIdentifier = identifier;
					tmpCustomContainerFlag = BooleanParser.isValueTrue(isContainerApp);
				}
			} else {
				logger.error("identifier for android uninstall app is null, task bundle task id: "
						+ tmpTask.getTaskBundleTaskId());
			}

			break;
		default:
			break;
		}
	}

	/**
	 * Same matching as the Android app case: by managed object id for install, and by profile
	 * identifier for removal, falling back to a custom identifier. There is no container flag for
	 * profiles.
	 */
	private void setSelectedAndroidProfileFromTask() {
		logger.info("setSelectedAndroidProfileFromTask()");
		Long managedObjectId = null;

		if (tmpTask.getManagedObject() != null) {
			managedObjectId = tmpTask.getManagedObject().getManagedObjectId();
		}

		String identifier = tmpTask.getPropertyValue("profileIdentifier");

		switch (selectedTransitionType) {
		case install_profile:
			for (AndroidProfile androidProfile : androidProfilesToInstall) {
				if (androidProfile.getManagedObjectId().equals(managedObjectId)) {
					selectedAndroidProfileToInstall = androidProfile;
					break;
				}
			}
			break;
		case uninstall_profile:
			if (identifier != null) {
				for (ProfileContainer androidProfile : androidProfilesToRemove) {
					if (androidProfile.getIdentifier().equals(identifier)) {
						selectedAndroidProfileToRemove = androidProfile;
						break;
					}
				}
				
				if (selectedAndroidProfileToRemove != null) {
					selectionType = "0";
				} else
				{
					selectionType = "1";
					tmpCustomIdentifier = identifier;
				}
			} else {
				logger.error("identifier for android uninstall profile task is null, task bundle task id: "
						+ tmpTask.getTaskBundleTaskId());
			}
			break;
		default:
			break;
		}
	}

	/**
	 * isProvisioningProfile is not read here. The provisioning distinction is already in
	 * iosProfilesToInstall and iosProfilesToRemove, which were loaded for that profile kind before
	 * this call.
	 */
	private void setSelectedIosProfileFromTask(boolean isProvisioningProfile) {
		logger.info("setSelectedIosProfileFromTask()");
		Long managedObjectId = null;

		if (tmpTask.getManagedObject() != null) {
			managedObjectId = tmpTask.getManagedObject().getManagedObjectId();
		}

		String identifier = tmpTask.getPropertyValue("profileIdentifier");

		switch (selectedTransitionType) {
		case install_profile:
			for (IosProfile iosProfile : iosProfilesToInstall) {
				if (iosProfile.getManagedObjectId().equals(managedObjectId)) {
					selectedIosProfileToInstall = iosProfile;
					break;
				}
			}
			break;
		case uninstall_profile:
			if (identifier != null) {
				for (ProfileContainer iosProfile : iosProfilesToRemove) {
					if (iosProfile.getIdentifier().equals(identifier)) {
						selectedIosProfileToRemove = iosProfile;
						break;
					}
				}
				
				if (selectedIosProfileToRemove != null) {
					selectionType = "0";
				} else
				{
					selectionType = "1";
					tmpCustomIdentifier = identifier;
				}
			} else {
				logger.error("identifier for ios remove profile task is null, task bundle task id: "
						+ tmpTask.getTaskBundleTaskId());
			}
			
			break;
		default:
			break;
		}
	}

	/**
	 * Matches like the Android app helper, but the custom fallback sets only the identifier, since
	 * iOS removal tasks store no container flag.
	 */
	private void setSelectedIosAppFromTask() {
		logger.info("setSelectedIosAppFromTask()");
		Long managedObjectId = null;

		if (tmpTask.getManagedObject() != null) {
			managedObjectId = tmpTask.getManagedObject().getManagedObjectId();
		}

		String identifier = tmpTask.getPropertyValue("appIdentifier");

		switch (selectedTransitionType) {
		case install_app:
			for (App app : appsToInstall) {
				if (app.getManagedObjectId().equals(managedObjectId)) {
					selectedIOSAppToInstall = app;
					break;
				}
			}
			break;
		case uninstall_app:

			if (identifier != null) {
				for (AppContainer app : appsToRemove) {
					if (app.getIdentifier().equals(identifier)) {
						selectedIOSAppToRemove = app;
						break;
					}
				}

				if (selectedIOSAppToRemove != null) {
					selectionType = "0";
				} else {
					selectionType = "1";
					tmpCustomIdentifier = identifier;
				}
			} else {
				logger.error("identifier for ios remove app task is null, task bundle task id: "
						+ tmpTask.getTaskBundleTaskId());
			}
			break;
		default:
			break;
		}

	}

	/**
	 * On a load error, oss keeps its previous value (null during init), and the select items are
	 * still generated from it.
	 */
	private void loadAvailableOss() {
		try {
			oss = osService.list(platform);
		} catch (PersistenceOperationException e2) {
			logger.error("could not load osList for " + sessionInformation.getUserName() + " - database error");
			Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
		} catch (ConcurrentModificationException e2) {
			logger.error("could not load osList for " + sessionInformation.getUserName() + " - concurrency issue");
			Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
		}

		selectableOss = Utilities.generateOsSelectItems(oss);
	}

	/**
	 * Any compliance criteria set or self-service customer that references this bundle sets the
	 * matching usage flag. This happens in every session mode.
	 */
	private void loadAvailableCustomersForAssignment() {
		List<ComplianceCriteriaSet> complianceCriteriaSets = taskBundleService.getListOfComplianceCriteriaSetReferences(tmpTaskBundle);
		List<Customer> sspCustomers = taskBundleService.getListOfSSPCustomerReferences(tmpTaskBundle);

		usedAsComplianceAction = !complianceCriteriaSets.isEmpty();
		usedAsSspEnrollmentPackage = !sspCustomers.isEmpty();

		if(sessionInformation.isMtaWorkingInMtaAccount()) {
            // offer all non-MTA customers; customers referencing this bundle are assigned automatically
            try {
                customers = customerService.listAllNonMta();

                // The owning customer of each referencing criteria set, and each referencing
                // self-service customer, becomes automatically assigned. Duplicates are possible
                // and harmless, because the list is only used with contains.
                for (ComplianceCriteriaSet set : complianceCriteriaSets) {
					automaticallyAssignedCustomerIds.add(set.getCustomer().getCustomerId());
				}
				for (Customer cust : sspCustomers) {
					automaticallyAssignedCustomerIds.add(cust.getCustomerId());
				}

            } catch (PersistenceOperationException e1) {
                logger.error("could not load customer list for " + sessionInformation.getUserName() + " - database error");
                Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
                customers = new ArrayList<>();
            } catch (ConcurrentModificationException e1) {
                logger.error("could not load customer list for " + sessionInformation.getUserName() + " - concurrency issue");
                Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
                customers = new ArrayList<>();
            }

            selectableCustomers = new ArrayList<>(customers.size());

			for (Customer cust : customers) {
				SelectItem selectItem = new SelectItem(cust.getCustomerId(), cust.getName());
				// A disabled item cannot be unticked in the UI, and onSaveTaskbundle adds these
				// customers regardless of the selection.
				selectItem.setDisabled(automaticallyAssignedCustomerIds.contains(cust.getCustomerId()));
				selectableCustomers.add(selectItem);
            }

            selectedCustomerIds = new ArrayList<>();


            // Preselects the customers already assigned to the bundle. The current customer, added
            // at save time, is included here once a bundle has been saved this way.
            for (Customer cust : tmpTaskBundle.getAssignedCustomers()) {
                selectedCustomerIds.add(String.valueOf(cust.getCustomerId()));
            }
        }
	}

	public boolean isEditMode() {
		return editMode;
	}

	public TaskBundle getTmpTaskBundle() {
		return tmpTaskBundle;
	}

	public void setTmpTaskBundle(TaskBundle tmpTaskBundle) {
		this.tmpTaskBundle = tmpTaskBundle;
	}

	public List<String> getSelectedCustomerIds() {
		return selectedCustomerIds;
	}

	public void setSelectedCustomerIds(List<String> selectedCustomerIds) {
		this.selectedCustomerIds = selectedCustomerIds;
	}

	public List<SelectItem> getSelectableCustomers() {
		return selectableCustomers;
	}

	public void setSelectableCustomers(List<SelectItem> selectableCustomers) {
		this.selectableCustomers = selectableCustomers;
	}

	public List<String> getSelectedOsIds() {
		return selectedOsIds;
	}

	public void setSelectedOsIds(List<String> selectedOsIds) {
		this.selectedOsIds = selectedOsIds;
	}

	public List<SelectItem> getSelectableOss() {
		return selectableOss;
	}

	public void setSelectableOss(List<SelectItem> selectableOss) {
		this.selectableOss = selectableOss;
	}

	public OsPlatform getPlatform() {
		return platform;
	}

	public TaskBundleTask getTmpTask() {
		return tmpTask;
	}

	public void setTmpTask(TaskBundleTask tmpTask) {
		this.tmpTask = tmpTask;
	}

	public boolean isShowDialog() {
		return showDialog;
	}

	public void setShowDialog(boolean showDialog) {
		this.showDialog = showDialog;
	}

	/**
	 * All unique apps of the platform (apps and installed apps); their names go into mapIdentifierToName.
	 */
	private List<AppContainer> listAllUniqueApps() {
		// The session enum is converted to the commons enum by constant name, so both enums must
		// use the same names. The result merges the platform's apps with the apps that devices
		// report as installed.
		com.dalvavio.mobilecontrol.server.commons.os.OsPlatform commonsPlatform =
				com.dalvavio.mobilecontrol.server.commons.os.OsPlatform.valueOf(platform.name());
		List<AppContainer> apps = uniqueListAppService.getListOfAllUniqueApps(commonsPlatform,
				uniqueListDeviceService.listInstalledAppsByPlatform(commonsPlatform));
		apps.forEach(app -> mapIdentifierToName.put(app.getIdentifier(), app.getName()));
		return apps;
	}

	/**
	 * All unique profiles of the platform (profiles and installed profiles, or the installed provisioning
	 * profiles); their names go into mapIdentifierToName.
	 */
	private List<ProfileContainer> listAllUniqueProfiles(boolean isIOSProvisioning) {
		// The profile list is built by the shared utility from the device and profile services.
		// For iOS, the flag switches the list to provisioning profiles.
		List<ProfileContainer> profiles = Utilities.getListOfAllUniqueProfiles(uniqueListDeviceService,
				uniqueListAndroidProfileService, uniqueListIosProfileService,
				com.dalvavio.mobilecontrol.server.commons.os.OsPlatform.valueOf(platform.name()), isIOSProvisioning);
		profiles.forEach(profile -> mapIdentifierToName.put(profile.getIdentifier(), profile.getName()));
		return profiles;
	}

	public List<AppContainer> getAppsToRemove() {
		return appsToRemove;
	}

	public void setAppsToRemove(List<AppContainer> appsToRemove) {
		this.appsToRemove = appsToRemove;
	}

	public TransitionType getSelectedTransitionType() {
		return selectedTransitionType;
	}

	public void setSelectedTransitionType(TransitionType selectedTransitionType) {
		this.selectedTransitionType = selectedTransitionType;
	}

	public List<App> getAppsToInstall() {
		return appsToInstall;
	}

	public void setAppsToInstall(List<App> appsToInstall) {
		this.appsToInstall = appsToInstall;
	}

	public boolean isEnrollSet() {
		return isEnrollSet;
	}

	public void setEnrollSet(boolean isEnrollSet) {
		this.isEnrollSet = isEnrollSet;
	}

	public boolean isDecommissionSet() {
		return isDecommissionSet;
	}

	public void setDecommissionSet(boolean isDecommissionSet) {
		this.isDecommissionSet = isDecommissionSet;
	}

	public boolean isWipeSet() {
		return isWipeSet;
	}

	public void setWipeSet(boolean isWipeSet) {
		this.isWipeSet = isWipeSet;
	}

	public String getHeadertxt() {
		return headertxt;
	}

	public void setHeadertxt(String headertxt) {
		this.headertxt = headertxt;
	}

	public String getTmpSendMessage() {
		return tmpSendMessage;
	}

	public void setTmpSendMessage(String tmpSendMessage) {
		this.tmpSendMessage = tmpSendMessage;
	}

	public List<SelectItem> getSelectableAppIdentifierTypes() {
		return selectableAppIdentifierTypes;
	}

	public void setSelectableAppIdentifierTypes(List<SelectItem> selectableAppIdentifierTypes) {
		this.selectableAppIdentifierTypes = selectableAppIdentifierTypes;
	}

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

	public List<IosProfile> getIosProfilesToInstall() {
		return iosProfilesToInstall;
	}

	public void setIosProfilesToInstall(List<IosProfile> iosProfilesToInstall) {
		this.iosProfilesToInstall = iosProfilesToInstall;
	}

	public List<ProfileContainer> getIosProfilesToRemove() {
		return iosProfilesToRemove;
	}

	public void setIosProfilesToRemove(List<ProfileContainer> iosProfilesToRemove) {
		this.iosProfilesToRemove = iosProfilesToRemove;
	}

	public String getSelectionType() {
		return selectionType;
	}

	public void setSelectionType(String selectionType) {
		this.selectionType = selectionType;
	}

	public String getTmpCustomIdentifier() {
		return tmpCustomIdentifier;
	}

	public void setTmpCustomIdentifier(String tmpCustomIdentifier) {
		this.tmpCustomIdentifier = tmpCustomIdentifier;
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

	public IosProfile getSelectedIosProfileToInstall() {
		return selectedIosProfileToInstall;
	}

	public void setSelectedIosProfileToInstall(IosProfile selectedIosProfileToInstall) {
		this.selectedIosProfileToInstall = selectedIosProfileToInstall;
	}

	public ProfileContainer getSelectedIosProfileToRemove() {
		return selectedIosProfileToRemove;
	}

	public void setSelectedIosProfileToRemove(ProfileContainer selectedIosProfileToRemove) {
		this.selectedIosProfileToRemove = selectedIosProfileToRemove;
	}

	public AppContainer getSelectedAndroidAppToRemove() {
		return selectedAndroidAppToRemove;
	}

	public void setSelectedAndroidAppToRemove(AppContainer selectedAndroidAppToRemove) {
		this.selectedAndroidAppToRemove = selectedAndroidAppToRemove;
	}

	public App getSelectedAndroidAppToInstall() {
		return selectedAndroidAppToInstall;
	}

	public void setSelectedAndroidAppToInstall(App selectedAndroidAppToInstall) {
		this.selectedAndroidAppToInstall = selectedAndroidAppToInstall;
	}

	public App getSelectedIOSAppToInstall() {
		return selectedIOSAppToInstall;
	}

	public void setSelectedIOSAppToInstall(App selectedIOSAppToInstall) {
		this.selectedIOSAppToInstall = selectedIOSAppToInstall;
	}

	public AppContainer getSelectedIOSAppToRemove() {
		return selectedIOSAppToRemove;
	}

	public void setSelectedIOSAppToRemove(AppContainer selectedIOSAppToRemove) {
		this.selectedIOSAppToRemove = selectedIOSAppToRemove;
	}

	public boolean isIOSProvisioningProfile() {
		return isIosProvisioningProfile;
	}

	public void setIOSProvisioningProfile(boolean isIOSProvisioningProfile) {
		this.isIosProvisioningProfile = isIOSProvisioningProfile;
	}

	public boolean isContainerRemoveAllSettingsSet() {
		return containerRemoveAllSettingsSet;
	}

	public void setContainerRemoveAllSettingsSet(boolean containerRemoveAllSettingsSet) {
		this.containerRemoveAllSettingsSet = containerRemoveAllSettingsSet;
	}

	/**
	 * Compares the given string with the text form of the container configuration type. A null
	 * argument gives false.
	 */
	public boolean isContainerProfile(String profileType) {
		return AndroidProfileType.CONTAINER_CONFIGURATION.toString().equals(profileType);
	}

	public boolean isKnoxAvailable() {
		return knoxAvailable;
	}

	public void setKnoxAvailable(boolean knoxAvailable) {
		this.knoxAvailable = knoxAvailable;
	}

	public boolean isTmpCustomContainerFlag() {
		return tmpCustomContainerFlag;
	}

	public void setTmpCustomContainerFlag(boolean tmpCustomContainerFlag) {
		this.tmpCustomContainerFlag = tmpCustomContainerFlag;
	}

	/**
	 * Read by the page to show the confirmation dialog after a failed OS consistency check.
	 */
	public boolean isShowConfirmConsistencyCheck() {
		return showConfirmConsistencyCheck;
	}

	/**
	 * Set from the references found in loadAvailableCustomersForAssignment. The page reads it to
	 * show that the bundle is in use.
	 */
	public boolean isUsedAsComplianceAction() {
		return usedAsComplianceAction;
	}

	public boolean isUsedAsSspEnrollmentPackage() {
		return usedAsSspEnrollmentPackage;
	}
}
