/*
 * Serves the REST layer's operations on user certificates: listing, reading, deleting and
 * create-or-update. Every method first resolves the caller's LoginData from the session token
 * through LoginBean and scopes gateway lookups by its customer id. Methods that take a user name
 * turn it into the stored key with getEncodedUserName before any lookup. Failures are mapped to
 * WebApplicationException with an HTTP status: 400 for a bad name, 404 for not found, 409 for
 * persistence conflicts and 500 for others. updateUserCertificate encrypts the certificate data
 * and password with a customer-specific AES key before they reach the gateway.
 */
package com.dalvavio.mobilecontrol.server.rs.usercertificate;

import com.dalvavio.mobilecontrol.server.configuration.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.customer.Customer;
import com.dalvavio.mobilecontrol.server.exception.ConcurrentModificationException;
import com.dalvavio.mobilecontrol.server.exception.NonUniqueException;
import com.dalvavio.mobilecontrol.server.exception.ObjectNotFoundException;
import com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException;
import com.dalvavio.mobilecontrol.server.rs.login.LoginBean;
import com.dalvavio.mobilecontrol.server.rs.login.LoginData;
import com.dalvavio.mobilecontrol.server.tools.aes.AES;
import com.dalvavio.mobilecontrol.server.tools.aes.EncryptionException;
import com.dalvavio.mobilecontrol.server.usercertificate.UserCertificateGateway;
import com.dalvavio.mobilecontrol.server.usercertificate.UserCertificateList;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.annotation.PreDestroy;
import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.ws.rs.WebApplicationException;

import org.apache.commons.codec.binary.Base64;
import org.jboss.logging.Logger;

/**
 * helper class used by webservice (rs) representation of user certificates.
 * 
 * @transaction: not supported
 * 
 */
 @Stateless
 // TODO: check if we need default attribute CONCURRENT_WRITE
 @TransactionAttribute( TransactionAttributeType.NOT_SUPPORTED )
 public class RSUserCertificateBean {
 	public static final String  MULTIPART_FORM_DATA_CONTENT = "content";
 	
 	@Inject
	private Logger logger;
 	@Inject
	private LoginBean login;
 	@EJB
	private UserCertificateGateway userCertificateGateway;
 	@EJB
	private UserCertificateList userCertificateList;
 	@EJB
	private MdmSystemConfiguration mdmSystemConfiguration;
 	@PersistenceContext
 	private EntityManager em;

 	/**
 	 * Runs when the container discards this instance, so the gateway's destroy is called once for
 	 * each bean instance.
 	 */
 	@PreDestroy
 	private void destroy() {
 		userCertificateGateway.destroy();
 	}
 	 /**
 	  * Returns every certificate of the caller's customer, each wrapped in
 	  * RSUserCertificateResult. An exception while listing or wrapping is logged and becomes 500,
 	  * but the session lookup before the try is not wrapped.
 	  */
 	 public List<RSUserCertificateResult> getList(String authSession){
		 LoginData loginData = login.retrieveLoginDataFromCache(authSession);
	     logger.info(loginData + " get list of user certificates");
	     List<RSUserCertificateResult> result = new ArrayList<>();
	     try {
		     List<com.dalvavio.mobilecontrol.server.usercertificate.UserCertificate> tmp = userCertificateList.list(loginData.getCustomerId());
		     for (com.dalvavio.mobilecontrol.server.usercertificate.UserCertificate certificate : tmp) {
		    	 result.add(new RSUserCertificateResult(certificate));
		     }
	    	 return result;
	     }
	     catch(Exception e) {
	    	 logger.error("could not handle get detailed user certificate request", e);
	    	 throw new WebApplicationException(500);
	     }
	 }
	 
	 /**
	  * Same as the one-argument overload but narrowed to one system id; the list call receives
	  * systemId before the customer id.
	  */
	 public List<RSUserCertificateResult> getList(String authSession, String systemId){
		 LoginData loginData = login.retrieveLoginDataFromCache(authSession);
	     logger.info(loginData + " get list of user certificates");
	     List<RSUserCertificateResult> result = new ArrayList<>();
	     try {
		     List<com.dalvavio.mobilecontrol.server.usercertificate.UserCertificate> tmp = userCertificateList.list(systemId, loginData.getCustomerId());
		     for (com.dalvavio.mobilecontrol.server.usercertificate.UserCertificate certificate : tmp) {
		    	 result.add(new RSUserCertificateResult(certificate));
		     }
	    	 return result;
	     }
	     catch(Exception e) {
	    	 logger.error("could not handle get detailed user certificate request", e);
	    	 throw new WebApplicationException(500);
	     }
	 }
	 
	 public RSUserCertificateDetailedResult getDetailed(
			 String authSession, String systemId, String userName) {

		 LoginData loginData = login.retrieveLoginDataFromCache(authSession);
	     logger.info(loginData + " get detailed certificate with user name \"" + userName + "\"");
	    
	     // Both null (decoding failed) and "" (an empty input Base64-encodes to an empty string)
	     // are rejected with 400 before the gateway is touched.
	     String encodedUserName = getEncodedUserName(userName);
	     if(encodedUserName == null || encodedUserName.isEmpty()) {
	    	logger.info("could not handle do get request for " + loginData + " with user name \"" + userName + "\"");
	    	throw new WebApplicationException(400);
	     }
	    
	    try {
	    	// The gateway's ObjectNotFoundException becomes 404; every other exception, including
	    	// one thrown while building the result, becomes 500.
	    	return new RSUserCertificateDetailedResult(userCertificateGateway.find(encodedUserName, systemId, loginData.getCustomerId()));
	    }
	    catch(ObjectNotFoundException e) {
	    	logger.error("could not find user certificate with user name \"" + encodedUserName + "\", and customer id " + loginData.getCustomerId(), e);
	    	throw new WebApplicationException(404);
	    }
	    catch(Exception e) {
	    	logger.error("could not handle get detailed user certificate request", e);
	    	throw new WebApplicationException(500);
	    }
	 }
	   
	/**
	 * Looks the certificate up by normalized name, system id and customer, then deletes it and
	 * passes the caller's user name to the gateway. Only the listed exception types are mapped;
	 * other runtime exceptions leave the method unchanged.
	 */
	public void deleteUserCertificate(String authSession, String systemId, String userName) {
		 LoginData loginData = login.retrieveLoginDataFromCache(authSession);
	     logger.info(loginData + " delete user certificate with username \"" + userName + "\" and system id \"" + systemId + "\"");
	     
	     String encodedUserName = getEncodedUserName(userName);
	     if(encodedUserName == null || encodedUserName.isEmpty()) {
		     logger.info("could not handle do delete request for " + loginData + " with user name \"" + encodedUserName + "\"");
		     throw new WebApplicationException(400);
	     }
	     try {
	    	 com.dalvavio.mobilecontrol.server.usercertificate.UserCertificate userCertificate = userCertificateGateway.find(encodedUserName, systemId, loginData.getCustomerId());
	    	 userCertificateGateway.delete(userCertificate, loginData.getUserName());
	     }
	     catch(ObjectNotFoundException e) {
	    	 logger.error("could not find user certificate with username \"" + encodedUserName
	    			 + "\" and system id \"" + systemId + "\" and customer id " + loginData.getCustomerId(), e);
	    	 throw new WebApplicationException(404);
	     }
	     catch(ConcurrentModificationException | PersistenceOperationException | NonUniqueException e) {
	    	 logger.error("could not delete user certificate with username \"" + encodedUserName
	    			 + "\" and system id \"" + systemId + "\" and customer id " + loginData.getCustomerId(), e);
	    	 throw new WebApplicationException(409);
	     }
	}

	/**
	 * Acts as create-or-update. A certificate found for the normalized name, system id and
	 * customer gets new data, password and external id; if none is found, a new one is built and
	 * saved. Encryption happens before either path, so both store the same encrypted values.
	 */
	public RSUserCertificateDetailedResult updateUserCertificate(
			String authSession, String systemId, String userName, RSUserCertificate certificate)  {
		 LoginData loginData = login.retrieveLoginDataFromCache(authSession);
	     logger.info(loginData + " create/update user certificate with username " + userName + " and system id \"" + systemId + "\"");
	     
	     String encodedUserName = getEncodedUserName(userName);
	     if(encodedUserName == null || encodedUserName.isEmpty()) {
	    	 logger.info("could not handle do put request for " + loginData + " with user name \"" + encodedUserName + "\"");
	     	 throw new WebApplicationException(400);
	     }
			
	     String pwd = certificate.getPassword();
	     byte[] content = certificate.getData();
			
	     // The key is derived per customer and wiped with zeros in the finally block whether
	     // encryption succeeds or throws, so the raw key bytes do not stay in the array
	     // afterwards.
	     byte[] encryptionKey = mdmSystemConfiguration.generateCustomerSpecificKey(loginData.getCustomerId());
	     try {
	    	 // The certificate bytes are stored as encrypted bytes, while the password goes
	    	 // through encryptAndEncode to become a String. A null or empty password skips
	    	 // encryption and is stored unchanged.
	    	 content = AES.encrypt(content, encryptionKey, mdmSystemConfiguration.getAesInitVector());
				 
	    	 if ((pwd != null) && (!pwd.isEmpty())) {
	    		 pwd = AES.encryptAndEncode(pwd.getBytes("UTF-8"), encryptionKey, mdmSystemConfiguration.getAesInitVector());
	    	 }
	     } catch (EncryptionException | UnsupportedEncodingException e) {
	    	 logger.error("could not encrypt user certificate", e);
	    	 throw new WebApplicationException(500);
	     } finally {
	    	 Arrays.fill(encryptionKey, (byte) 0);
	     }
	     RSUserCertificateDetailedResult  result = null;
		 boolean createNew = false;
	     try {
	    	 // The inner try tells a missing certificate apart from other failures:
	    	 // ObjectNotFoundException only sets createNew, while any other exception becomes 500
	    	 // here.
	    	 try {
	    		 // try to update certificate
	    		 com.dalvavio.mobilecontrol.server.usercertificate.UserCertificate cert = userCertificateGateway.find(encodedUserName, systemId, loginData.getCustomerId());
	    		 logger.info(loginData + " update user certificate with username " + encodedUserName);

	    		 cert.setCertificateData(content);
	    		 cert.setPassword(pwd);
	    		 cert.setExternalId(certificate.getExternalId());
							
	    		 userCertificateGateway.save(cert, loginData.getUserName());
	    		 result = new RSUserCertificateDetailedResult(cert);
	    	 }
	    	 catch(ObjectNotFoundException e) {
	    		 createNew = true;
	             // The gateway is cleaned after the failed lookup, before the create path saves
	             // through the same gateway.
	             userCertificateGateway.clean();
	    	 }	
	         catch(Exception e) {
	        	 logger.error("could not handle get detailed user certificate request", e);
	        	 throw new WebApplicationException(500);
	         }	
	         if(createNew == true) {
	        	 // update failed because no certificate with the given user name exists --> create new one
	    		 logger.info(loginData + " create new user certificate with username " + encodedUserName);

	    		 com.dalvavio.mobilecontrol.server.usercertificate.UserCertificate cert = new com.dalvavio.mobilecontrol.server.usercertificate.UserCertificate();
	    		 cert.setCertificateData(content);
	    		 cert.setUserName(encodedUserName);
	    		 cert.setSystemId(systemId);
	    		 // findCustomerById returns null when no customer has this id, and that value is
	    		 // set on the certificate as returned.
	    		 cert.setCustomer(findCustomerById(loginData.getCustomerId()));
	    		 cert.setPassword(pwd);
	    		 cert.setExternalId(certificate.getExternalId());
							
	    		 userCertificateGateway.save(cert, loginData.getUserName());
	    		 result = new RSUserCertificateDetailedResult(cert);
	    	 }
	    	 return result;
	     }
	     catch(NonUniqueException e) {
	    	 logger.error("could not create user certificate, a certificate with for username \"" + encodedUserName 
	    			 + "\" and system id \"" + systemId + "\" already exists", e);
	    	 throw new WebApplicationException(409);
	     }
	     catch(PersistenceOperationException e) {
	    	 logger.error("could not create/update user certifiacte", e);
	    	 throw new WebApplicationException(409);
	     }
	     catch(WebApplicationException e) {
	    	 throw e;
	     }
	     catch(Exception e) {
	    	 logger.error("could not handle get detailed user certificate request", e);
	    	 throw new WebApplicationException(409);
	     }
	}

	/**
	 * Normalizes a user name into the form the gateway stores. For example "%41b" decodes to "Ab",
	 * lower-cases to "ab" and Base64-encodes to "YWI=", so names that differ only in case or URL
	 * escaping map to the same key. Returns null if decoding fails, as for a malformed escape such
	 * as "%zz" or a null name.
	 */
	private String getEncodedUserName(String userName) {
		// url-decode the username, lower-case it and base64-encode it
		String encodedUserName = userName;

		try {
			encodedUserName = URLDecoder.decode(encodedUserName, "UTF-8");
			encodedUserName = encodedUserName.toLowerCase();
			encodedUserName = Base64.encodeBase64String(encodedUserName.getBytes("UTF-8"));
		}
		catch(Exception e) {
			logger.error("could not decode " + userName, e);
			return null;
		}
		return encodedUserName;
	}

	/**
	 * Loads the customer entity by primary key through the persistence context; a missing customer
	 * is only logged, and null is returned.
	 */
	private Customer findCustomerById(Long customerId) {
		Customer customer= em.find(Customer.class, customerId);
		if(customer == null) {
			logger.error("could not find customer with id " + customerId);
		}
		return customer;
	}
 }
