package com.dalvavio.mobilecontrol.server.adminui.profiles.ios;

import java.io.Serializable;

/**
 * One allowed bookmark of the web content filter, as edited in the iOS profile editor: URL, bookmark folder path and
 * title.
 */
public class WhiteListedBookmark implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String url;
    private final String bookmarkPath;
    private final String title;

    public WhiteListedBookmark(String url, String bookmarkPath, String title) {
        this.url = url;
        this.bookmarkPath = bookmarkPath;
        this.title = title;
    }

    public String getUrl() {
        return url;
    }

    public String getBookmarkPath() {
        return bookmarkPath;
    }

    public String getTitle() {
        return title;
    }
}
