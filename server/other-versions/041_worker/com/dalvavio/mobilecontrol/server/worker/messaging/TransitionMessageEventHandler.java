/*
 * Claims work for this node: each observed TransitionMessage names a Transition by id, which is
 * loaded and, if it still exists and has no executor node, stamped with this node's name from the
 * injected configuration and persisted. Messages without an id, or naming a missing or already
 * claimed transition, are consumed with only a log entry, while a failed save is logged and
 * rethrown to the event's sender.
 */
package com.dalvavio.mobilecontrol.server.worker.messaging;

import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.mdmsystem.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.commons.messaging.TransitionMessage;
import com.dalvavio.mobilecontrol.server.commons.properties.SystemProperties;
import com.dalvavio.mobilecontrol.server.commons.transition.Transition;
import com.dalvavio.mobilecontrol.server.commons.transition.TransitionDAO;

import java.io.Serializable;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.event.Observes;
import javax.inject.Inject;
import javax.interceptor.Interceptors;

import org.apache.commons.lang3.StringUtils;
import org.jboss.logging.Logger;

/**
 * Listen on {@link TransitionMessage}
 */
@ApplicationScoped
@Interceptors(DebugMethodCallInterceptor.class)
public class TransitionMessageEventHandler implements Serializable {

    private static final long serialVersionUID = -3217000804004729302L;

    private static final Logger LOGGER = Logger.getLogger(TransitionMessageEventHandler.class);

    @Inject
    private TransitionDAO transitionDAO;

    /**
     * Supplies the node name written into unclaimed transitions.
     */
    @Inject
    private MdmSystemConfiguration config;

    /**
     * Handle the {@link Transition} referenced by the message.
     * An unassigned {@link Transition} gets the {@code executor_node} of this node set on it.
     * 
     * @param transitionMessage
     */
    public void handleTransitionMessageEvent(@Observes TransitionMessage transitionMessage) {
        LOGGER.debug("Handling " + transitionMessage);

        // Returning early skips the lookup entirely; a null id is treated as a consumable message,
        // not an error.
        if (transitionMessage.getTransitionId() == null) {
            LOGGER.info("TransitionId is missing, consuming message without making changes");
            return;
        }

        // The result may be null, for example when the transition was deleted after the message
        // was sent.
        Transition transition = transitionDAO.getById(transitionMessage.getTransitionId());

        // The first node to store itself as executor node handles the transition.
        // We ignore transitions which are already assigned.
        if (transition != null && StringUtils.isEmpty(transition.getExecutorNode())) {
            transition.setExecutorNode(config.getJbossNodeName());

            try {
                // Saved under the "system" user name.
                transitionDAO.persistOrMerge(transition, "system");
            } catch (RuntimeException e) {
                LOGGER.error("Cloud not save " + transition + ", message will be redelivered", e);
                // Rethrowing instead of swallowing makes the observer call fail, so the claim is
                // not silently lost.
                throw e;
            }
            LOGGER.info("Assigned transition \"" + transition + "\" to node " + SystemProperties.JBOSS_NODE_NAME);
        } else {
            // Reached both when the lookup returned null and when another executor node was
            // already set.
            LOGGER.debug("TransitionId " + transitionMessage.getTransitionId() + " deleted or already assigned. Consuming message");
        }
    }
}
