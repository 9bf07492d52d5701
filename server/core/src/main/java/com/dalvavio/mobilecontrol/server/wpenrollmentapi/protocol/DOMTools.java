package com.dalvavio.mobilecontrol.server.wpenrollmentapi.protocol;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * DOM helpers for reading the enrollment requests.
 */
final class DOMTools {

	private DOMTools() {
	}

	/**
	 * Parses the given XML text into a namespace aware document.
	 */
	static Document documentFromString(final String content) throws ParserConfigurationException, SAXException, IOException {
		final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		return factory.newDocumentBuilder().parse(new InputSource(new StringReader(content)));
	}

	/**
	 * The first descendant of parent with the given namespace and local name, in document order,
	 * or null if there is none.
	 */
	static Element getFirstElementByTagNameNS(final Element parent, final String namespaceURI, final String localName) {
		final NodeList nodes = parent.getElementsByTagNameNS(namespaceURI, localName);
		return nodes.getLength() == 0 ? null : (Element) nodes.item(0);
	}

	/**
	 * All descendants of parent with the given namespace and local name, in document order.
	 */
	static List<Element> getElementsByTagNameNS(final Element parent, final String namespaceURI, final String localName) {
		final NodeList nodes = parent.getElementsByTagNameNS(namespaceURI, localName);
		final List<Element> elements = new ArrayList<>(nodes.getLength());
		for (int i = 0; i < nodes.getLength(); i++) {
			elements.add((Element) nodes.item(i));
		}
		return elements;
	}

	/**
	 * The text content of the element (a null element throws NullPointerException).
	 */
	static String getElementText(final Element element) {
		return element.getTextContent();
	}
}
