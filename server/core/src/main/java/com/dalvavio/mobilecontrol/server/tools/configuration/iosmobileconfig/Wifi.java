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
	public void setSsidStr(String value) { put("SSID_STR", value); }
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
	public String getProxyType() { return string("ProxyType"); }
	public void setAutoJoin(boolean value) { put("AutoJoin", value); }
	public void setEncryptionType(String value) { put("EncryptionType", value); }
	public void setPassword(String value) { put("Password", value); }
	public String getPassword() { return string("Password"); }
	public void setProxyType(String value) { put("ProxyType", value); }
	public String getProxyServer() { return string("ProxyServer"); }
	public String getProxyPACURL() { return string("ProxyPACURL"); }
	public void setProxyPACURL(String value) { put("ProxyPACURL", value); }
	public void setProxyPassword(String value) { put("ProxyPassword", value); }
	public void setProxyServer(String value) { put("ProxyServer", value); }
	public void setProxyServerPort(Integer value) { put("ProxyServerPort", value); }
	public void setProxyUserName(String value) { put("ProxyUsername", value); }

	/** @return the port of the manual proxy, 0 if none is set */
	public int getProxyServerPort() {
		Integer port = integer("ProxyServerPort");
		return port == null ? 0 : port;
	}

	/** Sets the EAP settings (kept in this payload from now on); null removes them. */
	public void setEapClientConfiguration(EAPClientConfiguration eapClientConfiguration) {
		put("EAPClientConfiguration", eapClientConfiguration == null ? null : eapClientConfiguration.dict());
	}
}
