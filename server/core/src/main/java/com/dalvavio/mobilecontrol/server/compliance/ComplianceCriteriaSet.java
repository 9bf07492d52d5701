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

/**
 * The root element to handle compliance checks
 * for a {@link Customer}
 *
 *
 */
@Entity
@Table(name = "compliancecriteriaset")
@NamedQueries(value = {
    @NamedQuery(name = ComplianceCriteriaSet.NQ_SELECT_ALL,
            query = "select this from ComplianceCriteriaSet this where this.customer.customerId=:param1 order by this.name asc"),
    @NamedQuery(name = ComplianceCriteriaSet.NQ_GET,
            query = "select this from ComplianceCriteriaSet this where this.complianceCriteriaSetId=:param1 and this.customer.customerId=:param2"),
    @NamedQuery(name = ComplianceCriteriaSet.NQ_GET_BY_NAME,
	    	query = "select this from ComplianceCriteriaSet this where this.name=:param1 and this.customer.customerId=:param2"),
    @NamedQuery(name = ComplianceCriteriaSet.NQ_GET_ENTITY_VERSION,
    		query = "select this.tan from ComplianceCriteriaSet this where this.complianceCriteriaSetId=:param1"),
    @NamedQuery(name = ComplianceCriteriaSet.NQ_SELECT_ALL_BY_ACTION_AND_VALUE,
    		query = "select distinct this.complianceCriteria.complianceCriteriaSet from ComplianceViolationAction this " +
    				"where this.complianceViolationActionPK.actionKey=:param1 and this.value=:param2")
})
public class ComplianceCriteriaSet extends Base {


	private static final long serialVersionUID = 7123447126228818264L;

	public static final String VALUE_DEFAULT = "Default";
	
	// param1 is the customer id; results are sorted by name ascending.
	public static final String NQ_SELECT_ALL = "ComplianceCriteriaSet.selectAll";
	
	// param1 is the set id, param2 the customer id. A set owned by another customer yields no
	// result.
	public static final String NQ_GET = "ComplianceCriteriaSet.get";
	
	// Returns only the tan of the set with id param1; not restricted by customer.
	public static final String NQ_GET_ENTITY_VERSION = "ComplianceCriteriaSet.getEntityVersion";

	// param1 is the name, param2 the customer id.
	public static final String NQ_GET_BY_NAME = "ComplianceCriteriaSet.getByName";

	// param1 is an action key, param2 an action value. Distinct, so a set with several matching
	// criteria appears once.
	public static final String NQ_SELECT_ALL_BY_ACTION_AND_VALUE = "ComplianceCriteriaSet.selectAllUsingByActionAndValue";

	/** Unique identifier of this object*/
	@Id  @GeneratedValue(strategy=GenerationType.IDENTITY)
	@Column(name = "compliancecriteriasetid")
	private Long complianceCriteriaSetId; 

	
	// Required and fixed after insert (updatable=false).
	@ManyToOne(fetch=FetchType.EAGER)
	@JoinColumn(name="customerid", nullable=false, insertable=true, updatable=false)
	private Customer customer;
	
	
	// Bean validation limits match the column length, so an overlong name is rejected before it
	// reaches the database.
	@Column(name = "name", nullable = false, length = 255) 
    @Size(max = 255)
    @NotNull
    private String name;
	
	
	// Required, but an empty string still passes @NotNull.
	@Column(name = "description", nullable = false, length = 500) 
    @NotNull
    @Size(max = 500)
    private String description;
	
	
	// The platform flags are nullable Booleans, and null is distinct from false. Only
	// windesktopEnabled defaults to false, and only for new objects; unboxing a null getter result
	// throws.
	@Column(name = "androidenabled")
	private Boolean androidEnabled;
	
	
	@Column(name = "iosenabled")
	private Boolean iosEnabled;
	
	
	@Column(name = "winphoneenabled")
	private Boolean winphoneEnabled;
	
	/**
	 * whether this set is enabled for Windows desktop, false by default
	 */
	@Column(name = "windesktopenabled")
	private Boolean windesktopEnabled = false;
	

	// Criteria are owned by the set: saves and deletes cascade, and removing one from the list
	// deletes it. Loaded lazily, so read it while the entity is managed.
	@OneToMany(mappedBy="complianceCriteriaSet", fetch=FetchType.LAZY, orphanRemoval=true, cascade={CascadeType.ALL})
	private List<ComplianceCriteria> complianceCriterias;

	
	/**
     * list of {@link DeviceGroup}s that are corporate owned
     * and are associated with this complianceCriteriaSet
     */
    @OneToMany(mappedBy="corporateComplianceCriteriaSet", fetch=FetchType.LAZY, orphanRemoval=false)
    private List<DeviceGroup> corporateDeviceGroups;
    
    
    /**
     * list of {@link DeviceGroup}s that are employee owned
     * and are associated with this complianceCriteriaSet
     */
    @OneToMany(mappedBy="employeeComplianceCriteriaSet", fetch=FetchType.LAZY, orphanRemoval=false)
    private List<DeviceGroup> employeeDeviceGroups;


    
	/**
	 * Adds a new compliance criteria to the set
	 * @param complianceCriteria the criteria to add
	 */
	@Transient
	public void addComplianceCritieria(ComplianceCriteria complianceCriteria) {
		// The list is created on first use. The back-reference is set because the criteria side
		// holds the foreign key.
		if(complianceCriterias == null) {
			complianceCriterias = new ArrayList<ComplianceCriteria>();
		}
		complianceCriteria.setComplianceCriteriaSet(this);
		// No duplicate check: a second criteria with the same type and platform is kept, and
		// getComplianceCriteria returns the earlier one.
		complianceCriterias.add(complianceCriteria);
	}
	
	
	// Returns the first criteria whose type and platform both match, or null if none or if the
	// list is unset. Both arguments must be non-null.
	@Transient
	public ComplianceCriteria getComplianceCriteria(ComplianceCriteriaType criteria, OsPlatform platform) {
		if(complianceCriterias != null) {
			for(ComplianceCriteria crit: complianceCriterias) {
				if(criteria.equals(crit.getCriteriaKey()) && platform.equals(crit.getPlatform())) {
					return crit;
				}
			}
		}
		return null;
	}
	

	/**
	 * @return the id
	 */
	public Long getComplianceCriteriaSetId() {
		return complianceCriteriaSetId;
	}

	/**
	 * @param id the id to set
	 */
	public void setComplianceCriteriaSetId(Long id) {
		this.complianceCriteriaSetId = id;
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
	 * @return true if enabled for android
	 */
	public Boolean getAndroidEnabled() {
		return androidEnabled;
	}

	/**
	 * @param androidEnabled the androidEnabled to set
	 */
	public void setAndroidEnabled(Boolean androidEnabled) {
		this.androidEnabled = androidEnabled;
	}

	/**
	 * @return true if enabled for ios
	 */
	public Boolean getIosEnabled() {
		return iosEnabled;
	}

	/**
	 * @param iosEnabled the iosEnabled to set
	 */
	public void setIosEnabled(Boolean iosEnabled) {
		this.iosEnabled = iosEnabled;
	}

	/**
	 * @return true if enabled for winphone
	 */
	public Boolean getWinphoneEnabled() {
		return winphoneEnabled;
	}

	/**
	 * @param winphoneEnabled the winphoneEnabled to set
	 */
	public void setWinphoneEnabled(Boolean winphoneEnabled) {
		this.winphoneEnabled = winphoneEnabled;
	}
	

	/**
	 * @return true if enabled for windesktop
	 */
	public Boolean getWindesktopEnabled() {
		return windesktopEnabled;
	}

	
	/**
	 * @param windesktopEnabled the windesktopEnabled to set
	 */
	public void setWindesktopEnabled(Boolean windesktopEnabled) {
		this.windesktopEnabled = windesktopEnabled;
	}

	
	/**
	 * @return a list of all {@link ComplianceCriteria} contained in this set
	 */
	public List<ComplianceCriteria> getComplianceCriterias() {
		return complianceCriterias;
	}

	/**
	 * @param complianceCriterias the complianceCriterias to set
	 */
	public void setComplianceCriterias(List<ComplianceCriteria> complianceCriterias) {
		this.complianceCriterias = complianceCriterias;
	}
	
	
	/**
	 * @return the corporateDeviceGroups
	 */
	public List<DeviceGroup> getCorporateDeviceGroups() {
		return corporateDeviceGroups;
	}


	/**
	 * @param corporateDeviceGroups the corporateDeviceGroups to set
	 */
	public void setCorporateDeviceGroups(List<DeviceGroup> corporateDeviceGroups) {
		this.corporateDeviceGroups = corporateDeviceGroups;
	}


	/**
	 * @return the employeeDeviceGroups
	 */
	public List<DeviceGroup> getEmployeeDeviceGroups() {
		return employeeDeviceGroups;
	}


	/**
	 * @param employeeDeviceGroups the employeeDeviceGroups to set
	 */
	public void setEmployeeDeviceGroups(List<DeviceGroup> employeeDeviceGroups) {
		this.employeeDeviceGroups = employeeDeviceGroups;
	}

  	// The criteria and device group lists are left out, so printing never touches lazy
  	// collections.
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
			builder.append(customer.getCustomerId());
			builder.append(", ");
		}
		if (name != null) {
			builder.append("name=");
			builder.append(name);
			builder.append(", ");
		}
		if (description != null) {
			builder.append("description=");
			builder.append(description);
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
		builder.append("]");
		return builder.toString();
	}
	
	
}
