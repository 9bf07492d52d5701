/*
 * Holds an SmSec configuration as two optional parts, scanner settings and web filtering settings,
 * bound to the JSON keys "scanner" and "webfiltering". Either part may be missing from the JSON,
 * in which case it stays null, and NON_NULL keeps a null part out of the written JSON. The root
 * name "smsec" takes effect only when the ObjectMapper wraps or unwraps root values.
 */
package com.dalvavio.mobilecontrol.server.sophoscontainer.smsec;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonRootName;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonRootName("smsec")
public class SmSecConfiguration {

    /**
     * Jackson creates the object through this constructor and then fills the annotated fields.
     */
    public SmSecConfiguration() {
    }

    public SmSecConfiguration(SmSecScanner scanner,
                              SmSecWebfiltering webfiltering) {
        this.scanner = scanner;
        this.webfiltering = webfiltering;
    }

    public SmSecScanner getScanner() {
        return scanner;
    }

    public void setScanner(SmSecScanner scanner) {
        this.scanner = scanner;
    }

    public SmSecWebfiltering getWebfiltering() {
        return webfiltering;
    }

    public void setWebfiltering(SmSecWebfiltering webfiltering) {
        this.webfiltering = webfiltering;
    }

    @JsonProperty(value = "scanner", required = false)
    protected SmSecScanner scanner;

    @JsonProperty(value = "webfiltering", required = false)
    protected SmSecWebfiltering webfiltering;
}
