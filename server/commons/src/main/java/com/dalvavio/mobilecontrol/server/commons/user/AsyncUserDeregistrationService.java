/*
 * Revokes a customer's Apple VPP users and Android Enterprise managed Google users through their
 * web services, then removes the matching local data. deregisterAsync is the entry point: it loads
 * the customer with its properties and, depending on which service is configured, runs the VPP
 * part through the bean's own business proxy so it runs in the background, and the AFW part
 * directly. The AFW part submits one asynchronous delete per Google user, waits for all of them
 * and only then unbinds the customer's AFW account. The VPP part decrypts the customer's token,
 * retires each client and then deletes the cached VPP users, licenses and tokens keyed by a hash
 * of that token.
 */
package com.dalvavio.mobilecontrol.server.commons.user;

import com.google.api.client.googleapis.json.GoogleJsonError;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.googleapis.services.json.AbstractGoogleJsonClientRequest;
import com.google.api.client.http.HttpStatusCodes;
import com.google.api.services.androidenterprise.AndroidEnterprise;
import com.dalvavio.mobilecontrol.server.commons.afw.AbstractAndroidForWorkConnectionManager;
import com.dalvavio.mobilecontrol.server.commons.afw.AfwUserDeleteFailedException;
import com.dalvavio.mobilecontrol.server.commons.applevpp.AppleVppWebserviceInterface;
import com.dalvavio.mobilecontrol.server.commons.applevpp.applevppuser.AppleVppUserDAO;
import com.dalvavio.mobilecontrol.server.commons.applevpp.dbcache.SinceModifiedTokenForRequestDAO;
import com.dalvavio.mobilecontrol.server.commons.applevpp.dbcache.VppLicenseDAO;
import com.dalvavio.mobilecontrol.server.commons.applevpp.dbcache.VppUserDAO;
import com.dalvavio.mobilecontrol.server.applevpp.exception.AppleVPPException;
import com.dalvavio.mobilecontrol.server.applevpp.exception.AppleVPPHeavyLoadException;
import com.dalvavio.mobilecontrol.server.commons.applevpp.exception.AppleVPPRuntimeException;
import com.dalvavio.mobilecontrol.server.applevpp.exception.AppleVPPWebserviceInterfaceException;
import com.dalvavio.mobilecontrol.server.commons.customer.Customer;
import com.dalvavio.mobilecontrol.server.commons.customer.CustomerDAO;
import com.dalvavio.mobilecontrol.server.commons.customer.CustomerDeletionService;
import com.dalvavio.mobilecontrol.server.commons.customer.CustomerUtils;
import com.dalvavio.mobilecontrol.server.commons.customer.Customer_;
import com.dalvavio.mobilecontrol.server.commons.http.HttpConnectionFactory;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.mdmsystem.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.commons.tools.CommonUtilities;
import com.dalvavio.mobilecontrol.server.commons.tools.aes.AES;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import javax.annotation.Resource;
import javax.ejb.AsyncResult;
import javax.ejb.Asynchronous;
import javax.ejb.SessionContext;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;
import javax.interceptor.Interceptors;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;
import org.jboss.logging.Logger;

/**
 * This Ejb is responsible for apple vpp and afw user unbinding (revocation).
 *
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors({DebugMethodCallInterceptor.class})
public class AsyncUserDeregistrationService extends AbstractAndroidForWorkConnectionManager {
    private static final Logger LOGGER = Logger.getLogger(AsyncUserDeregistrationService.class);

    // Used only to obtain this bean's business proxy; calls made through it pass the container,
    // which is what makes @Asynchronous take effect.
    @Resource
    private SessionContext sessionContext;

    @Inject
    private VppLicenseDAO vppLicenseDAO;

    @Inject
    private VppUserDAO vppUserDAO;

    @Inject
    private SinceModifiedTokenForRequestDAO mtokenDAO;

    @Inject
    private MdmSystemConfiguration config;

    @Inject
    private HttpConnectionFactory connectionFactory;

    @Inject
    private CustomerDeletionService customerDeletionService;

    @Inject
    private CustomerDAO customerDAO;

    @Inject
    private AppleVppUserDAO appleVppUserDAO;

    @Inject
    private UserDAO userDAO;

    /**
     * Deregisters all connected Apple and Google users
     *
     * @param customerId related customer
     */
    public void deregisterAsync(long customerId) {
        // Loads the customer along with its customerProperties attribute, which both checks below
        // and both deregistration paths read.
        Customer customerWithProps = customerDAO.getById(customerId, Customer_.customerProperties);
        if (CustomerUtils.isVPPtokenExists(customerWithProps)) {
            List<String> vppUserClientIds = appleVppUserDAO.findClientIdUserStrsByCustomerId(customerId);
            // Called through the proxy rather than on this, so the retirement runs in the
            // background and deregisterAsync returns without waiting for it.
            getForSelfInvocation().deregisterVppUsers(customerWithProps, vppUserClientIds);
        }
        if (CustomerUtils.isAfwManagedGoogleAccountsConfigured(customerWithProps)) {
            List<String> googleUserIds = userDAO.listAllGoogleUserIdsForManagedUsers(customerId);
            // Called directly, so this thread blocks until every Google delete has finished or
            // failed.
            deregisterAfwUsers(customerWithProps, googleUserIds);
        }
    }

    /**
     * deregisters a list of apple vpp users
     *
     * @param customer         the vpp users related customer
     * @param vppUserClientIds the vpp user client ids
     */
    @Asynchronous
    public void deregisterVppUsers(final Customer customer, final List<String> vppUserClientIds) {
        Long customerId = customer.getCustomerId();
        String encryptedStoken = customer.getPropertyValue("apple.vpp.stoken");
        // A token that is absent, fails to decrypt (decryptStoken then returns null) or decrypts
        // to an empty string ends the method before any remote call or cleanup.
        String decryptedStoken = (StringUtils.isNotEmpty(encryptedStoken)) ? decryptStoken(customerId, encryptedStoken) : null;
        if (StringUtils.isEmpty(decryptedStoken)) {
            return;
        }

        // The try wraps the whole loop, so the first retire failure stops the remaining users from
        // being retired; the two logged exception types still fall through to the cleanup below.
        try {
            AppleVppWebserviceInterface appleVppInterface = generateAppleVppWebserviceInterface();

            for (String clientIdStr : vppUserClientIds) {
                appleVppInterface.retireVppUser(decryptedStoken, clientIdStr);
            }
        } catch (AppleVPPWebserviceInterfaceException | AppleVPPException e) {
            LOGGER.info(e);
        } catch (AppleVPPHeavyLoadException e) {
            LOGGER.info(e);
            // Under heavy load the method is left with an unchecked exception, which also skips
            // the local cleanup.
            throw new AppleVPPRuntimeException(
                    new AppleVPPWebserviceInterfaceException("Webservice answered with retry-after header"));
        }

        // decryptedStoken is known to be non-empty at this point, so the hash is always computed.
        String stokenHash = (StringUtils.isNotEmpty(decryptedStoken)) ? hashStoken(decryptedStoken) : null;
        // Cleanup apple client on server. This is done even if the server response to "retire user" request is an error
        if (StringUtils.isNotEmpty(stokenHash)) {
            // All three deletions are keyed by the Base64 SHA-256 hash, never by the plain token.
            vppUserDAO.deleteBySTokenHash(stokenHash);
            vppLicenseDAO.deleteBySTokenHash(stokenHash);
            mtokenDAO.deleteBySTokenHash(stokenHash);
        }
    }

    void deregisterAfwUsers(final Customer customer, final List<String> googleUserIds) {

        String enterpriseId = customer.getPropertyValue("android.afw.enterpriseId");
        List<Future<Void>> deleteInvocations = new LinkedList<>();
        try {
            // EMM managed user
            AndroidEnterprise enterprise = buildAndroidEnterprise(customer);
            for (String googleUserId : googleUserIds) {
                AndroidEnterprise.Users.Delete deleteRequest = enterprise.users().delete(enterpriseId, googleUserId);
                try {
                    // Each request goes through the proxy, so the deletes run concurrently and
                    // each leaves a Future to wait on below.
                    deleteInvocations.add(getForSelfInvocation().executeRequestAsync(deleteRequest, customer));
                } catch (GoogleJsonResponseException e) {
                    // Only a 404 is tolerated, as a user already gone; any other status leaves the
                    // loop through the outer catch, and requests submitted before it are still
                    // awaited below.
                    if (HttpStatusCodes.STATUS_CODE_NOT_FOUND != e.getStatusCode()) {
                        throw e;
                    }
                    LOGGER.warn("could delete EMM managed AFW user, response code is " + e.getStatusCode() + ", maybe user is already deleted on Google side");
                }

            }
        } catch (Exception e) {
            LOGGER.error("Error while afw user deregistration: " + e.getMessage());
        }

        // "Fail-Fast" - throw any exceptions occurring during async invocation
        for (Future<Void> deleteInvocation : deleteInvocations) {
            try {
                // get blocks until the request ends; a failed request surfaces as
                // ExecutionException, and an interrupt while waiting is handled the same way.
                deleteInvocation.get();
            } catch (InterruptedException | ExecutionException e) {
                // Throwing here skips the unbind, so the AFW account stays bound whenever any user
                // delete has failed.
                throw new AfwUserDeleteFailedException("Error occured while unbinding Afw user", e);
            }
        }
        customerDeletionService.unbindCustomerAfwAccount(customer.getCustomerId());
    }

    @Asynchronous
    public <T> Future<T> executeRequestAsync(AbstractGoogleJsonClientRequest<T> request, Customer customer) throws IOException {
        // Runs the request synchronously on the container's async thread and wraps the result; the
        // caller receives the container's own Future, completed with this value or with the thrown
        // exception.
        return new AsyncResult<T>(executeRequest(request, customer));
    }

    protected String decryptStoken(Long customerId, String encryptedStoken) {
        // Starts as an empty array so the finally block has an array to clear even when key
        // generation throws.
        byte[] aesKey = new byte[]{};
        try {
            aesKey = config.generateCustomerSpecificKey(customerId);
            // The decrypted bytes are read as UTF-8; any failure in key generation, decoding or
            // decryption is logged and gives null, which deregisterVppUsers treats like a missing
            // token.
            return new String(AES.decodeAndDecrypt(encryptedStoken, aesKey), StandardCharsets.UTF_8);
        } catch (Exception e) {
            LOGGER.error("Could not decrypt stoken", e);
            return null;
        } finally {
            // Clears the key bytes on every path, success or failure.
            CommonUtilities.clearByteArrays(aesKey);
        }
    }

    protected AppleVppWebserviceInterface generateAppleVppWebserviceInterface() throws AppleVPPWebserviceInterfaceException, AppleVPPHeavyLoadException {
        // Built anew on each call from the injected connection factory and the configured service
        // URL.
        return new AppleVppWebserviceInterface(connectionFactory, config.getCoreAppleVppServiceConfigUrl());

    }

    protected String hashStoken(String decryptedStoken) {
        // SHA-256 gives 32 bytes, which Base64 encodes to a 44-character string ending in one
        // padding character; equal tokens always give equal hashes, which the cleanup lookups rely
        // on.
        return Base64.encodeBase64String(DigestUtils.sha256(decryptedStoken));
    }

    @Override
    protected Logger getLogger() {
        return LOGGER;
    }

    public void handleGoogleIOException(IOException exception, Long customerId) {
        // Only logs at debug level; the exception is neither rethrown nor recorded anywhere else.
        LOGGER.debug("GoogleIOException occured for customer " + customerId + ": " + exception.getMessage());
    }

    @Override
    public void handleGoogleJsonError(GoogleJsonError error, Long customerId) {
        LOGGER.debug("GoogleJsonError occured for customer " + customerId + ": " + error);
    }

    // Returns the container proxy for this bean; methods invoked on it get async dispatch and
    // interceptors, unlike calls made on this.
    AsyncUserDeregistrationService getForSelfInvocation() {
        return sessionContext
                .getBusinessObject(AsyncUserDeregistrationService.class);
    }

    @Override
    protected MdmSystemConfiguration getMdmSystemConfiguration() {
        // Hands the injected configuration to the base class.
        return config;
    }

    @Override
    protected AndroidEnterprise buildAndroidEnterprise(Customer customer) throws IOException {
        // Delegates unchanged to the inherited implementation.
        return super.buildAndroidEnterprise(customer);
    }

}
