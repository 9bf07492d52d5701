/*
 * Top of the request object tree. Unknown content is skipped, but XmlComm is required, so a
 * Request without it fails to deserialize.
 */
package com.dalvavio.mobilecontrol.server.legacymigration.xmlcomm.protocol.elements.request;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Root of an XmlComm request.
 */
@Root(name = "Request", strict = false)
public class RequestRoot {

	@Element(name = "XmlComm")
	private XmlCommElementRequest xmlCommElement;

	public XmlCommElementRequest getXmlCommElement() {
		return xmlCommElement;
	}
}
