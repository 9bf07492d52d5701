/*
 * Wraps exactly one Item as the Field part of a search Filter. Simple XML reads it, and it is
 * written either as a DOM node or to a kXML stream.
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
 * A field for the filter.
 */
@Root(name = "Field", strict = false)
public class Field implements XMLElement, Serializable {
	private static final long serialVersionUID = 1L;
	
	/**
	 * The item is required on parse. Both writers dereference it unchecked, so a Field from the
	 * no-argument constructor needs setItem first.
	 */
	@Element(name = "Item")
	private Item item;
	
	public Field() {
		this(null);
	}

	public Field(Item item) {
		this.item = item;
	}
	
	public Item getItem() {
		return item;
	}
	
	public void setItem(Item item) {
		this.item = item;
	}
	
	@Override
	public Node toNode(Document doc) {
		Node root = doc.createElement(ElementName.FIELD);
		Node node;
		
		node = item.toNode(doc);
		root.appendChild(node);
		
		return root;
	}
	
	@Override
	public void toXml(AbstractXmlWriter serializer) throws IOException {
		serializer.startTag(ElementName.NAMESPACE_SYNCML, ElementName.FIELD);
		
		// The Item writes its own complete tag inside Field.
		item.toXml(serializer);
		
		serializer.endTag();
	}
}
