/*
 * Lists the app reputations that one customer can see for one platform, through a named query. The
 * bean runs without a transaction, so the entities it returns are detached when the call ends.
 */
package com.dalvavio.mobilecontrol.server.appreputation;

import com.dalvavio.mobilecontrol.server.os.OsPlatform;
import com.dalvavio.mobilecontrol.server.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.interceptors.GatewayExceptionInterceptor;

import java.io.Serializable;
import java.util.List;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.interceptor.Interceptors;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.TypedQuery;

/**
 * Stateless gateway for search operations on app reputation lists.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors({DebugMethodCallInterceptor.class, GatewayExceptionInterceptor.class})
public class AppReputationList implements Serializable {

    private static final long serialVersionUID = 4038551906267405513L;

    @PersistenceContext
    private EntityManager em;

    public List<AppReputation> list(final Long customerId, final OsPlatform platform) {
        // Visibility comes from the customer relation table, not from the owner column, and
        // results are sorted by name.
        final TypedQuery<AppReputation> tq = em.createNamedQuery(AppReputation.NQ_FIND_ALL_FOR_CUSTOMER_AND_PLATFORM, AppReputation.class);
        tq.setParameter("param1", customerId);
        tq.setParameter("param2", platform);
        // Returns an empty list when nothing matches.
        return tq.getResultList();
    }
}
