/*
 * Holds the Kerberos single sign-on settings as keys in the KeyedPayload store: Name at the top
 * level, and the principal name and the app identifier and URL prefix lists inside the Kerberos
 * dictionary. Each is read and written through one getter and setter pair on a slash path.
 */
package com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig;

/**
 * Payload of type com.apple.sso: the Kerberos single sign-on account.
 */
public class SingleSignOn extends KeyedPayload {

	public static final String PAYLOAD_TYPE = "com.apple.sso";

	@Override
	protected String getSupportedPayloadType() {
		return PAYLOAD_TYPE;
	}

	public String getName() { return string("Name"); }
	public void setName(String value) { put("Name", value); }
	public String getPrincipalName() { return string("Kerberos/PrincipalName"); }
	public void setPrincipalName(String value) { put("Kerberos/PrincipalName", value); }
	public String[] getAppIdentifierMatches() { return strings("Kerberos/AppIdentifierMatches"); }
	public void setAppIdentifierMatches(String[] value) { put("Kerberos/AppIdentifierMatches", value); }
	public String[] getUrlPrefixMatches() { return strings("Kerberos/URLPrefixMatches"); }
	public void setUrlPrefixMatches(String[] value) { put("Kerberos/URLPrefixMatches", value); }
}
