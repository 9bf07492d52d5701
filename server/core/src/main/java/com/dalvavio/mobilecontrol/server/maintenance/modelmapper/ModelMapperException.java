/*
 * requestMappings throws this checked exception on any failed request, including any status other
 * than 200 or 204.
 */
package com.dalvavio.mobilecontrol.server.maintenance.modelmapper;

public class ModelMapperException extends Exception {

	private static final long serialVersionUID = 1L;

	public ModelMapperException(String message) {
		super(message);
	}

	public ModelMapperException(String message, Throwable cause) {
		super(message, cause);
	}
}
