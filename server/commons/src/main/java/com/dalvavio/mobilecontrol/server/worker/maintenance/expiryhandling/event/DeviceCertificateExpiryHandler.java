/*
 * Supplies ExpiryWorker with a customer's devices and, for each device, the installed certificates
 * that are still valid. When one is due, it fires an about-to-expire event through a CDI event
 * qualified as both on-prem and central. ExpiryWorker calls getSignificantObjects, then
 * getExpirationInfos for each device. It calls handleExpiration when today plus a duration equals
 * a certificate's validity end.
 */
package com.dalvavio.mobilecontrol.server.worker.maintenance.expiryhandling.event;

import com.beust.jcommander.internal.Sets;
import com.dalvavio.mobilecontrol.server.commons.customer.Customer;
import com.dalvavio.mobilecontrol.server.commons.device.Device;
import com.dalvavio.mobilecontrol.server.commons.device.DeviceDAO;
import com.dalvavio.mobilecontrol.server.commons.events.CentralEvent;
import com.dalvavio.mobilecontrol.server.commons.events.EventData;
import com.dalvavio.mobilecontrol.server.commons.events.EventGenerator;
import com.dalvavio.mobilecontrol.server.commons.events.OnPremEvent;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.maintenance.expiryhandling.CustomerDependentObjectExpiryHandler;
import com.dalvavio.mobilecontrol.server.commons.properties.SystemProperties;

import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.ejb.Singleton;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.event.Event;
import javax.inject.Inject;
import javax.interceptor.Interceptors;

import org.apache.commons.collections4.CollectionUtils;

@Singleton
@ApplicationScoped
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors(DebugMethodCallInterceptor.class)
public class DeviceCertificateExpiryHandler implements CustomerDependentObjectExpiryHandler<Device> {

	private static final long serialVersionUID = -1462153494198075547L;

	/**
	 * Certificates whose subject DN contains this text are left out of the expiry check.
	 */
	public static final String EXCLUDED_CERT = "*.api-upe.vendor.example";

	@Inject
	@OnPremEvent
	@CentralEvent
	Event<EventData> eventDataEvents;
	@Inject
	DeviceDAO deviceDAO;
	@Inject
	SystemProperties properties;

	@Override
	@TransactionAttribute(TransactionAttributeType.REQUIRED)
	public Set<CustomerDependentObjectExpiryHandler.ExpirationInfo> getExpirationInfos(Device device, Customer customer) {

		if (!CollectionUtils.isEmpty(device.getInstalledCertificates())) {
			Date now = new Date();
			// Drops excluded and already expired certificates and maps each remaining one to its
			// validity end and common name. The result is a set, so entries that ExpirationInfo
			// treats as equal collapse into one.
			return device.getInstalledCertificates().stream()
				.filter(ic -> !ic.getSubjectDN().contains(EXCLUDED_CERT))
				.filter(ic -> ic.getValidTo().after(now))
				.map(ic -> new CustomerDependentObjectExpiryHandler.ExpirationInfo(ic.getValidTo(), ic.getCommonName()))
				.collect(Collectors.toSet());
		} else {
			// A device with a null or empty certificate list yields an empty set rather than null.
			return Sets.newHashSet();
		}
	}

	@Override
	public long[] getDurations() {
		// The same warning days as the per-customer handlers: 90, 30, then each of the last seven
		// days.
		return new long[] { 90, 30, 7, 6, 5, 4, 3, 2, 1 };
	}

	@Override
	public void handleExpiration(Device device, CustomerDependentObjectExpiryHandler.ExpirationInfo expirationInfo, long daysLeft) {
		Customer customer = device.getDeviceGroup().getCustomer();

		// For the customer whose id equals MTA_CUSTOMER_ID, no event is fired on a central
		// backend. On other backends, and for every other customer, the event is fired.
		if (Customer.MTA_CUSTOMER_ID.equals(customer.getId())) {
			if(properties.isCentralBackend()) {
				return;
			}
		}

		eventDataEvents.fire(EventGenerator.generateInstalledCertificateAboutToExpireEvent(device, customer, expirationInfo.getDate(), expirationInfo.getName(), daysLeft));
	}

	@Override
	@TransactionAttribute(TransactionAttributeType.REQUIRED)
	public List<Device> getSignificantObjects(Customer customer) {

		// The DAO query picks which devices are examined. getExpirationInfos still filters their
		// certificates itself.
		return deviceDAO.listDevicesHavingInstalledCertificateNotExpired(customer);
	}
}
