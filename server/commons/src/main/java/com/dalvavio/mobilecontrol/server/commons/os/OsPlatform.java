package com.dalvavio.mobilecontrol.server.commons.os;

/**
 * Persisted by name in Os.platform but by ordinal elsewhere (e.g. task bundles), so add new constants only at
 * the end.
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
	unknown,

	/**
	 * macOS
	 */
	macos;

	/**
	 * The platform of the given name (case ignored); unknown for any other name, null included.
	 */
	public static OsPlatform getByName(String name) {
		for (OsPlatform platform : values()) {
			if (platform.name().equalsIgnoreCase(name)) {
				return platform;
			}
		}
		return unknown;
	}
}
