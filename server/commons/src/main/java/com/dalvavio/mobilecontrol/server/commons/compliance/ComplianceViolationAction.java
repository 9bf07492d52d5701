/*
 * JPA entity for one violation action of a compliance criterion, stored in table
 * complianceviolationaction with an index on actionKey and value. Its composite key pairs the
 * owning criterion's id with an action key, and its optional value holds data for the action, such
 * as a task bundle id. Lifecycle callbacks copy the audit user from the owning criterion, so the
 * criterion must be set before the action is persisted, updated or removed.
 */
package com.dalvavio.mobilecontrol.server.commons.compliance;

import com.dalvavio.mobilecontrol.server.commons.jpa.Base;
import com.dalvavio.mobilecontrol.server.compliance.ComplianceCriteriaAction;
import com.dalvavio.mobilecontrol.server.compliance.ComplianceViolationActionPK;

import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Index;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.MapsId;
import javax.persistence.PrePersist;
import javax.persistence.PreRemove;
import javax.persistence.PreUpdate;
import javax.persistence.Table;

@Entity
@Table(indexes = @Index(name = "idx_actionkey_value", columnList = "actionKey,value"), name = "complianceviolationaction")
public class ComplianceViolationAction extends Base {

    private static final long serialVersionUID = 8829696202208738069L;

    @EmbeddedId
    private ComplianceViolationActionPK complianceViolationActionPK;

    @JoinColumn(updatable = false, name = "compliancecriteriaid")
    @MapsId("complianceCriteriaId")
    @ManyToOne(fetch = FetchType.EAGER)
    private ComplianceCriteria complianceCriteria;

    @Column(nullable = true, name = "value")
    private String value;

    public ComplianceCriteria getComplianceCriteria() {
        return complianceCriteria;
    }

    public void setComplianceCriteria(ComplianceCriteria complianceCriteria) {
        this.complianceCriteria = complianceCriteria;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * Returns null rather than failing when no key has been created yet.
     */
    public ComplianceCriteriaAction getActionKey() {
        if (complianceViolationActionPK == null) {
            return null;
        }
        return complianceViolationActionPK.getActionKey();
    }

    /**
     * Creates the key object on first use, so the action key can be set before the criterion id is
     * known.
     */
    public void setActionKey(ComplianceCriteriaAction actionKey) {
        if (complianceViolationActionPK == null) {
            complianceViolationActionPK = new ComplianceViolationActionPK();
        }
        complianceViolationActionPK.setActionKey(actionKey);
    }

    /**
     * Uses the criterion's updatedBy if it is set and falls back to its insertedBy; a criterion
     * inserted by X and never updated gives X. A null criterion here raises a
     * NullPointerException.
     */
    @PreRemove
    @PreUpdate
    public void preUpdateComplianceViolationAction() {
        if (complianceCriteria.getUpdatedBy() != null) {
            this.updatedBy = complianceCriteria.getUpdatedBy();
        } else {
            this.updatedBy = complianceCriteria.getInsertedBy();
        }
    }

    /**
     * Same fallback for insertedBy: the criterion's last updater if any, otherwise its original
     * inserter.
     */
    @PrePersist
    public void prePersistComplianceViolationAction() {
        if (complianceCriteria.getUpdatedBy() != null) {
            this.insertedBy = complianceCriteria.getUpdatedBy();
        } else {
            this.insertedBy = complianceCriteria.getInsertedBy();
        }
    }

    /**
     * Null parts are left out; the criterion shows only as its id, so printing does not walk into
     * the criterion itself.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("ComplianceViolationAction [");
        if (complianceViolationActionPK != null) {
            builder.append("complianceViolationActionPK=");
            builder.append(complianceViolationActionPK);
            builder.append(", ");
        }
        if (complianceCriteria != null) {
            builder.append("complianceCriteriaId=");
            builder.append(complianceCriteria.getComplianceCriteriaId());
            builder.append(", ");
        }
        if (value != null) {
            builder.append("value=");
            builder.append(value);
        }
        builder.append("]");
        return builder.toString();
    }
}
