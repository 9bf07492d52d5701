/*
 * Represents a Move command. It inherits its command ID, credentials, metadata and item list from
 * ItemizedCommand and only supplies its name and the two XML renderings. Both renderings write
 * CmdID first, then Cred and Meta when present, then every Item in list order.
 */
package com.dalvavio.mobilecontrol.server.clientapi.winphonemdm.protocol.elements;

import java.io.IOException;

import org.kxml.io.AbstractXmlWriter;
import org.simpleframework.xml.Root;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

@Root(name = "Move", strict = false)
public class Move extends ItemizedCommand {

	private static final long serialVersionUID = 1L;

	public Move() {
		super();
	}

	public Move(Long cmdID) {
		super(cmdID);
	}

	public Move(Long cmdID, Cred cred, Meta meta) {
		super(cmdID, cred, meta);
	}

	@Override
	public String getCommandName() {
		return "Move";
	}

	@Override
	public Node toNode(Document doc) {
		Node root = doc.createElement("Move");
		// CmdID is written without a check and toString is called on cmdID, so the ID must be set
		// before serializing.
		root.appendChild(doc.createElement("CmdID")).setTextContent(this.cmdID.toString());
		if (null != this.cred) {
			root.appendChild(this.cred.toNode(doc));
		}
		if (null != this.meta) {
			root.appendChild(this.meta.toNode(doc));
		}
		for (Item item : this.items) {
			root.appendChild(item.toNode(doc));
		}
		return root;
	}

	public void toXml(AbstractXmlWriter serializer) throws IOException {
		serializer.startTag("SYNCML:SYNCML1.2", "Move");
		XmlUtil.createTag(serializer, "SYNCML:SYNCML1.2", "CmdID", this.cmdID.toString());
		if (null != this.cred) {
			this.cred.toXml(serializer);
		}
		if (null != this.meta) {
			this.meta.toXml(serializer);
		}
		for (Item item : this.items) {
			item.toXml(serializer);
		}
		serializer.endTag();
	}
}
