package com.dalvavio.mobilecontrol.server.clientapi;

import java.io.Serializable;

/**
 * The error body of the client API: answered with HTTP 200, the code (an HTTP status) and message tell the app what
 * went wrong.
 */
public class ClientApiError implements Serializable {

	private static final long serialVersionUID = 1L;

	private int code;

	private String message;

	public ClientApiError() {
	}

	protected ClientApiError(int code, String message) {
		this.code = code;
		this.message = message;
	}

	public static ClientApiError buildBadBodyParameter() {
		return new ClientApiError(400, "bad body parameter");
	}

	public static ClientApiError buildBadAuthenticationParameter() {
		return new ClientApiError(400, "bad authentication parameter");
	}

	public static ClientApiError buildUnauthorized() {
		return new ClientApiError(401, "unauthorized");
	}

	public static ClientApiError buildDeviceNotFound() {
		return new ClientApiError(404, "device not found");
	}

	public static ClientApiError buildInternalServerError() {
		return new ClientApiError(500, "internal server error");
	}

	public int getCode() {
		return code;
	}

	public String getMessage() {
		return message;
	}
}
