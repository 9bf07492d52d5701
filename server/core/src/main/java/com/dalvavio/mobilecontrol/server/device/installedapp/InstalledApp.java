/*
 * Persists one application reported on a device, with its identifier, name, version, sizes, a
 * status string and optional management flags, and declares the JPQL named queries that read these
 * rows. Eight of the ten queries use a constructor expression that builds one unmanaged
 * InstalledApp per distinct name, identifier and version. They are scoped by device ids or device
 * group ids, customer and platform, and sorted by name. The other two return full rows for one
 * device, filtered by status or by identifier, ignoring case.
 */
package com.dalvavio.mobilecontrol.server.device.installedapp;

import com.dalvavio.mobilecontrol.server.device.Device;
import com.dalvavio.mobilecontrol.server.jpa.Base;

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

/**
 * Parameters are named param1, param2 and param3, and their meaning differs per query, so callers
 * must bind them in the order each query text uses them. For example, the removable-app queries
 * take device or group ids, then customer id, then platform.
 */
@Entity
@Table(name = "installedapp")
@NamedQueries({
		// Results are new InstalledApp objects holding only name, identifier and version, with id,
		// device, status and sizes null, and the count passed in is dropped. Grouping collapses
		// rows that agree on all three values: if four devices have app A 1.0 and one has A 2.0,
		// the result holds two entries for A. Path navigation through device, deviceGroup,
		// customer and os is an inner join, so apps without a device never appear.
		@NamedQuery(name = InstalledApp.NQ_SELECT_UNIQUE_BY_PLATFORM, query = "select new com.dalvavio.mobilecontrol.server.device.installedapp.InstalledApp(count(this.installedAppId), " +
				"this.name, this.identifier, this.version)" +
				"from InstalledApp this where this.device.deviceGroup.customer.customerId=:param1 and " +
				"this.device.os.platform=:param2 group by this.name, this.identifier, this.version order by this.name asc"),
		@NamedQuery(name = InstalledApp.NQ_SELECT_UNIQUE_MTA_BY_PLATFORM, query = "select new com.dalvavio.mobilecontrol.server.device.installedapp.InstalledApp(count(this.installedAppId), " +
				"this.name, this.identifier, this.version) " +
				"from InstalledApp this where this.device.os.platform=:param1 group by this.name, this.identifier, this.version order by this.name asc"),
		@NamedQuery(name = InstalledApp.NQ_SELECT_UNIQUE_BY_DEVICE_IDS, query = "select new com.dalvavio.mobilecontrol.server.device.installedapp.InstalledApp(count(this.installedAppId), this.name, " +
				"this.identifier, this.version) " +
				"from InstalledApp this where this.device.deviceId in :param1 and this.device.deviceGroup.customer.customerId=:param2 " +
				"group by this.name, this.identifier, this.version order by this.name asc"),
		@NamedQuery(name = InstalledApp.NQ_SELECT_UNIQUE_BY_DEVICE_GROUP_IDS, query = "select new com.dalvavio.mobilecontrol.server.device.installedapp.InstalledApp(count(this.installedAppId), " +
				"this.name, this.identifier, this.version) " +
				"from InstalledApp this where this.device.deviceGroup.deviceGroupId in :param1 and this.device.deviceGroup.customer.customerId=:param2 and " +
				"this.device.os.platform=:param3 group by this.name, this.identifier, this.version order by this.name asc"),
		@NamedQuery(name = InstalledApp.NQ_SELECT_ALL_BY_DEVICE_AND_STATUS, query = "select this from InstalledApp this where this.device.deviceId=:param1 and " +
				"lower(this.status)=lower(:param2) order by this.name asc"),
		@NamedQuery(name = "InstalledApp.select_by_device_and_identifier", query = "select this from InstalledApp this where this.device.deviceId=:param1 and lower(this.identifier)=lower(:param2)"),
		// Removable are Android apps the user installed (also in the container) and iOS apps the MDM manages.
		@NamedQuery(name = "InstalledApp.select_unique_removable_android_apps_by_device_ids", query = "select new com.dalvavio.mobilecontrol.server.device.installedapp.InstalledApp(count(this.installedAppId), this.name, this.identifier, this.version) from InstalledApp this where this.device.deviceId in :param1 and lower(this.status) in ('installed', 'container') and this.device.deviceGroup.customer.customerId=:param2 and this.device.os.platform=:param3 group by this.name, this.identifier, this.version order by this.name asc"),
		@NamedQuery(name = "InstalledApp.select_unique_removable_android_apps_by_device_groups_ids", query = "select new com.dalvavio.mobilecontrol.server.device.installedapp.InstalledApp(count(this.installedAppId), this.name, this.identifier, this.version) from InstalledApp this where this.device.deviceGroup.deviceGroupId in :param1 and lower(this.status) in ('installed', 'container') and this.device.deviceGroup.customer.customerId=:param2 and this.device.os.platform=:param3 group by this.name, this.identifier, this.version order by this.name asc"),
		@NamedQuery(name = "InstalledApp.select_unique_removable_ios_apps_by_device_ids", query = "select new com.dalvavio.mobilecontrol.server.device.installedapp.InstalledApp(count(this.installedAppId), this.name, this.identifier, this.version) from InstalledApp this where this.device.deviceId in :param1 and this.managementFlags is not null and this.device.deviceGroup.customer.customerId=:param2 and this.device.os.platform=:param3 group by this.name, this.identifier, this.version order by this.name asc"),
		@NamedQuery(name = "InstalledApp.select_unique_removable_ios_apps_by_device_group_ids", query = "select new com.dalvavio.mobilecontrol.server.device.installedapp.InstalledApp(count(this.installedAppId), this.name, this.identifier, this.version) from InstalledApp this where this.device.deviceGroup.deviceGroupId in :param1 and this.managementFlags is not null and this.device.deviceGroup.customer.customerId=:param2 and this.device.os.platform=:param3 group by this.name, this.identifier, this.version order by this.name asc")
})
public class InstalledApp extends Base {

	private static final long serialVersionUID = -8680295455208440830L;

	// Query names for use with createNamedQuery; the by-identifier and removable-app queries are
	// declared with literal names, so they have no constant here.
	public static final String NQ_SELECT_UNIQUE_BY_PLATFORM = "InstalledApp.select_unique_by_platform";
	// Unlike the platform query, this one has no customer condition and groups apps across the
	// devices of every customer on the given platform.
	public static final String NQ_SELECT_UNIQUE_MTA_BY_PLATFORM = "InstalledApp.select_unique_mta_by_platform";
	// Returns full managed rows for one device whose status equals the given value ignoring case,
	// ordered by name.
	public static final String NQ_SELECT_ALL_BY_DEVICE_AND_STATUS = "InstalledApp.select_all_by_device_and_status";
	// Takes a collection of device ids and a customer id; listed devices that belong to another
	// customer are left out.
	public static final String NQ_SELECT_UNIQUE_BY_DEVICE_IDS = "InstalledApp.select_unique_by_device_ids";
	public static final String NQ_SELECT_UNIQUE_BY_DEVICE_GROUP_IDS = "InstalledApp.select_unique_by_device_group_ids";

	// The removable Android queries compare lower(status) against the literals 'installed' and
	// 'container' rather than these constants, so changing a value here does not change those
	// queries. containerNonRemovable lowercases to containernonremovable, which matches neither
	// literal, so those apps, like system apps, are not counted as removable.
	public static final String INSTALLED_APP_STATUS_SYSTEM = "system";
	public static final String INSTALLED_APP_STATUS_USER = "installed";
	public static final String INSTALLED_APP_STATUS_CONTAINER = "container";

	// Assigned by the database on insert; objects built by the counting constructor never get one.
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "installedappid")
	private Long installedAppId;

	@Column(name = "identifier")
	private String identifier;

	@Column(name = "name")
	private String name;

	@Column(name = "version")
	private String version;

	@Column(name = "appsize")
	private Long appSize;

	@Column(name = "datasize")
	private Long dataSize;

	// The iOS removable-app queries only test whether this is null, so any value, including 0,
	// includes the app there.
	@Column(name = "managementflags")
	private Integer managementFlags;

	/**
	 * This contains any of the following values:
	 * <ul>
	 * <li>system</li>
	 * <li>installed</li>
	 * <li>container</li>
	 * <li>containerNonRemovable</li>
	 * </ul>
	 */
	@Column(name = "status")
	private String status;

	// Eagerly loaded with the app. updatable=false leaves the column out of UPDATE statements, so
	// reassigning the device on a stored app has no effect in the database. Unlike the compliance
	// violation mapping, this column is not declared non-nullable.
	@ManyToOne(fetch = FetchType.EAGER)
	@JoinColumn(name = "deviceid", updatable = false)
	private Device device;

	public static final String INSTALLED_APP_STATUS_CONTAINER_SYSTEM="containerNonRemovable";

	/**
	 * Constructor which is used for the count queries.
	 *
	 * @param count      is not used anywhere. Is only needed to fit the constructor signature
	 * @param name       of the application
	 * @param identifier of the application
	 * @param version    of the application
	 */
	public InstalledApp(Long count, String name, String identifier, String version) {
		this.name = name;
		this.identifier = identifier;
		this.version = version;
	}

	// No-argument constructor that JPA needs to instantiate the rows it loads.
	public InstalledApp() {
	}

	/**
	 * @return the installedAppId
	 */
	public Long getInstalledAppId() {
		return installedAppId;
	}

	/**
	 * @param installedAppId the installedAppId to set
	 */
	public void setInstalledAppId(Long installedAppId) {
		this.installedAppId = installedAppId;
	}

	/**
	 * @return the identifier
	 */
	public String getIdentifier() {
		return identifier;
	}

	/**
	 * @param identifier the identifier to set
	 */
	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @param name the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @return the version
	 */
	public String getVersion() {
		return version;
	}

	/**
	 * @param version the version to set
	 */
	public void setVersion(String version) {
		this.version = version;
	}

	/**
	 * @return the appSize
	 */
	public Long getAppSize() {
		return appSize;
	}

	/**
	 * @param appSize the appSize to set
	 */
	public void setAppSize(Long appSize) {
		this.appSize = appSize;
	}

	/**
	 * @return the dataSize
	 */
	public Long getDataSize() {
		return dataSize;
	}

	/**
	 * @param dataSize the dataSize to set
	 */
	public void setDataSize(Long dataSize) {
		this.dataSize = dataSize;
	}

	/**
	 * @return the managementFlags
	 */
	public Integer getManagementFlags() {
		return managementFlags;
	}

	/**
	 * @param managementFlags the managementFlags to set
	 */
	public void setManagementFlags(Integer managementFlags) {
		this.managementFlags = managementFlags;
	}

	/**
	 * @return the status
	 */
	public String getStatus() {
		return status;
	}

	/**
	 * @param status the status to set
	 */
	public void setStatus(String status) {
		this.status = status;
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

	// Non-null fields are listed with a comma after each, the device is shown only by its id, and
	// the audit fields inherited from Base come at the end.
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("InstalledApp [");
		if (installedAppId != null) {
			builder.append("installedAppId=").append(installedAppId).append(", ");
		}
		if (identifier != null) {
			builder.append("identifier=").append(identifier).append(", ");
		}
		if (name != null) {
			builder.append("name=").append(name).append(", ");
		}
		if (version != null) {
			builder.append("version=").append(version).append(", ");
		}
		if (appSize != null) {
			builder.append("appSize=").append(appSize).append(", ");
		}
		if (dataSize != null) {
			builder.append("dataSize=").append(dataSize).append(", ");
		}
		if (managementFlags != null) {
			builder.append("managementFlags=").append(managementFlags).append(", ");
		}
		if (status != null) {
			builder.append("status=").append(status).append(", ");
		}
		if (device != null) {
			builder.append("deviceId=").append(device.getDeviceId()).append(", ");
		}
		builder.append("tan=").append(tan).append(", ");
		if (updateDate != null) {
			builder.append("updateDate=").append(updateDate).append(", ");
		}
		if (insertDate != null) {
			builder.append("insertDate=").append(insertDate).append(", ");
		}
		if(insertedBy != null) {
			builder.append("insertedby=").append(insertedBy).append(", ");
		}
		if(updatedBy != null) {
			builder.append("updatedby=").append(updatedBy);
		}
		builder.append("]");
		return builder.toString();
	}

}
