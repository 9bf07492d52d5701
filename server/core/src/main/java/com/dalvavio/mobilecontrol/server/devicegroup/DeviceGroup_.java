/*
 * Static JPA metamodel for the DeviceGroup entity. The persistence provider fills in each public
 * static attribute when the persistence unit starts, so criteria queries can refer to DeviceGroup
 * properties with type checking rather than by string name. Until that happens every field here is
 * null, so code must not read them before the provider has been set up.
 */
package com.dalvavio.mobilecontrol.server.devicegroup;

import com.dalvavio.mobilecontrol.server.compliance.ComplianceCriteriaSet;
import com.dalvavio.mobilecontrol.server.customer.Customer;
import com.dalvavio.mobilecontrol.server.device.Device;
import com.dalvavio.mobilecontrol.server.jpa.Base_;
import com.dalvavio.mobilecontrol.server.managedobject.app.App;
import com.dalvavio.mobilecontrol.server.managedobject.manageddocument.ManagedDocument;

import javax.persistence.metamodel.ListAttribute;
import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

/**
 * DeviceGroup meta class
 */
@StaticMetamodel(DeviceGroup.class)
public class DeviceGroup_ extends Base_ {

    /**
     * Singular attributes match the single-valued fields of DeviceGroup by name and type, and a
     * renamed entity field needs the same rename here.
     */
    public static volatile SingularAttribute<DeviceGroup, Long> deviceGroupId;
    public static volatile SingularAttribute<DeviceGroup, Customer> customer;
    public static volatile SingularAttribute<DeviceGroup, String> name;
    public static volatile SingularAttribute<DeviceGroup, String> description;
    public static volatile SingularAttribute<DeviceGroup, Boolean> autoEnrollmentEnabled;
    public static volatile SingularAttribute<DeviceGroup, Boolean> installClientAfterAutoEnrollment;
    public static volatile SingularAttribute<DeviceGroup, String> autoEnrollmentUrl;
    public static volatile SingularAttribute<DeviceGroup, ComplianceCriteriaSet> corporateComplianceCriteriaSet;
    public static volatile SingularAttribute<DeviceGroup, ComplianceCriteriaSet> employeeComplianceCriteriaSet;
    /**
     * List attributes cover the three collections: devices goes through the mappedBy side on
     * Device, while recommendedApps and managedDocuments go through join tables.
     */
    public static volatile ListAttribute<DeviceGroup, Device> devices;
    public static volatile ListAttribute<DeviceGroup, App> recommendedApps;
    public static volatile ListAttribute<DeviceGroup, ManagedDocument> managedDocuments;

}
