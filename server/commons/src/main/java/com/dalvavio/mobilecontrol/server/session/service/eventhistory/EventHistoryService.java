/*
 * Reads and acknowledges event history entries. Each call looks up the customer id held in the
 * session and forwards it to EventHistoryDAO, so callers never pass a customer. The class keeps no
 * state of its own beyond its two injected collaborators.
 */
package com.dalvavio.mobilecontrol.server.session.service.eventhistory;

import com.dalvavio.mobilecontrol.server.commons.eventhistory.EventHistory;
import com.dalvavio.mobilecontrol.server.commons.eventhistory.EventHistoryDAO;
import com.dalvavio.mobilecontrol.server.commons.events.EventSeverity;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.interceptors.ServiceExceptionInterceptor;
import com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException;
import com.dalvavio.mobilecontrol.server.session.SessionInformation;

import java.io.Serializable;
import java.util.List;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;
import javax.interceptor.Interceptors;

/**
 * The event history of the session's current customer.
 */
@Dependent
@Interceptors({DebugMethodCallInterceptor.class, ServiceExceptionInterceptor.class})
public class EventHistoryService implements Serializable {

    private static final long serialVersionUID = -8231749608812604211L;

    @Inject
    private SessionInformation sessionInformation;

    @Inject
    private EventHistoryDAO eventHistoryDAO;

    /**
     * The events that are acknowledged or not, as asked; a null severity means every severity.
     */
    public List<EventHistory> list(boolean acknowledged, EventSeverity severity) throws PersistenceOperationException {
        // A null severity expands to every constant of the enum, while a given severity becomes a
        // one-element array, so the DAO is always handed an array and never null.
        EventSeverity[] severities = severity == null ? EventSeverity.values() : new EventSeverity[] {severity};
        // The customer id is read from the session on every call, so the result follows whichever
        // customer the session holds at that moment.
        return eventHistoryDAO.listByCustomerId(sessionInformation.getCurrentCustomerId(), acknowledged, severities);
    }

    /** Marks the current customer's events with the given ids as acknowledged. */
    public void setAcknowledged(List<Long> eventHistoryIds) throws PersistenceOperationException {
        // The session customer's id is passed along with the ids, in the same way list scopes its
        // query.
        eventHistoryDAO.setAcknowledged(sessionInformation.getCurrentCustomerId(), eventHistoryIds);
    }
}
