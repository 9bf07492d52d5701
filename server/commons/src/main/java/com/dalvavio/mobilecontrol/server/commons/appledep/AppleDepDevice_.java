package com.dalvavio.mobilecontrol.server.commons.appledep;

import com.dalvavio.mobilecontrol.server.commons.customer.Customer;
import com.dalvavio.mobilecontrol.server.commons.device.Device;
import com.dalvavio.mobilecontrol.server.commons.jpa.Base_;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Date;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

/**
 * Static JPA metamodel for AppleDepDevice. The persistence provider fills these static fields when
 * it starts, so they stay null before that. Each field name must match an attribute of the entity
 * for criteria queries to resolve. The FindBugs warnings are suppressed because no code here ever
 * writes these fields; only the provider sets them.
 */
@StaticMetamodel(AppleDepDevice.class)
@SuppressFBWarnings({"UUF_UNUSED_PUBLIC_OR_PROTECTED_FIELD", "UWF_UNWRITTEN_PUBLIC_OR_PROTECTED_FIELD"})
public class AppleDepDevice_ extends Base_ {

    /**
     * The serial number of the device.
     */
    public static volatile SingularAttribute<AppleDepDevice, String> serialNumber;
    /**
     * The model name of the device.
     */
    public static volatile SingularAttribute<AppleDepDevice, String> model;
    /**
     * A text description of the device.
     */
    public static volatile SingularAttribute<AppleDepDevice, String> description;
    /**
     * The device’s color.
     */
    public static volatile SingularAttribute<AppleDepDevice, String> color;
    /**
     * The asset tag for the device.
     */
    public static volatile SingularAttribute<AppleDepDevice, String> assetTag;
    /**
     * The state of the DEP profile assignment.
     */
    public static volatile SingularAttribute<AppleDepDevice, String> profileStatus;
    /**
     * The profile the device is associated with.
     */
    public static volatile SingularAttribute<AppleDepDevice, AppleDepProfile> depProfile;
    /**
     * The profile assignment time.
     */
    public static volatile SingularAttribute<AppleDepDevice, Date> profileAssignTime;
    /**
     * The time at which the profile was pushed to the device.
     */
    public static volatile SingularAttribute<AppleDepDevice, Date> profilePushTime;
    /**
     * The date that the device was assigned to the organization.
     */
    public static volatile SingularAttribute<AppleDepDevice, Date> deviceAssignedDate;
    /**
     * The account name the device was assigned by.
     */
    public static volatile SingularAttribute<AppleDepDevice, String> deviceAssignedBy;
    /**
     * The device family.
     */
    public static volatile SingularAttribute<AppleDepDevice, String> deviceFamily;
    /**
     * The OS that will be running on the device.
     */
    public static volatile SingularAttribute<AppleDepDevice, String> os;
    /**
     * The customer this device belongs to.
     */
    public static volatile SingularAttribute<AppleDepDevice, Customer> customer;
    /**
     * The corresponding device instance in SMC.
     */
    public static volatile SingularAttribute<AppleDepDevice, Device> device;

}
