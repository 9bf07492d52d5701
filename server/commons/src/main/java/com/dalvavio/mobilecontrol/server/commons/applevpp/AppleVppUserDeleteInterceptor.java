/*
 * Intercepts a user-deletion call and, before letting it run, retires the deleted user's linked
 * Apple VPP user through the web service, deletes the linked record and purges the cached VPP
 * users, licenses and since-modified tokens of the customer's stoken. The stoken is read from a
 * customer property, decrypted with a customer-specific key and hashed, and the hash keys both the
 * retire step and the purge. If any of these steps yields nothing, the retire and the purge are
 * skipped, but the record is still deleted. Web service errors other than two tolerated error
 * numbers raise a runtime exception, so the intercepted deletion never runs. Heavy-load answers
 * first store a retry-after customer property.
 */
package com.dalvavio.mobilecontrol.server.commons.applevpp;

import com.dalvavio.mobilecontrol.server.commons.applevpp.applevppuser.AppleVppUserDAO;
import com.dalvavio.mobilecontrol.server.commons.applevpp.dbcache.SinceModifiedTokenForRequestDAO;
import com.dalvavio.mobilecontrol.server.commons.applevpp.dbcache.VppLicenseDAO;
import com.dalvavio.mobilecontrol.server.commons.applevpp.dbcache.VppUser;
import com.dalvavio.mobilecontrol.server.commons.applevpp.dbcache.VppUserDAO;
import com.dalvavio.mobilecontrol.server.applevpp.exception.AppleVPPException;
import com.dalvavio.mobilecontrol.server.applevpp.exception.AppleVPPHeavyLoadException;
import com.dalvavio.mobilecontrol.server.commons.applevpp.exception.AppleVPPRuntimeException;
import com.dalvavio.mobilecontrol.server.applevpp.exception.AppleVPPWebserviceInterfaceException;
import com.dalvavio.mobilecontrol.server.commons.customer.CustomerDAO;
import com.dalvavio.mobilecontrol.server.commons.errorhandling.ErrorEvent;
import com.dalvavio.mobilecontrol.server.commons.http.HttpConnectionFactory;
import com.dalvavio.mobilecontrol.server.commons.interceptors.ModifierParamater;
import com.dalvavio.mobilecontrol.server.commons.mdmsystem.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.commons.tools.aes.AES;
import com.dalvavio.mobilecontrol.server.commons.user.User;

import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Date;
import java.util.Optional;
import java.util.UUID;

import javax.enterprise.event.Event;
import javax.inject.Inject;
import javax.interceptor.AroundInvoke;
import javax.interceptor.InvocationContext;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.jboss.logging.Logger;

/**
 * Interceptor for user deletion: retires the Apple VPP user of the deleted
 * user at Apple, deletes the appleVppUser and cleans up the cached VPP data
 * of the customer's stoken.
 */

public class AppleVppUserDeleteInterceptor {

    private static final Logger LOGGER = Logger.getLogger(AppleVppUserDeleteInterceptor.class);


    @Inject
    private VppLicenseDAO vppLicenseDAO;

    @Inject
    private CustomerDAO customerDAO;

    @Inject
    private AppleVppUserDAO appleVppUserDAO;

    @Inject
    private VppUserDAO vppUserDAO;

    @Inject
    private SinceModifiedTokenForRequestDAO mtokenDAO;

    @Inject
    private Event<ErrorEvent> errorEvents;

    @Inject
    private MdmSystemConfiguration config;

    @Inject
    private HttpConnectionFactory connectionFactory;

    @AroundInvoke
    public Object wrapDelete(InvocationContext ic) throws Exception {
        // Takes the first argument that is a User; null arguments never match because
        // isInstance(null) is false.
        Optional<Object> userOptional = Arrays.stream(ic.getParameters()).filter(param -> User.class.isInstance(param))
                .findFirst();

        String modifier = getModifier(ic);

        if (userOptional.isPresent()) {
            User user = (User) userOptional.get();
            // Retiring comes before proceed, so an AppleVPPRuntimeException thrown here stops the
            // intercepted method from running.
            if (user.getAppleVppUser() != null) {
                deleteAndRetire(user.getAppleVppUser(), modifier);
            }

            return ic.proceed();
        }

        // Reached only when no argument is a User, in which case the intercepted method is never
        // invoked.
        throw new IllegalArgumentException(
                "AppleVppUserDeleteInterceptor should only be used for " +
                        "methods, that are working with users to delete.");
    }

    protected String getModifier(InvocationContext ic) {
        String modifier = "system";

        final Method method = ic.getMethod();

        final Parameter[] parameters = method.getParameters();
        if (parameters != null) {
            for (int i = 0; i < parameters.length; i++) {
                final Parameter parameter = parameters[i];
                final ModifierParamater annotation = parameter.getAnnotation(ModifierParamater.class);
                final Object instance = ic.getParameters()[i];
                if (annotation != null && annotation.value() && instance != null) {
                    modifier = instance.toString();
                    break;
                }
            }
        }
        return modifier;
    }

    public void deleteAndRetire(AppleVppUser appleVppUser, String modifier) {

        // Get stoken first
        final String encryptedStoken = this.customerDAO.getCustomerPropertyValue(
                appleVppUser.getCustomer().getCustomerId(), "apple.vpp.stoken");

        // A missing or empty property gives null, and a failed decryption also gives null.
        final String decryptedStoken = StringUtils.isNotEmpty(encryptedStoken) ? decryptStoken(appleVppUser.getCustomer().getCustomerId(), encryptedStoken) : null;

        // A null hash skips both the remote retire and the cache purge below.
        final String stokenHash = StringUtils.isNotEmpty(decryptedStoken) ? hashStoken(decryptedStoken) : null;

        // Get VPPUser info
        final String clientUserIdStr = appleVppUser.getClientUserIdStr();

        // Retire appleVppUser, if possible
        if (StringUtils.isNotEmpty(stokenHash)) {
            try {
                final AppleVppWebserviceInterface appleVppInterface = generateAppleVppWebserviceInterface();

                // The retire response is parsed into a VppUser tagged with the stoken hash and
                // attached to the record, and that user's licenses are then dropped from the
                // cache.
                appleVppUser.setVppUser(VppUser.fromJson(
                        appleVppInterface.retireVppUser(decryptedStoken, appleVppUser.getClientUserIdStr()),
                        stokenHash));
                this.vppLicenseDAO.deleteLicensesOfRetiredUser(stokenHash, clientUserIdStr);
            } catch (AppleVPPWebserviceInterfaceException | AppleVPPException e) {
                // Any other error number, and every AppleVPPWebserviceInterfaceException, fires a
                // HIGH VPP error event with a random id and rethrows wrapped, leaving the record
                // and caches in place.
                if ((e instanceof AppleVPPException && ((AppleVPPException) e).getErrorCode().getErrorNumber() == 9618)
                        || (e instanceof AppleVPPException && ((AppleVPPException) e).getErrorCode().getErrorNumber() == 9609)) {
                    // If an appleUser is not managed or not existent, but we
                    // want
                    // to retire it, we don't care
                    // ERROR-NUMBER: 9618
                    // OR
                    // The user has alredy been retired. ERROR-NUMBER: 9609
                } else {
                    String errid = UUID.randomUUID().toString();
                    this.errorEvents.fire(new ErrorEvent(e, new Date(), null, null, null,
                            ErrorEvent.Severity.HIGH, "There is an error with the Apple VPP service", ErrorEvent.ErrorCategory.VPP, errid));
                    throw new AppleVPPRuntimeException(e);
                }
            } catch (AppleVPPHeavyLoadException e) {
                // The retry-after time is stored before throwing, so it is kept even though this
                // deletion is aborted.
                handleRetryAfter(e.getRetryAfterDateMillis(), appleVppUser.getCustomer().getCustomerId(), modifier);

                throw new AppleVPPRuntimeException(new AppleVPPWebserviceInterfaceException(
                        "Webservice answered with retry-after header"));
            }
        }

        // appleVppuser should always be deleted finally
        this.appleVppUserDAO.delete(appleVppUser, modifier, false);
        // The purge clears every cached user, license and token under this stoken hash, not only
        // the entries of the retired user.
        if (StringUtils.isNotEmpty(stokenHash)) {
            // Remove cached users, licenses and tokens by stoken
            this.vppUserDAO.deleteBySTokenHash(stokenHash);
            this.vppLicenseDAO.deleteBySTokenHash(stokenHash);
            this.mtokenDAO.deleteBySTokenHash(stokenHash);
        }
    }

    /**
     * Builds a new interface on each call from the configured core service URL. Because it is
     * called inside the try, its declared exceptions reach the catches above.
     */
    protected AppleVppWebserviceInterface generateAppleVppWebserviceInterface() throws AppleVPPWebserviceInterfaceException, AppleVPPHeavyLoadException {
        return new AppleVppWebserviceInterface(this.connectionFactory, this.config.getCoreAppleVppServiceConfigUrl());
    }

    /**
     * Returns the Base64 form of the SHA-256 digest of the UTF-8 bytes, so 32 digest bytes become
     * a 44-character string. It returns null if the algorithm is unavailable.
     */
    protected String hashStoken(String decryptedStoken) {
        try {
            return Base64.encodeBase64String(MessageDigest.getInstance("SHA-256")
                    .digest(decryptedStoken.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            LOGGER.error("Could not create stoken hash", e);
            return null;
        }
    }

    protected String decryptStoken(Long customerId, String encryptedStoken) {
        // Starting from an empty array gives the finally block a non-null array to clear even if
        // key generation throws, and the finally block zeroes the key bytes once decryption is
        // done.
        byte[] aesKey = new byte[0];
        try {
            aesKey = this.config.generateCustomerSpecificKey(customerId);
            return new String(AES.decodeAndDecrypt(encryptedStoken, aesKey), StandardCharsets.UTF_8);
        } catch (Exception e) {
            LOGGER.error("Could not decrypt stoken", e);
            return null;
        } finally {
            Arrays.fill(aesKey, (byte) 0);
        }
    }


    /**
     * retryAfterMillis is an epoch time in milliseconds and is saved as its decimal string.
     */
    protected void handleRetryAfter(long retryAfterMillis, Long customerId, String modifier) {
        LOGGER.error("Apple Vpp wants us to wait because of heavy load. We retry after " + new Date
                (retryAfterMillis));

        LOGGER.info("Setting VPP to unvailable");

        try {
            this.customerDAO.insertOrUpdateCustomerProperty(customerId,
                    "apple.vpp.retryAfter",
                    String.valueOf(retryAfterMillis), modifier);
        } catch (Exception e) {
            LOGGER.error(String.format("%s: %s", "Failed " +
                    "saving retry after property. ", e.getMessage()));
            LOGGER.debug("Stacktrace of caught error", e);
        }
    }

}
