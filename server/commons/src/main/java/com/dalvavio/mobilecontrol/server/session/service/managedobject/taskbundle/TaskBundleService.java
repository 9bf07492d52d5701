/*
 * Serves task bundles for the current session, mostly by forwarding list, get, save, delete and
 * duplicate calls to the task bundle DAO. Each forwarded call gets the customer id or logged-in
 * user name from the session. Separate DAOs report which compliance criteria sets, customers and
 * Apple DEP profiles refer to a bundle. Saving checks uniqueness before writing, with a checksum
 * interceptor around that method. Device transitions for a bundle are built by the wizard, stamped
 * with the call time and the session's user details.
 */
package com.dalvavio.mobilecontrol.server.session.service.managedobject.taskbundle;

import com.dalvavio.mobilecontrol.server.commons.appledep.AppleDepProfile;
import com.dalvavio.mobilecontrol.server.commons.appledep.AppleDepProfileDAO;
import com.dalvavio.mobilecontrol.server.commons.compliance.ComplianceCriteriaSet;
import com.dalvavio.mobilecontrol.server.commons.compliance.ComplianceCriteriaSetDAO;
import com.dalvavio.mobilecontrol.server.commons.customer.Customer;
import com.dalvavio.mobilecontrol.server.commons.customer.CustomerDAO;
import com.dalvavio.mobilecontrol.server.exception.ConcurrentModificationException;
import com.dalvavio.mobilecontrol.server.tools.aes.EncryptionException;
import com.dalvavio.mobilecontrol.server.exception.ManagedObjectHasAssignedObjectsException;
import com.dalvavio.mobilecontrol.server.exception.ManagedObjectPartOfTaskBundleException;
import com.dalvavio.mobilecontrol.server.exception.NonUniqueException;
import com.dalvavio.mobilecontrol.server.exception.ObjectNotFoundException;
import com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException;
import com.dalvavio.mobilecontrol.server.exception.UnknownException;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.interceptors.ServiceExceptionInterceptor;
import com.dalvavio.mobilecontrol.server.commons.managedobject.AbstractManagedObjectDAO;
import com.dalvavio.mobilecontrol.server.commons.managedobject.ChecksumCalculatorInterceptor;
import com.dalvavio.mobilecontrol.server.commons.managedobject.taskbundle.TaskBundle;
import com.dalvavio.mobilecontrol.server.commons.managedobject.taskbundle.TaskBundleDAO;
import com.dalvavio.mobilecontrol.server.commons.os.OsPlatform;
import com.dalvavio.mobilecontrol.server.commons.transition.taskbundle.TaskBundleTransition;
import com.dalvavio.mobilecontrol.server.commons.transitionwizard.TaskBundleWizard;
import com.dalvavio.mobilecontrol.server.session.SessionInformation;
import com.dalvavio.mobilecontrol.server.session.service.managedobject.AbstractManagedObjectService;

import java.io.IOException;
import java.io.Serializable;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;
import javax.interceptor.Interceptors;

/**
 * This class provides methods for accessing taskBundles.
 */

@Dependent
@Interceptors({DebugMethodCallInterceptor.class, ServiceExceptionInterceptor.class})
public class TaskBundleService extends AbstractManagedObjectService<TaskBundle> implements Serializable {

    private static final long serialVersionUID = -5357676965392423845L;

    // Supplies the customer id, user name and transition creator that scope most calls below; the
    // reference lookups do not use it.
    @Inject
    private SessionInformation sessionInformation;

    @Inject
    private TaskBundleDAO taskBundleDAO;

    @Inject
    private TaskBundleWizard taskBundleWizard;

    @Inject
    private ComplianceCriteriaSetDAO complianceCriteriaSetDAO;

    @Inject
    private CustomerDAO customerDAO;

    @Inject
    private AppleDepProfileDAO appleDepProfileDAO;

    // Returns the bundles of the session's customer without a platform filter, unlike the overload
    // below.
    public List<TaskBundle> list() throws PersistenceOperationException {
        return taskBundleDAO.listByCustomerId(sessionInformation.getCurrentCustomerId());
    }

    public List<TaskBundle> listWithTaskBundleTasks(OsPlatform osPlatform) throws PersistenceOperationException {
        return taskBundleDAO.listWithTaskBundleTasks(sessionInformation.getCurrentCustomerId(), osPlatform);
    }

    public List<TaskBundle> list(OsPlatform osPlatform) throws PersistenceOperationException {
        return taskBundleDAO.list(sessionInformation.getCurrentCustomerId(), osPlatform);
    }

    // Both the platform and the compliance flag are passed on as given, so the DAO decides how a
    // null flag filters.
    public List<TaskBundle> listForCompliance(OsPlatform currentClientOsPlatform, Boolean usableAsComplianceAction) throws PersistenceOperationException {
        return taskBundleDAO.listForCompliance(sessionInformation.getCurrentCustomerId(), currentClientOsPlatform, usableAsComplianceAction);
    }

    // The flags and collectionsToFetch are passed through unchanged to control what is loaded
    // with the bundle.
    public TaskBundle get(Long managedObjectId, boolean withTaskBundlesRefAssignedCustomers, boolean withMdmFileRefFileSegments, Object... collectionsToFetch) throws ObjectNotFoundException, PersistenceOperationException, NonUniqueException {
        return taskBundleDAO.getByManagedObjectIdAndCustomerIdInAssignedCustomers(
                managedObjectId,
                sessionInformation.getCurrentCustomerId(),
                withTaskBundlesRefAssignedCustomers,
                withMdmFileRefFileSegments,
                collectionsToFetch);
    }

    // Only the bundle's id and the logged-in user name reach the DAO, so other fields of the
    // passed object have no effect here. Reference or concurrency conflicts surface as the
    // declared exceptions.
    public void delete(TaskBundle taskBundle) throws ConcurrentModificationException, PersistenceOperationException, ManagedObjectPartOfTaskBundleException, ManagedObjectHasAssignedObjectsException {
        taskBundleDAO.delete(taskBundle.getManagedObjectId(), sessionInformation.getLoggedInUserName());
    }

    // These reference lookups take the bundle itself and no session customer. Callers can use them
    // to see what still points to a bundle, for example before deleting it.
    public List<ComplianceCriteriaSet> getListOfComplianceCriteriaSetReferences(TaskBundle taskBundle) {
        return complianceCriteriaSetDAO.listByReferencedTaskBundle(taskBundle);
    }

    public List<Customer> getListOfSSPCustomerReferences(TaskBundle taskBundle) {
        return customerDAO.listBySspReferencedTaskBundle(taskBundle);
    }

    public List<Customer> getListOfSspAfwCustomerReferences(TaskBundle taskBundle) {
        return customerDAO.listBySspReferencedTaskBundle(taskBundle);
    }

    public List<AppleDepProfile> getListOfAppleDepProfileReferences(TaskBundle taskBundle) {
        return appleDepProfileDAO.listByReferencedTaskBundle(taskBundle);
    }

    // Applies on top of the class-level interceptors. Under the interceptor rules, class-level
    // interceptors are invoked before this method-level one.
    @Interceptors(ChecksumCalculatorInterceptor.class)
    public void save(TaskBundle managedObject, String changeAppUser) throws ConcurrentModificationException, NonUniqueException, PersistenceOperationException, NoSuchAlgorithmException {

        // Runs before the write, so if validation throws, save is never reached and nothing is
        // stored.
        taskBundleDAO.validateUniqueness(managedObject);
        // changeAppUser is taken from the caller here, not from the session as in delete and
        // duplicate.
        taskBundleDAO.save(managedObject, changeAppUser);
    }

    // Only builds the object in memory; it is persisted later through save. The session's customer
    // becomes both owner and sole assigned customer.
    public TaskBundle create() {
        TaskBundle taskBundle = new TaskBundle();
        Customer customer = sessionInformation.getCurrentCustomer();

        taskBundle.setCustomer(customer);

        Set<Customer> assignedCustomers = new HashSet<>();
        assignedCustomers.add(customer);
        taskBundle.setAssignedCustomers(assignedCustomers);

        return taskBundle;
    }

    // The copy is made by the DAO from the stored bundle's id, for the session's customer and
    // user. Unsaved changes on the passed object are therefore not copied.
    public TaskBundle duplicate(TaskBundle taskBundle) throws NoSuchAlgorithmException, NonUniqueException, IOException, EncryptionException, PersistenceOperationException, ConcurrentModificationException {
        return taskBundleDAO.duplicate(taskBundle.getManagedObjectId(), sessionInformation.getCurrentCustomerId(), sessionInformation.getLoggedInUserName());
    }

    // The current time from new Date() is passed along with the session's customer, user name and
    // transition creator. The wizard receives only the ids, not loaded entities.
    public TaskBundleTransition createTaskBundleTransitionForDevice(Long deviceId, Long taskBundleId) throws UnknownException {
        return taskBundleWizard.createTaskBundleTransitionForDevice(deviceId, taskBundleId, new Date(), sessionInformation.getCurrentCustomerId(), sessionInformation.getLoggedInUserName(), sessionInformation.getTransitionCreator());
    }

    public long countProfilesWithReferencedTaskBundle(TaskBundle taskBundle) {
        // longValue unboxes the DAO's numeric result, so a null result would throw
        // NullPointerException.
        return appleDepProfileDAO.countProfilesWithReferencedTaskBundle(taskBundle).longValue();
    }

    // The cast to the raw generic DAO type fits the base-class helper, which works for any managed
    // object DAO.
    public List<Long> getCustomerIdsWithReferencedTaskBundles(Long taskBundleId) {
        return super.getCustomerIdsWithReferencedManagedObjects((AbstractManagedObjectDAO) taskBundleDAO, taskBundleId);
    }
}
