/*
 * Lists every Os entry stored for one platform through a named query declared on Os. Calls run
 * outside any transaction and pass through the debug and gateway-exception interceptors.
 */
package com.dalvavio.mobilecontrol.server.os;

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
 * Stateless gateway for search operations on operating system versions.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors({DebugMethodCallInterceptor.class, GatewayExceptionInterceptor.class})
public class OsList implements Serializable {

    private static final long serialVersionUID = 8824391762087136419L;

    @PersistenceContext
    private EntityManager em;

    // Sorted by version.
    public List<Os> list(final OsPlatform platform) {
        // The query filters only on platform, so the platform's "---" default entry is part of the
        // list.
        final TypedQuery<Os> tq = em.createNamedQuery(Os.NQ_LIST_FOR_PLATFORM, Os.class);
        tq.setParameter("param1", platform);
        // getResultList yields an empty list, not null, when the platform has no rows.
        return tq.getResultList();
    }
}
