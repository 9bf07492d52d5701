/*
 * Names the source location of a protocol element by a required LocURI and an optional LocName.
 * Simple XML maps both when parsing, and toNode or toXml write them with LocURI first.
 */
package com.dalvavio.mobilecontrol.server.clientapi.winphonemdm.protocol.elements;

import java.io.IOException;
import java.io.Serializable;

import org.kxml.io.AbstractXmlWriter;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

@Root(name = "Source", strict = false)
public class Source implements XMLElement, Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Required when parsing, and written by both renderers even when null.
	 */
	@Element(name = "LocURI")
	private String locURI;

	@Element(name = "LocName", required = false)
	private String locName;

	public Source() {
		this(null, null);
	}

	public Source(String locURI) {
		this(locURI, null);
	}

	public Source(String locURI, String locName) {
		this.locURI = locURI;
		this.locName = locName;
	}

	public String getLocURI() {
		return this.locURI;
	}

	public void setLocURI(String locURI) {
		this.locURI = locURI;
	}

	public String getLocName() {
		return this.locName;
	}

	public void setLocName(String locName) {
		this.locName = locName;
	}

	/**
	 * The node is returned unattached; the caller appends it under its parent element.
	 */
	public Node toNode(Document doc) {
		Node root = doc.createElement("Source");
		root.appendChild(doc.createElement("LocURI")).setTextContent(this.locURI);
		// LocName is left out entirely when null, in both renderers.
		if (null != this.locName) {
			root.appendChild(doc.createElement("LocName")).setTextContent(this.locName);
		}
		return root;
	}

	public void toXml(AbstractXmlWriter serializer) throws IOException {
		serializer.startTag("SYNCML:SYNCML1.2", "Source");
		XmlUtil.createTag(serializer, "SYNCML:SYNCML1.2", "LocURI", this.locURI);
		if (null != this.locName) {
			XmlUtil.createTag(serializer, "SYNCML:SYNCML1.2", "LocName", this.locName);
		}
		serializer.endTag();
	}
}
