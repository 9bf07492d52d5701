/*
 * JPA static metamodel for the Device entity. The persistence provider fills these static fields
 * when the persistence unit starts, and Criteria API queries use them to name Device attributes
 * with checked types; for example root.get(Device_.lastSeenDate) yields a Path<Date>.
 * Single-valued attributes are SingularAttribute, the collections are ListAttribute, and
 * deviceProperties is a MapAttribute keyed by String, with further attributes inherited from
 * Base_. Field names and types must match those of Device for the provider to fill them, and until
 * it does, every field is null.
 */
package com.dalvavio.mobilecontrol.server.device;

import com.dalvavio.mobilecontrol.server.assignedobject.AssignedObject;
import com.dalvavio.mobilecontrol.server.clientapi.app.v2.status.StatusData;
import com.dalvavio.mobilecontrol.server.core.user.User;
import com.dalvavio.mobilecontrol.server.device.complianceviolation.ComplianceViolation;
import com.dalvavio.mobilecontrol.server.device.installedapp.InstalledApp;
import com.dalvavio.mobilecontrol.server.device.installedcertificate.InstalledCertificate;
import com.dalvavio.mobilecontrol.server.device.installedprofile.InstalledProfile;
import com.dalvavio.mobilecontrol.server.devicegroup.DeviceGroup;
import com.dalvavio.mobilecontrol.server.jpa.Base_;
import com.dalvavio.mobilecontrol.server.os.Os;
import com.dalvavio.mobilecontrol.server.transition.Transition;

import java.util.Date;

import javax.persistence.metamodel.ListAttribute;
import javax.persistence.metamodel.MapAttribute;
import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(Device.class)
public class Device_ extends Base_ {

    public static volatile SingularAttribute<Device, Long> deviceId;
    public static volatile SingularAttribute<Device, DeviceGroup> deviceGroup;
    public static volatile SingularAttribute<Device, Os> os;
    public static volatile SingularAttribute<Device, String> name;
    public static volatile SingularAttribute<Device, User> user;
    public static volatile SingularAttribute<Device, String> description;
    public static volatile SingularAttribute<Device, String> phonenumber;
    public static volatile SingularAttribute<Device, String> email;
    public static volatile SingularAttribute<Device, Date> lastSeenDate;
    public static volatile SingularAttribute<Device, Date> lastAppSyncDate;
    public static volatile SingularAttribute<Device, Date> lastNativeSyncDate;
    /**
     * Joining this gives a MapJoin whose key() is the String map key and whose value is a
     * DeviceProperty, so a query can filter by key text and then by the property's value through
     * DeviceProperty_.
     */
    public static volatile MapAttribute<Device, String, DeviceProperty> deviceProperties;
    public static volatile SingularAttribute<Device, ManagedState> managedState;
    public static volatile SingularAttribute<Device, Boolean> compliant;
    public static volatile SingularAttribute<Device, EASState> easState;
    public static volatile SingularAttribute<Device, SMEState> smeState;
    public static volatile SingularAttribute<Device, DeviceOwner> deviceOwner;
    public static volatile SingularAttribute<Device, NACState> nacState;
    public static volatile SingularAttribute<Device, SSPState> sspState;
    public static volatile SingularAttribute<Device, ComplianceViolationSeverity> complianceViolationSeverity;
    public static volatile SingularAttribute<Device, String> modelName;
    /**
     * root.join(Device_.installedApps) returns a ListJoin<Device, InstalledApp>; joining several
     * of these lists in one query yields one row per combination of elements.
     */
    public static volatile ListAttribute<Device, InstalledApp> installedApps;
    public static volatile ListAttribute<Device, InstalledProfile> installedProfiles;
    public static volatile ListAttribute<Device, InstalledCertificate> installedCertificates;
    public static volatile ListAttribute<Device, ComplianceViolation> complianceViolations;
    public static volatile ListAttribute<Device, Transition> transitions;
    public static volatile ListAttribute<Device, AssignedObject> assignedObjects;
    public static volatile SingularAttribute<Device, StatusData.ScanResult> scanResult;
}
