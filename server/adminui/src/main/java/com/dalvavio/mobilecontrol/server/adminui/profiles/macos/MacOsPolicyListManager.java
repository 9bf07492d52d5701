/*
 * Backs a view-scoped JSF page that lists macOS policies and drives assign, edit, show, duplicate
 * and delete actions from it. The policy list is loaded once in init and reloaded after a delete
 * or duplicate. Each action calls its matching check method with methodCallByUi false, so a denied
 * action is rejected on the server; the same checks with true only report the result to the page.
 * Deleting takes two requests: onDeletePolicy stores the policy in tmpPolicy and raises one dialog
 * flag, then onConfirmDeletePolicy deletes that same stored policy, so both calls rely on
 * view-scoped state.
 */
package com.dalvavio.mobilecontrol.server.adminui.profiles.macos;

import static java.lang.String.format;

import com.dalvavio.mobilecontrol.server.adminui.converters.MacOsPolicyTypeToString;
import com.dalvavio.mobilecontrol.server.adminui.user.UserBean;
import com.dalvavio.mobilecontrol.server.adminui.util.SecurityUtilities;
import com.dalvavio.mobilecontrol.server.adminui.util.Utilities;
import com.dalvavio.mobilecontrol.server.commons.customer.Customer;
import com.dalvavio.mobilecontrol.server.exception.ConcurrentModificationException;
import com.dalvavio.mobilecontrol.server.exception.ManagedObjectHasAssignedObjectsException;
import com.dalvavio.mobilecontrol.server.exception.ManagedObjectPartOfTaskBundleException;
import com.dalvavio.mobilecontrol.server.exception.NonUniqueException;
import com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException;
import com.dalvavio.mobilecontrol.server.commons.managedobject.ManagedObject_;
import com.dalvavio.mobilecontrol.server.commons.managedobject.macospolicy.MacOsPolicy;
import com.dalvavio.mobilecontrol.server.commons.managedobject.macospolicy.MacOsPolicyType;
import com.dalvavio.mobilecontrol.server.commons.os.OsPlatform;
import com.dalvavio.mobilecontrol.server.session.SessionInformation;
import com.dalvavio.mobilecontrol.server.session.SessionParams;
import com.dalvavio.mobilecontrol.server.session.service.installprofile.InstallProfileWizardService;
import com.dalvavio.mobilecontrol.server.session.service.managedobject.macospolicy.MacOsPolicyService;

import java.io.Serializable;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.faces.application.FacesMessage;
import javax.faces.context.FacesContext;
import javax.faces.view.ViewScoped;
import javax.inject.Inject;
import javax.inject.Named;

import org.apache.commons.collections4.CollectionUtils;
import org.jboss.logging.Logger;

@Named("macOsPolicyListManager")
@ViewScoped
public class MacOsPolicyListManager implements Serializable {

	private static final long serialVersionUID = -6676074604169380377L;

	private static final Logger LOGGER = Logger.getLogger(MacOsPolicyListManager.class);

	@Inject
	private SessionParams params;

	@Inject
	private SessionInformation sessionInfo;

	@Inject
	private MacOsPolicyService macOsPolicyService;

	@Inject
	private UserBean userBean;

	@Inject
	protected InstallProfileWizardService installProfileWizard;

	/**
	 * Rows shown on the page. Replaced by init, onConfirmDeletePolicy and onDuplicatePolicy, and
	 * stays null if the first load in init fails.
	 */
	private List<MacOsPolicy> policies;

	/**
	 * Read and written only through its accessors in this class.
	 */
	private List<MacOsPolicy> filteredPolicies;

	/**
	 * Policy chosen by onDeletePolicy or onDuplicatePolicy, kept between requests by the view
	 * scope. onConfirmDeletePolicy deletes this instance and clears it only when it reaches the
	 * reload step.
	 */
	private MacOsPolicy tmpPolicy;

	/**
	 * A successful onDeletePolicy sets exactly one of these three flags to true.
	 * onConfirmNotDeletableDialog clears all three, while onCancelDialogAction clears only
	 * showDeleteDialog.
	 */
	protected boolean showDeleteDialog = false;
	protected boolean showNotDeletableAssignedObjectsDialog = false;
	protected boolean showNotDeletablePartOfTaskBundleDialog = false;
	/**
	 * Copied from the current customer in init and not refreshed afterwards.
	 */
	protected boolean advancedLicenseAvailable;

	@PostConstruct
	public void init() {
		LOGGER.debug("init()");
		// The license check runs before any data is loaded. If loading fails, the error is logged,
		// a global error message is added and policies is left unchanged.
		userBean.checkSmcLicense(LOGGER);
		Customer customer = sessionInfo.getCurrentCustomer();
		advancedLicenseAvailable = customer.getAdvancedLicense();

		try {
			policies = macOsPolicyService.list();
		} catch (PersistenceOperationException e) {
			LOGGER.error("could not load macos profiles for " + this.sessionInfo.getLoggedInUserName() + " - database error", e);
			Utilities.addGlobalMessageToContext("error_occurred", FacesMessage.SEVERITY_ERROR);
		}
	}

	public boolean checkAssignPolicy(boolean methodCallByUi) {
		// Needs the transfer right, and is also denied when the session reports an MTA working in
		// an MTA account.
		boolean status = SecurityUtilities.hasUserSufficientRights("MACOS_PROFILE_TRANSFER") && !sessionInfo.isMtaWorkingInMtaAccount();
		if (status == false && !methodCallByUi) {
			SecurityUtilities.rejectRequest();
		}

		return status;
	}

	public String onAssignPolicy() {
		LOGGER.debug("onAssignPolicy()");

		// Checked again with false so that a request the page would have hidden is rejected rather
		// than carried out.
		if (!this.checkAssignPolicy(false)) {
			return "";
		}

		// Stores macOS as the profile type in the session before redirecting to the assign page.
		this.sessionInfo.setProfileType(OsPlatform.macos);

		return "/content/profiles/macos/assignPolicy.xhtml?faces-redirect=true";
	}

	public boolean checkShowPolicy(boolean methodCallByUi) {
		return SecurityUtilities.hasUserSufficientRights("MACOS_PROFILE_SHOW", methodCallByUi);
	}

	public boolean checkEditPolicy(boolean methodCallByUi, MacOsPolicy policy) {
		// A null policy or a policy owned by another customer fails, even when the user holds the
		// update right.
		boolean status = SecurityUtilities.hasUserSufficientRights("MACOS_PROFILE_UPDATE") && matchesCustomerIdFromPolicy(policy);
		if (status == false && !methodCallByUi) {
			SecurityUtilities.rejectRequest();
		}

		return status;
	}

	protected boolean matchesCustomerIdFromPolicy(MacOsPolicy policy) {
		// Customer IDs are compared with equals, not ==. For example, a policy of customer 7 while
		// the session customer is 7 matches, but one of customer 8 does not.
		return policy != null && policy.getCustomer().getCustomerId().equals(this.sessionInfo.getCurrentCustomerId());
	}

	public boolean checkCreatePolicy(boolean methodCallByUi) {
		return SecurityUtilities.hasUserSufficientRights("MACOS_PROFILE_CREATE", methodCallByUi);
	}

	public String onEditPolicy(final MacOsPolicy policy) {
		LOGGER.debug("onEditPolicy()");

		// Request parameters are copied into params before the flags below are read, because
		// getParamAsBoolean reads from params.
		this.params.copyRequestParameters(
				FacesContext
						.getCurrentInstance()
						.getExternalContext()
						.getRequestParameterMap());

		// Editing is accepted only when the request carries the edit-mode flag; without it the
		// request is rejected.
		if (this.params.getParamAsBoolean("smc_param_editMode")) {
			if (!this.checkEditPolicy(false, policy)) {
				return "";
			}
		} else {
			SecurityUtilities.rejectRequest();
		}

		return this.generateNavigationString();
	}

	public String onShowPolicy() {
		LOGGER.debug("onShowPolicy()");

		this.params.copyRequestParameters(
				FacesContext
						.getCurrentInstance()
						.getExternalContext()
						.getRequestParameterMap());

		// Branches are tried in order. With createNew set, only the create right is checked, even
		// if editMode is also set. With editMode alone, the request is rejected because editing
		// goes through onEditPolicy. With neither flag, the show right decides.
		if (this.params.getParamAsBoolean("smc_param_createNew")) {
			if (!this.checkCreatePolicy(false)) {
				return "";
			}
		} else if (this.params.getParamAsBoolean("smc_param_editMode")) {
			SecurityUtilities.rejectRequest();
		} else if (!this.params.getParamAsBoolean("smc_param_createNew")
				&& !this.params.getParamAsBoolean("smc_param_editMode")
				&& !this.checkShowPolicy(false)) {
			return "";
		}

		return this.generateNavigationString();
	}

	/**
	 * Package-private and shared by onEditPolicy and onShowPolicy, which both open the same
	 * container page.
	 */
	String generateNavigationString() {
		return "/content/profiles/macos/showPolicyContainer.xhtml?faces-redirect=true";
	}

	public boolean checkDeletePolicy(boolean methodCallByUi, MacOsPolicy policy) {

		// Uses the same customer-ownership rule as editing, so a null tmpPolicy also fails this
		// check.
		boolean status = SecurityUtilities.hasUserSufficientRights("MACOS_PROFILE_DELETE")
				&& matchesCustomerIdFromPolicy(policy);
		if (!status && !methodCallByUi) {
			SecurityUtilities.rejectRequest();
		}

		return status;
	}

	public String onDeletePolicy(Long id) {
		LOGGER.debug("onDeletePolicy");
		if (id == null) {
			return "";
		}

		try {
			// Assigned objects and task bundles are loaded together with the policy because the
			// branches below read both collections.
			tmpPolicy = macOsPolicyService.getByManagedObjectIdAndCustomerIdInAssignedCustomers(id, false, false, ManagedObject_.assignedObjects, ManagedObject_.taskBundles);
			if (!checkDeletePolicy(false, tmpPolicy)) {
				return "";
			}

			// Assigned objects take priority. A policy with 2 assigned objects and 1 task bundle
			// shows only the assigned-objects dialog; the plain confirm dialog appears only when
			// both collections are empty.
			if (CollectionUtils.isNotEmpty(tmpPolicy.getAssignedObjects())) {
				showNotDeletableAssignedObjectsDialog = true;
			} else if (CollectionUtils.isNotEmpty(tmpPolicy.getTaskBundles())) {
				showNotDeletablePartOfTaskBundleDialog = true;
			} else {
				showDeleteDialog = true;
			}

		} catch (PersistenceOperationException e) {
			LOGGER.error(format("%s: %s", "could not delete macos policy with id " + id, e.getMessage()));
			LOGGER.debug("Stacktrace of caught error", e);
			Utilities.addGlobalMessageToContext("could_not_delete_item", FacesMessage.SEVERITY_ERROR);
		}
		// Always returns an empty outcome, which keeps the current view, so the flag set above
		// decides which dialog opens.
		return "";
	}

	public String onConfirmNotDeletableDialog() {
		LOGGER.debug("onConfirmNotDeletableDialog()");
		showDeleteDialog = false;
		showNotDeletableAssignedObjectsDialog = false;
		showNotDeletablePartOfTaskBundleDialog = false;
		return "";
	}

	public String onConfirmDeletePolicy() {
		LOGGER.debug("onConfirmDeletePolicy()");

		// The dialog is closed before the checks, so it stays closed on every return path below.
		showDeleteDialog = false;

		// Re-checked against the stored policy because it was selected in an earlier request.
		if (!checkDeletePolicy(false, tmpPolicy)) {
			return "";
		}

		// Each caught delete failure adds an error message and returns early, leaving tmpPolicy
		// set and the list unchanged.
		if (tmpPolicy != null) {
			try {
				macOsPolicyService.delete(tmpPolicy);
			} catch (ConcurrentModificationException e) {
				LOGGER.error(format("%s: %s", "could not delete macos policy with id " + tmpPolicy.getMacOsPolicyIdentifier() + " - concurrency issue", e.getMessage()));
				LOGGER.debug("Stacktrace of caught error", e);
				Utilities.addGlobalMessageToContext("error_occurred", FacesMessage.SEVERITY_ERROR);
				return "";
			} catch (PersistenceOperationException e) {
				LOGGER.error("could not delete macos policy with id " + tmpPolicy.getMacOsPolicyIdentifier() + " - database error", e);
				Utilities.addGlobalMessageToContext("error_occurred", FacesMessage.SEVERITY_ERROR);
				return "";
			} catch (ManagedObjectHasAssignedObjectsException e) {
				LOGGER.error(format("%s: %s", "could not delete policy with id " + tmpPolicy.getName() + " - it has assigned objects", e.getMessage()));
				Utilities.addGlobalMessageToContext("error_occurred", FacesMessage.SEVERITY_ERROR);
				return "";
			} catch (ManagedObjectPartOfTaskBundleException e) {
				LOGGER.error(format("%s: %s", "could not delete policy with id " + tmpPolicy.getName() + " - it is part of taskbundle", e.getMessage()));
				Utilities.addGlobalMessageToContext("error_occurred", FacesMessage.SEVERITY_ERROR);
				return "";
			}
		}

		tmpPolicy = null;

		try {
			policies = macOsPolicyService.list();
		} catch (PersistenceOperationException e) {
			LOGGER.error("could not load macos policies for " + this.sessionInfo.getLoggedInUserName() + " - database error", e);
			Utilities.addGlobalMessageToContext("error_occurred", FacesMessage.SEVERITY_ERROR);
		}

		// Added after the reload attempt, so it appears even if the reload above failed.
		Utilities.addGlobalMessageToContext("general_object_deleted", FacesMessage.SEVERITY_INFO);

		// Redirects to the list page so the page shows the reloaded policies.
		return "/content/profiles/macos/listPolicies.xhtml?faces-redirect=true";
	}

	public boolean checkDuplicatePolicy(boolean methodCallByUi) {
		// Needs only the create right; unlike delete and edit, it does not check which customer
		// owns the source policy.
		boolean status = SecurityUtilities.hasUserSufficientRights("MACOS_PROFILE_CREATE");
		if (!status && !methodCallByUi) {
			SecurityUtilities.rejectRequest();
		}
		return status;
	}

	public String onDuplicatePolicy(Long id) {
		LOGGER.debug("onDuplicatePolicy()");
		if (!checkDuplicatePolicy(false)) {
			return "";
		}
		try {
			// Loaded without extra attributes, since duplicating does not read the assigned
			// objects or task bundles.
			tmpPolicy = macOsPolicyService.getByManagedObjectIdAndCustomerIdInAssignedCustomers(id, false, false);
			MacOsPolicy copied = macOsPolicyService.duplicate(tmpPolicy);

			// The copy's name is passed as the message argument.
			Utilities.addGlobalMessageToContext("policy_duplicated", new String[]{copied.getName()}, FacesMessage.SEVERITY_INFO);
		} catch (NonUniqueException e) {
			LOGGER.error(format("%s: %s", "could not duplicate " + tmpPolicy, e.getMessage()));
			Utilities.addGlobalMessageToContext("config_macos_policy_name_alreadyExists", FacesMessage.SEVERITY_ERROR);
			return "";
		} catch (Exception e) {
			LOGGER.error("could not duplicate " + tmpPolicy, e);
			Utilities.addGlobalMessageToContext("error_occurred", FacesMessage.SEVERITY_ERROR);
			return "";
		}

		// Reloaded only after a successful duplicate; both failure paths above return before this
		// point.
		try {
			policies = macOsPolicyService.list();
		} catch (PersistenceOperationException e) {
			LOGGER.error("could not load macos policies for " + this.sessionInfo.getLoggedInUserName() + " - database error", e);
			Utilities.addGlobalMessageToContext("error_occurred", FacesMessage.SEVERITY_ERROR);
		}
		return "";
	}

	/**
	 * Clears only showDeleteDialog and leaves tmpPolicy set.
	 */
	public void onCancelDialogAction() {
		showDeleteDialog = false;
	}

	public String macOsPolicyTypeFilter(MacOsPolicyType type) {
		// Creates a new converter on each call and passes null for the context and component
		// arguments of getAsString.
		MacOsPolicyTypeToString converter = new MacOsPolicyTypeToString();
		return converter.getAsString(null, null, type);
	}

	public SessionParams getParams() {
		return params;
	}

	public void setParams(SessionParams params) {
		this.params = params;
	}

	public SessionInformation getSessionInfo() {
		return sessionInfo;
	}

	public void setSessionInfo(SessionInformation sessionInfo) {
		this.sessionInfo = sessionInfo;
	}

	public List<MacOsPolicy> getPolicies() {
		return policies;
	}

	public void setPolicies(List<MacOsPolicy> policies) {
		this.policies = policies;
	}

	public List<MacOsPolicy> getFilteredPolicies() {
		return filteredPolicies;
	}

	public void setFilteredPolicies(List<MacOsPolicy> filteredPolicies) {
		this.filteredPolicies = filteredPolicies;
	}

	public boolean isShowDeleteDialog() {
		return showDeleteDialog;
	}

	public MacOsPolicy getTmpPolicy() {
		return tmpPolicy;
	}

	public void setTmpPolicy(MacOsPolicy tmpPolicy) {
		this.tmpPolicy = tmpPolicy;
	}

	public boolean isShowNotDeletableAssignedObjectsDialog() {
		return showNotDeletableAssignedObjectsDialog;
	}

	public boolean isShowNotDeletablePartOfTaskBundleDialog() {
		return showNotDeletablePartOfTaskBundleDialog;
	}

	public boolean isAdvancedLicenseAvailable() {
		return advancedLicenseAvailable;
	}

	public void setAdvancedLicenseAvailable(boolean advancedLicenseAvailable) {
		this.advancedLicenseAvailable = advancedLicenseAvailable;
	}
}
