/*
 * Jackson fills one installed-app entry of a device status report into this class, writing
 * straight into the annotated private fields. Unknown JSON keys are skipped and every listed key
 * is optional, so any field can stay null after parsing.
 */
package com.dalvavio.mobilecontrol.server.clientapi.app.v3.smc.status.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * An app installed on the device, as the app reports it with its status.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class InstalledAppJson {

    /**
     * Field names differ from their JSON keys here and for identifier and size, so renaming a
     * field is safe but renaming a key breaks parsing.
     */
    @JsonProperty(value = "name", required = false)
    private String appName;

    @JsonProperty(value = "identifier", required = false)
    private String appIdentifier;

    @JsonProperty(value = "version", required = false)
    private String version;

    /**
     * Boxed Long so an absent "size" stays null rather than 0; unboxing it unchecked can throw.
     */
    @JsonProperty(value = "size", required = false)
    private Long appSize;

    @JsonProperty(value = "status", required = false)
    private String status;

    public String getAppName() {
        return appName;
    }

    public String getAppIdentifier() {
        return appIdentifier;
    }

    public String getVersion() {
        return version;
    }

    public Long getAppSize() {
        return appSize;
    }

    public String getStatus() {
        return status;
    }

    @Override
    public String toString() {
        // String concatenation prints absent fields as "null".
        return "InstalledAppJson [appName=" + appName + ", appIdentifier=" + appIdentifier + ", version=" + version + ", appSize=" + appSize + ", status=" + status + "]";
    }
}
