package com.dalvavio.mobilecontrol.server.session.service.user.internal;

import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.interceptors.ServiceExceptionInterceptor;
import com.dalvavio.mobilecontrol.server.commons.user.internal.InternalUser;
import com.dalvavio.mobilecontrol.server.commons.user.internal.InternalUserDAO;
import com.dalvavio.mobilecontrol.server.session.SessionInformation;

import java.io.Serializable;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;
import javax.interceptor.Interceptors;

/**
 * Service for the internal (self service portal) users: calls are scoped to the session's customer, the session
 * user name is recorded as modifier.
 */
@Dependent
@Interceptors({ DebugMethodCallInterceptor.class, ServiceExceptionInterceptor.class })
public class InternalUserService implements Serializable {

    private static final long serialVersionUID = 2690457814403352817L;

    @Inject
    private SessionInformation sessionInformation;

    @Inject
    private InternalUserDAO internalUserDAO;

    public InternalUser get(final Long userId, final Object... collectionsToFetch) {
        return internalUserDAO.getByIdWithOwnerCheck(userId, sessionInformation.getCurrentCustomerId(),
                collectionsToFetch);
    }

    public void save(final InternalUser internalUser) {
        internalUserDAO.save(internalUser, sessionInformation.getLoggedInUserName());
    }

    // Not limited to the session's customer (used before login); the customer is chosen by name.
    public boolean sendResetPasswordMailForUserAndCustomerName(final String customerName, final String userName) {
        return internalUserDAO.sendResetPasswordMailForUserAndCustomerName(customerName, userName);
    }
}
