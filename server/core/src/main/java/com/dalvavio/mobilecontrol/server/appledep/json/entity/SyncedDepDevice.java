package com.dalvavio.mobilecontrol.server.appledep.json.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A device change from the sync of the device enrollment service: the operation (added, modified, deleted) and its date.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SyncedDepDevice extends DepDevice {

    @JsonProperty("op_type")
    private String opType;

    @JsonProperty("op_date")
    private String opDate;

    public String getOpType() {
        return opType;
    }

    public String getOpDate() {
        return opDate;
    }
}
