/*
 * Builds the Exec command element as a DOM node or on a kXML stream. It writes CmdID, then Cred
 * and Meta when present, then an optional Correlator, then exactly one Item. Only items.get(0) is
 * written, so any further items are left out of the output, and the list must hold at least one
 * item.
 */
package com.dalvavio.mobilecontrol.server.clientapi.winphonemdm.protocol.elements;

import java.io.IOException;

import org.kxml.io.AbstractXmlWriter;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * The <Exec> command is used to invoke an executable.
 * Only the first item is serialized.
 */
@Root(name = "Exec", strict = false)
public class Exec extends ItemizedCommand {
	private static final long serialVersionUID = 1L;
	
	/**
	 * Optional. When it is null, neither writer emits a Correlator element.
	 */
	@Element(name = "Correlator", required = false)
	private String correlator;
	
	public Exec() {
		super();
	}
	
	public Exec(Long cmdID, Cred cred, Meta meta) {
		super(cmdID, cred, meta);
	}
	
	public Exec(Long cmdID) {
		super(cmdID);
	}
	
	public String getCorrelator() {
		return correlator;
	}
	
	public void setCorrelator(String correlator) {
		this.correlator = correlator;
	}
	
	@Override
	public String getCommandName() {
		return ElementName.EXEC;
	}
	
	@Override
	public Node toNode(Document doc) {
		Node root = doc.createElement(ElementName.EXEC);
		Node node;
		
		node = doc.createElement(ElementName.CMDID);
		// cmdID is dereferenced unchecked, so it must be set before serializing.
		node.setTextContent(cmdID.toString());
		root.appendChild(node);
		
		if(cred != null) {
			node = cred.toNode(doc);
			root.appendChild(node);
		}
		if(meta != null) {
			node = meta.toNode(doc);
			root.appendChild(node);
		}
		
		if(correlator != null) {
			node = doc.createElement(ElementName.CORRELATOR);
			node.setTextContent(correlator);
			root.appendChild(node);
		}
		
		// get(0) fails on an empty list, so an item must be added before toNode or toXml is
		// called.
		node = items.get(0).toNode(doc);
		root.appendChild(node);
		
		return root;
	}
	
	@Override
	public void toXml(AbstractXmlWriter serializer) throws IOException {
		serializer.startTag(ElementName.NAMESPACE_SYNCML, ElementName.EXEC);
		
		XmlUtil.createTag(serializer, ElementName.NAMESPACE_SYNCML, ElementName.CMDID, cmdID.toString());
		
		if(cred != null) {
			cred.toXml(serializer);
		}
		if(meta != null) {
			meta.toXml(serializer);
		}
		
		if(correlator != null) {
			// Here the tag is written through the XmlUtil overload that takes no namespace
			// argument, unlike the CmdID tag above.
			XmlUtil.createTag(serializer, ElementName.CORRELATOR, correlator);
		}
		
		items.get(0).toXml(serializer);
		
		serializer.endTag();
	}
}
