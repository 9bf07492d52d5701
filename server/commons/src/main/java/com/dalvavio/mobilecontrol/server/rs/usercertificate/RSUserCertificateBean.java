/*
 * Backs the user-certificate REST operations: listing, fetching, deleting and creating or updating
 * certificates for the customer of the caller's cached login session. Each method first resolves
 * the session token through LoginBean. Methods that take a user name normalize it with
 * getEncodedUserName, so lookups and stored rows share one key form. DAO failures are mapped to
 * HTTP errors: 400 for unusable names, ExceptionUtilities for missing rows, 409 for persistence
 * conflicts and 500 for the rest. Before anything is saved, updates encrypt the certificate bytes
 * and password with a customer-specific AES key.
 */
package com.dalvavio.mobilecontrol.server.rs.usercertificate;

import com.dalvavio.mobilecontrol.server.commons.customer.Customer;
import com.dalvavio.mobilecontrol.server.commons.customer.CustomerDAO;
import com.dalvavio.mobilecontrol.server.exception.ConcurrentModificationException;
import com.dalvavio.mobilecontrol.server.tools.aes.EncryptionException;
import com.dalvavio.mobilecontrol.server.commons.exception.ExceptionUtilities;
import com.dalvavio.mobilecontrol.server.exception.NonUniqueException;
import com.dalvavio.mobilecontrol.server.exception.ObjectNotFoundException;
import com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException;
import com.dalvavio.mobilecontrol.server.commons.mdmsystem.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.commons.tools.aes.AES;
import com.dalvavio.mobilecontrol.server.commons.usercertificate.UserCertificate;
import com.dalvavio.mobilecontrol.server.commons.usercertificate.UserCertificateDAO;
import com.dalvavio.mobilecontrol.server.rs.login.LoginBean;
import com.dalvavio.mobilecontrol.server.rs.login.LoginData;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.ws.rs.WebApplicationException;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.jboss.logging.Logger;

/**
 * NOT_SUPPORTED means these methods run without a container transaction, suspending any
 * transaction a caller had open.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
public class RSUserCertificateBean {

    private static final org.jboss.logging.Logger LOGGER = Logger.getLogger(RSUserCertificateBean.class);

    public static final String MULTIPART_FORM_DATA_CONTENT = "content";

    @Inject
    private LoginBean login;

    @Inject
    private UserCertificateDAO userCertificateDAO;

    @Inject
    private MdmSystemConfiguration mdmSystemConfiguration;

    @PersistenceContext
    private EntityManager em;

    @Inject
    private CustomerDAO customerDAO;

    /**
     * Builds one RSUserCertificateResult per stored certificate of the session's customer; with no
     * certificates the list is empty. Any DAO or conversion failure becomes HTTP 500, while
     * failures in the session lookup propagate unchanged because it sits outside the try.
     */
    public List<RSUserCertificateResult> getList(String authToken) {
        LoginData loginData = login.retrieveLoginDataFromCache(authToken);
        
        LOGGER.info(loginData + " get list of user certificates");
        
        List<RSUserCertificateResult> result = new ArrayList<>();
        
        try {
            // Only the session's customer id is passed, so the request cannot name another
            // customer.
            List<UserCertificate> tmp = userCertificateDAO.list(loginData.getCustomerId());
            
            for (UserCertificate cert : tmp) {
                result.add(new RSUserCertificateResult(cert));
            }
        } catch (Exception e) {
            LOGGER.error("could not handle get detailed user certificate request", e);
            
            throw new WebApplicationException(500);
        }

        return result;
    }

    /**
     * Same as the single-argument getList, but also passes systemId to the DAO to narrow the list.
     */
    public List<RSUserCertificateResult> getList(String authToken, String systemId) {
        LoginData loginData = login.retrieveLoginDataFromCache(authToken);
        
        LOGGER.info(loginData + " get list of user certificates");
        
        List<RSUserCertificateResult> result = new ArrayList<>();
        
        try {
            List<UserCertificate> tmp = userCertificateDAO.list(systemId, loginData.getCustomerId());
            
            for (UserCertificate cert : tmp) {
                result.add(new RSUserCertificateResult(cert));
            }
        } catch (Exception e) {
            LOGGER.error("could not handle get detailed user certificate request", e);
            
            throw new WebApplicationException(500);
        }

        return result;
    }

    /**
     * Returns one certificate found by normalized user name, system id and the session's customer
     * id. A name that cannot be normalized gives 400, a missing row is handed to
     * ExceptionUtilities, and any other failure gives 500.
     */
    public RSUserCertificateDetailedResult getDetailed(String authToken, String systemId, String userName) {
        LoginData loginData = this.login.retrieveLoginDataFromCache(authToken);

        LOGGER.info(loginData + " get detailed certificate with user name \"" + userName + "\"");
        
        String encodedUserName = getEncodedUserName(userName);

        // Covers both the null returned for an undecodable name and an empty input name, whose
        // Base64 form is also empty.
        if (StringUtils.isEmpty(encodedUserName)) {
            LOGGER.info(
                    "could not handle do get request for " + loginData + " with user name \"" + userName + "\"");
            throw new WebApplicationException(400);
        }

        try {
            return new RSUserCertificateDetailedResult(
                    userCertificateDAO.find(encodedUserName, systemId, loginData.getCustomerId()));
        } catch (ObjectNotFoundException e) {
            // ExceptionUtilities builds the exception that is thrown here; the message carries the
            // encoded name, not the raw one.
            throw ExceptionUtilities.handleObjectNotFoundExceptionForWebservices(e,
                    "could not find user certificate with user name \"" + encodedUserName + "\", and customer id "
                            + loginData.getCustomerId(),
                    LOGGER);
        } catch (Exception e) {
            LOGGER.error("could not handle get detailed user certificate request", e);
            
            throw new WebApplicationException(500);
        }
    }

    /**
     * Looks the certificate up by the same key as getDetailed and then deletes it, passing the
     * session user name to the DAO as the acting user.
     */
    public void deleteUserCertificate(String authToken, String systemId, String userName) {
        LoginData loginData = login.retrieveLoginDataFromCache(authToken);
        
        LOGGER.info(loginData + " delete user certificate with username \"" + userName + "\" and system id \"" + systemId + "\"");
        
        String encodedUserName = getEncodedUserName(userName);

        if (StringUtils.isEmpty(encodedUserName)) {
            LOGGER.info("could not handle do delete request for " + loginData + " with user name \"" + encodedUserName + "\"");
            
            throw new WebApplicationException(400);
        }

        try {
            UserCertificate userCertificateToBeDeleted = userCertificateDAO.find(encodedUserName, systemId, loginData.getCustomerId());
            userCertificateDAO.delete(userCertificateToBeDeleted, loginData.getUserName());
        } catch (ObjectNotFoundException e) {
            throw ExceptionUtilities.handleObjectNotFoundExceptionForWebservices(e,
                    "could not find user certificate with username \"" + encodedUserName +  "\" and system id \"" + systemId +  "\" and customer id "
                            + loginData.getCustomerId(),
                    LOGGER);
        } catch (ConcurrentModificationException | PersistenceOperationException | NonUniqueException e) {
            LOGGER.error("could not delete user certificate with username \"" + encodedUserName +  "\" and system id \"" + systemId + "\" and customer id "
                    + loginData.getCustomerId(), e);

            throw new WebApplicationException(409);
        }
    }

    /**
     * Creates the certificate if none exists for this user name, system id and customer, otherwise
     * overwrites its data, password and external id. Encryption happens first, so a failure there
     * returns 500 before any database work. Returns the stored state as a detailed result.
     */
    public RSUserCertificateDetailedResult updateUserCertificate(String authToken, String systemId, String userName, RSUserCertificate certificate) {
        LoginData loginData = login.retrieveLoginDataFromCache(authToken);

        LOGGER.info(loginData + " create/update user certificate with username " + userName + " and system id \"" + systemId + "\"");
        
        String encodedUserName = getEncodedUserName(userName);

        if (StringUtils.isEmpty(encodedUserName)) {
            LOGGER.info("could not handle do put request for "  + loginData + " with user name \"" + encodedUserName + "\"");
            
            throw new WebApplicationException(400);
        }

        String pwd = certificate.getPassword();
        byte[] content = certificate.getData();

        // The key is a fresh array that this method owns and wipes in the finally block below.
        byte[] encryptionKey = mdmSystemConfiguration.generateCustomerSpecificKey(loginData.getCustomerId());
        
        try {
            // The raw bytes are replaced by ciphertext, so neither the create nor the update path
            // stores plaintext.
            content = AES.encrypt(content, encryptionKey);

            // A null or empty password is stored as given; only a non-empty one is encrypted, as
            // UTF-8 bytes, and encoded into a string.
            if (StringUtils.isNotEmpty(pwd)) {
                pwd = AES.encryptAndEncode(pwd.getBytes(StandardCharsets.UTF_8), encryptionKey);
            }
        } catch (EncryptionException e) {
            LOGGER.error("could not encrypt user certificate", e);
            
            throw new WebApplicationException(500);
        } finally {
            // Runs on success and on failure, so the key bytes do not stay in memory after
            // encryption.
            Arrays.fill(encryptionKey, (byte) 0);
        }

        RSUserCertificateDetailedResult result = null;

        // Set only when find reports no row, so creation runs outside the inner try and its
        // failures reach the outer catches.
        boolean createNew = false;

        try {
            try {
                UserCertificate cert = userCertificateDAO.find(encodedUserName, systemId, loginData.getCustomerId());
                LOGGER.info(loginData + " update user certificate with username " + encodedUserName);
                
                cert.setCertificateData(content);
                cert.setPassword(pwd);
                // The external id is always replaced, even with null, while user name, system id
                // and customer stay as found because they form the lookup key.
                cert.setExternalId(certificate.getExternalId());
                
                userCertificateDAO.save(cert, loginData.getUserName());
                
                result = new RSUserCertificateDetailedResult(cert);
            } catch (ObjectNotFoundException e) {
                createNew = true;
            } catch (Exception e) {
                LOGGER.error("could not handle get detailed user certificate request", e);
                
                throw new WebApplicationException(500);
            }

            if (createNew) {
                LOGGER.info(loginData + " create new user certificate with username " + encodedUserName);
                
                UserCertificate cert = new UserCertificate();
                cert.setCertificateData(content);
                cert.setUserName(encodedUserName);
                cert.setSystemId(systemId);
                // The customer entity is loaded by the session's customer id, tying the new row to
                // the caller's customer.
                cert.setCustomer(customerDAO.getById(loginData.getCustomerId()));
                cert.setPassword(pwd);
                cert.setExternalId(certificate.getExternalId());

                userCertificateDAO.save(cert, loginData.getUserName());

                result = new RSUserCertificateDetailedResult(cert);
            }
        } catch (NonUniqueException e) {
            LOGGER.error("could not create user certificate, a certificate with for username \"" + encodedUserName + "\" and system id \"" + systemId + "\" already exists", e);
            
            throw new WebApplicationException(409);
        } catch (PersistenceOperationException e) {
            LOGGER.error("could not create/update user certifiacte", e);
            
            throw new WebApplicationException(409);
        } catch (WebApplicationException e) {
            throw e;
        } catch (Exception e) {
            LOGGER.error("could not handle get detailed user certificate request", e);
            
            throw new WebApplicationException(409);
        }

        return result;
    }

    /**
     * Turns a raw path user name into the stored key by URL-decoding it as UTF-8, lower-casing it
     * and Base64-encoding the UTF-8 bytes. For example, "Ab%43" decodes to "AbC", lowers to "abc"
     * and encodes to "YWJj". Because of the lower-casing, "AbC" and "abc" map to the same key.
     * URL-decoding also turns "+" into a space. Any exception, such as a malformed % escape, is
     * logged and yields null, which callers reject with 400.
     */
    private String getEncodedUserName(String userName) {
        String encodedUserName = userName;
        try {
            encodedUserName = URLDecoder.decode(encodedUserName, StandardCharsets.UTF_8.name());
            encodedUserName = encodedUserName.toLowerCase();
            encodedUserName = Base64.encodeBase64String(encodedUserName.getBytes(StandardCharsets.UTF_8.name()));
        } catch (Exception e) {
            LOGGER.error("could not decode " + userName, e);
            
            return null;
        }

        return encodedUserName;
    }

}
