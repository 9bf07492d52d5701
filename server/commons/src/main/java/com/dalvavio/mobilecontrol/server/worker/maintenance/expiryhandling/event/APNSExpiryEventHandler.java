/*
 * Supplies ExpiryWorker with the per-customer expiry date of the APNS certificate and builds the
 * renewal event for it. ExpiryWorker compares that date against getDurations. On a match it calls
 * handleExpiration, which is not declared here, so the inherited implementation handles the call.
 */
package com.dalvavio.mobilecontrol.server.worker.maintenance.expiryhandling.event;

import com.google.common.collect.Sets;
import com.dalvavio.mobilecontrol.server.commons.apns.APNSTools;
import com.dalvavio.mobilecontrol.server.commons.customer.Customer;
import com.dalvavio.mobilecontrol.server.commons.events.EventData;
import com.dalvavio.mobilecontrol.server.commons.events.EventGenerator;
import com.dalvavio.mobilecontrol.server.commons.events.EventType;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.maintenance.expiryhandling.AbstractNonMtaExpiryHandler;
import com.dalvavio.mobilecontrol.server.commons.maintenance.expiryhandling.CustomerExpiryHandler;
import com.dalvavio.mobilecontrol.server.commons.mdmsystem.MdmSystemConfiguration;

import java.time.LocalDate;
import java.util.Date;
import java.util.Set;

import javax.ejb.Singleton;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.enterprise.context.ApplicationScoped;
import javax.inject.Inject;
import javax.interceptor.Interceptors;

import org.jboss.logging.Logger;

/**
 * {@link ExpiryHandler} for APNS certificates. Durations are in days. See
 * {@link #getDurations()} for specified durations. Renew events are generated
 * for a given date.
 */
@Singleton
@ApplicationScoped
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors(DebugMethodCallInterceptor.class)
public class APNSExpiryEventHandler extends AbstractNonMtaExpiryHandler implements CustomerExpiryHandler {
	private static final long serialVersionUID = -5608618360404491355L;
	private static final Logger LOGGER = Logger.getLogger(APNSExpiryEventHandler.class);

	@Inject
	MdmSystemConfiguration config;

	@Override
	public long[] getDurations() {
		// The days before expiry at which an event is due: 90 and 30 days ahead, then every day
		// through the last week. 0 is absent, so nothing fires on the expiry day itself.
		return new long[] { 90, 30, 7, 6, 5, 4, 3, 2, 1 };
	}

	/**
	 * Get {@link LocalDate} of the customer's apns certificate expiry.
	 * <p>
	 * {@inheritDoc}
	 */
	@Override
	@TransactionAttribute(TransactionAttributeType.REQUIRED)
	public Set<LocalDate> getExpiryDates(Customer customer) {
		// Wraps the single looked-up date in a set. A null result becomes a set holding null,
		// which ExpiryWorker skips.
		return Sets.newHashSet(APNSTools.getExpiryDate(customer, config, LOGGER));
	}

	/**
	 * Builds a CUSTOMER_RENEW_APNS_CERTIFICATE expiry event that carries the expiry date and the
	 * days left.
	 */
	protected EventData getEventData(Customer customer, Date expirationDate, long daysLeft) {
		return EventGenerator.generateExpiryEvent(EventType.CUSTOMER_RENEW_APNS_CERTIFICATE, customer, expirationDate, daysLeft);
	}
}
