/*
 * Extends the shared SmSec configuration with three optional iOS parts: network settings, SMS
 * filtering domains and a free map of extra network properties. Jackson reads and writes them
 * through their JsonProperty keys and ignores unknown keys. Parts left null are omitted on write,
 * so a configuration without them serializes with only the inherited keys.
 */
package com.dalvavio.mobilecontrol.server.commons.sophoscontainer.smsec.ios;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.dalvavio.mobilecontrol.server.commons.sophoscontainer.smsec.SmSecConfiguration;
import com.dalvavio.mobilecontrol.server.commons.sophoscontainer.smsec.SmSecNetwork;
import com.dalvavio.mobilecontrol.server.commons.sophoscontainer.smsec.SmSecSmsFiltering;

import java.util.Map;

/**
 * SmSec container configuration
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class SmSecConfigurationIos extends SmSecConfiguration {

    /**
     * Null when the JSON has no network key, and then omitted again on write because of NON_NULL.
     */
    @JsonProperty(value = "network", required = false)
    protected SmSecNetwork network;

    /**
     * The key matches the root name declared on SmSecSmsFiltering.
     */
    @JsonProperty(value = "smsfiltering", required = false)
    protected SmSecSmsFiltering smsfiltering;

    /**
     * Further network settings as key and value, kept beside the named ones.
     */
    @JsonProperty(value = "customNetworkProperties", required = false)
    protected Map<String, String> customSmSecNetworkProperties;

    public SmSecNetwork getNetwork() {
        return network;
    }

    public void setNetwork(SmSecNetwork network) {
        this.network = network;
    }

    public SmSecSmsFiltering getSmsfiltering() {
        return smsfiltering;
    }

    public void setSmsfiltering(SmSecSmsFiltering smsfiltering) {
        this.smsfiltering = smsfiltering;
    }

    /**
     * Returns the stored map itself, so edits through it change this configuration. The JSON key
     * is customNetworkProperties, not the field name; the annotation on the field links the two.
     */
    public Map<String, String> getCustomSmSecNetworkProperties() {
        return customSmSecNetworkProperties;
    }

    /**
     * Replaces the whole map rather than merging into it, and keeps the caller's reference.
     */
    public void setAllCustomSmSecNetworkProperties(Map<String, String> customSmSecNetworkProperties) {
        this.customSmSecNetworkProperties = customSmSecNetworkProperties;
    }
}
