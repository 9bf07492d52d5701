/*
 * A JSF phase listener that records the id of each session whose request reaches the Apply Request
 * Values phase, in a static concurrent map shared by all instances. The static methods let other
 * code add or remove ids directly. Every stored value is NOT_SET, so the map acts as a set whose
 * size is logged after each change.
 */
package com.dalvavio.mobilecontrol.server.ssp.listener;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.faces.context.FacesContext;
import javax.faces.event.PhaseEvent;
import javax.faces.event.PhaseId;
import javax.faces.event.PhaseListener;
import javax.servlet.http.HttpServletRequest;

import org.jboss.logging.Logger;

/**
 * <p>
 * This phase listener records the session id of all sessions in a static map; sessions can also be added to or
 * removed from that map directly.
 *
 */
public class SessionTimeoutListener implements PhaseListener {

    private static final long serialVersionUID = -616365624500851351L;

    private static final Logger LOGGER = Logger.getLogger(SessionTimeoutListener.class);

    /**
     * Static and concurrent because requests from many threads and every listener instance share
     * this one registry.
     */
    private static Map<String, Long> sessionMap = new ConcurrentHashMap<String, Long>();
    private static final Long NOT_SET = -1L;

    @Override
    public PhaseId getPhaseId() {
        return PhaseId.APPLY_REQUEST_VALUES;
    }

    @Override
    public void afterPhase(PhaseEvent event) {

    }

    @Override
    public void beforePhase(PhaseEvent event) {

        FacesContext fc = event.getFacesContext();

        HttpServletRequest request = (HttpServletRequest) fc.getExternalContext().getRequest();

        if (request != null) {
            // getSession() creates a session when the request has none, so that session is counted
            // at once.
            String sessionId = request.getSession().getId();

            // An id already present is left unchanged, so later requests of the same session
            // neither add an entry nor log.
            if (sessionMap.get(sessionId) == null) {
                sessionMap.put(sessionId, NOT_SET);
                LOGGER.info("session added, new number of sessions is " + sessionMap.size());
            }
        }
    }

    public static void removeSessionFromMap(final String sessionId) {

        // A null id changes nothing, but the current count is still logged.
        if (sessionId != null) {
            sessionMap.remove(sessionId);
        }
        LOGGER.info("removed session, new number of sessions is " + sessionMap.size());
    }

    public static void addSessionToMap(final String sessionId) {
        if (sessionId != null) {
            sessionMap.put(sessionId, NOT_SET);
        }
        LOGGER.info("added session, new number of sessions is " + sessionMap.size());
    }
}
