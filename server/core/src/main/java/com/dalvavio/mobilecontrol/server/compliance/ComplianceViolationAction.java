/*
 * Stores one action attached to a compliance criteria, keyed jointly by the criteria's ID and an
 * action key, with an optional string value. The criteria ID part of the embedded key comes from
 * the complianceCriteria association, and the action key part is set through setActionKey, which
 * creates the key object on first use. The lifecycle callbacks copy the audit user from the parent
 * criteria, so complianceCriteria must be set before the entity is persisted, updated or removed.
 */
package com.dalvavio.mobilecontrol.server.compliance;

import com.dalvavio.mobilecontrol.server.jpa.Base;

import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.MapsId;
import javax.persistence.PrePersist;
import javax.persistence.PreRemove;
import javax.persistence.PreUpdate;
import javax.persistence.Table;

@Entity
@Table(name = "complianceviolationaction")
public class ComplianceViolationAction extends Base {

	private static final long serialVersionUID = 8829696202208738069L;

	/**
	 * Because the key combines criteria and action, a criteria can have at most one stored action
	 * per action key.
	 */
	@EmbeddedId
	private ComplianceViolationActionPK complianceViolationActionPK;

	/**
	 * With updatable = false, a change to this association after insert is not written to the
	 * column.
	 */
	@JoinColumn(name = "compliancecriteriaid", updatable = false)
	@MapsId("complianceCriteriaId")
	@ManyToOne(fetch = FetchType.EAGER)
	private ComplianceCriteria complianceCriteria;

	@Column(name = "value", nullable = true)
	private String value;


	/**
	 * @return the complianceCriteria
	 */
	public ComplianceCriteria getComplianceCriteria() {
		return this.complianceCriteria;
	}


	/**
	 * @param complianceCriteria
	 *            the complianceCriteria to set
	 */
	public void setComplianceCriteria(ComplianceCriteria complianceCriteria) {
		this.complianceCriteria = complianceCriteria;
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


	public ComplianceCriteriaAction getActionKey() {
		// Returns null rather than failing when setActionKey has never been called.
		if (this.complianceViolationActionPK == null) {
			return null;
		}
		return this.complianceViolationActionPK.getActionKey();
	}


	public void setActionKey(ComplianceCriteriaAction actionKey) {
		if (this.complianceViolationActionPK == null) {
			this.complianceViolationActionPK = new ComplianceViolationActionPK();
		}
		this.complianceViolationActionPK.setActionKey(actionKey);
	}


	/**
	 * Stamps updatedBy from the parent's updatedBy, falling back to the parent's insertedBy when
	 * the parent has never been updated.
	 */
	@PreRemove
	@PreUpdate
	public void preUpdateComplianceViolationAction() {
		if (this.complianceCriteria.getUpdatedBy() != null) {
			this.updatedBy = this.complianceCriteria.getUpdatedBy();
		} else {
			this.updatedBy = this.complianceCriteria.getInsertedBy();
		}

	}


	@PrePersist
	public void prePersistComplianceViolationAction() {
		if (this.complianceCriteria.getUpdatedBy() != null) {
			this.insertedBy = this.complianceCriteria.getUpdatedBy();
		} else {
			this.insertedBy = this.complianceCriteria.getInsertedBy();
		}
	}


	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("ComplianceViolationAction [");
		if (this.complianceViolationActionPK != null) {
			builder.append("complianceViolationActionPK=");
			builder.append(this.complianceViolationActionPK);
			builder.append(", ");
		}
		// Prints only the parent's ID, not the whole parent.
		if (this.complianceCriteria != null) {
			builder.append("complianceCriteriaId=");
			builder.append(this.complianceCriteria.getComplianceCriteriaId());
			builder.append(", ");
		}
		if (this.value != null) {
			builder.append("value=");
			builder.append(this.value);
		}
		builder.append("]");
		return builder.toString();
	}



}
