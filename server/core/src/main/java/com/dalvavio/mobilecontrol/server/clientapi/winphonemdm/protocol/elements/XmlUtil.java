/*
 * Holds static helpers that write a simple text element through a kXML writer; the shorter
 * overloads delegate to the four-argument form.
 */
package com.dalvavio.mobilecontrol.server.clientapi.winphonemdm.protocol.elements;

import java.io.IOException;

import org.kxml.io.AbstractXmlWriter;

public class XmlUtil {

    public static void createTag(AbstractXmlWriter serializer, String namespace, String tag, String text)
            throws IOException {
        serializer.startTag(namespace, tag);
        // Skipping the write for null produces an empty element, for example <Final/> when text is
        // null.
        if (text != null) {
            serializer.write(text);
        }
        serializer.endTag();
    }

    /**
     * Passes a null namespace, so the tag is written without the SyncML namespace reference.
     */
    public static void createTag(AbstractXmlWriter serializer, String tag, String text) throws IOException {
        createTag(serializer, null, tag, text);
    }

    public static void createTag(AbstractXmlWriter serializer, String tag) throws IOException {
        createTag(serializer, null, tag, null);
    }
}
