package com.dalvavio.mobilecontrol.server.adminui.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.faces.context.FacesContext;
import javax.faces.event.PhaseEvent;
import javax.faces.event.PhaseId;
import javax.faces.event.PhaseListener;
import javax.servlet.http.HttpServletRequest;

import org.jboss.logging.Logger;

/**
 * Registers the http session of each request in the session map before the apply request values phase.
 */
public class SessionTimeoutListener implements PhaseListener{
    private static final long serialVersionUID = 739021361138688765L;

    private static final Logger logger = Logger.getLogger(SessionTimeoutListener.class);

    /**
     * map storing http session ids. key is session id,
     * currently value is not used.
     */
    protected static Map<String, Long> sessionMap = new ConcurrentHashMap<>();

    /**
     * ConcurrentHashMap rejects null values, so a placeholder is stored; only the keys count.
     */
    private static final Long NOT_SET = -1l;

    /*
     * (non-Javadoc)
     *
     * @see javax.faces.event.PhaseListener#getPhaseId()
     */
    @Override
    public PhaseId getPhaseId() {
        // Requests that go straight from restore view to render response never reach this phase
        // and are not registered here.
        return PhaseId.APPLY_REQUEST_VALUES;
    }

    /*
     * (non-Javadoc)
     *
     * @see javax.faces.event.PhaseListener#afterPhase(javax.faces.event.PhaseEvent )
     */
    @Override
    public void afterPhase(PhaseEvent event) {
        // nothing here
    }

    /*
     * (non-Javadoc)
     *
     * @see javax.faces.event.PhaseListener#beforePhase(javax.faces.event.PhaseEvent )
     */
    @Override
    public void beforePhase(PhaseEvent event) {
        FacesContext fc = event.getFacesContext();
        HttpServletRequest request = (HttpServletRequest) fc.getExternalContext()
                .getRequest();

        if (request != null) {
            // getSession() creates a session when none exists, so every request reaching this
            // point has an id.
            String sessionId = request.getSession().getId();
            // The check and the put are separate steps. Concurrent first requests of one session
            // may both log, but the key is stored once.
            if (sessionMap.get(sessionId) == null) {
                sessionMap.put(sessionId, NOT_SET);
                logger.info("session added, new number of sessions is "
                        + sessionMap.size());
            }
        }
    }

    /**
     * any instance can remove a session from this map if it wants it. very simple relation between session map and http session.
     *
     * @param sessionId
     */
    public static void removeSessionFromMap(String sessionId) {
        // Null ids are skipped because ConcurrentHashMap rejects null keys. The size is logged
        // either way.
        if (sessionId != null) {
            sessionMap.remove(sessionId);
        }
        logger.info("removed session, new number of sessions is " + sessionMap.size());
    }

    /**
     * any instance can add a session to this map if it wants it. very simple relation between session map and http session.
     *
     * @param sessionId
     */
    public static void addSessionToMap(String sessionId) {
        // put overwrites, so adding an id that is already present leaves the count unchanged.
        if (sessionId != null) {
            sessionMap.put(sessionId, NOT_SET);
        }
        logger.info("added session, new number of sessions is " + sessionMap.size());
    }

}
