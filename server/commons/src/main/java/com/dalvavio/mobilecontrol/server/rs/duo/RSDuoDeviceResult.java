/*
 * Flat JSON/XML view of a Device returned by the duo endpoints. The Device constructor copies id,
 * platform name, managed state, compliance and the platform-specific serial identifiers. The
 * no-arg constructor and valueOf let JAX-RS and Jackson build instances from text.
 */
package com.dalvavio.mobilecontrol.server.rs.duo;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dalvavio.mobilecontrol.server.commons.device.Device;

import java.io.IOException;

import javax.ws.rs.WebApplicationException;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.jboss.logging.Logger;

@XmlRootElement
@JsonIgnoreProperties(ignoreUnknown = true)
public class RSDuoDeviceResult {

	@JsonIgnore
	private static final Logger LOGGER = Logger.getLogger(RSDuoDeviceResult.class);

	@XmlElement(required = true, nillable = false)
	protected Long deviceId;
	@XmlElement(required = true, nillable = false)
	protected String platform;
	@XmlElement(required = true, nillable = false)
	protected String managedState;
	@XmlElement(required = true, nillable = false)
	protected String compliant;
	@XmlElement(required = true, nillable = false)
	protected String serialNumber;
	@XmlElement(required = true, nillable = false)
	protected String androidId;


	/**
	 * Managed state and OS are dereferenced without checks, so the Device must have both set.
	 */
	public RSDuoDeviceResult(Device device) {
		this.deviceId = device.getDeviceId();
		this.managedState = device.getManagedState().toString();
		this.compliant = String.valueOf(device.getCompliant());
		this.platform = device.getOs().getPlatform().name();

		// The serial's property key differs per platform: "serial_number" on Android,
		// "SerialNumber" on iOS, "serial number" otherwise; androidId stays null outside Android.
		if (device.getOs().isAndroidPlatform()) {
			serialNumber = device.getPropertyValue("serial_number");
			androidId = device.getPropertyValue("Android_Id");
		} else if (device.getOs().isIosPlatform()) {
			serialNumber = device.getPropertyValue("SerialNumber");
		} else {
			serialNumber = device.getPropertyValue("serial number");
		}
	}


	/**
	 * Needed so JAXB and Jackson can create empty instances.
	 */
	public RSDuoDeviceResult() {
	}

	/**
	 * Lets JAX-RS convert a JSON string parameter; unknown properties are ignored, and unparsable
	 * input becomes HTTP 400.
	 */
	public static RSDuoDeviceResult valueOf(String s) {
		try {
			final ObjectMapper om = new ObjectMapper();
			return om.readValue(s, RSDuoDeviceResult.class);
		} catch (IOException e) {
			LOGGER.error("could not read rs duodevice", e);
			throw new WebApplicationException(400);
		}
	}
}
