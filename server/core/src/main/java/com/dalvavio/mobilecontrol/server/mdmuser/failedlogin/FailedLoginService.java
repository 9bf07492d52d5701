package com.dalvavio.mobilecontrol.server.mdmuser.failedlogin;

import com.dalvavio.mobilecontrol.server.exception.ConcurrentModificationException;
import com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException;
import com.dalvavio.mobilecontrol.server.interceptors.DebugMethodCallInterceptor;

import java.io.Serializable;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;
import javax.interceptor.Interceptors;

/**
 * The failed-login records the login module leaves for the login page.
 */
@Dependent
@Interceptors(DebugMethodCallInterceptor.class)
public class FailedLoginService implements Serializable {

    private static final long serialVersionUID = -6015234797512683407L;

    @Inject
    private FailedLoginGateway failedLoginGateway;

    /**
     * Reads the record of the given login name and deletes it, so each record is reported once.
     *
     * @return the record, or null if there is none
     */
    public FailedLogin getAndRemove(String loginName) throws PersistenceOperationException,
            ConcurrentModificationException {
        final FailedLogin failedLogin = failedLoginGateway.find(loginName);
        failedLoginGateway.delete(failedLogin);
        return failedLogin;
    }
}
