package com.dalvavio.mobilecontrol.server.rs.login;

import com.dalvavio.mobilecontrol.server.configuration.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.customer.Customer;
import com.dalvavio.mobilecontrol.server.customer.CustomerUtils;
import com.dalvavio.mobilecontrol.server.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.mdmuser.MdmUser;
import com.dalvavio.mobilecontrol.server.mdmuser.role.MdmRight;
import com.dalvavio.mobilecontrol.server.tools.UserPasswordUtils;

import java.io.Serializable;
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
import javax.persistence.NoResultException;
import javax.persistence.PersistenceContext;
import javax.persistence.TypedQuery;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import org.jboss.logging.Logger;

/**
 * Implements the user authentication to access the rs web service.
 * This is done by handling the authentication tokens.
 *
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors({DebugMethodCallInterceptor.class})
public class LoginBean implements Serializable {

    private static final long serialVersionUID = 4122848984058822783L;

    @Inject
    private Logger logger;
    
    @PersistenceContext
    private EntityManager em;
    
    @Inject
    private MdmSystemConfiguration mdmSystemConfiguration;
    
    @Inject
    LoginDataCache loginDataCache;
    
    /**
     * Invalidates the given authentication token.
     *
     * @param authToken identifies the user
     * @return the response object which indicates the operation success
     */
    public Response logout(String authToken) {
        loginDataCache.getLoginCache().remove(authToken);
        return Response.ok().build();
    }
    
    /**
     * Authenticates the customer with the given user name and password and
     * creates an authentication token.
     *
     * @param customerName name of the customer to log in at
     * @param userName user name to log in with
     * @param password password to log in with
     * @return a {@link LoginResponse} object containing the authentication token
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public Response login(String customerName, String userName, String password) {
        Response response = Response.serverError().build();
        
        // check for a customer
        Customer customer = findCustomerCustomerByName(customerName);
        if (customer == null) {
            logger.info("could not find customer with name \""+customerName+"\"");
            return Response.status(Status.UNAUTHORIZED).build();
        }

        // check for an user
        MdmUser mdmUser = findUserByNameAndCustomer(userName, customer);
        if (mdmUser == null) {
            logger.info("could not find user with name \""+userName+"\" in "
                    + "customer \""+customer.getName()+"\"");
            return Response.status(Status.UNAUTHORIZED).build();
        }

        // check password
        boolean valid = UserPasswordUtils.verifyPasswordPBKDF2(password, mdmUser.getPassword());
        if (!valid) {
            logger.info("the given password is wrong");
            mdmUser.setFailedLoginAttempts(mdmUser.getFailedLoginAttempts() + 1);
            return Response.status(Status.UNAUTHORIZED).build();
        }
        
        if (customer.getDisabled()) {
            logger.info("the customer \""+customer.getName()+"\" is disabled");
            return Response.status(Status.FORBIDDEN).build();
        }

        Integer maxFailedLogins = CustomerUtils.getPasswordPolicyMaxFailedLogins(customer);
        if(maxFailedLogins != null && maxFailedLogins > 0 && mdmUser.getFailedLoginAttempts() >= maxFailedLogins) {
            logger.info("the user \""+mdmUser.getLoginName()+"\" has reached the maxium attempts "
                    + "for failed logins");
            return Response.status(Status.FORBIDDEN).build();            
        }
        
        // set failed logins to zero if login is successful
        mdmUser.setFailedLoginAttempts(0);

        //
        // From here on the login data is valid and we can create the LoginData
        //
        // get the users rights
        boolean webserviceAllowed = false;
        Set<String> rights = new HashSet<String>(mdmUser.getMdmRole().getMdmRights().size());
        for (MdmRight right : mdmUser.getMdmRole().getMdmRights()) {
            if (right.getName().equals("WEBSERVICE_ALLOWED")) {
                webserviceAllowed = true;
            }
            rights.add(right.getName());
        }
        
        if (!webserviceAllowed) {
            logger.info("the user \""+mdmUser.getLoginName()+"\" is missing "
                    + "the needed right to use the webservice");
            return Response.status(Status.FORBIDDEN).build();
        }
        // create an auth token
        String authToken = UUID.randomUUID().toString();
        LoginData data = new LoginData(userName, rights, new Date(), authToken, customer.getCustomerId());
        
        data.setCustomerProperty("PLATFORM_ANDROID_ENABLED", 
                customer.getPropertyValue("PLATFORM_ANDROID_ENABLED"));
        data.setCustomerProperty("PLATFORM_IOS_ENABLED", 
                customer.getPropertyValue("PLATFORM_IOS_ENABLED"));
        data.setCustomerProperty("PLATFORM_WINDOWSPHONE_ENABLED", 
                customer.getPropertyValue("PLATFORM_WINDOWSPHONE_ENABLED"));
        data.setCustomerProperty("PLATFORM_WINDOWSDESKTOP_ENABLED", 
                customer.getPropertyValue("PLATFORM_WINDOWSDESKTOP_ENABLED"));
        data.setCustomerProperty("PLATFORM_MACOS_ENABLED", 
                customer.getPropertyValue("PLATFORM_MACOS_ENABLED"));
        data.setCustomerProperty("PLATFORM_ANDROIDIOT_ENABLED", 
                customer.getPropertyValue("PLATFORM_ANDROIDIOT_ENABLED"));
        data.setCustomerProperty("PLATFORM_WINDOWSIOT_ENABLED", 
                customer.getPropertyValue("PLATFORM_WINDOWSIOT_ENABLED"));
        // add the login data to the cache
        loginDataCache.getLoginCache().put(authToken, data.toJsonString(), mdmSystemConfiguration.getRsAuthTokenValidity(), TimeUnit.SECONDS);
        
        // create the login response containing the token
        LoginResponse responseObject = new LoginResponse(data);
        
        logger.info(data+" successfully logged in");
        response = Response.ok(responseObject, MediaType.APPLICATION_JSON).build();
        return response;
    }
    
    /**
     * Checks if a user has all the given rights.
     *
     * @param authToken identifies the user
     * @param allowedRights required rights
     * @return a response object if the token is unknown or the user is lacking rights, or null if everything is ok
     */
    public Response authorize(String authToken, List<String> allowedRights) {
        // looking up the cache
        LoginData data = retrieveLoginDataFromCache(authToken);
        if(data == null) {
            // the auth token does not match any login data -> unauthorized
            return Response.status(Status.UNAUTHORIZED).build();
        }
        // updating the cache entry timeout
        loginDataCache.getLoginCache().put(authToken, data.toJsonString(), mdmSystemConfiguration.getRsAuthTokenValidity(), TimeUnit.SECONDS);
        
        // check if the retrieved login data has all the right it needs
        for (String requiredRight : allowedRights) {
            if (!data.getRights().contains(requiredRight)) {
                return Response.status(Status.FORBIDDEN).build();
            }
        }
        return null;
    }
    
    /**
     * Retrieves the login data object from the login data cache.
     *
     * @param authToken identifies the user
     * @return the cached login data or null if none is found
     */
    public LoginData retrieveLoginDataFromCache(String authToken) {
        String json = loginDataCache.getLoginCache().get(authToken);
        if(json == null || json.isEmpty()) {
            logger.info("could not find login data");
            return null;
        }
        return LoginData.fromJson(json);
    }
    
    /**
     * Retrieves the customer by his name.
     *
     * @param customerName name of the customer
     * @return the customer or null if none is found
     */
    private Customer findCustomerCustomerByName(String customerName) {
        TypedQuery<Customer> tq = em.createNamedQuery("Customer.selectCustomerByNameEquals", Customer.class);
        tq.setParameter("param1", customerName);
        Customer customer = null;
        try {
            customer = tq.getSingleResult();
        } catch(NoResultException e) {
            logger.info("could not find a customer with name " + customerName);
        }
        return customer;
    }
    
    /**
     * Retrieves the MDM user by his user name and customer.
     * This takes onto account that the login name has a unique combination.
     *
     * @param username login name of the user
     * @param customer customer the user belongs to
     * @return the user or null if none is found
     */
    private MdmUser findUserByNameAndCustomer(String username, Customer customer) {
        
        
        TypedQuery<MdmUser> tq = em.createNamedQuery("MdmUser.find_user_by_name_and_customer", MdmUser.class);
        tq.setParameter("param1", username);
        tq.setParameter("param2", customer.getName());
        
        MdmUser mdmUser = null;
        try {
            mdmUser = tq.getSingleResult();
        } catch (NoResultException e) {
            logger.info("could not find a user with loginname " + username);
        }
        return mdmUser;
    }
}
