/*
 * Base data access for user entities that removes a user together with records that depend on it.
 * The public delete merges the given user with update info and removes it in a transaction of its
 * own. deleteConditional first handles the user's devices according to a customer setting and then
 * removes the user the same way. Both run the EventHistory update query with the removed user's id
 * only after the user itself has been removed.
 */
package com.dalvavio.mobilecontrol.server.commons.user;

import com.dalvavio.mobilecontrol.server.commons.applevpp.AppleVppUserDeleteInterceptor;
import com.dalvavio.mobilecontrol.server.commons.customer.Customer;
import com.dalvavio.mobilecontrol.server.commons.device.Device;
import com.dalvavio.mobilecontrol.server.commons.device.DeviceDAO;
import com.dalvavio.mobilecontrol.server.exception.ConcurrentModificationException;
import com.dalvavio.mobilecontrol.server.exception.NonUniqueException;
import com.dalvavio.mobilecontrol.server.exception.ObjectNotFoundException;
import com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException;
import com.dalvavio.mobilecontrol.server.commons.interceptors.ModifierParamater;
import com.dalvavio.mobilecontrol.server.commons.jpa.AbstractDAO;
import com.dalvavio.mobilecontrol.server.commons.transition.TransitionCreator;
import com.dalvavio.mobilecontrol.server.commons.transitionwizard.DeviceDecommissionWizard;

import java.util.Date;

import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;
import javax.interceptor.Interceptors;
import javax.persistence.NoResultException;
import javax.persistence.TypedQuery;

public abstract class AbstractUserDAO<T extends User> extends AbstractDAO<T> {

    /**
     * Message of the PersistenceOperationException raised when the retried deletion of one of the
     * user's devices fails a second time.
     */
    private static final String COULD_NOT_DELETE_CLOUD_USER_BECAUSE_DELETION_OF_USERS_DEVICE_FAILED = "could not delete cloud user because deletion of users device failed";

    @Inject
    DeviceDAO deviceDao;

    @Inject
    DeviceDecommissionWizard deviceDecommissionWizard;

    @Override
    abstract protected Class<T> getType();

    /**
     * REQUIRES_NEW runs the removal in its own transaction, suspending any transaction of the
     * caller, so it commits or rolls back on its own; AppleVppUserDeleteInterceptor is applied
     * around every call.
     */
    @TransactionAttribute(value = TransactionAttributeType.REQUIRES_NEW)
    @Interceptors({AppleVppUserDeleteInterceptor.class})
    public void delete(T entityWithId, @ModifierParamater String modifier) throws PersistenceOperationException, ConcurrentModificationException, ObjectNotFoundException {

        em.remove(setUpdateInfoAndMerge(entityWithId, modifier));
        // Bound to the id of the passed entity rather than the merged copy; merge keeps the
        // identity, so both carry the same id.
        em.createNamedQuery("EventHistory.update_set_user_null_by_user_id").setParameter("param1", entityWithId.getId()).executeUpdate();
    }

    public String getUserProperty(Long userId, Long customerId, String propertyKey) throws PersistenceOperationException, ObjectNotFoundException, NonUniqueException {
        TypedQuery<String> query = em.createNamedQuery("UserProperty.selectValueByUserAndKey", String.class);
        query.setParameter("customerId", customerId);
        query.setParameter("userId", userId);
        query.setParameter("propertyKey", propertyKey);
        // getSingleResult throws the JPA NoResultException when no property matches the customer,
        // user and key, and NonUniqueResultException when several do.
        return query.getSingleResult();

    }

    /**
     * Check customer settings and delete user respective of settings
     *
     * @param modifier The name of the user doing the UserDeletion
     */
    protected void deleteConditional(String modifier, User userToBeDeleted){

        Customer customer = userToBeDeleted.getCustomer();

        // If the value is null or any other string, neither equals check below matches, and the
        // final branch only unlinks the devices.
        String userDeletionBehavoir = customer.getPropertyValue("user.deletion.behavior");

        if ("delete.device".equals(userDeletionBehavoir)) {
            // delete all associated devices
            for (Device device : userToBeDeleted.getDevices()) {
                try {
                    deviceDao.delete(device.getDeviceId(), modifier, true, false, true);
                    // Flushing after each device makes a failing delete surface here, inside the
                    // try, rather than at commit time where it could no longer be retried per
                    // device.
                    em.flush(); // force sync to db
                } catch (ObjectNotFoundException onfe) {
                    // device no longer exists -> nothing to delete
                } catch (Exception cme) {
                    // Any failure other than ObjectNotFoundException gets exactly one retry of the
                    // same delete; a first attempt that fails and a second that succeeds lets the
                    // loop go on to the next device.
                    try {
                        deviceDao.delete(device.getDeviceId(), modifier, true, false, true);
                        em.flush(); // force sync to db
                    } catch (ObjectNotFoundException | NoResultException e2) {
                        // second catch since it can occur that any inconsistency in the database has causes
                        // that the device cannot be removed (depending on location where ObjectNotFoundException is thrown)
                        // -> surpress this exception since it does not cause any problems
                    } catch (Exception e2) {
                        // A second failure of any other kind propagates out of the method, so the
                        // user is not removed by the steps below.
                        throw new PersistenceOperationException(COULD_NOT_DELETE_CLOUD_USER_BECAUSE_DELETION_OF_USERS_DEVICE_FAILED, e2);
                    }
                }
            }
            // Emptying the collection keeps the merged user from still referring to the devices
            // deleted above.
            userToBeDeleted.getDevices().clear();
        } else if ("decomission.device".equals(userDeletionBehavoir)) {

            for (Device d : userToBeDeleted.getDevices()) {
                // Each device is decommissioned with the current time and the system as transition
                // creator, then unlinked from the user.
                deviceDecommissionWizard.decommissionDevice(d.getDeviceId(), new Date(), customer.getCustomerId(), modifier, TransitionCreator.system);
                d.setUser(null);
            }
        } else {
            // only remove association between device and user
            for (Device d : userToBeDeleted.getDevices()) {
                d.setUser(null);
            }
        }
        userToBeDeleted.setUpdatedBy(modifier);
        userToBeDeleted.setUpdateDate(new Date());
        // Update info is set by hand before merging; the managed copy returned by merge is what
        // gets removed, since JPA remove needs a managed instance.
        em.remove(em.merge(userToBeDeleted));
        em.createNamedQuery("EventHistory.update_set_user_null_by_user_id").setParameter("param1", userToBeDeleted.getId()).executeUpdate();
    }

    public DeviceDAO getDeviceDao() {
        return deviceDao;
    }

    /**
     * Lets the device DAO be supplied directly, replacing the injected one.
     */
    public void setDeviceDao(DeviceDAO deviceDao) {
        this.deviceDao = deviceDao;
    }
}
