/*
 * Lists all Apple VPP users of one customer through a stateless bean whose reads run without a
 * transaction.
 */
package com.dalvavio.mobilecontrol.server.core.applevpp;

import com.dalvavio.mobilecontrol.server.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.interceptors.GatewayExceptionInterceptor;

import java.util.List;

import javax.ejb.LocalBean;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.interceptor.Interceptors;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.TypedQuery;

/**
 * List of Apple VPP users.
 */
@Stateless
@LocalBean
@TransactionAttribute(value = TransactionAttributeType.NOT_SUPPORTED)
@Interceptors({
        DebugMethodCallInterceptor.class,
        GatewayExceptionInterceptor.class})
public class AppleVppUserList {

    @PersistenceContext
    private EntityManager em;

    // Outside a transaction the default transaction-scoped context returns the query results
    // detached, so changes to them are not tracked; a customer without users gives an empty list.
    public List<AppleVppUser> list(Long customerId) {
        TypedQuery<AppleVppUser> tq = em.createNamedQuery("AppleVppUser.selectAllByCustomerId", AppleVppUser.class);
        tq.setParameter("param1", customerId);
        return tq.getResultList();
    }
}
