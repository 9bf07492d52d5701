/*
 * Holds only the domain list. Each entry is a Url object rather than a string, so the JSON is
 * shaped like {"domains":[{"url":"example.org"}]}.
 */
package com.dalvavio.mobilecontrol.server.commons.sophoscontainer.smsec;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonRootName;
import com.dalvavio.mobilecontrol.server.commons.sophoscontainer.Url;

import java.util.List;

/**
 * SMS filtering settings of the SmSec app: the domains it filters in links of messages.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonRootName(value = "smsfiltering")
public class SmSecSmsFiltering {

    /**
     * Null when the key is missing, and then omitted on write; the getter and the setter pass the
     * list reference itself.
     */
    @JsonProperty(value = "domains", required = false)
    protected List<Url> domains;

    public List<Url> getDomains() {
        return domains;
    }

    public void setDomains(List<Url> domains) {
        this.domains = domains;
    }
}
