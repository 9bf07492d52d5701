/*
 * Maps one configuration profile installed on one device to a row of the installedprofile table,
 * linked to its owning Device through the deviceid column. The class declares named JPQL queries
 * and publishes their names as constants, so callers look up a query by constant and bind its
 * positional parameters param1 and param2. Some queries filter by platform, some by the
 * provisioning flag and some by profile identifier. Every query either spans all customers or is
 * narrowed to one customer through device, deviceGroup and customer. toString gives a short,
 * null-skipping summary for logs.
 */
package com.dalvavio.mobilecontrol.server.device.installedprofile;

import com.dalvavio.mobilecontrol.server.device.Device;
import com.dalvavio.mobilecontrol.server.jpa.Base;

import java.util.Date;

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
 * The <code>InstalledProfile</code> represents a single installed configuration
 * profile.
 * 
 */
@Entity
@Table(name = "installedprofile")
@NamedQueries(
        {
                // Each customer-scoped query binds the customer id as param1 and its other
                // criterion as param2, while the two variants without a customer filter take their
                // single criterion as param1. The two identifier queries bind the identifier first
                // and the customer id second, and they only return rows whose device is in the
                // managed state. The list queries sort by profile name, ascending.
                @NamedQuery(
                        name = InstalledProfile.NQ_SELECT_ALL_MTA_BY_PLATFORM,
                        query = "select this from InstalledProfile this where this.device.os.platform=:param1 order by this.name asc"),

                @NamedQuery(
                        name = InstalledProfile.NQ_SELECT_ALL_BY_PLATFORM,
                        query = "select this from InstalledProfile this where this.device.deviceGroup.customer.customerId=:param1 and this.device.os.platform=:param2 order by this.name asc"),

                @NamedQuery(
                        name = InstalledProfile.NQ_SELECT_ALL_MTA_IOS_PROVISIONING_PROFILES,
                        query = "select this from InstalledProfile this where this.provisioningProfile=:param1 order by this.name asc"),

                @NamedQuery(
                        name = InstalledProfile.NQ_SELECT_ALL_IOS_PROVISIONING_PROFILES,
                        query = "select this from InstalledProfile this where this.device.deviceGroup.customer.customerId=:param1 and this.provisioningProfile=:param2 order by this.name asc"),

                @NamedQuery(
                        name = InstalledProfile.NQ_SELECT_ALL_DEVICES_BY_IDENTIFIER,
                        query = "select this.device.deviceId from InstalledProfile this where this.identifier=:param1 and this.device.managedState=com.dalvavio.mobilecontrol.server.device.ManagedState.managed and this.device.deviceGroup.customer.customerId=:param2"),

                @NamedQuery(
                        name = InstalledProfile.NQ_SELECT_ALL_BY_IDENTIFIER,
                        query = "select this from InstalledProfile this where this.identifier=:param1 and this.device.managedState=com.dalvavio.mobilecontrol.server.device.ManagedState.managed and this.device.deviceGroup.customer.customerId=:param2")
            }
    )
public class InstalledProfile extends Base
{

	// Fixed serialization identifier; changing it breaks reading of instances serialized under the
	// current value.
	private static final long serialVersionUID = -2431211299081428351L;

	/** List all installed profiles for a given platform. */
	public static final String NQ_SELECT_ALL_MTA_BY_PLATFORM = "InstaledProfile.select_all_mta_by_platform";

	/** List all installed profiles for a given customer and platform. */
	public static final String NQ_SELECT_ALL_BY_PLATFORM = "InstaledProfile.select_all_by_platform";

	/** List all installed iOS provisioning profiles for provided customer id. */
	public static final String NQ_SELECT_ALL_IOS_PROVISIONING_PROFILES = "InstaledProfile.select_all_ios_provisioning_profiles";

	/** List all installed iOS provisioning profiles for all customers. */
	public static final String NQ_SELECT_ALL_MTA_IOS_PROVISIONING_PROFILES = "InstaledProfile.select_all_mta_ios_provisioning_profiles";

	/** List the device ids which have the profile with the provided 
	 * identifier and provided customer id. */
	public static final String NQ_SELECT_ALL_DEVICES_BY_IDENTIFIER = "InstaledProfile.select_all_devices_by_identifier";

	/** List the profiles  with the provided identifier and provided customer id. */
	public static final String NQ_SELECT_ALL_BY_IDENTIFIER = "InstaledProfile.select_all_by_identifier";

	// Assigned by the database identity column on insert, so it stays null until the entity has
	// been persisted and flushed.
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "installedprofileid")
	private Long installedProfileId;

	/** The profile UUID. */
	@Column(name = "uuid")
	private String uuid;

	/** The profile identifier. */
	@Column(name = "identifier")
	private String identifier;

	/** The profile name. */
	@Column(name = "name")
	private String name;

	/** The profile version. */
	@Column(name = "version")
	private String version;

	/** The profile description. */
	@Column(name = "description")
	private String description;

	/** The expiry date of the profile. */
	@Column(name = "expirydate", nullable = true)
	private Date expiryDate;

	// Raw profile content kept as a String; nullable, and toString leaves it out.
	@Column(name = "payload", nullable = true)
	private String payload;

	/** Flag to indicate it is an iOS provisioning profile. */
	@Column(name = "provisioningprofile", nullable = true)
	private Boolean provisioningProfile;

	/** Flag to indicate if the profile is managed. */
	@Column(name = "ismanaged", nullable = true)
	private Boolean isManaged;

	/** Flag to indicate if the profile is encrypted. */
	@Column(name = "encrypted", nullable = true)
	private Boolean encrypted;

	/** Flag to indicate if the profile has a removal passcode set. */
	@Column(name = "hasremovalpasscode", nullable = true)
	private Boolean hasRemovalPasscode;

	/** Flag to indicate if the profile is a container profile. */
	@Column(name = "containerprofile", nullable = true)
	private Boolean containerProfile;

	// Loaded eagerly, so getDevice works without a further fetch, and the named queries navigate
	// through it for platform, managed state and customer. It must be set before persisting
	// because the column is not nullable. Since the column is not updatable, calling setDevice
	// after insert does not move the row to another device.
	@ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "deviceid", updatable = false, nullable = false)
	private Device device;

	public Long getInstalledProfileId()
	{
		return installedProfileId;
	}

	public void setInstalledProfileId(final Long installedProfileId)
	{
		this.installedProfileId = installedProfileId;
	}

	public String getUuid()
	{
		return uuid;
	}

	public void setUuid(final String uuid)
	{
		this.uuid = uuid;
	}

	public String getIdentifier()
	{
		return identifier;
	}

	public void setIdentifier(final String identifier)
	{
		this.identifier = identifier;
	}

	public String getName()
	{
		return name;
	}

	public void setName(final String name)
	{
		this.name = name;
	}

	public String getVersion()
	{
		return version;
	}

	public void setVersion(final String version)
	{
		this.version = version;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(final String description)
	{
		this.description = description;
	}

	public Device getDevice()
	{
		return device;
	}

	public void setDevice(final Device device)
	{
		this.device = device;
	}

	// A Boolean that can be null; in the provisioning-profile queries a null column matches
	// neither true nor false, so such rows are left out of both result sets.
	public Boolean getProvisioningProfile()
	{
		return provisioningProfile;
	}

	public void setProvisioningProfile(final Boolean provisioningProfil)
	{
		this.provisioningProfile = provisioningProfil;
	}

	// Flag stored on the profile itself; it is separate from the device's managedState, which is
	// what the identifier queries filter on.
	public Boolean getIsManaged()
	{
		return isManaged;
	}

	public void setIsManaged(final Boolean isManaged)
	{
		this.isManaged = isManaged;
	}

	public Date getExpiryDate()
	{
		return expiryDate;
	}

	public void setExpiryDate(final Date expiryDate)
	{
		this.expiryDate = expiryDate;
	}

	public String getPayload()
	{
		return payload;
	}

	public void setPayload(final String payload)
	{
		this.payload = payload;
	}

	public Boolean getEncrypted()
	{
		return encrypted;
	}

	public void setEncrypted(final Boolean encrypted)
	{
		this.encrypted = encrypted;
	}

	public Boolean getHasRemovalPasscode()
	{
		return hasRemovalPasscode;
	}

	public void setHasRemovalPasscode(final Boolean hasRemovalPasscode)
	{
		this.hasRemovalPasscode = hasRemovalPasscode;
	}

	public Boolean getContainerProfile()
	{
		return containerProfile;
	}
	
	public void setContainerProfile(final Boolean containerProfile)
	{
		this.containerProfile = containerProfile;
	}

	// Appends only the non-null fields, each followed by ", ", with isManaged last and without a
	// separator. For id 5, name "VPN" and isManaged true this gives "InstalledProfile
	// [installedProfileId=5, name=VPN, isManaged=true]". The expiry date, payload, encrypted,
	// removal-passcode and container flags are not printed.
	@Override
	public String toString()
	{
		StringBuilder builder = new StringBuilder();
		builder.append("InstalledProfile [");
		if (installedProfileId != null)
		{
			builder.append("installedProfileId=");
			builder.append(installedProfileId);
			builder.append(", ");
		}
		if (uuid != null)
		{
			builder.append("uuid=");
			builder.append(uuid);
			builder.append(", ");
		}
		if (identifier != null)
		{
			builder.append("identifier=");
			builder.append(identifier);
			builder.append(", ");
		}
		if (name != null)
		{
			builder.append("name=");
			builder.append(name);
			builder.append(", ");
		}
		if (version != null)
		{
			builder.append("version=");
			builder.append(version);
			builder.append(", ");
		}
		if (description != null)
		{
			builder.append("description=");
			builder.append(description);
			builder.append(", ");
		}
		if (provisioningProfile != null)
		{
			builder.append("provisioningProfile=");
			builder.append(provisioningProfile);
			builder.append(", ");
		}
		if (device != null)
		{
			builder.append("deviceId=");
			// Prints only the device id rather than the whole device.
			builder.append(device.getDeviceId());
			builder.append(", ");
		}
		if (isManaged != null)
		{
			builder.append("isManaged=");
			builder.append(isManaged);
		}
		
		builder.append("]");
		return builder.toString();
	}

}
