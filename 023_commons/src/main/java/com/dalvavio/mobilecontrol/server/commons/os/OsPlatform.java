package com.dalvavio.mobilecontrol.server.commons.os;

/**
 * Persisted by ordinal in Os.platform, so add new constants only at the end.
 */
public enum OsPlatform
{
	/**
	 * Android OS
	 */
	android,

	/**
	 * iOS in iPhone and iPad
	 */
	ios,

	/**
	 * Windows Phone
	 */
	windowsphone,

	/**
	 * Windows Desktop
	 */
	windowsdesktop,

	/**
	 * Android IOT
	 */
	androidiot,

	/**
	 * Windows IOT
	 */
	windowsiot,

	/**
	 * Unknown
	 */
	unknown
}
