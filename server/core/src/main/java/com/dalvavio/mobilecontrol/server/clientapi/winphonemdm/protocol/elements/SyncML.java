/*
 * Represents the SyncML envelope that holds one header and one body and maps them in the
 * SYNCML:SYNCML1.2 namespace. Both parts are optional on read but must be non-null to serialize,
 * because toNode and toXml call straight into them.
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
 * The namespace reference puts the mapped elements in SYNCML:SYNCML1.2.
 */
@Root(name = "SyncML", strict = false)
@Namespace(reference = "SYNCML:SYNCML1.2")
public class SyncML implements XMLElement, Serializable {

    private static final long serialVersionUID = 1L;

    @Element(name = "SyncHdr", required = false)
    private SyncHdr syncHdr;

    @Element(name = "SyncBody", required = false)
    private SyncBody syncBody;

    public SyncML() {
        this(null, null);
    }

    public SyncML(SyncHdr syncHdr, SyncBody syncBody) {
        this.syncHdr = syncHdr;
        this.syncBody = syncBody;
    }

    public SyncHdr getSyncHdr() {
        return syncHdr;
    }

    public void setSyncHdr(SyncHdr syncHdr) {
        this.syncHdr = syncHdr;
    }

    public SyncBody getSyncBody() {
        return syncBody;
    }

    public void setSyncBody(SyncBody syncBody) {
        this.syncBody = syncBody;
    }

    @Override
    public Node toNode(Document doc) {
        Node root = doc.createElement("SyncML");
        // The header is always written before the body.
        root.appendChild(syncHdr.toNode(doc));
        root.appendChild(syncBody.toNode(doc));
        // Also makes root the document element, so pass a document that has no root yet; under DOM
        // rules a second document element is refused.
        doc.appendChild(root);
        return root;
    }

    @Override
    public void toXml(AbstractXmlWriter serializer) throws IOException {
        serializer.startTag("SYNCML:SYNCML1.2", "SyncML");
        syncHdr.toXml(serializer);
        syncBody.toXml(serializer);
        serializer.endTag();

    }

}
