/*
 * Carries the parameters for an asset listing: the token and batch token go to the Request parent,
 * and this class adds only a flag asking for license counts.
 */
package com.dalvavio.mobilecontrol.server.applevpp.json.request;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AssetsRequest extends Request {

    private boolean includeLicenseCounts;

    public AssetsRequest() {
        // needed by JSON parser
    }

    public AssetsRequest(String sToken,boolean includeLicenseCounts, String batchToken) {
        // The third parent argument is null, so an asset request never carries a since-modified
        // token.
        super(sToken,batchToken, null);
        this.includeLicenseCounts = includeLicenseCounts;
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Apple VPP AssetsRequest [");
        sb.append(", includeLicenseCounts=" + includeLicenseCounts);
        sb.append("]");
        return sb.toString();
    }

    public boolean isIncludeLicenseCounts() {
        return includeLicenseCounts;
    }
}
