package com.dalvavio.mobilecontrol.server.devicegroup;

import com.dalvavio.mobilecontrol.server.compliance.ComplianceCriteriaSet;
import com.dalvavio.mobilecontrol.server.customer.Customer;
import com.dalvavio.mobilecontrol.server.device.Device;
import com.dalvavio.mobilecontrol.server.jpa.Base;
import com.dalvavio.mobilecontrol.server.managedobject.app.App;
import com.dalvavio.mobilecontrol.server.managedobject.manageddocument.ManagedDocument;

import java.util.List;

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
import javax.persistence.UniqueConstraint;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

/**
 * The DeviceGroup class represents the DeviceGroup entity from the database.
 */
@Entity
@Table(name = "devicegroup", uniqueConstraints = { @UniqueConstraint(columnNames = { "customerid", "name" }) })
@NamedQueries({
        // All five queries filter by customer, but the customer id is param1 in NQ_SELECT_ALL,
        // NQ_COUNT and NQ_SELECT_BY_ENROLLMENT_UUID and param2 in NQ_GET and NQ_SELECT_BY_NAME.
        // The enrollment query uses LIKE, so the caller's value is a pattern: without a % it
        // matches only the exact URL.
        @NamedQuery(name = DeviceGroup.NQ_SELECT_ALL, query = "select this from DeviceGroup this where this.customer.customerId=:param1 order by this.name asc"),
        @NamedQuery(name = DeviceGroup.NQ_GET, query = "select this from DeviceGroup this where this.deviceGroupId=:param1 and this.customer.customerId=:param2"),
        @NamedQuery(name = DeviceGroup.NQ_SELECT_BY_NAME, query = "select this from DeviceGroup this where this.name=:param1 and this.customer.customerId=:param2"),
        @NamedQuery(name = DeviceGroup.NQ_COUNT, query = "select COUNT(this.deviceGroupId) from DeviceGroup this where this.customer.customerId=:param1"),
        @NamedQuery(name = DeviceGroup.NQ_SELECT_BY_ENROLLMENT_UUID, query = "select this from DeviceGroup this where this.customer.customerId=:param1 and this.autoEnrollmentUrl like :param2"), })
public class DeviceGroup extends Base {
    private static final long serialVersionUID = -8313115382797429076L;
    // Callers look queries up by these names, so each must match the name in its @NamedQuery
    // above.
    public static final String NQ_SELECT_ALL = "DeviceGroup.selectAll";
    public static final String NQ_SELECT_BY_NAME = "DeviceGroup.selectByName";
    public static final String NQ_SELECT_BY_ENROLLMENT_UUID = "DeviceGroup.selectByEnrollmentUUID";
    public static final String NQ_GET = "DeviceGroup.get";
    public static final String NQ_COUNT = "DeviceGroup.count";

    // The database fills this identity column on insert, so it stays null on a new instance until
    // it is persisted and flushed.
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "devicegroupid")
    private Long deviceGroupId;

    // With updatable = false, the customer is written only on insert; a later setCustomer is not
    // saved. The unique constraint on (customerid, name) makes names unique within one customer,
    // not across customers.
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "customerid", nullable = false, insertable = true, updatable = false)
    private Customer customer;

    // Bean validation rejects names over 100 characters or null before the insert reaches the
    // column limit.
    @Column(name = "name", nullable = false, length = 100)
    @NotNull
    @Size(max = 100)
    private String name;

    // Null is allowed; only bean validation enforces the 500 character limit.
    @Column(name = "description", nullable = true)
    @Size(max = 500)
    private String description;

    // As a Boolean wrapper this can be null, which callers must tell apart from false.
    @Column(name = "autoenrollmentenabled")
    private Boolean autoEnrollmentEnabled;

    // NQ_SELECT_BY_ENROLLMENT_UUID searches this column, so a group can be found by part of its
    // URL.
    @Column(name = "autoenrollmenturl", nullable = true)
    @Size(max = 255)
    private String autoEnrollmentUrl;

    @Column(name = "installclientafterautoenrollment")
    private Boolean installClientAfterAutoEnrollment;

    // Device owns the foreign key (mappedBy), so adding to this list alone does not assign a
    // device. Because of orphanRemoval, a Device removed from this list is deleted on flush.
    @OneToMany(mappedBy = "deviceGroup", fetch = FetchType.LAZY, orphanRemoval = true)
    private List<Device> devices;

    // The join table appdevicegrouprel is owned from this side. Apps load lazily and sorted by
    // name, so reading them outside an open persistence context may fail.
    @ManyToMany(fetch = FetchType.LAZY, targetEntity = App.class)
    @OrderBy("name ASC")
    @JoinTable(name = "appdevicegrouprel", joinColumns =
        @JoinColumn(name = "devicegroupid", referencedColumnName = "devicegroupid"), inverseJoinColumns =
                   @JoinColumn(name = "managedobjectid", referencedColumnName = "managedobjectid"))
    protected List<App> recommendedApps;

    // There is no @OrderBy here, so document order is whatever the database returns.
    @ManyToMany(fetch = FetchType.LAZY, targetEntity = ManagedDocument.class)
    @JoinTable(name = "manageddocdevicegrouprel", joinColumns =
        @JoinColumn(name = "devicegroupid", referencedColumnName = "devicegroupid"), inverseJoinColumns =
                   @JoinColumn(name = "managedobjectid", referencedColumnName = "managedobjectid"))
    protected List<ManagedDocument> managedDocuments;

    // A corporate criteria set must be present when the group is inserted or updated, because the
    // column is not nullable.
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "compliancecriteriasetcorporateid", nullable = false, insertable = true, updatable = true)
    private ComplianceCriteriaSet corporateComplianceCriteriaSet;

    // The employee criteria set has the same rule: it must not be null on insert or update.
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "compliancecriteriasetemployeeid", nullable = false, insertable = true, updatable = true)
    private ComplianceCriteriaSet employeeComplianceCriteriaSet;

    /**
     * Get the database ID of the DeviceGroup.
     *
     * @return The database ID of the DeviceGroup or <code>null</code> if the DeviceGroup has not been persisted yet.
     */
    public Long getDeviceGroupId() {
        return deviceGroupId;
    }

    /**
     * Set the database ID of the DeviceGroup.
     *
     * @param deviceGroupId The database ID of the DeviceGroup
     */
    public void setDeviceGroupId(final Long deviceGroupId) {
        this.deviceGroupId = deviceGroupId;
    }

    /**
     * Get the owning Customer of this DeviceGroup.
     *
     * @return the owning Customer or <code>null</code> if it has not been set yet.
     */
    public Customer getCustomer() {
        return customer;
    }

    /**
     * Set the owning Customer of this DeviceGroup.
     *
     * @param customer The owning Customer.
     */
    public void setCustomer(final Customer customer) {
        // This takes effect only before the first insert; the customer column is not updatable.
        this.customer = customer;
    }

    /**
     * Get the name of the DeviceGroup.
     *
     * @return The name of the DeviceGroup.
     */
    public String getName() {
        return name;
    }

    /**
     * Set the name of the DeviceGroup
     *
     * @param name The name of the DeviceGroup.
     */
    public void setName(final String name) {
        this.name = name;
    }

    /**
     * Get the description of the DeviceGroup.
     *
     * @return The description of the DeviceGroup
     */
    public String getDescription() {
        return description;
    }

    /**
     * Set the description of the DeviceGroup.
     *
     * @param description The description of the DeviceGroup.
     */
    public void setDescription(final String description) {
        this.description = description;
    }

    /**
     * Get the Devices that belong to the DeviceGroup.
     *
     * @return A List containing all Devices.
     */
    public List<Device> getDevices() {
        // The list is lazily loaded and is null on a new instance until setDevices is called.
        return devices;
    }

    /**
     * Set the Devices of the DeviceGroup.
     *
     * @param devices The Devices that belong to the DeviceGroup.
     */
    public void setDevices(final List<Device> devices) {
        // If the previous list is replaced, its devices count as removed for orphanRemoval and may
        // be deleted on flush.
        this.devices = devices;
    }

    /**
     * Get the compliance criteria set to be checked against a corporate device.
     *
     * @return The compliance criteria set
     */
    public ComplianceCriteriaSet getCorporateComplianceCriteriaSet() {
        return corporateComplianceCriteriaSet;
    }

    /**
     * Set the compliance criteria set to be checked against a corporate device.
     *
     * @param corporateComplianceCriteriaSet The compliance criteria set
     */
    public void setCorporateComplianceCriteriaSet(final ComplianceCriteriaSet corporateComplianceCriteriaSet) {
        this.corporateComplianceCriteriaSet = corporateComplianceCriteriaSet;
    }

    /**
     * Get the compliance criteria set to be checked against an employee device.
     *
     * @return The compliance criteria set
     */
    public ComplianceCriteriaSet getEmployeeComplianceCriteriaSet() {
        return employeeComplianceCriteriaSet;
    }

    /**
     * Set the compliance criteria set to be checked against an employee device.
     *
     * @param employeeComplianceCriteriaSet The compliance criteria set
     */
    public void setEmployeeComplianceCriteriaSet(final ComplianceCriteriaSet employeeComplianceCriteriaSet) {
        this.employeeComplianceCriteriaSet = employeeComplianceCriteriaSet;
    }

    // This may return null, which means unset and is not the same as false.
    public Boolean getAutoEnrollmentEnabled() {
        return autoEnrollmentEnabled;
    }

    public void setAutoEnrollmentEnabled(final Boolean autoEnrollmentEnabled) {
        this.autoEnrollmentEnabled = autoEnrollmentEnabled;
    }

    public String getAutoEnrollmentUrl() {
        return autoEnrollmentUrl;
    }

    // Values longer than 255 characters fail bean validation.
    public void setAutoEnrollmentUrl(final String autoEnrollmentUrl) {
        this.autoEnrollmentUrl = autoEnrollmentUrl;
    }

    public Boolean getInstallClientAfterAutoEnrollment() {
        return installClientAfterAutoEnrollment;
    }

    public void setInstallClientAfterAutoEnrollment(final Boolean installClientAfterAutoEnrollment) {
        this.installClientAfterAutoEnrollment = installClientAfterAutoEnrollment;
    }

    // This is lazily loaded, so access it only while the entity is still managed.
    public List<App> getRecommendedApps() {
        return recommendedApps;
    }

    public void setRecommendedApps(final List<App> recommendedApps) {
        this.recommendedApps = recommendedApps;
    }

    public List<ManagedDocument> getManagedDocuments() {
        return managedDocuments;
    }

    public void setManagedDocuments(final List<ManagedDocument> managedDocuments) {
        this.managedDocuments = managedDocuments;
    }

    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder();
        builder.append("DeviceGroup [");
        if (deviceGroupId != null) {
            builder.append("deviceGroupId=");
            builder.append(deviceGroupId);
            builder.append(", ");
        }
        if (customer != null) {
            builder.append("customerid=");
            builder.append(customer.getCustomerId());
            builder.append(", ");
        }
        if (name != null) {
            builder.append("name=");
            builder.append(name);
            builder.append(", ");
        }
        if (description != null) {
            builder.append("description=");
            builder.append(description);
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
        // The last field's trailing ", " is kept before the bracket.
        builder.append("]");
        return builder.toString();
    }
}
