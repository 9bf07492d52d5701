package com.dalvavio.mobilecontrol.server.mpns;

/**
 * A toast notification for a Windows Phone device: title, subtitle and the parameter the app is started with.
 */
public class MPNSToastNotification {

	private String title;
	private String subtitle;
	private String parameter;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getSubtitle() {
		return subtitle;
	}

	public void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
	}

	public String getParameter() {
		return parameter;
	}

	public void setParameter(String parameter) {
		this.parameter = parameter;
	}
}
