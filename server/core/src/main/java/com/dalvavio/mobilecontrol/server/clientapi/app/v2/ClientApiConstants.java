/*
 * Shared constants for the client API: the two accepted API version tokens, the content type for
 * mobile configuration payloads, a server version prefix, and localization keys for request
 * errors.
 */
package com.dalvavio.mobilecontrol.server.clientapi.app.v2;

public abstract class ClientApiConstants {
    public static final String[] SUPPORTED_API_VERSIONS = {"v2", "v3"};

    public static final String CONTENT_TYPE_MOBILECONFIG = "application/x-apple-aspen-config";

    public static final String ENROLLMENT_SERVER_VERSION_PREFIX = "SMC ";

    /**
     * Each value is a localization key, not message text; the number in each name pairs it with an
     * HTTP status, from 400 to 500.
     */
    public static final String ERROR_LOCALIZATION_KEY_REQUEST_400_BAD_BODY_PARAMETER = "err_request_400_bad_body_parameter";
    public static final String ERROR_LOCALIZATION_KEY_REQUEST_400_BAD_AUTHENTICATION_PARAMETER = "err_request_400_bad_authentication_parameter";
    public static final String ERROR_LOCALIZATION_KEY_REQUEST_401_UNAUTHORIZED = "err_request_401";
    public static final String ERROR_LOCALIZATION_KEY_REQUEST_404_DEVICE_NOT_FOUND = "err_request_404_device_not_found";
    public static final String ERROR_LOCALIZATION_KEY_REQUEST_404_REFERENCE_NOT_FOUND = "err_request_404_reference_not_found";
    public static final String ERROR_LOCALIZATION_KEY_REQUEST_500 = "err_request_500";
}
