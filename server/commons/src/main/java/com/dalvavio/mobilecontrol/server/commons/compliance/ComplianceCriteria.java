package com.dalvavio.mobilecontrol.server.commons.compliance;

import com.dalvavio.mobilecontrol.server.commons.appreputation.AppReputation;
import com.dalvavio.mobilecontrol.server.commons.jpa.Base;
import com.dalvavio.mobilecontrol.server.commons.os.OsPlatform;
import com.dalvavio.mobilecontrol.server.compliance.ComplianceCriteriaAction;

import java.util.HashSet;
import java.util.Set;

import javax.persistence.Basic;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.PrePersist;
import javax.persistence.PreRemove;
import javax.persistence.PreUpdate;
import javax.persistence.Table;
import javax.persistence.Transient;

/**
 * A ComplianceCriteria is associated with a list of actions 
 * when a compliance violation occurs  
 *
 */
@Entity
@Table(name = "compliancecriteria")
@NamedQuery(name = "ComplianceCriteria.update_by_customer_set_appreputation_to_null", query = "update ComplianceCriteria this set this.appReputation = null where this.appReputation.appReputationId in (select rel.id.appReputationId from AppReputationCustomerRel rel where rel.id.customerID=:customerId)")
public class ComplianceCriteria extends Base {

	
	private static final long serialVersionUID = 7108297799351940489L;

	
	/**
	 * Unique identifier of this object
	 */
	@Id 
	@GeneratedValue(strategy=GenerationType.IDENTITY)
	@Column(name = "compliancecriteriaid")
	private Long complianceCriteriaId;
	

	/**
	 * Required and fixed after insert (updatable=false). The lifecycle callbacks below dereference
	 * it, so it must be set before persist, update or remove.
	 */
	@ManyToOne(fetch=FetchType.EAGER)
	@JoinColumn(name="compliancecriteriasetid", nullable=false, insertable=true, updatable=false)
	private ComplianceCriteriaSet complianceCriteriaSet;

	
	/**
	 * Stored as the enum constant name, so renaming a constant breaks existing rows.
	 */
	@Basic
	@Column(name = "criteriakey", nullable = false) 
	@Enumerated(EnumType.STRING)
	private ComplianceCriteriaType criteriaKey;
	
	
	@Column(name = "value", nullable = true) 
	private String value;


	
	@Basic
	@Column(name = "platform", nullable = false) 
	@Enumerated(EnumType.STRING)
	private OsPlatform platform;
	

	
	/**
	 * Actions are owned by this criteria: saves and deletes cascade, and removing one from the
	 * list deletes its row.
	 */
	@OneToMany(mappedBy="complianceCriteria", fetch=FetchType.EAGER, orphanRemoval=true, cascade={CascadeType.ALL})
	private Set<ComplianceViolationAction> complianceViolationActions;


	@ManyToOne(fetch = FetchType.EAGER)
	@JoinColumn(name = "appreputationid", nullable = true)
	private AppReputation appReputation;

	/**
	 * Package-private no-arg constructor, needed by JPA; code in other packages cannot create
	 * instances directly.
	 */
	ComplianceCriteria() {
	}

	
	/**
	 * @param actionKey the action key
	 * @return the {@link ComplianceViolationAction} if it is configured
	 */
	@Transient
	public ComplianceViolationAction getComplianceViolationAction(ComplianceCriteriaAction actionKey) {
		// A null list means no actions are configured; the result is null rather than an
		// exception. The first action with a matching key wins.
		if (this.complianceViolationActions == null)
			return null;
		for (ComplianceViolationAction ca : this.complianceViolationActions) {
			if (ca.getActionKey() == actionKey)
				return ca;
		}
		return null;
	}


	/**
	 * Sets the new Action. If an action with the specified actionKey already exists,
	 * the value is overwritten. Otherwise a new action is added to the list of actions.
	 * @param actionKey the actionKey of the action that is set
	 * @param actionValue the value of the action to be set
	 */
	@Transient
	public void setComplianceViolationAction(ComplianceCriteriaAction actionKey, String actionValue) {
		// The list is created on first use. An existing key is overwritten in place, so this
		// method never adds a second action for the same key.
		if (this.complianceViolationActions == null) {
			this.complianceViolationActions = new HashSet<ComplianceViolationAction>();
		} else {
			for (ComplianceViolationAction ca : this.complianceViolationActions) {
				if (ca.getActionKey() == actionKey) {
					ca.setValue(actionValue);
					return;
				}
			}
		}
		//if we are here the action is not found so we add a new one
		ComplianceViolationAction ca = new ComplianceViolationAction();
		// The action side holds the foreign key (mappedBy here), so this back-reference is what
		// links the row to this criteria.
		ca.setComplianceCriteria(this);
		ca.setValue(actionValue);
		ca.setActionKey(actionKey);
		this.complianceViolationActions.add(ca);
	}
	
    @PreRemove
	@PreUpdate
	public void preUpdateComplianceCriteria() {
    	// Audit user comes from the parent set, preferring its updatedBy over its insertedBy. Also
    	// runs before remove.
    	if (complianceCriteriaSet.getUpdatedBy() != null ) {
    		this.updatedBy = complianceCriteriaSet.getUpdatedBy();
    	} else {
    		this.updatedBy = complianceCriteriaSet.getInsertedBy();
    	}
    }
	
	
	/**
	 * Takes insertedBy from the parent complianceCriteriaSet,
	 * preferring its updatedBy over its insertedBy
	 *  
	 */
	@PrePersist
	public void prePersistComplianceCriteria() {
		// Same rule as on update. The parent set must not be null here.
		if (complianceCriteriaSet.getUpdatedBy() != null) {
			insertedBy = complianceCriteriaSet.getUpdatedBy();
		} else {
			insertedBy = complianceCriteriaSet.getInsertedBy();
		}
	}

	/**
	 * @return the id
	 */
	public Long getComplianceCriteriaId() {
		return complianceCriteriaId;
	}

	/**
	 * @param id the id to set
	 */
	public void setComplianceCriteriaId(Long id) {
		this.complianceCriteriaId = id;
	}

	/**
	 * @return the complianceCriteriaSet
	 */
	public ComplianceCriteriaSet getComplianceCriteriaSet() {
		return complianceCriteriaSet;
	}

	/**
	 * @param complianceCriteriaSet the complianceCriteriaSet to set
	 */
	public void setComplianceCriteriaSet(ComplianceCriteriaSet complianceCriteriaSet) {
		this.complianceCriteriaSet = complianceCriteriaSet;
	}


	/**
	 * @return the criteriaKey
	 */
	public ComplianceCriteriaType getCriteriaKey() {
		return criteriaKey;
	}

	/**
	 * @param criteriaType the criteriaType to set
	 */
	public void setCriteriaKey(ComplianceCriteriaType criteriaType) {
		this.criteriaKey = criteriaType;
	}

	/**
	 * @return the value
	 */
	public String getValue() {
		return value;
	}

	/**
	 * @param value the value to set
	 */
	public void setValue(String value) {
		this.value = value;
	}

	/**
	 * @return the platform
	 */
	public OsPlatform getPlatform() {
		return platform;
	}

	/**
	 * @param platform the platform to set
	 */
	public void setPlatform(OsPlatform platform) {
		this.platform = platform;
	}

	/**
	 * @return the complianceViolationActions
	 */
	public Set<ComplianceViolationAction> getComplianceViolationActions() {
		return complianceViolationActions;
	}

	/**
	 * @param complianceViolationActions the complianceViolationActions to set
	 */
	public void setComplianceViolationActions(Set<ComplianceViolationAction> complianceViolationActions) {
		this.complianceViolationActions = complianceViolationActions;
	}


	/**
	 * @return the appReputation
	 */
	public AppReputation getAppReputation() {
		return appReputation;
	}


	/**
	 * @param appReputation the appReputation to set
	 */
	public void setAppReputation(AppReputation appReputation) {
		this.appReputation = appReputation;
	}



	@Override
  	public String toString() {
		// Related entities are printed by id only, so the output does not walk their relations.
		StringBuilder builder = new StringBuilder();
		builder.append("ComplianceCriteria [");
		if (complianceCriteriaId != null) {
			builder.append("complianceCriteriaID=");
			builder.append(complianceCriteriaId);
			builder.append(", ");
		}
		if (complianceCriteriaSet != null) {
			builder.append("complianceCriteriaSetId=");
			builder.append(complianceCriteriaSet.getComplianceCriteriaSetId());
			builder.append(", ");
		}
		if (appReputation != null) {
			builder.append("appReputationId=");
			builder.append(appReputation.getAppReputationId());
			builder.append(", ");
		}
		if (criteriaKey != null) {
			builder.append("criteriaKey=");
			builder.append(criteriaKey);
			builder.append(", ");
		}
		if (value != null) {
			builder.append("value=");
			builder.append(value);
			builder.append(", ");
		}
		if (platform != null) {
			builder.append("platform=");
			builder.append(platform);
			builder.append(", ");
		}
		// Always printed, as "null" when unset.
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
