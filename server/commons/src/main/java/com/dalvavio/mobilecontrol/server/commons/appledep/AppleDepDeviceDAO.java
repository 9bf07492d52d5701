/*
 * Reads and writes AppleDepDevice rows, a device's profile link and customer properties through
 * the entity manager em inherited from AbstractDAO. The class default NOT_SUPPORTED is overridden
 * per method: lookups use SUPPORTS and join a caller's transaction when there is one, writes use
 * REQUIRED, and the methods marked REQUIRES_NEW commit on their own. assignProfileToDevices links
 * or unlinks a profile for a batch of serial numbers via listBySerialNumbersAndCustomerId and the
 * base class merge helper. removeProfileFromDevices reuses it with no profile.
 */
package com.dalvavio.mobilecontrol.server.commons.appledep;

import com.dalvavio.mobilecontrol.server.commons.customer.Customer;
import com.dalvavio.mobilecontrol.server.commons.customer.CustomerProperty;
import com.dalvavio.mobilecontrol.server.customer.CustomerPropertyPK;
import com.dalvavio.mobilecontrol.server.customer.CustomerPropertyType;
import com.dalvavio.mobilecontrol.server.exception.ConcurrentModificationException;
import com.dalvavio.mobilecontrol.server.exception.ObjectNotFoundException;
import com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DaoExceptionInterceptor;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.jpa.AbstractDAO;

import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.interceptor.Interceptors;
import javax.persistence.NoResultException;
import javax.persistence.Query;
import javax.persistence.TypedQuery;

import org.apache.commons.collections4.CollectionUtils;
import org.jboss.logging.Logger;

/**
 * Class Dep Device DAO
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors({ DebugMethodCallInterceptor.class, DaoExceptionInterceptor.class })
public class AppleDepDeviceDAO extends AbstractDAO<AppleDepDevice> {

    // Used only to trace the NoResultException swallowed in findBySerialNumberAndCustomerId.
    private static final Logger LOGGER_SUB = Logger.getLogger(AppleDepDeviceDAO.class);

    @Override
    protected Class<AppleDepDevice> getType() {
        return AppleDepDevice.class;
    }

    /**
     * The stored device of the given serial number, or null.
     */
    @TransactionAttribute(value = TransactionAttributeType.SUPPORTS)
    public AppleDepDevice findBySerialNumber(final String serialNumber) {
        // All matches are fetched and the first is returned, so several rows with one serial
        // number yield one of them without an exception; no match gives null.
        final List<AppleDepDevice> devices = em
                .createNamedQuery(AppleDepDevice.NQ_GET_BY_SERIAL_NUMBER, AppleDepDevice.class)
                .setParameter("param1", serialNumber).getResultList();
        return devices.isEmpty() ? null : devices.get(0);
    }

    /**
     * The customer, loaded in the caller's transaction.
     */
    @TransactionAttribute(value = TransactionAttributeType.SUPPORTS)
    public Customer loadCustomer(final Long customerId) {
        // em.find returns null for an unknown id; under SUPPORTS the result is managed in the
        // caller's transaction if one is active.
        return em.find(Customer.class, customerId);
    }

    @TransactionAttribute(value = TransactionAttributeType.SUPPORTS)
    public AppleDepDevice findBySerialNumberAndCustomerId(final String serialNumber, final Long customerId)
            throws PersistenceOperationException {
        // A null serial number returns null without querying.
        if (serialNumber == null) {
            return null;
        }
        try {
            final TypedQuery<AppleDepDevice> tq = em
                    .createNamedQuery("AppleDepDevice.getBySerialNumberAndCustomerId", AppleDepDevice.class);
            tq.setParameter("param1", serialNumber);
            tq.setParameter("param2", customerId);
            // No match is logged at trace level and turned into null. Several matches make
            // getSingleResult throw NonUniqueResultException, which is not caught here.
            return tq.getSingleResult();
        } catch (final NoResultException e) {
            LOGGER_SUB.trace(e);
            return null;
        }
    }

    /**
     * List all Apple DEP devices for a customer
     *
     * @param customerId Id of the customer
     * @return list of AppleDepDevice
     */
    public List<AppleDepDevice> list(final Long customerId) throws PersistenceOperationException {

        final TypedQuery<AppleDepDevice> tq = em.createNamedQuery("AppleDepDevice.selectAllByCustomerId", AppleDepDevice.class);
        tq.setParameter("param1", customerId);
        return tq.getResultList();
    }

    @TransactionAttribute(value = TransactionAttributeType.REQUIRED)
    public AppleDepDevice save(final AppleDepDevice appleDepDevice, final String modifier)
            throws PersistenceOperationException, ConcurrentModificationException, ObjectNotFoundException {
        // Insert metadata is set only for a device with no insert date yet; update info and merge
        // apply to new and existing devices alike.
        if( appleDepDevice.getInsertDate() == null ) {
            setInsertInfo(appleDepDevice, modifier);
        }
        return setUpdateInfoAndMerge(appleDepDevice, modifier);
    }

    @TransactionAttribute(value = TransactionAttributeType.SUPPORTS)
    protected List<AppleDepDevice> listBySerialNumbersAndCustomerId(final List<String> serialNumbers, final Long customerId) {
        // An empty list returns an empty result without querying; the list itself must not be
        // null.
        if (serialNumbers.isEmpty()) {
            return Collections.emptyList();
        }

        final TypedQuery<AppleDepDevice> tq = em
                .createNamedQuery("AppleDepDevice.selectAllBySerialNumbersAndCustomerId", AppleDepDevice.class);
        tq.setParameter("param1", serialNumbers);
        tq.setParameter("param2", customerId);

        return tq.getResultList();
    }

    // REQUIRES_NEW runs the bulk delete in its own transaction, committed even if the caller's
    // rolls back; the result is the number of rows deleted.
    @TransactionAttribute(value = TransactionAttributeType.REQUIRES_NEW)
    public int deleteAllForCustomer(final Customer customer) throws PersistenceOperationException {
        final Query query = em.createNamedQuery("AppleDepDevice.deleteAllByCustomerId");
        query.setParameter("param1", customer.getCustomerId());
        return query.executeUpdate();
    }

    @TransactionAttribute(value = TransactionAttributeType.REQUIRED)
    public void assignProfileToDevices(final String depProfileUuid, final List<String> serialNumbersDepDevices,
            final Long customerId,
            final String modifier) throws PersistenceOperationException, ConcurrentModificationException, ObjectNotFoundException {
        AppleDepProfile appleDepProfile = null;

        // A null or empty list returns before any profile lookup.
        if (CollectionUtils.isEmpty(serialNumbersDepDevices)) {
            return;
        }

        // A null uuid, or one with no profile for this customer, leaves appleDepProfile null, so
        // the loop below unlinks the profile instead of failing; e.g. an unknown uuid marks every
        // listed device as "removed".
        if (depProfileUuid != null) {
            final TypedQuery<AppleDepProfile> tq = em.createNamedQuery("AppleDepProfile.getByUUID", AppleDepProfile.class);
            tq.setParameter("param1", depProfileUuid);
            tq.setParameter("param2", customerId);
            final List<AppleDepProfile> resultList = tq.getResultList();

            if (!resultList.isEmpty()) {
                appleDepProfile = resultList.get(0);
            }
        }

        // Serial numbers with no stored device for this customer are skipped silently.
        final List<AppleDepDevice> devices = listBySerialNumbersAndCustomerId(serialNumbersDepDevices, customerId);
        for (final AppleDepDevice depDevice : devices) {
            depDevice.setDepProfile(appleDepProfile);

            // Linking sets status "assigned" and the current time, and unlinking sets "removed"
            // and clears the assign time. The push time is reset in both cases.
            final String profileStatus = appleDepProfile == null ? "removed" : "assigned";
            final Date profileAssignTime = appleDepProfile == null ? null : new Date();

            depDevice.setProfileStatus(profileStatus);
            depDevice.setProfileAssignTime(profileAssignTime);
            depDevice.setProfilePushTime(null);

            mergeWithUpdateInfoAndExceptionHandling(depDevice, modifier);
        }
    }

    @TransactionAttribute(value = TransactionAttributeType.REQUIRES_NEW)
    public void removeProfileFromDevices(final List<String> serialNumbersDepDevices, final Long customerId, final String modifier)
            throws PersistenceOperationException, ConcurrentModificationException, ObjectNotFoundException {
        // Called on this, not through the container proxy, so assignProfileToDevices runs inside
        // this method's new transaction and its own REQUIRED attribute is not applied.
        assignProfileToDevices(null, serialNumbersDepDevices, customerId, modifier);
    }

    @TransactionAttribute(value = TransactionAttributeType.REQUIRED)
    public void setCustomerProperty(final Long customerId, final String propKey, final String propValue)
            throws PersistenceOperationException, ConcurrentModificationException {
        // A property is identified by customer id and property key together.
        final CustomerPropertyPK id = new CustomerPropertyPK();
        id.setCustomerId(customerId);
        id.setPropertyKey(propKey);

        CustomerProperty prop = em.find(CustomerProperty.class, id);

        // Upsert: a missing property is created with type internal and persisted, with
        // getReference linking the customer without loading it. An existing property only has its
        // value replaced and keeps its type.
        if (prop == null) {
            prop = new CustomerProperty();
            final Customer customer = em.getReference(Customer.class, customerId);

            prop.setCustomer(customer);
            prop.setValue(propValue);
            prop.setPropertyKey(propKey);
            prop.setType(CustomerPropertyType.internal);
            em.persist(prop);
        } else {
            prop.setValue(propValue);
            em.merge(prop);
        }
    }

    @TransactionAttribute(value = TransactionAttributeType.REQUIRED)
    public void deleteByBustomerId(final long customerId) {
        // Bulk JPQL delete bound by the named parameter customerId. It runs directly against the
        // database, so device entities already loaded in the persistence context are not updated.
        final Query appleDepDevicesQuery = em.createNamedQuery("AppleDepDevice.deleteByCustomerId");
        appleDepDevicesQuery.setParameter("customerId", customerId);
        appleDepDevicesQuery.executeUpdate();
    }

}
