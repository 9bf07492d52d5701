/*
 * Runs the expiry check in one new transaction of up to two hours, on the cluster master node
 * only. Customers from a named query are read in pages of BATCH_MAX_RESULT. For each customer,
 * every injected ExpiryHandler supplies an expiry date. When that date lies exactly one of the
 * handler's durations ahead of today, handleExpiration is called with the customer, the date as
 * midnight in the server zone, and the days left.
 */
package com.dalvavio.mobilecontrol.server.worker.maintenance.expiryhandling;

import com.dalvavio.mobilecontrol.server.commons.customer.Customer;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.maintenance.expiryhandling.ExpiryHandler;
import com.dalvavio.mobilecontrol.server.worker.cluster.ClusterNodeController;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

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

import org.jboss.ejb3.annotation.TransactionTimeout;
import org.jboss.logging.Logger;

@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors({DebugMethodCallInterceptor.class})
public class ExpiryWorker {

    private static final Logger LOGGER = Logger.getLogger(ExpiryWorker.class);

    static final int BATCH_MAX_RESULT = 100;

    @Inject
    ClusterNodeController cnc;

    @PersistenceContext
    EntityManager em;

    // With @Any, iterating this Instance visits every ExpiryHandler bean regardless of qualifier.
    @Any
    @Inject
    Instance<ExpiryHandler> expiryHandlers;

    @TransactionTimeout(value = 2, unit = TimeUnit.HOURS)
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void doWork() {
        // This line is logged before the master check, so every node writes it even though only
        // the master does the work.
        LOGGER.info("Starting maintenance process to detect expirations (batch size : "+BATCH_MAX_RESULT+")");
        if (!cnc.isMasterNode()) {
            return;
        }
        int page = 0;
        int processedCustomers = 0;

        List<Customer> customers = fetchNextCustomerBatch(page);

        while (!customers.isEmpty()) {
            LOGGER.debug("expiry worker iteration #"+(page+1)+": working on "+customers.size()+" customers");
            // Today is taken once per page, so a run that passes midnight compares later pages
            // against the new day.
            LocalDate currentDate = LocalDate.now();
            for (Customer customer : customers) {
                for (ExpiryHandler expiryHandler : expiryHandlers) {
                    final LocalDate expiryDate = expiryHandler.getExpiryDate(customer);

                    if (expiryDate != null) {
                        Instant instant = expiryDate.atTime(0, 0).atZone(ZoneId.systemDefault()).toInstant();

                            // Each duration is a number of days before expiry. With durations 30,
                            // 7 and 1 and an expiry seven days from today, only 7 matches, giving
                            // one handleExpiration call with daysLeft 7.
                            Arrays.stream(expiryHandler.getDurations())
                                    .filter(daysLeft -> currentDate.plusDays(daysLeft).isEqual(expiryDate))
                                    .forEach(daysLeft -> expiryHandler.handleExpiration(customer, Date.from(instant), daysLeft));

                    }
                }
            }
            // Detaches this page's entities so the persistence context does not grow across pages.
            // Any changes to them not yet flushed are discarded.
            em.clear();
            processedCustomers += customers.size();
            page++;
            customers = fetchNextCustomerBatch(page);
        }
        LOGGER.info("maintenance process to detect expirations finished (processed customers: "+processedCustomers+")");
    }

    /**
     * retrieves next batch of {@link #BATCH_MAX_RESULT} customer from the database
     */
    List<Customer> fetchNextCustomerBatch(int page) {
        // Page n starts at row n*100, so page 2 covers rows 200 to 299. Pages line up only if the
        // named query returns rows in the same order on every call.
        final TypedQuery<Customer> tq = em.createNamedQuery("Customer.selectAllCustomersNoNameSort", Customer.class)
                .setMaxResults(BATCH_MAX_RESULT)
                .setFirstResult(page*BATCH_MAX_RESULT);
        return tq.getResultList();
    }

}
