/*
 * Holds the Last and Next anchor strings under the syncml:metinf namespace and writes them as an
 * Anchor element, either as DOM nodes or through a kxml writer.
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

@Root(name="Anchor", strict=false)
@Namespace(reference="syncml:metinf")
public class Anchor implements XMLElement, Serializable {
    
    private static final long serialVersionUID = 1L;
    /**
     * Last is optional when parsing and is written only when non-null; Next is required by Simple
     * XML and is always written.
     */
    @Element(name="Last", required=false) 
    @Namespace(reference="syncml:metinf") 
    private String last;
    @Element(name="Next") 
    @Namespace(reference="syncml:metinf") 
    private String next;

    public Anchor() {
        this(null, null);
    }
    
    public Anchor(String next) {
        this(null, next);
    }
    
    public Anchor(String last, String next) {
        this.last = last;
        this.next = next;
    }

    public String getLast() {
        return last;
    }

    public void setLast(String last) {
        this.last = last;
    }

    public String getNext() {
        return next;
    }

    public void setNext(String next) {
        this.next = next;
    }

    @Override
    public Node toNode(Document doc) {
    	// The Anchor node itself is created without a namespace, while both of its children carry
    	// syncml:metinf.
    	Node root=doc.createElement("Anchor");
        if (last != null) {
            Node child=doc.createElementNS("syncml:metinf", "Last");
            child.setTextContent(last);
        	root.appendChild(child);
        }
        Node child=doc.createElementNS("syncml:metinf", "Next");
        child.setTextContent(next);
        root.appendChild(child);
        return root;
    }
    
	@Override
	public void toXml(AbstractXmlWriter serializer) throws IOException {
		// open command
		serializer.startTag("SYNCML:SYNCML1.2", "Anchor");
		if (last != null) {
			XmlUtil.createTag(serializer, "syncml:metinf", "Last", last);
		}
		XmlUtil.createTag(serializer, "syncml:metinf", "Next", next);
		serializer.endTag();
	}
    
}
