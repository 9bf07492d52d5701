/*
 * Holds the optional metadata of a protocol element and turns it into XML in two ways: toNode
 * builds a DOM subtree for a given Document, and toXml streams the same content to a kXML writer.
 * The Simple XML annotations map a parsed Meta element onto the fields. Both writers check each
 * field for null, skip it when null, and emit the children in one fixed order: Format, Type, Mark,
 * Size, Anchor, Version, NextNonce, MaxMsgSize, MaxObjSize, each EMI, then Mem. Anchor and Mem
 * render themselves, so the caller's Document or writer is passed down to them.
 */
package com.dalvavio.mobilecontrol.server.clientapi.winphonemdm.protocol.elements;

import java.io.IOException;
import java.io.Serializable;
import java.util.List;

import org.kxml.io.AbstractXmlWriter;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * With strict = false, parsing skips child elements that have no matching field instead of
 * failing.
 */
@Root(name = "Meta", strict = false)
public class Meta implements XMLElement, Serializable {

	private static final long serialVersionUID = 1L;

	public static final String FORMAT_CHR = "chr";

	/**
	 * Every mapped field is optional and lives in the syncml:metinf namespace, so a parsed Meta
	 * may leave any of them null. On output, null means the element is omitted.
	 */
	@Element(name = "Format", required = false)
	@Namespace(reference = "syncml:metinf")
	private String format;

	@Element(name = "Type", required = false)
	@Namespace(reference = "syncml:metinf")
	private String type;

	@Element(name = "Mark", required = false)
	@Namespace(reference = "syncml:metinf")
	private String mark;

	/**
	 * Numeric fields are boxed Long so that an absent element stays null rather than zero. On
	 * output they are written as decimal text, so 512L becomes "512".
	 */
	@Element(name = "Size", required = false)
	@Namespace(reference = "syncml:metinf")
	private Long size;

	@Element(name = "Anchor", required = false)
	@Namespace(reference = "syncml:metinf")
	private Anchor anchor;

	@Element(name = "Version", required = false)
	@Namespace(reference = "syncml:metinf")
	private String version;

	@Element(name = "NextNonce", required = false)
	@Namespace(reference = "syncml:metinf")
	private String nextNonce;

	@Element(name = "MaxMsgSize", required = false)
	@Namespace(reference = "syncml:metinf")
	private Long maxMsgSize;

	@Element(name = "MaxObjSize", required = false)
	@Namespace(reference = "syncml:metinf")
	private Long maxObjSize;

	/**
	 * Inline list: each EMI child is its own sibling element with no wrapping list element. On
	 * output each string becomes one EMI element, in list order.
	 */
	@ElementList(name = "EMI", required = false, inline = true, entry = "EMI")
	@Namespace(reference = "syncml:metinf")
	private List<String> emi;

	@Element(name = "Mem", required = false)
	@Namespace(reference = "syncml:metinf")
	private Mem mem;

	public String getFormat() {
		return this.format;
	}

	public void setFormat(String format) {
		this.format = format;
	}

	public String getType() {
		return this.type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getMark() {
		return this.mark;
	}

	public void setMark(String mark) {
		this.mark = mark;
	}

	public Long getSize() {
		return this.size;
	}

	public void setSize(Long size) {
		this.size = size;
	}

	public Anchor getAnchor() {
		return this.anchor;
	}

	public void setAnchor(Anchor anchor) {
		this.anchor = anchor;
	}

	public String getVersion() {
		return this.version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getNextNonce() {
		return this.nextNonce;
	}

	public void setNextNonce(String nextNonce) {
		this.nextNonce = nextNonce;
	}

	public Long getMaxMsgSize() {
		return this.maxMsgSize;
	}

	public void setMaxMsgSize(Long maxMsgSize) {
		this.maxMsgSize = maxMsgSize;
	}

	public Long getMaxObjSize() {
		return this.maxObjSize;
	}

	public void setMaxObjSize(Long maxObjSize) {
		this.maxObjSize = maxObjSize;
	}

	public List<String> getEmi() {
		return this.emi;
	}

	public void setEmi(List<String> emi) {
		this.emi = emi;
	}

	public Mem getMem() {
		return this.mem;
	}

	public void setMem(Mem mem) {
		this.mem = mem;
	}

	/**
	 * The Meta root is built with createElement, so it carries no namespace, while each simple
	 * child is created with createElementNS in syncml:metinf. The node is not attached to doc; the
	 * caller appends the returned node.
	 */
	public Node toNode(Document doc) {
		Node root = doc.createElement("Meta");
		if (null != this.format) {
			Node child = doc.createElementNS("syncml:metinf", "Format");
			child.setTextContent(this.format);
			root.appendChild(child);
		}
		if (null != this.type) {
			Node child = doc.createElementNS("syncml:metinf", "Type");
			child.setTextContent(this.type);
			root.appendChild(child);
		}
		if (null != this.mark) {
			Node child = doc.createElementNS("syncml:metinf", "Mark");
			child.setTextContent(this.mark);
			root.appendChild(child);
		}
		if (null != this.size) {
			Node child = doc.createElementNS("syncml:metinf", "Size");
			child.setTextContent(this.size.toString());
			root.appendChild(child);
		}
		if (null != this.anchor) {
			// Anchor builds its own element, so its name and namespace come from Anchor.toNode.
			Node child = this.anchor.toNode(doc);
			root.appendChild(child);
		}
		if (null != this.version) {
			Node child = doc.createElementNS("syncml:metinf", "Version");
			child.setTextContent(this.version);
			root.appendChild(child);
		}
		if (null != this.nextNonce) {
			Node child = doc.createElementNS("syncml:metinf", "NextNonce");
			child.setTextContent(this.nextNonce);
			root.appendChild(child);
		}
		if (null != this.maxMsgSize) {
			Node child = doc.createElementNS("syncml:metinf", "MaxMsgSize");
			child.setTextContent(this.maxMsgSize.toString());
			root.appendChild(child);
		}
		if (null != this.maxObjSize) {
			Node child = doc.createElementNS("syncml:metinf", "MaxObjSize");
			child.setTextContent(this.maxObjSize.toString());
			root.appendChild(child);
		}
		if (null != this.emi) {
			for (String emiStr : this.emi) {
				Node child = doc.createElementNS("syncml:metinf", "EMI");
				child.setTextContent(emiStr);
				root.appendChild(child);
			}
		}
		if (null != this.mem) {
			Node child = this.mem.toNode(doc);
			root.appendChild(child);
		}
		return root;
	}

	/**
	 * Opens Meta in the SYNCML:SYNCML1.2 namespace and writes each present field through
	 * XmlUtil.createTag in syncml:metinf. The final endTag closes Meta, so nested Anchor and Mem
	 * output must leave their own tags balanced.
	 */
	public void toXml(AbstractXmlWriter serializer) throws IOException {
		serializer.startTag("SYNCML:SYNCML1.2", "Meta");
		if (null != this.format) {
			XmlUtil.createTag(serializer, "syncml:metinf", "Format", this.format);
		}
		if (null != this.type) {
			XmlUtil.createTag(serializer, "syncml:metinf", "Type", this.type);
		}
		if (null != this.mark) {
			XmlUtil.createTag(serializer, "syncml:metinf", "Mark", this.mark);
		}
		if (null != this.size) {
			XmlUtil.createTag(serializer, "syncml:metinf", "Size", this.size.toString());
		}
		if (null != this.anchor) {
			this.anchor.toXml(serializer);
		}
		if (null != this.version) {
			XmlUtil.createTag(serializer, "syncml:metinf", "Version", this.version);
		}
		if (null != this.nextNonce) {
			XmlUtil.createTag(serializer, "syncml:metinf", "NextNonce", this.nextNonce);
		}
		if (null != this.maxMsgSize) {
			XmlUtil.createTag(serializer, "syncml:metinf", "MaxMsgSize", this.maxMsgSize.toString());
		}
		if (null != this.maxObjSize) {
			XmlUtil.createTag(serializer, "syncml:metinf", "MaxObjSize", this.maxObjSize.toString());
		}
		// A null list and an empty list both produce no EMI element; each entry is passed to
		// createTag as it is.
		if (null != this.emi) {
			for (String emiStr : this.emi) {
				XmlUtil.createTag(serializer, "syncml:metinf", "EMI", emiStr);
			}
		}
		if (null != this.mem) {
			this.mem.toXml(serializer);
		}
		serializer.endTag();
	}
}
