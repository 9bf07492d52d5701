/*
 * Backs the pages that show, create and edit a task bundle, an ordered list of tasks that each
 * carry a transition type such as enroll, wipe or install_app. initializeExistingTaskBundles must
 * run first: it fills tmpTaskBundle, the per-type flags and the customer and compliance
 * references, returning to the bundle list on failure. The dialog methods fill tmpTask, the move
 * and delete methods rewrite task positions around an enroll task at the top and a wipe or
 * decommission task at the bottom, and onSave checks rights and consistency before saving through
 * TaskBundleService. Subclasses supply the platform-specific checks and name lookups.
 */
package com.dalvavio.mobilecontrol.server.adminui.taskbundle;

import com.dalvavio.mobilecontrol.server.adminui.template.CustomerAssignmentInterface;
import com.dalvavio.mobilecontrol.server.adminui.util.SecurityUtilities;
import com.dalvavio.mobilecontrol.server.adminui.util.Utilities;
import com.dalvavio.mobilecontrol.server.commons.compliance.ComplianceCriteriaSet;
import com.dalvavio.mobilecontrol.server.commons.customer.Customer;
import com.dalvavio.mobilecontrol.server.commons.customer.CustomerUtils;
import com.dalvavio.mobilecontrol.server.commons.customer.Customer_;
import com.dalvavio.mobilecontrol.server.commons.device.installedapp.InstalledApp;
import com.dalvavio.mobilecontrol.server.commons.errorhandling.ErrorEvent;
import com.dalvavio.mobilecontrol.server.exception.ConcurrentModificationException;
import com.dalvavio.mobilecontrol.server.tools.aes.DecryptionException;
import com.dalvavio.mobilecontrol.server.tools.aes.EncryptionException;
import com.dalvavio.mobilecontrol.server.exception.NonUniqueException;
import com.dalvavio.mobilecontrol.server.exception.ObjectNotFoundException;
import com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException;
import com.dalvavio.mobilecontrol.server.commons.managedobject.ManagedObjectType;
import com.dalvavio.mobilecontrol.server.commons.managedobject.ManagedObjectUtils;
import com.dalvavio.mobilecontrol.server.commons.managedobject.ManagedObject_;
import com.dalvavio.mobilecontrol.server.commons.managedobject.androidprofile.AndroidProfileType;
import com.dalvavio.mobilecontrol.server.commons.managedobject.app.App;
import com.dalvavio.mobilecontrol.server.commons.managedobject.app.AppContainer;
import com.dalvavio.mobilecontrol.server.commons.managedobject.taskbundle.TaskBundle;
import com.dalvavio.mobilecontrol.server.commons.managedobject.taskbundle.TaskBundleTask;
import org.primefaces.component.datatable.DataTable;
import com.dalvavio.mobilecontrol.server.commons.managedobject.taskbundle.TaskBundle_;
import com.dalvavio.mobilecontrol.server.commons.mdmsystem.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.commons.os.OsPlatform;
import com.dalvavio.mobilecontrol.server.commons.properties.SystemProperties;
import com.dalvavio.mobilecontrol.server.tools.BooleanParser;
import com.dalvavio.mobilecontrol.server.commons.tools.StringUtils;
import com.dalvavio.mobilecontrol.server.commons.transition.TransitionType;
import com.dalvavio.mobilecontrol.server.session.SessionInformation;
import com.dalvavio.mobilecontrol.server.session.SessionParams;
import com.dalvavio.mobilecontrol.server.session.service.afw.ApprovedAfwAppService;
import com.dalvavio.mobilecontrol.server.session.service.customer.CustomerService;
import com.dalvavio.mobilecontrol.server.session.service.device.DeviceService;
import com.dalvavio.mobilecontrol.server.session.service.managedobject.androidprofile.AndroidProfileService;
import com.dalvavio.mobilecontrol.server.session.service.managedobject.app.AppService;
import com.dalvavio.mobilecontrol.server.session.service.managedobject.iosprofile.IosProfileService;
import com.dalvavio.mobilecontrol.server.session.service.managedobject.taskbundle.TaskBundleService;

import java.io.Serializable;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.enterprise.event.Event;
import javax.faces.application.FacesMessage;
import javax.faces.context.FacesContext;
import javax.faces.model.SelectItem;
import javax.inject.Inject;

import org.apache.commons.collections4.CollectionUtils;
import org.jboss.logging.Logger;

/**
 * Serves CustomerAssignmentInterface through the selected and selectable customer accessors; the
 * selection lists are only built when the session works in an MTA account.
 */
public abstract class AbstractTaskBundleModelManager implements
		CustomerAssignmentInterface, Serializable {

	private static final long serialVersionUID = -515808218087178059L;
	private static final Logger LOGGER = Logger.getLogger(AbstractTaskBundleModelManager.class);

	@Inject
	protected SessionParams params;

	@Inject
	protected SessionInformation sessionInformation;

	@Inject
	protected Event<ErrorEvent> errorEvents;

	@Inject
	protected TaskBundleService taskBundleService;

	@Inject
	protected MdmSystemConfiguration mdmSystemConfiguration;

	@Inject
	protected CustomerService customerService;

	/**
	 * Every non-MTA customer, loaded by loadAvailableCustomersForAssignment and handed to
	 * addAssignedCustomers on save; it stays null outside an MTA account.
	 */
	protected List<Customer> customers;

	/**
	 * Customer ids as strings, the form a select component submits; setSelectedCustomerIds adds
	 * the automatically assigned ids to whatever the page sends.
	 */
	protected List<String> selectedCustomerIds;
	protected List<SelectItem> selectableCustomers;

	@Inject
	protected DeviceService deviceService;

	@Inject
	protected AppService appService;

	@Inject
	protected SystemProperties systemProperties;

	@Inject
	protected AndroidProfileService androidProfileService;

	@Inject
	protected IosProfileService iosProfileService;

	@Inject
	protected ApprovedAfwAppService afwAppService;

	/**
	 * True while the bundle may be changed; checkSave and checkSwitchToEditMode both read it, and
	 * it is only set by initialization or onSwitchToEditMode.
	 */
	protected boolean editMode = false;
	/**
	 * Drives whether the task dialog is open; set by createOrLoadTaskBundleTask and cleared by
	 * onConfirmDialog and onCloseDialog.
	 */
	protected boolean showDialog = false;
	/** The selection table of the open task dialog; see initializeTaskTableVariable. */
	protected DataTable dialogTable;
	protected OsPlatform platform;
	protected List<App> appsToInstall;
	protected List<AppContainer> appsToRemove;
	protected TransitionType selectedTransitionType;

	protected String headertxt;

	protected List<SelectItem> selectableAppIdentifierTypes;

	protected String selectionType;

	/**
	 * Distinguishes creation from editing, which decides whether saving needs TASKBUNDLE_CREATE or
	 * TASKBUNDLE_UPDATE.
	 */
	protected boolean newTaskBundle;

	/**
	 * The bundle being shown or edited; every task, move and save method works on its task list,
	 * so it must be set before any of them runs.
	 */
	protected TaskBundle tmpTaskBundle;

	/**
	 * The task currently open in the dialog, either a fresh one or an element of tmpTaskBundle's
	 * task list taken by reference.
	 */
	protected TaskBundleTask tmpTask;

	protected String tmpSendMessage;

	protected String tmpCustomIdentifier;

	protected boolean tmpCustomContainerFlag = false;

	/**
	 * These flags record which special transition types the bundle holds; checkTaskShow sets them
	 * while loading, onDeleteTask clears them, and the move and position methods read them to keep
	 * enroll first and wipe or decommission last.
	 */
	protected boolean isEnrollSet = false;
	protected boolean isDecommissionSet = false;
	protected boolean isWipeSet = false;

	/**
	 * Set from the createNew request parameter each time a dialog is opened.
	 */
	protected boolean isNewTask = false;

	protected boolean isOsUpdateSet = false;

	protected boolean containerRemoveAllSettingsSet = false;

	/**
	 * True when the session works in an MTA account or the current customer has the container
	 * available.
	 */
	protected boolean dalvavioContainerAvailable = false;

	/**
	 * Marks the dialog task as an approved AFW app, either from the request parameter or from the
	 * loaded task's managed object type.
	 */
	protected boolean afwApp;

	protected boolean usedAsComplianceAction;

	protected boolean usedAsSspEnrollmentPackage;

	/**
	 * Ids of the customers which are assigned to this task bundle automatically
	 * because it is referenced by a compliance criteria set or used as ssp
	 * enrollment package.
	 */
	protected List<Long> automaticallyAssignedCustomerIds;

	protected List<Customer> sspCustomers;

	protected List<ComplianceCriteriaSet>	complianceCriteriaSets;

	/**
	 * True only when the stored version is not an integer string, so generated versions such as
	 * "1" stay read-only.
	 */
	boolean versionEditable;

	/**
	 * Prepares the page from session and request state: a new empty bundle when
	 * smc_param_createNew is set, otherwise the bundle with the session's task bundle id in edit
	 * or show mode, each gated by its right. Every failure adds a message, navigates to the bundle
	 * list and returns before the customer and compliance data are loaded.
	 */
	public void initializeExistingTaskBundles() {

		LOGGER.debug("init()");

		this.usedAsComplianceAction = false;
		this.usedAsSspEnrollmentPackage = false;

		Long taskBundleId = sessionInformation.getTaskBundleId();
		this.platform = sessionInformation.getPlatform();
		// tmpTask starts as an empty task rather than null before any dialog is opened.
		this.tmpTask = new TaskBundleTask();

		if (params.getParamAsBoolean("smc_param_createNew")) {
			if (!SecurityUtilities.hasUserSufficientRights("TASKBUNDLE_CREATE",true)) {
				// could not create taskBundle --> error
				LOGGER.error("user has insufficient rights. could not start taskbundle creation mode.");
				Utilities.addGlobalMessageToContext("error_occurred", FacesMessage.SEVERITY_ERROR);
				Utilities.navigateToPage("/content/taskbundle/listTaskBundles.xhtml");
				return;
			}
			this.editMode = true;
			this.newTaskBundle = true;
			// The new bundle takes the session platform and version "1", so isVersionEditable
			// later reports false for it.
			this.tmpTaskBundle = taskBundleService.create();
			this.tmpTaskBundle.setPlatform(this.platform);
			this.tmpTaskBundle.setVersion("1");
		}
		else {
			if (taskBundleId != null) {
				// Show mode needs TASKBUNDLE_SHOW, edit mode TASKBUNDLE_UPDATE; the request
				// parameter picks which check applies.
				this.editMode = params.getParamAsBoolean("smc_param_editMode");

				this.newTaskBundle = false;

				if(this.editMode && !SecurityUtilities.hasUserSufficientRights("TASKBUNDLE_UPDATE",true)) {
					LOGGER.error("user has insufficient rights. could not start taskbundle edit mode.");
					Utilities.addGlobalMessageToContext("error_occurred", FacesMessage.SEVERITY_ERROR);
					Utilities.navigateToPage("/content/taskbundle/listTaskBundles.xhtml");
					return;
				}
				if(!this.editMode && !SecurityUtilities.hasUserSufficientRights("TASKBUNDLE_SHOW",true)) {
					LOGGER.error("user has insufficient rights. could not start taskbundle show mode.");
					Utilities.addGlobalMessageToContext("error_occurred", FacesMessage.SEVERITY_ERROR);
					Utilities.navigateToPage("/content/taskbundle/listTaskBundles.xhtml");
					return;
				}

				try {
					// Properties, tasks and assigned customers are fetched together because the
					// flag scan below, the customer selection and the save path all read them.
					tmpTaskBundle = taskBundleService.get(taskBundleId,
							false, false, ManagedObject_.managedObjectProperties,
							TaskBundle_.taskBundleTasks,
							ManagedObject_.assignedCustomers);

					// Sets the per-type flags from the stored tasks so the move and position rules
					// apply to a loaded bundle.
					for (TaskBundleTask task : tmpTaskBundle
							.getTaskBundleTasks()) {
						this.checkTaskShow(task);
					}

					// Builds the uninstall choices from the apps installed on devices of this
					// platform; getAppNameByIdentifier searches this list.
					List<InstalledApp> installedApps = deviceService
							.listInstalledAppsByPlatform(platform);

					this.appsToRemove = this.appService
							.getListOfAllUniqueApps(this.platform,
									installedApps);
				} catch (ObjectNotFoundException ex) {
					LOGGER.error(String.format("%s: %s",
							"could not find taskBundle with id " + taskBundleId, ex.getMessage()));
					LOGGER.debug("Stacktrace of caught error", ex);
					Utilities.addGlobalMessageToContext("could_not_find", FacesMessage.SEVERITY_ERROR);
					Utilities.navigateToPage("/content/taskbundle/listTaskBundles.xhtml");
					return;
				} catch (PersistenceOperationException | NonUniqueException ex) {
					LOGGER.error("could not find taskBundle with id " + taskBundleId + " - database error", ex);
					Utilities.addGlobalMessageToContext("error_occurred", FacesMessage.SEVERITY_ERROR);
					Utilities.navigateToPage("/content/taskbundle/listTaskBundles.xhtml");
					return;
				}
			} else {
				// could not determine which mode to start --> error
				LOGGER.error("could not determine which mode is requested, rejecting access.");
				Utilities.addGlobalMessageToContext("error_occurred", FacesMessage.SEVERITY_ERROR);
				Utilities.navigateToPage("/content/taskbundle/listTaskBundles.xhtml");
				return;
			}
		}

		// Loaded with its properties because CustomerUtils decides container availability from
		// them.
		Customer tmpCustomer = this.customerService.get(sessionInformation.getCurrentCustomerId(), Customer_.customerProperties);

		if (sessionInformation.isMtaWorkingInMtaAccount() ||
				CustomerUtils.isDalvavioContainerAvailable(tmpCustomer, systemProperties.isCentralBackend())) {

			dalvavioContainerAvailable = true;
		}

		// A fresh list is needed because buildAutomaticallyAssignedCustomerIdsList only appends to
		// it.
		automaticallyAssignedCustomerIds = new ArrayList<>();
		// Must precede the next call: buildAutomaticallyAssignedCustomerIdsList reads sspCustomers
		// and complianceCriteriaSets, which this call fills.
		loadSspCustomersAndComplianceSets();

		loadAvailableCustomersForAssignment();

		// Each flag is true once at least one reference exists, e.g. one compliance set using the
		// bundle makes usedAsComplianceAction true.
		usedAsComplianceAction = !complianceCriteriaSets.isEmpty();
		usedAsSspEnrollmentPackage = !sspCustomers.isEmpty();

		tmpSendMessage = "";
		// For example a bundle with version "1" gets versionEditable false.
		versionEditable = !StringUtils.isIntegerValue(tmpTaskBundle.getVersion());
	}

	/**
	 * Checks whether the current user has the rights to save the changes. If
	 * not and the method is not called from an UI context, the request is
	 * rejected. Thus you can either use the method in an 'if' or just call it
	 * directly.
	 */
	public boolean checkSave(boolean methodCallByUi) {
		// Edit mode is always required; a new bundle then needs TASKBUNDLE_CREATE and an existing
		// one TASKBUNDLE_UPDATE. With methodCallByUi false, a failed check also rejects the
		// request through SecurityUtilities.
		boolean status = false;

		if (editMode && !newTaskBundle
				&& SecurityUtilities.hasUserSufficientRights("TASKBUNDLE_UPDATE")) {
			status = true;
		} else if (editMode && newTaskBundle
				&& SecurityUtilities.hasUserSufficientRights("TASKBUNDLE_CREATE")) {
			status = true;
		}

		if (!status && !methodCallByUi) {
			SecurityUtilities.rejectRequest();
		}

		return status;
	}

	/**
	 * Entry point of the save action; the rights check runs with methodCallByUi false, so a user
	 * without the right has the request rejected and gets an empty outcome.
	 */
	public String onSave() {
		LOGGER.debug("onSave()");

		if (!checkSave(false)) {
			return "";
		}

		return onSaveTaskbundle();
	}

	protected abstract boolean checkTaskbundleConsistency();

	/**
	 * Validates and saves tmpTaskBundle, returning the list page redirect on success or when the
	 * bundle is gone, and an empty outcome when the user should stay and correct the input. A
	 * bundle without tasks and a failed subclass consistency check stop before anything is
	 * written.
	 */
	public String onSaveTaskbundle() {

		LOGGER.debug("onSaveTaskbundle(");
		if (CollectionUtils.isEmpty(tmpTaskBundle.getTaskBundleTasks())) {
			Utilities.addGlobalMessageToContext("general_empty_list_not_allowed", FacesMessage.SEVERITY_ERROR);
			return "";
		}

		if (!checkTaskbundleConsistency()) {
			return "";
		}

		// In an MTA account the assignment is rebuilt from scratch: the current customer first,
		// then the references read again now, so customers that gained or lost references since
		// the page loaded are reflected.
		if (sessionInformation.isMtaWorkingInMtaAccount()) {
			LOGGER.debug("adding assigned customers to object");
			tmpTaskBundle.getAssignedCustomers().clear();
			tmpTaskBundle.getAssignedCustomers().add(sessionInformation.getCurrentCustomer());

			this.loadSspCustomersAndComplianceSets();
			// automaticallyAssignedCustomerIds is cleared first, so only the current references
			// remain.
			this.automaticallyAssignedCustomerIds.clear();
			this.buildAutomaticallyAssignedCustomerIdsList();

			// The freshly built automatically assigned ids and the loaded non-MTA customer list
			// are passed on for adding to the bundle's assigned customers.
			this.addAssignedCustomers(this.automaticallyAssignedCustomerIds, tmpTaskBundle, customers);
		}

		// Only a bundle that already has an id gets a next version; a new one is saved with
		// version "1".
		if (tmpTaskBundle.getManagedObjectId() != null) {
			tmpTaskBundle.setVersion(ManagedObjectUtils.getNextManagedObjectVersion(tmpTaskBundle));
		}

		//set info if this bundle contains container only enrollment
		if (this.isDalvavioContainerEnrollmentExisting()) {
			tmpTaskBundle.setProperty("isDalvavioContainerEnrollment", "1");
		}
		else {
			tmpTaskBundle.setProperty("isDalvavioContainerEnrollment", "0");
		}

		try {
			tmpTaskBundle.setManagedObjectType(ManagedObjectType.taskbundle);

			this.taskBundleService.save(tmpTaskBundle, sessionInformation
					.getLoggedInUserName());
		} catch (ConcurrentModificationException ex) {

			// The bundle is reloaded without the eager fields, replacing tmpTaskBundle and
			// dropping the user's unsaved edits, and the user stays on the page with a
			// could_not_save message.
			LOGGER.debug("task bundle was maybe modified in the meantime - reloading", ex);

			try {
				tmpTaskBundle = taskBundleService.get(tmpTaskBundle.getManagedObjectId(),
						false, false);

				Utilities.addGlobalMessageToContext("could_not_save", FacesMessage.SEVERITY_ERROR);

				return "";
			} catch (ObjectNotFoundException e) {

				LOGGER.debug(e);

				LOGGER.info(String.format("%s: %s",
						"task bundle  is deleted " + tmpTaskBundle, e.getMessage()));
				Utilities.addGlobalMessageToContext("could_not_find", FacesMessage.SEVERITY_ERROR);

				return "/content/taskbundle/listTaskBundles.xhtml?faces-redirect=true";
			} catch (PersistenceOperationException e) {
				LOGGER.error("task bundle not saved because of an database error", e);
				Utilities.addGlobalMessageToContext("could_not_save", FacesMessage.SEVERITY_ERROR);
				return "/content/taskbundle/listTaskBundles.xhtml?faces-redirect=true";
			} catch (NonUniqueException e) {
				LOGGER.error(String.format("%s: %s",
						"There are multiple task bundles with the same id. This should never occur", e.getMessage()));
				LOGGER.debug("Stacktrace of caught error", e);
				return "/content/taskbundle/listTaskBundles.xhtml?faces-redirect=true";
			}
		} catch (NonUniqueException ex) {
			Utilities.addGlobalMessageToContext("inv_taskBundles_taskBundleAlreadyExists", FacesMessage.SEVERITY_ERROR);
			LOGGER.error(String.format("%s: %s",
					"could not save task bundle, task bundle name is not unique", ex.getMessage()));
			LOGGER.debug("Stacktrace of caught error", ex);
			return "";
		} catch (PersistenceOperationException e) {
			Utilities.addGlobalMessageToContext("error_occurred", FacesMessage.SEVERITY_ERROR);
			LOGGER.error("a database error occured", e);
			return "";
		} catch (ObjectNotFoundException e) {

			LOGGER.debug(e);

			LOGGER.info(String.format("%s: %s",
					"task bundle is deleted " + tmpTaskBundle, e.getMessage()));
			Utilities.addGlobalMessageToContext("could_not_find", FacesMessage.SEVERITY_ERROR);
			return "/content/taskbundle/listTaskBundles.xhtml?faces-redirect=true";
		} catch (NoSuchAlgorithmException e) {
			// The same random id goes into the log line and the ErrorEvent so the two records can
			// be matched.
			String errid = UUID.randomUUID().toString();

			LOGGER.error(String.format("%s: %s",
					"[id=" + errid + "] could not save task bundle with id "
							+ tmpTaskBundle.getManagedObjectId()
							+ " - required checksum algorithm does not exist", e.getMessage()));

			this.errorEvents.fire(new ErrorEvent(e, new Date(), sessionInformation
					.getLoggedInCustomerName(), sessionInformation.getLoggedInUserName(),
					null, ErrorEvent.Severity.HIGH, "could not save task bundle with id "
					+ tmpTaskBundle.getManagedObjectId() + " - required checksum algorithm does not exist",
					ErrorEvent.ErrorCategory.OTHER,
					errid));

			Utilities.addGlobalMessageToContext("error_occurred", FacesMessage.SEVERITY_ERROR);
			return "";
		}

		// Reached only when save returned normally; every exception path has already returned.
		Utilities.addGlobalMessageToContext("general_modifications_saved", FacesMessage.SEVERITY_INFO);

		return "/content/taskbundle/listTaskBundles.xhtml?faces-redirect=true";
	}

	/**
	 * Ends a confirmed task dialog: the filters, sorting and paging of its table are reset, so the
	 * next dialog starts afresh, and the dialog is closed.
	 */
	public void onConfirmDialog() {
		initializeTaskTableVariable();
		if (dialogTable != null) {
			dialogTable.reset();
		}
		this.showDialog = false;
	}

	/** Points dialogTable at the table of the dialog for the selected transition type; none here. */
	void initializeTaskTableVariable() {
		dialogTable = null;
	}

	/** Whether the task can be listed under a name instead of the bare identifier it stores. */
	public boolean hasTaskProperName(TaskBundleTask task) {
		return task.getManagedObject() != null;
	}

	public void onCloseDialog() {
		LOGGER.info("onCloseDialog()");

		this.showDialog = false;
	}

	public String onCancel() {
		LOGGER.debug("onCancel()");

		return "/content/taskbundle/listTaskBundles.xhtml?faces-redirect=true";
	}

	/**
	 * Removes the task at the given list index, clears the flag of its special type and renumbers
	 * positions; a null index does nothing and the outcome is always empty.
	 */
	public String onDeleteTask(Integer index) {

		if (index == null) {
			return "";
		}

		this.tmpTask = tmpTaskBundle.getTaskBundleTasks().get(index);

		// reset the flag belonging to the transition type of the deleted task
		if (TransitionType.enroll.equals(tmpTask.getTransitionType())) {
			this.isEnrollSet = false;
		} else if (TransitionType.decommission.equals(tmpTask.getTransitionType())) {
			this.isDecommissionSet = false;
		} else if (TransitionType.wipe.equals(tmpTask.getTransitionType())) {
			this.isWipeSet = false;
		} else if (TransitionType.container_remove_all_settings.equals(tmpTask.getTransitionType())) {
			this.containerRemoveAllSettingsSet = false;
		} else if (TransitionType.schedule_os_update.equals(tmpTask.getTransitionType())) {
			this.isOsUpdateSet = false;
		}

		tmpTaskBundle.getTaskBundleTasks().remove(tmpTask);

		// renumber the positions of the remaining tasks
		int pos = 0;
		// Positions follow list order afterwards, e.g. removing the second of positions 0,1,2,3
		// leaves 0,1,2.
		for (TaskBundleTask task : tmpTaskBundle.getTaskBundleTasks()) {
			task.setPosition(pos);
			pos++;
		}

		return "";

	}

	/**
	 * Swaps the position values of the task at index and the one after it; only positions change,
	 * the list order itself stays as it is.
	 */
	public void onMoveTaskOneDown(Integer index) {
		LOGGER.debug("onMoveTaskOneDown(" + index + ")");

		if (index == null) {
			errorMoveTaskBundleTask();
			return;
		}

		// With a wipe or decommission task present, the second-to-last task may not swap with the
		// last one, so the end task stays last.
		if((index == tmpTaskBundle.getTaskBundleTasks().size()-2) && (isWipeSet || isDecommissionSet)) {
			errorMoveTaskBundleTask();
		}else if (index == tmpTaskBundle.getTaskBundleTasks().size() -1) {
			errorMoveTaskBundleTask();
		}else if (index < tmpTaskBundle.getTaskBundleTasks().size() -1) {
			tmpTaskBundle.getTaskBundleTasks().get(index).setPosition(index + 1);
			tmpTaskBundle.getTaskBundleTasks().get(index + 1).setPosition(index);
		}
	}

	/**
	 * Swaps the position values of the task at index and the one before it; index 0 or an index
	 * past the end changes nothing and reports no error.
	 */
	public void onMoveTaskOneUp(Integer index) {
		LOGGER.debug("onMoveTaskOneUp(" + index + ")");

		if (index == null) {
			errorMoveTaskBundleTask();
			return;
		}

		// With an enroll task present, index 1 may not move above position 0, which enroll holds.
		if( isEnrollSet && index == 1) {
			errorMoveTaskBundleTask();
		}
		else if (index > 0 && index < tmpTaskBundle.getTaskBundleTasks().size()) {
			tmpTaskBundle.getTaskBundleTasks().get(index).setPosition(index - 1);
			tmpTaskBundle.getTaskBundleTasks().get(index - 1).setPosition(index);
		}
	}

	/**
	 * Moves the task at index to position 0, or to position 1 when the first list element is an
	 * enroll task, shifting the others down; index 0 is refused by isIndexInRange and reports an
	 * error.
	 */
	public void onMoveTaskToTop(Integer index) {
		LOGGER.debug("onMoveTaskToTop(" + index + ")");
		Integer pos;
		TaskBundleTask taskToMove;

		if (tmpTaskBundle.getTaskBundleTasks().isEmpty()) {
			return;
		}

		if (index == null || !isIndexInRange(index, tmpTaskBundle.getTaskBundleTasks())){
			errorMoveTaskBundleTask();
		} else {
			if (!tmpTaskBundle.getTaskBundleTasks().get(0).getTransitionType().equals(TransitionType.enroll)) {

				// Assumes positions match list indexes: every task before the one at index gets
				// position plus one and the loop stops there, e.g. positions 0,1,2,3 with index 2
				// become 1,2,0,3.
				for (TaskBundleTask task : tmpTaskBundle.getTaskBundleTasks()) {
					if (task.getPosition().equals(index)) {
						break;
					}

					task.setPosition(task.getPosition() + 1);
				}

				tmpTaskBundle.getTaskBundleTasks().get(index).setPosition(0);

			} else {

				// Enroll keeps 0, the moved task takes 1 and every other task is renumbered from 2
				// in list order, e.g. 0,1,2,3 with index 3 become 0,2,3,1.
				pos = 1;

				taskToMove = tmpTaskBundle.getTaskBundleTasks().get(index);
				taskToMove.setPosition(pos);

				for(TaskBundleTask task : tmpTaskBundle.getTaskBundleTasks()) {

					if(task.getPosition().equals(0)) {
						continue;
					}

					if(!task.equals(taskToMove)) {
						task.setPosition(++pos);
					}
				}
			}
		}
	}

	/**
	 * Accepts 1 up to size minus one; 0 is excluded because a task at index 0 is already at the
	 * top.
	 */
	protected boolean isIndexInRange(Integer index, List<TaskBundleTask> tbt) {
		return index < tbt.size() && index > 0 ;
	}

	/**
	 * Moves the task at index to the last position, or one above it when a wipe or decommission
	 * task holds the end; the last index itself reports an error.
	 */
	public void onMoveTaskToBottom(Integer index) {
		LOGGER.debug("onMoveTaskToBottom(" + index + ")");

		if (tmpTaskBundle.getTaskBundleTasks().isEmpty()) {
			return;
		}

		int finalPosition = tmpTaskBundle.getTaskBundleTasks().size() - 1;

		if (index == null || index.equals(finalPosition)) {
			errorMoveTaskBundleTask();
		} else {

			// The final slot stays reserved for the wipe or decommission task, so the moved task
			// goes one above it.
			if (isWipeSet || isDecommissionSet) {
				finalPosition--;
			}

			TaskBundleTask taskToMove = tmpTaskBundle.getTaskBundleTasks().get(index);
			taskToMove.setPosition(finalPosition);

			// Every task between the old and the new slot moves up by one, e.g. positions 0,1,2,3
			// with index 1 become 0,3,1,2, or 0,2,1,3 when a wipe task holds position 3.
			for (int i = index; i <= finalPosition; i++) {

				if (!tmpTaskBundle.getTaskBundleTasks().get(i).equals(taskToMove)) {
					tmpTaskBundle.getTaskBundleTasks().get(i).setPosition(
							tmpTaskBundle.getTaskBundleTasks().get(i).getPosition() - 1);
				}
			}
		}

	}

	/**
	 * Sets the flag of a special transition type; flags are only set here, never cleared, so
	 * calling it for every loaded task leaves them true for each type present.
	 */
	protected void checkTaskShow(TaskBundleTask task) {
		switch (task.getTransitionType()) {
			case enroll:
				this.isEnrollSet = true;
				break;
			case decommission:
				this.isDecommissionSet = true;
				break;
			case wipe:
				this.isWipeSet = true;
				break;
			case schedule_os_update:
				isOsUpdateSet = true;
				break;
			case container_remove_all_settings:
				this.containerRemoveAllSettingsSet = true;
				break;
			default:
				break;
		}
	}

	/**
	 * Allowed only with TASKBUNDLE_UPDATE, outside edit mode, and when the bundle belongs to the
	 * current session customer.
	 */
	public boolean checkSwitchToEditMode(boolean methodCallByUi) {
		// standard customers are not allowed to modify mta data
		return SecurityUtilities.hasUserSufficientRights("TASKBUNDLE_UPDATE",methodCallByUi)
				&& !editMode
				&& sessionInformation.getCurrentCustomerId().equals(tmpTaskBundle.getCustomer().getCustomerId());
	}

	public void onSwitchToEditMode() {
		LOGGER.debug("onSwitchToEditMode()");

		if (!checkSwitchToEditMode(false)) {
			return;
		}

		this.editMode = true;
	}

	/**
	 * Stores tmpSendMessage on tmpTask through ManagedObjectUtils with the system configuration
	 * and user name; an EncryptionException is logged, raised as an ErrorEvent and shown as an
	 * error message, and the task keeps whatever content it had.
	 */
	protected void setSendMsgContent() {
		try {
			ManagedObjectUtils.setSendMsgContent(this.tmpSendMessage, tmpTaskBundle, this.tmpTask,
					mdmSystemConfiguration, sessionInformation.getLoggedInUserName());
		} catch (EncryptionException e) {
			String errid = UUID.randomUUID().toString();
			String msg = "could not encrypt message for customer " + tmpTaskBundle.getCustomer();
			LOGGER.error(String.format("%s: %s",
					"[id=" + errid + "] " + msg, e.getMessage()));
			LOGGER.debug("Stacktrace of caught error", e);

			this.errorEvents.fire(new ErrorEvent(e, new Date(), sessionInformation
					.getLoggedInCustomerName(), sessionInformation.getLoggedInUserName(),
					null, ErrorEvent.Severity.HIGH, msg,
					ErrorEvent.ErrorCategory.OTHER,
					errid));
			Utilities.addGlobalMessageToContext("error_occurred", FacesMessage.SEVERITY_ERROR);
		}
	}

	/**
	 * Reads a send_msg task's message back through ManagedObjectUtils; a DecryptionException is
	 * logged and reported, and null is returned.
	 */
	public String getSendMsgContent(TaskBundleTask bundleTask) {
		String messageContent = null;

		try {
			messageContent = ManagedObjectUtils.getSendMsgContent(tmpTaskBundle, bundleTask,
					mdmSystemConfiguration);
		} catch (DecryptionException e) {
			String errid = UUID.randomUUID().toString();
			String msg = "could not decrypt message for customer " + tmpTaskBundle.getCustomer();
			LOGGER.error(String.format("%s: %s",
					"[id=" + errid + "] " + msg, e.getMessage()));
			LOGGER.debug("Stacktrace of caught error", e);
			this.errorEvents.fire(new ErrorEvent(e, new Date(), sessionInformation
					.getLoggedInCustomerName(), sessionInformation.getLoggedInUserName(),
					null, ErrorEvent.Severity.HIGH, msg,
					ErrorEvent.ErrorCategory.OTHER,
					errid));
			Utilities.addGlobalMessageToContext("error_occurred", FacesMessage.SEVERITY_ERROR);
		}

		return messageContent;
	}

	protected void errorMoveTaskBundleTask() {
		Utilities.addGlobalMessageToContext("taskbundles_bundles_error_move_taskBundleTask", FacesMessage.SEVERITY_ERROR);
	}

	/**
	 * Opens the task dialog for a new task of the given type or for the existing task whose list
	 * index is in smc_param_objectId, reading its flags from the current request parameters.
	 */
	protected void createOrLoadTaskBundleTask(String titleMessage, TransitionType type) {
		Map<String, String> paramMap = FacesContext.getCurrentInstance().getExternalContext()
				.getRequestParameterMap();

		// Both flags are reset from the request on each call, so a missing parameter turns them
		// off.
		this.isNewTask = BooleanParser.isValueTrue(paramMap.get("createNew"));
		this.afwApp = BooleanParser.isValueTrue(paramMap.get("afwApp"));
		headertxt = Utilities.getLocalizedMessage(titleMessage);

		if (this.isNewTask) {
			this.tmpTask = new TaskBundleTask();
			this.tmpTask.setName(headertxt);
			this.tmpTask.setTransitionType(type);
			this.tmpTask.setInsertedBy(sessionInformation.getLoggedInUserName());
			// A container enrollment is an enroll task marked by its property and renamed with a
			// dedicated localized title.
			if (BooleanParser.isValueTrue(paramMap.get("dalvavioContainerEnrollment"))) {
				this.tmpTask.setProperty("isDalvavioContainerEnrollment",
						"true",
						sessionInformation.getLoggedInUserName());
				this.tmpTask.setName(Utilities.getLocalizedMessage(
						"taskbundles_bundles_typeDescr_enroll_dalvavioContainerEnrollment"));
			}

			this.showDialog = true;
		} else {
			// Without an index the dialog stays closed and tmpTask keeps its previous value.
			if (paramMap.get("smc_param_objectId") == null) {
				LOGGER.error("clould not load task bundle task, index is null");
				return;
			}

			try {
				// The parameter is a list index, not a position value, so it only matches the
				// displayed row while both agree.
				int index = Integer.parseInt(paramMap.get("smc_param_objectId"));
				this.tmpTask = tmpTaskBundle.getTaskBundleTasks().get(index);

				// An existing install_app task backed by an approved AFW app reopens in AFW mode
				// even when the request did not say so.
				if (TransitionType.install_app.equals(tmpTask.getTransitionType())
						&& ManagedObjectType.afwapprovedapp.equals(tmpTask.getManagedObject().getManagedObjectType())) {
					this.afwApp = true;
				}

				this.showDialog = true;
			} catch (NumberFormatException e) {
				// A non-numeric index is only logged; the dialog is not opened.
				LOGGER.error(String.format("%s: %s",
						"could not parse index from task bundle task:" + paramMap.get("smc_param_objectId"), e.getMessage()));

			}
		}
	}

	/**
	 * Returns the name of the first app in appsToRemove with the identifier, or the identifier
	 * itself when none matches.
	 */
	protected String getAppNameByIdentifier(String identifier) {
		Optional<AppContainer> result = this.appsToRemove.stream()
				.filter(app -> identifier.equals(app.getIdentifier())).findFirst();

		return result.isPresent() ? result.get().getName() : identifier;
	}

	/**
	 * Chooses the position of tmpTask before it is added to the bundle; nextPosition is the
	 * current task count.
	 */
	protected void setPositionForNewTask() {
		int nextPosition = tmpTaskBundle.getTaskBundleTasks().size();

		switch (this.tmpTask.getTransitionType()) {
			// A new enroll task goes to position 0 and every existing task shifts down by one,
			// e.g. 0,1,2 become 1,2,3.
			case enroll:
				this.tmpTaskBundle.getTaskBundleTasks().forEach(
						taskBundleTask -> taskBundleTask.setPosition(taskBundleTask.getPosition() + 1));
				this.tmpTask.setPosition(0);
				break;
			case decommission:
			// Wipe and decommission always go to the end.
			case wipe:
				this.tmpTask.setPosition(nextPosition);
				break;
			default:
				setPositionForNewTaskDefault(nextPosition);
				break;
		}
	}

	/**
	 * Without a wipe or decommission task the new task goes last; otherwise the last list element
	 * moves one slot down and the new task takes its old slot, e.g. three tasks with wipe last
	 * give wipe position 3 and the new task 2.
	 */
	protected void setPositionForNewTaskDefault(int nextPosition) {
		if (!this.isDecommissionSet && !this.isWipeSet) {
			this.tmpTask.setPosition(nextPosition);
		}else {
			tmpTaskBundle.getTaskBundleTasks().get(nextPosition - 1).setPosition(nextPosition);
			this.tmpTask.setPosition(nextPosition - 1);
		}
	}

	/**
	 * Builds the customer selection for MTA accounts only; automatically assigned customers appear
	 * disabled and every customer already assigned to the bundle is preselected.
	 */
	protected void loadAvailableCustomersForAssignment() {

		if (!sessionInformation.isMtaWorkingInMtaAccount()) {
			return;
		}

		try {
			this.buildAutomaticallyAssignedCustomerIdsList();

			customers = customerService.listAllNonMta();

			selectableCustomers = new ArrayList<SelectItem>(customers.size());

			customers.forEach(cust -> {
				SelectItem selectItem = new SelectItem(cust.getCustomerId(), cust.getName());
				// Disabled items stop the user from removing customers whose assignment comes from
				// a compliance set or ssp reference.
				selectItem.setDisabled(this.automaticallyAssignedCustomerIds.contains(cust.getCustomerId()));
				selectableCustomers.add(selectItem);
			});

			selectedCustomerIds = new ArrayList<>();
			tmpTaskBundle.getAssignedCustomers().forEach(
					assignedCust -> selectedCustomerIds.add(String.valueOf(assignedCust.getCustomerId())));

		} catch (PersistenceOperationException e1) {
			LOGGER.error("could not load customer list for " + sessionInformation.getLoggedInUserName() + " - database error", e1);
			Utilities.addGlobalMessageToContext("error_occurred", FacesMessage.SEVERITY_ERROR);
		}
	}

	/**
	 * Appends to automaticallyAssignedCustomerIds without clearing it, so callers must provide an
	 * empty list; a customer found in both sources appears twice.
	 */
	protected void buildAutomaticallyAssignedCustomerIdsList() {
		/*
		 * Fill the list of customer ids from the customers of the compliance criteria set
		 * list and the ssp customers as they are already assigned and cannot be changed via assignment
		 * section.
		 */
		complianceCriteriaSets.forEach(set -> automaticallyAssignedCustomerIds.add(set.getCustomer().getCustomerId()));
		sspCustomers.forEach(sspCust -> automaticallyAssignedCustomerIds.add(sspCust.getCustomerId()));
	}

	/**
	 * Both lists come from the references stored for tmpTaskBundle and feed the flags and the
	 * automatically assigned ids.
	 */
	protected void loadSspCustomersAndComplianceSets() {
		this.sspCustomers = this.taskBundleService.getListOfSSPCustomerReferences(tmpTaskBundle);
		this.complianceCriteriaSets = this.taskBundleService.getListOfComplianceCriteriaSetReferences(tmpTaskBundle);
	}

	/**
	 * True when any task of the bundle has the transition type named by the string, which must be
	 * an exact TransitionType constant name.
	 */
	public boolean isTaskTransitionSet(String transitionType) {
		TransitionType tmpTransitionType = TransitionType.valueOf(transitionType);

		if (tmpTransitionType == null) {
			return false;
		}
		for (TaskBundleTask task : tmpTaskBundle.getTaskBundleTasks()) {
			if (tmpTransitionType.equals(task.getTransitionType())) {
				return true;
			}
		}

		return false;
	}

	/**
	 * True when any enroll task has isDalvavioContainerEnrollment set to a value BooleanParser
	 * accepts as true.
	 */
	public boolean isDalvavioContainerEnrollmentExisting() {

		return tmpTaskBundle
				.getTaskBundleTasks()
				.stream()
				.anyMatch(
						t -> TransitionType.enroll.equals(t.getTransitionType())
								&& BooleanParser.isValueTrue(t
										.getPropertyValue("isDalvavioContainerEnrollment")));

	}

	public abstract boolean isDalvavioContainerPolicyAssignmentExisting();

	public boolean hasDalvavioContainerEnrollmentIncompatibleTasks() {
		return tmpTaskBundle.getTaskBundleTasks().stream()
				.anyMatch(task -> isTaskInvalidForDalvavioContainerEnrollment(task));
	}

	/**
	 * A task is invalid only when the bundle holds a container enrollment and the subclass rules
	 * the task out for it.
	 */
	public boolean isTaskValid(TaskBundleTask task) {
		boolean status = true;
		if (isDalvavioContainerEnrollmentExisting() && isTaskInvalidForDalvavioContainerEnrollment(task)) {
			status = false;
		}
		return status;
	}

	protected abstract boolean isTaskInvalidForDalvavioContainerEnrollment(TaskBundleTask task);

	/**
	 * Both checks always run, so a bundle lacking the container policy and holding incompatible
	 * tasks gets both error messages.
	 */
	public boolean checkTaskbundleConsistencyForDalvavioContainerEnrollment() {
		boolean status = isDalvavioContainerPolicyAssignmentExisting();
		if (!status) {
			Utilities.addGlobalMessageToContext(
					"inv_taskBundles_dalvavioContainerOnlyEnrollmentNeedsContainerPolicy", FacesMessage.SEVERITY_ERROR);
		}
		if (hasDalvavioContainerEnrollmentIncompatibleTasks()) {
			status = false;
			Utilities.addGlobalMessageToContext(
					"inv_taskBundles_dalvavioContainerOnlyEnrollmentIncompatibleTasksExisting", FacesMessage.SEVERITY_ERROR);
		}
		return status;
	}

	public abstract String getNameByIdentifier(String identifierType, String identifier);

	/**
	 * Builds the text shown for a task: a localized info text for fixed actions, the managed
	 * object's name for installs, and a resolved name for uninstalls.
	 */
	public String getTaskDescription(TaskBundleTask task) {
		String description = "";

		switch (task.getTransitionType()) {
			case enroll:
				// Checks the whole bundle, not this task, so every enroll task shows the container
				// text once any container enrollment exists.
				if (this.isDalvavioContainerEnrollmentExisting()) {
					description = Utilities.getLocalizedMessage("taskbundles_bundles_typeDescr_enroll_dalvavioContainerEnrollment_info");
				} else {
					description = Utilities.getLocalizedMessage("taskbundles_bundles_typeDescr_enroll_info");
				}
				break;
			case decommission:
				description = Utilities.getLocalizedMessage("taskbundles_bundles_typeDescr_decommission_info");
				break;
			case wipe:
				description = Utilities.getLocalizedMessage("taskbundles_bundles_typeDescr_wipe_info");
				break;
			case schedule_os_update:
				description = Utilities.getLocalizedMessage("taskbundles_bundles_typeDescr_ios_os_update_info");
				break;
			case container_remove_all_settings:
				description = Utilities.getLocalizedMessage("taskbundles_bundles_typeDescr_container_remove_all_settings_info");
				break;
			case install_profile:
				description = task.getManagedObject().getName();
				break;
			case uninstall_profile:
				// A stored provisioning profile name wins; otherwise the subclass resolves the
				// profile identifier.
				description = task.getPropertyValue("provisioningProfileName") != null
						? task.getPropertyValue("provisioningProfileName")
						: this.getNameByIdentifier("uninstall_profile", task.getPropertyValue("profileIdentifier"));
				break;
			case install_app:
				description = task.getManagedObject().getName();
				break;
			case uninstall_app:
				description = this.getNameByIdentifier("uninstall_app", task.getPropertyValue("appIdentifier"));
				break;
			case send_msg:
				// The decrypted message is abbreviated; a decryption failure yields null content
				// here.
				description = Utilities.abbreviate(this.getSendMsgContent(task));
				break;
			case container_lock:
				description = Utilities.getLocalizedMessage("taskbundles_bundles_typeDescr_container_lock_info");
				break;
			case container_unlock:
				description = Utilities.getLocalizedMessage("taskbundles_bundles_typeDescr_container_unlock_info");
				break;
			case container_reset_password:
				description = Utilities.getLocalizedMessage("taskbundles_bundles_typeDescr_container_reset_password_info");
				break;
			case trigger_smsec_scan_now:
				description = Utilities.getLocalizedMessage("taskbundles_bundles_typeDescr_trigger_smsec_scan");
				break;
			// Transition types not listed get an empty description.
			default:
				break;
		}
		return description;
	}

	abstract boolean checkAssignmentUniquenessOfContainerPolicies(TaskBundleTask task);

	public boolean isEditMode() {
		return editMode;
	}

	public TaskBundle getTmpTaskBundle() {
		return tmpTaskBundle;
	}

	public void setTmpTaskBundle(TaskBundle tmpTaskBundle) {
		this.tmpTaskBundle = tmpTaskBundle;
	}

	@Override
	public List<String> getSelectedCustomerIds() {
		return selectedCustomerIds;
	}

	@Override
	public void setSelectedCustomerIds(List<String> selectedCustomerIds) {
		// The page's choice plus every automatically assigned id, e.g. a submitted ["7"] with
		// automatic ids [3] becomes ["7","3"]; an id present in both lists is stored twice.
		List<String> allSelectedIds = new ArrayList<>();
		allSelectedIds.addAll(selectedCustomerIds);
		allSelectedIds.addAll(this.automaticallyAssignedCustomerIds.stream()
				.map(l -> String.valueOf(l)).collect(Collectors.toList()));
		this.selectedCustomerIds = allSelectedIds;
	}

	@Override
	public List<SelectItem> getSelectableCustomers() {
		return selectableCustomers;
	}

	@Override
	public void setSelectableCustomers(List<SelectItem> selectableCustomers) {
		this.selectableCustomers = selectableCustomers;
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

	public void setSelectableAppIdentifierTypes(
			List<SelectItem> selectableAppIdentifierTypes) {
		this.selectableAppIdentifierTypes = selectableAppIdentifierTypes;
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

	public boolean isContainerRemoveAllSettingsSet() {
		return containerRemoveAllSettingsSet;
	}

	public void setContainerRemoveAllSettingsSet(boolean containerRemoveAllSettingsSet) {
		this.containerRemoveAllSettingsSet = containerRemoveAllSettingsSet;
	}

	/**
	 * Compares with the string form of CONTAINER_CONFIGURATION, so any other value, including
	 * null, gives false.
	 */
	public boolean isContainerProfile(String profileType) {
		return AndroidProfileType.CONTAINER_CONFIGURATION.toString().equals(profileType);
	}

	public boolean isTmpCustomContainerFlag() {
		return tmpCustomContainerFlag;
	}

	public void setTmpCustomContainerFlag(boolean tmpCustomContainerFlag) {
		this.tmpCustomContainerFlag = tmpCustomContainerFlag;
	}

	public boolean isUsedAsComplianceAction() {
		return this.usedAsComplianceAction;
	}

	public boolean isUsedAsSspEnrollmentPackage() {
		return this.usedAsSspEnrollmentPackage;
	}

	public boolean isAfwApp() {
		return afwApp;
	}

	public void setAfwApp(boolean afwApp) {
		this.afwApp = afwApp;
	}

	public boolean isVersionEditable() {
		return versionEditable;
	}

	public boolean isDalvavioContainerAvailable() {
		return this.dalvavioContainerAvailable;
	}

	public boolean isOsUpdateSet() {
		return isOsUpdateSet;
	}

	public void setOsUpdateSet(boolean isOsUpdateSet) {
		this.isOsUpdateSet = isOsUpdateSet;
	}

}
