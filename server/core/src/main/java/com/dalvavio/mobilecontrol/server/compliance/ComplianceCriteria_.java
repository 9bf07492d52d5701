/*
 * Static JPA metamodel for ComplianceCriteria: the persistence provider fills these static
 * attributes at startup, so Criteria API queries can refer to the entity's attributes with type
 * checks instead of string names. Each field's name and type must match the mapped field of the
 * same name in ComplianceCriteria, or the provider will not fill it.
 */
package com.dalvavio.mobilecontrol.server.compliance;

import com.dalvavio.mobilecontrol.server.appreputation.AppReputation;
import com.dalvavio.mobilecontrol.server.os.OsPlatform;

import javax.persistence.metamodel.ListAttribute;
import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(ComplianceCriteria.class)
public class ComplianceCriteria_ {
    public static volatile SingularAttribute<ComplianceCriteria, Long> complianceCriteriaId;
    public static volatile SingularAttribute<ComplianceCriteria, ComplianceCriteriaSet> complianceCriteriaSet;
    public static volatile SingularAttribute<ComplianceCriteria, ComplianceCriteriaType> criteriaKey;
    public static volatile SingularAttribute<ComplianceCriteria, String> value;
    public static volatile SingularAttribute<ComplianceCriteria, OsPlatform> platform;
    public static volatile SingularAttribute<ComplianceCriteria, AppReputation> appReputation;
    public static volatile ListAttribute<ComplianceCriteria, ComplianceViolationAction> complianceViolationActions;
}
