/*
 * Copies an installed profile into a flat object for output: its identifier, name, version,
 * description, whether it is managed and when it expires.
 */
package com.dalvavio.mobilecontrol.server.rs.device.attributes;

import com.dalvavio.mobilecontrol.server.device.installedprofile.InstalledProfile;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Date;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A profile installed on a device.
 */
@XmlRootElement
@JsonIgnoreProperties(ignoreUnknown = true)
public class RSDeviceProfile {

    @XmlElement(required = false, nillable = true)
    protected String identifier;

    @XmlElement(required = false, nillable = true)
    protected String name;

    @XmlElement(required = false, nillable = true)
    protected String version;

    @XmlElement(required = false, nillable = true)
    protected String description;

    /**
     * Filled from getIsManaged but exposed through getManaged, so the outgoing property is named
     * managed; a null from the profile stays null rather than becoming false.
     */
    @XmlElement(required = false, nillable = true)
    protected Boolean managed;

    @XmlElement(required = false, nillable = true)
    protected Date expiryDate;

    public RSDeviceProfile() {
    }

    /**
     * profile must not be null; each of the six values is taken over unchanged, with no checks or
     * conversions.
     */
    public RSDeviceProfile(InstalledProfile profile) {
        this.identifier = profile.getIdentifier();
        this.name = profile.getName();
        this.version = profile.getVersion();
        this.description = profile.getDescription();
        this.managed = profile.getIsManaged();
        this.expiryDate = profile.getExpiryDate();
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

    public String getDescription() {
        return description;
    }

    public Boolean getManaged() {
        return managed;
    }

    public Date getExpiryDate() {
        return expiryDate;
    }
}
