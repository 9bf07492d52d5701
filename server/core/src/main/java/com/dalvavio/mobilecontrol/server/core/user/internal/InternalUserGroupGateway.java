/*
 * Stores, deletes and looks up internal user groups in a stateful bean whose extended persistence
 * context keeps entities managed until destroy clears them. Before an insert or update, a group's
 * name is checked for uniqueness within its customer through InternalUserGroupList.
 * getOrCreateSSPGroupByName returns an existing group of that name instead of failing.
 */
package com.dalvavio.mobilecontrol.server.core.user.internal;

import com.dalvavio.mobilecontrol.server.exception.NonUniqueException;
import com.dalvavio.mobilecontrol.server.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.interceptors.GatewayExceptionInterceptor;

import java.io.Serializable;
import java.util.List;

import javax.ejb.Remove;
import javax.ejb.Stateful;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;
import javax.interceptor.Interceptors;
import javax.persistence.EntityManager;
import javax.persistence.NonUniqueResultException;
import javax.persistence.PersistenceContext;
import javax.persistence.PersistenceContextType;
import javax.persistence.TypedQuery;

/**
 * Lookups run without a transaction; only delete, save and getOrCreateSSPGroupByName open a new
 * transaction of their own.
 */
@Stateful
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors({DebugMethodCallInterceptor.class,
        GatewayExceptionInterceptor.class})
public class InternalUserGroupGateway implements Serializable {

    private static final long serialVersionUID = -2269913738157555220L;

    @PersistenceContext(type = PersistenceContextType.EXTENDED)
    private EntityManager em;

    @Inject
    private InternalUserGroupList internalUserGroupList;

    public InternalUserGroupGateway() {
    }

    // Throws NoResultException when no group has this id within the customer.
    public InternalUserGroup find(final Long id, final Long customerId) {
        final TypedQuery<InternalUserGroup> tq = em.createNamedQuery("InternalUserGroup.get", InternalUserGroup.class);
        tq.setParameter("param1", id);
        tq.setParameter("param2", customerId);
        return tq.getSingleResult();
    }

    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void delete(final InternalUserGroup sspGroup, final String modifier) {
        // refresh reloads the group's state before removal and requires an instance this context
        // manages.
        em.refresh(sspGroup);
        sspGroup.setUpdatedBy(modifier);
        em.remove(sspGroup);
    }

    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void save(final InternalUserGroup sspGroup, final String modifier) {
        final List<InternalUserGroup> checkResult = internalUserGroupList.loadInternalUserGroupByNameAndCustomer(sspGroup);

        // A null id means insert. Any existing group with the same name blocks it. On update, only
        // a group with a different id does.
        if (sspGroup.getInternalUserGroupId() == null) {
            if ((checkResult != null) && (!checkResult.isEmpty())) {
                throw new NonUniqueResultException("a sspGroup with name \""
                        + sspGroup.getName() + "\" already exists for this customer");
            }
            sspGroup.setInsertedBy(modifier);
            em.persist(sspGroup);
        } else {
            for (final InternalUserGroup internalUserGroupToCompare : checkResult) {
                if (!internalUserGroupToCompare.getInternalUserGroupId().equals(sspGroup.getInternalUserGroupId())) {
                    // Insert conflicts throw NonUniqueResultException, while update conflicts
                    // throw NonUniqueException, so callers have to handle both types.
                    throw new NonUniqueException("a sspGroup with name \"" + sspGroup.getName() + "\" already exists");
                }
            }
            sspGroup.setUpdatedBy(modifier);
        }
    }

    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public InternalUserGroup getOrCreateSSPGroupByName(final InternalUserGroup sspGroup, final String modifier) {
        // Example: if "Sales" exists for the customer, that stored group is returned and the
        // passed object is neither persisted nor changed. Otherwise the passed object is
        // persisted. When several groups match, the first in query order wins.
        final List<InternalUserGroup> checkResult = internalUserGroupList.loadInternalUserGroupByNameAndCustomer(sspGroup);
        if (!checkResult.isEmpty()) {
            return checkResult.get(0);
        }

        sspGroup.setInsertedBy(modifier);
        em.persist(sspGroup);
        return sspGroup;
    }

    // Detaches all entities of the extended context and, through @Remove, ends the stateful
    // instance.
    @Remove
    public void destroy() {
        em.clear();
    }

}
