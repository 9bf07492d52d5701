package com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig;

/**
 * Payload of type com.apple.eas.account: an Exchange ActiveSync account.
 */
public class EasAccount extends KeyedPayload {

	public static final String PAYLOAD_TYPE = "com.apple.eas.account";

	@Override
	protected String getSupportedPayloadType() {
		return PAYLOAD_TYPE;
	}

	public String getHost() { return string("Host"); }
	public String getEMailAddress() { return string("EmailAddress"); }
	public boolean getSsl() { return Boolean.TRUE.equals(bool("SSL")); }
	public String getPayloadCertificateUUID() { return string("PayloadCertificateUUID"); }
}
