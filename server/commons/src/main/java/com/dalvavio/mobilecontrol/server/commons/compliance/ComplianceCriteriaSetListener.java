/*
 * Copies the owning set's audit user onto each of its criteria and onto each violation action of
 * those criteria, so everything written together with the set carries the same user. The
 * PrePersist path copies insertedBy and the PreUpdate path copies updatedBy. A null criteria
 * collection, or a null action collection on one criterion, is skipped instead of iterated.
 */
package com.dalvavio.mobilecontrol.server.commons.compliance;

import java.io.Serializable;

import javax.persistence.PrePersist;
import javax.persistence.PreUpdate;

/**
 * Entity listener of {@link ComplianceCriteriaSet}: its criteria and their actions are written with the modifier of
 * the set.
 */
public class ComplianceCriteriaSetListener implements Serializable {

    private static final long serialVersionUID = 1L;

    @PreUpdate
    public void preUpdateEntity(ComplianceCriteriaSet set) {
        // A set with no criteria collection leaves its children unchanged, because the null check
        // stops iteration before any criterion is touched.
        if (set.getComplianceCriterias() != null) {
            for (ComplianceCriteria criteria : set.getComplianceCriterias()) {
                criteria.setUpdatedBy(set.getUpdatedBy());
                if (criteria.getComplianceViolationActions() != null) {
                    criteria.getComplianceViolationActions().forEach(action -> action.setUpdatedBy(set.getUpdatedBy()));
                }
            }
        }
    }

    @PrePersist
    public void prePersistEntity(ComplianceCriteriaSet set) {
        if (set.getComplianceCriterias() != null) {
            for (ComplianceCriteria criteria : set.getComplianceCriterias()) {
                criteria.setInsertedBy(set.getInsertedBy());
                if (criteria.getComplianceViolationActions() != null) {
                    criteria.getComplianceViolationActions().forEach(action -> action.setInsertedBy(set.getInsertedBy()));
                }
            }
        }
    }
}
