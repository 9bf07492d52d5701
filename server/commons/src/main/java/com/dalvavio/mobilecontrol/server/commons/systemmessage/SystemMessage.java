package com.dalvavio.mobilecontrol.server.commons.systemmessage;

import com.dalvavio.mobilecontrol.server.systemmessage.SystemMessageSeverity;
import com.dalvavio.mobilecontrol.server.commons.jpa.Base;
import com.dalvavio.mobilecontrol.server.commons.jpa.HasId;
import com.dalvavio.mobilecontrol.server.commons.tools.StringUtils;

import java.util.Date;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

/**
 * Every named query sorts by startDate ascending, so callers get messages in chronological order.
 */
@Entity
@Table(name = "systemmessage")
@NamedQueries({
        // For the interval queries, param1 and param2 are separate. A message matches if it
        // started at or before param1 and ends at or after param2. Passing the same instant for
        // both gives the messages active at that moment. Example: start 10:00, end 12:00, both
        // params 11:00 gives a match; both params 13:00 does not.
        @NamedQuery(name = SystemMessage.NQ_LIST_ALL_SORTED_BY_START_DATE, query = "Select this From SystemMessage this order by this.startDate asc"),
        @NamedQuery(name = SystemMessage.NQ_LIST_ALL_VISIBLE_FOR_USERS_BY_INTERVAL_SORTED_BY_START_DATE, query = "Select this From SystemMessage this where this.visibleForUsers = true and this.startDate <= :param1 and this.endDate >= :param2 order by this.startDate asc"),
        @NamedQuery(name = SystemMessage.NQ_LIST_ALL_VISIBLE_FOR_ADMINS_BY_INTERVAL_SORTED_BY_START_DATE, query = "Select this From SystemMessage this where this.visibleForAdmins = true and this.startDate <= :param1 and this.endDate >= :param2 order by this.startDate asc"),
        @NamedQuery(name = SystemMessage.NQ_LIST_ALL_VISIBLE_FOR_USERS_WHERE_STARTDATE_IS_LOWER_THAN_SORTED_BY_START_DATE, query = "Select this From SystemMessage this where this.visibleForUsers = true and this.startDate <= :param1 order by this.startDate asc"),
        @NamedQuery(name = SystemMessage.NQ_LIST_ALL_VISIBLE_FOR_ADMINS_WHERE_STARTDATE_IS_LOWER_THAN_SORTED_BY_START_DATE, query = "Select this From SystemMessage this where this.visibleForAdmins = true and this.startDate <= :param1 order by this.startDate asc"),
        @NamedQuery(name = SystemMessage.NQ_SELECT_BY_IDS, query = "select this from SystemMessage this where this.systemmessageId in :param1")
})
public class SystemMessage extends Base implements HasId {

    // Keep this value fixed so that serialized instances stay compatible across builds.
    private static final long serialVersionUID = -7544467281524317738L;

    // Each constant must match the name in its @NamedQuery above. Callers look queries up through
    // these constants, so changing only one side breaks the lookup at runtime.
    public static final String NQ_LIST_ALL_SORTED_BY_START_DATE = "SystemMessage.selectAllSortedByStartDate";
    public static final String NQ_LIST_ALL_VISIBLE_FOR_USERS_BY_INTERVAL_SORTED_BY_START_DATE =
            "SystemMessage.selectAllVisibleForUsersByIntervalSortedByStartDate";
    public static final String NQ_LIST_ALL_VISIBLE_FOR_ADMINS_BY_INTERVAL_SORTED_BY_START_DATE =
            "SystemMessage.selectAllVisibleForAdminsByIntervalSortedByStartDate";

    public static final String NQ_LIST_ALL_VISIBLE_FOR_USERS_WHERE_STARTDATE_IS_LOWER_THAN_SORTED_BY_START_DATE =
            "SystemMessage.selectAllVisibleForUsersWhereStartDateIsLowerThanSortedByStartDate";
    public static final String NQ_LIST_ALL_VISIBLE_FOR_ADMINS_WHERE_STARTDATE_IS_LOWER_THAN_SORTED_BY_START_DATE =
            "SystemMessage.selectAllVisibleForAdminsWhereStartDateIsLowerThanSortedByStartDate";

    public static final String NQ_SELECT_BY_IDS = "SystemMessage.selectByIds";

    // The database assigns the id on insert, so it is null until the entity has been persisted.
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "systemmessageid")
    private Long systemmessageId;

    // Bean validation rejects subjects longer than 100 characters before they reach the column.
    @Column(name = "subject", nullable = false)
    @Size(max = 100)
    @NotNull
    private String subject;

    // Unlike subject, the message has no length limit here.
    @Column(name = "message", nullable = false)
    @NotNull
    private String message;

    // With no @Enumerated, JPA stores the enum by ordinal. Reordering or inserting constants in
    // SystemMessageSeverity changes the meaning of rows already stored.
    @Basic
    @Column(name = "severity", nullable = false)
    private SystemMessageSeverity severity;

    // The visibility queries match only true, so a false flag hides the message from that
    // audience. Null cannot be persisted.
    @Column(name = "visibleforusers", nullable = false)
    private Boolean visibleForUsers;

    @Column(name = "visibleforadmins", nullable = false)
    private Boolean visibleForAdmins;

    // TIMESTAMP keeps the time of day, which the interval queries compare against.
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "startdate", nullable = false)
    private Date startDate;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "enddate", nullable = false)
    private Date endDate;

    /**
     * Default constructor
     */
    public SystemMessage() {
    }

    /**
     * Get the id of this {@link SystemMessage}
     *
     * @return The id
     */
    public Long getSystemmessageId() {
        return systemmessageId;
    }

    /**
     * Set the id of this {@link SystemMessage}
     *
     * @param systemmessageId The id
     */
    public void setSystemmessageId(Long systemmessageId) {
        this.systemmessageId = systemmessageId;
    }

    /**
     * Get the subject of this {@link SystemMessage}
     *
     * @return The subject
     */
    public String getSubject() {
        return subject;
    }

    /**
     * Set the subject of this {@link SystemMessage}
     *
     * @param subject The subject
     */
    public void setSubject(String subject) {
        this.subject = subject;
    }

    /**
     * Get the message of this {@link SystemMessage}
     *
     * @return The message
     */
    public String getMessage() {
        return message;
    }

    /**
     * Set the message of this {@link SystemMessage}
     *
     * @param message The message
     */
    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * Get the {@link SystemMessageSeverity} of this {@link SystemMessage}
     *
     * @return The {@link SystemMessageSeverity}
     */
    public SystemMessageSeverity getSeverity() {
        return severity;
    }

    /**
     * Set the {@link SystemMessageSeverity} of this {@link SystemMessage}
     *
     * @param severity The {@link SystemMessageSeverity}
     */
    public void setSeverity(SystemMessageSeverity severity) {
        this.severity = severity;
    }

    /**
     * Get the visibleForUsers state of this {@link SystemMessage}
     *
     * @return The visibleForUsers state
     */
    public Boolean getVisibleForUsers() {
        return visibleForUsers;
    }

    /**
     * Set the visibleForUsers state of this {@link SystemMessage}
     *
     * @param visibleForUsers The visibleForUsers state
     */
    public void setVisibleForUsers(Boolean visibleForUsers) {
        this.visibleForUsers = visibleForUsers;
    }

    /**
     * Get the visibleForAdmins state of this {@link SystemMessage}
     *
     * @return The visibleForAdmins state
     */
    public Boolean getVisibleForAdmins() {
        return visibleForAdmins;
    }

    /**
     * Set the visibleForAdmins state of this {@link SystemMessage}
     *
     * @param visibleForAdmins The visibleForAdmins state
     */
    public void setVisibleForAdmins(Boolean visibleForAdmins) {
        this.visibleForAdmins = visibleForAdmins;
    }

    /**
     * Get the startDate of this {@link SystemMessage}
     *
     * @return The startDate
     */
    public Date getStartDate() {
        return startDate;
    }

    /**
     * Set the startDate of this {@link SystemMessage}
     *
     * @param startDate The startDate
     */
    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    /**
     * Get the endDate of this {@link SystemMessage}
     *
     * @return The endDate
     */
    public Date getEndDate() {
        return endDate;
    }

    /**
     * Set the endDate of this {@link SystemMessage}
     *
     * @param endDate The endDate
     */
    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("SystemMessage [");
        if (systemmessageId != null) {
            builder.append("systemmessageId=");
            builder.append(systemmessageId);
            builder.append(", ");
        }
        if (subject != null) {
            builder.append("subject=");
            builder.append(StringUtils.obfuscate(subject));
            builder.append(", ");
        }
        if (severity != null) {
            builder.append("severity=");
            builder.append(severity);
            builder.append(", ");
        }
        if (visibleForUsers != null) {
            builder.append("visibleForUsers=");
            builder.append(visibleForUsers);
            builder.append(", ");
        }
        if (visibleForAdmins != null) {
            builder.append("visibleForAdmins=");
            builder.append(visibleForAdmins);
            builder.append(", ");
        }
        if (startDate != null) {
            builder.append("startDate=");
            builder.append(startDate);
            builder.append(", ");
        }
        if (endDate != null) {
            builder.append("endDate=");
            builder.append(endDate);
        }
        builder.append("]");
        return builder.toString();
    }

    // @Transient keeps JPA from mapping this generic accessor as a second id property.
    @Override
    @Transient
    public Object getId() {
        return getSystemmessageId();
    }

}
