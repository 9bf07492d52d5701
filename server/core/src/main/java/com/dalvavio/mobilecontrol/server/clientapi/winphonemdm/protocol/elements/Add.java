/*
 * Builds the SyncML Add command, written either as a DOM node or through a kxml writer. Both
 * writers use the same child order: CmdID, optional Cred, optional Meta, then each item from the
 * inherited items list.
 */
package com.dalvavio.mobilecontrol.server.clientapi.winphonemdm.protocol.elements;

import java.io.IOException;

import org.kxml.io.AbstractXmlWriter;
import org.simpleframework.xml.Root;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

@Root(name="Add", strict=false)
public class Add extends ItemizedCommand {
	private static final long serialVersionUID = 1L;

	public Add() {
		super();
	}
	
	public Add(Long cmdID) {
		super(cmdID);
	}
	
	public Add(Long cmdID, Cred cred, Meta meta) {
		super(cmdID, cred, meta);
	}

	@Override
	public String getCommandName() {
        return AbstractCommand.CMD_ADD;
    }

	@Override
    public Node toNode(Document doc) {
		Node root=doc.createElement(CMD_ADD);
		// cmdID.toString() needs an id to be set; an Add built with the no-argument constructor
		// throws NullPointerException here.
		root.appendChild(doc.createElement("CmdID")).setTextContent(cmdID.toString());
        if(this.cred!=null){
        	root.appendChild(cred.toNode(doc));
        }
        if(this.meta!=null){
        	root.appendChild(meta.toNode(doc));
        }
        // Items keep their list order, so the XML lists them in the order they were added.
        for (Item item : items) {
        	root.appendChild(item.toNode(doc));
        }
		return root;
	}
	@Override
	public void toXml(AbstractXmlWriter serializer) throws IOException {
		// open command
		serializer.startTag("SYNCML:SYNCML1.2", "Add");
		XmlUtil.createTag(serializer, "SYNCML:SYNCML1.2", "CmdID", cmdID.toString());
		if (this.cred!=null) {
			this.cred.toXml(serializer);
		}
		if (this.meta!=null) {
			this.meta.toXml(serializer);
		}
		for (Item item : items) {
			item.toXml(serializer);
		}
		// close command
		serializer.endTag();
	}
	

	
}
