/*
 * Keeps two in-memory lists of system messages, one for users and one for admins, each holding
 * what the service returns for the next 24 hours. The lists are reloaded lazily. Every list getter
 * first calls the refresh, which reloads only when nothing is loaded yet, the configuration has no
 * timestamp or a newer one, or the last load is a day old. The visible-message getters then filter
 * the cached list down to messages active at the current instant. The first load is attempted
 * right after construction through the post-construct hook.
 */
package com.dalvavio.mobilecontrol.server.systemmessage;

import com.dalvavio.mobilecontrol.server.configuration.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.exception.ConcurrentModificationException;
import com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException;
import com.dalvavio.mobilecontrol.server.interceptors.DebugMethodCallInterceptor;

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

@ApplicationScoped
@Named("systemMessageDAO")
@DependsOn("MdmSystemConfiguration")
@Interceptors(DebugMethodCallInterceptor.class)
public class SystemMessageDAO implements Serializable {
    private static final long serialVersionUID = 6463322635489784988L;

    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000, matching the 24-hour range of the
     * service queries.
     */
    private static final long MESSAGE_WINDOW_MILLIS = 24L * 60L * 60L * 1000L;

    @Inject
    private MdmSystemConfiguration config;

    @Inject
    private Logger logger;

    @Inject
    private SystemMessageService systemMessageService;

    /**
     * Start time of the last refresh in which both queries succeeded; it stays null until then, so
     * every read keeps reloading.
     */
    private Long lastUpdateTimeStamp;

    /**
     * Each list is replaced as a whole on refresh rather than changed in place, and it is set to a
     * new empty list when its query fails.
     */
    private List<SystemMessage> systemMessagesForUsers = new ArrayList<>();
    private List<SystemMessage> systemMessagesForAdmins = new ArrayList<>();

    @PostConstruct
    public void init() {
        refreshSystemMessageCaches();
    }

    /**
     * Example: last load at 1,000 and cluster timestamp 2,000 gives a reload; with cluster
     * timestamp 500, a reload happens once the current time reaches 1,000 + 86,400,000.
     */
    public boolean shouldCachesBeUpdated() {
        final Long clusterLastUpdateTimestamp = config.getCoreSystemMessageLastUpdateTimestamp();
        // Reload when nothing has been loaded yet, when the configuration has no timestamp (then
        // every read reloads), when the cluster timestamp is newer than the last local load, or when
        // the last local load is older than the 24-hour window the lists cover.
        return getLastUpdateTimeStamp() == null
            || clusterLastUpdateTimestamp == null
            || getLastUpdateTimeStamp() < clusterLastUpdateTimestamp
            || new Date().getTime() - getLastUpdateTimeStamp() >= MESSAGE_WINDOW_MILLIS;
    }

    public void refreshSystemMessageCaches() {
        if( shouldCachesBeUpdated() ) {
            logger.debug("refreshing outdated system message cache");

            final long refreshStartTimeStamp = new Date().getTime();
            boolean usersLoaded = false;
            boolean adminsLoaded = false;
            // Each query has its own try, so a failure loading one list does not discard the
            // other; the failed list is emptied rather than left holding older messages.
            try {
                systemMessagesForUsers = systemMessageService.listVisibleForUsersForNext24HoursSortedByStartDate();
                usersLoaded = true;
            } catch(PersistenceOperationException e) {
                logger.error("could not systemMessagesForUsers - database error");
                systemMessagesForUsers = new ArrayList<>();
            } catch(ConcurrentModificationException e) {
                logger.error("could not systemMessagesForUsers - concurrency issue");
                systemMessagesForUsers = new ArrayList<>();
            }

            try {
                systemMessagesForAdmins = systemMessageService.listVisibleForAdminsForNext24HoursSortedByStartDate();
                adminsLoaded = true;
            } catch(PersistenceOperationException e) {
                logger.error("could not systemMessagesForAdmins - database error");
                systemMessagesForAdmins = new ArrayList<>();
            } catch(ConcurrentModificationException e) {
                logger.error("could not systemMessagesForAdmins - concurrency issue");
                systemMessagesForAdmins = new ArrayList<>();
            }

            // This is set only when both queries succeeded, so a failed load is retried on the next
            // read. The time taken before the queries is stored so changes saved meanwhile are loaded.
            if( usersLoaded && adminsLoaded ) {
                lastUpdateTimeStamp = refreshStartTimeStamp;
            }
        }
    }

    /**
     * Returns the cached list instance itself, which callers keep seeing until a later refresh
     * swaps in a new one.
     */
    public List<SystemMessage> getSystemMessagesForUsers() {
        this.refreshSystemMessageCaches();
        return this.systemMessagesForUsers;
    }

    public List<SystemMessage> getSystemMessagesForAdmins() {
        this.refreshSystemMessageCaches();
        return systemMessagesForAdmins;
    }

    /**
     * Builds a new list on every call and filters against the current time each time, because the
     * cache itself reloads only under the conditions in shouldCachesBeUpdated.
     */
    public List<SystemMessage> getVisibleSystemMessagesForUsers() {
        final List<SystemMessage> visibleSystemMessagesForUsers = new ArrayList<>();

        for( SystemMessage systemMessage : this.getSystemMessagesForUsers() ) {
            if( checkIfMessageShouldBeVisible(systemMessage) ) {
                visibleSystemMessagesForUsers.add(systemMessage);
            }
        }

        return visibleSystemMessagesForUsers;
    }

    public List<SystemMessage> getVisibleSystemMessagesForAdmins() {
        final List<SystemMessage> visibleSystemMessagesForAdmins = new ArrayList<>();

        for( SystemMessage systemMessage : this.getSystemMessagesForAdmins() ) {
            if( checkIfMessageShouldBeVisible(systemMessage) ) {
                visibleSystemMessagesForAdmins.add(systemMessage);
            }
        }

        return visibleSystemMessagesForAdmins;
    }

    /**
     * Comparing as constant.equals(...) makes a message with a null severity yield false instead
     * of throwing; the same holds for the other two checks.
     */
    public boolean checkIfNoteSeverity(SystemMessage systemMessage) {
        return SystemMessageSeverity.note.equals(systemMessage.getSeverity());
    }

    public boolean checkIfWarningSeverity(SystemMessage systemMessage) {
        return SystemMessageSeverity.warning.equals(systemMessage.getSeverity());
    }

    public boolean checkIfCriticalSeverity(SystemMessage systemMessage) {
        return SystemMessageSeverity.critical.equals(systemMessage.getSeverity());
    }

    /**
     * Both bounds are exclusive, and a missing start or end date hides the message. Example: with
     * start 10:00 and end 12:00 the message shows at 11:00 but not at exactly 10:00 or 12:00.
     */
    public boolean checkIfMessageShouldBeVisible(SystemMessage systemMessage) {
        boolean status = false;

        Date currentDate = new Date();

        if( systemMessage.getStartDate() != null && systemMessage.getEndDate() != null ) {
            final Date startDate = new Date(systemMessage.getStartDate().getTime());
            final Date endDate = new Date(systemMessage.getEndDate().getTime());

            if( currentDate.after(startDate) && currentDate.before(endDate) ) {
                status = true;
            }
        }

        return status;
    }

    public Long getLastUpdateTimeStamp() {
        return lastUpdateTimeStamp;
    }
}
