/*
 * Carries the parameters for a license listing: an app identifier and an assigned-only flag, with
 * the token, batch token and since-modified token passed to Request. Unknown JSON properties are
 * skipped when it is parsed, and assignedOnly is the only field that can change after
 * construction.
 */
package com.dalvavio.mobilecontrol.server.applevpp.json.request;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class LicensesRequest extends Request {

    private String adamId;

    private boolean assignedOnly;


    public LicensesRequest() {
        // needed by JSON parser
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Apple VPP LicensesRequest [");
        sb.append(", adamId=" + adamId);
        sb.append(", assignedOnly=" + assignedOnly);
        sb.append("]");
        return sb.toString();
    }

    public LicensesRequest(String sToken, String adamId, String batchToken, String sinceModifiedToken, boolean assignedOnly) {
        // The parent takes the tokens in the order sToken, batchToken, sinceModifiedToken, which
        // is not this constructor's own parameter order.
        super(sToken, batchToken, sinceModifiedToken);
        this.adamId = adamId;
        this.assignedOnly = assignedOnly;
    }


    public String getAdamId() {
        return adamId;
    }

    public boolean isAssignedOnly() {
        return assignedOnly;
    }

    public void setAssignedOnly(boolean assignedOnly) {
        this.assignedOnly = assignedOnly;
    }
}
