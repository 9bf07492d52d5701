/*
 * A plain Jackson data holder for one root certificate entry with three optional string
 * properties. Unknown JSON keys are ignored on read, and null fields are left out on write.
 */
package com.dalvavio.mobilecontrol.server.sophoscontainer.rootcertificates;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A root certificate of a container configuration: the base64 DER content.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class RootCertificate {

    /**
     * With required = false on every property, a JSON object that lacks any of these keys still
     * maps, and the missing field simply stays null.
     */
    @JsonProperty(value = "uuid", required = false)
    private String uuid;

    @JsonProperty(value = "name", required = false)
    private String name;

    @JsonProperty(value = "content", required = false)
    private String content;

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
