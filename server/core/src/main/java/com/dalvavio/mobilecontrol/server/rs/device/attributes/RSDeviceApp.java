/*
 * Copies the six attributes of an installed app into a flat object for output, one to one and
 * without conversion; the no-argument constructor leaves every field null.
 */
package com.dalvavio.mobilecontrol.server.rs.device.attributes;

import com.dalvavio.mobilecontrol.server.device.installedapp.InstalledApp;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * An app installed on a device.
 */
@XmlRootElement
@JsonIgnoreProperties(ignoreUnknown = true)
public class RSDeviceApp {

    @XmlElement(required = false, nillable = true)
    protected String identifier;

    @XmlElement(required = false, nillable = true)
    protected String name;

    @XmlElement(required = false, nillable = true)
    protected String version;

    /**
     * A Long rather than a long, so a missing size is output as null instead of 0.
     */
    @XmlElement(required = false, nillable = true)
    protected Long appSize;

    @XmlElement(required = false, nillable = true)
    protected Long dataSize;

    @XmlElement(required = false, nillable = true)
    protected String status;

    public RSDeviceApp() {
    }

    /**
     * app must not be null, as it is dereferenced at once; any attribute the app returns as null
     * is kept as null, including the two Long sizes.
     */
    public RSDeviceApp(InstalledApp app) {
        this.identifier = app.getIdentifier();
        this.name = app.getName();
        this.version = app.getVersion();
        this.appSize = app.getAppSize();
        this.dataSize = app.getDataSize();
        this.status = app.getStatus();
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public Long getAppSize() {
        return appSize;
    }

    public Long getDataSize() {
        return dataSize;
    }

    public String getStatus() {
        return status;
    }
}
