/*
 * Copies a device's id, name, description, phone number, customer id, OS name and serial number
 * into a row of its own, so the device can still be shown after it is deleted. Only the copying
 * constructor fills these fields, and the class offers getters but no setters. JPA uses the
 * no-argument constructor when loading rows.
 */
package com.dalvavio.mobilecontrol.server.commons.device;

import com.dalvavio.mobilecontrol.server.commons.jpa.Base;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * Record of a deleted device (table <i>deleteddevice</i>): what is still needed to show the device after the device
 * itself has been removed.
 */
@Entity
@Table(name = "deleteddevice")
public class DeletedDevice extends Base {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "deleteddeviceid")
    private Long deletedDeviceId;

    /**
     * This is a plain Long column, not a relation, so it keeps the old device id after the device
     * row is gone.
     */
    @Column(name = "deviceid")
    private Long deviceId;

    @Column(name = "customerid")
    private Long customerId;

    @Column(name = "name")
    private String name;

    @Column(name = "description")
    private String description;

    @Column(name = "phonenumber")
    private String phoneNumber;

    @Column(name = "osname")
    private String osName;

    @Column(name = "serialnumber")
    private String serialNumber;

    public DeletedDevice() {
    }

    /**
     * Takes the data to keep from the device that is about to be deleted.
     */
    public DeletedDevice(final Device device) {
        this.deviceId = device.getDeviceId();
        // The customer id stays null, instead of throwing, when the device has no group or the
        // group has no customer.
        if (device.getDeviceGroup() != null && device.getDeviceGroup().getCustomer() != null) {
            this.customerId = device.getDeviceGroup().getCustomer().getCustomerId();
        }
        this.name = device.getName();
        this.description = device.getDescription();
        this.phoneNumber = device.getPhonenumber();
        // osName stays null for a device without an OS.
        if (device.getOs() != null) {
            this.osName = device.getOs().getName();
        }
        // This reads the device's lazy property map, so the device must still be in an open
        // persistence context. A missing map or key leaves the serial number null.
        this.serialNumber = device.getPropertyValue(DevicePropertyKeys.SERIAL_NUMBER);
    }

    public Long getDeletedDeviceId() {
        return deletedDeviceId;
    }

    public Long getDeviceId() {
        return deviceId;
    }

    public Long getCustomerId() {
        return customerId;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getOsName() {
        return osName;
    }

    public String getSerialNumber() {
        return serialNumber;
    }
}
