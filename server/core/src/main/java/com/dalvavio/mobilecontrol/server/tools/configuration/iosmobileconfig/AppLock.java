package com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig;

/**
 * Payload of type com.apple.app.lock: the single app the device is locked to, with the accessibility options the user may turn on.
 */
public class AppLock extends KeyedPayload {

	public static final String PAYLOAD_TYPE = "com.apple.app.lock";

	@Override
	protected String getSupportedPayloadType() {
		return PAYLOAD_TYPE;
	}

	public String getIdentifier() { return string("App/Identifier"); }

	public void setUserEnabledOptionsAssistiveTouch(boolean value) { put("App/UserEnabledOptions/AssistiveTouch", value); }
	public void setUserEnabledOptionsInvertColors(boolean value) { put("App/UserEnabledOptions/InvertColors", value); }
	public void setUserEnabledOptionsVoiceOver(boolean value) { put("App/UserEnabledOptions/VoiceOver", value); }
	public void setUserEnabledOptionsZoom(boolean value) { put("App/UserEnabledOptions/Zoom", value); }
	public void setIdentifier(String value) { put("App/Identifier", value); }
}
