package com.dalvavio.mobilecontrol.server.adminui.settings;

import com.dalvavio.mobilecontrol.server.adminui.util.Utilities;
import com.dalvavio.mobilecontrol.server.commons.customer.Customer;
import com.dalvavio.mobilecontrol.server.commons.customer.CustomerUtils;
import com.dalvavio.mobilecontrol.server.commons.mdmsystem.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.session.SessionInformation;
import com.dalvavio.mobilecontrol.server.session.service.customer.CustomerService;
import com.dalvavio.mobilecontrol.server.tools.BooleanParser;

import java.io.Serializable;
import java.security.GeneralSecurityException;

import javax.enterprise.context.Dependent;
import javax.faces.application.FacesMessage;
import javax.inject.Inject;

import org.jboss.logging.Logger;

/**
 * The session's current customer for the settings pages: loaded with its properties on first use
 * and kept until {@link #reloadCustomer()}.
 */
@Dependent
public class CustomerProvider implements Serializable {

    private static final long serialVersionUID = -2610358317337151294L;

    private static final Logger LOGGER = Logger.getLogger(CustomerProvider.class);

    @Inject
    private SessionInformation sessionInformation;

    @Inject
    private CustomerService customerService;

    @Inject
    private MdmSystemConfiguration mdmSystemConfiguration;

    private Customer customer;

    public Customer get() {
        if (customer == null) {
            customer = sessionInformation.getCurrentCustomerWithProperties();
        }
        return customer;
    }

    public Long getCustomerId() {
        return sessionInformation.getCurrentCustomerId();
    }

    /** Drops the loaded customer, so the next read sees what is stored. */
    public void reloadCustomer() {
        customer = null;
    }

    public String getPropertyValue(String propKey) {
        return get().getPropertyValue(propKey);
    }

    public boolean getPropertyValueAsBoolean(String propKey) {
        return BooleanParser.isValueTrue(getPropertyValue(propKey));
    }

    public String getPropertyValueOrDefault(String propKey, String defaultValue) {
        return CustomerUtils.getPropertyValueOrDefault(get(), propKey, defaultValue);
    }

    public boolean isValueTrueOrDefault(String propKey, boolean defaultValue) {
        return BooleanParser.isValueTrueOrDefault(getPropertyValue(propKey), defaultValue);
    }

    /** Changes the customer and stores it, then reports the saved modifications. */
    public void save(CustomerChanges changes) {
        save(true, changes);
    }

    /**
     * Applies the changes to the customer and stores it. Failures are logged and reported as the
     * general error; the success message is shown only if asked for.
     */
    public void save(boolean showSuccessMessage, CustomerChanges changes) {
        try {
            Customer current = get();
            changes.accept(current);
            customer = customerService.save(current);
        } catch (Exception e) {
            LOGGER.error("could not save customer " + getCustomerId(), e);
            reloadCustomer();
            Utilities.addGlobalMessageToContext("error_occurred", FacesMessage.SEVERITY_ERROR);
            return;
        }
        if (showSuccessMessage) {
            Utilities.addGlobalMessageToContext("general_modifications_saved", FacesMessage.SEVERITY_INFO);
        }
    }

    /** Creates the customer's SGN certificate if it has none yet and stores the customer then. */
    public void createSGNCertificateIfNecessary() throws GeneralSecurityException {
        if (CustomerUtils.createSGNCertificateIfNecessary(get(), mdmSystemConfiguration)) {
            save(false, changed -> { });
        }
    }

    /** Changes to a customer; a change that fails (e.g. hashing a password) fails the save. */
    @FunctionalInterface
    public interface CustomerChanges {
        void accept(Customer customer) throws Exception;
    }
}
