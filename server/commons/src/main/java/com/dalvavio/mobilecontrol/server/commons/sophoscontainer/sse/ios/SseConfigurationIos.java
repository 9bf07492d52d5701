/*
 * Holds the iOS-specific settings layered onto SseConfiguration and maps them to and from JSON
 * with Jackson. The two browser scheme fields start with defaults and can only be replaced through
 * JSON, because the class has no setters for them.
 */
package com.dalvavio.mobilecontrol.server.commons.sophoscontainer.sse.ios;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.dalvavio.mobilecontrol.server.commons.sophoscontainer.sse.SseConfiguration;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class SseConfigurationIos extends SseConfiguration {

    @JsonProperty(value = "useSafeTextFields", required = false)
    protected String useSafeTextFields;

    @JsonProperty("externalBrowserSchemeHTTP")
    private String externalBrowserSchemeHttp;

    @JsonProperty("externalBrowserSchemeHTTPS")
    private String externalBrowserSchemeHttps;

    /**
     * Jackson calls this constructor before it fills in any fields. A scheme that is missing from
     * the JSON keeps its default here, while one given as JSON null becomes null and is left out
     * on output.
     */
    public SseConfigurationIos() {
        externalBrowserSchemeHttp = "DalvavioBrowserHttp";
        externalBrowserSchemeHttps = "DalvavioBrowserHttps";
    }

    public String getUseSafeTextFields() {
        return useSafeTextFields;
    }

    public void setUseSafeTextFields(String useSafeTextFields) {
        this.useSafeTextFields = useSafeTextFields;
    }

    public String getExternalBrowserSchemeHttp() {
        return externalBrowserSchemeHttp;
    }

    public String getExternalBrowserSchemeHttps() {
        return externalBrowserSchemeHttps;
    }
}
