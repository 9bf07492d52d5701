package com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig;

import com.dd.plist.NSDictionary;

/**
 * The EAPClientConfiguration dictionary of a Wi-Fi payload: what is read or set here is read from or written to that
 * dictionary.
 */
public class EAPClientConfiguration {

	private final NSDictionary eap;

	EAPClientConfiguration(NSDictionary eap) {
		this.eap = eap;
	}

	/**
	 * @return the UUIDs of the certificates the server certificate must chain to, or null
	 */
	public String[] getPayloadCertificateAnchorUUIDs() {
		return Restrictions.strings(eap.objectForKey("PayloadCertificateAnchorUUID"));
	}
}
