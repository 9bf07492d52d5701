/*
 * Accessors for a managed mail account payload, one top-level key each through KeyedPayload. Two
 * kinds of boolean getter sit side by side. getDisableMailRecentsSyncing and getPreventMove return
 * the stored Boolean, which is null when the key is absent.
 * getOutgoingPasswordSameAsIncomingPassword and getSmimeEnabled fold that null into false.
 */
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
	/**
	 * Returns null, not false, when the key is missing or not a number, so a caller must check for
	 * null before unboxing.
	 */
	public Boolean getDisableMailRecentsSyncing() { return bool("disableMailRecentsSyncing"); }
	public void setDisableMailRecentsSyncing(boolean value) { put("disableMailRecentsSyncing", value); }
	public Boolean getPreventMove() { return bool("PreventMove"); }
	public void setPreventMove(boolean value) { put("PreventMove", value); }
	/**
	 * Null when the port key is absent; setIncomingMailServerPortNumber(null) removes it, so a
	 * later read gives null again.
	 */
	public Integer getIncomingMailServerPortNumber() { return integer("IncomingMailServerPortNumber"); }
	public void setIncomingMailServerPortNumber(Integer value) { put("IncomingMailServerPortNumber", value); }
	public Integer getOutgoingMailServerPortNumber() { return integer("OutgoingMailServerPortNumber"); }
	public void setOutgoingMailServerPortNumber(Integer value) { put("OutgoingMailServerPortNumber", value); }
	public boolean getOutgoingPasswordSameAsIncomingPassword() { return Boolean.TRUE.equals(bool("OutgoingPasswordSameAsIncomingPassword")); }
	public boolean getSmimeEnabled() { return Boolean.TRUE.equals(bool("SMIMEEnabled")); }
	public void setAddress(String value) { put("EmailAddress", value); }
	public void setIncomingMailServerUseSSL(boolean value) { put("IncomingMailServerUseSSL", value); }
	public void setOutgoingMailServerUseSSL(boolean value) { put("OutgoingMailServerUseSSL", value); }
	/**
	 * Null removes the OutgoingPassword key; any other string is stored under it as given.
	 */
	public void setOutgoingPassword(String value) { put("OutgoingPassword", value); }
	public void setSmimeEnablePerMessageSwitch(boolean value) { put("SMIMEEnablePerMessageSwitch", value); }
	public void setSmimeEncryptionCertificateUUID(String value) { put("SMIMEEncryptionCertificateUUID", value); }
	public void setSmimeSigningCertificateUUID(String value) { put("SMIMESigningCertificateUUID", value); }
}
