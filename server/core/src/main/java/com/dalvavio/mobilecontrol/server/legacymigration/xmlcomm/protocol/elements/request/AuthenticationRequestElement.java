package com.dalvavio.mobilecontrol.server.legacymigration.xmlcomm.protocol.elements.request;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Authentication request of a client: its device id and its hashed credentials (base64).
 */
@Root(name = "Authentication", strict = false)
public class AuthenticationRequestElement {

	@Element(name = "DeviceId", required = false)
	private String deviceId;

	@Element(name = "Credentials", required = false)
	private String credentials;

	public String getDeviceId() {
		return deviceId;
	}

	public String getCredentials() {
		return credentials;
	}
}
