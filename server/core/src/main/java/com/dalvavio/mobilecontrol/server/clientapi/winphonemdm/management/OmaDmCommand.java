/*
 * Holds a serializable pair: a result string and an array of command parameters, with plain
 * getters and setters.
 */
package com.dalvavio.mobilecontrol.server.clientapi.winphonemdm.management;

import java.io.Serializable;

public class OmaDmCommand implements Serializable {
    private static final long serialVersionUID = -1814231529363020782L;
    private String result;
    private OmaDmCommandParameter[] parameter;

    public String getResult() {
        return result;
    }
    public void setResult(String result) {
        this.result = result;
    }
    public OmaDmCommandParameter[] getParameter() {
        return parameter;
    }
    /**
     * Stores the caller's array reference, so later changes to that array show here.
     */
    public void setParameter(OmaDmCommandParameter[] parameter) {
        this.parameter = parameter;
    }
}
