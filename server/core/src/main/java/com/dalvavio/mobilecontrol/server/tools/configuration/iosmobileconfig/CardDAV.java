/*
 * Typed accessors for a CardDAV account payload; keys that have no accessor here are written back
 * as they were read.
 */
package com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig;

/**
 * Payload of type com.apple.carddav.account: a CardDAV contacts account.
 */
public class CardDAV extends KeyedPayload {

	public static final String PAYLOAD_TYPE = "com.apple.carddav.account";

	@Override
	protected String getSupportedPayloadType() {
		return PAYLOAD_TYPE;
	}

	public String getAccountDescription() { return string("CardDAVAccountDescription"); }
	public String getHostName() { return string("CardDAVHostName"); }
	/**
	 * Null when the port key is absent or holds no number; setPort(null) deletes it.
	 */
	public Integer getPort() { return integer("CardDAVPort"); }
	public void setPort(Integer value) { put("CardDAVPort", value); }
	public void setUseSSL(boolean value) { put("CardDAVUseSSL", value); }
	public void setUsername(String value) { put("CardDAVUsername", value); }
}
