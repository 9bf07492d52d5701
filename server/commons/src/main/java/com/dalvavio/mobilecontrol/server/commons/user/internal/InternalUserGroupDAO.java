package com.dalvavio.mobilecontrol.server.commons.user.internal;

import com.dalvavio.mobilecontrol.server.exception.ConcurrentModificationException;
import com.dalvavio.mobilecontrol.server.exception.NonUniqueException;
import com.dalvavio.mobilecontrol.server.exception.ObjectNotFoundException;
import com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DaoExceptionInterceptor;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.jpa.AbstractDAO;

import java.util.List;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.interceptor.Interceptors;
import javax.persistence.NonUniqueResultException;
import javax.persistence.TypedQuery;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Reads run outside any transaction by default. Writing methods opt in with REQUIRES_NEW, so they
 * commit on their own and a later rollback in the caller does not undo them.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors({ DebugMethodCallInterceptor.class, DaoExceptionInterceptor.class })
public class InternalUserGroupDAO extends AbstractDAO<InternalUserGroup> {

    /**
     * Persists the given {@link InternalUserGroup} within a new transaction. Sets the audit data accordingly. If the
     * entity was already persisted, it only merges it. If you want to keep related entities consistent, then you have
     * to ensure that we are already hold a persistent version of it. If the entity was already persisted, then there
     * will be a check for name clashes.
     * 
     * @param internalUserGroup the entity to persist
     * @param modifier the name of the modifying user
     * @throws NonUniqueException if an already persisted entity clashes with the name of another one
     * @throws PersistenceOperationException
     * @throws {@link ConcurrentModificationException} if the sspGroup is already persisted and attempted to change
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void save(InternalUserGroup internalUserGroup, String modifier) throws NonUniqueException,
            PersistenceOperationException, ConcurrentModificationException, ObjectNotFoundException {

        // Needs name and customer set on the argument: getCustomer() is dereferenced in the
        // lookup. A null name matches no row, since an SQL comparison with NULL is never true.
        List<InternalUserGroup> checkResult = loadInternalUserGroupByNameAndCustomer(internalUserGroup);

        // A null id is what marks the group as new. An id that is set always goes down the merge
        // path.
        if (internalUserGroup.getInternalUserGroupId() == null) {
            // For a new group, any existing row with the same name and customer blocks the insert.
            if (CollectionUtils.isNotEmpty(checkResult)) {
                throw new NonUniqueResultException("a sspGroup with name \""
                        + internalUserGroup.getName() + "\" already exists for this customer");
            }
            //no ConcurrentModificationException, we never saw the stuff we want to change, or we forgot to set the id
            setInsertInfo(internalUserGroup, modifier);
            em.persist(internalUserGroup);
        } else {
            // The only match allowed is the group itself, recognised by equal id. Any other id
            // with this name is a clash.
            for (InternalUserGroup internalUserGroupToCompare : checkResult) {
                if (!internalUserGroupToCompare.getInternalUserGroupId().equals(
                        internalUserGroup.getInternalUserGroupId())) {
                    throw new NonUniqueException("a sspGroup with name \"" + internalUserGroup.getName()
                            + "\" already exists");
                }
            }
            // Reached only when the name is free or is already held by this same group.
            mergeWithUpdateInfoAndExceptionHandling(internalUserGroup, modifier);
        }
    }

    /**
     * read or create an {@link InternalUserGroup} by name and customer id. This method runs in a new transaction independent from existing transactions.
     *
     * @param sspGroup
     * 
     * @param modifier
     * 
     * @return
     * @throws PersistenceOperationException
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public InternalUserGroup getOrCreateSSPGroupByName(InternalUserGroup sspGroup, String modifier)
            throws PersistenceOperationException {

        List<InternalUserGroup> checkResult = loadInternalUserGroupByNameAndCustomer(sspGroup);
        // The unique key on (customerid, name) allows at most one match, so the first element is
        // the only one.
        if (!checkResult.isEmpty()) {
            //just return the first
            return checkResult.get(0);
        } else {
            // Only insertedBy is set on this path, unlike save, which calls setInsertInfo. Lookup
            // and persist are not atomic: a concurrent create of the same name trips the unique
            // key on commit.
            sspGroup.setInsertedBy(modifier);
            em.persist(sspGroup);
            return sspGroup;
        }
    }

    /**
     * lists all the {@link InternalUserGroup}s of the given customer
     * 
     * @param customerId
     * @return
     * @throws PersistenceOperationException
     */
    public List<InternalUserGroup> list(Long customerId) throws PersistenceOperationException {

        // Ordering comes from the named query: sorted by name, ascending.
        TypedQuery<InternalUserGroup> tq = em.createNamedQuery(InternalUserGroup.NQ_SELECT_ALL, InternalUserGroup.class);
        tq.setParameter("param1", customerId);
        return tq.getResultList();

    }

    /**
     * loads {@link InternalUserGroup} by name and customer id.
     *
     * @param sspGroup the {@link InternalUserGroup} to load. Name and customer id must be filled!
     * @return
     * @throws PersistenceOperationException
     */
    @TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
    public List<InternalUserGroup> loadInternalUserGroupByNameAndCustomer(InternalUserGroup sspGroup)
            throws PersistenceOperationException {

        TypedQuery<InternalUserGroup> tq = em.createNamedQuery(InternalUserGroup.NQ_SELECT_BY_NAME, InternalUserGroup.class);
        tq.setParameter("param1", sspGroup.getName());
        tq.setParameter("param2", sspGroup.getCustomer().getCustomerId());
        return tq.getResultList();
    }

    /* (non-Javadoc)
     * @see com.dalvavio.mobilecontrol.server.commons.jpa.AbstractDAO#getType()
     */
    @Override
    protected Class<InternalUserGroup> getType() {
        return InternalUserGroup.class;
    }

    /**
     * Deletes the internal user groups of a customer with one bulk delete.
     *
     * @param customerId the customer id
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public void deleteByCustomerId(final Long customerId) {
        em.createNamedQuery(InternalUserGroup.NQ_DELETE_BY_CUSTOMER_ID).setParameter(CUSTOMER_ID, customerId).executeUpdate();
    }
}
