/*
 * Persists, as a JPA entity, the link between one ThirdPartyEnrollmentConfiguration and one
 * managed object, with the OS platform recorded beside it. It is the owning side of the
 * configuration's package set, so its configuration reference is what writes the foreign key. The
 * platform decides which profile class the configuration's lookups cast the managed object to, so
 * it must agree with the object's real type. Equality stays Object identity, so a HashSet holds
 * each instance separately, however alike two are.
 */
package com.dalvavio.mobilecontrol.server.commons.thirdpartyenrollment;

import com.dalvavio.mobilecontrol.server.commons.jpa.HasId;
import com.dalvavio.mobilecontrol.server.commons.managedobject.ManagedObject;
import com.dalvavio.mobilecontrol.server.commons.os.OsPlatform;

import java.io.Serializable;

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
 * Represents a {@link ManagedObject} in a {@link ThirdPartyEnrollmentConfiguration}.
 *
 */
@Table(name = "thirdpartyenrollmentpackage")
@Entity
@NamedQueries(
        {
            // Picks the configurations through a subquery on customer id and deletes their
            // packages; the list variant does the same for a collection of customer ids. Both are
            // bulk deletes that bypass the persistence context and must run before the matching
            // configuration deletes.
            @NamedQuery(name = ThirdPartyEnrollmentPackage.NQ_DELETE_BY_CUSTOMER_ID, query = "DELETE FROM ThirdPartyEnrollmentPackage this WHERE "
                                                                                                    + "this.thirdPartyEnrollmentConfiguration.thirdPartyEnrollmentConfigurationId IN (SELECT"
                                                                                                    + " configRel.thirdPartyEnrollmentConfigurationId FROM ThirdPartyEnrollmentConfiguration"
                                                                                                    + " configRel WHERE configRel.customer.customerId=:customerId)"),
            @NamedQuery(name = ThirdPartyEnrollmentPackage.NQ_DELETE_ALL_BY_CUSTOMER_ID_LIST, query =
                                        "DELETE FROM ThirdPartyEnrollmentPackage this WHERE"
                                        + " this.thirdPartyEnrollmentConfiguration.thirdPartyEnrollmentConfigurationId IN"
                                        + " (SELECT configRel.thirdPartyEnrollmentConfigurationId FROM ThirdPartyEnrollmentConfiguration configRel"
                                        + " WHERE configRel.customer.customerId IN :idList)")
        })
public class ThirdPartyEnrollmentPackage implements Serializable, HasId {

	private static final long serialVersionUID = 1341900914292992315L;

	/**
	 * @see ThirdPartyEnrollmentConfigurationDAO#deleteThirdPartyEnrollmentPackagesByCustomerId(Long)
	 */
	public static final String NQ_DELETE_BY_CUSTOMER_ID   = "ThirdPartyEnrollmentPackage.NQ_DELETE_BY_CUSTOMER_ID";
	public static final String NQ_DELETE_ALL_BY_CUSTOMER_ID_LIST = "ThirdPartyEnrollmentPackage.NQ_DELETE_ALL_BY_CUSTOMER_ID_LIST";

	// The IDENTITY column assigns this on insert; it is null for an unsaved package.
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "thirdpartyenrollmentpackageid")
	protected Long                         thirdPartyEnrollmentPackageId;

	// Written on insert and not updatable, so a package stays with the configuration it was first
	// stored under; the configuration's add methods set it every time.
	@ManyToOne(fetch = FetchType.EAGER)
	@JoinColumn(name = "thirdpartyenrollmentconfigurationid", nullable = false, insertable = true, updatable = false)
	protected ThirdPartyEnrollmentConfiguration thirdPartyEnrollmentConfiguration;

	// Stored by ordinal since no @Enumerated is given, so the order of the OsPlatform constants
	// matters for stored rows. The configuration's lookups compare it with android or ios before
	// casting the managed object.
	@Column(name = "platform", nullable = false)
	protected OsPlatform                   platform;

	// Required link to the managed object itself; nothing cascades here, so saving or deleting a
	// package never saves or deletes that object.
	@ManyToOne(fetch = FetchType.EAGER)
	@JoinColumn(name = "managedobjectid", nullable = false)
	protected ManagedObject                enrollmentPackage;

	/*
	 * (non-Javadoc)
	 *
	 * @see com.dalvavio.mobilecontrol.server.commons.jpa.HasId#getId()
	 */
	@Override
	public Object getId() {
		return thirdPartyEnrollmentPackageId;
	}

	/**
	 * @return {@link #thirdPartyEnrollmentPackageId}
	 */
	public Long getThirdPartyEnrollmentPackageId() {
		return thirdPartyEnrollmentPackageId;
	}

	/**
	 * @param thirdPartyEnrollmentPackageId
	 *            {@link #thirdPartyEnrollmentPackageId}
	 */
	public void setThirdPartyEnrollmentPackageId(final Long thirdPartyEnrollmentPackageId) {
		this.thirdPartyEnrollmentPackageId = thirdPartyEnrollmentPackageId;
	}

	/**
	 * @return {@link #thirdPartyEnrollmentConfiguration}
	 */
	public ThirdPartyEnrollmentConfiguration getThirdPartyEnrollmentConfiguration() {
		return thirdPartyEnrollmentConfiguration;
	}

	/**
	 * @param thirdPartyEnrollmentConfiguration
	 *            {@link #thirdPartyEnrollmentConfiguration}
	 */
	public void setThirdPartyEnrollmentConfiguration(final ThirdPartyEnrollmentConfiguration thirdPartyEnrollmentConfiguration) {
		// Must be set before the package is persisted, because this side writes the non-null
		// configuration column.
		this.thirdPartyEnrollmentConfiguration = thirdPartyEnrollmentConfiguration;
	}

	/**
	 * @return {@link #platform}
	 */
	public OsPlatform getPlatform() {
		return platform;
	}

	/**
	 * @param platform
	 *            {@link #platform}
	 */
	public void setPlatform(final OsPlatform platform) {
		this.platform = platform;
	}

	/**
	 * @return {@link #enrollmentPackage}
	 */
	public ManagedObject getEnrollmentPackage() {
		return enrollmentPackage;
	}

	/**
	 * @param enrollmentPackage
	 *            {@link #enrollmentPackage}
	 */
	public void setEnrollmentPackage(final ManagedObject enrollmentPackage) {
		this.enrollmentPackage = enrollmentPackage;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("ThirdPartyEnrollmentPackage [");
		if (thirdPartyEnrollmentPackageId != null) {
			builder.append("thirdPartyEnrollmentPackageId=");
			builder.append(thirdPartyEnrollmentPackageId);
			builder.append(", ");
		}
		if (thirdPartyEnrollmentConfiguration != null) {
			builder.append("thirdPartyEnrollmentConfiguration=");
			// Prints only the configuration's id, so the output never runs the configuration's own
			// toString with its customer and device group.
			builder.append(thirdPartyEnrollmentConfiguration.getId());
			builder.append(", ");
		}
		if (platform != null) {
			builder.append("platform=");
			builder.append(platform);
			builder.append(", ");
		}
		if (enrollmentPackage != null) {
			builder.append("enrollmentPackage=");
			builder.append(enrollmentPackage);
		}
		builder.append("]");
		return builder.toString();
	}
}
