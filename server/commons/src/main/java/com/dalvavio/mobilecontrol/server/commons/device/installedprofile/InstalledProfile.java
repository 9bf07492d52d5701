/*
 * JPA entity for one profile reported as installed on a managed device, stored in the
 * installedprofile table with a required link to its Device. The class-level named queries list
 * profiles by platform or by the provisioning-profile flag, and find profiles or device ids by an
 * identifier pattern. Each query sorts by name, or restricts results to devices in the managed
 * state. Queries without an "mta" in their name also filter on the customer that owns the device's
 * group. Callers pick a query through the NQ_* constants and bind its parameters as param1 and
 * param2. The remaining members are plain accessors plus a toString for logging.
 */
package com.dalvavio.mobilecontrol.server.commons.device.installedprofile;

import com.dalvavio.mobilecontrol.server.commons.device.Device;
import com.dalvavio.mobilecontrol.server.commons.jpa.Base;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Index;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;

/**
 * idx_provisioningprofile_name matches the provisioning-profile filter followed by the name
 * ordering, and idx_identifier_deviceid leads with the identifier used by the identifier queries.
 */
@Entity
@Table(name = "installedprofile", indexes = {
        @Index(name = "idx_name",                                            columnList = "name"),
        @Index(name = "idx_provisioningprofile_name",                        columnList = "provisioningprofile,name"),
        @Index(name = "idx_identifier_deviceid",                             columnList = "identifier,deviceid")
})
@NamedQueries({
        // The "mta" variants bind only the platform or flag as param1 and span every customer. The
        // other variants bind the customer id as param1 and the platform or flag as param2.
        @NamedQuery(
                name = InstalledProfile.NQ_SELECT_ALL_MTA_BY_PLATFORM,
                query = "select this " +
                        "from InstalledProfile this " +
                        "where this.device.os.platform=:param1 " +
                        "order by this.name asc"
        ),
        @NamedQuery(
                name = InstalledProfile.NQ_SELECT_ALL_BY_PLATFORM,
                query= "select this " +
                       "from InstalledProfile this " +
                       "where this.device.deviceGroup.customer.customerId=:param1 " +
                       "and this.device.os.platform=:param2 " +
                       "order by this.name asc"
        ),
        @NamedQuery(
                name = InstalledProfile.NQ_SELECT_ALL_MTA_IOS_PROVISIONING_PROFILES,
                query= "select this " +
                       "from InstalledProfile this " +
                       "where this.provisioningProfile=:param1 " +
                       "order by this.name asc"
        ),
        @NamedQuery(
                name = InstalledProfile.NQ_SELECT_ALL_IOS_PROVISIONING_PROFILES,
                query= "select this " +
                       "from InstalledProfile this " +
                       "where this.device.deviceGroup.customer.customerId=:param1 " +
                       "and this.provisioningProfile=:param2 " +
                       "order by this.name asc"
        ),
        @NamedQuery(
                name = InstalledProfile.NQ_SELECT_ALL_DEVICES_BY_IDENTIFIER,
                query= "select this.device.deviceId " +
                       "from InstalledProfile this " +
                       "where this.identifier like :param1 and " +
                       "this.device.managedState=com.dalvavio.mobilecontrol.server.commons.device.ManagedState.managed " +
                       "and this.device.deviceGroup.customer.customerId=:param2"
        ),
        @NamedQuery(
                name = InstalledProfile.NQ_SELECT_ALL_BY_IDENTIFIER,
                query= "select this " +
                       "from InstalledProfile this " +
                       "where this.identifier like :param1 and " +
                       "this.device.managedState=com.dalvavio.mobilecontrol.server.commons.device.ManagedState.managed " +
                       "and this.device.deviceGroup.customer.customerId=:param2"
        )
})
public class InstalledProfile
extends Base {

    private static final long serialVersionUID = -2431211299081428351L;

    // The annotations and all callers both go through these constants, so each string only has to
    // stay unique among named queries in the persistence unit.
    public static final String NQ_SELECT_ALL_MTA_BY_PLATFORM         = "InstalledProfile.select_all_mta_by_platform";
    public static final String NQ_SELECT_ALL_BY_PLATFORM             = "InstalledProfile.select_all_by_platform";
    public static final String NQ_SELECT_ALL_IOS_PROVISIONING_PROFILES = "InstalledProfile.select_all_ios_provisioning_profiles";
    public static final String NQ_SELECT_ALL_MTA_IOS_PROVISIONING_PROFILES = "InstalledProfile.select_all_mta_ios_provisioning_profiles";
    public static final String NQ_SELECT_ALL_DEVICES_BY_IDENTIFIER   = "InstalledProfile.select_all_devices_by_identifier";
    public static final String NQ_SELECT_ALL_BY_IDENTIFIER           = "InstalledProfile.select_all_by_identifier";

    // Assigned by the database on insert under the IDENTITY strategy, so it stays null on a new
    // instance until the entity has been persisted.
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "installedprofileid")
    private Long    installedProfileId;

    @Column(name = "uuid")
    private String  uuid;

    @Column(name = "identifier")
    private String  identifier;

    @Column(name = "name")
    private String  name;

    @Column(name = "version")
    private String  version;

    @Column(name = "description")
    private String  description;

    // Optional metadata: the columns may be null, and the Boolean wrappers below can hold null for
    // "not reported" as well as true or false.
    @Column(name = "expirydate", nullable = true)
    private Date expiryDate;

    @Column(name = "payload", nullable = true)
    private String payload;

    // Compared with "=" in the provisioning-profile queries. A row whose value is null matches
    // neither true nor false, so it drops out of both result sets.
    @Column(name = "provisioningprofile", nullable = true)
    private Boolean provisioningProfile;

    // Stored in the ismanaged column, and separate from the device's managedState that the
    // identifier queries filter on.
    @Column(name = "ismanaged", nullable = true)
    private Boolean isManaged;

    @Column(name = "encrypted", nullable = true)
    private Boolean encrypted;

    @Column(name = "hasremovalpasscode", nullable = true)
    private Boolean hasRemovalPasscode;

    @Column(name = "containerprofile", nullable = true)
    private Boolean containerProfile;

    // Loaded together with the profile because the fetch is eager. It must be set before
    // persisting because of nullable = false. Because the column is not updatable, a later
    // setDevice changes only the object in memory and not the stored deviceid.
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "deviceid", updatable = false, nullable = false)
    private Device  device;

    public Long getInstalledProfileId() {
        return installedProfileId;
    }

    public void setInstalledProfileId(Long installedProfileId) {
        this.installedProfileId = installedProfileId;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Device getDevice() {
        return device;
    }

    // Only effective before the first insert; after that the deviceid column is excluded from
    // updates.
    public void setDevice(Device device) {
        this.device = device;
    }

    public Boolean getProvisioningProfile() {
        return provisioningProfile;
    }

    public void setProvisioningProfile(Boolean provisioningProfile) {
        this.provisioningProfile = provisioningProfile;
    }

    public Boolean getIsManaged() {
        return isManaged;
    }

    public void setIsManaged(Boolean isManaged) {
        this.isManaged = isManaged;
    }

    public Date getExpiryDate() {
        return expiryDate;
    }

    public void setExpiryDate(Date expiryDate) {
        this.expiryDate = expiryDate;
    }

    public String getPayload() {
        return payload;
    }

    public void setPayload(String payload) {
        this.payload = payload;
    }

    public Boolean getEncrypted() {
        return encrypted;
    }

    public void setEncrypted(Boolean encrypted) {
        this.encrypted = encrypted;
    }

    public Boolean getHasRemovalPasscode() {
        return hasRemovalPasscode;
    }

    public void setHasRemovalPasscode(Boolean hasRemovalPasscode) {
        this.hasRemovalPasscode = hasRemovalPasscode;
    }

    public Boolean getContainerProfile() {
        return containerProfile;
    }

    public void setContainerProfile(Boolean containerProfile) {
        this.containerProfile = containerProfile;
    }

    // Appends only the fields that are non-null, and leaves out expiryDate, payload, encrypted,
    // hasRemovalPasscode and containerProfile. For example, an id of 5, the name "Wifi" and
    // isManaged true give "InstalledProfile [installedProfileId=5, name=Wifi, isManaged=true]".
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("InstalledProfile [");
        if (installedProfileId != null) {
            builder.append("installedProfileId=");
            builder.append(installedProfileId);
            builder.append(", ");
        }
        if (uuid != null) {
            builder.append("uuid=");
            builder.append(uuid);
            builder.append(", ");
        }
        if (identifier != null) {
            builder.append("identifier=");
            builder.append(identifier);
            builder.append(", ");
        }
        if (name != null) {
            builder.append("name=");
            builder.append(name);
            builder.append(", ");
        }
        if (version != null) {
            builder.append("version=");
            builder.append(version);
            builder.append(", ");
        }
        if (description != null) {
            builder.append("description=");
            builder.append(description);
            builder.append(", ");
        }
        if (provisioningProfile != null) {
            builder.append("provisioningProfile=");
            builder.append(provisioningProfile);
            builder.append(", ");
        }
        // Prints only the device id, so logging a profile does not render the whole Device object.
        if (device != null) {
            builder.append("deviceId=");
            builder.append(device.getDeviceId());
            builder.append(", ");
        }
        // The last field written, so unlike the others it is not followed by a separator.
        if (isManaged != null) {
            builder.append("isManaged=");
            builder.append(isManaged);
        }
        builder.append("]");
        return builder.toString();
    }

}
