/*
 * Runs two read-only named JPA queries for ComplianceCriteriaSet entities, each built fresh on the
 * injected EntityManager. Under NOT_SUPPORTED, a caller's transaction is suspended while either
 * method runs, so neither method joins it.
 */
package com.dalvavio.mobilecontrol.server.compliance;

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
 * Stateless gateway for search operations on compliance criteria sets.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors({DebugMethodCallInterceptor.class, GatewayExceptionInterceptor.class})
public class ComplianceCriteriaSetList implements Serializable {

    private static final long serialVersionUID = -3323064815069981273L;

    @PersistenceContext
    private EntityManager em;

    // Binds customerId as param1 of NQ_SELECT_ALL. Which rows match is decided by that named
    // query, and no match gives an empty list.
    public List<ComplianceCriteriaSet> list(final Long customerId) {
        final TypedQuery<ComplianceCriteriaSet> tq = em.createNamedQuery(ComplianceCriteriaSet.NQ_SELECT_ALL, ComplianceCriteriaSet.class);
        tq.setParameter("param1", customerId);
        return tq.getResultList();
    }

    // The sets of the given set's customer with its name.
    public List<ComplianceCriteriaSet> loadComplianceCriteriaSetsByCustomer(final ComplianceCriteriaSet complianceCriteriaSet) {
        // param1 takes the name and param2 the customer id. The passed set and its customer must
        // be non-null, because both are dereferenced before the query runs.
        final TypedQuery<ComplianceCriteriaSet> tq = em.createNamedQuery(ComplianceCriteriaSet.NQ_GET_BY_NAME, ComplianceCriteriaSet.class);
        tq.setParameter("param1", complianceCriteriaSet.getName());
        tq.setParameter("param2", complianceCriteriaSet.getCustomer().getCustomerId());
        return tq.getResultList();
    }
}
