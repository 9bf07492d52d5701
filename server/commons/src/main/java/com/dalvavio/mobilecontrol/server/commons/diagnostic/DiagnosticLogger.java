/*
 * Writes a diagnostic summary of every customer to the server log. It returns early on a central
 * backend, or when the customer count exceeds the configured threshold. Otherwise, for each
 * customer it logs the user, device and device-group counts, then its properties sorted
 * case-insensitively, with long values cut and secret-looking values masked, then the APNS
 * keystore details. logApnsInformation derives a customer-specific key from the system
 * configuration and passes it to the keystore factory method. All output goes through getLogger
 * and keystore creation goes through getAPNSKeystoreTools; both are package-private and
 * overridable within the package.
 */
package com.dalvavio.mobilecontrol.server.commons.diagnostic;

import com.dalvavio.mobilecontrol.server.commons.customer.Customer;
import com.dalvavio.mobilecontrol.server.commons.customer.CustomerDAO;
import com.dalvavio.mobilecontrol.server.commons.customer.CustomerProperty;
import com.dalvavio.mobilecontrol.server.commons.device.DeviceDAO;
import com.dalvavio.mobilecontrol.server.commons.devicegroup.DeviceGroupDAO;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.mdmsystem.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.commons.properties.SystemProperties;
import com.dalvavio.mobilecontrol.server.commons.tools.x509.APNSKeystoreTools;
import com.dalvavio.mobilecontrol.server.commons.user.UserDAO;

import java.security.KeyStoreException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;
import javax.interceptor.Interceptors;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.jboss.logging.Logger;

/**
 * This class writes out some diagnostic information like all customers and their corresponding data to the server's
 * logfiles.
 * 
 */
@Stateless
@TransactionAttribute(value = TransactionAttributeType.NOT_SUPPORTED)
@Interceptors(DebugMethodCallInterceptor.class)
public class DiagnosticLogger {

    private static final Logger LOGGER = Logger.getLogger(DiagnosticLogger.class);

    @Inject
    private MdmSystemConfiguration config;

    @Inject
    private DeviceDAO deviceDAO;

    @Inject
    private DeviceGroupDAO deviceGroupDAO;

    @Inject
    private UserDAO userDAO;

    @PersistenceContext
    private EntityManager em;

    @Inject
    private CustomerDAO customerDAO;

    @Inject
    private SystemProperties systemProperties;

    /**
     * Runs in a new transaction of its own, although the bean's default attribute is
     * NOT_SUPPORTED.
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void logAllCustomerData() {

        if (systemProperties.isCentralBackend()) {
            // ignore this on central backend
            return;
        }

        long customerCount = customerDAO.countTotalCustomers();
        getLogger().info("found " + customerCount + " customers on server");

        // The comparison is strict: with a threshold of 100, exactly 100 customers are still
        // logged and 101 are skipped.
        if (customerCount > config.getCoreDiagnosticLoggerThreshold()) {
            // skip diagnostic information if there are more customers than the configured threshold
            getLogger().info("Skipping diagnostic logger because there are too many customers");
            return;
        }

        List<Customer> customers = customerDAO.list();

        // A null or empty list logs this single line; the closing line below is still written.
        if (customers == null || customers.isEmpty()) {
            getLogger().info("no customers could found on server");

        } else {
            for (Customer customer : customers) {
                getLogger().info("########## Diagnostic for customer \"" + customer.getName() + "\" (id=" + customer.getCustomerId() + ") ##########");

                // A failure in any count or property step for one customer is logged with its
                // stack trace, and the loop then carries on with the next customer.
                try {
                    int userCount = userDAO.countUsers(customer.getCustomerId());
                    int deviceGroupCount = deviceGroupDAO.countDeviceGroups(customer.getCustomerId());
                    int deviceCount = deviceDAO.countDevices(customer.getCustomerId().longValue());

                    getLogger().info("customer got " + userCount + " users and " + deviceCount + " devices in " + deviceGroupCount + " device groups");

                    Map<String, CustomerProperty> customerProperties = customer.getCustomerProperties();

                    if (customerProperties != null && !customerProperties.isEmpty()) {

                        // The keys are copied into a list so they can be sorted without touching
                        // the map; case-insensitive order puts "alpha" before "Beta".
                        List<String> keys = new ArrayList<>(customerProperties.keySet());
                        Collections.sort(keys, String.CASE_INSENSITIVE_ORDER);

                        for (String key : keys) {
                            CustomerProperty customerProperty = customerProperties.get(key);
                            String value = customerProperty.getValue();

                            // A 100-character value becomes its first 75 characters plus " ...",
                            // which is 79 characters in total; null values are left as they are.
                            if (value != null && value.length() > 75) {
                                value = value.substring(0, 75) + " ...";
                            }
                            // Masking runs after truncation and matches anywhere in the
                            // lower-cased key, so "apnsKeyStore" (contains "key") is masked. Null
                            // or empty values are still printed unmasked as null or "".
                            if (key.toLowerCase().contains("password") || key.toLowerCase().contains("key") || key.toLowerCase().contains("x509")
                                    || key.toLowerCase().contains("token")) {
                                if (value != null && value.length() > 0) {
                                    value = "******";
                                }
                            }
                            getLogger().info("CustomerProperty \"" + key + "\" is \"" + value + "\"");
                        }
                    }

                    // An IllegalArgumentException from the keystore step is logged as "no
                    // keystore", with the stack at trace level. Any other exception, including
                    // KeyStoreException, logs its message as an error and its stack at debug
                    // level. Either way, the customer's counts and properties have already been
                    // written.
                    try {
                        logApnsInformation(customer);
                    } catch (IllegalArgumentException e) {
                        getLogger().info("There is no APNS keystore for this customer");
                        LOGGER.trace("Stacktrace of caught error", e);
                    } catch (Exception e) {
                        getLogger().error(String.format("%s: %s", "could not load apns keystore for customer \"" + customer.getName() + "\"", e.getMessage()));
                        getLogger().debug("Stacktrace of caught error", e);
                    }
                } catch (Exception e) {
                    getLogger().error("could not get diagnostic data for customer \"" + customer.getName() + "\"", e);
                }
            }
        }

        getLogger().info("#### DiagnosticgetLogger() finished");
    }

    /**
     * Log APNS information about a {@link Customer}
     * 
     * @param customer
     *            the customer
     * @throws KeyStoreException
     */
    private void logApnsInformation(Customer customer) throws KeyStoreException {
        // The key is derived from the customer id, and the finally block overwrites its bytes with
        // zeros whether or not loading or logging the keystore throws.
        byte[] customerKey = config.generateCustomerSpecificKey(customer.getCustomerId());
        try {
            APNSKeystoreTools keyTools = getAPNSKeystoreTools(customer, customerKey);

            getLogger().info("apns keystore pushtopic is \"" + keyTools.getPushTopic() + "\"");
            getLogger().info("apns keystore valid from is \"" + keyTools.getValidFrom() + "\"");
            getLogger().info("apns keystore valid to is \"" + keyTools.getValidTo() + "\"");

            // Only development certificates get an extra line; other certificates log nothing
            // further.
            if (keyTools.isDevelopmentCert()) {
                getLogger().info("apns keystore is a development certificate");
            }
        } finally {
            // Arrays.fill clears the shared byte array itself; nulling the local variable only
            // drops this method's reference.
            if (customerKey != null) {
                Arrays.fill(customerKey, (byte) 0);
                customerKey = null;
            }
        }
    }

    /**
     * internal factory method
     * 
     * @param customer
     * @param customerKey
     * @return
     * @throws KeyStoreException
     */
    APNSKeystoreTools getAPNSKeystoreTools(final Customer customer, byte[] customerKey) throws KeyStoreException {
        // Keystore creation sits in this package-private method so it can be overridden within the
        // package; the caller treats an IllegalArgumentException raised here as a missing
        // keystore.
        return new APNSKeystoreTools(customer, customerKey);
    }

    /**
     * @return {@link org.jboss.logging.Logger} of this class
     */
    Logger getLogger() {
        // Returns the shared static logger; the trace call in the keystore error handling uses
        // LOGGER directly rather than this method.
        return LOGGER;
    }
}
