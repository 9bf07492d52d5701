/*
 * Turns a page path plus parameters into a navigation string: parameters keep insertion order,
 * values are URL-encoded as UTF-8, and buildUrl reads the current map each time, so later
 * additions appear in later calls.
 */
package com.dalvavio.mobilecontrol.server.adminui.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builds a navigation outcome from a page path and request parameters, in the order they were
 * added: "/content/devices/showDevice.xhtml?id=4&tab=task&faces-redirect=true".
 */
public class RequestUrlBuilder {

    private final String page;
    private final Map<String, String> parameters = new LinkedHashMap<>();

    public RequestUrlBuilder(String page) {
        this.page = page;
    }

    /**
     * Adding a name twice keeps its first position but the newer value.
     */
    public void addParameter(String name, String value) {
        parameters.put(name, value);
    }

    public String buildUrl() {
        StringBuilder url = new StringBuilder(page);
        // A page already holding a query, such as "list.xhtml?a=1", gets its first new parameter
        // joined with '&'.
        char separator = page.indexOf('?') < 0 ? '?' : '&';
        for (Map.Entry<String, String> parameter : parameters.entrySet()) {
            url.append(separator).append(parameter.getKey()).append('=').append(encode(parameter.getValue()));
            separator = '&';
        }
        return url.toString();
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
