package com.dalvavio.mobilecontrol.server.commons.servicestatus.httprequests;

/**
 * Kinds of client http requests whose durations are collected for the service status.
 */
public enum HttpRequestPerformanceEventType {
    ANDROID_AUTO_ENROLLMENT,
    APPLE_DEP,
    CHROME_EXTENSION_CLIENT_API_V3,
    CLIENT_API_DOWNLOADS,
    INTERCEPTX_CLIENT_API_V3,
    MACOS_MDM,
    SMC_CLIENT_API_V2,
    SMC_CLIENT_API_V3,
    SSE_CLIENT_API_V3,
    SSW_CLIENT_API_V3,
    UPLOAD_CLIENT_API_V3,
    USER_CLIENT_API_V3,
    WEBDAV,
    WINDOWS_MDM
}
