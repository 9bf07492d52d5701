/*
 * Maps one compliance rule row: a criteria key for an operating-system platform, an optional
 * string value and app reputation, and the actions to take on violation. Each criteria belongs to
 * a ComplianceCriteriaSet, from which the lifecycle callbacks copy its audit user. It owns its
 * ComplianceViolationAction rows, which are saved and deleted with it.
 * getComplianceViolationAction and setComplianceViolationAction read and upsert those actions by
 * action key, keeping each action's back-reference set so its foreign key and audit callbacks
 * work.
 */
package com.dalvavio.mobilecontrol.server.compliance;

import com.dalvavio.mobilecontrol.server.appreputation.AppReputation;
import com.dalvavio.mobilecontrol.server.jpa.Base;
import com.dalvavio.mobilecontrol.server.os.OsPlatform;

import java.util.ArrayList;
import java.util.List;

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
import javax.persistence.OneToMany;
import javax.persistence.PrePersist;
import javax.persistence.PreRemove;
import javax.persistence.PreUpdate;
import javax.persistence.Table;
import javax.persistence.Transient;

@Entity
@Table(name = "compliancecriteria")
public class ComplianceCriteria extends Base {

	private static final long serialVersionUID = 7108297799351940489L;

	/**
	 * The database generates this value on insert, so it is null on a new instance until the
	 * insert runs.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "compliancecriteriaid")
	private Long complianceCriteriaId;

	/**
	 * The set can be given on insert, but with updatable = false a later change of set is not
	 * written.
	 */
	@ManyToOne(fetch = FetchType.EAGER)
	@JoinColumn(name = "compliancecriteriasetid", nullable = false, insertable = true, updatable = false)
	private ComplianceCriteriaSet complianceCriteriaSet;

	/**
	 * Stored as the constant's name, so the column holds text such as general_managed.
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
	 * The action's complianceCriteria field owns the foreign key. With cascade ALL and
	 * orphanRemoval, saving this criteria saves its actions, and dropping an action from the list
	 * deletes its row at flush.
	 */
	@OneToMany(mappedBy = "complianceCriteria", fetch = FetchType.EAGER, orphanRemoval = true, cascade = { CascadeType.ALL })
	private List<ComplianceViolationAction> complianceViolationActions;

	/**
	 * Optional, since the join column is nullable; toString prints only its ID.
	 */
	@ManyToOne(fetch = FetchType.EAGER)
	@JoinColumn(name = "appreputationid", nullable = true)
	private AppReputation appReputation;


	/**
	 * Linear search that returns the first action whose key equals actionKey, or null when the
	 * list is null or nothing matches.
	 */
	@Transient
	public ComplianceViolationAction getComplianceViolationAction(
			ComplianceCriteriaAction actionKey) {

		if (this.complianceViolationActions == null) {
			return null;
		}

		for (ComplianceViolationAction complianceViolationAction : this.complianceViolationActions) {
			// Enum constants are singletons, so an identity comparison is enough; a null actionKey
			// matches an action whose key was never set.
			if (complianceViolationAction.getActionKey() == actionKey) {
				return complianceViolationAction;
			}
		}

		return null;

	}


	/**
	 * Upserts by action key. For example, with actions [email_admin=a], calling it with
	 * (email_admin, b) changes that value to b and leaves one action, while calling it with
	 * (transfer_taskbundle, c) appends a second action.
	 */
	@Transient
	public void setComplianceViolationAction(
			ComplianceCriteriaAction actionKey, String value) {

		// Creates the list on demand, so a new criteria can take actions before any list has been
		// set.
		if (this.complianceViolationActions == null) {
			this.complianceViolationActions = new ArrayList<ComplianceViolationAction>();
		}

		for (ComplianceViolationAction complianceViolationAction : this.complianceViolationActions) {
			if (complianceViolationAction.getActionKey() == actionKey) {
				complianceViolationAction.setValue(value);
				return;
			}
		}

		ComplianceViolationAction action = new ComplianceViolationAction();
		// The back-reference is required: the action owns the foreign key, and its prePersist
		// reads this criteria's audit users.
		action.setComplianceCriteria(this);
		action.setValue(value);
		action.setActionKey(actionKey);
		this.complianceViolationActions.add(action);
	}


	/**
	 * Both callbacks read the parent set's audit users, so the set must be non-null here.
	 * updatedBy takes the set's updatedBy, or the set's insertedBy if the set was never updated.
	 */
	@PreRemove
	@PreUpdate
	public void preUpdateComplianceCriteria() {
		if (this.complianceCriteriaSet.getUpdatedBy() != null) {
			this.updatedBy = this.complianceCriteriaSet.getUpdatedBy();
		} else {
			this.updatedBy = this.complianceCriteriaSet.getInsertedBy();
		}

	}


	@PrePersist
	public void prePersistComplianceCriteria() {
		if (this.complianceCriteriaSet.getUpdatedBy() != null) {
			this.insertedBy = this.complianceCriteriaSet.getUpdatedBy();
		} else {
			this.insertedBy = this.complianceCriteriaSet.getInsertedBy();
		}
	}


	/**
	 * @return the complianceCriteriaId
	 */
	public Long getComplianceCriteriaId() {
		return this.complianceCriteriaId;
	}


	/**
	 * @param complianceCriteriaId
	 *            the complianceCriteriaId to set
	 */
	public void setComplianceCriteriaId(Long complianceCriteriaId) {
		this.complianceCriteriaId = complianceCriteriaId;
	}


	/**
	 * @return the complianceCriteriaSet
	 */
	public ComplianceCriteriaSet getComplianceCriteriaSet() {
		return this.complianceCriteriaSet;
	}


	/**
	 * @param complianceCriteriaSet
	 *            the complianceCriteriaSet to set
	 */
	public void setComplianceCriteriaSet(
			ComplianceCriteriaSet complianceCriteriaSet) {
		this.complianceCriteriaSet = complianceCriteriaSet;
	}


	/**
	 * @return the criteriaKey
	 */
	public ComplianceCriteriaType getCriteriaKey() {
		return this.criteriaKey;
	}


	/**
	 * @param criteriaKey
	 *            the criteriaKey to set
	 */
	public void setCriteriaKey(ComplianceCriteriaType criteriaKey) {
		this.criteriaKey = criteriaKey;
	}


	/**
	 * @return the value
	 */
	public String getValue() {
		return this.value;
	}


	/**
	 * @param value
	 *            the value to set
	 */
	public void setValue(String value) {
		this.value = value;
	}


	/**
	 * @return the platform
	 */
	public OsPlatform getPlatform() {
		return this.platform;
	}


	/**
	 * @param platform
	 *            the platform to set
	 */
	public void setPlatform(OsPlatform platform) {
		this.platform = platform;
	}


	/**
	 * @return the complianceViolationActions
	 */
	public List<ComplianceViolationAction> getComplianceViolationActions() {
		return this.complianceViolationActions;
	}


	/**
	 * @param complianceViolationActions
	 *            the complianceViolationActions to set
	 */
	public void setComplianceViolationActions(
			List<ComplianceViolationAction> complianceViolationActions) {
		this.complianceViolationActions = complianceViolationActions;
	}


	/**
	 * @return the appReputation
	 */
	public AppReputation getAppReputation() {
		return this.appReputation;
	}


	/**
	 * @param appReputation
	 *            the appReputation to set
	 */
	public void setAppReputation(AppReputation appReputation) {
		this.appReputation = appReputation;
	}


	/**
	 * Prints the set and the app reputation by ID only and skips null fields, but always appends
	 * tan.
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("ComplianceCriteria [");
		if (this.complianceCriteriaId != null) {
			builder.append("complianceCriteriaID=");
			builder.append(this.complianceCriteriaId);
			builder.append(", ");
		}
		if (this.complianceCriteriaSet != null) {
			builder.append("complianceCriteriaSetId=");
			builder.append(this.complianceCriteriaSet.getComplianceCriteriaSetId());
			builder.append(", ");
		}

		if (this.appReputation != null) {
			builder.append("appReputationId=");
			builder.append(this.appReputation.getAppReputationId());
			builder.append(", ");
		}

		if (this.criteriaKey != null) {
			builder.append("criteriaKey=");
			builder.append(this.criteriaKey);
			builder.append(", ");
		}
		if (this.value != null) {
			builder.append("value=");
			builder.append(this.value);
			builder.append(", ");
		}
		if (this.platform != null) {
			builder.append("platform=");
			builder.append(this.platform);
			builder.append(", ");
		}
		builder.append("tan=");
		builder.append(this.tan);
		builder.append(", ");
		if (this.updateDate != null) {
			builder.append("updateDate=");
			builder.append(this.updateDate);
			builder.append(", ");
		}
		if (this.insertDate != null) {
			builder.append("insertDate=");
			builder.append(this.insertDate);
			builder.append(", ");
		}
		if (this.insertedBy != null) {
			builder.append("insertedby=");
			builder.append(this.insertedBy);
			builder.append(", ");
		}
		if (this.updatedBy != null) {
			builder.append("updatedby=");
			builder.append(this.updatedBy);
		}
		builder.append("]");
		return builder.toString();
	}

}
