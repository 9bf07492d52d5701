/*
 * Runs JPA named queries on UserCertificate through the container's persistence context, with no
 * transaction. Each method builds a typed query, binds its arguments and returns the result
 * directly. The two list overloads select by customer id, and the second also selects by system
 * id. The third method counts certificates by user name, system id and customer. Each query must
 * declare the parameter names bound here (param1 to param3).
 */
package com.dalvavio.mobilecontrol.server.usercertificate;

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
 * Lists the user certificates of a customer, and counts those of a user.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors({ DebugMethodCallInterceptor.class, GatewayExceptionInterceptor.class })
public class UserCertificateList implements Serializable {

    private static final long serialVersionUID = 1L;

    @PersistenceContext
    private EntityManager em;

    // getResultList gives an empty list, not null, when no certificate matches.
    public List<UserCertificate> list(Long customerId) {
        TypedQuery<UserCertificate> tq = em.createNamedQuery(UserCertificate.NQ_SELECT_ALL, UserCertificate.class);
        tq.setParameter("param1", customerId);
        return tq.getResultList();
    }

    public List<UserCertificate> list(String systemId, Long customerId) {
        TypedQuery<UserCertificate> tq = em.createNamedQuery(UserCertificate.NQ_SELECT_ALL_WITH_SYSTEMID,
                UserCertificate.class);
        // Here param1 is the system id and param2 the customer id. The customer id moves to param2
        // in this query.
        tq.setParameter("param1", systemId);
        tq.setParameter("param2", customerId);
        return tq.getResultList();
    }

    /**
     * @return the number of certificates stored for the certificate's user and system in its customer
     */
    public Integer checkForExistingCertificateForUserInCustomer(UserCertificate userCertificate) {
        TypedQuery<Long> tq = em.createNamedQuery(UserCertificate.NQ_COUNT_BY_USERNAME_AND_SYSTEMID, Long.class);
        tq.setParameter("param1", userCertificate.getUserName());
        tq.setParameter("param2", userCertificate.getSystemId());
        // getCustomer() must not be null, or this line throws before the query runs.
        tq.setParameter("param3", userCertificate.getCustomer().getCustomerId());
        // A count query returns one Long row, which intValue narrows to Integer.
        return tq.getSingleResult().intValue();
    }
}
