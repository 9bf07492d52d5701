/*
 * Edits the cellular payload through the first dictionary of its APNs array; the getters read
 * index 0 by path and return null when the array or that entry is missing.
 */
package com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;

/**
 * Payload of type com.apple.cellular: the cellular data access point (the first entry of APNs).
 */
public class Cellular extends KeyedPayload {

	public static final String PAYLOAD_TYPE = "com.apple.cellular";

	@Override
	protected String getSupportedPayloadType() {
		return PAYLOAD_TYPE;
	}

	public String getName() { return string("APNs/0/Name"); }
	public String getUserName() { return string("APNs/0/Username"); }
	public String getProxyServer() { return string("APNs/0/ProxyServer"); }
	public Integer getProxyPort() { return integer("APNs/0/ProxyServerPort"); }

	public void setProxyPort(Integer port) {
		NSArray apns = array("APNs");
		// A missing or empty APNs array is replaced by one holding a single empty dictionary, so
		// index 0 exists before the port is written.
		if (apns == null || apns.count() == 0) {
			apns = new NSArray(new NSDictionary());
			put("APNs", apns);
		}
		if (port == null) {
			((NSDictionary) apns.objectAtIndex(0)).remove("ProxyServerPort");
		} else {
			((NSDictionary) apns.objectAtIndex(0)).put("ProxyServerPort", port.intValue());
		}
	}
}
