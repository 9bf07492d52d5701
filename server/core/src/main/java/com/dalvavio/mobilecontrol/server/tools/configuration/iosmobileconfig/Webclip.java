/*
 * Describes a home-screen web clip through its label, URL and removable flag, stored as top-level
 * keys of the KeyedPayload store.
 */
package com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig;

/**
 * Payload of type com.apple.webClip.managed: a web clip on the home screen.
 */
public class Webclip extends KeyedPayload {

	public static final String PAYLOAD_TYPE = "com.apple.webClip.managed";

	@Override
	protected String getSupportedPayloadType() {
		return PAYLOAD_TYPE;
	}

	public String getLabel() { return string("Label"); }
	public void setLabel(String value) { put("Label", value); }
	public String getUrl() { return string("URL"); }
	public void setUrl(String value) { put("URL", value); }
	public void setIsRemovable(boolean value) { put("IsRemovable", value); }
}
