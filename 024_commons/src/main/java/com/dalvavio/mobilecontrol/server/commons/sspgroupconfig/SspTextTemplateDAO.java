package com.dalvavio.mobilecontrol.server.commons.sspgroupconfig;

import com.dalvavio.mobilecontrol.server.commons.interceptors.DaoExceptionInterceptor;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.jpa.AbstractDAO;

import java.util.List;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.interceptor.Interceptors;

/**
 * DAO for {@link SspTextTemplate}s.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors({ DebugMethodCallInterceptor.class, DaoExceptionInterceptor.class })
public class SspTextTemplateDAO extends AbstractDAO<SspTextTemplate> {

    @Override
    protected Class<SspTextTemplate> getType() {
        return SspTextTemplate.class;
    }

    /**
     * Deletes the text templates of a customer; the enrollment configurations using them must already be gone.
     *
     * @param customerId the customer id
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public void deleteByCustomerId(final Long customerId) {
        em.createNamedQuery(SspTextTemplate.NQ_DELETE_BY_CUSTOMER_ID).setParameter(CUSTOMER_ID, customerId).executeUpdate();
    }

    /**
     * The text templates of a customer, ordered by name.
     *
     * @param customerId the customer id
     * @return the templates
     */
    public List<SspTextTemplate> list(final Long customerId) {
        return em.createQuery("SELECT t FROM SspTextTemplate t WHERE t.customer.customerId=:customerId ORDER BY t.name", SspTextTemplate.class)
                .setParameter(CUSTOMER_ID, customerId).getResultList();
    }
}
