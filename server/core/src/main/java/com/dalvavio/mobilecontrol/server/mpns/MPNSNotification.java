package com.dalvavio.mobilecontrol.server.mpns;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * A push notification for a Windows Phone device, as the Microsoft push notification service takes it: a tile
 * update or a toast.
 */
public class MPNSNotification {

	private MPNSTileNotification mpnsTileNotification;
	private MPNSToastNotification mpnsToastNotification;

	public MPNSTileNotification getMpnsTileNotification() {
		return mpnsTileNotification;
	}

	public MPNSToastNotification getMpnsToastNotification() {
		return mpnsToastNotification;
	}

	public void setMpnsToastNotification(MPNSToastNotification mpnsToastNotification) {
		this.mpnsToastNotification = mpnsToastNotification;
	}

	/**
	 * The notification as the XML document the push notification service delivers to the device.
	 */
	public String toXml() {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		sb.append("<wp:Notification xmlns:wp=\"WPNotification\">");
		if (mpnsTileNotification != null) {
			sb.append("<wp:Tile>");
			element(sb, "wp:Title", mpnsTileNotification.getTitle());
			sb.append("</wp:Tile>");
		}
		else if (mpnsToastNotification != null) {
			sb.append("<wp:Toast>");
			element(sb, "wp:Text1", mpnsToastNotification.getTitle());
			element(sb, "wp:Text2", mpnsToastNotification.getSubtitle());
			element(sb, "wp:Param", mpnsToastNotification.getParameter());
			sb.append("</wp:Toast>");
		}
		sb.append("</wp:Notification>");
		return sb.toString();
	}

	private static void element(StringBuilder sb, String name, String value) {
		if (value != null) {
			sb.append('<').append(name).append('>').append(StringEscapeUtils.escapeXml10(value)).append("</").append(name)
					.append('>');
		}
	}

	/**
	 * A tile update for a Windows Phone device: the title shown on the tile.
	 */
	public static class MPNSTileNotification {

		private String title;

		public String getTitle() {
			return title;
		}
	}
}
