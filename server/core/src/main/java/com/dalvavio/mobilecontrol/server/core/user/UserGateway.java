/*
 * Looks up a user by id through a persistence context that lives as long as this stateful bean, so
 * loaded users stay managed between calls until destroy clears it. Methods run without a
 * transaction, and each call passes through the debug and exception interceptors.
 */
package com.dalvavio.mobilecontrol.server.core.user;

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
public class UserGateway implements Serializable {

    private static final long serialVersionUID = -1879344960615285367L;

    // The extended context belongs to this bean instance rather than to a transaction, so asking
    // twice for the same id returns the same managed User instance.
    @PersistenceContext(type = PersistenceContextType.EXTENDED)
    private EntityManager em;

    /**
     * @return the internal or external user with the given id
     */
    public User findById(final Long userId) {
        final User result = em.find(User.class, userId);
        // em.find gives null for an unknown id, and this turns that into the same exception that a
        // single-result query throws when it finds nothing.
        if (result == null) {
            throw new NoResultException("could not select the user. It does not exist");
        }
        return result;
    }

    @Remove
    public void destroy() {
        // @Remove ends the bean after this call, and clearing first detaches every user still held
        // by the extended context.
        em.clear();
    }
}
