/*
 * Builds the Delete command element of a message in two ways: toNode appends children to a DOM
 * Document, and toXml streams the same children to a kXML writer. Both write CmdID, then Cred and
 * Meta when present, then each entry of items in order. The cmdID, cred, meta and items fields are
 * inherited from ItemizedCommand.
 */
package com.dalvavio.mobilecontrol.server.clientapi.winphonemdm.protocol.elements;

import java.io.IOException;

import org.kxml.io.AbstractXmlWriter;
import org.simpleframework.xml.Root;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * A command to delete URIs in the data tree.
 */
@Root(name = "Delete", strict = false)
public class Delete extends ItemizedCommand {
	private static final long serialVersionUID = 1L;
	
	public Delete() {
		super();
	}
	
	public Delete(Long cmdID) {
		super(cmdID);
	}
	
	public Delete(Long cmdID, Cred cred, Meta meta) {
		super(cmdID, cred, meta);
	}
	
	@Override
	public String getCommandName() {
		return ElementName.DELETE;
	}
	
	@Override
	public Node toNode(Document doc) {
		Node root = doc.createElement(ElementName.DELETE);
		Node node;
		
		node = doc.createElement(ElementName.CMDID);
		// cmdID is dereferenced with no null check, so it must be set before either writer runs.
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
		
		for(Item item : items) {
			node = item.toNode(doc);
			root.appendChild(node);
		}
		
		return root;
	}
	
	@Override
	public void toXml(AbstractXmlWriter serializer) throws IOException {
		serializer.startTag(ElementName.NAMESPACE_SYNCML, ElementName.DELETE);
		
		XmlUtil.createTag(serializer, ElementName.NAMESPACE_SYNCML, ElementName.CMDID, cmdID.toString());
		
		if(cred != null) {
			cred.toXml(serializer);
		}
		if(meta != null) {
			meta.toXml(serializer);
		}
		
		// Every item is written, in list order. An empty list gives a Delete element with only
		// CmdID and any Cred or Meta.
		for(Item item : items) {
			item.toXml(serializer);
		}
		
		serializer.endTag();
	}
}
