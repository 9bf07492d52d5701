package com.dalvavio.mobilecontrol.server.commons.sspgroupconfig;

import com.dalvavio.mobilecontrol.server.commons.centralexport.ObjectIdNameDTO;
import javax.persistence.TypedQuery;
import java.util.Collections;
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

    /**
     * Id and name of the SSP text templates of the customer.
     */
    public List<ObjectIdNameDTO> listIdAndNameByCustomerId(Long customerId) {
        TypedQuery<ObjectIdNameDTO> tq = em.createQuery("select new com.dalvavio.mobilecontrol.server.commons.centralexport.ObjectIdNameDTO(t.sspTextTemplateId, t.name)"
                + " from SspTextTemplate t where t.customer.customerId=:param1 order by t.name", ObjectIdNameDTO.class);
        tq.setParameter("param1", customerId);
        return tq.getResultList();
    }

    /**
     * Names of the customer's SSP text templates of the type that are among the given names.
     */
    public List<String> listNameByCustomerIdAndInNamesAndType(Long customerId, List<String> names, SspTextTemplateType type) {
        if (names == null || names.isEmpty()) {
            return Collections.emptyList();
        }
        TypedQuery<String> tq = em.createQuery("select t.name from SspTextTemplate t"
                + " where t.customer.customerId=:param1 and t.name in :param2 and t.sspTextTemplateType=:param3", String.class);
        tq.setParameter("param1", customerId);
        tq.setParameter("param2", names);
        tq.setParameter("param3", type);
        return tq.getResultList();
    }
}
