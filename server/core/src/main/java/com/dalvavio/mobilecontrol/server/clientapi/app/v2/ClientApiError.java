package com.dalvavio.mobilecontrol.server.clientapi.app.v2;

/**
 * The error body of the client API version 2: the same as the first version's.
 */
public class ClientApiError extends com.dalvavio.mobilecontrol.server.clientapi.ClientApiError {

	private static final long serialVersionUID = 1L;
}
