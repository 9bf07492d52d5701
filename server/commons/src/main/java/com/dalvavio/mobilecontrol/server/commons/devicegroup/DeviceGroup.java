/*
 * Maps a customer's named device group to the devicegroup table, with its owner, auto-enrollment
 * settings, two required compliance criteria sets and lazily loaded devices, recommended apps and
 * managed documents. Each named query filters on one or more customer ids, and the unique
 * constraint on customerid plus name keeps group names unique per customer. Getters and setters
 * only read and write fields, with no checks. getId exposes the generated key through HasId, and
 * getCustomer serves HasOwner. toString lists only non-null scalar fields and the ids of
 * referenced entities, so it never touches the lazy collections.
 */
package com.dalvavio.mobilecontrol.server.commons.devicegroup;

import com.dalvavio.mobilecontrol.server.commons.compliance.ComplianceCriteriaSet;
import com.dalvavio.mobilecontrol.server.commons.customer.Customer;
import com.dalvavio.mobilecontrol.server.commons.customer.HasOwner;
import com.dalvavio.mobilecontrol.server.commons.device.Device;
import com.dalvavio.mobilecontrol.server.commons.jpa.Base;
import com.dalvavio.mobilecontrol.server.commons.jpa.HasId;
import com.dalvavio.mobilecontrol.server.commons.jpa.SmcName;
import com.dalvavio.mobilecontrol.server.commons.managedobject.app.App;
import com.dalvavio.mobilecontrol.server.commons.managedobject.manageddocument.ManagedDocument;
import com.dalvavio.mobilecontrol.server.commons.tools.StringUtils;

import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.persistence.UniqueConstraint;
import javax.validation.constraints.Size;

/**
 * Two customers may reuse a group name, but inserting a second group with the same name under one
 * customer violates the unique constraint.
 */
@Entity
@Table(name = "devicegroup", uniqueConstraints = @UniqueConstraint(columnNames = { "customerid", "name" }))
@NamedQueries({
        // Parameter order differs between queries: selectByName binds the name to param1 and the
        // customer id to param2. selectByEnrollmentUUID matches autoEnrollmentUrl with LIKE, so
        // callers must add their own % wildcards to match part of a URL. The bulk DELETE binds the
        // named parameter customerId and runs directly against the table, so orphanRemoval and
        // entity lifecycle handling are not applied and already loaded instances are not updated.
        @NamedQuery(name = DeviceGroup.NQ_SELECT_ALL,
                query = "select this from DeviceGroup this where this.customer.customerId=:param1 order by this.name asc"),
        @NamedQuery(name = DeviceGroup.NQ_SELECT_BY_NAME,
                query = "select this from DeviceGroup this where "
                        + "this.name=:param1 and this.customer.customerId=:param2"),
        @NamedQuery(name = DeviceGroup.NQ_COUNT,
                query = "select COUNT(this.deviceGroupId) from DeviceGroup this where this.customer.customerId=:param1"),
        @NamedQuery(name = DeviceGroup.NQ_SELECT_BY_ENROLLMENT_UUID,
                query = "select this from DeviceGroup this where this.customer.customerId=:param1 "
                        + "and this.autoEnrollmentUrl like :param2"),
        @NamedQuery(name = DeviceGroup.NQ_DELETE_BY_CUSTOMER_ID, query = "DELETE FROM DeviceGroup dg WHERE dg.customer.customerId=:"
                + "customerId"),
        @NamedQuery(name = DeviceGroup.NQ_SELECT_ALL_IDS_BY_MULTI_CUSTOMERS,
                query = "select this.deviceGroupId from DeviceGroup this where this.customer.customerId IN :param1 " +
                    "order by this.name asc")
})
public class DeviceGroup extends Base implements HasId, HasOwner {

    private static final long serialVersionUID = -8313115382797429076L;

    // Callers create the named queries by these constants, which must stay equal to the names
    // declared in the annotation above.
    public static final String NQ_SELECT_ALL = "DeviceGroup.selectAll";
    public static final String NQ_SELECT_BY_NAME = "DeviceGroup.selectByName";
    public static final String NQ_SELECT_BY_ENROLLMENT_UUID = "DeviceGroup.selectByEnrollmentUUID";
    public static final String NQ_COUNT = "DeviceGroup.count";
    public static final String NQ_DELETE_BY_CUSTOMER_ID = "DeviceGroup.deleteByCustomerId";
    // Expects a collection of customer ids bound to param1 and returns only group ids, sorted by
    // group name.
    public static final String NQ_SELECT_ALL_IDS_BY_MULTI_CUSTOMERS = "DeviceGroup.selectAllIdsByCustomerList";

    // IDENTITY generation leaves the id null until the row is inserted, so a null id marks a group
    // that has not been persisted yet.
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "devicegroupid")
    private Long deviceGroupId;

    // The owner is loaded eagerly, and its column is not updatable. Calling setCustomer on a
    // persisted group changes the object but not the stored customerid.
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "customerid", nullable = false, insertable = true, updatable = false)
    private Customer customer;

    // Required and limited to 100 characters by both the column length and the Size constraint; it
    // also carries the SmcName constraint.
    @Column(name = "name", nullable = false, length = 100)
    @SmcName
    @Size(max = 100)
    private String name;

    @Column(name = "description", nullable = true)
    @Size(max = 500)
    private String description;

    // The Boolean wrappers allow a third, null state. toString omits it, and a JPQL comparison
    // with true or false does not match it.
    @Column(name = "autoenrollmentenabled")
    private Boolean autoEnrollmentEnabled;

    // An optional URL of up to 255 characters, searched by pattern in selectByEnrollmentUUID.
    @Column(name = "autoenrollmenturl", nullable = true)
    @Size(max = 255)
    private String autoEnrollmentUrl;

    @Column(name = "installclientafterautoenrollment")
    private Boolean installClientAfterAutoEnrollment;

    // Device holds the foreign key through its deviceGroup field, so changes made only to this set
    // are not written as links. With orphanRemoval, removing a device from this set deletes that
    // device on flush.
    @OneToMany(mappedBy = "deviceGroup", fetch = FetchType.LAZY, orphanRemoval = true)
    private Set<Device> devices;

    // This side owns the appdevicegrouprel join table, so adding or removing apps here writes or
    // deletes link rows. When loaded, the apps are ordered by name.
    @ManyToMany(fetch = FetchType.LAZY, targetEntity = App.class)
    @OrderBy("name ASC")
    @JoinTable(
            name = "appdevicegrouprel",
            joinColumns = @JoinColumn(name = "devicegroupid", referencedColumnName = "devicegroupid"),
            inverseJoinColumns = @JoinColumn(name = "managedobjectid", referencedColumnName = "managedobjectid")
    )
    protected Set<App> recommendedApps;


    // Owns the manageddocdevicegrouprel join table like recommendedApps, but has no OrderBy, so
    // documents load in no defined order.
    @ManyToMany(fetch = FetchType.LAZY, targetEntity = ManagedDocument.class)
    @JoinTable(
            name = "manageddocdevicegrouprel",
            joinColumns = @JoinColumn(name = "devicegroupid", referencedColumnName = "devicegroupid"),
            inverseJoinColumns = @JoinColumn(name = "managedobjectid", referencedColumnName = "managedobjectid")
    )
    protected Set<ManagedDocument> managedDocuments;

    // Both compliance sets are mandatory foreign keys loaded eagerly, and unlike the customer they
    // may be replaced after insert.
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "compliancecriteriasetcorporateid", nullable = false, insertable = true, updatable = true)
    private ComplianceCriteriaSet corporateComplianceCriteriaSet;

    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "compliancecriteriasetemployeeid", nullable = false, insertable = true, updatable = true)
    private ComplianceCriteriaSet employeeComplianceCriteriaSet;

    // The no-argument constructor lets the persistence provider instantiate the entity. Every
    // field starts null, so a new group's collections must be set before they are read.
    public DeviceGroup() {}

    public Long getDeviceGroupId() {
        return deviceGroupId;
    }

    public void setDeviceGroupId(Long deviceGroupId) {
        this.deviceGroupId = deviceGroupId;
    }

    @Override
    public Customer getCustomer() {
        return customer;
    }

    public void setCustomer(Customer customer) {
        this.customer = customer;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Set<Device> getDevices() {
        return devices;
    }

    public void setDevices(Set<Device> devices) {
        this.devices = devices;
    }

    public ComplianceCriteriaSet getCorporateComplianceCriteriaSet() {
        return corporateComplianceCriteriaSet;
    }

    public void setCorporateComplianceCriteriaSet(ComplianceCriteriaSet corporateComplianceCriteriaSet) {
        this.corporateComplianceCriteriaSet = corporateComplianceCriteriaSet;
    }

    public ComplianceCriteriaSet getEmployeeComplianceCriteriaSet() {
        return employeeComplianceCriteriaSet;
    }

    public void setEmployeeComplianceCriteriaSet(ComplianceCriteriaSet employeeComplianceCriteriaSet) {
        this.employeeComplianceCriteriaSet = employeeComplianceCriteriaSet;
    }

    public Boolean getAutoEnrollmentEnabled() {
        return autoEnrollmentEnabled;
    }

    public void setAutoEnrollmentEnabled(Boolean autoEnrollmentEnabled) {
        this.autoEnrollmentEnabled = autoEnrollmentEnabled;
    }

    public String getAutoEnrollmentUrl() {
        return autoEnrollmentUrl;
    }

    public void setAutoEnrollmentUrl(String autoEnrollmentUrl) {
        this.autoEnrollmentUrl = autoEnrollmentUrl;
    }

    public Boolean getInstallClientAfterAutoEnrollment() {
        return installClientAfterAutoEnrollment;
    }

    public void setInstallClientAfterAutoEnrollment(Boolean installClientAfterAutoEnrollment) {
        this.installClientAfterAutoEnrollment = installClientAfterAutoEnrollment;
    }

    public Set<App> getRecommendedApps() {
        return recommendedApps;
    }

    public void setRecommendedApps(Set<App> recommendedApps) {
        this.recommendedApps = recommendedApps;
    }

    public Set<ManagedDocument> getManagedDocuments() {
        return managedDocuments;
    }

    public void setManagedDocuments(Set<ManagedDocument> managedDocuments) {
        this.managedDocuments = managedDocuments;
    }

    // Appends each field only when it is non-null and follows every entry with a comma and a
    // space, so the text ends in ", ]" whenever anything was written. For example, id 5 and
    // customer 7 with all else null yield "DeviceGroup [deviceGroupId=5, customerid=7, ]".
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("DeviceGroup [");
        if (deviceGroupId != null) {
            builder.append("deviceGroupId=");
            builder.append(deviceGroupId);
            builder.append(", ");
        }
        // Only the customer's id is printed; the customer is already loaded because it is fetched
        // eagerly.
        if (customer != null) {
            builder.append("customerid=");
            builder.append(customer.getCustomerId());
            builder.append(", ");
        }
        if (name != null) {
            builder.append("name=");
            // The name goes through a StringUtils helper instead of being appended as is, while
            // the enrollment URL below is appended unchanged.
            builder.append(StringUtils.obfuscate(name));
            builder.append(", ");
        }
        if (autoEnrollmentEnabled != null) {
            builder.append("autoenrollmentenabled=");
            builder.append(autoEnrollmentEnabled);
            builder.append(", ");
        }
        if (installClientAfterAutoEnrollment != null) {
            builder.append("installClientAfterAutoEnrollment=");
            builder.append(installClientAfterAutoEnrollment);
            builder.append(", ");
        }
        if (autoEnrollmentUrl != null) {
            builder.append("autoEnrollmentUrl=");
            builder.append(autoEnrollmentUrl);
            builder.append(", ");
        }
        // Compliance sets appear by id only. The description and the three collections are left
        // out entirely, so printing a detached group starts no lazy load.
        if (employeeComplianceCriteriaSet != null) {
            builder.append("employeeComplianceCriteriaSetId=");
            builder.append(employeeComplianceCriteriaSet.getComplianceCriteriaSetId());
            builder.append(", ");
        }
        if (corporateComplianceCriteriaSet != null) {
            builder.append("corporateComplianceCriteriaSetId=");
            builder.append(corporateComplianceCriteriaSet.getComplianceCriteriaSetId());
            builder.append(", ");
        }
        builder.append("]");
        return builder.toString();
    }

    // Marked Transient so the provider does not treat this getter as a mapped property. It returns
    // the same Long as getDeviceGroupId, which is null before the first insert.
    @Override
    @Transient
    public Object getId() {
        return getDeviceGroupId();
    }

}
