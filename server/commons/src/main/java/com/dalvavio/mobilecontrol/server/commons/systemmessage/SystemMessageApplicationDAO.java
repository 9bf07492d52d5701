package com.dalvavio.mobilecontrol.server.commons.systemmessage;

import com.dalvavio.mobilecontrol.server.systemmessage.SystemMessageSeverity;
import com.dalvavio.mobilecontrol.server.exception.ConcurrentModificationException;
import com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.mdmsystem.MdmSystemConfiguration;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.ejb.DependsOn;
import javax.enterprise.context.ApplicationScoped;
import javax.inject.Inject;
import javax.inject.Named;
import javax.interceptor.Interceptors;

import org.jboss.logging.Logger;

/**
 * Data-Access-Object interface for {@link SystemMessage} database operations which are specific to the application
 * usually consumed by the GUI. The system messages for users and admins are cached.
 */
@ApplicationScoped
@Named("systemMessageApplicationDAO")
@DependsOn("MdmSystemConfiguration")
@Interceptors({DebugMethodCallInterceptor.class})
public class SystemMessageApplicationDAO implements Serializable {

    private static final long serialVersionUID = 6463322635489784988L;

    private static final Logger LOGGER = Logger.getLogger(SystemMessageApplicationDAO.class);

    private static final long MESSAGE_WINDOW_MILLIS = 24L * 60L * 60L * 1000L;

    @Inject
    private MdmSystemConfiguration config;

    @Inject
    private SystemMessageDAO systemMessageDAO;

    // Local wall-clock time in milliseconds of the last refresh. It is null until the first
    // refresh, and null forces the next call to refresh.
    private Long lastUpdateTimeStamp;

    // Both lists are replaced as a whole on refresh, never changed in place here. The getters hand
    // out the cached list itself, so every caller shares it.
    private List<SystemMessage> systemMessagesForUsers = new ArrayList<SystemMessage>();

    private List<SystemMessage> systemMessagesForAdmins = new ArrayList<SystemMessage>();

    /**
     * leave it with @PostConstruct or else the SystemMessageDAO Object will not be injected yet (it's null)
     */
    @PostConstruct
    public void init() {
        refreshSystemMessageCaches();
    }

    /**
     * A cluster member should only ask the database for a newer list of system messages if the local cached list of
     * system messages is out-of-date and should be discarded
     */
    public boolean shouldCachesBeUpdated() {
        // A refresh is needed when this member never refreshed, or the cluster has no timestamp,
        // or the cluster timestamp is newer. Example: local 1000 and cluster 1500 refresh; local
        // 1500 and cluster 1500 do not, because the test is strictly less-than. With no cluster
        // timestamp, every call goes to the database. A refresh older than the 24-hour window the
        // lists cover is renewed as well.
        Long clusterLastUpdateTimestamp = config.getCoreSystemMessageLastUpdateTimestamp();
        return ((getLastUpdateTimeStamp() == null) || (clusterLastUpdateTimestamp == null)
                || (getLastUpdateTimeStamp() < clusterLastUpdateTimestamp)
                || (new Date().getTime() - getLastUpdateTimeStamp() >= MESSAGE_WINDOW_MILLIS));
    }

    /**
     * fetch the system messages for users and admins from the database and cache them, if the caches are outdated
     */
    public void refreshSystemMessageCaches() {
        if (shouldCachesBeUpdated()) {
            LOGGER.debug("refreshing outdated system message cache");
            final long refreshStartTimeStamp = new Date().getTime();
            boolean usersLoaded = false;
            boolean adminsLoaded = false;
            try {
                // On a database error, the cache becomes empty rather than keeping the previous
                // list.
                systemMessagesForUsers = systemMessageDAO.listVisibleForUsersForNext24HoursSortedByStartDate();
                usersLoaded = true;
            } catch (PersistenceOperationException e) {
                LOGGER.error("could not list systemMessages for users - database error");
                systemMessagesForUsers = new ArrayList<>();
            }
            try {
                systemMessagesForAdmins = systemMessageDAO.listVisibleForAdminsForNext24HoursSortedByStartDate();
                adminsLoaded = true;
            } catch (PersistenceOperationException e) {
                LOGGER.error("could not list systemMessages for admins - database error");
                systemMessagesForAdmins = new ArrayList<>();
            } catch (ConcurrentModificationException e) {
                LOGGER.error(String.format("%s: %s", "could not list systemMessages for admins - concurrency issue",
                        e.getMessage()));
                LOGGER.debug("Stacktrace of caught error", e);
                systemMessagesForAdmins = new ArrayList<>();
            }
            // Set only when both lookups succeeded, so a failed load is retried on the next read.
            // The time taken before the lookups is stored so changes saved meanwhile are loaded.
            if (usersLoaded && adminsLoaded) {
                lastUpdateTimeStamp = refreshStartTimeStamp;
            }
        }
    }

    /**
     * @return The cached list of system messages which have the flag VisibleForUsers
     */
    public List<SystemMessage> getSystemMessagesForUsers() {
        // Each read first checks the cluster timestamp, so every call costs one configuration
        // lookup and possibly two queries.
        refreshSystemMessageCaches();
        return systemMessagesForUsers;
    }

    /**
     * @return The cached list of system messages which have the flag VisibleForAdmins
     */
    public List<SystemMessage> getSystemMessagesForAdmins() {
        refreshSystemMessageCaches();
        return systemMessagesForAdmins;
    }

    /**
     * @return A list of system messages which have the flag VisibleForUsers and are currently inside the dates
     * Startdate-EndDate of the system message.
     */
    public List<SystemMessage> getVisibleSystemMessagesForUsers() {
        List<SystemMessage> visibleSystemMessagesForUsers = new ArrayList<SystemMessage>();

        // The cache holds messages whose start date fell within 24 hours of the last refresh. This
        // keeps only those active at this moment.
        for (SystemMessage systemMessage : getSystemMessagesForUsers()) {
            if (checkIfMessageShouldBeVisible(systemMessage)) {
                visibleSystemMessagesForUsers.add(systemMessage);
            }
        }

        return visibleSystemMessagesForUsers;
    }

    /**
     * @return A list of system messages which have the flag VisibleForAdmins and are currently inside the dates
     * Startdate-EndDate of the system message.
     */
    public List<SystemMessage> getVisibleSystemMessagesForAdmins() {
        List<SystemMessage> visibleSystemMessagesForAdmins = new ArrayList<SystemMessage>();

        for (SystemMessage systemMessage : getSystemMessagesForAdmins()) {
            if (checkIfMessageShouldBeVisible(systemMessage)) {
                visibleSystemMessagesForAdmins.add(systemMessage);
            }
        }

        return visibleSystemMessagesForAdmins;
    }

    /**
     * Severity levels. check if it is type note
     *
     * @param systemMessage the message to check
     * @return True False
     */
    public boolean checkIfNoteSeverity(SystemMessage systemMessage) {
        boolean status = false;
        // The constant is the receiver, so a message with a null severity yields false instead of
        // throwing.
        if (SystemMessageSeverity.note.equals(systemMessage.getSeverity())) {
            status = true;
        }
        return status;
    }

    /**
     * Severity levels. check if it is type warning
     *
     * @param systemMessage the message to check
     * @return True False
     */
    public boolean checkIfWarningSeverity(SystemMessage systemMessage) {
        boolean status = false;
        if (SystemMessageSeverity.warning.equals(systemMessage.getSeverity())) {
            status = true;
        }
        return status;
    }

    /**
     * Severity levels. check if it is type critical
     *
     * @param systemMessage the message to check
     * @return True False
     */
    public boolean checkIfCriticalSeverity(SystemMessage systemMessage) {
        boolean status = false;
        if (SystemMessageSeverity.critical.equals(systemMessage.getSeverity())) {
            status = true;
        }
        return status;
    }

    /**
     * @return A boolean which is True if the date of now is between 'START DATE' - 'END DATE' of the system message to
     * have this message in the visible list.
     */
    public boolean checkIfMessageShouldBeVisible(SystemMessage systemMessage) {
        boolean status = false;
        Date currentDate = new Date();

        // A message missing either its start or its end date is never visible.
        if ((systemMessage.getStartDate() != null) && (systemMessage.getEndDate() != null)) {
            Date startDate = new Date(systemMessage.getStartDate().getTime());
            Date endDate = new Date(systemMessage.getEndDate().getTime());
            // Both bounds are exclusive: a message is hidden at exactly its start instant and at
            // exactly its end instant.
            if (currentDate.after(startDate) && currentDate.before(endDate)) {
                status = true;
            }
        }
        return status;
    }

    public Long getLastUpdateTimeStamp() {
        return lastUpdateTimeStamp;
    }

}
