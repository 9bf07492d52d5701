package com.dalvavio.mobilecontrol.server.session.service.customer;

import com.dalvavio.mobilecontrol.server.commons.customer.Customer;
import com.dalvavio.mobilecontrol.server.commons.customer.CustomerDAO;
import com.dalvavio.mobilecontrol.server.commons.customer.CustomerProperty;
import com.dalvavio.mobilecontrol.server.commons.customer.CustomerUtils;
import com.dalvavio.mobilecontrol.server.commons.customer.Customer_;
import com.dalvavio.mobilecontrol.server.commons.customer.ExtendedCustomer;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.interceptors.ServiceExceptionInterceptor;
import com.dalvavio.mobilecontrol.server.session.SessionInformation;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;
import javax.interceptor.Interceptors;

import org.jboss.logging.Logger;

/**
 * Service to handle customer related requests.
 *
 */
@Dependent
@Interceptors({DebugMethodCallInterceptor.class, ServiceExceptionInterceptor.class})
public class CustomerService implements Serializable {

    private static final long serialVersionUID = -6876896307339631628L;

    private static final Logger LOGGER = Logger.getLogger(CustomerService.class);

    @Inject
    private SessionInformation sessionInformation;

    @Inject
    private CustomerDAO customerDAO;

    /**
     * Gets a list of all customers which expose the customer object together with some extra fields.<br/>
     * Only allowed for the MTA user.
     *
     * @return A list of all customers if the MTA user is logged in.
     * @throws SecurityException If a non-mta requests the list.
     */
    public List<ExtendedCustomer> listExtendendCustomer() {
        // The permission check runs before the DAO query. A rejected caller is logged as
        // customer:user and gets a SecurityException.
        if (!sessionInformation.isMtaAccount()) {
            LOGGER.error("non mta \"" + sessionInformation.getLoggedInCustomerName()
                    + ":" + sessionInformation.getLoggedInUserName() + "\" wants to list customers");
            throw new SecurityException("non mta cannot list customers");
        }

        return customerDAO.listExtendendCustomer();
    }

    /**
     * Gets a list of all customers.<br/>
     * Only allowed for the MTA user.
     *
     * @return A list of all customers if the MTA user is logged in.
     * @throws SecurityException If a non-mta requests the list.
     */
    public List<Customer> list() {
        // Same guard as listExtendendCustomer.
        if (!sessionInformation.isMtaAccount()) {
            LOGGER.error("non mta \"" + sessionInformation.getLoggedInCustomerName()
                    + ":" + sessionInformation.getLoggedInUserName() + "\" wants to list customers");
            throw new SecurityException("non mta cannot list customers");
        }

        return customerDAO.list();
    }

    /**
     * Gets a list of all custom properties belonging to the customer with the given ID.<br/>
     * Non mta can only list the properties of their own customer.
     *
     * @param id The ID
     * @return All found properties
     */
    public List<CustomerProperty> listCustomproperties(Long id) {
        if (!sessionInformation.getCurrentCustomerId().equals(id) && !sessionInformation.isMtaAccount()) {
            LOGGER.error("\"" + sessionInformation.getLoggedInCustomerName()
                    + ":" + sessionInformation.getLoggedInUserName() + "\" wants to list custom properties of a foreign customer");
            throw new SecurityException("cannot list custom properties of a foreign customer");
        }
        return customerDAO.listCustomPropertiesByCustomerId(id);
    }

    /**
     * Gets a list of all customers with a given customer property.<br/>
     * Only allowed for the MTA user.
     *
     * @param customerPropertyKey   key
     * @param customerPropertyValue value
     * @return A list of all customers if the MTA user is logged in
     *             and the customer has the given customer property.
     * @throws SecurityException If a non-mta requests the list.
     */
    public List<Customer> listCustomerByCustomerProperty(String customerPropertyKey, String customerPropertyValue) {
        if (!sessionInformation.isMtaAccount()) {
            LOGGER.error("non mta \"" + sessionInformation.getLoggedInCustomerName()
                    + ":" + sessionInformation.getLoggedInUserName() + "\" wants to list customers");
            throw new SecurityException("non mta cannot list customers");
        }

        return customerDAO.listByCustomerProperty(customerPropertyKey, customerPropertyValue);
    }

    /**
     * Gets a list of all that are not marked as MTA customer.
     *
     * @return A list of all customers which are not marked as MTA customer.
     * @throws SecurityException If a non-mta requests the list.
     */
    public List<Customer> listAllNonMta() {
        // Same guard as the other list methods.
        if (!sessionInformation.isMtaAccount()) {
            LOGGER.error("non mta \"" + sessionInformation.getLoggedInCustomerName()
                    + ":" + sessionInformation.getLoggedInUserName() + "\" wants to list customers");
            throw new SecurityException("non mta cannot list customers");
        }

        return customerDAO.listAllNonMta();
    }

    /**
     * Creates a customer only allowed from MTA-user.<br/>
     * The newly create customer will be enabled and <strong>has no id or name!</strong><br/>
     *
     * @return the created customer
     * @throws SecurityException If a user other than a MTA working in his MTA account creates a customer.
     */
    public Customer create() {
        // Creating a customer needs an MTA working in the MTA account. This is stricter than the
        // isMtaAccount check the list methods use.
        if (!sessionInformation.isMtaWorkingInMtaAccount()) {
            LOGGER.error("non mta \"" + sessionInformation.getLoggedInCustomerName()
                    + ":" + sessionInformation.getLoggedInUserName() + "\" wants to create new customer");
            throw new SecurityException("non mta cannot create new customer");
        }

        // After the check above, the session's current customer is the MTA customer, and the new
        // customer copies its external id.
        Customer mtaCustomer = sessionInformation.getCurrentCustomer();
        return create(mtaCustomer);
    }

    /**
     * This simple creator does not do any permission check.<br/>
     * The newly create customer will be enabled and <strong>has no id or name!</strong><br/>
     * Additionally, the customer <em>will not be saved</em>.<br/>
     *
     * @param mtaCustomer the customer of a mta user
     * @return the created customer
     */
    public Customer create(Customer mtaCustomer) {
        // The customer is not saved here, and its id and name stay unset until the caller fills
        // them in and saves.
        Customer customer = new Customer();

        customer.setDisabled(false);
        customer.setExternalId(mtaCustomer.getExternalId());

        // The new customer gets an empty property map before the defaults below are set.
        customer.setCustomerProperties(new HashMap<String, CustomerProperty>());
        // create minimal set of custom properties
        customer.setProperty("pwdpolicy.minLength", "8");
        customer.setProperty("pwdpolicy.maxFailedLogins", "10");

        // create the default actions
        CustomerUtils.setDefaultSspActions(customer);

        return customer;
    }

    /**
     * Get a specific customer by ID.<br/>
     * A mta users can get all customers.<br/>
     * Non mta can only get their own customer.<br/>
     * The server checks this before executing the query.
     * @param id the customer id
     * @param collectionsToFetch optional argument for fetching join partners
     * @return a customer or <code>null</code> if there is no such customer with the given ID
     * @throws SecurityException If a non mta user wants to get a foreign customer.
     */
    public Customer get(Long id, Object... collectionsToFetch) {
        // Access is granted if the id is the session's current customer or the session is an MTA
        // account. A null id never equals the current id, so a non-MTA caller is rejected. Read
        // access here uses isMtaAccount, not isMtaWorkingInMtaAccount.
        if (!sessionInformation.getCurrentCustomerId().equals(id) && !sessionInformation.isMtaAccount()) {
            LOGGER.error("\"" + sessionInformation.getLoggedInCustomerName()
                    + ":" + sessionInformation.getLoggedInUserName() + "\" wants to get a foreign customer");
            throw new SecurityException("cannot get a foreign customer");
        }

        return customerDAO.getById(id, collectionsToFetch);
    }

    /**
     * Finds the customer with the given id and fetches all fields required for editing.<br/>
     * A mta user can fetch every customer.<br/>
     * Non mta can only find their own customer.<br/>
     * The server checks this before doing the query.
     *
     * @param customerId the customer id
     * @return A customer object or <code>null</code>
     * @throws SecurityException If a non mta user requests a foreign customer.
     */
    public Customer findCustomerToEdit(Long customerId) {
        if (!sessionInformation.getCurrentCustomerId().equals(customerId) && !sessionInformation.isMtaAccount()) {
            LOGGER.error("\"" + sessionInformation.getLoggedInCustomerName()
                    + ":" + sessionInformation.getLoggedInUserName() + "\" wants to get a foreign customer");
            throw new SecurityException("cannot get a foreign customer");
        }

        // These four collections are requested together with the customer from getById.
        Customer customer = customerDAO.getById(customerId,
                                Customer_.customerProperties,
                                Customer_.deviceGroups,
                                Customer_.complianceCriteriaSets,
                                Customer_.users);

        return customer;
    }

    /**
     * Deletes a customer given by ID.<br/>
     * Only allowed to mta user.<br/>
     * @param customer the customer
     * @throws SecurityException If a non mta wants to delete a customer
     */
    public void delete(Customer customer) {
        if (!sessionInformation.isMtaWorkingInMtaAccount()) {
            LOGGER.error("non mta \"" + sessionInformation.getLoggedInCustomerName()
                    + ":" + sessionInformation.getLoggedInUserName() + "\" wants to delete a customer");
            throw new SecurityException("non mta cannot create delete customer");
        }

        // Only the customer id and the logged-in user name reach the DAO.
        customerDAO.delete(customer.getCustomerId(), sessionInformation.getLoggedInUserName());
    }

    /**
     * Saves a customer object.<br/>
     * When a new customer (no ID) is stored, this must be a mta working in his own account.<br/>
     * Non mta can only change their own customer.<br/>
     *
     * @param customer the customer to store which also can be a tracked instance.
     * @return the saved customer.
     * @throws SecurityException If any user but a mta working in his own account tries
     *             to store a new customer <em>or</em> to change a foreign customer.
     */
    public Customer save(Customer customer) {
        // For a null id, the second check also rejects every non-MTA caller, because the current
        // id never equals null. For example, a non-MTA session on customer 5 may save customer 5
        // but not customer 7.
        if (customer.getCustomerId() == null && !sessionInformation.isMtaWorkingInMtaAccount()) {
            LOGGER.error("non mta \"" + sessionInformation.getLoggedInCustomerName()
                    + ":" + sessionInformation.getLoggedInUserName() + "\" wants to create new customer");
            throw new SecurityException("non mta cannot create new customer");
        }
        if (!sessionInformation.getCurrentCustomerId().equals(customer.getCustomerId())
                && !sessionInformation.isMtaWorkingInMtaAccount()) {
            LOGGER.error("\"" + sessionInformation.getLoggedInCustomerName()
                    + ":" + sessionInformation.getLoggedInUserName() + "\" wants to change foreign customer");
            throw new SecurityException("cannot change foreign customer");
        }

        // The returned object is what the DAO hands back and need not be the argument instance.
        return customerDAO.save(customer, sessionInformation.getLoggedInUserName());
    }

   /**
     * Updates the external users of this customer.<br/>
     * Non mta can only change their own customer.<br/>
     *
     * @param customer the customer whose external users are updated
     * @throws SecurityException If a non mta tries to update a new or a foreign customer
     */
    public void updateExternalLdapUser(Customer customer) {
        // The same two guards as in save apply here, although nothing is created. Afterwards only
        // the customer id is used.
        if (customer.getCustomerId() == null && !sessionInformation.isMtaWorkingInMtaAccount()) {
            LOGGER.error("non mta \"" + sessionInformation.getLoggedInCustomerName()
                    + ":" + sessionInformation.getLoggedInUserName() + "\" wants to create new customer");
            throw new SecurityException("non mta cannot create new customer");
        }
        if (!sessionInformation.getCurrentCustomerId().equals(customer.getCustomerId())
                && !sessionInformation.isMtaWorkingInMtaAccount()) {
            LOGGER.error("\"" + sessionInformation.getLoggedInCustomerName()
                    + ":" + sessionInformation.getLoggedInUserName() + "\" wants to change foreign customer");
            throw new SecurityException("cannot change foreign customer");
        }

        customerDAO.updateExternalUserForCustomer(customer.getCustomerId());
    }

        /**
         * Saves a customer object which in addition to {@link #save} clones all mta properties.<br/>
         * When a new customer (no ID) is stored, this must be a mta working in his own account.<br/>
         * Non mta can only store their own customer.<br/>
         *
         * @param customer the customer to store which also can be a tracked instance.
         * @throws SecurityException If any user but a mta working in his own account tries
         *             to store a new customer <em>or</em> to change a foreign customer.
         */
    public void saveAndCloneMtaSettings(Customer customer) {
        // The same two guards as in save apply before saving and cloning.
        if (customer.getCustomerId() == null && !sessionInformation.isMtaWorkingInMtaAccount()) {
            LOGGER.error("non mta \"" + sessionInformation.getLoggedInCustomerName()
                    + ":" + sessionInformation.getLoggedInUserName() + "\" wants to create new customer");
            throw new SecurityException("non mta cannot create new customer");
        }
        if (!sessionInformation.getCurrentCustomerId().equals(customer.getCustomerId())
                && !sessionInformation.isMtaWorkingInMtaAccount()) {
            LOGGER.error("\"" + sessionInformation.getLoggedInCustomerName()
                    + ":" + sessionInformation.getLoggedInUserName() + "\" wants to change foreign customer");
            throw new SecurityException("cannot change foreign customer");
        }

        customerDAO.saveAndCloneMtaSettings(customer, sessionInformation.getLoggedInUserName());
    }

    /**
     * Load <em>only</em> the user management mode for the customer with the given name.<br/>
     * @param customerName the name of a customer
     * @return the user management mode for the requested customer.
     */
    public String userManagementModeOfCustomerName(String customerName) {
        // No session or permission check is made for this lookup.
        return customerDAO.getUserManagementModeByCustomerName(customerName);
    }

    /**
     * Get a custom property value by its key for the given customer.
     * @param customerId the customer ID whom the property belongs to
     * @param propertyKey the key of the property you want the value of
     * @return the requested property value
     */
    public String getCustomerPropertyValue(Long customerId, String propertyKey) {
        return customerDAO.getCustomerPropertyValueByCustomerIdAndPropKey(customerId, propertyKey);
    }

    /**
     * Deletes the property with the key of the given property from the current customer. Does nothing for null.
     * @param property the property to delete
     */
    public void deleteCustomerProperty(CustomerProperty property) {
        if (property != null) {
            customerDAO.deleteAllPropertiesLike(sessionInformation.getCurrentCustomerId(), property.getPropertyKey());
        }
    }

	/**
	 * Messure the whole uploaded file sizes of a customers deposited apps for Android in MB.
	 * @param customerId the customer's ID
	 * @return the file size in MB
	 */
	public double getAppFileSizeMbAndroid(Long customerId) {
		// Converts bytes to binary megabytes. Dividing by 1024.0 first keeps the fraction:
		// 1,572,864 bytes gives 1.5, and 5,242,880 bytes gives 5.0.
		return customerDAO.getAppUploadFileSizeAndroidByCustomerId(customerId) / 1024.0 / 1024;
	}

	/**
	 * Messure the whole uploaded file sizes of a customers deposited apps for iOS in MB.
	 * @param customerId the customer's ID
	 * @return the file size in MB
	 */
	public double getAppFileSizeMbIos(Long customerId) {
		// Same bytes-to-MB conversion as for Android.
		return customerDAO.getAppUploadFileSizeIosByCustomerId(customerId) / 1024.0 / 1024;
	}

    /**
     * Messure the whole uploaded doc file size of a customer in MB.
     * @param customerId the customer's ID
     * @return The file size in MB
     */
    public double getDocFileSizeMb(Long customerId) {
        // Same bytes-to-MB conversion as for the app sizes.
        return customerDAO.getDocUploadFileSizeByCustomerId(customerId) / 1024.0 / 1024;
    }


        /**
    * Count all customers.<br/>
    * @return count of all customers
    */
   public Long countTotalCustomers() {
       // No MTA check here, unlike the list methods.
       return customerDAO.countTotalCustomers();
   }

}
