/*
 * Holds the Android-specific settings layered onto SseConfiguration and maps them to and from JSON
 * with Jackson. JSON properties this class does not know are ignored when reading, and null fields
 * are left out when writing.
 */
package com.dalvavio.mobilecontrol.server.commons.sophoscontainer.sse.android;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.dalvavio.mobilecontrol.server.commons.sophoscontainer.sse.SseConfiguration;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class SseConfigurationAndroid extends SseConfiguration {

    @JsonProperty(value = "allowScreenshots", required = false)
    protected String allowScreenshots;

    /**
     * This is a primitive boolean, so it is false when the JSON does not contain it. NON_NULL
     * cannot omit a primitive, so it is always written out.
     */
    @JsonProperty(value = "allowExternalViewers", required = false)
    protected boolean allowExternalViewers;

    @JsonProperty(value = "allowSharing", required = false)
    protected AllowSharingState allowSharing;

    public String getAllowScreenshots() {
        return allowScreenshots;
    }

    public void setAllowScreenshots(String allowScreenshots) {
        this.allowScreenshots = allowScreenshots;
    }

    public boolean isAllowExternalViewers() {
        return allowExternalViewers;
    }

    public void setAllowExternalViewers(boolean allowExternalViewers) {
        this.allowExternalViewers = allowExternalViewers;
    }

    public AllowSharingState getAllowSharing() {
        return allowSharing;
    }

    public void setAllowSharing(AllowSharingState allowSharing) {
        this.allowSharing = allowSharing;
    }
}
