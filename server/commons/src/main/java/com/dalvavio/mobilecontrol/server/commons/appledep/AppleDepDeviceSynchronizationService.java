/*
 * Drives DEP device synchronization for every customer that has a stored server token: it
 * authenticates the shared webservice client, then loops page by page through
 * AppleDepDeviceService, rereading the cursor property after each page. Incremental sync is tried
 * first from the stored sync cursor. A missing cursor is signalled by
 * AppleDepWebserviceDeviceQueryCursorException, which switches to a full fetch resumed from the
 * fetch cursor. Each customer's errors are logged and swallowed, so one failure does not stop the
 * others. Server tokens are stored encrypted and are decrypted with a customer-specific key from
 * the system configuration.
 */
package com.dalvavio.mobilecontrol.server.commons.appledep;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.dalvavio.mobilecontrol.server.commons.appledep.exception.AppleDepServiceException;
import com.dalvavio.mobilecontrol.server.appledep.exception.AppleDepWebserviceDeviceQueryCursorException;
import com.dalvavio.mobilecontrol.server.appledep.exception.AppleDepWebserviceException;
import com.dalvavio.mobilecontrol.server.appledep.json.entity.ServerToken;
import com.dalvavio.mobilecontrol.server.commons.customer.Customer;
import com.dalvavio.mobilecontrol.server.commons.customer.CustomerDAO;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.mdmsystem.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.commons.tools.aes.AES;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.Arrays;

import javax.ejb.Asynchronous;
import javax.ejb.ConcurrencyManagement;
import javax.ejb.ConcurrencyManagementType;
import javax.ejb.DependsOn;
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
    private static final Logger LOGGER = Logger.getLogger(AppleDepDeviceSynchronizationService.class);
    private static final String COULD_NOT_FETCH_APPLE_DEP_DEVICES_FOR_CUSTOMER_0 = "could not fetch Apple DEP devices for customer {0}";
    private static final String COULD_NOT_SYNC_APPLE_DEP_DEVICES_FOR_CUSTOMER_0 = "could not sync Apple DEP devices for customer {0}";
    private static final String NO_CURSOR_GIVEN = "no cursor given";
    @Inject
    private MdmSystemConfiguration config;
    @Inject
    private CustomerDAO customerDAO;

    @Inject
    private AppleDepDeviceService appleDepDeviceService;

    /**
     * Authenticated once per customer, then passed to every page call, so its state is shared
     * across that customer's loop.
     */
    @Inject
    private AppleDepWebserviceInterfaceStateless appleDepWebservice;

    @PersistenceContext
    private EntityManager em;

    /**
     * synchronizes or fetches all available apple devices for all customers using DEP
     */
    public void synchronizeAppleDepDevices() {

        LOGGER.info("Synchronizing Apple DEP devices");

        // The server token key is the query parameter, so only customers holding a token are
        // selected.
        TypedQuery<Customer> tq = em.createNamedQuery("Customer.selectAllByPropertyNotEmpty", Customer.class);
        tq.setParameter("param1", "apple.dep.serverToken");

        // Customers are processed one after another; each call catches its own errors, so the loop
        // continues past a failing customer.
        tq.getResultList().forEach( cust -> {
            synchronizeAppleDepDevicesForCustomer(cust);
        });
    }

    /**
     * synchronizes or fetches all available apple devices for a customer using DEP
     * first attempts to do a sync, which will fail if there is no sync cursor available
     * In that case it will fallback to a fetch
     *
     * @param customer
     */
    public void synchronizeAppleDepDevicesForCustomer(Customer customer) {

        LOGGER.info("Apple DEP device synchronization for customer " + customer + " has been started");

        // write timestamp at first, do not try to rethrow this exception, just log it
        setLastSyncTimestamp(customer);

        try {

            // If the customer has no token, null is passed on unchanged.
            appleDepWebservice.authenticate(getServerTokenFromCustomer(customer));

            String cursor = customerDAO.getCustomerPropertyValueByCustomerIdAndPropKey(customer.getCustomerId(), "apple.dep.deviceSyncCursor");
            String defaultProfileUUID = customerDAO.getCustomerPropertyValueByCustomerIdAndPropKey(customer.getCustomerId(), "apple.dep.defaultProfile");

            // A missing or empty sync cursor is raised with the cursor exception as its cause, so
            // the catch below takes the fetch path; a webservice error with that cause takes the
            // same path.
            if (cursor == null || cursor.isEmpty()) {
                throw new AppleDepWebserviceException(NO_CURSOR_GIVEN, new AppleDepWebserviceDeviceQueryCursorException(NO_CURSOR_GIVEN));
            }

            boolean moreToFollow = true;

            // Each page commits in its own transaction, so the cursor read back here is the one
            // that page just stored.
            while (moreToFollow) {
                moreToFollow = appleDepDeviceService.synchronizeNextAmountOfAppleDepDevices(customer, cursor, defaultProfileUUID, appleDepWebservice);
                cursor = customerDAO.getCustomerPropertyValueByCustomerIdAndPropKey(customer.getCustomerId(), "apple.dep.deviceSyncCursor");
            }

        } catch (AppleDepWebserviceException webserviceException) {

            if (webserviceException.getCause() != null &&
                    webserviceException.getCause() instanceof AppleDepWebserviceDeviceQueryCursorException) {

                try {
                    appleDepWebservice.checkToken();

                    boolean moreToFollow = true;
                    String cursor = customerDAO.getCustomerPropertyValueByCustomerIdAndPropKey(customer.getCustomerId(), "apple.dep.deviceFetchCursor");
                    String defaultProfileUUID = customerDAO.getCustomerPropertyValueByCustomerIdAndPropKey(customer.getCustomerId(), "apple.dep.defaultProfile");

                    // No fetch cursor means a fresh full listing, so all local devices are cleared
                    // first; a stored fetch cursor resumes an interrupted listing and keeps the
                    // rows already fetched.
                    if (cursor == null) {
                        appleDepDeviceService.deleteAllForCustomer(customer);
                    }

                    while (moreToFollow) {
                        moreToFollow = appleDepDeviceService.fetchNextAmountOfAppleDepDevice(customer, cursor, defaultProfileUUID, appleDepWebservice);
                        // After the last page the fetch cursor property is deleted and this reads
                        // null, but the loop stops anyway because moreToFollow is false.
                        cursor = customerDAO.getCustomerPropertyValueByCustomerIdAndPropKey(customer.getCustomerId(), "apple.dep.deviceFetchCursor");
                    }

                } catch (Exception e) {
                    // Only the message is logged at error level; the full stack trace goes to
                    // debug.
                    LOGGER.error(MessageFormat.format(COULD_NOT_FETCH_APPLE_DEP_DEVICES_FOR_CUSTOMER_0, customer) + ": " + e.getMessage());
                    LOGGER.debug("Stacktrace of caught error", e);
                }

            } else {
                LOGGER.error(MessageFormat.format(COULD_NOT_SYNC_APPLE_DEP_DEVICES_FOR_CUSTOMER_0, customer) + ": " + webserviceException.getMessage());
                LOGGER.debug("Stacktrace of caught error", webserviceException);
            }

        } catch (Exception exc) {
            LOGGER.error(MessageFormat.format(COULD_NOT_SYNC_APPLE_DEP_DEVICES_FOR_CUSTOMER_0, customer) + ": " + exc.getMessage());
            LOGGER.debug("Stacktrace of caught error", exc);
        }
    }

    /**
     * writes sync timestamp as a customer property
     *
     * @param customer
     */
    public void setLastSyncTimestamp(Customer customer) {
        // The timestamp is written before any sync work and failures are only logged, so it
        // records the attempt even when the sync itself fails.
        try {
            appleDepDeviceService.setCustomerProperty(
                    customer.getCustomerId(), "apple.dep.deviceSyncLastTimestamp", String.valueOf(System.currentTimeMillis()));

        } catch (Exception exc) {
            LOGGER.error(MessageFormat.format("could not save sync timestamp for customer {0}", customer), exc);
        }
    }

    /**
     * synchronize all Apple DEP devices of a customer asynchronously
     * see synchronizeAppleDepDevicesForCustomer
     *
     * @param customer
     */
    @Asynchronous
    public void synchronizeAppleDepDevicesForCustomerAsync(Customer customer) {
        // The container returns to the caller at once and runs the synchronization on another
        // thread.
        synchronizeAppleDepDevicesForCustomer(customer);
    }

    /**
     * reads out encrypted server token of a customer and returns a ServerToken instance or null,
     * if there is no Apple ServerToken available for the customer
     *
     * @param customer
     * @return ServerToken instance or null
     * @throws AppleDepServiceException
     */
    protected ServerToken getServerTokenFromCustomer(Customer customer) throws AppleDepServiceException {

        byte[] decryptionKey = null;
        ServerToken serverToken = null;
        String serverTokenString = null;

        try {
            serverTokenString = customerDAO.getCustomerPropertyValueByCustomerIdAndPropKey(
                    customer.getCustomerId(), "apple.dep.serverToken");

            // No stored token yields null instead of an exception.
            if (serverTokenString == null || serverTokenString.isEmpty()) {
                return serverToken;
            }

            decryptionKey = config.generateCustomerSpecificKey(customer.getCustomerId());

            // The decrypted bytes are read as UTF-8 JSON and mapped onto ServerToken.
            serverTokenString = new String(AES.decodeAndDecrypt(serverTokenString, decryptionKey), StandardCharsets.UTF_8);
            ObjectMapper mapper = new ObjectMapper();

            return mapper.readValue(serverTokenString, ServerToken.class);

        } catch (Exception e) {
            LOGGER.error("Could not read out server token for customer " + customer, e);
            // Any failure, including decryption or JSON errors, is rethrown as
            // AppleDepServiceException, which the customer sync reaches through its generic catch
            // and logs.
            throw new AppleDepServiceException("Could not read out server token for customer " + customer, e);
        } finally {

            // The key array is zeroed so it does not stay in memory after return; a String cannot
            // be overwritten, so only the local reference is dropped.
            if (decryptionKey != null) {
                Arrays.fill(decryptionKey, (byte) 0);
                decryptionKey = null;
            }

            if (serverTokenString != null) {
                serverTokenString = null;
            }
        }
    }
}
