/*
 * Holds the per-item results of a license assignment call, with one list for associations and one
 * for disassociations, alongside the fields inherited from Response.
 */
package com.dalvavio.mobilecontrol.server.applevpp.json.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.dalvavio.mobilecontrol.server.applevpp.json.entities.ManageLicenseResult;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ManageLicensesResponse extends Response {

    private List<ManageLicenseResult> associations;

    private List<ManageLicenseResult> disassociations;

    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Apple VPP ManageLicensesResponse [");
        // Each list is printed through its own toString, so the output grows with the number of
        // results, and a missing list shows as null. Status and errorNumber are left out here.
        sb.append(", associations=" + associations);
        sb.append(", disassociations=" + disassociations);
        sb.append("]");
        return sb.toString();
    }

    public List<ManageLicenseResult> getAssociations() {
        return associations;
    }

    public List<ManageLicenseResult> getDisassociations() {
        return disassociations;
    }

    public void setDisassociations(List<ManageLicenseResult> disassociations) {
        this.disassociations = disassociations;
    }

    public void setAssociations(List<ManageLicenseResult> associations) {
        this.associations = associations;
    }
}
