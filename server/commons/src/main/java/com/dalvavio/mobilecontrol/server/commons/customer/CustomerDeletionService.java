/*
 * Deletes a customer together with the data stored against it, running as a stateless bean whose
 * public methods each carry a container transaction attribute. The main path goes from
 * deleteWithDevices to deleteDevices, which removes every device of the customer one at a time
 * through the device DAO. It then goes to the package-private delete, which removes dependent rows
 * through the injected DAOs in a fixed order, clears the shared EntityManager, reloads the
 * customer, blanks SSP settings that name it, and removes it. The other methods are single-step
 * helpers. They run named bulk JPQL updates or deletes, keyed by one customer id or by a list of
 * ids, empty a customer's collections and merge, or unbind an external AFW enrollment. Calls
 * between methods of this class go directly to this, so the callee's own transaction attribute and
 * interceptors are not applied and the caller's context holds.
 */
package com.dalvavio.mobilecontrol.server.commons.customer;

import com.dalvavio.mobilecontrol.server.commons.afw.AFWOperationFailedException;
import com.dalvavio.mobilecontrol.server.commons.afw.customerenrollment.AndroidForWorkEnrollmentService;
import com.dalvavio.mobilecontrol.server.commons.afw.managedgoogleplayaccount.EnrollmentService;
import com.dalvavio.mobilecontrol.server.commons.appledep.AppleDepDeviceDAO;
import com.dalvavio.mobilecontrol.server.commons.appledep.AppleDepProfileDAO;
import com.dalvavio.mobilecontrol.server.commons.applevpp.applevppuser.AppleVppUserDAO;
import com.dalvavio.mobilecontrol.server.commons.appreputation.AppReputation;
import com.dalvavio.mobilecontrol.server.commons.appreputation.AppReputationDAO;
import com.dalvavio.mobilecontrol.server.commons.autoenrollment.android.AndroidAutoEnrollmentSettingsDAO;
import com.dalvavio.mobilecontrol.server.commons.centralexport.CentralExportDAO;
import com.dalvavio.mobilecontrol.server.commons.centralexport.CentralImportDAO;
import com.dalvavio.mobilecontrol.server.commons.compliance.ComplianceCriteriaSetDAO;
import com.dalvavio.mobilecontrol.server.commons.device.Device;
import com.dalvavio.mobilecontrol.server.commons.device.DeviceDAO;
import com.dalvavio.mobilecontrol.server.commons.devicegroup.DeviceGroup;
import com.dalvavio.mobilecontrol.server.commons.devicegroup.DeviceGroupDAO;
import com.dalvavio.mobilecontrol.server.commons.eventhistory.EventHistoryDAO;
import com.dalvavio.mobilecontrol.server.exception.ConcurrentModificationException;
import com.dalvavio.mobilecontrol.server.commons.exception.ExternalServiceIOException;
import com.dalvavio.mobilecontrol.server.commons.exception.ExternalServicePreconditionException;
import com.dalvavio.mobilecontrol.server.exception.ObjectNotFoundException;
import com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DaoExceptionInterceptor;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodNameInterceptor;
import com.dalvavio.mobilecontrol.server.commons.managedobject.app.AppDAO;
import com.dalvavio.mobilecontrol.server.commons.managedobject.manageddocument.ManagedDocumentDAO;
import com.dalvavio.mobilecontrol.server.commons.managedobject.taskbundle.TaskBundleDAO;
import com.dalvavio.mobilecontrol.server.commons.mdmsystem.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.commons.mdmuser.MdmUserDAO;
import com.dalvavio.mobilecontrol.server.commons.privacyevent.PrivacyEventDAO;
import com.dalvavio.mobilecontrol.server.commons.sspgroupconfig.SspGroupConfigurationDAO;
import com.dalvavio.mobilecontrol.server.commons.sspgroupconfig.SspTextTemplateDAO;
import com.dalvavio.mobilecontrol.server.commons.thirdpartyenrollment.ThirdPartyEnrollmentConfigurationDAO;
import com.dalvavio.mobilecontrol.server.commons.user.User;
import com.dalvavio.mobilecontrol.server.commons.user.UserDAO;
import com.dalvavio.mobilecontrol.server.commons.user.internal.InternalUserGroupDAO;
import com.dalvavio.mobilecontrol.server.commons.usercertificate.UserCertificateDAO;

import java.util.Arrays;
import java.util.List;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;
import javax.interceptor.Interceptors;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;
import javax.persistence.TypedQuery;

import org.jboss.logging.Logger;
import java.util.stream.Collectors;

/**
 * The container keeps no client state between calls. The three interceptors wrap each business
 * method invoked through the container. REQUIRED here is the default for any public method without
 * its own attribute, such as the setters.
 */
@Stateless
@Interceptors({
        DebugMethodCallInterceptor.class,
        DaoExceptionInterceptor.class,
        DebugMethodNameInterceptor.class
})
@TransactionAttribute(TransactionAttributeType.REQUIRED)
public class CustomerDeletionService {
    // Named parameter bound by the single-customer named queries; it must match the parameter name
    // declared in those query definitions.
    private static final String PARAM_CUSTOMER_ID = "customerId";
    // Parameter name used by the device, device group and app reputation queries, including the
    // one that takes a list of device group ids.
    private static final String PARAM1 = "param1";

    // Used only for the AFW unbinding messages; the logger category is taken from CustomerDAO, so
    // these lines appear under that class name.
    private static final Logger LOGGER = Logger.getLogger(CustomerDAO.class);

    // Bound by deleteEntitiesByCustomerIdList and countByCustomerIdList; several other list
    // methods pass the same text as a literal instead of this constant.
    private static final String PARAM_CUSTOMER_ID_LIST = "customerIdList";
    // Transition, privacy event, SSP and third-party list deletes bind their customer id list
    // under this name, not under customerIdList.
    private static final String PARAM_ID_LIST = "idList";

    // Shared by every method of the bean. delete() calls clear() on it, which detaches every
    // entity loaded earlier in the same persistence context, and setEm can replace it when the
    // bean is built without the container.
    @PersistenceContext
    protected EntityManager em;

    // Read and written only by delete(), to blank the SSP preselected and default customer
    // settings when they hold the deleted customer's name.
    @Inject
    protected MdmSystemConfiguration mdmSystemConfiguration;

    @Inject
    private DeviceDAO deviceDAO;

    @Inject
    private UserDAO userDAO;

    @Inject
    private CustomerDAO customerDAO;

    // Legacy AFW enrollment path, used by unbindCustomerAfwAccount only when the managed Google
    // Play accounts check fails.
    @Inject
    private AndroidForWorkEnrollmentService afwEnrollmentService;

    // Checked first in unbindCustomerAfwAccount; if the customer is set up for managed Google Play
    // accounts, this service unenrolls it and the other one is not called.
    @Inject
    private EnrollmentService managedGooglePlayAccountsAfwEnrollmentService;

    @Inject
    private EventHistoryDAO eventHistoryDAO;

    @Inject
    private ComplianceCriteriaSetDAO complianceCriteriaSetDAO;

    @Inject
    private AppReputationDAO appReputationDAO;

    @Inject
    private InternalUserGroupDAO internalUserGroupDAO;

    @Inject
    private UserCertificateDAO userCertificateDAO;

    @Inject
    private ManagedDocumentDAO managedDocumentDAO;

    @Inject
    private AppDAO appDAO;

    @Inject
    private CentralExportDAO centralExportDAO;

    @Inject
    private CentralImportDAO centralImportDAO;

    @Inject
    private AppleVppUserDAO appleVppUserDAO;

    @Inject
    private AndroidAutoEnrollmentSettingsDAO androidAutoEnrollmentSettingsDAO;

    @Inject
    private AppleDepDeviceDAO appleDepDeviceDAO;

    @Inject
    private AppleDepProfileDAO appleDepProfileDAO;

    @Inject
    private TaskBundleDAO taskBundleDAO;

    @Inject
    private SspGroupConfigurationDAO sspGroupConfigurationDAO;

    @Inject
    private SspTextTemplateDAO sspTextTemplateDAO;

    @Inject
    private ThirdPartyEnrollmentConfigurationDAO thirdPartyEnrollmentConfigurationDAO;

    @Inject
    private MdmUserDAO mdmUserDAO;

    @Inject
    private PrivacyEventDAO privacyEventDAO;

    @Inject
    private DeviceGroupDAO deviceGroupDAO;

    // Removes devices first and only then the customer data. SUPPORTS joins a caller's transaction
    // if one exists, otherwise both steps run with none of their own, because the inner calls go
    // to this. If any device deletion throws, the exception propagates and delete() is never
    // reached, so the customer and its other data stay in place.
    @TransactionAttribute(TransactionAttributeType.SUPPORTS)
    public void deleteWithDevices(Long customerId, String modifier, boolean deleteCloudEndpoints, boolean deleteMassData)
            throws ConcurrentModificationException, ObjectNotFoundException, ExternalServiceIOException, PersistenceOperationException, ExternalServicePreconditionException {
        // deleteCloudEndpoints is passed through to each DeviceDAO.delete call; deleteMassData
        // only matters in the second step.
        deleteDevices(customerId, modifier, deleteCloudEndpoints);
        delete(customerId, modifier, deleteMassData);
    }

    // Always runs the full deletion including apps, documents and Apple DEP data. It does not
    // remove devices, which only deleteWithDevices does before calling into the same path.
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public void delete(Long customerId, String modifier) throws ConcurrentModificationException, ObjectNotFoundException {
        delete(customerId, modifier, true);
    }

    /**
     * Deletes all objects related to a given customer.
     *
     * @param customerId the customer which will be deleted.
     * @param modifier the modifier.
     * @param deleteMassData if <code>false</code> objects like apps and documents won't be deleted.
     * @throws ConcurrentModificationException
     * @throws ObjectNotFoundException
     */
    void delete(Long customerId, String modifier, boolean deleteMassData)
            throws ConcurrentModificationException, ObjectNotFoundException {

        // The sequence below runs strictly top to bottom with no error handling. An exception from
        // any DAO call stops it there, and the customer row, deleted last, is left in place.
        appleVppUserDAO.deleteByCustomerId(customerId);

        eventHistoryDAO.deleteByCustomerId(customerId);

        sspGroupConfigurationDAO.deleteSspGroupsByCustomerId(customerId);

        internalUserGroupDAO.deleteByCustomerId(customerId);

        // User properties are removed before the users they belong to; the same
        // properties-then-owner order is kept later for MDM users.
        userDAO.deletePropertiesByCustomerId(customerId);

        userDAO.deleteByCustomerId(customerId);

        // SSP groups were removed above. The SSP enrollment configurations go next, then the group
        // configurations, then the text templates.
        sspGroupConfigurationDAO.deleteSspEnrollmentConfigurationConfigurationsByCustomerId(customerId);

        sspGroupConfigurationDAO.deleteByCustomerId(customerId);

        sspTextTemplateDAO.deleteByCustomerId(customerId);

        // Enrollment packages are removed before the third-party enrollment configurations
        // themselves.
        thirdPartyEnrollmentConfigurationDAO.deleteThirdPartyEnrollmentPackagesByCustomerId(customerId);

        thirdPartyEnrollmentConfigurationDAO.deleteByCustomerId(customerId);

        androidAutoEnrollmentSettingsDAO.deleteByCustomerId(customerId);

        // With deleteMassData true, Apple DEP devices and profiles and all managed objects of the
        // customer are deleted, including app and document links to device groups. With false,
        // only those links to this customer's device groups are removed, so the device group
        // delete below can still run while apps and documents themselves survive.
        if (deleteMassData) {
            // customerId is a Long, and this call and the next select the primitive long overloads
            // by unboxing. A null id therefore throws NullPointerException here, though the
            // earlier DAO calls have already run by then.
            deleteAppleDepEntitiesForCustomer(customerId, modifier);

            // Delete massive data like apps or documents.
            deleteManagedObjectsForCustomer(customerId, modifier);
        } else {
            // A Long argument selects the single-customer overload. It first loads this customer's
            // device groups and then deletes the app and document links that point at them.
            deleteDeviceGroupRelations(customerId);
        }

        // Device groups are removed after the managed objects, because the app and document links
        // to device groups must be dropped first.
        deviceGroupDAO.deleteByCustomerId(customerId);

        // Compliance criteria sets and app reputations follow the device groups. Then come MDM
        // user properties before MDM users, and then privacy events, user certificates and the
        // central export and import records.
        complianceCriteriaSetDAO.deleteByCustomerId(customerId);

        appReputationDAO.deleteByCustomerId(customerId);

        mdmUserDAO.deleteMdmUserPropertiesByCustomerId(customerId);

        mdmUserDAO.deleteByCustomerId(customerId);

        privacyEventDAO.deleteByCustomerId(customerId);

        userCertificateDAO.deleteByCustomerId(customerId);

        centralExportDAO.deleteByCustomerId(customerId);

        centralImportDAO.deleteByCustomerId(customerId);

        // Only the customer's properties go here. The customer row itself is kept until after the
        // persistence context has been cleared.
        customerDAO.deletePropertiesByCustomerId(customerId);


        // WARNING: EntityManager is cleared, so the customer has to be read again!
        em.clear();
        // The DAO deletes above run as bulk statements against the database, so copies held in the
        // persistence context are stale. After clear() the context is empty, and this getById
        // loads the customer again from the database. Any reference to an entity loaded before the
        // clear is now detached.
        Customer customer = customerDAO.getById(customerId);
        // On pre-selected or default customer deletion clear SSP global settings.
        if(customer.getName().equals(mdmSystemConfiguration.getSspPreselectedCustomer())) {
            // The setting is overwritten with an empty string and the modifier is passed on for
            // the change; the default customer setting below is handled the same way on its own.
            mdmSystemConfiguration.setConfiguration("config.ssp.preselectedCustomer", "", modifier);
        }
        if(customer.getName().equals(mdmSystemConfiguration.getSspDefaultCustomer())) {
            mdmSystemConfiguration.setConfiguration("config.ssp.defaultCustomer", "", modifier);
        }

        // Final step: the customer row is removed through the DAO only after every dependent set
        // above has been deleted.
        customerDAO.delete(customer, modifier);
    }

    // Removes managed objects in a fixed order. First come the document and app links to device
    // groups, then app file links and object properties. The four task bundle sets follow, from
    // property revisions down to tasks, then the customer relations and the managed objects. The
    // revision file links, revision properties and revisions come last.
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public void deleteManagedObjectsForCustomer(long customerId, String modifier)
            throws ConcurrentModificationException, ObjectNotFoundException {

        // These two DAO methods take a list, so the single id is wrapped; for customer 7 both
        // receive the one-element list [7].
        managedDocumentDAO.deleteDeviceGroupRelByCustomerIds(Arrays.asList(customerId));
        appDAO.deleteDeviceGroupRelByCustomerIds(Arrays.asList(customerId));
        appDAO.deleteAppFileRelByCustomerId(customerId);
        appDAO.deleteManagedObjectPropertiesByCustomerId(customerId);
        taskBundleDAO.deleteTaskBundleTaskPropertyRevisionsByCustomerId(customerId);
        taskBundleDAO.deleteTaskBundleTaskRevisionsByCustomerId(customerId);
        taskBundleDAO.deleteTaskBundleTaskPropertiesByCustomerId(customerId);
        taskBundleDAO.deleteTaskBundleTasksByCustomerId(customerId);
        // The customer relations are removed before the managed objects, and the revision-side
        // rows only after them.
        appDAO.deleteManagedObjectCustomerRelationsByCustomerId(customerId);
        appDAO.deleteManagedObjectsByCustomerId(customerId);
        appDAO.deleteAppRevisionMdmFileRelationsByCustomerId(customerId);
        appDAO.deleteManagedObjectRevisionPropertiesByCustomerId(customerId);
        appDAO.deleteManagedObjectRevisionsByCustomerId(customerId);
    }

    // Runs the same DAO call that delete() runs, but on its own in a transaction of its own when
    // called through the container.
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public void deleteAndroidAutoEnrollmentSettings(Long customerId) {
        androidAutoEnrollmentSettingsDAO.deleteByCustomerId(customerId);
    }

    // Only user.getUserId() is read from the argument, so a detached instance is enough; a null
    // user throws. When no row has that id the method does nothing, otherwise the managed instance
    // found here is handed to the DAO.
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public void deleteUserWithPreconditions(User user, String modifier) {
        final User found = em.find(User.class, user.getUserId());
        if (found != null) {
            userDAO.delete(found, modifier);
        }
    }

    // The customer is loaded with its properties fetched so the two checks can read them. The
    // managed Google Play accounts check wins: if it matches, only that service is called. If
    // neither check matches, nothing is logged or called.
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public void unbindCustomerAfwAccount(Long customerId) throws PersistenceOperationException {

        Customer customer = customerDAO.getById(customerId, Customer_.customerProperties);

        if (CustomerUtils.isAfwManagedGoogleAccountsConfigured(customer)) {
            // Logged before the external call, so the line appears even if unenrolling then fails.
            LOGGER.info("unbind afw account for " + customer + " neccessary, because of customer deletion");
            try {
                managedGooglePlayAccountsAfwEnrollmentService.unenrollAfw(customer);
            } catch (AFWOperationFailedException e) {
                // AFW failures are rethrown as PersistenceOperationException with the original as
                // cause; under REQUIRED the exception leaves the method.
                throw new PersistenceOperationException("could not unbind afw account of " + customer, e);
            }
        } else if (CustomerUtils.isAfwConfigured(customer)) {
            LOGGER.info("unbind afw account for " + customer + " neccessary, because of customer deletion");
            try {
                afwEnrollmentService.unenrollCustomer(customer);
            } catch (AFWOperationFailedException e) {
                throw new PersistenceOperationException("could not unbind afw account of " + customer, e);
            }
        }
    }

    // Removes customer properties whose keys match the LIKE pattern, so any key beginning with
    // apple.dep. is deleted, and then the customer's DEP devices and profiles.
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public void unbindAppleDep(Customer customer, String modifier) {
        customerDAO.deleteAllPropertiesLike(customer.getCustomerId(), "apple.dep.%");
        deleteAppleDepEntitiesForCustomer(customer.getCustomerId(), modifier);
    }

    // DEP devices are deleted before DEP profiles; both DAO calls take only the customer id.
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public void deleteAppleDepEntitiesForCustomer(long customerId, String modifier) {
        appleDepDeviceDAO.deleteByBustomerId(customerId);
        appleDepProfileDAO.deleteByCustomerId(customerId);
    }

    // Same two deletions as the single-id form, but for several customers at once through named
    // bulk queries that bind customerIdList. Devices go before profiles here too.
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public void deleteAppleDepEntitiesForCustomerIdList(List<Long> customerIdList) {
        Query appleDepDevicesQuery = em.createNamedQuery("AppleDepDevice.deleteByCustomerIdList");
        appleDepDevicesQuery.setParameter("customerIdList", customerIdList);
        appleDepDevicesQuery.executeUpdate();

        Query appleDepProfilesQuery = em.createNamedQuery("AppleDepProfile.deleteByCustomerIdList");
        appleDepProfilesQuery.setParameter("customerIdList", customerIdList);
        appleDepProfilesQuery.executeUpdate();
    }

    /**
     * delete all by customerIdList ManagedDocument.deviceGroups and
     * App.deviceGroups
     *
     * @param customerIdList
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public void deleteDeviceGroupRelations(List<Long> customerIdList) {
        // Document links are removed first, then app links; both DAO calls receive the whole list.
        managedDocumentDAO.deleteDeviceGroupRelByCustomerIds(customerIdList);
        appDAO.deleteDeviceGroupRelByCustomerIds(customerIdList);
    }


    /**
     * delete all by customerIdList AppFiles.
     *
     * @param customerIdList
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public void deleteAppFiles(List<Long> customerIdList) {
        // JPQL bulk deletes such as this one run directly in the database and do not update
        // entities already loaded in the persistence context.
        Query appFilesRelObjectsQuery = em.createNamedQuery("AppFileRel.deleteByCustomerIdList");
        appFilesRelObjectsQuery.setParameter("customerIdList", customerIdList);
        appFilesRelObjectsQuery.executeUpdate();
    }

    /**
     * delete all by customerIdList ManagedObjectProperties.
     *
     * @param customerIdList
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public void deleteManagedObjectProperties(List<Long> customerIdList) {
        // Counterpart of deleteManagedObjectProperties(Long); this list form binds customerIdList,
        // the single form binds customerId.
        Query managedObjectPropertiesQuery = em.createNamedQuery("ManagedObjectProperty.DeleteByCustomerIdList");
        managedObjectPropertiesQuery.setParameter("customerIdList", customerIdList);
        managedObjectPropertiesQuery.executeUpdate();
    }

    /**
     * delete all by customerIdList TaskBundleTaskPropertyRevisions.
     *
     * @param customerIdList
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public void deleteTaskBundleTaskPropertyRevisions(List<Long> customerIdList) {
        // The four task bundle list deletes mirror the single-customer order used in
        // deleteManagedObjectsForCustomer: property revisions, revisions, properties, tasks. Each
        // is a separate method, so the caller sets the order.
        Query tbtprQuery = em.createNamedQuery("TaskBundleTaskPropertyRevision.DeleteByCustomerIdList");
        tbtprQuery.setParameter("customerIdList", customerIdList);
        tbtprQuery.executeUpdate();
    }

    /**
     * delete all by customerIdList TaskBundleTaskRevisions.
     *
     * @param customerIdList
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public void deleteTaskBundleTaskRevisions(List<Long> customerIdList) {
        Query tbtrQuery = em.createNamedQuery("TaskBundleTaskRevision.DeleteByCustomerIdList");
        tbtrQuery.setParameter("customerIdList", customerIdList);
        tbtrQuery.executeUpdate();
    }

    /**
     * delete all by customerIdList TaskBundleTaskProperties.
     *
     * @param customerIdList
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public void deleteTaskBundleTaskProperties(List<Long> customerIdList) {
        Query tbtpQuery = em.createNamedQuery("TaskBundleTaskProperty.DeleteByCustomerIdList");
        tbtpQuery.setParameter("customerIdList", customerIdList);
        tbtpQuery.executeUpdate();
    }

    /**
     * delete all by customerIdList TaskBundleTasks.
     *
     * @param customerIdList
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public void deleteTaskBundleTasks(List<Long> customerIdList) {
        Query tbtQuery = em.createNamedQuery("TaskBundleTask.DeleteByCustomerIdList");
        tbtQuery.setParameter("customerIdList", customerIdList);
        tbtQuery.executeUpdate();
    }

    /**
     * delete all by customerIdList ManagedObjectCustomerRels.
     *
     * @param customerIdList
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public void deleteManagedObjectCustomerRelations(List<Long> customerIdList) {
        // Rows linking managed objects to the listed customers are removed; the managed objects
        // themselves are not touched by this query.
        Query managedObjectsRelQuery = em.createNamedQuery("ManagedObjectCustomerRel.deleteByCustomerIdList");
        managedObjectsRelQuery.setParameter("customerIdList", customerIdList);
        managedObjectsRelQuery.executeUpdate();
    }

    /**
     * delete all by customerIdList AppRevisionFiles.
     *
     * @param customerIdList
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public void deleteAppRevisionMdmFileRelations(List<Long> customerIdList) {
        // Deletes the links between app revisions and their files for the listed customers, in one
        // bulk statement.
        Query apprevisionFilesRelObjectsQuery = em.createNamedQuery("AppRevisionMdmFileRel.deleteByCustomerIdList");
        apprevisionFilesRelObjectsQuery.setParameter("customerIdList", customerIdList);
        apprevisionFilesRelObjectsQuery.executeUpdate();
    }

    /**
     * delete all by customerIdList ManagedObjectRevisionProperty.
     *
     * @param customerIdList
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public void deleteManagedObjectRevisionProperties(List<Long> customerIdList) {
        // Clears the revision properties of managed objects belonging to the listed customers; the
        // revisions remain.
        Query morpQuery = em.createNamedQuery("ManagedObjectRevisionProperty.DeleteByCustomerIdList");
        morpQuery.setParameter("customerIdList", customerIdList);
        morpQuery.executeUpdate();
    }

    /**
     * deletes all assigned objects relating to the given customers
     *
     * @param customerIdList
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public void deleteAllAsignedObjects(List<Long> customerIdList) {
        // Works in two steps: it first selects the ids of assigned objects for the customers, then
        // deletes by those ids. The result is read as Number, so any numeric id type the query
        // returns is accepted.
        TypedQuery<Number> tq = em
                .createNamedQuery("AssignedObject.NQ_SELECT_ALL_IDS_BY_CUSTOMERID_LIST", Number.class);
        tq.setParameter("param1", customerIdList);
        List<Number> ids = tq.getResultList();
        // With no ids found, both deletes are skipped, so an empty list is never bound to their
        // parameters.
        if (!ids.isEmpty()) {
            Query q1;
            // Active assigned objects are deleted before the assigned objects with the same ids;
            // both queries reuse the same id list and the q1 variable.
            q1 = em.createNamedQuery("ActiveAssignedObject.NQ_DELETE_ALL_BY_ASSIGNEDOBJECTID");
            q1.setParameter("param1", ids);
            q1.executeUpdate();

            q1 = em.createNamedQuery("AssignedObject.NQ_DELETE_ALL_BY_ASSIGNEDOBJECTID");
            q1.setParameter("param1", ids);
            q1.executeUpdate();
        }
    }

    /**
     * delete all transition properties for the given customers
     *
     * @param customerIdList
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public void deleteAllTransitionProperties(List<Long> customerIdList) {
        // All transition properties of the listed customers are deleted at once, binding the list
        // under idList.
        Query q1 = em.createNamedQuery("TransitionProperty.delete_all_by_customer_id_list");
        q1.setParameter(PARAM_ID_LIST, customerIdList);
        q1.executeUpdate();
    }

    /**
     * delete all taskbundle transition tasks for the given customers
     *
     * @param customerIdList
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public void deleteAllTaskBundleTransitionTasks(List<Long> customerIdList) {
        // Three statements in a fixed order, all binding the same list under idList. The two
        // update queries run before the task bundle transition tasks are deleted. As their names
        // state, they set the task references in transitions and task bundle transitions to null.
        Query q1 = em.createNamedQuery("Transition.update_set_tb_task_to_null_by_customer_id_list");
        q1.setParameter(PARAM_ID_LIST, customerIdList);
        q1.executeUpdate();
        q1 = em.createNamedQuery("TaskBundleTransition.update_set_tb_task_to_null_by_customer_id_list");
        q1.setParameter(PARAM_ID_LIST, customerIdList);
        q1.executeUpdate();
        q1 = em.createNamedQuery("TaskBundleTransitionTask.delete_all_by_customer_id_list");
        q1.setParameter(PARAM_ID_LIST, customerIdList);
        q1.executeUpdate();
    }

    /**
     * delete all transition histories for the given customers
     *
     * @param customerIdList
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public void deleteAllTransitionHistories(List<Long> customerIdList) {
        // Transition histories for the listed customers are removed in a single bulk delete.
        Query q3 = em.createNamedQuery("TransitionHistory.delete_all_by_customer_id_list");
        q3.setParameter(PARAM_ID_LIST, customerIdList);
        q3.executeUpdate();
    }

    /**
     * delete all taskbundle transitions for the given customers
     *
     * @param customerIdList
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public void deleteAllTaskBundleTransitions(List<Long> customerIdList) {
        // Removes task bundle transitions; the plain transitions have their own method below, and
        // the caller chooses the order.
        Query q4 = em.createNamedQuery("TaskBundleTransition.delete_all_by_customer_id_list");
        q4.setParameter(PARAM_ID_LIST, customerIdList);
        q4.executeUpdate();
    }

    /**
     * delete all transitions for the given customers
     *
     * @param customerIdList
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public void deleteAllTransitions(List<Long> customerIdList) {
        // Deletes the transitions themselves; related properties, tasks and histories each have
        // their own method above.
        Query q5 = em.createNamedQuery("Transition.delete_all_by_customer_id_list");
        q5.setParameter(PARAM_ID_LIST, customerIdList);
        q5.executeUpdate();
    }

    /**
     * delete all privacy events for the given customers
     *
     * @param customerIdList
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public void deleteAllPrivacyEvents(List<Long> customerIdList) {
        // List form of privacy event removal; delete() uses the privacy event DAO for a single
        // customer instead.
        Query q6 = em.createNamedQuery("PrivacyEvent.delete_all_by_customer_id_list");
        q6.setParameter(PARAM_ID_LIST, customerIdList);
        q6.executeUpdate();
    }

    /**
     * delete all SspEnrollmentConfiguration for the given customers
     *
     * @param customerIdList
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public void deleteAllSspEnrollmentConfiguration(List<Long> customerIdList) {
        // List form of SSP enrollment configuration removal; delete() removes these through
        // sspGroupConfigurationDAO for one customer.
        Query q7 = em.createNamedQuery("SspEnrollmentConfiguration.NQ_DELETE_ALL_BY_CUSTOMER_ID_LIST");
        q7.setParameter(PARAM_ID_LIST, customerIdList);
        q7.executeUpdate();
    }

    /**
     * delete all SspGroupConfiguration for the given customers
     *
     * @param customerIdList
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public void deleteAllSspGroupConfigurations(List<Long> customerIdList) {
        // Deletes SSP group configurations for every listed customer at once.
        Query q8 = em.createNamedQuery("SspGroupConfiguration.NQ_DELETE_ALL_BY_CUSTOMER_ID_LIST");
        q8.setParameter(PARAM_ID_LIST, customerIdList);
        q8.executeUpdate();
    }

    /**
     * delete all SspTextTemplates for the given customers
     *
     * @param customerIdList
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public void deleteAllSspTextTemplates(List<Long> customerIdList) {
        // Deletes the SSP text templates of the listed customers.
        Query q9 = em.createNamedQuery("SspTextTemplate.NQ_DELETE_ALL_BY_CUSTOMER_ID_LIST");
        q9.setParameter(PARAM_ID_LIST, customerIdList);
        q9.executeUpdate();
    }

    /**
     * delete all SspGroups for the given customers
     *
     * @param customerIdList
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public void deleteAllSspGroups(List<Long> customerIdList) {
        // Deletes SSP groups for the listed customers; in delete() the groups are removed before
        // the configurations.
        Query q10 = em.createNamedQuery("SspGroup.NQ_DELETE_ALL_BY_CUSTOMER_ID_LIST");
        q10.setParameter(PARAM_ID_LIST, customerIdList);
        q10.executeUpdate();
    }

    /**
     * delete all ThirdPartyEnrollmentConfiguration for the given customers
     *
     * @param customerIdList
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public void deleteAllThirdPartyEnrollmentConfiguration(List<Long> customerIdList) {
        // List form of third-party enrollment configuration removal; in delete() the packages are
        // removed before the configurations.
        Query q7 = em.createNamedQuery("ThirdPartyEnrollmentConfiguration.NQ_DELETE_ALL_BY_CUSTOMER_ID_LIST");
        q7.setParameter(PARAM_ID_LIST, customerIdList);
        q7.executeUpdate();
    }

    /**
     * delete all ThirdPartyEnrollmentPackage for the given customers
     *
     * @param customerIdList
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public void deleteAllThirdPartyEnrollmentPackages(List<Long> customerIdList) {
        // Deletes the third-party enrollment packages for all listed customers.
        Query q8 = em.createNamedQuery("ThirdPartyEnrollmentPackage.NQ_DELETE_ALL_BY_CUSTOMER_ID_LIST");
        q8.setParameter(PARAM_ID_LIST, customerIdList);
        q8.executeUpdate();
    }

    // A generic list delete: the named query must declare a customerIdList parameter. If the count
    // for entityName returns 0, the named query is never executed. Otherwise it runs once as a
    // bulk update.
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public void deleteEntitiesByCustomerIdList(List<Long> customerIdList, String namedQuery, String entityName){

        // The count is run by a direct call to this, so its own NOT_SUPPORTED attribute does not
        // apply here and it runs inside this method's transaction.
        if(countByCustomerIdList(customerIdList, entityName) == 0){
            return;
        }

        Query managedObjectsQuery = em.createNamedQuery(namedQuery);
        managedObjectsQuery.setParameter(PARAM_CUSTOMER_ID_LIST, customerIdList);
        managedObjectsQuery.executeUpdate();
    }

    // Through the container, NOT_SUPPORTED suspends any caller transaction while the count runs.
    @TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
    public long countByCustomerIdList(List<Long> customerIdList, String entityName){
        // entityName is inserted into the JPQL text as is. For an entity name Foo, the query reads
        // select count(*) from Foo ent where ent.customer.customerId in :customerIdList. So the
        // entity needs a customer association with a customerId, or the query fails.
        final TypedQuery<Long> tq = em.createQuery("select count(*) from " + entityName + " ent where ent.customer.customerId in :customerIdList", Long.class);
        tq.setParameter(PARAM_CUSTOMER_ID_LIST, customerIdList);
        // A count query returns exactly one row, so getSingleResult yields the number, 0 when
        // nothing matches.
        return tq.getSingleResult();
    }

    // These setters replace injected collaborators when the bean is built without the container,
    // since the fields are otherwise set only by injection.
    public void setEm(EntityManager em) {
        this.em = em;
    }

    public void setAfwEnrollmentService(AndroidForWorkEnrollmentService afwEnrollmentService) {
        this.afwEnrollmentService = afwEnrollmentService;
    }

    public void setManagedGooglePlayAccountsAfwEnrollmentService(EnrollmentService managedGooglePlayAccountsAfwEnrollmentService) {
        this.managedGooglePlayAccountsAfwEnrollmentService = managedGooglePlayAccountsAfwEnrollmentService;
    }

    public void setDeviceDAO(DeviceDAO deviceDAO) {
        this.deviceDAO = deviceDAO;
    }

    public void setCustomerDAO(CustomerDAO customerDAO){
        this.customerDAO = customerDAO;
    }

    // Delegates to the customer DAO, passing the attributes to fetch through unchanged, as with
    // Customer_.customerProperties elsewhere in this class.
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public Customer getById(final Object id, final Object... singularAttributesToFetch) throws PersistenceOperationException, ObjectNotFoundException {
        return customerDAO.getById(id, singularAttributesToFetch);
    }

    // Loads every device of the customer with one query, then deletes each through the device DAO
    // by id, one call per device. Only the ids of the loaded devices are used. An empty result
    // deletes nothing, and an exception on one device stops the loop for the rest.
    @TransactionAttribute(TransactionAttributeType.SUPPORTS)
    public void deleteDevices(final Long customerId, final String modifier, boolean deleteCloudEndpoints)
            throws ExternalServiceIOException, PersistenceOperationException, ConcurrentModificationException, ObjectNotFoundException, ExternalServicePreconditionException {
        TypedQuery<Device> tqDevices = em.createNamedQuery("Device.selectAll", Device.class);
        tqDevices.setParameter(PARAM1, customerId);

        List<Device> devicesOfCustomer = tqDevices.getResultList();
        for (Device device : devicesOfCustomer) {
            deviceDAO.delete(device.getDeviceId(), modifier, deleteCloudEndpoints);
        }
    }

    // A bulk named delete of the customer's users that bypasses UserDAO; unlike delete(), user
    // properties are not removed first.
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public void deleteUserForced(final Long customerId) {
        em.createNamedQuery("User.deleteByCustomerId").setParameter(PARAM_CUSTOMER_ID, customerId).executeUpdate();
    }

    // Bulk named delete of the customer's Apple VPP users, bypassing AppleVppUserDAO.
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public void deleteAppleVppUserForced(Long customerId) {
        em.createNamedQuery("AppleVppUser.deleteByCustomerId").setParameter(PARAM_CUSTOMER_ID, customerId).executeUpdate();
    }

    // A Customer argument selects this overload; it reads only getCustomerId() and runs named
    // queries directly, devices before profiles, instead of going through the DEP DAOs.
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public void deleteAppleDepEntitiesForCustomer(final Customer customer, final String modifier) {
        Query appleDepDevicesQuery = em.createNamedQuery("AppleDepDevice.deleteByCustomerId");
        appleDepDevicesQuery.setParameter(PARAM_CUSTOMER_ID, customer.getCustomerId());
        appleDepDevicesQuery.executeUpdate();

        Query appleDepProfilesQuery = em.createNamedQuery("AppleDepProfile.deleteByCustomerId");
        appleDepProfilesQuery.setParameter(PARAM_CUSTOMER_ID, customer.getCustomerId());
        appleDepProfilesQuery.executeUpdate();
    }

    // Bulk delete of the customer's device groups. In delete() the app and document links to
    // device groups are dropped before this step, which deleteDeviceGroupRelations(Long) does on
    // its own.
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public void deleteDeviceGroups(final Long customerId) {
        Query dgQuery = em.createNamedQuery("DeviceGroup.deleteByCustomerId");
        dgQuery.setParameter(PARAM_CUSTOMER_ID, customerId);
        dgQuery.executeUpdate();
    }

    // Sets the app reputation reference of the customer's compliance criteria to null, binding the
    // customer id under the same name as PARAM_CUSTOMER_ID. This frees app reputations for
    // deleteAppGroups.
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public void updateAppGroupRelations(final Long customerId) {
        Query query = em.createNamedQuery("ComplianceCriteria.update_by_customer_set_appreputation_to_null");
        query.setParameter("customerId", customerId);
        query.executeUpdate();
    }

    // Bulk delete of the customer's app reputations through a named query.
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public void deleteAppGroups(final Long customerId) {
        Query appRepQuery = em.createNamedQuery("AppReputation.deleteByCustomerId");
        appRepQuery.setParameter(PARAM_CUSTOMER_ID, customerId);
        appRepQuery.executeUpdate();
    }

    // Deletes MDM user properties; delete() removes these before the MDM users, and deleteMdmUsers
    // is the matching next step.
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public void deleteMdmUserProperties(final Long customerId) {
        Query mdmUserPropertyQuery = em.createNamedQuery("MdmUserProperty.deleteByCustomerId");
        mdmUserPropertyQuery.setParameter(PARAM_CUSTOMER_ID, customerId);
        mdmUserPropertyQuery.executeUpdate();
    }

    // Bulk delete of the customer's MDM users.
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public void deleteMdmUsers(final Long customerId) {
        Query mdmUserQuery = em.createNamedQuery("MdmUser.deleteByCustomerId");
        mdmUserQuery.setParameter(PARAM_CUSTOMER_ID, customerId);
        mdmUserQuery.executeUpdate();
    }

    // Bulk delete of the customer's internal user groups through a named query.
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public void deleteInternalUserGroups(final Long customerId) {
        Query intUserGrpQuery = em.createNamedQuery("InternalUserGroup.deleteByCustomerId");
        intUserGrpQuery.setParameter(PARAM_CUSTOMER_ID, customerId);
        intUserGrpQuery.executeUpdate();
    }

    // Each clear method here follows one pattern: load the customer with one collection fetched,
    // empty it in memory, then merge. A null collection is left as is and the customer is still
    // merged. The emptied collection reaches the database at flush according to its mapping.
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public void clearCustomerProperties(final Long customerId) {
        Customer customer = customerDAO.getById(customerId, Customer_.customerProperties);
        if (customer.getCustomerProperties() != null) {
            customer.getCustomerProperties().clear();
        }
        em.merge(customer);
    }

    // Same pattern for the app reputations collection of the customer.
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public void clearAppGroups(final Long customerId) {
        Customer customer = customerDAO.getById(customerId, Customer_.appReputations);
        if (customer.getAppReputations() != null) {
            customer.getAppReputations().clear();
        }
        em.merge(customer);
    }

    // Same pattern for compliance criteria sets.
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public void clearComplianceCriteriaSets(final Long customerId) {
        Customer customer = customerDAO.getById(customerId, Customer_.complianceCriteriaSets);
        if (customer.getComplianceCriteriaSets() != null) {
            customer.getComplianceCriteriaSets().clear();
        }
        em.merge(customer);
    }

    // Same pattern for internal user groups.
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public void clearInternalUserGroups(final Long customerId) {
        Customer customer = customerDAO.getById(customerId, Customer_.internalUserGroups);
        if (customer.getInternalUserGroups() != null) {
            customer.getInternalUserGroups().clear();
        }
        em.merge(customer);
    }

    // Same pattern for MDM users.
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public void clearMdmUsers(final Long customerId) {
        Customer customer = customerDAO.getById(customerId, Customer_.mdmUsers);
        if (customer.getMdmUsers() != null) {
            customer.getMdmUsers().clear();
        }
        em.merge(customer);
    }

    // Same pattern for user certificates.
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public void clearUserCertificates(final Long customerId) {
        Customer customer = customerDAO.getById(customerId, Customer_.userCertificates);
        if (customer.getUserCertificates() != null) {
            customer.getUserCertificates().clear();
        }
        em.merge(customer);
    }

    // Same pattern for users.
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public void clearUsers(final Long customerId) {
        Customer customer = customerDAO.getById(customerId, Customer_.users);
        if (customer.getUsers() != null) {
            customer.getUsers().clear();
        }
        em.merge(customer);
    }

    // Finds every app reputation that lists this customer as assigned and removes the customer
    // from each list. The query results and the customer come from the same persistence context,
    // so the instance removed is the one held in those lists. The changes are flushed at commit
    // without a merge.
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public void removeCustomerFromAssignedAppGroups(final Long customerId) {
        Customer customer = customerDAO.getById(customerId);
        TypedQuery<AppReputation> tqAppReputation = em.createNamedQuery("AppReputation.listByAssignedCustomer", AppReputation.class);
        tqAppReputation.setParameter(PARAM1, customerId);

        final List<AppReputation> appReputationsWithCurrentCustomerAssigned = tqAppReputation.getResultList();
        for (final AppReputation appReputation : appReputationsWithCurrentCustomerAssigned) {
            appReputation.getAssignedCustomers().remove(customer);
        }
    }

    // SUPPORTS joins a caller's transaction if there is one. This calls deleteAllByCustomerId on
    // the event history DAO, while delete() calls deleteByCustomerId.
    @TransactionAttribute(TransactionAttributeType.SUPPORTS)
    public void deleteAllEventHistories(final Long customerId) {
        eventHistoryDAO.deleteAllByCustomerId(customerId);
    }

    // Loads the customer's device groups and collects their ids. It then deletes document links
    // and then app links to those groups. For groups 4 and 9, both queries receive [4, 9]. No
    // groups means both deletes are skipped.
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public void deleteDeviceGroupRelations(final Long customerId) {
        TypedQuery<DeviceGroup> deviceGroupsQuery = em.createNamedQuery("DeviceGroup.selectAll", DeviceGroup.class);
        deviceGroupsQuery.setParameter(PARAM1, customerId);

        List<DeviceGroup> groupList = deviceGroupsQuery.getResultList();

        if (!groupList.isEmpty()) {
            Query managedDocumentDeviceGroupRelQuery = em.createNamedQuery("ManagedDocumentDeviceGroupRel.deleteDeviceGroupRelByDeviceGroupIds");
            managedDocumentDeviceGroupRelQuery.setParameter(PARAM1, groupList.stream().map(d -> d.getDeviceGroupId()).collect(Collectors.toList()));
            managedDocumentDeviceGroupRelQuery.executeUpdate();

            Query appDeviceGroupRelQuery = em.createNamedQuery("AppDeviceGroupRel.deleteDeviceGroupRelByDeviceGroupIds");
            appDeviceGroupRelQuery.setParameter(PARAM1, groupList.stream().map(d -> d.getDeviceGroupId()).collect(Collectors.toList()));
            appDeviceGroupRelQuery.executeUpdate();
        }
    }

    // Single-customer counterparts of the list methods above; each binds customerId and runs one
    // bulk statement, and none enforces an order on its own.
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public void deleteAppFiles(Long customerId) {
        Query appFilesRelObjectsQuery = em.createNamedQuery("AppFileRel.deleteByCustomerId");
        appFilesRelObjectsQuery.setParameter(PARAM_CUSTOMER_ID, customerId);
        appFilesRelObjectsQuery.executeUpdate();
    }

    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public void deleteManagedObjectProperties(Long customerId) {
        Query managedObjectPropertiesQuery = em.createNamedQuery("ManagedObjectProperty.DeleteByCustomerId");
        managedObjectPropertiesQuery.setParameter(PARAM_CUSTOMER_ID, customerId);
        managedObjectPropertiesQuery.executeUpdate();
    }

    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public void deleteTaskBundleTaskPropertyRevisions(Long customerId) {
        Query tbtprQuery = em.createNamedQuery("TaskBundleTaskPropertyRevision.DeleteByCustomerId");
        tbtprQuery.setParameter(PARAM_CUSTOMER_ID, customerId);
        tbtprQuery.executeUpdate();
    }

    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public void deleteTaskBundleTaskRevisions(Long customerId) {
        Query tbtrQuery = em.createNamedQuery("TaskBundleTaskRevision.DeleteByCustomerId");
        tbtrQuery.setParameter(PARAM_CUSTOMER_ID, customerId);
        tbtrQuery.executeUpdate();
    }

    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public void deleteTaskBundleTaskProperties(Long customerId) {
        Query tbtpQuery = em.createNamedQuery("TaskBundleTaskProperty.DeleteByCustomerId");
        tbtpQuery.setParameter(PARAM_CUSTOMER_ID, customerId);
        tbtpQuery.executeUpdate();
    }

    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public void deleteTaskBundleTasks(Long customerId) {
        Query tbtQuery = em.createNamedQuery("TaskBundleTask.DeleteByCustomerId");
        tbtQuery.setParameter(PARAM_CUSTOMER_ID, customerId);
        tbtQuery.executeUpdate();
    }

    // Removes the managed objects of the customer. In deleteManagedObjectsForCustomer, the
    // properties, task bundle tasks and customer relations are deleted before this point.
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public void deleteManagedObjects(Long customerId) {
        Query managedObjectsQuery = em.createNamedQuery("ManagedObject.deleteByCustomerId");
        managedObjectsQuery.setParameter(PARAM_CUSTOMER_ID, customerId);
        managedObjectsQuery.executeUpdate();
    }

    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public void deleteManagedObjectCustomerRelations(Long customerId) {
        Query managedObjectsRelQuery = em.createNamedQuery("ManagedObjectCustomerRel.deleteByCustomerId");
        managedObjectsRelQuery.setParameter(PARAM_CUSTOMER_ID, customerId);
        managedObjectsRelQuery.executeUpdate();
    }

    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public void deleteAppRevisionMdmFileRelations(Long customerId) {
        Query apprevisionFilesRelObjectsQuery = em.createNamedQuery("AppRevisionMdmFileRel.deleteByCustomerId");
        apprevisionFilesRelObjectsQuery.setParameter(PARAM_CUSTOMER_ID, customerId);
        apprevisionFilesRelObjectsQuery.executeUpdate();
    }

    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public void deleteManagedObjectRevisionProperties(Long customerId) {
        Query morpQuery = em.createNamedQuery("ManagedObjectRevisionProperty.DeleteByCustomerId");
        morpQuery.setParameter(PARAM_CUSTOMER_ID, customerId);
        morpQuery.executeUpdate();
    }

    // Removes managed object revisions; in deleteManagedObjectsForCustomer this is the last step,
    // after revision file links and revision properties.
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public void deleteManagedObjectRevisions(Long customerId) {
        Query managedObjectRevisionQuery = em.createNamedQuery("ManagedObjectRevision.deleteByCustomerId");
        managedObjectRevisionQuery.setParameter(PARAM_CUSTOMER_ID, customerId);
        managedObjectRevisionQuery.executeUpdate();
    }

    // Removes the customer entity directly through the EntityManager: no modifier is recorded, and
    // neither the dependent deletes nor the SSP settings reset from delete() take place.
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public void deleteCustomer(Long customerId) {
        Customer customer = customerDAO.getById(customerId);
        em.remove(customer);
    }

    // The user DAO is used by delete() and deleteUserWithPreconditions; this replaces the injected
    // one.
    public void setUserDAO(UserDAO userDAO) {
        this.userDAO = userDAO;
    }

    // The event history DAO is used by delete() and deleteAllEventHistories; this replaces the
    // injected one.
    public void setEventHistoryDAO(EventHistoryDAO eventHistoryDAO) {
        this.eventHistoryDAO = eventHistoryDAO;
    }
}
