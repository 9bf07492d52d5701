/*
 * Gives data access for privacy events on the shared AbstractDAO base. The class runs outside
 * transactions, and only the bulk delete joins or starts one.
 */
package com.dalvavio.mobilecontrol.server.commons.privacyevent;

import com.dalvavio.mobilecontrol.server.commons.interceptors.DaoExceptionInterceptor;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.jpa.AbstractDAO;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.interceptor.Interceptors;

/**
 * DAO for {@link PrivacyEvent}s.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors({ DebugMethodCallInterceptor.class, DaoExceptionInterceptor.class })
public class PrivacyEventDAO extends AbstractDAO<PrivacyEvent> {

    @Override
    protected Class<PrivacyEvent> getType() {
        return PrivacyEvent.class;
    }

    /**
     * Deletes the privacy events of a customer.
     *
     * @param customerId the customer id
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public void deleteByCustomerId(final Long customerId) {
        // executeUpdate needs an active transaction, which the REQUIRED attribute above provides.
        // The inherited CUSTOMER_ID must match the customerId parameter of the named query, and
        // the returned row count is discarded.
        em.createNamedQuery(PrivacyEvent.NQ_DELETE_BY_CUSTOMER_ID).setParameter(CUSTOMER_ID, customerId).executeUpdate();
    }
}
