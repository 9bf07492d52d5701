package com.dalvavio.mobilecontrol.server.clientapi;

import javax.ws.rs.core.Response;

/**
 * The client API's exception carrying the response to return; the transaction behaviour comes from
 * the shared exception it extends.
 */
public class ClientApiOperationException extends com.dalvavio.mobilecontrol.server.commons.exception.ClientApiOperationException {

	private static final long serialVersionUID = 1L;

	public ClientApiOperationException(String msg, Throwable cause, Response response) {
		super(msg, cause, response);
	}

	public ClientApiOperationException(String msg, Response response) {
		super(msg, response);
	}
}
