package com.dalvavio.mobilecontrol.server.adminui.profiles.windesktop;

import com.dalvavio.mobilecontrol.server.adminui.template.CustomerAssignmentInterface;
import com.dalvavio.mobilecontrol.server.adminui.template.OsChooserInterface;
import com.dalvavio.mobilecontrol.server.adminui.util.SecurityUtilities;
import com.dalvavio.mobilecontrol.server.adminui.util.Utilities;
import com.dalvavio.mobilecontrol.server.cdi.SessionInformation;
import com.dalvavio.mobilecontrol.server.session.SessionParams;
import com.dalvavio.mobilecontrol.server.configuration.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.customer.Customer;
import com.dalvavio.mobilecontrol.server.customer.CustomerService;
import com.dalvavio.mobilecontrol.server.errorhandling.ErrorEvent;
import com.dalvavio.mobilecontrol.server.exception.ConcurrentModificationException;
import com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException;
import com.dalvavio.mobilecontrol.server.managedobject.windesktopprofile.WindowsDesktopProfile;
import com.dalvavio.mobilecontrol.server.managedobject.windesktopprofile.WindowsDesktopProfileService;
import com.dalvavio.mobilecontrol.server.os.Os;
import com.dalvavio.mobilecontrol.server.os.OsPlatform;
import com.dalvavio.mobilecontrol.server.os.OsService;
import com.dalvavio.mobilecontrol.server.tools.configuration.windesktopconfig.WindowsDesktopConfig;
import com.dalvavio.mobilecontrol.server.tools.configuration.windowsconfig.WindowsConfigType;

import java.util.ArrayList;
import java.util.List;

import javax.enterprise.event.Event;
import javax.faces.application.FacesMessage;
import javax.faces.model.SelectItem;
import javax.inject.Inject;

import org.jboss.logging.Logger;

/**
 * Base bean for the Windows desktop profile pages. It holds the profile, edit mode, OS and
 * customer choice lists, and the permission checks used by the UI.
 */
public class WinDesktopProfileBaseBean implements OsChooserInterface, CustomerAssignmentInterface{

	@Inject
	protected Logger logger ;
	@Inject
	protected SessionParams params;
	@Inject
	protected SessionInformation sessionInformation;


	@Inject
	protected Event<ErrorEvent> errorEvents;


	@Inject
	protected CustomerService customerService;
	protected List<Customer> customers;
	protected List<String> selectedCustomerIds;
	protected List<SelectItem> selectableCustomers;

	@Inject
	protected OsService osService;
	protected List<Os> oss;
	protected List<String> selectedOsIds;
	protected List<SelectItem> selectableOss;
	
	@Inject
	protected MdmSystemConfiguration mdmSystemConfiguration;

	@Inject
	protected WindowsDesktopProfileService windowsDesktopProfileService;
	protected WindowsDesktopProfile profile;
	
	protected boolean editMode;

	protected String currentPage;
	protected String configOption;
	protected WindowsConfigType configType;
	
	protected boolean modifyPayload;
	
	protected WindowsDesktopConfig winDesktopConfig;
	
	/**
	 * list of customer ids for which a profile gets assigned automatically.
	 * These ids will be displayed as disabled in the customer choose list
	 * for administrator (MTA) users.
	 */
	protected List<Long> automaticallyAssignedCustomerIds;


	/**
	 * load selectable oss
	 */
	public void initOss() {
		try {
			oss = osService.list(OsPlatform.windowsdesktop);
		} catch (PersistenceOperationException e1) {
			logger.error("could not load windows desktop osList for "+sessionInformation.getUserName()+" - database error");
			Utilities.addGlobalMessageToContext("error_occurred","error_occurred", FacesMessage.SEVERITY_ERROR);
			// Falling back to an empty list lets the select items below still be built, so the
			// page shows an empty choice list next to the error message.
			oss = new ArrayList<Os>();
		} catch (ConcurrentModificationException e1) {
			logger.error("could not load windows desktop osList for "+sessionInformation.getUserName()+" - concurrency issue");
			Utilities.addGlobalMessageToContext("error_occurred","error_occurred", FacesMessage.SEVERITY_ERROR);
			oss = new ArrayList<Os>();
		}

		selectableOss = Utilities.generateOsSelectItems(oss);
	}
	
	/**
	 * This releases both services the bean uses.
	 */
	protected void destroy() {
		customerService.destroy();
		windowsDesktopProfileService.destroy();
	}
	

	/**
	 * This does nothing unless the user is an MTA working in the MTA account, so the customer
	 * lists keep their earlier values. Before calling it, set profile and
	 * automaticallyAssignedCustomerIds, because both are read without null checks.
	 */
	public void initCustomersForMta(){
		// customers can only be assigned by an MTA user working in the MTA account
		if(sessionInformation.isMtaWorkingInMtaAccount()){
			try{
				customers = customerService.listAllNonMta();
			}
			catch(PersistenceOperationException e){
				logger.error("could not load customers for "+sessionInformation.getUserName()+" - database error");
				Utilities.addGlobalMessageToContext("error_occurred","error_occurred", FacesMessage.SEVERITY_ERROR);
				// An empty list on failure keeps the loops below working, so the page renders with
				// no selectable customers.
				customers = new ArrayList<Customer>();
			}
			catch(ConcurrentModificationException e){
				logger.error("could not load customers for "+sessionInformation.getUserName()+" - concurrency issue");
				Utilities.addGlobalMessageToContext("error_occurred","error_occurred", FacesMessage.SEVERITY_ERROR);
				customers = new ArrayList<Customer>();
			}
			
			selectableCustomers = new ArrayList<SelectItem>(customers.size());
			for(Customer cust: customers){
				SelectItem selectItem = new SelectItem(cust.getCustomerId(), cust.getName());
				// disable selection if customer is assigned automatically
				selectItem.setDisabled(automaticallyAssignedCustomerIds.contains(cust.getCustomerId()));
				selectableCustomers.add(selectItem);
			}

			// The list is rebuilt from the profile each time, so the current assignments are shown
			// as selected. The ids are kept as strings.
			selectedCustomerIds = new ArrayList<String>();
			for(Customer cust: profile.getAssignedCustomers()){
				selectedCustomerIds.add(String.valueOf(cust.getCustomerId()));
			}
		}
	}
	
	/**
	 * check if this user has the "create windows desktop profile" right. Only users which have
	 * permissions for creating new profiles are able to duplicate existing profiles.
	 * @param methodCallByUi
	 * @return true if profile can be duplicated, otherwise false
	 */
	public boolean checkDuplicateProfile(boolean methodCallByUi){
		boolean status = SecurityUtilities.hasUserSufficientRights("WINDOWS_DESKTOP_PROFILE_CREATE");
		
		// Callers from the UI only want a true or false for the button, while other callers have
		// the request rejected.
		if(!status && ! methodCallByUi){
			SecurityUtilities.rejectRequest();
		}
		
		return status;
	}
	
	/**
	 * checks if a profile can be switched from readonly mode to edit mode. This is allowed if one of the following conditions is true:
	 * For MTA users you are able to edit a profile, if you have the following rights:
	 * 			The user has the "WINDOWS_DESKTOP_PROFILE_UPDATE"	and the profile is not in edit mode
	 * For normal users the following conditions has to be true:
	 * 			The user has the "WINDOWS_DESKTOP_PROFILE_UPDATE"	and the profile is not in edit mode and
	 * 			the customer of this profile is the customer of the current session.	
	 * @return button is disabled if conditions are not true
	 */
	public boolean checkSwitchToEditMode(boolean methodCallByUi){
		// The customer comparison is reached only when profile is non-null and the user is not an
		// MTA working in the MTA account. It then also needs profile.getCustomer() to be non-null.
		boolean status =  SecurityUtilities.hasUserSufficientRights("WINDOWS_DESKTOP_PROFILE_UPDATE")
						&& !editMode
						&& (sessionInformation.isMtaWorkingInMtaAccount() || (profile!=null && profile.getCustomer().getCustomerId().equals(sessionInformation.getCustomerId())));
		
		if(!status && ! methodCallByUi){
			SecurityUtilities.rejectRequest();
		}
		
		return status;
	}
	
	/**
	 * switches the profile to the edit mode
	 * @return empty string, we stay on the same page
	 */
	public String onSwitchToEditMode(){
		logger.debug("switchToEditMode()");
		
		// The check is called with false so that an action fired without the right rejects the
		// request instead of just being ignored.
		if(!checkSwitchToEditMode(false)){
			return "";
		}
		
		editMode = true;
		
		// Returning an empty string keeps JSF on the current page, which is now shown in edit
		// mode.
		return "";
	}
	
	/**
	 * cancel is buttons action listener
	 * @return /content/profiles/windesktop/listProfiles.xhtml
	 */
	public String onCancel(){
		logger.debug("onCancel()");
		// faces-redirect=true makes JSF send a redirect to the list page, not a forward.
		return "/content/profiles/windesktop/listProfiles.xhtml?faces-redirect=true";
	}

	/**
	 * check if the current user has one of the following rights: "WINDOWS_DESKTOP_PROFILE_UPDATE" or "WINDOWS_DESKTOP_PROFILE_CREATE".
	 * But that depends if a new instance has to be created or not.
	 * @param methodCallByUi true if the method will be called by UI as check for an action, otherwise it is called by business logic, like Mojarra
	 * @return the status of the check
	 */
	public boolean checkSave(boolean methodCallByUi){
		boolean status = false;
		// The right needed depends on smc_param_createNew: an existing profile needs UPDATE and a
		// new one needs CREATE. Neither right is enough unless the bean is in edit mode.
		if(editMode && !params.getParamAsBoolean("smc_param_createNew") && SecurityUtilities.hasUserSufficientRights("WINDOWS_DESKTOP_PROFILE_UPDATE")){
			status = true;
		}
		else if(editMode && params.getParamAsBoolean("smc_param_createNew") && SecurityUtilities.hasUserSufficientRights("WINDOWS_DESKTOP_PROFILE_CREATE")){
			status = true;
		}
		
		// This ownership check runs only after a right check has passed. An MTA user working in
		// the MTA account may save any profile. Other users may save only a profile whose customer
		// is the session's customer, so a null profile gives false.
		if(status){
			status = sessionInformation.isMtaWorkingInMtaAccount() || (profile!=null && profile.getCustomer().getCustomerId().equals(sessionInformation.getCustomerId()));
		}
		
		// A false methodCallByUi means an action is running, not a button state being rendered, so
		// a failed check rejects the request.
		if(!status && ! methodCallByUi){
			SecurityUtilities.rejectRequest();
		}
		
		return status;
	}
	
	/**
	 * Checks if the current user has the right to transfer a customer between profiles.
	 * @param methodCallByUi true if the method will be called by UI as check for an action, otherwise it is called by business logic, like Mojarra
	 * @return status of the check
	 */
	public boolean checkTransferProfile(boolean methodCallByUi){
		// The right is denied to an MTA user working in the MTA account, even one who holds the
		// TRANSFER right.
		boolean status = SecurityUtilities.hasUserSufficientRights("WINDOWS_DESKTOP_PROFILE_TRANSFER")
				&& !sessionInformation.isMtaWorkingInMtaAccount();
		if(!status && ! methodCallByUi){
			SecurityUtilities.rejectRequest();
		}
		
		return status;
	}
	
	/**
	 * Checks if the current user has the right to assign or deassign a customer to/from a profile.
	 * @param methodCallByUi true if the method will be called by UI as check for an action, otherwise it is called by business logic, like Mojarra
	 * @return status of the check
	 */
	public boolean checkAssignProfile(boolean methodCallByUi){
		// Assigning uses the same TRANSFER right and the same MTA-account exclusion as
		// transferring.
		boolean status = SecurityUtilities.hasUserSufficientRights("WINDOWS_DESKTOP_PROFILE_TRANSFER")
				&& !sessionInformation.isMtaWorkingInMtaAccount();
		if(!status && ! methodCallByUi){
			SecurityUtilities.rejectRequest();
		}
		
		return status;
	}

	@Override
	public List<String> getSelectedCustomerIds() {
		return selectedCustomerIds;
	}

	@Override
	public void setSelectedCustomerIds(List<String> selectedCustomerIds) {
		this.selectedCustomerIds = selectedCustomerIds;
	}

	@Override
	public List<SelectItem> getSelectableCustomers() {
		return selectableCustomers;
	}

	@Override
	public void setSelectableCustomers(List<SelectItem> selectableCustomers) {
		this.selectableCustomers = selectableCustomers;
	}

	@Override
	public List<String> getSelectedOsIds() {
		return selectedOsIds;
	}

	@Override
	public void setSelectedOsIds(List<String> selectedOsIds) {
		this.selectedOsIds = selectedOsIds;
	}

	@Override
	public List<SelectItem> getSelectableOss() {
		return selectableOss;
	}

	@Override
	public void setSelectableOss(List<SelectItem> selectableOss) {
		this.selectableOss = selectableOss;
	}

	public boolean isEditMode() {
		return editMode;
	}

	public void setEditMode(boolean editMode) {
		this.editMode = editMode;
	}

	public WindowsDesktopProfile getProfile() {
		return profile;
	}

	public void setProfile(WindowsDesktopProfile profile) {
		this.profile = profile;
	}

	public String getCurrentPage() {
		return currentPage;
	}

	public void setCurrentPage(String currentPage) {
		this.currentPage = currentPage;
	}

	public String getConfigOption() {
		return configOption;
	}

	public void setConfigOption(String configOption) {
		this.configOption = configOption;
	}

	public void setOss(List<Os> oss) {
		this.oss = oss;
	}

	public WindowsConfigType getConfigType() {
		return configType;
	}

	public void setConfigType(WindowsConfigType configType) {
		this.configType = configType;
	}

	public void setAutomaticallyAssignedCustomerIds(
			List<Long> automaticallyAssignedCustomerIds) {
		this.automaticallyAssignedCustomerIds = automaticallyAssignedCustomerIds;
	}

	public void setCustomers(List<Customer> customers) {
		this.customers = customers;
	}
	
}
