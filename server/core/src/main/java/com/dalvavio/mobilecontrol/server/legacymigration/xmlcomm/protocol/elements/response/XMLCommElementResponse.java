/*
 * Links ResponseRoot to the Authentication challenge. The element is required, so setNextNonce
 * must be called before the response is written.
 */
package com.dalvavio.mobilecontrol.server.legacymigration.xmlcomm.protocol.elements.response;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * XmlComm element of a response: the authentication challenge.
 */
@Root(name = "XmlComm")
public class XMLCommElementResponse {

	@Element(name = "Authentication")
	private AuthenticationResponseElement nextNonce;

	public void setNextNonce(AuthenticationResponseElement nextNonce) {
		this.nextNonce = nextNonce;
	}
}
