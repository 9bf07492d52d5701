// Stand-in for kXML 1's org.kxml.io.XmlWriter (kXML 1 is served by no registry): the members the project calls.
// Writes element events as XML text to a Writer; an element's namespace is declared as its default namespace
// (xmlns) where it differs from the enclosing one. Elements without content are written as empty-element tags.
package org.kxml.io;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayDeque;
import java.util.Deque;

public class XmlWriter extends AbstractXmlWriter {

	private final Writer writer;
	private final Deque<String[]> open = new ArrayDeque<>();
	private boolean pending;

	public XmlWriter(Writer writer) {
		this.writer = writer;
	}

	@Override
	public void startTag(String namespace, String name) throws IOException {
		completePending();
		String current = open.isEmpty() ? null : open.peek()[0];
		String ns = namespace == null ? current : namespace;
		writer.write('<');
		writer.write(name);
		if (ns != null && !ns.equals(current)) {
			writer.write(" xmlns=\"");
			escape(ns, true);
			writer.write('"');
		}
		open.push(new String[] { ns, name });
		pending = true;
	}

	@Override
	public void endTag() throws IOException {
		String[] element = open.pop();
		if (pending) {
			writer.write("/>");
			pending = false;
		}
		else {
			writer.write("</");
			writer.write(element[1]);
			writer.write('>');
		}
	}

	@Override
	public void write(char[] buf, int off, int len) throws IOException {
		completePending();
		escape(new String(buf, off, len), false);
	}

	private void completePending() throws IOException {
		if (pending) {
			writer.write('>');
			pending = false;
		}
	}

	private void escape(String text, boolean attribute) throws IOException {
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '&': writer.write("&amp;"); break;
			case '<': writer.write("&lt;"); break;
			case '>': writer.write("&gt;"); break;
			case '"': writer.write(attribute ? "&quot;" : "\""); break;
			default: writer.write(c);
			}
		}
	}

	@Override
	public void flush() throws IOException {
		completePending();
		writer.flush();
	}

	@Override
	public void close() throws IOException {
		flush();
		writer.close();
	}
}
