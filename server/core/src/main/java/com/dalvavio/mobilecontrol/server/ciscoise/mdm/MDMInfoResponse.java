/*
 * Immutable XML answer that describes this MDM server to the network access control server; the
 * five caller-supplied values are set once in the constructor, and the remaining elements come
 * from fixed initializers.
 */
package com.dalvavio.mobilecontrol.server.ciscoise.mdm;

import com.dalvavio.mobilecontrol.server.ciscoise.tools.Constants;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * The information the network access control server asks of this MDM server: where devices enroll, the API path,
 * the largest query it answers, and product and API version.
 */
@Root(name = "ise_api", strict = false)
public class MDMInfoResponse {

    /**
     * Fixed values: the name is always mdminfo, messaging support is always true, and vendor and
     * product name both take the same product name constant.
     */
    @Element(name = "name", required = false)
    private final String name = "mdminfo";

    @Element(name = "api_version", required = false)
    private final String apiVersion;

    @Element(name = "redirect_url", required = false)
    private final String redirectUrl;

    /**
     * A primitive int is always written, so a caller passing 0 produces a query_max_size of 0
     * rather than an omitted element.
     */
    @Element(name = "query_max_size", required = false)
    private final int queryMaxSize;

    @Element(name = "messaging_Support", required = false)
    private final boolean messagingSupport = true;

    @Element(name = "vendor", required = false)
    private final String vendor = Constants.PRODUCT_NAME;

    @Element(name = "product_name", required = false)
    private final String productName = Constants.PRODUCT_NAME;

    @Element(name = "product_version", required = false)
    private final String productVersion;

    @Element(name = "api_path", required = false)
    private final String apiPath;

    public MDMInfoResponse(String redirectUrl, String apiPath, int queryMaxSize, String productVersion,
            String apiVersion) {
        this.redirectUrl = redirectUrl;
        this.apiPath = apiPath;
        this.queryMaxSize = queryMaxSize;
        this.productVersion = productVersion;
        this.apiVersion = apiVersion;
    }
}
