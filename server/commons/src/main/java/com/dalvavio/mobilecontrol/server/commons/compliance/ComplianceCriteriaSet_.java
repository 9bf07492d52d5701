/*
 * JPA static metamodel for ComplianceCriteriaSet, used to build type-checked Criteria API queries
 * without string attribute names. The persistence provider assigns each static field when it
 * initializes, matching fields to entity attributes by name. For that reason every field name and
 * type here must track the entity: renaming an entity field without renaming its entry here leaves
 * that entry null.
 */
package com.dalvavio.mobilecontrol.server.commons.compliance;

import com.dalvavio.mobilecontrol.server.commons.customer.Customer;
import com.dalvavio.mobilecontrol.server.commons.devicegroup.DeviceGroup;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import javax.persistence.metamodel.SetAttribute;
import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

/**
 * No code here writes these fields; the provider assigns them. That is why the unused and
 * unwritten field warnings are suppressed.
 */
@SuppressFBWarnings(value = {"UUF_UNUSED_PUBLIC_OR_PROTECTED_FIELD", "UWF_UNWRITTEN_PUBLIC_OR_PROTECTED_FIELD"})
@StaticMetamodel(ComplianceCriteriaSet.class)
public class ComplianceCriteriaSet_ {
    // Single-valued entity fields use SingularAttribute, typed by owner and value type. volatile
    // makes the provider's assignment visible to every thread that reads it.
    public static volatile SingularAttribute<ComplianceCriteriaSet, Long> complianceCriteriaSetId;
    public static volatile SingularAttribute<ComplianceCriteriaSet, Customer> customer;
    public static volatile SingularAttribute<ComplianceCriteriaSet, String> name;
    public static volatile SingularAttribute<ComplianceCriteriaSet, String> description;
    public static volatile SingularAttribute<ComplianceCriteriaSet, Boolean> androidEnabled;
    public static volatile SingularAttribute<ComplianceCriteriaSet, Boolean> androidIotEnabled;
    public static volatile SingularAttribute<ComplianceCriteriaSet, Boolean> windowsIotEnabled;
    public static volatile SingularAttribute<ComplianceCriteriaSet, Boolean> iosEnabled;
    public static volatile SingularAttribute<ComplianceCriteriaSet, Boolean> winphoneEnabled;
    public static volatile SingularAttribute<ComplianceCriteriaSet, Boolean> windesktopEnabled;
    // The three Set-typed associations use SetAttribute, typed by owner and element type, so
    // queries can join through them.
    public static volatile SetAttribute<ComplianceCriteriaSet, ComplianceCriteria> complianceCriterias;
    public static volatile SetAttribute<ComplianceCriteriaSet, DeviceGroup> corporateDeviceGroups;
    public static volatile SetAttribute<ComplianceCriteriaSet, DeviceGroup> employeeDeviceGroups;
}
