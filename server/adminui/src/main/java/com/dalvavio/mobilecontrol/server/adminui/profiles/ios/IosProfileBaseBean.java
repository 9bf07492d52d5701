/*
 * Shared base for the iOS profile editor beans. It loads the iOS OS versions, the iOS app
 * reputations and, for an MTA working in its own account, the non-MTA customers from injected
 * services and turns them into select items. If a load fails with a persistence or concurrency
 * exception, it logs the error, shows a global error message and uses an empty list. Permission
 * checks combine a named right with session state: edit mode, the MTA account, and whether the
 * profile belongs to the session's customer. Action methods return navigation outcomes, where an
 * empty string keeps the current view.
 */
package com.dalvavio.mobilecontrol.server.adminui.profiles.ios;

import com.dalvavio.mobilecontrol.server.adminui.template.CustomerAssignmentInterface;
import com.dalvavio.mobilecontrol.server.adminui.template.OsChooserInterface;
import com.dalvavio.mobilecontrol.server.adminui.user.UserBean;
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
import com.dalvavio.mobilecontrol.server.managedobject.app.AppService;
import com.dalvavio.mobilecontrol.server.managedobject.iosprofile.IosProfile;
import com.dalvavio.mobilecontrol.server.managedobject.iosprofile.IosProfileService;
import com.dalvavio.mobilecontrol.server.managedobject.iosprofile.IosProfileType;
import com.dalvavio.mobilecontrol.server.os.Os;
import com.dalvavio.mobilecontrol.server.os.OsPlatform;
import com.dalvavio.mobilecontrol.server.os.OsService;
import com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig.IosProfileConfigType;

import java.util.ArrayList;
import java.util.List;

import javax.enterprise.event.Event;
import javax.faces.application.FacesMessage;
import javax.faces.model.SelectItem;
import javax.inject.Inject;

import org.jboss.logging.Logger;

public class IosProfileBaseBean implements OsChooserInterface, CustomerAssignmentInterface {

    @Inject
    protected Logger logger;

    /**
     * The name being edited, which the newer editors (SmSec) set on the profile only when it is
     * saved.
     */
    protected String tmpProfileName;

    @Inject
    protected UserBean userBean;

    @Inject
    protected SessionInformation sessionInformation;
    @Inject
    protected SessionParams params;
    @Inject
    protected Event<ErrorEvent> errorEvents;
    @Inject
    protected IosProfileService iosProfileService;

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
    protected CustomerService customerService;

    /**
     * Loaded only when the MTA works in its own account; otherwise it stays as a subclass or
     * setter left it.
     */
    protected List<Customer> customers;
    protected List<String> selectedCustomerIds;
    protected List<SelectItem> selectableCustomers;

    @Inject
    protected OsService osService;
    /**
     * Holds iOS OS versions only, because initOss lists by OsPlatform.ios.
     */
    protected List<Os> oss;
    protected List<String> selectedOsIds;
    protected List<SelectItem> selectableOss;

    /**
     * The current page, config option, payload flag and config type are only read and written
     * through accessors in this class.
     */
    protected String currentPage;
    protected String configOption;
    protected boolean modifyPayload;
    protected IosProfileConfigType configType;

    /**
     * The ownership checks in checkSwitchToEditMode and checkSave call getCustomer() on a non-null
     * profile, so an existing profile needs a customer.
     */
    protected IosProfile profile;

    protected IosProfileType iosProfileType;

    /**
     * Starts false, is set by onSwitchToEditMode or setEditMode, and is a precondition for
     * checkSave.
     */
    protected boolean editMode;

    /**
     * Must be set before initCustomersForMta runs its MTA branch, because each customer is looked
     * up in it.
     */
    protected List<Long> automaticallyAssignedCustomerIds;

    protected List<SelectItem> appReputationsIos;

    /**
     * On either exception, oss becomes an empty list, so generateOsSelectItems still runs and the
     * chooser shows no entries instead of failing on null.
     */
    public void initOss() {
        try {
            oss = osService.list(OsPlatform.ios);
        } catch (PersistenceOperationException e1) {
            logger.error("could not load ios osList for "+sessionInformation.getUserName()+" - database error");
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            oss = new ArrayList<Os>();
        } catch (ConcurrentModificationException e1) {
            logger.error("could not load ios osList for "+sessionInformation.getUserName()+" - concurrency issue");
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            oss = new ArrayList<Os>();
        }
        selectableOss = Utilities.generateOsSelectItems(oss);
    }

    /**
     * Calls destroy on five of the injected services; the OS service and the session objects are
     * not included.
     */
    protected void destroy() {
        iosProfileService.destroy();
        deviceService.destroy();
        applicationService.destroy();
        appReputationService.destroy();
        customerService.destroy();
    }

    /**
     * The null start value is always replaced: by the service result or, on either exception, by
     * an empty list, before the select items are built.
     */
    protected void initAppReputation() {
        List<AppReputation> appReps = null;
        try {
            appReps = appReputationService.listByPlatform(OsPlatform.ios);
        } catch (PersistenceOperationException e) {
            logger.error("could not load ios app reputation list for "+sessionInformation.getUserName()+" - database error");
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            appReps = new ArrayList<AppReputation>();
        } catch (ConcurrentModificationException e) {
            logger.error("could not load ios app reputation list for "+sessionInformation.getUserName()+" - concurrency issue");
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            appReps = new ArrayList<AppReputation>();
        }
        appReputationsIos = Utilities.generateAppReputationSelectItems(appReps);
    }

    /**
     * Does nothing unless the MTA works in its own account, so the customer select items and
     * selection keep their earlier values for other users.
     */
    public void initCustomersForMta() {
        if(sessionInformation.isMtaWorkingInMtaAccount()) {
            try {
                customers = customerService.listAllNonMta();
            } catch (PersistenceOperationException e) {
                logger.error("could not load customers for "+sessionInformation.getUserName()+" - database error");
                Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
                customers = new ArrayList<Customer>();
            } catch (ConcurrentModificationException e) {
                logger.error("could not load customers for "+sessionInformation.getUserName()+" - concurrency issue");
                Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
                customers = new ArrayList<Customer>();
            }

            // create select items and disable entries, where we assign automatically
            selectableCustomers = new ArrayList<SelectItem>(customers.size());
            for(Customer cust : customers) {
                SelectItem selectItem = new SelectItem(cust.getCustomerId(), cust.getName());
                // Marks a customer as disabled when it is in the automatic list. The match
                // compares the Long id, so customer 7 is disabled when the list holds 7L.
                selectItem.setDisabled(automaticallyAssignedCustomerIds.contains(cust.getCustomerId()));
                selectableCustomers.add(selectItem);
            }

            // The selection is rebuilt from the profile's assigned customers, which discards any
            // earlier form selection. Ids are stored as strings, so customer 42 becomes "42", to
            // match the form's string values.
            selectedCustomerIds = new ArrayList<String>();

            for(Customer cust : profile.getAssignedCustomers()) {
                selectedCustomerIds.add(String.valueOf(cust.getCustomerId()));
            }
        }
    }



    /**
     * The newer editors pass whether a new profile is created. The selection is read from the
     * profile's assigned customers in both cases; a new profile has none.
     */
    public void initCustomersForMta(boolean createNew) {
        initCustomersForMta();
    }

    /**
     * Adds to the managed object the customers selected in the form or assigned automatically.
     */
    public void addAssignedCustomers(List<Long> automaticallyAssignedCustomerIds, ManagedObject managedObject,
            List<Customer> customers) {
        // A customer is added if the string form of its id is in the form selection or its Long id
        // is in the automatic list. With selection ["42"] and automatic [7L], customers 42 and 7
        // are added and the others skipped. selectedCustomerIds must be non-null here.
        for (Customer customer : customers) {
            if (getSelectedCustomerIds().contains(String.valueOf(customer.getCustomerId()))
                    || automaticallyAssignedCustomerIds.contains(customer.getCustomerId())) {
                managedObject.getAssignedCustomers().add(customer);
            }
        }
    }

    /**
     * Needs only the create right; unlike the other checks, it does not look at edit mode or
     * profile ownership.
     */
    public boolean checkDuplicateProfile(boolean methodCallByUi) {
        boolean status = SecurityUtilities.hasUserSufficientRights("IPHONE_PROFILE_CREATE");
        // Every check follows this pattern. A UI call (true) just gets false so the control can be
        // hidden or disabled. An action call (false) also makes SecurityUtilities reject the
        // request.
        if(!status && !methodCallByUi) {
            SecurityUtilities.rejectRequest();
        }
        return status;
    }

    /**
     * All three conditions must hold: the update right, not yet in edit mode, and either an MTA in
     * its own account or a profile whose customer id equals the session's. With a null profile,
     * only the MTA case passes.
     */
    public boolean checkSwitchToEditMode(boolean methodCallByUi) {
        boolean status = SecurityUtilities.hasUserSufficientRights("IPHONE_PROFILE_UPDATE")
            && !editMode
            && (sessionInformation.isMtaWorkingInMtaAccount()
                || (profile != null && profile.getCustomer().getCustomerId().equals(sessionInformation.getCustomerId()))
        );
        if(!status && !methodCallByUi) {
            SecurityUtilities.rejectRequest();
        }
        return status;
    }

    public String onSwitchToEditMode() {
        logger.debug("switchToEditMode()");
        // Passing false makes a denied switch reject the request instead of just returning; both
        // paths return "" and stay on the view.
        if(!checkSwitchToEditMode(false)) {
            return "";
        }
        editMode = true;

        return "";
    }

    public String onCancel() {
        logger.debug("onCancel()");
        // The faces-redirect parameter makes the browser load the list page with a new request, so
        // this bean's unsaved edits are not carried over.
        return "/content/profiles/ios/listProfiles.xhtml?faces-redirect=true";
    }

    /**
     * The smc_param_createNew request parameter picks the right that is needed. Saving an existing
     * profile needs UPDATE, and saving a new one needs CREATE. Both cases require edit mode.
     */
    public boolean checkSave(boolean methodCallByUi) {
        boolean status = false;
        if(editMode
                && !params.getParamAsBoolean("smc_param_createNew")
                && SecurityUtilities.hasUserSufficientRights("IPHONE_PROFILE_UPDATE")) {
            status = true;
        } else if(editMode
                && params.getParamAsBoolean("smc_param_createNew")
                && SecurityUtilities.hasUserSufficientRights("IPHONE_PROFILE_CREATE")) {
            status = true;
        }
        // Ownership is checked only after the rights pass. For example, editMode true, createNew
        // true and the CREATE right give true here, but the result becomes false unless the user
        // is an MTA in its own account or owns the profile.
        if(status) {
            status = sessionInformation.isMtaWorkingInMtaAccount()
                    || (profile != null && profile.getCustomer().getCustomerId().equals(sessionInformation.getCustomerId()));
        }
        if(!status && !methodCallByUi) {
            SecurityUtilities.rejectRequest();
        }
        return status;
    }
    
    /**
     * Transfer is allowed only outside the MTA account, which is the opposite of the MTA-only
     * customer selection.
     */
    public boolean checkTransferProfile(boolean methodCallByUi) {
        boolean status = SecurityUtilities.hasUserSufficientRights("IPHONE_PROFILE_TRANSFER")
                && !sessionInformation.isMtaWorkingInMtaAccount();
        if(!status && !methodCallByUi) {
            SecurityUtilities.rejectRequest();
        }
        return status;
    }
    
    public boolean checkAssignProfile(boolean methodCallByUi) {
        // Also needs the advanced license on the session's current customer; getCurrentCustomer()
        // must not return null here.
        boolean status = SecurityUtilities.hasUserSufficientRights("IPHONE_POLICY_ASSIGNMENT")
                && sessionInformation.getCurrentCustomer().getAdvancedLicense()
                && !sessionInformation.isMtaWorkingInMtaAccount();
        if(!status && !methodCallByUi) {
            SecurityUtilities.rejectRequest();
        }
        return status;
    }
    
    public String onTransferProfile() {
        logger.debug("onTransferProfile()");
        if(!checkTransferProfile(false)) {
            return "";
        }
        
        // The iOS platform is stored in the session, which outlives the redirect below, unlike
        // this bean's request data.
        sessionInformation.setProfileType(OsPlatform.ios);

        return "/content/profiles/ios/transferProfile.xhtml?faces-redirect=true";
    }
    
    /**
     * Returns null for a null id without calling the service. A missing object is only logged,
     * with no UI message, unlike the overload that takes a property key.
     */
    protected AppReputation loadAppReputation(Long appReputationId) {
        AppReputation appRep = null;
        
        if(appReputationId != null) {
            try {
                appRep = appReputationService.get(appReputationId);
            } catch (ObjectNotFoundException e) {
                logger.error("could not load app reputation for id "+appReputationId, e);
            }
        }
        
        return appRep;
    }

    /**
     * Reads the id from the profile property given by the key, so profile must be set.
     */
    protected AppReputation loadAppReputation(String appReputationManagedObjectPropertyKey) {
        AppReputation returner = null;
        Long appReputationId = null;

        try {
            // Long.parseLong throws NumberFormatException for a missing (null) or non-numeric
            // property value, so that case and an unknown id both end in the logged error, a
            // global message and a null result.
            appReputationId = Long.parseLong(profile.getPropertyValue(appReputationManagedObjectPropertyKey));
            returner = appReputationService.get(appReputationId);
        } catch (NumberFormatException | ObjectNotFoundException e) {
            logger.error("could read app reputation for "+appReputationManagedObjectPropertyKey, e);
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
        }

        return returner;
    }

    protected AppReputationListJson loadAppReputationListJson(AppReputation appRep) {
        // Delegates to AppReputationUtils, which builds the JSON list from the given reputation.
        return AppReputationUtils.loadAppReputationListJson(appRep);
    }

    /**
     * Null until initCustomersForMta runs its MTA branch or the setter is called;
     * addAssignedCustomers reads this value.
     */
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

    /**
     * No method in this class fills this list; only the setter and the form set it.
     */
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

    public IosProfile getProfile() {
        return profile;
    }

    public void setProfile(IosProfile profile) {
        this.profile = profile;
    }

    public String getTmpProfileName() {
        return tmpProfileName;
    }

    public void setTmpProfileName(String tmpProfileName) {
        this.tmpProfileName = tmpProfileName;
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

    public IosProfileConfigType getConfigType() {
        return configType;
    }

    public void setConfigType(IosProfileConfigType configType) {
        this.configType = configType;
    }

    public List<SelectItem> getAppReputationsIos() {
        return appReputationsIos;
    }

    public void setAppReputationsIos(List<SelectItem> appReputationsIos) {
        this.appReputationsIos = appReputationsIos;
    }

    /**
     * Replacing the customers does not rebuild selectableCustomers; that happens only in
     * initCustomersForMta, which also reloads the list from the service.
     */
    public void setCustomers(List<Customer> customers) {
        this.customers = customers;
    }

    public void setOss(List<Os> oss) {
        this.oss = oss;
    }

    /**
     * Call this before initCustomersForMta, which reads the list when it marks select items
     * disabled.
     */
    public void setAutomaticallyAssignedCustomerIds(List<Long> automaticallyAssignedCustomerIds) {
        this.automaticallyAssignedCustomerIds = automaticallyAssignedCustomerIds;
    }
}
