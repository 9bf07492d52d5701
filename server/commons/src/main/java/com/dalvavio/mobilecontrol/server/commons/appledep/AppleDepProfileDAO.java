package com.dalvavio.mobilecontrol.server.commons.appledep;

import com.dalvavio.mobilecontrol.server.commons.customer.Customer;
import com.dalvavio.mobilecontrol.server.commons.devicegroup.DeviceGroupDAO;
import com.dalvavio.mobilecontrol.server.exception.ConcurrentModificationException;
import com.dalvavio.mobilecontrol.server.exception.NonUniqueException;
import com.dalvavio.mobilecontrol.server.exception.ObjectNotFoundException;
import com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DaoExceptionInterceptor;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.jpa.AbstractDAO;
import com.dalvavio.mobilecontrol.server.commons.managedobject.taskbundle.TaskBundle;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;
import javax.interceptor.Interceptors;
import javax.persistence.NoResultException;
import javax.persistence.Query;
import javax.persistence.TypedQuery;

import org.jboss.logging.Logger;

/**
 * The class default is NOT_SUPPORTED, so methods without their own attribute run outside any
 * transaction. list, listByCustomer and the count methods therefore do not join the caller's
 * transaction.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors({DebugMethodCallInterceptor.class, DaoExceptionInterceptor.class})
public class AppleDepProfileDAO extends AbstractDAO<AppleDepProfile> {

    private static final Logger LOGGER_SUB = Logger.getLogger(AppleDepProfileDAO.class);

    @Inject
    private DeviceGroupDAO deviceGroupDAO;

    @Inject
    private AppleDepDeviceDAO appleDepDeviceDAO;

    /**
     * Find the DEP profile by UUID
     *
     * @param uuid The UUID
     * @return The profile or null if not found
     */
    @TransactionAttribute(TransactionAttributeType.SUPPORTS)
    public AppleDepProfile findByUUID(String uuid) {
        // A null UUID returns null without running a query.
        if (uuid != null) {
            try {
                TypedQuery<AppleDepProfile> tq = em.createNamedQuery(
                    AppleDepProfile.NQ_GET_BY_UUID, AppleDepProfile.class);
                tq.setParameter("param1", uuid);
                return tq.getSingleResult();
            } catch (NoResultException e) {
                // No match is logged at debug level only and turned into a null return; query
                // errors, including more than one match, are thrown.
                LOGGER_SUB.debug(e);
            }
        }
        return null;
    }

    /**
     * Collect all registered profiles of the given customer
     *
     * @param customerId The customer id
     * @return The complete list
     * @throws PersistenceOperationException
     */
    public List<AppleDepProfile> list(Long customerId) throws PersistenceOperationException {
        // Runs the same query as listByCustomer, ordered by profile name.
        TypedQuery<AppleDepProfile> tq = em.createNamedQuery(AppleDepProfile.NQ_SELECT_ALL_BY_CUSTOMER,
            AppleDepProfile.class);
        tq.setParameter("customerId", customerId);

        return tq.getResultList();
    }

    /**
     * Create or update profile.
     *
     * @param appleDepProfile The profile to persist or update
     * @param modifier The user name
     * @return The persisted entity
     *
     * @throws PersistenceOperationException
     * @throws ConcurrentModificationException
     * @throws ObjectNotFoundException
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public AppleDepProfile save(AppleDepProfile appleDepProfile, String modifier) throws PersistenceOperationException,
        ConcurrentModificationException, ObjectNotFoundException {
        // Requires a customer to be set. If no group was chosen, the first group that
        // deviceGroupDAO.list returns for the customer becomes the default, so the customer needs
        // at least one group.
        if (appleDepProfile.getDeviceGroup() == null) {
            appleDepProfile.setDeviceGroup(deviceGroupDAO.list(appleDepProfile.getCustomer().getCustomerId()).get(0));
        }
        // REQUIRES_NEW commits this save on its own. A rollback in the caller does not undo it.
        return super.persistOrMerge(appleDepProfile, modifier);
    }

    @TransactionAttribute(TransactionAttributeType.SUPPORTS)
    public Customer loadCustomer(Long customerId) throws PersistenceOperationException {
        // Returns null when no customer has this id.
        return em.find(Customer.class, customerId);
    }

    /**
     * Returns an empty list if customer id is not found.
     *
     * @param customerId
     * @return
     * @throws PersistenceOperationException
     */
    public List<AppleDepProfile> listByCustomer(Long customerId) throws PersistenceOperationException {
        TypedQuery<AppleDepProfile> tq = em.createNamedQuery(AppleDepProfile.NQ_SELECT_ALL_BY_CUSTOMER,
            AppleDepProfile.class);
        tq.setParameter("customerId", customerId);

        return tq.getResultList();
    }

    /**
     * Delete a complete profile including all its assignments
     *
     * @param profile
     * @throws PersistenceOperationException
     * @throws ConcurrentModificationException
     * @throws ObjectNotFoundException
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public void delete(AppleDepProfile profile, String userName)
        throws PersistenceOperationException, ConcurrentModificationException, ObjectNotFoundException {
        // Reloads by id, so a detached profile can be passed in. If the profile is already gone,
        // nothing happens.
        AppleDepProfile toBeDeleted = em.find(AppleDepProfile.class, profile.getProfileId());
        if (toBeDeleted != null) {
            // Each device owns the link to its profile, so every device is unlinked and saved
            // first. Its status becomes "removed" and both profile times are cleared.
            for (AppleDepDevice device : toBeDeleted.getDepDevices()) {
                device.setDepProfile(null);
                device.setProfileStatus("removed");
                device.setProfileAssignTime(null);
                device.setProfilePushTime(null);
                appleDepDeviceDAO.save(device, userName);
            }
            // Update info is recorded with the deleting user before the entity is removed.
            setUpdateInfo(toBeDeleted, userName);
            em.remove(toBeDeleted);
        }
    }

    /**
     * Fetch the assigned devices, initialised within the transaction so that the set can still be accessed after
     * the objects are detached. Useful for UI
     *
     * @param profile
     * @return
     * @throws PersistenceOperationException
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public Set<AppleDepDevice> getAssignedDevices(AppleDepProfile profile) throws PersistenceOperationException {
        try {
            // A null id or a missing profile fails here; the error is logged and passed on to the
            // caller.
            Set<AppleDepDevice> rtnList = em.find(AppleDepProfile.class, profile.getProfileId()).getDepDevices();

            // We touch the objects within the transaction to load the full objects and avoid lazy initialisation
            // later after leaving the transaction
            rtnList.size();

            return rtnList;
        } catch (Exception e) {
            LOGGER_SUB.error(e);
            throw e;
        }
    }

    /**
     * The number of devices that have been assigned to this profile.
     *
     * @param profileUUID
     * @return The number of devices of this profile
     * @throws PersistenceOperationException
     */
    public Number countDevices(String profileUUID) throws PersistenceOperationException {
        // Uses a named query declared under the AppleDepDevice name, matched on the profile UUID.
        TypedQuery<Number> tq = em.createNamedQuery("AppleDepDevice.countByProfile", Number.class);
        tq.setParameter("param1", profileUUID);
        return tq.getSingleResult();
    }

    /**
     * Collect the server token for the given customer.
     *
     * @param customerId The customer id
     * @return The token
     * @throws PersistenceOperationException
     */
    public String getServerToken(Long customerId)
        throws PersistenceOperationException, ObjectNotFoundException, NonUniqueException {
        // Reads the customer property stored under the key apple.dep.serverToken. getSingleResult
        // fails when the customer has no such property or has more than one.
        TypedQuery<String> cpTq = em.createNamedQuery("CustomerProperty.selectValueByCustomerAndKey",
            String.class);
        cpTq.setParameter("param1", customerId);
        cpTq.setParameter("param2", "apple.dep.serverToken");
        return cpTq.getSingleResult();
    }

    @Override
    protected Class<AppleDepProfile> getType() {
        return AppleDepProfile.class;
    }

    /**
     * Return the number of profiles that reference the given {@link TaskBundle}.
     *
     * @param taskBundle the {@link TaskBundle}
     * @return number of profiles referencing the {@link TaskBundle}
     * @throws PersistenceOperationException
     */
    public Number countProfilesWithReferencedTaskBundle(TaskBundle taskBundle) throws PersistenceOperationException {
        TypedQuery<Number> tq = em.createNamedQuery(AppleDepProfile.NQ_COUNT_BY_TASK_BUNDLE_ID,
            Number.class);
        // Binds getId(), while listByReferencedTaskBundle binds getManagedObjectId() and returns
        // early when it is null.
        tq.setParameter("param1", taskBundle.getId());
        return tq.getSingleResult();
    }

    /**
     * Return the profiles that reference the given {@link TaskBundle}.
     *
     * @param taskBundle the {@link TaskBundle}
     * @return profiles referencing the {@link TaskBundle}
     * @throws PersistenceOperationException
     */
    public List<AppleDepProfile> listByReferencedTaskBundle(TaskBundle taskBundle) throws
        PersistenceOperationException {
        // A task bundle that was never stored cannot be referenced, so an empty list is returned
        // without a query.
        if (taskBundle.getManagedObjectId() == null) {
            return Collections.emptyList();
        }
        TypedQuery<AppleDepProfile> tqDep =
            em.createNamedQuery(AppleDepProfile.NQ_SELECT_ALL_BY_TASK_BUNDLE_ID,
                AppleDepProfile.class);
        tqDep.setParameter("param1", taskBundle.getManagedObjectId());
        return tqDep.getResultList();
    }

    // Bulk delete; called after the customer's DEP devices are gone, so no device refers to these
    // profiles any more.
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public void deleteByCustomerId(final long customerId) {
        final Query appleDepProfilesQuery = em.createNamedQuery(AppleDepProfile.NQ_DELETE_BY_CUSTOMER_ID);
        appleDepProfilesQuery.setParameter("customerId", customerId);
        appleDepProfilesQuery.executeUpdate();
    }

}
