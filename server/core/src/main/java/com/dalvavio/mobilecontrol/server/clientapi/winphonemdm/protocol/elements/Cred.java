/*
 * Wraps authentication credentials as an optional Meta followed by a required Data. Simple XML
 * reads the fields through the annotations, and the object is written either as a DOM node or to a
 * kXML stream. Both writers emit Meta first, and only when it is set, then Data.
 */
package com.dalvavio.mobilecontrol.server.clientapi.winphonemdm.protocol.elements;

import java.io.IOException;
import java.io.Serializable;

import org.kxml.io.AbstractXmlWriter;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Used to encapsulate authentication credentials in requests and responses.
 */
@Root(name = "Cred", strict = false)
public class Cred implements XMLElement, Serializable {
	private static final long serialVersionUID = 1L;
	
	@Element(name = "Meta", required = false)
	private Meta meta;
	/**
	 * Data is required when parsing. Both writers dereference it unchecked, so a Cred from the
	 * no-argument constructor needs setData before it is serialized.
	 */
	@Element(name = "Data")
	private Data data;
	
	public Cred() {
		this(null, null);
	}
	
	public Cred(Data data) {
		this(null, data);
	}
	
	public Cred(Meta meta, Data data) {
		this.meta = meta;
		this.data = data;
	}
	
	public Meta getMeta() {
		return meta;
	}
	
	public void setMeta(Meta meta) {
		this.meta = meta;
	}
	
	public Data getData() {
		return data;
	}
	
	public void setData(Data data) {
		this.data = data;
	}
	
	@Override
	public Node toNode(Document doc) {
		Node root = doc.createElement(ElementName.CRED);
		Node node;
		
		if(meta != null) {
			node = meta.toNode(doc);
			root.appendChild(node);
		}
		
		node = data.toNode(doc);
		root.appendChild(node);
		
		return root;
	}
	
	@Override
	public void toXml(AbstractXmlWriter serializer) throws IOException {
		serializer.startTag(ElementName.NAMESPACE_SYNCML, ElementName.CRED);
		
		if(meta != null) {
			meta.toXml(serializer);
		}
		
		// Data writes its own complete tag, so it sits inside Cred before endTag closes the Cred
		// element.
		data.toXml(serializer);
		
		serializer.endTag();
	}
}
