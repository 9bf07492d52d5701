package com.dalvavio.mobilecontrol.server.adminui.customer;

import com.dalvavio.mobilecontrol.server.adminui.user.UserBean;
import com.dalvavio.mobilecontrol.server.adminui.util.SecurityUtilities;
import com.dalvavio.mobilecontrol.server.adminui.util.Utilities;
import com.dalvavio.mobilecontrol.server.cdi.SessionInformation;
import com.dalvavio.mobilecontrol.server.session.SessionParams;
import com.dalvavio.mobilecontrol.server.customer.Customer;
import com.dalvavio.mobilecontrol.server.customer.CustomerService;
import com.dalvavio.mobilecontrol.server.customer.ExtendedCustomer;
import com.dalvavio.mobilecontrol.server.exception.ConcurrentModificationException;
import com.dalvavio.mobilecontrol.server.exception.ObjectNotFoundException;
import com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.faces.application.FacesMessage;
import javax.faces.context.FacesContext;
import javax.faces.model.SelectItem;
import javax.faces.view.ViewScoped;
import javax.inject.Inject;
import javax.inject.Named;

import org.jboss.logging.Logger;

/**
 * View-scoped, so the customer picked in onDeleteCustomer is held only until
 * onConfirmDeleteCustomer runs in the same view.
 */
@Named("customerListManager")
@ViewScoped
public class CustomerListManager implements Serializable {

    private static final long serialVersionUID = -2430347848733440666L;

    @Inject
    private Logger logger;

    @Inject
    private CustomerService customerService;

    @Inject
    private SessionParams params;

    @Inject
    private SessionInformation sessionInformation;

    @Inject
    private UserBean userBean;

    private List<ExtendedCustomer> customers;
    /**
     * Set by the data table's filtering through setFilteredCustomers. It stays null until the
     * table has filtered.
     */
    private List<ExtendedCustomer> filteredCustomers;

    // for view
    private Long tmpTotalDevices;
    private Customer tmpCustomer;
    private boolean showDeleteDialog = false;
    /**
     * The first item has an empty value, so that choice matches every row. The other values are
     * the same localized strings that activeStateFilter returns, so filtering compares localized
     * text.
     */
    private SelectItem[] statusOptions = new SelectItem[]{new SelectItem("", Utilities.getLocalizedMessage("general_activated_state")),
                                                          new SelectItem(Utilities.getLocalizedMessage("general_active"), Utilities.getLocalizedMessage("general_active")),
                                                          new SelectItem(Utilities.getLocalizedMessage("general_inactive"), Utilities.getLocalizedMessage("general_inactive"))};

    /**
     * Load the customer list.
     */
    @PostConstruct
    public void init() {
        logger.debug("init()");

        // If loading fails with a database or concurrency error, the list is empty instead of null
        // and the page still renders.
        try {
            customers = customerService.listExtendendCustomer();
        }
        catch (PersistenceOperationException e) {
            logger.error("could not load customer list for " + sessionInformation.getUserName() + " - database error");
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            customers = new ArrayList<>();
        }
        catch (ConcurrentModificationException e) {
            logger.error("could not load customer list for " + sessionInformation.getUserName() + " - concurrency issue");
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            customers = new ArrayList<>();
        }
        catch (ObjectNotFoundException e) {
            logger.error("could not load customer with the id " + sessionInformation.getCustomerId(), e);
            Utilities.addGlobalMessageToContext("could_not_find", "could_not_find", FacesMessage.SEVERITY_ERROR);

            // go to the index page and end the session
            Utilities.navigateToPage("/content/index.xhtml");
            FacesContext.getCurrentInstance().getExternalContext().invalidateSession();
            return;
        }
    }

    @PreDestroy
    public void destroy() {
        logger.debug("destroy()");
        customers = null;
        customerService.destroy();
    }


    /**
     * Check if the "create customer" action is allowed.
     *
     * @param  methodCallByUi  if the check is performed by a method in the UI add an error message to the faces context
     *
     * @return  if the "create customer" action is allowed for the current user
     */
    public boolean checkCustomerCreate(boolean methodCallByUi) {
        return SecurityUtilities.hasUserSufficientRights("CUSTOMER_CREATE", methodCallByUi);
    }

    /**
     * Check if the "update customer" action is allowed.
     *
     * @param  methodCallByUi  if the check is performed by a method in the UI add an error message to the faces context
     *
     * @return  if the "update customer" action is allowed for the current user
     */
    public boolean checkCustomerUpdate(boolean methodCallByUi) {
        return SecurityUtilities.hasUserSufficientRights("CUSTOMER_UPDATE", methodCallByUi);
    }

    /**
     * Check if the "show customer" action is allowed.
     *
     * @param  methodCallByUi  if the check is performed by a method in the UI add an error message to the faces context
     *
     * @return  if the "show customer" action is allowed for the current user
     */
    public boolean checkCustomerShow(boolean methodCallByUi) {
        return SecurityUtilities.hasUserSufficientRights("CUSTOMER_SHOW", methodCallByUi);
    }

    /**
     * Show a single customer for editing/displaying. First sets the request parameters {@code params} and checks that
     * the correct permission is set (create, edit or show). If no permissions is set for the action, the call will not
     * be executed. If successful, will redirect to {@code showCustomer.xhtml}.
     *
     * @return  URL or the empty String
     */
    public String onShowCustomer() {
        logger.debug("showCustomer()");

        // first copy the request parameters from the faces context
        params.copyRequestParameters(FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap());

        // now check the correct permissions
        Long customerId = params.getParamAsLong("smc_param_objectId");
        // This value is unboxed in the conditions below. The editMode parameter must therefore be
        // present whenever objectId is, and createNew must be present whenever objectId is absent.
        Boolean editMode = params.getParamAsBoolean("smc_param_editMode");

        if (customerId != null && editMode) {
            // we are in edit mode, so check if the current user has the rights for editing
            if (!checkCustomerUpdate(false)) {
                // The check runs with false, so no faces message is added. The empty outcome keeps
                // the user on the current view.
                return "";
            }
        }
        else if (customerId != null && !editMode) {
            // we are in show mode, so check if the current user has the rights for showing
            if (!checkCustomerShow(false)) {
                return "";
            }
        }
        else if (params.getParamAsBoolean("smc_param_createNew") && !checkCustomerCreate(false)) {
            // we are in create mode, so check if the current user has the rights for creating
            return "";
        }

        // check is positive, so redirect
        return "/content/mta/customer/showCustomer.xhtml?faces-redirect=true";
    }

    /**
     * Check if the {@code customer} may be deleted. Only customers with no devices may be deleted!
     *
     * @param  methodCallByUi  if the check is performed by a method in the UI add an error message to the faces context
     * @param  totalDevices    the number of total devices in this customers
     *
     * @return  if the customer is deletable
     */
    public boolean checkDeleteCustomer(boolean methodCallByUi, Long totalDevices) {
        // The rights check runs first. Only a count of exactly 0 passes, so a null totalDevices
        // means the customer is not deletable.
        return SecurityUtilities.hasUserSufficientRights("CUSTOMER_DELETE", methodCallByUi) && Long.valueOf(0)
                                                                                                   .equals(totalDevices);
    }

    /**
     * Starts the deletion of a customer. First perform some check. If all checks are ok, set the customer for deletion
     * that will be deleted later after the confirmation dialog.
     *
     * @param  id            the id of the customer to delete
     * @param  totalDevices  the number of total devices in this customers
     *
     * @return The next URL or the empty String
     */
    public String onDeleteCustomer(Long id, Long totalDevices) {
        logger.debug("onDeleteCustomer()");

        // check the rights
        if (!checkDeleteCustomer(false, totalDevices)) {
            // no rights for this action, return
            return "";
        }

        // check the parameters
        if (id == null) {
            return "";
        }

        try {
            // get the customer
            tmpCustomer = customerService.get(id);
            tmpTotalDevices = totalDevices;
            showDeleteDialog = true;
            return "";
        }
        catch (ObjectNotFoundException e) {
            logger.error("could not find customer with id " + id, e);
            Utilities.addGlobalMessageToContext("could_not_find", "could_not_find", FacesMessage.SEVERITY_ERROR);
            return "";
        }
        catch (PersistenceOperationException e) {
            logger.error("could not find customer with id " + id + " - database error", e);
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            return "";
        }
    }

    /**
     * Confirm the delete of a customer. Delete the customer and redirect.
     *
     * @param  totalDevices  the number of total devices in this customers
     *
     * @return  the URL for redirect or the empty String on error
     */
    public String onConfirmDeleteCustomer(Long totalDevices) {
        logger.info("onConfirmDeleteCustomer");
        // The dialog is hidden before any check, so every outcome below closes it.
        showDeleteDialog = false;

        // check the rights
        if (!checkDeleteCustomer(false, totalDevices)) {
            // no rights for this action, return
            return "";
        }

        try {
            // This deletes the customer chosen in onDeleteCustomer. If the delete fails,
            // tmpCustomer and tmpTotalDevices are kept.
            customerService.delete(tmpCustomer);
        }
        catch (PersistenceOperationException poe) {
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            logger.error("could not delete customer", poe);
            return "";
        }
        catch (ConcurrentModificationException cme) {
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            logger.error("could not delete customer - it has been deleted by another transaction", cme);
            return "";
        }

        // reset the temporary objects
        tmpCustomer = null;
        tmpTotalDevices = null;

        // reload customer list
        try {
            // The delete has already happened at this point. A failed reload only leaves an empty
            // list, and the method still continues to the success message and redirect.
            customers = customerService.listExtendendCustomer();
        }
        catch (PersistenceOperationException e) {
            logger.error("could not load customer list for " + sessionInformation.getUserName() + " - database error");
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            customers = new ArrayList<>();
        }
        catch (ConcurrentModificationException e) {
            logger.error("could not load customer list for " + sessionInformation.getUserName() + " - concurrency issue");
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            customers = new ArrayList<>();
        }


        // refresh the customer list in the userBean
        userBean.refreshCustomerListForMTA();

        // message and redirect
        Utilities.addGlobalMessageToContext("general_object_deleted", "general_object_deleted", FacesMessage.SEVERITY_INFO);
        return "/content/index.xhtml?faces-redirect=true";

    }

    /**
     * Cancel (and hide) the dialog.
     */
    public void onCancelDialogAction() {
        showDeleteDialog = false;
    }

    /**
     * Custom filter for the p:columnFilter active state.
     *
     * @param  disabled  the state of customer
     *
     * @return  i18n message based on the state, defaults to 'general_active' message
     */
    public String activeStateFilter(Boolean disabled) {
        // A null disabled value throws NullPointerException on unboxing. The returned labels match
        // the values in statusOptions.
        if (disabled) {
            return Utilities.getLocalizedMessage("general_inactive");
        }
        return Utilities.getLocalizedMessage("general_active");
    }

    /**
     * Custom filter for the p:columnFilter ldap type.
     *
     * @param  type  the ldap type
     *
     * @return  i18n message based on the type, defaults to 'customer_mgnt_ldap_none' message
     */
    public String ldapTypeFilter(String type) {
        // The comparison ignores case. Null and unrecognized types fall through to the "none"
        // label.
        if ("none".equalsIgnoreCase(type)) {
            return Utilities.getLocalizedMessage("customer_mgnt_ldap_none");
        }
        else if ("internal".equalsIgnoreCase(type)) {
            return Utilities.getLocalizedMessage("customer_mgnt_ldap_internal");
        }
        else if ("external".equalsIgnoreCase(type)) {
            return Utilities.getLocalizedMessage("customer_mgnt_ldap_external");
        }
        else {
            return Utilities.getLocalizedMessage("customer_mgnt_ldap_none");
        }
    }

    /*****************
     * Getter/Setter *
     *****************/

    public Date getCurrentDate() {
        // A new Date is created on every call, so each evaluation in the view gets the current
        // time.
        return new Date();
    }

    public List<ExtendedCustomer> getCustomers() {
        return customers;
    }

    public Customer getTmpCustomer() {
        return tmpCustomer;
    }

    public boolean isShowDeleteDialog() {
        return showDeleteDialog;
    }

    public List<ExtendedCustomer> getFilteredCustomers() {
        return filteredCustomers;
    }

    public void setFilteredCustomers(List<ExtendedCustomer> filteredCustomers) {
        this.filteredCustomers = filteredCustomers;
    }

    public SelectItem[] getStatusOptions() {
        return statusOptions;
    }

    /**
     * This writes statusOptions, but the bean property exposed to views is named
     * manufacturerOptions.
     */
    public void setManufacturerOptions(SelectItem[] statusOptions) {
        this.statusOptions = statusOptions;
    }

    public Long getTmpTotalDevices() {
        return tmpTotalDevices;
    }
}
