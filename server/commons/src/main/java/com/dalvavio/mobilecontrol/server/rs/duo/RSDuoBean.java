/*
 * Backs the duo REST endpoints by turning an auth token into Android device data for that caller's
 * customer. Each public method looks up the cached login data, rejects the MTA customer, runs a
 * named JPA query limited to that customer and the Android platform, and wraps each Device in an
 * RSDuoDeviceResult. Any query failure is logged and rethrown as HTTP 500.
 */
package com.dalvavio.mobilecontrol.server.rs.duo;

import com.dalvavio.mobilecontrol.server.commons.customer.Customer;
import com.dalvavio.mobilecontrol.server.commons.device.Device;
import com.dalvavio.mobilecontrol.server.commons.os.OsPlatform;
import com.dalvavio.mobilecontrol.server.rs.login.LoginBean;
import com.dalvavio.mobilecontrol.server.rs.login.LoginData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.ejb.Stateless;
import javax.inject.Inject;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.TypedQuery;
import javax.ws.rs.WebApplicationException;

import org.jboss.logging.Logger;

/**
 * backend bean for duo rest service
 */
@Stateless
public class RSDuoBean {
	private static final Logger LOGGER = Logger.getLogger(RSDuoBean.class);

	@Inject
	private LoginBean login;
	@PersistenceContext
	private EntityManager em;

	/**
	 * Runs before any query in both public methods, so the MTA customer id is never used to read
	 * devices; the caller sees 404.
	 */
	void verifyNotMtaCustomer(Long customerId) {
		if (Customer.MTA_CUSTOMER_ID.equals(customerId)) {
			LOGGER.error("device operations are not accessible through MTA customer (customer id: " + customerId + ")");
			throw new WebApplicationException(404);
		}
	}

	public List<RSDuoDeviceResult> getAndroidList(String authToken) {

		final LoginData loginData = login.retrieveLoginDataFromCache(authToken);
		LOGGER.info(loginData + " get list of android devices");

		verifyNotMtaCustomer(loginData.getCustomerId());

		final List<Device> resultList;
		try {

			final TypedQuery<Device> tq = em.createNamedQuery("Device.select_all_by_platform_and_customer",
					Device.class);
			// The named query expects the customer id as param1 and the platform as param2, so
			// results never cross customers.
			tq.setParameter("param1", loginData.getCustomerId());
			tq.setParameter("param2", OsPlatform.android);
			resultList = tq.getResultList();
		} catch (Exception e) {
			LOGGER.error("could not list devices", e);
			throw new WebApplicationException(e, 500);
		}

		// Sized to the query result; an empty result gives an empty list, not an error.
		final List<RSDuoDeviceResult> result = new ArrayList<>(resultList.size());
		for (Device device : resultList) {
			result.add(new RSDuoDeviceResult(device));
		}
		return result;
	}

	public List<RSDuoDeviceResult> getAndroidBySerial(String authToken, String serialNumber) {
		final LoginData loginData = this.login.retrieveLoginDataFromCache(authToken);
		verifyNotMtaCustomer(loginData.getCustomerId());

		final List<Device> resultList;
		try {
			final TypedQuery<Device> tq = this.em.createNamedQuery(
					"Device.select_all_by_platform_by_serial_and_customer",
					Device.class);
			// param1 lists the Android property names that may hold the serial, matching the keys
			// RSDuoDeviceResult reads for Android. The input is upper-cased before binding, so
			// "ab12" is sent as "AB12"; the named query decides how stored values are compared.
			tq.setParameter("param1", Arrays.asList("serial_number", "Android_Id"));
			tq.setParameter("param2", serialNumber.toUpperCase());
			tq.setParameter("param3", loginData.getCustomerId());
			tq.setParameter("param4", OsPlatform.android);
			resultList = tq.getResultList();
		} catch (Exception e) {
			LOGGER.error("could not list devices", e);
			throw new WebApplicationException(e, 500);
		}

		final List<RSDuoDeviceResult> result = new ArrayList<>(resultList.size());
		for (Device device : resultList) {
			result.add(new RSDuoDeviceResult(device));
		}
		return result;
	}
}
