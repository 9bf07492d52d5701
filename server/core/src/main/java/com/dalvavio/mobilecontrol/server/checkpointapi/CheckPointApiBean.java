/*
 * Answers checkpoint requests for devices matching a MAC address. getDeviceByMacaddress first runs
 * authorizeSession, which decodes a Basic authorization header and finds exactly one customer by
 * checkpoint user name. It then checks the password against a stored PBKDF2 hash and caches the
 * customer. With a customer, createResponse runs a named device query, limited to that customer
 * unless it is an MTA customer, and hands the matches to DeviceResponseBuilder. The
 * NacAuthorizationCache is shared state, keyed by "checkpoint" plus the raw header, so repeat
 * requests with the same header skip decoding and the database lookup.
 */
package com.dalvavio.mobilecontrol.server.checkpointapi;

import com.dalvavio.mobilecontrol.server.checkpointapi.device.DeviceResponseBuilder;
import com.dalvavio.mobilecontrol.server.customer.Customer;
import com.dalvavio.mobilecontrol.server.device.Device;
import com.dalvavio.mobilecontrol.server.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.nacauthorization.NacAuthorizationCache;
import com.dalvavio.mobilecontrol.server.tools.UserPasswordUtils;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.List;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;
import javax.interceptor.Interceptors;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.TypedQuery;
import javax.ws.rs.core.Response;

import org.apache.commons.codec.binary.Base64;
import org.jboss.logging.Logger;

@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors(DebugMethodCallInterceptor.class)
public class CheckPointApiBean implements Serializable
{

	private static final long serialVersionUID = -3221587675119430689L;

	/**
	 * Splits the decoded "user:password" text; the split uses a limit of 2, so only the first
	 * colon separates the parts.
	 */
	private static final String USER_PWD_SEPARATOR = ":";
	/**
	 * Scheme prefix stripped from the header before Base64 decoding.
	 */
	private static final String AUTH_TYPE_BASIC = "Basic";
		
	@Inject
	private Logger logger;

    @Inject
    private NacAuthorizationCache nacAuthCache;

    /**
     * The class is NOT_SUPPORTED, so queries run in the new transaction opened by the REQUIRES_NEW
     * entry point.
     */
    @PersistenceContext
    private EntityManager em;
    
    /**
     * Performs with a given macaddress a query for devices and returns the
     * found devices.
     * 
     * @param macaddress
     * 			the macaddress of the searched device
     * @param auth
     * 			the authorization header string
     * @return a response with device information
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public Response getDeviceByMacaddress(String macaddress, String auth)
    {
		Response response = Response.serverError().build();
		
		Customer customer = null;
		customer = authorizeSession(auth);
		
		// A null customer covers every authorization failure (missing header, bad format, unknown
		// user, wrong password, checkpoint not configured), and all of them give 401.
		if (customer == null)
		{
			logger.info("could not authorize session");
			response = Response.status(Response.Status.UNAUTHORIZED).build();
			return response;
		}
		
		response = createResponse(macaddress, customer);
    	return response;
    }

	/**
	 * Creates response with a list of devices.
	 * @param macaddress the macaddress of the searched device
	 * @param customer the customer
	 * @return returns response with a list of devices.
	 */
	private Response createResponse(String macaddress, Customer customer) {
		Response response = Response.serverError().build();
		
    	// A null or empty MAC address gives 400 before any database query runs.
    	if (macaddress == null || macaddress.isEmpty())
    	{
    		logger.info("no query criterion given");
    		response = Response.status(Response.Status.BAD_REQUEST).build();
    		return response;
    	}
    			
    	TypedQuery<Device> tq;
    	// MTA customers search devices of every customer; any other customer is limited to its own
    	// devices through param3.
    	if (customer.isMtaCustomer())
    	{
	    	tq = em.createNamedQuery("Device.selectAllByPropertyValueAndKeyLike", Device.class);
	    	tq.setParameter("param1", "MAC address");
	    	tq.setParameter("param2", macaddress);
    	}
    	else
    	{
	    	tq = em.createNamedQuery("Device.selectAllByPropertyValueAndKeyLikeAndCustomerId", Device.class);
	    	tq.setParameter("param1", "MAC address");
	    	tq.setParameter("param2", macaddress);
	    	tq.setParameter("param3", customer.getCustomerId());
    	}
    	
        // An empty result still gives a 200 response, whose device list is empty.
        List<Device> checkResult = tq.getResultList();
                
        return new DeviceResponseBuilder().createResponse(checkResult);
	}

	/**
	 * Authorize the user-password combination.
	 * 
	 * @param auth the authorization header string
	 * @return Returns the customer who should be authorized. If authorization fails, null is returned.
	 */
	private Customer authorizeSession(String auth) 
	{	
		logger.debug("authorizeSession()");
		
    	String authorization = auth;
    	
    	if (authorization == null || authorization.isEmpty())
    	{
    		logger.info("could not find valid authorization header in request");
    		return null;
    	}
    	
    	// check cache for already authorized users
    	if (nacAuthCache.getCustomer("checkpoint" + auth) != null)
    	{
    		logger.info("found cached authenticated user");
    		return nacAuthCache.getCustomer("checkpoint" + authorization);
    	}

    	// Removes the first "Basic" and then the surrounding spaces, e.g. "Basic abc=" becomes
    	// "abc=".
    	authorization = authorization.replaceFirst(AUTH_TYPE_BASIC, "");
    	authorization = authorization.trim();
    	
    	try 
    	{
			authorization = new String(Base64.decodeBase64(authorization), "UTF-8");
		} 
    	catch (UnsupportedEncodingException e) 
    	{
    		logger.error("could not decode authorization, UTF-8 encoding unavailable", e);
    		return null;
		}

    	
    	// Decoded text without a colon cannot hold a user name and password, so the request is
    	// rejected.
    	if (authorization.indexOf(USER_PWD_SEPARATOR) == -1)
    	{
    		logger.info("could not find valid authorization header in request");
    		return null;
    	}
    	
    	// E.g. decoded "user:a:b" gives username "user" and password "a:b". The username is
    	// trimmed, but the password is used exactly as sent.
    	String[] split = authorization.split(USER_PWD_SEPARATOR, 2);
    	
    	String username = split[0].trim();
    	logger.info("trying to authenticate request with user name=\"" + username + "\"");
    	
    	// get all customers with the given checkpoint user name
			TypedQuery<Customer> tq = em.createNamedQuery("Customer.selectAllByProperty", Customer.class);
		tq.setParameter("param1", "nac.checkpoint.username");
		tq.setParameter("param2", username);
		List<Customer> checkResult = tq.getResultList();
		
		// Exactly one match is required; zero matches or several customers sharing the user name
		// both reject the request.
		if (checkResult.size() != 1)
		{
			logger.info("could not find a customer with checkpoint user \"" + username + "\"");
			return null;
		}
		
		String nacType = checkResult.get(0).getPropertyValue("nac.type");
		// The user name alone is not enough: the customer's "nac.type" property must be
		// "checkpoint" before the password is checked.
		if (nacType != null && "checkpoint".equals(nacType))
		{
			String pwd = checkResult.get(0).getPropertyValue("nac.checkpoint.password");
		
			// The plain password from the header is verified against the stored PBKDF2 value in
			// "nac.checkpoint.password".
			if (!UserPasswordUtils.verifyPasswordPBKDF2(split[1], pwd))
			{
				logger.info("given checkpoint login credentials are invalid");
				return null;
			}
			// add authorized user to cache
			nacAuthCache.addNewUser("checkpoint" + auth, checkResult.get(0));
			logger.info("user \"" + username + "\" successfully authenticated");
			return checkResult.get(0);
		}
		else
		{
			logger.info("checkpoint is not configured for customer=\"" + checkResult.get(0).getCustomerId() + "\"");
			return null;
		}
	}
}
