/*
 * Backs the Android profile list view. It loads the customer's profiles when the view is created,
 * gives the page permission checks for showing or hiding actions, and handles edit, show,
 * duplicate, delete, transfer and uninstall requests. Most action handlers run their check with
 * methodCallByUi false, so a failed check calls SecurityUtilities.rejectRequest. They then return
 * an empty outcome to stay on the view, or a redirect URL. Deletion spans two requests:
 * onDeleteProfile stores the profile in tmpProfile and sets dialog flags, then
 * onConfirmDeleteProfile deletes it, may create uninstall tasks and reloads the list.
 */
package com.dalvavio.mobilecontrol.server.adminui.profiles.android;

import com.dalvavio.mobilecontrol.server.adminui.converters.AndroidProfileTypeToString;
import com.dalvavio.mobilecontrol.server.adminui.util.SecurityUtilities;
import com.dalvavio.mobilecontrol.server.adminui.util.Utilities;
import com.dalvavio.mobilecontrol.server.cdi.SessionInformation;
import com.dalvavio.mobilecontrol.server.session.SessionParams;
import com.dalvavio.mobilecontrol.server.core.profileuninstall.ProfileUninstallWizard;
import com.dalvavio.mobilecontrol.server.customer.Customer;
import com.dalvavio.mobilecontrol.server.customer.CustomerService;
import com.dalvavio.mobilecontrol.server.device.installedprofile.InstalledProfile;
import com.dalvavio.mobilecontrol.server.exception.ConcurrentModificationException;
import com.dalvavio.mobilecontrol.server.exception.ManagedObjectHasAssignedObjectsException;
import com.dalvavio.mobilecontrol.server.exception.ManagedObjectPartOfTaskBundleException;
import com.dalvavio.mobilecontrol.server.exception.NonUniqueException;
import com.dalvavio.mobilecontrol.server.exception.ObjectNotFoundException;
import com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException;
import com.dalvavio.mobilecontrol.server.managedobject.androidprofile.AndroidProfile;
import com.dalvavio.mobilecontrol.server.managedobject.androidprofile.AndroidProfileService;
import com.dalvavio.mobilecontrol.server.managedobject.androidprofile.AndroidProfileType;
import com.dalvavio.mobilecontrol.server.os.OsPlatform;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.faces.application.FacesMessage;
import javax.faces.context.FacesContext;
import javax.faces.view.ViewScoped;
import javax.inject.Inject;
import javax.inject.Named;

import org.jboss.logging.Logger;

/**
 * View scope keeps tmpProfile, the dialog flags and the device list across the postbacks of one
 * view, which the two-step delete relies on. Being Serializable lets the container store that
 * state with the view.
 */
@Named("androidProfileListManager")
@ViewScoped
public class AndroidProfileListManager implements Serializable {
	private static final long serialVersionUID = 900641479974195963L;

	@Inject
	private Logger logger;
	
	@Inject
	private SessionParams params;
	
	@Inject
	private SessionInformation sessionInfo;

	@Inject
	private AndroidProfileService androidProfileService;
	
	@Inject
	private ProfileUninstallWizard profileUninstallWizard;
	
	@Inject
	private CustomerService customerService;
	
	@Inject
	private SessionInformation sessionInformation;

	/**
	 * Full list shown by the table. It stays null if loading fails in init, and it is replaced
	 * after a duplicate or delete.
	 */
	private List<AndroidProfile> profiles;
	
	/**
	 * Kept apart from profiles so a filter set through the setter never overwrites the full list.
	 */
	private List<AndroidProfile> filteredprofiles;

	/**
	 * Profile picked by the last duplicate or delete request. onConfirmDeleteProfile reads it on a
	 * later request and sets it back to null afterwards.
	 */
	private AndroidProfile tmpProfile;
	private boolean showDeleteDialog = false;
	private boolean showNotDeletableAssignedObjectsDialog = false;
	private boolean showNotDeletablePartOfTaskBundleDialog = false;
	
	private boolean showAutomaticProfileUpdateDialog;
	
	/**
	 * Device ids gathered in onDeleteProfile. onConfirmDeleteProfile passes them to the uninstall
	 * wizard if createRemoveTasks is set.
	 */
	private List<Long> devicesForProfileRemoval;
	
	/**
	 * Set only through its setter, presumably from the delete dialog. onDeleteProfile resets it to
	 * false, so each deletion must opt in again.
	 */
	private boolean createRemoveTasks;
	
	private InstalledProfile tmpsInstalledProfile;
	
	private boolean knoxLicenseAvailable = false;

	@PostConstruct
	public void init() {
		logger.debug("init()");
		
		try {
			// Any non-null value of the Knox license property counts as an available license. The
			// customer lookup runs before the list load, so if it throws, profiles stays null as
			// well.
			Customer customer = customerService.get(sessionInformation.getCustomerId());
			String knoxLicenseKey = customer.getPropertyValue("samsung.knox.licenseKey");
			if (knoxLicenseKey != null) {
				knoxLicenseAvailable = true;
			}
			
			this.profiles = androidProfileService.list();
		} catch (PersistenceOperationException e) {
			logger.error("could not load androidProfileList for " + sessionInfo.getUserName() + " - database error");
			Utilities.addGlobalMessageToContext("error_occurred", "error_occurred",
					FacesMessage.SEVERITY_ERROR);
		} catch (ConcurrentModificationException e) {
			logger.error("could not load androidProfileList for " + sessionInfo.getUserName() + " - concurrency issue");
			Utilities.addGlobalMessageToContext("error_occurred", "error_occurred",
					FacesMessage.SEVERITY_ERROR);
		}
	}

	/**
	 * Clears the list and calls destroy on both injected services when the view scope ends.
	 */
	@PreDestroy
	public void destroy() {
		logger.debug("destroy()");
		this.profiles = null;
		this.androidProfileService.destroy();
		this.customerService.destroy();
	}

	public List<AndroidProfile> getProfiles() {
		return profiles;
	}

	public void setProfiles(List<AndroidProfile> profiles) {
		this.profiles = profiles;
	}

	public boolean checkShowProfile(boolean methodCallByUi) {
		return SecurityUtilities.hasUserSufficientRights("ANDROID_PROFILE_SHOW",
				methodCallByUi);
	}
	
	/**
	 * Unlike checkShowProfile, this check also requires a non-null profile owned by the session's
	 * customer. Short-circuiting means a missing right or a null profile never reaches
	 * getCustomer.
	 */
	public boolean checkEditProfile(boolean methodCallByUi, AndroidProfile androidProfile) {
		boolean status = SecurityUtilities.hasUserSufficientRights("ANDROID_PROFILE_UPDATE") &&
				( androidProfile != null && 
				androidProfile.getCustomer().getCustomerId().equals(sessionInfo.getCustomerId()));
		
		// Rejection happens only for server-side calls. When the page asks, with methodCallByUi
		// true, it just gets the boolean.
		if (!status && !methodCallByUi) {
			SecurityUtilities.rejectRequest();
		}

		return status;
	}

	public boolean checkCreateProfile(boolean methodCallByUi) {
		return SecurityUtilities.hasUserSufficientRights("ANDROID_PROFILE_CREATE",
				methodCallByUi);
	}

	public String onEditProfile(AndroidProfile androidProfile) {
		logger.debug("onEditProfile()");
	
		// The request parameters are copied into params before anything is read, because the mode
		// flags and the profile type below are all read from params.
		params.copyRequestParameters(FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap());

		if(params.getParamAsBoolean("smc_param_editMode")) {
			if (!checkEditProfile(false, androidProfile)) {
				return "";
			}
		} else {
			SecurityUtilities.rejectRequest();
		}
		
		// The target view is chosen by the profile type parameter. For example,
		// "SMSEC_CONFIGURATION" leads to the SmSec container, the Dalvavio container type to its
		// own view, and any other or missing value to the generic container.
		if (AndroidProfileType.SMSEC_CONFIGURATION.name().equals(params.getAsStringParam("smc_param_androidProfileType"))) {
			return "/content/profiles/android/smsec/showSmSecProfileContainer.xhtml?faces-redirect=true";
		} else if (AndroidProfileType.DALVAVIO_CONTAINER_CONFIGURATION.name().equals(params.getAsStringParam("smc_param_androidProfileType"))) {
			return "/content/profiles/android/sophoscontainer/showDalvavioContainerProfileContainer.xhtml?faces-redirect=true";
		} else {
	        return "/content/profiles/android/showProfileContainer.xhtml?faces-redirect=true";
		}
	}

	public String onShowProfile() {
		logger.debug("onShowProfile()");
		
        params.copyRequestParameters(FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap());

        // There are three cases. Creating needs the create right. Edit mode is refused here, since
        // editing goes through onEditProfile with an ownership check. Plain viewing needs the show
        // right.
        if(params.getParamAsBoolean("smc_param_createNew")) {
			if (!checkCreateProfile(false)) {
				return "";
			}
		} else if(params.getParamAsBoolean("smc_param_editMode")) {
			SecurityUtilities.rejectRequest();
		} else if (!params.getParamAsBoolean("smc_param_createNew") && !params.getParamAsBoolean("smc_param_editMode")) {
			if (!checkShowProfile(false)) {
				return "";
			}
		}
		
		if (AndroidProfileType.SMSEC_CONFIGURATION.name().equals(params.getAsStringParam("smc_param_androidProfileType"))) {
			return "/content/profiles/android/smsec/showSmSecProfileContainer.xhtml?faces-redirect=true";
		} else if (AndroidProfileType.DALVAVIO_CONTAINER_CONFIGURATION.name().equals(params.getAsStringParam("smc_param_androidProfileType"))) {
			return "/content/profiles/android/sophoscontainer/showDalvavioContainerProfileContainer.xhtml?faces-redirect=true";
		} else {
			return "/content/profiles/android/showProfileContainer.xhtml?faces-redirect=true";
		}
	}
	
	public boolean checkDuplicateProfile(boolean methodCallByUi) {
		boolean status = SecurityUtilities.hasUserSufficientRights("ANDROID_PROFILE_CREATE");		
		if (!status && !methodCallByUi) {
			SecurityUtilities.rejectRequest();
		}
		
		return status;
	}

	/**
	 * Loads the profile, checks that it belongs to the session's customer, asks the service to
	 * copy it, then reloads the list. The method returns an empty outcome on every path, so the
	 * user stays on the list.
	 */
	public String onDuplicateProfile(Long id) {
		logger.debug("onDuplicateProfile()");

		if (!checkDuplicateProfile(false)) {
			return "";
		}
		
		try {
			tmpProfile = androidProfileService.get(id);
			// A profile without a customer, or owned by another customer, is treated as an
			// unauthorized request. tmpProfile is cleared so that foreign data does not stay in
			// the view.
			if (tmpProfile == null || tmpProfile.getCustomer() == null
					|| !tmpProfile.getCustomer().getCustomerId().equals(sessionInfo.getCustomerId())) {
				tmpProfile = null;
				SecurityUtilities.rejectRequest();
				return "";
			}
		} catch (ObjectNotFoundException e1) {
			logger.error("could not find androidProfile with id " + id);
			Utilities.addGlobalMessageToContext("could_not_find", "could_not_find", FacesMessage.SEVERITY_ERROR);
			return "";
		} catch (PersistenceOperationException | NonUniqueException  e1) {
			logger.error("could not load androidProfile for " + sessionInfo.getUserName() + " - database error");
			Utilities.addGlobalMessageToContext("error_occurred", "error_occurred",
					FacesMessage.SEVERITY_ERROR);
			return "";
		} catch (ConcurrentModificationException e1) {
			logger.error("could not find androidProfile with id " + id + " - concurrency issue");
			Utilities.addGlobalMessageToContext("could_not_find", "could_not_find", FacesMessage.SEVERITY_ERROR);
			return "";
		}

		try {
			
			AndroidProfile copied = androidProfileService.duplicate(tmpProfile);
			Utilities.addGlobalMessageToContext("profile_duplicated", "profile_duplicated",
					new String[] {copied.getName()}, FacesMessage.SEVERITY_INFO);

		} catch (NonUniqueException e) {
			logger.error("Profile could not be saved. A profile with this name and version already exists.");
			Utilities.addGlobalMessageToContext("config_android_profile_name_version_alreadyExists", "config_android_profile_name_version_alreadyExists",
					FacesMessage.SEVERITY_ERROR);
			return "";
		} catch (Exception e) {
			Utilities.addGlobalMessageToContext("error_occurred", "error_occurred",
					FacesMessage.SEVERITY_ERROR);
			logger.error("could not duplicate " + tmpProfile + ": " + e.getMessage());
			return "";
		}

		// Runs only after a successful copy, so the table shows the new profile. A failed reload
		// keeps the old list and adds an error message.
		try {
			this.profiles = androidProfileService.list();
		} catch (PersistenceOperationException e) {
			logger.error("could not load androidProfileList for " + sessionInfo.getUserName() + " - database error");
			Utilities.addGlobalMessageToContext("error_occurred", "error_occurred",
					FacesMessage.SEVERITY_ERROR);
		} catch (ConcurrentModificationException e) {
			logger.error("could not load androidProfileList for " + sessionInfo.getUserName() + " - concurrency issue");
			Utilities.addGlobalMessageToContext("error_occurred", "error_occurred",
					FacesMessage.SEVERITY_ERROR);
		}
		return "";
	}
	
	public boolean checkDeleteProfile(boolean methodCallByUi, AndroidProfile androidProfile) {
		boolean status = SecurityUtilities.hasUserSufficientRights("ANDROID_PROFILE_DELETE") &&
				( androidProfile != null && 
				androidProfile.getCustomer().getCustomerId().equals(sessionInfo.getCustomerId()));
		if (!status && !methodCallByUi) {
			SecurityUtilities.rejectRequest();
		}

		return status;
	}
	
	/**
	 * This is the first step of deletion and only decides which dialog to show. A null id returns
	 * at once with no message.
	 */
	public String onDeleteProfile(Long id) {
		logger.debug("onDeleteProfile");
		
		if(id == null) {
			return "";	
		}
		
		try {
			tmpProfile = androidProfileService.get(id);
			// The permission check runs after loading, because it needs the profile's owner to
			// compare customers.
			if (!checkDeleteProfile(false, tmpProfile)) {
				return "";
			}
		} catch (ObjectNotFoundException e1) {
			logger.error("could not find androidProfile with id " + id);
			Utilities.addGlobalMessageToContext("could_not_find", "could_not_find", FacesMessage.SEVERITY_ERROR);
			return "";
		} catch (PersistenceOperationException | NonUniqueException e1) {
			logger.error("could not load androidProfile for " + sessionInfo.getUserName() + " - database error");
			Utilities.addGlobalMessageToContext("error_occurred", "error_occurred",
					FacesMessage.SEVERITY_ERROR);
			return "";
		} catch (ConcurrentModificationException e1) {
			logger.error("could not find androidProfile with id " + id + " - concurrency issue");
			Utilities.addGlobalMessageToContext("could_not_find", "could_not_find", FacesMessage.SEVERITY_ERROR);
			return "";
		}

		// Assigned objects are checked before task bundles. For example, a profile with two
		// assigned objects and one task bundle shows only the assigned-objects dialog. Either case
		// stops the delete dialog from opening.
		if (tmpProfile.getAssignedObjects() != null && !tmpProfile.getAssignedObjects().isEmpty()) {
			showNotDeletableAssignedObjectsDialog = true;
		} else if(tmpProfile.getTaskBundles() != null && !tmpProfile.getTaskBundles().isEmpty()) {
			showNotDeletablePartOfTaskBundleDialog = true;
		} else {
			// When the MTA is working in the MTA account, the device lookup is skipped, so the
			// device list and installed profile keep their earlier values.
			if (!sessionInfo.isMtaWorkingInMtaAccount()) {
				devicesForProfileRemoval = androidProfileService.getListOfIDevicesForManagedObject(tmpProfile);
				tmpsInstalledProfile = androidProfileService.getInstalledProfileByIdentifier(tmpProfile);
				
				createRemoveTasks = false;
				// The update prompt appears only when at least one device is affected. An empty or
				// null list leaves it hidden.
				showAutomaticProfileUpdateDialog = devicesForProfileRemoval != null && !devicesForProfileRemoval.isEmpty();
			}
			showDeleteDialog = true;

		}

		return "";
	}
	
	/**
	 * Closes all three dialogs, unlike onCancelDialogAction, which clears only the delete dialog.
	 */
	public String onConfirmNotDeletableDialog() {
		logger.debug("onConfirmNotDeletableDialog()");
		showDeleteDialog = false;
		showNotDeletableAssignedObjectsDialog = false;
		showNotDeletablePartOfTaskBundleDialog = false;
		return "";
	}

	public String onConfirmDeleteProfile() {
		logger.debug("onConfirmDeleteProfile()");
		// The dialogs are closed before the permission check, so they disappear even if the check
		// fails.
		showDeleteDialog = false;
		showAutomaticProfileUpdateDialog = false;
		
		// The check runs again because tmpProfile has a public setter and may have changed since
		// onDeleteProfile.
		if (!checkDeleteProfile(false, tmpProfile)) {
			return "";
		}
		
		if (tmpProfile != null ) {
			try {
				androidProfileService.delete(tmpProfile);
			} catch (PersistenceOperationException | NonUniqueException e) {
				logger.error("could not delete androidProfile with name " + tmpProfile.getName() + " - database error");
				Utilities.addGlobalMessageToContext("error_occurred", "error_occurred",
						FacesMessage.SEVERITY_ERROR);
				return "";
			} catch (ConcurrentModificationException e) {
				logger.error("could not delete androidProfile with id " + tmpProfile.getName() + " - concurrency issue");
				Utilities.addGlobalMessageToContext("could_not_delete", "could_not_delete", FacesMessage.SEVERITY_ERROR);
				return "";
			} catch (ManagedObjectHasAssignedObjectsException e) {
				logger.error("could not delete app with id " + tmpProfile.getName() + " - it has assigned objects");
				Utilities.addGlobalMessageToContext("error_occurred", "error_occurred",
						FacesMessage.SEVERITY_ERROR);
				return "";
			} catch (ManagedObjectPartOfTaskBundleException  e) {
				logger.error("could not delete profile with id " + tmpProfile.getName() + " - it is part of taskbundle");
				Utilities.addGlobalMessageToContext("error_occurred", "error_occurred",
						FacesMessage.SEVERITY_ERROR);
				return "";
			}
			
			// Uninstall tasks are created only after the delete succeeded, using the device ids
			// and installed profile gathered in onDeleteProfile.
			if (createRemoveTasks) {
				profileUninstallWizard.uninstallProfileForDevices(devicesForProfileRemoval, tmpsInstalledProfile, new Date(), 
						sessionInfo.getCustomerId(), sessionInfo.getUserName(), sessionInfo.getTransitionCreator());
				
				Utilities.addGlobalMessageToContext("general_tasks_created", "general_task_created",
						FacesMessage.SEVERITY_INFO);
				
			}
		}
		
		// Cleared before the reload, so the view drops the deleted profile even if the reload
		// fails.
		tmpProfile = null;
		
		try {
			this.profiles = androidProfileService.list();
		} catch (PersistenceOperationException e) {
			logger.error("could not load androidProfileList for " + sessionInfo.getUserName() + " - database error");
			Utilities.addGlobalMessageToContext("error_occurred", "error_occurred",
					FacesMessage.SEVERITY_ERROR);
		} catch (ConcurrentModificationException e) {
			logger.error("could not load androidProfileList for " + sessionInfo.getUserName() + " - concurrency issue");
			Utilities.addGlobalMessageToContext("error_occurred", "error_occurred",
					FacesMessage.SEVERITY_ERROR);
		}

		// This message is added even if the reload above failed. Any delete failure has already
		// returned before this point.
		Utilities.addGlobalMessageToContext("general_object_deleted", "general_object_deleted",
				FacesMessage.SEVERITY_INFO);

		return "/content/profiles/android/listProfiles.xhtml?faces-redirect=true";
	}

	/**
	 * Transfer also needs the session not to be an MTA working in the MTA account.
	 */
	public boolean checkTransferProfile(boolean methodCallByUi) {
		boolean status = SecurityUtilities.hasUserSufficientRights("ANDROID_PROFILE_TRANSFER") &&
				!sessionInfo.isMtaWorkingInMtaAccount();
		if (!status && !methodCallByUi) {
			SecurityUtilities.rejectRequest();
		}

		return status;
	}
	
	public boolean checkAssignProfile(boolean methodCallByUi) {
		// Assignment additionally requires the current customer to have an advanced license.
		boolean status = SecurityUtilities.hasUserSufficientRights("ANDROID_POLICY_ASSIGNMENT") &&
				sessionInfo.getCurrentCustomer().getAdvancedLicense() &&
				!sessionInfo.isMtaWorkingInMtaAccount();
		if (!status && !methodCallByUi) {
			SecurityUtilities.rejectRequest();
		}

		return status;
	}

	/**
	 * called to start transfering a policy to devices
	 */
	public String onTransferProfile() {
		logger.debug("onTransferProfile()");
		if (!checkTransferProfile(false)) {
			return "";
		}
		// Stores the platform in the session so the shared transfer page knows it is handling
		// Android profiles.
		sessionInfo.setProfileType(OsPlatform.android);
		return "/content/profiles/android/transferProfile.xhtml?faces-redirect=true";
	}
	
	public boolean checkUninstallProfile(boolean methodCallByUi) {
		boolean status = SecurityUtilities.hasUserSufficientRights("ANDROID_PROFILE_UNINSTALL") &&
				!sessionInfo.isMtaWorkingInMtaAccount();
		if (!status && !methodCallByUi) {
			SecurityUtilities.rejectRequest();
		}

		return status;
	}
	
	/**
	 * called to start uninstalling a policy from devices
	 */
	public String onUninstallProfile() {
		logger.debug("onUninstallProfile()");
		if (!checkUninstallProfile(false)) {
			return "";
		}
		// Sets the same session platform marker as onTransferProfile before the redirect to the
		// uninstall page.
		sessionInfo.setProfileType(OsPlatform.android);
		return "/content/profiles/android/uninstallProfile.xhtml?faces-redirect=true";
	}

	/**
	 * Only the delete dialog flag is cleared. The automatic update flag, createRemoveTasks and the
	 * device list keep their values until the next onDeleteProfile.
	 */
	public void onCancelDialogAction() {
		showDeleteDialog = false;
	}
	
	/**
	 * Passes null for both context and component and only the type, so the label depends on the
	 * type alone.
	 */
	public String androidProfileTypeFilter(AndroidProfileType type) {
		AndroidProfileTypeToString converter = new AndroidProfileTypeToString();
		return converter.getAsString(null, null, type);
	}
	
	public List<AndroidProfile> getFilteredprofiles() {
		return filteredprofiles;
	}
	
	public void setFilteredprofiles(List<AndroidProfile> filteredprofiles) {
		this.filteredprofiles = filteredprofiles;
	}

	public AndroidProfile getTmpProfile() {
		return tmpProfile;
	}

	public void setTmpProfile(AndroidProfile tmpProfile) {
		this.tmpProfile = tmpProfile;
	}

	public boolean isShowDeleteDialog() {
		return showDeleteDialog;
	}

	public boolean isShowNotDeletableAssignedObjectsDialog() {
		return showNotDeletableAssignedObjectsDialog;
	}
	
	public boolean isShowNotDeletablePartOfTaskBundleDialog() {
		return showNotDeletablePartOfTaskBundleDialog;
	}

	public boolean isCreateRemoveTasks() {
		return createRemoveTasks;
	}

	public void setCreateRemoveTasks(boolean createRemoveTasks) {
		this.createRemoveTasks = createRemoveTasks;
	}

	public boolean isShowAutomaticProfileUpdateDialog() {
		return showAutomaticProfileUpdateDialog;
	}
	
	public List<Long> getDevicesForProfileRemoval() {
		return devicesForProfileRemoval;
	}

	public boolean isKnoxLicenseAvailable() {
		return knoxLicenseAvailable;
	}

	public void setKnoxLicenseAvailable(boolean knoxLicenseAvailable) {
		this.knoxLicenseAvailable = knoxLicenseAvailable;
	}

	/**
	 * Gives the page a count that is null-safe. It returns 0 before any delete request or when no
	 * device list was gathered, and for example 3 when three device ids were collected.
	 */
	public int getDevicesForProfileRemovalCount() {
		if (devicesForProfileRemoval == null ) {
			return 0;
		}
		
		return devicesForProfileRemoval.size();
	}
}
