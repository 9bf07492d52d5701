/*
 * Builds the error bodies of client API version 3. Each static factory makes a new instance
 * through the private constructor, which passes a status code and a fixed message to the parent
 * class. ResultsBean puts buildBadBodyParameter's error inside a 200 OK response, so there the
 * code travels in the body rather than in the HTTP status.
 */
package com.dalvavio.mobilecontrol.server.clientapi.app.v3;

/**
 * The error body of the client API version 3: the first version's errors and the reasons a request is refused.
 */
public class ClientApiError extends com.dalvavio.mobilecontrol.server.clientapi.ClientApiError {

	private static final long serialVersionUID = 1L;

	public ClientApiError() {
	}

	/**
	 * Private, so instances with a code come only from the factories below.
	 */
	private ClientApiError(int code, String message) {
		super(code, message);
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

	/**
	 * Shares 401 with buildUnauthorized, so only the message tells the two apart.
	 */
	public static ClientApiError buildUnauthorizedBecauseUserCannotAuthenticate() {
		return new ClientApiError(401, "user cannot authenticate");
	}

	/**
	 * The five 403 factories share one code, and only their messages distinguish the refusal
	 * reasons.
	 */
	public static ClientApiError buildForbiddenDueToDisabledCustomer() {
		return new ClientApiError(403, "customer is disabled");
	}

	public static ClientApiError buildForbiddenDueToNotEnrolledApp() {
		return new ClientApiError(403, "app is not enrolled");
	}

	public static ClientApiError buildForbiddenDueToNotManagedDevice() {
		return new ClientApiError(403, "device is not managed");
	}

	public static ClientApiError buildForbiddenDueToUserNotAssignedToDevice() {
		return new ClientApiError(403, "user is not assigned to the device");
	}

	public static ClientApiError buildForbiddenDueToWrongUserManagementMode() {
		return new ClientApiError(403, "wrong user management mode");
	}

	public static ClientApiError buildReferenceNotFound() {
		return new ClientApiError(404, "reference not found");
	}

	public static ClientApiError buildMethodNotAcceptable() {
		return new ClientApiError(406, "method not acceptable");
	}
}
