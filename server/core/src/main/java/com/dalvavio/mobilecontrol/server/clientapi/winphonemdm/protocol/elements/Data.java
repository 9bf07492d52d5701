/*
 * Carries the plain text body of a Data element. Simple XML binds it as element text, and it is
 * written either as a DOM node or through XmlUtil to a kXML stream.
 */
package com.dalvavio.mobilecontrol.server.clientapi.winphonemdm.protocol.elements;

import java.io.IOException;
import java.io.Serializable;

import org.kxml.io.AbstractXmlWriter;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Text;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Holds the text content of a data element.
 */
@Root(name = "Data", strict = false)
public class Data implements XMLElement, Serializable {
	private static final long serialVersionUID = 1L;
	
	/**
	 * Marked optional, so parsing accepts a Data element that has no text.
	 */
	@Text(required = false)
	private String data;
	
	public Data() {
		this.data = null;
	}
	
	public Data(String data) {
		this.data = data;
	}
	
	public String getContent() {
		return data;
	}
	
	public void setContent(String content) {
		this.data = content;
	}
	
	@Override
	public Node toNode(Document doc) {
		Node root = doc.createElement(ElementName.DATA);
		// Under standard DOM rules, passing null content leaves the element with no text child.
		root.setTextContent(this.data);
		
		return root;
	}
	
	@Override
	public void toXml(AbstractXmlWriter serializer) throws IOException {
		XmlUtil.createTag(serializer, ElementName.NAMESPACE_SYNCML, ElementName.DATA, data);
	}
}
