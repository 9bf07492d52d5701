/*
 * JPA static metamodel for the embedded key ComplianceViolationActionPK, giving type-safe Criteria
 * API references to its action key and criterion id.
 */
package com.dalvavio.mobilecontrol.server.commons.compliance;

import com.dalvavio.mobilecontrol.server.compliance.ComplianceViolationActionPK;

import com.dalvavio.mobilecontrol.server.compliance.ComplianceCriteriaAction;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(ComplianceViolationActionPK.class)
public class ComplianceViolationActionPK_ {
    public static volatile SingularAttribute<ComplianceViolationActionPK, ComplianceCriteriaAction> actionKey;
    public static volatile SingularAttribute<ComplianceViolationActionPK, Long> complianceCriteriaId;
}
