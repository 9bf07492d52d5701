/*
 * Holds the state the Windows IoT policy pages share: the policy and its configuration, the
 * customer choice offered to an MTA, and the rights checks. These checks are used both to render
 * controls and to guard actions. Each check takes methodCallByUi, which is true when the page only
 * asks about a control and false when an action runs; in the false case a denied check calls
 * SecurityUtilities.rejectRequest. initCustomersForMta reads policy, so the policy must be loaded
 * before it runs.
 */
package com.dalvavio.mobilecontrol.server.adminui.profiles.windowsiot;

import com.dalvavio.mobilecontrol.server.adminui.util.SecurityUtilities;
import com.dalvavio.mobilecontrol.server.adminui.util.Utilities;
import com.dalvavio.mobilecontrol.server.commons.customer.Customer;
import com.dalvavio.mobilecontrol.server.commons.errorhandling.ErrorEvent;
import com.dalvavio.mobilecontrol.server.commons.managedobject.windowsiotpolicy.WindowsIotPolicy;
import com.dalvavio.mobilecontrol.server.commons.mdmsystem.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.commons.platformconfig.windows.windowsiot.WindowsIotConfig;
import com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException;
import com.dalvavio.mobilecontrol.server.session.SessionInformation;
import com.dalvavio.mobilecontrol.server.session.SessionParams;
import com.dalvavio.mobilecontrol.server.session.service.customer.CustomerService;
import com.dalvavio.mobilecontrol.server.session.service.managedobject.windowsiotpolicy.WindowsIotPolicyService;
import com.dalvavio.mobilecontrol.server.tools.configuration.windowsconfig.WindowsConfigType;

import java.util.ArrayList;
import java.util.List;

import javax.enterprise.event.Event;
import javax.faces.application.FacesMessage;
import javax.faces.model.SelectItem;
import javax.inject.Inject;

import org.jboss.logging.Logger;

/**
 * Base bean for the Windows IoT policy pages: the policy, its configuration, edit mode, the page shown, the customer
 * choice of an MTA and the rights checks the UI uses, as the Windows desktop profile pages have them.
 */
public class WindowsIotPolicyBaseBean {

	private static final Logger LOGGER = Logger.getLogger(WindowsIotPolicyBaseBean.class);

	@Inject
	protected SessionParams params;
	@Inject
	protected SessionInformation sessionInformation;
	@Inject
	protected Event<ErrorEvent> errorEvents;
	@Inject
	protected CustomerService customerService;
	@Inject
	protected MdmSystemConfiguration mdmSystemConfiguration;
	@Inject
	protected WindowsIotPolicyService windowsIotPolicyService;

	protected List<Customer> customers;
	protected List<String> selectedCustomerIds;
	protected List<SelectItem> selectableCustomers;

	protected WindowsIotPolicy policy;
	protected WindowsIotConfig winIotConfig;
	protected boolean editMode;
	protected String currentPage;
	protected String configOption;
	protected WindowsConfigType configType;
	protected boolean modifyPayload;

	/** For an MTA working in the MTA account: all non-MTA customers, the policy's own ones selected. */
	public void initCustomersForMta() {
		// Customers load only in the MTA account. For everyone else, customers,
		// selectableCustomers and selectedCustomerIds keep their previous values.
		if (sessionInformation.isMtaWorkingInMtaAccount()) {
			try {
				customers = customerService.listAllNonMta();
			} catch (PersistenceOperationException e) {
				LOGGER.error("could not load customers for " + sessionInformation.getLoggedInUserName() + " - database error", e);
				Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
				// On a database error the choice list is empty, but the policy's assigned
				// customers are still selected below.
				customers = new ArrayList<>();
			}
			selectableCustomers = new ArrayList<>(customers.size());
			for (Customer cust : customers) {
				selectableCustomers.add(new SelectItem(cust.getCustomerId(), cust.getName()));
			}
			selectedCustomerIds = new ArrayList<>();
			// Needs policy to be loaded. Ids are kept as strings, so customer 42 becomes "42".
			for (Customer cust : policy.getAssignedCustomers()) {
				selectedCustomerIds.add(String.valueOf(cust.getCustomerId()));
			}
		}
	}

	/** Edit mode, the create or update right, and (outside the MTA account) a policy of the current customer. */
	public boolean checkSave(boolean methodCallByUi) {
		// The createNew flag picks the right: creating needs WINDOWS_IOT_PROFILE_CREATE and any
		// other save needs WINDOWS_IOT_PROFILE_UPDATE. Outside edit mode no save is allowed.
		boolean createNew = params.getParamAsBoolean("smc_param_createNew");
		boolean status = editMode && SecurityUtilities
				.hasUserSufficientRights(createNew ? "WINDOWS_IOT_PROFILE_CREATE" : "WINDOWS_IOT_PROFILE_UPDATE");
		if (status) {
			// An MTA in the MTA account may save any policy; every other user needs a loaded
			// policy whose customer is the current customer. policy is tested for null first, so a
			// missing policy fails the check instead of throwing.
			status = sessionInformation.isMtaWorkingInMtaAccount() || (policy != null
					&& policy.getCustomer().getCustomerId().equals(sessionInformation.getCurrentCustomerId()));
		}
		// Called from the UI, a denial is only returned as false; called from an action, it also
		// rejects the request.
		if (!status && !methodCallByUi) {
			SecurityUtilities.rejectRequest();
		}
		return status;
	}

	/** Only users who may create policies may duplicate one. */
	public boolean checkDuplicatePolicy(boolean methodCallByUi) {
		// Duplicating creates a policy, so the create right alone decides, with no edit-mode or
		// ownership check.
		boolean status = SecurityUtilities.hasUserSufficientRights("WINDOWS_IOT_PROFILE_CREATE");
		if (!status && !methodCallByUi) {
			SecurityUtilities.rejectRequest();
		}
		return status;
	}

	public boolean checkSwitchToEditMode(boolean methodCallByUi) {
		return false;
	}

	public String onSwitchToEditMode() {
		if (checkSwitchToEditMode(false)) {
			editMode = true;
		}
		return "";
	}

	public String onCancel() {
		// faces-redirect=true makes JSF redirect to the list, so the browser shows the list's URL.
		return "/content/profiles/windows_iot/listProfiles.xhtml?faces-redirect=true";
	}

	public WindowsIotPolicy getPolicy() {
		return policy;
	}

	public boolean isEditMode() {
		return editMode;
	}

	public String getCurrentPage() {
		return currentPage;
	}

	public String getConfigOption() {
		return configOption;
	}

	public void setConfigOption(String configOption) {
		this.configOption = configOption;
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
}
