/*
 * Persists one app reported as installed on a device, mapped to the installedapp table, and
 * declares the named JPQL queries that list apps per device or group them per customer and
 * platform. Two extra constructors are targets of JPQL constructor expressions, so those queries
 * return unmanaged InstalledApp objects carrying only a name, an identifier and sometimes a
 * version. setIdentifier keeps identifierLowerCase in step with identifier, and setStatus
 * lowercases the status, so the queries can match against lower(:param) and lowercase literals.
 * toString logs the non-null fields and the device id.
 */
package com.dalvavio.mobilecontrol.server.commons.device.installedapp;

import com.dalvavio.mobilecontrol.server.commons.device.Device;
import com.dalvavio.mobilecontrol.server.commons.jpa.Base;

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
import javax.persistence.Table;

import org.apache.commons.lang3.StringUtils;

@Entity
@Table(name = "installedapp")
@NamedQueries({
        // Groups one customer's apps (param1) on one platform (param2) by name, identifier and
        // version, ordered by name; the count fills the first constructor argument, which is
        // discarded.
        @NamedQuery(name = InstalledApp.NQ_SELECT_UNIQUE_BY_PLATFORM,
                query = "select new com.dalvavio.mobilecontrol.server.commons.device.installedapp.InstalledApp("
                        + "count(this.installedAppId), this.name, this.identifier, this.version)"
                        + "from InstalledApp this where this.device.deviceGroup.customer.customerId=:param1"
                        + " and this.device.os.platform=:param2 group by this.name, this.identifier, this.version"
                        + " order by this.name asc"),
        @NamedQuery(name = InstalledApp.NQ_SELECT_UNIQUE_MTA_BY_PLATFORM,
                query = "select new com.dalvavio.mobilecontrol.server.commons.device.installedapp.InstalledApp("
                        + "count(this.installedAppId), this.name, this.identifier, this.version)"
                        + " from InstalledApp this where this.device.os.platform=:param1"
                        + " group by this.name, this.identifier, this.version" + " order by this.name asc"),
        @NamedQuery(name = InstalledApp.NQ_SELECT_UNIQUE_REMOVABLE_ANDROID_APPS_BY_DEVICE_IDS,
                query = "select new com.dalvavio.mobilecontrol.server.commons.device.installedapp.InstalledApp("
                        + "this.identifier, max(this.name))"
                        + " from InstalledApp this where (this.status is null"
                        + " or (this.status <> 'system' AND this.status <> 'containernonremovable')) and this.device.deviceId in :param1"
                        + " and this.device.deviceGroup.customer.customerId=:param2"
                        + " and this.device.os.platform=:param3" + " group by this.identifier"),
        @NamedQuery(name = InstalledApp.NQ_SELECT_UNIQUE_REMOVABLE_ANDROID_APPS_BY_DEVICE_GROUP_IDS,
                query = "select new com.dalvavio.mobilecontrol.server.commons.device.installedapp.InstalledApp("
                        + "this.identifier, max(this.name))"
                        + " from InstalledApp this where (this.status is null"
                        + " or (this.status <> 'system' AND this.status <> 'containernonremovable')) and this.device.deviceGroup.deviceGroupId in :param1"
                        + " and this.device.deviceGroup.customer.customerId=:param2"
                        + " and this.device.os.platform=:param3" + " group by this.identifier"),
        @NamedQuery(name = InstalledApp.NQ_SELECT_UNIQUE_REMOVABLE_IOS_APPS_BY_DEVICE_IDS,
                query = "select new com.dalvavio.mobilecontrol.server.commons.device.installedapp.InstalledApp("
                        + "this.identifier, max(this.name))"
                        + " from InstalledApp this where this.status = 'managed' and this.device.deviceId in :param1"
                        + " and this.device.deviceGroup.customer.customerId=:param2"
                        + " and this.device.os.platform=:param3" + " group by this.identifier"),
        @NamedQuery(name = InstalledApp.NQ_SELECT_UNIQUE_REMOVABLE_IOS_APPS_BY_DEVICE_GROUP_IDS,
                query = "select new com.dalvavio.mobilecontrol.server.commons.device.installedapp.InstalledApp("
                        + "this.identifier, max(this.name))"
                        + " from InstalledApp this where this.status = 'managed' and this.device.deviceGroup.deviceGroupId in :param1"
                        + " and this.device.deviceGroup.customer.customerId=:param2"
                        + " and this.device.os.platform=:param3" + " group by this.identifier"),
        @NamedQuery(name = InstalledApp.NQ_SELECT_ALL_BY_DEVICE_AND_STATUS,
                query = "select this from InstalledApp this where this.device.deviceId=:param1"
                        + " and this.status=lower(:param2)" + " order by this.name asc"),
        @NamedQuery(name = InstalledApp.NQ_SELECT_BY_DEVICE_AND_IDENTIFIER,
                query = "select this from InstalledApp this where this.device.deviceId=:param1 "
                        + "and this.identifierLowerCase=lower(:param2)") })
public class InstalledApp extends Base {
    private static final long serialVersionUID = -8680295455208440830L;

    public static final String NQ_SELECT_UNIQUE_BY_PLATFORM = "InstalledApp.select_unique_by_platform";
    // Same grouping as the first query, but across all customers, filtered by platform alone
    // (param1).
    public static final String NQ_SELECT_UNIQUE_MTA_BY_PLATFORM = "InstalledApp.select_unique_mta_by_platform";
    // Lists one device's apps (param1) whose status equals the lowercased param2, ordered by name;
    // statuses stored through setStatus are lowercase, so the caller's casing of param2 does not
    // matter.
    public static final String NQ_SELECT_ALL_BY_DEVICE_AND_STATUS =
            "InstalledApp.select_all_by_device_and_status";
    // The Android queries keep apps whose status is null or is neither 'system' nor
    // 'containernonremovable'. param1 holds device ids, or group ids for the next constant, param2
    // the customer and param3 the platform. Grouping by identifier returns each app once, and
    // max(name) picks a single name when devices report different names.
    public static final String NQ_SELECT_UNIQUE_REMOVABLE_ANDROID_APPS_BY_DEVICE_IDS =
            "InstalledApp.select_unique_removable_android_apps_by_device_ids";
    public static final String NQ_SELECT_UNIQUE_REMOVABLE_ANDROID_APPS_BY_DEVICE_GROUP_IDS =
            "InstalledApp.select_unique_removable_android_apps_by_device_groups_ids";
    // The iOS variants keep only apps with status 'managed' and take the same three parameters
    // with the same grouping.
    public static final String NQ_SELECT_UNIQUE_REMOVABLE_IOS_APPS_BY_DEVICE_IDS =
            "InstalledApp.select_unique_removable_ios_apps_by_device_ids";
    public static final String NQ_SELECT_UNIQUE_REMOVABLE_IOS_APPS_BY_DEVICE_GROUP_IDS =
            "InstalledApp.select_unique_removable_ios_apps_by_device_group_ids";
    // Finds a device's app by identifier regardless of case, by comparing the identifierlowercase
    // column with lower(param2).
    public static final String NQ_SELECT_BY_DEVICE_AND_IDENTIFIER =
            "InstalledApp.select_by_device_and_identifier";

    // setStatus lowercases what it receives, so INSTALLED_APP_STATUS_CONTAINER_SYSTEM is stored as
    // "containernonremovable", the form the Android removable queries compare against.
    public static final String INSTALLED_APP_STATUS_SYSTEM = "system";
    public static final String INSTALLED_APP_STATUS_USER = "installed";
    public static final String INSTALLED_APP_STATUS_CONTAINER = "container";
    public static final String INSTALLED_APP_STATUS_CONTAINER_SYSTEM = "containerNonRemovable";
    // Values of managementFlags for Windows apps: a store app (with product id) can be removed by
    // the MDM, any other app cannot.
    public static final int INSTALLED_APP_MANAGEMENT_FLAG_NOT_REMOVABLE = 0;
    public static final int INSTALLED_APP_MANAGEMENT_FLAG_REMOVABLE = 1;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "installedappid")
    private Long installedAppId;
    @Column(name = "identifier")
    private String identifier;
    // Lowercased copy of identifier that setIdentifier writes, which the identifier lookup query
    // matches on.
    @Column(name = "identifierlowercase")
    private String identifierLowerCase;
    @Column(name = "name")
    private String name;
    @Column(name = "version")
    private String version;
    @Column(name = "appsize")
    private Long appSize;
    @Column(name = "datasize")
    private Long dataSize;
    @Column(name = "managementflags")
    private Integer managementFlags;
    @Column(name = "status")
    private String status;

    // Eagerly loaded owning device, joined through a nullable column; updatable=false leaves a
    // device changed after insert out of UPDATE statements.
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "deviceid", updatable = false)
    private Device device;

    // Target of the two grouping queries: the count parameter has to exist so the select list
    // matches, but it is not stored. For example, three devices reporting the same name,
    // identifier and version yield one object with those values and no id, device or count.
    public InstalledApp(final Long countUnused, final String name, final String identifier, final String version) {
        this.name = name;
        setIdentifier(identifier);
        this.version = version;
    }

    // constructor for the select unique removable apps queries
    public InstalledApp(final String identifier, final String name) {
        this.name = name;
        // Going through setIdentifier fills identifierLowerCase as well; version, status and
        // device stay null.
        setIdentifier(identifier);
    }

    // No-argument constructor JPA needs in order to build rows.
    public InstalledApp() {
    }

    public Long getInstalledAppId() {
        return installedAppId;
    }

    public void setInstalledAppId(final Long installedAppId) {
        this.installedAppId = installedAppId;
    }

    public String getIdentifier() {
        return identifier;
    }

    // Writes the lowercase copy first. StringUtils.lowerCase returns null for null, so a null
    // identifier clears both fields, and "A.B.App" stores "a.b.app" in identifierLowerCase.
    public void setIdentifier(final String identifier) {
        setIdentifierLowerCase(StringUtils.lowerCase(identifier));
        this.identifier = identifier;
    }

    public String getIdentifierLowerCase() {
        return identifierLowerCase;
    }

    // Setting this alone leaves identifier unchanged, so the two values can diverge until
    // setIdentifier runs again.
    public void setIdentifierLowerCase(final String identifierLowerCase) {
        this.identifierLowerCase = identifierLowerCase;
    }

    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(final String version) {
        this.version = version;
    }

    public Long getAppSize() {
        return appSize;
    }

    public void setAppSize(final Long appSize) {
        this.appSize = appSize;
    }

    public Long getDataSize() {
        return dataSize;
    }

    public void setDataSize(final Long dataSize) {
        this.dataSize = dataSize;
    }

    public Integer getManagementFlags() {
        return managementFlags;
    }

    public void setManagementFlags(final Integer managementFlags) {
        this.managementFlags = managementFlags;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(final String status) {
        // Lowercased on write, with null kept as null; for example "System" is stored as "system",
        // which is the form the query literals compare against.
        this.status = StringUtils.lowerCase(status);
    }

    public Device getDevice() {
        return device;
    }

    public void setDevice(final Device device) {
        this.device = device;
    }

    @Override
    public String toString() {
        // Each non-null field is appended with a trailing separator, and tan is always appended.
        // name is not included, the device appears by id only, and insertedBy and updatedBy are
        // appended as stored.
        final StringBuilder builder = new StringBuilder();
        builder.append("InstalledApp [");
        if (installedAppId != null) {
            builder.append("installedAppId=");
            builder.append(installedAppId);
            builder.append(", ");
        }
        if (identifier != null) {
            builder.append("identifier=");
            builder.append(identifier);
            builder.append(", ");
        }
        if (version != null) {
            builder.append("version=");
            builder.append(version);
            builder.append(", ");
        }
        if (appSize != null) {
            builder.append("appSize=");
            builder.append(appSize);
            builder.append(", ");
        }
        if (dataSize != null) {
            builder.append("dataSize=");
            builder.append(dataSize);
            builder.append(", ");
        }
        if (managementFlags != null) {
            builder.append("managementFlags=");
            builder.append(managementFlags);
            builder.append(", ");
        }
        if (status != null) {
            builder.append("status=");
            builder.append(status);
            builder.append(", ");
        }
        if (device != null) {
            builder.append("deviceId=");
            builder.append(device.getDeviceId());
            builder.append(", ");
        }
        builder.append("tan=");
        builder.append(tan);
        builder.append(", ");
        if (updateDate != null) {
            builder.append("updateDate=");
            builder.append(updateDate);
            builder.append(", ");
        }
        if (insertDate != null) {
            builder.append("insertDate=");
            builder.append(insertDate);
            builder.append(", ");
        }
        if (insertedBy != null) {
            builder.append("insertedby=");
            builder.append(insertedBy);
            builder.append(", ");
        }
        if (updatedBy != null) {
            builder.append("updatedby=");
            builder.append(updatedBy);
        }
        builder.append("]");
        return builder.toString();
    }

}
