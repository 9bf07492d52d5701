/*
 * Declares the two output forms each protocol element provides: a DOM node built in a given
 * document, and a stream through a kXML writer.
 */
package com.dalvavio.mobilecontrol.server.clientapi.winphonemdm.protocol.elements;

import java.io.IOException;

import org.kxml.io.AbstractXmlWriter;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

public interface XMLElement {
    Node toNode(Document doc);

    void toXml(AbstractXmlWriter serializer) throws IOException;
}
