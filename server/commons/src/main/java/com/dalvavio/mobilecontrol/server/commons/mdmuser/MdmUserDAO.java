/*
 * Reads, saves and bulk-deletes administrator entities through named JPA queries on the inherited
 * entity manager. The class runs without a transaction by default, so the lookups and the list
 * read outside one, while save and both deletes declare REQUIRED and join or start one. The
 * single-result lookups bind their parameters and pass the query to getByTypedQuery with any
 * collections to fetch. The property delete has to run before deleteByCustomerId, because it finds
 * its rows through the customer's users.
 */
package com.dalvavio.mobilecontrol.server.commons.mdmuser;

import com.dalvavio.mobilecontrol.server.exception.ConcurrentModificationException;
import com.dalvavio.mobilecontrol.server.exception.NonUniqueException;
import com.dalvavio.mobilecontrol.server.exception.ObjectNotFoundException;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DaoExceptionInterceptor;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.jpa.AbstractDAO;
import com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException;

import java.util.List;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.interceptor.Interceptors;
import javax.persistence.TypedQuery;

/**
 * Data access object for {@link MdmUser} (the administrators).
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors({ DebugMethodCallInterceptor.class, DaoExceptionInterceptor.class })
public class MdmUserDAO extends AbstractDAO<MdmUser> {

    // Looks up one administrator by login name within the customer given by name; the checked
    // exceptions are passed on from getByTypedQuery.
    public MdmUser getByUserNameAndCustomerName(final String userName, final String customerName,
        final Object... collectionsToFetch) throws PersistenceOperationException, ObjectNotFoundException, NonUniqueException {
        final TypedQuery<MdmUser> tq = em.createNamedQuery(MdmUser.NQ_FIND_USER_BY_NAME_AND_CUSTOMER, MdmUser.class);
        tq.setParameter(PARAM_1, userName);
        tq.setParameter(PARAM_2, customerName);
        return getByTypedQuery(tq, collectionsToFetch);
    }

    // Same lookup path, keyed by guid and numeric customer id instead of names.
    public MdmUser getByUserGuidAndCustomerId(final String guid, final Long customerId,
        final Object... collectionsToFetch) throws PersistenceOperationException, ObjectNotFoundException, NonUniqueException {
        final TypedQuery<MdmUser> tq = em.createNamedQuery(MdmUser.NQ_FIND_BY_GUID_AND_CUSTOMER, MdmUser.class);
        tq.setParameter(GUID, guid);
        tq.setParameter(CUSTOMER_ID, customerId);
        return getByTypedQuery(tq, collectionsToFetch);
    }

    /**
     * Inserts a new administrator or merges an existing one.
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public MdmUser save(final MdmUser mdmUser, final String modifier)
        throws PersistenceOperationException, ConcurrentModificationException, ObjectNotFoundException {
        return persistOrMerge(mdmUser, modifier);
    }

    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public void deleteMdmUserPropertiesByCustomerId(final Long customerId) {
        // A bulk JPQL DELETE removes rows in the database without loading them, so property
        // entities already in the persistence context are not updated. Its subquery selects the
        // customer's users, so once those users are deleted it matches nothing.
        em.createNamedQuery(MdmUserProperty.NQ_DELETE_BY_CUSTOMER_ID).setParameter(CUSTOMER_ID, customerId).executeUpdate();
    }

    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public void deleteByCustomerId(final Long customerId) {
        // Also a bulk delete. Call deleteMdmUserPropertiesByCustomerId first, since the property
        // rows point to these users through userid.
        em.createNamedQuery(MdmUser.NQ_DELETE_BY_CUSTOMER_ID).setParameter(CUSTOMER_ID, customerId).executeUpdate();
    }

    /**
     * The MDM users of a customer, ordered by login name.
     */
    public List<MdmUser> listByCustomerId(final Long customerId) {
        final TypedQuery<MdmUser> tq = em.createNamedQuery(MdmUser.NQ_SELECT_ALL, MdmUser.class);
        tq.setParameter(PARAM_1, customerId);
        return tq.getResultList();
    }

    @Override
    protected Class<MdmUser> getType() {
        return MdmUser.class;
    }
}
