package com.dalvavio.mobilecontrol.server.clientapi.backend.app.v3;

/**
 * Error body of the v3 client API: a code and a message.
 */
public class ClientApiError extends com.dalvavio.mobilecontrol.server.clientapi.ClientApiError {

	private static final long serialVersionUID = 1L;

	public ClientApiError() {
	}

	private ClientApiError(int code, String message) {
		super(code, message);
	}

	public static ClientApiError buildReferenceNotFound() {
		return new ClientApiError(404, "reference not found");
	}

	// Internal server error that names what went wrong.
	public static ClientApiError buildInternalServerError(String message) {
		return new ClientApiError(500, message);
	}

	// A user activity verification could not be read or answered.
	public static ClientApiError buildFromUserActivityVerificationServiceException(
			com.dalvavio.mobilecontrol.server.commons.useractivityverification.UserActivityVerificationServiceException e) {
		return new ClientApiError(400, e.getMessage());
	}

	public static ClientApiError buildMethodNotAcceptable() {
		return new ClientApiError(406, "method not acceptable");
	}

	public static ClientApiError buildClientCertificateNotFound() {
		return new ClientApiError(404, "client certificate not found");
	}

	// The device was exported to the central server and is no longer served here.
	public static ClientApiError buildDeviceMigrated() {
		return new ClientApiError(410, "device migrated");
	}
}
