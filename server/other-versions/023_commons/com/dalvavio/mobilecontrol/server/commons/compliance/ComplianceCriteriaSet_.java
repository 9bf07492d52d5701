/*
 * JPA static metamodel for ComplianceCriteriaSet, filled in by the persistence provider at runtime
 * for type-safe Criteria API queries over a set's id, owning customer, name, description,
 * per-platform enable flags, criteria and the two groups of device groups.
 */
package com.dalvavio.mobilecontrol.server.commons.compliance;

import com.dalvavio.mobilecontrol.server.commons.customer.Customer;
import com.dalvavio.mobilecontrol.server.commons.devicegroup.DeviceGroup;

import javax.persistence.metamodel.SetAttribute;
import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(ComplianceCriteriaSet.class)
public class ComplianceCriteriaSet_ {
    public static volatile SingularAttribute<ComplianceCriteriaSet, Long> complianceCriteriaSetId;
    public static volatile SingularAttribute<ComplianceCriteriaSet, Customer> customer;
    public static volatile SingularAttribute<ComplianceCriteriaSet, String> name;
    public static volatile SingularAttribute<ComplianceCriteriaSet, String> description;
    /**
     * One Boolean flag per platform; each is an independent attribute, so several platforms can be
     * enabled on one set at once.
     */
    public static volatile SingularAttribute<ComplianceCriteriaSet, Boolean> androidEnabled;
    public static volatile SingularAttribute<ComplianceCriteriaSet, Boolean> androidIotEnabled;
    public static volatile SingularAttribute<ComplianceCriteriaSet, Boolean> windowsIotEnabled;
    public static volatile SingularAttribute<ComplianceCriteriaSet, Boolean> iosEnabled;
    public static volatile SingularAttribute<ComplianceCriteriaSet, Boolean> winphoneEnabled;
    public static volatile SingularAttribute<ComplianceCriteriaSet, Boolean> windesktopEnabled;
    /**
     * Criteria owned by the set, matching the collection that the DAO's save walks when persisting
     * a new set.
     */
    public static volatile SetAttribute<ComplianceCriteriaSet, ComplianceCriteria> complianceCriterias;
    /**
     * Two separate device-group collections, one for corporate and one for employee groups, each
     * its own SetAttribute.
     */
    public static volatile SetAttribute<ComplianceCriteriaSet, DeviceGroup> corporateDeviceGroups;
    public static volatile SetAttribute<ComplianceCriteriaSet, DeviceGroup> employeeDeviceGroups;
}
