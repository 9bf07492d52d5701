/*
 * JPA static metamodel for ComplianceCriteria, whose static attributes the persistence provider
 * fills in at runtime so Criteria API queries can refer to the entity's fields with type safety;
 * common base attributes come from Base_.
 */
package com.dalvavio.mobilecontrol.server.commons.compliance;

import com.dalvavio.mobilecontrol.server.commons.appreputation.AppReputation;
import com.dalvavio.mobilecontrol.server.commons.jpa.Base_;
import com.dalvavio.mobilecontrol.server.commons.os.OsPlatform;

import javax.persistence.metamodel.SetAttribute;
import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(ComplianceCriteria.class)
public class ComplianceCriteria_ extends Base_ {
    public static volatile SingularAttribute<ComplianceCriteria, Long> complianceCriteriaId;
    public static volatile SingularAttribute<ComplianceCriteria, ComplianceCriteriaSet> complianceCriteriaSet;
    public static volatile SingularAttribute<ComplianceCriteria, ComplianceCriteriaType> criteriaKey;
    public static volatile SingularAttribute<ComplianceCriteria, String> value;
    public static volatile SingularAttribute<ComplianceCriteria, OsPlatform> platform;
    /**
     * A SetAttribute, not a SingularAttribute, because a criterion holds a collection of violation
     * actions.
     */
    public static volatile SetAttribute<ComplianceCriteria, ComplianceViolationAction> complianceViolationActions;
    public static volatile SingularAttribute<ComplianceCriteria, AppReputation> appReputation;
    
    
}
