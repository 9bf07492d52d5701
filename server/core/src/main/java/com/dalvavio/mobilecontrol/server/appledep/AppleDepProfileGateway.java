/*
 * Stores and queries DEP profiles through the JPA entity manager. Methods run without a
 * transaction by default; save opens its own new transaction, delete and getAssignedDevices join
 * or start one, and the lookups marked SUPPORTS use the caller's transaction if there is one.
 * Saving fills the audit fields and a default device group before choosing between persist and
 * merge. Deleting first detaches the profile from every assigned device.
 */
package com.dalvavio.mobilecontrol.server.appledep;

import com.dalvavio.mobilecontrol.server.appledep.entity.AppleDepDevice;
import com.dalvavio.mobilecontrol.server.appledep.entity.AppleDepProfile;
import com.dalvavio.mobilecontrol.server.customer.Customer;
import com.dalvavio.mobilecontrol.server.devicegroup.DeviceGroupList;
import com.dalvavio.mobilecontrol.server.exception.ConcurrentModificationException;
import com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException;
import com.dalvavio.mobilecontrol.server.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.interceptors.GatewayExceptionInterceptor;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;
import javax.interceptor.Interceptors;
import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.PersistenceContext;
import javax.persistence.TypedQuery;

import org.jboss.logging.Logger;

/**
 * Gateway for apple dep profiles
 *
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors({
        DebugMethodCallInterceptor.class,
        GatewayExceptionInterceptor.class
})
public class AppleDepProfileGateway implements Serializable {

    private static final long serialVersionUID = -8108757790067990692L;

    @PersistenceContext private EntityManager em;
    @EJB private DeviceGroupList deviceGroupList;

    @Inject private Logger logger;

    // Returns null for a null UUID and for no match; query errors, including more than one match,
    // are thrown.
    @TransactionAttribute(TransactionAttributeType.SUPPORTS)
    public AppleDepProfile findByUUID(final String uuid) {
        if (uuid != null) {
            try {
                TypedQuery<AppleDepProfile> tq = em.createNamedQuery("AppleDepProfile.getByUUID", AppleDepProfile.class);
                tq.setParameter("param1", uuid);
                return tq.getSingleResult();
            } catch (NoResultException e) {
                return null;
            }
        }
        else {
            return null;
        }
    }

    /**
     * reading apple dep profiles of the given customer
     *
     * @return List<AppleDepProfile>
     *
     * @throws PersistenceOperationException
     * @throws com.dalvavio.mobilecontrol.server.exception.ConcurrentModificationException
     */
    public List<AppleDepProfile> list(final Long customerId) throws PersistenceOperationException, ConcurrentModificationException {

        // Runs the same named query with the same parameter as listByCustomer; this variant only
        // adds the declared checked exceptions.
        TypedQuery<AppleDepProfile> tq = em.createNamedQuery("AppleDepProfile.selectAllByCustomer", AppleDepProfile.class);
        tq.setParameter("customerId", customerId);
        return tq.getResultList();
    }

    // REQUIRES_NEW commits the save on its own, independent of any transaction the caller holds,
    // so a later rollback in the caller does not undo it.
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void save(final AppleDepProfile appleDepProfile, final String modifier) {

        if (appleDepProfile.getDeviceGroup() == null) {
            // Takes the first device group listed for the profile's customer. The profile must
            // have a customer, and a customer with no device groups makes get(0) throw
            // IndexOutOfBoundsException.
            appleDepProfile.setDeviceGroup(deviceGroupList.list(appleDepProfile.getCustomer().getCustomerId()).get(0));
        }
        // A null id marks a profile that was never stored: it is persisted with insert fields.
        // Otherwise merge copies its state onto a managed instance, and the passed object stays
        // detached.
        if (appleDepProfile.getProfileId() == null) {
            appleDepProfile.setInsertedBy(modifier);
            appleDepProfile.setInsertDate(new Date());
            em.persist(appleDepProfile);
        }
        else {
            appleDepProfile.setUpdatedBy(modifier);
            appleDepProfile.setUpdateDate(new Date());
            em.merge(appleDepProfile);
        }
    }

    @TransactionAttribute(TransactionAttributeType.SUPPORTS)
    public Customer loadCustomer(final Long customerId) {
        // em.find returns null when no customer has this id.
        return em.find(Customer.class, customerId);
    }

    public List<AppleDepProfile> listByCustomer(final Long customerId) {
        final TypedQuery<AppleDepProfile> tq = em.createNamedQuery("AppleDepProfile.selectAllByCustomer", AppleDepProfile.class);
        tq.setParameter("customerId", customerId);
        return tq.getResultList();
    }

    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public void delete(final AppleDepProfile profile, final String userName) {
        // Reloads by id so that a detached argument can be passed. An id with no stored profile
        // makes the method do nothing.
        final AppleDepProfile toBeDeleted = em.find(AppleDepProfile.class, profile.getProfileId());

        if (toBeDeleted != null) {
            // Each assigned device loses its profile link, is marked "removed" and has its assign
            // and push times cleared, so no device still refers to the profile when it is removed.
            for (AppleDepDevice device : toBeDeleted.getDepDevices()) {
                device.setDepProfile(null);
                device.setProfileStatus("removed");
                device.setProfileAssignTime(null);
                device.setProfilePushTime(null);
                device.setUpdatedBy(userName);
                device.setUpdateDate(new Date());
                em.merge(device);
            }

            toBeDeleted.setUpdatedBy(userName);
            em.remove(toBeDeleted);
        }
    }

    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public List<AppleDepDevice> getAssignedDevices(final AppleDepProfile profile) {
        try {
            // An id with no stored profile makes em.find return null, and the NullPointerException
            // is logged and rethrown.
            List<AppleDepDevice> rtnList = em.find(AppleDepProfile.class, profile.getProfileId()).getDepDevices();
            // Calling size() forces the lazy device collection to load while the transaction is
            // open, so the caller can still iterate it after the entities are detached on return.
            rtnList.size();  // touch all objects
            return rtnList;
        } catch (Exception e) {
            logger.error(e);
            throw e;
        }
    }

    public Number countDevices(final String profileUUID) {
        // Number is used as the result type because the numeric type of a count result depends on
        // the persistence provider; callers convert it, as countAssignedDevices does with
        // longValue().
        final TypedQuery<Number> tq = em.createNamedQuery("AppleDepDevice.countByProfile", Number.class);
        tq.setParameter("param1",profileUUID);
        return tq.getSingleResult();
    }
}
