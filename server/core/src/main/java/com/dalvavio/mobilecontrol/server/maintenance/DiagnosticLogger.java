/*
 * Writes a diagnostic snapshot of each customer to the server log. logAllCustomerData loads all
 * customers with a named query. For each one it logs the user, device group and device counts,
 * then the customer properties, with long values shortened and secret-looking ones masked, then
 * the APNS keystore details read by logApnsInformation. The keystore tools come from a replaceable
 * factory field. Each customer is handled inside its own try block, so one failing customer does
 * not end the run.
 */
package com.dalvavio.mobilecontrol.server.maintenance;

import com.dalvavio.mobilecontrol.server.configuration.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.core.user.UserList;
import com.dalvavio.mobilecontrol.server.customer.Customer;
import com.dalvavio.mobilecontrol.server.customer.CustomerProperty;
import com.dalvavio.mobilecontrol.server.device.DeviceList;
import com.dalvavio.mobilecontrol.server.devicegroup.DeviceGroupList;
import com.dalvavio.mobilecontrol.server.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.tools.x509.APNSKeystoreTools;
import com.dalvavio.mobilecontrol.server.tools.x509.APNSKeystoreToolsFactory;
import com.dalvavio.mobilecontrol.server.tools.x509.APNSKeystoreToolsFactoryInterface;

import java.io.Serializable;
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

@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors(DebugMethodCallInterceptor.class)
public class DiagnosticLogger implements Serializable {

    private static final long serialVersionUID = 4642452642143265799L;

    @Inject
    private Logger logger;

    @Inject
    private MdmSystemConfiguration config;

    @Inject
    private DeviceList deviceList;

    @Inject
    private DeviceGroupList deviceGroupList;

    @Inject
    private UserList userList;

    @PersistenceContext
    private EntityManager em;

    /**
     * Defaults to the concrete factory, and logApnsInformation reads this field on every call.
     */
    private APNSKeystoreToolsFactoryInterface apnsKeystoreToolsFactory = new APNSKeystoreToolsFactory();

    /**
     * Replaces the factory that logApnsInformation uses to build the keystore tools.
     */
    public void setAPNSKeystoreFactory(APNSKeystoreToolsFactoryInterface apnsKeystoreToolsFactory) {
        this.apnsKeystoreToolsFactory = apnsKeystoreToolsFactory;
    }

    /**
     * Overrides the class-wide NOT_SUPPORTED, so the customer query and the counts run in a fresh
     * transaction that ends when the method returns.
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void logAllCustomerData() {
        List<Customer> customers = em.createNamedQuery("Customer.selectAllCustomers", Customer.class).getResultList();
        // A null list and an empty list both produce this single line, and the finished line at
        // the end is still logged.
        if (customers == null || customers.isEmpty()) {
            logger.info("no customers could found on server");
        } else {
            logger.info("found " + customers.size() + " customers on server");
            for (Customer customer : customers) {
                logger.info("########## Diagnostic for customer \"" + customer.getName() + "\" (id=" + customer.getCustomerId() + ") ##########");
                // Any exception from the counts or the property logging is caught per customer and
                // logged with its stack trace, and the loop moves on to the next customer.
                try {
                    int userCount = userList.countUsers(customer.getCustomerId());
                    int deviceGroupCount = deviceGroupList.countDeviceGroups(customer.getCustomerId());
                    int deviceCount = deviceList.countDevices(customer.getCustomerId());
                    logger.info("customer got " + userCount + " users and " + deviceCount + " devices in " + deviceGroupCount + " device groups");
                    Map<String, CustomerProperty> customerProperties = customer.getCustomerProperties();
                    if (customerProperties != null && !customerProperties.isEmpty()) {
                        // Sorts a copy of the keys case-insensitively, so "Alpha", "beta" and
                        // "Gamma" log in that order rather than upper case first.
                        List<String> keys = new ArrayList<>(customerProperties.keySet());
                        Collections.sort(keys, String.CASE_INSENSITIVE_ORDER);
                        for (String key : keys) {
                            CustomerProperty customerProperty = customerProperties.get(key);
                            String value = customerProperty.getValue();
                            // Values longer than 75 characters are cut: a 100-character value
                            // becomes its first 75 characters plus " ...", 79 characters in total.
                            // Null values stay null.
                            if (value != null && value.length() > 75) {
                                value = value.substring(0, 75) + " ...";
                            }
                            // Matching is on lower-cased substrings, so "apns.Keystore" hits "key"
                            // and "authToken" hits "token". Truncation has already happened, but a
                            // matching non-empty value is replaced entirely by six asterisks,
                            // while null or empty values are logged unchanged.
                            if (key.toLowerCase().contains("password") || key.toLowerCase().contains("key") || key.toLowerCase().contains("x509") ||
                                key.toLowerCase().contains("token")) {
                                if (value != null && value.length() > 0) {
                                    value = "******";
                                }
                            }
                            logger.info("CustomerProperty \"" + key + "\" is \"" + value + "\"");
                        }
                    }
                    // A keystore failure is logged at info level without the exception and is kept
                    // apart from the outer catch, so the counts and properties already logged for
                    // this customer stand.
                    try {
                        logApnsInformation(customer);
                    } catch (Exception e) {
                        logger.info("could not load apns keystore for customer \"" + customer.getName() + "\"");
                    }
                } catch (Exception e) {
                    logger.error("could not get diagnostic data for customer \"" + customer.getName() + "\"", e);
                }
            }
        }
        logger.info("#### DiagnosticLogger finished");
    }

    /**
     * Builds the customer's APNS keystore tools from a key derived from the customer id and the
     * shared AES init vector. It then logs the push topic, the validity range and, if set, the
     * development flag. Exceptions from key derivation or the factory go to the caller.
     */
    private void logApnsInformation(Customer customer) throws Exception {
        byte[] customerKey = config.generateCustomerSpecificKey(customer.getCustomerId());
        byte[] initVector = config.getAesInitVector();
        try {
            APNSKeystoreTools keyTools = this.apnsKeystoreToolsFactory.produce(customer, customerKey, initVector);
            logger.info("apns keystore pushtopic is \"" + keyTools.getPushTopic() + "\"");
            logger.info("apns keystore valid from is \"" + keyTools.getValidFrom() + "\"");
            logger.info("apns keystore valid to is \"" + keyTools.getValidTo() + "\"");
            if (keyTools.isDevelopmentCert()) {
                logger.info("apns keystore is a development certificate");
            }
        } finally {
            if (customerKey != null) {
                Arrays.fill(customerKey, (byte) 0);
                customerKey = null;
            }
        }
    }
}
