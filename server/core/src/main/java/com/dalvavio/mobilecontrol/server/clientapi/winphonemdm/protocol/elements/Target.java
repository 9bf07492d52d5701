/*
 * Models a SyncML Target address: a required LocURI plus an optional LocName and Filter. Both
 * serializers write LocURI every time and add LocName and Filter only when they are non-null.
 * Filter serializes itself through its own toNode and toXml.
 */
package com.dalvavio.mobilecontrol.server.clientapi.winphonemdm.protocol.elements;

import java.io.IOException;
import java.io.Serializable;

import org.kxml.io.AbstractXmlWriter;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

@Root(name = "Target", strict = false)
public class Target implements XMLElement, Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Required on read; both writers always emit it, and it is empty when the value is null.
     */
    @Element(name = "LocURI")
    private String locURI;

    @Element(name = "LocName", required = false)
    private String locName;

    @Element(name = "Filter", required = false)
    private Filter filter;

    public Target() {
        this(null, null, null);
    }

    public Target(String locURI) {
        this(locURI, null, null);
    }

    /**
     * Every other constructor delegates here, so unset parts stay null and are skipped on output.
     */
    public Target(String locURI, String locName, Filter filter) {
        this.locURI = locURI;
        this.locName = locName;
        this.filter = filter;
    }

    public String getLocURI() {
        return locURI;
    }

    public void setLocURI(String locURI) {
        this.locURI = locURI;
    }

    public String getLocName() {
        return locName;
    }

    public void setLocName(String locName) {
        this.locName = locName;
    }

    public Filter getFilter() {
        return filter;
    }

    public void setFilter(Filter filter) {
        this.filter = filter;
    }

    @Override
    public Node toNode(Document doc) {
        Node root = doc.createElement("Target");
        // setTextContent(null) leaves LocURI empty rather than failing.
        root.appendChild(doc.createElement("LocURI")).setTextContent(locURI);
        if (locName != null) {
            root.appendChild(doc.createElement("LocName")).setTextContent(locName);
        }
        if (filter != null) {
            root.appendChild(filter.toNode(doc));
        }
        return root;
    }

    @Override
    public void toXml(AbstractXmlWriter serializer) throws IOException {
        // Writes the same children in the same order as toNode, in the SYNCML:SYNCML1.2 namespace.
        serializer.startTag("SYNCML:SYNCML1.2", "Target");
        XmlUtil.createTag(serializer, "SYNCML:SYNCML1.2", "LocURI", locURI);
        if (locName != null) {
            XmlUtil.createTag(serializer, "SYNCML:SYNCML1.2", "LocName", locName);
        }
        if (filter != null) {
            filter.toXml(serializer);
        }
        serializer.endTag();
    }

}
