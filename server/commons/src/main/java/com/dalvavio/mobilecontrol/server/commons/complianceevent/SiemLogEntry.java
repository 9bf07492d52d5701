/*
 * One SIEM log record, built from flat customer and device values that the constructor wraps into
 * nested SiemCustomer and SiemDevice objects, and written out as JSON by toJsonString. Unknown
 * properties are ignored when JSON is read into it.
 */
package com.dalvavio.mobilecontrol.server.commons.complianceevent;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.dalvavio.mobilecontrol.server.commons.tools.JSONTools;

import java.io.StringWriter;

import org.jboss.logging.Logger;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SiemLogEntry {

	private static final Logger LOGGER = Logger.getLogger(SiemLogEntry.class);

	private long timestamp;

	private String severity;

	/**
	 * Serialized as nested JSON objects under the names "customer" and "device".
	 */
	@JsonProperty("customer")
	private SiemCustomer customer;

	@JsonProperty("device")
	private SiemDevice device;

	private String type;

	private String info;

	public SiemLogEntry() {

	}

	public SiemLogEntry( long timestamp,
			String severity,
			Long customerId,
			String customerName,
			Long deviceId,
			String deviceName,
			String deviceOs,
			String type,
			String info ) {
		this.timestamp = timestamp;
		this.severity = severity;
		this.customer = new SiemCustomer(customerId, customerName);
		this.device = new SiemDevice(deviceId, deviceName, deviceOs);
		this.type = type;
		this.info = info;
	}

	/**
	 * Serialization errors are logged, not thrown; the method then returns whatever had been
	 * written so far, which may be an empty or partial string.
	 */
	public String toJsonString() {
		StringWriter sw = new StringWriter();

		try {
			JSONTools.OBJECT_MAPPER.writeValue(sw, this);
		} catch (Exception e) {
			LOGGER.error("could not write json string for SIEM log", e);
		}

		return sw.toString();
	}

	public long getTimestamp() {
		return timestamp;
	}

	public String getSeverity() {
		return severity;
	}

	public SiemCustomer getCustomer() {
		return customer;
	}

	public SiemDevice getDevice() {
		return device;
	}

	public String getType() {
		return type;
	}

	public String getInfo() {
		return info;
	}
}
