/*
 * Stateless EJB giving JPA access to Apple VPP user rows on top of AbstractDAO, which supplies the
 * entity manager, PARAM_1 and the two-argument delete. The class default NOT_SUPPORTED runs the
 * lookup outside any transaction, while both delete methods declare REQUIRED. Every call passes
 * through the debug and exception interceptors.
 */
package com.dalvavio.mobilecontrol.server.commons.applevpp.applevppuser;

import com.dalvavio.mobilecontrol.server.commons.applevpp.AppleVppUser;
import com.dalvavio.mobilecontrol.server.exception.ConcurrentModificationException;
import com.dalvavio.mobilecontrol.server.exception.ObjectNotFoundException;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DaoExceptionInterceptor;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.jpa.AbstractDAO;
import com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException;

import java.util.List;
import java.util.stream.Collectors;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.interceptor.Interceptors;

/**
 * Data access for the Apple VPP users of the customers' users.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors({DebugMethodCallInterceptor.class, DaoExceptionInterceptor.class})
public class AppleVppUserDAO extends AbstractDAO<AppleVppUser> {

    /**
     * The client user ids of all Apple VPP users of the customer.
     */
    public List<String> findClientIdUserStrsByCustomerId(Long customerId) {
        // Loads whole entities through the named query and keeps only their client user id
        // strings; a customer with no users gives an empty list.
        return em.createNamedQuery(AppleVppUser.NQ_SELECT_ALL_BY_CUSTOMERID, AppleVppUser.class)
                .setParameter(PARAM_1, customerId).getResultList().stream()
                .map(AppleVppUser::getClientUserIdStr).collect(Collectors.toList());
    }

    /**
     * Deletes the Apple VPP user. With checkExisting an already deleted user is reported as
     * ObjectNotFoundException; without it the delete of a missing user does nothing.
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public void delete(AppleVppUser appleVppUser, String modifier, boolean checkExisting)
            throws PersistenceOperationException, ConcurrentModificationException, ObjectNotFoundException {
        if (checkExisting) {
            // The inherited two-argument delete is the path that reports an already missing user,
            // and the return keeps the lenient lookup below from also running.
            delete(appleVppUser, modifier);
            return;
        }
        // The client user id string is used as the primary key, so the removed instance is the
        // managed one rather than the possibly detached argument.
        AppleVppUser stored = em.find(AppleVppUser.class, appleVppUser.getClientUserIdStr());
        // A null result means the row is already gone, which ends quietly with no exception; the
        // modifier is not used on this path.
        if (stored != null) {
            em.remove(stored);
        }
    }

    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public void deleteByCustomerId(Long customerId) {
        // A bulk JPQL delete goes straight to the database, so entities already loaded in the same
        // persistence context are not marked removed.
        em.createQuery("DELETE FROM AppleVppUser this WHERE this.customer.customerId=:param1")
                .setParameter(PARAM_1, customerId).executeUpdate();
    }

    @Override
    protected Class<AppleVppUser> getType() {
        return AppleVppUser.class;
    }
}
