/*
 * Top of the response tree that Simple XML writes. XmlComm is required, so it must be set before
 * serializing.
 */
package com.dalvavio.mobilecontrol.server.legacymigration.xmlcomm.protocol.elements.response;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Root of an XmlComm response.
 */
@Root(name = "Response")
public class ResponseRoot {

	@Element(name = "XmlComm")
	private XMLCommElementResponse xmlCommElement;

	public void setXmlCommElement(XMLCommElementResponse xmlCommElement) {
		this.xmlCommElement = xmlCommElement;
	}
}
