/*
 * Represents a Replace command, built on ItemizedCommand for its command ID, credentials, metadata
 * and items; it adds only its name and the DOM and kXML renderings. Both renderings write CmdID,
 * then Cred and Meta if set, then each Item, so element order follows the list the caller filled.
 */
package com.dalvavio.mobilecontrol.server.clientapi.winphonemdm.protocol.elements;

import java.io.IOException;

import org.kxml.io.AbstractXmlWriter;
import org.simpleframework.xml.Root;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

@Root(name = "Replace", strict = false)
public class Replace extends ItemizedCommand {

	private static final long serialVersionUID = 1L;

	public Replace() {
		super();
	}

	public Replace(Long cmdID) {
		super(cmdID);
	}

	public Replace(Long cmdID, Cred cred, Meta meta) {
		super(cmdID, cred, meta);
	}

	@Override
	public String getCommandName() {
		return "Replace";
	}

	@Override
	public Node toNode(Document doc) {
		Node root = doc.createElement("Replace");
		// CmdID is always written and toString is called on cmdID, so the ID must be set before
		// either rendering runs.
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
		serializer.startTag("SYNCML:SYNCML1.2", "Replace");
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
