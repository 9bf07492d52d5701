/*
 * Looks up the "---" wildcard Os entry of one platform through a named query declared on Os. Each
 * call runs outside any transaction (NOT_SUPPORTED) and passes through the debug and
 * gateway-exception interceptors.
 */
package com.dalvavio.mobilecontrol.server.os;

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
 * Reads the operating system versions.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors({DebugMethodCallInterceptor.class, GatewayExceptionInterceptor.class})
public class OsGateway implements Serializable {

    private static final long serialVersionUID = -5546079151377416830L;

    // Injected by the container; the bean keeps no other state.
    @PersistenceContext
    private EntityManager em;

    /**
     * @return the "---" entry that stands for every version of the platform
     */
    public Os getDefault(final OsPlatform platform) {
        // getSingleResult throws NoResultException when the platform has no "---" row, and
        // NonUniqueResultException when it has more than one, so each platform looked up here
        // needs exactly one default entry.
        final TypedQuery<Os> tq = em.createNamedQuery(Os.NQ_SELECT_DEFAULT_OS, Os.class);
        tq.setParameter("param1", platform);
        return tq.getSingleResult();
    }
}
