/*
 * Jackson-mapped request that adds only the enterprise id to the timestamp, customer id and server
 * name inherited from JsonRequest.
 */
package com.dalvavio.mobilecontrol.server.commons.afw.managedgoogleplayaccount;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Unenrolls the enterprise of a customer.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class UnenrollRequest extends JsonRequest {

    private String enterpriseId;

    public String getEnterpriseId() {
        return enterpriseId;
    }

    public void setEnterpriseId(String enterpriseId) {
        this.enterpriseId = enterpriseId;
    }
}
