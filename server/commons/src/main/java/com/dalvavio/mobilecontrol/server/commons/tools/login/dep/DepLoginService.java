package com.dalvavio.mobilecontrol.server.commons.tools.login.dep;

import com.dalvavio.mobilecontrol.server.commons.customer.Customer;
import com.dalvavio.mobilecontrol.server.commons.user.User;

import java.util.Set;

import javax.security.auth.login.LoginException;

/**
 * Authenticates the user enrolling a device through Apple's device enrollment program.
 */
public interface DepLoginService {

    /**
     * @param userSet receives the authenticated user
     * @return true if the credentials are valid for a user of the customer
     */
    boolean authenticateDepUser(Customer customer, String username, char[] password, Set<User> userSet)
        throws LoginException;
}
