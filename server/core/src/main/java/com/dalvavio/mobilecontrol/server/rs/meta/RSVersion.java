/*
 * Carries the server version string as a bean with one property; unknown properties in incoming
 * JSON are skipped when it is read.
 */
package com.dalvavio.mobilecontrol.server.rs.meta;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Server version as returned by the meta resource.
 */
@XmlRootElement
@JsonIgnoreProperties(ignoreUnknown = true)
public class RSVersion {

    @XmlElement(required = true, nillable = false)
    protected String version;

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
