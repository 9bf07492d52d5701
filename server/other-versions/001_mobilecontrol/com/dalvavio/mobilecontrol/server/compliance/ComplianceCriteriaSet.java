/*
 * Maps a named, customer-owned set of compliance criteria, with per-platform enable flags and the
 * device groups that reference it as their corporate or employee set. The named queries load a
 * customer's sets, one set by ID or by name within a customer, a set's tan, or the sets having a
 * violation action with a given key and value. Criteria are added through addComplianceCritieria,
 * which links each back to this set, and looked up by key and platform through
 * getComplianceCriteria.
 */
package com.dalvavio.mobilecontrol.server.compliance;

import com.dalvavio.mobilecontrol.server.customer.Customer;
import com.dalvavio.mobilecontrol.server.devicegroup.DeviceGroup;
import com.dalvavio.mobilecontrol.server.jpa.Base;
import com.dalvavio.mobilecontrol.server.os.OsPlatform;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.CascadeType;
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

@Entity
@Table(name = "compliancecriteriaset")
@NamedQueries({
	// Parameters are named param1 and param2, and callers must bind them by those names. Every
	// query except the tan query and the action-and-value query also filters on customer ID, so a
	// set owned by another customer is not found. This query lists a customer's sets sorted by
	// name, ascending.
	@NamedQuery(name = ComplianceCriteriaSet.NQ_SELECT_ALL, query = "select this from ComplianceCriteriaSet this where this.customer.customerId=:param1 order by this.name asc"),
	@NamedQuery(name = ComplianceCriteriaSet.NQ_GET, query = "select this from ComplianceCriteriaSet this where this.complianceCriteriaSetId=:param1 and this.customer.customerId=:param2"),
	@NamedQuery(name = ComplianceCriteriaSet.NQ_GET_BY_NAME, query = "select this from ComplianceCriteriaSet this where this.name=:param1 and this.customer.customerId=:param2"),
	@NamedQuery(name = ComplianceCriteriaSet.NQ_GET_ENTITY_VERSION, query = "select this.tan from ComplianceCriteriaSet this where this.complianceCriteriaSetId=:param1"),

	@NamedQuery(name = ComplianceCriteriaSet.NQ_SELECT_ALL_BY_ACTION_AND_VALUE, query = "select distinct this.complianceCriteria.complianceCriteriaSet from ComplianceViolationAction this where this.complianceViolationActionPK.actionKey=:param1 and this.value=:param2")
})
public class ComplianceCriteriaSet extends Base {


	private static final long serialVersionUID = 7123447126228818264L;

	public static final String NQ_SELECT_ALL = "ComplianceCriteriaSet.selectAll";
	public static final String NQ_GET = "ComplianceCriteriaSet.get";
	public static final String NQ_GET_ENTITY_VERSION = "ComplianceCriteriaSet.getEntityVersion";
	public static final String NQ_GET_BY_NAME = "ComplianceCriteriaSet.getByName";
	// Its query starts from ComplianceViolationAction and walks to each action's criteria's set.
	// Distinct makes a set appear once even when several of its criteria carry the matching key
	// and value.
	public static final String NQ_SELECT_ALL_BY_ACTION_AND_VALUE = "ComplianceCriteriaSet.selectAllUsingByActionAndValue";

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "compliancecriteriasetid")
	private Long complianceCriteriaSetId;

	// The owning customer is required and, with updatable = false, is not rewritten after insert.
	@ManyToOne(fetch = FetchType.EAGER)
	@JoinColumn(name = "customerid", nullable = false, insertable = true, updatable = false)
	private Customer customer;

	// Enforced by both the column definition and bean validation, which rejects null and values
	// over 255 characters.
	@Column(name = "name", nullable = false, length = 255)
	@Size(max = 255)
	@NotNull
	private String name;

	// Required, so a new set needs a non-null description of at most 500 characters.
	@Column(name = "description", nullable = false, length = 500)
	@NotNull
	@Size(max = 500)
	private String description;

	// The flags are Boolean objects, so each can be null; toString leaves null flags out.
	@Column(name = "androidenabled")
	private Boolean androidEnabled;

	@Column(name = "iosenabled")
	private Boolean iosEnabled;

	@Column(name = "winphoneenabled")
	private Boolean winphoneEnabled;

	// Owned by ComplianceCriteria's complianceCriteriaSet. Cascade ALL with orphanRemoval saves
	// new criteria with the set and deletes criteria dropped from this list. The list is loaded
	// lazily, on first access.
	@OneToMany(mappedBy = "complianceCriteriaSet", fetch = FetchType.LAZY, orphanRemoval = true, cascade = { CascadeType.ALL })
	private List<ComplianceCriteria> complianceCriterias;

	// Inverse side of DeviceGroup's corporateComplianceCriteriaSet, with no cascade. Changing this
	// list does not change which set a device group points to; only DeviceGroup writes that link.
	@OneToMany(mappedBy = "corporateComplianceCriteriaSet", fetch = FetchType.LAZY, orphanRemoval = false)
	private List<DeviceGroup> corporateDeviceGroups;

	// Same as corporateDeviceGroups, for DeviceGroup's employeeComplianceCriteriaSet.
	@OneToMany(mappedBy = "employeeComplianceCriteriaSet", fetch = FetchType.LAZY, orphanRemoval = false)
	private List<DeviceGroup> employeeDeviceGroups;


	// Sets the criteria's back-reference before adding it, which the non-null join column and the
	// criteria's audit callbacks need. Nothing checks for duplicates, so adding a second criteria
	// with the same key and platform keeps both.
	@Transient
	public void addComplianceCritieria(ComplianceCriteria complianceCriteria) {
		if (this.complianceCriterias == null) {
			this.complianceCriterias = new ArrayList<>();
		}

		complianceCriteria.setComplianceCriteriaSet(this);
		this.complianceCriterias.add(complianceCriteria);
	}


	// Linear search that returns the first criteria matching both key and platform, or null when
	// the list is null or nothing matches. For example, with [(android_root_allowed, Q),
	// (android_root_allowed, P)], asking for (android_root_allowed, P) returns the second.
	// criteriaType must not be null, and platform must not be null once a key matches, since
	// equals is called on them.
	@Transient
	public ComplianceCriteria getComplianceCriteria(ComplianceCriteriaType criteriaType, OsPlatform platform) {
		if (this.complianceCriterias != null) {
			for (ComplianceCriteria complianceCriteria : this.complianceCriterias) {
				if (criteriaType.equals(complianceCriteria.getCriteriaKey())
						&& platform.equals(complianceCriteria.getPlatform())) {
					return complianceCriteria;
				}
			}
		}
		return null;
	}


	/**
	 * @return the complianceCriteriaSetId
	 */
	public Long getComplianceCriteriaSetId() {
		return this.complianceCriteriaSetId;
	}


	/**
	 * @param complianceCriteriaSetId
	 *            the complianceCriteriaSetId to set
	 */
	public void setComplianceCriteriaSetId(Long complianceCriteriaSetId) {
		this.complianceCriteriaSetId = complianceCriteriaSetId;
	}


	/**
	 * @return the customer
	 */
	public Customer getCustomer() {
		return this.customer;
	}


	/**
	 * @param customer
	 *            the customer to set
	 */
	public void setCustomer(Customer customer) {
		this.customer = customer;
	}


	/**
	 * @return the name
	 */
	public String getName() {
		return this.name;
	}


	/**
	 * @param name
	 *            the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}


	/**
	 * @return the description
	 */
	public String getDescription() {
		return this.description;
	}


	/**
	 * @param description
	 *            the description to set
	 */
	public void setDescription(String description) {
		this.description = description;
	}


	/**
	 * @return the androidEnabled
	 */
	public Boolean getAndroidEnabled() {
		return this.androidEnabled;
	}


	/**
	 * @param androidEnabled
	 *            the androidEnabled to set
	 */
	public void setAndroidEnabled(Boolean androidEnabled) {
		this.androidEnabled = androidEnabled;
	}


	/**
	 * @return the iosEnabled
	 */
	public Boolean getIosEnabled() {
		return this.iosEnabled;
	}


	/**
	 * @param iosEnabled
	 *            the iosEnabled to set
	 */
	public void setIosEnabled(Boolean iosEnabled) {
		this.iosEnabled = iosEnabled;
	}


	/**
	 * @return the winphoneEnabled
	 */
	public Boolean getWinphoneEnabled() {
		return this.winphoneEnabled;
	}


	/**
	 * @param winphoneEnabled
	 *            the winphoneEnabled to set
	 */
	public void setWinphoneEnabled(Boolean winphoneEnabled) {
		this.winphoneEnabled = winphoneEnabled;
	}


	/**
	 * @return the complianceCriterias
	 */
	public List<ComplianceCriteria> getComplianceCriterias() {
		return this.complianceCriterias;
	}


	/**
	 * @param complianceCriterias
	 *            the complianceCriterias to set
	 */
	public void setComplianceCriterias(List<ComplianceCriteria> complianceCriterias) {
		this.complianceCriterias = complianceCriterias;
	}


	/**
	 * @return the corporateDeviceGroups
	 */
	public List<DeviceGroup> getCorporateDeviceGroups() {
		return this.corporateDeviceGroups;
	}


	/**
	 * @param corporateDeviceGroups
	 *            the corporateDeviceGroups to set
	 */
	public void setCorporateDeviceGroups(List<DeviceGroup> corporateDeviceGroups) {
		this.corporateDeviceGroups = corporateDeviceGroups;
	}


	/**
	 * @return the employeeDeviceGroups
	 */
	public List<DeviceGroup> getEmployeeDeviceGroups() {
		return this.employeeDeviceGroups;
	}


	/**
	 * @param employeeDeviceGroups
	 *            the employeeDeviceGroups to set
	 */
	public void setEmployeeDeviceGroups(List<DeviceGroup> employeeDeviceGroups) {
		this.employeeDeviceGroups = employeeDeviceGroups;
	}


	// Prints only scalar fields and the customer's ID and leaves out the lazy lists, so logging a
	// set does not load its criteria or device groups.
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("ComplianceCriteriaSet [");
		if (this.complianceCriteriaSetId != null) {
			builder.append("complianceCriteriaSetID=");
			builder.append(this.complianceCriteriaSetId);
			builder.append(", ");
		}
		if (this.customer != null) {
			builder.append("customerId=");
			builder.append(this.customer.getCustomerId());
			builder.append(", ");
		}
		if (this.name != null) {
			builder.append("name=");
			builder.append(this.name);
			builder.append(", ");
		}
		if (this.description != null) {
			builder.append("description=");
			builder.append(this.description);
			builder.append(", ");
		}
		if (this.androidEnabled != null) {
			builder.append("androidEnabled=");
			builder.append(this.androidEnabled);
			builder.append(", ");
		}
		if (this.iosEnabled != null) {
			builder.append("iosEnabled=");
			builder.append(this.iosEnabled);
			builder.append(", ");
		}
		if (this.winphoneEnabled != null) {
			builder.append("winphoneEnabled=");
			builder.append(this.winphoneEnabled);
			builder.append(", ");
		}
		builder.append("]");
		return builder.toString();
	}


}
