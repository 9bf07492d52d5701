/*
 * Intercepts user-deletion calls: it takes the user argument from the invocation, asks the
 * connection manager to delete the matching EMM-managed user for that user's customer, and only
 * then lets the wrapped delete run.
 */
package com.dalvavio.mobilecontrol.server.commons.afw;

import com.dalvavio.mobilecontrol.server.commons.user.AbstractUserDeleteInterceptor;
import com.dalvavio.mobilecontrol.server.commons.user.User;

import java.util.Optional;

import javax.inject.Inject;
import javax.interceptor.AroundInvoke;
import javax.interceptor.InvocationContext;

public class AFWUserDeleteInterceptor extends AbstractUserDeleteInterceptor {

    @Inject
    private AndroidForWorkConnectionManager afwConnectionManager;

    @Override
    @AroundInvoke
    public Object wrapDelete(final InvocationContext ic) throws Exception {
        final Optional<User> userOptional = extractUserParameter(ic);
        if (userOptional.isPresent()) {
            final User user = userOptional.get();
            
            // This runs before proceed(), so an exception thrown here stops the local delete as
            // well.
            afwConnectionManager.deleteEmmManagedUser(
            		user.getUserId(), 
            		user.getCustomer().getCustomerId(), 
            		getModifier(ic));
            return ic.proceed();
        }
        // This is reached when no user parameter is found, and the wrapped method never runs.
        throw new IllegalArgumentException("AFWUserDeleteInterceptor "
                + "should only be used for methods, that are working with "
                + "users to delete.");
    }
}
