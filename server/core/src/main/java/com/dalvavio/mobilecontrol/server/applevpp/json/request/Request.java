package com.dalvavio.mobilecontrol.server.applevpp.json.request;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The fields every request of the VPP service carries: the sToken of the account, and the tokens to continue a
 * batched listing (batchToken) or to list only the changes since an earlier listing (sinceModifiedToken).
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Request {

    @JsonProperty("sToken")
    private String sToken;

    @JsonProperty("batchToken")
    private String batchToken;

    @JsonProperty("sinceModifiedToken")
    private String sinceModifiedToken;

    public Request() {
        // needed by JSON parser
    }

    public Request(String sToken, String batchToken, String sinceModifiedToken) {
        this.sToken = sToken;
        this.batchToken = batchToken;
        this.sinceModifiedToken = sinceModifiedToken;
    }

    public String getsToken() {
        return sToken;
    }

    public String getBatchToken() {
        return batchToken;
    }

    public String getSinceModifiedToken() {
        return sinceModifiedToken;
    }
}
