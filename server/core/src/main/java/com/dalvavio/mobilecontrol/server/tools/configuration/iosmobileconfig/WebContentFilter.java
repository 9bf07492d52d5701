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
	public void setAutoFilterEnabled(boolean value) { put("AutoFilterEnabled", value); }
	public void setBlacklistedURLs(String[] value) { put("BlacklistedURLs", value); }

	/** Sets the allowed bookmarks, each given as URL, bookmark path and title; null removes them. */
	public void setWhitelistedBooksmarkList(List<String[]> bookmarks) {
		if (bookmarks == null) {
			put("WhitelistedBookmarks", null);
			return;
		}
		NSArray array = new NSArray(bookmarks.size());
		for (int i = 0; i < bookmarks.size(); i++) {
			NSDictionary dict = new NSDictionary();
			String[] bookmark = bookmarks.get(i);
			dict.put("URL", bookmark[0]);
			if (bookmark[1] != null) {
				dict.put("BookmarkPath", bookmark[1]);
			}
			if (bookmark[2] != null) {
				dict.put("Title", bookmark[2]);
			}
			array.setValue(i, dict);
		}
		put("WhitelistedBookmarks", array);
	}
}
