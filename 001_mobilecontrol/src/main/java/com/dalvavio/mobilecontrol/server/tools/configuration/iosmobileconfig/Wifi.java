package com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;

/**
 * Payload of type com.apple.wifi.managed: a Wi-Fi network, with the EAP settings of a company network.
 */
public class Wifi extends KeyedPayload {

	public static final String PAYLOAD_TYPE = "com.apple.wifi.managed";

	@Override
	protected String getSupportedPayloadType() {
		return PAYLOAD_TYPE;
	}

	public String getSsidStr() { return string("SSID_STR"); }
	public String getEncryptionType() { return string("EncryptionType"); }
	public boolean getAutoJoin() { return !Boolean.FALSE.equals(bool("AutoJoin")); }
	public String getPayloadCertificateUUID() { return string("PayloadCertificateUUID"); }

	/**
	 * @return the EAP settings, kept in this payload, or null if the network has none
	 */
	public EAPClientConfiguration getEapClientConfiguration() {
		NSObject eap = value("EAPClientConfiguration");
		return eap instanceof NSDictionary ? new EAPClientConfiguration((NSDictionary) eap) : null;
	}
}
