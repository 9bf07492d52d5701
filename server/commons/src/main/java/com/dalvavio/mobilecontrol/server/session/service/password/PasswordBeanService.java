/*
 * Changes passwords for internal users and MDM users by handing each call unchanged to an injected
 * PasswordBean. Every public call first passes through the two class-level interceptors, in the
 * listed order.
 */
package com.dalvavio.mobilecontrol.server.session.service.password;

import com.dalvavio.mobilecontrol.server.commons.customer.Customer;
import com.dalvavio.mobilecontrol.server.commons.exception.PasswordTooWeakException;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.interceptors.ServiceExceptionInterceptor;
import com.dalvavio.mobilecontrol.server.commons.mdmuser.MdmUser;
import com.dalvavio.mobilecontrol.server.commons.user.User;
import com.dalvavio.mobilecontrol.server.session.password.PasswordBean;

import java.io.Serializable;
import java.security.NoSuchAlgorithmException;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;
import javax.interceptor.Interceptors;

@Dependent
@Interceptors({DebugMethodCallInterceptor.class, ServiceExceptionInterceptor.class})
public class PasswordBeanService implements Serializable {

    private static final long serialVersionUID = 4438803442752080602L;

    // The container injects this bean, and both methods need it, so the service only works as a
    // container-managed instance and not one created with new.
    @Inject
    private PasswordBean passwordBean;

    public void changePasswordForInternalUser(String loggedInUser, User userWithChangedPassword, Customer customer)
            throws NoSuchAlgorithmException, PasswordTooWeakException {
        passwordBean.changePasswordForInternalUser(loggedInUser, userWithChangedPassword, customer);
    }

    // Unlike the internal-user variant, this one declares no NoSuchAlgorithmException, so callers
    // only handle a weak-password rejection.
    public void changePasswordForMdmUser(String loggedInUser, MdmUser mdmUserWithChangedPassword, Customer customer)
            throws PasswordTooWeakException {
        passwordBean.changePasswordForMdmUser(loggedInUser, mdmUserWithChangedPassword, customer);
    }
}
