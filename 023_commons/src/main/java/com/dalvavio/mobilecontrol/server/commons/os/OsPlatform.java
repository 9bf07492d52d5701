package com.dalvavio.mobilecontrol.server.commons.os;

/**
 * Persisted by name in Os.platform.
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
	 * macOS
	 */
	macos,

	/**
	 * Unknown
	 */
	unknown
}
