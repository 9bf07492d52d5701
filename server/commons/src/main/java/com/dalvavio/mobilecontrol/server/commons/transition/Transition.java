/*
 * Maps one action on a customer's device to a database row, with joined inheritance so subtype
 * entities add their own tables on top of the transition table. The named queries find transitions
 * by customer, device, status set, executor node, dates, task bundle link or property values.
 * updateTransitionState writes the status and error code and appends a TransitionHistory row only
 * when either value changes; its four-argument form also fires a TransitionPerformanceEvent.
 * Properties are held in a map from property key to a TransitionProperty that points back here.
 * Histories and properties cascade every operation with orphan removal, so they are saved and
 * deleted through the transition.
 */
package com.dalvavio.mobilecontrol.server.commons.transition;

import com.dalvavio.mobilecontrol.server.commons.customer.Customer;
import com.dalvavio.mobilecontrol.server.commons.customer.HasOwner;
import com.dalvavio.mobilecontrol.server.commons.device.Device;
import com.dalvavio.mobilecontrol.server.commons.jpa.Base;
import com.dalvavio.mobilecontrol.server.commons.jpa.HasId;
import com.dalvavio.mobilecontrol.server.commons.managedobject.revision.ManagedObjectRevision;
import com.dalvavio.mobilecontrol.server.commons.servicestatus.transitions.TransitionPerformanceEvent;
import com.dalvavio.mobilecontrol.server.commons.transition.taskbundle.TaskBundleTransitionTask;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.enterprise.event.Event;
import javax.persistence.Basic;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.JoinColumn;
import javax.persistence.JoinColumns;
import javax.persistence.ManyToOne;
import javax.persistence.MapKeyColumn;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;

/**
 * A query on Transition also returns subclass rows, since joined inheritance joins each subclass
 * table on the id. Parameters such as param1 and param2 are bound by name, and those compared with
 * in take a collection, such as a list of status values.
 */
@Entity
@Table(name = "transition")
@Inheritance(strategy = InheritanceType.JOINED)
@NamedQueries(value = {
        @NamedQuery(name = Transition.NQ_FIND_ALL_FOR_CUSTOMER, query = "select this " +
                "from Transition this where this.customer.customerId=:param1"),
        @NamedQuery(name = Transition.NQ_FIND, query = "select this " +
                "from Transition this where this.transitionId=:param1 and this.customer.customerId=:param2"),
        @NamedQuery(name = Transition.NQ_FIND_ALL_FOR_DEVICE_WITH_STATUS, query = "select this " +
                "from Transition this where this.device.deviceId=:param1 and this.customer.customerId=:param2 and this" +
                ".status in :param3"),
        @NamedQuery(name = Transition.NQ_FIND_ALL_FOR_DEVICEID, query = "select this " +
                "from Transition this where this.device.deviceId=:param1 and this.customer.customerId=:param2"),
        @NamedQuery(name = Transition.NQ_SELECT_ALL_WITHOUT_EXECUTOR, query = "select this " +
                "from Transition this where this.status in :param1 and " +
                "(this.executorNode is null or this.executorNode not in (:param2))"),
        @NamedQuery(name = "Transition.select_all_without_given_executors_before", query = "select this " +
                "from Transition this where this.status in :param1 and " +
                "(this.executorNode is null or this.executorNode not in (:param2)) and coalesce(this.updateDate, this.insertDate) < :param3"),
        @NamedQuery(name = Transition.NQ_SELECT_ALL_BY_STATUS_EXECUTOR_SCHEDULED_DATE, query = "select this " +
                "from Transition this where this.status in :param1 and this.executorNode=:param2 and this.scheduledDate " +
                "<= :param3 order by this.scheduledDate"),
        @NamedQuery(name = Transition.NQ_SELECT_ALL_BY_STATUS_EXECUTOR_UPDATE_DATE, query = "select this " +
                "from Transition this where this.status in :param1 and this.executorNode=:param2 and this.updateDate <= " +
                ":param3"),
        @NamedQuery(name = Transition.NQ_FIND_ALL_FOR_YOUNGER_THAN_GIVEN_DATE_OR_STATE_NOT_FINISHED, query = "select this from " +
                "Transition this where this.customer.customerId=:param1 and (this.scheduledDate >= :param2 or this.status not in (:param3))"),
        @NamedQuery(name = Transition.NQ_SELECT_ALL_WITH_PROPS, query = "select this.transition from TransitionProperty this where this.id.propertyKey=:param1 and this.value=:param2"),
        @NamedQuery(name = Transition.NQ_SELECT_ENROLLMENT, query = "select trans from Transition trans inner join" +
                " trans.transitionProperties tp1 left outer join trans.transitionProperties tp2 where " +
                "tp1.id.propertyKey='enrollmentToken' and lower(tp1.value)=lower(:paramToken) and tp2" +
                ".id.propertyKey='enrollmentEmail' and lower(tp2.value)=lower(:paramEmail)"),
        @NamedQuery(name = Transition.NQ_SELECT_BY_TWO_PROPERTIES_CUSTOMERNAME, query = "select trans from Transition trans inner join" +
                " trans.transitionProperties tp1 left outer join trans.transitionProperties tp2 where" +
                " tp1.id.propertyKey=:propKey1 and tp1.value=:propValue1 and tp2.id.propertyKey=:propKey2 and tp2.value=:propValue2" +
                " and trans.device.deviceGroup.customer.name=:customerName"),
        @NamedQuery(name = Transition.NQ_SELECT_BY_DEVICE_AND_TYPE_AND_STATUS, query = "select this " +
                "from Transition this where this.device.deviceId=:param1 and this.transitionType=:param2 and this.status in :param3"),
        @NamedQuery(name = Transition.NQ_SELECT_BY_EXECUTOR_AND_TYPE_AND_STATUS, query = "select this " +
                "from Transition this where this.executorNode=:param1 and this.transitionType=:param2 and this.status in :param3"),
        @NamedQuery(name = Transition.NQ_COUNT_BY_EXECUTOR_AND_STATUS, query = "select count(this.transitionId) " +
                "from Transition this where this.executorNode=:param1 and this.status in :param2"),
        @NamedQuery(name = Transition.NQ_SELECT_BY_DEVICE_AND_STATUS, query = "select this " +
                "from Transition this where this.device.deviceId=:param1 and this.status in :param2 order by this.scheduledDate asc"),
        @NamedQuery(name = Transition.NQ_LIST_WHERE_REVISION_IS_NOT_NULL, query = "select this " +
                "from Transition this where this.managedObjectRevision IS NOT NULL"),
        @NamedQuery(name = Transition.NQ_SELECT_FINAL_STATE_AND_NOT_PART_OF_TASKBUNDLE_AND_EXECUTION_DATE_BEFORE_GIVEN_DATE,
                query = "select this from Transition this where this.status in :param1 and this.executionDate < :param2 " +
                        "and this.associatedTaskBundleTask is null"),
        @NamedQuery(name = Transition.NQ_COUNT_BY_DEVICE_AND_STATUS_WHICH_ARE_NOT_PART_OF_TASKBUNDLE, query = "select count(this.transitionId) from " +
                "Transition this where this.device.deviceId=:param1 and this.status in :param2 and this.associatedTaskBundleTask is null")
})
public class Transition extends Base implements HasId<Long>, HasOwner {

    public static final String TYPE_TASKBUNDLE = "1";

    private static final long serialVersionUID = 5566399792509091654L;

    // Each NQ_ constant is the name under which one query above is registered, so callers pass it
    // rather than repeating the string.
    public static final String NQ_FIND_ALL_FOR_CUSTOMER = "Transition.find_all_for_customer";

    public static final String NQ_FIND = "Transition.find";

    public static final String NQ_FIND_ALL_FOR_DEVICE_WITH_STATUS = "Transition.find_all_for_device_with_status";

    public static final String NQ_FIND_ALL_FOR_DEVICEID = "Transition.find_all_for_deviceId";

    // Matches transitions of customer param1 that are scheduled at or after param2, or whose
    // status is not in param3 whatever their date.
    public static final String NQ_FIND_ALL_FOR_YOUNGER_THAN_GIVEN_DATE_OR_STATE_NOT_FINISHED = "Transition" +
            ".find_all_younger_than_given_date_or_state_not_finished";

    // Matches transitions whose status is in param1 and whose executor node is null or not in list
    // param2. A variant registered under a literal name also requires coalesce(updateDate,
    // insertDate) before param3, so a row never updated is judged by its insert date.
    public static final String NQ_SELECT_ALL_WITHOUT_EXECUTOR = "Transition.select_all_without_executor";

    // Returns transitions with status in param1 held by executor node param2 and scheduled at or
    // before param3, oldest scheduled date first.
    public static final String NQ_SELECT_ALL_BY_STATUS_EXECUTOR_SCHEDULED_DATE = "Transition" +
            ".select_all_by_status_executor_scheduled_date";

    // Same filter on status and executor node, but the cutoff param3 applies to the update date; a
    // null update date fails the comparison, so rows never updated are not returned.
    public static final String NQ_SELECT_ALL_BY_STATUS_EXECUTOR_UPDATE_DATE = "Transition" +
            ".select_all_by_status_executor_update_date";

    // Selects from TransitionProperty rows whose key equals param1 and whose value equals param2,
    // and returns the owning transitions.
    public static final String NQ_SELECT_ALL_WITH_PROPS = "Transition" + ".selectAllWithProps";

    // Compares token and email case-insensitively through lower(). The tp2 conditions sit in the
    // where clause, so a transition is returned only when it has both an enrollmentToken and an
    // enrollmentEmail property.
    public static final String NQ_SELECT_ENROLLMENT = "Transition.selectEnrollment";

    // Both key and value pairs must match exactly, and the customer is matched by name through the
    // device's group, not through this transition's own customer column.
    public static final String NQ_SELECT_BY_TWO_PROPERTIES_CUSTOMERNAME = "Transition.selectByTwoPropertiesAndCustomerName";

    public static final String NQ_SELECT_BY_DEVICE_AND_TYPE_AND_STATUS = "Transition.selectByDeviceAndTypeAndStatus";

    // Returns a single count instead of entities.
    public static final String NQ_COUNT_BY_EXECUTOR_AND_STATUS = "Transition.countByExecuterAndStatus";

    public static final String NQ_SELECT_BY_EXECUTOR_AND_TYPE_AND_STATUS = "Transition.selectByExecuterAndTypeAndStatus";

    // Results are ordered by scheduled date, earliest first.
    public static final String NQ_SELECT_BY_DEVICE_AND_STATUS = "Transition.selectByDeviceAndStatus";

    // Counts only transitions whose associatedTaskBundleTask is null.
    public static final String NQ_COUNT_BY_DEVICE_AND_STATUS_WHICH_ARE_NOT_PART_OF_TASKBUNDLE = "Transition.countByDeviceAndStatusWhichAreNotPartOfTaskbundle";

    public static final String NQ_LIST_WHERE_REVISION_IS_NOT_NULL = "Transition.listWhereRevisionIsNotNull";

    // Matches transitions with status in param1 and execution date before param2 that are not
    // linked to a task bundle task; a null execution date never matches.
    public static final String NQ_SELECT_FINAL_STATE_AND_NOT_PART_OF_TASKBUNDLE_AND_EXECUTION_DATE_BEFORE_GIVEN_DATE = "Transition.selectFinalStateNotPartOfTaskBundleExecutionDateBeforeGivenDate";

    // Assigned by the database identity column, so it stays null until the row is inserted.
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "transitionid")
    private Long transitionId;

    // Written on insert only: updatable is false, so changing the customer later is not stored.
    // Queries scope most lookups by this customer's id.
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "customerid", nullable = false, insertable = true, updatable = false)
    protected Customer customer;

    // Required, and like the customer it is not written on update.
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "deviceid", nullable = false, updatable = false)
    private Device device;

    // Stored as the enum constant's name, so renaming a constant breaks rows already stored; fixed
    // after insert.
    @Basic
    @Column(name = "transitiontype", nullable = false, updatable = false)
    @Enumerated(EnumType.STRING)
    private TransitionType transitionType;

    @Column(name = "name")
    private String name;

    // Compared against lists of values in many queries; updateTransitionState also records each
    // change of it in the history.
    @Column(name = "status")
    private Integer status;

    @Column(name = "errorcode")
    private Integer errorCode;

    // Used as the ordering and cutoff date by the scheduling queries.
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "scheduleddate", nullable = true)
    private Date scheduledDate;

    // Compared against a cutoff date in the query for transitions not linked to a task bundle.
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "executiondate", nullable = true)
    private Date executionDate;

    // Null means no node holds the transition; the queries that look for unassigned work treat a
    // null value and a node outside the given list alike.
    @Column(name = "executornode", nullable = true)
    private String executorNode;

    // Stored as the enum constant's name and fixed after insert.
    @Basic
    @Column(name = "transitioncreator", nullable = false, updatable = false)
    @Enumerated(EnumType.STRING)
    private TransitionCreator transitionCreator;

    @ManyToOne(fetch = FetchType.LAZY, optional = true)
    @JoinColumn(name = "managedobjectrevisionid", nullable = true)
    private ManagedObjectRevision managedObjectRevision;

    // Owned by TransitionHistory.transition. Cascade ALL saves new entries when the transition is
    // saved, and orphan removal deletes entries taken out of the list.
    @OneToMany(mappedBy = "transition", fetch = FetchType.LAZY, orphanRemoval = true, cascade = CascadeType.ALL)
    private List<TransitionHistory> transitionHistories;

    // The map key is read from the propertykey column, which is also part of each property's
    // composite id.
    @OneToMany(mappedBy = "transition", fetch = FetchType.LAZY, orphanRemoval = true, cascade = CascadeType.ALL)
    @MapKeyColumn(name = "propertykey")
    private Map<String, TransitionProperty> transitionProperties;

    // Joins on two columns, the bundle id and the task position, which together identify one task.
    // Orphan removal is off, so clearing this link leaves the task row in place. A non-null value
    // marks this transition as part of a bundle, which the queries filter on.
    @OneToOne(optional = true, orphanRemoval = false, targetEntity = TaskBundleTransitionTask.class)
    @JoinColumns({
            @JoinColumn(name = "associatedtaskbundleid", referencedColumnName = "taskbundletransitionid"),
            @JoinColumn(name = "associatedtaskbundletaskposition", referencedColumnName = "position")
    })
    private TaskBundleTransitionTask associatedTaskBundleTask;

    // Changes state only if the stored status or error code is null or differs from the arguments.
    // For example, with stored status 2 and error code 0, a call with (2, 0) does nothing, while
    // (3, 0) sets both fields, records the modifier and appends one history entry. Arguments are
    // unboxed while the stored values are non-null, so pass non-null status and errorCode.
    @Transient
    public void updateTransitionState(Integer status, Integer errorCode, String modifier) {
        if (this.status == null || this.status.intValue() != status.intValue() ||
                this.errorCode == null ||
                this.errorCode.intValue() != errorCode.intValue()) {
            // The history entry's pre-persist callback copies the transition's updatedBy into its
            // insertedBy, so the modifier must be set here before the entry is saved.
            setUpdatedBy(modifier);
            this.status = status;
            this.errorCode = errorCode;
            // A new transition has no list yet.
            if (transitionHistories == null) {
                transitionHistories = new ArrayList<>();
            }
            // The back reference is required: the history's callbacks read the transition, and its
            // join column is filled from it.
            TransitionHistory th = new TransitionHistory();
            th.setTransition(this);
            th.setErrorCode(errorCode);
            th.setStatus(status);
            th.setInsertedBy(modifier);
            // Adding to the cascaded list is what saves the history row when the transition is
            // saved.
            transitionHistories.add(th);
        }
    }

    // Like the three-argument form, then reports the update to the observers of events.
    @Transient
    public void updateTransitionState(Integer status, Integer errorCode, String modifier, Event<TransitionPerformanceEvent> events) {
        // The state is updated first so that the event carries the new values.
        updateTransitionState(status, errorCode, modifier);
        // Fired on every call, even when the state did not change and no history entry was added.
        events.fire(new TransitionPerformanceEvent(this));
    }

    // An existing entry keeps its key and only gets the new value. A new entry gets the back
    // reference and the key; its transition id part of the key is filled from the back reference
    // when saved.
    @Transient
    public void setProperty(String propKey, String propValue) {
        if (transitionProperties == null) {
            transitionProperties = new HashMap<>();
        }

        TransitionProperty prop = transitionProperties.get(propKey);
        if (prop != null) {
            prop.setValue(propValue);
        } else {
            prop = new TransitionProperty();
            prop.setTransition(this);
            prop.setValue(propValue);
            prop.setPropertyKey(propKey);
            transitionProperties.put(propKey, prop);
        }
    }

    // Returns null when there is no map, no entry for the key, or an entry whose value is null;
    // these cases cannot be told apart.
    @Transient
    public String getPropertyValue(String propKey) {
        if (transitionProperties == null) {
            return null;
        }
        TransitionProperty prop = transitionProperties.get(propKey);
        if (prop == null) {
            return null;
        } else {
            return prop.getValue();
        }
    }


    @Override
    @Transient
    public Long getId() {
        return transitionId;
    }

    public Long getTransitionId() {
        return transitionId;
    }

    public void setTransitionId(Long transitionId) {
        this.transitionId = transitionId;
    }

    public Customer getCustomer() {
        return customer;
    }

    public void setCustomer(Customer customer) {
        this.customer = customer;
    }

    public Device getDevice() {
        return device;
    }

    public void setDevice(Device device) {
        this.device = device;
    }

    public ManagedObjectRevision getManagedObjectRevision() {
        return managedObjectRevision;
    }

    public void setManagedObjectRevision(ManagedObjectRevision managedObjectRevision) {
        this.managedObjectRevision = managedObjectRevision;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public Integer getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(Integer errorCode) {
        this.errorCode = errorCode;
    }

    // Returns the list itself, which is null until a history entry is added or a list is set.
    public List<TransitionHistory> getTransitionHistories() {
        return transitionHistories;
    }

    public void setTransitionHistories(List<TransitionHistory> transitionHistories) {
        this.transitionHistories = transitionHistories;
    }

    public Date getScheduledDate() {
        return scheduledDate;
    }

    public void setScheduledDate(Date scheduledDate) {
        this.scheduledDate = scheduledDate;
    }

    public Date getExecutionDate() {
        return executionDate;
    }

    public void setExecutionDate(Date executionDate) {
        this.executionDate = executionDate;
    }

    public String getExecutorNode() {
        return executorNode;
    }

    public void setExecutorNode(String executorNode) {
        this.executorNode = executorNode;
    }

    // May be null on a new transition; getPropertyValue and setProperty handle that case.
    public Map<String, TransitionProperty> getTransitionProperties() {
        return transitionProperties;
    }

    public void setTransitionProperties(Map<String, TransitionProperty> transitionProperties) {
        this.transitionProperties = transitionProperties;
    }

    public TransitionType getTransitionType() {
        return transitionType;
    }

    public void setTransitionType(TransitionType transitionType) {
        this.transitionType = transitionType;
    }

    public TaskBundleTransitionTask getAssociatedTaskBundleTask() {
        return associatedTaskBundleTask;
    }

    public void setAssociatedTaskBundleTask(TaskBundleTransitionTask associatedTaskBundleTask) {
        this.associatedTaskBundleTask = associatedTaskBundleTask;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("Transition [");
        if (transitionId != null) {
            builder.append("transitionId=");
            builder.append(transitionId);
            builder.append(", ");
        }
        if (customer != null) {
            builder.append("customerId=");
            builder.append(customer.getCustomerId());
            builder.append(", ");
        }
        if (device != null) {
            builder.append("deviceId=");
            builder.append(device.getDeviceId());
            builder.append(", ");
        }
        if (managedObjectRevision != null) {
            builder.append("managedObjectRevision=");
            builder.append(managedObjectRevision.getManagedObjectRevisionId());
            builder.append(", ");
        }
        if (transitionType != null) {
            builder.append("transitionType=");
            builder.append(transitionType);
            builder.append(", ");
        }
        if (name != null) {
            builder.append("name=");
            builder.append(name);
            builder.append(", ");
        }
        if (associatedTaskBundleTask != null) {
            builder.append("associatedTaskBundleTaskId=");
            builder.append(associatedTaskBundleTask.getId());
            builder.append(", ");
        }
        if (status != null) {
            builder.append("status=");
            builder.append(status);
            builder.append(", ");
        }
        if (errorCode != null) {
            builder.append("errorCode=");
            builder.append(errorCode);
            builder.append(", ");
        }
        if (scheduledDate != null) {
            builder.append("scheduledDate=");
            builder.append(scheduledDate);
            builder.append(", ");
        }
        if (executionDate != null) {
            builder.append("executionDate=");
            builder.append(executionDate);
            builder.append(", ");
        }
        if (executorNode != null) {
            builder.append("executorNode=");
            builder.append(executorNode);
        }
        builder.append("]");
        return builder.toString();
    }


    public TransitionCreator getTransitionCreator() {
        return transitionCreator;
    }

    public void setTransitionCreator(TransitionCreator transitionCreator) {
        this.transitionCreator = transitionCreator;
    }
}
