/*
 * Lists the internal user groups of a customer and finds groups by name within a customer, using
 * the named queries on InternalUserGroup. The bean is stateless, its persistence context is
 * transaction-scoped and it runs without a transaction, so the groups it returns are detached.
 * Their lazy internalUsers list is not loaded here.
 */
package com.dalvavio.mobilecontrol.server.core.user.internal;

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
 * Stateless gateway for search operations on internal user groups.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors({DebugMethodCallInterceptor.class, GatewayExceptionInterceptor.class})
public class InternalUserGroupList implements Serializable {

    private static final long serialVersionUID = 2687930146092145520L;

    @PersistenceContext
    private EntityManager em;

    public List<InternalUserGroup> list(final Long customerId) {
        // The query has no ORDER BY, so the database decides the order of the returned groups.
        final TypedQuery<InternalUserGroup> tq = em.createNamedQuery(InternalUserGroup.NQ_SELECT_ALL, InternalUserGroup.class);
        tq.setParameter("param1", customerId);
        return tq.getResultList();
    }

    // The groups of the given group's customer with its name.
    public List<InternalUserGroup> loadInternalUserGroupByNameAndCustomer(final InternalUserGroup group) {
        // Because of the unique constraint on customer and name, the list holds at most one group,
        // and an empty list means the name is free for that customer.
        final TypedQuery<InternalUserGroup> tq = em.createNamedQuery(InternalUserGroup.NQ_SELECT_BY_NAME, InternalUserGroup.class);
        tq.setParameter("param1", group.getName());
        // The group must have a customer set; a null customer throws NullPointerException here
        // before any query runs.
        tq.setParameter("param2", group.getCustomer().getCustomerId());
        return tq.getResultList();
    }
}
