/*
 * JPA static metamodel for ComplianceViolationAction, exposing its embedded key, its owning
 * criterion and its value to Criteria API queries, plus the base attributes inherited from Base_.
 */
package com.dalvavio.mobilecontrol.server.commons.compliance;

import com.dalvavio.mobilecontrol.server.compliance.ComplianceViolationActionPK;

import com.dalvavio.mobilecontrol.server.commons.jpa.Base_;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(ComplianceViolationAction.class)
public class ComplianceViolationAction_ extends Base_ {
    public static volatile SingularAttribute<ComplianceViolationAction, ComplianceViolationActionPK> complianceViolationActionPK;
    public static volatile SingularAttribute<ComplianceViolationAction, ComplianceCriteria> complianceCriteria;
    public static volatile SingularAttribute<ComplianceViolationAction, String> value;
}
