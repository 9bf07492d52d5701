/*
 * Checks the session's rights and then passes customer reads and writes on to CustomerGateway or
 * CustomerList. The four listing methods need an MTA account. Reading one customer or its
 * properties is allowed for the session's own customer or any MTA account. Creating and deleting
 * need an MTA working in the MTA account, and so does saving a new or foreign customer. A refused
 * call logs the customer and user name and throws SecurityException before any gateway or list
 * call is made. The remaining lookups and file size getters delegate without a check.
 */
package com.dalvavio.mobilecontrol.server.customer;

import javax.enterprise.inject.Default;
import com.dalvavio.mobilecontrol.server.cdi.SessionInformation;
import com.dalvavio.mobilecontrol.server.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.interceptors.ServiceExceptionInterceptor;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;

import javax.annotation.PreDestroy;
import javax.ejb.EJB;
import javax.enterprise.context.Dependent;
import javax.inject.Inject;
import javax.interceptor.Interceptors;

import org.jboss.logging.Logger;

@Dependent
@Default
@CustomerServiceQualifier
@Interceptors({ DebugMethodCallInterceptor.class, ServiceExceptionInterceptor.class })
public class CustomerService implements Serializable {

	private static final long serialVersionUID = -6876896307339631628L;

	@Inject
	private Logger logger;

	@Inject
	private SessionInformation sessionInformation;

	@EJB
	private CustomerGateway customerGateway;

	@Inject
	private CustomerList customerList;

	// The same MTA-account guard opens listExtendendCustomer, list, listCustomerByCustomerProperty
	// and listAllNonMta, so a change to one usually belongs in all four.
	public List<ExtendedCustomer> listExtendendCustomer() {
		if (!sessionInformation.isMtaAccount()) {
			logger.error("non mta \"" + sessionInformation.getCustomerName() + ":" + sessionInformation.getUserName()
					+ "\" wants to list customers");
			throw new SecurityException("non mta cannot list customers");
		}

		return customerList.listExtendendCustomer();
	}

	public List<Customer> list() {
		if (!sessionInformation.isMtaAccount()) {
			logger.error("non mta \"" + sessionInformation.getCustomerName() + ":" + sessionInformation.getUserName()
					+ "\" wants to list customers");
			throw new SecurityException("non mta cannot list customers");
		}

		return customerList.list();
	}
	
	public List<CustomerProperty> listCustomproperties(Long id) {
		// The session's own customer passes without being an MTA account. Any other id, including
		// null, which equals() never matches, needs an MTA account.
		if (!sessionInformation.getCustomerId().equals(id) && !sessionInformation.isMtaAccount()) {
			logger.error("\"" + sessionInformation.getCustomerName() + ":" + sessionInformation.getUserName()
					+ "\" wants to list custom properties of a foreign customer");
			throw new SecurityException("cannot list custom properties of a foreign customer");
		}

		return customerGateway.listCustomProperties(id);
	}
	
	public List<Customer> listCustomerByCustomerProperty(String customerPropertyKey, String customerPropertyValue) {
		if (!sessionInformation.isMtaAccount()) {
			logger.error("non mta \"" + sessionInformation.getCustomerName() + ":" + sessionInformation.getUserName()
					+ "\" wants to list customers");
			throw new SecurityException("non mta cannot list customers");
		}

		return customerList.listCustomerByCustomerProperty(customerPropertyKey, customerPropertyValue);
	}

	public List<Customer> listAllNonMta() {

		if (!sessionInformation.isMtaAccount()) {
			logger.error("non mta \"" + sessionInformation.getCustomerName() + ":" + sessionInformation.getUserName()
					+ "\" wants to list customers");
			throw new SecurityException("non mta cannot list customers");
		}

		return customerList.listAllNonMta();
	}

	public Customer create() {

		if (!sessionInformation.isMtaWorkingInMtaAccount()) {
			logger.error("non mta \"" + sessionInformation.getCustomerName() + ":" + sessionInformation.getUserName()
					+ "\" wants to create new customer");
			throw new SecurityException("non mta cannot create new customer");
		}

		// The session's current customer serves as the template whose external id the new customer
		// inherits.
		Customer mtaCustomer = sessionInformation.getCurrentCustomer();

		return create(mtaCustomer);

	}
	
	// Builds an enabled customer that is not yet saved, with a fresh property map holding the two
	// password policy defaults. This overload runs no rights check itself.
	public Customer create(Customer mtaCustomer) {
		Customer customer = new Customer();
		customer.setDisabled(false);
		customer.setExternalId(mtaCustomer.getExternalId());
		customer.setCustomerProperties(new HashMap<>());

		// set default password policy properties
		customer.setProperty("pwdpolicy.minLength", "8");
		customer.setProperty("pwdpolicy.maxFailedLogins", "10");
		return customer;
	}

	public Customer get(Long id) {
		// Same rule as listCustomproperties: own customer, or any MTA account.
		if (!sessionInformation.getCustomerId().equals(id) && !sessionInformation.isMtaAccount()) {
			logger.error("\"" + sessionInformation.getCustomerName() + ":" + sessionInformation.getUserName()
					+ "\" wants to get a foreign customer");
			throw new SecurityException("cannot get a foreign customer");
		}

		return customerGateway.find(id);
	}

	public void delete(final Customer customer) {
		// Deletion requires an MTA working in the MTA account; an MTA account alone is not enough.
		// The session user name is passed on with the customer.
		if (!sessionInformation.isMtaWorkingInMtaAccount()) {
			logger.error("non mta \"" + sessionInformation.getCustomerName() + ":" + sessionInformation.getUserName()
					+ "\" wants to delete a customer");
			throw new SecurityException("non mta cannot create delete customer");
		}

		customerGateway.delete(customer, sessionInformation.getUserName());
	}

	public void save(final Customer customer) {
		// A null customer id marks a new customer, and creating one needs an MTA working in the
		// MTA account.
		if (customer.getCustomerId() == null && !sessionInformation.isMtaWorkingInMtaAccount()) {
			logger.error("non mta \"" + sessionInformation.getCustomerName() + ":" + sessionInformation.getUserName()
					+ "\" wants to create new customer");
			throw new SecurityException("non mta cannot create new customer");
		}

		// For an existing customer, only its own session may save it unless an MTA works in the
		// MTA account. A new customer that passed the first check also passes here.
		if (!sessionInformation.getCustomerId().equals(customer.getCustomerId())
				&& !sessionInformation.isMtaWorkingInMtaAccount()) {
			logger.error("\"" + sessionInformation.getCustomerName() + ":" + sessionInformation.getUserName()
					+ "\" wants to change foreign customer");
			throw new SecurityException("cannot change foreign customer");
		}

		customerGateway.save(customer, sessionInformation.getUserName());
	}

	public void updateExternalLdapUser(final Customer customer) {
		// Same two checks as save, but only the customer id is passed on; the customer object
		// itself is not saved.
		if (customer.getCustomerId() == null && !sessionInformation.isMtaWorkingInMtaAccount()) {
			logger.error("non mta \"" + sessionInformation.getCustomerName() + ":" + sessionInformation.getUserName()
					+ "\" wants to create new customer");
			throw new SecurityException("non mta cannot create new customer");
		}

		if (!sessionInformation.getCustomerId().equals(customer.getCustomerId())
				&& !sessionInformation.isMtaWorkingInMtaAccount()) {
			logger.error("\"" + sessionInformation.getCustomerName() + ":" + sessionInformation.getUserName()
					+ "\" wants to change foreign customer");
			throw new SecurityException("cannot change foreign customer");
		}

		customerList.updateExternalUserForCustomer(customer.getCustomerId());
	}

	public void saveAndCloneMtaSettings(final Customer customer) {
		if (customer.getCustomerId() == null && !sessionInformation.isMtaWorkingInMtaAccount()) {
			logger.error("non mta \"" + sessionInformation.getCustomerName() + ":" + sessionInformation.getUserName()
					+ "\" wants to create new customer");
			throw new SecurityException("non mta cannot create new customer");
		}

		if (!sessionInformation.getCustomerId().equals(customer.getCustomerId())
				&& !sessionInformation.isMtaWorkingInMtaAccount()) {
			logger.error("\"" + sessionInformation.getCustomerName() + ":" + sessionInformation.getUserName()
					+ "\" wants to change foreign customer");
			throw new SecurityException("cannot change foreign customer");
		}

		// The re-encryption below runs only after this call returns normally. If saving throws,
		// the MTA properties are not re-encrypted.
		customerGateway.saveAndCloneMtaSettings(customer, sessionInformation.getUserName());
		
		// Re-encrypt the MTA customer properties
		customerGateway.reEncryptMtaCustomerPropertiesForNewCustomer(customer);
	}

	// No rights check: any session can look up the mode for a customer name.
	public String userManagementModeOfCustomerName(final String customerName) {
		return customerGateway.userManagementModeOfCustomerName(customerName);
	}

	// Runs when this bean is destroyed; with @Dependent scope, that happens together with the bean
	// it was injected into.
	@PreDestroy
	public void destroy() {
		customerGateway.destroy();
	}

	// No rights check on the customer id here, unlike listCustomproperties.
	public String getCustomerPropertyValue(Long customerId, String propertyKey) {
		return customerGateway.getCustomerPropertyValue(customerId, propertyKey);
	}

	public double getAppFileSizeMbAndroid(Long customerId) {
		// Dividing by 1024.0 twice gives megabytes with fractions. For example, 1572864 gives 1.5,
		// and 10485760 gives 10.0.
		return customerList.getAppUploadFileSizeAndroid(customerId) / 1024.0 / 1024.0;
	}

	public double getAppFileSizeMbIos(Long customerId) {
		return customerList.getAppUploadFileSizeIos(customerId) / 1024.0 / 1024.0;
	}

	public double getDocFileSizeMb(Long customerId) {
		return customerList.getDocUploadFileSize(customerId) / 1024.0 / 1024.0;
	}
}
