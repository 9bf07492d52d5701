/*
 * Holds the HSTS header name and value added to responses the proxy builds itself.
 */
package com.dalvavio.mobilecontrol.easproxy.server.trafficproxy;

final class LocalResponseHeaders {

    static final String HSTS_NAME = "Strict-Transport-Security";
    static final String HSTS_VALUE = "max-age=31536000";

    private LocalResponseHeaders() {}

}
