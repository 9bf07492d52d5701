/*
 * Models a SyncML TargetParent element that holds one LocURI, read by Simple XML and written as a
 * DOM node or through a kXML writer.
 */
package com.dalvavio.mobilecontrol.server.clientapi.winphonemdm.protocol.elements;

import java.io.IOException;
import java.io.Serializable;

import org.kxml.io.AbstractXmlWriter;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

@Root(name = "TargetParent", strict = false)
public class TargetParent implements XMLElement, Serializable{

    private static final long serialVersionUID = 1L;
    
    /**
     * Required on read; the writers emit it even when it is null, as an empty element.
     */
    @Element(name = "LocURI")
    private String locURI;
    
    public TargetParent() {
        this(null);
    }
    
    public TargetParent(String locURI) {
        this.locURI = locURI;
    }
    
    public String getLocURI() {
        return locURI;
    }
    
    public void setLocURI(String locURI) {
        this.locURI = locURI;
    }

    @Override
    public Node toNode(Document doc) {
        Node root = doc.createElement("TargetParent");
        // The element has no namespace here, while toXml writes it in SYNCML:SYNCML1.2.
        root.appendChild(doc.createElement("LocURI")).setTextContent(locURI);
        return root;
    }

    @Override
    public void toXml(AbstractXmlWriter serializer) throws IOException {
        serializer.startTag("SYNCML:SYNCML1.2", "TargetParent");
        // A null locURI gives an empty LocURI element because createTag skips the write.
        XmlUtil.createTag(serializer, "SYNCML:SYNCML1.2", "LocURI", locURI);
        serializer.endTag();
    }

}
