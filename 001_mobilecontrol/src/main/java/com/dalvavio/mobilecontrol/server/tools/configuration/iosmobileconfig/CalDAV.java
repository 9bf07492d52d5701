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
}
