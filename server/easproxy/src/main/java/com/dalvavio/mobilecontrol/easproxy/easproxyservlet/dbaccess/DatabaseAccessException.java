package com.dalvavio.mobilecontrol.easproxy.easproxyservlet.dbaccess;

/**
 * Signals that the database could not be read.
 */
public class DatabaseAccessException extends Exception {

	private static final long serialVersionUID = 6081637785406460353L;

	public DatabaseAccessException(String message, Throwable cause) {
		super(message, cause);
	}
}
