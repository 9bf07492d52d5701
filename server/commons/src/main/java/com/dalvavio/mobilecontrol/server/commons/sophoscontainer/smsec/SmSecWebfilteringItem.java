/*
 * Pairs an on/off flag with the action to take. Both are boxed, so a missing value stays null and
 * is left out of the written JSON.
 */
package com.dalvavio.mobilecontrol.server.commons.sophoscontainer.smsec;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.dalvavio.mobilecontrol.server.commons.sophoscontainer.ConfigurationAction;

/**
 * Web filtering item configuration.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class SmSecWebfilteringItem {
    @JsonProperty(value = "enabled", required = true)
    protected Boolean enabled;

    /**
     * Read from the constant names "allow", "warn" or "block"; with default Jackson settings, any
     * other string makes deserialization fail.
     */
    @JsonProperty(value = "action", required = true)
    protected ConfigurationAction action;

    public SmSecWebfilteringItem() {
    }

    public SmSecWebfilteringItem(Boolean enabled, ConfigurationAction action) {
        this.enabled = enabled;
        this.action = action;
    }

    /**
     * Shortcut that marks the item enabled, so new SmSecWebfilteringItem(block) gives the same
     * state as the two-argument form called with true.
     */
    public SmSecWebfilteringItem(ConfigurationAction action) {
        this.enabled = true;
        this.action = action;
    }

    public Boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    public ConfigurationAction getAction() {
        return action;
    }

    public void setAction(ConfigurationAction action) {
        this.action = action;
    }
}
