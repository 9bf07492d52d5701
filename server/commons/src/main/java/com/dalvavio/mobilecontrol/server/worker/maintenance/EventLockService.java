/*
 * Each run checks three lock keys in turn. For each key, it loads the customers holding that lock,
 * tests whether the lock's cause has cleared, and deletes the property if so. The three counts are
 * summed and logged once, all inside the single new transaction started by doWork.
 */
package com.dalvavio.mobilecontrol.server.worker.maintenance;

import com.dalvavio.mobilecontrol.server.commons.customer.Customer;
import com.dalvavio.mobilecontrol.server.commons.customer.CustomerPropertyKeys;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.tools.x509.APNSKeystoreTools;
import com.dalvavio.mobilecontrol.server.tools.BooleanParser;

import java.util.function.Predicate;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.interceptor.Interceptors;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.apache.commons.lang3.StringUtils;
import org.jboss.logging.Logger;

/**
 * Releases the customer event locks ("event.lock.*" = "1", set once an APNS event was sent, so it
 * is not sent again) whose cause is gone, so the event is sent again when the problem comes back.
 */
@Stateless
@Interceptors(DebugMethodCallInterceptor.class)
public class EventLockService {

    private static final Logger LOGGER = Logger.getLogger(EventLockService.class);

    @PersistenceContext
    private EntityManager em;

    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void doWork() {
        // The no-certificate lock is released only when the keystore property holds a non-blank
        // value, so a null, empty or whitespace value keeps the lock.
        int released = release(CustomerPropertyKeys.EVENT_LOCK_CUSTOMER_NO_APNS_CERTIFICATE,
                c -> StringUtils.isNotBlank(c.getPropertyValue(CustomerPropertyKeys.APPLE_PUSHSERVER_PKCS12_KEYSTORE)));
        released += release(CustomerPropertyKeys.EVENT_LOCK_CUSTOMER_APNS_EXPIRED, c -> !APNSKeystoreTools.isCertExpired(c));
        // The revoked lock stays only while the revoked property parses as true. Any other value,
        // including a missing one, releases it.
        released += release(CustomerPropertyKeys.EVENT_LOCK_CUSTOMER_APNS_REVOKED,
                c -> !BooleanParser.isValueTrue(c.getPropertyValue(CustomerPropertyKeys.APNS_REVOKED)));
        LOGGER.info(released + " event locks released");
    }

    private int release(String lockKey, Predicate<Customer> causeGone) {
        int released = 0;
        // The named query is given the lock key and the value "1", so it looks for locks that are
        // set.
        for (Customer customer : em.createNamedQuery(Customer.NQ_SELECT_ALL_BY_PROPERTY, Customer.class)
                .setParameter("param1", lockKey).setParameter("param2", "1").getResultList()) {
            if (causeGone.test(customer)) {
                // Customers whose predicate fails keep their lock and are not counted.
                customer.deleteProperty(lockKey);
                released++;
            }
        }
        return released;
    }
}
