/*
 * Counts users through named queries defined on User, and deletes the stored SGN sync flag
 * properties in one statement. The bean is stateless and its persistence context is
 * transaction-scoped, so nothing loaded here outlives a call. The counts run outside any
 * transaction, and only the delete method changes that.
 */
package com.dalvavio.mobilecontrol.server.core.user;

import com.dalvavio.mobilecontrol.server.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.interceptors.GatewayExceptionInterceptor;

import java.io.Serializable;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.interceptor.Interceptors;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.TypedQuery;

/**
 * Stateless gateway for counting users.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors({DebugMethodCallInterceptor.class, GatewayExceptionInterceptor.class})
public class UserList implements Serializable {

    private static final long serialVersionUID = -1146532808776000183L;

    @PersistenceContext
    private EntityManager em;

    public int countUsers(final Long customerId) {
        // The result is requested as Number, so any numeric type the provider returns for the
        // count is accepted before intValue turns it into an int.
        final TypedQuery<Number> tq = em.createNamedQuery(User.NQ_COUNT, Number.class);
        tq.setParameter("param1", customerId);
        return tq.getSingleResult().intValue();
    }

    // Users of all customers with a stored SGN keyring sync flag.
    public int countUsersWithSgnSyncFlagProperty() {
        return em.createNamedQuery(User.NQ_COUNT_USER_WITH_SGN_SYNC_FLAG, Number.class).getSingleResult().intValue();
    }

    // A bulk delete: it needs a transaction, and loaded users do not see it.
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public int deleteSgnSyncFlagProperties() {
        // executeUpdate returns the number of rows the delete removed.
        return em.createNamedQuery(User.NQ_DELETE_SGN_SYNC_FLAG).executeUpdate();
    }
}
