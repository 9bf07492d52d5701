/*
 * Represents one Item of a command: optional Source, Target, SourceParent, TargetParent, Meta and
 * Data, plus a MoreData flag. Simple XML fills the fields on parse, and the constructors cover
 * common shapes such as a Target with Data, optionally with a format. toNode and toXml write only
 * the parts that are present, both in the same order: Source before Target, even though the fields
 * are declared Target first, then SourceParent, TargetParent, Meta, Data, and finally an empty
 * MoreData element.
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
 * Encapsulates a group of properties specific to an object in the management tree being managed.
 */
@Root(name = "Item", strict = false)
public class Item implements XMLElement, Serializable {
	private static final long serialVersionUID = 1L;
	
	@Element(name = ElementName.TARGET, required = false)
	private Target target;
	@Element(name = ElementName.SOURCE, required = false)
	private Source source;
	@Element(name = ElementName.SOURCEPARENT, required = false)
	private SourceParent sourceParent;
	@Element(name = ElementName.TARGETPARENT, required = false)
	private TargetParent targetParent;
	@Element(name = ElementName.META, required = false)
	private Meta meta;
	@Element(name = ElementName.DATA, required = false)
	private Data data;
	/**
	 * MoreData is an empty marker element, so it is held as an Object whose presence alone means
	 * true. The object's value is never read; hasMoreData and setMoreData convert between it and a
	 * boolean.
	 */
	@Element(name = ElementName.MOREDATA, required = false)
	private Object moreData;
	
	public Item() {
		this(null, null, null, null, null, null, false);
	}
	
	public Item(Source source) {
		this(null, source, null, null, null, null, false);
	}
	
	public Item(Target target) {
		this(target, null, null, null, null, null, false);
	}
	
	public Item(Target target, Data data) {
		this(target, null, null, null, null, data, false);
	}
	
	/**
	 * Creates a new Meta with only the format set and attaches it, replacing the null meta passed
	 * to the main constructor.
	 */
	public Item(Target target, Data data, String format) {
		this(target, null, null, null, null, data, false);
		Meta m = new Meta();
		m.setFormat(format);
		setMeta(m);
	}
	
	public Item(Target target, Source source, SourceParent sourceParent, TargetParent targetParent, Meta meta, Data data, boolean moreData) {
		this.target = target;
		this.source = source;
		this.sourceParent = sourceParent;
		this.targetParent = targetParent;
		this.meta = meta;
		this.data = data;
		// Goes through the setter so that the boolean is turned into the marker object.
		this.setMoreData(moreData);
	}
	
	
	public Target getTarget() {
		return target;
	}
	
	public void setTarget(Target target) {
		this.target = target;
	}
	
	public Source getSource() {
		return source;
	}
	
	public void setSource(Source source) {
		this.source = source;
	}
	
	public SourceParent getSourceParent() {
		return sourceParent;
	}
	
	public void setSourceParent(SourceParent sourceParent) {
		this.sourceParent = sourceParent;
	}
	
	public TargetParent getTargetParent() {
		return targetParent;
	}
	
	public void setTargetParent(TargetParent targetParent) {
		this.targetParent = targetParent;
	}
	
	public Meta getMeta() {
		return meta;
	}
	
	public void setMeta(Meta meta) {
		this.meta = meta;
	}
	
	public Data getData() {
		return data;
	}
	
	public void setData(Data data) {
		this.data = data;
	}
	
	/**
	 * Returns true whenever the marker is non-null.
	 */
	public boolean hasMoreData() {
		if(moreData != null) {
			return true;
		}
		return false;
	}
	
	/**
	 * Passing false clears the marker, so neither writer emits MoreData.
	 */
	public void setMoreData(boolean moreData) {
		if(moreData) {
			this.moreData = new Object();
		} else {
			this.moreData = null;
		}
	}
	
	@Override
	public Node toNode(Document doc) {
		Node root = doc.createElement(ElementName.ITEM);
		Node node;
		
		// Source comes before Target here and in toXml. If the order changes, change both methods
		// together.
		if(source != null) {
			node = source.toNode(doc);
			root.appendChild(node);
		}

		if(target != null) {
			node = target.toNode(doc);
			root.appendChild(node);
		}
		
		if(sourceParent != null) {
			node = sourceParent.toNode(doc);
			root.appendChild(node);
		}
		
		if(targetParent != null) {
			node = targetParent.toNode(doc);
			root.appendChild(node);
		}
		
		if(meta != null) {
			node = meta.toNode(doc);
			root.appendChild(node);
		}
		
		if(data != null) {
			node = data.toNode(doc);
			root.appendChild(node);
		}
		
		// Written as an empty element that carries no text.
		if(moreData != null) {
			node = doc.createElement(ElementName.MOREDATA);
			root.appendChild(node);
		}
		
		return root;
	}
	
	@Override
	public void toXml(AbstractXmlWriter serializer) throws IOException {
		serializer.startTag(ElementName.NAMESPACE_SYNCML, ElementName.ITEM);
		
		if(source != null) {
			source.toXml(serializer);
		}
		
		if(target != null) {
			target.toXml(serializer);
		}
		
		if(sourceParent != null) {
			sourceParent.toXml(serializer);
		}
		
		if(targetParent != null) {
			targetParent.toXml(serializer);
		}
		
		if(meta != null) {
			meta.toXml(serializer);
		}
		
		if(data != null) {
			data.toXml(serializer);
		}
		
		if(moreData != null) {
			XmlUtil.createTag(serializer, ElementName.MOREDATA);
		}
		
		// endTag closes the Item opened above. Each child writer must balance its own tags for
		// this call to close the right element.
		serializer.endTag();
	}
}
