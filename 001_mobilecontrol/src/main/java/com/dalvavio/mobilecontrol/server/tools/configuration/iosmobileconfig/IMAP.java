package com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig;

/**
 * Payload of type com.apple.mail.managed: an IMAP or POP mail account.
 */
public class IMAP extends KeyedPayload {

	public static final String PAYLOAD_TYPE = "com.apple.mail.managed";

	@Override
	protected String getSupportedPayloadType() {
		return PAYLOAD_TYPE;
	}

	public String getAccountDescription() { return string("EmailAccountDescription"); }
	public String getAddress() { return string("EmailAddress"); }
	public String getSmimeEncryptionCertificateUUID() { return string("SMIMEEncryptionCertificateUUID"); }
	public String getSmimeSigningCertificateUUID() { return string("SMIMESigningCertificateUUID"); }
}
