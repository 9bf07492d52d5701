/*
 * Wraps a single on/off switch as a Jackson bean; Jackson builds it through the no-argument
 * constructor and then sets the field.
 */
package com.dalvavio.mobilecontrol.server.commons.sophoscontainer.smsec;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonRootName;

/**
 * Network protection settings of the SmSec app.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonRootName(value = "network")
public class SmSecNetwork {

    /**
     * A primitive, so a missing key leaves false and NON_NULL never drops it: the key is always
     * written.
     */
    @JsonProperty(value = "enabled", required = true)
    protected boolean enabled;

    /**
     * Needed for Jackson to deserialize.
     */
    public SmSecNetwork() {
    }

    public SmSecNetwork(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
