/*
 * Holds the license list parsed from a response, with the tokens, status and error number from
 * Response. There is no setter, so only parsing fills the list.
 */
package com.dalvavio.mobilecontrol.server.applevpp.json.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.dalvavio.mobilecontrol.server.applevpp.json.entities.LicenseJson;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class LicensesResponse extends Response {

    private List<LicenseJson> licenses;

    public List<LicenseJson> getLicenses() {
        return licenses;
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Apple VPP LicensesResponse [");
        // A null list prints as #licenses=0.
        sb.append("#licenses=" + (getLicenses() != null ? getLicenses().size() : 0));
        sb.append(", status=" + getStatus());
        sb.append(", errorNumber=" + getErrorNumber());
        sb.append("]");
        return sb.toString();
    }
}
