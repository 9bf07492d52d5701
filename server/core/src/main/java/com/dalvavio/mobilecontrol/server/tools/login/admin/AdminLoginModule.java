/*
 * JAAS login module for the admin security domain that delegates the credential check to
 * AdminLoginBean. login obtains a "customer[@]user" name and a password through callbacks, splits
 * the name, looks the bean up through JNDI and lets it fill a private principal set. commit copies
 * that set into the Subject, while abort and logout remove those principals again. The framework
 * calls initialize first, then login, then commit or abort, and logout later.
 */
package com.dalvavio.mobilecontrol.server.tools.login.admin;

import com.dalvavio.mobilecontrol.server.tools.login.ContainerSubject;

import java.security.Principal;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.naming.InitialContext;
import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

import org.jboss.logging.Logger;

public class AdminLoginModule implements LoginModule {
    private static final Logger logger = Logger.getLogger(AdminLoginModule.class);

    /**
     * The plain form is used for indexOf and string building; the split form escapes the brackets
     * for regex use, so c1[@]u1 splits into customer c1 and user u1.
     */
    public static final String USER_CUSTOMER_SEPARATOR = "[@]";
    private static final String USER_CUSTOMER_SEPARATOR_SPLIT = "\\[@\\]";

    public static final String ADMIN_UI_RIGHT = "admin_ui_right";
    public static final String MTA_RIGHT = "mta_right";

    public static final String SECURITY_DOMAIN = "smcAdminJaas";
    public static final String PRINCIPAL_NAME_ROLE = "Roles";

    private Subject subject;
    private CallbackHandler handler;
    /**
     * Set by login and read by commit; loginCommitted records whether adding the principals
     * changed the Subject.
     */
    private boolean loginSucceeded;
    private boolean loginCommitted;

    /**
     * Filled by the bean during login; replaced with a new set only in initialize, and set to null
     * by clearSubject.
     */
    private Set<Principal> principalList;

    @Override
    public void initialize(Subject subj, CallbackHandler cbHandler, Map sharedState, Map options) {
        logger.debug("initialize()");
        subject = subj;
        handler = cbHandler;

        loginCommitted = false;
        loginSucceeded = false;
        principalList = new HashSet<Principal>();
    }

    @Override
    public boolean login() throws LoginException {
        logger.debug("login()");

        loginSucceeded = false;

        if (handler == null) {
            logger.error("No CallbackHandler defined");
            throw new LoginException("No CallbackHandler defined");
        }

        // Index 0 must be the name callback and index 1 the password callback, since both are read
        // back by reference after handle returns.
        Callback[] callbacks = new Callback[2];
        NameCallback nameCallback = new NameCallback("Username");
        PasswordCallback passwordCallback = new PasswordCallback("Password", false);
        callbacks[0] = nameCallback;
        callbacks[1] = passwordCallback;
        String loginData = null;
        String customername = null;
        String username = null;
        char[] password = null;

        try {
            handler.handle(callbacks);
            loginData = nameCallback.getName();
            password = passwordCallback.getPassword();
            // getPassword returns a copy, so clearing the callback leaves the local array to be
            // overwritten in the finally block below.
            passwordCallback.clearPassword();
        } catch (Exception e) {
            logger.error("could not handle login", e);
            throw new LoginException(e.toString());
        }

        // The separator must appear after the first character: [@]u1 fails with the customer
        // error, c1[@] splits to one part and fails with the user error, and c1[@]u1[@]x uses only
        // c1 and u1.
        if (loginData.indexOf(USER_CUSTOMER_SEPARATOR) > 0) {
            String[] nameParts = loginData.split(USER_CUSTOMER_SEPARATOR_SPLIT);
            if (nameParts.length < 2) {
                logger.error("Could not extract user name from user name \"" + loginData + "\"");
                throw new LoginException("Could not extract user name from user name \"" + loginData + "\"");
            }
            customername = nameParts[0];
            username = nameParts[1];
        } else {
            logger.error("Could not extract customer name from user name \"" + loginData + "\"");
            throw new LoginException("Could not extract customer name from user name \"" + loginData + "\"");
        }

        AdminLoginBean alm = null;

        try {
            // The bean is looked up afresh on every login under its application-scoped JNDI name.
            alm = (AdminLoginBean) new InitialContext().lookup("java:app/smc-core/AdminLoginBean");
        } catch (Exception e) {
            String message = "could not retrieve AdminLoginBean for login module";
            logger.fatal(message, e);
            throw new LoginException(message);
        }

        try {
            logger.info("try to login " + customername + USER_CUSTOMER_SEPARATOR + username);
            // The full loginData is passed along so the caller principal keeps the combined name;
            // any bean exception is replaced by a generic LoginException.
            loginSucceeded = alm.authenticateAdminUser(customername, username, loginData, password, principalList);
        } catch (Exception e) {
            String msg = "error occured while authenticating admin user in AdminLoginBean";
            logger.fatal(msg, e);
            throw new LoginException(msg);
        } finally {
            // clearing password
            if (password != null) {
                // The password array is overwritten with '*' whether the bean returned or threw.
                Arrays.fill(password, '*');
            }
            password = null;
        }

        return loginSucceeded;
    }

    @Override
    public boolean commit() throws LoginException {
        logger.debug("commit()");

        if (loginSucceeded) {
            // addAll returns false when every principal was already in the Subject, and that false
            // is what commit returns.
            loginCommitted = subject.getPrincipals().addAll(principalList);
            ContainerSubject.keep(subject);
            return loginCommitted;
        } else {
            return false;
        }
    }

    @Override
    public boolean abort() throws LoginException {
        logger.debug("abort()");
        clearSubject();
        return false;
    }

    @Override
    public boolean logout() throws LoginException {
        logger.debug("logout()");
        clearSubject();
        return true;
    }

    /**
     * Removes only the principals this module collected; setting the set to null makes a repeated
     * call do nothing.
     */
    private void clearSubject() {
        logger.debug("clearSubject()");

        if (principalList != null) {
            subject.getPrincipals().removeAll(principalList);
            principalList.clear();
            principalList = null;
        }
    }
}
