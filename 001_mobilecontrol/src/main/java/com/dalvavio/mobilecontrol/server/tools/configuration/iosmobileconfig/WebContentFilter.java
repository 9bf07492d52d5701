package com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Payload of type com.apple.webcontent-filter: the Safari web content filter: blocked URLs or the only bookmarks allowed.
 */
public class WebContentFilter extends KeyedPayload {

	public static final String PAYLOAD_TYPE = "com.apple.webcontent-filter";

	@Override
	protected String getSupportedPayloadType() {
		return PAYLOAD_TYPE;
	}

	public String[] getBlacklistedURLs() { return strings("BlacklistedURLs"); }

	/**
	 * @return the allowed bookmarks, each as URL, bookmark path and title, or null
	 */
	public List<String[]> getWhitelistedBooksmarkList() {
		NSArray bookmarks = array("WhitelistedBookmarks");
		if (bookmarks == null) {
			return null;
		}
		List<String[]> list = new ArrayList<>();
		for (NSObject bookmark : bookmarks.getArray()) {
			NSDictionary dict = (NSDictionary) bookmark;
			list.add(new String[] { text(dict.objectForKey("URL")), text(dict.objectForKey("BookmarkPath")), text(dict.objectForKey("Title")) });
		}
		return list;
	}

	private static String text(NSObject value) {
		return value == null ? null : value.toString();
	}
}
