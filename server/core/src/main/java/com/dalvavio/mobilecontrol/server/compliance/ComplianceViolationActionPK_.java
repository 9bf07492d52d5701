/*
 * JPA static metamodel of the embedded key; the provider fills these attributes at startup so that
 * criteria queries can name actionKey and complianceCriteriaId with checked types.
 */
package com.dalvavio.mobilecontrol.server.compliance;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(ComplianceViolationActionPK.class)
public class ComplianceViolationActionPK_
{
    public static volatile SingularAttribute<ComplianceViolationActionPK, ComplianceCriteriaAction> actionKey;
    public static volatile SingularAttribute<ComplianceViolationActionPK, Long> complianceCriteriaId;
}
