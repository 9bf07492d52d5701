/*
 * Maps one managed mobile device to the device table as a JPA entity, together with the named JPQL
 * queries that list, count and filter devices. Most queries reach a device's customer only through
 * its device group. Variants without a customer filter span every customer. Free-form key/value
 * data lives in a lazily loaded map of DeviceProperty rows keyed by property key.
 * getPropertyValue, setProperty and removeProperty read and change that map, and the cascade and
 * orphan-removal settings turn those map changes into inserts, updates and deletes when the entity
 * is flushed.
 */
package com.dalvavio.mobilecontrol.server.device;

import com.dalvavio.mobilecontrol.server.assignedobject.AssignedObject;
import com.dalvavio.mobilecontrol.server.core.user.User;
import com.dalvavio.mobilecontrol.server.device.complianceviolation.ComplianceViolation;
import com.dalvavio.mobilecontrol.server.device.installedapp.InstalledApp;
import com.dalvavio.mobilecontrol.server.device.installedcertificate.InstalledCertificate;
import com.dalvavio.mobilecontrol.server.device.installedprofile.InstalledProfile;
import com.dalvavio.mobilecontrol.server.device.scanresult.ScanResult;
import com.dalvavio.mobilecontrol.server.devicegroup.DeviceGroup;
import com.dalvavio.mobilecontrol.server.jpa.Base;
import com.dalvavio.mobilecontrol.server.os.Os;
import com.dalvavio.mobilecontrol.server.transition.Transition;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.MapKeyColumn;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.Transient;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;
import javax.validation.constraints.Size;

/**
 * JPA representation of table <i>device</i>.<br>
 * This representation includes foreign keys to another tables, too.<br>
 * The key-value-pairs in the table <i>DeviceProperty</i> may be accessed via the helper methods
 * {@link #getPropertyValue(String)}, {@link #setProperty(String, String, DevicePropertyType)} and {@link #removeProperty(String)}.
 */
@Entity
@Table(name = "device")
@NamedQueries({
    // Positional parameters (param1, param2, ...) are bound in the order they appear in each
    // query; a few queries use named parameters such as customerId and userId instead. Queries
    // that filter by customer always use deviceGroup.customer, since a device has no direct
    // customer link. Queries whose name contains "All" usually drop that filter, but the
    // compliant-state pair does the reverse: selectAllByCompliantState takes a customer id and
    // selectByCompliantState does not.
    @NamedQuery(name = "Device.selectAll", query = "select this from Device this where this.deviceGroup.customer.customerId=:param1 order by this.name asc"),
    @NamedQuery(name = "Device.selectAllByCompliantState", query = "select this from Device this where this.deviceGroup.customer.customerId=:param1 and this.compliant=:param2"),
    @NamedQuery(name = "Device.selectByCompliantState", query = "select this from Device this where this.compliant=:param1"),
    @NamedQuery(name = "Device.selectAllByProperty", query = "select prop.device from DeviceProperty prop where prop.id.propertyKey=:param1 and prop.value=:param2"),
    @NamedQuery(name = "Device.selectAllByPropertyList", query = "select prop.device from DeviceProperty prop where prop.id.propertyKey=:param1 and prop.value in :param2"),
    @NamedQuery(name = "Device.selectByPropertyList", query = "select prop.device from DeviceProperty prop where prop.id.propertyKey=:param1 and prop.value in :param2 and prop.device.deviceGroup.customer.customerId=:param3"),
    @NamedQuery(name = "Device.selectByPlatformManufacturerModel", query = "select dev from Device dev inner join dev.deviceProperties dp1 left outer join dev.deviceProperties dp2 where lower(dp1.id.propertyKey)=lower(:paramManuKey) and lower(dp1.value)=lower(:paramManu) and lower(dp2.id.propertyKey)=lower(:paramModelKey) and lower(dp2.value)=lower(:paramModel) and dev.os.platform=:paramPlat"),
    @NamedQuery(name = "Device.get", query = "select this from Device this where this.deviceId=:param1 and this.deviceGroup.customer.customerId=:param2"),
    @NamedQuery(name = "Device.getEntityVersion", query = "select this.tan from Device this where this.deviceId=:param1"),
    @NamedQuery(name = "Device.count", query = "select COUNT(this.deviceId) from Device this where this.deviceGroup.customer.customerId=:param1"),
    @NamedQuery(name = "Device.countAll", query = "select COUNT(this.deviceId) from Device this"),
    @NamedQuery(name = "Device.countOfManaged", query = "select COUNT(this.deviceId) from Device this where this.deviceGroup.customer.customerId=:param1 and this.managedState=com.dalvavio.mobilecontrol.server.device.ManagedState.managed"),
    @NamedQuery(name = "Device.countOfNotManaged", query = "select COUNT(this.deviceId) from Device this where this.deviceGroup.customer.customerId=:param1 and this.managedState<>com.dalvavio.mobilecontrol.server.device.ManagedState.managed"),
    @NamedQuery(name = "Device.countByCompliantState", query = "select COUNT(this.deviceId) from Device this where this.deviceGroup.customer.customerId=:param1 and this.compliant=:param2"),
    @NamedQuery(name = "Device.countAllByCompliantState", query = "select COUNT(this.deviceId) from Device this where this.compliant=:param1"),
    @NamedQuery(name = "Device.countAllByPlatform", query = "select COUNT(this.deviceId) from Device this where this.os.platform=:param1"),
    @NamedQuery(name = "Device.countByPlatform", query = "select COUNT(this.deviceId) from Device this where this.deviceGroup.customer.customerId=:param1 and this.os.platform=:param2"),
    @NamedQuery(name = "Device.countByPlatformAndManaged", query = "select COUNT(this.deviceId) from Device this where this.deviceGroup.customer.customerId=:param1 and this.os.platform=:param2 and this.managedState=com.dalvavio.mobilecontrol.server.device.ManagedState.managed"),
    @NamedQuery(name = "Device.countByPlatformAndNotManaged", query = "select COUNT(this.deviceId) from Device this where this.deviceGroup.customer.customerId=:param1 and this.os.platform=:param2 and this.managedState<>com.dalvavio.mobilecontrol.server.device.ManagedState.managed"),
    @NamedQuery(name = "Device.countByPlatformAndCompliantState", query = "select COUNT(this.deviceId) from Device this where this.deviceGroup.customer.customerId=:param1 and this.os.platform=:param2 and this.compliant=:param3"),
    @NamedQuery(name = "Device.countByPropertyAndCustomerId", query = "select COUNT(prop.device) from DeviceProperty prop where prop.id.propertyKey=:param1 and prop.value=:param2 and prop.device.deviceGroup.customer.customerId=:param3"),
    @NamedQuery(name = "Device.countAllByOs", query = "select COUNT(this.deviceId) from Device this where this.os.osId=:param1"),
    @NamedQuery(name = "Device.countByOs", query = "select COUNT(this.deviceId) from Device this where this.deviceGroup.customer.customerId=:param1 and this.os.osId=:param2"),
    @NamedQuery(name = "Device.countByGroup", query = "select COUNT(this.deviceId) from Device this where this.deviceGroup.deviceGroupId=:param1"),
    @NamedQuery(name = "Device.selectByDeviceIds", query = "select this from Device this where this.deviceId in :param1"),
    @NamedQuery(name = "Device.selectByDeviceIdsAndCustomerId", query = "select this from Device this where this.deviceId in :param1 and this.deviceGroup.customer.customerId=:param2"),
    @NamedQuery(name = Device.NQ_SELECT_BY_USER_AND_CUSTOMER_ID, query = "select this from Device this where this.user.userId=:userId and this.deviceGroup.customer.customerId=:customerId order by this.insertDate desc"),
    @NamedQuery(name = "Device.selectAllByPropertyAndCustomerId", query = "select prop.device from DeviceProperty prop where prop.id.propertyKey=:param1 and prop.value=:param2 and prop.device.deviceGroup.customer.customerId=:param3"),
    @NamedQuery(name = "Device.countAssignedToUser", query = "select COUNT(this.deviceId) from Device this where this.deviceGroup.customer.customerId=:customerId and this.user IS NOT NULL"),
    @NamedQuery(name = "Device.countAssignedToUserAll", query = "select COUNT(this.deviceId) from Device this where this.user IS NOT NULL"),
    @NamedQuery(name = "Device.countDistinctUsers", query = "select COUNT(DISTINCT this.user) from Device this where this.deviceGroup.customer.customerId=:customerId and this.user IS NOT NULL"),
    @NamedQuery(name = "Device.countDistinctUsersAll", query = "select COUNT(DISTINCT this.user) from Device this where this.user IS NOT NULL"),
    @NamedQuery(name = "Device.selectByTwoPropertiesAndCustomerName", query = "select dev from Device dev inner join dev.deviceProperties dp1 left outer join dev.deviceProperties dp2 where dp1.id.propertyKey=:propKey1 and dp1.value=:propValue1 and dp2.id.propertyKey=:propKey2 and dp2.value=:propValue2 and dev.deviceGroup.customer.name=:customerName"),
    @NamedQuery(name = "Device.countOfSpecifiedUser", query = "select COUNT(this.deviceId) from Device this where this.deviceGroup.customer.customerId=:customerId and this.user.userId=:userId"),
    @NamedQuery(name = "Device.selectAllByPropertyKey", query = "select prop.device from DeviceProperty prop where prop.id.propertyKey=:param1"),
    @NamedQuery(name = "Device.selectAllByPropertyKeyAndCustomerId", query = "select prop.device from DeviceProperty prop where prop.id.propertyKey=:param1 and prop.device.deviceGroup.customer.customerId=:param2"),
    @NamedQuery(name = "Device.countAllByNacState", query = "select COUNT(this.deviceId) from Device this where this.nacState in :param1"),
    @NamedQuery(name = "Device.countByNacState", query = "select COUNT(this.deviceId) from Device this where this.nacState in :param1 and this.deviceGroup.customer.customerId=:param2"),
    @NamedQuery(name = "Device.selectAllByNacState", query = "select this from Device this where this.nacState in :param1"),
    @NamedQuery(name = "Device.selectByNacState", query = "select this from Device this where this.nacState in :param1 and this.deviceGroup.customer.customerId=:param2"),
    @NamedQuery(name = "device.selectBySspStateAndCustomerId", query = "select COUNT(this.deviceId) from Device this where this.sspState in :param1 and this.deviceGroup.customer.customerId=:param2"),
    @NamedQuery(name = "device.selectByUserAndCustomerIdAndDeviceName", query = "select this from Device this where this.name=:deviceName and this.deviceGroup.customer.customerId=:customerId and this.user.userId=:userId"),
    @NamedQuery(name = "Device.countAllPlatformForCustomer", query = "select sum(case when this.os.platform='android' then 1 else 0 end), sum(case when this.os.platform='ios' then 1 else 0 end), sum(case when this.os.platform='windowsphone' then 1 else 0 end) from Device this where this.deviceGroup.customer.customerId=:param1"),
    @NamedQuery(name = "Device.selectAllByComplianceViolationSeverity", query = "select this from Device this where this.complianceViolationSeverity in :param1"),
    @NamedQuery(name = "Device.selectByComplianceViolationSeverity", query = "select this from Device this where this.complianceViolationSeverity in :param1 and this.deviceGroup.customer.customerId=:param2"),
    @NamedQuery(name = "Device.countAllByComplianceViolationSeverity", query = "select COUNT(this.deviceId) from Device this where this.complianceViolationSeverity in :param1"),
    @NamedQuery(name = "Device.countByComplianceViolationSeverity", query = "select COUNT(this.deviceId) from Device this where this.complianceViolationSeverity in :param1 and this.deviceGroup.customer.customerId=:param2"),
    @NamedQuery(name = "Device.selectAllIdsByCustomerId", query = "select this.deviceId from Device this where this.deviceGroup.customer.customerId=:param1"),
    @NamedQuery(name = "Device.selectDevicesForVppDeviceassignment", query = "select this from Device this where this.deviceGroup.customer.customerId=:customerId and this.os in :osList"),
    // A device is listed for the admin mail while it has an unresolved violation whose action is to mail the admin.
    @NamedQuery(name = "Device.selectWithComplianceViolationSendAdminEmail", query = "select distinct cv.device from ComplianceViolation cv where cv.device.deviceGroup.customer.customerId=:param1 and cv.actionEmailAdmin=true and cv.resolvedDate is null"),
    // The key is matched case-insensitively as a part of the property key, e.g. "MAC address" matches "Wi-Fi MAC address".
    @NamedQuery(name = "Device.countByPropertyKeyLike", query = "select COUNT(distinct prop.device) from DeviceProperty prop where lower(prop.id.propertyKey) like lower(concat('%', :param1, '%'))"),
    @NamedQuery(name = "Device.countByPropertyKeyLikeAndCustomerId", query = "select COUNT(distinct prop.device) from DeviceProperty prop where lower(prop.id.propertyKey) like lower(concat('%', :param1, '%')) and prop.device.deviceGroup.customer.customerId=:param2"),
    @NamedQuery(name = "Device.selectAllByPropertyKeyLike", query = "select distinct prop.device from DeviceProperty prop where lower(prop.id.propertyKey) like lower(concat('%', :param1, '%'))"),
    @NamedQuery(name = "Device.selectAllByPropertyKeyLikeAndCustomerId", query = "select distinct prop.device from DeviceProperty prop where lower(prop.id.propertyKey) like lower(concat('%', :param1, '%')) and prop.device.deviceGroup.customer.customerId=:param2"),
    @NamedQuery(name = "Device.selectAllByPropertyKeyLikeAndPropValue", query = "select distinct prop.device from DeviceProperty prop where lower(prop.id.propertyKey) like lower(concat('%', :param1, '%')) and prop.value=:param2"),
    @NamedQuery(name = "Device.selectAllByPropertyKeyLikeAndPropValueAndCustomerId", query = "select distinct prop.device from DeviceProperty prop where lower(prop.id.propertyKey) like lower(concat('%', :param1, '%')) and prop.value=:param2 and prop.device.deviceGroup.customer.customerId=:param3"),
    @NamedQuery(name = "Device.selectAllByPropertyValueAndKeyLike", query = "select distinct prop.device from DeviceProperty prop where lower(prop.id.propertyKey) like lower(concat('%', :param1, '%')) and lower(prop.value)=lower(:param2)"),
    @NamedQuery(name = "Device.selectAllByPropertyValueAndKeyLikeAndCustomerId", query = "select distinct prop.device from DeviceProperty prop where lower(prop.id.propertyKey) like lower(concat('%', :param1, '%')) and lower(prop.value)=lower(:param2) and prop.device.deviceGroup.customer.customerId=:param3")
})
public class Device extends Base
{

    /**
     * Serial Version UID
     */
    private static final long serialVersionUID = 8706274461815143302L;

    // Customer given as param1; results are sorted by device name ascending, so ties in name come
    // back in database order.
    public static final String NQ_SELECT_ALL = "Device.selectAll";

    // Matches one property key and one exact, case-sensitive value across all customers, e.g.
    // param1 "imei" and param2 "123" returns every device whose imei property is exactly "123".
    public static final String NQ_SELECT_ALL_BY_PROPERTY = "Device.selectAllByProperty";

    // Like the single-value form, but param2 is a collection and a device matches when its
    // property value is any element of it; there is no customer filter.
    public static final String NQ_SELECT_ALL_BY_PROPERTY_LIST = "Device.selectAllByPropertyList";

    // Collection form restricted to one customer, given as param3 after the key (param1) and value
    // collection (param2).
    public static final String NQ_SELECT_BY_PROPERTY_LIST = "Device.selectByPropertyList";

    // Takes the customer id as param1 and the Boolean compliant flag as param2.
    public static final String NQ_SELECT_ALL_BY_COMPLIANT_STATE = "Device.selectAllByCompliantState";

    // Only param1, the compliant flag, so it returns matching devices of every customer.
    public static final String NQ_SELECT_BY_COMPLIANT_STATE = "Device.selectByCompliantState";

    // Same key/value match as NQ_SELECT_ALL_BY_PROPERTY but limited to the customer given in
    // param3.
    public static final String NQ_SELECT_ALL_BY_PROPERTY_AND_CUSTOMER_ID = "Device.selectAllByPropertyAndCustomerId";

    // Counts property rows matching key param1 and value param2 for customer param3, which gives
    // the device count for that key/value pair.
    public static final String NQ_COUNT_BY_PROPERTY_AND_CUSTOMER_ID = "Device.countByPropertyAndCustomerId";

    // param1 is a collection of device ids; ids that do not exist simply yield no row, so the
    // result can be shorter than the input.
    public static final String NQ_SELECT_BY_DEVICE_IDS = "Device.selectByDeviceIds";

    // Same id lookup, but ids belonging to another customer's groups (param2) are dropped from the
    // result.
    public static final String NQ_SELECT_BY_DEVICE_IDS_AND_CUSTOMER_ID = "Device.selectByDeviceIdsAndCustomerId";

    // Joins two property rows of the same device, one for the manufacturer and one for the model.
    // Keys and values are compared case-insensitively, so "Samsung" matches "samsung". The
    // platform is compared against the device's os.platform.
    public static final String NQ_SELECT_BY_PLATFORM_MANUFACTURER_MODEL = "Device.selectByPlatformManufacturerModel";

    /**
     * Gets a device with specified deviceId and customerId.
     * Device could be assigned to a group of specified customer.
     */
    public static final String NQ_GET = "Device.get";

    /**
     * Gets the TAN (entity version) of a device with specified id.
     */
    public static final String NQ_GET_ENTITY_VERSION = "Device.getEntityVersion";

    // Counts all devices in the groups of the customer given as param1.
    public static final String NQ_COUNT = "Device.count";

    /**
     * Gets the number of devices.<br>
     * Pending and obsolete devices were also included.
     */
    public static final String NQ_COUNT_ALL = "Device.countAll";

    /**
     * Returns the number of elements with state managed.
     */
    public static final String NQ_COUNT_OF_MANAGED = "Device.countOfManaged";

    /**
     * Returns the number of elements which are not managed.
     */
    public static final String NQ_COUNT_OF_NOT_MANAGED = "Device.countOfNotManaged";

    // Per-customer count of devices whose compliant flag equals param2.
    public static final String NQ_COUNT_BY_COMPLIANT_STATE = "Device.countByCompliantState";

    // Count over every customer for the compliant flag in param1.
    public static final String NQ_COUNT_ALL_BY_COMPLIANT_STATE = "Device.countAllByCompliantState";

    // Counts devices of all customers whose os.platform equals param1.
    public static final String NQ_COUNT_ALL_BY_PLATFORM = "Device.countAllByPlatform";

    // Returns one row of three sums for the customer in param1: android, ios and windowsphone
    // devices in that order. For example, three Android devices and one iOS device give [3, 1, 0].
    // Platforms other than these three are not counted. A customer with no devices gets null sums,
    // since SQL SUM over no rows yields null.
    public static final String NQ_COUNT_ALL_PLATFORM_FOR_CUSTOMER = "Device.countAllPlatformForCustomer";

    // Customer in param1, platform in param2.
    public static final String NQ_COUNT_BY_PLATFORM = "Device.countByPlatform";

    // Compares managedState with the enum constant ManagedState.managed inside the query, so only
    // the parameters customer and platform are bound.
    public static final String NQ_COUNT_BY_PLATFORM_AND_MANAGED = "Device.countByPlatformAndManaged";

    // Uses "not equal to managed", so it counts every other ManagedState value. Together with the
    // managed variant it covers all devices of that customer and platform.
    public static final String NQ_COUNT_BY_PLATFORM_AND_NOT_MANAGED = "Device.countByPlatformAndNotManaged";

    // Three parameters: customer, platform, then the compliant flag.
    public static final String NQ_COUNT_BY_PLATFORM_AND_COMPLIANT_STATE = "Device.countByPlatformAndCompliantState";

    // Counts devices of all customers that run the os whose id is param1.
    public static final String NQ_COUNT_ALL_BY_OS = "Device.countAllByOs";

    // Per-customer form: customer id first, os id second.
    public static final String NQ_COUNT_BY_OS = "Device.countByOs";

    // Filters by device group id only; a group belongs to a single customer, so no customer
    // parameter is needed.
    public static final String NQ_COUNT_BY_GROUP = "Device.countByGroup";

    // Counts devices of the customer that have any user assigned. Uses the named parameter
    // customerId.
    public static final String NQ_COUNT_ASSIGNED_TO_USER = "Device.countAssignedToUser";

    // Counts assigned devices across all customers.
    public static final String NQ_COUNT_ASSIGNED_TO_USER_ALL = "Device.countAssignedToUserAll";

    // Counts distinct users rather than devices: two devices of one user add 1 here but 2 to
    // NQ_COUNT_ASSIGNED_TO_USER.
    public static final String NQ_COUNT_DISTINCT_USERS = "Device.countDistinctUsers";

    // Distinct user count across all customers.
    public static final String NQ_COUNT_DISTINCT_USERS_ALL = "Device.countDistinctUsersAll";

    // Requires both properties to match with exact, case-sensitive keys and values. Selects the
    // customer by its name (customerName), not by its id.
    public static final String NQ_SELECT_BY_TWO_PROPERTIES_CUSTOMERNAME = "Device.selectByTwoPropertiesAndCustomerName";

    // Counts the devices one user (userId) has within one customer (customerId).
    public static final String NQ_COUNT_BY_USER = "Device.countOfSpecifiedUser";

    // Returns devices that have the key in param1, whatever its value.
    public static final String NQ_SELECT_ALL_BY_PROPERTYKEY = "Device.selectAllByPropertyKey";

    // Key in param1, customer in param2.
    public static final String NQ_SELECT_ALL_BY_PROPERTYKEY_AND_CUSTOMER_ID = "Device.selectAllByPropertyKeyAndCustomerId";

    // param1 is a collection of NACState values; a device counts when its state is any of them.
    public static final String NQ_COUNT_ALL_BY_NAC_STATE = "Device.countAllByNacState";

    // Collection of NAC states first, customer id second.
    public static final String NQ_COUNT_BY_NAC_STATE = "Device.countByNacState";

    // Selects devices of all customers whose NAC state is in the param1 collection.
    public static final String NQ_SELECT_ALL_BY_NAC_STATE = "Device.selectAllByNacState";

    // Same state collection, limited to the customer in param2.
    public static final String NQ_SELECT_BY_NAC_STATE = "Device.selectByNacState";

    // Used as the name of a query that filters by named parameters userId and customerId and
    // orders by insertDate descending, so the newest device comes first.
    public static final String NQ_SELECT_BY_USER_AND_CUSTOMER_ID = "device.selectByUserAndCustomerId";

    // The query behind this name is a COUNT, not a select. param1 is a collection of SSPState
    // values and param2 the customer id. Devices whose sspState is null never match an IN list.
    public static final String NQ_COUNT_BY_SSP_STATE = "device.selectBySspStateAndCustomerId";

    // Matches the device name exactly, together with customerId and userId; a user may still own
    // several devices of the same name, so the result is a list.
    public static final String NQ_SELECT_BY_USER_AND_CUSTOMER_ID_AND_DEVICE_NAME = "device.selectByUserAndCustomerIdAndDeviceName";

    // param1 is a collection of severities; the query covers all customers.
    public static final String NQ_SELECT_ALL_BY_COMPLIANCE_VIOLATION_SEVERITY = "Device.selectAllByComplianceViolationSeverity";

    // Severity collection in param1, customer in param2.
    public static final String NQ_SELECT_BY_COMPLIANCE_VIOLATION_SEVERITY = "Device.selectByComplianceViolationSeverity";

    // Counts devices across customers whose severity is in the param1 collection.
    public static final String NQ_COUNT_ALL_BY_COMPLIANCE_VIOLATION_SEVERITY = "Device.countAllByComplianceViolationSeverity";

    // Per-customer count: severity collection first, customer id second.
    public static final String NQ_COUNT_BY_COMPLIANCE_VIOLATION_SEVERITY = "Device.countByComplianceViolationSeverity";

    // Assigned by the database on insert (IDENTITY), so it stays null on a new Device until the
    // insert is flushed; toString leaves it out while it is null.
    @Id
    @SuppressWarnings("unused")
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "deviceid")
    private Long deviceId;

    // Required and loaded eagerly. It is the only path from a device to its customer, so moving a
    // device to another customer's group changes which customer-scoped queries return it.
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "devicegroupid", nullable = false)
    private DeviceGroup deviceGroup;

    // Optional. Null means no user is assigned, which is what the IS NOT NULL tests in the user
    // count queries rely on.
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "userid", nullable = true)
    private User user;

    // Required. The platform queries read os.platform through this link, and the os-id queries
    // read os.osId.
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "osid", nullable = false)
    private Os os;

    // Bean Validation rejects null and names longer than 255 characters before the row is written.
    @Column(name = "name", nullable = false)
    @Size(max = 255)
    @NotNull
    private String name;

    // Optional free text of at most 500 characters.
    @Column(name = "description")
    @Size(max = 500)
    private String description;

    // @Pattern must match the whole value: an optional leading plus and at least one digit, or the
    // empty string. For example, "+4912345" and "" pass, while "0171 234" fails because of the
    // space. Null is not checked by @Pattern.
    @Column(name = "phonenumber")
    @Pattern(regexp = "\\+?\\d{1,}|.{0}")
    @Size(max = 255)
    private String phonenumber;

    // Only the length is constrained; the format of the address is not validated here.
    @Column(name = "email")
    @Size(max = 255)
    private String email;

    // Nullable timestamp; it stays null until a caller sets it.
    @Temporal(javax.persistence.TemporalType.TIMESTAMP)
    @Column(name = "lastseendate", nullable = true)
    private Date lastSeenDate;

    // Nullable timestamp kept separately from lastSeenDate and lastAppSyncDate.
    @Temporal(javax.persistence.TemporalType.TIMESTAMP)
    @Column(name = "lastnativesyncdate", nullable = true)
    private Date lastNativeSyncDate;

    // Nullable timestamp with its own column, independent of the other two dates.
    @Temporal(javax.persistence.TemporalType.TIMESTAMP)
    @Column(name = "lastappsyncdate", nullable = true)
    private Date lastAppSyncDate;

    // Keyed by the propertykey column, so each key maps to one DeviceProperty. With cascade ALL a
    // new entry is inserted along with the device, and with orphanRemoval an entry removed from
    // the map is deleted on flush. It is lazy, so the map is only read from the database on first
    // access.
    @OneToMany(mappedBy = "device", fetch = FetchType.LAZY, orphanRemoval = true, cascade = CascadeType.ALL)
    @MapKeyColumn(name = "propertykey")
    private Map<String, DeviceProperty> deviceProperties;

    // Stored as the enum constant's name, so renaming a ManagedState constant leaves existing rows
    // unreadable. Queries compare it with ManagedState.managed.
    @Enumerated(EnumType.STRING)
    @Column(name = "managed", nullable = false)
    private ManagedState managedState;

    // Boxed Boolean on a non-null column. Until it is set the value is null, and unboxing it with
    // getCompliant() would throw NullPointerException.
    @Column(name = "compliant", nullable = false)
    private Boolean compliant;

    // Stored by enum name and required.
    @Enumerated(EnumType.STRING)
    @Column(name = "easstate", nullable = false)
    private EASState easState;

    // Stored by enum name and required.
    @Enumerated(EnumType.STRING)
    @Column(name = "smestate", nullable = false)
    private SMEState smeState;

    // Required, stored by enum name.
    @Enumerated(EnumType.STRING)
    @Column(name = "deviceowner", nullable = false)
    private DeviceOwner deviceOwner;

    // Required, stored by enum name; the NAC queries match it against a collection of states.
    @Enumerated(EnumType.STRING)
    @Column(name = "nacstate", nullable = false)
    private NACState nacState;

    // Unlike the other state columns this one may be null, so getSspState can return null.
    @Enumerated(EnumType.STRING)
    @Column(name = "sspstate", nullable = true)
    private SSPState sspState;

    // Required, stored by enum name; the severity queries match it against a collection of values.
    @Enumerated(EnumType.STRING)
    @Column(name = "complianceviolationseverity", nullable = false)
    private ComplianceViolationSeverity complianceViolationSeverity;

    // Optional, at most 255 characters.
    @Column(name = "modelname", nullable = true)
    @Size(max = 255)
    private String modelName;

    // The child side owns the link (mappedBy "device"). With cascade ALL and orphanRemoval,
    // removing an app from this list deletes its row on flush.
    @OneToMany(mappedBy = "device", fetch = FetchType.LAZY, orphanRemoval = true, cascade = CascadeType.ALL)
    private List<InstalledApp> installedApps;

    // Same ownership and orphan-removal rules as installedApps.
    @OneToMany(mappedBy = "device", fetch = FetchType.LAZY, orphanRemoval = true, cascade = CascadeType.ALL)
    private List<InstalledCertificate> installedCertificates;

    // Children are saved and deleted together with the device. The admin-mail query reads these
    // rows directly through cv.device.
    @OneToMany(mappedBy = "device", fetch = FetchType.LAZY, orphanRemoval = true, cascade = CascadeType.ALL)
    private List<ComplianceViolation> complianceViolations;

    // Only removal cascades. Deleting the device deletes its transitions, but a Transition newly
    // added to this list is not persisted through the device and has to be persisted on its own.
    @OneToMany(mappedBy = "device", fetch = FetchType.LAZY, orphanRemoval = true, cascade = CascadeType.REMOVE)
    private List<Transition> transitions;

    // Cascade ALL with orphanRemoval, like the other owned child lists.
    @OneToMany(mappedBy = "device", fetch = FetchType.LAZY, orphanRemoval = true, cascade = CascadeType.ALL)
    private List<InstalledProfile> installedProfiles;

    // Cascade ALL with orphanRemoval; removing an element deletes that assignment row on flush.
    @OneToMany(mappedBy = "device", fetch = FetchType.LAZY, orphanRemoval = true, cascade = CascadeType.ALL)
    private List<AssignedObject> assignedObjects;

    // The device holds the foreign key in scanresultid and loads the result eagerly. With
    // orphanRemoval, replacing the ScanResult or setting it to null deletes the old one on flush.
    @OneToOne(fetch = FetchType.EAGER, optional = true, targetEntity = ScanResult.class, orphanRemoval = true, cascade = CascadeType.ALL)
    @JoinColumn(name = "scanresultid")
    private ScanResult scanResult;

    // Returns null in three cases: when the map was never created, when the key is absent, and
    // when the stored value is null. Callers therefore cannot tell a missing key from a null
    // value. Keys are looked up exactly, so case matters.
    @Transient
    public String getPropertyValue(final String propKey)
    {
        if (this.deviceProperties == null)
        {
            return null;
        }

        // Map lookup by exact key, e.g. "Model" and "model" are different entries.
        final DeviceProperty prop = this.deviceProperties.get(propKey);
        if (prop == null)
        {
            return null;
        }
        return prop.getValue();
    }

    // Upserts one property: an existing key only gets its value replaced and keeps its stored
    // type, while a new key creates a DeviceProperty with value, key and type. The row is written
    // when the device is persisted or merged, through the map's cascade.
    @Transient
    public void setProperty(final String propKey, final String propValue, final DevicePropertyType type)
    {
        // A new Device has no map yet, so one is created here; a loaded device gets its map from
        // the persistence provider instead.
        if (this.deviceProperties == null)
        {
            this.deviceProperties = new HashMap<String, DeviceProperty>();
        }
        DeviceProperty prop = this.deviceProperties.get(propKey);
        if (prop != null)
        {
            // Only the value changes here; the type argument is ignored for a key that already
            // exists.
            prop.setValue(propValue);
        }
        else
        {
            prop = new DeviceProperty();
            // DeviceProperty owns the relation (mappedBy "device"), so its device reference is
            // what fills the foreign key. The key and value are set next so the new row is
            // complete before it goes into the map.
            prop.setDevice(this);
            prop.setValue(propValue);
            prop.setPropertyKey(propKey);
            prop.setType(type);
            // The map key and the property's own key are kept equal, matching the propertykey
            // map-key column.
            this.deviceProperties.put(propKey, prop);
        }

    }

    // Removing the entry is enough to delete the row on flush because of orphanRemoval. Nothing
    // happens when the map was never created or the key is absent.
    @Transient
    public void removeProperty(final String propKey)
    {
        if (this.deviceProperties != null)
        {
            this.deviceProperties.remove(propKey);
        }
    }

    public Long getDeviceId()
    {
        return this.deviceId;
    }

    public void setDeviceId(final Long deviceId)
    {
        this.deviceId = deviceId;
    }

    public DeviceGroup getDeviceGroup()
    {
        return this.deviceGroup;
    }

    public void setDeviceGroup(final DeviceGroup deviceGroup)
    {
        this.deviceGroup = deviceGroup;
    }

    public Os getOs()
    {
        return this.os;
    }

    public void setOs(final Os os)
    {
        this.os = os;
    }

    public String getName()
    {
        return this.name;
    }

    public void setName(final String name)
    {
        this.name = name;
    }

    public String getDescription()
    {
        return this.description;
    }

    public void setDescription(final String description)
    {
        this.description = description;
    }

    // Returns the field itself, so changes made through it act like changes through the helper
    // methods. An entry put in directly also needs its device, key and type set by the caller.
    public Map<String, DeviceProperty> getDeviceProperties()
    {
        return this.deviceProperties;
    }

    public void setDeviceProperties(final Map<String, DeviceProperty> deviceProperties)
    {
        this.deviceProperties = deviceProperties;
    }

    public ManagedState getManagedState()
    {
        return this.managedState;
    }

    public void setManagedState(final ManagedState managedState)
    {
        this.managedState = managedState;
    }

    // May return null on a device whose flag has not been set yet.
    public Boolean getCompliant()
    {
        return this.compliant;
    }

    public void setCompliant(final Boolean compliant)
    {
        this.compliant = compliant;
    }

    public EASState getEasState()
    {
        return this.easState;
    }

    public void setEasState(final EASState easState)
    {
        this.easState = easState;
    }

    public NACState getNacState()
    {
        return this.nacState;
    }

    public void setNacState(final NACState nacState)
    {
        this.nacState = nacState;
    }

    public List<InstalledApp> getInstalledApps()
    {
        return this.installedApps;
    }

    public void setInstalledApps(final List<InstalledApp> installedApps)
    {
        this.installedApps = installedApps;
    }

    public List<InstalledCertificate> getInstalledCertificates()
    {
        return this.installedCertificates;
    }

    public void setInstalledCertificates(final List<InstalledCertificate> installedCertificates)
    {
        this.installedCertificates = installedCertificates;
    }

    public List<ComplianceViolation> getComplianceViolations()
    {
        return this.complianceViolations;
    }

    public void setComplianceViolations(final List<ComplianceViolation> complianceViolations)
    {
        this.complianceViolations = complianceViolations;
    }

    public DeviceOwner getDeviceOwner()
    {
        return this.deviceOwner;
    }

    public void setDeviceOwner(final DeviceOwner deviceOwner)
    {
        this.deviceOwner = deviceOwner;
    }

    public String getPhonenumber()
    {
        return this.phonenumber;
    }

    public void setPhonenumber(final String phonenumber)
    {
        this.phonenumber = phonenumber;
    }

    public String getEmail()
    {
        return this.email;
    }

    public void setEmail(final String email)
    {
        this.email = email;
    }

    public String getModelName()
    {
        return this.modelName;
    }

    public void setModelName(final String modelName)
    {
        this.modelName = modelName;
    }

    public Date getLastSeenDate()
    {
        return this.lastSeenDate;
    }

    public void setLastSeenDate(final Date lastSeenDate)
    {
        this.lastSeenDate = lastSeenDate;
    }

    // The list is cascaded only on removal; see the field for what that means when adding.
    public List<Transition> getTransitions()
    {
        return this.transitions;
    }

    public void setTransitions(final List<Transition> transitions)
    {
        this.transitions = transitions;
    }

    public SMEState getSmeState()
    {
        return this.smeState;
    }

    public void setSmeState(final SMEState smeState)
    {
        this.smeState = smeState;
    }

    public List<InstalledProfile> getInstalledProfiles()
    {
        return this.installedProfiles;
    }

    public void setInstalledProfiles(final List<InstalledProfile> installedProfiles)
    {
        this.installedProfiles = installedProfiles;
    }

    // Null when no user is assigned to the device.
    public User getUser()
    {
        return user;
    }

    public void setUser(final User user)
    {
        this.user = user;
    }

    public List<AssignedObject> getAssignedObjects()
    {
        return assignedObjects;
    }

    public void setAssignedObjects(final List<AssignedObject> assignedObjects)
    {
        this.assignedObjects = assignedObjects;
    }

    // May be null, since the relation is optional.
    public ScanResult getScanResult()
    {
        return scanResult;
    }

    public void setScanResult(final ScanResult scanResult)
    {
        this.scanResult = scanResult;
    }

    public Date getLastNativeSyncDate()
    {
        return this.lastNativeSyncDate;
    }

    public void setLastNativeSyncDate(final Date lastNativeSyncDate)
    {
        this.lastNativeSyncDate = lastNativeSyncDate;
    }

    public Date getLastAppSyncDate()
    {
        return this.lastAppSyncDate;
    }

    public void setLastAppSyncDate(final Date lastAppSyncDate)
    {
        this.lastAppSyncDate = lastAppSyncDate;
    }

    // Appends only non-null fields and reads only scalar fields and eagerly loaded relations, so
    // printing a device does not load any lazy collection. The result ends with Base's text and a
    // closing bracket, e.g. "Device [deviceId=7, name=Pixel, ...]".
    @Override
    public String toString()
    {
        final StringBuilder builder = new StringBuilder();
        builder.append("Device [");
        if (this.deviceId != null)
        {
            builder.append("deviceId=");
            builder.append(this.deviceId);
            builder.append(", ");
        }
        // Prints both the group id and the group's customer id, since the customer is only
        // reachable through the group.
        if (this.deviceGroup != null)
        {
            builder.append("deviceGroupId=");
            builder.append(this.deviceGroup.getDeviceGroupId());
            builder.append(", ");
            builder.append("customerId=");
            builder.append(this.deviceGroup.getCustomer().getCustomerId());
            builder.append(", ");
        }
        if (this.name != null)
        {
            builder.append("name=");
            builder.append(this.name);
            builder.append(", ");
        }
        if (this.description != null)
        {
            builder.append("description=");
            builder.append(this.description);
            builder.append(", ");
        }
        if (this.email != null)
        {
            builder.append("email=");
            builder.append(this.email);
            builder.append(", ");
        }
        // Prints only the os id, not the whole Os object.
        if (this.os != null)
        {
            builder.append("osId=");
            builder.append(this.os.getOsId());
            builder.append(", ");
        }
        // Prints only the user id rather than the User object.
        if (this.user != null)
        {
            builder.append("userId=");
            builder.append(this.user.getUserId());
            builder.append(", ");
        }
        if (this.phonenumber != null)
        {
            builder.append("phonenumber=");
            builder.append(this.phonenumber);
            builder.append(", ");
        }
        // Dates are printed with Date.toString, i.e. in the JVM's default time zone.
        if (this.lastSeenDate != null)
        {
            builder.append("lastSeenDate=");
            builder.append(this.lastSeenDate);
            builder.append(",");
        }
        if (this.lastNativeSyncDate != null)
        {
            builder.append("lastNativeSyncDate=");
            builder.append(this.lastNativeSyncDate);
            builder.append(",");
        }
        if (this.lastAppSyncDate != null)
        {
            builder.append("lastAppSyncDate=");
            builder.append(this.lastAppSyncDate);
            builder.append(",");
        }
        if (this.deviceOwner != null)
        {
            builder.append("deviceOwner=");
            builder.append(this.deviceOwner);
            builder.append(", ");
        }
        if (this.modelName != null)
        {
            builder.append("modelName=");
            builder.append(this.modelName);
            builder.append(", ");
        }
        if (this.managedState != null)
        {
            builder.append("managedState=");
            builder.append(this.managedState);
            builder.append(", ");
        }
        if (this.compliant != null)
        {
            builder.append("compliant=");
            builder.append(this.compliant);
            builder.append(", ");
        }
        if (this.easState != null)
        {
            builder.append("easState=");
            builder.append(this.easState);
            builder.append(", ");
        }
        if (this.nacState != null)
        {
            builder.append("nacState=");
            builder.append(this.nacState);
            builder.append(", ");
        }
        if (this.smeState != null)
        {
            builder.append("smeState=");
            builder.append(this.smeState);
            builder.append(", ");
        }
        if (this.sspState != null)
        {
            builder.append("sspState=");
            builder.append(this.sspState);
            builder.append(", ");
        }
        if (this.complianceViolationSeverity != null)
        {
            builder.append("complianceViolationSeverity=");
            builder.append(this.complianceViolationSeverity);
            builder.append(", ");
        }
        // Base's own text goes last, just before the closing bracket.
        builder.append(super.toString());
        builder.append("]");
        return builder.toString();
    }

    // Can be null because the sspstate column allows nulls.
    public SSPState getSspState()
    {
        return this.sspState;
    }

    public void setSspState(final SSPState sspState)
    {
        this.sspState = sspState;
    }

    // Required by the column, so this is null only on a device that has not been set up yet.
    public ComplianceViolationSeverity getComplianceViolationSeverity()
    {
        return this.complianceViolationSeverity;
    }

    public void setComplianceViolationSeverity(final ComplianceViolationSeverity complianceViolationSeverity)
    {
        this.complianceViolationSeverity = complianceViolationSeverity;
    }

}
