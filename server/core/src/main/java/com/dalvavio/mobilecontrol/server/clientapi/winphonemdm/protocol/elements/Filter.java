/*
 * Models the Filter of a Search command: a Meta, an optional Field and Record, and optional
 * FilterType text. Simple XML binds the fields from incoming XML. toNode and toXml write the parts
 * that are present in a fixed order: Meta, Field, Record, FilterType. Field and Record are written
 * by their own toNode and toXml.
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
 * Specifies which type of objects are to be browsed by the Search command.
 */
@Root(name = "Filter", strict = false)
public class Filter implements XMLElement, Serializable {
	private static final long serialVersionUID = 1L;
	
	/**
	 * Meta is the only part required when parsing. The other fields stay null when absent, and
	 * both writers then skip them.
	 */
	@Element(name = "Meta")
	private Meta meta;
	@Element(name = "Field", required = false)
	private Field field;
	@Element(name = "Record", required = false)
	private Record record;
	@Element(name = "FilterType", required = false)
	private String filterType;
	
	public Filter() {
		this(null, null, null, null);
	}
	
	public Filter(Meta meta) {
		this(meta, null, null, null);
	}
	
	public Filter(Meta meta, Field field, Record record, String filterType) {
		this.meta = meta;
		this.field = field;
		this.record = record;
		this.filterType = filterType;
	}
	
	public Meta getMeta() {
		return meta;
	}
	
	public void setMeta(Meta meta) {
		this.meta = meta;
	}
	
	public Field getField() {
		return field;
	}
	
	public void setField(Field field) {
		this.field = field;
	}
	
	public Record getRecord() {
		return record;
	}
	
	public void setRecord(Record record) {
		this.record = record;
	}
	
	public String getFilterType() {
		return filterType;
	}
	
	public void setFilterType(String filterType) {
		this.filterType = filterType;
	}
	
	@Override
	public Node toNode(Document doc) {
		Node root = doc.createElement(ElementName.FILTER);
		Node node;
		
		// meta is dereferenced here without a check, so this path needs a non-null Meta, for
		// example one set through Filter(Meta) or setMeta.
		node = meta.toNode(doc);
		root.appendChild(node);
		
		if(field != null) {
			node = field.toNode(doc);
			root.appendChild(node);
		}
		
		if(record != null) {
			node = record.toNode(doc);
			root.appendChild(node);
		}
		
		// FilterType is plain text, so it is wrapped in its own element instead of being
		// delegated.
		if(filterType != null) {
			node = doc.createElement(ElementName.FILTERTYPE);
			node.setTextContent(filterType);
			root.appendChild(node);
		}
		
		return root;
	}
	
	@Override
	public void toXml(AbstractXmlWriter serializer) throws IOException {
		serializer.startTag(ElementName.NAMESPACE_SYNCML, ElementName.FILTER);
		
		// A null Meta is skipped on this path, so toXml accepts a Filter from the no-argument
		// constructor.
		if(meta != null) {
			meta.toXml(serializer);
		}
		if(field != null) {
			field.toXml(serializer);
		}
		if(record != null) {
			record.toXml(serializer);
		}
		
		if(filterType != null) {
			XmlUtil.createTag(serializer, ElementName.NAMESPACE_SYNCML, ElementName.FILTERTYPE, filterType);
		}
		
		serializer.endTag();
	}
}
