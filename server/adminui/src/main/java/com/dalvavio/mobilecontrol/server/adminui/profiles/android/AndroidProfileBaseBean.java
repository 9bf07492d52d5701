/*
 * Base for Android profile editor beans. It holds the profile being edited, the edit mode and the
 * selection state behind the OS and customer choosers. initOss, initCustomersForMta and
 * initAppReputation load lists from services and turn them into SelectItem lists; on a load
 * failure each shows an error message and carries on with an empty list. The check methods compute
 * a rights result. When called with methodCallByUi false, a failed check also calls rejectRequest,
 * so action methods pass false while views can pass true just to show or hide controls.
 * initCustomersForMta needs profile and automaticallyAssignedCustomerIds set first.
 */
package com.dalvavio.mobilecontrol.server.adminui.profiles.android;

import com.dalvavio.mobilecontrol.server.adminui.template.CustomerAssignmentInterface;
import com.dalvavio.mobilecontrol.server.adminui.template.OsChooserInterface;
import com.dalvavio.mobilecontrol.server.adminui.util.SecurityUtilities;
import com.dalvavio.mobilecontrol.server.adminui.util.Utilities;
import com.dalvavio.mobilecontrol.server.appreputation.AppReputation;
import com.dalvavio.mobilecontrol.server.appreputation.AppReputationListJson;
import com.dalvavio.mobilecontrol.server.appreputation.AppReputationService;
import com.dalvavio.mobilecontrol.server.appreputation.AppReputationUtils;
import com.dalvavio.mobilecontrol.server.cdi.SessionInformation;
import com.dalvavio.mobilecontrol.server.session.SessionParams;
import com.dalvavio.mobilecontrol.server.configuration.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.core.installprofile.InstallProfileWizard;
import com.dalvavio.mobilecontrol.server.customer.Customer;
import com.dalvavio.mobilecontrol.server.customer.CustomerService;
import com.dalvavio.mobilecontrol.server.device.DeviceService;
import com.dalvavio.mobilecontrol.server.errorhandling.ErrorEvent;
import com.dalvavio.mobilecontrol.server.exception.ConcurrentModificationException;
import com.dalvavio.mobilecontrol.server.exception.ObjectNotFoundException;
import com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException;
import com.dalvavio.mobilecontrol.server.managedobject.ManagedObject;
import com.dalvavio.mobilecontrol.server.managedobject.androidprofile.AndroidProfile;
import com.dalvavio.mobilecontrol.server.managedobject.androidprofile.AndroidProfileService;
import com.dalvavio.mobilecontrol.server.managedobject.androidprofile.AndroidProfileType;
import com.dalvavio.mobilecontrol.server.managedobject.app.AppService;
import com.dalvavio.mobilecontrol.server.os.Os;
import com.dalvavio.mobilecontrol.server.os.OsPlatform;
import com.dalvavio.mobilecontrol.server.os.OsService;
import com.dalvavio.mobilecontrol.server.tools.configuration.androidsmcconfig.AndroidProfileConfigType;

import java.util.ArrayList;
import java.util.List;

import javax.enterprise.event.Event;
import javax.faces.application.FacesMessage;
import javax.faces.model.SelectItem;
import javax.inject.Inject;

import org.jboss.logging.Logger;

public class AndroidProfileBaseBean implements OsChooserInterface, CustomerAssignmentInterface
{
	/**
	 * The logger the newer editors (Android for Work) use.
	 */
	protected static final Logger LOGGER = Logger.getLogger(AndroidProfileBaseBean.class);

	@Inject
	protected Logger logger;

	/**
	 * The name being edited, which the newer editors (Android for Work device owner) set on the
	 * profile only when it is saved.
	 */
	protected String tmpProfileName;

	@Inject
	protected Event<ErrorEvent> errorEvents;

	@Inject
	protected SessionParams params;

	@Inject
	protected SessionInformation sessionInformation;

	@Inject
	protected AndroidProfileService androidProfileService;

	@Inject
	protected MdmSystemConfiguration mdmSystemConfiguration;

	@Inject
	protected InstallProfileWizard installProfileWizard;

	@Inject
	protected DeviceService deviceService;

	@Inject
	protected AppService applicationService;

	@Inject
	protected AppReputationService appReputationService;

	@Inject
	protected OsService osService;

	/**
	 * The list of all managed operating systems.
	 */
	protected List<Os> oss;

	/**
	 * The ids of the selected oss.
	 */
	protected List<String> selectedOsIds;

	/**
	 * The available os select items.
	 */
	protected List<SelectItem> selectableOss;

	@Inject
	protected CustomerService customerService;

	/**
	 * The list of all customers.
	 */
	protected List<Customer> customers;

	/**
	 * The ids of the selected customers.
	 */
	protected List<String> selectedCustomerIds;

	/**
	 * The available customers select items.
	 */
	protected List<SelectItem> selectableCustomers;

	/**
	 * The profile under edit. The ownership tests in checkSwitchToEditMode and checkSave treat
	 * null as not owned.
	 */
	protected AndroidProfile profile;

	/**
	 * Set true only by onSwitchToEditMode or setEditMode. checkSave fails while it is false, and
	 * checkSwitchToEditMode fails while it is true.
	 */
	protected boolean editMode;

	protected String currentPage;

	protected String configOption;

	protected boolean modifyPayload;

	protected AndroidProfileType androidProfileType;
	/**
	 * Exposed only through its getter here; nothing in this class assigns it.
	 */
	protected AndroidProfileConfigType configType;

	/**
	 * Customer ids which are assigned automatically. These customers are
	 * disabled in the assign to select.
	 */
	protected List<Long> automaticallyAssignedCustomerIds;

	/**
	 * app reputation list (android)
	 */
	protected List<SelectItem> appReputationsAndroid;

	/**
	 * finalizer. action method for destroy.
	 */
	protected void destroy()
	{
		// call destroy in all injected services
		androidProfileService.destroy();
		deviceService.destroy();
		applicationService.destroy();
		appReputationService.destroy();
		customerService.destroy();
	}

	public void initOss(){
		// load os list(android)
		try {
			// Always loads the Android platform, whatever the session's profile type is.
			oss = osService.list(OsPlatform.android);
		} catch (PersistenceOperationException e) {
			logger.error("could not load android osList for " + sessionInformation.getUserName() + " - database error");
			Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
			// Falling back to an empty list lets generateOsSelectItems still run, giving no
			// selectable operating systems.
			oss = new ArrayList<Os>();
		} catch (ConcurrentModificationException e) {
			logger.error("could not load android osList for " + sessionInformation.getUserName() + " - concurrency issue");
			Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
			oss = new ArrayList<Os>();
		}

		// Only the selectable items are rebuilt; selectedOsIds is left as it was.
		selectableOss = Utilities.generateOsSelectItems(oss);

	}

	public void initCustomersForMta(){
		// set customer list for mta
		if (sessionInformation.isMtaWorkingInMtaAccount()) {
			try {
				customers = customerService.listAllNonMta();
			} catch (PersistenceOperationException e) {
				logger.error("could not load customerList for " + sessionInformation.getUserName() + " - database error");
				Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
				customers = new ArrayList<Customer>();
			} catch (ConcurrentModificationException e) {
				logger.error("could not load customerList for " + sessionInformation.getUserName() + " - concurrency issue");
				Utilities.addGlobalMessageToContext("could_not_load", "could_not_load", FacesMessage.SEVERITY_ERROR);
				customers = new ArrayList<Customer>();
			}

			// init available customers
			selectableCustomers = new ArrayList<SelectItem>(customers.size());
			for (Customer cust : customers) {
				SelectItem selectItem = new SelectItem(cust.getCustomerId(), cust.getName());
				// Automatically assigned customers appear but cannot be toggled.
				// addAssignedCustomers adds them anyway through the id list it is given.
				selectItem.setDisabled(automaticallyAssignedCustomerIds.contains(cust.getCustomerId()));
				selectableCustomers.add(selectItem);
			}

			// init selected customers
			selectedCustomerIds = new ArrayList<String>();
			for (Customer cust : profile.getAssignedCustomers()) {
				selectedCustomerIds.add(String.valueOf(cust.getCustomerId()));
			}
		}
	}

	/**
	 * The newer editors pass whether a new profile is created. The selection is read from the
	 * profile's assigned customers in both cases; a new profile has none.
	 */
	public void initCustomersForMta(boolean createNew){
		// createNew is not read; the selection always comes from the current profile.
		initCustomersForMta();
	}

	/**
	 * Adds to the managed object the customers selected in the form or assigned automatically.
	 */
	public void addAssignedCustomers(List<Long> automaticallyAssignedCustomerIds, ManagedObject managedObject,
			List<Customer> customers) {
		// A customer is added when its id is selected in the form or appears in the given auto
		// list. The parameter hides the field of the same name. Example: selected ["3"], auto [5],
		// customers 3, 5 and 7 add 3 and 5, but not 7.
		for (Customer customer : customers) {
			if (getSelectedCustomerIds().contains(String.valueOf(customer.getCustomerId()))
					|| automaticallyAssignedCustomerIds.contains(customer.getCustomerId())) {
				managedObject.getAssignedCustomers().add(customer);
			}
		}
	}

	/**
	 * initialize app reputations
	 */
	protected void initAppReputation ()
	{
		// load app reputation list android
		List<AppReputation> appReps = null;
		try {
			// Only Android app reputations are loaded; the result feeds appReputationsAndroid.
			appReps = appReputationService.listByPlatform(OsPlatform.android);
		} catch (PersistenceOperationException e) {
			logger.error("could not load android app reputation list for " + sessionInformation.getUserName() + " - database error");
			Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
			appReps = new ArrayList<>();
		} catch (ConcurrentModificationException e) {
			logger.error("could not load android app reputation list for " + sessionInformation.getUserName() + " - concurrency issue");
			Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
			appReps = new ArrayList<>();
		}

		appReputationsAndroid = Utilities.generateAppReputationSelectItems(appReps);
	}

	public boolean checkTransferProfile(boolean methodCallByUi){
		// Transfer needs the transfer right and is refused while an MTA works in its own MTA
		// account.
		boolean status = SecurityUtilities.hasUserSufficientRights("ANDROID_PROFILE_TRANSFER") && !sessionInformation.isMtaWorkingInMtaAccount();
		// A UI call only learns the result; an action call that fails is also rejected.
		if(!status && !methodCallByUi){
			SecurityUtilities.rejectRequest();
		}
		return status;
	}

	public boolean checkAssignProfile(boolean methodCallByUi){
		// Assignment needs the assignment right, an advanced license on the current customer, and
		// no MTA working in its MTA account.
		boolean status = SecurityUtilities.hasUserSufficientRights("ANDROID_POLICY_ASSIGNMENT") && sessionInformation.getCurrentCustomer().getAdvancedLicense() && !sessionInformation.isMtaWorkingInMtaAccount();
		if(!status && !methodCallByUi){
			SecurityUtilities.rejectRequest();
		}
		return status;
	}

	/**
	 * initiate transfer android profile
	 *
	 * @return string
	 */
	public String onTransferProfile()
	{
		logger.debug("onTransferProfile()");

		// The check is run with false, so a refused user is rejected as well as kept on an empty
		// outcome.
		if(!checkTransferProfile(false)){

			return "";

		}

		// The session profile type is set to Android before the redirect. ProfileUninstallWizardUI
		// reads the same session value in its init.
		sessionInformation.setProfileType(OsPlatform.android);
		return "/content/profiles/android/transferProfile.xhtml?faces-redirect=true";
	}

	public boolean checkDuplicateProfile(boolean methodCallByUi){
		boolean status = SecurityUtilities.hasUserSufficientRights("ANDROID_PROFILE_CREATE");
		if(!status && !methodCallByUi){
			SecurityUtilities.rejectRequest();
		}
		return status;
	}

	public boolean checkSwitchToEditMode(boolean methodCallByUi){
		// Needs the update right and edit mode off. In addition, either an MTA is working in its
		// MTA account or the profile belongs to the session's customer. Without MTA, a null
		// profile fails.
		boolean status = SecurityUtilities.hasUserSufficientRights("ANDROID_PROFILE_UPDATE") && !editMode && (sessionInformation.isMtaWorkingInMtaAccount() || (this.profile != null && this.profile.getCustomer().getCustomerId().equals(sessionInformation.getCustomerId())));
		if(!status && !methodCallByUi){
			SecurityUtilities.rejectRequest();
		}
		return status;
	}

	/**
	 * switch the mode to edit mode for creating or modifying profiles
	 * @return navigation string
	 */
	public String onSwitchToEditMode(){

		logger.debug("switchToEditMode()");

		if(!checkSwitchToEditMode(false)){

			return "";

		}

		// The empty outcome keeps the current view, now in edit mode.
		this.editMode = true;
		return "";
	}

	public boolean checkSave(boolean methodCallByUi){
		boolean status = false;
		// The smc_param_createNew flag picks the right needed: create for a new profile, update
		// for an existing one. Both require edit mode.
		if(editMode && !params.getParamAsBoolean("smc_param_createNew") && SecurityUtilities.hasUserSufficientRights("ANDROID_PROFILE_UPDATE")){
			status = true;
		}
		else if(editMode && params.getParamAsBoolean("smc_param_createNew") && SecurityUtilities.hasUserSufficientRights("ANDROID_PROFILE_CREATE")){
			status = true;
		}
		if(status){
			// Even with the right, saving also needs MTA work in the MTA account or a profile
			// owned by the session's customer. This overwrites the true found above.
			status = (sessionInformation.isMtaWorkingInMtaAccount() || (this.profile != null && this.profile.getCustomer().getCustomerId().equals(sessionInformation.getCustomerId())));
		}
		if(!status && !methodCallByUi){
			SecurityUtilities.rejectRequest();
		}
		return status;
	}

	/**
	 * load app reputation object for app reputation id
	 *
	 * @param appReputationId
	 *            the app reputation id (PK) to load
	 *
	 * @return app reputation or null
	 */
	public AppReputation loadAppReputation(Long appReputationId)
	{
		AppReputation appRep = null;

		// A null id returns null without a service call. A missing object is logged but, unlike
		// the String overload, shows no message.
		if (appReputationId != null) {
			try {
				appRep = appReputationService.get(appReputationId);
			} catch (ObjectNotFoundException e) {
				logger.error("could not load app reputation for id " + appReputationId, e);
			}
		}

		return appRep;
	}

	/**
	 * load app reputation object for the given managed object property key
	 * Internally the appReputationId will be converted to a long value.
	 *
	 * @param appReputationManagedObjectPropertyKey
	 *            the managed object property key for the app reputation id
	 *
	 * @return app reputation or null
	 */
	public AppReputation loadAppReputation(String appReputationManagedObjectPropertyKey)
	{
		AppReputation returner = null;
		Long appReputationId = null;

		try {
			// A property that is absent (null) or not numeric makes Long.parseLong throw
			// NumberFormatException. That case is caught with a missing object, so both give null
			// plus an error message.
			appReputationId = Long.parseLong(profile.getPropertyValue(appReputationManagedObjectPropertyKey));
			returner = appReputationService.get(appReputationId);
		} catch (java.lang.NumberFormatException | ObjectNotFoundException e) {
			logger.error("could read app reputation for " + appReputationManagedObjectPropertyKey, e);
			Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
		}

		return returner;
	}

	/**
	 * on abort
	 *
	 * @return string
	 */
	public String onCancel()
	{
		logger.debug("onCancel()");

		// Cancel discards nothing explicitly; it only redirects to the Android profile list.
		return "/content/profiles/android/listProfiles.xhtml?faces-redirect=true";
	}

	public AppReputationListJson loadAppReputationListJson(AppReputation appRep) {
		return AppReputationUtils.loadAppReputationListJson(appRep);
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

	public boolean isEditMode() {
		return editMode;
	}

	public void setEditMode(boolean editMode) {
		this.editMode = editMode;
	}


	public AndroidProfile getProfile() {
		return profile;
	}

	public void setProfile(AndroidProfile profile)
	{
		this.profile = profile;
	}

	public String getCurrentPage(){
		return currentPage;
	}

	public void setCurrentPage(String currentPage){
		this.currentPage = currentPage;
	}

	public String getConfigOption() {
		return configOption;
	}

	public void setConfigOption(String configOption) {
		this.configOption = configOption;
	}

	public List<SelectItem> getAppReputationsAndroid() {
		return appReputationsAndroid;
	}

	public void setAppReputationsAndroid(List<SelectItem> appReputationsAndroid) {
		this.appReputationsAndroid = appReputationsAndroid;
	}

	public AndroidProfileConfigType getConfigType() {

		return configType;
	}

	public void setModifyPayload(boolean modifyPayload) {
		this.modifyPayload = modifyPayload;
	}

	public void setCustomers(List<Customer> customers) {
		this.customers = customers;
	}

	public void setOss(List<Os> oss) {
		this.oss = oss;
	}

	public void setAutomaticallyAssignedCustomerIds(List<Long> automaticallyAssignedCustomerIds) {
		this.automaticallyAssignedCustomerIds = automaticallyAssignedCustomerIds;
	}

}
