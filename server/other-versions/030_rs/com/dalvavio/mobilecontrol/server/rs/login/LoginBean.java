/*
 * Handles token-based sign-in for the REST layer. login checks the customer, the user, the
 * password, the customer's disabled flag, the lockout limit and the WEBSERVICE_ALLOWED right. It
 * then stores a LoginData as JSON in the login cache under a fresh random UUID token, with an
 * expiry taken from the system configuration. Later requests pass that token to authorize, which
 * reloads the entry through retrieveLoginDataFromCache, extends its expiry and checks the required
 * rights; logout drops the entry. The cache is the only state these calls share, so a token works
 * only after login has put it there and until it expires or logout removes it.
 */
package com.dalvavio.mobilecontrol.server.rs.login;

import com.dalvavio.mobilecontrol.server.commons.customer.Customer;
import com.dalvavio.mobilecontrol.server.commons.customer.CustomerDAO;
import com.dalvavio.mobilecontrol.server.commons.customer.CustomerUtils;
import com.dalvavio.mobilecontrol.server.commons.customer.Customer_;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.interceptors.ObscureToLog;
import com.dalvavio.mobilecontrol.server.commons.mdmsystem.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.commons.mdmuser.MdmUser;
import com.dalvavio.mobilecontrol.server.commons.mdmuser.MdmUserDAO;
import com.dalvavio.mobilecontrol.server.commons.mdmuser.role.MdmRight;
import com.dalvavio.mobilecontrol.server.commons.tools.UserPasswordUtils;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;
import javax.interceptor.Interceptors;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.jboss.logging.Logger;

/**
 * Methods run outside a transaction unless they declare otherwise, and only login does.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors({DebugMethodCallInterceptor.class })
public class LoginBean {

    private static final Logger LOGGER = Logger.getLogger(LoginBean.class);

    @PersistenceContext
    private EntityManager em;

    @Inject
    private MdmSystemConfiguration mdmSystemConfiguration;

    @Inject
    LoginDataCache loginDataCache;

    @Inject
    CustomerDAO customerDAO;

    @Inject
    MdmUserDAO mdmUserDAO;

    // Answers 200 whether or not the token was still in the cache.
    public Response logout(final String authToken) {
        loginDataCache.getLoginCache().remove(authToken);
        return Response.ok().build();

    }

    // Runs in its own new transaction, so the changes below to the user's failed-attempt counter
    // are made inside it.
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public Response login(final String customerName, final String userName, @ObscureToLog final String password) {

        // Each of the first three failures answers 401 without telling the caller whether the
        // customer, the user or the password was wrong; only the log line records which.
        final Customer customer = customerDAO.getByName(customerName, Customer_.customerProperties);
        if (customer == null) {
            LOGGER.info("could not find customer with name \"" + customerName + "\"");
            return Response.status(401).build();
        }
        final MdmUser mdmUser = mdmUserDAO.getByUserNameAndCustomerName(userName, customerName);
        if (mdmUser == null) {
            LOGGER.info("could not find user with name \"" + userName + "\" in customer \"" + customer.getName() + "\"");
            return Response.status(401).build();
        }
        // The password is checked before the disabled and lockout checks, so a wrong password
        // always counts as a failed attempt, and the later 403 answers only reach callers who gave
        // the right password.
        if (!UserPasswordUtils.verifyPasswordPBKDF2(password, mdmUser.getPassword())) {
            LOGGER.info("the given password is wrong");

            // increase failed logins
            mdmUser.setFailedLoginAttempts(mdmUser.getFailedLoginAttempts() + 1);
            return Response.status(401).build();
        }
        // check if the customer is disabled
        if (customer.getDisabled()) {
            LOGGER.info("the customer \"" + customer.getName() + "\" is disabled");
            return Response.status(403).build();
        }

        // check if the user is locked due to failed logins
        final Integer maxFailedLogins = CustomerUtils.getPasswordPolicyMaxFailedLogins(customer);

        // Lockout applies only when the policy gives a positive limit; null or 0 turns it off.
        // Example: a limit of 3 with 3 stored failures gives 3 >= 3, so the answer is 403 even
        // though this password was right, and the counter is not reset.
        if ((maxFailedLogins != null) && (maxFailedLogins.intValue() > 0) && (mdmUser.getFailedLoginAttempts() >= maxFailedLogins.intValue())) {
            LOGGER.info("the user \"" + mdmUser.getLoginName() + "\" has reached the maxium attempts for failed logins");
            return Response.status(403).build();
        }

        // remove failed logins
        mdmUser.setFailedLoginAttempts(0);

        // fetch rights
        boolean webserviceAllowed = false;
        // Every right name is copied into the set that goes into the token, and the loop also
        // notes whether WEBSERVICE_ALLOWED is among them; without that right the login ends in
        // 403.
        final Set<String> rights = new HashSet<String>(mdmUser.getMdmRole().getMdmRights().size());
        for (final MdmRight right : mdmUser.getMdmRole().getMdmRights()) {
            if ("WEBSERVICE_ALLOWED".equals(right.getName())) {
                webserviceAllowed = true;
            }
            rights.add(right.getName());
        }

        // check if WEBSERVICE_ALLOWED is really set... to be sure
        if (!webserviceAllowed) {
            LOGGER.info("the user \"" + mdmUser.getLoginName() + "\" is missing the needed right to use the webservice");
            return Response.status(403).build();
        }

        // generate a token for further calls
        final String authToken = UUID.randomUUID().toString();

        // put the loginData into cache, also remember the needed properties of the customer
        final LoginData data = new LoginData(userName, rights, new Date(), authToken, customer.getCustomerId());
        // Only these platform flags and the user management mode are copied from the customer, so
        // later requests can read them through getCustomerProperty without loading the customer
        // again.
        data.setCustomerProperty("PLATFORM_ANDROID_ENABLED", customer.getPropertyValue("PLATFORM_ANDROID_ENABLED"));
        data.setCustomerProperty("PLATFORM_IOS_ENABLED", customer.getPropertyValue("PLATFORM_IOS_ENABLED"));
        data.setCustomerProperty("PLATFORM_WINDOWSPHONE_ENABLED", customer.getPropertyValue("PLATFORM_WINDOWSPHONE_ENABLED"));
        data.setCustomerProperty("PLATFORM_WINDOWSDESKTOP_ENABLED", customer.getPropertyValue("PLATFORM_WINDOWSDESKTOP_ENABLED"));
        data.setCustomerProperty("PLATFORM_MACOS_ENABLED", customer.getPropertyValue("PLATFORM_MACOS_ENABLED"));
        data.setCustomerProperty("PLATFORM_ANDROIDIOT_ENABLED", customer.getPropertyValue("PLATFORM_ANDROIDIOT_ENABLED"));
        data.setCustomerProperty("PLATFORM_WINDOWSIOT_ENABLED", customer.getPropertyValue("PLATFORM_WINDOWSIOT_ENABLED"));
        
        data.setCustomerProperty("general.usermanagement.mode", customer.getPropertyValue("general.usermanagement.mode"));

        // The entry is stored as a JSON string and expires after the configured number of seconds
        // unless authorize stores it again.
        loginDataCache.getLoginCache().put(authToken, data.toJsonString(), mdmSystemConfiguration.getRsAuthTokenValidity(), TimeUnit.SECONDS);

        final LoginResponse responseObject = new LoginResponse(data);

        // LoginData.toString masks the user name and leaves out the token and properties, so this
        // line does not log the token.
        LOGGER.info(data + " successfully logged in");

        // return 200
        final Response response = Response.ok(responseObject, MediaType.APPLICATION_JSON).build();

        return response;
    }

    /**
     * Returns null if the rights are valid and a response defining the error otherwise. For this one needs information, refresh the token in the loginData cache too
     * @param authToken
     * @param allowedRights
     * @return
     */
    public Response authorize(final String authToken, final List<String> allowedRights) {
        // try to find out if the auth token exists and if the rights are present
        final LoginData data = retrieveLoginDataFromCache(authToken);
        // A missing, empty or unreadable cache entry all end here with 401.
        if (data == null) {
            return Response.status(401).build();
        }
        // Putting the same JSON back restarts the expiry, giving a sliding timeout. This happens
        // before the rights check, so a request rejected with 403 still keeps the token alive.
        loginDataCache.getLoginCache().put(authToken, data.toJsonString(), mdmSystemConfiguration.getRsAuthTokenValidity(), TimeUnit.SECONDS);
        // Every listed right must be present, not just one, and an empty list passes. Example:
        // cached rights {A, B} checked against [A, C] give 403 at C.
        for (final String requiredRight : allowedRights) {
            if (!data.getRights().contains(requiredRight)) {
                return Response.status(403).build();
            }
        }

        return null;
    }

    // Returns null when the token has no entry or an empty one. fromJson also returns null for
    // unreadable JSON, so callers need only one null check.
    public LoginData retrieveLoginDataFromCache(final String authToken) {
        final String json = loginDataCache.getLoginCache().get(authToken);
        if (StringUtils.isEmpty(json)) {
            LOGGER.info("could not find login data");
            return null;
        } else {
            return LoginData.fromJson(json);
        }
    }

}
