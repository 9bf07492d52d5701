package com.dalvavio.mobilecontrol.server.clientapi;

/**
 * Holds constants only and is never instantiated. The localization keys are placed into error
 * responses sent to clients, so changing a value changes what clients receive. A version missing
 * from SUPPORTED_API_VERSIONS is no longer listed as supported.
 */
public abstract class ClientApiConstants {

    /**
     * Supported client api versions.
     */
    public static final String[] SUPPORTED_API_VERSIONS = { "v2" };

    /**
     * Content type for mobileconfig data.
     */
    public static final String CONTENT_TYPE_MOBILECONFIG = "application/x-apple-aspen-config";
    
    /**
     * Version prefix for the enrollment server version.
     */
    public static final String ENROLLMENT_SERVER_VERSION_PREFIX = "SMC ";

    /**
     * Localization key to be put in error response object, if the
     * request contains bad body parameter.
     */
    public static final String ERROR_LOCALIZATION_KEY_REQUEST_400_BAD_BODY_PARAMETER = "err_request_400_bad_body_parameter";

    /**
     * Localization key to be put in error response object, if the
     * request contains bad authentication parameter.
     */
    public static final String ERROR_LOCALIZATION_KEY_REQUEST_400_BAD_AUTHENTICATION_PARAMETER = "err_request_400_bad_authentication_parameter";

    /**
     * Localization key to be put in error response object, if client
     * authentication fails.
     */
    public static final String ERROR_LOCALIZATION_KEY_REQUEST_401_UNAUTHORIZED = "err_request_401";

    /**
     * Localization key to be put in error response object, if corresponding
     * device cannot be found in the database.
     */
    public static final String ERROR_LOCALIZATION_KEY_REQUEST_404_DEVICE_NOT_FOUND = "err_request_404_device_not_found";

    /**
     * Localization key to be put in error response object, if a referenced
     * item could not be found.
     */
    public static final String ERROR_LOCALIZATION_KEY_REQUEST_404_REFERENCE_NOT_FOUND = "err_request_404_reference_not_found";

    /**
     * Localization key to be put in error response object, if server gets an
     * internal error.
     */
    public static final String ERROR_LOCALIZATION_KEY_REQUEST_500 = "err_request_500";
}
