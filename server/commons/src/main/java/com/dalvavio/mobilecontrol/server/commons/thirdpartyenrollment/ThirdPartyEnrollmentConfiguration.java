/*
 * Persists, as a JPA entity, one customer's enrollment settings for a third-party MDM: an opaque
 * token, the third-party type, the device ownership, a required device group and a set of
 * ThirdPartyEnrollmentPackage rows, each tying one Android or iOS profile to this configuration.
 * The package set is the inverse side of the relation, so the add methods set each package's
 * back-reference before putting it in the set. Cascade and orphan removal make saving or removing
 * the configuration carry its packages along. Lookups and adds match a package by platform first
 * and by profile type second; the platform check is what keeps the profile cast valid.
 * ThirdPartyEnrollmentConfigurationDAO stores the entity and runs the named queries declared here.
 */
package com.dalvavio.mobilecontrol.server.commons.thirdpartyenrollment;

import com.dalvavio.mobilecontrol.server.commons.customer.Customer;
import com.dalvavio.mobilecontrol.server.commons.customer.HasOwner;
import com.dalvavio.mobilecontrol.server.commons.device.DeviceOwner;
import com.dalvavio.mobilecontrol.server.commons.devicegroup.DeviceGroup;
import com.dalvavio.mobilecontrol.server.commons.jpa.Base;
import com.dalvavio.mobilecontrol.server.commons.jpa.HasId;
import com.dalvavio.mobilecontrol.server.commons.managedobject.androidprofile.AndroidProfile;
import com.dalvavio.mobilecontrol.server.commons.managedobject.androidprofile.AndroidProfileType;
import com.dalvavio.mobilecontrol.server.commons.managedobject.iosprofile.IosProfile;
import com.dalvavio.mobilecontrol.server.commons.managedobject.iosprofile.IosProfileType;
import com.dalvavio.mobilecontrol.server.commons.os.OsPlatform;

import java.util.HashSet;
import java.util.Set;

import javax.persistence.Basic;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Transient;

/**
 * Represents a configuration with managed objects for enrollment of a third party MDM.
 *
 */
@Table(name = "thirdpartyenrollmentconfiguration")
@Entity
@NamedQueries({
                  // Each query is bound by name through the NQ_ constants below, so a query and
                  // its constant must change together. The customer filters go through the
                  // customer association's customerId. The two DELETE statements are JPQL bulk
                  // deletes, which ignore the cascade and orphan-removal settings of the package
                  // set, so they leave package rows for those configurations in place; the DAO's
                  // deleteThirdPartyEnrollmentPackagesByCustomerId removes those rows and is meant
                  // to run first.
                  @NamedQuery(name = ThirdPartyEnrollmentConfiguration.NQ_LIST_ALL_FOR_CUSTOMER, query = "SELECT this FROM ThirdPartyEnrollmentConfiguration "
                                                                                                         + "this WHERE this.customer.customerId=:customerId"),
                  @NamedQuery(name = ThirdPartyEnrollmentConfiguration.NQ_COUNT_ALL_BY_TYPE,
                              query = "SELECT COUNT(this.thirdPartyEnrollmentConfigurationId) from ThirdPartyEnrollmentConfiguration this"
                                      + " WHERE this.thirdPartyType=:type"),
                  @NamedQuery(name = ThirdPartyEnrollmentConfiguration.NQ_DELETE_BY_CUSTOMER_ID, query = "DELETE FROM ThirdPartyEnrollmentConfiguration "
                                                                                                          + "this WHERE this.customer.customerId=:customerId"),
                  @NamedQuery(name = ThirdPartyEnrollmentConfiguration.NQ_DELETE_ALL_BY_CUSTOMER_ID_LIST, query =
                                              "DELETE FROM ThirdPartyEnrollmentConfiguration "
                                              + "this WHERE this.customer.customerId IN :idList")
              })
public class ThirdPartyEnrollmentConfiguration extends Base implements HasId, HasOwner {

	private static final long serialVersionUID = -6400806189035131804L;

	/**
	 * @see ThirdPartyEnrollmentConfigurationDAO#list(Long)
	 */
	public static final String NQ_LIST_ALL_FOR_CUSTOMER   = "ThirdPartyEnrollmentConfiguration.NQ_LIST_ALL_FOR_CUSTOMER";
	// Counts configurations of one ThirdPartyType across all customers, bound through the
	// parameter named type; a JPQL COUNT yields a Long.
	public static final String NQ_COUNT_ALL_BY_TYPE       = "ThirdPartyEnrollmentConfiguration.NQ_COUNT_ALL_BY_TYPE";
	/**
	 * @see ThirdPartyEnrollmentConfigurationDAO#deleteByCustomerId(Long)
	 */
	public static final String NQ_DELETE_BY_CUSTOMER_ID   = "ThirdPartyEnrollmentConfiguration.NQ_DELETE_BY_CUSTOMER_ID";
	// Same bulk delete as NQ_DELETE_BY_CUSTOMER_ID but for several customers at once: idList takes
	// a collection of customer ids, so a list holding 3 and 7 removes the configurations of both
	// customers.
	public static final String NQ_DELETE_ALL_BY_CUSTOMER_ID_LIST = "ThirdPartyEnrollmentConfiguration.NQ_DELETE_ALL_BY_CUSTOMER_ID_LIST";

	// Stays null until the database assigns it on insert, so a null id marks a configuration that
	// was never stored; the DAO's persistOrMerge chooses between persist and merge on exactly
	// that.
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "thirdpartyenrollmentconfigurationid")
	protected Long               thirdPartyEnrollmentConfigurationId;

	// Required on insert and not updatable, so once a configuration is stored, moving it to
	// another customer through setCustomer is not written by later updates.
	@ManyToOne(fetch = FetchType.EAGER)
	@JoinColumn(name = "customerid", nullable = false, insertable = true, updatable = false)
	protected Customer           customer;

	// Kept in a large binary column and loaded together with the row; toString only marks it as
	// present and never prints its bytes.
	@Lob
	@Basic(fetch = FetchType.EAGER)
	@Column(name = "token")
	protected byte[] token;

	// With no @Enumerated, JPA stores the enum by ordinal, so the order of the ThirdPartyType
	// constants is part of the stored data; inserting or reordering constants changes what
	// existing rows mean. The same holds for ownership below.
	@Column(name = "thirdpartytype", nullable = false)
	protected ThirdPartyType     thirdPartyType;

	@Column(name="ownership", nullable = false)
	protected DeviceOwner    ownership;

	// Every configuration must name a device group; unlike customer, this link may be changed by
	// later updates.
	@ManyToOne(fetch = FetchType.EAGER)
	@JoinColumn(name = "devicegroupid", nullable = false)
	protected DeviceGroup deviceGroup;

	// The database link is written from each package's thirdPartyEnrollmentConfiguration, not from
	// this set. Every operation cascades, and a package taken out of the set is deleted as an
	// orphan when the change is flushed. The set may be null on a freshly built instance, which
	// each helper below checks for.
	@OneToMany(mappedBy = "thirdPartyEnrollmentConfiguration", fetch = FetchType.EAGER, orphanRemoval = true, cascade = CascadeType.ALL)
	protected Set<ThirdPartyEnrollmentPackage> thirdPartyEnrollmentPackages;

	/*
	 * (non-Javadoc)
	 *
	 * @see com.dalvavio.mobilecontrol.server.commons.customer.HasOwner#getCustomer()
	 */
	@Override
	public Customer getCustomer() {
		return customer;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.dalvavio.mobilecontrol.server.commons.jpa.HasId#getId()
	 */
	@Override
	public Object getId() {
		return thirdPartyEnrollmentConfigurationId;
	}

	/**
	 * @return {@link #thirdPartyEnrollmentConfigurationId}
	 */
	public Long getThirdPartyEnrollmentConfigurationId() {
		return thirdPartyEnrollmentConfigurationId;
	}

	/**
	 * @param thirdPartyEnrollmentConfigurationId
	 *            {@link #thirdPartyEnrollmentConfigurationId}
	 */
	public void setThirdPartyEnrollmentConfigurationId(final Long thirdPartyEnrollmentConfigurationId) {
		this.thirdPartyEnrollmentConfigurationId = thirdPartyEnrollmentConfigurationId;
	}

	/**
	 * get {@link #token}
	 * @return {@link #token}
	 */
	public byte[] getToken() {
		return token;
	}

	/**
	 * set {@link #token}
	 * @param token {@link #token}
	 */
	public void setToken(byte[] token) {
		this.token = token;
	}
	/**
	 * @return {@link #thirdPartyType}
	 */
	public ThirdPartyType getThirdPartyType() {
		return thirdPartyType;
	}

	/**
	 * @param thirdPartyType {@link #thirdPartyType}
	 */
	public void setThirdPartyType(final ThirdPartyType thirdPartyType) {
		this.thirdPartyType = thirdPartyType;
	}

	/**
	 * @return {@link #ownership}
	 */
	public DeviceOwner getOwnership() {
		return ownership;
	}

	/**
	 * @param ownership {@link #ownership}
	 */
	public void setOwnership(DeviceOwner ownership) {
		this.ownership = ownership;
	}

	/**
	 * @return {@link #deviceGroup}
	 */
	public DeviceGroup getDeviceGroup() {
		return deviceGroup;
	}

	/**
	 * @param deviceGroup {@link #deviceGroup}
	 */
	public void setDeviceGroup(final DeviceGroup deviceGroup) {
		this.deviceGroup = deviceGroup;
	}

	/**
	 * @return {@link #thirdPartyEnrollmentPackages}
	 */
	public Set<ThirdPartyEnrollmentPackage> getThirdPartyEnrollmentPackages() {
		return thirdPartyEnrollmentPackages;
	}

	/**
	 * @param thirdPartyEnrollmentPackages {@link #thirdPartyEnrollmentPackages}
	 */
	public void setThirdPartyEnrollmentPackages(final Set<ThirdPartyEnrollmentPackage> thirdPartyEnrollmentPackages) {
		// Replaces the whole set; each package in the new set must already point back at this
		// configuration, because the link is stored from the package side.
		this.thirdPartyEnrollmentPackages = thirdPartyEnrollmentPackages;
	}
	/**
	 * @param customer
	 *            {@link #customer}
	 */
	public void setCustomer(final Customer customer) {
		this.customer = customer;
	}

	/**
	 * Removes a element from {@link #thirdPartyEnrollmentPackages}
	 *
	 * @param toBeRemoved
	 *            {@link ThirdPartyEnrollmentPackage}
	 */
	@Transient
	public void removeThirdPartyEnrollmentPackage(final ThirdPartyEnrollmentPackage toBeRemoved) {
		// Removal uses the package's equality, which is Object identity since
		// ThirdPartyEnrollmentPackage does not override equals, so the very instance held in the
		// set must be passed. Through orphan removal the package row is then deleted on flush. A
		// null set or a null argument does nothing.
		if (thirdPartyEnrollmentPackages != null && toBeRemoved != null) {
			thirdPartyEnrollmentPackages.remove(toBeRemoved);
		}
	}

	/**
	 * Finds an Android third party enrollment package with the given configuration
	 *
	 * @param androidProfileType
	 *            the {@link AndroidProfileType}
	 * @return found Android {@link ThirdPartyEnrollmentPackage} or null if none was found
	 */
	@Transient
	public ThirdPartyEnrollmentPackage findThirdPartyEnrollmentPackage(final AndroidProfileType androidProfileType) {

		// No set means no package can match.
		if (thirdPartyEnrollmentPackages == null) {
			return null;
		}

		// The platform filter runs first so the cast to AndroidProfile only sees Android packages;
		// an Android package whose managed object is not an AndroidProfile would throw
		// ClassCastException. The argument must not be null, since equals is called on it for each
		// Android package. If several packages share a type, the set's iteration order picks the
		// one returned.
		return thirdPartyEnrollmentPackages.stream()
				.filter(p -> OsPlatform.android.equals(p.getPlatform()))
				.filter(p -> androidProfileType.equals(((AndroidProfile) p.getEnrollmentPackage()).getAndroidProfileType()))
				.findFirst().orElse(null);

	}

	/**
	 * Finds an iOS third party enrollment package with the given configuration
	 *
	 * @param iosProfileType
	 *            (not null) the {@link IosProfileType}
	 * @return found iOS {@link ThirdPartyEnrollmentPackage} or null if none was found
	 */
	@Transient
	public ThirdPartyEnrollmentPackage findThirdPartyEnrollmentPackage(final IosProfileType iosProfileType) {

		if (thirdPartyEnrollmentPackages == null) {
			return null;
		}

		// Mirrors the Android lookup: filtering on the ios platform first keeps the IosProfile
		// cast valid.
		return thirdPartyEnrollmentPackages.stream()
				.filter(p -> OsPlatform.ios.equals(p.getPlatform()))
				.filter(p -> iosProfileType.equals(((IosProfile) p.getEnrollmentPackage()).getIosProfileType()))
				.findFirst().orElse(null);

	}

	/**
	 * Creates or updates an Android managed object in the third party config
	 *
	 * @param managedObject
	 *            (not null) the profile to be added or updated
	 */
	@Transient
	public void addThirdPartyEnrollmentPackage(final AndroidProfile managedObject) {

		// Creates the set lazily, so a new configuration can take packages without a prior setter
		// call.
		if (thirdPartyEnrollmentPackages == null) {
			thirdPartyEnrollmentPackages = new HashSet<>();
		}

		// find existing package or create a new one
		ThirdPartyEnrollmentPackage thirdPartyEnrollmentPackage =
				thirdPartyEnrollmentPackages.stream()
						.filter(p -> managedObject.getOsPlatform().equals(p.getPlatform()))
						.filter(p -> managedObject.getAndroidProfileType()
								.equals(((AndroidProfile) p.getEnrollmentPackage()).getAndroidProfileType()))
						.findFirst().orElse(new ThirdPartyEnrollmentPackage());

		// init or update the third party object
		thirdPartyEnrollmentPackage.setThirdPartyEnrollmentConfiguration(this);
		// At most one package per platform and profile type is kept. With one Android package of
		// type A in the set, adding another type-A profile reuses that package and swaps in the
		// new profile, leaving the size at 1. A type-B profile gets a fresh package and the size
		// becomes 2.
		thirdPartyEnrollmentPackage.setPlatform(managedObject.getOsPlatform());
		thirdPartyEnrollmentPackage.setEnrollmentPackage(managedObject);

		// For a reused package, add returns false and changes nothing, since its fields were
		// already updated in place; identity hashing keeps that change from disturbing the
		// HashSet.
		thirdPartyEnrollmentPackages.add(thirdPartyEnrollmentPackage);
	}

	/**
	 * Creates or updates an iOS managed object in the third party config
	 *
	 * @param managedObject
	 *            (not null) the profile to be added or updated
	 */
	@Transient
	public void addThirdPartyEnrollmentPackage(final IosProfile managedObject) {

		if (thirdPartyEnrollmentPackages == null) {
			thirdPartyEnrollmentPackages = new HashSet<>();
		}

		// find existing package or create a new one
		ThirdPartyEnrollmentPackage thirdPartyEnrollmentPackage =
				thirdPartyEnrollmentPackages.stream()
						.filter(p -> managedObject.getOsPlatform().equals(p.getPlatform()))
						.filter(p -> managedObject.getIosProfileType()
								.equals(((IosProfile) p.getEnrollmentPackage()).getIosProfileType()))
						.findFirst().orElse(new ThirdPartyEnrollmentPackage());

		// init or update the third party object
		thirdPartyEnrollmentPackage.setThirdPartyEnrollmentConfiguration(this);
		// Same upsert as the Android variant, matched on platform and IosProfileType; the
		// profile's own getOsPlatform decides which platform the package is stored under.
		thirdPartyEnrollmentPackage.setPlatform(managedObject.getOsPlatform());
		thirdPartyEnrollmentPackage.setEnrollmentPackage(managedObject);

		thirdPartyEnrollmentPackages.add(thirdPartyEnrollmentPackage);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("ThirdPartyEnrollmentConfiguration [");
		// Null fields are left out, so a new configuration with only a type set prints as
		// ThirdPartyEnrollmentConfiguration [thirdPartyType=GENERIC_SMSEC, ].
		if (thirdPartyEnrollmentConfigurationId != null) {
			builder.append("thirdPartyEnrollmentConfigurationId=");
			builder.append(thirdPartyEnrollmentConfigurationId);
			builder.append(", ");
		}
		if (customer != null) {
			builder.append("customer=");
			builder.append(customer);
			builder.append(", ");
		}
		if (token != null) {
			builder.append("token=<ENCRYPTED>");
			builder.append(", ");
		}
		if (thirdPartyType != null) {
			builder.append("thirdPartyType=");
			builder.append(thirdPartyType);
			builder.append(", ");
		}
		if (ownership != null) {
			builder.append("ownership=");
			builder.append(ownership);
			builder.append(", ");
		}
		if (deviceGroup != null) {
			builder.append("deviceGroup=");
			builder.append(deviceGroup);
			builder.append(", ");
		}
		// The packages are only marked as present, not listed, which keeps the output short and
		// never walks the set.
		if (thirdPartyEnrollmentPackages != null) {
			builder.append("thirdPartyEnrollmentPackages=<SET>");
		}
		builder.append("]");
		return builder.toString();
	}

}
