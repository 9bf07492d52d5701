/*
 * A JAAS login module that reads a combined customer-and-user login string and a password through
 * the callback handler and splits that string into its two names. It then looks up a bean over
 * JNDI that authenticates the user and fills this module's principal set. The expected call order
 * is initialize, then login, then commit or abort. Commit adds the collected principals to the
 * subject and passes the subject to ContainerSubject.keep. Abort and logout remove those same
 * principals again.
 */
package com.dalvavio.mobilecontrol.server.tools.login.ssp;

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

/**
 * This class implements the initial log in to SSP.
 */
public class SspLoginModule implements LoginModule {

    private static final Logger logger = Logger.getLogger(SspLoginModule.class);

    /**
     * A principal with this name grants access to the SSP user interface.
     */
    public static final String SSP_UI_RIGHT = "ssp_ui_right";
    public static final String SECURITY_DOMAIN = "smcSspJaas";
    public static final String PRINCIPAL_NAME_ROLE = "Roles";

    /**
     * The literal form is used with indexOf. The split uses the escaped form on the next line,
     * because unescaped brackets would form a regex character class matching a lone '@'.
     */
    public static final String USER_CUSTOMER_SEPARATOR = "[@]";
    private static final String USER_CUSTOMER_SEPARATOR_SPLIT = "\\[@\\]";

    // --- variables ---
    private Set<Principal> principalList;
    private Subject subject;
    private CallbackHandler handler;
    private boolean loginSucceeded;
    private boolean loginCommitted;

    /**
     * Initialize the login module. This method is called by the login context creator as the first step.
     */
    @Override
    public void initialize(Subject subject, CallbackHandler callbackHandler, Map<String, ?> sharedState, Map<String, ?> options) {

        this.subject = subject;
        this.handler = callbackHandler;
        this.loginCommitted = false;
        this.loginSucceeded = false;
        // Each initialize creates a fresh set, which login fills and commit, abort and logout
        // later read.
        this.principalList = new HashSet<Principal>();
    }

    /**
     * Authenticate the user.
     */
    @Override
    public boolean login() throws LoginException {
        logger.debug("login()");
        // Resetting here keeps a failed repeat login from leaving an earlier success in place for
        // commit.
        this.loginSucceeded = false;

        if (handler == null) {
            logger.error("No CallbackHandler defined");
            throw new LoginException("No CallbackHandler defined");
        }

        Callback[] callbacks = new Callback[2];

        NameCallback nameCallback = new NameCallback("Username");
        PasswordCallback passwordCallback = new PasswordCallback("Password", false);

        callbacks[0] = nameCallback;
        callbacks[1] = passwordCallback;

        String loginData = null;
        String customername = null;
        String username = null;
        char[] password = null;

        // now extract the username and the password from the user's input
        try {
            handler.handle(callbacks);

            loginData = nameCallback.getName();
            password = passwordCallback.getPassword();
            // The password is read into a local array before the callback's stored copy is
            // cleared.
            passwordCallback.clearPassword();
        } catch (Exception e) {
            logger.error("could not handle login", e);
            throw new LoginException(e.toString());
        }

        // Requiring an index above zero rejects input that starts with the separator, so the
        // customer part is never empty. For example, "acme[@]jdoe" gives customer "acme" and user
        // "jdoe".
        if (loginData.indexOf(USER_CUSTOMER_SEPARATOR) > 0) {
            String[] strArray = loginData.split(USER_CUSTOMER_SEPARATOR_SPLIT);
            // The split drops trailing empty strings, so "acme[@]" yields a single element and is
            // rejected here. Input with more separators, such as "a[@]b[@]c", passes, and only the
            // first two parts are used.
            if (strArray.length < 2) {
                logger.error("Could not extract user name from \"" + loginData + "\"");
                throw new LoginException("Could not extract user name from \"" + loginData + "\"");
            }
            customername = strArray[0];
            username = strArray[1];
        } else {
            logger.error("Could not extract customer name from user name \"" + loginData + "\"");
            throw new LoginException("Could not extract customer name from user name \"" + loginData + "\"");
        }

        // try to authenticate the user. This bean will create the needed principals
        SspLoginBean slb = null;
        try {
            InitialContext iCtx = new InitialContext();
            slb = (SspLoginBean) iCtx.lookup("java:app/smc-core/SspLoginBean");

        } catch (Exception e) {
            String message = "could not retrieve SspLoginBean for login module";
            logger.fatal(message, e);
            throw new LoginException(message);
        }

        try {
            logger.info("try to login " + customername + USER_CUSTOMER_SEPARATOR + username);
            // The bean receives both the split names and the raw login string, and it adds
            // principals to principalList. The boolean it returns becomes the module's login
            // result.
            this.loginSucceeded = slb.authenticateSspUser(customername, username, loginData, password, this.principalList);
        } catch (Exception e) {
            String msg = "error occured while authenticating ssp user in SspLoginBean";
            logger.fatal(msg, e);
            throw new LoginException(msg);
        } finally {
            // The finally block overwrites the password characters with '*' whether authentication
            // returned normally or threw.
            if (password != null) {
                // clear password
                Arrays.fill(password, '*');
            }
            password = null;
        }

        return this.loginSucceeded;
    }

    /**
     * Commit the login process.
     */
    @Override
    public boolean commit() throws LoginException {
        logger.debug("commit()");

        if (this.loginSucceeded) {
            // add all collected principals to the subject
            this.loginCommitted = this.subject.getPrincipals().addAll(this.principalList);
            ContainerSubject.keep(this.subject);
            return this.loginCommitted;
        }

        return false;
    }

    /**
     * Abort the log in process.
     */
    @Override
    public boolean abort() throws LoginException {
        logger.debug("abort()");
        clearSubject();
        return false;
    }

    /**
     * Log out previously authenticated user.
     */
    @Override
    public boolean logout() throws LoginException {
        logger.debug("logout()");
        clearSubject();
        return true;
    }

    /**
     * This method removes the principals collected by this module from the subject
     */
    private void clearSubject() {

        logger.debug("clearSubject()");

        // After the first clear the field is null, so a second abort or logout skips the removal
        // instead of touching the subject again.
        if (this.principalList != null) {
            this.subject.getPrincipals().removeAll(this.principalList);
            this.principalList.clear();
            this.principalList = null;
        }
    }

}
