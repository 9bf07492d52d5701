/*
 * Represents a Results command, which answers an earlier command through CmdRef and the optional
 * MsgRef, TargetRef and SourceRef. The returned data travels as items inherited from
 * ItemizedCommand. Simple XML maps the reference fields when parsing; toNode and toXml write
 * CmdID, MsgRef, CmdRef, Meta, TargetRef, SourceRef and the items, in that order.
 */
package com.dalvavio.mobilecontrol.server.clientapi.winphonemdm.protocol.elements;

import java.io.IOException;
import java.io.Serializable;

import org.kxml.io.AbstractXmlWriter;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

@Root(name = "Results", strict = false)
public class Results extends ItemizedCommand implements Serializable {

	private static final long serialVersionUID = 2935940968343518414L;

	@Element(name = "MsgRef", required = false)
	private String msgRef;

	/**
	 * With no required = false, parsing fails when a Results element has no CmdRef.
	 */
	@Element(name = "CmdRef")
	private String cmdRef;

	@Element(name = "TargetRef", required = false)
	private String targetRef;

	@Element(name = "SourceRef", required = false)
	private String sourceRef;

	public Results() {
		super();
	}

	public Results(Long cmdID) {
		super(cmdID);
	}

	public Results(Long cmdID, Cred cred, Meta meta) {
		super(cmdID, cred, meta);
	}

	@Override
	public String getCommandName() {
		return "Results";
	}

	public String getCmdRef() {
		return this.cmdRef;
	}

	public void setCmdRef(String cmdRef) {
		this.cmdRef = cmdRef;
	}

	public String getMsgRef() {
		return this.msgRef;
	}

	public void setMsgRef(String msgRef) {
		this.msgRef = msgRef;
	}

	public String getTargetRef() {
		return this.targetRef;
	}

	public void setTargetRef(String targetRef) {
		this.targetRef = targetRef;
	}

	public String getSourceRef() {
		return this.sourceRef;
	}

	public void setSourceRef(String sourceRef) {
		this.sourceRef = sourceRef;
	}

	/**
	 * CmdRef, TargetRef and SourceRef are appended without null checks, whereas MsgRef and Meta
	 * are added only when present.
	 */
	public Node toNode(Document doc) {
		Node root = doc.createElement("Results");
		root.appendChild(doc.createElement("CmdID")).setTextContent(this.cmdID.toString());
		if (null != this.msgRef) {
			root.appendChild(doc.createElement("MsgRef")).setTextContent(this.msgRef);
		}
		root.appendChild(doc.createElement("CmdRef")).setTextContent(this.cmdRef);
		if (null != this.meta) {
			root.appendChild(this.meta.toNode(doc));
		}
		root.appendChild(doc.createElement("TargetRef")).setTextContent(this.targetRef);
		root.appendChild(doc.createElement("SourceRef")).setTextContent(this.sourceRef);
		for (Item item : this.items) {
			root.appendChild(item.toNode(doc));
		}
		return root;
	}

	public void toXml(AbstractXmlWriter serializer) throws IOException {
		serializer.startTag("SYNCML:SYNCML1.2", "Results");
		XmlUtil.createTag(serializer, "SYNCML:SYNCML1.2", "CmdID", this.cmdID.toString());
		// MsgRef is skipped when null. CmdRef is checked as well here, so toXml omits it when
		// unset.
		if (null != this.msgRef) {
			XmlUtil.createTag(serializer, "SYNCML:SYNCML1.2", "MsgRef", this.msgRef);
		}
		if (null != this.cmdRef) {
			XmlUtil.createTag(serializer, "SYNCML:SYNCML1.2", "CmdRef", this.cmdRef);
		}
		if (null != this.meta) {
			this.meta.toXml(serializer);
		}
		// TargetRef and SourceRef are written even when their fields are null.
		XmlUtil.createTag(serializer, "SYNCML:SYNCML1.2", "TargetRef", this.targetRef);
		XmlUtil.createTag(serializer, "SYNCML:SYNCML1.2", "SourceRef", this.sourceRef);
		// Items come last, after every reference element, in list order.
		for (Item item : this.items) {
			item.toXml(serializer);
		}
		serializer.endTag();
	}
}
