/*
 * CDI service that scopes compliance criteria set operations to the current session, taking the
 * customer id and user name from SessionInformation and passing them on to the gateway for find,
 * save and delete and to ComplianceCriteriaSetList for listing. createDefault builds an in-memory
 * default set with criteria for four platforms and attaches it to the customer without saving it.
 * duplicate deep-copies a set's criteria and violation actions, shares its device groups, and
 * saves the copy through the gateway. When this dependent bean is destroyed it removes the
 * stateful gateway as well.
 */
package com.dalvavio.mobilecontrol.server.compliance;

import com.dalvavio.mobilecontrol.server.cdi.SessionInformation;
import com.dalvavio.mobilecontrol.server.customer.Customer;
import com.dalvavio.mobilecontrol.server.devicegroup.DeviceGroup;
import com.dalvavio.mobilecontrol.server.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.interceptors.ServiceExceptionInterceptor;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.PreDestroy;
import javax.ejb.EJB;
import javax.enterprise.context.Dependent;
import javax.inject.Inject;
import javax.interceptor.Interceptors;

import org.jboss.logging.Logger;

@Dependent
@Interceptors({ DebugMethodCallInterceptor.class, ServiceExceptionInterceptor.class })
public class ComplianceCriteriaSetService implements Serializable {

    private static final long serialVersionUID = 6855908143729216437L;

    @Inject
    private Logger logger;

    @Inject
    private SessionInformation sessionInformation;

    @EJB
    private ComplianceCriteriaSetGateway complianceCriteriaSetGateway;

    @EJB
    private ComplianceCriteriaSetList complianceCriteriaSetList;
    
    @EJB
    private AsynchronousComplianceChecker complianceChecker;
    
    
    /**
     * Run compliance check for all devices of the customer
     * 
     */
    public void checkDevicesForCustomer() {
        // The check runs in AsynchronousComplianceChecker for the customer of the current session.
        this.complianceChecker.checkDevicesForCustomer(sessionInformation.getCustomerId());
    }
    /**
     * Creates the default compliance criteria set for a customer.
     * 
     * @param customer
     *            The customer the default compliance criteria set is created for.
     */
    public ComplianceCriteriaSet createDefault(Customer customer) {
        // The new set is never persisted here; the caller must save it, usually through the
        // customer it is added to below.
        ComplianceCriteriaSet complianceCriteriaSet = new ComplianceCriteriaSet();
        complianceCriteriaSet.setCustomer(customer);
        complianceCriteriaSet.setAndroidEnabled(true);
        complianceCriteriaSet.setIosEnabled(true);
        complianceCriteriaSet.setWinphoneEnabled(true);
        complianceCriteriaSet.setWindesktopEnabled(true);
        complianceCriteriaSet.setComplianceCriterias(new ArrayList<ComplianceCriteria>());

        complianceCriteriaSet.setName("Default");
        complianceCriteriaSet.setDescription("Default");

        // Each platform helper adds its criteria to the set based on the customer's advanced
        // license.
        try {
            AndroidComplianceCriteriaSet androidCCS = new AndroidComplianceCriteriaSet();
            androidCCS.saveCriterias(complianceCriteriaSet, customer.getAdvancedLicense());

            IosComplianceCriteriaSet iosCCS = new IosComplianceCriteriaSet();
            iosCCS.saveCriterias(complianceCriteriaSet, customer.getAdvancedLicense());

            WinPhoneComplianceCriteriaSet wpCCS = new WinPhoneComplianceCriteriaSet();
            wpCCS.saveCriterias(complianceCriteriaSet, customer.getAdvancedLicense());

            WinDesktopComplianceCriteriaSet wdCCS = new WinDesktopComplianceCriteriaSet();
            wdCCS.saveCriterias(complianceCriteriaSet, customer.getAdvancedLicense());
        } catch (Exception e) {
            logger.error("Could not create default criteria set", e);
        }

        // Creates the customer's set list on demand so the add below has a list to work on.
        if (customer.getComplianceCriteriaSets() == null) {
            customer.setComplianceCriteriaSets(new ArrayList<ComplianceCriteriaSet>());
        }
        customer.getComplianceCriteriaSets().add(complianceCriteriaSet);
        return complianceCriteriaSet;
    }
    
    public ComplianceCriteriaSet duplicate(ComplianceCriteriaSet original) {
        // For example an original named "Default" gives "Copy of Default"; duplicating the same
        // original twice produces that same name both times.
        String newName = "Copy of " + original.getName();
        return duplicate(original, newName, original.getCustomer());
    }

    public ComplianceCriteriaSet duplicate(ComplianceCriteriaSet original, String newName, Customer customer) {
        // The session's user name is recorded as inserter of the copy.
        return duplicate(original, newName, customer, this.sessionInformation.getUserName());
    }

    /**
     * Takes the passed @ComplianceCriteriaSet {original} data and copies the data to a newly build @ComplianceCriteriaSet object. The ids of the original
     * and newly build objects are separate after a successful copy. The new name and customer is newName and customer.
     * 
     * @param original
     *            the passed @ComplianceCriteriaSet.
     * @param newName
     *            the new name the copied entry should get.
     * @return the copied ComplianceCriteriaSet entry.
     */
    public ComplianceCriteriaSet duplicate(ComplianceCriteriaSet original, String newName, Customer customer, String modifier) {
        ComplianceCriteriaSet duplicate = new ComplianceCriteriaSet();
        duplicate.setCustomer(customer);
        duplicate.setName(newName);
        duplicate.setDescription(original.getDescription());
        duplicate.setAndroidEnabled(original.getAndroidEnabled());
        duplicate.setIosEnabled(original.getIosEnabled());
        duplicate.setWinphoneEnabled(original.getWinphoneEnabled());
        duplicate.setWindesktopEnabled(original.getWindesktopEnabled());

        // Only the lists are new; both lists hold the same DeviceGroup objects as the original, so
        // the copy is assigned to the same groups.
        List<DeviceGroup> duplicateCorporateDeviceGroups = new ArrayList<DeviceGroup>();
        List<DeviceGroup> originalCorporateDeviceGroups = original.getCorporateDeviceGroups();
        for (DeviceGroup deviceGroup : originalCorporateDeviceGroups) {
            duplicateCorporateDeviceGroups.add(deviceGroup);
        }
        duplicate.setCorporateDeviceGroups(duplicateCorporateDeviceGroups);

        List<DeviceGroup> duplicateEmployeeDeviceGroups = new ArrayList<DeviceGroup>();
        List<DeviceGroup> originalEmployeeDeviceGroups = original.getEmployeeDeviceGroups();
        for (DeviceGroup deviceGroup : originalEmployeeDeviceGroups) {
            duplicateEmployeeDeviceGroups.add(deviceGroup);
        }
        duplicate.setEmployeeDeviceGroups(duplicateEmployeeDeviceGroups);

        List<ComplianceCriteria> duplicateCriterias = new ArrayList<ComplianceCriteria>();
        List<ComplianceCriteria> originalCriterias = original.getComplianceCriterias();
        // Criteria and actions are new objects pointing back to the new set and new criteria, so
        // saving the copy never touches the original's rows.
        for (ComplianceCriteria originalCriteria : originalCriterias) {
            ComplianceCriteria duplicateCriteria = new ComplianceCriteria();
            duplicateCriteria.setComplianceCriteriaSet(duplicate);
            duplicateCriteria.setCriteriaKey(originalCriteria.getCriteriaKey());
            duplicateCriteria.setPlatform(originalCriteria.getPlatform());
            duplicateCriteria.setValue(originalCriteria.getValue());
            duplicateCriteria.setAppReputation(originalCriteria.getAppReputation());

            List<ComplianceViolationAction> duplicateActions = new ArrayList<ComplianceViolationAction>();
            List<ComplianceViolationAction> originalActions = originalCriteria.getComplianceViolationActions();
            for (ComplianceViolationAction originalAction : originalActions) {
                ComplianceViolationAction duplicateAction = new ComplianceViolationAction();
                duplicateAction.setActionKey(originalAction.getActionKey());
                duplicateAction.setComplianceCriteria(duplicateCriteria);
                duplicateAction.setValue(originalAction.getValue());

                duplicateActions.add(duplicateAction);
            }

            duplicateCriteria.setComplianceViolationActions(duplicateActions);
            duplicateCriterias.add(duplicateCriteria);
        }

        duplicate.setComplianceCriterias(duplicateCriterias);

        // The copy gets no id from the original, and save inserts only when the id is null; a
        // clash reported by the list makes save throw NonUniqueResultException, and nothing is
        // returned.
        complianceCriteriaSetGateway.save(duplicate, modifier);
        return duplicate;
    }

    /**
     * Get compliance criteria set by id.
     * 
     * @param id
     *            The ComplianceCriteriaSetId
     * @return The ComplianeCriteriaSet with the passed id.
     */
    public ComplianceCriteriaSet get(Long id) {
        // The session's customer id is passed as the second query parameter, so the lookup is
        // bound to the current customer.
        return complianceCriteriaSetGateway.find(id, sessionInformation.getCustomerId());
    }

    /**
     * Delete a ComplianceCriteriaSet.
     * 
     * @param css
     *            The ComplianceCriteriaSet to delete.
     */
    public void delete(ComplianceCriteriaSet css) {
        // The session's user name is recorded as updatedBy just before removal.
        complianceCriteriaSetGateway.delete(css, sessionInformation.getUserName());
    }

    /**
     * Saves a ComplianceCriteriaSet.
     * 
     * @param css
     *            The ComplianceCriteriaSet.
     */
    public void save(ComplianceCriteriaSet css, String modifier) {
        // Unlike delete, the modifier comes from the caller rather than from the session.
        complianceCriteriaSetGateway.save(css, modifier);
    }

    /**
     * Lists all compliance criteria sets for a specific customer.
     * 
     * @return List with all compliance criteria sets.
     */
    public List<ComplianceCriteriaSet> list() {
        // Listing is always bound to the customer of the current session.
        return complianceCriteriaSetList.list(sessionInformation.getCustomerId());
    }

    @PreDestroy
    public void destroy() {
        // Calls the gateway's @Remove method, which clears its persistence context and ends the
        // stateful instance together with this dependent bean.
        complianceCriteriaSetGateway.destroy();
    }

    // Replaces the injected gateway, for example so another instance can be supplied outside the
    // container.
    public void setComplianceCriteriaSetGateway(ComplianceCriteriaSetGateway complianceCriteriaSetGateway) {
        this.complianceCriteriaSetGateway = complianceCriteriaSetGateway;
    }

    public void setSessionInformation(SessionInformation sessionInformation) {
        this.sessionInformation = sessionInformation;
    }

}
