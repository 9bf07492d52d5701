/*
 * Maps a SCEP request path to the owning customer's CA URL and proxy setting. The path must hold
 * exactly one lowercase UUID, whose high 64 bits are a device id and whose low 64 bits are the
 * device's insert time in seconds. The device is looked up by id and its insert time must match;
 * the customer is then reached through the device group. Every lookup failure raises
 * ScepServerUrlNotFoundException.
 */
package com.dalvavio.mobilecontrol.server.scep;

import com.dalvavio.mobilecontrol.server.customer.Customer;
import com.dalvavio.mobilecontrol.server.device.Device;
import com.dalvavio.mobilecontrol.server.tools.BooleanParser;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.jboss.logging.Logger;

@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
public class ScepUtilsBean implements Serializable {

	private static final long serialVersionUID = -5691221057517745049L;

	@Inject
	private Logger logger;

	@PersistenceContext
	private EntityManager em;

	/**
	 * Carries the customer's scep.serverURL property, possibly null, and the proxy flag. As a
	 * non-static inner class, each instance references its enclosing bean.
	 */
	class ScepCustomerInfo {
		String scepUrl;
		boolean useHttpProxy;

		public ScepCustomerInfo(String scepUrl, boolean useHttpProxy) {
			this.scepUrl = scepUrl;
			this.useHttpProxy = useHttpProxy;
		}

		public String getScepUrl() {
			return scepUrl;
		}

		public boolean isUseHttpProxy() {
			return useHttpProxy;
		}

	}

	/**
	 * Gets its own transaction, while the class-level setting leaves other methods without one.
	 */
	@TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
	public ScepCustomerInfo getCustomerSpecificScepData(String requestedPath) throws ScepServerUrlNotFoundException {

		UUID uuid = parseUUIDFromString(requestedPath);

		// Example: path /x/00000000-0000-002a-0000-0000000003e8 yields deviceId 42 and insertDate
		// 1000.
		Long deviceId = uuid.getMostSignificantBits();
		Long insertDate = uuid.getLeastSignificantBits();

		logger.debug("trying to find device with deviceId=\"" + deviceId + "\" and insert date=\"" + insertDate + "\"");

		Device device = em.find(Device.class, deviceId);

		if (device == null) {
			throw new ScepServerUrlNotFoundException("could not find matching device with deviceId=\"" + deviceId
					+ "\" and insert date \"" + insertDate + "\"");
		}

		// insert date is cut to seconds
		if (device.getInsertDate().getTime() / 1000 != insertDate.longValue()) {
			// A stored 1000999 ms truncates to 1000 and matches insertDate 1000; a stored 1001000
			// ms gives 1001 and is rejected.
			throw new ScepServerUrlNotFoundException("device's insert date does not match \"" + insertDate
					+ "\", device=\"" + device + "\"");
		}

		// The proxy flag is read from scep.useHttpProxy, with true passed to BooleanParser as the
		// default.
		Customer customer = device.getDeviceGroup().getCustomer();
		return new ScepCustomerInfo(customer.getPropertyValue("scep.serverURL"),
				BooleanParser.isValueTrueOrDefault(customer.getPropertyValue("scep.useHttpProxy"), true) );
	}

	private UUID parseUUIDFromString(String string) throws ScepServerUrlNotFoundException {

		// Only lowercase hex digits match, so an uppercase UUID in the path is not found.
		Pattern pattern = Pattern.compile("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}");

		List<String> matchingSequences = new ArrayList<String>();

		Matcher matcher = pattern.matcher(string);

		while (matcher.find()) {
			matchingSequences.add(matcher.group());
		}

		// Zero or several UUID-shaped sequences both fail, so the path must carry exactly one.
		if (matchingSequences.isEmpty()) {
			throw new ScepServerUrlNotFoundException("could not find any sequences matching the UUID pattern");
		} else if (matchingSequences.size() > 1) {
			throw new ScepServerUrlNotFoundException("found \"" + matchingSequences.size()
					+ "\" sequences matching the UUID pattern: \"" + matchingSequences + "\"");
		}

		return UUID.fromString(matchingSequences.get(0));
	}

}
