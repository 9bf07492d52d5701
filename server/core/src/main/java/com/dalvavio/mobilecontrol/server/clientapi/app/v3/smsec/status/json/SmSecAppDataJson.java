/*
 * Carries the app-specific part of a status request body. It adds an optional quarantine block and
 * an optional lastVdlUpdate number to the shared app data, and the ignoreUnknown setting makes
 * Jackson skip any JSON properties this class does not map.
 */
package com.dalvavio.mobilecontrol.server.clientapi.app.v3.smsec.status.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.dalvavio.mobilecontrol.server.clientapi.app.v3.status.json.AppDataJson;
import com.dalvavio.mobilecontrol.server.clientapi.app.v3.status.json.PushInformationJson;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SmSecAppDataJson<PUSHINFORMATIONTYPE extends PushInformationJson> extends AppDataJson<PUSHINFORMATIONTYPE> {

    @JsonProperty(value = "quarantine", required = false)
    private QuarantineJson quarantine;

    /**
     * Marked not required, so a body without this key deserializes with the field left null.
     */
    @JsonProperty(value = "lastVdlUpdate", required = false)
    private Long lastVdlUpdate;

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("SMSecAppDataJson [");
        // Each field is printed only when non-null, so a request with neither prints
        // "SMSecAppDataJson []", and one with only quarantine ends in ", ]".
        if (quarantine != null) {
            builder.append("quarantine=").append(quarantine).append(", ");
        }
        if (lastVdlUpdate != null) {
            builder.append("lastVdlUpdate=").append(lastVdlUpdate);
        }
        builder.append("]");
        return builder.toString();
    }

    /**
     * @return the quarantine
     */
    public QuarantineJson getQuarantine() {
        return quarantine;
    }

    /**
     * @param quarantine the quarantine to set
     */
    public void setQuarantine(QuarantineJson quarantine) {
        this.quarantine = quarantine;
    }

    /**
     * @return the lastVdlUpdate
     */
    public Long getLastVdlUpdate() {
        return lastVdlUpdate;
    }

    /**
     * @param lastVdlUpdate the lastVdlUpdate to set
     */
    public void setLastVdlUpdate(Long lastVdlUpdate) {
        this.lastVdlUpdate = lastVdlUpdate;
    }
}
