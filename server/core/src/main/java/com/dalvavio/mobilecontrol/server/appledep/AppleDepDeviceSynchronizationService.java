/*
 * Synchronizes the stored DEP device records of customers, one customer at a time. For each
 * customer it records a sync timestamp, authenticates the shared web service object with the
 * customer's decrypted server token, then pulls batches through AppleDepDeviceService until that
 * service reports that nothing more follows, re-reading the cursor from a customer property after
 * every batch. When the sync cursor is missing or rejected, it falls back to a full device fetch
 * driven by a separate fetch cursor. Exceptions are logged per customer and are not thrown to the
 * caller.
 */
package com.dalvavio.mobilecontrol.server.appledep;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.dalvavio.mobilecontrol.server.appledep.exception.AppleDepWebserviceDeviceQueryCursorException;
import com.dalvavio.mobilecontrol.server.appledep.exception.AppleDepWebserviceException;
import com.dalvavio.mobilecontrol.server.appledep.json.entity.ServerToken;
import com.dalvavio.mobilecontrol.server.configuration.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.customer.Customer;
import com.dalvavio.mobilecontrol.server.customer.CustomerGateway;
import com.dalvavio.mobilecontrol.server.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.tools.aes.AES;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.Arrays;

import javax.ejb.Asynchronous;
import javax.ejb.ConcurrencyManagement;
import javax.ejb.ConcurrencyManagementType;
import javax.ejb.DependsOn;
import javax.ejb.EJB;
import javax.ejb.Singleton;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;
import javax.interceptor.Interceptors;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.TypedQuery;

import org.jboss.logging.Logger;

@Singleton
@DependsOn("MdmSystemConfiguration")
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors(DebugMethodCallInterceptor.class)
@ConcurrencyManagement(ConcurrencyManagementType.CONTAINER)
public class AppleDepDeviceSynchronizationService implements Serializable {
    private static final long serialVersionUID = -6861757390033340177L;

    /**
     * MessageFormat replaces {0} with the customer's string form; the callers append the exception
     * message directly after it, with no separator.
     */
    private static final String COULD_NOT_FETCH_APPLE_DEP_DEVICES_FOR_CUSTOMER_0 = "could not fetch Apple DEP devices for customer {0}";
    private static final String COULD_NOT_SYNC_APPLE_DEP_DEVICES_FOR_CUSTOMER_0 = "could not sync Apple DEP devices for customer {0}";
    private static final String NO_CURSOR_GIVEN = "no cursor given";

    @Inject
    private Logger logger;
    @Inject
    private MdmSystemConfiguration config;
    @EJB
    private CustomerGateway customerGateway;
    @Inject
    private AppleDepDeviceService appleDepDeviceService;
    @Inject
    private AppleDepWebserviceInterfaceStateless appleDepWebservice;
    @PersistenceContext
    private EntityManager em;

    public void synchronizeAppleDepDevices() {
        logger.info("Synchronizing Apple DEP devices");

        // The named query gets the server-token property key as its parameter. Each returned
        // customer is handled by the per-customer method, which catches its own exceptions, so a
        // failing customer does not stop the rest.
        TypedQuery<Customer> tq = em.createNamedQuery("Customer.selectAllByPropertyNotEmpty", Customer.class);
        tq.setParameter("param1", "apple.dep.serverToken");
        tq.getResultList().forEach(cust -> synchronizeAppleDepDevicesForCustomer(cust));
    }

    public void synchronizeAppleDepDevicesForCustomer(Customer customer) {
        logger.info("Apple DEP device synchronization for customer " + customer + " has been started");

        // The timestamp is written before authentication, so it marks the attempt even when the
        // sync below fails.
        setLastSyncTimestamp(customer);

        try {
            // getServerTokenFromCustomer returns null when no token is stored and throws when
            // decryption or parsing fails; such a throw ends in the generic catch at the bottom.
            appleDepWebservice.authenticate(getServerTokenFromCustomer(customer));

            String cursor = customerGateway.getCustomerPropertyValue(customer.getCustomerId(), "apple.dep.deviceSyncCursor");
            String defaultProfileUUID = customerGateway.getCustomerPropertyValue(customer.getCustomerId(), "apple.dep.defaultProfile");

            // A missing or empty sync cursor is raised as a web service exception with a cursor
            // cause, so it takes the same full-fetch path as a cursor error reported during a
            // batch.
            if (cursor == null || cursor.isEmpty()) {
                throw new AppleDepWebserviceException(NO_CURSOR_GIVEN, new AppleDepWebserviceDeviceQueryCursorException(NO_CURSOR_GIVEN));
            }

            boolean moreToFollow = true;

            // Each call handles one batch and returns only the more-to-follow flag. The next
            // cursor is taken from the customer property after every batch, not from the call's
            // result.
            while (moreToFollow) {
                moreToFollow = appleDepDeviceService.synchronizeNextAmountOfAppleDepDevices(customer, cursor, defaultProfileUUID, appleDepWebservice);
                cursor = customerGateway.getCustomerPropertyValue(customer.getCustomerId(), "apple.dep.deviceSyncCursor");
            }
        } catch (AppleDepWebserviceException webserviceException) {
            // This branch handles any web service exception from the try block whose cause is a
            // cursor exception, whether it came from the empty-cursor check or from a batch call.
            // Other web service exceptions are only logged.
            if (webserviceException.getCause() != null && webserviceException.getCause() instanceof AppleDepWebserviceDeviceQueryCursorException) {
                try {
                    // If the token check throws, the fetch is skipped and the error is logged with
                    // the fetch message below.
                    appleDepWebservice.checkToken();
                    boolean moreToFollow = true;
                    String cursor = customerGateway.getCustomerPropertyValue(customer.getCustomerId(), "apple.dep.deviceFetchCursor");
                    String defaultProfileUUID = customerGateway.getCustomerPropertyValue(customer.getCustomerId(), "apple.dep.defaultProfile");

                    // Only null counts as missing here. An empty fetch cursor is passed on
                    // unchanged, unlike the empty sync cursor check above.
                    if (cursor == null) {
                        // No fetch cursor yet: the stored DEP devices of the customer are deleted before the first fetch.
                        // Following fetches continue from the stored fetch cursor.
                        appleDepDeviceService.deleteAllForCustomer(customer);
                    }

                    // Same batching pattern as the sync loop, but the cursor is taken from the
                    // fetch-cursor property after each batch.
                    while (moreToFollow) {
                        moreToFollow = appleDepDeviceService.fetchNextAmountOfAppleDepDevice(customer, cursor, defaultProfileUUID, appleDepWebservice);
                        cursor = customerGateway.getCustomerPropertyValue(customer.getCustomerId(), "apple.dep.deviceFetchCursor");
                    }

                } catch (Exception e) {
                    // Fetch failures use their own message, so the log shows that the fallback
                    // failed and not the regular sync.
                    logger.error(MessageFormat.format(COULD_NOT_FETCH_APPLE_DEP_DEVICES_FOR_CUSTOMER_0, customer) + e.getMessage());
                    logger.debug(e);
                }
            } else {
                logger.error(MessageFormat.format(COULD_NOT_SYNC_APPLE_DEP_DEVICES_FOR_CUSTOMER_0, customer) + webserviceException.getMessage());
                logger.debug(webserviceException);
            }
        } catch (Exception exc){
            logger.error( MessageFormat.format(COULD_NOT_SYNC_APPLE_DEP_DEVICES_FOR_CUSTOMER_0, customer) + exc.getMessage());
            logger.debug(exc);
        }
    }

    public void setLastSyncTimestamp(Customer customer) {
        try {
            // The value is the current time in milliseconds since the epoch, stored as a decimal
            // string. A failing write is logged with its stack trace and not rethrown, so the sync
            // still goes ahead.
            appleDepDeviceService.setCustomerProperty(customer.getCustomerId(), "apple.dep.deviceSyncLastTimestamp", String.valueOf(System.currentTimeMillis()));
        } catch (Exception exc) {
            logger.error(MessageFormat.format("could not save sync timestamp for customer {0}", customer), exc);
        }
    }

    /**
     * Same as {@link #synchronizeAppleDepDevicesForCustomer(Customer)} however called asynchronously
     * @param customer will be synchronized for
     */
    @Asynchronous
    public void synchronizeAppleDepDevicesForCustomerAsync(Customer customer) {
        // This is a direct call on this instance, not a call through the container proxy, so the
        // work runs synchronously inside the asynchronous invocation. The caller of the async
        // method does not wait for it.
        synchronizeAppleDepDevicesForCustomer(customer);
    }

    /**
     * Decrypts the server token entry in the DB for the given customers and returns the ServerToken
     * object.
     * @param customer Customer to get token for
     * @return ServerToken Token or null if no properties or server token set
     * @throws Exception Any Exception might occur
     */
    protected ServerToken getServerTokenFromCustomer(Customer customer) throws Exception {
        byte[] decryptionKey = null;
        ServerToken serverToken = null;
        String serverTokenString = null;

        try {
            // The stored value is the encrypted token; a null or empty value means the customer
            // has not set up DEP, and null is returned without deriving a key.
            serverTokenString = customerGateway.getCustomerPropertyValue(customer.getCustomerId(), "apple.dep.serverToken");

            // not yet set up
            if (serverTokenString == null || serverTokenString.isEmpty()) {
                return serverToken;
            }

            // The key is derived per customer, so a token encrypted for one customer cannot be
            // decrypted with another customer's key.
            decryptionKey = config.generateCustomerSpecificKey(customer.getCustomerId());

            // Decrypts with the configured init vector and reads the resulting bytes as UTF-8
            // JSON, which Jackson then maps onto ServerToken.
            serverTokenString = new String(AES.decodeAndDecrypt(serverTokenString, decryptionKey, config.getAesInitVector()), "UTF-8");

            ObjectMapper mapper = new ObjectMapper();
            serverToken = mapper.readValue(serverTokenString, ServerToken.class);

        } catch (Exception e) {
            logger.error("Could not read out server token for customer " + customer, e);
            // Logged here with the customer and rethrown, so synchronizeAppleDepDevicesForCustomer
            // logs it a second time in its generic catch.
            throw e;
        } finally {
            // The finally block zeroes the key bytes on success and on failure. On the early
            // return the key was never created, so nothing is cleared.
            if (decryptionKey != null) {
                Arrays.fill(decryptionKey, (byte) 0x00);
                decryptionKey = null;
            }

            serverTokenString = null;
        }

        return serverToken;
    }
}
