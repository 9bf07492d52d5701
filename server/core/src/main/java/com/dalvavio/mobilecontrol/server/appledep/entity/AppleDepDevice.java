/*
 * JPA entity for one device record held for a customer under Apple's Device Enrollment Program,
 * keyed by its serial number and stored in the appledepdevice table. Each record belongs to one
 * customer, may point to one AppleDepProfile through the profileid column, and may be linked to a
 * managed Device once one exists. The named queries on the class find records by serial number,
 * serial number list, customer or device id, count them per profile UUID and delete them per
 * customer. Callers pass a query's constant name to the persistence layer and bind the parameters
 * written in the query text.
 */
package com.dalvavio.mobilecontrol.server.appledep.entity;

import com.dalvavio.mobilecontrol.server.customer.Customer;
import com.dalvavio.mobilecontrol.server.device.Device;
import com.dalvavio.mobilecontrol.server.jpa.Base;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;

@Entity
@Table(name = "appledepdevice")
@NamedQueries({
        // Every query here except the last two binds one parameter named param1;
        // NQ_DELETE_BY_CUSTOMER_ID binds customerId and NQ_DELETE_BY_CUSTOMER_ID_LIST binds
        // customerIdList, so a caller must use the parameter name that matches the constant it
        // chose.
        @NamedQuery(name = AppleDepDevice.NQ_GET_BY_SERIAL_NUMBER, query = "SELECT this FROM AppleDepDevice this WHERE this.serialNumber=:param1"),
        @NamedQuery(name = AppleDepDevice.NQ_SELECT_ALL_BY_CUSTOMERID, query = "SELECT this FROM AppleDepDevice this WHERE this.customer.customerId=:param1"),
        @NamedQuery(name = AppleDepDevice.NQ_DELETE_ALL_BY_CUSTOMERID, query = "DELETE FROM AppleDepDevice this WHERE this.customer.customerId=:param1"),
        @NamedQuery(name = AppleDepDevice.NQ_SELECT_ALL_BY_SERIAL_NUMBERS, query = "SELECT this FROM AppleDepDevice this WHERE this.serialNumber in :param1"),
        @NamedQuery(name = AppleDepDevice.NQ_SELECT_BY_DEVICE_ID, query = "SELECT this FROM AppleDepDevice this WHERE this.device.deviceId=:param1"),
        @NamedQuery(name = AppleDepDevice.NQ_COUNT_BY_PROFILE, query = "select count(this.serialNumber) from AppleDepDevice this where this.depProfile.profileUUID=:param1"),
        @NamedQuery(name = AppleDepDevice.NQ_DELETE_BY_CUSTOMER_ID, query = "DELETE FROM AppleDepDevice this WHERE this.customer.customerId=:customerId"),
        @NamedQuery(name = AppleDepDevice.NQ_DELETE_BY_CUSTOMER_ID_LIST, query = "DELETE FROM AppleDepDevice this WHERE this.customer.customerId IN :customerIdList"),
})
public class AppleDepDevice extends Base {
    private static final long serialVersionUID = -8011929193209331229L;
    /* Queries */

    public static final String NQ_GET_BY_SERIAL_NUMBER = "AppleDepDevice.getBySerialNumber";

    // Bound with a customer id as param1; returns every record whose customer has that id, in no
    // stated order because the query has no order by.
    public static final String NQ_SELECT_ALL_BY_CUSTOMERID = "AppleDepDevice.selectAllByCustomerId";

    // Deletes, with the id bound as param1, the same rows that NQ_DELETE_BY_CUSTOMER_ID deletes
    // with customerId; a bulk JPQL delete runs directly against the table, so instances already
    // loaded in the persistence context are not removed from it.
    public static final String NQ_DELETE_ALL_BY_CUSTOMERID = "AppleDepDevice.deleteAllByCustomerId";

    // param1 must be a collection of serial numbers for the IN clause; serial numbers with no
    // stored record simply add nothing to the result.
    public static final String NQ_SELECT_ALL_BY_SERIAL_NUMBERS = "AppleDepDevice.selectAllBySerialNumbers";

    // Counts records whose profile has the UUID bound as param1; a record with no profile never
    // matches, because the path this.depProfile.profileUUID is navigated as an inner join.
    public static final String NQ_COUNT_BY_PROFILE = "AppleDepDevice.countByProfile";

    // param1 is a device id; only records already linked to a Device through setDevice can match.
    public static final String NQ_SELECT_BY_DEVICE_ID = "AppleDepDevice.selectByDeviceId";


    public static final String NQ_DELETE_BY_CUSTOMER_ID = "AppleDepDevice.deleteByCustomerId";
    // customerIdList must be a collection; one statement removes the records of every listed
    // customer.
    public static final String NQ_DELETE_BY_CUSTOMER_ID_LIST = "AppleDepDevice.deleteByCustomerIdList";


    // The serial number is the primary key. JPA does not allow
    // changing the id of a managed instance, so setSerialNumber should only be used on instances
    // not yet persisted.
    @Id
    @Column(name = "serialnumber")
    private String serialNumber;

    @Column(name = "model")
    private String model;

    @Column(name = "description")
    private String description;

    @Column(name = "color")
    private String color;

    @Column(name = "assettag")
    private String assetTag;

    // Kept as free text; nothing in this class checks it against a fixed set of values.
    @Column(name = "profilestatus")
    private String profileStatus;

    // Owning side of the link to AppleDepProfile: the profileid column is written from this field,
    // while AppleDepProfile.depDevices is only the mapped view of it. Assigning a profile
    // therefore reaches the database through setDepProfile here, not through the profile's list.
    // Eager fetch loads the profile together with each device, and null leaves the record without
    // a profile.
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "profileid", nullable = true)
    private AppleDepProfile depProfile;

    // The three Date fields are stored as TIMESTAMP, so both date and time of day are kept; each
    // may be null, and toString leaves null ones out.
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "profileassigntime")
    private Date profileAssignTime;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "profilepushtime")
    private Date profilePushTime;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "deviceassigneddate")
    private Date deviceAssignedDate;

    @Column(name = "deviceassignedby")
    private String deviceAssignedBy;

    @Column(name = "devicefamily")
    private String deviceFamily;

    @Column(name = "os")
    private String os;


    // Declared one-to-one but with unique=false, so many records may share the same customerid
    // value; nullable=false declares the column not null, so every record needs a customer.
    @OneToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "customerid", unique = false, nullable = false)
    private Customer customer;

    // Stays null until setDevice is called; neither constructor fills it, so a newly built record
    // has no device until one is assigned.
    @OneToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "deviceid", unique = false, nullable = true)
    private Device device;

    /**
     * Constructor
     */
    public AppleDepDevice() {
    }

    /**
     * Constructor
     */
    public AppleDepDevice(final String serialNumber, final String model,
                          final String description, final String color,
                          final String assetTag, String profileStatus,
                          Date profileAssignTime,
                          Date profilePushTime,
                          Date deviceAssignedDate, String deviceAssignedBy,
                          Customer customer, AppleDepProfile depProfile) {
        // Builds a record without device family and os; those two fields and device remain null.
        this.serialNumber = serialNumber;
        this.model = model;
        this.description = description;
        this.color = color;
        this.assetTag = assetTag;
        this.profileStatus = profileStatus;
        this.depProfile = depProfile;
        this.profileAssignTime = profileAssignTime;
        this.profilePushTime = profilePushTime;
        this.deviceAssignedDate = deviceAssignedDate;
        this.deviceAssignedBy = deviceAssignedBy;
        this.customer = customer;
    }

    /**
     * Constructor
     */
    public AppleDepDevice(final String serialNumber, final String model,
                          final String description, final String color,
                          final String assetTag, String profileStatus,
                          Date profileAssignTime,
                          Date profilePushTime,
                          Date deviceAssignedDate, String deviceAssignedBy,
                          Customer customer, AppleDepProfile depProfile, String deviceFamily, String os) {
        // Same as the shorter constructor, additionally filling deviceFamily and os; device is
        // still left null.
        this.serialNumber = serialNumber;
        this.model = model;
        this.description = description;
        this.color = color;
        this.assetTag = assetTag;
        this.profileStatus = profileStatus;
        this.depProfile = depProfile;
        this.profileAssignTime = profileAssignTime;
        this.profilePushTime = profilePushTime;
        this.deviceAssignedDate = deviceAssignedDate;
        this.deviceAssignedBy = deviceAssignedBy;
        this.customer = customer;
        this.deviceFamily = deviceFamily;
        this.os = os;
    }

    /**
     * @return the serialNumber
     */
    public String getSerialNumber() {
        return serialNumber;
    }

    /**
     * @param serialNumber the serialNumber to set
     */
    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    /**
     * @return the model
     */
    public String getModel() {
        return model;
    }

    /**
     * @param model the model to set
     */
    public void setModel(String model) {
        this.model = model;
    }

    /**
     * @return the description
     */
    public String getDescription() {
        return description;
    }

    /**
     * @param description the description to set
     */
    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * @return the color
     */
    public String getColor() {
        return color;
    }

    /**
     * @param color the color to set
     */
    public void setColor(String color) {
        this.color = color;
    }

    /**
     * @return the assetTag
     */
    public String getAssetTag() {
        return assetTag;
    }

    /**
     * @param assetTag the assetTag to set
     */
    public void setAssetTag(String assetTag) {
        this.assetTag = assetTag;
    }

    /**
     * @return the profileStatus
     */
    public String getProfileStatus() {
        return profileStatus;
    }

    /**
     * @param profileStatus the profileStatus to set
     */
    public void setProfileStatus(String profileStatus) {
        this.profileStatus = profileStatus;
    }

    /**
     * @return the deviceAssignedBy
     */
    public String getDeviceAssignedBy() {
        return deviceAssignedBy;
    }

    /**
     * @param deviceAssignedBy the deviceAssignedBy to set
     */
    public void setDeviceAssignedBy(String deviceAssignedBy) {
        this.deviceAssignedBy = deviceAssignedBy;
    }

    /**
     * @return the profileAssignTime
     */
    public Date getProfileAssignTime() {
        return profileAssignTime;
    }

    /**
     * @param profileAssignTime the profileAssignTime to set
     */
    public void setProfileAssignTime(Date profileAssignTime) {
        this.profileAssignTime = profileAssignTime;
    }

    /**
     * @return the profilePushTime
     */
    public Date getProfilePushTime() {
        return profilePushTime;
    }

    /**
     * @param profilePushTime the profilePushTime to set
     */
    public void setProfilePushTime(Date profilePushTime) {
        this.profilePushTime = profilePushTime;
    }

    /**
     * @return the deviceAssignedDate
     */
    public Date getDeviceAssignedDate() {
        return deviceAssignedDate;
    }

    /**
     * @param deviceAssignedDate the deviceAssignedDate to set
     */
    public void setDeviceAssignedDate(Date deviceAssignedDate) {
        this.deviceAssignedDate = deviceAssignedDate;
    }

    /**
     * @return the customer
     */
    public Customer getCustomer() {
        return customer;
    }

    /**
     * @param customer the customer to set
     */
    public void setCustomer(Customer customer) {
        this.customer = customer;
    }


    /**
     * @return the depProfile
     */
    public AppleDepProfile getDepProfile() {
        return depProfile;
    }

    /**
     * @param depProfile the depProfile to set
     */
    public void setDepProfile(AppleDepProfile depProfile) {
        this.depProfile = depProfile;
    }


    /**
     * @return the deviceFamily
     */
    public String getDeviceFamily() {
        return deviceFamily;
    }

    /**
     * @param deviceFamily the deviceFamily to set
     */
    public void setDeviceFamily(String deviceFamily) {
        this.deviceFamily = deviceFamily;
    }

    /**
     * @return the os
     */
    public String getOs() {
        return os;
    }

    /**
     * @param os the os to set
     */
    public void setOs(String os) {
        this.os = os;
    }

    /**
     * @return the device
     */
    public Device getDevice() {
        return device;
    }

    /**
     * @param device the device to set
     */
    public void setDevice(Device device) {
        this.device = device;
    }

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // Builds a one-line text from the fields that are not null, each as name=value followed by
        // ", ". Linked entities are reduced to identifiers: the profile as its UUID, id and name
        // joined by " - ", and customer and device only by their ids, so their own fields and
        // relations are not printed.
        StringBuilder builder = new StringBuilder();
        builder.append("AppleDepDevice [");
        if (serialNumber != null) {
            builder.append("serialNumber=");
            builder.append(serialNumber);
            builder.append(", ");
        }
        if (model != null) {
            builder.append("model=");
            builder.append(model);
            builder.append(", ");
        }
        if (description != null) {
            builder.append("description=");
            builder.append(description);
            builder.append(", ");
        }
        if (color != null) {
            builder.append("color=");
            builder.append(color);
            builder.append(", ");
        }
        if (assetTag != null) {
            builder.append("assetTag=");
            builder.append(assetTag);
            builder.append(", ");
        }
        if (profileStatus != null) {
            builder.append("profileStatus=");
            builder.append(profileStatus);
            builder.append(", ");
        }
        if (depProfile != null) {
            builder.append("depProfile=");
            builder.append(depProfile.getProfileUUID());
            builder.append(" - ");
            builder.append(depProfile.getProfileId());
            builder.append(" - ");
            builder.append(depProfile.getProfileName());
            builder.append(", ");
        }
        if (profileAssignTime != null) {
            builder.append("profileAssignTime=");
            builder.append(profileAssignTime);
            builder.append(", ");
        }
        if (profilePushTime != null) {
            builder.append("profilePushTime=");
            builder.append(profilePushTime);
            builder.append(", ");
        }
        if (deviceAssignedDate != null) {
            builder.append("deviceAssignedDate=");
            builder.append(deviceAssignedDate);
            builder.append(", ");
        }
        if (deviceAssignedBy != null) {
            builder.append("deviceAssignedBy=");
            builder.append(deviceAssignedBy);
            builder.append(", ");
        }
        if (deviceFamily != null) {
            builder.append("deviceFamily=");
            builder.append(deviceFamily);
            builder.append(", ");
        }
        if (os != null) {
            builder.append("os=");
            builder.append(os);
            builder.append(", ");
        }
        if (customer != null) {
            builder.append("customer=");
            builder.append(customer.getCustomerId());
            builder.append(", ");
        }
        // device is printed without a trailing separator, so a record with only serialNumber A1
        // and model M prints as AppleDepDevice [serialNumber=A1, model=M, ] while one with a
        // device ends with device= and its id before the bracket.
        if (device != null) {
            builder.append("device=");
            builder.append(device.getDeviceId());
        }
        builder.append("]");
        return builder.toString();
    }

}
