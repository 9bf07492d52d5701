/*
 * Holds the global HTTP proxy payload. It keeps no fields of its own: every accessor reads or
 * writes one proxy key through the parent's string, integer and put helpers.
 */
package com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig;

/**
 * Payload of type com.apple.proxy.http.global: the global HTTP proxy, Manual (server and port) or Auto (PAC URL).
 */
public class ProfileGlobalProxy extends KeyedPayload {

	public static final String PAYLOAD_TYPE = "com.apple.proxy.http.global";

	@Override
	protected String getSupportedPayloadType() {
		return PAYLOAD_TYPE;
	}

	public String getProxyType() { return string("ProxyType"); }
	public String getServer() { return string("ProxyServer"); }
	public Integer getServerPort() { return integer("ProxyServerPort"); }
	public String getPacUrl() { return string("ProxyPACURL"); }
	public void setPacUrl(String value) { put("ProxyPACURL", value); }
	/**
	 * The password and username keys can be set here but have no getters in this class.
	 */
	public void setPassword(String value) { put("ProxyPassword", value); }
	public void setProxyType(String value) { put("ProxyType", value); }
	public void setServer(String value) { put("ProxyServer", value); }
	public void setServerPort(Integer value) { put("ProxyServerPort", value); }
	public void setUsername(String value) { put("ProxyUsername", value); }
}
