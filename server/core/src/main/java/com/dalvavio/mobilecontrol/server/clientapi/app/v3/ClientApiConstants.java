/*
 * Shared string constants for the v3 client API: the supported interface versions, the server
 * version prefix, localization keys for error responses, URL resource suffixes and the app
 * identifiers clients send.
 */
package com.dalvavio.mobilecontrol.server.clientapi.app.v3;

/**
 * Declared abstract, so it cannot be instantiated directly; it holds only static constants.
 */
public abstract class ClientApiConstants {

    /**
     * currently implemented versions (interface)
     */

    public static final String[] SUPPORTED_API_VERSIONS = {"v3"};
    /**
     * Ends with a space, so any text appended to it stays separated from the prefix.
     */
    public static final String ENROLLMENT_SERVER_VERSION_PREFIX = "SMC ";

    /**
     * generic error codes (localization keys)
     */
    public static final String ERROR_LOCALIZATION_KEY_REQUEST_400_BAD_BODY_PARAMETER = "err_request_400_bad_body_parameter";
    /**
     * Each key carries the HTTP status it belongs to (400, 401, 403, 404, 406 or 500) in its name.
     * The values are lookup keys for localized text, not the messages themselves.
     */
    public static final String ERROR_LOCALIZATION_KEY_REQUEST_400_BAD_AUTHENTICATION_PARAMETER = "err_request_400_bad_authentication_parameter";
    public static final String ERROR_LOCALIZATION_KEY_REQUEST_401_UNAUTHORIZED = "err_request_401";
    public static final String ERROR_LOCALIZATION_KEY_REQUEST_404_DEVICE_NOT_FOUND = "err_request_404_device_not_found";
    public static final String ERROR_LOCALIZATION_KEY_REQUEST_404_REFERENCE_NOT_FOUND = "err_request_404_reference_not_found";
    public static final String ERROR_LOCALIZATION_KEY_REQUEST_406_METHOD_NOT_ACCEPTABLE = "err_request_406_method_not_acceptable";
    public static final String ERROR_LOCALIZATION_KEY_REQUEST_500 = "err_request_500";
    public static final String ERROR_LOCALIZATION_KEY_REQUEST_403_CUSTOMER_DISABLED = "err_request_403_customer_disabled";
    public static final String ERROR_LOCALIZATION_KEY_REQUEST_403_DEVICE_NOT_MANAGED = "err_request_403_device_not_managed";
    public static final String ERROR_LOCALIZATION_KEY_REQUEST_403_APP_NOT_ENROLLED = "err_request_403_app_not_enrolled";
    public static final String ERROR_LOCALIZATION_KEY_REQUEST_403_WRONG_USER_MANAGEMENT_MODE = "err_request_403_wrong_user_management_mode";
    public static final String ERROR_LOCALIZATION_KEY_REQUEST_403_GIVEN_USER_NOT_ASSIGNED_TO_DEVICE = "err_request_403_given_user_not_assigned_to_device";
    public static final String ERROR_LOCALIZATION_KEY_REQUEST_401_CANNOT_AUTHENTICATE_USER = "err_request_401_cannot_authenticate_user";

    /**
     * platform / application identifier used as resource suffix in the URL
     */
    public static final String CLIENT_API_RESOURCE_SUFFIX_SMSEC = "smsec";
    /**
     * Resource suffixes and app identifiers share the strings "smsec", "ssw", "sse" and "3rd", but
     * they are separate constants. "smc" exists only as an app identifier.
     */
    public static final String CLIENT_API_RESOURCE_SUFFIX_SSW = "ssw";
    public static final String CLIENT_API_RESOURCE_SUFFIX_SSE = "sse";
    public static final String CLIENT_API_RESOURCE_SUFFIX_3RD_PARTY = "3rd";

    /**
     * application identifiers sent by clients to indicate where a request has been sent from
     */
    public static final String APP_IDENTIFIER_SMC = "smc";
    /**
     * Identifiers are compared as exact lowercase strings wherever they are used as plain String
     * values.
     */
    public static final String APP_IDENTIFIER_SMSEC = "smsec";
    public static final String APP_IDENTIFIER_SSW = "ssw";
    public static final String APP_IDENTIFIER_SSE = "sse";
    public static final String APP_IDENTIFIER_3RD_PARTY = "3rd";

}
