package com.dalvavio.mobilecontrol.server.session.service.mdmuser.failedlogin;

import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.mdmuser.failedlogin.FailedLogin;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.interceptor.Interceptors;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

/**
 * The failed-login records the login module leaves for the login page.
 */
@Stateless
@Interceptors(DebugMethodCallInterceptor.class)
public class FailedLoginService {

    @PersistenceContext
    private EntityManager em;

    /**
     * Reads the record of the given login name ("customer[@]user") and deletes it, so each record is reported once.
     *
     * @return the record, or null if there is none
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public FailedLogin getAndRemove(String jsecUser) {
        FailedLogin failedLogin = em.find(FailedLogin.class, jsecUser);
        if (failedLogin != null) {
            em.remove(failedLogin);
        }
        return failedLogin;
    }
}
