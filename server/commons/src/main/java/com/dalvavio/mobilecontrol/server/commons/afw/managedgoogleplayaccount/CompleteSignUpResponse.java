package com.dalvavio.mobilecontrol.server.commons.afw.managedgoogleplayaccount;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The enterprise id and the service account data of a completed sign up.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CompleteSignUpResponse extends JsonResponse {

    private String enterpriseId;

    private byte[] esaData;

    public String getEnterpriseId() {
        return enterpriseId;
    }

    public void setEnterpriseId(String enterpriseId) {
        this.enterpriseId = enterpriseId;
    }

    public byte[] getEsaData() {
        return esaData;
    }

    public void setEsaData(byte[] esaData) {
        this.esaData = esaData;
    }
}
