/*
 * Runs the expiry check over every customer and every expiry handler that CDI finds. It sends a
 * reminder when a handler's expiry date lies exactly one of that handler's durations after today.
 * Only the cluster master node does the work, so other nodes send no duplicate mails. The bean
 * runs without a transaction by default, while doWork starts a new one.
 */
package com.dalvavio.mobilecontrol.server.maintenance.expirymail;

import com.dalvavio.mobilecontrol.server.cluster.ClusterNodeController;
import com.dalvavio.mobilecontrol.server.customer.Customer;
import com.dalvavio.mobilecontrol.server.interceptors.DebugMethodCallInterceptor;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.enterprise.inject.Any;
import javax.enterprise.inject.Instance;
import javax.inject.Inject;
import javax.interceptor.Interceptors;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.TypedQuery;

import org.jboss.logging.Logger;

/**
 * Maintenance task that detects expiring tokens and certificates and sends notification mails
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED) // we work on auto commit mode
@Interceptors(DebugMethodCallInterceptor.class)
public class ExpiryMailer {

    @Inject
    Logger logger;

    @Inject
    ClusterNodeController cnc;

    @PersistenceContext
    EntityManager em;

    @Any
    @Inject
    Instance<ExpiryMailHandler> mailHandlers;

    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void doWork() {
        logger.debug("Starting maintance process to detect expirations");

        // Only the master node should send expiration mail notifications.
        if (!cnc.isMasterNode()) {
            return;
        }

        final TypedQuery<Customer> tq = em.createNamedQuery("Customer.selectAllCustomers", Customer.class);
        final List<Customer> customers = tq.getResultList();

        logger.debug("found " + customers.size() + " customers on server");

        // Today's date is taken once, so every customer and handler in this run is compared
        // against the same day.
        final LocalDate currentDate = LocalDate.now();
        for (Customer customer : customers) {
            for (ExpiryMailHandler mailHandler : mailHandlers) {
                final LocalDate expiryDate = mailHandler.getExpiryDate(customer);
                // A null date means the handler found nothing to check for this customer, so that
                // handler is skipped.
                if (expiryDate != null) {
                    // The mail shows the expiry as midnight at the start of that day in the
                    // server's default time zone.
                    final Instant instant = expiryDate.atTime(0, 0).atZone(ZoneId.systemDefault()).toInstant();
                    // Example with the base durations 1, 7, 14, 30: when the expiry date is 14
                    // days after today, only 14 matches and one mail with 14 days left is sent.
                    // When it is 10 days after today, nothing matches and no mail is sent.
                    Arrays.stream(mailHandler.getDurations())
                            // Only accept on matching list entry for remaining days
                            .filter((daysLeft) -> currentDate.plusDays(daysLeft).isEqual(expiryDate))
                            // Send mails for the expiration duration
                            .forEach((daysLeft) -> mailHandler.sendExpiryMail(customer, Date.from(instant), daysLeft));
                }
            }
        }

        logger.debug("maintance process to detect expirations finished");
    }
}
