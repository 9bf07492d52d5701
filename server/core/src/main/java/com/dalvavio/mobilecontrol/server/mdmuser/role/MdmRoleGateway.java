/*
 * Loads single roles in a stateful bean whose extended persistence context keeps each loaded role
 * managed across calls until the bean is removed. find reports an unknown id by throwing rather
 * than returning null. destroy clears the context as the container removes the bean. All calls run
 * outside transactions.
 */
package com.dalvavio.mobilecontrol.server.mdmuser.role;

import com.dalvavio.mobilecontrol.server.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.interceptors.GatewayExceptionInterceptor;

import java.io.Serializable;

import javax.ejb.Remove;
import javax.ejb.Stateful;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.interceptor.Interceptors;
import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.PersistenceContext;
import javax.persistence.PersistenceContextType;

@Stateful
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors({DebugMethodCallInterceptor.class, GatewayExceptionInterceptor.class})
public class MdmRoleGateway implements Serializable {

    private static final long serialVersionUID = 8134092365530871137L;

    @PersistenceContext(type = PersistenceContextType.EXTENDED)
    private EntityManager em;

    // em.find returns null for an unknown id; this method turns that into a NoResultException, so
    // callers always get either a role or an exception.
    public MdmRole find(final Long roleId) {
        final MdmRole result = em.find(MdmRole.class, roleId);
        if (result == null) {
            throw new NoResultException("could not select the mdmRole. It does not exist");
        }
        return result;
    }

    // Marked @Remove, so the container discards this stateful instance after the call. Clearing
    // first detaches every role the instance was holding.
    @Remove
    public void destroy() {
        em.clear();
    }
}
