package com.dalvavio.mobilecontrol.server.ssp.util;

import java.util.Locale;

/**
 * Tells mobile browsers from desktop browsers by their User-Agent header.
 */
public final class BrowserDetection {

	private static final String[] MOBILE_MARKERS = { "mobi", "android", "iphone", "ipad", "ipod", "windows phone" };

	private BrowserDetection() {
	}

	/**
	 * True if the user agent names a mobile device; a missing header counts as desktop.
	 */
	public static boolean isMobile(String userAgent) {
		if (userAgent == null) {
			return false;
		}
		String agent = userAgent.toLowerCase(Locale.ENGLISH);
		for (String marker : MOBILE_MARKERS) {
			if (agent.contains(marker)) {
				return true;
			}
		}
		return false;
	}
}
