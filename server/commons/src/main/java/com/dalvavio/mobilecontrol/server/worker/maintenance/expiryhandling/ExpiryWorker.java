/*
 * Scans all customers page by page and asks every injected ExpiryHandler whether something
 * belonging to that customer reaches one of the handler's warning distances today. processBatch
 * loads one page of customers, then sends each customer through each handler along one of two
 * paths: expiry dates per customer, or expiry infos of objects that belong to the customer. A
 * handler's handleExpiration runs only when today plus one of its durations equals the expiry
 * date. The caller must keep calling with increasing page numbers until processBatch returns true.
 */
package com.dalvavio.mobilecontrol.server.worker.maintenance.expiryhandling;

import com.dalvavio.mobilecontrol.server.commons.customer.Customer;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.maintenance.expiryhandling.CustomerDependentObjectExpiryHandler;
import com.dalvavio.mobilecontrol.server.commons.maintenance.expiryhandling.CustomerExpiryHandler;
import com.dalvavio.mobilecontrol.server.commons.maintenance.expiryhandling.ExpiryHandler;

import java.io.Serializable;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.ejb.Singleton;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.enterprise.inject.Instance;
import javax.inject.Inject;
import javax.interceptor.Interceptors;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.TypedQuery;

import org.jboss.ejb3.annotation.TransactionTimeout;
import org.jboss.logging.Logger;

@Singleton
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors(DebugMethodCallInterceptor.class)
public class ExpiryWorker implements Serializable {
	private static final long serialVersionUID = -6614295657165177141L;
	private static final Logger LOGGER = Logger.getLogger(ExpiryWorker.class);

	/**
	 * Page size for fetchNextCustomerBatch; ExpiryWorkerController also reads it for its log line.
	 */
	static final int BATCH_MAX_RESULT = 1000;
	@PersistenceContext
	EntityManager em;
	/**
	 * Iterates over every available ExpiryHandler bean. Handlers that implement neither
	 * sub-interface are ignored in processExpiryHandler.
	 */
	@Inject
	Instance<ExpiryHandler> expiryHandlers;

	/**
	 * Process a batch of customers. Method processes BATCH_MAX_RESULT
	 * customers. If there are no more customers to be processed - this method returns true.
	 * 
	 * @param page
	 * @return flag indicating if there are no more customers to be processed.
	 */
	@TransactionTimeout(value = 1, unit = TimeUnit.HOURS)
	@TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
	public boolean processBatch(int page) {
		LOGGER.debug("Handling expirations: page=" + page);
		List<Customer> customers = fetchNextCustomerBatch(page);
		if (customers.isEmpty()) {
			LOGGER.debug("No more customers available to process");
			return true;
		}

		LOGGER.debug("expiry worker iteration #" + (page + 1) + ": working on " + customers.size() + " customers");
		// Read once per batch, so every customer and handler on this page is compared against the
		// same day.
		LocalDate currentDate = LocalDate.now();
		for (Customer customer : customers) {

            for (ExpiryHandler expiryHandler : expiryHandlers) {
            	processExpiryHandler(currentDate, customer, expiryHandler);
            }

		}
		return false;
	}

	/**
	 * Routes a handler by its sub-interface and catches any exception. A failing handler or
	 * customer only logs an error, and the other handlers and customers on the page still run.
	 */
	private void processExpiryHandler(LocalDate currentDate, Customer customer, ExpiryHandler expiryHandler) {
		try {
			if (expiryHandler instanceof CustomerExpiryHandler) {
				handlePerCustomerExpiry(currentDate, customer, (CustomerExpiryHandler) expiryHandler);
			} else if (expiryHandler instanceof CustomerDependentObjectExpiryHandler) {
				handlePerCustomerDependentObjectExpiry(currentDate, customer, (CustomerDependentObjectExpiryHandler<?>) expiryHandler);
			}
		} catch (Exception e) {
			LOGGER.error("expiry handler failed: " + e.getMessage());
			LOGGER.debug(e);
		}
	}

	List<Customer> fetchNextCustomerBatch(int page) {
		// Offset paging: page 2 skips 2000 rows and returns at most the next 1000. Each page is a
		// separate query in its own transaction.
		TypedQuery<Customer> tq = em.createNamedQuery("Customer.selectAllCustomersNoNameSort", Customer.class)
				.setMaxResults(BATCH_MAX_RESULT).setFirstResult(page*BATCH_MAX_RESULT);
		return tq.getResultList();
	}

	/**
	 * Let the {@link CustomerExpiryHandler} search for expired components of
	 * the given customer based on the {@link LocalDate} given by
	 * {@link CustomerExpiryHandler#getExpiryDates(Customer)}.
	 * 
	 * @param currentDate
	 * @param customer
	 * @param expiryHandler
	 */
	private void handlePerCustomerExpiry(LocalDate currentDate, Customer customer, CustomerExpiryHandler expiryHandler) {
		Set<LocalDate> expiryDates = expiryHandler.getExpiryDates(customer);
		// A handler may report no dates at all; null entries in the set are skipped below.
		if (expiryDates == null) {
			return;
		}
		for (LocalDate expiryDate : expiryDates) {
			if (expiryDate == null) {
				continue; // nobody cares
			}
			// Midnight of the expiry day in the server's default zone, passed to the handler as a
			// java.util.Date.
			Instant instant = expiryDate.atTime(0, 0).atZone(ZoneId.systemDefault()).toInstant();
			// Matches each duration against the expiry date. With durations {90, 30, 7} and an
			// expiry 30 days after today, only 30 matches, so handleExpiration runs once with
			// daysLeft 30. At 29 days before expiry none matches.
			Arrays.stream(expiryHandler.getDurations())
				.filter(daysLeft -> currentDate.plusDays(daysLeft).isEqual(expiryDate))
				.forEach(daysLeft -> expiryHandler.handleExpiration(customer, Date.from(instant), daysLeft));
		}
	}

	/**
	 * Let the {@link CustomerDependentObjectExpiryHandler} search for expired components of
	 * the given customer in a given {@link CustomerDependentObjectExpiryHandler#getSignificantObjects(Customer)}.
	 * 
	 * @param currentDate
	 * @param customer
	 * @param expiryHandler
	 */
	private <E> void handlePerCustomerDependentObjectExpiry(LocalDate currentDate, Customer customer, CustomerDependentObjectExpiryHandler<E> expiryHandler) {
		List<E> significantObjects = expiryHandler.getSignificantObjects(customer);
		if (significantObjects == null) {
			return;
		}

		for(E object: significantObjects) {
			
			Set<CustomerDependentObjectExpiryHandler.ExpirationInfo> expiryDates = expiryHandler.getExpirationInfos(object, customer);
			// An object without expiration infos is skipped, and the remaining objects are still
			// processed.
			if (expiryDates == null) {
				continue;
			}

			for (CustomerDependentObjectExpiryHandler.ExpirationInfo expirationInfo : expiryDates) {
				if (expirationInfo == null) {
					continue; // nobody cares
				}

				// Converts the info's Date to a calendar day in the server's default zone so it
				// can be compared with currentDate.
				LocalDate localDate = LocalDate.from(expirationInfo.getDate().toInstant().atZone(ZoneId.systemDefault()));

				Arrays.stream(expiryHandler.getDurations())
					.filter(daysLeft -> currentDate.plusDays(daysLeft).isEqual(localDate))
					.forEach(daysLeft -> expiryHandler.handleExpiration(object, expirationInfo, daysLeft));
			}
		}
	}
}
