/*
 * Accessors for an Exchange ActiveSync account payload, each tied to one top-level key through
 * KeyedPayload. The boolean getters return a plain boolean, so a missing key reads as false. A
 * setter given null for a String or Integer removes its key instead of storing a value.
 */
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
	public void setHost(String value) { put("Host", value); }
	public Integer getMailNumberOfPastDaysToSync() { return integer("MailNumberOfPastDaysToSync"); }
	public String getEMailAddress() { return string("EmailAddress"); }
	/**
	 * Boolean.TRUE.equals turns the null that bool returns for an absent or non-number key into
	 * false.
	 */
	public boolean getSsl() { return Boolean.TRUE.equals(bool("SSL")); }
	public String getPayloadCertificateUUID() { return string("PayloadCertificateUUID"); }
	public boolean getDisableMailRecentsSyncing() { return Boolean.TRUE.equals(bool("disableMailRecentsSyncing")); }
	public void setDisableMailRecentsSyncing(boolean value) { put("disableMailRecentsSyncing", value); }
	public boolean getPreventMove() { return Boolean.TRUE.equals(bool("PreventMove")); }
	public void setPreventMove(boolean value) { put("PreventMove", value); }
	public String getUserName() { return string("UserName"); }
	public void setUserName(String value) { put("UserName", value); }
	public void setEMailAddress(String value) { put("EmailAddress", value); }
	/**
	 * Given 30, the key holds the number 30; given null, the key is removed and the getter returns
	 * null again.
	 */
	public void setMailNumberOfPastDaysToSync(Integer value) { put("MailNumberOfPastDaysToSync", value); }
	public void setPayloadCertificateUUID(String value) { put("PayloadCertificateUUID", value); }
	public void setSMimeEnabled(boolean value) { put("SMIMEEnabled", value); }
	public void setSsl(boolean value) { put("SSL", value); }
}
