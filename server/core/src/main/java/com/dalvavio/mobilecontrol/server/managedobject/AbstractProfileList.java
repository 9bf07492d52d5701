/*
 * Runs customer-scoped JPA queries for one profile type, which a subclass supplies through the
 * three abstract getters. list runs the subclass's named query. listByOsId and listByProperty run
 * queries shared by all managed objects and narrow them with the subclass's ManagedObjectType. All
 * three use the injected EntityManager.
 */
package com.dalvavio.mobilecontrol.server.managedobject;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.TypedQuery;

/**
 * The searches common to the profile lists: each subclass names its profile type and the named
 * query that selects the profiles assigned to a customer.
 */
public abstract class AbstractProfileList<ProfileType extends ManagedObject> implements ProfileListInterface<ProfileType> {

    /**
     * Injected by the container; every query below runs in its persistence context.
     */
    @PersistenceContext
    protected EntityManager em;

    protected abstract Class<ProfileType> getProfileClass();

    protected abstract ManagedObjectType getManagedObjectType();

    protected abstract String getSelectAllForCustomerQuery();

    @Override
    public List<ProfileType> list(final Long customerId) {
        final TypedQuery<ProfileType> tq = em.createNamedQuery(getSelectAllForCustomerQuery(), getProfileClass());
        tq.setParameter("param1", customerId);
        return tq.getResultList();
    }

    /**
     * Returns ManagedObject rather than ProfileType because the shared query selects the base
     * entity; customerId is matched through ManagedObjectCustomerRel.
     */
    @Override
    public List<ManagedObject> listByOsId(final Long customerId, final Long osId) {
        final TypedQuery<ManagedObject> tq = em.createNamedQuery(ManagedObject.NQ_LIST_OWNED_BY_TYPE_AND_OS, ManagedObject.class);
        tq.setParameter("param1", customerId);
        // This type parameter keeps other kinds of managed object that share an OS out of the
        // result.
        tq.setParameter("param2", getManagedObjectType());
        tq.setParameter("param3", osId);
        return tq.getResultList();
    }

    // A null value matches every value of the property.
    @Override
    public List<ManagedObject> listByProperty(final Long customerId, final String propertyName, final String propertyValue) {
        final TypedQuery<ManagedObject> tq;
        if (propertyValue != null) {
            // The named query also compares the value case-insensitively; for example, "True"
            // matches a stored "true".
            tq = em.createNamedQuery(ManagedObjectProperty.NQ_GET_BY_NAME_AND_VALUE, ManagedObject.class);
            tq.setParameter("param2", propertyValue);
        } else {
            // Mirrors the named query without its value condition and keeps its parameter names,
            // so the three setParameter calls after the branch fit both queries. param2 is set
            // only in the named branch because JPA rejects a parameter that the query does not
            // declare.
            tq = em.createQuery("select this.managedObject from ManagedObjectProperty this where lower(this.id.propertyKey)=lower(:param1)"
                + " and this.managedObject.managedObjectType=:param3 and this.managedObject.customer.customerId=:param4", ManagedObject.class);
        }
        // The key is lowered on both sides in both queries, so "SystemId" and "systemid" find the
        // same properties.
        tq.setParameter("param1", propertyName);
        tq.setParameter("param3", getManagedObjectType());
        tq.setParameter("param4", customerId);
        return tq.getResultList();
    }
}
