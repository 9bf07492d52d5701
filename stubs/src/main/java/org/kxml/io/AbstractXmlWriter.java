// Stand-in for kXML 1's org.kxml.io.AbstractXmlWriter (kXML 1 is served by no registry): the members the project
// calls. A character writer that also takes element events; subclasses write them as XML text or as WBXML.
package org.kxml.io;

import java.io.IOException;
import java.io.Writer;

public abstract class AbstractXmlWriter extends Writer {

	/** Opens an element in the given namespace (null: the namespace of the enclosing element). */
	public abstract void startTag(String namespace, String name) throws IOException;

	/** Closes the element opened last. */
	public abstract void endTag() throws IOException;

	/** Writes character content of the current element (escaped as the output format needs). */
	@Override
	public void write(String text) throws IOException {
		write(text.toCharArray(), 0, text.length());
	}
}
