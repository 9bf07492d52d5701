package com.dalvavio.mobilecontrol.server.commons.managedobject;

import com.dalvavio.mobilecontrol.server.commons.customer.Customer;
import com.dalvavio.mobilecontrol.server.commons.centralexport.ObjectIdNameCustomerIdDTO;
import com.dalvavio.mobilecontrol.server.commons.centralexport.ObjectIdNameDTO;
import com.dalvavio.mobilecontrol.server.exception.NonUniqueException;
import com.dalvavio.mobilecontrol.server.exception.ObjectNotFoundException;
import com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException;

import java.util.Collections;
import java.util.List;

import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.persistence.TypedQuery;

/**
 * Adds lookups restricted to the owning customer and lookups by property value.
 */
public abstract class AbstractProfileDAO<T extends ManagedObject> extends AbstractManagedObjectDAO<T> implements ProfileDAO<T> {

    protected abstract String getSingleOwnedObjectQuery();

    /**
     * Uses the owned-object query instead of the assigned-customers one. It runs in a new
     * transaction, suspending any transaction of the caller.
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    @SuppressWarnings("JpaQlInspection")
    public T getByManagedObjectIdAndCustomerId(Long managedObjectId, Long customerId, Object... collectionsToFetch)
            throws PersistenceOperationException, ObjectNotFoundException, NonUniqueException {
        TypedQuery<T> tq;

        tq = em.createNamedQuery(getSingleOwnedObjectQuery(), getType());
        tq.setParameter("param1", managedObjectId);
        tq.setParameter("param2", customerId);

        return getByTypedQuery(tq, collectionsToFetch);
    }
    
    /**
     * Name and owning customer id of the objects of this type assigned to the customer whose name is in profileNames.
     */
    public List<Object[]> listNameAndCustomerIdByAssignedCustomerAndProfileNames(Long customerId, List<String> profileNames) {
        if (profileNames == null || profileNames.isEmpty()) {
            return Collections.emptyList();
        }
        TypedQuery<Object[]> tq = em.createQuery("select mo.name, mo.customer.customerId from " + getType().getSimpleName()
                + " mo join mo.assignedCustomers ac where ac.customerId=:param1 and mo.name in :param2", Object[].class);
        tq.setParameter("param1", customerId);
        tq.setParameter("param2", profileNames);
        return tq.getResultList();
    }

    /**
     * The object of this type owned by the customer with the given name.
     */
    public T getByCustomerIdAndName(Long customerId, String name) throws PersistenceOperationException, ObjectNotFoundException, NonUniqueException {
        TypedQuery<T> tq = em.createQuery("select mo from " + getType().getSimpleName()
                + " mo where mo.customer.customerId=:param1 and mo.name=:param2", getType());
        tq.setParameter("param1", customerId);
        tq.setParameter("param2", name);
        return getByTypedQuery(tq);
    }

    @SuppressWarnings({"JpaQlInspection", "Duplicates"})
    @Override
    public List<ManagedObject> listByProperty(Long customerId, String propKey, String propValue) throws PersistenceOperationException {
        TypedQuery<ManagedObject> tq;

        // Restricted to this DAO's managed object type and the given customer. Returns an empty
        // list when nothing matches.
        tq = em.createNamedQuery("ManagedObjectProperty.GetManagedObjectByNameAndValue", ManagedObject.class);
        tq.setParameter("param1", propKey);
        tq.setParameter("param2", propValue);
        tq.setParameter("param3", getManagedObjectType());
        tq.setParameter("param4", customerId);
        return tq.getResultList();
    }

    /**
     * Loads the single managed object of this type matching both given properties.
     * @param customerId the customer id
     * @param propKey1 the first property key
     * @param propValue1 the first property value
     * @param propKey2 the second property key
     * @param propValue2 the second property value
     * @return the matching managed object
     * @throws PersistenceOperationException if an error occurs while loading
     */
    @SuppressWarnings({"JpaQlInspection", "Duplicates"})
    public ManagedObject getByProperties(Long customerId, String propKey1, String propValue1, String propKey2, String propValue2) throws PersistenceOperationException {
        TypedQuery<ManagedObject> tq;

        // Both key/value pairs must match, along with this DAO's type and the customer.
        tq = em.createNamedQuery("ManagedObjectProperty.GetManagedObjectByNamesAndValues", ManagedObject.class);
        tq.setParameter("param1", propKey1);
        tq.setParameter("param2", propValue1);
        tq.setParameter("param3", propKey2);
        tq.setParameter("param4", propValue2);
        tq.setParameter("param5", getManagedObjectType());
        tq.setParameter("param6", customerId);

        // getSingleResult throws NoResultException when nothing matches and
        // NonUniqueResultException when more than one object does.
        return tq.getSingleResult();
    }

    /**
     * Id, name and owning customer of the objects of this type assigned to the customer.
     */
    public List<ObjectIdNameCustomerIdDTO> listIdNameCustomerIdByAssignedCustomer(Long customerId) {
        TypedQuery<ObjectIdNameCustomerIdDTO> tq = em.createQuery("select new com.dalvavio.mobilecontrol.server.commons.centralexport.ObjectIdNameCustomerIdDTO(mo.managedObjectId, mo.name,"
                + " mo.customer.customerId) from " + getType().getSimpleName() + " mo join mo.assignedCustomers ac where ac.customerId=:param1",
                ObjectIdNameCustomerIdDTO.class);
        tq.setParameter("param1", customerId);
        return tq.getResultList();
    }

    /**
     * Id of each of the given objects and name of each app group of the MTA customer that one of its single id app group properties
     * refers to and that is not assigned to the customer.
     */
    public List<ObjectIdNameDTO> listProfileIdAndAppGroupNameByManagedObjectPropertyJoinAppReputationWhereAppReputationIsMtaObjectAndNotAssigned(
            Long customerId, List<Long> profileIds) {
        if (profileIds == null || profileIds.isEmpty()) {
            return Collections.emptyList();
        }
        TypedQuery<ObjectIdNameDTO> tq = em.createQuery("select new com.dalvavio.mobilecontrol.server.commons.centralexport.ObjectIdNameDTO(p.managedObject.managedObjectId, ar.name)"
                + " from ManagedObjectProperty p, AppReputation ar where p.managedObject.managedObjectId in :param1"
                + " and p.id.propertyKey in :param2 and p.value=cast(ar.appReputationId as string) and ar.customer.customerId=:param3"
                + " and ar.appReputationId not in (select a.appReputationId from AppReputation a join a.assignedCustomers ac"
                + " where ac.customerId=:param4)", ObjectIdNameDTO.class);
        tq.setParameter("param1", profileIds);
        tq.setParameter("param2", ManagedObjectPropertyKeys.APP_REPUTATION_ID_PROPERTIES_SINGLE_ID_ONLY);
        tq.setParameter("param3", Customer.MTA_CUSTOMER_ID);
        tq.setParameter("param4", customerId);
        return tq.getResultList();
    }
}
