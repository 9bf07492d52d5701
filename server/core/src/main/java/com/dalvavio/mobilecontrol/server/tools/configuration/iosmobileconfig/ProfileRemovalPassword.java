package com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig;

/**
 * Payload of type com.apple.profileRemovalPassword: the password the user must give to remove the profile.
 */
public class ProfileRemovalPassword extends KeyedPayload {

	public static final String PAYLOAD_TYPE = "com.apple.profileRemovalPassword";

	protected static final String KEY_REMOVALPASSWORD = "RemovalPassword";

	@Override
	protected String getSupportedPayloadType() {
		return PAYLOAD_TYPE;
	}

	public String getRemovalPassword() {
		return string(KEY_REMOVALPASSWORD);
	}

	public void setRemovalPassword(String removalPassword) {
		put(KEY_REMOVALPASSWORD, removalPassword);
	}
}
