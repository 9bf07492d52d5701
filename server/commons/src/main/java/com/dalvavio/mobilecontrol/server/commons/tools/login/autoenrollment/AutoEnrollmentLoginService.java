package com.dalvavio.mobilecontrol.server.commons.tools.login.autoenrollment;

import com.dalvavio.mobilecontrol.server.commons.customer.Customer;
import com.dalvavio.mobilecontrol.server.commons.user.User;

import java.util.Set;

import javax.security.auth.login.LoginException;

/**
 * Authenticates the user enrolling a device through an automatic enrollment (Android zero-touch, Apple DEP).
 */
public interface AutoEnrollmentLoginService {

    /**
     * @param userSet receives the authenticated user
     * @return true if the credentials are valid for a user of the customer
     */
    boolean authenticateUser(Customer customer, String username, char[] password, Set<User> userSet)
        throws LoginException;
}
