/*
 * Maps one row of androidautoenrollmentsettings. The row is keyed by a UUID that the caller must
 * assign, since the id declares no generator. The class has no setters, so its fields get values
 * only through JPA field access when rows are loaded. Its named queries find settings that
 * reference a task bundle in either bundle column, optionally narrowed to one customer, and bulk
 * delete all settings of a customer.
 */
package com.dalvavio.mobilecontrol.server.commons.autoenrollment.android;

import com.dalvavio.mobilecontrol.server.commons.customer.Customer;
import com.dalvavio.mobilecontrol.server.commons.customer.HasOwner;
import com.dalvavio.mobilecontrol.server.commons.devicegroup.DeviceGroup;
import com.dalvavio.mobilecontrol.server.commons.jpa.Base;
import com.dalvavio.mobilecontrol.server.commons.jpa.HasId;
import com.dalvavio.mobilecontrol.server.commons.managedobject.taskbundle.TaskBundle;

import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;

/**
 * Settings of one Android auto enrollment (Knox Mobile Enrollment, zero touch or QR code) of a customer. The id is
 * the UUID the devices send; the payload is the encrypted, Base64 encoded enrollment data of the type.
 */
@Entity
@Table(name = "androidautoenrollmentsettings")
@NamedQueries({
        // This delete binds a named parameter called customerId rather than param1. As a bulk JPQL
        // delete it bypasses the persistence context, so instances already loaded for the deleted
        // rows stay in memory.
        @NamedQuery(name = AndroidAutoEnrollmentSettings.NQ_DELETE_BY_CUSTOMER_ID, query =
                "DELETE FROM AndroidAutoEnrollmentSettings this WHERE this.customer.customerId=:customerId"),
        @NamedQuery(name = AndroidAutoEnrollmentSettings.NQ_LIST_BY_TASK_BUNDLE, query =
                "SELECT this FROM AndroidAutoEnrollmentSettings this WHERE this.taskBundleForAfw=:param1"
                + " OR this.taskBundleNonAfw=:param1"),
        @NamedQuery(name = AndroidAutoEnrollmentSettings.NQ_LIST_BY_CUSTOMER_AND_TASK_BUNDLE, query =
                "SELECT this FROM AndroidAutoEnrollmentSettings this WHERE this.customer=:param2"
                + " AND (this.taskBundleForAfw=:param1 OR this.taskBundleNonAfw=:param1)"),
})
public class AndroidAutoEnrollmentSettings extends Base implements HasId<UUID>, HasOwner {

    private static final long serialVersionUID = -5117207470930581290L;
    public static final String NQ_DELETE_BY_CUSTOMER_ID = "AndroidAutoEnrollmentSettings.deleteByCustomerId";
    // The query binds the task bundle to param1 and matches it against both bundle columns. A row
    // that uses the same bundle for AFW and non-AFW devices is still returned once.
    public static final String NQ_LIST_BY_TASK_BUNDLE = "AndroidAutoEnrollmentSettings.listByTaskBundle";
    // Here param2 holds the customer, and the parentheses apply the customer filter to both OR
    // branches. Example: customer A with bundle B returns only A's rows where either column is B.
    public static final String NQ_LIST_BY_CUSTOMER_AND_TASK_BUNDLE = "AndroidAutoEnrollmentSettings.listByCustomerAndTaskBundle";

    public enum Type {
        KNOX_MOBILE_ENROLLMENT,
        ZERO_TOUCH,
        QR_CODE
    }

    // Without @GeneratedValue, this UUID must be set before persisting. It is also the value getId
    // returns for HasId.
    @Id
    @Column(name = "androidautoenrollmentsettingsid")
    private UUID androidAutoEnrollmentSettingsId;

    // Because of updatable = false, the owning customer is written on insert and ignored on later
    // updates.
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "customerid", nullable = false, updatable = false)
    private Customer customer;

    // The type is stored by constant name, so renaming a Type constant leaves existing rows
    // unreadable.
    @Enumerated(EnumType.STRING)
    @Column(name = "type", nullable = false)
    private Type type;

    @Lob
    @Column(name = "payload")
    private String payload;

    @Column(name = "requireuserauthentication")
    private boolean requireUserAuthentication;

    // No nullable flag is set, so a setting may have no device group.
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "devicegroupid")
    private DeviceGroup deviceGroup;

    // This column and taskBundleNonAfw are the two columns the list queries compare against.
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "taskbundleforafwid")
    private TaskBundle taskBundleForAfw;

    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "taskbundlenonafwid")
    private TaskBundle taskBundleNonAfw;

    @Override
    public UUID getId() {
        return androidAutoEnrollmentSettingsId;
    }

    @Override
    public Customer getCustomer() {
        return customer;
    }

    public Type getType() {
        return type;
    }

    // isKME and isZeroTouch both return false when type is null. QR_CODE has no such test, so
    // callers compare getType() directly.
    public boolean isKME() {
        return type == Type.KNOX_MOBILE_ENROLLMENT;
    }

    public boolean isZeroTouch() {
        return type == Type.ZERO_TOUCH;
    }

    public String getPayload() {
        return payload;
    }

    public boolean getRequireUserAuthentication() {
        return requireUserAuthentication;
    }

    public DeviceGroup getDeviceGroup() {
        return deviceGroup;
    }

    public TaskBundle getTaskBundleForAfw() {
        return taskBundleForAfw;
    }

    public TaskBundle getTaskBundleNonAfw() {
        return taskBundleNonAfw;
    }
}
