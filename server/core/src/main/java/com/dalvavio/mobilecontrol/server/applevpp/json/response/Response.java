/*
 * Base for the parsed responses. It holds the batch and since-modified tokens and the numeric
 * status and error number read from JSON. Subclasses add their payload and call getStatus and
 * getErrorNumber in their own toString, and unknown properties are ignored.
 */
package com.dalvavio.mobilecontrol.server.applevpp.json.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Response {

    private String batchToken;

    private String sinceModifiedToken;

    /**
     * Both int fields stay 0 when the JSON omits them.
     */
    private int status;

    private int errorNumber;

    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Apple VPP VppUsersResponse [");
        sb.append(", status=" + getStatus());
        sb.append(", errorNumber=" + getErrorNumber());
        sb.append("]");
        return sb.toString();
    }

    public String getSinceModifiedToken() {
        return sinceModifiedToken;
    }

    public String getBatchToken() {
        return batchToken;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getErrorNumber() {
        return errorNumber;
    }
}
