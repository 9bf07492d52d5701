/*
 * Reads the Apple DEP server token stored encrypted in a customer property, decrypts it with a key
 * derived from the customer id, and reports the token's access-token expiry day to ExpiryWorker.
 * Durations and event building follow the pattern of APNSExpiryEventHandler, and handleExpiration
 * comes from the inherited implementation.
 */
package com.dalvavio.mobilecontrol.server.worker.maintenance.expiryhandling.event;

import com.google.common.collect.Sets;
import com.dalvavio.mobilecontrol.server.appledep.json.entity.ServerToken;
import com.dalvavio.mobilecontrol.server.commons.customer.Customer;
import com.dalvavio.mobilecontrol.server.commons.customer.CustomerUtils;
import com.dalvavio.mobilecontrol.server.commons.events.EventData;
import com.dalvavio.mobilecontrol.server.commons.events.EventGenerator;
import com.dalvavio.mobilecontrol.server.commons.events.EventType;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.maintenance.expiryhandling.AbstractNonMtaExpiryHandler;
import com.dalvavio.mobilecontrol.server.commons.maintenance.expiryhandling.CustomerExpiryHandler;
import com.dalvavio.mobilecontrol.server.commons.mdmsystem.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.commons.tools.CommonUtilities;
import com.dalvavio.mobilecontrol.server.commons.tools.JSONTools;
import com.dalvavio.mobilecontrol.server.commons.tools.aes.AES;

import java.time.LocalDate;
import java.time.ZonedDateTime;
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
 * {@link ExpiryHandler} for Apple DEP tokens. Durations are in days. See
 * {@link #getDurations()} for specified durations. Renew events are generated
 * for a given date.
 */
@Singleton
@ApplicationScoped
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors(DebugMethodCallInterceptor.class)
public class AppleDepExpiryEventHandler extends AbstractNonMtaExpiryHandler implements CustomerExpiryHandler {
	private static final long serialVersionUID = -5052668106690475490L;
	private static final Logger LOGGER = Logger.getLogger(AppleDepExpiryEventHandler.class);

	@Inject
	MdmSystemConfiguration mdmSystemConfiguration;

	@Override
	@TransactionAttribute(TransactionAttributeType.REQUIRED)
	public Set<LocalDate> getExpiryDates(Customer customer) {
		// Stays null when the property is missing or when any step below fails.
		LocalDate result = null;
		String serverTokenEnc = CustomerUtils.getPropertyValueOrDefault(customer, "apple.dep.serverToken", null);
		if (serverTokenEnc != null) {
			// Starts as an empty array, so the finally block has a non-null array even if key
			// generation throws.
			byte[] customerKey = new byte[] {};
			try {
				customerKey = mdmSystemConfiguration.generateCustomerSpecificKey(customer.getCustomerId());
				// Decoding and decrypting yield the token's JSON bytes, which are then mapped onto
				// ServerToken.
				byte[] serverTokenDec = AES.decodeAndDecrypt(serverTokenEnc, customerKey);
				ServerToken appleDepServerToken = (ServerToken) JSONTools.fromJson(serverTokenDec, ServerToken.class);
				// The expiry string must parse as a zoned date-time. The day is taken in that
				// string's own offset or zone and is not converted to the server zone.
				result = LocalDate.from(ZonedDateTime.parse(appleDepServerToken.getAccessTokenExpiry()));
			} catch (Exception e) {
				// A failure in key generation, decryption, JSON mapping or parsing is logged and
				// leaves result null, so this customer gets no DEP expiry check.
				LOGGER.error("could not read out server token and/or account information for apple dep", e);
			} finally {
				// Runs on every path, so the derived key bytes are passed to clearByteArrays even
				// after a failure.
				CommonUtilities.clearByteArrays(customerKey);
			}
		}
		// Always a one-element set. When result is null, that element is null and ExpiryWorker
		// skips it.
		return Sets.newHashSet(result);
	}

	@Override
	public long[] getDurations() {
		return new long[] { 90, 30, 7, 6, 5, 4, 3, 2, 1 };
	}

	protected EventData getEventData(Customer customer, Date expirationDate, long daysLeft) {
		return EventGenerator.generateExpiryEvent(EventType.CUSTOMER_RENEW_APPLE_DEP_TOKEN, customer, expirationDate, daysLeft);
	}
}
