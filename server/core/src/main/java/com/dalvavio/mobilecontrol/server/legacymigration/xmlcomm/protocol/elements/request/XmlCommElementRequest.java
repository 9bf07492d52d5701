/*
 * Middle level of the request tree, between Request and Authentication.
 */
package com.dalvavio.mobilecontrol.server.legacymigration.xmlcomm.protocol.elements.request;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * XmlComm element of a request: the client's protocol level and its authentication request.
 */
@Root(name = "XmlComm", strict = false)
public class XmlCommElementRequest {

	/**
	 * Both members are optional, so either getter returns null when the client leaves out
	 * protolevel or Authentication. Integer lets a missing level stay null.
	 */
	@Attribute(name = "protolevel", required = false)
	private Integer protolevel;

	@Element(name = "Authentication", required = false)
	private AuthenticationRequestElement authRequestElement;

	public Integer getProtolevel() {
		return protolevel;
	}

	public AuthenticationRequestElement getAuthRequestElement() {
		return authRequestElement;
	}
}
