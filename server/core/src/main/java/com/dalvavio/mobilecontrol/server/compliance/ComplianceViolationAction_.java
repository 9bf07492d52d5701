/*
 * JPA static metamodel of ComplianceViolationAction, filled by the provider at startup; criteria
 * queries use it to reach the embedded key, the linked compliance criteria and the stored value
 * text with checked types.
 */
package com.dalvavio.mobilecontrol.server.compliance;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(ComplianceViolationAction.class)
public class ComplianceViolationAction_
{
    public static volatile SingularAttribute<ComplianceViolationAction, ComplianceViolationActionPK> complianceViolationActionPK;
    public static volatile SingularAttribute<ComplianceViolationAction, ComplianceCriteria> complianceCriteria;
    public static volatile SingularAttribute<ComplianceViolationAction, String> value;
}
