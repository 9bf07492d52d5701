package com.dalvavio.mobilecontrol.server.session.service.compliance;

import com.dalvavio.mobilecontrol.server.commons.compliance.ComplianceCriteriaSet;
import com.dalvavio.mobilecontrol.server.commons.compliance.ComplianceCriteriaSetDAO;
import com.dalvavio.mobilecontrol.server.commons.compliance.ComplianceCriteriaSetTools;
import com.dalvavio.mobilecontrol.server.commons.customer.Customer;
import com.dalvavio.mobilecontrol.server.commons.exception.MessagingException;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.interceptors.ServiceExceptionInterceptor;
import com.dalvavio.mobilecontrol.server.commons.mdmsystem.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.commons.messaging.ComplianceCheckMessage;
import com.dalvavio.mobilecontrol.server.commons.messaging.Messaging;
import com.dalvavio.mobilecontrol.server.commons.os.OsDAO;
import com.dalvavio.mobilecontrol.server.commons.properties.SystemProperties;
import com.dalvavio.mobilecontrol.server.session.SessionInformation;

import java.io.Serializable;
import java.util.HashSet;
import java.util.List;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;
import javax.interceptor.Interceptors;

import org.jboss.logging.Logger;

/**
 * Service to handle ComplianceCriteriaSet related requests
 */
@Dependent
@Interceptors({DebugMethodCallInterceptor.class, ServiceExceptionInterceptor.class})
public class ComplianceCriteriaSetService implements Serializable {

    private static final long serialVersionUID = 6855908143729216437L;
    private static final Logger LOGGER = Logger.getLogger(ComplianceCriteriaSetService.class);

    @Inject
    private SessionInformation sessionInformation;

    @Inject
    private ComplianceCriteriaSetDAO complianceCriteriaSetDAO;

    @Inject
    private Messaging messagingService;

    @Inject
    MdmSystemConfiguration mdmSystemConfig;

    @Inject
    private SystemProperties systemProperties;

    @Inject
    private OsDAO osDAO;


    /**
     * Triggers a compliance check for all devices of the current customer
     */
    public void checkDevicesForCustomer() {
        // A failed send is only logged. The caller gets no exception and no sign that the
        // compliance check was not queued.
        try {
            messagingService.sendComplianceCheckMessage(ComplianceCheckMessage
                    .buildForCustomer(sessionInformation.getCurrentCustomerId()));
        } catch (MessagingException e) {
            // Only the exception message is logged at error level. The stack trace goes to debug
            // level only.
            LOGGER.error(String.format("%s: %s", "could not send compliance check mail", e.getMessage()));
            LOGGER.debug("Stacktrace of caught error", e);
        }
    }

    /**
     * Creates a default {@link ComplianceCriteriaSet} without saving the entity.
     *
     * @param customer The customer that shall own the new compliance criteria set
     * @return The default criteria set
     */
    public ComplianceCriteriaSet createDefault(Customer customer) {
        // This empty instance is returned if default creation throws, so the method never returns
        // null. If only setInsertedBy fails, the default set from the tools is returned without an
        // inserting user.
        ComplianceCriteriaSet complianceCriteriaSet = new ComplianceCriteriaSet();
        try {
            // The central UI flag is passed through to the tools, which build the default set.
            complianceCriteriaSet = ComplianceCriteriaSetTools.createDefault(customer, systemProperties.isCentralUI());
            complianceCriteriaSet.setInsertedBy(sessionInformation.getLoggedInUserName());
        } catch (Exception e) {
            LOGGER.error("Could not create default criteria set", e);
        }
        return complianceCriteriaSet;
    }

    /**
     * Creates the PCI and HIPAA default Compliance Criteria Sets for the given customer
     * if not already present. So there is a little save if default COmpliance Criteria Sets
     * already exists and no new default sets have to be created.
     *
     * @param customer The customer
     */
    public void createDefaultPciAndHipaa(Customer customer) {
        // A null customer is a silent no-op: nothing is created and nothing is logged.
        if (customer == null) {
            return;
        }
        // A missing collection is replaced with an empty set so the scan and the adds below can
        // run.
        if (customer.getComplianceCriteriaSets() == null) {
            customer.setComplianceCriteriaSets(new HashSet<ComplianceCriteriaSet>());
        }

        // check if hipaa template exists
        boolean createHipaaSet = true;

        // check if pci template exists
        boolean createPciSet = true;

        // Templates are recognised only by exact name. Any existing set with one of these names
        // suppresses creation, whatever its content. A renamed template is not found, so a new one
        // would be created.
        for (ComplianceCriteriaSet cc : customer.getComplianceCriteriaSets()) {
            if ("Template for HIPAA Compliance".equals(cc.getName())) {
                createHipaaSet = false;
            }
            if ("Template for PCI Compliance".equals(cc.getName())) {
                createPciSet = false;
            }
        }

        // The same user name is recorded as modifier for the OS entries and for both sets.
        String modifier = sessionInformation.getLoggedInUserName();

        try {
            // This runs on every call, before any set is created, even when both templates already
            // exist.
            osDAO.createDefaultPciHipaaOss(modifier);

            // Each set is added to the customer's collection only after its save. If saving HIPAA
            // throws, PCI is skipped. If saving PCI throws, HIPAA stays saved. In both cases the
            // error is only logged.
            if (createHipaaSet) {
                ComplianceCriteriaSet defaultHipaa = ComplianceCriteriaSetTools.createDefaultHipaa(
                        customer, systemProperties.isCentralUI());
                complianceCriteriaSetDAO.save(defaultHipaa, modifier);
                customer.getComplianceCriteriaSets().add(defaultHipaa);
            }

            if (createPciSet) {
                ComplianceCriteriaSet defaultPci = ComplianceCriteriaSetTools.createDefaultPci(
                        customer, systemProperties.isCentralUI());
                complianceCriteriaSetDAO.save(defaultPci, modifier);
                customer.getComplianceCriteriaSets().add(defaultPci);
            }
        } catch (Exception e) {
            LOGGER.error("Unable to create default PCI and HIPAA ComplianceCriteriaSets", e);
        }
    }

    /**
     * Creates a duplicate of a criteria set with with a new name "Copy of <oldName>".<br/>
     * Assigns the copied criteria set to the original's owner.<br/>
     * Saves the copy.
     *
     * @param original The criteria set to duplicate
     * @return The ready to use duplicate
     */
    public ComplianceCriteriaSet duplicate(ComplianceCriteriaSet original) {
        // No uniqueness check is made. For example, "Baseline" becomes "Copy of Baseline", and
        // copying that again gives "Copy of Copy of Baseline".
        String newName = "Copy of " + original.getName();
        return duplicate(original, newName, original.getCustomer());
    }

    /**
     * Creates a duplicate of a criteria set with the given name.<br/>
     * Assigns the copied criteria set to the copy's owner.<br/>
     * Saves the copy.
     *
     * @param original The criteria set to duplicate
     * @param newName  The criteria set name for the copy
     * @param customer The criteria set copy's owner
     * @return The saved duplicate
     * @see #duplicate(ComplianceCriteriaSet, String, Customer, String)
     */
    public ComplianceCriteriaSet duplicate(ComplianceCriteriaSet original, String newName, Customer customer) {
        // The modifier is taken from the logged-in user of the session.
        return duplicate(original, newName, customer, sessionInformation.getLoggedInUserName());
    }

    /**
     * Creates a duplicate of a criteria set with the given name.<br/>
     * Assigns the copied criteria set to the copy's owner.<br/>
     * Saves the copy.
     *
     * @param original The criteria set to duplicate
     * @param newName  The criteria set name for the copy
     * @param customer The criteria set copy's owner
     * @param modifier The name of the user saving the copy
     * @return The saved duplicate
     */
    public ComplianceCriteriaSet duplicate(ComplianceCriteriaSet original, String newName, Customer customer, String modifier) {
        // Unlike createDefault, exceptions from copying or saving propagate to the caller.
        ComplianceCriteriaSet duplicate = ComplianceCriteriaSetTools.duplicate(customer, original, newName);
        complianceCriteriaSetDAO.save(duplicate, modifier);
        return duplicate;
    }

    /**
     * Gets a {@link ComplianceCriteriaSet} with the given ID.
     * The criteria set must belong to the current customer.
     *
     * @param id The ID
     * @return The criteria set or <code>null</code> if there is no criteria set found
     */
    public ComplianceCriteriaSet get(Long id) {
        // The lookup is scoped to the session's current customer. The false sits where the
        // overload below passes withActions.
        return complianceCriteriaSetDAO.getByCriteriaSetIdAndCustomerId(id,
                sessionInformation.getCurrentCustomerId(), false);
    }

    /**
     * Gets a {@link ComplianceCriteriaSet} with the given ID.
     * The criteria set must belong to the current customer.
     *
     * @param id                 The ID
     * @param withActions        If true, all actions are fetched too
     * @param collectionsToFetch Attributes to fetch together with the criteria set
     * @return The criteria set or <code>null</code> if there is no criteria set found
     */
    public ComplianceCriteriaSet get(Long id, boolean withActions, Object... collectionsToFetch) {
        return complianceCriteriaSetDAO.getByCriteriaSetIdAndCustomerId(id,
                sessionInformation.getCurrentCustomerId(), withActions, collectionsToFetch);
    }

    /**
     * Deletes the given criteria set.
     *
     * @param css The criteria set to delete
     */
    public void delete(ComplianceCriteriaSet css) {
        // This method makes no customer check of its own; the set is passed to the DAO as given.
        complianceCriteriaSetDAO.delete(css, sessionInformation.getLoggedInUserName());
    }

    /**
     * Saves the given criteria set.
     *
     * @param cs the {@link ComplianceCriteriaSet} to save
     * @param loginName the name of the user saving the criteria set
     */
    public void save(ComplianceCriteriaSet cs, String loginName) {
        // The caller supplies the user name; it is not taken from the session.
        complianceCriteriaSetDAO.save(cs, loginName);
    }

    /**
     * Lists all {@link ComplianceCriteriaSet}s of the current customer.
     *
     * @return A list with all criteria sets
     */
    public List<ComplianceCriteriaSet> list() {
        return complianceCriteriaSetDAO.list(sessionInformation.getCurrentCustomerId());
    }

    /**
     * Sets the DAO used to access criteria sets.
     *
     * @param complianceCriteriaSetGateway A fetch implementation
     */
    public void setComplianceCriteriaSetGateway(ComplianceCriteriaSetDAO complianceCriteriaSetGateway) {
        // Replaces the injected DAO; all later calls use the given instance.
        this.complianceCriteriaSetDAO = complianceCriteriaSetGateway;
    }

    /**
     * Sets the session information.
     *
     * @param sessionInformation A session implementation
     */
    public void setSessionInformation(
            SessionInformation sessionInformation) {
        this.sessionInformation = sessionInformation;
    }

}
