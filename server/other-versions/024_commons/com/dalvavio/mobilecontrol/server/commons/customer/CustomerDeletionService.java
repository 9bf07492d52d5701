/*
 * Removes a customer's data from the persistence store, one kind of related record per public
 * method, as a stateless EJB. Most methods run a single named bulk delete or update bound to one
 * customer id or to a list of ids. A few do more than that: they load the customer and empty one
 * of its collections, delete devices one at a time through DeviceDAO, or unbind an Android for
 * Work account through an enrollment service. The methods share only the injected EntityManager
 * and DAOs and keep no state between calls. The order in which record kinds are removed is
 * therefore left wholly to the caller that chains them.
 */
package com.dalvavio.mobilecontrol.server.commons.customer;

import com.dalvavio.mobilecontrol.server.commons.afw.AFWOperationFailedException;
import com.dalvavio.mobilecontrol.server.commons.afw.customerenrollment.AndroidForWorkEnrollmentService;
import com.dalvavio.mobilecontrol.server.commons.afw.managedgoogleplayaccount.EnrollmentService;
import com.dalvavio.mobilecontrol.server.commons.appreputation.AppReputation;
import com.dalvavio.mobilecontrol.server.commons.device.Device;
import com.dalvavio.mobilecontrol.server.commons.device.DeviceDAO;
import com.dalvavio.mobilecontrol.server.commons.devicegroup.DeviceGroup;
import com.dalvavio.mobilecontrol.server.commons.eventhistory.EventHistoryDAO;
import com.dalvavio.mobilecontrol.server.exception.ConcurrentModificationException;
import com.dalvavio.mobilecontrol.server.commons.exception.ExternalServiceIOException;
import com.dalvavio.mobilecontrol.server.commons.exception.ExternalServicePreconditionException;
import com.dalvavio.mobilecontrol.server.exception.ObjectNotFoundException;
import com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DaoExceptionInterceptor;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodNameInterceptor;
import com.dalvavio.mobilecontrol.server.commons.user.User;
import com.dalvavio.mobilecontrol.server.commons.user.UserDAO;

import java.util.List;
import java.util.stream.Collectors;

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

/**
 * The container wraps each business method in the three interceptors, in the listed order. The
 * class-wide REQUIRED default makes a call join the caller's transaction or start one, and the
 * method-level attributes below override it where they differ.
 */
@Stateless
@Interceptors({DebugMethodCallInterceptor.class, DaoExceptionInterceptor.class, DebugMethodNameInterceptor.class})
@TransactionAttribute(TransactionAttributeType.REQUIRED)
public class CustomerDeletionService {

    private static final Logger LOGGER = Logger.getLogger(CustomerDAO.class);
    // These are the named-parameter names bound into the queries, so each query must declare the
    // matching name. For example, queries given PARAM1 expect ":param1", and the transition
    // queries expect ":idList".
    private static final String PARAM1 = "param1";
    private static final String PARAM_CUSTOMER_ID = "customerId";
    private static final String PARAM_CUSTOMER_ID_LIST = "customerIdList";
    private static final String PARAM_ID_LIST = "idList";

    // Every find, bulk query and merge below goes through this one persistence context; setEm can
    // replace it when the class is built outside the container.
    @PersistenceContext
    protected EntityManager em;

    @Inject
    private DeviceDAO deviceDAO;

    @Inject
    private UserDAO userDAO;

    @Inject
    private CustomerDAO customerDAO;

    @Inject
    private AndroidForWorkEnrollmentService afwEnrollmentService;

    @Inject
    private EnrollmentService managedGooglePlayAccountsAfwEnrollmentService;

    @Inject
    private EventHistoryDAO eventHistoryDAO;

    // Delegates to CustomerDAO, passing the fetch attributes on unchanged; any exception comes
    // from the DAO.
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public Customer getById(final Object id, final Object... singularAttributesToFetch) throws PersistenceOperationException, ObjectNotFoundException {
        return customerDAO.getById(id, singularAttributesToFetch);
    }

    // SUPPORTS runs in the caller's transaction if there is one, and with none otherwise. Devices
    // are removed one by one through DeviceDAO rather than by a bulk query, so that DAO's own
    // per-device handling runs for each, with deleteCloudEndpoints passed through.
    @TransactionAttribute(TransactionAttributeType.SUPPORTS)
    public void deleteDevices(final Long customerId, final String modifier, boolean deleteCloudEndpoints)
            throws ExternalServiceIOException, PersistenceOperationException, ConcurrentModificationException, ObjectNotFoundException, ExternalServicePreconditionException {
        TypedQuery<Device> tqDevices = em.createNamedQuery("Device.selectAll", Device.class);
        tqDevices.setParameter(PARAM1, customerId);

        // The full list is read before the first deletion. An exception from one device ends the
        // loop, so the devices after it are not deleted by this call.
        List<Device> devicesOfCustomer = tqDevices.getResultList();
        for (Device device : devicesOfCustomer) {
            deviceDAO.delete(device.getDeviceId(), modifier, deleteCloudEndpoints);
        }
    }

    // Re-reads the user by id, so only an instance known to this persistence context reaches
    // UserDAO. If the row is already gone the call does nothing; the argument itself must be
    // non-null, since getUserId is called on it.
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public void deleteUserWithPreconditions(final User user, final String modifier) {
        final User found = em.find(User.class, user.getUserId());

        if (found != null) {
            userDAO.delete(found, modifier);
        }
    }

    // Bulk delete keyed by customer id. Under JPA, executeUpdate bypasses the persistence context,
    // so User entities already loaded there are neither updated nor detached, and no entity
    // cascades or callbacks run.
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public void deleteUserForced(final Long customerId) {
        em.createNamedQuery("User.deleteByCustomerId").setParameter(PARAM_CUSTOMER_ID, customerId).executeUpdate();
    }

    // Same bulk pattern as deleteUserForced, applied to AppleVppUser rows of the customer.
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public void deleteAppleVppUserForced(Long customerId) {
        em.createNamedQuery("AppleVppUser.deleteByCustomerId").setParameter(PARAM_CUSTOMER_ID, customerId).executeUpdate();
    }

    // Loads the customer with customerProperties requested, then picks at most one unbinding path.
    // The managed Google Play accounts check is tested first, and the plain AFW check only when
    // that one is false; when neither holds, nothing happens.
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public void unbindCustomerAfwAccount(Long customerId) {
        final Customer customer = customerDAO.getById(customerId, Customer_.customerProperties);
        if (CustomerUtils.isAfwManagedGoogleAccountsConfigured(customer)) {
            LOGGER.info("unbind afw account for " + customer + " neccessary, because of customer deletion");
            try {
                managedGooglePlayAccountsAfwEnrollmentService.unenrollAfw(customer);
            } catch (AFWOperationFailedException e) {
                // The checked AFW failure is rethrown wrapped with the customer in the message.
                // PersistenceOperationException must be unchecked, since this method declares no
                // throws clause.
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

    // Reads the id from the customer, so the argument must be non-null. The device query runs
    // before the profile query, both in one transaction.
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public void deleteAppleDepEntitiesForCustomer(final Customer customer, final String modifier) {
        Query appleDepDevicesQuery = em.createNamedQuery("AppleDepDevice.deleteByCustomerId");
        appleDepDevicesQuery.setParameter(PARAM_CUSTOMER_ID, customer.getCustomerId());
        appleDepDevicesQuery.executeUpdate();

        Query appleDepProfilesQuery = em.createNamedQuery("AppleDepProfile.deleteByCustomerId");
        appleDepProfilesQuery.setParameter(PARAM_CUSTOMER_ID, customer.getCustomerId());
        appleDepProfilesQuery.executeUpdate();
    }

    // List form of deleteAppleDepEntitiesForCustomer: the same two steps in the same order, keyed
    // by customerIdList.
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public void deleteAppleDepEntitiesForCustomerIdList(final List<Long> customerIdList) {
        Query appleDepDevicesQuery = em.createNamedQuery("AppleDepDevice.deleteByCustomerIdList");
        appleDepDevicesQuery.setParameter(PARAM_CUSTOMER_ID_LIST, customerIdList);
        appleDepDevicesQuery.executeUpdate();

        Query appleDepProfilesQuery = em.createNamedQuery("AppleDepProfile.deleteByCustomerIdList");
        appleDepProfilesQuery.setParameter(PARAM_CUSTOMER_ID_LIST, customerIdList);
        appleDepProfilesQuery.executeUpdate();
    }

    // deleteDeviceGroupRelations collects group ids by querying DeviceGroup with the customer id.
    // It therefore needs to run while these rows still exist, before this delete.
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public void deleteDeviceGroups(final Long customerId) {
        Query dgQuery = em.createNamedQuery("DeviceGroup.deleteByCustomerId");
        dgQuery.setParameter(PARAM_CUSTOMER_ID, customerId);
        dgQuery.executeUpdate();
    }

    // Bulk update over ComplianceCriteria for the customer. It binds the literal "customerId",
    // which holds the same text as PARAM_CUSTOMER_ID.
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public void updateAppGroupRelations(final Long customerId) {
        Query query = em.createNamedQuery("ComplianceCriteria.update_by_customer_set_appreputation_to_null");
        query.setParameter("customerId", customerId);
        query.executeUpdate();
    }

    // Bulk delete of the customer's AppReputation rows by customer id.
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public void deleteAppGroups(final Long customerId) {
        Query appRepQuery = em.createNamedQuery("AppReputation.deleteByCustomerId");
        appRepQuery.setParameter(PARAM_CUSTOMER_ID, customerId);
        appRepQuery.executeUpdate();
    }

    // Bulk delete of MdmUserProperty rows keyed by customer id.
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public void deleteMdmUserProperties(final Long customerId) {
        Query mdmUserPropertyQuery = em.createNamedQuery("MdmUserProperty.deleteByCustomerId");
        mdmUserPropertyQuery.setParameter(PARAM_CUSTOMER_ID, customerId);
        mdmUserPropertyQuery.executeUpdate();
    }

    // Bulk delete of MdmUser rows keyed by customer id.
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public void deleteMdmUsers(final Long customerId) {
        Query mdmUserQuery = em.createNamedQuery("MdmUser.deleteByCustomerId");
        mdmUserQuery.setParameter(PARAM_CUSTOMER_ID, customerId);
        mdmUserQuery.executeUpdate();
    }

    // Bulk delete of InternalUserGroup rows keyed by customer id.
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public void deleteInternalUserGroups(final Long customerId) {
        Query intUserGrpQuery = em.createNamedQuery("InternalUserGroup.deleteByCustomerId");
        intUserGrpQuery.setParameter(PARAM_CUSTOMER_ID, customerId);
        intUserGrpQuery.executeUpdate();
    }

    // Loads the customer with only customerProperties fetched and empties that collection in
    // memory, leaving a null collection alone. The merge then hands the change to the persistence
    // context, which writes it at flush or commit.
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public void clearCustomerProperties(final Long customerId) {
        Customer customer = customerDAO.getById(customerId, Customer_.customerProperties);
        if (customer.getCustomerProperties() != null) {
            customer.getCustomerProperties().clear();
        }
        em.merge(customer);
    }

    // Same load, clear and merge pattern as clearCustomerProperties, here for appReputations.
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public void clearAppGroups(final Long customerId) {
        Customer customer = customerDAO.getById(customerId, Customer_.appReputations);
        if (customer.getAppReputations() != null) {
            customer.getAppReputations().clear();
        }
        em.merge(customer);
    }

    // Same pattern, for complianceCriteriaSets.
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public void clearComplianceCriteriaSets(final Long customerId) {
        Customer customer = customerDAO.getById(customerId, Customer_.complianceCriteriaSets);
        if (customer.getComplianceCriteriaSets() != null) {
            customer.getComplianceCriteriaSets().clear();
        }
        em.merge(customer);
    }

    // Same pattern, for internalUserGroups.
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public void clearInternalUserGroups(final Long customerId) {
        Customer customer = customerDAO.getById(customerId, Customer_.internalUserGroups);
        if (customer.getInternalUserGroups() != null) {
            customer.getInternalUserGroups().clear();
        }
        em.merge(customer);
    }

    // Same pattern, for mdmUsers.
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public void clearMdmUsers(final Long customerId) {
        Customer customer = customerDAO.getById(customerId, Customer_.mdmUsers);
        if (customer.getMdmUsers() != null) {
            customer.getMdmUsers().clear();
        }
        em.merge(customer);
    }

    // Same pattern, for userCertificates.
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public void clearUserCertificates(final Long customerId) {
        Customer customer = customerDAO.getById(customerId, Customer_.userCertificates);
        if (customer.getUserCertificates() != null) {
            customer.getUserCertificates().clear();
        }
        em.merge(customer);
    }

    // Same pattern, for users.
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public void clearUsers(final Long customerId) {
        Customer customer = customerDAO.getById(customerId, Customer_.users);
        if (customer.getUsers() != null) {
            customer.getUsers().clear();
        }
        em.merge(customer);
    }

    // Works on the other side of the association: it finds the AppReputation entities that list
    // this customer and removes the customer from each assignedCustomers collection. No merge is
    // needed, because query results inside the active transaction are managed, and their changed
    // collections are written at flush.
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

    // SUPPORTS: the delete runs in EventHistoryDAO within the caller's transaction if one exists.
    @TransactionAttribute(TransactionAttributeType.SUPPORTS)
    public void deleteAllEventHistories(final Long customerId) {
        eventHistoryDAO.deleteAllByCustomerId(customerId);
    }

    // Reads the customer's groups as entities and collects their ids. For groups 7 and 9, both
    // relation deletes get the list [7, 9]. With no groups, neither delete query is created, so an
    // empty id list is never bound.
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

    // List form of deleteDeviceGroupRelations. The query returns the group ids directly as Long
    // values, so no DeviceGroup entities are loaded, and an empty result skips both deletes.
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public void deleteDeviceGroupRelations(final List<Long> customerIdList) {
        TypedQuery<Long> deviceGroupsQuery = em.createNamedQuery("DeviceGroup.selectAllIdsByCustomerList", Long.class);
        deviceGroupsQuery.setParameter(PARAM1, customerIdList);

        List<Long> groupIdList = deviceGroupsQuery.getResultList();
        if (!groupIdList.isEmpty()) {
            Query managedDocumentDeviceGroupRelQuery = em.createNamedQuery("ManagedDocumentDeviceGroupRel.deleteDeviceGroupRelByDeviceGroupIds");
            managedDocumentDeviceGroupRelQuery.setParameter(PARAM1, groupIdList);
            managedDocumentDeviceGroupRelQuery.executeUpdate();

            Query appDeviceGroupRelQuery = em.createNamedQuery("AppDeviceGroupRel.deleteDeviceGroupRelByDeviceGroupIds");
            appDeviceGroupRelQuery.setParameter(PARAM1, groupIdList);
            appDeviceGroupRelQuery.executeUpdate();
        }
    }

    // Bulk delete of AppFileRel rows for a single customer id.
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public void deleteAppFiles(Long customerId) {
        Query appFilesRelObjectsQuery = em.createNamedQuery("AppFileRel.deleteByCustomerId");
        appFilesRelObjectsQuery.setParameter(PARAM_CUSTOMER_ID, customerId);
        appFilesRelObjectsQuery.executeUpdate();
    }

    // List form, binding the ids under customerIdList.
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public void deleteAppFiles(List<Long> customerIdList) {
        Query appFilesRelObjectsQuery = em.createNamedQuery("AppFileRel.deleteByCustomerIdList");
        appFilesRelObjectsQuery.setParameter(PARAM_CUSTOMER_ID_LIST, customerIdList);
        appFilesRelObjectsQuery.executeUpdate();
    }

    // Bulk delete of ManagedObjectProperty rows for one customer; the list form follows below.
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public void deleteManagedObjectProperties(Long customerId) {
        Query managedObjectPropertiesQuery = em.createNamedQuery("ManagedObjectProperty.DeleteByCustomerId");
        managedObjectPropertiesQuery.setParameter(PARAM_CUSTOMER_ID, customerId);
        managedObjectPropertiesQuery.executeUpdate();
    }

    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public void deleteManagedObjectProperties(List<Long> customerIdList) {
        Query managedObjectPropertiesQuery = em.createNamedQuery("ManagedObjectProperty.DeleteByCustomerIdList");
        managedObjectPropertiesQuery.setParameter(PARAM_CUSTOMER_ID_LIST, customerIdList);
        managedObjectPropertiesQuery.executeUpdate();
    }

    // Task bundle cleanup comes as single-id and list pairs: property revisions, task revisions,
    // properties, then tasks. Each method is a single query, so the caller sets the order.
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public void deleteTaskBundleTaskPropertyRevisions(Long customerId) {
        Query tbtprQuery = em.createNamedQuery("TaskBundleTaskPropertyRevision.DeleteByCustomerId");
        tbtprQuery.setParameter(PARAM_CUSTOMER_ID, customerId);
        tbtprQuery.executeUpdate();
    }

    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public void deleteTaskBundleTaskPropertyRevisions(List<Long> customerIdList) {
        Query tbtprQuery = em.createNamedQuery("TaskBundleTaskPropertyRevision.DeleteByCustomerIdList");
        tbtprQuery.setParameter(PARAM_CUSTOMER_ID_LIST, customerIdList);
        tbtprQuery.executeUpdate();
    }

    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public void deleteTaskBundleTaskRevisions(Long customerId) {
        Query tbtrQuery = em.createNamedQuery("TaskBundleTaskRevision.DeleteByCustomerId");
        tbtrQuery.setParameter(PARAM_CUSTOMER_ID, customerId);
        tbtrQuery.executeUpdate();
    }

    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public void deleteTaskBundleTaskRevisions(List<Long> customerIdList) {
        Query tbtrQuery = em.createNamedQuery("TaskBundleTaskRevision.DeleteByCustomerIdList");
        tbtrQuery.setParameter(PARAM_CUSTOMER_ID_LIST, customerIdList);
        tbtrQuery.executeUpdate();
    }

    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public void deleteTaskBundleTaskProperties(Long customerId) {
        Query tbtpQuery = em.createNamedQuery("TaskBundleTaskProperty.DeleteByCustomerId");
        tbtpQuery.setParameter(PARAM_CUSTOMER_ID, customerId);
        tbtpQuery.executeUpdate();
    }

    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public void deleteTaskBundleTaskProperties(List<Long> customerIdList) {
        Query tbtpQuery = em.createNamedQuery("TaskBundleTaskProperty.DeleteByCustomerIdList");
        tbtpQuery.setParameter(PARAM_CUSTOMER_ID_LIST, customerIdList);
        tbtpQuery.executeUpdate();
    }

    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public void deleteTaskBundleTasks(Long customerId) {
        Query tbtQuery = em.createNamedQuery("TaskBundleTask.DeleteByCustomerId");
        tbtQuery.setParameter(PARAM_CUSTOMER_ID, customerId);
        tbtQuery.executeUpdate();
    }

    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public void deleteTaskBundleTasks(List<Long> customerIdList) {
        Query tbtQuery = em.createNamedQuery("TaskBundleTask.DeleteByCustomerIdList");
        tbtQuery.setParameter(PARAM_CUSTOMER_ID_LIST, customerIdList);
        tbtQuery.executeUpdate();
    }


    // Bulk delete of ManagedObject rows by customer id; this class has no list form for it.
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public void deleteManagedObjects(Long customerId) {
        Query managedObjectsQuery = em.createNamedQuery("ManagedObject.deleteByCustomerId");
        managedObjectsQuery.setParameter(PARAM_CUSTOMER_ID, customerId);
        managedObjectsQuery.executeUpdate();
    }

    // Bulk delete of ManagedObjectCustomerRel rows for one customer.
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public void deleteManagedObjectCustomerRelations(Long customerId) {
        Query managedObjectsRelQuery = em.createNamedQuery("ManagedObjectCustomerRel.deleteByCustomerId");
        managedObjectsRelQuery.setParameter(PARAM_CUSTOMER_ID, customerId);
        managedObjectsRelQuery.executeUpdate();
    }

    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public void deleteManagedObjectCustomerRelations(List<Long> customerIdList) {
        Query managedObjectsRelQuery = em.createNamedQuery("ManagedObjectCustomerRel.deleteByCustomerIdList");
        managedObjectsRelQuery.setParameter(PARAM_CUSTOMER_ID_LIST, customerIdList);
        managedObjectsRelQuery.executeUpdate();
    }

    // Bulk delete of AppRevisionMdmFileRel rows for one customer; the list form follows.
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public void deleteAppRevisionMdmFileRelations(Long customerId) {
        Query apprevisionFilesRelObjectsQuery = em.createNamedQuery("AppRevisionMdmFileRel.deleteByCustomerId");
        apprevisionFilesRelObjectsQuery.setParameter(PARAM_CUSTOMER_ID, customerId);
        apprevisionFilesRelObjectsQuery.executeUpdate();
    }

    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public void deleteAppRevisionMdmFileRelations(List<Long> customerIdList) {
        Query apprevisionFilesRelObjectsQuery = em.createNamedQuery("AppRevisionMdmFileRel.deleteByCustomerIdList");
        apprevisionFilesRelObjectsQuery.setParameter(PARAM_CUSTOMER_ID_LIST, customerIdList);
        apprevisionFilesRelObjectsQuery.executeUpdate();
    }

    // Bulk delete of ManagedObjectRevisionProperty rows for one customer; the list form follows.
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public void deleteManagedObjectRevisionProperties(Long customerId) {
        Query morpQuery = em.createNamedQuery("ManagedObjectRevisionProperty.DeleteByCustomerId");
        morpQuery.setParameter(PARAM_CUSTOMER_ID, customerId);
        morpQuery.executeUpdate();
    }

    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public void deleteManagedObjectRevisionProperties(List<Long> customerIdList) {
        Query morpQuery = em.createNamedQuery("ManagedObjectRevisionProperty.DeleteByCustomerIdList");
        morpQuery.setParameter(PARAM_CUSTOMER_ID_LIST, customerIdList);
        morpQuery.executeUpdate();
    }

    // Bulk delete of ManagedObjectRevision rows by customer id; this class has no list form for
    // it.
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public void deleteManagedObjectRevisions(Long customerId) {
        Query managedObjectRevisionQuery = em.createNamedQuery("ManagedObjectRevision.deleteByCustomerId");
        managedObjectRevisionQuery.setParameter(PARAM_CUSTOMER_ID, customerId);
        managedObjectRevisionQuery.executeUpdate();
    }

    // Collects the AssignedObject ids for all listed customers first. The ActiveAssignedObject
    // rows matched by those ids are deleted before the AssignedObject rows themselves. For
    // customers [3, 4] owning assigned objects 11 and 12, both deletes receive [11, 12]. With no
    // ids, nothing runs.
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public void deleteAllAsignedObjects(List<Long> customerIdList) {
        TypedQuery<Number> tq = em.createNamedQuery("AssignedObject.NQ_SELECT_ALL_IDS_BY_CUSTOMERID_LIST", Number.class);
        tq.setParameter(PARAM1, customerIdList);
        List<Number> ids = tq.getResultList();
        if (!ids.isEmpty()) {
            Query q1 = em.createNamedQuery("ActiveAssignedObject.NQ_DELETE_ALL_BY_ASSIGNEDOBJECTID");
            q1.setParameter(PARAM1, ids);
            q1.executeUpdate();

            Query q2 = em.createNamedQuery("AssignedObject.NQ_DELETE_ALL_BY_ASSIGNEDOBJECTID");
            q2.setParameter(PARAM1, ids);
            q2.executeUpdate();
        }
    }

    // The five transition methods each run one bulk delete and bind the list under "idList", not
    // "customerIdList" as the other list methods do.
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public void deleteAllTransitionProperties(List<Long> customerIdList) {
        Query q1 = em.createNamedQuery("TransitionProperty.delete_all_by_customer_id_list");
        q1.setParameter(PARAM_ID_LIST, customerIdList);
        q1.executeUpdate();
    }

    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public void deleteAllTaskBundleTransitionTasks(List<Long> customerIdList) {
        Query q2 = em.createNamedQuery("TaskBundleTransitionTask.delete_all_by_customer_id_list");
        q2.setParameter(PARAM_ID_LIST, customerIdList);
        q2.executeUpdate();
    }

    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public void deleteAllTransitionHistories(List<Long> customerIdList) {
        Query q3 = em.createNamedQuery("TransitionHistory.delete_all_by_customer_id_list");
        q3.setParameter(PARAM_ID_LIST, customerIdList);
        q3.executeUpdate();
    }

    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public void deleteAllTaskBundleTransitions(List<Long> customerIdList) {
        Query q4 = em.createNamedQuery("TaskBundleTransition.delete_all_by_customer_id_list");
        q4.setParameter(PARAM_ID_LIST, customerIdList);
        q4.executeUpdate();
    }

    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public void deleteAllTransitions(List<Long> customerIdList) {
        Query q5 = em.createNamedQuery("Transition.delete_all_by_customer_id_list");
        q5.setParameter(PARAM_ID_LIST, customerIdList);
        q5.executeUpdate();
    }


    // Unlike the bulk queries, em.remove goes through the persistence context, so the entity's
    // mapped cascades and lifecycle callbacks apply to the customer row.
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public void deleteCustomer(Long customerId) {
        Customer customer = customerDAO.getById(customerId);
        em.remove(customer);
    }

    // Generic list delete. namedQuery must declare ":customerIdList", and entityName must be an
    // entity reachable as ent.customer.customerId, because the count query navigates that path. A
    // count of 0 returns before the named query is created.
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public void deleteEntitiesByCustomerIdList(List<Long> customerIdList, String namedQuery, String entityName) {
        // This call goes straight to this instance, not through the container, so
        // countByCustomerIdList runs here in the current transaction without its own attribute or
        // the interceptors.
        if (countByCustomerIdList(customerIdList, entityName) == 0) {
            return;
        }
        Query managedObjectsQuery = em.createNamedQuery(namedQuery);
        managedObjectsQuery.setParameter(PARAM_CUSTOMER_ID_LIST, customerIdList);
        managedObjectsQuery.executeUpdate();
    }

    // Builds the JPQL text by inserting entityName and binds the ids. Invoked through the
    // container, NOT_SUPPORTED suspends any caller transaction, so the count runs outside it.
    @TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
    public long countByCustomerIdList(final List<Long> customerIdList, final String entityName) {
        TypedQuery<Long> tq = em.createQuery("select count(*) from " + entityName + " ent where ent.customer.customerId in :customerIdList", Long.class);
        tq.setParameter("customerIdList", customerIdList);
        return tq.getSingleResult();
    }

    // The setters let code outside the container supply each dependency that injection would
    // otherwise set.
    public void setCustomerDAO(CustomerDAO customerDAO) {
        this.customerDAO = customerDAO;
    }

    public void setEm(EntityManager em) {
        this.em = em;
    }

    public void setUserDAO(UserDAO userDAO) {
        this.userDAO = userDAO;
    }

    public void setEventHistoryDAO(EventHistoryDAO eventHistoryDAO) {
        this.eventHistoryDAO = eventHistoryDAO;
    }

    public void setDeviceDAO(DeviceDAO deviceDAO) {
        this.deviceDAO = deviceDAO;
    }

    public void setAfwEnrollmentService(AndroidForWorkEnrollmentService afwEnrollmentService) {
        this.afwEnrollmentService = afwEnrollmentService;
    }

    public void setManagedGooglePlayAccountsAfwEnrollmentService(EnrollmentService managedGooglePlayAccountsAfwEnrollmentService) {
        this.managedGooglePlayAccountsAfwEnrollmentService = managedGooglePlayAccountsAfwEnrollmentService;
    }

}
