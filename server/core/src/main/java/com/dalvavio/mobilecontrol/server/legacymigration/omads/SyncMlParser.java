/*
 * Extracts the credential type and data from one SyncML message with a SAX parse that uses this
 * object as its own handler. The callbacks share a text buffer and an inCred flag, so Type and
 * Data count only inside Cred. The getters give the values after parse returns, or null if none
 * was found; parse does not clear earlier results.
 */
package com.dalvavio.mobilecontrol.server.legacymigration.omads;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the credentials (Cred element of the SyncML header: Meta/Type and Data) from a SyncML
 * message.
 */
public class SyncMlParser extends DefaultHandler {

	private String credData;

	private String credType;

	private boolean inCred;

	private final StringBuilder text = new StringBuilder();

	public void parse(InputSource source) throws ParserConfigurationException, SAXException, IOException {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setNamespaceAware(true);
		// External general and parameter entities and external DTD loading are switched off, so
		// the parse does not read content from outside the message.
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		factory.newSAXParser().parse(source, this);
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		if ("Cred".equals(localName)) {
			inCred = true;
		}
		// The buffer is cleared at every start and end tag, so each end tag sees only the text
		// since the last tag.
		text.setLength(0);
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		if ("Cred".equals(localName)) {
			inCred = false;
		} else if (inCred && "Type".equals(localName)) {
			credType = text.toString().trim();
		} else if (inCred && "Data".equals(localName)) {
			credData = text.toString().trim();
		}
		text.setLength(0);
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		text.append(ch, start, length);
	}

	public String getCredData() {
		return credData;
	}

	public String getCredType() {
		return credType;
	}
}
