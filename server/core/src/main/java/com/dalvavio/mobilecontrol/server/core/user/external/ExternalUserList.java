/*
 * Reads external users through a transaction-scoped persistence context, outside any transaction.
 * list returns the users of one customer. listDeniedNacUsers picks one of two named queries,
 * depending on whether the caller is the MTA customer. It then binds the denied NAC states
 * together as one list parameter.
 */
package com.dalvavio.mobilecontrol.server.core.user.external;

import com.dalvavio.mobilecontrol.server.customer.Customer;
import com.dalvavio.mobilecontrol.server.device.NACState;
import com.dalvavio.mobilecontrol.server.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.interceptors.GatewayExceptionInterceptor;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.interceptor.Interceptors;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.TypedQuery;

/**
 * Stateless gateway for search operations on external users.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors({DebugMethodCallInterceptor.class, GatewayExceptionInterceptor.class})
public class ExternalUserList implements Serializable {

    private static final long serialVersionUID = 7135064387299142858L;

    @PersistenceContext
    private EntityManager em;

    // Sorted by display name.
    public List<ExternalUser> list(final Long customerId) {
        final TypedQuery<ExternalUser> tq = em.createNamedQuery(ExternalUser.NQ_SELECT_ALL, ExternalUser.class);
        tq.setParameter("param1", customerId);
        return tq.getResultList();
    }

    /**
     * @return the users with a device denied network access (by the admin or for compliance); for
     *         the MTA customer those of every customer
     */
    public List<ExternalUser> listDeniedNacUsers(final Long customerId) {
        // Both denial states go into a single list value for param1.
        final List<NACState> denied = Arrays.asList(NACState.DENIED_BY_ADMIN, NACState.DENIED_BY_COMPLIANCE);
        final TypedQuery<ExternalUser> tq;
        // Calling equals on the constant means a null customerId takes the per-customer branch
        // instead of throwing. For example, customerId 0 selects across all customers, while 5
        // selects only customer 5.
        if (Customer.MTA_CUSTOMER_ID.equals(customerId)) {
            tq = em.createNamedQuery(ExternalUser.NQ_SELECT_ALL_BY_NACSTATE, ExternalUser.class);
        } else {
            tq = em.createNamedQuery(ExternalUser.NQ_SELECT_ALL_BY_NACSTATE_AND_CUSTOMER, ExternalUser.class);
            // Only the per-customer query declares param2; setting it on the other query would
            // throw IllegalArgumentException as an unknown parameter.
            tq.setParameter("param2", customerId);
        }
        // param1 is bound after the branch because both queries use it.
        tq.setParameter("param1", denied);
        return tq.getResultList();
    }
}
