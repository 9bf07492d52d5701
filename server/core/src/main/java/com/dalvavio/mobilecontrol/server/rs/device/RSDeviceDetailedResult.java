/*
 * Builds a read-only snapshot of a device for output. The superclass constructor fills id, name
 * and platform, then this constructor copies the plain attributes and flattens nested objects and
 * typed values into strings (via name() or toString) and ids. Every nested lookup is null-guarded,
 * so a device lacking an owner, a state, a group or an OS yields null for that entry instead of
 * failing. Only getters are provided, and the no-argument constructor leaves every field null.
 */
package com.dalvavio.mobilecontrol.server.rs.device;

import com.dalvavio.mobilecontrol.server.device.Device;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Date;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Detailed view of a device: the list entry plus the fields of RSDevice and the device's states.
 */
@XmlRootElement
@JsonIgnoreProperties(ignoreUnknown = true)
public class RSDeviceDetailedResult extends RSDeviceResult {

    @XmlElement(required = false, nillable = true)
    protected String description;

    @XmlElement(required = false, nillable = true)
    protected String phonenumber;

    @XmlElement(required = false, nillable = true)
    protected String email;

    @XmlElement(required = false, nillable = true)
    protected String deviceOwner;

    @XmlElement(required = false, nillable = true)
    protected String containerState;

    @XmlElement(required = false, nillable = true)
    protected String easState;

    @XmlElement(required = false, nillable = true)
    protected String nacState;

    @XmlElement(required = false, nillable = true)
    protected String managedState;

    @XmlElement(required = false, nillable = true)
    protected Boolean compliant;

    @XmlElement(required = false, nillable = true)
    protected Long deviceGroup;

    @XmlElement(required = false, nillable = true)
    protected String modelName;

    @XmlElement(required = false, nillable = true)
    protected String osVersion;

    @XmlElement(required = false, nillable = true)
    protected Date lastSeenDate;

    /**
     * customerId is only handed on to the superclass constructor; this body reads nothing but the
     * device.
     */
    public RSDeviceDetailedResult(Device device, Long customerId) {
        super(device, customerId);
        this.description = device.getDescription();
        this.phonenumber = device.getPhonenumber();
        this.email = device.getEmail();
        // The owner is turned into text with toString, whereas the four state fields below use
        // name(), so its output follows whatever toString of that type returns.
        this.deviceOwner = device.getDeviceOwner() == null ? null : device.getDeviceOwner().toString();
        // The value stored as containerState comes from getSmeState, so the outgoing key differs
        // from the device's own accessor name.
        this.containerState = device.getSmeState() == null ? null : device.getSmeState().name();
        this.easState = device.getEasState() == null ? null : device.getEasState().name();
        this.nacState = device.getNacState() == null ? null : device.getNacState().name();
        this.managedState = device.getManagedState() == null ? null : device.getManagedState().name();
        this.compliant = device.getCompliant();
        // The group is reduced to its id; for a device with no group this yields null, not zero.
        this.deviceGroup = device.getDeviceGroup() == null ? null : device.getDeviceGroup().getDeviceGroupId();
        this.modelName = device.getModelName();
        // Only the version is taken from the OS object here, because the superclass already set
        // the platform from the same object. A device whose getOs() is null therefore gets null
        // for both osVersion and osPlatform.
        this.osVersion = device.getOs() == null ? null : device.getOs().getVersion();
        this.lastSeenDate = device.getLastSeenDate();
    }

    public RSDeviceDetailedResult() {
    }

    public String getDescription() {
        return description;
    }

    public String getPhonenumber() {
        return phonenumber;
    }

    public String getEmail() {
        return email;
    }

    public String getDeviceOwner() {
        return deviceOwner;
    }

    public String getContainerState() {
        return containerState;
    }

    public String getEasState() {
        return easState;
    }

    public String getNacState() {
        return nacState;
    }

    public String getManagedState() {
        return managedState;
    }

    public Boolean getCompliant() {
        return compliant;
    }

    public Long getDeviceGroup() {
        return deviceGroup;
    }

    public String getModelName() {
        return modelName;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public Date getLastSeenDate() {
        return lastSeenDate;
    }
}
