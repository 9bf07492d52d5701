/*
 * Maps a customer-owned, named set of compliance criteria to the compliancecriteriaset table,
 * together with one enable flag per platform. The set owns its ComplianceCriteria: it cascades all
 * operations to them and removes orphans. DeviceGroups point back to it either as corporate or as
 * employee settings, and it does not own those groups. The named queries look sets up per
 * customer, or reach them through ComplianceViolationAction rows. Add criteria through
 * addComplianceCritieria so that both sides of the association stay consistent, and read them back
 * by type and platform with getComplianceCriteria.
 */
package com.dalvavio.mobilecontrol.server.commons.compliance;

import com.dalvavio.mobilecontrol.server.commons.customer.Customer;
import com.dalvavio.mobilecontrol.server.commons.customer.HasOwner;
import com.dalvavio.mobilecontrol.server.commons.devicegroup.DeviceGroup;
import com.dalvavio.mobilecontrol.server.commons.jpa.Base;
import com.dalvavio.mobilecontrol.server.commons.jpa.HasId;
import com.dalvavio.mobilecontrol.server.commons.jpa.HasName;
import com.dalvavio.mobilecontrol.server.commons.jpa.SmcName;
import com.dalvavio.mobilecontrol.server.commons.os.OsPlatform;
import com.dalvavio.mobilecontrol.server.commons.tools.StringUtils;

import java.util.HashSet;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EntityListeners;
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
 * JPA lifecycle callbacks for this entity are also routed to ComplianceCriteriaSetListener.
 */
@Entity
@EntityListeners(value= ComplianceCriteriaSetListener.class)
@Table(name="compliancecriteriaset")
@NamedQueries({
    // Parameter order differs between queries: NQ_GET binds the set id as param1 and the customer
    // id as param2. NQ_GET_ENTITY_VERSION reads only the tan column and does not filter by
    // customer. The count query has no distinct, so a set reached through two matching actions
    // counts 2. The app-reputation query has no distinct either, so a set is returned once per
    // matching criterion.
    @NamedQuery(name = ComplianceCriteriaSet.NQ_SELECT_ALL, query = "select this from ComplianceCriteriaSet this where this.customer.customerId=:param1 order by this.name asc"),
    @NamedQuery(name = ComplianceCriteriaSet.NQ_GET, query = "select this from ComplianceCriteriaSet this where this.complianceCriteriaSetId=:param1 and this.customer.customerId=:param2"),
    @NamedQuery(name = ComplianceCriteriaSet.NQ_GET_BY_NAME, query = "select this from ComplianceCriteriaSet this where this.name=:param1 and this.customer.customerId=:param2"),
    @NamedQuery(name = ComplianceCriteriaSet.NQ_GET_ENTITY_VERSION, query = "select this.tan from ComplianceCriteriaSet this where this.complianceCriteriaSetId=:param1"),
    @NamedQuery(name = ComplianceCriteriaSet.NQ_SELECT_ALL_BY_ACTION_AND_VALUE, query = "select distinct this.complianceCriteria.complianceCriteriaSet from ComplianceViolationAction this where this.complianceViolationActionPK.actionKey=:param1 and this.value=:param2"),
    @NamedQuery(name = ComplianceCriteriaSet.NQ_COUNT_ALL_BY_ACTION_AND_VALUE, query = "select count(this.complianceCriteria.complianceCriteriaSet.complianceCriteriaSetId) from ComplianceViolationAction this where this.complianceViolationActionPK.actionKey=:param1 and this.value=:param2"),
    @NamedQuery(name = ComplianceCriteriaSet.NQ_SELECT_REFERENCES_APPREPUTATION, query = "SELECT criteriaSet FROM ComplianceCriteriaSet criteriaSet LEFT JOIN criteriaSet.complianceCriterias criteria WHERE criteria.appReputation.appReputationId = :param1"),
})
public class ComplianceCriteriaSet extends Base implements HasOwner, HasId, HasName {
	private static final long serialVersionUID = 7123447126228818264L;
	// Both template descriptions are far below the 500-character limit that the description column
	// imposes.
	public static final String VALUE_DEFAULT = "Default";
	public static final String VALUE_HIPAA = "Template for HIPAA Compliance";
	public static final String VALUE_HIPAA_DESC = "This compliance rule is a template for your company\u2019s compliance rules to enforce HIPAA compliance on mobile devices";
	public static final String VALUE_PCI = "Template for PCI Compliance";
	public static final String VALUE_PCI_DESC = "This compliance rule is a template for your company\u2019s compliance rules to enforce PCI compliance on mobile devices";
	
	// Callers pass these keys to look up the queries, so each one must stay equal to the name used
	// in its @NamedQuery annotation.
	public static final String NQ_SELECT_ALL = "ComplianceCriteriaSet.selectAll";
	public static final String NQ_GET = "ComplianceCriteriaSet.get";
	public static final String NQ_GET_ENTITY_VERSION = "ComplianceCriteriaSet.getEntityVersion";
	public static final String NQ_GET_BY_NAME = "ComplianceCriteriaSet.getByName";
	public static final String NQ_SELECT_ALL_BY_ACTION_AND_VALUE = "ComplianceCriteriaSet.selectAllUsingByActionAndValue";
	public static final String NQ_COUNT_ALL_BY_ACTION_AND_VALUE = "ComplianceCriteriaSet.countAllUsingByActionAndValue";
    public static final String NQ_SELECT_REFERENCES_APPREPUTATION = "ComplianceCriteriaSet.select_references_appreputation";
	// Each string equals the name of a collection field below, so renaming a field requires
	// renaming its constant.
	public static final String COMPLIANCE_CRITERIAS = "complianceCriterias";
	public static final String CORPORATE_DEVICE_GROUPS = "corporateDeviceGroups";
	public static final String EMPLOYEE_DEVICE_GROUPS = "employeeDeviceGroups";
	
	// IDENTITY means the database assigns the id on insert, so it is null until the entity is
	// persisted and flushed.
	@Id
	@GeneratedValue(strategy=GenerationType.IDENTITY)
	@Column(name="compliancecriteriasetid")
	private Long complianceCriteriaSetId;
	
	// updatable=false means a changed customer on a persisted set is never written back, so
	// ownership is fixed at insert.
	@ManyToOne(fetch = FetchType.EAGER)
	@JoinColumn(name = "customerid",nullable=false, insertable=true, updatable=false)
	private Customer customer;
	
	// The 255-character limit matches the column length, and the column is non-null in the
	// database.
	@Column(name="name", nullable=false, length=255)
	@SmcName
	@Size(max=255)
	private String name;
	
	// Validation rejects null before the database does, since the column is also non-null.
	@Column(name="description", nullable=false, length=500)
	@NotNull
	@Size(max=500)
	private String description;
	
	// The android, ios and winphone flags have no initial value and stay null until set, unlike
	// the three flags below, which start as false.
	@Column(name="androidenabled")
	private Boolean androidEnabled;
	
	@Column(name="iosenabled")
	private Boolean iosEnabled;
	
	@Column(name="winphoneenabled")
	private Boolean winphoneEnabled;
	
	@Column(name="windesktopenabled")
	private Boolean windesktopEnabled = false;

    @Column(name="androidiotenabled")
    private Boolean androidIotEnabled = false;

    @Column(name="windowsiotenabled")
    private Boolean windowsIotEnabled = false;
	/**
	 * Criteria of this criteria set
	 */
	@OneToMany(mappedBy="complianceCriteriaSet", fetch=FetchType.LAZY, orphanRemoval=true, cascade = CascadeType.ALL)
	private Set<ComplianceCriteria> complianceCriterias;
	
	/**
	 * DeviceGroups using this CriteriaSet as corporate settings
	 */
	@OneToMany(mappedBy="corporateComplianceCriteriaSet", fetch=FetchType.LAZY, orphanRemoval=false)
	private Set<DeviceGroup> corporateDeviceGroups;
	
	/**
	 * DeviceGroups using this CriteriaSet as employee settings
	 */
	@OneToMany(mappedBy="employeeComplianceCriteriaSet", fetch=FetchType.LAZY, orphanRemoval=false)
	private Set<DeviceGroup> employeeDeviceGroups;

	// Lazily creates the collection, sets the back-reference and then adds the criterion. Whether
	// two criteria count as duplicates is decided by ComplianceCriteria's equals and hashCode.
	@Transient
	public void addComplianceCritieria(ComplianceCriteria complianceCriteria) {
		if (complianceCriterias == null) {
			complianceCriterias = new HashSet<ComplianceCriteria>();
		}
		// The owning side of this mappedBy association is the criterion's complianceCriteriaSet.
		// Without this line its foreign key would not point here when it is saved.
		complianceCriteria.setComplianceCriteriaSet(this);
		complianceCriterias.add(complianceCriteria);
	}

	// Linear scan that returns the first criterion whose key and platform both match, or null if
	// there is none or the collection is null. For example, with a criterion (general_managed,
	// android), asking for (general_managed, ios) returns null. Both arguments must be non-null,
	// because equals is called on them.
	@Transient
	public ComplianceCriteria getComplianceCriteria(
			ComplianceCriteriaType criteriaType, OsPlatform platform) {
		if (complianceCriterias != null) {
			for (ComplianceCriteria c : complianceCriterias) {
				if (criteriaType.equals(c.getCriteriaKey())
						&& platform.equals(c.getPlatform())) {
					return c;
				}
			}
		}
		return null;
	}
		
	public Long getComplianceCriteriaSetId() {
		return complianceCriteriaSetId;
	}

	public void setComplianceCriteriaSetId(Long id) {
		this.complianceCriteriaSetId = id;
	}

	@Override
	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Boolean getAndroidEnabled() {
		return androidEnabled;
	}

	public void setAndroidEnabled(Boolean androidEnabled) {
		this.androidEnabled = androidEnabled;
	}

	public Boolean getIosEnabled() {
		return iosEnabled;
	}

	public void setIosEnabled(Boolean iosEnabled) {
		this.iosEnabled = iosEnabled;
	}

	public Boolean getWinphoneEnabled() {
		return winphoneEnabled;
	}

	public void setWinphoneEnabled(Boolean winphoneEnabled) {
		this.winphoneEnabled = winphoneEnabled;
	}

	public Boolean getWindesktopEnabled() {
		return windesktopEnabled;
	}

	public void setWindesktopEnabled(Boolean windesktopEnabled) {
		this.windesktopEnabled = windesktopEnabled;
	}

	// Returns the live collection, which is null for a new set that never had a criterion added.
	public Set<ComplianceCriteria> getComplianceCriterias() {
		return complianceCriterias;
	}

	public void setComplianceCriterias(Set<ComplianceCriteria> complianceCriterias) {
		this.complianceCriterias = complianceCriterias;
	}
	public Set<DeviceGroup> getCorporateDeviceGroups() {
		return corporateDeviceGroups;
	}

	public void setCorporateDeviceGroups(Set<DeviceGroup> corporateDeviceGroups) {
		this.corporateDeviceGroups = corporateDeviceGroups;
	}

	public Set<DeviceGroup> getEmployeeDeviceGroups() {
		return employeeDeviceGroups;
	}

	public void setEmployeeDeviceGroups(Set<DeviceGroup> employeeDeviceGroups) {
		this.employeeDeviceGroups = employeeDeviceGroups;
	}

	public Boolean getAndroidIotEnabled() {
		return androidIotEnabled;
	}

	public void setAndroidIotEnabled(Boolean androidIotEnabled) {
		this.androidIotEnabled = androidIotEnabled;
	}

	public Boolean getWindowsIotEnabled() {
		return windowsIotEnabled;
	}

	public void setWindowsIotEnabled(Boolean windowsIotEnabled) {
		this.windowsIotEnabled = windowsIotEnabled;
	}
	
	// Appends only non-null fields, each followed by ", ". With id 5, customer 2 and all other
	// fields null, it yields "ComplianceCriteriaSet [complianceCriteriaSetID=5, customerId=2, ]".
	// Description and the lazy collections are never read here.
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("ComplianceCriteriaSet [");
		if (complianceCriteriaSetId != null) {
			builder.append("complianceCriteriaSetID=");
			builder.append(complianceCriteriaSetId);
			builder.append(", ");
		}
		if (customer != null) {
			builder.append("customerId=");
			// The customer is fetched eagerly, but only its id is printed.
			builder.append(customer.getCustomerId());
			builder.append(", ");
		}
		if (name != null) {
			builder.append("name=");
			// Unlike the other fields, name is passed through a StringUtils helper instead of
			// being appended as is.
			builder.append(StringUtils.obfuscate(name));
			builder.append(", ");
		}
		if (androidEnabled != null) {
			builder.append("androidEnabled=");
			builder.append(androidEnabled);
			builder.append(", ");
		}
		if (iosEnabled != null) {
			builder.append("iosEnabled=");
			builder.append(iosEnabled);
			builder.append(", ");
		}
		if (winphoneEnabled != null) {
			builder.append("winphoneEnabled=");
			builder.append(winphoneEnabled);
			builder.append(", ");
		}
		if (windesktopEnabled != null) {
			builder.append("windesktopEnabled=");
			builder.append(windesktopEnabled);
			builder.append(", ");
		}
        // windowsIotEnabled is printed before androidIotEnabled, which is the reverse of the field
        // order.
        if (windowsIotEnabled != null) {
            builder.append("windowsIotEnabled=");
            builder.append(windowsIotEnabled);
            builder.append(", ");
        }
        if (androidIotEnabled != null) {
            builder.append("androidIotEnabled=");
            builder.append(androidIotEnabled);
            builder.append(", ");
        }
		builder.append("]");
		return builder.toString();
	}

	/* (non-Javadoc)
	 * @see com.dalvavio.mobilecontrol.server.commons.jpa.HasId#getId()
	 */
	@Override
	@Transient
	public Object getId() {
		// Returns the boxed id, which is null before the entity is persisted.
		return getComplianceCriteriaSetId();
	}
}
