/*
 * Wraps a list of attestation responses as the single required JSON property "attestations", which
 * is the body returned by the list endpoint in UserActivityVerificationV3Interface.
 */
package com.dalvavio.mobilecontrol.server.clientapi.webinterface.useractivityverification;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class UserActivityVerificationListResponse {

    @JsonProperty(required = true, value = "attestations")
    private List<UserActivityVerificationResponse> attestations;

    public List<UserActivityVerificationResponse> getAttestations() {
        return attestations;
    }

    public void setAttestations(List<UserActivityVerificationResponse> attestations) {
        this.attestations = attestations;
    }
}
