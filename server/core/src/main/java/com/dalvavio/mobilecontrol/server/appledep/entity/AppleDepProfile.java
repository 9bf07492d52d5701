/*
 * JPA entity for a DEP enrollment profile that a customer defines, stored in the appledepprofile
 * table with a database-generated id, a unique UUID and the full profile data as a Base64 string
 * in the json column. fromJson and toJson convert between that string and a DepProfile object
 * through JSONTools, and fromJson also copies the profile name out of the object so the name
 * column matches the stored data. Each profile references its customer, a device group and
 * optionally a task bundle, while AppleDepDevice records point back to it through their profileid
 * column. Two transient fields carry a device count and a new-profile marker for callers without
 * being stored.
 */
package com.dalvavio.mobilecontrol.server.appledep.entity;

import com.dalvavio.mobilecontrol.server.appledep.json.entity.DepProfile;
import com.dalvavio.mobilecontrol.server.customer.Customer;
import com.dalvavio.mobilecontrol.server.devicegroup.DeviceGroup;
import com.dalvavio.mobilecontrol.server.jpa.Base;
import com.dalvavio.mobilecontrol.server.managedobject.taskbundle.TaskBundle;
import com.dalvavio.mobilecontrol.server.commons.tools.JSONTools;
import com.dalvavio.mobilecontrol.server.commons.tools.StringUtils;

import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

/**
 * Apple DEP profile of a customer. The complete profile data is kept as Base64 encoded JSON.
 */
@Entity
@Table(name = "appledepprofile")
@NamedQueries({
    // The queries binding param1 take a UUID or a task bundle id; the others bind customerId,
    // deviceGroupId or customerIdList by those names. The per-customer list comes back sorted by
    // profileName ascending.
    @NamedQuery(
        name = AppleDepProfile.NQ_GET_BY_UUID,
        query = "SELECT this FROM AppleDepProfile this WHERE this.profileUUID=:param1"
    ),
    @NamedQuery(
        name = AppleDepProfile.NQ_SELECT_ALL_BY_CUSTOMER,
        query = "select this from AppleDepProfile this where this.customer.customerId=:customerId order by this.profileName asc"
    ),
    @NamedQuery(
        name = AppleDepProfile.NQ_SELECT_ALL_BY_DEVICEGROUP,
        query = "select this.customer from AppleDepProfile this where this.deviceGroup.deviceGroupId=:deviceGroupId"
    ),
    @NamedQuery(
        name = AppleDepProfile.NQ_COUNT_BY_TASK_BUNDLE_ID,
        query = "select count(this.profileId) from AppleDepProfile this where this.taskBundle.managedObjectId=:param1"
    ),
    @NamedQuery(
        name = AppleDepProfile.NQ_SELECT_ALL_BY_TASK_BUNDLE_ID,
        query = "select this from AppleDepProfile this where this.taskBundle.managedObjectId=:param1"
    ),
    @NamedQuery(
        name = AppleDepProfile.NQ_DELETE_BY_CUSTOMER_ID,
        query = "DELETE FROM AppleDepProfile this WHERE this.customer.customerId=:customerId"
    ),
    @NamedQuery(
        name = AppleDepProfile.NQ_DELETE_BY_CUSTOMER_ID_LIST,
        query = "DELETE FROM AppleDepProfile this WHERE this.customer.customerId IN :customerIdList"
    ),
})
public class AppleDepProfile extends Base {

    private static final long serialVersionUID = -8055222137168093538L;

    public static final String NQ_SELECT_ALL_BY_CUSTOMER = "AppleDepProfile.selectAllByCustomer";
    public static final String NQ_GET_BY_UUID = "AppleDepProfile.getByUUID";
    public static final String NQ_SELECT_ALL_BY_DEVICEGROUP = "AppleDepProfile.selectAllByDevicegroup";
    public static final String NQ_SELECT_ALL_BY_TASK_BUNDLE_ID = "AppleDepProfile.selectAllByTaskBundleId";
    public static final String NQ_COUNT_BY_TASK_BUNDLE_ID = "AppleDepDevice.countByTaskBundleId";
    public static final String NQ_DELETE_BY_CUSTOMER_ID = "AppleDepProfile.deleteByCustomerId";
    public static final String NQ_DELETE_BY_CUSTOMER_ID_LIST = "AppleDepProfile.deleteByCustomerIdList";

    // The database assigns the id on insert. Until the insert is flushed the id is null.
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long profileId;

    // Declared unique, so no two rows can share a UUID; it is set only through setProfileUUID,
    // never by fromJson.
    @Column(name = "profileuuid", unique = true)
    private String profileUUID;

    // updatable=false keeps the customerid column out of UPDATE statements, so calling setCustomer
    // on a stored profile changes the object but not its row.
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "customerid", nullable = false, insertable = true, updatable = false)
    private Customer customer;

    // Inverse side of AppleDepDevice.depProfile, loaded lazily: it lists the devices whose
    // profileid points here. Adding to it or replacing it with setDepDevices changes no device
    // row.
    @OneToMany(mappedBy = "depProfile", fetch = FetchType.LAZY)
    private List<AppleDepDevice> depDevices;

    // Bean Validation requires a non-null name of at most 100 characters; fromJson overwrites it
    // with the name held in the DepProfile.
    @Column(name = "name", nullable = false)
    @Size(max = 100)
    @NotNull
    private String profileName;

    @Column(name = "description")
    @Size(max = 512)
    private String description;

    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "devicegroupid", nullable = false, insertable = true)
    private DeviceGroup deviceGroup;

    // setJson stores its argument as given, while toJson decodes the value with
    // JSONTools.fromJsonB64, so text placed here is read back as Base64 encoded JSON.
    @Column(name = "json", nullable = false)
    @NotNull
    private String json;

    // Primitive booleans, so both columns always receive true or false; a profile built with the
    // default constructor has false for both.
    @Column(name = "userauthentication", nullable = false)
    private boolean userAuthentication;

    @Column(name = "installclientafterenrollment", nullable = false)
    private boolean installClientAfterEnrollment;

    // Transient, so it is neither read from nor written to the table; it stays 0 after loading
    // until a caller sets it.
    @Transient
    private long devicesCount;

    // Also transient: false on every instance loaded from the table, changed only through
    // setNewProfile.
    @Transient
    private boolean newProfile = false;

    // Optional task bundle; NQ_COUNT_BY_TASK_BUNDLE_ID and NQ_SELECT_ALL_BY_TASK_BUNDLE_ID match
    // profiles through its managedObjectId.
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "taskbundleid", nullable = true, insertable = true)
    private TaskBundle taskBundle;

    @Override
    public String toString() {
        // Prints the profile name (passed through StringUtils first), id, UUID and the ids of
        // customer, device group and task bundle when they are present, then both flags, which are
        // always printed.
        final StringBuilder builder = new StringBuilder();
        builder.append("AppleDepProfile [");
        if (profileName != null) {
            builder.append("profileName=");
            builder.append(StringUtils.obfuscate(profileName));
            builder.append(", ");
        }
        if (profileId != null) {
            builder.append("profileId=");
            builder.append(profileId);
            builder.append(", ");
        }
        if (profileUUID != null) {
            builder.append("profileUUID=");
            builder.append(profileUUID);
            builder.append(", ");
        }
        if (customer != null) {
            builder.append("customerId=");
            builder.append(customer.getCustomerId());
            builder.append(", ");
        }
        if (deviceGroup != null) {
            builder.append("deviceGroupId=");
            builder.append(deviceGroup.getDeviceGroupId());
            builder.append(", ");
        }
        if (taskBundle != null) {
            builder.append("taskBundleId=");
            builder.append(taskBundle.getManagedObjectId());
            builder.append(", ");
        }
        builder.append("installClientAfterEnrollment=");
        builder.append(installClientAfterEnrollment);
        builder.append(", ");
        builder.append("userAuthentication=");
        builder.append(userAuthentication);
        // The text of Base's toString follows the userAuthentication value directly, with no
        // separator between them.
        builder.append(super.toString());
        builder.append("]");
        return builder.toString();
    }

    /**
     * @param profileUUID the profileUUID to set
     */
    public void setProfileUUID(String profileUUID) {
        this.profileUUID = profileUUID;
    }

    /**
     * @return UUID
     */
    public String getProfileUUID() {
        return this.profileUUID;
    }

    /**
     * @return Profile name
     */
    public String getProfileName() {
        return profileName;
    }

    /**
     * @param profileName Profile name to set
     */
    public void setProfileName(String profileName) {
        this.profileName = profileName;
    }

    /**
     * @return json with complete data
     */
    public String getJson() {
        return json;
    }

    /**
     * @param json The json to set
     */
    public void setJson(String json) {
        this.json = json;
    }

    /**
     * @return Customer
     */
    public Customer getCustomer() {
        return customer;
    }

    /**
     * @param customer Customer to set
     */
    public void setCustomer(Customer customer) {
        this.customer = customer;
    }

    /**
     * Initialize object from JSON object.
     *
     * @param json
     */
    public void fromJson(DepProfile json) {
        // Only profileName and json change here; the UUID, description, device group, task bundle
        // and both flags keep their current values.
        this.profileName = json.getProfileName();
        this.json = JSONTools.toJsonStringB64(json);
    }

    /**
     * @return The profile as JSON object
     */
    public DepProfile toJson() {
        // Each call decodes the json field afresh, so changes made to the returned object reach
        // the entity only when it is written back with fromJson.
        return JSONTools.fromJsonB64(json, DepProfile.class);
    }

    /**
     * @return depDevices
     */
    public List<AppleDepDevice> getDepDevices() {
        return depDevices;
    }

    public void setDepDevices(List<AppleDepDevice> depDevices) {
        this.depDevices = depDevices;
    }

    /**
     * @return The default device group
     */
    public DeviceGroup getDeviceGroup() {
        return deviceGroup;
    }

    /**
     * @param deviceGroup The device group to set
     */
    public void setDeviceGroup(DeviceGroup deviceGroup) {
        this.deviceGroup = deviceGroup;
    }

    /**
     * Get profile description
     *
     * @return The description
     */
    public String getDescription() {
        return description;
    }

    /**
     * Set description
     *
     * @param description
     */
    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * @return Whether user authentication is required
     */
    public boolean isUserAuthentication() {
        return userAuthentication;
    }

    /**
     * @param userAuthentication Whether to require user authentication
     */
    public void setUserAuthentication(boolean userAuthentication) {
        this.userAuthentication = userAuthentication;
    }

    public long getDevicesCount() {
        return devicesCount;
    }

    public void setDevicesCount(long devicesCount) {
        this.devicesCount = devicesCount;
    }

    public boolean isNewProfile() {
        return newProfile;
    }

    public void setNewProfile(boolean newProfile) {
        this.newProfile = newProfile;
    }

    /**
     * @return the installClientAfterEnrollment
     */
    public boolean isInstallClientAfterEnrollment() {
        return installClientAfterEnrollment;
    }

    /**
     * @param installClientAfterEnrollment the installClientAfterEnrollment to set
     */
    public void setInstallClientAfterEnrollment(boolean installClientAfterEnrollment) {
        this.installClientAfterEnrollment = installClientAfterEnrollment;
    }

    /**
     * @return profile id
     */
    public Long getProfileId() {
        return profileId;
    }

    /**
     * @param profileId profile id to set
     */
    public void setProfileId(Long profileId) {
        this.profileId = profileId;
    }

    /**
     * @return the taskBundle
     */
    public TaskBundle getTaskBundle() {
        return taskBundle;
    }

    /**
     * @param taskBundle the taskBundle to set
     */
    public void setTaskBundle(TaskBundle taskBundle) {
        this.taskBundle = taskBundle;
    }

}
