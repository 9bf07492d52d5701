/*
 * Holds the single LocURI of a SourceParent element, read by Simple XML and written as a DOM node
 * or through a kXML writer.
 */
package com.dalvavio.mobilecontrol.server.clientapi.winphonemdm.protocol.elements;

import java.io.IOException;
import java.io.Serializable;

import org.kxml.io.AbstractXmlWriter;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

@Root(name = "SourceParent", strict = false)
public class SourceParent implements XMLElement, Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Mandatory when parsing, since required defaults to true. Both renderers always write it,
	 * whether or not it is set.
	 */
	@Element(name = "LocURI")
	private String locURI;

	public SourceParent() {
		this(null);
	}

	public SourceParent(String locURI) {
		this.locURI = locURI;
	}

	public String getLocURI() {
		return this.locURI;
	}

	public void setLocURI(String locURI) {
		this.locURI = locURI;
	}

	/**
	 * Returns an unattached node; the caller places it in the tree.
	 */
	public Node toNode(Document doc) {
		Node root = doc.createElement("SourceParent");
		root.appendChild(doc.createElement("LocURI")).setTextContent(this.locURI);
		return root;
	}

	public void toXml(AbstractXmlWriter serializer) throws IOException {
		serializer.startTag("SYNCML:SYNCML1.2", "SourceParent");
		XmlUtil.createTag(serializer, "SYNCML:SYNCML1.2", "LocURI", this.locURI);
		serializer.endTag();
	}
}
