package com.dalvavio.mobilecontrol.server.mdmuser.role;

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
 * Stateless gateway for search operations on administrator roles.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors({DebugMethodCallInterceptor.class, GatewayExceptionInterceptor.class})
public class MdmRoleList implements Serializable {

    private static final long serialVersionUID = -1409387266512503341L;

    @PersistenceContext
    private EntityManager em;

    /**
     * @return the roles offered to the customer: its own and those of no customer, sorted by name
     */
    public List<MdmRole> list(final Long customerId) {
        final TypedQuery<MdmRole> tq = em.createNamedQuery(MdmRole.NQ_SELECT_ALL, MdmRole.class);
        tq.setParameter("param1", customerId);
        return tq.getResultList();
    }
}
