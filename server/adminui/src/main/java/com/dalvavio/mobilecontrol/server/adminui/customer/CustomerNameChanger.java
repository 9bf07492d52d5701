/*
 * Backs a view-scoped page on which the customer of the current session can change its own name.
 * On creation, init loads that customer and copies its name into customerName, which the form
 * reads and writes through the getter and setter. onSaveCustomerName writes the edited name back,
 * saves it, re-initializes the customer and then updates the names held in the session. Failures
 * become global faces messages, and after a conflict or other error the customer is reloaded.
 */
package com.dalvavio.mobilecontrol.server.adminui.customer;

import static javax.faces.application.FacesMessage.SEVERITY_ERROR;

import com.dalvavio.mobilecontrol.server.adminui.util.Utilities;
import com.dalvavio.mobilecontrol.server.commons.customer.Customer;
import com.dalvavio.mobilecontrol.server.commons.customer.CustomerInitializer;
import com.dalvavio.mobilecontrol.server.commons.customer.Customer_;
import com.dalvavio.mobilecontrol.server.exception.ConcurrentModificationException;
import com.dalvavio.mobilecontrol.server.exception.NonUniqueException;
import com.dalvavio.mobilecontrol.server.exception.ObjectNotFoundException;
import com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException;
import com.dalvavio.mobilecontrol.server.session.SessionInformation;
import com.dalvavio.mobilecontrol.server.session.service.customer.CustomerService;

import java.io.Serializable;

import javax.annotation.PostConstruct;
import javax.faces.view.ViewScoped;
import javax.inject.Inject;
import javax.inject.Named;

import org.jboss.logging.Logger;

@ViewScoped
@Named("customerNameChanger")
public class CustomerNameChanger implements Serializable {

  private static final long serialVersionUID = -8286163124025928492L;

  private static final Logger LOGGER = Logger.getLogger(CustomerNameChanger.class);

  @Inject
  private SessionInformation sessionInformation;

  @Inject
  private CustomerService customerService;

  @Inject
  private CustomerInitializer customerInitializer;

  /**
   * Stays null when init fails to load, which onSaveCustomerName checks before doing anything
   * else.
   */
  private Customer customer;
  private String customerName;

  @PostConstruct
  public void init() {
    LOGGER.debug("init()");
    try {
      customer = customerService.get(sessionInformation.getCurrentCustomerId(),
          Customer_.customerProperties);
      customerName = customer.getName();

    } catch (PersistenceOperationException e) {
      LOGGER.error("could not load customer with id " + sessionInformation.getCurrentCustomerId()
          + " - database error", e);
      Utilities.addGlobalMessageToContext("error_occurred", SEVERITY_ERROR);
    } catch (ObjectNotFoundException e) {
      LOGGER
          .error(String
              .format(
                  "%s: %s",
                  "could not find customer with id " + sessionInformation.getCurrentCustomerId(),
                  e.getMessage()));
      LOGGER.debug("Stacktrace of caught error", e);
      Utilities.addGlobalMessageToContext("could_not_find", SEVERITY_ERROR);
    }
  }

  public void onSaveCustomerName() {
    if (customer == null) {
      Utilities.addGlobalMessageToContext("error_occurred", SEVERITY_ERROR);
      return;
    }
    // The session's current customer may have changed since this view was built, so a mismatch
    // aborts with an exception instead of renaming a different customer.
    if (!sessionInformation.getCurrentCustomerId().equals(customer.getId())) {
      throw new SecurityException("Customer id mismatch");
    }

    // Set before saving, so after a failed save the object holds the rejected name until it is
    // reloaded; the non-unique branch does not reload, so a retry simply resends whatever
    // customerName then holds.
    customer.setName(customerName);
    try {
      customerService.save(customer);
      customerInitializer.initializeCustomer(customer.getCustomerId(), true);
      // The session names and the rename flag change only after both save and initializeCustomer
      // have succeeded.
      sessionInformation.setCurrentCustomerName(customer.getName());
      sessionInformation.setLoggedInCustomerName(customer.getName());
      sessionInformation.setNeedsCustomerNameChange(false);
    } catch (NonUniqueException nue) {
      Utilities.addGlobalMessageToContext("customer_mgnt_customerAlreadyExists", SEVERITY_ERROR);
      LOGGER.info("could not save customer, customer name is not unique");
    } catch (ConcurrentModificationException cme) {
      LOGGER.warn(String.format("%s: %s", "could not save customer \"" + customer + "\"",
          cme.getMessage()));
      LOGGER.debug("Stacktrace of caught error", cme);

      try {
        // Replaces the stale object with the current database state so a later save does not hit
        // the same conflict; if the customer is gone, the old object is kept.
        customer = customerService.get(sessionInformation.getCurrentCustomerId(),
            new Object[0]);
      } catch (ObjectNotFoundException ex) {
        LOGGER.info("customer is deleted " + customer);
        Utilities.addGlobalMessageToContext("could_not_find", SEVERITY_ERROR);
      }
      // Added whether or not the reload succeeded, so a deleted customer produces two messages.
      Utilities.addGlobalMessageToContext("could_not_save", SEVERITY_ERROR);
    } catch (Exception poe) {
      // This also catches failures from initializeCustomer, which runs after a successful save.
      // If the reload here fails, the stale object stays.
      try {
        customer = customerService.get(sessionInformation.getCurrentCustomerId(), new Object[0]);
      } catch (Exception ex) {
        LOGGER.error("could not reload customer", ex);
      }
      Utilities.addGlobalMessageToContext("error_occurred", SEVERITY_ERROR);
      LOGGER.error("could not initialize customer", poe);
    }
  }

  /**
   * Holds only the form's edited value; it reaches the entity only when onSaveCustomerName runs.
   */
  public String getCustomerName() {
    return customerName;
  }

  public void setCustomerName(String customerName) {
    this.customerName = customerName;
  }
}
