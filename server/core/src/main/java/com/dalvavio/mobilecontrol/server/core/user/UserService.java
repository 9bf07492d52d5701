package com.dalvavio.mobilecontrol.server.core.user;

import com.dalvavio.mobilecontrol.server.cdi.SessionInformation;
import com.dalvavio.mobilecontrol.server.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.interceptors.ServiceExceptionInterceptor;

import java.io.Serializable;

import javax.annotation.PreDestroy;
import javax.ejb.EJB;
import javax.enterprise.context.Dependent;
import javax.inject.Inject;
import javax.interceptor.Interceptors;

@Dependent
@Interceptors({DebugMethodCallInterceptor.class, ServiceExceptionInterceptor.class})
public class UserService implements Serializable {

    private static final long serialVersionUID = -1226744815990410783L;
    @EJB
    private UserGateway userGateway;

    @Inject
    private SessionInformation sessionInfo;

    /**
     * Search for a user with a given user id. Returns null if the user does not belong to the session's customer.
     */
    public User findById(long userId) {
        // Not found and belonging to another customer both give null, so callers cannot tell the
        // two apart.
        User returnUser = userGateway.findById(userId);
        if (returnUser != null && returnUser.getCustomer().getCustomerId().equals(sessionInfo.getCustomerId())) {
            return returnUser;
        }

        return null;
    }

    /**
     * Cleans up the user gateway.
     */
    @PreDestroy
    public void onDestroy() {
        userGateway.destroy();
    }

}
