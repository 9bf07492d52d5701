// Stand-in for kXML 1's org.kxml.wap.SyncMLWriter (kXML 1 is served by no registry): the members the project calls.
// Encodes element events as WBXML 1.2 with the SyncML token tables (code page 0: SyncML, code page 1: MetInf, chosen
// by the element's namespace); the public identifier "-//SYNCML//DTD SyncML <version>//EN" is carried in the string
// table, text as inline UTF-8 strings. getBytes() returns the document once the writer is closed.
package org.kxml.wap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;

import org.kxml.io.AbstractXmlWriter;

public class SyncMLWriter extends AbstractXmlWriter {

	private static final int SWITCH_PAGE = 0x00, END = 0x01, STR_I = 0x03, CONTENT = 0x40, FIRST_TAG = 0x05;

	private static final List<String> SYNCML_TAGS = Arrays.asList("Add", "Alert", "Archive", "Atomic", "Chal", "Cmd",
			"CmdID", "CmdRef", "Copy", "Cred", "Data", "Delete", "Exec", "Final", "Get", "Item", "Lang", "LocName",
			"LocURI", "Map", "MapItem", "Meta", "MsgID", "MsgRef", "NoResp", "NoResults", "Put", "Replace", "RespURI",
			"Results", "Search", "Sequence", "SessionID", "SftDel", "Source", "SourceRef", "Status", "Sync",
			"SyncBody", "SyncHdr", "SyncML", "Target", "TargetRef", "", "VerDTD", "VerProto", "NumberOfChanges",
			"MoreData", "Field", "Filter", "Record", "FilterType", "SourceParent", "TargetParent", "Move",
			"Correlator");

	private static final List<String> METINF_TAGS = Arrays.asList("Anchor", "EMI", "Format", "FreeID", "FreeMem",
			"Last", "Mark", "MaxMsgSize", "Mem", "MetInf", "Next", "NextNonce", "SharedMem", "Size", "Type", "Version",
			"MaxObjSize", "FieldLevel");

	private final ByteArrayOutputStream body = new ByteArrayOutputStream();
	private final String version;
	private final Deque<Integer> pages = new ArrayDeque<>();
	private int currentPage;
	private int pendingToken = -1;
	private byte[] bytes;

	public SyncMLWriter(String version) {
		this.version = version;
	}

	@Override
	public void startTag(String namespace, String name) throws IOException {
		completePending(true);
		int page = namespace == null ? (pages.isEmpty() ? 0 : pages.peek())
				: namespace.toLowerCase().contains("metinf") ? 1 : 0;
		int index = (page == 1 ? METINF_TAGS : SYNCML_TAGS).indexOf(name);
		if (index < 0 || name.isEmpty()) {
			throw new IOException("no SyncML WBXML token for element " + name);
		}
		if (page != currentPage) {
			body.write(SWITCH_PAGE);
			body.write(page);
			currentPage = page;
		}
		pages.push(page);
		pendingToken = FIRST_TAG + index;
	}

	@Override
	public void endTag() throws IOException {
		pages.pop();
		if (pendingToken >= 0) {
			completePending(false);
		}
		else {
			body.write(END);
		}
	}

	@Override
	public void write(char[] buf, int off, int len) throws IOException {
		completePending(true);
		body.write(STR_I);
		body.write(new String(buf, off, len).getBytes(StandardCharsets.UTF_8));
		body.write(0);
	}

	private void completePending(boolean content) {
		if (pendingToken >= 0) {
			body.write(content ? pendingToken | CONTENT : pendingToken);
			pendingToken = -1;
		}
	}

	@Override
	public void flush() {
		// the document is assembled on close
	}

	@Override
	public void close() throws IOException {
		if (bytes != null) {
			return;
		}
		byte[] publicId = ("-//SYNCML//DTD SyncML " + version + "//EN").getBytes(StandardCharsets.UTF_8);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(0x02); // WBXML 1.2
		out.write(0x00); // public identifier in the string table,
		out.write(0x00); // at index 0
		out.write(0x6A); // charset UTF-8 (MIBenum 106)
		writeMultiByte(out, publicId.length + 1);
		out.write(publicId);
		out.write(0);
		out.write(body.toByteArray());
		bytes = out.toByteArray();
	}

	private static void writeMultiByte(ByteArrayOutputStream out, int value) {
		int shift = 28;
		while (shift > 0 && (value >>> shift) == 0) {
			shift -= 7;
		}
		for (; shift > 0; shift -= 7) {
			out.write(0x80 | ((value >>> shift) & 0x7F));
		}
		out.write(value & 0x7F);
	}

	/** The WBXML document; available after close(). */
	public byte[] getBytes() {
		return bytes;
	}
}
