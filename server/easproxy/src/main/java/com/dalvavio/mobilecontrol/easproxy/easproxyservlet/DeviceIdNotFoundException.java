package com.dalvavio.mobilecontrol.easproxy.easproxyservlet;

/**
 * Thrown when a device request carries no device id.
 */
public class DeviceIdNotFoundException extends Exception {

	private static final long serialVersionUID = 4212397465028807741L;

	public DeviceIdNotFoundException(String message) {
		super(message);
	}
}
