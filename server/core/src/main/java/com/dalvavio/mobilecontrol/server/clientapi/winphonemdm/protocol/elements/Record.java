/*
 * Wraps exactly one Item as a Record element, parsed through Simple XML and written either as a
 * DOM node or to a kXML writer.
 */
package com.dalvavio.mobilecontrol.server.clientapi.winphonemdm.protocol.elements;

import java.io.IOException;
import java.io.Serializable;

import org.kxml.io.AbstractXmlWriter;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

@Root(name = "Record", strict = false)
public class Record implements XMLElement, Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * With no required flag, Simple XML treats Item as mandatory when parsing a Record.
	 */
	@Element(name = "Item")
	private Item item;

	public Record() {
		this(null);
	}

	public Record(Item item) {
		this.item = item;
	}

	public Item getItem() {
		return this.item;
	}

	public void setItem(Item item) {
		this.item = item;
	}

	/**
	 * item must be set first: the no-arg constructor leaves it null, and both writers dereference
	 * it.
	 */
	public Node toNode(Document doc) {
		Node root = doc.createElement("Record");
		root.appendChild(this.item.toNode(doc));
		return root;
	}

	public void toXml(AbstractXmlWriter serializer) throws IOException {
		serializer.startTag("SYNCML:SYNCML1.2", "Record");
		this.item.toXml(serializer);
		serializer.endTag();
	}
}
