/*
 * Wraps the single Meta element of a SyncML Chal and writes it as a DOM node or through a kxml
 * writer.
 */
package com.dalvavio.mobilecontrol.server.clientapi.winphonemdm.protocol.elements;

import java.io.IOException;
import java.io.Serializable;

import org.kxml.io.AbstractXmlWriter;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

@Root(name="Chal", strict=false)
public class Chal implements XMLElement, Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Required when parsing, but the no-argument constructor leaves it null, and both writers call
     * into it, so set a Meta before serializing.
     */
    @Element(name="Meta") private Meta meta;

    public Chal() {
        this(null);
    }

    public Chal(Meta meta) {
        this.meta = meta;
    }

    public Meta getMeta() {
        return meta;
    }

    public void setMeta(Meta meta) {
        this.meta = meta;
    }

    @Override
    public Node toNode(Document doc) {
        Node root = doc.createElement("Chal");
        root.appendChild(meta.toNode(doc));
        return root;
    }
    
	@Override
	public void toXml(AbstractXmlWriter serializer) throws IOException {
		// open command
		serializer.startTag("SYNCML:SYNCML1.2", "Chal");
		meta.toXml(serializer);
		serializer.endTag();
	}
    
}
