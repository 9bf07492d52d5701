package com.dalvavio.mobilecontrol.server.legacymigration.xmlcomm.protocol.elements.response;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Authentication challenge: the nonce (base64) the client hashes its credentials with next.
 */
@Root(name = "Authentication")
public class AuthenticationResponseElement {

	@Element(name = "NextNonce")
	private String nextNonce;

	public void setNextNonce(String nextNonce) {
		this.nextNonce = nextNonce;
	}
}
