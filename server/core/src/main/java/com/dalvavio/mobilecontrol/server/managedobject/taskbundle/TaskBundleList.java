/*
 * Lists a customer's task bundles, optionally filtered by OS platform and by compliance usability.
 * Each method picks a TaskBundle named query, binds the customer id to param1 and any filters to
 * param2 and param3, and returns the result list ordered by name. Only bundles linked to the
 * customer through ManagedObjectCustomerRel appear. The bean is stateless and NOT_SUPPORTED, so
 * the reads run outside any transaction.
 */
package com.dalvavio.mobilecontrol.server.managedobject.taskbundle;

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
 * Stateless gateway for search operations on task bundles.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors({DebugMethodCallInterceptor.class, GatewayExceptionInterceptor.class})
public class TaskBundleList implements Serializable {

    private static final long serialVersionUID = -7442117062350919458L;

    @PersistenceContext
    private EntityManager em;

    public List<TaskBundle> list(final Long customerId) {
        // Returns all of the customer's bundles, whatever their platform.
        final TypedQuery<TaskBundle> tq = em.createNamedQuery(TaskBundle.NQ_SELECT_ALL_FOR_CUSTOMER, TaskBundle.class);
        tq.setParameter("param1", customerId);
        return tq.getResultList();
    }

    public List<TaskBundle> list(final Long customerId, final OsPlatform platform) {
        // A bundle qualifies if any of its OS entries has this platform; a bundle with no OS
        // entries never matches, because the condition on oss.platform rejects the null row that
        // the outer join yields.
        final TypedQuery<TaskBundle> tq = em.createNamedQuery(TaskBundle.NQ_SELECT_ALL_FOR_CUSTOMER_BY_PLATFORM, TaskBundle.class);
        tq.setParameter("param1", customerId);
        tq.setParameter("param2", platform);
        return tq.getResultList();
    }

    public List<TaskBundle> listForCompliance(final Long customerId, final OsPlatform platform, final boolean usableAsComplianceAction) {
        final TypedQuery<TaskBundle> tq = em.createNamedQuery(TaskBundle.NQ_SELECT_ALL_FOR_CUSTOMER_BY_PLATFORM_FOR_COMPLIANCE, TaskBundle.class);
        tq.setParameter("param1", customerId);
        tq.setParameter("param2", platform);
        // The primitive flag is boxed to match the Boolean field; passing false lists the bundles
        // that are not usable as compliance actions.
        tq.setParameter("param3", usableAsComplianceAction);
        return tq.getResultList();
    }
}
