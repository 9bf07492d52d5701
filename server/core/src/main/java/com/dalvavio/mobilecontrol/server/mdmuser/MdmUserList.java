/*
 * Reads administrators outside any transaction, using the named queries declared on MdmUser. Each
 * call builds and runs a new typed query on the container's persistence context. Both methods only
 * read, and they return the result list, which is empty when nothing matches.
 */
package com.dalvavio.mobilecontrol.server.mdmuser;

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
 * Stateless gateway for search operations on administrators.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors({DebugMethodCallInterceptor.class, GatewayExceptionInterceptor.class})
public class MdmUserList implements Serializable {

    private static final long serialVersionUID = 4450928733520746189L;

    @PersistenceContext
    private EntityManager em;

    /**
     * @return the administrators of the customer, sorted by login name
     */
    public List<MdmUser> list(final Long customerId) {
        final TypedQuery<MdmUser> tq = em.createNamedQuery(MdmUser.NQ_SELECT_ALL, MdmUser.class);
        tq.setParameter("param1", customerId);
        return tq.getResultList();
    }

    /**
     * @return the administrators with the login name of the given one in its customer
     */
    public List<MdmUser> loadUsersByNameAndCustomer(final MdmUser mdmUser) {
        // Matches on login name and customer name, so the given user must have a customer whose
        // name is set. If that user is already stored, it appears in its own result. A duplicate
        // name therefore shows as more than one entry, or as an entry with another id.
        final TypedQuery<MdmUser> tq = em.createNamedQuery(MdmUser.NQ_FIND_USER_BY_NAME_AND_CUSTOMER, MdmUser.class);
        tq.setParameter("param1", mdmUser.getLoginName());
        tq.setParameter("param2", mdmUser.getCustomer().getName());
        return tq.getResultList();
    }
}
