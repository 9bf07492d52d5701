/*
 * JPA entity for one reported customer event. It shares the eventhistory table with its subclasses
 * through single-table inheritance, with rows told apart by the jpa_type column. Each row holds a
 * report time, a type, a severity, an acknowledged flag that starts false, the required customer,
 * and an optional device and user. The named queries, referenced through the NQ_ constants, list a
 * customer's events newest first, count and bulk-delete rows, acknowledge ids within one customer,
 * count unacknowledged events per severity, and clear a user reference. The copy constructor lets
 * subclasses start from an existing event's data.
 */
package com.dalvavio.mobilecontrol.server.commons.eventhistory;

import com.dalvavio.mobilecontrol.server.commons.customer.Customer;
import com.dalvavio.mobilecontrol.server.commons.customer.HasOwner;
import com.dalvavio.mobilecontrol.server.commons.device.Device;
import com.dalvavio.mobilecontrol.server.commons.events.EventSeverity;
import com.dalvavio.mobilecontrol.server.commons.events.EventType;
import com.dalvavio.mobilecontrol.server.commons.jpa.Base;
import com.dalvavio.mobilecontrol.server.commons.jpa.HasId;
import com.dalvavio.mobilecontrol.server.commons.user.User;

import javax.persistence.Column;
import javax.persistence.DiscriminatorColumn;
import javax.persistence.DiscriminatorType;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.ForeignKey;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.validation.constraints.NotNull;

/**
 * Base rows store "EventHistory" in jpa_type; each subclass stores its own discriminator value in
 * the same column.
 */
@Entity
@Table(name = "eventhistory")
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@DiscriminatorColumn(name = "jpa_type", discriminatorType = DiscriminatorType.STRING)
@DiscriminatorValue("EventHistory")
@NamedQueries({
             // param2 and param3 feed IN clauses, so passing both true and false for param3
             // selects every acknowledgement state. The managed-object delete touches only
             // ProfileCertExpirationEventHistory rows, and the age delete removes rows strictly
             // older than param1. The severity count returns a single row of three counts (LOW,
             // MEDIUM, HIGH) of unacknowledged events for one customer.
             @NamedQuery(name = EventHistory.NQ_SELECT_BY_CUSTOMER_ID, query = "SELECT eh FROM EventHistory eh WHERE eh.customer.customerId=:param1 AND eh.severity IN (:param2) AND eh.acknowledged IN (:param3) ORDER BY eh.reportedAt DESC")
             , @NamedQuery(name = EventHistory.NQ_COUNT_BY_CUSTOMER_ID, query = "SELECT count(eh) FROM EventHistory eh WHERE eh.customer.customerId=:param1")
             , @NamedQuery(name = EventHistory.NQ_DELETE_ALL_BY_CUSTOMER_ID, query = "DELETE FROM EventHistory eh WHERE eh.customer.customerId=:param1")
             , @NamedQuery(name = EventHistory.NQ_DELETE_ALL_BY_DEVICE_ID, query = "DELETE FROM EventHistory eh WHERE eh.device.deviceId=:param1")
             , @NamedQuery(name = EventHistory.NQ_DELETE_ALL_BY_MANAGED_OBJECT_ID, query = "DELETE FROM ProfileCertExpirationEventHistory eh WHERE eh.profile.managedObjectId=:param1")
             , @NamedQuery(name = EventHistory.NQ_DELETE_ALL_BY_REPORTED_AT_LESS_THAN, query = "DELETE FROM EventHistory eh WHERE eh.reportedAt < :param1")
             , @NamedQuery(name = EventHistory.NQ_UPDATE_SET_ACKNOWLEGED, query = "UPDATE EventHistory SET acknowledged=true WHERE customer.customerId=:param1 AND eventHistoryId IN(:param2)")
             , @NamedQuery(name = EventHistory.NQ_COUNT_BY_SEVERITY, query = "SELECT (SELECT COUNT(low) FROM EventHistory low WHERE low.severity=com.dalvavio.mobilecontrol.server.commons.events.EventSeverity.LOW    AND low.acknowledged=false AND low.customer=c)"
                        + ", (SELECT COUNT(med) FROM EventHistory med WHERE med.severity=com.dalvavio.mobilecontrol.server.commons.events.EventSeverity.MEDIUM AND med.acknowledged=false AND med.customer=c)"
                        + ", (SELECT COUNT(hig) FROM EventHistory hig WHERE hig.severity=com.dalvavio.mobilecontrol.server.commons.events.EventSeverity.HIGH   AND hig.acknowledged=false AND hig.customer=c) "
                        + " FROM Customer c WHERE c.customerId=:param1")
             , @NamedQuery(name = EventHistory.NQ_UPDATE_SET_USER_NULL_BY_USER_ID, query = "UPDATE EventHistory eh SET eh.user=NULL WHERE eh.user.userId=:param1")

})
public class EventHistory extends Base implements HasId, HasOwner {

    private static final long serialVersionUID = 6935693525514746284L;

    // These constants are the names callers pass to createNamedQuery; each must equal the name
    // given in the matching annotation above.
    public static final String NQ_SELECT_BY_CUSTOMER_ID = "EventHistory.select_by_customer_id";

    public static final String NQ_COUNT_BY_CUSTOMER_ID = "EventHistory.count_by_customer_id";

    public static final String NQ_DELETE_ALL_BY_CUSTOMER_ID = "EventHistory.delete_by_customer_id";

    public static final String NQ_DELETE_ALL_BY_DEVICE_ID = "EventHistory.delete_by_device_id";

    public static final String NQ_DELETE_ALL_BY_MANAGED_OBJECT_ID = "EventHistory.delete_all_by_managed_object_id";

    public static final String NQ_DELETE_ALL_BY_REPORTED_AT_LESS_THAN = "EventHistory.delete_all_by_reported_at_less_than";

    public static final String NQ_UPDATE_SET_ACKNOWLEGED = "EventHistory.update_set_acknowleged";

    public static final String NQ_COUNT_BY_SEVERITY = "EventHistory.count_by_severity";

    public static final String NQ_UPDATE_SET_USER_NULL_BY_USER_ID = "EventHistory.update_set_user_null_by_user_id";

    // Assigned by the database on insert, so it is null on new or copied instances until they are
    // persisted.
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "eventhistoryid")
    private Long eventHistoryId;

    // Compared against Date.getTime() values by the age-based delete, so it holds epoch
    // milliseconds.
    @NotNull
    @Column(name = "reportedat", nullable = false)
    private Long reportedAt;

    // some events are not related to a single device in database schema
    @ManyToOne
    @JoinColumn(name = "deviceid", nullable = true, foreignKey = @ForeignKey(name = "FK_eventhistory_device"))
    private Device device;

    // Optional; NQ_UPDATE_SET_USER_NULL_BY_USER_ID sets it to null on every event referencing a
    // given user.
    @ManyToOne
    @JoinColumn(name = "userid", nullable = true, foreignKey = @ForeignKey(name = "FK_eventhistory_user"))
    private User user;

    // Required; every customer-scoped query and the acknowledge update filter on this reference.
    @NotNull
    @ManyToOne
    @JoinColumn(name = "customerid", nullable = false, foreignKey = @ForeignKey(name = "FK_eventhistory_customer"))
    private Customer customer;

    @NotNull
    @Column(name = "type", nullable = false)
    private EventType type;

    @NotNull
    @Column(name = "severity", nullable = false)
    private EventSeverity severity;

    // New events start unacknowledged; the severity count query only counts rows where this is
    // false.
    @NotNull
    @Column(name = "acknowledged", nullable = false)
    private Boolean acknowledged = Boolean.FALSE;

    public EventHistory() {
    }

    // Copies every mapped field except the id, so the copy is not tied to the source row.
    // Customer, device and user are shared references, not duplicates.
    public EventHistory(final EventHistory eventHistory) {
        this.setCustomer(eventHistory.getCustomer());
        this.setDevice(eventHistory.getDevice());
        this.setUser(eventHistory.getUser());
        this.setReportedAt(eventHistory.getReportedAt());
        this.setSeverity(eventHistory.getSeverity());
        this.setType(eventHistory.getType());
        this.setAcknowledged(eventHistory.getAcknowledged());
    }

    public void setEventHistoryId( final Long eventHistoryId ) {
        this.eventHistoryId = eventHistoryId;
    }

    public Long getEventHistoryId() {
        return this.eventHistoryId;
    }

    public Device getDevice() {
        return this.device;
    }

    public void setDevice( final Device device ) {
        this.device = device;
    }

    public User getUser() {
        return this.user;
    }

    public void setUser( final User user ) {
        this.user = user;
    }

    @Override
    public Customer getCustomer() {
        return this.customer;
    }

    public void setCustomer( final Customer customer ) {
        this.customer = customer;
    }

    public EventType getType() {
        return this.type;
    }

    public void setType( final EventType type ) {
        this.type = type;
    }

    public EventSeverity getSeverity() {
        return this.severity;
    }

    public void setSeverity( final EventSeverity severity ) {
        this.severity = severity;
    }

    public void setReportedAt( final Long reportedAt ) {
        this.reportedAt = reportedAt;
    }

    public Long getReportedAt() {
        return this.reportedAt;
    }

    public Boolean getAcknowledged() {
        return this.acknowledged;
    }

    public void setAcknowledged( final Boolean acknowledged ) {
        this.acknowledged = acknowledged;
    }

    // Exposes the generated id through HasId; it is marked Transient so JPA does not map it as a
    // second property.
    @Override
    @Transient
    public Object getId() {
        return this.eventHistoryId;
    }

    // Device and customer ids are appended only when those references are set; user and
    // acknowledged are never printed.
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder( "EventHistory [eventHistoryId=" + this.eventHistoryId );
        sb.append( ", reportedAt=" + this.reportedAt );
        if (device != null) {
            sb.append( ", device=" + this.device.getDeviceId() );
        }

        if (customer != null) {
            sb.append( ", customer=" + this.customer.getCustomerId() );
        }

        sb.append( ", type=" + this.type );
        sb.append( ", severity=" + severity );
        sb.append( "]" );
        return sb.toString();
    }

}
