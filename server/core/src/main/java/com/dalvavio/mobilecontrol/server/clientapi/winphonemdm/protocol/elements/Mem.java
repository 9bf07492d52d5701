/*
 * Describes device memory as free memory, free IDs and a shared-memory flag, all in the
 * syncml:metinf namespace rather than the SyncML one. Simple XML binds the three children on
 * parse. toNode and toXml write SharedMem only when the flag is set, then FreeMem and FreeID. Like
 * Item's MoreData, SharedMem is an empty marker stored as an Object and exposed as a boolean
 * through isSharedMem and setSharedMem.
 */
package com.dalvavio.mobilecontrol.server.clientapi.winphonemdm.protocol.elements;

import java.io.IOException;
import java.io.Serializable;

import org.kxml.io.AbstractXmlWriter;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Describes the memory state of a device: free memory, free IDs and whether the memory is shared.
 */
@Root(name = "Mem", strict = false)
@Namespace(reference = ElementName.NAMESPACE_SYNCML_METINF)
public class Mem implements XMLElement, Serializable {
	private static final long serialVersionUID = 1L;
	
	/**
	 * Non-null means the memory is shared. The object's value is never read.
	 */
	@Element(name = "SharedMem", required = false)
	@Namespace(reference = ElementName.NAMESPACE_SYNCML_METINF)
	private Object sharedMem;
	/**
	 * FreeMem and FreeID are required on parse, and both writers dereference them. They must be
	 * set before serializing, because the no-argument constructor leaves them null.
	 */
	@Element(name = "FreeMem")
	@Namespace(reference = ElementName.NAMESPACE_SYNCML_METINF)
	private Long freeMem;
	@Element(name = "FreeID")
	@Namespace(reference = ElementName.NAMESPACE_SYNCML_METINF)
	private Long freeID;
	
	public Mem() {
		this(false, null, null);
	}
	
	public Mem(Long freeMem, Long freeID) {
		this(false, freeMem, freeID);
	}
	
	public Mem(boolean sharedMem, Long freeMem, Long freeID) {
		this.freeMem = freeMem;
		this.freeID = freeID;
		// The setter turns the boolean into the marker object; false gives null.
		this.setSharedMem(sharedMem);
	}
	
	/**
	 * Reports presence only, so it is true for any non-null marker.
	 */
	public boolean isSharedMem() {
		if(sharedMem != null) {
			return true;
		} else {
			return false;
		}
	}
	
	public void setSharedMem(boolean sharedMem) {
		if(sharedMem) {
			this.sharedMem = new Object();
		} else {
			this.sharedMem = null;
		}
	}
	
	public Long getFreeMem() {
		return freeMem;
	}
	
	public void setFreeMem(Long freeMem) {
		this.freeMem = freeMem;
	}
	
	public Long getFreeID() {
		return freeID;
	}
	
	public void setFreeID(Long freeID) {
		this.freeID = freeID;
	}
	
	@Override
	public Node toNode(Document doc) {
		Node root = doc.createElement(ElementName.MEM);
		Node child;
		
		if(sharedMem != null) {
			// The children are created with createElementNS, so in the DOM they carry the metinf
			// namespace.
			child = doc.createElementNS(ElementName.NAMESPACE_SYNCML_METINF, ElementName.SHAREDMEM);
			root.appendChild(child);
		}
		
		child = doc.createElementNS(ElementName.NAMESPACE_SYNCML_METINF, ElementName.FREEMEM);
		// A Long becomes decimal text; for example, 1024 is written as "1024".
		child.setTextContent(freeMem.toString());
		root.appendChild(child);
		
		child = doc.createElementNS(ElementName.NAMESPACE_SYNCML_METINF, ElementName.FREEID);
		child.setTextContent(freeID.toString());
		root.appendChild(child);
		
		return root;
	}
	
	@Override
	public void toXml(AbstractXmlWriter serializer) throws IOException {
		// On this path the Mem element itself is opened in the metinf namespace, as are all three
		// children.
		serializer.startTag(ElementName.NAMESPACE_SYNCML_METINF, ElementName.MEM);
		
		if(sharedMem != null) {
			// The empty SharedMem tag is the whole signal; no value goes with it.
			XmlUtil.createTag(serializer, ElementName.NAMESPACE_SYNCML_METINF, ElementName.SHAREDMEM, null);
		}
		
		XmlUtil.createTag(serializer, ElementName.NAMESPACE_SYNCML_METINF, ElementName.FREEMEM, freeMem.toString());
		XmlUtil.createTag(serializer, ElementName.NAMESPACE_SYNCML_METINF, ElementName.FREEID, freeID.toString());
		
		serializer.endTag();
	}
}
