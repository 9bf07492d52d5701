/*
 * XML attribute block of one device in a device answer, filled through setters and written by the
 * Simple framework; every element is optional and every flag is boxed, so an attribute that was
 * never set stays null and is left out of the output. The only nested element type is the
 * compliance block.
 */
package com.dalvavio.mobilecontrol.server.ciscoise.devices;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * The attributes of a device the network access control server asked for; attributes not asked for stay empty and are left out.
 */
@Root(name = "attributes", strict = false)
public class Attributes {

    /**
     * Boxed Boolean so that three states exist: true, false, and not set, which is omitted from
     * the XML.
     */
    @Element(name = "register_status", required = false)
    private Boolean registerStatus;

    /**
     * This is the compliance type of this package, with status, failure reason and remediation,
     * not the gateway compliance type.
     */
    @Element(name = "compliance", required = false)
    private Compliance compliance;

    @Element(name = "disk_encryption_on", required = false)
    private Boolean diskEncryptionOn;

    @Element(name = "pin_lock_on", required = false)
    private Boolean pinLockOn;

    @Element(name = "jail_broken", required = false)
    private Boolean jailBroken;

    @Element(name = "manufacturer", required = false)
    private String manufacturer;

    /**
     * These identifiers are stored as plain strings with no format check, so any text set here is
     * written out as it is.
     */
    @Element(name = "imei", required = false)
    private String imei;

    @Element(name = "meid", required = false)
    private String meid;

    @Element(name = "udid", required = false)
    private String udid;

    @Element(name = "serial_number", required = false)
    private String serialNumber;

    @Element(name = "os_version", required = false)
    private String osVersion;

    @Element(name = "phone_number", required = false)
    private String phoneNumber;

    @Element(name = "model", required = false)
    private String model;

    /**
     * The setters only store the value, with no validation or normalization, so passing null
     * removes the element from the output.
     */
    public void setRegisterStatus(Boolean registerStatus) {
        this.registerStatus = registerStatus;
    }

    public void setCompliance(Compliance compliance) {
        this.compliance = compliance;
    }

    public void setDiskEncryptionOn(Boolean diskEncryptionOn) {
        this.diskEncryptionOn = diskEncryptionOn;
    }

    public void setPinLockOn(Boolean pinLockOn) {
        this.pinLockOn = pinLockOn;
    }

    public void setJailBroken(Boolean jailBroken) {
        this.jailBroken = jailBroken;
    }

    public void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public void setMeid(String meid) {
        this.meid = meid;
    }

    public void setUdid(String udid) {
        this.udid = udid;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public void setModel(String model) {
        this.model = model;
    }
}
