/*
 * Typed accessors for a CalDAV account payload, each reading or writing one top-level key through
 * KeyedPayload.
 */
package com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig;

/**
 * Payload of type com.apple.caldav.account: a CalDAV calendar account.
 */
public class CalDAV extends KeyedPayload {

	public static final String PAYLOAD_TYPE = "com.apple.caldav.account";

	@Override
	protected String getSupportedPayloadType() {
		return PAYLOAD_TYPE;
	}

	public String getAccountDescription() { return string("CalDAVAccountDescription"); }
	public String getHostName() { return string("CalDAVHostName"); }
	/**
	 * Null when the port key is absent or not a number; setPort(null) removes the key.
	 */
	public Integer getPort() { return integer("CalDAVPort"); }
	public void setPort(Integer value) { put("CalDAVPort", value); }
	public void setUseSSL(boolean value) { put("CalDAVUseSSL", value); }
	public void setUsername(String value) { put("CalDAVUsername", value); }
}
