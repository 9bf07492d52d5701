package com.dalvavio.mobilecontrol.server.clientapi.app.v3.ssw.status.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * SSW specific class to generate SGN-Keyring response from the SGN-Proxy for client.
 *
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SswSgnKeyringResponseJson {
    /** Meta data from SGN-Proxy to client to install keyring.  */
    @JsonProperty(value = "sgnResponseData", required = true)
    private String sgnResponseData;

    /** Status code from SGN-Proxy. */
    @JsonProperty(value = "status_code", required = true)
    private Integer statusCode;

    /**
     * Get the response from SGN-Proxy which is send to client.
     * @return the SGN-Proxy response
     */
    public String getSgnResponseData() {
        // Nullable like every other field here: the required flag does not stop code from building
        // this object without setting the value.
        return sgnResponseData;
    }

    /**
     * Set the response from SGN-Proxy which is send to client.
     * @param sgnResponseData the SGN-Proxy response
     */
    public void setSgnResponseData(String sgnResponseData) {
        this.sgnResponseData = sgnResponseData;
    }

    /**
     * Get the status code of SGN-Proxy.
     * @return status code from SGN-Proxy.
     */
    public Integer getStatusCode() {
        // Boxed Integer, so callers must check for null before unboxing or comparing with ==.
        return statusCode;
    }

    /**
     * Set the status code of SGN-Proxy.
     * @param statusCode Status code to set.
     */
    public void setStatusCode(Integer statusCode) {
        this.statusCode = statusCode;
    }
}
